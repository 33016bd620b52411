/*
 * Holds a rectangle as an origin and a size. The default leaves width and height at -1, and the
 * copy constructor copies the four values field by field.
 */
package jp.garrerix.ayakashi;

/**
 * 矩形
 */
class TFRect {
    final TFPoint origin = new TFPoint();
    final TFSize  size = new TFSize();
    TFRect() {origin.x = origin.y = 0; size.w = size.h = -1.0f;}
    TFRect(float x, float y, float w, float h) {origin.x = x; origin.y = y; size.w = w; size.h = h;}
    TFRect(TFRect r) {origin.x = r.origin.x; origin.y = r.origin.y; size.w = r.size.w; size.h = r.size.h;}
}
