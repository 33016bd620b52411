/*
 * Numeric phase codes for the main loop, passed to Avg.setPhase as TStaffRoll does with
 * PStaffRollTick and PScriptStart, plus two storage-kind codes. The phases are grouped by range:
 * 1–6 title, 20–38 save/load, menus, maps, authentication and global save data, 40–47 script
 * loading and running, 50–57 timed, key and sound waits, and 60–70 window, staff roll, movie and
 * dialog waits.
 */
package jp.garrerix.ayakashi;

/**
 * PWait and PWaitStart share 50, and PMovieWait and PWaitLast share 65. A comparison against one
 * of these values cannot tell the two names apart.
 */
class TStatus {
    /** タイトル開始 */
    public static final int PTitleStart = 1;
    /** タイトル復帰時 */
    public static final int PTitleReturn = 2;
    /** タイトル画面モードから */
    public static final int PTitleScreenModeReturn = 3;
    /** タイトルサイトから */
    public static final int PTitleSiteReturn = 4;
    /** タイトルメモリーモードから */
    public static final int PTitleMemoryModeReturn = 5;
    /** タイトルタッチモード */
    public static final int PTitleTick = 6;
    /** スクリプト制御 セーブ・ロード表示開始時 */
    public static final int PSaveLoadTick = 20;
    /** 選択肢表示待ち */
    public static final int PSelectTick = 30;
    /** クリッカブルマップ開始 */
    public static final int PClickableMapTick = 31;
    /** クリッカブルマップ終了待ち */
    public static final int PClickableMapEnd = 32;
    /** 標準マップ開始 */
    public static final int PGeneralMapTick = 33;
    /** 標準マップ終了待ち */
    public static final int PGeneralMapEnd = 34;
    /** 認証待ち */
    public static final int PAuthenticationWait = 35;
    /** 認証失敗済み */
    public static final int PAuthenticationFailWait = 36;
    /** スクリプト制御 グローバルセーブデータロード処理失敗時 */
    public static final int PGlobalSavedataFail = 37;
    /** スクリプト制御 グローバルセーブデータロード処理失敗済み */
    public static final int PGlobalSavedataFailWait = 38;
    /** スクリプト初期化 */
    public static final int PScriptInitialStart = 40;
    /** スクリプト終了後 */
    public static final int PScriptInitialStart1 = 41;
    /** スクリプト読み込み開始時 */
    public static final int PScriptLoadStart = 42;
    /** スクリプト読込中 */
    public static final int PScriptLoad = 43;
    /** スクリプトロード開始時 */
    public static final int PScriptMemoryStart = 44;
    /** スクリプト制御 スクリプト処理・指定の後処理完了後 */
    public static final int PScriptStart = 45;
    /** スクリプト処理 */
    public static final int PScriptTick = 46;
    /** スクリプト制御 スクリプト処理中断中 */
    public static final int PScriptWaitedToRead = 47;
    /** 時間待ち */
    public static final int PWait = 50;
    /** スクリプト制御 時間待ち開始時 */
    public static final int PWaitStart = 50;
    /** 時間待ち終了チェック */
    public static final int PWaitTick = 51;
    /** Wait2透過中 */
    public static final int PWait2Tick = 52;
    /** キー入力待ち開始時 */
    public static final int PKeyWaitStart = 53;
    /** キー入力待ち終了チェック */
    public static final int PKeyWaitTick = 54;
    /** SE再生待ち */
    public static final int PSEWaitTick = 55;
    /** 音声再生待ち */
    public static final int PVoiceWaitTick = 56;
    /** BGM再生待ち */
    public static final int PBGMWaitTick = 57;
    /** メッセージウィンドウ消去中 */
    public static final int PMessageWindowOffTick = 60;
    /** 動画再生中 */
    public static final int PMovieWait = 65;
    /** スタッフロール実行中 */
    public static final int PStaffRollTick = 64;
    /** 終了後待ち */
    public static final int PWaitLast = 65;
    /** ダイアログ待ち */
    public static final int PWaitedToDialog = 70;

    /** ストレージ : 単体ファイル */
    static final int StoreBasic = 0;
    /** ストレージ : zip内に固めてあるファイル */
    static final int StoreGoogle = 1;
}
