/*
 * Holds a mutable 2D point in floats; the no-argument constructor places it at the origin.
 */
package jp.garrerix.ayakashi;

/**
 * 座標
 */
class TFPoint {
    float x,y;
    TFPoint() {x=y=0;}
    TFPoint(float _x, float _y) {x = _x; y = _y;}
}
