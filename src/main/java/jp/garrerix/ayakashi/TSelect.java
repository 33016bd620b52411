/*
 * Shows a full-screen choice menu and reports which choice the player picks. The constructor adds
 * the view to the Avg activity and hides it. makeSelect builds one SelectCaptionImage per choice,
 * stacks them centred vertically, loads a background image and shows the view. On each tick,
 * keyAction turns the touch status into focus changes or a chosen index. tick then calls destroy,
 * passes the index to tScript.decidedSelectMenu and plays the optional SE. Each choice pre-renders
 * its focused and unfocused bitmaps once, and onDraw scales them by tScreenStatus.magnification.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * セレクトメニューを表示する
 */
public class TSelect extends View {
    /** セレクトフラグ */
    private boolean visible;
    /** コンテキスト */
    private Context context;
    /** 選択肢 */
    private SelectCaptionImage[] items;
    /** SE */
    private String se = null;
    /** セレクトメニュー背景 */
    private Bitmap selectBG;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public TSelect(Context context) {
        // The context is cast to Avg here and in most methods, so it must be the Avg activity for
        // the view to attach and work.
        super(context);
        this.context = context;
        ((Avg)this.context).addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The view starts hidden, so nothing is drawn or hit-tested until makeSelect fills items
        // and calls setVisible(true).
        setVisibility(View.INVISIBLE);
    }

    /**
     * セレクトメニューを表示する
     * @param caption テキストの列
     */
    public void makeSelect(TScript.Select[] caption) {
        // A null SE means tick plays no sound when a choice is picked.
        makeSelect(caption,null);
    }

    /**
     * セレクトメニューを表示する
     * @param caption テキストの列
     * @param se SE
     */
    public void makeSelect(TScript.Select[] caption, String se) {
        /* 選択肢項目を作成する */
        items = new SelectCaptionImage[caption.length];
        /* SEを設定する */
        this.se = se;
        /* 選択肢群を縦方向の中央に寄せたときの先頭の表示位置 */
        int firstTop = (354 - ((caption.length - 1) * 100 + 55)) / 2 + 137;
        // Each choice is 100 px below the previous one. For example, 3 choices give firstTop =
        // (354 - 255) / 2 + 137 = 186, so the tops are 186, 286 and 386. The x offset is 0, and
        // loadZoom false picks the "select" frame.
        for(int i = 0; i < items.length; i++) {
            items[i] = new SelectCaptionImage(context, 0, firstTop + 100 * i, caption[i].caption,caption[i].enabled,false);
        }

        /* 表示する */
        setVisible(true);

        /* キーステータス管理を初期化する */
        ((Avg) context).tKey.clear();
        ((Avg) context).tKey.clearKeyCode();

        // セレクト背景の作成・読み込み
        if (selectBG != null) {
            // Frees the pixels of a background left from an earlier makeSelect before the
            // reference is replaced.
            selectBG.recycle();
            selectBG = null;
        }
        // onDraw checks this bitmap for null and then draws only the choices.
        selectBG = ((Avg) context).tStorageBeta.loadImage("selectbase");
    }

    /**
     * 選択肢の文字列の一覧を取得する
     * @return 改行区切りの選択肢の文字列
     */
    public String getCaptions() {
        String captions = "";
        // After destroy, items is null and the result is "". Choices "A" and "B" give "A\nB".
        if (items != null) {
            for (SelectCaptionImage s : items) {
                captions += s.caption + "\n";
            }
        }

        // Drops the final "\n" added by the loop; with no choice the string stays empty.
        return captions.isEmpty() ? captions : captions.substring(0, captions.length() - 1);
    }

    /**
     * SelectCaptionImageを削除する
     */
    public void destroy() {
        /* 消去する */
        items = null;
        // Setting items to null also stops onDraw and renderSelectView from drawing. setVisible
        // invalidates the view so it clears on the next frame.
        setVisible(false);

        // セレクト背景の破棄
        if (selectBG != null) {
            // The background is freed here and loaded again by the next makeSelect.
            selectBG.recycle();
            selectBG = null;
        }
    }

    /**
     * 表示状態を設定する
     * @param visible 真ならば表示、偽ならば非表示
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Requests onDraw, so a change in the flag shows on the next frame.
        invalidate();
    }

    /**
     * @return セレクトの状態 (true 出ている/false 出ていない)
     */
    public boolean getVisible() {
        // Callers can use this to tell whether a menu is still waiting for a choice.
        return visible;
    }

    /**
     * tickメソッド
     * @param tKey キーステータス管理クラス
     */
    public void tick(TKey tKey) {
        // keyAction returns -1 unless a release happened while a choice was focused.
        int index = keyAction(tKey);

        /* 選択肢が選ばれたか判断する */
        if (index != -1) {
            /* SelectCaptionImageを削除する */
            destroy();

            /* TScriptの選択肢選択メソッドを呼ぶ */
            ((Avg) context).tScript.decidedSelectMenu(index);

            // SEが指定されていれば出す
            if (se != null) {
                ((Avg) context).tmediaplayer.play(TMediaPlayer.TrackSE0, "se/" + se, false, 1);
            }
        }
    }

    /**
     * keyActionメソッド
     * @param tKey キーステータス管理クラス
     * @return 選択されたらその値(0から)、選択されなければ-1
     */
    private int keyAction(TKey tKey) {
        // -1 is the "nothing chosen this tick" result, returned by every path except a release.
        int index = -1;

        // Statuses not listed below leave focus unchanged and return -1.
        switch (tKey.getStatus()) {
            // 押下: 押された選択肢にフォーカスする
            case TKey.StatusDown:
                TPoint downPoint = tKey.getDownPoint();
                if (downPoint != null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] != null) {
                            if (downPoint != null) {
                                // checkPos is false for disabled choices, so they never gain
                                // focus. Only the first hit is focused before returning.
                                if (items[i].checkPos(downPoint.x, downPoint.y)) {
                                    items[i].setFocused(true);
                                    return -1;
                                }
                            }
                        }
                    }
                }
                break;

            // 確定: フォーカス中の選択肢を返す
            case TKey.StatusTapUp:
            case TKey.StatusScrollUp:
            case TKey.StatusLongPressUp:
                // The loop does not stop at the first match. If several choices were focused, the
                // highest index is returned. Focus is then cleared on all of them.
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        if (items[i].getFocused()) {
                            index = i;
                        }
                        items[i].setFocused(false);
                    }
                }
                // The key state is cleared so that the next tick does not handle the same release
                // a second time.
                tKey.clear();
                tKey.clearKeyCode();
                // For example, a release with choice 1 focused returns 1. A release after the
                // finger left every choice returns -1.
                return index;

            // 移動中: 押下位置と現在位置が同じ選択肢の上ならフォーカスする
            case TKey.StatusMove:
            case TKey.StatusLongPressMove:
                downPoint = tKey.getDownPoint();
                TPoint currentPoint = tKey.getCurrentPoint();
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        if (downPoint != null && currentPoint != null) {
                            // Focus needs both the press point and the current point on the same
                            // choice. Dragging off a choice removes its focus, so the later
                            // release returns -1.
                            if (items[i].checkPos(downPoint.x, downPoint.y) &&
                                    items[i].checkPos(currentPoint.x, currentPoint.y)) {
                                items[i].setFocused(true);
                            }
                            else {
                                items[i].setFocused(false);
                            }
                        }
                        else {
                            items[i].setFocused(false);
                        }
                    }
                }
                break;

            // キャンセル: フォーカスを外す
            case TKey.StatusCancel:
                downPoint = tKey.getDownPoint();
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        if (downPoint != null) {
                            // The key state is cleared only when the cancelled press began on an
                            // enabled choice. Focus is removed from every choice either way.
                            if (items[i].checkPos(downPoint.x, downPoint.y)) {
                                tKey.clear();
                                tKey.clearKeyCode();
                            }
                        }
                        items[i].setFocused(false);
                    }
                }
                break;
        }

        return -1;
    }

    /**
     * 画面に描画する
     * @param canvas 指定キャンバス
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /* 見えて表示できるものがあるとき */
        if (visible && (items != null) && !((Avg) context).isMesOffFlag()){
            // The background's source is the whole bitmap. It is stretched to the full
            // surfaceWidth at the screen offset, and its height is scaled by magnification. For
            // example, a height of 200 at magnification 1.5 becomes 300 px.
            if (selectBG != null) {
                Rect src = new Rect(0, 0, selectBG.getWidth(), selectBG.getHeight());
                int bgLeft = ((Avg) context).tScreenStatus.left;
                int bgTop = ((Avg) context).tScreenStatus.top + 0;
                Rect dst = new Rect(bgLeft, bgTop, bgLeft + ((Avg) context).tScreenStatus.surfaceWidth, bgTop + (int) (selectBG.getHeight() * ((Avg) context).tScreenStatus.magnification));

                // (仮)描画
                canvas.drawBitmap(selectBG, src, dst, null);
            }

            /* 選択肢項目を描画する */
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    // Each choice works out its own scaled bounds from tScreenStatus.
                    items[i].render(context,canvas);
                }
            }
        }
    }

    /**
     * 選択肢をレンダリングする
     * @param canvas キャンバス
     */
    public void renderSelectView(Canvas canvas) {
        // Turning the drawing cache off and then on discards the old cache, so getDrawingCache
        // renders the current menu again.
        if (visible && (items != null) && !((Avg) context).isMesOffFlag()) {
            ((Avg) context).tSelect.setDrawingCacheEnabled(false);
            ((Avg) context).tSelect.setDrawingCacheEnabled(true);
            // The source rectangle is the screen area inside the cached view. It is stretched to
            // cover the whole destination canvas.
            canvas.drawBitmap(((Avg) context).tSelect.getDrawingCache(), new Rect(((Avg) context).tScreenStatus.left, ((Avg) context).tScreenStatus.top, ((Avg) context).tScreenStatus.left + ((Avg) context).tScreenStatus.surfaceWidth, ((Avg) context).tScreenStatus.top + ((Avg) context).tScreenStatus.surfaceHeight), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        }
    }

    /**
     * セレクトメニュー画像の詳細イメージ
     */
    class SelectCaptionImage {
        /** フレーム色 (通常) */
        private static final int EnabledFrameColor = 0x00000000;
        /** フレーム色 (フォーカス) */
        private static final int FocusedFrameColor = 0x00000000;
        /** フレーム色 (無効) */
        private static final int DisabledFrameColor = 0x00000000;
        /** 背景色 */
        private static final int BackGroundColor = 0x00000000;
        /** フォント色 (通常) */
        private static final int EnabledFontColor = 0xFFFFFFFF;
        /** フォント色 (無効) */
        private static final int DisabledFontColor = 0xFF808080;
        /** フォント影色 */
        private static final int FontShadowColor = 0xFF000000;
        /** フォントのサイズ */
        private static final int FontSize = 24;
        /** 選択肢 1つあたりの高さ */
        private static final int SelectPitch = 40;
        /** 中心座標 */
        private static final int SelectCenter = 180;

        /** コンテキスト */
        private Context context;
        /** 表示位置 X座標 */
        private int x;
        /** 表示位置 Y座標 */
        private int top;
        /** 選択肢の文字列 */
        private String caption;
        /** この選択肢を選択可能な状態にするかどうか (true する/false しない) */
        private boolean enabled;
        /** フォーカスを当てているか(カーソルが合っているかどうか) (true カーソルが合っている/false カーソルが合っていない) */
        private boolean focused;
        /** 通常画像 */
        private Bitmap bitmapUnfocused;
        /** フォーカス画像 */
        private Bitmap bitmapFocused;
        /** 実表示画像の左端X座標 */
        private int left;
        /** 画像用 キャンバス */
        private Canvas canvasUnfocused, canvasFocused;
        /** テキスト用 塗りつぶしペイント */
        private Paint textPaint;
        /** テキスト用 枠線ペイント */
        private Paint textPaint2;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param x 表示位置 X座標 (ピクセル)
         * @param top 表示位置 Y座標 (ピクセル)
         * @param caption 選択肢の文字列
         * @param enabled この選択肢を選択可能な状態にするかどうか (true する/false しない)
         * @param loadZoom 真ならば "select2"、偽ならば "select" のフレーム画像を読み込む
         */
        private SelectCaptionImage(Context context, int x, int top, String caption, boolean enabled, boolean loadZoom) {
            /* メンバーを初期化する */
            this.context = context;
            this.caption = caption;
            this.x = x;
            this.top = top;
            this.enabled = enabled;
            focused = false;

            // (仮)フレーム画像をセットする
            Bitmap frame = ((Avg)context).tStorageBeta.loadImage(loadZoom ? "select2" : "select");
            // The frame image holds three rows of equal height. For example, a height of 180 gives
            // rows of 60 px: 0–60 normal, 60–120 focused, 120–180 disabled.
            int frameWidth = frame.getWidth();
            int frameHeight = frame.getHeight() / 3;
            bitmapUnfocused = Bitmap.createBitmap(frameWidth , frameHeight, Bitmap.Config.ARGB_8888);
            bitmapFocused = Bitmap.createBitmap(frameWidth , frameHeight, Bitmap.Config.ARGB_8888);
            canvasUnfocused = new Canvas(bitmapUnfocused);
            canvasFocused = new Canvas(bitmapFocused);

            // (仮)描画
            Rect src, dst;
            // An enabled choice takes row 0 for its normal look. A disabled choice uses row 2 for
            // both bitmaps, so focus cannot change how it looks.
            src = new Rect(0, enabled ? 0 : 2 * frameHeight, frameWidth, enabled ? frameHeight : 3 * frameHeight);
            dst = new Rect(0, 0, frameWidth, frameHeight);
            canvasUnfocused.drawBitmap(frame, src, dst, null);

            src = new Rect(0, enabled ? frameHeight : 2 * frameHeight, frameWidth, enabled ? 2 * frameHeight : 3 * frameHeight);
            dst = new Rect(0, 0, frameWidth, frameHeight);
            canvasFocused.drawBitmap(frame, src, dst, null);

            // Only the two copied bitmaps are kept, so the source frame is freed here.
            frame.recycle();

            /* 画像の座標を格納する */
            this.left = (((Avg) context).tScreenStatus.canvasWidth - bitmapUnfocused.getWidth()) / 2 + x;

            /* テキスト描画ペイントを初期化する */
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(FontSize);
            textPaint.setTypeface(((Avg) context).typeface);

            // This stroke paint is drawn under the fill to outline the caption at 4 px and alpha
            // 204.
            textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint2.setTextSize(FontSize);
            textPaint2.setColor(FontShadowColor);
            textPaint2.setAntiAlias(true);
            textPaint2.setStrokeWidth(4);
            textPaint2.setAlpha(204);
            textPaint2.setTypeface(((Avg) context).typeface);
            textPaint2.setStyle(Paint.Style.STROKE);


            // Centres the text box in the frame. For example, a frameHeight of 60 gives (60 - 24)
            // / 2 = 18. fontMetrics.top is negative, so subtracting it pushes the baseline down
            // until the glyph tops sit near textTop, and then 2 px are taken off.
            int textTop = (frameHeight - FontSize) / 2;
            int textLeft;

            /* フォントカラーを変更する */
            textPaint.setColor(enabled ? EnabledFontColor : DisabledFontColor);

            // (仮)テキスト位置の計算
            textLeft = (frameWidth - ((int) textPaint.measureText(caption))) / 2;

            // (仮)テキストの描画
            canvasUnfocused.drawText(caption, 0, caption.length(), textLeft, -textPaint.getFontMetrics().top + textTop - 2.0F, textPaint2);
            // The fill is drawn after the outline so it covers the inner half of the stroke.
            canvasUnfocused.drawText(caption, 0, caption.length(), textLeft, -textPaint.getFontMetrics().top + textTop - 2.0F, textPaint);

            // The focused bitmap gets the same text. The two bitmaps differ only in the frame row
            // copied into them.
            canvasFocused.drawText(caption, 0, caption.length(), textLeft, -textPaint.getFontMetrics().top + textTop - 2.0F, textPaint2);
            canvasFocused.drawText(caption, 0, caption.length(), textLeft, -textPaint.getFontMetrics().top + textTop - 2.0F, textPaint);
        }

        /**
         * 選択肢項目をキャンバスに描画する
         * @param context コンテキスト
         * @param canvas キャンバス
         */
        private void render(Context context, Canvas canvas) {
            Bitmap bitmap = (focused) ? bitmapFocused : bitmapUnfocused;

            // A new drawable wraps the cached bitmap on each draw. Only its bounds decide the
            // scaling.
            BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
            bd.setAntiAlias(true);

            /* magnificationを考慮した大きさと位置を計算する */
            int w = (int) (bitmap.getWidth() * ((Avg) context).tScreenStatus.magnification);
            int h = (int) (bitmap.getHeight() * ((Avg) context).tScreenStatus.magnification);
            // For example, width 400 at magnification 1.5 gives w = 600. With surfaceWidth 1200
            // and x = 0, l = left + 300. A top of 186 maps to t = top offset + 279.
            int l = ((Avg) context).tScreenStatus.left + (((Avg) context).tScreenStatus.surfaceWidth - w) / 2 + x;
            int t = ((Avg) context).tScreenStatus.top + (int) (top * ((Avg) context).tScreenStatus.magnification);

            /* 写像範囲を設定する */
            bd.setBounds(l, t, l + w, t + h);

            /* 描画する */
            bd.draw(canvas);
        }

        /**
         * 座標の位置を判定する
         * @param tx X座標
         * @param ty Y座標
         * @return (true そこに選択可能なこの選択肢項目があるとき/false それ以外)
         */
        private boolean checkPos(int tx, int ty) {
            // The hit box uses left (centred in canvasWidth plus x) and the unscaled top, with the
            // bitmap's unscaled size. It is not the magnified rectangle that render draws.
            return enabled && tx >= left && tx < left + canvasUnfocused.getWidth() && ty >= top && ty < top + canvasUnfocused.getHeight();
        }

        /**
         * この選択項目を選択可能な状態にするかどうかを設定する
         * @param enabled 選択可能状態にするかどうか (true する/false しない)
         */
        private void setEnabled(boolean enabled) {
            // checkPos reads this flag, so changing it changes hit-testing but not the colours
            // already drawn into the bitmaps.
            this.enabled = enabled;
        }

        /**
         * この選択項目が選択可能な状態にあるかどうかを取得する
         * @return (true 選択可能状態/false 選択不可能状態)
         */
        private boolean getEnabled() {
            return enabled;
        }

        /**
         * フォーカスの有無を設定する
         * @param focused フォーカスの有無を設定する(true 有/false 無)
         */
        private void setFocused(boolean focused) {
            // In this file, keyAction is the only writer. render reads the flag to pick the
            // bitmap.
            this.focused = focused;
        }

        /**
         * フォーカスの有無を取得する
         * @return (true 有/false 無)
         */
        private boolean getFocused() {
            return focused;
        }
    }
}
