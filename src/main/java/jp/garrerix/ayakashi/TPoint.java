/*
 * Mutable pair of integer coordinates, both zero by default.
 */
package jp.garrerix.ayakashi;

class TPoint {
    int x, y;

    TPoint() {
        this.x = 0;
        this.y = 0;
    }
    TPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
