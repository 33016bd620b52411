package jp.garrerix.ayakashi;

/**
 * 大きさを表す
 */
class TSize {
    /** 横 */
    int w;
    /** 縦 */
    int h;

    /**
     * コンストラクタ
     */
    TSize() {
        // -1 marks a size that has not been set.
        w = -1;
        h = -1;
    }

    /**
     * コンストラクタ
     * @param w 横
     * @param h 縦
     */
    TSize(int w, int h) {
        this.w = w;
        this.h = h;
    }
}
