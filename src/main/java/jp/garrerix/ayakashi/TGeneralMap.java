/*
 * Runs a screen of up to 40 tappable choice images over an optional background and reports which
 * one was picked. Scripts fill it through setBG, setItem, setSe, setDisabled/setEnabled and
 * setTrans. start then sets the host's general-map tick phase, shows the map and may fade it in.
 * Each tick passes the key state to keyAction, which tracks focus on press and move and returns an
 * index on release. A pick hides and clears the map, may black out and fade, and sets the end
 * phase, where end stores the index as local flag 0. Every host call casts context to Avg.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * GeneralMap : 汎用選択肢
 */
public class TGeneralMap {
    /**
     * Every id passed to the setters must be from 0 to 39.
     */
    private static final int ItemCount = 40;  // マップ上に定義する選択肢の個数
    private Context context;
    private Item[] items;
    /**
     * keyAction checks this array rather than Item.disabled, so a disabled id is neither focused
     * nor unfocused by input.
     */
    private boolean[] disabled;   // 選択できない状態
    private String[] message;     // 各項目のメッセージ
    private String bgname;
    private String sename;
    private int wx, wy, wc;       // メッセージ出力ウィンドウの左上座標
    /**
     * Written only by tick, and at or above 0 only once a choice has been picked.
     */
    private int result;           // 結果
    private boolean visible;      // マップのVisible
    /**
     * Length of the fade that each focus change requests.
     */
    private int focusTime;
    private int outTime;
    /**
     * A pick whose index is at or above this value blacks out the background (if one was set) and
     * fades out for outTime.
     */
    private int blackOutIndex;

    /**
     * The items start as null and the map starts hidden, so nothing draws or reacts until setItem
     * and start are called.
     */
    public TGeneralMap(Context context) {
        items = new Item[ItemCount];
        disabled = new boolean[ItemCount];
        message = new String[ItemCount];
        this.context = context;
        visible = false;
    }

    /**
     * Clears the choices, disabled flags, texts, background and sound. Times, the window position
     * and result are kept.
     */
    public void initialize() {
        for (int i = 0; i < ItemCount; i++) {
            items[i] = null;
            disabled[i] = false;
            message[i] = null;
        }
        bgname = null;
        sename = null;
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
        initialize();
    }

    /**
     * The background layer is set before the optional fade so that the fade shows it. With inTime
     * 0 or less the map appears without a wipe, and skip and auto modes are switched off first.
     */
    public void start(int inTime, int outTime, int focusTime, int blackOutIndex) {
        this.outTime = outTime;
        this.focusTime = focusTime;
        this.blackOutIndex = blackOutIndex;
        ((Avg) context).setPhase(TStatus.PGeneralMapTick);
        ((Avg) context).setSkipFlag(false);
        ((Avg) context).setAutoFlag(false);
        if (bgname != null)
            ((Avg) context).tCanvasDelta.setLayer("bg", bgname, 0, 0, 1.0f, 0, 255, 0);
        if (inTime > 0)
            ((Avg) context).tCanvasDelta.setWipe("fade", inTime);
        show();
        ((Avg) context).tCanvasDelta.invalidate();
    }

    /**
     * tick sets the end phase only after a pick, so local flag 0 receives an index of 0 or more.
     */
    public void end() {
        ((Avg) context).localdata.flags.setLocalFlag(0, result);
        ((Avg) context).setInitScriptTick();
    }

    public void setBG(String bgname) {
        this.bgname = bgname;
    }

    /**
     * Replaces any choice already at id and loads its image through the host storage. A new Item
     * starts with trans -1, so a setTrans made earlier must be repeated.
     */
    public void setItem(int id, String fname, int x, int y, String text) {
        if (items[id] != null) {
            items[id] = null;
        }
        // A new Item takes the state stored by setDisabled/setEnabled before it.
        items[id] = new Item(((Avg) context).tStorageBeta.loadImage(fname), x, y);
        items[id].disabled = disabled[id];
        message[id] = text;
    }

    public void setSe(String sename) {
        this.sename = sename;
    }

    //----------------------------------
    // 選択不可状態
    //----------------------------------
    public void setDisabled(int id) {
        // Can be called before or after setItem, because the array keeps the state for a later
        // Item.
        disabled[id] = true;
        if (items[id] != null)
            items[id].disabled = true;
    }
    public void setEnabled(int id) {
        disabled[id] = false;
        if (items[id] != null)
            items[id].disabled = false;
    }

    public void setWindow(int x, int y, int chrNum) {
        wx = x;
        wy = y;
        wc = chrNum;
    }

    /**
     * Has no effect if no item exists at that id.
     */
    public void setTrans(int id, int trans) {
        if (items[id] != null)
            items[id].setTransMode(trans);
    }

    /**
     * For example, with blackOutIndex 3, picking 5 paints the background black and fades for
     * outTime, while picking 1 only hides the map.
     */
    public void tick(TKey key) {
        result = keyAction(key);
        if (result >= 0) {
            // Read before hide(), because initialize() sets bgname to null.
            boolean black = bgname != null;
            hide();
            if (result >= blackOutIndex) {
                if (black)
                    ((Avg) context).tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
                if (outTime > 0)
                    ((Avg) context).tCanvasDelta.setWipe("fade", outTime);
            }
            ((Avg) context).setPhase(TStatus.PGeneralMapEnd);
        }
    }

    //------------------------------------------
    // キー操作に対応して各GeneralMapItemを操作する
    //        選択した結果を返す（0以上、なければ-1）
    //------------------------------------------
    private int keyAction(TKey key) {
        int status = key.getStatus();
        int result = -1;

        if (status == TKey.StatusDown) {
            // Focuses the first enabled item, in index order, whose top strip contains the press,
            // so the lowest index wins where items overlap.
            TPoint p = key.getDownPoint();
            for (int i = 0; i < items.length; i++) {
                if (disabled[i]) continue;
                if (p != null && items[i] != null) {
                    if (items[i].checkPos(p.x, p.y)) {
                        items[i].setFocused(true);
                        break;
                    }
                }
            }
        }
        else if (status == TKey.StatusTapUp ||
                status == TKey.StatusScrollUp || status == TKey.StatusLongPressUp) {
            // Every focused enabled item becomes result and plays the sound, so if several are
            // focused the highest index wins. All are then unfocused and the key is cleared.
            for (int i = 0; i < items.length; i++) {
                if (disabled[i]) continue;
                if (items[i] != null) {
                    if (items[i].getFocused()) {
                        if (sename != null)
                            ((Avg) context).tmediaplayer.play(TMediaPlayer.TrackSE0, "se/" + sename, false, 1);
                        result = i;
                    }
                    items[i].setFocused(false);
                }
            }
            key.clear();
            key.clearKeyCode();
        }
        else if (status == TKey.StatusMove || status == TKey.StatusLongPressMove) {
            // Dragging off an item, or starting outside it, removes focus, so releasing there
            // selects nothing.
            TPoint down = key.getDownPoint();
            TPoint cur = key.getCurrentPoint();
            boolean canFocus = true;
            for (int i = 0; i < items.length; i++) {
                if (disabled[i]) continue;
                if (items[i] != null) {
                    // 前にはいっていた選択肢にまだ居るときは、次に同じものがあってもはいれない
                    if (down == null || cur == null)
                        items[i].setFocused(false);
                    else {
                        // Focus holds only while both the down point and the current point are
                        // inside the same item, and canFocus limits it to the first such item.
                        if (items[i].checkPos(down.x, down.y) && items[i].checkPos(cur.x, cur.y) && canFocus) {
                            items[i].setFocused(true);
                            canFocus = false;
                        }
                        else
                            items[i].setFocused(false);
                    }
                }
            }
        }
        else if (status == TKey.StatusCancel) {
            // A cancel over an enabled item clears the key so that it does not reach any other
            // handler. Focus is dropped in either case.
            TPoint down = key.getDownPoint();
            for (int i = 0; i < items.length; i++) {
                if (disabled[i]) continue;
                if (items[i] != null) {
                    if (down != null && items[i].checkPos(down.x, down.y)) {
                        key.clear();
                        key.clearKeyCode();
                    }
                    items[i].setFocused(false);
                }
            }
        }
        return result;
    }

    //-------------------------------------------
    // GeneralMapの各GeneralMapItemを表示する
    //-------------------------------------------
    public void render(Canvas canvas) {
        if (visible) {
            // 番号の大きいほうが層が下
            for (int i = items.length - 1; i >= 0; i--) {
                if (items[i] != null) {
                    items[i].render(canvas);
                    if (items[i].getFocused()) {
                        String m = message[i];
                    }
                }
            }
        }
    }

    //--------------------------------------------------
    // 選択肢Item
    //   ※座標点は左上とする
    //   ※ディスクリート表示は上1/3がOFF時 真ん中1/3がON時（フォーカス時） 下1/3が無効時とする
    //--------------------------------------------------
    class Item {
        /**
         * The image is cut into three equal horizontal strips, used for normal, focused and
         * disabled. Disabled takes priority over focus.
         */
        private Bitmap image;
        private int x, y;
        private boolean visible;
        private boolean disabled;
        private boolean focus;
        private int trans;

        Item(Bitmap img, int x, int y) {
            image = img;
            this.x = x;
            this.y = y;
            visible = true;
            focus = false;
            trans = -1;
        }

        private void render(Canvas canvas) {
            if (image != null && visible) {
                int w = image.getWidth();
                int h = image.getHeight();

                int srcTop, srcBottom;
                // With integer division, a 90-pixel image gives h = 30, so the focused strip is
                // source rows 30 to 60, drawn 30 rows tall at (x, y). Rows left over when the
                // height is not a multiple of 3 are never drawn.
                h = h / 3;
                if (disabled) {
                    srcBottom = h * 2 + h;
                    srcTop = h * 2 + 0;
                }
                else if (focus) {
                    srcBottom = h + h;
                    srcTop = h + 0;
                }
                else {
                    srcTop = 0;
                    srcBottom = h;
                }
                canvas.drawBitmap(image, new Rect(0, srcTop, w, srcBottom), new Rect(x, y, x + w, y + h), null);
            }
        }

        private void setPos(int x, int y) {
            this.x = x;
            this.y = y;
        }

        private int getX() {
            return x;
        }

        private int getY() {
            return y;
        }

        private boolean checkPos(int px, int py) {
            // The hit area is the image width by one third of its height. getVisible runs first
            // and fails on a null image, so image is never null when it is used here.
            if (getVisible() &&
                    px >= x && px < x + image.getWidth() && py >= y && py < y + image.getHeight() / 3) {
                if (trans >= 0) {
                    // 透明色ヒット
                    int tx = px - x;
                    // With trans 0 to 2, the pixel is taken from that strip. For a 90-pixel image,
                    // trans 1 and a touch at (x+5, y+10) sample (5, 40), and a pixel with zero
                    // alpha counts as a miss.
                    int ty = py - y + image.getHeight() / 3 * trans;
                    int pix = image.getPixel(tx, ty);
                    if ((pix & 0xff000000) != 0) return true;
                    return false;
                }
                else
                    return true;
            }
            return false;
        }

        private void setVisible(boolean v) {
            visible = v;
        }

        private boolean getVisible() {
            return visible && image != null;
        }

        // フォーカスが変わった場合に演出する
        private void setFocused(boolean f) {
            // The fade is requested only when focus actually changes, so setting the same state on
            // every move event starts no new wipe.
            if (focus != f) {
                ((Avg) context).tCanvasDelta.setWipe("fade", focusTime);
            }
            focus = f;
        }

        private boolean getFocused() {
            // A choice without an image never reports focus, so it can never be picked.
            return focus && image != null;
        }

        private void setTransMode(int t) {
            trans = t;
        }
    }
}
