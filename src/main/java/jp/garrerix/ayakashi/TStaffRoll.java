package jp.garrerix.ayakashi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.List;

/**
 * スタッフロールを管理する
 */
public class TStaffRoll {
    /** ステータス値 : ステータス なし */
    private final int modeHide = 0;
    /** ステータス値 : ステータス 表示して ロールさせる */
    private final int modeTick = 1;
    /** ステータス値 : ステータス 待ち */
    private final int modeWait = 2;

    /** テキストの列 */
    private List<String> list;
    /** 各行の行間 */
    private int pitch = 30;
    /** 文字列サイズ */
    private int fontPitch = 24;
    /** 文字列の色 */
    private int fontColor = 0xFFFFFFFF;
    /** 文字列の影の色 */
    private int shadowColor = 0xFF000000;
    /** 背景色 */
    private int bgColor = 0xFF000000;
    /** テキストサイズ */
    private int fontSize = 20;
    /** コンテキスト */
    private Context context;
    /** モード */
    private int mode;
    /** カウンター */
    private int count;
    /** カウンター上限値 */
    private int countMax;
    /** ロール開始時刻 */
    private long startTime;
    /** ロール終了時刻 */
    private long endTime;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public TStaffRoll(Context context) {
        this.context = context;
        mode = modeHide;
    }

    /**
     * スタッフロールを開始する
     * @param fontColor 文字色 (0xaarrggbb形式)
     * @param shadowColor 文字の影の色 (0xaarrggbb形式, 0指定で影なし)
     * @param duration スタッフロールにかける時間
     * @param filename 列情報のテキスト
     */
    public void start(int fontColor, int shadowColor, int duration, String filename) {
        // テキストの読み込み
        list = ((Avg) context).tStorageBeta.loadText(filename);
        // A missing file skips the roll and hands control back to the script.
        if (list == null) {
            ((Avg) context).setInitScriptTick();
            return;
        }
        // 先頭の ";non encode" 行を取り除く
        if(list.get(0).matches(";non encode.*")) {
            list.remove(0);
        }

        // キー入力情報をクリアする
        ((Avg) context).tKey.clear();
        ((Avg) context).tKey.clearKeyCode();

        // 初期化
        count = 0;
        // The total scroll distance is lines × 30. For example, 100 lines gives 3000 px.
        countMax = list.size() * pitch;

        // フラグ設定
        mode = modeTick;

        // タイマ
        startTime = SystemClock.uptimeMillis();
        endTime = startTime + duration;

        // 各項目設定
        this.fontColor = fontColor;
        this.shadowColor = shadowColor;

        // スクリプト制御 (スタッフロール)
        ((Avg)context).setPhase(TStatus.PStaffRollTick);
    }

    /**
     * スクリプト制御 (スタッフロール)
     * @param tKey tKey
     */
    public void tick(TKey tKey) {
        if (mode == modeHide)
            return;

        // 現在の時刻を取得
        long now = SystemClock.uptimeMillis();

        // 待機中に終了時刻から15秒経過したら終了する
        if ((mode == modeWait) && (now >= endTime + 15 * 1000)) {
            // 15 seconds after the roll ends, control returns to the script automatically.
            tKey.clear();
            tKey.clearKeyCode();

            // スタッフロール終了
            mode = modeHide;

            // スクリプト呼び出し
            ((Avg)context).setPhase(TStatus.PScriptStart);
        }

        // ユーザ操作で終了する
        if (tKey.getStatus() == TKey.StatusLongPress) {
            tKey.clear();
            tKey.clearKeyCode();

            // スタッフロール終了
            mode = modeHide;

            // スクリプト呼び出し
            ((Avg)context).setPhase(TStatus.PScriptStart);
        }
        // ロール中はカウントランタイム
        else if (mode == modeTick) {
            // 現在の進捗を計算する
            long duration = endTime - startTime;
            long consumed = now - startTime;
            // The result is a long division, so it is truncated before the round. For example,
            // 3000 × 1500 / 6000 = 750. A roll of no time is at its end at once.
            count = (duration > 0) ? Math.round(countMax * consumed / duration) : countMax;

            // 上限を越えたら待機モードへ
            if (now >= endTime) {
                // After the end time the last count stays, keeping the final lines on screen.
                mode = modeWait;
            }

            // (仮)画面再描画
            ((Avg)context).tCanvasDelta.invalidate();
        }
        // 待機中
        else {
            // 決定キーで終了する
            if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                tKey.clear();
                tKey.clearKeyCode();

                // スタッフロール終了
                mode = modeHide;

                // スクリプト呼び出し
                ((Avg)context).setPhase(TStatus.PScriptStart);
            }
        }
    }

    /**
     * 描画をする
     * @param canvas 描画用キャンバス
     * @return (true 新しい画像を出す/false そのまま前の画像を出す)
     */
    public boolean render(Canvas canvas) {
        if ((mode != modeTick) && (mode != modeWait)) {
            return (false);
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(fontColor);
        textPaint.setTypeface(((Avg)context).typeface);
        textPaint.setAntiAlias(true);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(fontSize);
        shadowPaint.setColor(shadowColor);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(3.0F);
        shadowPaint.setAlpha(255);
        shadowPaint.setTypeface(((Avg)context).typeface);
        shadowPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < list.size(); i++) {
            // Line i starts below the bottom edge and rises by count. Lines more than a font pitch
            // off-screen are skipped.
            int y = ((Avg) context).tScreenStatus.canvasHeight - count + this.pitch * i;
            // Lines that have scrolled above the top are skipped.
            if (y < -this.fontPitch) {
                continue;
            }
            if (y >= ((Avg) context).tScreenStatus.canvasHeight + this.fontPitch) {
                // Lines only move further down as i grows, so the loop can stop here.
                break;
            }

            // 描画する文字列を取得してサイズを計算する
            String line = list.get(i);
            int x = (((Avg) context).tScreenStatus.canvasWidth - (int)textPaint.measureText(line)) / 2;

            // 影が指定されていればそちらを出す
            if (shadowColor != 0) {
                canvas.drawText(line, 0, line.length(), x, y, shadowPaint);
            }

            // 文を描画する
            canvas.drawText(line, 0, line.length(), x, y, textPaint);
        }

        return true;
    }

    /**
     * ステータスを隠す
     */
    public void hide() {
        // フラグ設定
        mode = modeHide;
    }

    /**
     * 消す
     */
    public void destroy() {
    }
}
