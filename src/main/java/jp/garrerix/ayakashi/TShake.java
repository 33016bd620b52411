package jp.garrerix.ayakashi;

/**
 * 画面をゆらす
 */
class TShake {
    /** 画面のy方向移動幅 */
    int vertical;
    /** 画面のx方向移動幅 */
    int horizontal;
    /** 画面の上下移動周期 */
    int vinterval;
    /** 画面の左右移動周期 */
    int hinterval;
    /** 開始時刻 */
    long startTime;
    /** 終了時刻 */
    long endTime;
    /** 処理中フラグ */
    boolean busy;

    /** 移動方向の符号 */
    final int[] sign = { -1, 1 };

    /**
     * コンストラクタ
     */
    public TShake() {
    }

    /**
     * セットする
     * @param v 上下の移動幅
     * @param h 左右の移動幅
     * @param vi 上下の移動周期
     * @param hi 左右の移動周期
     * @param t 有効時間(ms)
     * @param time システム時間
     */
    public void set(int v, int h, int vi, int hi, int t, long time) {
        // Amplitudes of 0 turn that axis off.
        vertical = v;
        horizontal = h;
        // A period of 0 is raised to 1 to avoid division by zero.
        vinterval = (vi == 0) ? 1 : vi;
        hinterval = (hi == 0) ? 1 : hi;
        startTime = time;

        // With t = 0, endTime equals startTime and the shake runs until clear() is called.
        endTime = startTime + t;
        busy = true;
    }

    /**
     * 指定時刻のゆれの座標を取得する
     * @param time システム時間
     * @return 座標の値 (処理中でなければnull)
     */
    public TPoint get(long time) {
        TPoint pos;

        /* Actionにあるなら */
        if(busy) {
            /* まだ途中のとき */
            if((startTime == endTime) || (time < endTime)) {
                // The sign flips every interval. For example, with vinterval 50 and 120 ms
                // elapsed, 120 / 50 = 2, 2 & 1 = 0, so the sign is -1.
                int vt = (int)(time - startTime) / vinterval;
                int ht = (int)(time - startTime) / hinterval;
                vt &= 1;
                ht &= 1;

                pos = new TPoint();
                if(vertical == 0 || horizontal == 0) {
                    if(vertical != 0) {
                        pos.y = vertical * sign[vt];
                    }
                    else {
                        pos.x = horizontal * sign[ht];
                    }
                }
                else {
                    pos.x = horizontal * sign[ht];
                    pos.y = vertical * sign[vt];
                }
            }
            else {
                // After the end time, one (0, 0) is returned to restore the screen, and later
                // calls return null.
                pos = new TPoint(0,0);
                busy = false;
            }
        }
        else {
            pos = null;
        }

        return pos;
    }

    /**
     * クリアする
     */
    public void clear() {
        busy = false;
    }

    /**
     * 処理中状態を取得する
     * @return (true 処理中/false 処理外)
     */
    public boolean isAction() {
        return busy;
    }
}
