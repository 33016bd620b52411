/*
 * Runs a script-driven game as a single Activity. onCreate sets up the window and a Handler whose
 * self-reposting message calls stepMainLoop about every 10 ms, and onResume and onPause start and
 * stop that loop. Each loop step first works through the storage permission requests. On the first
 * step after that, it runs initialize, which reads the XML settings, sizes the canvas and builds
 * the subsystems that later steps tick. The int phase field picks which handler tick() runs each
 * frame; a loader whose script is not yet available saves its phase in phaseStack and waits in
 * PScriptWaitedToRead until waitedReadScript sends it back. Key and touch callbacks feed tKey,
 * which tick and the phase handlers poll and clear, while the skip, auto and message-hide flags
 * decide how waits end.
 */
package jp.garrerix.ayakashi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Avg extends Activity
{
	/**
	 * Casts the given Context to this Activity; any Context that is not an Avg instance throws
	 * ClassCastException, so callers must pass the activity itself.
	 */
	public static Avg avg(Context context) {
		return (Avg) context;
	}
	/**
	 * Assigned first in onCreate because NavigationBar.load, which runs later in onCreate, and
	 * every dialog builder in this class use it.
	 */
	private Context context;
	public boolean debugFlag;
	public TDebug tDebug;
	public TDebugConfig tDebugConfig;
	/**
	 * Built in initialize with tKey as its listener; onTouchEvent passes it each touch that the
	 * game menu did not swallow.
	 */
	private GestureDetector gestureDetector;
	public TKey tKey;
	public THttp tHttp;
	public THttp2 tHttp2;
	public THttps tHttps;
	public TMovie tmovie;
	public TMovie2 tmovie2;
	public TMediaPlayer tmediaplayer;
	/**
	 * Selects the handler tick() runs each frame. A value with no branch there, such as
	 * PWaitedToDialog, makes every frame idle until a dialog callback or a setPhase call changes
	 * it.
	 */
	private int phase;
	/**
	 * Return point for waitedReadScript. Every loader that gets false from loadScript stores its
	 * own phase here first, so the loader runs again once loading succeeds.
	 */
	private int phaseStack;
	public TTitleMenu ttitlemenu;
	public TSaveLoad tSaveLoad;
	public TStorageBeta tStorageBeta;
	public GlobalData globaldata;
	public LocalData localdata;
	public TScript tScript;
	public TMessageBeta tMessageBeta;
	public TCanvasDelta tCanvasDelta;
	public TLog tlog;
	public TConfig tconfig;
	public TCgMode tcgmode;
	public TBgmMode tbgmmode;
	public TMemoryMode tmemorymode;
	public TMemoryMode tmemorymode2;
	public TSelect tSelect;
	public TAlbumData albumdata;
	public TStaffRoll tStaffRoll;
	public TGeneralMap tGeneralMap;
	public TClickableMap tClickableMap;
	public TChart tChart;
	public TDownloadFilesBeta tDownloadFilesBeta;
	public TGameMenuBeta tGameMenuBeta;
	public TBillingBase tBillingBase;
	public TBillingItem tBillingItem;
	public TBillingList tBillingList;
	public ProgressDialog progressDialog;
	/**
	 * Set only by avgFinish; onDestroy then calls System.exit(0), so a finish that does not go
	 * through avgFinish leaves the process running.
	 */
	private boolean finishFlag = false;
	/**
	 * Added as content in onCreate, before frameLayout is added in initialize, so it lies beneath
	 * the game views; it is the parent handed to TMovie2.
	 */
	public FrameLayout movie2Layout;
	/**
	 * Created in initialize and passed to each subsystem constructor; it is added as content only
	 * after all of them are built.
	 */
	public FrameLayout frameLayout;
	/**
	 * メンバ変数
	 */
	public TScreenStatus tScreenStatus;
    public boolean storePackageFlag; //ストア特別処理
	private boolean saveDisabled; //メニューセーブ可否
	/**
	 * When true, the loop posts its next step with no delay; tickScript sets it while skipping,
	 * and the handler clears it right after posting.
	 */
	public boolean nowait;
	//フラグ
	private boolean useSelectFlag; //選択肢が出ているか否か
	private boolean skipFlag; //スキップフラグ
	private boolean autoFlag = false; //オートフラグ
	private boolean flagInitialize; //初期化済みフラグ
	private boolean flagPermission; //パーミッション取得済みフラグ
	/**
	 * Uptime taken once at the start of each loop step, so every subsystem in that step sees the
	 * same time.
	 */
	public long currentTime;
	/**
	 * Wall-clock time at which startKeyWait began the current key wait; tickKeyWait measures the
	 * auto-advance delay from it.
	 */
	private long autoTimer;
	private boolean gamemenuEnabled;//ゲームメニュー許可フラグ
	private boolean memorymodeFlag;//メモリーモードでの実行
	public String memoryScriptFile;
	public String memoryLabelName;
	private boolean mesOffFlag; //メッセージウィンドウ消去フラグ
	/**
	 * Set by onKeyDown when BACK closed an overlay; the matching onKeyUp then skips the quit
	 * dialog and the game-menu handling.
	 */
	private boolean backKeyFlag;
	/**
	 * Permission walk state: 0 not started, 1 checking the next entry, 2 waiting for a system
	 * request, 10 waiting on the explanation dialog, -1 refused. askPermission acts only on 0 and
	 * 1, so any other value holds the loop.
	 */
	private int modePermission; //パーミッション取得状況
	/**
	 * Index of the next entry in permissions. It is incremented before the request is made, so
	 * after a grant the walk resumes at the following entry instead of asking again.
	 */
	private int permissionsIndex;
	/**
	 * Checked in this order by askPermission; only the first entry gets an explanation dialog
	 * before it is requested.
	 */
	static final String[] permissions = new String[] {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE
	};
	private Handler handler;
	/**
	 * The first two codes are the delayed multi-touch menu timers, and MESSAGE_WHAT is the
	 * main-loop tick; the handler routes every code other than MESSAGE_WHAT to MultiTouchMenu.
	 */
	private static final int MESSAGE_MT_MENU = 101;
	private static final int MESSAGE_MT_MENUWAIT = 102;
	private static final int MESSAGE_WHAT = 1010;
	/**
	 * Delay in milliseconds before the next loop step when nowait is false.
	 */
	private static final int REPEAT_INTERVAL = 10;
	private boolean isRepeat;
	private boolean isRestart;
	/**
	 * BGM name and repeat count captured in onPause before all audio stops, and replayed by
	 * onResume; the name stays null until the first pause.
	 */
	private String bgmFilename;
	private int bgmCount;
	MultiTouchMenu mtmenu;
	/**
	 * Set when global save data failed to load; onPause then skips saveGlobalData, so the stored
	 * global data is left as it is.
	 */
	public boolean notSaveFinish; //ロード失敗時の処理
	public Typeface typeface;
	public Authentication authentication = new Authentication();
	public NavigationBar navigationbar = new NavigationBar();
	/**
	 * Turns a two-finger release into a game-menu toggle. openMultiTouchMenu posts a toggle
	 * message at 100 ms and a release message at 500 ms, and while multitouch is true each loop
	 * step discards pending key input, so the fingers are not also read as taps.
	 */
	class MultiTouchMenu {
		private boolean multitouch;
		MultiTouchMenu() {
			super();
			multitouch = false;
		}
		
		/**
		 * The first message shows the menu when it can be shown, or hides it if it is showing; the
		 * second ends the input-blocking window.
		 */
		private void multiTouchMessage(Message msg) {
			if (msg.what == MESSAGE_MT_MENU) {
				if (tGameMenuBeta.canShow()) tGameMenuBeta.show();
				else if (tGameMenuBeta.isShow()) tGameMenuBeta.hide();
			} else if (msg.what == MESSAGE_MT_MENUWAIT) {
				multitouch = false;
			}
		}
		/**
		 * Runs before every loop step. It also clears multitouch once neither message is queued,
		 * which covers the case where removeMultiTouchMenuMessage dropped the release message
		 * during a pause.
		 */
		private void multiTouchWaitMessage() {
			if (multitouch) {
				tKey.clear();
				tKey.clearKeyCode();
				if (!isMultiTouchMessage()) multitouch = false;
			}
		}
		private boolean isMultiTouchMessage() {
			boolean result = false;
			result |= handler.hasMessages(MESSAGE_MT_MENUWAIT);
			result |= handler.hasMessages(MESSAGE_MT_MENU);
			return result;
		}
		private void openMultiTouchMenu() {
			// A new gesture is ignored only while earlier messages are still queued and the menu
			// is busy; otherwise both timers are posted again.
			if (isMultiTouchMessage() && (tGameMenuBeta != null) && tGameMenuBeta.isBusy()) return;
			multitouch = true;
			handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_MT_MENU), 100);
			handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_MT_MENUWAIT), 500);
			
		}
		
		/**
		 * Called from onPause so that no menu toggle fires in the background; the multitouch flag
		 * is then reset by multiTouchWaitMessage on the next loop step.
		 */
		private void removeMultiTouchMenuMessage() {
			handler.removeMessages(MESSAGE_MT_MENU);
			handler.removeMessages(MESSAGE_MT_MENUWAIT);
		}
	}
	
	/**
	 * Filled from the xml_setting resource by readSetting, plus imeienc from initialize and
	 * navigationBarHide from NavigationBar; a field whose tag is absent keeps its Java default.
	 */
	class Settings {
        String serverCgi;
        String serverURL;
        String helpURL;
		String titleURL1; //タイトル背景画像URL
		String titleURL2; //タイトルロゴ
		String storagePath; //ストレージパス
		String savePath; //セーブデータフォルダ
		String startupScript; //開始スクリプト
        String startupScript01; //開始スクリプト_sub1
        String startupScript02; //開始スクリプト_sub2
        String startupScript03; //開始スクリプト_sub3
        String startupScript04; //開始スクリプト_sub4
		String imei;
		/**
		 * Derived in initialize from imei by swapping character pairs and XORing each char, then
		 * passed to GlobalData and LocalData.
		 */
		String imeienc; //IMEI暗号化済み
		boolean adultMode;
		boolean voiceUse;
		boolean otherMenuUse;
		boolean otherMenuFlagNot;
		int otherMenuFlagNum;
		int TitleBgFlagNum;
		boolean TitleBgFlagNumUse;
		int TitleBgmFlagNum;
		boolean TitleBgmFlagNumUse;
		int TitleSeFlagNum;
		boolean TitleSeFlagNumUse;
		boolean saveTitleEnabled;
		int selectFlagSize; //メニュー選択状態記憶フラグサイズ
		int albumFlagSize; //アルバムフラグサイズ
		int memoryFlagSize; //メモリーフラグサイズ
        int trialLogoX;
        int trialLogoY;
        boolean trialDisabled;
        int storeType;
        boolean TMovie2Use;
        float newMenuHeight; //メニュボタンの高さ調整用
        boolean newMenuEnabled; //新メニュー変更可否
        boolean navigationBarHide;
	} public Settings settings; //設定

    /**
     * Created in onCreate; until then the static helpers below do nothing, because each checks it
     * for null.
     */
    public static TAnalyticsBase tAnalytics;
    public static void analytics_create(Context context) {
        tAnalytics = AvgBuilder.createAnalytics(context);
    }
    public static void analytics_eventSelectContent(Context context, String param1, String param2) {
        if (tAnalytics != null) tAnalytics.eventSelectContent(context, param1, param2);
    }
    public static void analytics_event(Context context, String param1, String param2) {
        if (tAnalytics != null) tAnalytics.event(context, param1, param2);
    }

    /**
     * Sets up only the window, the loop handler and the canvas view. Everything else waits for
     * initialize, which the loop calls once permissions are settled, and the loop itself is first
     * started by onResume.
     */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		LogUtil.log("onCreate()");

        analytics_create(this);

        // Created on the main thread, so every loop step and menu timer runs on the UI thread;
        // MESSAGE_WHAT drives the game loop and every other code goes to the multi-touch menu.
        handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_WHAT) {
					// onPause clears isRepeat and drops the queued tick, so the loop stops. onResume
					// restarts it only when isRepeat is false, which keeps two loops from running
					// at once.
					if (isRepeat) {
						// Runs before the step, so touches blocked by a pending two-finger gesture
						// are discarded before any subsystem reads tKey.
						mtmenu.multiTouchWaitMessage();
						stepMainLoop();
						// The next step is posted only after this one returns, so steps never
						// overlap and a slow step simply delays the next.
						handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_WHAT),
                                nowait ? 0 : REPEAT_INTERVAL);
						nowait = false;
					}
				} else {
					mtmenu.multiTouchMessage(msg);
				}
			}
		};

		mtmenu = new MultiTouchMenu();

        tDebugConfig = new TDebugConfig(this);

        // Uses user landscape from API 18, sensor landscape from API 9, and fixed landscape on
        // older levels.
        setRequestedOrientation(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));

        Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Fullscreen is requested unless TCanvas.adjustKindle returns true.
        if (!TCanvas.adjustKindle()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before the first addContentView below, because Android rejects
		// requestWindowFeature once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Reads the stored hide choice before Settings exists; settings copies it, and
        // multi-window mode on API 24 and later forces the bar visible.
        navigationbar.load();

        settings = new Settings();
        settings.navigationBarHide = navigationbar.hide;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) settings.navigationBarHide = false;
        hideNavigationBar();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		movie2Layout = new FrameLayout(this);
		addContentView(movie2Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // The canvas view exists from here on, but the scaling math that reads its width and
        // height runs later, in initialize.
        tCanvasDelta = new TCanvasDelta(this);

        // Both flags stay false until the loop finishes the permission walk and initialize; the
        // lifecycle methods check flagInitialize before touching any subsystem.
        flagInitialize = false;
		flagPermission = false;
		modePermission = 0;

        LogUtil.log("onCreate() end");
	}

	/**
	 * Advances the permission walk by one step per loop step. Mode 0 resets the index. Mode 1
	 * handles one entry per step: it moves on if the entry is already granted, sets flagPermission
	 * after the last entry, or asks for it. Below API 23 permissions come with the install, so
	 * flagPermission is set at once.
	 */
	private void askPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			switch (modePermission) {
			case 0:
				++modePermission;
				permissionsIndex = 0;
				break;
			case 1:
				// パーミッション取得処理
				if ((permissionsIndex >= permissions.length)) {
					flagPermission = true;
					break;
				}
				String permission = permissions[permissionsIndex++];
				if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
					// 既に許可されている
				} else {
					// The write-storage entry first shows the explanation dialog, which sets mode
					// 10; the request is made later by that dialog's OK button.
					if (permission.equals(permissions[0])) {
                        permissionMessageDialog(permission,
                                "【ストレージ】\n本アプリでゲームデータの追加ダウンロードおよびセーブデータの保存に使用します。");
						break;
					}
					// Any other entry is requested directly; mode 2 holds the walk until
					// onRequestPermissionsResult runs.
					requestPermissions( new String[]{permission}, 1);
					++modePermission;
				}
				break;
			default:
				break;
			}
		} else {
			flagPermission = true;
		}
	}

	/**
	 * Only request code 1 is used. A grant returns to mode 1 so the walk continues with the next
	 * index, a refusal ends the app through insufficientAuthority, and a null or empty result
	 * array leaves the mode unchanged.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			if (grantResults != null && grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 許可された
					modePermission = 1;
				} else {
					insufficientAuthority();
				}
			}
		}
	}

	/**
	 * Mode -1 stops askPermission for good. Both OK and cancel call finish() without setting
	 * finishFlag, so onDestroy does not call System.exit.
	 */
	private void insufficientAuthority() {
		modePermission = -1;
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setIcon(R.drawable.icon)
				.setMessage("ゲームを実行するための権限が得られませんでした")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

    /**
     * Touching outside cannot dismiss this dialog, but BACK cancels it, which counts as a refusal.
     * Mode 10 is set right after show, so the loop waits until OK requests the permission and sets
     * mode 2.
     */
    private void permissionMessageDialog(final String permission, String message) {
        AlertDialog dialog = new AlertDialog.Builder(Avg.this)
                .setTitle("権限の許可が必要です")
                .setIcon(R.drawable.icon)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions( new String[]{permission}, 1);
							modePermission = 2;
						}
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        insufficientAuthority();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        modePermission = 10;
    }

    /**
     * Runs once, from the first loop step after permissions. readSetting must come before the
     * scaling math, which uses the canvas size read from the XML. The data objects need imeienc,
     * and storage and the canvas are set up before the view subsystems. The method ends by loading
     * global data and the initial script, then setting flagInitialize.
     */
    @SuppressLint("MissingPermission")
	private void initialize() {
        // A fixed string stands in when no imei was set, so the derivation below always has input.
        if (settings.imei == null) settings.imei = "googleplay";
		//IMEI暗号化
		String imei = settings.imei;
		// Odd lengths are padded with '{' so characters can be swapped in pairs. For example,
		// "abc" becomes "abc{", swapping gives "ba{c", and each char is then XORed with 0x5d.
		if ((imei.length() & 1) == 1) imei += "{";
		char[] ch = new char[imei.length()];
		for (int i = 0; i < imei.length(); i += 2) {
			ch[i + 0] = (char) (imei.charAt(i + 1) ^ 0x5d);
			ch[i + 1] = (char) (imei.charAt(i + 0) ^ 0x5d);
		}
		settings.imeienc = new String(ch);
		
		frameLayout = new FrameLayout(this);
		tScreenStatus = new TScreenStatus();
		// Must run before the scaling below, which divides by canvasWidth and canvasHeight as read
		// from the XML.
		readSetting(); //xml
		globaldata = new GlobalData(settings.imeienc, settings.selectFlagSize, settings.albumFlagSize, settings.memoryFlagSize, 18);
		localdata = new LocalData(this, settings.imeienc);

        storePackageFlag = false;
        globaldata.environment.setStoreMode(0); //ノーマル

		int width = tCanvasDelta.getWidth(), height = tCanvasDelta.getHeight();
		tScreenStatus.screenWidth = width;
	    tScreenStatus.screenHeight = height;
	    // wide is false only when the canvas is 4:3 by integer math. 640x480 gives (480/3)*4 =
	    // 640, so it is not wide; 960x540 gives 720, so it is.
	    tScreenStatus.wide = ((tScreenStatus.canvasHeight / 3) * 4) != tScreenStatus.canvasWidth;
		// Fits the height first and falls back to the width if that overflows. For a 960x540
		// canvas on a 1280x1024 view, 1024/540 ≈ 1.896 gives a width of 1820 > 1280, so 1280/960 ≈
		// 1.333 is used instead. The surface is then 1280x720, with left 0 and top (1024-720)/2 =
		// 152.
		tScreenStatus.magnification = (float) height / (float) tScreenStatus.canvasHeight;
		int tempWidth = (int) ((float) tScreenStatus.canvasWidth * tScreenStatus.magnification);
		if (tempWidth > width) tScreenStatus.magnification = (float) width / (float) tScreenStatus.canvasWidth;
		
		tScreenStatus.surfaceWidth = (int) ((float) tScreenStatus.canvasWidth * tScreenStatus.magnification);
		tScreenStatus.surfaceHeight = (int) ((float) tScreenStatus.canvasHeight * tScreenStatus.magnification);
		tScreenStatus.left = (width - tScreenStatus.surfaceWidth) / 2;
		tScreenStatus.top = (height - tScreenStatus.surfaceHeight) / 2;
        tScreenStatus.density = getResources().getDisplayMetrics().density;
        tScreenStatus.densityDpi = getResources().getDisplayMetrics().densityDpi;
        tScreenStatus.screenLayout = getResources().getConfiguration().screenLayout;
        tScreenStatus.smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        tScreenStatus.multiWindow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tScreenStatus.multiWindow = isInMultiWindowMode();
            if (tScreenStatus.multiWindow) {
                Toast.makeText(this, "本アプリはマルチウィンドウで正常動作しない場合がございます。\n" +
                        "ご了承ください。", Toast.LENGTH_SHORT).show();
            }
        }
        tScreenStatus.navigationBarHide = settings.navigationBarHide;
        // Display height minus the canvas view height, i.e. the pixels the view does not cover.
        tScreenStatus.barSize = getResources().getDisplayMetrics().heightPixels - tCanvasDelta.getHeight();
        LogUtil.log("displayMetrics.heightPixels:"+height);
		LogUtil.log("tScreenStatus.canvasHeight:"+tScreenStatus.canvasHeight);
		LogUtil.log("tScreenStatus.magnification:"+tScreenStatus.magnification);
		LogUtil.log("tScreenStatus.surfaceWidth:"+tScreenStatus.surfaceWidth);
		LogUtil.log("tScreenStatus.surfaceHeight:"+tScreenStatus.surfaceHeight);
		LogUtil.log("tScreenStatus.left:"+tScreenStatus.left);
		LogUtil.log("tScreenStatus.top:"+tScreenStatus.top);

        // Loaded before the subsystems are built, so typeface is already set when they are
        // created.
        loadFont();

		tDownloadFilesBeta = new TDownloadFilesBeta(this);

		tStorageBeta = new TStorageBeta(this, settings.storagePath, settings.savePath);
		tStorageBeta.initializePack();
		albumdata = new TAlbumData(this);
        tBillingItem = new TBillingItem(this);
        authentication.load();

        tCanvasDelta.initialize();
        tlog = new TLog(this, frameLayout, tScreenStatus);
		tconfig = new TConfig(this, frameLayout, tScreenStatus);
		tcgmode = new TCgMode(this, frameLayout, tScreenStatus);
		tbgmmode = new TBgmMode(this, frameLayout, tScreenStatus);
		tmemorymode = new TMemoryMode(this, frameLayout, tScreenStatus, 0);
		tmemorymode2 = new TMemoryMode(this, frameLayout, tScreenStatus, 1);
		tHttp = new THttp(this, frameLayout);
		tHttp2 = new THttp2(this, frameLayout);
		tHttps = new THttps(this);

        // The billing implementation is chosen by the StoreType setting.
        tBillingBase = AvgBuilder.createBilling(this, settings.storeType);

		tKey = new TKey(tScreenStatus);
		gestureDetector = new GestureDetector(tKey);
		tmovie = new TMovie(this, frameLayout, tScreenStatus);
		// TMovie2 exists only when TMovie2Use is true. The PMovieWait branch of tick calls it
		// without a null check, so that phase may only be entered when it exists.
		if (settings.TMovie2Use) tmovie2 = new TMovie2(this, movie2Layout);
		tmediaplayer = new TMediaPlayer(this);
        // Initial phase; a failed global data load below replaces it.
        phase = TStatus.PScriptStart;
		ttitlemenu = new TTitleMenu(this);
		tMessageBeta = new TMessageBeta(this);
		tScript = new TScript(this);
		tSaveLoad = new TSaveLoad(this, tScreenStatus, frameLayout);
		tSelect = new TSelect(this);
		tStaffRoll = new TStaffRoll(this);
		tGeneralMap = new TGeneralMap(this);
		tClickableMap = new TClickableMap(this);
        tChart = new TChart(this);

        // Added only after every subsystem has been given frameLayout, and after movie2Layout, so
        // it draws above the second movie layer.
        addContentView(frameLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        tMessageBeta.setParentView(frameLayout);

        tCanvasDelta.initializeIconView();

        // The debug overlay turns on when a file named testfile exists in the data path.
        if (tStorageBeta.isExistsDataPath("testfile")) debugFlag = true;

		if (debugFlag) {
			tDebug = new TDebug(context, frameLayout);
			tDebug.showTextView();
			tDebug.showTextView2();
			tDebug.showTextView3();
		}

		if (tDebugConfig.url_res != null) {
			int index = tDebugConfig.url_res.lastIndexOf('/');
			++index;
			if (index == 0 || (index >= tDebugConfig.url_res.length())) {
				settings.serverURL = tDebugConfig.url_res;
			} else {
				settings.serverURL = tDebugConfig.url_res.substring(0, index);
				settings.serverCgi = tDebugConfig.url_res.substring(index);
			}
		}

		// A debug purchase list replaces stored purchases: it clears them, adds "0" unless the
		// trial is disabled, adds each listed id, and saves.
		if (tDebugConfig.cid != null) {
			tBillingItem.clearPurchased();
            if (!settings.trialDisabled) tBillingItem.setPurchased("0");
            for (Integer cid : tDebugConfig.cid) tBillingItem.setPurchased(String.valueOf(cid));
			tBillingItem.save();
		}

		if (tDebugConfig.menuHeight > 0) {
			settings.newMenuHeight = tDebugConfig.menuHeight;
		}

		tGameMenuBeta = new TGameMenuBeta(this);

	    // On a failed load, the phase becomes PGlobalSavedataFail so the first tick shows the
	    // delete dialog, and notSaveFinish stops onPause from writing global data.
	    if (!tStorageBeta.loadGlobalData()) {
            phase = TStatus.PGlobalSavedataFail; //GlobalData読み込み失敗処理
            notSaveFinish = true; //ロード失敗時の処理
        }
		globaldata.initGlobalFlags(this);
        if (!storePackageFlag) globaldata.environment.setStoreMode(0);
        // Global data is written back at startup only when it loaded, so an unreadable file is
        // left as it is.
        if (phase != TStatus.PGlobalSavedataFail) tStorageBeta.saveGlobalData();
		tmediaplayer.setVolumeBGM(globaldata.environment.getBGMVolume(), false);
		tmediaplayer.setVolumeSE(globaldata.environment.getSEVolume(), false);
		tmediaplayer.setVolumeVoice(globaldata.environment.getVoiceVolume(), false);

		//短略モード
        globaldata.flags.setGlobalFlag("$debug_initskip", tDebugConfig.initskip ? "1" : "0");

		tScript.loadInitialScript();

        //課金情報
        analytics_eventSelectContent(this, "boot_bci", authentication.bought ? "true" : "false");
        analytics_event(this, "boot_bci", authentication.bought ? "true" : "false");

		flagInitialize = true;
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies hiding each time the window regains focus, for example after a dialog closes.
        if (hasFocus) hideNavigationBar();
    }

    protected void onRestart() {
		super.onRestart();
		LogUtil.log("onRestart()");
		isRestart = true;
	}
	
	protected void onStart() {
		super.onStart();
		LogUtil.log("onStart()");
	}
	
	/**
	 * Subsystems are touched only after initialize. The loop is restarted whenever isRepeat is
	 * false, which covers the first resume after onCreate as well as every return from onPause.
	 */
	protected void onResume() {
		super.onResume();
		LogUtil.log("onResume()");
        hideNavigationBar();
        if (flagInitialize) {
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
			// Replays the BGM captured by onPause with its saved repeat count.
			if (bgmFilename != null) tmediaplayer.play(TMediaPlayer.TrackBGM, bgmFilename, false, bgmCount);
			// Only the first four SE entries, tracks 1 to 4, are replayed, and only those whose
			// stored count is 0.
			for (int i = 0; i < 4; ++i) {
				String filename = localdata.script.getSE(i);
				int count = localdata.script.getSECount(i);
				if (filename != null
						&& filename.length() > 0
						&& count == 0) {
					tmediaplayer.play(i + 1, filename, false, count);
				}
			}
			tGameMenuBeta.onResume();
			if (tmovie2 != null) tmovie2.restart();
		}
		if (!isRepeat) {
			isRepeat = true;
			handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_WHAT), REPEAT_INTERVAL);
		}
		isRestart = false;
	}

	/**
	 * Stops the loop first so no step runs while paused. If initialized, it then writes global
	 * data unless the load failed, stops video and audio, and remembers the playing BGM so
	 * onResume can restart it.
	 */
	protected void onPause() {
		super.onPause();
		LogUtil.log("onPause()");
		
		isRepeat = false;
		handler.removeMessages(MESSAGE_WHAT);
		mtmenu.removeMultiTouchMenuMessage();
		if (flagInitialize) {
			if(!notSaveFinish) tStorageBeta.saveGlobalData(); //ロード失敗時の処理
			tmovie.stop();
			if (tmovie2 != null) tmovie2.pause();
			// Read before stopall, so the name and count reflect what was playing.
			bgmFilename = tmediaplayer.getFilenamePlayingBGM();
			bgmCount = tmediaplayer.getCountPlayingBGM();
			tmediaplayer.stopall(false);
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
		}
	}
	
	protected void onStop() {
		super.onStop();
		LogUtil.log("onStop()");
		
		if (flagInitialize) {
			tmovie.stop();
			tmediaplayer.stopall(false);
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log("onDestroy()");
		if (flagInitialize) {
			tmovie.destroy();
			tmovie = null;
			tmediaplayer.stopall(false);
			tStorageBeta.destroy();
            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
		}
		// Screenshots in the cache directory are deleted on every destroy, whether or not
		// initialize ran; listFiles returns null when the directory is missing.
		File dir = new File(getCacheDir(), "screenshots");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
		// Ends the process only when the game asked to quit through avgFinish, after the cleanup
		// above has run.
		if (finishFlag) System.exit(0);
	}
	
	/**
	 * Detaches drawables from a whole view tree. Image buttons and image views lose their image,
	 * seek bars lose their progress and thumb drawables, every view loses its background, and view
	 * groups recurse into each child.
	 */
	public final static void cleanupView(View view) {
        if (view instanceof ImageButton) {
            LogUtil.log("ImageButton");
            ((ImageButton) view).setImageDrawable(null);
       } else if (view instanceof ImageView) {
            LogUtil.log("ImageView");
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof SeekBar) {
            LogUtil.log("SeekBar");
            SeekBar seek = (SeekBar) view;
            seek.setProgressDrawable(null);
        	seek.setThumb(null);
        }

        view.setBackgroundDrawable(null);

	    if (view instanceof ViewGroup) {
	        ViewGroup viewGroup = (ViewGroup) view;
	        int childCount = viewGroup.getChildCount();
	        for (int i=0; i<childCount; i++) {
                LogUtil.log("i:"+i);
	            cleanupView(viewGroup.getChildAt(i));
	        }
	    }
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Runs one frame. Permissions come first, then a one-time initialize, then the subsystems in
	 * priority order. The three HTTP helpers, billing, the billing list and tmovie can each claim
	 * the whole frame by returning true; billing also claims it while busy. A claimed frame skips
	 * tick, the message window, script delays, audio and the canvas.
	 */
	private void stepMainLoop() {
		if (!flagPermission) { askPermission(); return; }
		if (!flagInitialize) {
			initialize();
		}

		currentTime = SystemClock.uptimeMillis();

		if (tHttp.tick(phase)) return;
		if (tHttp2.tick()) return;
		if (tHttps.tick()) return;
		if (tBillingBase.tick()) return;
		if (tBillingBase.isBusy()) return;

        if (tBillingList != null) {
            if (tBillingList.tick(tKey)) return;
        }

        if (tmovie != null) {
			if (tmovie.tick()) return;
		}

		if (tmovie2 != null) tmovie2.tick();
		tick();
        tMessageBeta.tick();
        tScript.tickDelay(currentTime);
        if (tDebug != null) {
        	tDebug.statusRender();
        }
        tmediaplayer.tick();
        tCanvasDelta.tick();
    }

	private void tick() {
        // A running download claims the frame before any key or phase handling.
        if (tDownloadFilesBeta.tick()) return;

		//22:スキップ 21:オート 23:解除
		if (phase >= 40 && phase < 65 && !isMesOffFlag() && (tconfig == null || !tconfig.getVisible()) && isGameMenuEnabled()) {
			// This block needs phases 40 to 64, a visible message window, no config screen and the
			// game menu enabled. Skip sets icon mode 1, auto sets 2, and cancelling sets 0; each
			// handled key is cleared so the phase handler below does not also act on it.
			if (!getSkipFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
				setSkipFlag(true); setAutoFlag(false);
                tCanvasDelta.setIconMode(1);
				tKey.clear();
				tKey.clearKeyCode();
			}
			if (!getAutoFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
				setSkipFlag(false); setAutoFlag(true);
                tCanvasDelta.setIconMode(2);
				tKey.clear();
				tKey.clearKeyCode();
			}
			if ((getSkipFlag() || getAutoFlag()) && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				setSkipFlag(false); setAutoFlag(false);
                tCanvasDelta.setIconMode(0);
				tKey.clear();
				tKey.clearKeyCode();
			}
		}

		// The phase handler runs only when no wipe is in progress and neither the log nor the
		// config screen claimed the frame through its tick.
		if (tCanvasDelta.isWipe() == false) {
			if (tlog.tick() == false) {
                if (tconfig.tick() == false) {
					// While the player has hidden the message window, no phase handler runs, so
					// the script stays paused until a key shows the window again.
					if (isMesOffFlag()) { //メッセージ欄閉じ処理
					} else if (phase == TStatus.PScriptInitialStart) {
						initialStartScript();
					} else if (phase == TStatus.PScriptInitialStart1) {
						initialStartScript1();
                    } else if (phase == TStatus.PScriptLoadStart) {
						loadStartScript();
					} else if (phase == TStatus.PScriptLoad) {
						loadScript();
					} else if (phase == TStatus.PScriptMemoryStart) {
						memoryStartScript();
					} else if (phase == TStatus.PScriptStart) {
						startScript();
					} else if (phase == TStatus.PScriptTick) {
						tickScript(tKey);
					} else if (phase == TStatus.PScriptWaitedToRead) {
						waitedReadScript();
                    } else if (phase == TStatus.PTitleStart) { //初期起動
                        ttitlemenu.start(0);
						phase = TStatus.PTitleTick;
					} else if (phase == 5) { //メインから戻ってきた時のタイトル
						ttitlemenu.start(1);
						phase = TStatus.PTitleTick;
					} else if (phase == TStatus.PTitleTick) { //タイトル状態
						ttitlemenu.tick(tKey);
                    } else if (phase == TStatus.PSaveLoadTick) {
						tSaveLoad.tick();
                    } else if (phase == TStatus.PSelectTick) {
						tSelect.tick(tKey);
					} else if (phase == TStatus.PClickableMapTick) {
						tClickableMap.tick(tKey);
					} else if (phase == TStatus.PClickableMapEnd) { //休止
					} else if (phase == TStatus.PGeneralMapTick) {
						tGeneralMap.tick(tKey);
					} else if (phase == TStatus.PGeneralMapEnd) {
						tGeneralMap.end();
                    } else if (phase == TStatus.PWaitTick) {
						tickWait(tKey);
					} else if (phase == TStatus.PWait2Tick) {
						tickWait2(tKey);
					} else if (phase == TStatus.PKeyWaitTick) {
						tickKeyWait(tKey);
					} else if (phase == TStatus.PSEWaitTick) {
						tickSEWait(tKey);
                    } else if (phase == TStatus.PVoiceWaitTick) {
						tickVoiceWait(tKey);
					} else if (phase == TStatus.PBGMWaitTick) {
						tickBGMWait(tKey);
					} else if (phase == TStatus.PStaffRollTick) {
						tStaffRoll.tick(tKey);
					} else if (phase == 35) {
						authenticationWait();
					} else if (phase == 36) {
						authenticationFailWait();
					} else if (phase == TStatus.PGlobalSavedataFail) {
						globalSavedataFail();
					} else if (phase == TStatus.PGlobalSavedataFailWait) {
						globalSavedataFailWait();
                    } else if (phase == TStatus.PMovieWait) {
						tmovie2.wait(tKey);
					}
                }
			}
		}

		//20:ログ表示 19:メッセージウィンドウ消去
		if (tconfig == null || !tconfig.getVisible()) {
			// With no config screen and the menu enabled, DPAD_DOWN opens the log and DPAD_UP
			// hides the message window. Once the window is hidden, any of the five DPAD keys shows
			// it again and is consumed.
			if (!isGameMenuEnabled()) {
			} else if (!isMesOffFlag()) {
				if (phase == TStatus.PSelectTick || (phase >= 40 && phase < 65)) {
					if (!tlog.getVisible() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
						tlog.show();
						tKey.clear();
						tKey.clearKeyCode();
					}
					// UP is consumed even when the message window is not shown, so it never
					// reaches the script in that case.
					if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
						if (tMessageBeta.isShow()) {
							setMesOffFlag(true);
							tMessageBeta.setUserHide(true);
						}
                        tKey.clear();
                        tKey.clearKeyCode();
                        tCanvasDelta.invalidate();
					}
				}
			} else if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
					   tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
					   tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
					   tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ||
					   tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
				setMesOffFlag(false);
				tMessageBeta.setUserHide(false);
				tKey.clear();
				tKey.clearKeyCode();
                tCanvasDelta.invalidate();
			}
		}
	}
	
	public void setPhase(int phase) {
		this.phase = phase;
	}
	
	public int getPhase() {
		return phase;
	}
	
	public void setPhaseStack() {
		phaseStack = phase;
	}
	
	/**
	 * Resets per-script state when a script is left: skip, auto and message-hide, menus, the
	 * message window, audio, log, camera, the second movie and the pending TScript save fields.
	 * Layers and delays are kept; cleanScript clears those too.
	 */
	public void cleanScript2() {
		setSkipFlag(false);
		setAutoFlag(false);
        tCanvasDelta.setIconMode(0);
		setMesOffFlag(false);
		memorymodeFlag = false;
		tHttp.cancel(false);
		tGeneralMap.hide();
		setGameMenuEnabled(false);
		setSaveDisabled(false);
		tStaffRoll.hide();
		tSelect.destroy();
		tMessageBeta.clearFace();
		tMessageBeta.hideWindowAll(0);
        tCanvasDelta.stopMessageWindowShake();
		tmediaplayer.stopall(true);
		localdata.script.setMessage("");
		localdata.script.setMessageMode(0);
		localdata.script.setVoice(null);
		tlog.clear();
        tCanvasDelta.clearCamera();
		if (tmovie2 != null) {
			tmovie2.stop();
			tmovie2.hide();
		}
        tScript.saveMessage = null;
        tScript.tempSave.clear();
        tScript.showItem = false;
        tmediaplayer.disabledToast = false;
	}

	/**
	 * Adds clearing the script delays and canvas layers to cleanScript2, then requests a redraw.
	 */
	public void cleanScript() {
		cleanScript2();
		tScript.clearDelay();
        tCanvasDelta.clearLayers();
        tCanvasDelta.invalidate();
	}
	
	//イニシャルイベントスクリプト開始
	private void initialStartScript() {
		// When loadScript returns false, it clears state and queues the script named title
		// instead; both paths continue at PScriptStart.
		if (tScript.loadScript(settings.startupScript)) {
			phase = TStatus.PScriptStart;
		} else {
			cleanScript();
			tScript.nextScript("title"); //タイトル用スクリプト設定
			phase = TStatus.PScriptStart;
		}
	}

    //追加イニシャルイベントスクリプト開始
    private void initialStartScript1() {
        // Unlike the main startup script, a false result here parks in PScriptWaitedToRead, and
        // waitedReadScript later runs this phase again.
        if (tScript.loadScript(settings.startupScript01)) {
            phase = TStatus.PScriptStart;
        } else {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
        }
    }

	/**
	 * Restores a saved game once its script loads: the counter, message window, face, BGM, six SE
	 * tracks, layer order and layer images. It then fades in and enters PScriptTick. A false from
	 * loadScript parks the phase so that waitedReadScript reruns this method.
	 */
	private void loadStartScript() { //ロードフェイズ分岐1
		if (!tScript.loadScript(localdata.script.getStatus().getName2())) {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
            return;
		}
		tScript.clearDelay();
		tScript.setScriptCounter(localdata.script.getStatus().getCounter());
		tMessageBeta.initialize();
		tMessageBeta.setSaveData(localdata.messageWindow);
		{	String filename = localdata.script.getFaceFileName();
			if (filename != null) {
				localdata.script.setFaceFileName(null);
				tMessageBeta.setFace(filename, localdata.script.getFaceX(), localdata.script.getFaceY());
			}
		}
		{	String filename = localdata.script.getBGM();
			// A null or empty saved BGM stops the BGM track, so music from before the load does
			// not keep playing.
			if( filename != null && !filename.equals("") ) {
                tmediaplayer.play2(TMediaPlayer.TrackBGM, filename, true, localdata.script.getBGMCount() );
            } else {
                tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            }
		}
		// Six SE entries are restored here, tracks 1 to 6, each only when its stored count is 0.
		for (int i = 0; i < 6; ++i) {
			String filename = localdata.script.getSE(i);
			int count = localdata.script.getSECount(i);
			if (filename != null
					&& filename.length() > 0
					&& count == 0) {
				tmediaplayer.play(i + 1, filename, false, count);
			}
		}

        tCanvasDelta.clearLayers();
		// Each layerOrder entry must contain exactly one colon, and every comma-separated name
		// after it gets the entry's index as its order. Entry 2 reading "x:bg,chara" calls
		// setLayerOrder("bg", 2) and setLayerOrder("chara", 2). The part before the colon is not
		// used.
		for (int i = 0; i < localdata.layerOrder.size(); ++i) {
			String[] lo = localdata.layerOrder.get(i).split(":");
			if (lo.length == 2) {
				String[] lon = lo[1].split(",");
				for (int j = 0; j < lon.length; ++j) {
                    tCanvasDelta.setLayerOrder(lon[j], i);
				}
			}
		}
		// Rebuilds each saved layer from its parameter string; a layer whose parameters setParam
		// rejects is left out of layerMap.
		for (String key : localdata.layerMap.keySet()) {
	    	String value = localdata.layerMap.get(key);
  			TImageDelta image = new TImageDelta(this, key);
  			if (image.setParam(value)) {
                tCanvasDelta.layerMap.put(key, image);
	  		}
  		}

        tCanvasDelta.setWipe("fade", 500);
        tCanvasDelta.invalidate();
		// Sets the script's mesWait flag to match a message window that was saved while waiting.
		if (tMessageBeta.isWait()) tScript.mesWait = true;
		phase = TStatus.PScriptTick;
		setGameMenuEnabled(true);
		// Input is cleared so that no key pressed before the load reaches the first script tick.
		tKey.clear();
		tKey.clearKeyCode();
	}

	/**
	 * Reloads only the script from getName and its counter, leaving display, audio and layers as
	 * they are; loadStartScript instead reads getName2 and restores everything.
	 */
	private void loadScript() {
		if (!tScript.loadScript(localdata.script.getStatus().getName())) {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
            return;
		}
		tScript.setScriptCounter(localdata.script.getStatus().getCounter());
		phase = TStatus.PScriptTick;
		tKey.clear();
		tKey.clearKeyCode();
	}
	
	/**
	 * Starts a replay: it loads memoryScriptFile, jumps to memoryLabelName when one is set, and
	 * sets memorymodeFlag, which stays on until cleanScript2 or setMemorymodeFlag clears it.
	 */
	private void memoryStartScript() {
		if (!tScript.loadScript(memoryScriptFile)) {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
            return;
		}
		if (memoryLabelName != null) {
			tScript.gotoLabelorFile(memoryLabelName);
		}
		phase = TStatus.PScriptTick;
		memorymodeFlag = true;
		setGameMenuEnabled(true);
		tKey.clear();
		tKey.clearKeyCode();
	}
	
	private void startScript() {
		setGameMenuEnabled(true);
		phase = TStatus.PScriptTick;
	}
	
	/**
	 * While tHttp.tick returns true, stepMainLoop never reaches this. Once it does, an error
	 * status of 0 returns to phaseStack so the loader runs again. Any other status shows a dialog
	 * and sets PWaitedToDialog, which tick ignores, so the game idles until OK or cancel cleans up
	 * and goes to the title.
	 */
	private void waitedReadScript() {
		int status = tHttp.getErrorStatus();
		if (status == 0) {
			phase = phaseStack;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("タイトル画面に戻ります");
			builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cleanScript();
					phase = TStatus.PTitleStart;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cleanScript();
					phase = TStatus.PTitleStart;
				}
				
			});
			builder.setCancelable(true);
			builder.create().show();
			phase = TStatus.PWaitedToDialog;
		}
	}
	
	private boolean memoryStartScript(String scriptname) {
		setGameMenuEnabled(true);
		return true;
	}

	private void tickScript(TKey tkey) {
		// The script does not advance while the game menu is busy or the config or save/load
		// screen is visible.
		if (tGameMenuBeta != null && (tGameMenuBeta.isBusy())) return;
        if (tconfig != null && tconfig.getVisible()) return;
        if (tSaveLoad != null && tSaveLoad.getVisible()) return;
		try {
            tScript.tick(currentTime);
		} catch (ArrayIndexOutOfBoundsException e) {
			// An index error in the script stops skip and auto and shows the script name with
			// tScript.analysedScript. The phase stays PScriptTick, so the next frame ticks the
			// script again.
			setSkipFlag(false); setAutoFlag(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("ArrayIndexOutOfBoundsException\n" + localdata.script.getStatus().getName() + ":" + tScript.analysedScript);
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
		// If the script started loading another file during this tick, the phase parks until
		// waitedReadScript returns it to PScriptTick.
		if (tScript.isLoading()) {
            phaseStack = phase;
            phase = TStatus.PScriptWaitedToRead;
		}
		// While skipping, the next loop step runs at once instead of after 10 ms.
		if (isSkip()) nowait = true;
	}
	
	public void setInitScriptTick() {
		phase = TStatus.PScriptTick;
	}

	/**
	 * The wait ends when effects are off, when skipping, when the timer has passed, or on the
	 * center key; the key code is cleared so it does not also advance the next message.
	 */
	private void tickWait(TKey tkey) {
		if (globaldata.environment.getEffectMode() == false || isSkip() || tScript.scriptWaitTimer <= System.currentTimeMillis() || tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			setInitScriptTick();
			tkey.clearKeyCode();
		}
	}

	/**
	 * Like tickWait but ignores the effect setting and skip, so only the timer or the center key
	 * ends it.
	 */
	private void tickWait2(TKey tkey) {
		if (tScript.scriptWaitTimer <= System.currentTimeMillis() || tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			setInitScriptTick();
			tkey.clearKeyCode();
		}
	}

	public void startKeyWait() {
		autoTimer = System.currentTimeMillis();
		phase = TStatus.PKeyWaitTick;
	}

	/**
	 * Auto advance fires autoSpeed*20 ms after startKeyWait; speed 50 waits 1000 ms. Without the
	 * debug overlay it also waits for any voice to finish. The center key or skip advances at once
	 * and stops the voice.
	 */
	private void tickKeyWait(TKey tkey) {
		if (isAuto()) {
			if (tDebug != null) {
				if (autoTimer + globaldata.environment.getAutoSpeed() * 20 < System.currentTimeMillis()) {
					localdata.script.setVoice(null);
					setInitScriptTick();
				}
			} else {
				if (autoTimer + globaldata.environment.getAutoSpeed() * 20 < System.currentTimeMillis()
						&& !tmediaplayer.isPlayingVoice()) {
					localdata.script.setVoice(null);
					setInitScriptTick();
				}
			}
		}
		if (
				tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
				|| isSkip()
		) {
			if (tmediaplayer.isPlayingVoice()) tmediaplayer.stopVoice(false);
			localdata.script.setVoice(null);
			setInitScriptTick();
			tKey.clear();
			tKey.clearKeyCode();
		}
	}
	
	public void startSEWait() {
		phase = TStatus.PSEWaitTick;
		tKey.clearKeyCode();
	}
	
	/**
	 * The SE wait ends when playback stops, or on center or skip, which stop the SE first; the key
	 * is not cleared here.
	 */
	private void tickSEWait(TKey tkey) {
		if (!tmediaplayer.isPlayingSE()) {
			setInitScriptTick();
		} else if (
				tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
				|| isSkip()
		) {
			if (tmediaplayer.isPlayingSE()) tmediaplayer.stopSE(false);
			setInitScriptTick();
		}
	}

	public void startVoiceWait() {
		phase = TStatus.PVoiceWaitTick;
		tKey.clearKeyCode();
	}
	
	private void tickVoiceWait(TKey tkey) {
		if (!tmediaplayer.isPlayingVoice()) {
			setInitScriptTick();
		} else if (
				tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
				|| isSkip()
		) {
			if (tmediaplayer.isPlayingVoice()) tmediaplayer.stopVoice(false);
			setInitScriptTick();
		}
	}
	
	public void startBGMWait() {
		phase = TStatus.PBGMWaitTick;
		tKey.clearKeyCode();
	}
	
	/**
	 * Unlike the SE and voice waits, center or skip ends this wait without stopping the BGM.
	 */
	private void tickBGMWait(TKey tkey) {
		if (!tmediaplayer.isPlayingBGM()) {
			setInitScriptTick();
		} else if (
				tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
				|| isSkip()
		) {
			setInitScriptTick();
		}
	}

	/**
	 * Starts the first authentication request and enters phase 35, which tick routes to
	 * authenticationWait.
	 */
	public void avgAuthentication() {
		tHttps.authentication1();
		setPhase(35);
	}
	
	private void authenticationWait() {
		Avg avg = (Avg) context;
		if (avg.authentication.bought) {
			phase = 46;
		} else {
			phase = 46;
		}
	}

	private void authenticationFailWait() {
		
	}
	
	private void globalSavedataFailWait() {
		
	}

	private void loadStartScript(byte[] bytes, int length) {
		
	}
	
	/**
	 * ゲッターセッター
	 */
	public void setSkipFlag(boolean flag) {
		// Skip and auto exclude each other: turning one on clears the other, and turning one off
		// leaves the other as it is.
		skipFlag = flag;
		if (skipFlag) autoFlag = false;
	}
	public boolean getSkipFlag() {
		return skipFlag;
	}
	//判別用メソッド
	public boolean isSkip() {
		//TKeyの状態3, 9もスキップ扱い
		if (skipFlag || tKey.getStatus() == TKey.StatusLongPress || tKey.getStatus() == TKey.StatusLongPressMove) return true;
		return false;
	}
	
	public void setAutoFlag(boolean flag) {
		autoFlag = flag;
		this.autoFlag = flag;
		if (autoFlag) skipFlag = false;
	}
	public boolean getAutoFlag() {
		return autoFlag;
	}
	/**
	 * Unlike isSkip, this looks only at the flag and ignores the touch state.
	 */
	public boolean isAuto() {
		if (autoFlag) return true;
		return false;
	}

	public boolean isSelectFlag() {
		return useSelectFlag;
	} 
	public boolean isMemorymodeFlag() {
		return memorymodeFlag;
	}
	public void setMemorymodeFlag(boolean flag) {
		memorymodeFlag = flag;
	}
	public void setGameMenuEnabled(boolean flag) {
		gamemenuEnabled = flag;
	}
	public boolean isGameMenuEnabled() {
		return gamemenuEnabled;
	}
	public void setSaveDisabled(boolean flag) {
		saveDisabled = flag;
	}
	public boolean getSaveDisabled() {
		return saveDisabled;
	}
	public void setMesOffFlag(boolean flag) {
		mesOffFlag = flag;
		// Icons change only in phases 40 to 65. Hiding the window sets icon 0; showing it restores
		// 1 for skip or 2 for auto, and otherwise leaves the icon unchanged.
		if (phase >= 40 && phase <= 65) { //アイコン表示の切り替え
			if (!flag) {
				if (getSkipFlag()) {
                    tCanvasDelta.setIconMode(1);
				} else if (getAutoFlag()) {
                    tCanvasDelta.setIconMode(2);
				}
			} else {
                tCanvasDelta.setIconMode(0);
			}
		}
	}
	public boolean isMesOffFlag() {
		return mesOffFlag;
	}
	//TKey用メソッド
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//キーリピートはBACK/MENU以外を消費する
		if (event.getRepeatCount() > 0) {
			return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU;
		}
		// BACK closes the first visible layer in the order debug, log, config, save/load, movie,
		// and sets backKeyFlag so that onKeyUp does nothing more. With nothing to close, it clears
		// the flag and returns false without calling super, leaving the rest to onKeyUp.
		backKeyFlag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backKeyFlag = true;
			if (tDebug != null && tDebug.getVisibility()) {
				tDebug.back();
				return false;
			}
            if (tlog != null && tlog.getVisible()) {
				tlog.hide();
				return false;
			}
			if (tconfig != null && tconfig.getVisible()) {
				tconfig.hide();
				return false;
			}
			if (tSaveLoad != null && tSaveLoad.getVisible()) {
				tSaveLoad.hide();
				return false;
			}
			if (tmovie != null && tmovie.isPlaying()) {
				tmovie.stop();
				return false;
			}
			backKeyFlag = false;
			break;
		case KeyEvent.KEYCODE_MENU:
			// MENU toggles the game menu the same way the two-finger gesture does.
			if (keyCode == KeyEvent.KEYCODE_MENU && tGameMenuBeta != null) {
				if (tGameMenuBeta.canShow()) {
					tGameMenuBeta.show();
				} else if (tGameMenuBeta.isShow()) {
					tGameMenuBeta.hide();
				}
			}
			return false;
		default: return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (backKeyFlag != true) {
					// A BACK held 500 ms or more is ignored. A short press hides the game menu,
					// passes BACK to tKey on the title, or otherwise asks whether to quit, where
					// yes goes through avgFinish.
					if (event.getEventTime() - event.getDownTime() >= 500) return false;
					if (tGameMenuBeta != null && tGameMenuBeta.isShow()) {
						tGameMenuBeta.hide();
						hideNavigationBar();
						return false;
					}
					if (phase == TStatus.PTitleTick) {
						tKey.setKeyCode(KeyEvent.KEYCODE_BACK);
						return false;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("ゲームを終了しますか");
					builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							avgFinish();
						}
					});
					builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					
					builder.setCancelable(true);
					builder.create().show();
					return false;
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				return false;
			default: break;
			}
		return super.onKeyUp(keyCode, event);
	}

    //TKey用メソッド
    public boolean onTouchEvent(MotionEvent event) {
		// A touch while the game menu is shown closes it and is consumed, and touches are
		// swallowed while it is busy, so neither case reaches tKey.
		if (tGameMenuBeta != null) {
			if (tGameMenuBeta.isShow()) {
				tGameMenuBeta.hide();
				return true;
			} else if (tGameMenuBeta.isBusy()) {
				return true;
			}
		}
		// A pointer lifting while exactly two are down starts the menu gesture; the event still
		// goes on to both detectors.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
	    	if (event.getPointerCount() == 2) {
	    		mtmenu.openMultiTouchMenu();
	    	}
    	}
		gestureDetector.onTouchEvent(event);
		tKey.onTouchEvent(event);
		return true;
    }

	class ClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Button button = (Button) v;
			// Integer division by 64 maps the button's top to a row. A top of 0 to 63 gives row 0
			// and quits; 64 or more gives another row and does nothing.
			switch (button.getTop() / 64) {
			case 0: avgFinish(); break;
			default: break;
			}
		}
	}
	
	/**
	 * Returns whether the package manager knows the package, treating NameNotFoundException as
	 * false.
	 */
	private boolean isInstallPackage(String pkg) {
        boolean rc = false;
        try {
            getPackageManager().getApplicationInfo(pkg, 0);
            rc = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return rc;
    }
	
	private void readSetting() {
        // No XML tag sets serverCgi, so it keeps this value unless the debug URL in initialize
        // replaces it.
        settings.serverCgi = "get.php";

		XmlResourceParser parser = getResources().getXml(R.xml.xml_setting);
		try {
			int eventType = parser.getEventType();
			// Walks every event and reads the text of matching start tags with nextText. A boolean
			// is true only for the exact text true. An IO or parser error ends the walk silently
			// with earlier values kept, while unparsable numeric text throws NumberFormatException
			// out of this method.
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("ServerURL")) { 
						this.settings.serverURL = parser.nextText();
					} else if (parser.getName().equals("HelpURL")) {
						this.settings.helpURL = parser.nextText();
                    } else if (parser.getName().equals("CanvasWidth")) {
						tScreenStatus.canvasWidth = Integer.parseInt(parser.nextText());
					} else if (parser.getName().equals("CanvasHeight")) {
						tScreenStatus.canvasHeight = Integer.parseInt(parser.nextText());
					} else if (parser.getName().equals("CanvasScale")) {
						tScreenStatus.canvasScale = Float.parseFloat(parser.nextText());
					} else if (parser.getName().equals("StoragePath")) {
						this.settings.storagePath = parser.nextText();
					} else if (parser.getName().equals("SavePath")) {
						this.settings.savePath = parser.nextText();
					} else if (parser.getName().equals("StartupScript")) { 
						this.settings.startupScript = parser.nextText();
                    } else if (parser.getName().equals("StartupScript_sub1")) {
                        this.settings.startupScript01 = parser.nextText();
                    } else if (parser.getName().equals("StartupScript_sub2")) {
                        this.settings.startupScript02 = parser.nextText();
                    } else if (parser.getName().equals("StartupScript_sub3")) {
                        this.settings.startupScript03 = parser.nextText();
                    } else if (parser.getName().equals("StartupScript_sub4")) {
                        this.settings.startupScript04 = parser.nextText();
                    } else if (parser.getName().equals("AdultMode")) {
						this.settings.adultMode = parser.nextText().equals("true");
                    } else if (parser.getName().equals("VoiceUse")) {
						this.settings.voiceUse = parser.nextText().equals("true");
                    } else if (parser.getName().equals("OhterMenuUse")) {
						this.settings.otherMenuUse = parser.nextText().equals("true");
                    } else if (parser.getName().equals("OhterMenuFlagNot")) {
						this.settings.otherMenuFlagNot = parser.nextText().equals("true");
                    } else if (parser.getName().equals("OhterMenuFlagNum")) {
						this.settings.otherMenuFlagNum = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TitleBgFlagNum")) {
                        this.settings.TitleBgFlagNum = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TitleBgFlagNumUse")) {
                        this.settings.TitleBgFlagNumUse = parser.nextText().equals("true");
                    } else if (parser.getName().equals("TitleBgmFlagNum")) {
                        this.settings.TitleBgmFlagNum = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TitleBgmFlagNumUse")) {
                        this.settings.TitleBgmFlagNumUse = parser.nextText().equals("true");
                    } else if (parser.getName().equals("TitleSeFlagNum")) {
                        this.settings.TitleSeFlagNum = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TitleSeFlagNumUse")) {
                        this.settings.TitleSeFlagNumUse = parser.nextText().equals("true");
					} else if (parser.getName().equals("SaveTitleEnabled")) {
						this.settings.saveTitleEnabled = parser.nextText().equals("true");
                    } else if (parser.getName().equals("SelectFlagSize")) {
                        this.settings.selectFlagSize = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("AlbumFlagSize")) {
                        this.settings.albumFlagSize = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("MemoryFlagSize")) {
                        this.settings.memoryFlagSize = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TrialLogoX")) {
                        this.settings.trialLogoX = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TrialLogoY")) {
                        this.settings.trialLogoY = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equals("TMovie2Use")) {
                        this.settings.TMovie2Use = parser.nextText().equals("true");
                    } else if (parser.getName().equals("NewMenuHeight")) {
                        this.settings.newMenuHeight = Float.parseFloat(parser.nextText());
				    } else if (parser.getName().equals("TrialDisabled")) {
                        this.settings.trialDisabled = parser.nextText().equals("true");
				    } else if (parser.getName().equals("StoreType")) {
                        this.settings.storeType = Integer.parseInt(parser.nextText());
                    }
				}
				eventType = parser.next();
			}
		} catch (IOException e) {

		} catch (XmlPullParserException e) {

		}
		parser.close();
	}
	
	/**
	 * Sets notSaveFinish, then asks whether to delete all save data. Execute removes the save
	 * directory and then quits; cancel or back quits without deleting. Every path ends in
	 * avgFinish, so the game never continues after the global data failed to load.
	 */
	private void delGlobalData() {
		notSaveFinish = true; //ロード失敗時の処理
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("システムセーブデータの読み込みに失敗しました\n全セーブデータの削除を行います");
		builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					tStorageBeta.rmSaveDir();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("削除しました\n\nアプリを終了します");
					builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							avgFinish();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					    public void onCancel(DialogInterface dialog) {
							avgFinish();
					    }
					});
					builder.setCancelable(true);
					builder.create().show();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
				builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						avgFinish();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    public void onCancel(DialogInterface dialog) {
						avgFinish();
				    }
				});
				builder.setCancelable(true);
				builder.create().show();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
				builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						avgFinish();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    public void onCancel(DialogInterface dialog) {
						avgFinish();
				    }
				});
				builder.setCancelable(true);
				builder.create().show();
		    }
		});
        builder.setCancelable(true);
        builder.create().show();
	}
	
	/**
	 * Moves to the wait phase before showing the dialog, so the next frame does not open it again.
	 */
	private void globalSavedataFail() {
		phase = TStatus.PGlobalSavedataFailWait; //フェーズ変更
        delGlobalData();
	}
	
	/**
	 * Applies sticky immersive hiding on API 19 and later when the setting allows it; otherwise
	 * the bar is left as it is.
	 */
	public void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && settings.navigationBarHide) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Clears the hiding flags only where hideNavigationBar would have set them.
     */
    public void showNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && settings.navigationBarHide) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Shows a dialog that cannot be cancelled with BACK; both buttons only close it, so it serves
     * purely as a notice.
     */
    public void showDialog(String title, String message, String ok, String cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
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

	/**
	 * finishFlag makes onDestroy call System.exit once the normal cleanup is done.
	 */
	public void avgFinish() {
		finishFlag = true;
		finish();
	}

	/**
	 * On first run, copies font.ttf out of the asset font.zip into the files directory, then loads
	 * it from there on every start. A failed copy deletes the partial file, and with no file the
	 * TCanvas default family and style are used.
	 */
	private void loadFont() {
        String filesDir = getFilesDir().toString()+"/";
        String filesFont = "font.ttf";
        boolean found = false;
        if (!new File(filesDir+filesFont).exists()) {
            try (ZipInputStream zipInputStream = new ZipInputStream(getResources().getAssets().open("font.zip", AssetManager.ACCESS_STREAMING))) {
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (zipEntry.getName().equals("font.ttf")) {
                        found = true;
                        BufferedOutputStream bos = null;
                        try {
                            bos = new BufferedOutputStream(new FileOutputStream(filesDir + filesFont));
                            byte[] buf = new byte[1024];
                            for (int len; (len = zipInputStream.read(buf)) != -1; ) bos.write(buf, 0, len);
                        } catch (IOException e) {
                            new File(filesDir + filesFont).delete();	// no broken font is kept
                        } finally {
                            if (bos != null) bos.close();
                        }
                    }
                    zipInputStream.closeEntry();
                    // Stops reading the archive once the font entry has been handled; any earlier
                    // entries are skipped one by one.
                    if (found) break;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                new File(filesDir + filesFont).delete();	// a failed close may leave it short
            }
        }
        if (new File(filesDir+filesFont).exists()) {
            typeface = Typeface.createFromFile(filesDir + filesFont);
        } else {
            typeface = Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle());
        }
    }

	/**
	 * Keeps the bought flag in the Authentication preferences. initialize calls load, which yields
	 * false when nothing is stored.
	 */
	class Authentication {
		boolean bought;
		static final String PreferencesName = "Authentication";
		static final String KeyBought = "Bought";
		Authentication() {
			super();
			bought = false;
		}
		/**
		 * commit writes synchronously, so the value is stored before save returns.
		 */
		void save() {
			SharedPreferences prefs = Avg.this.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KeyBought, bought);
			editor.commit();
		}
		void load() {
			SharedPreferences prefs = Avg.this.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
			bought = prefs.getBoolean(KeyBought, false);
		}
	}
	
	/**
	 * Decides whether the navigation bar is hidden. load measures the device first, and a stored
	 * choice always wins over the measured default.
	 */
	class NavigationBar {
		boolean hide;
        static final String PreferencesName = "NavigationBar";
        static final String KeyNavigationBarHide = "NavigationBarHide";
        boolean tablet, wide;
        NavigationBar() {
            super();
            hide = true;
            tablet = false;
            wide = false;
        }
		void save() {
			SharedPreferences prefs = Avg.this.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KeyNavigationBarHide, hide);
			editor.commit();
		}
        boolean initial() {
            return !tablet && !wide;
        }
		void load() {
            // smallestScreenWidthDp exists from API 13, hence the version check before asking
            // TCanvas whether this is a tablet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) tablet = TCanvas.isTablet(Avg.this.getResources().getConfiguration().smallestScreenWidthDp);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                Point p = new Point(0, 0);
                display.getRealSize(p);
                // Wide means an aspect ratio of 2.0 or more from the real display size: 2160x1080
                // gives 2.0 and counts, while 1920x1080 gives about 1.78 and does not. A zero
                // width leaves wide false.
                if (p.x != 0) wide = ((float) p.x / (float) p.y) >= 2.0f;
            }
            SharedPreferences prefs = Avg.this.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
			// With nothing stored, the bar is hidden only on screens that are neither tablets nor
			// wide.
			hide = prefs.getBoolean(KeyNavigationBarHide, initial());
		}
	}

    /**
     * Returns the string resource id of the information dialog message, not the text itself.
     */
    public int getInfomationMessage() {
        return R.string.infomation_dialog_message;
    }
}
