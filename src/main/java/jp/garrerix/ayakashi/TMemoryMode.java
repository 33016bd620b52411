package jp.garrerix.ayakashi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene replay list: a grid of scene thumbnails, like TCgMode's albums. A scene is unlocked by
 * #setmemory N; picking one sets avg.memoryScriptFile (and memoryLabelName) and closes, and the
 * title then runs it. Each row of text/listmemory (type 0) or listmemory2 (type 1) is
 * "thumb,flag,script[,label]".
 */
public class TMemoryMode {

	// レイアウト
	private LinearLayout layout;						// メインレイアウト
	private TextView button;							// 閉じるボタン
	private GridView gridView;							// シーン選択
	private GridMemoryModeAdapter gridMemoryModeAdapter;	// シーンアダプタ
	private List<String[]> memoryList;					// シーンリスト

	private int phase;									// 状態
	private Context context;							// コンテキスト
	private FrameLayout frameLayout;					// フレームレイアウト

	private static final int PNone = 0;
	private static final int PShowList = 1;
	private static final int PShowList1 = 2;
	private static final int PShowWaitList = 3;
	private static final int PTickList = 4;
	private static final int PCloseList = 5;

	private static final String ImagePath = "img";
	private static final String MaskPartsFileName = "thum_mask";

	private static final int MemoryModeSelectCursorColor = 0x80808080;
	private static final int MemoryModeBackgroundColor = 0xc0000000;

	// コンストラクタ
	TMemoryMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus, int type) {
		this.context = context;
		this.frameLayout = frameLayout;
		int buttonHeight = TCanvas.getPixelDensity(context) >= 2.0f ? (int)(32.0f * TCanvas.getPixelDensity(context)) : 48;
		// リストを読み込み
		memoryList = new ArrayList<String[]>();
		List<String> lines = ((Avg)context).tStorageBeta.loadText(type == 0 ? "listmemory" : "listmemory2");
		if (lines != null) {
			for (String line : lines) {
				if (!line.isEmpty() && line.charAt(0) != ';') {
					memoryList.add(line.split(","));
				}
			}
		}
		// レイアウト
		layout = new LinearLayout(context);
		FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		linearLayoutParams.leftMargin = tScreenStatus.left;
		linearLayoutParams.topMargin = tScreenStatus.top;
		layout.setLayoutParams(linearLayoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(MemoryModeBackgroundColor);
		// グリッド
		gridMemoryModeAdapter = new GridMemoryModeAdapter(context);
		gridView = new GridView(context);
		gridView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - buttonHeight, Gravity.CENTER));
		gridView.setAdapter(gridMemoryModeAdapter);
		gridView.setOnItemClickListener(memorylistOnItemClickListener);
		gridView.setSelector(new PaintDrawable(MemoryModeSelectCursorColor));
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setColumnWidth((int)(192.0f * ((Avg)context).tScreenStatus.magnification));
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setFadingEdgeLength(0);
		// 閉じるボタン
		LinearLayout linearLayoutCloseButton = new LinearLayout(context);
		linearLayoutCloseButton.setGravity(Gravity.CENTER);
		linearLayoutCloseButton.setBackgroundDrawable((BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back));
		button = new TextView(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonHeight);
		button.setWidth((int)(80.0f * ((float)buttonHeight / 48.0f)));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phase == PTickList) {
					hideList();
				}
			}
		});
		linearLayoutCloseButton.addView(button);
		layout.addView(gridView);
		layout.addView(linearLayoutCloseButton);
		layout.setVisibility(View.INVISIBLE);
	}

	// 回想モード表示
	public void show() {
		frameLayout.addView(layout);
		phase = PShowList;
	}

	// 回想モード表示
	private void show1() {
		// データ追加
		for (int i = 0; i < memoryList.size(); i++) {
			gridMemoryModeAdapter.addItem(memoryList.get(i));
		}
		gridView.setSelection(0);
		// アニメーションをつける
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				phase = PTickList;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		layout.setAnimation(translateAnimation);
		gridMemoryModeAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}

	// 回想モード非表示
	private void hideList() {
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				gridMemoryModeAdapter.clearItem();
				phase = PCloseList;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		layout.setAnimation(translateAnimation);
		// フェーズを変更（アニメーション終了待ち）
		phase = -1;
		gridMemoryModeAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}

	// シーンをクリックした時のリスナ: 選んだシーンを設定して閉じる
	private final OnItemClickListener memorylistOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (phase == PTickList && gridMemoryModeAdapter.isEnabled(position)) {
				String[] row = memoryList.get(position);
				((Avg)context).memoryScriptFile = row[2];
				((Avg)context).memoryLabelName = row.length > 3 ? row[3] : null;
				hideList();
			}
		}
	};

	//-------------------------------------------------------------------------
	//
	// GridMemoryModeAdapter
	//
	//-------------------------------------------------------------------------
	private class GridMemoryModeAdapter extends BaseAdapter {

		private Context context;		// コンテキスト
		private List<String[]> list;	// リスト
		private List<Bitmap> bitmaps;	// サムネイル
		private Bitmap maskBitmap;		// マスク画像

		public GridMemoryModeAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<String[]>();
			this.bitmaps = new ArrayList<Bitmap>();
			maskBitmap = TCanvas.scalingBitmap(
				((Avg)this.context).tStorageBeta.loadImage(
				ImagePath, MaskPartsFileName), ((Avg)this.context).tScreenStatus.magnification);
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public boolean isEnabled(int position) {
			// #setmemory N で解放済みのシーンだけ選べる
			return ((Avg)context).globaldata.flags.getMemoryFlag(TF.strToInt(list.get(position)[1]));
		}

		// 描写
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView)convertView;
			}
			imageView.setImageBitmap(isEnabled(position) ? bitmaps.get(position) : maskBitmap);
			return imageView;
		}

		// リストにデータ追加
		public void addItem(String[] row) {
			list.add(row);
			bitmaps.add(TCanvas.scalingBitmap(((Avg)context).tStorageBeta.loadImage(ImagePath, row[0]), ((Avg)context).tScreenStatus.magnification));
		}

		// リストデータクリア
		public void clearItem() {
			list.clear();
			bitmaps.clear();
		}
	}

	//-------------------------------------------------------------------------
	//
	// メソッド
	//
	//-------------------------------------------------------------------------
	// Tick: 開いている間は true、閉じたら false（選んだシーンは avg.memoryScriptFile）
	public boolean tick(TKey key) {
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (phase == PTickList) {				// タッチ待ち -> 閉じる
				hideList();
				return true;
			}
		}
		switch (phase) {
		case PShowList:
			phase = PShowList1;
			break;
		case PShowList1:
			show1();
			phase = PShowWaitList;
			break;
		case PCloseList:
			frameLayout.removeView(layout);
			((Avg)context).tKey.clear();
			((Avg)context).tKey.clearKeyCode();
			phase = PNone;
			return false;
		}
		return true;
	}
}
