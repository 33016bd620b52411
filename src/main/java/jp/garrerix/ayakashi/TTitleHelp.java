/*
 * Shows a one-time help overlay on top of the activity's frame layout, explaining two ways to open
 * the menu, and records in SharedPreferences whether the user asked not to see it again. Touches
 * only change the phase; tick, called once per frame, performs the view changes that match the
 * phase. createFrame puts the overlay in PNone. The first tap makes tick reveal the second image
 * and text, and the second tap makes tick hide the overlay. The close icon or the back key hides
 * it at once. The phase then moves from PHide to PEnd, where tick returns false. tick clears the
 * key state in every phase, so the game sees no input while the help runs.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TTitleHelp {

	// ******************************************************************************
	// メンバ定義
	// ******************************************************************************
	private Context context;
	private FrameLayout helpBaseFrame;
	private TextView helpTitleText;
	private ImageView helpIcon1Image;
	private TextView description1Text;
	private ImageView helpIcon2Image;
	private TextView description2Text;
	private CheckBox checkBox;
	private ImageView closeIconImage;

	/**
	 * Moves from PInit through PNone and the tap phases to PHide and then PEnd. It is written both
	 * by the touch listener and by tick.
	 */
	private int phase;
	/**
	 * Counts taps on the overlay while in PNone. The first tap selects PTap1 and the second PTap2;
	 * further taps set neither.
	 */
	private int tapcnt;
	private int fontSize;
	/**
	 * True when the user ticked the checkbox. It is persisted by save and reloaded by load.
	 */
	private boolean unavailableFlag;
	private float imageScale;
	
	private static final String PreferencesName = "TitleMenuhelp";
	private static final String PreferencesKey = "UnavailableFlag";
	
	private static final int PInit = 0;
	private static final int PNone = 1;
	private static final int PTap1 = 2;
	private static final int PTap2 = 3;
	private static final int PHide = 9;
	private static final int PEnd = 10;

	private static final String TitleMes = "ヘルプ：メニューの表示方法";
	private static final String DescMes1 = "メニューの表示方法１\n画面左端をタップしながら右方向に引っ張る";
	private static final String DescMes2 = "メニューの表示方法２\nプレイ中の画面を（どこでも）同時に二本指でタップする";
	private static final String CheckMes = "次回から表示しない";
	private static final String ExitMes = "ヘルプを閉じる";

	// ******************************************************************************
	// コンストラクタ定義
	// ******************************************************************************
	TTitleHelp(Context context) {
		phase = PInit;
		unavailableFlag = false;
		this.context = context;
	}

	// ******************************************************************************
	// TickFunction定義
	// ******************************************************************************
	public boolean tick(TKey key) {

		boolean retflag = true;

		switch (phase) {
		case PTap1:
			showTap2Frame();
			phase = PNone;
			key.clear();
			key.clearKeyCode();
			break;
		case PTap2:
			hideFrame();
			phase = PHide;
			key.clear();
			key.clearKeyCode();
			break;
		case PHide:
			destroyFrame();
			phase = PEnd;
			retflag = true;
			key.clear();
			key.clearKeyCode();
			break;
		case PEnd:
			retflag = false;
			key.clear();
			key.clearKeyCode();
			break;
		// Back hides the overlay at once. Control then falls through to clear the keys, so the
		// back press is not seen by anything else.
		case PNone:
			if( key.getKeyCode() == KeyEvent.KEYCODE_BACK ){
				hideFrame();
				phase = PHide;
			}
			// fall through
		case PInit:
		default:
			retflag = true;
			key.clear();
			key.clearKeyCode();
			break;
		}

		return retflag;
	}

	/**
	 * False if the user opted out, or once this help has run to PEnd.
	 */
	public boolean checkAvailable() {

		boolean retflag = true;

		if (getAvailableFlag() == false) {
			retflag = false;
		}
		else if (phase == PEnd) {
			retflag = false;
		}

		return retflag;
	}

	public boolean getAvailableFlag() {

		// Reads the stored value on every call, so a change saved by hideFrame is seen
		// immediately.
		load();

		if (unavailableFlag == true) {
			return false;
		}
		return true;
	}

	// ******************************************************************************
	// 画面表示処理
	// ******************************************************************************
	public void createFrame() {

		Avg avg = (Avg) context;
		int screenWidth = avg.tCanvasDelta.getWidth();
		int screenHeight = avg.tCanvasDelta.getHeight();
		
		// For example, a surface 1920 px wide gives a font size of 1920 / 46 = 41 px. Every margin
		// below is a multiple of this value.
		fontSize = avg.tScreenStatus.surfaceWidth / 46;
		// For example, a 1080 px screen with a 720 px canvas gives a scale of 1.5. The same matrix
		// scales all three bitmaps.
		imageScale = (float)screenHeight / avg.tScreenStatus.canvasHeight;
		
		// ベースとなるフレームを作成
		helpBaseFrame = new FrameLayout( context );
		FrameLayout.LayoutParams frameLayoutParams
			= new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
		frameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		helpBaseFrame.setLayoutParams( frameLayoutParams );
		// ARGB colour with alpha 0xbf, so the game stays faintly visible behind the help.
		helpBaseFrame.setBackgroundColor( 0xbf00003f );
		
		// ベースとなるフレームの子フレーム（RelativeLayout）を作成
		RelativeLayout.LayoutParams relativeLayoutParams
			= new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		RelativeLayout helpbase = new RelativeLayout( context );
		helpbase.setLayoutParams( relativeLayoutParams );
		helpbase.setBackgroundColor( Color.TRANSPARENT );
		helpBaseFrame.addView( helpbase );

		// ヘルプのタイトルメッセージ表示
		helpTitleText = new TextView( context );
		// Each view is added to the RelativeLayout before its layout params are fetched. Before
		// addView getLayoutParams has nothing to cast, and afterwards it returns margin-capable
		// params.
		helpbase.addView( helpTitleText );
		helpTitleText.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize );
		helpTitleText.setText( TitleMes );
		helpTitleText.setTextColor( Color.WHITE );
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)helpTitleText.getLayoutParams();
		params.setMargins( 16 * fontSize + fontSize / 2 , 1 * fontSize , 0 , 0 );
		helpTitleText.setLayoutParams( params );
		helpTitleText.setVisibility( View.VISIBLE );
		
		Matrix matrix = new Matrix();
		matrix.setScale( imageScale , imageScale );

		// ヘルプ画像１
		Bitmap bitmapImage = ((Avg)context).tStorageBeta.loadSystemImage( "menu_help_image1" );
		int srcWidth = bitmapImage.getWidth();
		int srcHeight = bitmapImage.getHeight();
		int helpIcon1Width = (int)( srcWidth * imageScale );
		int helpIcon1Height = (int)( srcHeight * imageScale );
		int helpIcon1MarginLeft = 0;
		// Places the first image so that its bottom edge sits on the vertical middle of the
		// screen.
		int helpIcon1MarginTop = screenHeight / 2 - helpIcon1Height;
		helpIcon1Image = new ImageView( context );
		helpIcon1Image.setAdjustViewBounds( true );
		helpIcon1Image.setImageBitmap( bitmapImage );
        helpIcon1Image.setScaleType( ImageView.ScaleType.MATRIX );
        helpIcon1Image.setImageMatrix( matrix );
		helpIcon1Image.setVisibility( View.VISIBLE );
		helpbase.addView( helpIcon1Image );
		params = (ViewGroup.MarginLayoutParams)helpIcon1Image.getLayoutParams();
		params.setMargins( helpIcon1MarginLeft , helpIcon1MarginTop , 0 , 0 );
		// The matrix only scales the drawing. The view itself is sized to the scaled bitmap, or
		// the image would be clipped or padded.
		params.width = helpIcon1Width;
		params.height = helpIcon1Height;
		helpIcon1Image.setLayoutParams( params );

		// ヘルプ画像２
		bitmapImage = ((Avg)context).tStorageBeta.loadSystemImage( "menu_help_image2" );
		srcWidth = bitmapImage.getWidth();
		srcHeight = bitmapImage.getHeight();
		int helpIcon2Width = (int)( srcWidth * imageScale );
		int helpIcon2Height = (int)( srcHeight * imageScale );
		// Centres the second image horizontally, with its top edge on the vertical middle, just
		// below the first image. It starts invisible until the first tap.
		int helpIcon2MarginLeft = screenWidth / 2 - helpIcon2Width / 2;
		int helpIcon2MarginTop = screenHeight / 2;
		helpIcon2Image = new ImageView( context );
		helpIcon2Image.setAdjustViewBounds( true );
		helpIcon2Image.setImageBitmap( bitmapImage );
        helpIcon2Image.setScaleType( ImageView.ScaleType.MATRIX );
        helpIcon2Image.setImageMatrix( matrix );
		helpIcon2Image.setVisibility( View.INVISIBLE );
		helpbase.addView( helpIcon2Image );
		params = (ViewGroup.MarginLayoutParams)helpIcon2Image.getLayoutParams();
		params.setMargins( helpIcon2MarginLeft , helpIcon2MarginTop , 0 , 0 );
		params.width = helpIcon2Width;
		params.height = helpIcon2Height;
		helpIcon2Image.setLayoutParams( params );

		// ヘルプ説明１
		description1Text = new TextView( context );
		helpbase.addView( description1Text );
		description1Text.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize );
		description1Text.setText( DescMes1 );
		description1Text.setTextColor( Color.WHITE );
		params = (ViewGroup.MarginLayoutParams)description1Text.getLayoutParams();
		params.setMargins( 2 * fontSize , 4 * fontSize , 0 , 0 );
		description1Text.setLayoutParams( params );
		description1Text.setVisibility( View.VISIBLE );

		// ヘルプ説明２
		description2Text = new TextView( context );
		helpbase.addView( description2Text );
		description2Text.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize );
		description2Text.setText( DescMes2 );
		description2Text.setTextColor( Color.WHITE );
		params = (ViewGroup.MarginLayoutParams)description2Text.getLayoutParams();
		params.setMargins( 18 * fontSize , 11 * fontSize , 0 , 0 );
		description2Text.setLayoutParams( params );
		description2Text.setVisibility( View.INVISIBLE );
		
		// ヘルプチェックボックス表示
		checkBox = new CheckBox( context );
		RelativeLayout.LayoutParams ruleParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT , RelativeLayout.LayoutParams.WRAP_CONTENT );
		ruleParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		ruleParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		helpbase.addView( checkBox , ruleParams );
		checkBox.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize );
		checkBox.setText( CheckMes );
		checkBox.setTextColor( Color.WHITE );
		params = (ViewGroup.MarginLayoutParams)checkBox.getLayoutParams();
		params.setMargins( 1 * fontSize , 0 , 1 * fontSize , 0 );
		checkBox.setLayoutParams( params );
		checkBox.setVisibility( View.VISIBLE );

		// バツボタン表示
		bitmapImage = ((Avg)context).tStorageBeta.loadSystemImage( "menu_help_close" );
		srcWidth = bitmapImage.getWidth();
		srcHeight = bitmapImage.getHeight();
		int helpCloseWidth = (int)( srcWidth * imageScale );
		int helpCloseHeight = (int)( srcHeight * imageScale );
		// The close icon is inset from the top-right corner by an eighth of its scaled height and
		// width.
		int helpCloseMarginTop = helpCloseHeight / 8;
		int helpCloseMarginLeft = 0;
		int helpCloseMarginRight = helpCloseWidth / 8;
		closeIconImage = new ImageView( context );
		ruleParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT , RelativeLayout.LayoutParams.WRAP_CONTENT );
		ruleParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		ruleParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );

		helpbase.addView( closeIconImage , ruleParams );
		closeIconImage.setAdjustViewBounds( true );
		closeIconImage.setImageBitmap( bitmapImage );
        closeIconImage.setScaleType( ImageView.ScaleType.MATRIX );
        closeIconImage.setImageMatrix( matrix );
		closeIconImage.setVisibility( View.VISIBLE );
		params = (ViewGroup.MarginLayoutParams)closeIconImage.getLayoutParams();
		params.setMargins( helpCloseMarginLeft , helpCloseMarginTop , helpCloseMarginRight , 0 );
		params.width = helpCloseWidth;
		params.height = helpCloseHeight;
		closeIconImage.setLayoutParams( params );

		// タッチ判定登録
		closeIconImage.setOnTouchListener( onTouchListener );

		tapcnt = 0;
		phase = PNone;

		helpBaseFrame.setOnTouchListener(onTouchListener);

		avg.frameLayout.addView(helpBaseFrame);
	}

	// ******************************************************************************
	// 二本指表示画面表示
	// ******************************************************************************
	public void showTap2Frame() {
		// Called by tick in phase PTap1. The second step of the help appears on top of the first,
		// which stays visible.
		helpIcon2Image.setVisibility( View.VISIBLE );
		description2Text.setVisibility( View.VISIBLE );
	}

	// ******************************************************************************
	// 画面を非表示にする
	// ******************************************************************************
	public void hideFrame() {
		
		// Saves the checkbox state whether the overlay was closed by the icon, the back key or the
		// second tap.
		Avg avg = (Avg)context;

		unavailableFlag = checkBox.isChecked();
		save();

		// Removing the frame from the activity layout is what clears the overlay from the screen.
		// The visibility changes below only affect the detached views.
		avg.frameLayout.removeView( helpBaseFrame );
		helpBaseFrame.removeView( helpIcon1Image );
		helpBaseFrame.removeView( helpIcon2Image );

		helpTitleText.setVisibility( View.GONE );
		helpIcon1Image.setVisibility( View.GONE );
		description1Text.setVisibility( View.GONE );
		helpIcon2Image.setVisibility( View.GONE );
		description2Text.setVisibility( View.GONE );
	}
	
	// ******************************************************************************
	// 画面を削除する
	// ******************************************************************************
	public void destroyFrame() {
		// Drops the view references after hideFrame. Any later call to showTap2Frame or hideFrame
		// would then fail on a null view.
		Avg avg = (Avg)context;
		helpTitleText = null;
		helpIcon1Image = null;
		helpIcon2Image = null;
		description1Text = null;
		description2Text = null;
		checkBox = null;
		closeIconImage = null;
	}

	// ******************************************************************************
	// セーブ
	// ******************************************************************************
	private void save() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PreferencesKey, unavailableFlag);
		// commit writes synchronously, so the choice is stored before the next getAvailableFlag
		// call reloads it.
		editor.commit();
	}
	
	// ******************************************************************************
	// ロード
	// ******************************************************************************
	private void load() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		// Defaults to false, so the help is shown until the user ticks the box once.
		unavailableFlag = sharedPreferences.getBoolean(PreferencesKey, false);
	}

	public void showTap1Frame() {
	}

    
    // ******************************************************************************
	// タッチリスナー
	// ******************************************************************************
    protected final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				if (phase == PNone) {
					if (view == closeIconImage) {
						hideFrame();
						phase = PHide;
					}
					else {
						tapcnt++;
						if (tapcnt == 1) {
							phase = PTap1;
						}
						if (tapcnt == 2) {
							phase = PTap2;
						}
					}
				}
				break;
			}

			return true;
		}
	};
}
