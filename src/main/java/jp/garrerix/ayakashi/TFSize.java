/*
 * Holds a mutable width and height in floats; both default to -1.
 */
package jp.garrerix.ayakashi;

/**
 * 幅と高さ
 */
class TFSize {
    float w,h;
    TFSize() {w = h = -1.0f;}
    TFSize(float _w, float _h) {w = _w; h = _h;}
}
