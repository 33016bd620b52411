package jp.garrerix.ayakashi;

/**
 * Screen measurements shared across the app; the movie view uses surfaceWidth, surfaceHeight, left
 * and top.
 */
class TScreenStatus {
    int screenWidth;      // 画面の幅クライアント座標
    int screenHeight;     // 画面の高さクライアント座標
    int barSize;          // スクリーンバーの大きさ
    boolean navigationBarHide; // ナビゲーションバーを非表示にする
    int screenLayout;     // スクリーンレイアウト
    int smallestScreenWidthDp; // 最小のスクリーン幅(dp)
    int densityDpi;       // 概算dpi
    float density;        // ピクセル密度
    int surfaceWidth;     // サーフェスの幅
    int surfaceHeight;    // サーフェスの高さ
    float magnification;  // 元画像からのサーフェスの比率
    boolean wide;         // 高解像度モード
    boolean multiWindow;  // マルチウィンドウモード
    int canvasWidth;      // キャンバスの幅
    int canvasHeight;     // キャンバスの高さ
    float canvasScale;
    int top;              // キャンバスの開始点(top)
    int left;             // キャンバスの開始点(left)
}
