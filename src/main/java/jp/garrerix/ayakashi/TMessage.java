/*
 * Runs a game's message window. The script side calls startMessage to begin a page. It then calls
 * tickMessage each frame to reveal text at the configured speed, and tickMessageWait while the
 * finished page waits for a key, auto-advance or skip. The inner Message class composes frame,
 * face, text, name and a key-wait cursor into one off-screen bitmap shown by an ImageView, and
 * renderMessageView copies that view's drawing cache onto a caller's canvas. Layout comes from
 * per-frame-type tables selected in setMode. Drawing shares the pen position fx/fy, the
 * drawn-character count fcnt and the messagefinish flag, which gates the cursor.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class TMessage {
	
	/**
	 * When false, tickMessageWait advances on its first call without waiting for a key.
	 */
	private boolean messageWait;
	/**
	 * Frames left before the next character step: 2 minus the message speed, so speed 0 steps
	 * every 2 frames, speed 1 every frame, and speed 2 every frame with the page drawn at once.
	 */
	private int messageWaitCounter;
	/**
	 * Suppresses the voice stop on the next advance only; tickMessageWait resets it to false after
	 * each advance.
	 */
	public boolean noCut;	//wでのボイスカット回避用

	private TScreenStatus tScreenStatus;
	public Message meswin;
	
	private Context context;
	private Avg activity;
	private GlobalData globaldata;
	/**
	 * Set when a page finishes drawing; auto-advance measures its delay from this moment.
	 */
	private long autoTimer;	//メッセージ自動的にめくりタイマー

	
	//-----コンストラクタ-----
	TMessage(Context context, TScreenStatus tScreenStatus) {
		this.context = context;
		activity = (Avg)context;
		globaldata = activity.globaldata;
		this.tScreenStatus = tScreenStatus;
		// Message is built last because its constructor sizes its buffer from the outer
		// tScreenStatus, which must already be assigned; the context must be an Avg or the cast
		// above throws.
		meswin = new Message(context);
	}
	
	//-----メッセージ制御-----
	//メッセージ描画セット
	public void startMessage(boolean messageWait) {
		// Speed 2 or skip mode shows the whole page at once and starts the auto timer immediately,
		// so tickMessage only has a finished page to handle.
		this.messageWait = messageWait;
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		//メッセージスピードが”一瞬”の場合
		if(activity.isSkip() || globaldata.environment.getMessageSpeed() == 2) {
			//１文字目を描画
			meswin.setVisible(true);
			meswin.flashChar();
			autoTimer = System.currentTimeMillis(); 
		}
	}
	/**
	 * Resets only the frame countdown; text drawn so far and the pen position are kept.
	 */
	public void restartMessage() {
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
	}
	//メッセージスクロール
	public void tickMessage(TKey tKey) {
		//キー取得またはスキップ中→一気に１ページ表示
		if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip()) {
			// The key is consumed here so the same press that completes the page is not read again
			// by tickMessageWait as an advance.
			if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				tKey.clear();
				tKey.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
		} else {
			//カウンタをデクリメントしてカウントが0になってから文章描画
			if(--messageWaitCounter <= 0) {
				int wait = meswin.tick();
				if(wait == -1) autoTimer = System.currentTimeMillis();
				messageWaitCounter = (2 - globaldata.environment.getMessageSpeed()) * (wait + 1);
			}
		}
	}
	/**
	 * Auto mode advances after (2 - autoSpeed) seconds, e.g. 2000 ms at auto speed 0 and none at
	 * speed 2; with tDebug set the voice is ignored, otherwise the advance also waits for the
	 * voice to stop.
	 */
	public void tickMessageWait(TKey tKey) {
		//自動めくり
		if (activity.isAuto()) {
			//＃自動メッセージ送り遅延とボイス再生時間の同期をとる
			if (((Avg) context).tDebug != null) {
				// テキストプレイ
				if(autoTimer + ((2 - globaldata.environment.getAutoSpeed()) * 1000) < System.currentTimeMillis())
				{
					((Avg) context).localdata.script.setVoice(null);
					// Clearing the voice and resetting the script tick before flashDelay lets the
					// script continue with its next command.
					activity.setInitScriptTick();
					((Avg) context).tScript.flashDelay();
				}
			} else if(autoTimer + ((2 - globaldata.environment.getAutoSpeed()) * 1000) < System.currentTimeMillis()
					&& !((Avg) context).tmediaplayer.isPlayingVoice()) {
				// ボイスプレイ
				((Avg) context).localdata.script.setVoice(null);
				activity.setInitScriptTick();
				((Avg) context).tScript.flashDelay();
			}
		}
		//解除
		if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() || !messageWait) {
			if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				tKey.clear();
				tKey.clearKeyCode();
			}
			//voiceが完了しているのに再度停止しようとしないようにチェックが必要
			if (!noCut && activity.tmediaplayer.isPlayingVoice()
					&& ((Avg) context).globaldata.environment.getVoiceCut()) {
				activity.tmediaplayer.stopVoice(false);
			}
			
			noCut = false;
			meswin.setKeyWait(false);
			((Avg)context).localdata.script.setVoice(null);
			activity.setInitScriptTick();
			((Avg)context).tScript.flashDelay(); // 次の命令へ
			// During skip the next command is flagged to run without its wait.
			if(((Avg)context).isSkip()){
				((Avg) context).nowait = true;
			}
		}
	}
	//メッセージウィンドウOFF
	public void startMessageWindowOff() {
		// Only hides the window; text and pen position stay so tickMessageWindowOff can show it
		// again unchanged.
		if(meswin.getVisible()) meswin.setVisible(false);
	}
	/**
	 * flashType is not read; the window is simply made visible.
	 */
	public void tickMessageWindowOff(int flashType) {
		meswin.setVisible(true);
	}
	public void renderMessageView(Canvas canvas) {
		if (meswin.getVisible()) {
			// Turning the drawing cache off and on again discards the old cache, so
			// getDrawingCache rebuilds it from the current imageBase.
			meswin.imageView.setDrawingCacheEnabled(false);
			meswin.imageView.setDrawingCacheEnabled(true);
			Bitmap cache = meswin.imageView.getDrawingCache();
			if (cache != null) {
				// Copies the surface region given by tScreenStatus left/top/width/height and
				// stretches it over the whole target canvas; when no cache is available the frame
				// is skipped.
				canvas.drawBitmap(
						cache,
						new Rect(((Avg)context).tScreenStatus.left,
							((Avg)context).tScreenStatus.top,
							((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth,
							((Avg)context).tScreenStatus.top
									+ ((Avg)context).tScreenStatus.surfaceHeight),
						new Rect(0, 0, canvas.getWidth(), canvas
								.getHeight()), null);
			}
		}
	}

	
	
	
	
	//--------------------メッセージ関連--------------------
	
	//-----メッセージウィンドウ-----
	class Message {
		/**
		 * Mode values stored by setMode and passed to the script as its message mode.
		 */
		public static final int ModeWindow = 0;
		public static final int ModeNovel = 1;
		
		private final int START = 0;
		private final int RESTART = 1;
		
		/**
		 * The same activity as the outer context, already cast for direct access.
		 */
		private Avg avg;
		
		//メッセージウィンドウ座標
		class WinPos {
			TPoint message;	//メッセージ表示座標
			TPoint namewin;	//名前ウィンドウ座標
			TPoint namestr; //名前文字座標
			int nameCenter;	//名前を真ん中よせするか(0=しない 1=する)
			TPoint wait;	//フレーム右下からの待ちカーソルの相対座標
			
			//コンストラクタ
			WinPos(int msgX, int msgY, int namewinX,int namewinY, int namestrX,int namestrY, int nameCenter, int waitX, int waitY) {
				message = new TPoint(msgX, msgY);
				namewin = new TPoint(namewinX, namewinY);
				namestr = new TPoint(namestrX, namestrY);
				this.nameCenter = nameCenter;
				wait = new TPoint(waitX, waitY);
			}
		}
		/**
		 * Window-mode layouts keyed by the script's frame type; setMode reads the entry for the
		 * current type.
		 */
		private Map<Integer, WinPos> winPos = new HashMap<Integer, WinPos>();
		
		//メッセージノベル座標
		class NovelPos {
			TPoint novel;	//メッセージ表示座標
			TPoint wait;
			/**
			 * Cursor placement in novel mode as used by render: 0 puts it after the last drawn
			 * character, 1 at the frame's bottom-right corner, 2 draws no cursor.
			 */
			int mode;	//改ページ待ち選択
			
			//コンストラクタ
			NovelPos(int msgX, int msgY, int mode, int waitX, int waitY) {
				novel = new TPoint(msgX, msgY);
				wait = new TPoint(waitX, waitY);
				this.mode = mode;
			}
		}
		private Map<Integer, NovelPos> novelPos = new HashMap<Integer, NovelPos>();
		
		//基本デザインイメージ
		public Bitmap faceimage;	//顔画像
		private Bitmap frameimage;
		private Bitmap nameframeimage;
		
		/**
		 * Text layer sized to the frame; characters are drawn in frame-relative coordinates and
		 * the layer is composited at windowx/windowy.
		 */
		private Bitmap stringimage; //文字描画用Bitmap
		private Canvas stringcanvas;

		private Bitmap nameimage; // 名前描画用Bitmap
		private Canvas namecanvas;
		private Bitmap exstringimage; // 外字用
		
		private Bitmap keywaitimage;
		
		// 画面描画命令をこのImageViewに
		private ImageView imageView;
		// バッファ画面
		private Bitmap imageBase;
		/**
		 * Everything visible is composed here each render call; the ImageView shows imageBase.
		 */
		private Canvas canvasBase;

		/**
		 * Starts at -1 so the first setMode call always takes the mode-change path and loads a
		 * layout.
		 */
		private int mode;	//表示モード
		private int frameType;	//フレーム種別
		
		//座標(メッセージ、名前, 待ち矢印)
		public int faceDefaultX, faceDefaultY;
		private int messagex, messagey;
		private int windowx, windowy;
		private int windowwidth;	//ウィンドウ横幅
		private int windowheight;	//ウィンドウ縦幅
		private int namewidth;		//ネーム横幅
		private int lastWidth;
		private int messagewidth;
		private int nameOffsetX, nameOffsetY;
		private int nameStringOffsetX, nameStringOffsetY;
		private int nameCenter;
		private int maxNameWidth;
		private int waitx, waity;		//待ち矢印の位置
		/**
		 * Number of horizontal animation frames in keywaitimage; the cursor frame is (elapsed ms /
		 * waitInterval) modulo this count.
		 */
		private int waitImgClip;// 待ち画像の枚数
		private int waitInterval;// 待ち画像切り替わるインターバル
		private int lastNameWidth;
		private int exOffsetY, xMessageShadowColor, xMessageColor;
		private int xNameShadowColor;
		private int xNameColor;
		private TString string;		//描画状態
		/**
		 * Pen position in the text layer; lastfx/lastfy hold the pen after the last drawn
		 * character for the novel-mode cursor.
		 */
		private int fx, fy;			//描画座標
		private int lastfx, lastfy;			//描画座標
		private int messageLength;
		private int novelMessageLength;
		private int winMessageLength;
		int strokeColor;
		
		private int winMessagex;
		private int winMessagey;
		private int novelMessagex;
		private int novelMessagey;
		private int novelWaitMode; // ノベルモードでも待ち矢印が出る
		private int winLineCount;

		private int fontSizeDefault = 24;
		private int nameFontSize = 24;

		private int fontPitchX = 24,  fontPitchY = 26;
		private int WinPitchX = 24,   WinPitchY = 26;
		private int NovelPitchX = 24, NovelPitchY = 26;
		/**
		 * The Ad values are pitch minus font size, e.g. 26 - 24 = 2 extra pixels between lines;
		 * the constructor recomputes them from the pitch fields.
		 */
		private int fontPitchXAd = 0,  fontPitchYAd = 2;
		private int WinPitchXAd = 0,   WinPitchYAd = 2;
		private int NovelPitchXAd = 0, NovelPitchYAd = 2;
		private int fontSize = 24; // 文字サイズ
		
		private boolean addClear;
		private Paint textPaint; // 文字描画用Paint
		private Paint textPaint2;
		private Paint textPaint3;
		private Paint.FontMetrics fontMetrics; // 縦センタリングのために使用
		
		private long keyTime; // キー待ち時間計測用		
		private boolean keywait;
		private boolean keywaitEx;
		private boolean messagefinish; // 改ページ可能一致フラグ
		private boolean visible;
		
		/**
		 * Characters drawn so far on this page; reputChar uses it, and flashChar sets it to
		 * Integer.MAX_VALUE.
		 */
		private int fcnt; // 新規メッセージで文字描画を高速で行った場合用カウンタ
		/**
		 * Character count that the next tick redraws at once after addString; 0 means no replay.
		 */
		private int renderpoint; // 新規メッセージで追加文字の描画を行う場合用描画ポイント

		//-----コンストラクタ-----
		public Message(Context context) {
			// Font sizes are set before setMode, which reads them and allocates the text layers;
			// the ImageView is created after setMode, which is why setMode checks imageView for
			// null.
			avg = (Avg)context;

			// ====== レイヤ ======= //
			// リロード
			fontSize = fontSizeDefault;
			avg.localdata.script.setFontSizeDefault(fontSizeDefault);
			WinPitchXAd   = WinPitchX   - fontSizeDefault;
			WinPitchYAd   = WinPitchY   - fontSizeDefault;
			NovelPitchXAd = NovelPitchX - fontSizeDefault;
			NovelPitchYAd = NovelPitchY - fontSizeDefault;
			avg.localdata.script.setFontSize(fontSize);
			// ====== ======== ======= //

			//初期化
			mode = -1;
			frameType = 0;
			//モード初期化
			setMode(ModeWindow);

			// ===== layer初期化 ===== //
			imageView = new ImageView(avg);
			//ImageViewをWindowに乗せる。(FrameLayoutにImageViewを追加)
			avg.addContentView(imageView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			// バッファ画像
			imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(imageBase);
			// 画像設置
			imageView.setImageBitmap(imageBase);
			// ===== layer ===== //

			//初期ペイントパラメータ設定
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(fontSize);
			textPaint.setColor(Color.WHITE);
			textPaint.setTypeface(avg.typeface);
			//文字の縁取り
			//描画時のPaintの取得
			textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG) ;
			//テキストサイズ
			textPaint2.setTextSize(fontSize);
			//色
			textPaint2.setColor(xMessageShadowColor);
			//アンチエイリアス（文字の輪郭をスムーズにする）
			textPaint2.setAntiAlias(true) ;
			//枠の太さ
			textPaint2.setStrokeWidth(2);
			textPaint2.setAlpha(160);
			textPaint2.setTypeface(avg.typeface);
			//分け方（枠のみ）
			textPaint2.setStyle(Paint.Style.STROKE) ;
			textPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint3.setTextSize(fontSize);
			textPaint3.setColor(xNameShadowColor);
			textPaint3.setAntiAlias(true) ;
			textPaint3.setStrokeWidth(1.5f);
			textPaint3.setAlpha(128);
			textPaint3.setTypeface(avg.typeface);
			textPaint3.setStyle(Paint.Style.FILL_AND_STROKE) ;

			// The font metrics' top value moves the drawing baseline so the given y is the top of
			// the character cell.
			fontMetrics = textPaint.getFontMetrics();

			keywaitimage = avg.tStorageBeta.loadImage("keywait");
			
			// 自分が直接画面描画するわけではないのでfalseで初期化
			visible = false;
			// The window starts hidden; setString or setVisible shows it.
			imageView.setVisibility(View.INVISIBLE);
			namewidth = 0;
		}

		/**
		 * Only a change from shown to hidden invalidates tCanvasDelta; the ImageView visibility is
		 * updated on every call.
		 */
		public void setVisible(boolean visible) {
			if (this.visible != visible) {
				if (!visible) {
					((Avg)context).tCanvasDelta.invalidate();
				}
			}
			this.visible = visible;
			imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * The flag is set before rendering, so the view shows the current content when it becomes
		 * visible.
		 */
		public void fadeVisible(boolean visible) {
			// Unlike setVisible, nothing happens when the flag is unchanged.
			if (this.visible != visible) {
				this.visible = visible;
				render();
				((Avg)context).tCanvasDelta.invalidate();
				imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}
		
		// 可視
		public boolean getVisible(){
			return visible;
		}

		//-----メッセージ表示設定-----
		//メッセージモード(0=ウィンドウ 1=ノベル)設定
		public void setMode(int mode){
			// Both flags are cleared on every call; the reload below is skipped only when the mode
			// and the script's frame type are both unchanged.
			messagefinish = false;
			addClear = false;
			if (this.mode != mode) {
				this.mode = mode;
				((Avg)context).localdata.script.setMessageMode(mode);
			}
			else {
				if (frameType == ((Avg)context).localdata.script.getFrameType()) {
					return;
				}
			}
			frameType = ((Avg)context).localdata.script.getFrameType();
			// フレームが変わった可能性が有るのでImageViewのαをリセット
			if (imageView != null) {
				// A new frame starts fully opaque even if setAlpha faded the previous one.
				imageView.setAlpha(255);
			}

			// Each layout reload returns to the default font size.
			fontSize = fontSizeDefault;
			int type = ((Avg)context).localdata.script.getFrameType();
			if (mode == ModeWindow) {
				WinPos tempPos = winPos.get(type);
				winMessagex = tempPos.message.x;
				winMessagey = tempPos.message.y;
				nameOffsetX = tempPos.namewin.x;
				nameOffsetY = tempPos.namewin.y;
				nameStringOffsetX = tempPos.namestr.x;
				nameStringOffsetY = tempPos.namestr.y;
				nameCenter = tempPos.nameCenter;
				waitx = tempPos.wait.x;
				waity = tempPos.wait.y;
				messagex = winMessagex;
				messagey = winMessagey;
				messageLength = winMessageLength;
				fx = messagex;
				fy = messagey;
				
				//デザインイメージ読み込み
				String[] baseFrame = ((Avg)context).localdata.script.getFrameImage();
				// Previous frame bitmaps are recycled before loading so two sets are never held at
				// once.
				if (frameimage != null) frameimage.recycle();
				if (nameframeimage != null) nameframeimage.recycle();
				frameimage = avg.tStorageBeta.loadImage(baseFrame[0]);
				nameframeimage = avg.tStorageBeta.loadImage(baseFrame[1]);
				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				// The frame is centred horizontally and sits on the bottom edge, e.g. an 800x480
				// canvas and a 760x160 frame give windowx 20 and windowy 320.
				windowx = (tScreenStatus.canvasWidth - windowwidth) / 2;
				windowy = tScreenStatus.canvasHeight - windowheight;
				fontPitchX = WinPitchX;
				fontPitchY = WinPitchY;
				fontPitchXAd = WinPitchXAd;
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;

				//２枚目メッセージレイヤー設定
				if (stringimage != null) { stringimage.recycle(); stringimage = null; }
				try {
					// If ARGB_8888 runs out of memory, ARGB_4444 is tried, at half the bytes per
					// pixel.
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_4444);
				}
				stringimage.eraseColor(0x00000000);
				stringcanvas = new Canvas(stringimage);
				if (nameimage != null) { nameimage.recycle(); nameimage = null; }
				// Name layer height is 1.5 times the name font size, e.g. 24 gives 36 pixels.
				nameimage = Bitmap.createBitmap(windowwidth, (nameFontSize * 3 / 2), Bitmap.Config.ARGB_8888);
				nameimage.eraseColor(0x00000000);
				namecanvas = new Canvas(nameimage);
			}
			else if (mode == ModeNovel) {
				NovelPos tempPos = novelPos.get(type);
				novelMessagex = tempPos.novel.x;
				novelMessagey = tempPos.novel.y;
				novelWaitMode = tempPos.mode;
				waitx = tempPos.wait.x;
				waity = tempPos.wait.y;
				messagex = novelMessagex;
				messagey = novelMessagey;
				messageLength = novelMessageLength;
				fx = messagex;
				fy = messagey;
				
				//デザインイメージ読み込み
				if (frameimage != null) { frameimage.recycle(); frameimage = null; }
				// Frame type 0 loads "mesnovel"; a positive type appends its number, e.g. type 2
				// loads "mesnovel2".
				frameimage = avg.tStorageBeta.loadImage("mesnovel"+((type>0)?type:""));
				
				if(nameframeimage!=null) nameframeimage.recycle();
				nameframeimage = null;

				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				// The novel frame is drawn from the canvas origin instead of centred at the
				// bottom.
				windowx = 0;
				windowy = 0;
				fontPitchX = NovelPitchX;
				fontPitchY = NovelPitchY;
				fontPitchXAd = NovelPitchXAd;
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;

				//２枚目メッセージレイヤー設定
				if (stringimage != null) { stringimage.recycle(); stringimage = null; }
				try {
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) { 
					System.gc();
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_4444);
				}
				stringimage.eraseColor(0x00000000);
				stringcanvas = new Canvas(stringimage);

				if (nameimage != null) { nameimage.recycle(); nameimage = null; }
				nameimage = null;
				// Novel mode has no name layer; setString only draws names in window mode.
				namecanvas = null;
			}
		}

		// モードゲット
		public int getMode(){
			return mode;
		}
		// 全描画
		public void render() {
			// Draws with no offset.
			render(0,0);
		}
		/**
		 * Clears imageBase and, when visible, draws frame, face, text layer, name frame and name,
		 * then the cursor, in that order; the offsets shift every element alike.
		 */
		public void render(int offsetX, int offsetY) {
			Canvas canvas = canvasBase;
			imageBase.eraseColor(0x00000000);

			// 可視の場合はメッセージ描画
			if (visible) {
				//ウィンドウ描画
				TF.DrawBitmap(canvas, frameimage, windowx + offsetX, windowy + offsetY);
				
				// A missing face bitmap is reloaded from the script's stored face name unless that
				// name is "clear", which restores the face after hiding recycled it.
				if (faceimage == null && !"clear".equals(((Avg)context).localdata.script.getFaceFileName())) {
					setFaceWindow(((Avg)context).localdata.script.getFaceFileName(),
							((Avg)context).localdata.script.getFaceX() + offsetX,
							((Avg)context).localdata.script.getFaceY() + offsetY);
				}
				if (faceimage != null) {
					// Face coordinates are stored unscaled and multiplied by canvasScale here.
					TF.DrawBitmap(canvas, faceimage,
							(int)(((Avg)context).localdata.script.getFaceX() * avg.tScreenStatus.canvasScale)  + offsetX,
							(int)(((Avg)context).localdata.script.getFaceY() * avg.tScreenStatus.canvasScale) + offsetY);
				}
				TF.DrawBitmap(canvas, stringimage, windowx + offsetX, windowy + offsetY);

				if (mode == ModeWindow) {
					if (namewidth > 0) {
						// ネーム
						if (nameframeimage != null) {
							int nfx = windowx + nameOffsetX + offsetX;
							// The name frame sits above the window's top edge, raised by its own
							// height and then moved by nameOffsetY.
							int nfy = windowy - nameframeimage.getHeight() + nameOffsetY + offsetY;
							TF.DrawBitmap(canvas,nameframeimage,nfx,nfy);
							if (nameCenter == 0) {
								TF.DrawBitmap(canvas, nameimage, nfx+nameStringOffsetX, nfy+nameStringOffsetY);
							} else {
								nfx = nfx + nameStringOffsetX;
								nfy = nfy + nameStringOffsetY;
								int modifyWidth = lastNameWidth;
								int modifyHeight = nameimage.getHeight();
								// Centres the name in maxNameWidth, e.g. 200 wide with a 120-wide
								// name gives modifyX 40; a 250-wide name gives 0 and is squeezed
								// into 200 because the destination width is capped.
								int modifyX = (modifyWidth > maxNameWidth) ? 0 : ((maxNameWidth - modifyWidth) / 2);
								int modifyOverlapX = modifyWidth;
								if (modifyOverlapX > maxNameWidth) {modifyOverlapX = maxNameWidth;}
								canvas.drawBitmap(nameimage,
										new Rect(0, 0, modifyWidth, modifyHeight),
										new Rect(nfx + modifyX, nfy, nfx + modifyX + modifyOverlapX, nfy + modifyHeight),
										null);
							}
						}
					}
				}

				// Novel wait mode 2 ends here, so no cursor is drawn.
				if (mode == ModeNovel && novelWaitMode == 2) { return; }

				// キー待ちカーソル
				if (messagefinish && keywait || keywaitEx) {
					int clipWidth = keywaitimage.getWidth() / waitImgClip;
					int clipHeight = keywaitimage.getHeight();
					// E.g. 1250 ms since keyTime with waitInterval 100 and 4 frames gives 12 % 4 =
					// frame 0.
					int waitPatternNo = (int) (System.currentTimeMillis() - keyTime) / waitInterval;
					waitPatternNo = waitPatternNo % waitImgClip;
					int destX = 0;
					int destY = 0;
					if (mode == ModeWindow) {
						destX += windowx + windowwidth - clipWidth - waitx;
						destY += windowy + windowheight - clipHeight - waity;
					} else if (novelWaitMode == 0) {
						// Novel mode 0 places the cursor 8 pixels right of the last character, its
						// bottom near that line's bottom.
						destX = lastfx + 8;
						destY = fontSize + lastfy - keywaitimage.getHeight() + 4;
					} else if (novelWaitMode == 1) {
						destX += windowx + windowwidth - clipWidth - waitx;
						destY = windowy + windowheight - clipHeight - waity + 10;
					}
					destX += offsetX;
					destY += offsetY;
					// During skip or auto the cursor is not drawn but redraws are still requested.
					if (avg.isSkip() || avg.isAuto()) {
						// skipping
					} else {
						canvas.drawBitmap(keywaitimage,
								new Rect(waitPatternNo * clipWidth, 0, (waitPatternNo + 1) * clipWidth, clipHeight),
								new Rect(destX, destY, destX + clipWidth, destY + clipHeight),
								null);
					}
					((Avg)context).tCanvasDelta.invalidate();
					imageView.invalidate();
				}
			}
			// 非表示でも待ち要求がある場合はカーソルを表示
			else {
				// keyWaitExが立っている場合は表示して描画
				if (keywaitEx) {
					if (imageView.getVisibility() == View.INVISIBLE) {
						imageView.setVisibility(View.VISIBLE);
					}
					int clipWidth = keywaitimage.getWidth() / waitImgClip;
					int clipHeight = keywaitimage.getHeight();
					int waitPatternNo = (int) (System.currentTimeMillis() - keyTime) / waitInterval;
					waitPatternNo = waitPatternNo % waitImgClip;
					int destX = 0;
					int destY = 0;
					destX += windowx + windowwidth - clipWidth - waitx;
					destY += windowy + windowheight - clipHeight - waity;
					if (avg.isSkip() || avg.isAuto()) {
						// skipping
					} else {
						canvas.drawBitmap(keywaitimage,
								new Rect(waitPatternNo * clipWidth, 0, (waitPatternNo + 1) * clipWidth, clipHeight),
								new Rect(destX, destY, destX + clipWidth, destY + clipHeight),
								null);
					}
					((Avg)context).tCanvasDelta.invalidate();
					imageView.invalidate();
				}
				// 非表示
				else {
					if (imageView.getVisibility() == View.VISIBLE) {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
				//顔画像アンロード
				if (faceimage != null) { faceimage.recycle(); faceimage = null; }
			}
		}
		// = α設定
		public void setAlpha(int alpha){
			imageView.setAlpha(alpha);
		}

		//-----------------------------
		//メッセージ描画設定
		//-----------------------------
		public int tick() {
			// After addString, the first tick redraws renderpoint characters at once, takes one
			// normal step, then clears renderpoint so the replay happens once.
			int ret = 0;
			if (renderpoint == 0) {
				ret = putChar();
			}
			else {
				//新規メッセージ時の追加文字描画
				putChar(renderpoint);
				ret = putChar();
				renderpoint = 0;
			}
			if (ret == -1) {
				messagefinish = true;
			}
			return ret;
		}
		//メッセージ文字列設定
		public void setString(String mes) {
			// The name is drawn at name font size first; setFontSize below then returns textPaint
			// to the message font size.
			setNameFontSize(nameFontSize);
			// This first TString is used only to read the name and its width; it is replaced
			// further down.
			string = new TString(mes, xMessageColor, nameFontSize, nameFontSize + fontPitchXAd, textPaint);
			fcnt = 0;
			messagefinish = false;
			keyTime = System.currentTimeMillis(); // keyTime 更新
			setVisible(true);			
			if (mode == ModeWindow) { strokeColor= xMessageShadowColor; }
			else if (mode == ModeNovel) { strokeColor = Color.TRANSPARENT; }
			if (mode == ModeWindow) {

				//ネーム描画
				fx = getMessageX();
				fy = messagey;
				stringimage.eraseColor(0x00000000);
				namewidth = string.getNameWidth(true);

				nameimage.eraseColor(0x00000000);
				String name = string.getName();
				int nameLength = name.length();

				// Name baseline is the name font size plus the line adjustment, e.g. 24 + 2 = 26.
				int modifyNameY = nameFontSize + fontPitchYAd; // 名前フォントサイズ修正
				
				//影つけ処理
				namecanvas.drawText(name, 0, nameLength, 1, modifyNameY + 1, textPaint3);
				//文字つけ処理
				if (xNameColor==0){
				textPaint.setColor(string.getColor());
				}
				else{
				textPaint.setColor(xNameColor);
				}
				textPaint.setStyle(Paint.Style.FILL);
				namecanvas.drawText(name, 0, nameLength, 0, modifyNameY, textPaint);
				// Stored for the centring step in render.
				lastNameWidth = (int)textPaint.measureText(name, 0, nameLength);
			}
			else if (mode == ModeNovel) {
				strokeColor = Color.TRANSPARENT;
			}
			// Both branches call setFontSize; the script's size is taken when it differs, and a
			// script size of 0 falls back to the default there.
			if(fontSize != ((Avg)context).localdata.script.getFontSize() ) {
				setFontSize(((Avg)context).localdata.script.getFontSize());
			}
			else {
				setFontSize(fontSize);
			}
			// Rebuilt at the current message font size; this is the string putChar draws.
			string = new TString(mes, xMessageColor, fontSize, fontSize + fontPitchXAd, textPaint);

			// センタリングの場合
			if (string.center) {
				string.makeStringWidth(textPaint);
				fx = getMessageX();
			}
			// A fresh page replays nothing, unlike addString.
			renderpoint = 0;
		}
		//描画開始X座標（センタリング対応）
		private int getMessageX() {
			// Centring is frame-relative, e.g. a 760-wide frame and 400-wide text start at 180.
			if (string != null && string.center) {
				return (windowwidth - string.stringWidth) / 2;
			}
			return messagex;
		}
		/**
		 * Pen and message origin return to the mode's base coordinates, which also drops any
		 * centred start; the first tick clears the layer through addClear and redraws point
		 * characters at once.
		 */
		public void addString(String mes, int point) {
			messagefinish = false;
			keyTime = System.currentTimeMillis(); // keyTime 更新
			setVisible(true);
			string = new TString(mes, xMessageColor, fontSize, fontSize + fontPitchXAd, textPaint);
			if (mode == ModeWindow) {
				fx = messagex = winMessagex;
				fy = messagey = winMessagey;
			}
			else {
				fx = messagex = novelMessagex;
				fy = messagey = novelMessagey;
			}
			fcnt = 0;
			renderpoint = point;
			addClear = true;
		}
		
		// 文字サイズの指定
		public void setFontSize(int size) {
			// A size of 0 selects the default; the result is stored in the script state as well.
			if (size == 0) { fontSize = fontSizeDefault; }
			else { fontSize = size; }
			avg.localdata.script.setFontSize(fontSize);
			textPaint.setTextSize(fontSize);
			textPaint2.setTextSize(fontSize);
			fontMetrics = textPaint.getFontMetrics();
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}
		
		// 名前文字サイズの指定
		public void setNameFontSize(int size) {
			// Sets the name size on textPaint as well as textPaint3, so textPaint needs resetting
			// before message drawing.
			textPaint.setTextSize(size);
			textPaint3.setTextSize(size);
			fontMetrics = textPaint.getFontMetrics();
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}
		
		//顔画像設定
		public void setFaceWindow(String mes){
			// "clear" recycles the face; any other name loads it and resets its position to the
			// defaults.
			if ("clear".equals(mes)){
				((Avg)context).localdata.script.setFaceFileName("clear");
				if (faceimage != null) {
					faceimage.recycle();
					faceimage = null;
				}	
			} else {
				((Avg)context).localdata.script.setFaceFileName(mes);
				faceimage = makeFace(mes);
				((Avg)context).localdata.script.setFaceX(faceDefaultX);
				((Avg)context).localdata.script.setFaceY(faceDefaultY);
			}
		}
		/**
		 * Stores the name and the given position, then loads the image.
		 */
		public void setFaceWindow(String mes, int faceX, int faceY){
			((Avg)context).localdata.script.setFaceFileName(mes);
			((Avg)context).localdata.script.setFaceX(faceX);
			((Avg)context).localdata.script.setFaceY(faceY);
			faceimage = makeFace(mes);
		}
		// 顔画像ロード
		private Bitmap makeFace(String filename) {
			Bitmap tmpimg = null;
			//顔画像読み込み
			tmpimg = ((Avg)context).tStorageBeta.loadImage("face", filename);
			
			// A failed load stores "clear", so render does not retry the load on every frame.
			if (tmpimg == null) {
				((Avg)context).localdata.script.setFaceFileName("clear");
			}
			
			return tmpimg;
		}
		//CR
		public void setCR() {
			fx = getMessageX();
			fy += fontPitchY + fontPitchYAd;
		}
		
		//キー待機の設定
		public void setKeyWait(boolean flag) {
			keywait = flag;
		}
		public void setKeyWaitEx(boolean flag) {
			keywaitEx = flag;
		}
		//コマンドではない場合のキー待ち
		public void setKeyWait2(){
			// Sets both flags that the cursor condition in render needs, for a wait that does not
			// come from a command.
			messagefinish = true;
			keywait = true;
		}
		
		//-----描画-----
		
		//文字列クリア
		public void clearString() {
			// With string null, putChar returns -1 at once; namewidth 0 stops render from drawing
			// the name frame.
			string = null;
			fx = getMessageX();
			fy  = messagey;
			namewidth = 0;
			stringimage.eraseColor(0x00000000);
			((Avg)context).tCanvasDelta.invalidate();
			imageView.invalidate();
		}
		
		//１文字描画
		//戻り値は次の文字までのウェイト(-1は文字終端)
		public int putChar() {
			//文字終端以外
			if (string != null) {
				// Draws one step and returns its wait; a newline only moves the pen, and name
				// characters or characters after a -2 wait keep the loop drawing in the same call.
				int wait = -1;		//ウェイト
				boolean exchMode = false;

				while(true) {
					TCharacter ch = string.getCharacter(textPaint);
					
					if (ch != null && ch.character == '\n') {
						//CR処理
						fx = getMessageX();
						fy += fontPitchY + fontPitchYAd;
						continue;
					}
					else {
						if (ch == null || ch.character == '\0') break;	//文字終端
						else {
							if(!"".equals(ch.excharacter)) {
								//外字描画
								if (ch.character == '\u5916') {
									if (exstringimage != null) { exstringimage.recycle(); }
									exstringimage = avg.tStorageBeta.loadImage(ch.excharacter);
								}
								stringcanvas.drawBitmap(exstringimage, fx - 1, fy - 1 + exOffsetY, null);
								// Cleared so the glyph is not drawn again if the same TCharacter
								// is seen later.
								ch.excharacter = "";
							} else {
								drawChar(stringcanvas, ch.character, fx, fy, ch.color);
							}
						}
					}
					((Avg)context).tCanvasDelta.invalidate();
					imageView.invalidate();
					
					//次の座標に移動
					wait = ch.wait;
					fx += ch.pitch;
					lastfx = fx;
					lastfy = fy;
					
					fcnt++;
					
					// A -2 wait switches to drawing every remaining character in this call and
					// counts as no wait.
					if (wait == -2) {
						exchMode = true;	//ネームワイトならモード変更
						wait = 0;
					}
					if (exchMode == false && ch.isName == false) {
						break;
					}
				}
				
				return wait;
			}
			return -1;
		}
		/**
		 * Draws until cnt, starting from fcnt, reaches point or the string ends; point is returned
		 * in both cases and when nothing is drawn.
		 */
		public int putChar(int point) {
			if (string != null && point > 0) {
				// This local count advances but fcnt is not updated here; from Integer.MAX_VALUE
				// the first increment wraps to Integer.MIN_VALUE, so cnt >= point stays false
				// until the string ends.
				int cnt = fcnt;
				int wait = 0;

				if (addClear) {
					stringimage.eraseColor(0x00000000);
					addClear = false;
				}
				while(true) {
					TCharacter ch = string.getCharacter(textPaint);

					if (ch != null && ch.character == '\n') {
						//CR処理
						fx = getMessageX();
						fy += fontPitchY + fontPitchYAd;
						continue;
					}

					if (ch == null) { wait = point; break; }	//文字終端

					if(ch.excharacter != "") {
						//外字描画
						if (ch.character == '\u5916') {
							if (exstringimage != null) { exstringimage.recycle(); }
							exstringimage = avg.tStorageBeta.loadImage(ch.excharacter);
						}
						stringcanvas.drawBitmap(exstringimage, fx - 1, fy - 1 + exOffsetY, null);
						ch.excharacter = "";
					} else {
						drawChar(stringcanvas, ch.character, fx, fy, ch.color);
					}

					((Avg)context).tCanvasDelta.invalidate();
					imageView.invalidate();
					
					fx += ch.pitch;
					lastfx = fx;
					lastfy = fy;
					
					cnt++;
					
					if (cnt >= point) { wait = point; break; }
				}
				
				return wait;
			}
			return point;
		}
		
		//文字再描画
		public void reputChar() {
			// Passes fcnt as both start and target, e.g. fcnt 5 draws one character (cnt 5 to 6)
			// and stops, while fcnt 0 draws nothing.
			putChar(fcnt);
		}
		//文字全描画
		public void flashChar() {
			// Combined with the wrap in putChar(int), this draws everything left, then marks the
			// page finished so the cursor can show.
			fcnt = Integer.MAX_VALUE;
			putChar(Integer.MAX_VALUE);
			messagefinish = true;
		}
		
		//文字列描画
		public int drawChars(Canvas canvas, String mes, int sx, int sy, int color) {
			// Delegates with shadow colour 0.
			return drawChars(canvas, mes ,sx, sy ,color, 0);
		}
		//影付きドロップa
		public int drawChars2(Canvas canvas, String mes, int sx, int sy, int color, int shadowColor, int alpha) {
			//文字列デコード
			TString str = new TString(mes, color, fontPitchX, fontPitchX + fontPitchXAd, textPaint);
			// Decodes at fontPitchX size; lastWidth sums the pitch of every drawn character across
			// all lines, and the last character's colour is returned so a caller can continue in
			// it.
			int startx = sx;
			TCharacter ch;
			lastWidth = 0;
			//１文字づつ
			while(true) {
				ch = str.getCharacter(textPaint);
				if (ch == null) break;	//文字終端
				else if (ch.character == '\n') {
					//CR処理
					sy += fontPitchY + fontPitchYAd;
					sx = startx;
				}
				else {
					color = ch.color;
					drawChar2(canvas, ch.character, sx, sy, ch.color, shadowColor, alpha);
					//次の座標に移動
					sx += ch.pitch;
					lastWidth += ch.pitch;
				}
			}
			
			return color;
		}
		//影付きドロップb
		public int drawChars(Canvas canvas, String mes, int sx, int sy, int color, int shadowColor) {
			//文字列デコード
			TString str = new TString(mes, color, fontPitchX, fontPitchX + fontPitchXAd, textPaint);
			// Same walk as drawChars2 but through drawChar, which adds the outline in strokeColor.
			int startx = sx;
			TCharacter ch;
			lastWidth = 0;
			//１文字づつ
			while(true) {
				ch = str.getCharacter(textPaint);
				if (ch == null) break;	//文字終端
				else if (ch.character == '\n') {
					//CR処理
					sy += fontPitchY + fontPitchYAd;
					sx = startx;
				}
				else {
					color = ch.color;
					drawChar(canvas, ch.character, sx, sy, ch.color, shadowColor);
					//次の座標に移動
					sx += ch.pitch;
					lastWidth += ch.pitch;
				}
			}
			
			return color;
		}
		//影ありのセンタリング
		public int centeringChars2(Canvas canvas, String mes, int sx, int sy, int color, int shadowColor){
			//文字列センタリング対応
			TString str;
			// Sums all character pitches, then starts half that width left of sx, e.g. width 240
			// at sx 400 starts at 280.
			str = new TString(mes, fontPitchX, fontPitchX + fontPitchXAd, textPaint);
			int stringWidth = 0;
			TCharacter ch;
			while(true) {
				ch = str.getCharacter(textPaint);
				if (ch == null) { break; }
				else { stringWidth += ch.pitch; }
			}
			return drawChars2(canvas, mes, sx - (stringWidth / 2), sy, color, shadowColor, 0);
		}
		// センタリング
		public int centeringChars(Canvas canvas, String mes, int sx, int sy, int color){
			// Delegates with shadow colour 0.
			return centeringChars(canvas, mes, sx, sy, color,0);
		}
		public int centeringChars(Canvas canvas, String mes, int sx, int sy, int color, int shadowColor) {
			//文字列センタリング対応
			TString str;
			// Measures like centeringChars2 but draws with the outline.
			str = new TString(mes, fontPitchX, fontPitchX + fontPitchXAd, textPaint);
			int stringWidth = 0;
			TCharacter ch;
			while(true) {
				ch = str.getCharacter(textPaint);
				if (ch == null) { break; }
				else { stringWidth += ch.pitch; }
			}
			return drawChars(canvas, mes, sx - (stringWidth / 2), sy, color, shadowColor);
		}
		
		//文字描画
		public void drawChar(Canvas canvas, char ch, int sx ,int sy, int color) {
			// Delegates with shadow colour 0.
			drawChar(canvas, ch, sx, sy, color,0);
		}
		public void drawChar(Canvas canvas, char ch, int x, int y, int color,int shadowColor) {
			char[] chs = new char[1];
			chs[0] = ch;
			// fontMetrics.top is negative, so y becomes the baseline below the cell top, e.g. top
			// -22 moves y down by 22.
			y = (int)(y - fontMetrics.top); // センタリング
			
			// Draw order is shadow at 1,1 in shadowColor, then outline in strokeColor, then fill in
			// the character's color. The fill must come last to stay on top.
			textPaint.setColor(shadowColor);
			// This shadow pass uses whatever style and stroke width textPaint already has; the
			// later passes leave it in FILL with stroke width 2.
			canvas.drawText(chs, 0, chs.length, x+1, y+1, textPaint);
			// 縁どり描画
			textPaint.setColor(strokeColor);
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setStrokeWidth(2.0f);
			canvas.drawText(chs, 0, chs.length, x, y, textPaint);
			
			textPaint.setColor(color);
			textPaint.setStyle(Paint.Style.FILL);			
			canvas.drawText(chs, 0, chs.length, x, y, textPaint);
		}
		/**
		 * No outline pass, so strokeColor does not affect this method.
		 */
		public void drawChar2(Canvas canvas, char ch, int x, int y, int color, int shadowColor, int alpha) {
			char[] chs = new char[1];
			chs[0] = ch;
			y = (int)(y - fontMetrics.top); // センタリング

			// The shadow color is drawn here as a plain offset shadow under the fill.
			textPaint.setColor(shadowColor);
			canvas.drawText(chs, 0, chs.length, x+1, y+1, textPaint);
			
			textPaint.setColor(color);
			canvas.drawText(chs, 0, chs.length, x, y, textPaint);
		}
		public int getWindowLineCount() {
			return winLineCount;
		}
	}
}
