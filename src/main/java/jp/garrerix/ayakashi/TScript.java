/*
 * Runs a line-based game script: analysis reads the next unit from scriptSource at scriptCounter,
 * which is a blank or comment line, one '#' command split into lowercased tokens, or a block of
 * message lines. tick keeps executing units until one has to pause, such as a message, a wait, a
 * choice menu or a layer animation marked sync. Pauses are kept in flags and lists (mesWait,
 * syncWait, movieWait, mesShakeWait, syncList) that the next tick checks before reading on, and
 * delayList holds commands that tickDelay or flashDelay run later. Conditions and arithmetic go
 * through getExpression and checkExpression. These split an expression into a tree by operator
 * priority and evaluate it on two fixed-size stacks shared by the whole object, reading operands
 * through analysisFlag and getFlag. Jumps, calls and returns reload scripts through loadScript,
 * which must succeed before tick is called, because tick reads scriptSource without a null check.
 */
package jp.garrerix.ayakashi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One object holds the state of the single running script. loadScript swaps the source and resets
 * the counter and the wait flags, but delayList, tempSave, selectNo, timerwait and the flags and
 * call stack held in avg.localdata carry over from one file to the next.
 */
public class TScript {
    /**
     * comBGM builds the track path as BGMPath + name + BGMExt, so "#bgm theme 1" plays
     * "bgm/theme.snd" with loop value 1. SE paths get SEPath as a prefix but no extension.
     */
    public static final String BGMExt = ".snd";
    public static final String BGMPath = "bgm/";
    /**
     * Operand kinds returned by analysisFlag from the first letter: s selects a global numeric
     * flag, t a title-menu flag, f a local numeric flag, $ a named flag key, and everything else a
     * plain value kept in index. getFlag and setFlag switch on these codes, and setFlag writes
     * only the first three kinds.
     */
    private static final int FlagTypeGlobal = 0;
    private static final int FlagTypeKey = 4;
    private static final int FlagTypeLocal = 2;
    private static final int FlagTypeTitleMenu = 1;
    private static final int FlagTypeValue = 5;
    /**
     * loadScript sets tmediaplayer.disabledToast to true when this file or the title script is
     * loaded; loadInitialScript reads it from the script folder like any other file.
     */
    private static final String InitialScriptFileName = "initial";
    private static final int MessageEndCodeContinue = 1;
    private static final int MessageEndCodeNormal = 0;
    /**
     * Result codes of analysis: ScNone for a blank line or a message block with no text, ScComment
     * for a line starting with ';' or '.', and SCommand for a '#' line. The four message codes
     * depend on what ends the block: a line starting with a single '*', a blank line, a following
     * '#' line or the end of the source gives ScMessage, '+' gives ScMessageNoWait, '**' gives
     * ScMessageAdd and '++' gives ScMessageAddNoWait.
     */
    private static final int SCommand = 2;
    public static final String SEPath = "se/";
    private static final int SaveTitleLength = 18;
    private static final int ScComment = 1;
    private static final int ScMessage = 3;
    private static final int ScMessageAdd = 5;
    private static final int ScMessageAddNoWait = 6;
    private static final int ScMessageNoWait = 4;
    private static final int ScNone = 0;
    private static final String ScriptPath = "script";
    /**
     * Capacity of stackTree and stackPolish. One expression tree may hold at most 64 nodes,
     * because the push methods write straight into these arrays, so a 65th push throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int StackSize = 64;
    /**
     * Vibration length in milliseconds, used when a choice menu opens and when "#map start" runs;
     * vibrate still does nothing while vibration mode is off.
     */
    private static final int VibrateCount = 500;
    public static final String VoiceExt = ".snd";
    public static final String VoicePath = "voice";
    private static final String[] ColorNameTable = {"black", "blue", "gray", "green", "red", "white", "yellow", "purple", "aqua"};
    private static final int[] ColorValueTable = {-16777216, -16776961, -8355712, -16711936, -65536, -1, -256, -65281, -16711681};
    private static final String[] WipeNameTable = {"flash", "fade", "htblind", "hbblind", "vlblind", "vrblind", "ttob", "btot", "ltor", "rtol", "hin", "hout", "vin", "vout", "hshutter", "vshutter", "boxin", "boxout", "rrotate", "lrotate", "scrollup", "scrolldown", "scrollleft", "scrollright", "shake", "shakev", "shakeh"};
    private static final int[] WipeValueTable = {1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 29, 30, 31};
    private static final int[] excgvx = {0, -200, 200, 0, 0, -30, 30, 0, 0, 0};
    private static final int[] excgvy = {0, 0, 0, -150, 150, 0, 0, -20, 20, -300};
    /**
     * Rule names for "#layer wipe random". The index is (int)(Math.random() * 39), which yields 0
     * to 38, so each of the 39 entries is equally likely.
     */
    private static final String[] RandomWipe = {"rule_blind", "rule_y_blind", "rule_center", "rule_y_center", "rule_top", "rule_bottom", "rule_right", "rule_right2", "rule_right3", "rule_left", "rule_left2", "rule_left3", "rule_circle", "rule_circle2", "rule_circle3", "rule_clock", "rule_clock2", "rule_fractal", "rule_kousi", "rule_kousi2", "rule_light", "rule_light2", "rule_rotate", "rule_hex", "rule_mosaic", "rule_mizutama1", "rule_dash_left", "rule_dash_top", "rule_right_mizutama", "rule_right_mizutama2", "rule_right_mizutama2-2", "rule_left_mizutama", "rule_left_mizutama2", "rule_left_mizutama2-2", "rule_awa", "rule_righttop", "rule_rightbottom", "rule_lefttop", "rule_leftbottom"};
    /**
     * Set for every '#' line to its zero-based line index, a newline and the raw line text, taken
     * before any ';' comment is cut off.
     */
    public String analysedScript;
    private Avg avg;
    private boolean delayFlag;
    private int delayTime;
    /**
     * Commands queued by "#delay ms command..." with an absolute due time of now + ms. tickDelay
     * runs the due ones in list order, and flashDelay runs all of them at once.
     */
    private List<delayClass> delayList = new ArrayList<>();
    /**
     * Guards "#download first" so that it starts tDownloadFilesBeta once per TScript object. A
     * later "#download first" matches none of the branches, and the script runs on.
     */
    boolean downloadFirst = false;
    private int loadErrorCounter;
    private boolean mesShakeWait;
    /**
     * Set by message lines, by "#keywaitex" and by "#mes on"/"#mes off" when the window call
     * returns true. While it is set and tMessageBeta.isBusy() is true, tick returns before reading
     * any line.
     */
    boolean mesWait;
    private int messageEndCode;
    /**
     * Set by "#movie2 wait2". tick holds the script while tmovie2 reports that it is playing, and
     * clears the flag once playback stops.
     */
    private boolean movieWait;
    public String saveMessage = null;
    /**
     * Tokens of the last '#' line, without the '#', split on runs of spaces and lowercased. Every
     * comparison against command words, labels, file names and flag keys therefore happens in
     * lower case.
     */
    private String[] scriptCommand;
    /**
     * Zero-based index of the next line analysis reads. analysis advances it past every line it
     * consumes, and jumps, calls and menus overwrite it directly.
     */
    private int scriptCounter;
    /**
     * Line index where the current unit started, captured with scriptNameSave before each analysis
     * call. Commands that save pass it to the status, so the saved position points at the command
     * itself rather than the line after it.
     */
    private int scriptCounterSave;
    private boolean scriptLoadingFlag;
    private String scriptMessage;
    private String scriptName;
    private String scriptNameSave;
    /**
     * Lines of the loaded script, or null before the first successful loadScript. Each successful
     * load replaces it whole, and this class never modifies its contents.
     */
    private List<String> scriptSource;
    /**
     * Absolute System.currentTimeMillis() time set by "#wait", "#wait2" and "#timer wait",
     * together with a switch to a waiting phase.
     */
    public long scriptWaitTimer;
    /**
     * Choices built by setSelectMenu for the open menu, in display order. decidedSelectMenu
     * indexes it by the chosen position, and each entry's index field keeps the label's position
     * in the command.
     */
    private Select[] select;
    /**
     * Menu number set by "#setselect n". decidedSelectMenu records the choice under it when
     * avg.isSelectFlag() is true, so it has to be set before the menu it names.
     */
    public int selectNo;
    private boolean syncWait;
    /**
     * Filled by tCanvasDelta.tempSave at "#tempsave". "#tempload" deletes all layers and replays
     * each entry through comlayer, split on single spaces, so each entry must have the
     * layer-command shape with the subcommand as its second token.
     */
    public List<String> tempSave = new ArrayList<>();
    /**
     * Operand stack of the expression evaluator. Both stacks belong to the object, and
     * getExpression and checkExpression reset their pointers at the start, so one evaluation must
     * finish before another starts. The operand path through expressionToInt, analysisFlag and
     * getFlag does not evaluate expressions.
     */
    private int[] stackPolish = new int[StackSize];
    private boolean animationSet = false;
    /**
     * Tokens of the expression tree. traverseTree pushes the node first, then the right subtree,
     * then the left, so popping from the top hands out the left operand's tokens before the right
     * and the operator last.
     */
    private String[] stackTree = new String[StackSize];
    private int stackPolishPointer;
    private int stackTreePointer;
    /**
     * Not written by this class. While it is true, tick passes all wait checks but returns before
     * reading a line.
     */
    public boolean showItem;
    /**
     * Maps the line index of each line starting with '*' or '+' to a running read-flag number, and
     * is built by initializeKidoku. tick looks up the last line a message consumed, so only
     * messages closed by such a marker line get a read flag.
     */
    private SparseArray<Integer> kidokuPointerList = new SparseArray<>();
    /**
     * Layer names, or "camera", added by layer commands with the sync option. tick holds the
     * script until tCanvasDelta.isLayerAction reports false for them, and drops each finished
     * name.
     */
    private List<String> syncList = new ArrayList<>();
    /**
     * Start time set by "#timer reset" and cleared to 0 by "#timer end". "#timer wait" measures
     * from it, and while it is non-zero flashDelay leaves queued delays alone.
     */
    private long timerwait = 0;
    /**
     * Start offsets for "layer show" and "layer hide". show places the layer at x + offset with
     * opacity 0 and animates it back to x with duration 300, so with "→" and x = 400 it starts at
     * 200. hide moves by the negated offset, so "→" moves by +200. Unknown modes fall back to
     * "fade", and "notime" uses no duration.
     */
    private final Map<String, TPoint> ShowLayerMap = new HashMap<String, TPoint>() {
        {
            put("notime", new TPoint(0, 0));
            put("fade", new TPoint(0, 0));
            put("→", new TPoint(-200, 0));
            put("←", new TPoint(200, 0));
            put("↓", new TPoint(0, -150));
            put("↑", new TPoint(0, 150));
            put("→→", new TPoint(-30, 0));
            put("←←", new TPoint(30, 0));
            put("↓↓", new TPoint(0, -20));
            put("↑↑", new TPoint(0, 20));
            put("fall", new TPoint(0, 0));
        }
    };
    /**
     * Public table of transition presets. In constructor order, each entry gives start and end x,
     * start and end y, start and end horizontal scale, start and end vertical scale, start and end
     * opacity, and a time. Keys sharing their first character share the opacity direction: one
     * group goes from 0 to 255 and the other from 255 to 0. The first entry, for example, starts x
     * at 100, ends it at 0 and has time 300.
     */
    public Map<String, TTransParams> tTransParams = new HashMap<String, TTransParams>() {
        {
            put("出右", new TTransParams(100, 0, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 300));
            put("出右速", new TTransParams(100, 0, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 150));
            put("出右遅", new TTransParams(100, 0, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 800));
            put("出右下", new TTransParams(100, 0, 100, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 1000));
            put("出左", new TTransParams(-100, 0, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 300));
            put("出左速", new TTransParams(-100, 0, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 150));
            put("出左遅", new TTransParams(-100, 0, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 800));
            put("出左長", new TTransParams(-300, 0, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 300));
            put("出左下", new TTransParams(-100, 0, 100, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 1000));
            put("出上", new TTransParams(0, 0, -100, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 300));
            put("出上速", new TTransParams(0, 0, -100, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 150));
            put("出下", new TTransParams(0, 0, 100, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 300));
            put("出下速", new TTransParams(0, 0, 100, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 150));
            put("出下遅", new TTransParams(0, 0, 100, 0, 1.0f, 1.0f, 1.0f, 1.0f, 0, 255, 800));
            put("出前", new TTransParams(0, 0, 0, 0, 1.1f, 1.0f, 1.1f, 1.0f, 0, 255, 500));
            put("出前右", new TTransParams(100, 0, 0, 0, 1.1f, 1.0f, 1.1f, 1.0f, 0, 255, 500));
            put("出前左", new TTransParams(-100, 0, 0, 0, 1.1f, 1.0f, 1.1f, 1.0f, 0, 255, 750));
            put("出奥", new TTransParams(0, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 500));
            put("出奥遅", new TTransParams(0, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 500));
            put("出奥右", new TTransParams(100, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 750));
            put("出奥右速", new TTransParams(100, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 500));
            put("出奥左", new TTransParams(-100, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 750));
            put("消右", new TTransParams(0, 100, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 300));
            put("消右速", new TTransParams(0, 100, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 150));
            put("消右遅", new TTransParams(0, 100, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 800));
            put("消右長", new TTransParams(0, 300, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 300));
            put("消右下", new TTransParams(0, 100, 0, 100, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 1000));
            put("消左", new TTransParams(0, -100, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 300));
            put("消左速", new TTransParams(0, -100, 0, 0, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 150));
            put("消左下", new TTransParams(0, -100, 0, 100, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 1000));
            put("消下", new TTransParams(0, 0, 0, 100, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 300));
            put("消下遅", new TTransParams(0, 0, 0, 100, 1.0f, 1.0f, 1.0f, 1.0f, 255, 0, 800));
            put("消前", new TTransParams(0, 0, 0, 0, 1.0f, 1.1f, 1.0f, 1.1f, 255, 0, 500));
            put("消前速", new TTransParams(0, 0, 0, 0, 1.0f, 1.1f, 1.0f, 1.1f, 255, 0, 500));
            put("消前遅", new TTransParams(0, 0, 0, 0, 1.0f, 1.1f, 1.0f, 1.1f, 255, 0, 750));
            put("消前右", new TTransParams(0, 100, 0, 0, 1.0f, 1.1f, 1.0f, 1.1f, 255, 0, 750));
            put("消前左", new TTransParams(0, -100, 0, 0, 1.0f, 1.1f, 1.0f, 1.1f, 255, 0, 750));
            put("消奥", new TTransParams(0, 0, 0, 0, 1.0f, 0.9f, 1.0f, 0.9f, 255, 0, 500));
            put("消奥遅", new TTransParams(0, 0, 0, 0, 1.0f, 0.9f, 1.0f, 0.9f, 255, 0, 750));
            put("消奥右", new TTransParams(0, 100, 0, 0, 1.0f, 0.9f, 1.0f, 0.9f, 255, 0, 750));
        }
    };
    /**
     * Set by a '+' or '++' message, so that a center-key press during that message does not stop
     * its voice. tick clears it after the press, and loadScript clears it too.
     */
    private boolean voiceNoCut;

    /**
     * The context must be the Avg activity; the cast throws ClassCastException for any other
     * Context. Every engine part is then reached through this reference.
     */
    public TScript(Context context) {
        this.avg = (Avg) context;
    }

    /**
     * Reads script/<name> through tStorageBeta.loadText. On success it replaces the source, sets
     * the counter to 0, clears the wait flags and syncList, and rebuilds the read-flag numbering.
     * On failure it shows a toast with the path, returns false and keeps the old source and
     * counter.
     */
    public boolean loadScript(String name) {
        if (name.equals(InitialScriptFileName) || name.equals("title")) {
            this.avg.tmediaplayer.disabledToast = true;
        }
        // The status name changes before the load is known to succeed. nextScript and callScript
        // therefore remember the old name and write it back when this returns false.
        ScriptStatus script = this.avg.localdata.script.getStatus();
        script.getName();
        script.setName(name);
        List<String> list = this.avg.tStorageBeta.loadText(ScriptPath, name);
        if (list != null) {
            this.scriptSource = list;
            this.scriptCounter = 0;
            this.scriptLoadingFlag = false;
            this.scriptName = name;
            // Must follow the assignments of scriptSource and scriptName, since the numbering
            // reads both.
            initializeKidoku();
            this.syncWait = false;
            this.movieWait = false;
            this.mesWait = false;
            this.voiceNoCut = false;
            this.syncList.clear();
            this.mesShakeWait = false;
            this.delayFlag = false;
            return true;
        }
        Toast.makeText(this.avg, "file not found:script/" + name, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * The result of loadScript is dropped here, so a missing initial file only shows the toast.
     */
    public void loadInitialScript() {
        loadScript(InitialScriptFileName);
    }

    public boolean isLoading() {
        return this.scriptLoadingFlag;
    }

    /**
     * Moves the read position directly. tick returns at once when the value is at or past the end
     * of the source.
     */
    public void setScriptCounter(int number) {
        this.scriptCounter = number;
    }

    public int getScriptCounter() {
        return this.scriptCounter;
    }

    /**
     * Returns 0 before any script has loaded.
     */
    public int getScriptSourceSize() {
        if (this.scriptSource != null) {
            return this.scriptSource.size();
        }
        return 0;
    }

    /**
     * Reads one unit starting at scriptCounter and leaves the counter on the first line it did not
     * consume. The caller must keep scriptCounter below the source size, as tick does. Commands
     * fill scriptCommand and analysedScript; messages fill scriptMessage and may consume several
     * lines.
     */
    private int analysis() {
        int p = 0;
        int l = this.scriptSource.get(this.scriptCounter).length();
        char ch = 0;
        // Skips spaces and tabs. ch keeps the last character read, which is the first visible one
        // when p < l.
        while (p < l && ((ch = this.scriptSource.get(this.scriptCounter).charAt(p)) == ' ' || ch == '\t')) {
            p++;
        }
        // A line holding only spaces and tabs, or nothing at all, counts as ScNone and is
        // consumed.
        if (p == l) {
            this.scriptCounter++;
            return ScNone;
        } else if (';' == ch || '.' == ch) {
            this.scriptCounter++;
            return ScComment;
        } else if ('#' == ch) {
            this.scriptCommand = null;
            String line = this.scriptSource.get(this.scriptCounter);
            this.analysedScript = this.scriptCounter + "\n" + line;
            // Text after ';' is dropped only when it is not the first
            // character, which holds for any line that starts with '#'.
            int commentPos = line.indexOf(';');
            if (commentPos > 0) {
                line = line.substring(0, commentPos);
            }
            // Tokenizes in two passes: the first counts tokens as one plus each switch from a
            // space run to a non-space, and the second cuts them out. For "#layer  hide bg" this
            // counts 3 and yields layer, hide, bg. Only ' ' separates tokens, so a tab stays
            // inside a token. A space right after '#' yields an empty first token, with the
            // command word in scriptCommand[1].
            int cp = p + 1;
            boolean flag = false;
            int tokenCount = 1;
            for (int p2 = cp; p2 < line.length(); p2++) {
                if (flag) {
                    if (' ' != line.charAt(p2)) {
                        tokenCount++;
                        flag = false;
                    }
                } else if (' ' == line.charAt(p2)) {
                    flag = true;
                }
            }
            this.scriptCommand = new String[tokenCount];
            int tokenStart = cp;
            boolean flag2 = false;
            int tokenIndex = 0;
            while (cp < line.length()) {
                if (flag2) {
                    if (' ' != line.charAt(cp)) {
                        tokenStart = cp;
                        flag2 = false;
                    }
                } else if (' ' == line.charAt(cp)) {
                    this.scriptCommand[tokenIndex] = line.substring(tokenStart, cp).toLowerCase();
                    tokenIndex++;
                    flag2 = true;
                }
                cp++;
            }
            // A line ending in spaces leaves flag2 set, so no empty token is added; "#bgm stop "
            // still gives exactly bgm and stop.
            if (!flag2) {
                this.scriptCommand[tokenIndex] = line.substring(tokenStart, line.length()).toLowerCase();
            }
            this.scriptCounter++;
            return SCommand;
        } else {
            // Collects text lines until something ends the block. A '#' line stops the block and
            // steps the counter back so the command runs next. Lines starting with ';' are
            // skipped, but unlike at the start of a unit a '.' line is kept as text. The marker
            // lines '+', '++', '**' and a single '*' are consumed without adding text.
            this.scriptMessage = "";
            int mode;
            while (true) {
                if (this.scriptCounter < this.scriptSource.size()) {
                    String line = this.scriptSource.get(this.scriptCounter++);
                    int lineSize = line.length();
                    int start = TF.skipSpace(line, 0);
                    if (start == lineSize) {
                        // A blank line ends the message; the counter already stands past it.
                    } else {
                        char first = line.charAt(start);
                        if (first == '#') {
                            this.scriptCounter--;
                        } else if (first == ';') {
                            continue;
                        } else if (first == '+') {
                            mode = ScMessageNoWait;
                            int next = start + 1;
                            if (next < lineSize && line.charAt(next) == '+') {
                                mode = ScMessageAddNoWait;
                            }
                            break;
                        } else if (first == '*') {
                            int next = start + 1;
                            if (next < lineSize && line.charAt(next) == '*') {
                                mode = ScMessageAdd;
                                break;
                            }
                        } else {
                            String message = line.substring(start);
                            // Each text line gets "[r]" appended unless it starts with the
                            // character of code 12304 and ends with the one of code 12305. Such a
                            // line runs straight into the next one.
                            if (message.length() == 0 || message.charAt(0) != 12304 || message.charAt(message.length() - 1) != 12305) {
                                this.scriptMessage += message + "[r]";
                            } else {
                                this.scriptMessage += message;
                            }
                            continue;
                        }
                    }
                }
                mode = ScMessage;
                break;
            }
            // A block with no text, such as a "**" line met on its own, returns ScNone; its marker
            // line is still consumed.
            if (this.scriptMessage.length() == 0) {
                return ScNone;
            }
            // Drops the "[r]" after the last line: "Hello" and "World" followed by "*" build
            // "Hello[r]World[r]", which is returned as "Hello[r]World".
            this.scriptMessage = this.scriptMessage.substring(0, this.scriptMessage.length() - "[r]".length());
            return mode;
        }
    }

    /**
     * Advances the script by one step at time now. It returns early when the source is exhausted,
     * the chart view is visible, a sync layer, sync-all, movie, message or window-shake wait is
     * pending, or showItem is set. Otherwise it runs units until one of them ends the step. Sound
     * commands met on the way are kept per channel and played after the loop.
     */
    public void tick(long now) {
        boolean syncBusy;
        // Pending sound commands per slot. Within one step a later bgm, or a later se on the same
        // channel, replaces an earlier one, so "#bgm a" followed by "#bgm b" plays only b. Plain
        // "#se" and "#se ex 0" share comSE0.
        String[] comBGM = null;
        String[] comSE0 = null;
        String[] comSE1 = null;
        String[] comSE2 = null;
        String[] comSE3 = null;
        String[] comSE4 = null;
        String[] comSE5 = null;

        // Also covers the end of the source after the last unit. scriptSource must be non-null
        // here.
        if (this.scriptCounter >= this.scriptSource.size()) {
            return;
        }
        if (this.avg.tChart.isVisible()) {
            return;
        }
        // Checks sync layers in order and stops at the first one still animating. Names before it
        // have finished and are removed; names after it wait for a later step. With [a, b, c],
        // where a has finished and b is still moving, a is dropped and the step returns.
        if (this.syncList.size() <= 0) {
            syncBusy = false;
        } else {
            List<String> finished = new ArrayList<>();
            Iterator<String> it = this.syncList.iterator();
            syncBusy = false;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String layer = it.next();
                if (this.avg.tCanvasDelta.isLayerAction(layer)) {
                    syncBusy = true;
                    break;
                }
                finished.add(layer);
            }
            for (String layer : finished) {
                this.syncList.remove(layer);
            }
        }
        if (syncBusy) {
            return;
        }
        // Set by "layer sync" without a name and by hide all or allchar with sync. This waits for
        // every layer action, not for one layer.
        if (this.syncWait) {
            if (this.avg.tCanvasDelta.isLayerAction()) {
                return;
            }
            this.syncWait = false;
        }
        if (this.avg.tmovie2 != null && this.movieWait) {
            if (this.avg.tmovie2.isPlaying()) {
                return;
            }
            this.movieWait = false;
        }
        if (this.mesWait) {
            if (this.avg.tMessageBeta.isBusy()) {
                // Center key while text is still printing finishes the text at once, runs all
                // pending delays, and cuts the voice if the settings allow it. A "+" message sets
                // voiceNoCut, so the voice keeps playing for that one skip.
                if (this.avg.tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                    this.avg.tKey.clear();
                    this.avg.tKey.clearKeyCode();
                    this.avg.tMessageBeta.flash();
                    flashDelay();
                    if (!this.voiceNoCut) {
                        if (this.avg.tmediaplayer.isPlayingVoice() && this.avg.globaldata.environment.getVoiceCut()) {
                            this.avg.tmediaplayer.stopVoice(false);
                        }
                        this.avg.localdata.script.setVoice(null);
                    }
                    this.voiceNoCut = false;
                }
                return;
            }
            this.mesWait = false;
        }
        // Set by "#mes shake wait"; the script holds until the message-window shake ends.
        if (this.mesShakeWait) {
            if (this.avg.tCanvasDelta.isMessageWindowShake()) {
                return;
            }
            this.mesShakeWait = false;
        }
        if (this.showItem) {
            return;
        }
        // Each pass records the status name and counter before analysis, so saving commands can
        // store where their own unit started. A break ends the step. A continue in this do-while
        // jumps to the loop condition and so moves on to the next line in the same step, and
        // commands that do neither also go on to the next line.
        do {
            this.scriptNameSave = this.avg.localdata.script.getStatus().getName();
            this.scriptCounterSave = this.scriptCounter;
            int code = analysis();
            if (code == SCommand) {
                // default message window / parameter when the command omits it
                int no = -1;
                // comlayer returns true for a wipe and for sync, which ends the step so the waits
                // at the top of tick take over.
                if ("layer".equals(this.scriptCommand[0])) {
                    if (comlayer(this.scriptCommand, now)) {
                        break;
                    }
                } else if ("face".equals(this.scriptCommand[0])) {
                    // comface returns false and its result is not read, so face commands never end
                    // the step.
                    comface(this.scriptCommand, now);
                } else if ("bgm".equals(this.scriptCommand[0])) {
                    // "wait" ends the tick, so it does not replace a pending bgm command, which
                    // still runs after the loop.
                    if ("wait".equals(this.scriptCommand[1])) {
                        this.avg.startBGMWait();
                        break;
                    }
                    // Keeps its own copy of the tokens, since the next analysis call assigns a new
                    // array to scriptCommand.
                    comBGM = new String[this.scriptCommand.length];
                    System.arraycopy(this.scriptCommand, 0, comBGM, 0, this.scriptCommand.length);
                } else if ("se".equals(this.scriptCommand[0])) {
                    // In the se ex form, token 2 is the channel 0 to 5 and token 3 is a file name
                    // or wait. On wait, the pending command of that channel plays first, then
                    // comSE runs the wait and the step ends. Pending commands on other channels
                    // still play after the loop.
                    if ("ex".equals(this.scriptCommand[1])) {
                        int channel = TF.strToInt(this.scriptCommand[2]);
                        if (channel == 0) {
                            if (!"wait".equals(this.scriptCommand[3])) {
                                comSE0 = new String[this.scriptCommand.length];
                                System.arraycopy(this.scriptCommand, 0, comSE0, 0, this.scriptCommand.length);
                            } else {
                                if (comSE0 != null) {
                                    comSE(comSE0, 0);
                                    comSE0 = null;
                                }
                                comSE(this.scriptCommand, 0);
                                break;
                            }
                        } else if (channel == 1) {
                            if (!"wait".equals(this.scriptCommand[3])) {
                                comSE1 = new String[this.scriptCommand.length];
                                System.arraycopy(this.scriptCommand, 0, comSE1, 0, this.scriptCommand.length);
                            } else {
                                if (comSE1 != null) {
                                    comSE(comSE1, 0);
                                    comSE1 = null;
                                }
                                comSE(this.scriptCommand, 0);
                                break;
                            }
                        } else if (channel == 2) {
                            if (!"wait".equals(this.scriptCommand[3])) {
                                comSE2 = new String[this.scriptCommand.length];
                                System.arraycopy(this.scriptCommand, 0, comSE2, 0, this.scriptCommand.length);
                            } else {
                                if (comSE2 != null) {
                                    comSE(comSE2, 0);
                                    comSE2 = null;
                                }
                                comSE(this.scriptCommand, 0);
                                break;
                            }
                        } else if (channel == 3) {
                            if (!"wait".equals(this.scriptCommand[3])) {
                                comSE3 = new String[this.scriptCommand.length];
                                System.arraycopy(this.scriptCommand, 0, comSE3, 0, this.scriptCommand.length);
                            } else {
                                if (comSE3 != null) {
                                    comSE(comSE3, 0);
                                    comSE3 = null;
                                }
                                comSE(this.scriptCommand, 0);
                                break;
                            }
                        } else if (channel == 4) {
                            if (!"wait".equals(this.scriptCommand[3])) {
                                comSE4 = new String[this.scriptCommand.length];
                                System.arraycopy(this.scriptCommand, 0, comSE4, 0, this.scriptCommand.length);
                            } else {
                                if (comSE4 != null) {
                                    comSE(comSE4, 0);
                                    comSE4 = null;
                                }
                                comSE(this.scriptCommand, 0);
                                break;
                            }
                        } else if (channel == 5) {
                            if (!"wait".equals(this.scriptCommand[3])) {
                                comSE5 = new String[this.scriptCommand.length];
                                System.arraycopy(this.scriptCommand, 0, comSE5, 0, this.scriptCommand.length);
                            } else {
                                if (comSE5 != null) {
                                    comSE(comSE5, 0);
                                    comSE5 = null;
                                }
                                comSE(this.scriptCommand, 0);
                                break;
                            }
                        } else {
                            // A channel outside 0 to 5 is ignored, and continue goes on to the
                            // next line.
                            continue;
                        }
                    } else if (!"wait".equals(this.scriptCommand[1])) {
                        comSE0 = new String[this.scriptCommand.length];
                        System.arraycopy(this.scriptCommand, 0, comSE0, 0, this.scriptCommand.length);
                    } else {
                        if (comSE0 != null) {
                            comSE(comSE0, 0);
                            comSE0 = null;
                        }
                        comSE(this.scriptCommand, 0);
                        break;
                    }
                } else if ("se2".equals(this.scriptCommand[0])) {
                    // Picks one of the listed sounds at random. With "#se2 a b c" the length is 4,
                    // so the index is (int)(r * 3) + 1, from 1 to 3. The name goes to TrackSE0 as
                    // written with loop value 1, and the step ends.
                    String se = this.scriptCommand[((int) (Math.random() * ((double) (this.scriptCommand.length - 1)))) + 1];
                    this.avg.tmediaplayer.play(TMediaPlayer.TrackSE0, se, false, 1);
                    break;
                } else if ("voice".equals(this.scriptCommand[0])) {
                    if ("stop".equals(this.scriptCommand[1])) {
                        this.avg.tmediaplayer.stop(TMediaPlayer.TrackVoice, true);
                    } else if ("wait".equals(this.scriptCommand[1])) {
                        this.avg.localdata.script.setVoice(null);
                        this.avg.startVoiceWait();
                    } else {
                        String name = this.scriptCommand[1];
                        if (name.charAt(0) == '$') {
                            name = this.avg.localdata.flags.getLocalFlag(name);
                        }
                        this.avg.localdata.script.setVoice(name);
                        if (this.avg.globaldata.environment.getVoiceVolume() > 0 && this.avg.globaldata.environment.getVoiceMode() && !this.avg.isSkip()) {
                            this.avg.tmediaplayer.playVoice(name);
                        }
                    }
                    break;
                } else if ("if".equals(this.scriptCommand[0])) {
                    if (checkExpression(this.scriptCommand[1])) {
                        if (this.scriptCommand.length >= 3) {
                            if (!gotoLabelorFile(this.scriptCommand[2])) {
                                break;
                            }
                        }
                    } else if (this.scriptCommand.length < 3) {
                        this.scriptCounter = gotoElse(this.scriptCounter);
                    }
                } else if ("else".equals(this.scriptCommand[0])) {
                    this.scriptCounter = gotoEndif(this.scriptCounter);
                } else if ("elseif".equals(this.scriptCommand[0])) {
                    this.scriptCounter = gotoEndif(this.scriptCounter);
                } else if ("endif".equals(this.scriptCommand[0])) {
                    continue;
                } else if ("goto".equals(this.scriptCommand[0])) {
                    String target = this.scriptCommand[1];
                    int p = target.indexOf(':');
                    if (p != -1) {
                        nextScript(target.substring(0, p), target.substring(p + 1));
                    } else {
                        gotoLabelorFile(target);
                    }
                } else if ("next".equals(this.scriptCommand[0])) {
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    this.avg.tSaveLoad.save(0);
                    if (!nextScript(this.scriptCommand[1])) {
                        this.avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                } else if ("next2".equals(this.scriptCommand[0])) {
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    if (!nextScript(this.scriptCommand[1])) {
                        this.avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                } else if ("jump".equals(this.scriptCommand[0])) {
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    this.avg.tSaveLoad.save(0);
                    String fileName = this.scriptCommand[1];
                    if (fileName.charAt(0) == '$') {
                        fileName = this.avg.localdata.flags.getLocalFlag(fileName);
                    }
                    String labelName = null;
                    if (this.scriptCommand.length > 2) {
                        labelName = this.scriptCommand[2];
                        if (labelName.charAt(0) == '$') {
                            labelName = this.avg.localdata.flags.getLocalFlag(labelName);
                        }
                    }
                    boolean failed = true;
                    // "this" looks up the label in the current file. A label on line 0 counts as
                    // not found here, because of the pos > 0 test.
                    if ("this".equals(fileName)) {
                        int pos = gotoLabel(labelName);
                        if (pos > 0) {
                            this.scriptCounter = pos;
                            failed = false;
                        }
                    } else if (nextScript(fileName, labelName)) {
                        failed = false;
                    }
                    if (failed) {
                        this.avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                } else if ("call".equals(this.scriptCommand[0])) {
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    this.avg.tSaveLoad.save(0);
                    String[] vals = this.scriptCommand[1].split(":");
                    for (int i = 0; i < vals.length; i++) {
                        if (vals[i].length() >= 2 && vals[i].charAt(0) == '$') {
                            String value = this.avg.localdata.flags.getLocalFlag(vals[i]);
                            if (value != null) {
                                vals[i] = value;
                            }
                        }
                    }
                    if (!callScript(vals[0])) {
                        this.avg.cleanScript();
                        nextScript("title");
                        break;
                    } else if (vals.length >= 2) {
                        gotoLabelorFile(vals[1]);
                    }
                } else if ("call2".equals(this.scriptCommand[0])) {
                    String[] vals = this.scriptCommand[1].split(":");
                    for (int i = 0; i < vals.length; i++) {
                        if (vals[i].length() >= 2 && vals[i].charAt(0) == '$') {
                            String value = this.avg.localdata.flags.getLocalFlag(vals[i]);
                            if (value != null) {
                                vals[i] = value;
                            }
                        }
                    }
                    if (!callScript(vals[0])) {
                        this.avg.cleanScript();
                        nextScript("title");
                        break;
                    } else if (vals.length >= 2) {
                        gotoLabelorFile(vals[1]);
                    }
                } else if ("return".equals(this.scriptCommand[0])) {
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    this.avg.tSaveLoad.save(0);
                    if (!returnScript()) {
                        this.avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                } else if ("return2".equals(this.scriptCommand[0])) {
                    if (!returnScript()) {
                        this.avg.cleanScript();
                        nextScript("title");
                        break;
                    }
                } else if ("select".equals(this.scriptCommand[0])) {
                    if (!this.avg.debugFlag) {
                        this.avg.setSkipFlag(false);
                        this.avg.setAutoFlag(false);
                        this.avg.tCanvasDelta.setIconMode(0);
                    }
                    vibrate(VibrateCount);
                    // With shownBits = -1 every bit is set, so every choice is shown. Caption lines
                    // follow the command, one per label. If no choice is shown, those lines are
                    // skipped and the script goes on.
                    if (!setSelectMenu(this.scriptCommand.length - 1, -1, -1, 1)) {
                        continue;
                    }
                    this.avg.tSelect.makeSelect(this.select);
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    this.avg.tSaveLoad.save(0);
                    this.avg.setPhase(TStatus.PSelectTick);
                    break;
                } else if ("select2".equals(this.scriptCommand[0])) {
                    if (!this.avg.debugFlag) {
                        this.avg.setSkipFlag(false);
                        this.avg.setAutoFlag(false);
                        this.avg.tCanvasDelta.setIconMode(0);
                    }
                    vibrate(VibrateCount);
                    if (!setSelectMenu(this.scriptCommand.length - 2, -1, -1, 2)) {
                        continue;
                    }
                    this.avg.tSelect.makeSelect(this.select, this.scriptCommand[1]);
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    this.avg.tSaveLoad.save(0);
                    this.avg.setPhase(TStatus.PSelectTick);
                    break;
                } else if ("fselect".equals(this.scriptCommand[0])) {
                    if (!this.avg.debugFlag) {
                        this.avg.setSkipFlag(false);
                        this.avg.setAutoFlag(false);
                        this.avg.tCanvasDelta.setIconMode(0);
                    }
                    vibrate(VibrateCount);
                    if (!setSelectMenu(this.scriptCommand.length - 3, getFlag(analysisFlag(this.scriptCommand[1])), getFlag(analysisFlag(this.scriptCommand[2])), 3)) {
                        continue;
                    }
                    this.avg.tSelect.makeSelect(this.select);
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    this.avg.tSaveLoad.save(0);
                    this.avg.setPhase(TStatus.PSelectTick);
                    break;
                } else if ("setselect".equals(this.scriptCommand[0])) {
                    this.selectNo = TF.strToInt(this.scriptCommand[1]);
                } else if ("map".equals(this.scriptCommand[0])) {
                    // map clean stops skip and auto and clears the message wait. It saves this
                    // position to slot 0 unless token 2 is "nosave", then reinitializes the map.
                    if ("clean".equals(this.scriptCommand[1])) {
                        this.avg.setSkipFlag(false);
                        this.avg.setAutoFlag(false);
                        this.avg.tCanvasDelta.setIconMode(0);
                        this.avg.tMessageBeta.clearWait();
                        if (this.scriptCommand.length <= 2 || !this.scriptCommand[2].equals("nosave")) {
                            this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                            this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                            this.avg.tSaveLoad.save(0);
                        }
                        this.avg.tGeneralMap.initialize();
                        System.gc();
                    } else if ("hide".equals(this.scriptCommand[1])) {
                        this.avg.tGeneralMap.hide();
                    } else if ("bg".equals(this.scriptCommand[1])) {
                        this.avg.tGeneralMap.setBG("img/" + this.scriptCommand[2]);
                    } else if ("set".equals(this.scriptCommand[1])) {
                        if (!(this.scriptCommand.length > 6 && getExpression(this.scriptCommand[6]) == 0)) {
                            int index = getExpression(this.scriptCommand[2]);
                            String file = this.scriptCommand[3].charAt(0) == '$' ? this.avg.localdata.flags.getLocalFlag(this.scriptCommand[3]) : this.scriptCommand[3];
                            int x = (int) (getExpression(this.scriptCommand[4]) * this.avg.tScreenStatus.canvasScale);
                            int y = (int) (getExpression(this.scriptCommand[5]) * this.avg.tScreenStatus.canvasScale);
                            boolean enabled = !(this.scriptCommand.length > 7 && getExpression(this.scriptCommand[7]) == 0);
                            this.avg.tGeneralMap.setItem(index, "img/" + file, x, y, null);
                            if (!enabled) {
                                this.avg.tGeneralMap.setDisabled(index);
                            }
                        }
                    } else if ("se".equals(this.scriptCommand[1])) {
                        this.avg.tGeneralMap.setSe(this.scriptCommand[2]);
                    } else if ("disabled".equals(this.scriptCommand[1])) {
                        this.avg.tGeneralMap.setDisabled(TF.strToInt(this.scriptCommand[2]));
                    } else if ("enabled".equals(this.scriptCommand[1])) {
                        this.avg.tGeneralMap.setEnabled(TF.strToInt(this.scriptCommand[2]));
                    } else if ("window".equals(this.scriptCommand[1])) {
                        this.avg.tGeneralMap.setWindow(TF.strToInt(this.scriptCommand[2]), TF.strToInt(this.scriptCommand[3]), TF.strToInt(this.scriptCommand[4]));
                    } else if ("trans".equals(this.scriptCommand[1])) {
                        this.avg.tGeneralMap.setTrans(TF.strToInt(this.scriptCommand[2]), TF.strToInt(this.scriptCommand[3]));
                    } else if ("start".equals(this.scriptCommand[1])) {
                        vibrate(VibrateCount);
                        this.avg.tGeneralMap.start(this.scriptCommand.length > 2 ? TF.strToInt(this.scriptCommand[2]) : 500,
                                this.scriptCommand.length > 3 ? TF.strToInt(this.scriptCommand[3]) : 500,
                                this.scriptCommand.length > 4 ? TF.strToInt(this.scriptCommand[4]) : 100,
                                this.scriptCommand.length > 5 ? TF.strToInt(this.scriptCommand[5]) : 0);
                        break;
                    }
                } else if ("cmap".equals(this.scriptCommand[0])) {
                    if ("bitmap".equals(this.scriptCommand[1])) {
                        String file = this.scriptCommand[2];
                        if (file.charAt(0) == '$') {
                            file = this.avg.localdata.flags.getLocalFlag(file);
                        }
                        this.avg.tClickableMap.setBitmap("img/" + file);
                    } else if ("start".equals(this.scriptCommand[1])) {
                        this.avg.tClickableMap.start();
                        break;
                    }
                } else if ("set".equals(this.scriptCommand[0])) {
                    setFlag(analysisFlag(this.scriptCommand[1]), getFlag(analysisFlag(this.scriptCommand[2])));
                } else if ("add".equals(this.scriptCommand[0])) {
                    FlagParam dst = analysisFlag(this.scriptCommand[1]);
                    FlagParam src = analysisFlag(this.scriptCommand[2]);
                    setFlag(dst, getFlag(dst) + getFlag(src));
                } else if ("sub".equals(this.scriptCommand[0])) {
                    FlagParam dst = analysisFlag(this.scriptCommand[1]);
                    FlagParam src = analysisFlag(this.scriptCommand[2]);
                    setFlag(dst, getFlag(dst) - getFlag(src));
                } else if ("mul".equals(this.scriptCommand[0])) {
                    FlagParam dst = analysisFlag(this.scriptCommand[1]);
                    FlagParam src = analysisFlag(this.scriptCommand[2]);
                    setFlag(dst, getFlag(dst) * getFlag(src));
                } else if ("div".equals(this.scriptCommand[0])) {
                    FlagParam dst = analysisFlag(this.scriptCommand[1]);
                    FlagParam src = analysisFlag(this.scriptCommand[2]);
                    int result = 0;
                    try {
                        result = getFlag(dst) / getFlag(src);
                    } catch (Exception e) {
                    }
                    setFlag(dst, result);
                } else if ("and".equals(this.scriptCommand[0])) {
                    FlagParam dst = analysisFlag(this.scriptCommand[1]);
                    FlagParam src = analysisFlag(this.scriptCommand[2]);
                    int value = getFlag(dst);
                    setFlag(dst, getFlag(src) & value);
                } else if ("or".equals(this.scriptCommand[0])) {
                    FlagParam dst = analysisFlag(this.scriptCommand[1]);
                    FlagParam src = analysisFlag(this.scriptCommand[2]);
                    int value = getFlag(dst);
                    setFlag(dst, getFlag(src) | value);
                } else if ("xor".equals(this.scriptCommand[0])) {
                    FlagParam dst = analysisFlag(this.scriptCommand[1]);
                    FlagParam src = analysisFlag(this.scriptCommand[2]);
                    int value = getFlag(dst);
                    setFlag(dst, getFlag(src) ^ value);
                } else if ("rnd".equals(this.scriptCommand[0])) {
                    FlagParam dst = analysisFlag(this.scriptCommand[1]);
                    FlagParam src = analysisFlag(this.scriptCommand[2]);
                    setFlag(dst, (int) (Math.random() * getFlag(src)));
                } else if ("eval".equals(this.scriptCommand[0])) {
                    String key = checkFlagArray(this.scriptCommand[1], true);
                    if ("random".equals(this.scriptCommand[2])) {
                        int max = getExpression(this.scriptCommand[3]);
                        this.avg.localdata.flags.setLocalFlag(key, String.valueOf((int) (Math.random() * max)));
                        continue;
                    }
                    String value = Integer.toString(getExpression(checkFlagArray(this.scriptCommand[2])));
                    if (this.avg.globaldata.flags.getGlobalFlag(key) != null) {
                        this.avg.globaldata.flags.setGlobalFlag(key, value);
                    } else {
                        this.avg.localdata.flags.setLocalFlag(key, value);
                    }
                } else if ("string".equals(this.scriptCommand[0])) {
                    String key = checkFlagArray(this.scriptCommand[1], true);
                    String source = this.scriptCommand[2];
                    for (int i = 3; i < this.scriptCommand.length; i++) {
                        source = source + " " + this.scriptCommand[i];
                    }
                    String[] parts = source.split("\\+");
                    String result = "";
                    for (String part : parts) {
                        String item = part.trim();
                        String globalFlag = this.avg.globaldata.flags.getGlobalFlag(checkFlagArray(item));
                        if (globalFlag != null) {
                            result = result + globalFlag;
                        } else if (item.length() >= 2 && item.charAt(0) == '&' && item.charAt(1) == '$') {
                            String localFlag = this.avg.localdata.flags.getLocalFlag(checkFlagArray(item).substring(1));
                            if (localFlag.charAt(0) == '$') {
                                localFlag = this.avg.localdata.flags.getLocalFlag(localFlag);
                            }
                            result = result + localFlag;
                        } else {
                            String localFlag = this.avg.localdata.flags.getLocalFlag(checkFlagArray(item));
                            if (localFlag != null) {
                                result = result + localFlag;
                            } else {
                                result = result + item;
                            }
                        }
                    }
                    LogUtil.log(result);
                    if (this.avg.globaldata.flags.getGlobalFlag(key) != null) {
                        this.avg.globaldata.flags.setGlobalFlag(key, result);
                    } else {
                        this.avg.localdata.flags.setLocalFlag(key, result);
                    }
                    LogUtil.log(key + ":" + source + ":" + result);
                } else if ("string2".equals(this.scriptCommand[0])) {
                    String key = this.scriptCommand[1];
                    String value = this.scriptCommand[2];
                    for (int i = 3; i < this.scriptCommand.length; i++) {
                        value = value + " " + this.scriptCommand[i];
                    }
                    if (this.avg.globaldata.flags.getGlobalFlag(key) != null) {
                        this.avg.globaldata.flags.setGlobalFlag(key, value);
                    } else {
                        this.avg.localdata.flags.setLocalFlag(key, value);
                    }
                    LogUtil.log(key + ":" + value);
                } else if ("arrayof".equals(this.scriptCommand[0])) {
                    String key = this.scriptCommand[1];
                    String list = this.scriptCommand[2];
                    int index = getExpression(this.scriptCommand[3]);
                    String localFlag = this.avg.localdata.flags.getLocalFlag(list);
                    if (localFlag != null) {
                        list = localFlag;
                    }
                    String[] items = list.split(",");
                    this.avg.localdata.flags.setLocalFlag(key, items[index]);
                    LogUtil.log(key + ":" + items[index]);
                } else if ("delete".equals(this.scriptCommand[0])) {
                    if (this.scriptCommand.length == 3) {
                        String name = this.scriptCommand[1];
                        String value = this.scriptCommand[2];
                        String countKey = name + ".count";
                        int count = this.avg.localdata.flags.getLocalFlagInt(countKey);
                        int index;
                        for (index = 0; index < count && !value.equals(this.avg.localdata.flags.getLocalFlag(name + index)); index++) {
                        }
                        int last = count - 1;
                        // shift the following elements down by one
                        while (index < last) {
                            int nextIndex = index + 1;
                            String nextValue = this.avg.localdata.flags.getLocalFlag(name + nextIndex);
                            this.avg.localdata.flags.setLocalFlag(name + index, nextValue);
                            index = nextIndex;
                        }
                        this.avg.localdata.flags.deleteFlag(name + index);
                        this.avg.localdata.flags.setLocalFlag(countKey, String.valueOf(last));
                        continue;
                    }
                    // A "name[]" token deletes every local key made of name followed by digits and
                    // resets name.count to 0. The leading backslash escapes the first character,
                    // so "$a[]" gives the pattern \$a[0-9]+$, which matches $a0 and $a12.
                    int length = this.scriptCommand[1].length();
                    if (length > 2 && this.scriptCommand[1].charAt(length - 2) == '[' && this.scriptCommand[1].charAt(length - 1) == ']') {
                        String name = this.scriptCommand[1].substring(0, length - 2);
                        String pattern = "\\" + name + "[0-9]+$";
                        for (String key : this.avg.localdata.flags.getLocalKeys()) {
                            if (key.matches(pattern)) {
                                this.avg.localdata.flags.deleteFlag(key);
                            }
                        }
                        this.avg.localdata.flags.setLocalFlag(name + ".count", "0");
                        continue;
                    }
                    // Any other form deletes the one flag named by token 1.
                    this.avg.localdata.flags.deleteFlag(this.scriptCommand[1]);
                } else if ("clearvar".equals(this.scriptCommand[0])) {
                    for (String key : this.avg.localdata.flags.getLocalKeys()) {
                        if (key.matches("\\$f\\..*")) {
                            boolean remove = true;
                            for (int i = 1; i < this.scriptCommand.length; i++) {
                                String itemPattern = "\\" + this.scriptCommand[i] + "\\d+";
                                String countPattern = "\\" + this.scriptCommand[i] + ".count";
                                if (key.matches(itemPattern) || key.matches(countPattern)) {
                                    remove = false;
                                    break;
                                }
                            }
                            if (remove) {
                                this.avg.localdata.flags.deleteFlag(key);
                            }
                        } else if (key.matches("\\$tf\\..*")) {
                            this.avg.localdata.flags.deleteFlag(key);
                        }
                    }
                } else if ("exchange".equals(this.scriptCommand[0])) {
                    String name = this.scriptCommand[1];
                    String from = this.scriptCommand[2];
                    String to = this.scriptCommand[3];
                    int count = this.avg.localdata.flags.getLocalFlagInt(name + ".count");
                    for (int i = 0; i < count; i++) {
                        String key = name + i;
                        if (from.equals(this.avg.localdata.flags.getLocalFlag(key))) {
                            this.avg.localdata.flags.setLocalFlag(key, to);
                        }
                    }
                } else if ("setmemory".equals(this.scriptCommand[0])) {
                    this.avg.globaldata.flags.setMemoryFlag(TF.strToInt(this.scriptCommand[1]), true);
                } else if ("endmemory".equals(this.scriptCommand[0])) {
                    if (!this.avg.isMemorymodeFlag()) {
                        continue;
                    }
                    this.avg.cleanScript();
                    this.avg.setMemorymodeFlag(true);
                    nextScript("title");
                    break;
                } else if ("wait".equals(this.scriptCommand[0])) {
                    // Phase 51 waits until scriptWaitTimer. The delay is in
                    // milliseconds from now.
                    this.scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(this.scriptCommand[1]);
                    this.avg.setPhase(TStatus.PWaitTick);
                    break;
                } else if ("wait2".equals(this.scriptCommand[0])) {
                    this.scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(this.scriptCommand[1]);
                    this.avg.setPhase(TStatus.PWait2Tick);
                    break;
                } else if ("gameend".equals(this.scriptCommand[0])) {
                    this.avg.setPhase(-1);
                    this.avg.avgFinish();
                } else if ("keywait".equals(this.scriptCommand[0])) {
                    this.avg.tKey.clear();
                    this.avg.tKey.clearKeyCode();
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    this.avg.startKeyWait();
                    break;
                } else if ("keywaitex".equals(this.scriptCommand[0])) {
                    this.avg.tKey.clear();
                    this.avg.tKey.clearKeyCode();
                    this.avg.tMessageBeta.setWait();
                    this.mesWait = true;
                    break;
                } else if ("timer".equals(this.scriptCommand[0])) {
                    if ("reset".equals(this.scriptCommand[1])) {
                        this.timerwait = System.currentTimeMillis();
                    } else if ("wait".equals(this.scriptCommand[1])) {
                        long currentTime = System.currentTimeMillis();
                        long remain = TF.strToInt(this.scriptCommand[2]) - (currentTime - this.timerwait);
                        if (remain > 0) {
                            this.scriptWaitTimer = currentTime + remain;
                            this.avg.setPhase(TStatus.PWaitTick);
                            break;
                        }
                    } else if ("end".equals(this.scriptCommand[1])) {
                        this.timerwait = 0;
                    }
                } else if ("vibration".equals(this.scriptCommand[0])) {
                    if (this.avg.globaldata.environment.getVibrationMode()) {
                        vibrate(TF.strToInt(this.scriptCommand[1]));
                    }
                } else if ("staff".equals(this.scriptCommand[0])) {
                    this.avg.setSkipFlag(false);
                    this.avg.setAutoFlag(false);
                    this.avg.tCanvasDelta.setIconMode(0);
                    int fontColor = this.scriptCommand.length > 1 ? TF.strToInt(this.scriptCommand[1]) : no;
                    int shadowColor = this.scriptCommand.length > 2 ? TF.strToInt(this.scriptCommand[2]) : Color.BLACK;
                    int time = this.scriptCommand.length > 3 ? TF.strToInt(this.scriptCommand[3]) : 180000;
                    String file = this.scriptCommand.length > 4 ? this.scriptCommand[4] : "staff";
                    this.avg.tStaffRoll.start(fontColor, shadowColor, time, file);
                    break;
                } else if ("movie2".equals(this.scriptCommand[0])) {
                    if (this.avg.tmovie2 == null) {
                        continue;
                    }
                    if (this.scriptCommand.length <= 2 || !"load".equals(this.scriptCommand[1])) {
                        if (this.scriptCommand.length > 1 && "start".equals(this.scriptCommand[1])) {
                            this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                            this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                            if (!this.scriptCommand[2].equals(this.avg.tmovie2.getPlayingFilename())) {
                                this.avg.tmovie2.load(this.scriptCommand[2], this.scriptCommand.length > 3 && "loop".equals(this.scriptCommand[3]));
                            }
                        } else if (this.scriptCommand.length > 1 && "wait".equals(this.scriptCommand[1])) {
                            this.avg.setPhase(TStatus.PMovieWait);
                        } else if (this.scriptCommand.length > 1 && "wait2".equals(this.scriptCommand[1])) {
                            this.movieWait = true;
                        } else if (this.scriptCommand.length > 1 && "stop".equals(this.scriptCommand[1])) {
                            this.avg.tmovie2.stop();
                        } else if (this.scriptCommand.length > 1 && "hide".equals(this.scriptCommand[1])) {
                            this.avg.tmovie2.hide();
                        } else if (this.scriptCommand.length > 1 && "destroy".equals(this.scriptCommand[1])) {
                            this.avg.tmovie2.destroy();
                        } else {
                            continue;
                        }
                    }
                    break;
                } else if ("movie".equals(this.scriptCommand[0])) {
                    this.avg.setSkipFlag(false);
                    this.avg.setAutoFlag(false);
                    this.avg.tCanvasDelta.setIconMode(0);
                    if (this.scriptCommand.length <= 2 || !this.scriptCommand[2].equals("1")) {
                        this.avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, false);
                        this.avg.localdata.script.setBGM(null, 0);
                    }
                    this.avg.tmovie.play(this.scriptCommand[1]);
                    break;
                } else if ("title".equals(this.scriptCommand[0])) {
                    this.avg.cleanScript();
                    nextScript("title");
                    break;
                } else if ("titlemenu".equals(this.scriptCommand[0])) {
                    this.avg.setPhase(TStatus.PTitleStart);
                    break;
                } else if ("checktrialdisabled".equals(this.scriptCommand[0])) {
                    this.avg.localdata.flags.setLocalFlag(0, this.avg.settings.trialDisabled ? 1 : 0);
                } else if ("menu".equals(this.scriptCommand[0])) {
                    if ("enabled".equals(this.scriptCommand[1]) || "on".equals(this.scriptCommand[1])) {
                        this.avg.setGameMenuEnabled(true);
                    } else if ("disabled".equals(this.scriptCommand[1]) || "off".equals(this.scriptCommand[1])) {
                        this.avg.setGameMenuEnabled(false);
                    }
                } else if ("savedisabled".equals(this.scriptCommand[0])) {
                    if ("disabled".equals(this.scriptCommand[1]) || "on".equals(this.scriptCommand[1])) {
                        this.avg.setSaveDisabled(true);
                    } else if ("enabled".equals(this.scriptCommand[1]) || "off".equals(this.scriptCommand[1])) {
                        this.avg.setSaveDisabled(false);
                    }
                } else if ("autosave".equals(this.scriptCommand[0])) {
                    if ("enabled".equals(this.scriptCommand[1]) || "on".equals(this.scriptCommand[1])) {
                        this.avg.localdata.script.setAutoSave(true);
                    } else if ("disabled".equals(this.scriptCommand[1]) || "off".equals(this.scriptCommand[1])) {
                        this.avg.localdata.script.setAutoSave(false);
                    }
                } else if ("mes".equals(this.scriptCommand[0])) {
                    String sub = this.scriptCommand[1];
                    if ("initialize".equals(sub)) {
                        this.avg.tMessageBeta.initialize();
                        this.avg.tMessageBeta.initialize();
                        this.avg.localdata.flags.setLocalFlag("$mesx", "0");
                    } else if ("mode".equals(sub)) {
                        this.avg.tMessageBeta.createWindow(getExpression(this.scriptCommand[2]), getExpression(this.scriptCommand[3]));
                    } else if ("on".equals(sub)) {
                        int time = this.scriptCommand.length > 2 ? getExpression(this.scriptCommand[2]) : 250;
                        if (this.avg.isSkip()) {
                            time = 0;
                        }
                        if (this.scriptCommand.length > 3) {
                            no = getExpression(this.scriptCommand[3]);
                        }
                        if (this.avg.tMessageBeta.showWindow(no, time)) {
                            this.mesWait = true;
                        }
                    } else if ("off".equals(sub)) {
                        if (this.avg.tMessageBeta.isShow()) {
                            int time = this.scriptCommand.length > 2 ? getExpression(this.scriptCommand[2]) : 250;
                            if (this.avg.isSkip()) {
                                time = 0;
                            }
                            if (this.scriptCommand.length > 3) {
                                no = getExpression(this.scriptCommand[3]);
                            }
                            if (this.avg.tMessageBeta.hideWindow(no, time)) {
                                this.mesWait = true;
                            }
                            this.avg.tMessageBeta.clearFace();
                        }
                    } else if ("clear".equals(sub)) {
                        if (this.scriptCommand.length > 2) {
                            no = getExpression(this.scriptCommand[2]);
                        }
                        this.avg.tMessageBeta.setText(no, null, false);
                    } else if ("cr".equals(sub)) {
                        if (this.scriptCommand.length > 2) {
                            no = getExpression(this.scriptCommand[2]);
                        }
                        this.avg.tMessageBeta.cr(no);
                    } else if ("locate".equals(sub)) {
                        String axis = this.scriptCommand[2];
                        int value = getExpression(this.scriptCommand[3]);
                        if (this.scriptCommand.length > 4) {
                            no = getExpression(this.scriptCommand[4]);
                        }
                        if ("x".equals(axis)) {
                            this.avg.tMessageBeta.locatex(no, value);
                        } else if ("y".equals(axis)) {
                            this.avg.tMessageBeta.locatey(no, value);
                        } else {
                            this.avg.tMessageBeta.locate(no, getExpression(axis), value);
                        }
                    } else if ("history".equals(sub)) {
                        this.avg.tMessageBeta.clearHistory();
                        if ("true".equals(this.scriptCommand[2])) {
                            this.avg.localdata.flags.setLocalFlag("$historydisabled", "0");
                        } else if ("false".equals(this.scriptCommand[2])) {
                            this.avg.localdata.flags.setLocalFlag("$historydisabled", "1");
                        }
                    } else if ("shake".equals(this.scriptCommand[1])) {
                        if ("wait".equals(this.scriptCommand[2])) {
                            this.mesShakeWait = true;
                            break;
                        }
                        if ("stop".equals(this.scriptCommand[2])) {
                            this.avg.tCanvasDelta.stopMessageWindowShake();
                        } else if (this.avg.globaldata.environment.getEffectMode()) {
                            int arg2 = TF.strToInt(this.scriptCommand[2]);
                            int arg3 = TF.strToInt(this.scriptCommand[3]);
                            int arg4 = TF.strToInt(this.scriptCommand[4]);
                            int arg5 = TF.strToInt(this.scriptCommand[5]);
                            int arg6 = TF.strToInt(this.scriptCommand[6]);
                            if (this.avg.isSkip() && arg6 != 0) {
                                continue;
                            }
                            this.avg.tCanvasDelta.startMessageWindowShake(arg3, arg2, arg5, arg4, arg6, now);
                        }
                    }
                } else if ("fontsize".equals(this.scriptCommand[0])) {
                    if ("default".equals(this.scriptCommand[1])) {
                        this.avg.tMessageBeta.setTextSize(0);
                    } else {
                        this.avg.tMessageBeta.setTextSize(TF.strToInt(this.scriptCommand[1]));
                    }
                    break;
                } else if ("savetitle".equals(this.scriptCommand[0])) {
                    this.avg.localdata.script.setSaveTitle(this.scriptCommand[1]);
                } else if ("savemessage".equals(this.scriptCommand[0])) {
                    if (this.scriptCommand.length == 2) {
                        this.saveMessage = this.scriptCommand[1];
                    } else {
                        this.saveMessage = null;
                    }
                } else if ("offskip".equals(this.scriptCommand[0])) {
                    this.avg.setSkipFlag(false);
                    this.avg.setAutoFlag(false);
                    this.avg.tCanvasDelta.setIconMode(0);
                } else if ("album".equals(this.scriptCommand[0])) {
                    int albumIndex = this.avg.albumdata.getAlbumGlobalIndex(this.scriptCommand[1]);
                    if (albumIndex != -1) {
                        this.avg.globaldata.flags.setAlbumFlag(albumIndex, true);
                    }
                } else if ("savepoint".equals(this.scriptCommand[0])) {
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                    this.avg.tSaveLoad.save(0);
                } else if ("clearboughtflag".equals(this.scriptCommand[0])) {
                    if (this.scriptCommand.length == 1) {
                        this.avg.tBillingItem.clearPurchased();
                        this.avg.tBillingItem.save();
                    } else if ("old".equals(this.scriptCommand[1])) {
                        this.avg.authentication.bought = false;
                        this.avg.authentication.save();
                    }
                } else if ("buycheck".equals(this.scriptCommand[0])) {
                    if ("server".equals(this.scriptCommand[1])) {
                        this.avg.tBillingBase.getPay();
                        break;
                    }
                    if (this.scriptCommand.length == 4 && "old".equals(this.scriptCommand[3])) {
                        if ("android".equals(this.scriptCommand[2])) {
                            this.avg.avgAuthentication();
                        }
                        break;
                    }
                    TBillingItem.Item item = this.avg.tBillingItem.containsKey(this.scriptCommand[1]);
                    String bought = item != null && item.purchased ? "1" : "0";
                    this.avg.localdata.flags.setLocalFlag(this.scriptCommand[2], bought);
                } else if ("download".equals(this.scriptCommand[0])) {
                    if (this.scriptCommand.length > 1) {
                        if (!this.downloadFirst && "first".equals(this.scriptCommand[1])) {
                            this.avg.tDownloadFilesBeta.start(this.scriptCommand.length > 2 ? TF.strToInt(this.scriptCommand[2]) : no);
                            this.downloadFirst = true;
                            break;
                        }
                        if ("start".equals(this.scriptCommand[1])) {
                            this.avg.tDownloadFilesBeta.start(this.scriptCommand.length > 2 ? TF.strToInt(this.scriptCommand[2]) : no);
                            this.avg.tDownloadFilesBeta.setForceRetry();
                            break;
                        }
                        if ("result".equals(this.scriptCommand[1]) && !this.avg.tDownloadFilesBeta.getResult()) {
                            this.avg.avgFinish();
                            this.avg.setPhase(51);
                            break;
                        }
                    }
                } else if ("storedialog".equals(this.scriptCommand[0])) {
                    if (this.scriptCommand.length == 3) {
                        if (this.avg.tBillingList != null) {
                            this.avg.tBillingList.hide();
                            this.avg.tBillingList = null;
                        }
                        this.avg.tBillingList = new TBillingList(this.avg, this.avg.frameLayout, this.avg.tScreenStatus);
                        this.avg.tBillingList.show(this.scriptCommand[1], this.scriptCommand[2]);
                    } else {
                        this.avg.ttitlemenu.showPurchaseDialog();
                    }
                    break;
                } else if ("log".equals(this.scriptCommand[0])) {
                    if (this.scriptCommand.length < 3) {
                        String text = this.scriptCommand[1].replaceAll("\\\\n", "\n");
                        this.avg.tlog.add("#", null);
                        this.avg.tlog.add(text, null);
                    } else {
                        String text = this.scriptCommand[2].replaceAll("\\\\n", "\n");
                        this.avg.tlog.add("#", null);
                        this.avg.tlog.add(text, this.scriptCommand[1]);
                    }
                } else if ("delay".equals(this.scriptCommand[0])) {
                    if ("flash".equals(this.scriptCommand[1])) {
                        flashDelay();
                        continue;
                    }
                    String[] com = new String[this.scriptCommand.length - 2];
                    System.arraycopy(this.scriptCommand, 2, com, 0, com.length);
                    int time = TF.strToInt(this.scriptCommand[1]);
                    this.delayList.add(new delayClass(com, time + now));
                } else if ("label".equals(this.scriptCommand[0])) {
                    if (this.avg.tDebug != null) {
                        this.avg.tDebug.debugScriptLabel = " #label " + this.scriptCommand[1];
                    }
                } else if ("chartmap".equals(this.scriptCommand[0])) {
                    if ("enter".equals(this.scriptCommand[1])) {
                        String name = this.scriptCommand[2];
                        String key = "$s_" + name;
                        if (this.avg.globaldata.flags.getGlobalFlagInt(key) == 0) {
                            this.avg.globaldata.flags.setGlobalFlag(key, "1");
                            this.avg.globaldata.flags.setGlobalFlag("$resume_" + name, this.avg.tCanvasDelta.getResumeData());
                        }
                        if (!name.contains("\u9078\u629e\u80a2")) {
                            this.avg.localdata.flags.setLocalFlag("$" + name, "1");
                        }
                        this.avg.localdata.flags.setLocalFlag("$enter", name);
                    } else if ("leave".equals(this.scriptCommand[1])) {
                        String name = this.avg.localdata.flags.getLocalFlag("$enter");
                        this.avg.globaldata.flags.setGlobalFlag("$s_" + name, "2");
                        this.avg.localdata.flags.setLocalFlag("$" + name, "2");
                    }
                } else if ("resume".equals(this.scriptCommand[0])) {
                    String key = this.avg.localdata.flags.getLocalFlag(this.scriptCommand[1]);
                    String data = this.avg.globaldata.flags.getGlobalFlag(key);
                    if (data != null && data.length() > 0) {
                        String[] entries = data.split("\\|");
                        for (String entry : entries) {
                            String[] items = entry.split(" ");
                            if ("layer".equals(items[0])) {
                                comlayer(items, now);
                            } else if ("bgm".equals(items[0])) {
                                int length = items.length;
                                comBGM = new String[length];
                                System.arraycopy(items, 0, comBGM, 0, length);
                            } else if ("mes".equals(items[0]) && "mode".equals(items[1])) {
                                this.avg.tMessageBeta.createWindow(getExpression(items[2]), getExpression(items[3]));
                            }
                        }
                    }
                    break;
                } else if ("tempsave".equals(this.scriptCommand[0])) {
                    this.avg.tCanvasDelta.tempSave(this.tempSave);
                } else if ("tempload".equals(this.scriptCommand[0])) {
                    comlayer("layer delete all".split(" "), 0);
                    for (String line : this.tempSave) {
                        comlayer(line.split(" "), 0);
                    }
                }
            } else if (code == ScMessage || code == ScMessageNoWait || code == ScMessageAdd || code == ScMessageAddNoWait) {
                if (!this.delayFlag) {
                    this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                    this.avg.localdata.script.getStatus().setCounter(this.scriptCounter);
                }
                if (!this.avg.tMessageBeta.isShow()) {
                    this.avg.tMessageBeta.showWindow(250);
                }
                // A new message logs a "#" separator entry with the voice, while the add modes log
                // an empty one. The no-wait modes also set voiceNoCut.
                switch (code) {
                    case ScMessage:
                        this.avg.tMessageBeta.setText(this.scriptMessage, true);
                        if (this.avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0) {
                            this.avg.tlog.add("#", this.avg.localdata.script.getVoice());
                        }
                        this.mesWait = true;
                        break;
                    case ScMessageNoWait:
                        this.avg.tMessageBeta.setText(this.scriptMessage, false);
                        if (this.avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0) {
                            this.avg.tlog.add("#", this.avg.localdata.script.getVoice());
                        }
                        this.mesWait = true;
                        this.voiceNoCut = true;
                        break;
                    case ScMessageAdd:
                        this.avg.tMessageBeta.addText(this.scriptMessage, true);
                        if (this.avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0) {
                            this.avg.tlog.add("", this.avg.localdata.script.getVoice());
                        }
                        this.mesWait = true;
                        break;
                    case ScMessageAddNoWait:
                        this.avg.tMessageBeta.addText(this.scriptMessage, false);
                        if (this.avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0) {
                            this.avg.tlog.add("", this.avg.localdata.script.getVoice());
                        }
                        this.mesWait = true;
                        this.voiceNoCut = true;
                        break;
                }
                this.avg.tKey.clearKeyCode();
                // scriptCounter - 1 is the last consumed line, which is the marker line for blocks
                // ended by '*', '**', '+' or '++'. When skipping with getSkipMode() false reaches
                // an unread marker, skip stops and the icon mode is set to 0. The message is then
                // marked read.
                Integer infoPos = this.kidokuPointerList.get(this.scriptCounter - 1);
                if (infoPos != null) {
                    if (this.avg.getSkipFlag() && !this.avg.globaldata.environment.getSkipMode() && !this.avg.globaldata.flags.getKidokuFlag(this.scriptName, infoPos.intValue())) {
                        this.avg.setSkipFlag(false);
                        this.avg.tCanvasDelta.setIconMode(0);
                    }
                    this.avg.globaldata.flags.setKidokuFlag(this.scriptName, infoPos.intValue());
                }
                // Only one message runs per step.
                break;
            }
        } while (this.scriptSource != null && this.scriptCounter < this.scriptSource.size());
        // Deferred sounds play after every other command of this step, in the order BGM, then SE
        // channels 0 to 5.
        if (comBGM != null) {
            comBGM(comBGM, 0);
        }
        if (comSE0 != null) {
            comSE(comSE0, 0);
        }
        if (comSE1 != null) {
            comSE(comSE1, 0);
        }
        if (comSE2 != null) {
            comSE(comSE2, 0);
        }
        if (comSE3 != null) {
            comSE(comSE3, 0);
        }
        if (comSE4 != null) {
            comSE(comSE4, 0);
        }
        if (comSE5 != null) {
            comSE(comSE5, 0);
        }
    }

    /**
     * Runs queued commands whose due time has passed, in list order, and removes each one. comBGM
     * and comSE return true, and so does comlayer for wipes and sync, so the first such command
     * ends this call and later due ones wait for the next call. An unknown command shows a dialog
     * and is removed too.
     */
    public void tickDelay(long now) {
        boolean stop = false;
        Iterator<delayClass> it = this.delayList.iterator();
        if (this.avg.tDebug != null) {
            if (this.delayList.size() > 0) {
                this.avg.tDebug.debugDelayText = "delay\n";
                for (delayClass d : this.delayList) {
                    // Remaining time in seconds with one decimal: 1234 ms left gives 1234 / 100 =
                    // 12, shown as 1.2.
                    this.avg.tDebug.debugDelayText += ((float) ((int) ((d.time - now) / 100))) / 10.0f + ":" + d.label + "\n";
                }
                this.avg.tDebug.debugDelayText += "\n";
            } else {
                this.avg.tDebug.debugDelayText = "";
            }
        }
        while (it.hasNext()) {
            delayClass dc = it.next();
            if (now >= dc.time) {
                String[] command = dc.com;
                if ("layer".equals(command[0])) {
                    stop = comlayer(dc.com, now);
                } else if ("face".equals(command[0])) {
                    stop = comface(dc.com, now);
                } else if ("bgm".equals(command[0])) {
                    stop = comBGM(dc.com, now);
                } else if ("se".equals(command[0])) {
                    stop = comSE(dc.com, now);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.avg);
                    builder.setMessage("delay error:" + dc.com[0]);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                }
                it.remove();
                if (stop) {
                    return;
                }
            }
        }
    }

    /**
     * Runs every queued command at once, but only while no timer is set. Layer and face commands
     * get now = 0, which selects their zero-duration paths. Of the bgm and se commands, only the
     * last of each kind is kept and played after the loop; the others are dropped.
     */
    public void flashDelay() {
        if (this.timerwait == 0) {
            String[] comBGM = null;
            String[] comSE = null;
            Iterator<delayClass> it = this.delayList.iterator();
            while (it.hasNext()) {
                delayClass dc = it.next();
                String[] command = dc.com;
                if ("layer".equals(command[0])) {
                    comlayer(dc.com, 0);
                } else if ("face".equals(command[0])) {
                    comface(dc.com, 0);
                } else if ("bgm".equals(command[0])) {
                    comBGM = dc.com;
                } else if ("se".equals(command[0])) {
                    comSE = dc.com;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.avg);
                    builder.setMessage("delay error:" + dc.com[0]);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                }
                it.remove();
            }
            if (comBGM != null) {
                comBGM(comBGM, 0);
            }
            if (comSE != null) {
                comSE(comSE, 0);
            }
        }
    }

    public void clearDelay() {
        this.delayList.clear();
    }

    public boolean isDelay() {
        return this.delayList.size() != 0;
    }

    /**
     * Handles "layer <sub> <name> ..." token arrays from scripts, delays, resume data and
     * tempload, where now = 0 means run without animation. It returns true when the caller should
     * end its step, which happens for a wipe and for sync options.
     */
    private boolean comlayer(String[] command, long now) {
        int duration;
        int duration2;
        int duration3;
        String command1 = command[1];
        String command2 = null;
        if (command.length > 2) {
            command2 = command[2];
        }
        if ("initialize".equals(command1)) {
            this.avg.tCanvasDelta.clearLayers();
        } else if ("wipe".equals(command1)) {
            int time = TF.strToInt(command[3]);
            String wipe = command2;
            if ("random".equals(command2)) {
                wipe = RandomWipe[(int) (Math.random() * ((double) RandomWipe.length))];
            }
            this.avg.tCanvasDelta.setWipe(wipe, time);
            return true;
        } else if ("set".equals(command1)) {
            int x = getExpression(command[4]);
            int y = getExpression(command[5]);
            float scalex = TF.strToFloat(command[6]);
            float scaley = TF.strToFloat(command[7]);
            int rot = TF.strToInt(command[8]);
            int opacity = TF.strToInt(command[9]);
            int reverse = TF.strToInt(command[10]);
            boolean sync = false;
            boolean front = false;
            boolean back = false;
            boolean nocamera = false;
            boolean noshift = false;
            boolean chr = false;
            boolean tl = false;
            String show = null;
            int i = 11;
            while (i < command.length) {
                String option = command[i];
                if ("sync".equals(option)) {
                    sync = true;
                } else if ("front".equals(option)) {
                    front = true;
                } else if ("back".equals(option)) {
                    back = true;
                } else if ("nocamera".equals(option)) {
                    nocamera = true;
                } else if ("noshift".equals(option)) {
                    noshift = true;
                } else if ("chr".equals(option) || "char".equals(option)) {
                    chr = true;
                } else if ("tl".equals(option)) {
                    tl = true;
                } else if (option.charAt(0) == 20986) {
                    show = option;
                }
                i++;
            }
            this.avg.tCanvasDelta.stopAnim(command2);
            String file;
            // "fmt,flag" formats the file name with a flag value; for example
            // "bg%02d,f3" with local flag 3 = 5 gives "bg05". Only s and f flags are read; any
            // other kind formats 0.
            int s = command[3].indexOf(',');
            if (s >= 0) {
                String fmt = command[3].substring(0, s);
                FlagParam flg = analysisFlag(command[3].substring(s + 1));
                file = String.format(fmt, new Object[]{Integer.valueOf(flg.type == FlagTypeGlobal ? this.avg.globaldata.flags.getGlobalFlag(flg.index) : flg.type == FlagTypeLocal ? this.avg.localdata.flags.getLocalFlag(flg.index) : 0)});
            } else if (command[3].charAt(0) == '$') {
                file = this.avg.localdata.flags.getLocalFlag(command[3]);
            } else {
                file = command[3];
            }
            // Non-character images are marked seen in the album when the file name is an album
            // entry.
            if (!chr) {
                int index = this.avg.albumdata.getAlbumGlobalIndex(file);
                if (index != -1) {
                    this.avg.globaldata.flags.setAlbumFlag(index, true);
                }
            }
            String filename;
            // Names starting "movie" with at least one more character load from the movie folder:
            // "movie01" gives "movie/movie01", while "movie" alone goes to "img/movie".
            if (file.length() > 5 && file.substring(0, 5).equals("movie")) {
                filename = "movie/" + file;
            } else {
                filename = (chr ? "chr/" : "img/") + file;
            }
            this.avg.tCanvasDelta.setLayer(command2, filename, x, y, scalex, scaley, rot, opacity, reverse, chr);
            if (show != null) {
                this.avg.tCanvasDelta.setLayerShow(command2, show, -1, now);
            }
            if (front) {
                this.avg.tCanvasDelta.frontLayerOrder(command2);
            }
            if (back) {
                this.avg.tCanvasDelta.backLayerOrder(command2);
            }
            // These three are passed on every set, with false when the option is absent.
            this.avg.tCanvasDelta.setLayerNocamera(command2, nocamera);
            this.avg.tCanvasDelta.setLayerNoshift(command2, noshift);
            this.avg.tCanvasDelta.setLayerTopLeft(command2, tl);
            if (sync) {
                this.syncList.add(command2);
                return true;
            }
        } else if ("capture".equals(command1)) {
            this.avg.tCanvasDelta.captureLayer(command2);
        } else if ("show".equals(command1)) {
            boolean chr = false;
            if ("ai".equals(command2) || "ena".equals(command2) || "garuda".equals(command2) || "garuda2".equals(command2) || "hyougo".equals(command2) || "kotetsu".equals(command2) || "kotora".equals(command2) || "mao".equals(command2) || "miki".equals(command2) || "mimi".equals(command2) || "natsume".equals(command2) || "reo".equals(command2) || "ryo".equals(command2) || "sumi".equals(command2) || "umi".equals(command2)) {
                chr = true;
            }
            String filename = (chr ? "chr/" : "img/") + command[3];
            int x = TF.strToInt(command[4]);
            int y = TF.strToInt(command[5]);
            float scalex = TF.strToFloat(command[6]);
            float scaley = TF.strToFloat(command[7]);
            int rot = TF.strToInt(command[8]);
            int opacity = TF.strToInt(command[9]);
            int reverse = TF.strToInt(command[10]);
            String show = command[11];
            boolean sync = command.length > 12 && "sync".equals(command[12]);
            if (!this.ShowLayerMap.containsKey(show)) {
                show = "fade";
            }
            if ("notime".equals(show)) {
                duration3 = 0;
            } else {
                duration3 = 300;
            }
            TPoint tpoint = this.ShowLayerMap.get(show);
            if ("fade".equals(show)) {
                this.avg.tCanvasDelta.setLayer(command2, filename, x, y, scalex, scaley, rot, 255, reverse, chr);
                if (!this.avg.isSkip() && now != 0 && sync) {
                    this.avg.tCanvasDelta.setWipe("fade", 100);
                }
            } else {
                if (this.avg.isSkip() || now == 0) {
                    duration3 = 0;
                } else {
                    this.avg.tCanvasDelta.setLayer(command2, filename, x + tpoint.x, y + tpoint.y, scalex, scaley, rot, 0, reverse, chr);
                }
                this.avg.tCanvasDelta.setLayerAnimationMove(command2, x, y, duration3, 1, now, true);
                this.avg.tCanvasDelta.setLayerAnimationOpacity(command2, opacity, duration3, 1, now, true);
            }
            // Files starting "ev" are looked up in the album and marked seen.
            if ("ev".equals(command[3].substring(0, 2))) {
                int index = this.avg.albumdata.getAlbumGlobalIndex(command[3]);
                if (index != -1) {
                    this.avg.globaldata.flags.setAlbumFlag(index, true);
                }
            }
            if (sync) {
                this.syncList.add(command2);
                return true;
            }
        } else if ("hide".equals(command1)) {
            // allchar and all hide the group with duration 300 when sync is given, the game is not
            // skipping and now is non-zero, and at once otherwise. With sync, the script waits for
            // every layer action.
            if ("allchar".equals(command2) || "allchr".equals(command2)) {
                boolean sync = command.length > 3 && "sync".equals(command[3]);
                this.avg.tCanvasDelta.hideLayerAllChar(sync && !this.avg.isSkip() && now != 0 ? 300 : 0, now);
                if (sync) {
                    this.syncWait = true;
                    return true;
                }
            } else if ("all".equals(command2)) {
                boolean sync = command.length > 3 && "sync".equals(command[3]);
                this.avg.tCanvasDelta.hideLayerAll(sync && !this.avg.isSkip() && now != 0 ? 300 : 0, now);
                if (sync) {
                    this.syncWait = true;
                    return true;
                }
            } else {
                // Single-layer hide takes the mode from token 3, the duration from token 4 and
                // sync from token 5. "notime", skipping or now = 0 hides at once. Otherwise the
                // layer moves by the negated offset, fades to 0 and is passed to hideLayer.
                String show = command[3];
                int duration4 = TF.strToInt(command[4]);
                boolean sync = command.length > 5 && "sync".equals(command[5]);
                if (!this.ShowLayerMap.containsKey(show)) {
                    show = "fade";
                }
                if ("notime".equals(show) || this.avg.isSkip() || now == 0) {
                    this.avg.tCanvasDelta.setLayerVisible(command2, false);
                } else {
                    TPoint tpoint = this.ShowLayerMap.get(show);
                    this.avg.tCanvasDelta.setLayerAnimationMoveOffset(command2, -tpoint.x, -tpoint.y, duration4, 1, now, true);
                    this.avg.tCanvasDelta.setLayerAnimationMoveLoop(command2, false);
                    this.avg.tCanvasDelta.setLayerAnimationOpacity(command2, 0, duration4, 1, now, true);
                    this.avg.tCanvasDelta.hideLayer(command2);
                }
                if (sync) {
                    this.syncList.add(command2);
                    return true;
                }
            }
        } else if ("exshow".equals(command1)) {
            if (!this.avg.isSkip()) {
                this.avg.tCanvasDelta.setLayerShow(command2, command[3], command.length > 4 ? TF.strToInt(command[4]) : -1, now);
            }
        } else if ("exhide".equals(command1)) {
            if (!this.avg.isSkip()) {
                this.avg.tCanvasDelta.setLayerShow(command2, command[3], command.length > 4 ? TF.strToInt(command[4]) : -1, now);
            } else {
                this.avg.tCanvasDelta.hideLayer(command2);
            }
        } else if ("delete".equals(command1)) {
            this.avg.tCanvasDelta.deleteLayer(command2);
        } else if ("afterdelete".equals(command1)) {
            if (this.avg.isSkip() || now == 0) {
                this.avg.tCanvasDelta.deleteLayer(command2);
            } else {
                this.avg.tCanvasDelta.setAfterDelete(command2);
            }
        } else if ("noshift".equals(command1)) {
            this.avg.tCanvasDelta.setLayerNoshift(command2, command.length <= 3 || !command[3].equals("off"));
        } else if ("mask".equals(command1)) {
            this.avg.tCanvasDelta.setLayerMask(command2, "img/" + command[3]);
        } else if ("blur".equals(command1)) {
            // blur is accepted but has no effect
        } else {
            // Changes only the image, and a token 4 of "chr" or "char" selects chr/.
            if ("file".equals(command1)) {
                boolean chr = command.length > 4 && ("chr".equals(command[4]) || "char".equals(command[4]));
                String filename = (chr ? "chr/" : "img/") + command[3];
                this.avg.tCanvasDelta.setFilename(command2, filename);
                if (!chr) {
                    int index = this.avg.albumdata.getAlbumGlobalIndex(command[3]);
                    if (index != -1) {
                        this.avg.globaldata.flags.setAlbumFlag(index, true);
                    }
                }
            } else if ("move".equals(command1)) {
                int x = getExpression(command[3]);
                int y = getExpression(command[4]);
                int duration5 = TF.strToInt(command[5]);
                int interpolation = command.length > 6 ? TF.strToInt(command[6]) : 1;
                boolean offset = false;
                boolean sync = false;
                for (int i = 6; i < command.length; i++) {
                    String option = command[i];
                    if ("offset".equals(option)) {
                        offset = true;
                    } else if ("sync".equals(option)) {
                        sync = true;
                    } else if ("nosync".equals(option)) {
                        sync = false;
                    }
                }
                if (this.avg.isSkip() || now == 0) {
                    duration2 = 0;
                } else {
                    duration2 = duration5;
                }
                this.avg.tCanvasDelta.setLayerAnimationMove(command2, x, y, duration2, interpolation, now, true, offset);
                this.avg.tCanvasDelta.setLayerAnimationMoveLoop(command2, false);
                if (sync) {
                    this.syncList.add(command2);
                    return true;
                }
            } else if ("moveaction".equals(command1)) {
                String action = command[3];
                boolean skip = this.avg.isSkip();
                boolean offset = false;
                boolean change = true;
                boolean loop = false;
                boolean sync = false;
                for (int i = 4; i < command.length; i++) {
                    String option = command[i];
                    if ("offset".equals(option)) {
                        offset = true;
                    } else if ("change".equals(option)) {
                        change = true;
                    } else if ("nochange".equals(option)) {
                        change = false;
                    } else if ("sync".equals(option)) {
                        sync = true;
                    } else if ("nosync".equals(option)) {
                        sync = false;
                    } else if ("loop".equals(option)) {
                        loop = true;
                    } else if ("noskip".equals(option)) {
                        skip = false;
                    }
                }
                this.avg.tCanvasDelta.stopLayerAnimationMove(command2);
                String[] actions = action.split(":");
                int ofsx = 0;
                int ofsy = 0;
                int x = 0;
                int y = 0;
                for (int i = 0; i < actions.length; i++) {
                    String[] e = actions[i].split(",");
                    x = TF.strToInt(e[0]);
                    ofsx += x;
                    y = TF.strToInt(e[1]);
                    ofsy += y;
                    int duration6 = TF.strToInt(e[2]);
                    int interpolation = e.length > 3 ? TF.strToInt(e[3]) : 1;
                    if (!skip && now != 0) {
                        this.avg.tCanvasDelta.setLayerAnimationMove2(command2, x, y, duration6, interpolation, now, change, offset);
                    }
                }
                if (!skip && now != 0) {
                    this.avg.tCanvasDelta.setLayerAnimationMoveLoop(command2, loop);
                    // A looping action with sync ends the step without joining syncList, so the
                    // script does not wait for it.
                    if (sync) {
                        if (!loop) {
                            this.syncList.add(command2);
                        }
                        return true;
                    }
                } else if (offset) {
                    if (change && (ofsx != 0 || ofsy != 0)) {
                        this.avg.tCanvasDelta.setLayerXY(command2, ofsx, ofsy, offset);
                    }
                } else if (change) {
                    this.avg.tCanvasDelta.setLayerXY(command2, x, y, offset);
                }
            } else if ("amove".equals(command1)) {
                List<String> actions = new ArrayList<>();
                boolean sync = false;
                boolean loop = false;
                for (int i = 3; i < command.length; i++) {
                    String option = command[i];
                    if ("loop".equals(option)) {
                        loop = true;
                    } else if ("sync".equals(option)) {
                        sync = true;
                    } else if ("nosync".equals(option)) {
                        sync = false;
                    } else {
                        actions.add(option);
                    }
                }
                if (actions.size() > 0 && (loop || (!this.avg.isSkip() && now != 0))) {
                    this.avg.tCanvasDelta.setLayerActionMove(command2, actions, loop, now);
                }
                if (sync) {
                    if (!loop) {
                        this.syncList.add(command2);
                    }
                    return true;
                }
            } else if ("scale".equals(command1)) {
                float x = TF.strToFloat(command[3]);
                float y = TF.strToFloat(command[4]);
                int duration7 = TF.strToInt(command[5]);
                int interpolation = command.length > 6 ? TF.strToInt(command[6]) : 1;
                boolean sync = command.length > 6 && "sync".equals(command[6]) || command.length > 7 && "sync".equals(command[7]);
                if (this.avg.isSkip() || now == 0) {
                    duration = 0;
                } else {
                    duration = duration7;
                }
                this.avg.tCanvasDelta.setLayerAnimationScale(command2, x, y, duration, interpolation, now, true);
                this.avg.tCanvasDelta.setLayerAnimationScaleLoop(command2, false);
                if (sync) {
                    this.syncList.add(command2);
                    return true;
                }
            } else if ("scaleaction".equals(command1)) {
                String action = command[3];
                boolean change = true;
                boolean sync = false;
                boolean loop = false;
                for (int i = 4; i < command.length; i++) {
                    String option = command[i];
                    if ("change".equals(option)) {
                        change = true;
                    } else if ("nochange".equals(option)) {
                        change = false;
                    } else if ("sync".equals(option)) {
                        sync = true;
                    } else if ("nosync".equals(option)) {
                        sync = false;
                    } else if ("loop".equals(option)) {
                        loop = true;
                    }
                }
                this.avg.tCanvasDelta.stopLayerAnimationScale(command2);
                String[] actions = action.split(":");
                float x = 1.0f;
                float y = 1.0f;
                for (int i = 0; i < actions.length; i++) {
                    String[] e = actions[i].split(",");
                    x = TF.strToFloat(e[0]);
                    y = TF.strToFloat(e[1]);
                    int duration8 = TF.strToInt(e[2]);
                    int interpolation = e.length > 3 ? TF.strToInt(e[3]) : 1;
                    if (!this.avg.isSkip() && now != 0) {
                        this.avg.tCanvasDelta.setLayerAnimationScale2(command2, x, y, duration8, interpolation, now, change);
                    }
                }
                if (!this.avg.isSkip() && now != 0) {
                    this.avg.tCanvasDelta.setLayerAnimationScaleLoop(command2, loop);
                    if (sync) {
                        if (!loop) {
                            this.syncList.add(command2);
                        }
                        return true;
                    }
                } else if (change) {
                    this.avg.tCanvasDelta.setLayerScale(command2, x, y);
                }
            } else if ("rotate".equals(command1)) {
                int rot = TF.strToInt(command[3]);
                int duration9 = TF.strToInt(command[4]);
                int interpolation = command.length > 5 ? TF.strToInt(command[5]) : 1;
                boolean sync = command.length > 5 && "sync".equals(command[5]) || command.length > 6 && "sync".equals(command[6]);
                if (this.avg.isSkip() || now == 0) {
                    duration9 = 0;
                }
                this.avg.tCanvasDelta.setLayerAnimationRotate(command2, rot, duration9, interpolation, now, true);
                this.avg.tCanvasDelta.setLayerAnimationRotateLoop(command2, false);
                if (sync) {
                    this.syncList.add(command2);
                    return true;
                }
            } else if ("rotateaction".equals(command1)) {
                String action = command[3];
                boolean change = true;
                boolean sync = false;
                boolean loop = false;
                for (int i = 4; i < command.length; i++) {
                    String option = command[i];
                    if ("change".equals(option)) {
                        change = true;
                    } else if ("nochange".equals(option)) {
                        change = false;
                    } else if ("sync".equals(option)) {
                        sync = true;
                    } else if ("nosync".equals(option)) {
                        sync = false;
                    } else if ("loop".equals(option)) {
                        loop = true;
                    }
                }
                this.avg.tCanvasDelta.stopLayerAnimationRotate(command2);
                String[] actions = action.split(":");
                int rot = 0;
                for (int i = 0; i < actions.length; i++) {
                    String[] e = actions[i].split(",");
                    rot = TF.strToInt(e[0]);
                    int duration10 = TF.strToInt(e[1]);
                    int interpolation = e.length > 2 ? TF.strToInt(e[2]) : 1;
                    if (!this.avg.isSkip() && now != 0) {
                        this.avg.tCanvasDelta.setLayerAnimationRotate2(command2, rot, duration10, interpolation, now, change);
                    }
                }
                if (!this.avg.isSkip() && now != 0) {
                    this.avg.tCanvasDelta.setLayerAnimationRotateLoop(command2, loop);
                    if (sync) {
                        if (!loop) {
                            this.syncList.add(command2);
                        }
                        return true;
                    }
                } else if (change) {
                    this.avg.tCanvasDelta.setLayerRotate(command2, rot);
                }
            } else if ("opacity".equals(command1)) {
                int opacity = TF.strToInt(command[3]);
                int duration11 = TF.strToInt(command[4]);
                int interpolation = command.length > 5 ? TF.strToInt(command[5]) : 1;
                boolean sync = command.length > 5 && "sync".equals(command[5]) || command.length > 6 && "sync".equals(command[6]);
                if (this.avg.isSkip() || now == 0) {
                    duration11 = 0;
                }
                this.avg.tCanvasDelta.setLayerAnimationOpacity(command2, opacity, duration11, interpolation, now, true);
                this.avg.tCanvasDelta.setLayerAnimationOpacityLoop(command2, false);
                if (sync) {
                    this.syncList.add(command2);
                    return true;
                }
            } else if ("opacity2".equals(command1)) {
                int opacity = TF.strToInt(command[3]);
                int duration12 = TF.strToInt(command[4]);
                int interpolation = command.length > 5 ? TF.strToInt(command[5]) : 1;
                boolean sync = command.length > 5 && "sync".equals(command[5]) || command.length > 6 && "sync".equals(command[6]);
                // unlike "opacity", this also animates while skipping
                if (now == 0) {
                    duration12 = 0;
                }
                this.avg.tCanvasDelta.setLayerAnimationOpacity(command2, opacity, duration12, interpolation, now, true);
                this.avg.tCanvasDelta.setLayerAnimationOpacityLoop(command2, false);
                if (sync) {
                    this.syncList.add(command2);
                    return true;
                }
            } else if ("opacityaction".equals(command1)) {
                String action = command[3];
                boolean skip = true;
                boolean change = true;
                boolean sync = false;
                boolean loop = false;
                for (int i = 4; i < command.length; i++) {
                    String option = command[i];
                    if ("change".equals(option)) {
                        change = true;
                    } else if ("nochange".equals(option)) {
                        change = false;
                    } else if ("sync".equals(option)) {
                        sync = true;
                    } else if ("nosync".equals(option)) {
                        sync = false;
                    } else if ("loop".equals(option)) {
                        loop = true;
                    } else if ("noskip".equals(option)) {
                        skip = false;
                    }
                }
                this.avg.tCanvasDelta.stopLayerAnimationOpacity(command2);
                String[] actions = action.split(":");
                skip &= this.avg.isSkip();
                int opacity = 0;
                for (int i = 0; i < actions.length; i++) {
                    String[] e = actions[i].split(",");
                    opacity = TF.strToInt(e[0]);
                    int duration13 = TF.strToInt(e[1]);
                    int interpolation = e.length > 2 ? TF.strToInt(e[2]) : 1;
                    if (!skip && now != 0) {
                        this.avg.tCanvasDelta.setLayerAnimationOpacity2(command2, opacity, duration13, interpolation, now, change);
                    }
                }
                if (!skip && now != 0) {
                    this.avg.tCanvasDelta.setLayerAnimationOpacityLoop(command2, loop);
                    if (sync) {
                        if (!loop) {
                            this.syncList.add(command2);
                        }
                        return true;
                    }
                } else if (change) {
                    this.avg.tCanvasDelta.setLayerOpacity(command2, opacity);
                }
            } else if ("anim".equals(command1)) {
                this.avg.tCanvasDelta.setAnim(command2, command[3], TF.strToInt(command[4]), command[5]);
            } else if ("center".equals(command1)) {
                this.avg.tCanvasDelta.setLayerCenter(command2, TF.strToInt(command[3]), TF.strToInt(command[4]));
            } else if ("order".equals(command1)) {
                this.avg.tCanvasDelta.changeLayerOrder(command2, TF.strToInt(command[3]));
            } else if ("front".equals(command1)) {
                this.avg.tCanvasDelta.frontLayerOrder(command2);
            } else if ("back".equals(command1)) {
                this.avg.tCanvasDelta.backLayerOrder(command2);
            } else if ("owner".equals(command1)) {
                this.avg.tCanvasDelta.setLayerOwnerId(command2, command[3]);
            } else if ("sync".equals(command1)) {
                if (command2 == null) {
                    this.syncWait = true;
                } else {
                    this.syncList.add(command2);
                }
                return true;
            } else if ("stopaction".equals(command1)) {
                boolean sync = command.length > 3 && "sync".equals(command[3]);
                this.avg.tCanvasDelta.stopLayerAnimationAll(command2);
                if (sync) {
                    this.syncList.add(command2);
                    return true;
                }
            } else if ("stopaction2".equals(command1)) {
                boolean sync = command.length > 3 && "sync".equals(command[3]);
                this.avg.tCanvasDelta.stopLayerAnimationAll(command2, true);
                if (sync) {
                    this.syncList.add(command2);
                    return true;
                }
            } else if ("shake".equals(command1)) {
                if (this.avg.globaldata.environment.getEffectMode()) {
                    int ofsx = TF.strToInt(command[3]);
                    int ofsy = TF.strToInt(command[4]);
                    int time = TF.strToInt(command[5]);
                    int loop = TF.strToInt(command[6]);
                    int interpolation = TF.strToInt(command[7]);
                    boolean sync = command.length > 8 && "sync".equals(command[8]);
                    if ((this.avg.isSkip() || now == 0) && interpolation != 0) {
                        this.avg.tCanvasDelta.stopLayerAnimationAll(command2);
                    } else {
                        this.avg.tCanvasDelta.setLayerShake(command2, ofsx, ofsy, time, loop, interpolation, now);
                    }
                    if (sync) {
                        this.syncList.add(command2);
                        return true;
                    }
                }
            } else if ("quake".equals(command1)) {
                if (this.avg.globaldata.environment.getEffectMode()) {
                    int ofsx = TF.strToInt(command[3]);
                    int ofsy = TF.strToInt(command[4]);
                    int time = TF.strToInt(command[5]);
                    int interpolation = TF.strToInt(command[6]);
                    if ((this.avg.isSkip() || now == 0) && interpolation != 0) {
                        this.avg.tCanvasDelta.stopLayerAnimationAll(command2);
                    } else {
                        this.avg.tCanvasDelta.setLayerQuake(command2, ofsx, ofsy, time, interpolation, now);
                    }
                }
            } else if ("negative".equals(command1)) {
                boolean sync = command.length > 3 && "sync".equals(command[3]);
                this.avg.tCanvasDelta.setNegative(("true".equals(command2)));
                this.avg.tCanvasDelta.invalidate();
                if (sync) {
                    return true;
                }
            } else if ("camera".equals(command1)) {
                int x = TF.strToInt(command[2]);
                int y = TF.strToInt(command[3]);
                float zoom = TF.strToFloat(command[4]);
                int duration14 = TF.strToInt(command[5]);
                boolean sync = command.length > 6 && "sync".equals(command[6]);
                if (this.avg.isSkip() || now == 0) {
                    duration = 0;
                } else {
                    duration = duration14;
                }
                this.avg.tCanvasDelta.setCamera(x, y, zoom, duration, now);
                if (sync) {
                    this.syncList.add(command1);
                    return true;
                }
            } else if ("snow".equals(command1)) {
                int num = TF.strToInt(command[4]);
                int speed = TF.strToInt(command[5]);
                this.avg.tCanvasDelta.stopAnim(command2);
                String filename = "img/" + (command[3].charAt(0) == '$' ? this.avg.localdata.flags.getLocalFlag(command[3]) : command[3]);
                this.avg.tCanvasDelta.setLayer(command2, filename, 0, 0, 1.0f, 1.0f, 0, 255, speed, false);
                this.avg.tCanvasDelta.setLayerSnow(command2, num);
            }
        }
        return false;
    }

    /**
     * face clear removes the face; otherwise it sets a face from a name and two integers. It
     * returns false, so a tickDelay pass goes on after it.
     */
    private boolean comface(String[] command, long now) {
        if ("clear".equals(command[1])) {
            this.avg.tMessageBeta.clearFace();
        } else {
            this.avg.tMessageBeta.setFace(command[1], TF.strToInt(command[2]), TF.strToInt(command[3]));
        }
        return false;
    }

    /**
     * Handles bgm tokens from tick, delays and resume data. stop takes an optional token 2 parsed
     * with Integer.valueOf, which throws NumberFormatException on non-digits, and clears the
     * stored BGM and $bgm. Any other name plays with loop token 2, default 0, and is stored for
     * saving, with $bgm set to the name. It returns true in every case, which ends a tickDelay
     * pass.
     */
    private boolean comBGM(String[] command, long now) {
        if ("stop".equals(command[1])) {
            if (command.length >= 3) {
                this.avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, Integer.valueOf(command[2]).intValue());
            } else {
                this.avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            }
            this.avg.localdata.script.setBGM(null, 0);
            this.avg.localdata.flags.setLocalFlag("$bgm", "");
        } else if ("wait".equals(command[1])) {
            this.avg.startBGMWait();
        } else {
            int loop = 0;
            if (command.length >= 3) {
                loop = TF.strToInt(command[2]);
            }
            String path = BGMPath + command[1] + BGMExt;
            this.avg.tmediaplayer.play(TMediaPlayer.TrackBGM, path, false, loop);
            this.avg.localdata.script.setBGM(path, loop);
            this.avg.localdata.flags.setLocalFlag("$bgm", command[1]);
        }
        return true;
    }

    /**
     * In the ex form the track number is channel + 1, and channels below 4 load from se/ while
     * others load from voice/. Loop defaults to 1, and setSE receives the path only when the loop
     * value is 0, null otherwise. The plain form works the same way on TrackSE0. It returns true
     * in every case.
     */
    private boolean comSE(String[] command, long now) {
        if ("ex".equals(command[1])) {
            int channel = TF.strToInt(command[2]);
            if ("stop".equals(command[3])) {
                this.avg.tmediaplayer.stop(channel + 1, true);
                this.avg.localdata.script.setSE(channel, null, 0);
            } else if ("wait".equals(command[3])) {
                this.avg.startSEWait();
            } else {
                int loop = 1;
                if (command.length > 4) {
                    loop = TF.strToInt(command[4]);
                }
                String path = (channel < 4 ? SEPath : "voice/") + command[3];
                this.avg.tmediaplayer.play(channel + 1, path, false, loop);
                this.avg.localdata.script.setSE(channel, loop != 0 ? null : path, 0);
            }
        } else if ("stop".equals(command[1])) {
            this.avg.tmediaplayer.stop(TMediaPlayer.TrackSE0, true);
            this.avg.localdata.script.setSE(null, 0);
        } else if ("wait".equals(command[1])) {
            this.avg.startSEWait();
        } else {
            int loop = 1;
            if (command.length >= 3) {
                loop = TF.strToInt(command[2]);
            }
            String path = SEPath + command[1];
            this.avg.tmediaplayer.play(TMediaPlayer.TrackSE0, path, false, loop);
            this.avg.localdata.script.setSE(loop != 0 ? null : path, 0);
        }
        return true;
    }

    /**
     * time is in milliseconds, as Vibrator.vibrate expects; nothing happens while vibration mode
     * is off.
     */
    private void vibrate(long time) {
        if (this.avg.globaldata.environment.getVibrationMode()) {
            ((Vibrator) this.avg.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
        }
    }

    public boolean gotoLabelorFile(String keyword) {
        int pos = gotoLabel(keyword);
        if (pos != -1) {
            this.scriptCounter = pos;
            return true;
        } else if (nextScript(keyword)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans the whole source from the top and returns the index of the first "#label name" line
     * whose lowercased name equals keyword, or -1. keyword must be in lower case, as tokens from
     * analysis are. Execution then runs the label line itself, which only sets debug text. A null
     * keyword returns 0, the first line.
     */
    private int gotoLabel(String keyword) {
        if (keyword == null) {
            return 0;
        }
        for (int i = 0; i < this.scriptSource.size(); i++) {
            int l = this.scriptSource.get(i).length();
            int p = TF.skipSpace(this.scriptSource.get(i), 0);
            // p moves past '#' and five letters, which must read "label" in any case.
            if (p < l && '#' == this.scriptSource.get(i).charAt(p) && l >= (p = p + 1 + 5) && "label".equals(this.scriptSource.get(i).substring(p - 5, p).toLowerCase())) {
                int sp = TF.skipSpace(this.scriptSource.get(i), p);
                int ep = TF.skipWord(this.scriptSource.get(i), sp);
                if (keyword.equals(this.scriptSource.get(i).substring(sp, ep).toLowerCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the line after the #endif that closes the block containing counter, or -1 if there
     * is none. A nested #if met on the way is skipped whole by a recursive call, so starting
     * inside "#if a / #if b / #endif / #endif" returns the line after the second #endif.
     */
    private int gotoEndif(int counter) {
        int count = counter;
        while (count < this.scriptSource.size()) {
            int l = this.scriptSource.get(count).length();
            int p = TF.skipSpace(this.scriptSource.get(count), 0);
            if (p < l && '#' == this.scriptSource.get(count).charAt(p)) {
                int wordStart = p + 1;
                if (l < wordStart + 5 || !"endif".equals(this.scriptSource.get(count).substring(wordStart, wordStart + 5).toLowerCase())) {
                    int ifLength = "if".length();
                    if (l >= wordStart + ifLength && "if".equals(this.scriptSource.get(count).substring(wordStart, wordStart + ifLength).toLowerCase())) {
                        // skip the nested if block
                        count = gotoEndif(count + 1);
                        continue;
                    }
                } else {
                    return count + 1;
                }
            }
            count++;
        }
        return -1;
    }

    /**
     * Called after a false #if. It returns the line after the first #elseif whose condition holds,
     * after the first #else, or after the closing #endif at this nesting level, or -1. #elseif
     * must be tested before #else, because "#elseif" also begins with "else".
     */
    private int gotoElse(int counter) {
        int count = counter;
        while (count < this.scriptSource.size()) {
            String src = this.scriptSource.get(count);
            int l = src.length();
            int p = TF.skipSpace(src, 0);
            if (p < l && '#' == src.charAt(p)) {
                int wordStart = p + 1;
                if (l < wordStart + 6 || !"elseif".equals(src.substring(wordStart, wordStart + 6).toLowerCase())) {
                    int elseLength = "else".length();
                    if (l >= wordStart + elseLength && "else".equals(src.substring(wordStart, wordStart + elseLength).toLowerCase())) {
                        return count + 1;
                    }
                    int endifLength = "endif".length();
                    if (l >= wordStart + endifLength && "endif".equals(src.substring(wordStart, wordStart + endifLength).toLowerCase())) {
                        return count + 1;
                    }
                    int ifLength = "if".length();
                    if (l >= wordStart + ifLength && "if".equals(src.substring(wordStart, wordStart + ifLength).toLowerCase())) {
                        // skip the nested if block
                        count = gotoEndif(count + 1);
                        continue;
                    }
                } else if (checkExpression(src.substring(TF.skipSpace(src, wordStart + 6)).split(" ")[0])) {
                    return count + 1;
                }
            }
            count++;
        }
        return -1;
    }

    /**
     * On failure the old status name is written back and scriptCounter steps back one line; on
     * success the status records the file with counter 0.
     */
    public boolean nextScript(String fileName) {
        if (fileName.charAt(0) == '$') {
            fileName = this.avg.localdata.flags.getLocalFlag(fileName);
        }
        String beforeFileName = this.avg.localdata.script.getStatus().getName();
        if (!loadScript(fileName)) {
            this.avg.localdata.script.getStatus().setName(beforeFileName);
            this.scriptCounter--;
            return false;
        }
        this.avg.localdata.script.getStatus().setName2(fileName);
        this.avg.localdata.script.getStatus().setCounter(0);
        return true;
    }

    /**
     * Loads a file and resumes at a given line, without resolving '$' names.
     */
    public boolean nextScript(String fileName, int counter) {
        String beforeFileName = this.avg.localdata.script.getStatus().getName();
        if (!loadScript(fileName)) {
            this.avg.localdata.script.getStatus().setName(beforeFileName);
            this.scriptCounter--;
            return false;
        }
        this.scriptCounter = counter;
        this.avg.localdata.script.getStatus().setName2(fileName);
        this.avg.localdata.script.getStatus().setCounter(counter);
        return true;
    }

    public boolean nextScript(String fileName, String labelName) {
        if (fileName.charAt(0) == '$') {
            fileName = this.avg.localdata.flags.getLocalFlag(fileName);
        }
        if (labelName != null && labelName.charAt(0) == '$') {
            labelName = this.avg.localdata.flags.getLocalFlag(labelName);
        }
        String beforeFileName = this.avg.localdata.script.getStatus().getName();
        if (!loadScript(fileName)) {
            this.avg.localdata.script.getStatus().setName(beforeFileName);
            this.scriptCounter--;
            return false;
        }
        int pos = gotoLabel(labelName);
        if (pos == -1) {
            return false;
        }
        this.scriptCounter = pos;
        this.avg.localdata.script.getStatus().setName2(fileName);
        this.avg.localdata.script.getStatus().setCounter(pos);
        return true;
    }

    /**
     * The return point is the current status name and scriptCounter, which already points past the
     * call line. It is pushed only after the new file loads; on failure the counter is set to the
     * call line itself.
     */
    private boolean callScript(String filename) {
        ScriptStatus sAdd = new ScriptStatus();
        sAdd.name = this.avg.localdata.script.getStatus().getName();
        sAdd.counter = this.scriptCounter;
        if (!loadScript(filename)) {
            this.avg.localdata.script.getStatus().setName(sAdd.name);
            this.scriptCounter = sAdd.counter;
            this.scriptCounter--;
            return false;
        }
        this.avg.localdata.script.pushStack(sAdd);
        return true;
    }

    /**
     * Pops the return point and reloads its file; loading resets the counter to 0 before the saved
     * counter is restored. A failed load pushes the entry back, and any exception, such as one
     * from popping, returns false.
     */
    private boolean returnScript() {
        try {
            ScriptStatus sPop = this.avg.localdata.script.popStack();
            String tmpFileName = this.avg.localdata.script.getStatus().getName();
            if (!loadScript(sPop.name)) {
                this.avg.localdata.script.pushStack(sPop);
                this.avg.localdata.script.getStatus().setName(tmpFileName);
                this.scriptCounter--;
                return false;
            }
            this.scriptCounter = sPop.counter;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * length is the number of labels; firstLabel is the index of the first label in scriptCommand.
     * Bit i of shownBits shows choice i, and bit i of shownBits & enabledBits enables it. One
     * caption line per label is consumed, shown or not.
     */
    private boolean setSelectMenu(int length, int shownBits, int enabledBits, int firstLabel) {
        // Labels a, b, c with shownBits 5 produce select[0] = a with index 0 and select[1] = c
        // with index 2, and the counter moves three lines. Java masks an int shift count to its
        // low five bits, so label 32 would test bit 0 again.
        boolean[] showFlag = new boolean[length];
        int selNum = 0;
        for (int i = 0; i < length; i++) {
            if ((1 << i & shownBits) != 0) {
                showFlag[i] = true;
                selNum++;
            } else {
                showFlag[i] = false;
            }
        }
        if (selNum == 0) {
            this.scriptCounter += length;
            return false;
        }
        this.select = new Select[selNum];
        int n = 0;
        for (int i = 0; i < length; i++) {
            if (showFlag[i]) {
                this.select[n] = new Select();
                this.select[n].label = this.scriptCommand[i + firstLabel];
                // The caption is the line at scriptCounter, from the position TF.skipSpace returns
                // to the end of the line.
                this.select[n].caption = this.scriptSource.get(this.scriptCounter).substring(TF.skipSpace(this.scriptSource.get(this.scriptCounter), 0), this.scriptSource.get(this.scriptCounter).length());
                this.select[n].index = (byte) i;
                this.select[n].enabled = (shownBits & enabledBits & (1 << i)) != 0;
                n++;
            }
            this.scriptCounter++;
        }
        return true;
    }

    /**
     * choice is a position in select. A choice at or past its length resumes after the caption
     * lines without a jump and is recorded as index 0. A label that is neither a label nor a
     * loadable file sets the status name to "script" + label and goes through the load phases. The
     * chosen position goes to local flag 0, and the label's original index to the select record.
     */
    public void decidedSelectMenu(int choice) {
        LogUtil.log("--decidedSelectMenu");

        if (choice >= this.select.length || gotoLabelorFile(this.select[choice].label)) {
            this.avg.setPhase(TStatus.PScriptTick);
        } else {
            LogUtil.log("--decidedSelectMenu:http");

            this.avg.localdata.script.getStatus().setName("script" + this.select[choice].label);
            this.avg.setPhase(TStatus.PScriptLoad);
            this.avg.setPhaseStack();
            this.avg.setPhase(TStatus.PScriptWaitedToRead);
        }

        if (this.avg.isSelectFlag()) {
            this.avg.globaldata.flags.addSelectFlag(this.selectNo, choice < this.select.length ? (int) this.select[choice].index : 0);
        }

        this.avg.localdata.flags.setLocalFlag(0, choice);
    }

    /**
     * Examples: "s12" is global flag 12, "f3" local flag 3 and "t1" title-menu flag 1. "b" is the
     * stored bought state and "bitem" whether billing item "item" is purchased; "p" is skip state,
     * "m" memory mode and "a" adult mode, each as 0 or 1. "$x" is a named key, and "42" is the
     * value 42. Tokens from analysis are lower case, so the upper-case letters matter only for
     * text such as gotoElse conditions.
     */
    private FlagParam analysisFlag(String test) {
        FlagParam flag = new FlagParam();
        char ch = test.charAt(0);
        int p = 0;
        if (ch == 's' || ch == 'S') {
            flag.type = FlagTypeGlobal;
            p = 1;
        } else if (ch == 't' || ch == 'T') {
            flag.type = FlagTypeTitleMenu;
            p = 1;
        } else if (ch == 'f' || ch == 'F') {
            flag.type = FlagTypeLocal;
            p = 1;
        } else if (ch == 'b' || ch == 'B') {
            flag.type = 5;
            flag.index = 0;
            if (test.length() == 1) {
                this.avg.authentication.load();
                flag.index = this.avg.authentication.bought ? 1 : 0;
            } else {
                TBillingItem.Item item = this.avg.tBillingItem.containsKey(test.substring(1, test.length()));
                flag.index = (item != null && item.purchased) ? 1 : 0;
            }
            return flag;
        } else if (ch == 'p' || ch == 'P') {
            flag.type = FlagTypeValue;
            flag.index = this.avg.isSkip() ? 1 : 0;
            return flag;
        } else if (ch == 'm' || ch == 'M') {
            flag.type = FlagTypeValue;
            flag.index = this.avg.isMemorymodeFlag() ? 1 : 0;
            return flag;
        } else if (ch == 'a' || ch == 'A') {
            flag.type = FlagTypeValue;
            flag.index = this.avg.settings.adultMode ? 1 : 0;
            return flag;
        } else if (ch == '$') {
            flag.type = FlagTypeKey;
            flag.key = test;
            return flag;
        } else {
            flag.type = FlagTypeValue;
        }
        flag.index = TF.strToInt(test.substring(p, test.length()));
        return flag;
    }

    /**
     * Named keys are read from the global flags first, then the local ones, and a missing or
     * non-numeric value gives 0. Value kinds return index itself.
     */
    private int getFlag(FlagParam f) {
        if (f.type == FlagTypeGlobal) {
            return this.avg.globaldata.flags.getGlobalFlag(f.index);
        } else if (f.type == FlagTypeTitleMenu) {
            return this.avg.globaldata.flags.getTitleMenuFlag(f.index) ? 1 : 0;
        } else if (f.type == FlagTypeLocal) {
            return this.avg.localdata.flags.getLocalFlag(f.index);
        } else if (f.type != FlagTypeKey) {
            return f.index;
        } else {
            String s = this.avg.globaldata.flags.getGlobalFlag(f.key);
            if (s != null) {
                try {
                    return Integer.parseInt(s);
                } catch (Exception e) {
                    return 0;
                }
            } else {
                String l = this.avg.localdata.flags.getLocalFlag(f.key);
                if (l == null) {
                    return 0;
                }
                try {
                    return Integer.parseInt(l);
                } catch (Exception e2) {
                    return 0;
                }
            }
        }
    }

    /**
     * Writes only global, title-menu and local numeric flags; a title-menu flag becomes true for
     * any non-zero value.
     */
    private void setFlag(FlagParam f, int data) {
        if (f.type == FlagTypeGlobal) {
            this.avg.globaldata.flags.setGlobalFlag(f.index, data);
        } else if (f.type == FlagTypeTitleMenu) {
            this.avg.globaldata.flags.setTitleMenuFlag(f.index, data == 0 ? false : true);
        } else if (f.type == FlagTypeLocal) {
            this.avg.localdata.flags.setLocalFlag(f.index, data);
        }
    }

    private void initializeKidoku() {
        this.kidokuPointerList.clear();
        int count = 0;
        int n = 0;
        for (String line : this.scriptSource) {
            int l = line.length();
            int p = TF.skipSpace(line, 0);
            if (p < l) {
                char ch = line.charAt(p);
                if (ch == '*' || ch == '+') {
                    this.kidokuPointerList.put(n, Integer.valueOf(count));
                    count++;
                }
            }
            n++;
        }
        if (count > 0) {
            this.avg.globaldata.flags.makeKidokuFlag(this.scriptName, count);
        }
    }

    /**
     * Resolves an array key for reading, without raising the count.
     */
    private String checkFlagArray(String src) {
        return checkFlagArray(src, false);
    }

    /**
     * Handles keys ending in ']'. "name[]" gives the element at the current name.count, and with
     * set raises the count by one. "name[i]" evaluates i and gives name + i, and with set raises
     * the count to i + 1 if it is lower. With $a.count = 2, "$a[]" gives "$a2" and count 3, and
     * "$a[5]" gives "$a5" and count 6. Other keys are returned unchanged.
     */
    private String checkFlagArray(String src, boolean set) {
        int last = src.length() - 1;
        if (src.charAt(last) != ']') {
            return src;
        }
        int s = src.indexOf('[');
        String name = src.substring(0, s);
        String key = name + ".count";
        int p = s + 1;
        if (p == last) {
            String element = name + getExpression(key);
            if (set) {
                this.avg.localdata.flags.setLocalFlag(key, String.valueOf(this.avg.localdata.flags.getLocalFlagInt(key) + 1));
            }
            return element;
        } else if (s < 0) {
            return src;
        } else {
            int minCount = getExpression(src.substring(p, last)) + 1;
            String element = name + (minCount - 1);
            if (set && this.avg.localdata.flags.getLocalFlagInt(key) < minCount) {
                this.avg.localdata.flags.setLocalFlag(key, String.valueOf(minCount));
            }
            return element;
        }
    }

    /**
     * Decides whether one side of == or != compares as text. "$x[...]" is text. A '$' name is
     * replaced by its local value, and a missing one means number. Digits only, or f or s followed
     * by digits, mean number; anything else is text.
     */
    private boolean chkString(String src) {
        if (src.matches("^\\$.+\\[.+\\]$")) {
            return true;
        }
        if (src.length() >= 2 && src.charAt(0) == '$') {
            src = this.avg.localdata.flags.getLocalFlag(src);
            if (src == null) {
                return false;
            }
        }
        if (src.matches("^[0-9]+$") || src.matches("^[fs][0-9]+$")) {
            return false;
        }
        return true;
    }

    /**
     * Text comparison applies when the source splits into exactly two sides on "==" or "!=" and
     * chkString calls both sides text, so "$name==taro" with $name = "taro" is true. Otherwise the
     * expression goes through the same tree evaluator as getExpression, and any non-zero result is
     * true.
     */
    public boolean checkExpression(String src) {
        String[] eqSides = src.split("==");
        if (eqSides.length == 2 && chkString(eqSides[0]) && chkString(eqSides[1])) {
            // Only the left side gets its array index evaluated: "$a[1+1]" becomes "$a2".
            if (eqSides[0].charAt(0) == '$') {
                int s = eqSides[0].indexOf('[');
                if (s >= 0) {
                    String index = eqSides[0].substring(s + 1, eqSides[0].length() - 1);
                    eqSides[0] = eqSides[0].substring(0, s) + getExpression(index);
                }
            }
            String left = eqSides[0].charAt(0) == '$' ? this.avg.localdata.flags.getLocalFlag(eqSides[0]) : eqSides[0];
            return left.equals(eqSides[1].charAt(0) == '$' ? this.avg.localdata.flags.getLocalFlag(eqSides[1]) : eqSides[1]);
        }
        String[] neSides = src.split("!=");
        if (neSides.length == 2 && chkString(neSides[0]) && chkString(neSides[1])) {
            return !(neSides[0].charAt(0) == '$' ? this.avg.localdata.flags.getLocalFlag(neSides[0]) : neSides[0]).equals(neSides[1].charAt(0) == '$' ? this.avg.localdata.flags.getLocalFlag(neSides[1]) : neSides[1]);
        }

        Node exp = new Node();
        exp.expression = null;
        exp.left = null;
        exp.right = null;
        exp.expression = src;
        divideExpression(exp);
        this.stackTreePointer = 0;
        this.stackPolishPointer = 0;
        traverseTree(exp);
        // Pops tokens so that operands come before their operator. "10-3-2" splits at the last '-'
        // into (10-3)-2 and is evaluated as 10, 3, '-', 2, '-', giving 5.
        while (this.stackTreePointer > 0) {
            String token = popStackTree();
            if ("||".equals(token)) {
                int right = popStackPolish();
                int left = popStackPolish();
                pushStackPolish(right == 0 && left == 0 ? 0 : 1);
            } else if ("&&".equals(token)) {
                int right = popStackPolish();
                int left = popStackPolish();
                pushStackPolish(right != 0 && left != 0 ? 1 : 0);
            } else if ("|".equals(token)) {
                // Commutative operators pop both sides in either order, while '-', '/', '%' and
                // the comparisons pop the right side first. A zero divisor throws
                // ArithmeticException here, unlike the div command.
                pushStackPolish(popStackPolish() | popStackPolish());
            } else if ("^".equals(token)) {
                pushStackPolish(popStackPolish() ^ popStackPolish());
            } else if ("&".equals(token)) {
                pushStackPolish(popStackPolish() & popStackPolish());
            } else if ("==".equals(token)) {
                pushStackPolish(popStackPolish() == popStackPolish() ? 1 : 0);
            } else if ("!=".equals(token)) {
                pushStackPolish(popStackPolish() != popStackPolish() ? 1 : 0);
            } else if ("<".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() < right ? 1 : 0);
            } else if (">".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() > right ? 1 : 0);
            } else if ("<=".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() <= right ? 1 : 0);
            } else if (">=".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() >= right ? 1 : 0);
            } else if ("+".equals(token)) {
                pushStackPolish(popStackPolish() + popStackPolish());
            } else if ("-".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() - right);
            } else if ("*".equals(token)) {
                pushStackPolish(popStackPolish() * popStackPolish());
            } else if ("/".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() / right);
            } else if ("%".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() % right);
            } else if ("neg".equals(token)) {
                pushStackPolish(-popStackPolish());
            } else if ("!".equals(token)) {
                pushStackPolish(popStackPolish() == 0 ? 1 : 0);
            } else if ("~".equals(token)) {
                pushStackPolish(~popStackPolish());
            } else {
                pushStackPolish(expressionToInt(token));
            }
        }

        return popStackPolish() == 0 ? false : true;
    }

    /**
     * Same evaluation as the tree path of checkExpression, but returns the integer, with
     * comparisons and logic yielding 1 or 0; "(1+2)*3" gives 9.
     */
    public int getExpression(String src) {
        Node exp = new Node();
        exp.expression = null;
        exp.left = null;
        exp.right = null;
        exp.expression = src;
        divideExpression(exp);
        this.stackTreePointer = 0;
        this.stackPolishPointer = 0;
        traverseTree(exp);
        while (this.stackTreePointer > 0) {
            String token = popStackTree();

            int result = 1;
            if ("||".equals(token)) {
                int right = popStackPolish();
                int left = popStackPolish();
                if (right == 0 && left == 0) {
                    result = 0;
                }
                pushStackPolish(result);
            } else if ("&&".equals(token)) {
                int right = popStackPolish();
                int left = popStackPolish();
                if (right == 0 || left == 0) {
                    result = 0;
                }
                pushStackPolish(result);
            } else if ("|".equals(token)) {
                pushStackPolish(popStackPolish() | popStackPolish());
            } else if ("^".equals(token)) {
                pushStackPolish(popStackPolish() ^ popStackPolish());
            } else if ("&".equals(token)) {
                pushStackPolish(popStackPolish() & popStackPolish());
            } else if ("==".equals(token)) {
                int right = popStackPolish();
                if (right != popStackPolish()) {
                    result = 0;
                }
                pushStackPolish(result);
            } else if ("!=".equals(token)) {
                int right = popStackPolish();
                if (right == popStackPolish()) {
                    result = 0;
                }
                pushStackPolish(result);
            } else if ("<".equals(token)) {
                int right = popStackPolish();
                if (popStackPolish() >= right) {
                    result = 0;
                }
                pushStackPolish(result);
            } else if (">".equals(token)) {
                int right = popStackPolish();
                if (popStackPolish() <= right) {
                    result = 0;
                }
                pushStackPolish(result);
            } else if ("<=".equals(token)) {
                int right = popStackPolish();
                if (popStackPolish() > right) {
                    result = 0;
                }
                pushStackPolish(result);
            } else if (">=".equals(token)) {
                int right = popStackPolish();
                if (popStackPolish() < right) {
                    result = 0;
                }
                pushStackPolish(result);
            } else if ("+".equals(token)) {
                pushStackPolish(popStackPolish() + popStackPolish());
            } else if ("-".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() - right);
            } else if ("*".equals(token)) {
                pushStackPolish(popStackPolish() * popStackPolish());
            } else if ("/".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() / right);
            } else if ("%".equals(token)) {
                int right = popStackPolish();
                pushStackPolish(popStackPolish() % right);
            } else if ("neg".equals(token)) {
                pushStackPolish(-popStackPolish());
            } else if ("!".equals(token)) {
                if (popStackPolish() != 0) {
                    result = 0;
                }
                pushStackPolish(result);
            } else if ("~".equals(token)) {
                pushStackPolish(~popStackPolish());
            } else {
                pushStackPolish(expressionToInt(token));
            }
        }

        return popStackPolish();
    }

    /**
     * Splits a node at its lowest-priority operator into a right child and, for binary operators,
     * a left child. It recurses into children longer than one character and replaces the node's
     * text with the operator token, or "neg", "!" or "~" for the unary forms. For unary operators
     * the operand is everything after the operator, and left stays null. "3*-2" splits at '*' into
     * "3" and "-2", and "-2" becomes neg over "2".
     */
    private void divideExpression(Node exp) {
        if (exp != null) {
            Operator op = getLowestPriorityOperatorPos(exp.expression);
            if (op.pos != -1) {
                Node left = null;
                Node right = new Node();
                if (op.operator == 0) {
                    left = new Node();
                    left.left = null;
                    left.right = null;
                    left.expression = exp.expression.substring(0, op.pos);
                    left.expression = removeExpressionBracket(left.expression);
                    if (1 < left.expression.length()) {
                        divideExpression(left);
                    }
                }
                right.left = null;
                right.right = null;
                int rightStart = op.pos + op.size;
                exp.expression.length();
                right.expression = exp.expression.substring(rightStart, exp.expression.length());
                right.expression = removeExpressionBracket(right.expression);
                if (1 < right.expression.length()) {
                    divideExpression(right);
                }
                if (1 < exp.expression.length()) {
                    if (op.operator == 1) {
                        exp.expression = "neg";
                    } else if (op.operator == 2) {
                        exp.expression = "!";
                    } else if (op.operator == 3) {
                        exp.expression = "~";
                    } else {
                        exp.expression = exp.expression.substring(op.pos, op.pos + op.size);
                    }
                }
                exp.left = left;
                exp.right = right;
            }
        }
    }

    /**
     * Priority is depth * 12 plus a level: '=' 1, '||' 2, '&&' 3, '|' and '^' 4, '&' 6, '==' and
     * '!=' 7, comparisons 8, '+' and binary '-' 9, '*', '/' and '%' 10, and unary 12. Levels run
     * from 1 to 12, so each operator inside parentheses ranks above every one outside. Ties go to
     * the later position, so binary chains split at their last operator and evaluate left to
     * right.
     */
    private Operator getLowestPriorityOperatorPos(String expression) {
        Operator op = new Operator();
        op.pos = -1;
        if (expression == null) {
            return op;
        }
        int pos = 0;
        int depth = 0;
        int minPriority = 65535;
        while (pos < expression.length()) {
            char ch = expression.charAt(pos);
            int size = 1;
            int operator = 0;
            int level;
            switch (ch) {
                case '(':
                    depth++;
                    pos++;
                    continue;
                case ')':
                    depth--;
                    pos++;
                    continue;
                case '!':
                    if (expression.charAt(pos + 1) == '=') {
                        size = 2;
                        level = 7;
                    } else {
                        operator = 2;
                        level = 12;
                    }
                    break;
                case '-':
                    // a minus at the start or right after an operator is a unary negation;
                    // a binary one ranks with '+'
                    if (pos != 0 && "=|&^!<>+-*/%(".indexOf(expression.charAt(pos - 1)) < 0) {
                        level = 9;
                    } else {
                        operator = 1;
                        level = 12;
                    }
                    break;
                case '~':
                    operator = 3;
                    level = 12;
                    break;
                case '|':
                    if (expression.charAt(pos + 1) == '|') {
                        size = 2;
                        level = 2;
                    } else {
                        level = 4;
                    }
                    break;
                case '^':
                    level = 4;
                    break;
                case '&':
                    if (expression.charAt(pos + 1) == '&') {
                        size = 2;
                        level = 3;
                    } else {
                        level = 6;
                    }
                    break;
                case '=':
                    if (expression.charAt(pos + 1) == '=') {
                        size = 2;
                        level = 7;
                    } else {
                        level = 1;
                    }
                    break;
                case '<':
                case '>':
                    if (expression.charAt(pos + 1) == '=') {
                        size = 2;
                    }
                    level = 8;
                    break;
                case '+':
                    level = 9;
                    break;
                case '*':
                case '/':
                case '%':
                    level = 10;
                    break;
                // Operands get 65536, above the starting minimum of 65535, so they are never
                // chosen, and a string with no operator returns pos -1.
                default:
                    level = 65536;
                    break;
            }
            int priority = (depth * 12) + level;
            if (priority <= minPriority) {
                op.pos = pos;
                op.size = size;
                op.operator = operator;
                minPriority = priority;
            }
            pos += size;
        }
        return op;
    }

    /**
     * Strips outer parentheses only when they enclose the whole text. "((a+b))" becomes "a+b",
     * while "(1)+(2)" stays as it is, because the depth reaches 0 before the last character.
     */
    private String removeExpressionBracket(String expression) {
        if (expression == null) {
            return expression;
        }
        int length = expression.length();
        if (expression.charAt(0) == '(' && expression.charAt(length - 1) == ')') {
            int depth = 1;
            for (int n = 1; n < length - 1; n++) {
                if (expression.charAt(n) == '(') {
                    depth++;
                }
                if (expression.charAt(n) == ')') {
                    depth--;
                }
                if (depth == 0) {
                    return expression;
                }
            }
            expression = removeExpressionBracket(expression.substring(1, expression.length() - 1));
        }
        return expression;
    }

    /**
     * The right-then-left order lets the evaluator pop the left operand first; swapping it would
     * reverse '-', '/', '%' and the comparisons.
     */
    private void traverseTree(Node exp) {
        if (exp != null) {
            pushStackTree(exp.expression);
            if (exp.right != null) {
                traverseTree(exp.right);
            }
            if (exp.left != null) {
                traverseTree(exp.left);
            }
        }
    }

    /**
     * Leaf tokens are read through analysisFlag and getFlag: "s3" gives global flag 3, "$x" the
     * named flag and "7" the value 7. A leading '-' on a leaf negates the value.
     */
    private int expressionToInt(String src) {
        boolean neg = false;
        if (src.charAt(0) == '-') {
            src = src.substring(1, src.length());
            neg = true;
        }
        int ret = getFlag(analysisFlag(src));
        return neg ? -ret : ret;
    }

    /**
     * Both stacks use a post-increment push and a pre-decrement pop, so each pointer equals the
     * number of stored items.
     */
    private void pushStackTree(String data) {
        this.stackTree[this.stackTreePointer++] = data;
    }

    private String popStackTree() {
        return this.stackTree[--this.stackTreePointer];
    }

    private void pushStackPolish(int data) {
        this.stackPolish[this.stackPolishPointer++] = data;
    }

    private int popStackPolish() {
        return this.stackPolish[--this.stackPolishPointer];
    }

    private void initialize() {
    }

    /**
     * A queued command: a private copy of its tokens, its due time and a short debug label.
     */
    private class delayClass {
        private String[] com;
        private String label;
        private long time;

        delayClass(String[] com, long time) {
            this.com = new String[com.length];
            System.arraycopy(com, 0, this.com, 0, com.length);
            this.time = time;
            // ["layer", "hide", "bg", ...] gives "hid:bg" and ["bgm", "theme"] gives "bgm:theme";
            // other commands use their first token.
            if ("layer".equals(this.com[0])) {
                this.label = this.com[1].substring(0, 3) + ":" + this.com[2];
            } else if ("bgm".equals(this.com[0]) || "se".equals(this.com[0])) {
                this.label = this.com[0] + ":" + this.com[1];
            } else {
                this.label = this.com[0];
            }
        }
    }

    /**
     * One shown menu choice: caption text from a line below the command, the jump label, the
     * label's position among all labels, and whether it is enabled.
     */
    class Select {
        public String caption;
        public boolean enabled;
        public byte index;
        public String label;
    }

    /**
     * Preset values for tTransParams. The constructor takes the start and end of each property in
     * pairs, which differs from the field order.
     */
    public class TTransParams {
        int endopacity;
        int endx;
        float endscalex;
        float endscaley;
        int endy;
        int starty;
        int startx;
        int startopacity;
        float startscalex;
        float startscaley;
        int time;

        TTransParams(int startx, int endx, int starty, int endy, float startscalex, float endscalex, float startscaley, float endscaley, int startopacity, int endopacity, int time) {
            this.startx = startx;
            this.endx = endx;
            this.starty = starty;
            this.endy = endy;
            this.startscalex = startscalex;
            this.endscalex = endscalex;
            this.startscaley = startscaley;
            this.endscaley = endscaley;
            this.startopacity = startopacity;
            this.endopacity = endopacity;
            this.time = time;
        }
    }
}
