/*
 * Holds a rectangle as an origin TPoint and a TSize, both newly allocated in every constructor, so
 * a copy shares nothing with its source. The no-argument form gives origin 0,0 and size -1 by -1.
 */
package jp.garrerix.ayakashi;

class TRect {
    final TPoint origin;
    final TSize size;

    TRect() {
        this.origin = new TPoint();
        this.origin.x = 0;
        this.origin.y = 0;
        this.size = new TSize();
        this.size.w = -1;
        this.size.h = -1;
    }

    TRect(int x, int y, int w, int h) {
        this.origin = new TPoint();
        this.origin.x = x;
        this.origin.y = y;
        this.size = new TSize();
        this.size.w = w;
        this.size.h = h;
    }

    TRect(TRect rect) {
        this.origin = new TPoint();
        this.origin.x = rect.origin.x;
        this.origin.y = rect.origin.y;
        this.size = new TSize();
        this.size.w = rect.size.w;
        this.size.h = rect.size.h;
    }
}
