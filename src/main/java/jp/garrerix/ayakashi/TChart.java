/*
 * Builds and drives a full-screen flowchart overlay for a scenario game. show() loads shared
 * bitmaps and flag values, then reads the route script "route_" + route name line by line, turning
 * @-commands into Item views laid out left to right inside a horizontal scroll view. parseArrow
 * then walks the items in order and repaints frames, dark overlays and arrows while it re-adds up
 * point totals from the stored route flags; it runs again whenever the current item, a choice or
 * the route changes. Taps reach onTouch through the Btn family and Btn6, and reach onTouchItem
 * through Btn4. Confirming a jump writes the edited flags back into local data and queues the
 * "jump" script, and hide() fades out and tears everything down in reverse order, so show() must
 * run before any other call.
 */
package jp.garrerix.ayakashi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the Avg host and rebuilds every view on each show(). Most fields are null while the chart
 * is hidden: the create methods set them and the delete methods clear them.
 */
class TChart {
    /**
     * Host object that supplies the storage, flags, screen scale, script engine and root layout
     * used throughout.
     */
    private Avg avg;
    /**
     * Set at the start of show() and cleared only at the end of the fade-out in hide(), so a
     * second show() during either fade returns at once.
     */
    private boolean visible;

    private FrameLayout baseLayout;
    /**
     * Last horizontal offset reported by ChartScrollView.onScrollChanged, in screen pixels; the
     * LL, L, RR and R buttons step from it.
     */
    private int scrollViewLeft;
    /**
     * Shared images keyed by Bmp and loaded as "chart_" plus the constant name. Item views draw
     * from this map, and deleteBitmap recycles every entry, so all Item views must be gone before
     * that happens.
     */
    private Map<Bmp, Bitmap> bitmaps;

    private Btn btn_back;
    private Btn btn_title;
    private Btn btn_end;
    private Btn btn_jump;
    /**
     * Indexed by chapter id 0 to 5; each chapterLeft is filled in by comChapter while the chart is
     * built and is read by the scroll buttons and by onScrollChanged.
     */
    private List<Btn3> btn_chapter;
    /**
     * Kept in routeList order, so the list index equals the route number used everywhere else.
     */
    private List<Btn2> btn_route;
    private Btn btn_l;
    private Btn btn_r;
    private Btn btn_ll;
    private Btn btn_rr;
    /**
     * Seek bar under the chart; it scrolls the view when dragged and follows the view through
     * scroll() when the view moves.
     */
    private Btn6 btn_seekbar;

    /**
     * All positions and sizes below are design pixels that makeLP multiplies by magnification; for
     * example, SysBtnSize 52 at magnification 1.5 becomes 78 screen pixels.
     */
    private static final int SysBtnSize = 52;
    private static final int SysBtnTop = 664;
    private static final int SysBtnBackLeft = 1014;
    private static final int SysBtnTitleLeft = 1108;
    private static final int SysBtnEndLeft = 1202;
    private static final int SysBtnJumpLeft = 901;
    private static final int SysBtnJumpTop = 570;
    private static final int SysBtnJumpWidth = 66;
    private static final int SysBtnJumpHeight = 34;
    private static final int SysBtnLLLeft = 304;
    private static final int SysBtnLLeft = 340;
    private static final int SysBtnRLeft = 903;
    private static final int SysBtnRRLeft = 939;
    private static final int SysBtnLRTop = 496;
    private static final int SysBtnLRSize = 32;

    /**
     * Route buttons start at x 677 and step by 99, so com sits at 677, eva at 776 and eve, the
     * sixth, at 1172.
     */
    private static final int RouteBtnTop = 40;
    private static final int RouteBtnLeftPitch = 99;
    private static final int RouteBtnComLeft = 677;
    private static final int RouteBtnSizeWidth = 92;
    private static final int RouteBtnSizeHeight = 120;

    /**
     * The scroll viewport spans the full 1280 design width and is 320 tall, starting at y 173.
     */
    private static final int ScrollViewLeft = 0;
    private static final int ScrollViewTop = 173;
    private static final int ScrollViewWidth = 1280;
    private static final int ScrollViewHeight = 320;

    private static final int ChapterViewLeft = 24;
    private static final int ChapterViewTop = 24;
    private static final int SeparatorViewLeft = 13;
    private static final int SeparatorViewTop = 24;
    private static final int SeparatorViewWidth = 331;

    /**
     * The width constants are how far itemLeft advances after each node of that kind, which spaces
     * the chart horizontally.
     */
    private static final int ItemSectionLeft = 23;
    private static final int ItemSectionTop = 90;
    private static final int ItemSectionWidth = 280;
    private static final int ItemSubsectionLeft = 23;
    private static final int ItemSubsectionTop = 108;
    private static final int ItemSubsectionWidth = 215;
    /**
     * Stacked entries sit at 48 + vertId * 120, so the first slot is at y 48 and the second at y
     * 168; setSubsection compares against these tops to pick an arrow type.
     */
    private static final int ItemSubsectionTopVert = 48;
    private static final int ItemSubsectionTopVertPitch = 120;
    private static final int ItemChoiceLeft = 23;
    private static final int ItemChoiceTop = 132;
    private static final int ItemChoiceWidth = 100;
    private static final int ItemBranchLeft = 23;
    private static final int ItemBranchTop = 132;
    private static final int ItemBranchWidth = 100;

    /**
     * Cleared in deleteChart; item views are removed through Item.delete rather than through these
     * lists.
     */
    private List<FrameLayout> separatorList;
    private List<FrameLayout> chapterList;
    private FrameLayout separatorLayout;
    /**
     * Added to scrollLayout before separatorLayout and before every item view, so arrows draw
     * beneath separators, frames and buttons.
     */
    private FrameLayout arrowLayout;
    /**
     * Single child of the scroll view; its width is the scrollable content width that the seek bar
     * and the RR button read.
     */
    private FrameLayout scrollLayout;
    private ChartScrollView scrollView;

    /**
     * Chapter buttons start at x 36 and step by 73: 36, 109, 182 and so on for the six chapters.
     */
    private static final int ChapterBtnSizeWidth = 57;
    private static final int ChapterBtnSizeHeight = 59;
    private static final int ChapterBtnTop = 101;
    private static final int ChapterBtnLeft = 36;
    private static final int ChapterBtnLeftPitch = 73;

    /**
     * Index into routeList, 0 to 5. show() derives it from the prefix of currentItem, and route
     * buttons change it.
     */
    private int route;
    /**
     * Per-save values keyed by flagRouteList and read from local flags "$" + key. A choice key
     * holds 1 or 2 for the picked option and 0 when none is picked. scenarioJump writes every
     * entry back.
     */
    private Map<String, Integer> flagRoute;
    /**
     * Read from global flags "$s_" + key. Zero means the node has never been reached and stays
     * hidden or stops the chart; 2 also gives a section a thumbnail and dark overlay.
     */
    private Map<String, Integer> flagRouteGlobal;
    /**
     * Point totals that each parseArrow pass recomputes from the options chosen along the lit
     * path. flagPointJump receives only the values counted while the mode is above Off, so it
     * stops changing once the current item has been passed; scenarioJump saves flagPointJump.
     */
    private Map<String, Integer> flagPoint;
    private Map<String, Integer> flagPointJump;
    /**
     * Flag key of the current node, for example a tag plus "シナリオ". It comes from the "$enter"
     * local flag on show and is "" after a route switch, which leaves nothing current.
     */
    private String currentItem;
    /**
     * Mode that parseArrow starts its walk with: Yellow when the chart opens, and Red once the
     * user has picked a node or an option.
     */
    private int frameMode;
    /**
     * The value 0, left unnamed, also appears as a mode: it marks unlit, dark nodes, and
     * getFrameBitmap hides the frame for it just as it does for Off.
     */
    private static final int FrameModeOff = 1;
    private static final int FrameModeRed = 2;
    private static final int FrameModeYellow = 3;

    /**
     * Ordinal order matters: the route, chapter and select handlers subtract the first ordinal of
     * their group, so each group must stay contiguous and in the same order as routeList, the
     * chapter buttons and the select options.
     */
    private enum Tag {
        Back,
        Title,
        End,
        Jump,
        LL,
        L,
        RR,
        R,
        Route_com,
        Route_eva,
        Route_evb,
        Route_evc,
        Route_evd,
        Route_eve,
        Chapter_1,
        Chapter_2,
        Chapter_3,
        Chapter_4,
        Chapter_5,
        Chapter_6,
        Select1,
        Select2,
        Yes,
        No,
    }

    /**
     * Node kind; it picks the base and frame images, the thumbnail offset in firstText and the
     * branch taken in parseArrow.
     */
    enum ItemType {
        Chapter,
        Section,
        Subsection,
        Choice,
        Branch,
        Vert,
        None,
    }

    /**
     * Running x position in design pixels while the chart is built; each command advances it by
     * the width of what it placed.
     */
    private int itemLeft;
    private List<Item> items;
    /**
     * Last scroll offset for each route, written by onScrollChanged and restored when the user
     * switches back to that route.
     */
    private List<Integer> routeLeft;
    /**
     * Node whose text is shown; it is the target of a jump and the choice that Select1 and Select2
     * answer.
     */
    private Item selectedItem;
    /**
     * Three caption lines: chapter name, section name and optional comment, or up to three text
     * lines for a choice.
     */
    private List<TextView> textView;
    /**
     * Scroll offset computed by firstText and applied when the fade-in starts.
     */
    private int firstLeft;

    /**
     * The index is the route number; each name is also the suffix of the route script and of the
     * route button image.
     */
    private static final String[] routeList =
            {"com", "eva", "evb", "evc", "evd", "eve"};

    /**
     * Every key copied between save data and the chart maps. The lookups in comSection, comChoice,
     * createRouteButton and the select handler unbox the map values directly, so any key a route
     * script names there has to be listed. A key listed twice maps to one entry and is simply read
     * again.
     */
    private static final String[] flagRouteList = {
            "ev001シナリオ",
            "ev002シナリオ", "ev002選択肢a", "ev002選択a", "ev002選択b",
            "ev002シナリオb", "ev002選択肢b", "ev002選択c", "ev002選択d",
            "ev002シナリオc",
            "ev003シナリオ", "ev003選択肢", "ev003選択a", "ev003選択b",
            "ev003シナリオb",
            "ev004シナリオ",
            "ev005シナリオ", "ev005選択肢", "ev005選択a", "ev005選択b",
            "ev005シナリオb",
            "ev006シナリオ", "ev006選択肢", "ev006選択a", "ev006選択b",
            "ev006シナリオb",
            "ev007シナリオ",
            "ev008シナリオ", "ev008選択肢a", "ev008選択a", "ev008選択b",
            "ev008シナリオb", "ev008選択肢b", "ev008選択c", "ev008選択d",
            "ev008シナリオc",
            "ev009シナリオ",
            "ev010シナリオ", "ev010選択肢", "ev010選択a", "ev010選択b",
            "ev010シナリオb", "ev010バッド判定", "ev010シナリオc",
            "ev011シナリオ", "ev011選択肢a", "ev011選択a", "ev011選択b",
            "ev011シナリオb", "ev011選択肢b", "ev011選択c", "ev011選択d",
            "ev011シナリオc",
            "ev012シナリオ", "ev012選択肢", "ev012選択a", "ev012選択b",
            "ev012シナリオb",
            "ev013シナリオ",
            "ev014シナリオ", "ev014選択肢a", "ev014選択a", "ev014選択b",
            "ev014シナリオb", "ev014選択肢b", "ev014選択c", "ev014選択d",
            "ev014シナリオc",
            "ev015シナリオ", "ev015バッド判定a", "ev015成功a",
            "ev015バッドエンドa",
            "ev015シナリオb", "ev015バッド判定b",
            "ev015成功b", "ev015バッドエンドb",
            "ev016シナリオ",
            "ev017シナリオ", "ev017選択肢", "ev017選択a", "ev017選択b",
            "ev017シナリオb",
            "ev018シナリオ",
            "ev019シナリオ", "ev019選択肢a", "ev019選択a", "ev019選択b",
            "ev019シナリオb", "ev019選択肢b", "ev019選択c", "ev019選択d",
            "ev019シナリオc",
            "ev020シナリオ", "ev020選択肢", "ev020選択a", "ev020選択b", "ev020シナリオb",
            "ev020バッド判定", "ev020シナリオc",
            "ev021シナリオ", "ev021選択肢", "ev021選択a", "ev021選択b",
            "ev021シナリオb",
            "ev022シナリオ", "ev022選択肢a", "ev022選択a", "ev022選択b",
            "ev022シナリオb", "ev022選択肢b", "ev022選択c", "ev022選択d",
            "ev022シナリオc",
            "ev023シナリオ", "ev023選択肢a", "ev023選択a", "ev023選択b",
            "ev023シナリオb", "ev023選択肢b", "ev023選択c", "ev023選択d",
            "ev023シナリオc", "ev023選択肢c", "ev023選択e", "ev023選択f",
            "ev023シナリオd",
            "ev024シナリオ", "ev024選択肢a", "ev024選択a", "ev024選択b",
            "ev024シナリオb", "ev024選択肢b", "ev024選択c", "ev024選択d",
            "ev024シナリオc",
            "ev025シナリオ", "ev025選択肢", "ev025選択a", "ev025選択b",
            "ev025シナリオb", "ev025バッド判定",
            "ev026シナリオ", "ev026選択肢", "ev026選択a", "ev026選択b",
            "ev026シナリオb",
            "ev027シナリオ", "ev028シナリオ",
            "ev029シナリオ", "ev029選択肢", "ev029選択a", "ev029選択b",
            "ev029シナリオb",
            "ev030シナリオ", "ev030バッド判定", "ev030バッドエンド", "ev030分岐判定",
            "ev030好感度分岐", "ev030紬ルート", "ev030杏奈ルート", "ev030碧ルート",
            "ev030晴歌ルート", "ev030巳凪ルート",
            "ev031シナリオ",
            "ev032シナリオ",
            "ev033シナリオ",
            "ev034シナリオ",
            "ev035シナリオ",
            "eva001シナリオ", "eva002シナリオ", "eva003シナリオ", "eva004シナリオ",
            "eva005シナリオ", "eva006シナリオ", "eva007シナリオ", "eva008シナリオ",
            "eva009シナリオ", "eva010シナリオ", "eva011シナリオ", "eva012シナリオ",
            "eva013シナリオ", "eva014シナリオ", "eva015シナリオ", "eva016シナリオ",
            "eva017シナリオ", "eva018シナリオ", "eva019シナリオ", "eva020シナリオ",
            "eva021シナリオ", "eva022シナリオ", "eva023シナリオ", "eva024シナリオ",
            "eva025シナリオ", "evaendシナリオ",
            "evb001シナリオ", "evb002シナリオ", "evb003シナリオ", "evb004シナリオ",
            "evb005シナリオ", "evb006シナリオ", "evb007シナリオ", "evb008シナリオ",
            "evb009シナリオ", "evb010シナリオ", "evb011シナリオ", "evb012シナリオ",
            "evb013シナリオ", "evb014シナリオ", "evb015シナリオ", "evb016シナリオ",
            "evb017シナリオ", "evb018シナリオ", "evb019シナリオ", "evb020シナリオ",
            "evb021シナリオ", "evb022シナリオ", "evb023シナリオ", "evb024シナリオ",
            "evb025シナリオ", "evbendシナリオ",
            "evc001シナリオ", "evc002シナリオ", "evc003シナリオ", "evc004シナリオ",
            "evc005シナリオ", "evc006シナリオ", "evc007シナリオ", "evc008シナリオ",
            "evc009シナリオ", "evc010シナリオ", "evc011シナリオ", "evc012シナリオ",
            "evc013シナリオ", "evc014シナリオ", "evc015シナリオ", "evc016シナリオ",
            "evc017シナリオ", "evc018シナリオ", "evc019シナリオ", "evc020シナリオ",
            "evc021シナリオ", "evc022シナリオ", "evc023シナリオ", "evc024シナリオ",
            "evc025シナリオ", "evcendシナリオ",
            "evd001シナリオ", "evd002シナリオ", "evd003シナリオ", "evd004シナリオ",
            "evd004選択肢", "evd004選択a", "evd004選択b", "evd004シナリオb",
            "evd005シナリオ", "evd006シナリオ", "evd007シナリオ", "evd008シナリオ",
            "evd009シナリオ", "evd010シナリオ", "evd010選択肢", "evd010選択a",
            "evd010選択b", "evd010シナリオb", "evd010条件判定", "evd010出直す",
            "evd010連絡する", "evd010シナリオc", "evd011シナリオ", "evd012シナリオ",
            "evd012選択肢", "evd012選択a", "evd012選択b", "evd012シナリオb",
            "evd013シナリオ", "evd013バッド判定", "evd013生存ルート", "evd013死亡ルート",
            "evd013beシナリオ", "evd014シナリオ", "evd015シナリオ", "evd016シナリオ",
            "evd017シナリオ", "evd018シナリオ", "evd019シナリオ", "evd020シナリオ",
            "evd021シナリオ", "evd022シナリオ", "evd023シナリオ", "evd024シナリオ",
            "evd025シナリオ", "evdendシナリオ",
            "eve001シナリオ", "eve002シナリオ", "eve003シナリオ", "eve004シナリオ",
            "eve005シナリオ", "eve006シナリオ", "eve007シナリオ", "eve008シナリオ",
            "eve009シナリオ", "eve010シナリオ", "eve011シナリオ", "eve012シナリオ",
            "eve013シナリオ", "eve014シナリオ", "eve015シナリオ", "eve016シナリオ",
            "eve017シナリオ", "eve018シナリオ", "eve019シナリオ", "eve020シナリオ",
            "eve021シナリオ", "eve022シナリオ", "eve023シナリオ", "eve024シナリオ",
            "eve025シナリオ", "eveendシナリオ",
            "ev002選択肢a",
            "ev002選択肢b",
            "ev003選択肢",
            "ev005選択肢",
            "ev006選択肢",
            "ev008選択肢a",
            "ev008選択肢b",
            "ev010選択肢",
            "ev011選択肢a",
            "ev011選択肢b",
            "ev012選択肢",
            "ev014選択肢a",
            "ev014選択肢b",
            "ev017選択肢",
            "ev019選択肢a",
            "ev019選択肢b",
            "ev020選択肢",
            "ev021選択肢",
            "ev022選択肢a",
            "ev022選択肢b",
            "ev023選択肢a",
            "ev023選択肢b",
            "ev023選択肢c",
            "ev024選択肢a",
            "ev024選択肢b",
            "ev025選択肢",
            "ev026選択肢",
            "ev029選択肢",

    };

    /**
     * Keys that parseArrow resets to 0 before each pass; the branch checkpoint rules read them,
     * and scenarioJump saves their jump values.
     */
    private static final String[] flagPointList = {
            "紬好感度", "杏奈好感度", "碧好感度", "晴歌好感度", "巳凪好感度", "２話成功ポイント", "３話成功ポイント", "４話成功ポイント", "５話成功ポイント", "晴歌死亡回避", "evd010a通過",
    };

    /**
     * The lowercase constant names are used as keys in SectionResult.params; "end" only has to be
     * present for isEnd to report a terminal node.
     */
    enum SrKey {
        tag,
        target,
        chapter_name,
        section_name,
        other_name,
        end,
    }

    /**
     * Every constant except dummy is loaded as "chart_" plus its name. getArrowBitmap and
     * getFrameBitmap build names at run time: arrow type 14 in mode 0 becomes arrow_14_0. Any type
     * and mode pair the chart can produce needs a constant here, or valueOf throws.
     */
    private enum Bmp {
        separator, base, base_s, base_c, base_b, branch_a, branch_b,
        branch, select_a, select_b, junction,
        focus, focus_s, focus_c,
        frame_r, frame_r_s, frame_r_c,
        frame_y, frame_y_s, frame_y_c,
        arrow_0_0, arrow_0_1, arrow_0_2, arrow_0_3,
        arrow_1_0, arrow_1_1, arrow_1_2, arrow_1_3,
        arrow_2_0, arrow_2_1, arrow_2_2, arrow_2_3, arrow_2_4,
        arrow_3_0, arrow_3_1, arrow_3_2, arrow_3_3,
        arrow_10_0, arrow_10_1, arrow_10_2, arrow_10_3, arrow_10_4,
        arrow_11_0, arrow_11_1, arrow_11_2, arrow_11_3, arrow_11_4,
        arrow_12_0, arrow_12_1, arrow_12_2, arrow_12_3, arrow_12_4,
        arrow_13_0, arrow_13_1, arrow_13_2, arrow_13_3, arrow_13_4,
        arrow_14_0, arrow_14_1, arrow_14_2, arrow_14_3, arrow_14_4,
        arrow_15_0, arrow_15_1, arrow_15_2, arrow_15_3, arrow_15_4,
        arrow_16_0, arrow_16_1, arrow_16_2, arrow_16_3, arrow_16_4,
        arrow_20_0, arrow_20_1, arrow_20_2, arrow_20_3, arrow_20_4,
        arrow_21_0, arrow_21_1, arrow_21_2, arrow_21_3, arrow_21_4,
        arrow_22_0, arrow_22_1, arrow_22_2, arrow_22_3, arrow_22_4,
        arrow_23_0, arrow_23_1, arrow_23_2, arrow_23_3, arrow_23_4,
        arrow_24_0, arrow_24_1, arrow_24_2, arrow_24_3, arrow_24_4,
        dummy,
    }

    /**
     * Only stores the host; nothing is loaded or built until show().
     */
    TChart(Avg avg_) {
        avg = avg_;
        visible = false;
        scrollViewLeft = 0;
    }

    /**
     * The order of steps matters. Bitmaps come before the chart because items draw from the map.
     * Flags come before the route test and before the route buttons because both read them. The
     * scroll view must exist before items add views to it, and the text views must exist before
     * firstText fills them.
     */
    void show() {
        if (visible) return;
        visible = true;
        frameMode = FrameModeYellow;

        createBitmap();
        createFlags();

        // Needs "$enter" to hold at least three characters. The prefix picks the route:
        // "evb012シナリオ" gives 2, and a common-route key such as "ev012シナリオ" gives "ev0", so it
        // falls to route 0.
        String s = currentItem.substring(0, 3);
        if ("eva".equals(s)) route = 1;
        else if ("evb".equals(s)) route = 2;
        else if ("evc".equals(s)) route = 3;
        else if ("evd".equals(s)) route = 4;
        else if ("eve".equals(s)) route = 5;
        else route = 0;

        createBase();
        createSysBtn();
        createRouteButton();
        createChapterButton();
        createScrollView();
        createChart();
        createTextView();

        // Paints highlight state before firstText so the starting view already shows the lit path.
        parseArrow();
        firstText();

        // 250 ms fade-in. Fill-after keeps the final alpha of 1 instead of snapping back when the
        // animation ends.
        AlphaAnimation a = new AlphaAnimation(0, 1);
        a.setDuration(250);
        a.setFillAfter(true);
        a.setFillEnabled(true);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The initial offset waits for the animation to start, when the content has been
                // laid out; a scroll view clamps offsets to its child width, which is still zero
                // before layout.
                scrollView.scrollTo(firstLeft, 0);
                scrollView.invalidate();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        baseLayout.setAnimation(a);
    }

    /**
     * Fades out over 250 ms and tears down only in onAnimationEnd, so the chart stays visible
     * while it fades.
     */
    void hide() {
        AlphaAnimation a = new AlphaAnimation(1, 0);
        a.setDuration(250);
        a.setFillAfter(true);
        a.setFillEnabled(true);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Teardown reverses show(): text and chart items go before the scroll view that
                // holds them, base views before flags, and bitmaps are recycled last, after every
                // ImageView that drew them has been removed.
                deleteTextView();
                deleteChart();
                deleteScrollView();
                deleteChapterButton();
                deleteRouteButton();
                deleteSysBtn();
                deleteBase();
                deleteFlags();
                deleteBitmap();
                visible = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        baseLayout.setAnimation(a);
    }

    boolean isVisible() {
        return visible;
    }

    /**
     * Single dispatcher for Btn and Btn6 releases; the tag identifies which control fired.
     */
    private void onTouch(Tag tag) {
        switch (tag) {
            case Back:
                playCancel();
                hide();
                break;
            case Title:
                playOk();
                showDialogTitle();
                break;
            case End:
                playOk();
                showDialogEnd();
                break;
            // Walks chapters from last to first and scrolls to the nearest chapter start left of
            // the current offset. With chapter starts 0, 900 and 1800 and an offset of 1000, it
            // scrolls to 900; at or before the first start nothing happens.
            case LL:
                for (int i = btn_chapter.size() - 1; i >= 0; i--) {
                    int l = btn_chapter.get(i).chapterLeft;
                    if (scrollViewLeft > l) {
                        scrollView.smoothScrollTo(l, 0);
                        break;
                    }
                }
                break;
            // Steps back by 600 design pixels; the scroll view clamps a negative target to 0.
            case L:
                scrollView.smoothScrollTo(
                        scrollViewLeft - (int) (600 * avg.tScreenStatus.magnification),
                        0);
                break;
            // Finds the first chapter start right of the current offset. Index size stands for the
            // content width, so from inside the last chapter the view scrolls to the end and the
            // scroll view clamps the target.
            case RR:
                for (int i = 0; i <= btn_chapter.size(); i++) {
                    int l;
                    if (i == btn_chapter.size()) {
                        l = scrollLayout.getWidth();
                    } else {
                        l = btn_chapter.get(i).chapterLeft;
                    }
                    if (scrollViewLeft < l) {
                        scrollView.smoothScrollTo(l, 0);
                        break;
                    }
                }
                break;
            case R:
                scrollView.smoothScrollTo(
                        scrollViewLeft + (int) (600 * avg.tScreenStatus.magnification),
                        0);
                break;
            // Rebuilds the chart from the new route's script, restores that route's remembered
            // offset and clears the selection, so the new route opens with no current item and the
            // jump button hidden.
            case Route_com:
            case Route_eva:
            case Route_evb:
            case Route_evc:
            case Route_evd:
            case Route_eve:
                playOk();
                // Route_com through Route_eve map to 0 to 5 by ordinal offset, matching routeList.
                route = tag.ordinal() - Tag.Route_com.ordinal();
                int l = routeLeft.get(route);
                deleteChart();
                createChart();
                parseArrow();
                scrollView.scrollTo(l, 0);
                currentItem = "";
                setText(null);
                break;
            // Scrolls only if the built chart contains a chapter with that id; chapters after the
            // first unseen section are never built.
            case Chapter_1:
            case Chapter_2:
            case Chapter_3:
            case Chapter_4:
            case Chapter_5:
            case Chapter_6:
                playOk();
                int num = tag.ordinal() - Tag.Chapter_1.ordinal();
                for (Item is : items) {
                    if (is.itemType == ItemType.Chapter) {
                        if (Integer.parseInt(is.sr.params.get("chapter")) == num) {
                            scrollView.smoothScrollTo(
                                    btn_chapter.get(num).chapterLeft, 0);
                        }
                    }
                }
                break;
            // Select1 and Select2 arrive from the option overlay opened by onTouchItem for a
            // choice node.
            case Select1:
            case Select2:
                playOk();
                int nextId = tag.ordinal() - Tag.Select1.ordinal();
                hideSelect();
                // Stores 1 or 2, the encoding parseArrow turns back into index 0 or 1.
                flagRoute.put(selectedItem.flag, nextId + 1);
                // The first column of a choice holds its two stacked options in script order, so
                // nextId picks the matching one.
                Item next = selectedItem.vertItem.get(0).get(nextId);
                String nextFlag = next.flag;
                // The first time an option is picked, it is unlocked globally, its views are
                // revealed, and the choice's resume value is copied to the option's resume key so
                // the option can be jumped to.
                if (flagRouteGlobal.get(nextFlag) == 0) {
                    flagRouteGlobal.put(nextFlag, 1);
                    next.setVisible();
                    avg.globaldata.flags.setGlobalFlag(
                            "$resume_" + nextFlag,
                            avg.globaldata.flags.getGlobalFlag("$resume_" + selectedItem.flag)
                    );
                }
                // The choice itself becomes current and the path is repainted in red from the
                // chart start.
                currentItem = selectedItem.flag;
                frameMode = FrameModeRed;
                parseArrow();
                break;
            // Opens the yes/no overlay; Yes runs scenarioJump for selectedItem.
            case Jump:
                showJump();
                break;
            case Yes:
                playOk();
                scenarioJump();
                break;
            case No:
                playCancel();
                hideJump();
                break;
            default:
                break;
        }
    }

    /**
     * Handles a tap on a chart node through its Btn4. A choice always opens the option overlay.
     * Any other node becomes current on its first tap and asks for a jump when it is tapped again
     * while already current.
     */
    private void onTouchItem(Item is) {
        playOk();
        String tag = is.sr.getTag();
        String target = is.sr.getTarget();
        // Rebuilds the key the same way comSection and comSubsection do, with "シナリオ" when there is
        // no target, so it equals the node's flag.
        String flag = tag + (target == null ? "シナリオ" : target);
        if (is.itemType == ItemType.Choice) {
            setText(is);
            showSelect(is);
        } else if (!flag.equals(currentItem)) {
            currentItem = flag;
            // A subsection that carries a comment records its own position in its owner's flag.
            // count is the zero-based vertId, so the lower entry stores 2, the same encoding
            // Select uses, and parseArrow then lights that path.
            if (is.itemType == ItemType.Subsection) {
                if (is.sr.params.containsKey("comment")) {
                    String owner = is.sr.params.get("owner");
                    int count = Integer.parseInt(is.sr.params.get("count")) + 1;
                    flagRoute.put(owner, count);
                }
            }
            frameMode = FrameModeRed;
            parseArrow();
            setText(is);
        } else {
            // Same node tapped twice: the second tap opens the jump confirmation.
            showJump();
        }
    }

    /**
     * Clears all three lines first so nothing from the previous node remains. A null item hides
     * the jump button and leaves nothing selected.
     */
    private void setText(Item is) {
        for (TextView s : textView) s.setText("");
        selectedItem = is;
        if (is != null) {
            // A choice shows the text lines that follow its command in the script, one per caption
            // line.
            if (is.itemType == ItemType.Choice) {
                for (int i = 0; i < is.text.size(); i++) {
                    textView.get(i).setText(is.text.get(i));
                }
            } else {
                textView.get(0).setText(is.sr.getChapterName());
                textView.get(1).setText(is.sr.getSectionName());
                if (is.sr.params.containsKey("comment")) {
                    textView.get(2).setText(is.sr.params.get("comment"));
                }
            }
            btn_jump.setVisibility(View.VISIBLE);
        } else {
            btn_jump.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads every Bmp image except dummy into a fresh map; a null result is stored as null.
     */
    private void createBitmap() {
        bitmaps = new HashMap<>();
        for (Bmp b : Bmp.values()) {
            if (b == Bmp.dummy) continue;
            bitmaps.put(b, avg.tStorageBeta.loadImage("chart_" + b.toString()));
        }
    }

    /**
     * Must run after every item view has been removed, as hide() does, because recycled bitmaps
     * can no longer be drawn.
     */
    private void deleteBitmap() {
        for (Bitmap bitmap : bitmaps.values()) {
            if (bitmap != null) bitmap.recycle();
        }
        bitmaps = null;
    }

    /**
     * Creates fresh maps on every show, so edits made in the chart are dropped unless scenarioJump
     * writes them back; the point maps are filled by parseArrow.
     */
    private void createFlags() {
        flagRoute = new HashMap<>();
        flagRouteGlobal = new HashMap<>();
        flagPoint = new HashMap<>();
        flagPointJump = new HashMap<>();
        for (String s : flagRouteList) {
            // The same key is read twice: "$" + key for this save's state and "$s_" + key for the
            // global value that decides visibility.
            flagRoute.put(s, avg.localdata.flags.getLocalFlagInt("$" + s));
            flagRouteGlobal.put(s, avg.globaldata.flags.getGlobalFlagInt("$s_" + s));
        }
        // Key of the node the player last entered, or last jumped from; show() derives the
        // starting route from it.
        currentItem = avg.localdata.flags.getLocalFlag("$enter");
    }

    private void deleteFlags() {
        flagRoute = null;
        flagRouteGlobal = null;
        flagPoint = null;
        flagPointJump = null;
    }

    /**
     * Full-surface layer placed at the surface offset. Its touch listener consumes every event so
     * taps never reach the game views underneath.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void createBase() {
        baseLayout = new FrameLayout(avg);
        baseLayout.setOnTouchListener((v, e) -> true);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight);
        lp.leftMargin = avg.tScreenStatus.left;
        lp.topMargin = avg.tScreenStatus.top;
        baseLayout.setLayoutParams(lp);
        avg.frameLayout.addView(baseLayout);

        ImageView iv = new ImageView(avg);
        // The background is loaded directly rather than taken from the bitmaps map, so
        // deleteBitmap does not recycle it.
        iv.setImageBitmap(avg.tStorageBeta.loadImage("chart_bg"));
        baseLayout.addView(iv);
    }

    private void deleteBase() {
        avg.frameLayout.removeView(baseLayout);
        baseLayout.removeAllViews();
        baseLayout = null;
    }

    /**
     * Each Btn image is a vertical strip of states that setBtnMode shifts by the button height;
     * the jump button stays hidden until setText selects a node.
     */
    private void createSysBtn() {
        btn_back = new Btn(avg, "chart_sysbtn_back",
                SysBtnBackLeft, SysBtnTop,
                SysBtnSize, SysBtnSize,
                Tag.Back);
        btn_title = new Btn(avg, "chart_sysbtn_title",
                SysBtnTitleLeft, SysBtnTop,
                SysBtnSize, SysBtnSize,
                Tag.Title);
        btn_end = new Btn(avg, "chart_sysbtn_end",
                SysBtnEndLeft, SysBtnTop,
                SysBtnSize, SysBtnSize,
                Tag.End);
        btn_jump = new Btn(avg, "chart_sysbtn_jump",
                SysBtnJumpLeft, SysBtnJumpTop,
                SysBtnJumpWidth, SysBtnJumpHeight,
                Tag.Jump);
        btn_ll = new Btn(avg, "chart_sysbtn_ll",
                SysBtnLLLeft, SysBtnLRTop,
                SysBtnLRSize, SysBtnLRSize,
                Tag.LL);
        btn_l = new Btn(avg, "chart_sysbtn_l",
                SysBtnLLeft, SysBtnLRTop,
                SysBtnLRSize, SysBtnLRSize,
                Tag.L);
        btn_rr = new Btn(avg, "chart_sysbtn_rr",
                SysBtnRRLeft, SysBtnLRTop,
                SysBtnLRSize, SysBtnLRSize,
                Tag.RR);
        btn_r = new Btn(avg, "chart_sysbtn_r",
                SysBtnRLeft, SysBtnLRTop,
                SysBtnLRSize, SysBtnLRSize,
                Tag.R);
        btn_seekbar = new Btn6(avg);

        baseLayout.addView(btn_back);
        baseLayout.addView(btn_title);
        baseLayout.addView(btn_end);
        baseLayout.addView(btn_jump);
        baseLayout.addView(btn_ll);
        baseLayout.addView(btn_l);
        baseLayout.addView(btn_rr);
        baseLayout.addView(btn_r);
        baseLayout.addView(btn_seekbar);
    }

    /**
     * Empties each button; the buttons themselves leave the screen when deleteBase removes
     * baseLayout.
     */
    private void deleteSysBtn() {
        btn_back.removeAllViews();
        btn_back = null;
        btn_title.removeAllViews();
        btn_title = null;
        btn_end.removeAllViews();
        btn_end = null;
        btn_jump.removeAllViews();
        btn_jump = null;
        btn_ll.removeAllViews();
        btn_ll = null;
        btn_l.removeAllViews();
        btn_l = null;
        btn_rr.removeAllViews();
        btn_rr = null;
        btn_r.removeAllViews();
        btn_r = null;
        btn_seekbar.removeAllViews();
        btn_seekbar = null;
    }

    /**
     * A route button is disabled until that route's first scenario has been seen globally. comToEv
     * turns "com" into "ev", so the common route checks "ev001シナリオ" and the others check keys such
     * as "eva001シナリオ".
     */
    private void createRouteButton() {
        btn_route = new ArrayList<>();
        routeLeft = new ArrayList<>();
        int rl = RouteBtnComLeft;
        for (String s : routeList) {
            Tag t = Tag.valueOf("Route_" + s);
            String im = "chart_routebtn_" + s;
            String flag = comToEv(s) + "001シナリオ";
            Btn2 btn = new Btn2(avg, im,
                    rl, RouteBtnTop,
                    RouteBtnSizeWidth, RouteBtnSizeHeight,
                    t, btn_route);
            if (flagRouteGlobal.get(flag) == 0) btn.setDisabled();
            btn_route.add(btn);
            baseLayout.addView(btn);
            rl += RouteBtnLeftPitch;
            // Every route starts with a remembered offset of 0; onScrollChanged updates the entry
            // for the route on screen.
            routeLeft.add(0);
        }
        // Focus becomes the button's default mode, so the current route stays highlighted after
        // touches; Btn2.event moves it when another route is picked.
        btn_route.get(route).setModeFocus();
    }

    private void deleteRouteButton() {
        btn_route = null;
        routeLeft = null;
    }

    /**
     * Buttons 1 to 6 map to tags Chapter_1 to Chapter_6. Their chapterLeft stays 0 until
     * createChart finds the matching chapter command.
     */
    private void createChapterButton() {
        String[] sa = {"1", "2", "3", "4", "5", "6"};
        btn_chapter = new ArrayList<>();
        int l = ChapterBtnLeft;
        for (String s : sa) {
            Tag t = Tag.valueOf("Chapter_" + s);
            String im = "chart_chapterbtn_" + s;
            Btn3 btn = new Btn3(avg, im,
                    l, ChapterBtnTop,
                    ChapterBtnSizeWidth, ChapterBtnSizeHeight,
                    t);
            btn_chapter.add(btn);
            baseLayout.addView(btn);
            l += ChapterBtnLeftPitch;
        }
    }

    private void deleteChapterButton() {
        btn_chapter = null;
    }

    /**
     * Builds the scroll hierarchy once per show; deleteScrollView nulls the view, so the next show
     * builds it again.
     */
    private void createScrollView() {
        if (scrollView == null) {
            scrollView = new ChartScrollView(avg);
            scrollView.setLayoutParams(makeLP(
                    ScrollViewLeft, ScrollViewTop,
                    ScrollViewWidth, ScrollViewHeight
            ));
            scrollView.setHorizontalScrollBarEnabled(false);
            baseLayout.addView(scrollView);

            scrollLayout = new FrameLayout(avg);
            scrollView.addView(scrollLayout);

            // Arrows go in first so the separators and the item views added later draw above them.
            arrowLayout = new FrameLayout(avg);
            scrollLayout.addView(arrowLayout);

            separatorLayout = new FrameLayout(avg);
            scrollLayout.addView(separatorLayout);
        }
    }

    private void deleteScrollView() {
        separatorLayout.removeAllViews();
        separatorLayout = null;
        arrowLayout.removeAllViews();
        arrowLayout = null;
        scrollLayout.removeAllViews();
        scrollLayout = null;
        scrollView.removeAllViews();
        scrollView = null;
    }

    /**
     * Reads the route script. Lines starting with ';' are ignored, lines starting with '@' are
     * commands, and any other line is text for the last node. A section, subsection or choice that
     * has never been seen returns true and stops reading, so the chart ends at the first unseen
     * node.
     */
    private void createChart() {
        itemLeft = 0;
        items = new ArrayList<>();
        chapterList = new ArrayList<>();
        separatorList = new ArrayList<>();

        int chapterId = 0;
        int itemType = 0; // 0=none, 1=choice, 2=branch
        int vertType = 0; // 0=none, 1=vert, 2=vert2
        int vertId = 0; // first, second, third, ...
        boolean end = false;

        // Every command below works on items.get(size - 1), so a script must open with a chapter
        // command before any node or text line.
        for (String s : avg.tStorageBeta.loadText("route_" + routeList[route])) {
            s = s.trim();
            if (s.length() > 0) {
                switch (s.charAt(0)) {
                    case ';':
                        // Comment
                        break;
                    case '@':
                        // Command
                        Pair<String, Map<String, String>> pair = parseCommand(s);
                        if ("chapter".equals(pair.first)) {
                            // chapterId counts chapter commands in order and indexes btn_chapter,
                            // so a route can hold at most six chapters.
                            comChapter(pair.second, chapterId);
                            chapterId++;
                        } else if ("section".equals(pair.first)) {
                            end = comSection(pair.second);
                        } else if ("subsection".equals(pair.first)) {
                            end = comSubsection(pair.second, itemType, vertType, vertId);
                            // Each subsection, and each empty slot below, advances the slot index
                            // inside a vert block; outside a block the value is only passed along.
                            vertId++;
                        } else if ("choice".equals(pair.first)) {
                            end = comChoice(pair.second);
                            itemType = 1;
                        } else if ("/choice".equals(pair.first)) {
                            itemType = 0;
                        } else if ("seladd".equals(pair.first)) {
                            comSeladd(pair.second);
                        } else if ("branch".equals(pair.first)) {
                            comBranch(pair.second);
                            itemType = 2;
                        } else if ("/branch".equals(pair.first)) {
                            itemType = 0;
                        } else if ("next".equals(pair.first)) {
                            comNext(pair.second);
                        } else if ("vert".equals(pair.first)) {
                            // vert and vert2 select column 0 or 1 of the owner's vertItem and
                            // restart the slot count at 0.
                            vertType = 1;
                            vertId = 0;
                        } else if ("/vert".equals(pair.first)) {
                            // Stacked entries do not advance itemLeft, except a forcecr entry; the
                            // block as a whole advances by one subsection width when it closes.
                            itemLeft += ItemSubsectionWidth;
                            vertType = 0;
                        } else if ("vert2".equals(pair.first)) {
                            vertType = 2;
                            vertId = 0;
                        } else if ("/vert2".equals(pair.first)) {
                            itemLeft += ItemSubsectionWidth;
                            vertType = 0;
                        } else if ("empty".equals(pair.first)) {
                            comEmpty(vertType);
                            vertId++;
                        }
                        break;
                    default:
                        // Text
                        items.get(items.size() - 1).addText(s);
                        break;
                }
            }
            if (end) break;
        }
    }

    /**
     * Removes every node's views, including stacked children, through Item.delete.
     */
    private void deleteChart() {
        for (FrameLayout fl : separatorList) {
            fl.removeAllViews();
        }
        separatorList = null;
        for (FrameLayout fl : chapterList) {
            fl.removeAllViews();
        }
        chapterList = null;
        for (Item is : items) {
            is.delete();
        }
        items = null;
    }

    /**
     * When this is not the first chapter, the chart makes room for the separator and changes the
     * previous node's outgoing arrow into the style that runs into it.
     */
    private void comChapter(Map<String, String> params, int chapterId) {
        if (itemLeft != 0) {
            itemLeft += SeparatorViewWidth;
            Item is = items.get(items.size() - 1);
            switch (is.itemType) {
                case Section:
                case Subsection:
                    // A plain node gets arrow type 1. A branch whose first column holds an item
                    // gives that item type 14 plus the column count, so two columns give 16;
                    // otherwise the branch itself gets type 2.
                    is.arrowType[0] = 1;
                    break;
                case Branch:
                    Item is2 = is.vertItem.get(0).get(0);
                    if (is2 != null) {
                        is2.arrowType[0] = 14 + is.vertItem.size();
                    } else {
                        is.arrowType[0] = 2;
                    }
                    break;
                default:
                    break;
            }
        }
        Item is = new Item().setChapter(itemLeft, params, chapterId);
        items.add(is);
        // Stores the chapter start in screen pixels for the chapter buttons. With itemLeft 1331 at
        // magnification 1.5, chapterLeft is 1996.
        btn_chapter.get(chapterId).chapterLeft
                = (int) (itemLeft * avg.tScreenStatus.magnification);
        itemLeft += ChapterViewLeft;
    }

    /**
     * Adds a top-level section and returns true when it has never been seen, which stops the chart
     * there.
     */
    private boolean comSection(Map<String, String> params) {
        Item is0 = items.get(items.size() - 1);
        // Tags are lowercased, so the key always matches the lowercase entries in flagRouteList.
        String tag = params.get(SrKey.tag.toString()).toLowerCase();
        String flag = tag + "シナリオ";
        int visible = flagRouteGlobal.get(flag);
        // An unseen section directly after a chapter heading removes that heading too, so no empty
        // chapter is drawn.
        if (visible == 0 && is0.itemType == ItemType.Chapter) {
            is0.delete();
            items.remove(items.size() - 1);
            return true;
        }
        // After a two-column branch whose second column opens with an empty slot, the first
        // column's first item gets arrow type 14 and the next node shifts 10 pixels to the right.
        if (is0.itemType == ItemType.Branch) {
            if (is0.vertItem.size() == 2) {
                List<Item> vi1 = is0.vertItem.get(1);
                if (vi1.get(0) == null) {
                    Item is1 = is0.vertItem.get(0).get(0);
                    if (is1 != null) {
                        is1.arrowType[0] = 14;
                        itemLeft += 10;
                    }
                }
            }
        }
        SectionResult sr = new SectionResult();
        sr.visible = visible;
        sr.setTag(tag);
        sr.setChapterName(is0.sr.getChapterName());
        sr.setSectionName(params.get("name"));
        Item is = new Item().setSection(itemLeft, sr, flag);
        items.add(is);
        itemLeft += ItemSectionWidth;
        // An unseen section is still added, but setSection creates no views for it, so it has no
        // effect on screen.
        return visible != 0 ? false : true;
    }

    /**
     * Adds a subsection, either in line after the previous node or stacked under a choice or
     * branch. The tag defaults to the previous node's tag, and the target defaults to "シナリオ".
     */
    private boolean comSubsection(Map<String, String> params, int itemType, int vertType, int vertId) {
        Item is0 = items.get(items.size() - 1);
        String tag;
        if (params.containsKey(SrKey.tag.toString())) {
            tag = params.get(SrKey.tag.toString()).toLowerCase();
        } else {
            tag = is0.sr.getTag();
        }
        String target;
        boolean hasTarget = false;
        if (params.containsKey(SrKey.target.toString())) {
            hasTarget = true;
            // The first character of the target parameter is dropped before it becomes part of the
            // key.
            target = params.get(SrKey.target.toString()).substring(1);
        } else {
            target = "シナリオ";
        }
        String flag = tag + target;
        LogUtil.log(flag);
        int visible;
        // Unlike the section and choice lookups, a key missing from the list is treated as unseen
        // instead of failing.
        if (flagRouteGlobal.containsKey(flag)) {
            visible = flagRouteGlobal.get(flag);
        } else {
            visible = 0;
        }
        SectionResult sr = new SectionResult(params);
        sr.visible = visible;
        sr.setTag(tag);
        if (hasTarget) {
            sr.setTarget(target);
        }
        sr.setChapterName(is0.sr.getChapterName());
        sr.setSectionName(is0.sr.getSectionName());
        // Records the node it follows and its slot index; onTouchItem uses these to write the slot
        // back to the owner's flag.
        sr.params.put("owner", is0.flag);
        sr.params.put("count", String.valueOf(vertId));

        // itemType 0 means the subsection is outside a choice or branch block, so it is placed in
        // line and advances itemLeft.
        if (itemType == 0) {
            // The in-line thumbnail is "junction" after a choice and "branch" after anything else.
            String sub = is0.itemType == ItemType.Choice ? "junction" : "branch";
            Item is = new Item().setSubsection(
                    itemLeft, ItemSubsectionTop,
                    sr, flag, sub
            );
            items.add(is);
            itemLeft += ItemSubsectionWidth;
        } else {
            // A stacked entry's top comes from its slot: slot 0 at 48 and slot 1 at 168.
            int y = ItemSubsectionTopVert + vertId * ItemSubsectionTopVertPitch;
            int lp = 0;
            String type;
            // With forcecr, the thumbnail is taken by slot from a fixed list of five, the top
            // comes from the y parameter, and the block advances 220, so at most five slots are
            // supported.
            if (params.containsKey("forcecr")) {
                type = new String[]{
                        "foreva", "forevb", "forevc", "forevd", "foreve"
                }[vertId];
                y = ItemSubsectionTop + TF.strToInt(params.get("y"));
                lp = 220;
            } else {
                if (params.containsKey("tag")) {
                    type = params.get("tag");
                } else {
                    // The default thumbnail name is the Bmp constant for the first or second slot,
                    // for example select_b for slot 1 under a choice.
                    type = (itemType == 1 ? "select_" : "branch_")
                            + (vertId == 0 ? "a" : "b");
                }
            }
            Item is = new Item().setSubsection(
                    itemLeft, y,
                    sr, flag, type
            );
            // vertType 1 or 2 becomes column 0 or 1 of the owner.
            is0.addVert(is, vertType - 1);
            itemLeft += lp;
        }
        // Stacked entries never stop the chart, so every alternative of a choice or branch is
        // drawn, with unseen ones built hidden.
        return (visible != 0 || itemType != 0) ? false : true;
    }

    /**
     * A choice key is the previous node's tag plus the target with its first character removed.
     * The choice is built only once it has been seen; otherwise reading stops there.
     */
    private boolean comChoice(Map<String, String> params) {
        Item is0 = items.get(items.size() - 1);
        String target = params.get("target").substring(1);
        String flag = is0.sr.getTag() + target;
        int visible = flagRouteGlobal.get(flag);
        if (visible > 0) {
            SectionResult sr = new SectionResult();
            sr.visible = visible;
            sr.setTag(is0.sr.getTag());
            sr.setTarget(target);
            sr.setChapterName(is0.sr.getChapterName());
            sr.setSectionName(is0.sr.getSectionName());
            Item is = new Item().setChoice(itemLeft, sr, flag);
            items.add(is);
            itemLeft += ItemChoiceWidth;
        }
        return visible != 0 ? false : true;
    }

    /**
     * Options are appended in script order, and the first two become Select1 and Select2.
     */
    private void comSeladd(Map<String, String> params) {
        Item is = items.get(items.size() - 1);
        is.addSelect(params);
    }

    /**
     * Branches are always shown; the outcome is decided later by the next rules, so a branch never
     * stops the chart.
     */
    private void comBranch(Map<String, String> params) {
        Item is0 = items.get(items.size() - 1);
        String target = params.get("target").substring(1);
        String flag = is0.sr.getTag() + target;
        if (is0.itemType == ItemType.Branch) {
            if (is0.vertItem.size() == 2) {
                List<Item> vi1 = is0.vertItem.get(1);
                if (vi1.get(0) == null) {
                    Item is1 = is0.vertItem.get(0).get(0);
                    if (is1 != null) {
                        is1.arrowType[0] = 14;
                        itemLeft += 10;
                    }
                }
            }
        }
        SectionResult sr = new SectionResult();
        sr.visible = 1;
        sr.setTag(is0.sr.getTag());
        sr.setTarget(target);
        sr.setChapterName(is0.sr.getChapterName());
        sr.setSectionName(is0.sr.getSectionName());
        Item is = new Item().setBranch(itemLeft, sr);
        items.add(is);
        itemLeft += ItemBranchWidth;
    }

    /**
     * Adds an outcome rule to the branch just built, defaulting its tag to the branch's tag.
     */
    private void comNext(Map<String, String> params) {
        Item is = items.get(items.size() - 1);
        is.addNext(params, is.sr.getTag());
    }

    /**
     * Holds a null place in the column so later slot indexes line up; parseArrow and delete skip
     * null slots.
     */
    private void comEmpty(int vertType) {
        Item is = items.get(items.size() - 1);
        is.addVert(null, vertType - 1);
    }

    /**
     * One left-to-right pass in which `visible` is the mode carried along the path. It starts at
     * frameMode, drops to Off once the current node has been passed, and drops to 0 where the path
     * is cut, which happens at an unanswered choice or at an ending. Each node and arrow is
     * painted with the mode in force when the walk reaches it.
     */
    private void parseArrow() {
        // A current node on another route, or no node at all when the key is "", lights nothing
        // red or yellow: the whole route is drawn as Off.
        int visible = frameMode;
        if (currentItem.length() > 3) {
            String type = currentItem.substring(0, 3);
            // frames are only highlighted on the route of the current item
            if (!((route == 0 && "ev0".equals(type))
                    || (route == 1 && "eva".equals(type))
                    || (route == 2 && "evb".equals(type))
                    || (route == 3 && "evc".equals(type))
                    || (route == 4 && "evd".equals(type))
                    || (route == 5 && "eve".equals(type)))) {
                visible = FrameModeOff;
            }
        }

        // Point totals are rebuilt from scratch on every pass, so they always match the choices on
        // the current path.
        for (String s : flagPointList) {
            flagPoint.put(s, 0);
            flagPointJump.put(s, 0);
        }

        // Chapter buttons are hidden first and shown again only for chapters that were built.
        for (Btn3 b : btn_chapter) b.setVisibility(View.INVISIBLE);

        for (int i = 0; i < items.size(); i++) {
            Item is = items.get(i);
            // The outgoing arrow looks past a chapter heading to the first node of the next
            // chapter.
            Item next = i < items.size() - 1 ? items.get(i + 1) : null;
            if (next != null && next.itemType == ItemType.Chapter) next = items.get(i + 2);
            switch (is.itemType) {
                case Chapter:
                    btn_chapter.get(
                            Integer.parseInt(is.sr.params.get("chapter"))
                    ).setVisibility(View.VISIBLE);
                    break;
                case Section:
                case Subsection:
                    // A section that has never been seen has no views and leaves the mode
                    // unchanged.
                    if (is.sr.visible <= 0) break;
                    // The frame is painted before the current-node test, so the current node keeps
                    // its colour and only the nodes after it turn Off. With Red mode and nodes A,
                    // B and C where B is current, A and B are red and C is off.
                    is.changeFrame(visible);
                    if (visible > FrameModeOff) {
                        if (currentItem.equals(is.flag)) visible = FrameModeOff;
                    }
                    // Nodes reached with mode 0 are darkened and cannot be tapped.
                    is.setDark(!(visible != 0));
                    is.btn.setDisabled(!(visible != 0));
                    // The outgoing arrow shows at least Off when the next node has been seen; when
                    // it has not, mode 0 hides the arrow.
                    is.changeArrow(0,
                            next != null && next.sr.visible > 0
                                    ? (visible <= FrameModeOff ? FrameModeOff : visible)
                                    : 0);
                    break;
                // A choice paints itself, then its options and their arrows, and cuts the path
                // when it has no answer.
                case Choice:
                    is.changeFrame(visible);
                    if (visible > FrameModeOff) {
                        if (currentItem.equals(is.flag)) visible = FrameModeOff;
                    }
                    is.setDark(!(visible != 0));
                    is.btn.setDisabled(!(visible != 0));
                    List<Item> vi = is.vertItem.get(0);
                    // flagRoute holds the chosen option as 1 or 2, and 0 when nothing was picked,
                    // so selectedIndex becomes -1 for an unanswered choice. Example: a stored 2
                    // selects vertical index 1.
                    int selectedIndex = flagRoute.get(is.flag) - 1;
                    // Captured before an unanswered choice zeroes the mode, so the options of a
                    // reachable choice stay tappable.
                    boolean disabled = visible == 0;
                    if (selectedIndex == -1) visible = 0;
                    for (int j = 0; j < vi.size(); j++) {
                        Item s = vi.get(j);
                        int a;
                        boolean dark;
                        if (j == selectedIndex) {
                            if (visible > 0) {
                                // Only the chosen option on a live path adds points. Given a point
                                // parameter of "k:+1, m:1", k rises by 1 and m is set to 1.
                                for (Pair<String, String> p : is.selectItems.get(j).point) {
                                    String name = p.first;
                                    if (p.second.equals("+1")) {
                                        int n = flagPoint.get(name) + 1;
                                        flagPoint.put(name, n);
                                        if (visible > FrameModeOff) flagPointJump.put(name, n);
                                    } else {
                                        flagPoint.put(name, 1);
                                        if (visible > FrameModeOff) flagPointJump.put(name, 1);
                                    }
                                }
                                LogUtil.log("-- flags --");
                                for (String name : flagPoint.keySet()) {
                                    LogUtil.log(name + ":" + flagPoint.get(name) + ";" + flagPointJump.get(name));
                                }
                                a = visible;
                                dark = false;
                            } else {
                                a = FrameModeOff;
                                dark = true;
                            }
                        } else {
                            // For an unchosen option, arrow mode 4 selects the arrow_*_4 image
                            // when that option has never been seen, and Off otherwise.
                            if (s.sr.visible <= 0) {
                                a = 4;
                            } else {
                                a = FrameModeOff;
                            }
                            dark = true;
                        }
                        // The choice's arrow j leads to option j: arrow 0 to the upper option and
                        // arrow 1 to the lower.
                        is.changeArrow(j, a);
                        if (s.sr.visible > 0) {
                            s.changeFrame(dark ? 0 : visible);
                            s.setDark(dark);
                            s.btn.setDisabled(disabled);
                        }
                        if (visible > FrameModeOff) {
                            if (currentItem.equals(s.flag)) visible = FrameModeOff;
                        }
                    }
                    // Second pass over the options to paint their outgoing arrows; passing true
                    // brings the chosen option's arrow to the front where the arrows overlap.
                    for (int j = 0; j < vi.size(); j++) {
                        Item s = vi.get(j);
                        if (selectedIndex == j && s.sr.visible <= FrameModeOff) {
                            visible = 0;
                        }
                        s.changeArrow(0,
                                s.sr.visible <= FrameModeOff ? 0
                                        : next == null ? 0
                                        : j == selectedIndex ? visible : FrameModeOff,
                                selectedIndex == j);
                        if (visible > FrameModeOff) {
                            if (currentItem.equals(s.flag)) visible = FrameModeOff;
                        }
                    }
                    break;
                // A branch cannot be tapped itself. It picks an outcome column from its next
                // rules, then paints the columns and their arrows.
                case Branch:
                    is.changeFrame(visible);
                    is.setDark(!(visible != 0));
                    is.btn.setDisabled(true);
                    List<Item> vi0 = is.vertItem.get(0);
                    List<Item> vi1 = null;
                    if (is.vertItem.size() > 1) vi1 = is.vertItem.get(1);
                    // 0 stands for unlit or no selection throughout this method.
                    int vertId = 0;
                    // Rules are tried in script order, and the first that holds wins. A rule
                    // without a checkpoint matches at once, so it must come last to act as a
                    // fallback; checkpoint strings must match these literals exactly.
                    for (NextItem ni : is.nextItems) {
                        if (ni.checkpoint == null) {
                            vertId = ni.vertId;
                            break;
                        } else if (ni.checkpoint.equals("EVD010a通過")
                                && flagPoint.get("evd010a通過") > 0) {
                            vertId = ni.vertId;
                            break;
                        } else if (ni.checkpoint.equals("２話成功ポイント>=2")
                                && flagPoint.get("２話成功ポイント") >= 2) {
                            vertId = ni.vertId;
                            break;
                        } else if (ni.checkpoint.equals("３話成功ポイント>=2")
                                && flagPoint.get("３話成功ポイント") >= 2) {
                            vertId = ni.vertId;
                            break;
                        } else if (ni.checkpoint.equals("４話成功ポイント>=2")
                                && flagPoint.get("４話成功ポイント") >= 2) {
                            vertId = ni.vertId;
                            break;
                        } else if (ni.checkpoint.equals("５話成功ポイント>=2")
                                && flagPoint.get("５話成功ポイント") >= 2) {
                            vertId = ni.vertId;
                            break;
                        } else if (ni.checkpoint.equals("晴歌死亡回避>=2")
                                && flagPoint.get("晴歌死亡回避") >= 2) {
                            vertId = ni.vertId;
                            break;
                        } else if (ni.checkpoint.equals("紬好感度<2&&杏奈好感度<2"
                                + "&&碧好感度<2&&晴歌好感度<2&&巳凪好感度<2")) {
                            // Each rule tests one key against the keys after it, so ties favour
                            // the earlier rule. With totals 3, 1, 4, 0 and 0, the first two rules
                            // fail and the third picks its column.
                            int kr = flagPoint.get("紬好感度");
                            int ky = flagPoint.get("杏奈好感度");
                            int kh = flagPoint.get("碧好感度");
                            int kg = flagPoint.get("晴歌好感度");
                            int ks = flagPoint.get("巳凪好感度");
                            if (kr < 2 && ky < 2 && kh < 2 && kg < 2 && ks < 2) {
                                vertId = ni.vertId;
                            } else {
                                continue;
                            }
                            break;
                        } else if (ni.checkpoint.equals("紬好感度>=杏奈好感度&&"
                                + "紬好感度>=碧好感度&&紬好感度>=晴歌好感度&&紬好感度>=巳凪好感度")) {
                            int kr = flagPoint.get("紬好感度");
                            int ky = flagPoint.get("杏奈好感度");
                            int kh = flagPoint.get("碧好感度");
                            int kg = flagPoint.get("晴歌好感度");
                            int ks = flagPoint.get("巳凪好感度");
                            if (kr >= ky && kr >= kh && kr >= kg && kr >= ks) {
                                vertId = ni.vertId;
                            } else {
                                continue;
                            }
                            break;
                        } else if (ni.checkpoint.equals("杏奈好感度>=碧好感度&&"
                                + "杏奈好感度>=晴歌好感度&&杏奈好感度>=巳凪好感度")) {
                            int kr = flagPoint.get("杏奈好感度");
                            int ky = flagPoint.get("碧好感度");
                            int kh = flagPoint.get("晴歌好感度");
                            int kg = flagPoint.get("巳凪好感度");
                            if (kr >= ky && kr >= kh && kr >= kg) {
                                vertId = ni.vertId;
                            } else {
                                continue;
                            }
                            break;
                        } else if (ni.checkpoint.equals("碧好感度>=晴歌好感度&&"
                                + "碧好感度>=巳凪好感度")) {
                            int kr = flagPoint.get("碧好感度");
                            int ky = flagPoint.get("晴歌好感度");
                            int kh = flagPoint.get("巳凪好感度");
                            if (kr >= ky && kr >= kh) {
                                vertId = ni.vertId;
                            } else {
                                continue;
                            }
                            break;
                        } else if (ni.checkpoint.equals("晴歌好感度>=巳凪好感度")) {
                            int kr = flagPoint.get("晴歌好感度");
                            int ky = flagPoint.get("巳凪好感度");
                            if (kr >= ky) {
                                vertId = ni.vertId;
                            } else {
                                continue;
                            }
                            break;
                        }
                    }
                    // Arrow j runs from the branch to column 0 slot j. The outcome gets the live
                    // mode, or mode 4 when its node has never been seen; other slots get Off when
                    // they hold a seen node or are empty with something after them.
                    for (int j = 0; j < vi0.size(); j++) {
                        Item s = vi0.get(j);
                        NextItem ni = is.nextItems.get(j);
                        int a;
                        boolean dark = true;
                        if (j == vertId) {
                            if (visible > 0) {
                                a = s != null && s.sr.visible <= 0
                                        ? 4
                                        : visible;
                                dark = false;
                            } else {
                                a = FrameModeOff;
                            }
                        } else {
                            if ((s != null && s.sr.visible > 0) || (s == null && next != null)) {
                                a = FrameModeOff;
                            } else {
                                a = 4;
                            }
                        }
                        is.changeArrow(j, a);
                        if (s != null && s.sr.visible > 0) {
                            s.changeFrame(dark ? 0 : visible);
                            s.setDark(dark);
                            // Only the outcome's node stays tappable, and only while the path is
                            // live.
                            s.btn.setDisabled(!(visible != 0)
                                    || (j != vertId));
                        }
                        if (s != null && visible > FrameModeOff) {
                            if (currentItem.equals(s.flag)) visible = FrameModeOff;
                        }
                    }
                    // Second-column nodes are lit and tappable only in the outcome slot.
                    if (vi1 != null) {
                        for (int j = 0; j < vi1.size(); j++) {
                            Item s = vi1.get(j);
                            if (s != null) {
                                s.changeFrame(j == vertId ? visible : 0);
                                if (visible > FrameModeOff) {
                                    if (currentItem.equals(s.flag)) visible = FrameModeOff;
                                }
                                boolean dark = !(j == vertId && visible != 0);
                                s.setDark(dark);
                                if (s.btn != null) s.btn.setDisabled(dark);
                                if (visible > FrameModeOff) {
                                    if (currentItem.equals(s.flag)) visible = FrameModeOff;
                                }
                            }
                        }
                    }
                    // Outgoing arrows of the first column. A node followed by a second-column node
                    // takes arrow type 3; nodes marked end get no arrow at all.
                    for (int j = 0; j < vi0.size(); j++) {
                        Item s = vi0.get(j);
                        if (s != null) {
                            int a;
                            if (next != null && !s.sr.isEnd()) {
                                if (vi1 != null && vi1.get(j) != null) {
                                    a = j == vertId && visible != 0 ? visible : FrameModeOff;
                                    s.arrowType[0] = 3;
                                } else if (next.flag != null && flagRoute.get(next.flag) <= 0
                                        || j != vertId || visible == 0) {
                                    a = FrameModeOff;
                                } else {
                                    a = visible;
                                }
                            } else {
                                a = 0;
                            }
                            s.changeArrow(0, a, j == vertId);
                            if (visible > FrameModeOff) {
                                if (currentItem.equals(s.flag)) visible = FrameModeOff;
                            }
                        }
                    }
                    // When outcome 1 reaches an end node in either column, the path is cut, so
                    // everything after the branch is dark.
                    if (vertId == 1) {
                        if (vi0.get(1).sr.isEnd()
                                || vi1 != null && vi1.get(1).sr.isEnd()) {
                            visible = 0;
                        }
                    }
                    break;
                case None:
                    break;
            }
        }
    }

    /**
     * Finds the current item, including stacked ones, shows its text, and computes firstLeft so it
     * lands near the middle of the view. The offsets 527, 558 and 616 are design pixels for each
     * item type. When no built item is current, nothing is selected and the jump button hides.
     */
    private void firstText() {
        firstLeft = 0;
        setText(null);
        for (Item is : items) {
            if (is != null && is.flag != null && is.flag.equals(currentItem)) {
                setText(is);
                // Example: a section at leftMargin 3000 with magnification 1.5 gives 3000 - 790 =
                // 2210.
                firstLeft = ((FrameLayout.LayoutParams) is.baseView.getLayoutParams()).leftMargin
                        - (int) ((is.itemType == ItemType.Section ? 527 : is.itemType == ItemType.Subsection ? 558 : 616) * avg.tScreenStatus.magnification);
                return;
            } else if (is.vertItem != null) {
                for (List<Item> vi : is.vertItem) {
                    if (vi != null) {
                        for (Item is2 : vi) {
                            if (is2 != null && is2.flag != null && is2.flag.equals(currentItem)) {
                                setText(is2);
                                firstLeft = ((FrameLayout.LayoutParams) is2.baseView.getLayoutParams()).leftMargin
                                        - (int) (558 * avg.tScreenStatus.magnification);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Three caption lines at design y 542, 574 and 606, each 30 tall and 560 wide, using the
     * host's typeface.
     */
    private void createTextView() {
        textView = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TextView t = new TextView(avg);
            t.setLayoutParams(makeLP(326, 542 + i * (22 + 10), 560, 22 + 8));
            t.setTypeface(avg.typeface);
            // The text size is in raw pixels scaled by magnification, so the captions match the
            // design at any screen size.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * avg.tScreenStatus.magnification);
            t.setTextColor(0xffffffff);
            t.setShadowLayer(
                    avg.tScreenStatus.magnification,
                    avg.tScreenStatus.magnification,
                    avg.tScreenStatus.magnification,
                    0x80000000);
            baseLayout.addView(t);
            textView.add(t);
        }
    }

    private void deleteTextView() {
        textView = null;
    }

    private static final int Select1Left = 163;
    private static final int Select1Top = 250;
    private static final int Select1Pitch = 60;
    private static final int Select1Width = 953;
    private static final int Select1Height = 55;

    private FrameLayout selectLayout;

    /**
     * Overlay that consumes every touch and shows the choice's first two options at y 250 and 310;
     * the choice must have at least two seladd entries.
     */
    private void showSelect(Item is) {
        selectLayout = new FrameLayout(avg);
        selectLayout.setOnTouchListener((v, e) -> true);

        Bitmap bmp = avg.tStorageBeta.loadImage("selectbase");
        ImageView iv = new ImageView(avg);
        iv.setImageBitmap(bmp);
        selectLayout.addView(iv);

        // Both option buttons share the "select" image strip and show the option text on top.
        Btn5 b1 = new Btn5(avg, "select", Select1Left, Select1Top, Select1Width, Select1Height,
                Tag.Select1, is.selectItems.get(0).text);
        Btn5 b2 = new Btn5(avg, "select", Select1Left, Select1Top + Select1Pitch, Select1Width, Select1Height,
                Tag.Select2, is.selectItems.get(1).text);
        selectLayout.addView(b1);
        selectLayout.addView(b2);

        baseLayout.addView(selectLayout);
    }

    /**
     * Removes the option overlay from the base layer and empties it.
     */
    private void hideSelect() {
        baseLayout.removeView(selectLayout);
        selectLayout.removeAllViews();
        selectLayout = null;
    }

    private FrameLayout jumpLayout;

    /**
     * Blocks touches behind a yes/no panel; hideJump is the matching teardown and ignores calls
     * when no panel exists.
     */
    private void showJump() {
        jumpLayout = new FrameLayout(avg);
        jumpLayout.setOnTouchListener((v, e) -> true);

        Bitmap bmp = avg.tStorageBeta.loadImage("chart_jump_base");
        ImageView iv = new ImageView(avg);
        iv.setImageBitmap(bmp);
        jumpLayout.addView(iv);

        // Yes and No sit side by side at design y 317; their tags route back into onTouch.
        Btn b1 = new Btn(avg, "chart_btn_yes", 505, 317, 93, 40, Tag.Yes);
        Btn b2 = new Btn(avg, "chart_btn_no", 680, 317, 93, 40, Tag.No);
        jumpLayout.addView(b1);
        jumpLayout.addView(b2);

        baseLayout.addView(jumpLayout);
    }

    private void hideJump() {
        if (jumpLayout != null) {
            baseLayout.removeView(jumpLayout);
            jumpLayout.removeAllViews();
            jumpLayout = null;
        }
    }

    /**
     * Commits the chart state and restarts the script. It clears the running script, message layer
     * and key input, saves every route flag and the point totals counted up to the current node,
     * stores where to enter and resume, queues the "jump" script, fades out the background music
     * over 250 ms and closes the chart.
     */
    private void scenarioJump() {
        avg.cleanScript();
        avg.tMessageBeta.initialize();
        avg.setPhase(TStatus.PScriptTick);
        avg.setGameMenuEnabled(true);
        avg.tKey.clear();
        avg.tKey.clearKeyCode();
        // Saves every route flag, including choices edited in the chart, back into this save.
        for (String s : flagRoute.keySet()) {
            int n = flagRoute.get(s);
            avg.localdata.flags.setLocalFlag("$" + s, String.valueOf(n));
        }
        LogUtil.log("== flags ==");
        // Only the totals collected up to the current node are saved, not the totals for the whole
        // path.
        for (String s : flagPointJump.keySet()) {
            int n = flagPointJump.get(s);
            avg.localdata.flags.setLocalFlag("$" + s, String.valueOf(n));
            LogUtil.log(s + ":" + n);
        }
        // Target is null for sections, so "$jl" is set from a null value; their resume key
        // takes "シナリオ", as their flag does.
        String js = selectedItem.sr.getTag();
        String jl = selectedItem.sr.getTarget();
        // Saving "$enter" means the next show() opens on the same node and route.
        avg.localdata.flags.setLocalFlag("$enter", currentItem);
        avg.localdata.flags.setLocalFlag("$js", js);
        avg.localdata.flags.setLocalFlag("$jl", jl);
        avg.localdata.flags.setLocalFlag("$resume", "$resume_" + js + (jl == null ? "シナリオ" : jl));
        // Queued before hide() runs, so the script picks up the flags written above.
        avg.tScript.nextScript("jump");
        avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, 250);
        avg.localdata.script.setBGM(null, 0);
        hideJump();
        hide();
    }

    /**
     * One chart node. Its views live in scrollLayout, arrowLayout or separatorLayout, and a choice
     * or branch keeps its stacked children in vertItem[column][slot], where a slot may be null.
     */
    class Item {
        private ItemType itemType;
        private SectionResult sr;
        private String flag; // ev000シナリオ
        private ImageView separatorView;
        private ImageView chapterView;
        private ImageView frameView;
        private ImageView baseView;
        private ImageView thumView;
        private List<String> text;
        private List<List<Item>> vertItem;
        private List<SelectItem> selectItems;
        private List<NextItem> nextItems;
        /**
         * Up to five outgoing arrows, each drawn from the bitmap named by its type and mode.
         */
        private ImageView[] arrowView = new ImageView[5];
        private int[] arrowType = new int[]{0, 0, 0, 0, 0};
        private int[] arrowMode = new int[]{0, 0, 0, 0, 0};
        private FrameLayout darkView;
        /**
         * Per-node frame mode that shadows the chart's field; it starts Yellow so makeFrame always
         * finds a frame bitmap.
         */
        private int frameMode = FrameModeYellow;
        private Btn4 btn;
        /**
         * Set by addVert to the choice or branch that stacks this node.
         */
        private Item owner;

        /**
         * Removes every view this node added, then recurses into stacked children, so deleting
         * top-level items clears the whole chart.
         */
        private void delete() {
            if (separatorView != null) {
                separatorLayout.removeView(separatorView);
                separatorView = null;
            }
            if (chapterView != null) {
                scrollLayout.removeView(chapterView);
                chapterView = null;
            }
            if (frameView != null) {
                scrollLayout.removeView(frameView);
                frameView = null;
            }
            if (baseView != null) {
                scrollLayout.removeView(baseView);
                baseView = null;
            }
            if (thumView != null) {
                scrollLayout.removeView(thumView);
                thumView = null;
            }
            if (darkView != null) {
                scrollLayout.removeView(darkView);
                darkView = null;
            }
            if (btn != null) {
                scrollLayout.removeView(btn);
                btn = null;
            }
            for (int i = 0; i < arrowView.length; i++) {
                if (arrowView[i] != null) {
                    arrowLayout.removeView(arrowView[i]);
                    arrowView[i] = null;
                }
            }
            if (vertItem != null) {
                for (List<Item> vi : vertItem) {
                    if (vi != null) {
                        for (Item is : vi) {
                            if (is != null) is.delete();
                        }
                    }
                }
            }
        }

        /**
         * The separator image comes from the shared map, while the heading image is loaded from
         * the chapter's image parameter; the chapter number is stored as text for the chapter
         * handlers.
         */
        private Item setChapter(int left, Map<String, String> params, int chapterId) {
            itemType = ItemType.Chapter;
            sr = new SectionResult();
            sr.setChapterName(params.get("name"));
            sr.params.put("chapter", String.valueOf(chapterId));

            Bitmap bitmap = bitmaps.get(Bmp.separator);
            separatorView = new ImageView(avg);
            separatorView.setImageBitmap(bitmap);
            separatorView.setLayoutParams(makeLP(
                    left + SeparatorViewLeft, SeparatorViewTop,
                    bitmap.getWidth(), bitmap.getHeight()
            ));
            separatorLayout.addView(separatorView);

            bitmap = avg.tStorageBeta.loadImage(params.get("image"));
            chapterView = new ImageView(avg);
            chapterView.setImageBitmap(bitmap);
            chapterView.setLayoutParams(makeLP(
                    left + ChapterViewLeft, ChapterViewTop,
                    bitmap.getWidth(), bitmap.getHeight()
            ));
            scrollLayout.addView(chapterView);

            return this;
        }

        /**
         * A section that has never been seen creates no views, so the later frame, dark and arrow
         * calls do nothing for it.
         */
        private Item setSection(int left, SectionResult sr, String flag) {
            itemType = ItemType.Section;
            this.sr = sr;
            this.flag = flag;
            if (this.sr.visible <= 0) {
                return this;
            }

            int leftPlus = left + ItemSectionLeft;
            makeFrame(leftPlus, ItemSectionTop);
            makeBase(leftPlus + 6,
                    ItemSectionTop + 6);
            // A value of 2 adds a thumbnail from "chart_s_" plus the tag, and the dark overlay
            // that setDark needs.
            if (this.sr.visible == 2) {
                makeThum(leftPlus + 7,
                        ItemSectionTop + 7,
                        null);
                makeDark();
            }
            makeBtn(bitmaps.get(Bmp.focus),
                    leftPlus + 4,
                    ItemSectionTop + 4);

            arrowType[0] = 0;
            arrowMode[0] = 0;
            // The outgoing arrow sits 233 to the right of the frame's left edge, at y 145.
            leftPlus += 233;
            makeArrow(0, leftPlus, 145);

            return this;
        }

        /**
         * Views are always created, then hidden when the node has never been seen, so setVisible
         * can reveal them after the player picks this option.
         */
        private Item setSubsection(
                int left, int top, SectionResult sr,
                String flag, String type
        ) {
            itemType = ItemType.Subsection;
            this.sr = sr;
            this.flag = flag;

            int leftPlus = left + ItemSubsectionLeft;
            makeFrame(leftPlus, top);
            makeBase(leftPlus + 5,
                    top + 5);
            if (this.sr.visible == 2) {
                makeThum(leftPlus + 6,
                        top + 6,
                        type);
            }
            makeDark();
            makeBtn(bitmaps.get(Bmp.focus_s),
                    leftPlus + 3,
                    top + 3);

            // The arrow follows the node's row: in line gives type 0 just below the top, the first
            // stacked slot gives type 12 below it, and any other slot gives type 13 placed 21
            // above. Slot 1 at top 168 puts its arrow at y 147.
            int ay;
            if (top == ItemSubsectionTop) {
                arrowType[0] = 0;
                ay = top + 38;
            } else if (top == ItemSubsectionTopVert) {
                arrowType[0] = 12;
                ay = top + 48;
            } else {
                arrowType[0] = 13;
                ay = top - 21;
            }
            arrowMode[0] = 0;
            leftPlus += 169;
            makeArrow(0, leftPlus, ay);

            if (this.sr.visible == 0) {
                frameView.setVisibility(View.INVISIBLE);
                baseView.setVisibility(View.INVISIBLE);
                btn.setVisibility(View.INVISIBLE);
                for (ImageView s : arrowView) {
                    if (s != null) s.setVisibility(View.INVISIBLE);
                }
            }

            return this;
        }

        /**
         * Reveals a hidden node, marked seen without a thumbnail, after the select handler unlocks
         * it.
         */
        private void setVisible() {
            if (sr.visible == 0) {
                sr.visible = 1;
                frameView.setVisibility(View.VISIBLE);
                baseView.setVisibility(View.VISIBLE);
                btn.setVisibility(View.VISIBLE);
                for (ImageView s : arrowView) {
                    if (s != null) s.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * A choice has two arrows, types 10 and 11, at y 88 and 184, leading to its upper and
         * lower options.
         */
        private Item setChoice(int left, SectionResult sr, String flag) {
            itemType = ItemType.Choice;
            this.sr = sr;
            this.flag = flag;
            if (this.sr.visible <= 0) {
                return this;
            }

            int leftPlus = left + ItemChoiceLeft;
            makeFrame(leftPlus, ItemChoiceTop);
            makeBase(leftPlus + 4,
                    ItemChoiceTop + 4);
            makeDark();
            makeBtn(bitmaps.get(Bmp.focus_c),
                    leftPlus + 4,
                    ItemChoiceTop + 4);

            arrowType[0] = 10;
            arrowMode[0] = 0;
            leftPlus += 21;
            makeArrow(0, leftPlus, 88);

            arrowType[1] = 11;
            arrowMode[1] = 0;
            makeArrow(1, leftPlus, 184);

            return this;
        }

        /**
         * Branch nodes have no flag, so onTouchItem and firstText never match them.
         */
        private Item setBranch(int left, SectionResult sr) {
            itemType = ItemType.Branch;
            this.sr = sr;

            int leftPlus = left + ItemBranchLeft;
            makeFrame(leftPlus, ItemBranchTop);
            makeBase(leftPlus + 4,
                    ItemBranchTop + 4);
            makeDark();
            makeBtn(bitmaps.get(Bmp.focus_c),
                    leftPlus + 4,
                    ItemBranchTop + 4);

            // A target equal to this literal gets five arrows, types 20 to 24; any other branch
            // gets the same two arrows as a choice.
            if (this.sr.getTarget().equals("好感度分岐")) {
                arrowType[0] = 20;
                arrowMode[0] = 0;
                leftPlus += 21;
                makeArrow(0, leftPlus, 51);

                arrowType[1] = 21;
                arrowMode[1] = 0;
                makeArrow(1, leftPlus, 101);

                arrowType[2] = 22;
                arrowMode[2] = 0;
                makeArrow(2, leftPlus, 148);

                arrowType[3] = 23;
                arrowMode[3] = 0;
                makeArrow(3, leftPlus, 184);

                arrowType[4] = 24;
                arrowMode[4] = 0;
                makeArrow(4, leftPlus, 184);
            } else {
                arrowType[0] = 10;
                arrowMode[0] = 0;
                leftPlus += 21;
                makeArrow(0, leftPlus, 88);

                arrowType[1] = 11;
                arrowMode[1] = 0;
                makeArrow(1, leftPlus, 184);
            }

            return this;
        }

        /**
         * frameView stays null when the mode gives no bitmap; changeFrame then does nothing for
         * this node.
         */
        private void makeFrame(int left, int top) {
            Bitmap bitmap = getFrameBitmap();
            if (bitmap != null) {
                frameView = new ImageView(avg);
                frameView.setImageBitmap(bitmap);
                frameView.setLayoutParams(makeLP(left, top, bitmap.getWidth(), bitmap.getHeight()));
                scrollLayout.addView(frameView);
            }
        }

        /**
         * Mode 0 or Off hides the frame; Red or Yellow swaps in the matching image.
         */
        private void changeFrame(int mode) {
            if (frameView != null) {
                frameMode = mode;
                Bitmap bitmap = getFrameBitmap();
                if (bitmap == null) {
                    frameView.setVisibility(View.INVISIBLE);
                } else {
                    frameView.setImageBitmap(bitmap);
                    frameView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Builds the frame name from colour and kind: Red on a subsection gives frame_r_s, Yellow
         * on a section gives frame_y, and choices and branches use _c.
         */
        private Bitmap getFrameBitmap() {
            if (frameMode <= FrameModeOff) return null;
            String t1 = frameMode == FrameModeRed ? "r" : "y";
            String t2 = "";
            if (itemType == ItemType.Subsection) {
                t2 = "_s";
            } else if (itemType == ItemType.Choice || itemType == ItemType.Branch) {
                t2 = "_c";
            }
            return bitmaps.get(Bmp.valueOf("frame_" + t1 + t2));
        }

        /**
         * Expects getBaseBitmap to return an image, since the view is sized from it.
         */
        private void makeBase(int left, int top) {
            Bitmap bitmap = getBaseBitmap();
            baseView = new ImageView(avg);
            baseView.setImageBitmap(bitmap);
            baseView.setLayoutParams(makeLP(left, top, bitmap.getWidth(), bitmap.getHeight()));
            scrollLayout.addView(baseView);
        }

        private Bitmap getBaseBitmap() {
            switch (itemType) {
                case Section:
                    return bitmaps.get(Bmp.base);
                case Subsection:
                    return bitmaps.get(Bmp.base_s);
                case Choice:
                    return bitmaps.get(Bmp.base_c);
                case Branch:
                    return bitmaps.get(Bmp.base_b);
                default:
                    return null;
            }
        }

        /**
         * A type starting with 'E' or 'f' names its own file, so "foreva" loads chart_foreva. Any
         * other type must be a Bmp constant such as select_a or junction. With no type or no
         * image, the thumbnail is "chart_s_" plus the tag.
         */
        private void makeThum(int left, int top, String type) {
            Bitmap bitmap = null;
            if (type != null) {
                if (type.charAt(0) == 'E' || type.charAt(0) == 'f') {
                    bitmap = avg.tStorageBeta.loadImage("chart_" + type.toLowerCase());
                } else {
                    bitmap = bitmaps.get(Bmp.valueOf(type));
                }
            }
            if (bitmap == null) {
                bitmap = avg.tStorageBeta.loadImage("chart_s_" + sr.getTag());
            }
            thumView = new ImageView(avg);
            thumView.setImageBitmap(bitmap);
            thumView.setLayoutParams(makeLP(left, top, bitmap.getWidth(), bitmap.getHeight()));
            scrollLayout.addView(thumView);
        }

        /**
         * 75 percent black overlay (alpha 0xbf) that shares baseView's layout parameters object
         * and starts hidden.
         */
        private void makeDark() {
            darkView = new FrameLayout(avg);
            darkView.setBackgroundColor(0xbf000000);
            darkView.setLayoutParams(baseView.getLayoutParams());
            darkView.setVisibility(View.INVISIBLE);
            scrollLayout.addView(darkView);
        }

        /**
         * Nodes that have never been seen are never darkened, as their views are hidden anyway.
         */
        private void setDark(boolean flag) {
            if (darkView != null) {
                darkView.setVisibility(flag && sr.visible > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        private void makeBtn(Bitmap bitmap, int left, int top) {
            btn = new Btn4(avg, bitmap, left, top, this);
            scrollLayout.addView(btn);
        }

        private void makeArrow(int arrowId, int left, int top) {
            Bitmap bitmap = getArrowBitmap(arrowId);
            arrowView[arrowId] = new ImageView(avg);
            arrowView[arrowId].setImageBitmap(bitmap);
            arrowView[arrowId].setLayoutParams(
                    makeLP(left, top, bitmap.getWidth(), bitmap.getHeight()));
            arrowLayout.addView(arrowView[arrowId]);
        }

        /**
         * Bringing the view to the front of arrowLayout lets the chosen path's arrow draw over a
         * neighbour that overlaps it.
         */
        private void changeArrow(int arrowId, int mode, boolean top) {
            changeArrow(arrowId, mode);
            if (top && arrowView[arrowId] != null) {
                arrowView[arrowId].bringToFront();
            }
        }

        /**
         * The size is set again on every change because arrow images for different modes need not
         * share dimensions.
         */
        private void changeArrow(int arrowId, int mode) {
            if (arrowView[arrowId] != null) {
                arrowMode[arrowId] = mode;
                Bitmap bitmap = getArrowBitmap(arrowId);
                arrowView[arrowId].setImageBitmap(bitmap);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) arrowView[arrowId].getLayoutParams();
                lp.width = (int) (bitmap.getWidth() * avg.tScreenStatus.magnification);
                lp.height = (int) (bitmap.getHeight() * avg.tScreenStatus.magnification);
                arrowView[arrowId].setLayoutParams(lp);
            }
        }

        /**
         * Type 12 in mode 2 resolves to arrow_12_2; a pair with no Bmp constant throws.
         */
        private Bitmap getArrowBitmap(int arrowId) {
            return bitmaps.get(Bmp.valueOf(
                    "arrow_" + arrowType[arrowId] + "_" + arrowMode[arrowId]
            ));
        }

        /**
         * Lists are created on first use, so a node without text, options, rules or stacked
         * entries keeps null for each.
         */
        private void addText(String s) {
            if (text == null) text = new ArrayList<>();
            text.add(s);
        }

        private void addSelect(Map<String, String> params) {
            if (selectItems == null) selectItems = new ArrayList<>();
            selectItems.add(new SelectItem(params));
        }

        private void addNext(Map<String, String> params, String currentTag) {
            if (nextItems == null) nextItems = new ArrayList<>();
            nextItems.add(new NextItem(params, currentTag));
        }

        /**
         * Grows the column list as needed: addVert(x, 1) on a node with no columns creates two and
         * appends x to the second.
         */
        private void addVert(Item is, int vertId) {
            if (vertItem == null) vertItem = new ArrayList<>();
            while (vertItem.size() <= vertId) {
                vertItem.add(new ArrayList<>());
            }
            if (is != null) is.owner = this;
            vertItem.get(vertId).add(is);
        }
    }

    /**
     * Parameter map for one node: script parameters plus tag, target, chapter name and section
     * name.
     */
    class SectionResult {
        private Map<String, String> params;
        /**
         * Global seen state: 0 unseen, 1 seen, 2 seen with thumbnail.
         */
        private int visible = 0;

        SectionResult() {
            params = new HashMap<>();
        }

        /**
         * Copies the entries into a new map, so later puts such as owner and count do not change
         * the caller's parsed map.
         */
        SectionResult(Map<String, String> params_) {
            params = new HashMap<>();
            copy(params_);
        }

        SectionResult(SectionResult sr_) {
            params = new HashMap<>();
            visible = sr_.visible;
            copy(sr_.params);
        }

        void copy(Map<String, String> params_) {
            params.clear();
            for (String s : params_.keySet()) {
                params.put(s, params_.get(s));
            }
        }

        private void setTag(String s) {
            params.put(SrKey.tag.toString(), s);
        }

        private String getTag() {
            return params.get(SrKey.tag.toString());
        }

        private void setTarget(String s) {
            params.put(SrKey.target.toString(), s);
        }

        private String getTarget() {
            return params.get(SrKey.target.toString());
        }

        private void setChapterName(String s) {
            params.put(SrKey.chapter_name.toString(), s);
        }

        private String getChapterName() {
            return params.get(SrKey.chapter_name.toString());
        }

        private void setSectionName(String s) {
            params.put(SrKey.section_name.toString(), s);
        }

        private String getSectionName() {
            return params.get(SrKey.section_name.toString());
        }

        private void setOtherName(String s) {
            params.put(SrKey.other_name.toString(), s);
        }

        private String getOtherName() {
            return params.get(SrKey.other_name.toString());
        }

        /**
         * Only the presence of the key counts, not its value.
         */
        private boolean isEnd() {
            return params.containsKey(SrKey.end.toString());
        }
    }

    /**
     * One option of a choice: its caption, its target and the point changes it applies when
     * chosen.
     */
    class SelectItem {
        private String text;
        private String target;
        private List<Pair<String, String>> point = new ArrayList<>();

        /**
         * The point parameter is split on commas, then each part on a colon; parts without exactly
         * one colon are ignored. "a:+1, b:1" gives (a, +1) and (b, 1).
         */
        SelectItem(Map<String, String> params) {
            text = params.get("text");
            target = params.get("target").substring(1);
            String p = params.get("point");
            if (p != null) {
                String[] split = p.split(",");
                for (String s : split) {
                    String[] split2 = s.trim().split(":");
                    if (split2.length == 2) {
                        point.add(new Pair<>(split2[0], split2[1]));
                    }
                }
            }
        }
    }

    /**
     * One outcome rule of a branch: the column it leads to and an optional checkpoint that
     * parseArrow compares as an exact string.
     */
    class NextItem {
        private String checkpoint;
        private String target;
        private String to;
        private String tag;
        private int vertId;

        NextItem(Map<String, String> params, String currentTag) {
            tag = params.containsKey("tag") ? params.get("tag") : currentTag;
            target = params.get("target").substring(1);
            checkpoint = params.get("checkpoint");
            to = params.get("to");
            // The id parameter must be an integer; it is the column slot that parseArrow lights
            // for this outcome.
            vertId = Integer.parseInt(params.get("id"));
        }
    }

    /**
     * Button drawn from a vertical image strip. Mode m shifts the image up by m times the height,
     * so with height 52, disabled mode 2 and magnification 1 the top margin is -104.
     */
    class Btn extends FrameLayout {
        protected static final int ModeNormal = 0;
        protected static final int ModeFocus = 1;
        protected static final int ModeDisable = 2;
        private boolean down;
        private boolean disabled;
        private ImageView imageView;
        private int height;
        protected int mode;
        protected int defaultMode;
        private Tag tag;
        FrameLayout.LayoutParams imageViewLp;

        Btn(Context context, String filename, int left, int top, int width, int height, Tag tag_) {
            super(context);
            this.height = height;
            tag = tag_;
            mode = ModeNormal;
            defaultMode = ModeNormal;
            down = false;

            Bitmap bitmap = avg.tStorageBeta.loadImage(filename);

            imageView = new ImageView(avg);
            imageView.setImageBitmap(bitmap);
            imageViewLp = makeLP(0, 0, bitmap.getWidth(), bitmap.getHeight());

            imageView.setLayoutParams(imageViewLp);
            addView(imageView);
            setLayoutParams(makeLP(left, top, width, height));
            setClipChildren(true);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false for a disabled button leaves the event to the views underneath.
            if (disabled) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (checkEnabled()) {
                        setBtnMode(ModeFocus);
                        down = true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setBtnMode(defaultMode);
                    down = false;
                    break;
                // The action fires only if the finger lifts while the button is still focused;
                // moving off and back in restores focus through the move case.
                case MotionEvent.ACTION_UP:
                    if (down) {
                        if (mode == ModeFocus) {
                            onTouch(tag);
                            setBtnMode(defaultMode);
                            event();
                        }
                    }
                    down = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (down) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        setBtnMode(x >= 0 && x < getWidth() && y >= 0 && y < getHeight()
                                ? ModeFocus : defaultMode
                        );
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Disabled buttons keep their disabled image.
         */
        protected void reset() {
            if (!disabled) {
                defaultMode = ModeNormal;
                setBtnMode(ModeNormal);
            }
        }

        /**
         * A plain button accepts a press only from its normal state.
         */
        protected boolean checkEnabled() {
            return mode == ModeNormal;
        }

        protected void setBtnMode(int m) {
            mode = m;
            imageViewLp.topMargin
                    = -m * (int) (height * avg.tScreenStatus.magnification);
            imageView.setLayoutParams(imageViewLp);
        }

        /**
         * A disabled button stays disabled, because nothing in the shown code clears the flag.
         */
        protected void setDisabled() {
            disabled = true;
            setBtnMode(ModeDisable);
        }

        protected void event() {
        }
    }

    /**
     * Route button; all route buttons share one list and act as a radio group.
     */
    class Btn2 extends Btn {
        private List<Btn2> btnList;

        Btn2(Context context, String filename, int left, int top, int width, int height, Tag tag_, List<Btn2> btnList_) {
            super(context, filename, left, top, width, height, tag_);
            btnList = btnList_;
        }

        /**
         * The focused route may be pressed again, so the current route is not locked out.
         */
        protected boolean checkEnabled() {
            return mode == ModeNormal || mode == ModeFocus;
        }

        /**
         * Clears every button in the group, then keeps this one focused as its default.
         */
        protected void event() {
            for (Btn2 b : btnList) b.reset();
            setModeFocus();
        }

        protected void setModeFocus() {
            defaultMode = ModeFocus;
            setBtnMode(ModeFocus);
        }
    }

    /**
     * Chapter button whose highlight follows the scroll position instead of touches.
     */
    class Btn3 extends Btn {
        private int chapterLeft;

        Btn3(Context context, String filename, int left, int top, int width, int height, Tag tag_) {
            super(context, filename, left, top, width, height, tag_);
        }

        /**
         * Always accepts a press, whatever its current highlight.
         */
        protected boolean checkEnabled() {
            return true;
        }

        protected void setModeFocus() {
            defaultMode = ModeFocus;
            setBtnMode(ModeFocus);
        }

        private void setModeNormal() {
            defaultMode = ModeNormal;
            setBtnMode(ModeNormal);
        }
    }

    /**
     * Invisible hit area over a chart node that shows its focus image while pressed or while
     * focused.
     */
    class Btn4 extends FrameLayout {
        private boolean disabled;
        private Item item;
        private ImageView imageView;
        private boolean down;
        private int downX;
        private int downY;
        private boolean focus;

        Btn4(Context context, Bitmap bitmap, int left, int top, Item is) {
            super(context);
            item = is;
            disabled = false;
            down = false;
            focus = false;
            LayoutParams lp = makeLP(left, top, bitmap.getWidth(), bitmap.getHeight());

            imageView = new ImageView(avg);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.INVISIBLE);

            addView(imageView);
            setLayoutParams(lp);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false while disabled lets the scroll view take the gesture.
            if (disabled) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    imageView.setVisibility(View.VISIBLE);
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    down = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    up();
                    break;
                case MotionEvent.ACTION_UP:
                    if (down) onTouchItem(item);
                    up();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (down) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // A drag of more than 16 pixels on either axis cancels the press, so
                        // scrolling over a node does not select it.
                        if (Math.abs(downX - x) > 16 || Math.abs(downY - y) > 16) {
                            up();
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Keeps the image shown while the button is focused.
         */
        private void up() {
            if (!focus) {
                imageView.setVisibility(View.INVISIBLE);
            }
            down = false;
        }

        private void reset() {
            focus = false;
            up();
        }

        private void setFocus() {
            focus = true;
            imageView.setVisibility(View.VISIBLE);
            down = false;
        }

        /**
         * Clears any focus first, so a node that becomes disabled never stays highlighted.
         */
        private void setDisabled(boolean flag) {
            reset();
            disabled = flag;
        }
    }

    /**
     * Select option button with centred 24-pixel text drawn over the "select" image strip.
     */
    class Btn5 extends Btn {
        Btn5(Context context, String filename, int left, int top, int width, int height, Tag tag_, String text) {
            super(context, filename, left, top, width, height, tag_);
            TextView t = new TextView(avg);
            t.setText(text);
            t.setTypeface(avg.typeface);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * avg.tScreenStatus.magnification);
            t.setTextColor(0xffffffff);
            t.setShadowLayer(
                    avg.tScreenStatus.magnification,
                    avg.tScreenStatus.magnification,
                    avg.tScreenStatus.magnification,
                    0x80000000);
            t.setGravity(Gravity.CENTER);
            addView(t);
        }
    }

    /**
     * Seek bar: a 525-wide track at x 375 with a 25-wide thumb. The thumb's margin maps linearly
     * to the scroll offset in both directions.
     */
    class Btn6 extends FrameLayout {
        private ImageView baseView;
        private ImageView thumbView0;
        private ImageView thumbView1;
        private LayoutParams lp;
        private int maxLeft;
        protected int mode;
        protected int defaultMode;
        private Tag tag;
        private boolean down = false;
        private int downX;

        Btn6(Context context) {
            super(context);

            LayoutParams lp2 = makeLP(
                    375, SysBtnLRTop,
                    525, SysBtnLRSize
            );
            lp = makeLP(0, 0, 25, SysBtnLRSize);
            // Thumb travel in screen pixels: 500 at magnification 1.
            maxLeft = lp2.width - lp.width;

            baseView = new ImageView(avg);
            baseView.setImageBitmap(avg.tStorageBeta.loadImage("chart_seekbar_base"));
            addView(baseView);

            thumbView0 = new ImageView(avg);
            thumbView0.setImageBitmap(avg.tStorageBeta.loadImage("chart_seekbar_normal"));
            thumbView0.setLayoutParams(lp);
            addView(thumbView0);

            thumbView1 = new ImageView(avg);
            thumbView1.setImageBitmap(avg.tStorageBeta.loadImage("chart_seekbar_on"));
            thumbView1.setLayoutParams(lp);
            thumbView1.setVisibility(View.INVISIBLE);
            addView(thumbView1);

            setLayoutParams(lp2);
            setClipChildren(true);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops any fling so the view follows the thumb instead of coasting.
                    scrollView.fling(0);
                    // Centres the thumb under the finger, then shows the pressed image.
                    downX = (int) event.getX() - lp.width / 2;
                    thumbView0.setVisibility(View.INVISIBLE);
                    thumbView1.setVisibility(View.VISIBLE);
                    new Handler().post(() -> move(downX));
                    down = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    thumbView0.setVisibility(View.VISIBLE);
                    thumbView1.setVisibility(View.INVISIBLE);
                    down = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (down) {
                        if (mode == 1) {
                            onTouch(tag);
                        }
                    }
                    thumbView0.setVisibility(View.VISIBLE);
                    thumbView1.setVisibility(View.INVISIBLE);
                    down = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (down) {
                        downX = (int) event.getX() - lp.width / 2;
                        move(downX);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Maps the thumb position to an offset: with content 4000, view 1280, x 250 and maxLeft
         * 500, the view scrolls to 1360.
         */
        private void move(int x) {
            int w1 = scrollLayout.getWidth();
            int w2 = scrollView.getWidth();
            // Content that fits the view has nothing to scroll, so the thumb stays put.
            if (w1 <= w2) return;
            if (x < 0) {
                x = 0;
            } else if (x >= maxLeft) {
                x = maxLeft;
            }
            lp.leftMargin = x;
            thumbView0.setLayoutParams(lp);
            thumbView1.setLayoutParams(lp);

            scrollView.scrollTo((w1 - w2) * x / maxLeft, 0);
        }

        /**
         * The inverse mapping, from offset 1360 back to margin 250; it is skipped while dragging
         * so the thumb stays under the finger.
         */
        private void scroll(int x) {
            if (!down) {
                int w1 = scrollLayout.getWidth();
                int w2 = scrollView.getWidth();
                lp.leftMargin = maxLeft * x / (w1 - w2);
                thumbView0.setLayoutParams(lp);
                thumbView1.setLayoutParams(lp);
            }
        }
    }

    /**
     * Scales a design rectangle to screen pixels, truncating each value: left 13 at 1.5 becomes
     * 19.
     */
    private FrameLayout.LayoutParams makeLP(int left, int top, int width, int height) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (width * avg.tScreenStatus.magnification),
                (int) (height * avg.tScreenStatus.magnification)
        );
        lp.leftMargin = (int) (left * avg.tScreenStatus.magnification);
        lp.topMargin = (int) (top * avg.tScreenStatus.magnification);
        return lp;
    }

    /**
     * Scroll view that reports each offset change back to the chart.
     */
    class ChartScrollView extends HorizontalScrollView {
        ChartScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            scrollViewLeft = l;
            int r = getWidth() + l;
            for (int i = 0; i < btn_chapter.size(); i++) {
                Btn3 b1 = btn_chapter.get(i);
                Btn3 b2 = i < btn_chapter.size() - 1 ? btn_chapter.get(i + 1) : null;
                // A chapter is highlighted when it starts before the right edge and the next
                // chapter starts after the left edge, so two chapters can be highlighted at once
                // at a boundary.
                if (b1.chapterLeft <= r && (b2 == null || b2.chapterLeft > l)) {
                    b1.setModeFocus();
                } else {
                    b1.setModeNormal();
                }
            }
            routeLeft.set(route, l);
            btn_seekbar.scroll(l);
        }
    }

    /**
     * On Yes, the script is cleared and "title" loaded with a 250 ms fade, then the chart closes;
     * No or cancel leaves everything as it was.
     */
    private void showDialogTitle() {
        new AlertDialog.Builder(avg)
                .setMessage(MessageTitle)
                .setPositiveButton(MessageYes, (dialog, id) -> {
                    avg.cleanScript();
                    avg.tScript.loadScript("title");
                    avg.setPhase(TStatus.PScriptTick);
                    avg.tCanvasDelta.setWipe("fade", 250);
                    hide();
                })
                .setNegativeButton(MessageNo, (dialog, id) -> {
                })
                .setCancelable(true)
                .create().show();
    }

    /**
     * On Yes, the host's finish method is called; No or cancel does nothing.
     */
    private void showDialogEnd() {
        new AlertDialog.Builder(avg)
                .setMessage(MessageEnd)
                .setPositiveButton(MessageYes, (dialog, id) -> avg.avgFinish())
                .setNegativeButton(MessageNo, (dialog, id) -> {
                })
                .setCancelable(true)
                .create().show();
    }
    
    private static final String MessageTitle = "タイトルに戻りますか";
    private static final String MessageEnd = "ゲームを終了しますか";
    private static final String MessageYes = "はい";
    private static final String MessageNo = "いいえ";

    /**
     * Maps a route name to its flag prefix: "com" becomes "ev", and eva through eve stay as they
     * are.
     */
    private String comToEv(String s) {
        return s.equals("com") ? "ev" : s;
    }

    private static Pair<String, Map<String, String>> parseCommand(String s) {
        String com = "";
        Map<String, String> params = new HashMap<>();

        int i = 0;
        // The leading '@' is optional, so the parser also accepts a bare command.
        if (s.charAt(i) == '@') i++;

        // command
        int j;
        for (j = i; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == ' ' || c == '\t') break; // end of command
        }
        if (j > i) {
            com = s.substring(i, j);
        }
        i = j;

        // parameters
        while (i < s.length()) {
            i = j;

            // skip whitespace
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c != ' ' && c != '\t') break;
                i++;
            }
            if (i >= s.length()) break;
            j = i;

            // key
            boolean hasValue = false; // タグに"="を含む
            // The key ends at a space, tab or '='. After whitespace the parser looks ahead for
            // '='; if another key starts instead, it steps back so the next round begins there.
            while (j < s.length()) {
                char c = s.charAt(j);
                if (c != ' ' && c != '\t' && c != '=') {
                    j++;
                    continue;
                }
                if (c == '=') hasValue = true;
                if (c == ' ' || c == '\t') {
                    j++;
                    while (j < s.length()) {
                        char c1 = s.charAt(j);
                        if (c1 == ' ' || c1 == '\t') {
                            j++;
                            continue;
                        }
                        if (c1 == '=') {
                            hasValue = true;
                        } else {
                            j--;
                        }
                        break;
                    }
                }
                break;
            }

            // =
            j++;
            String key = s.substring(i, j - 1);

            // value
            String value = null;
            if (hasValue) {
                i = j;
                while (i < s.length()) {
                    char c = s.charAt(i);
                    if (c != ' ' && c != '\t') break;
                    i++;
                }
                if (i < s.length()) {
                    j = i;

                    // value
                    boolean quoted = false;
                    // A space or tab ends the value only outside quotes; each '"' toggles the
                    // quoted state.
                    while (j < s.length()) {
                        char c = s.charAt(j);
                        if (c == '"') {
                            quoted = !quoted;
                        } else if (!quoted && (c == ' ' || c == '\t')) {
                            break;
                        }
                        j++;
                    }
                    int k = j;
                    // Strips one pair of surrounding quotes, so "a b" becomes a b.
                    if (s.charAt(i) == '"' && s.charAt(j - 1) == '"') {
                        i++;
                        k--;
                    }
                    value = s.substring(i, k);
                    i = j;
                }
            }

            // add parameter
            params.put(key, value);
        }

        return new Pair<>(com, params);
    }

    private void playOk() {
    }

    private void playCancel() {
    }
}
