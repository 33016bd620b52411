/*
 * Shows an in-app purchase list as an overlay and runs its purchase flow as a state machine that
 * `tick` advances each call. `show` builds the views, starts billing through `avg.tBillingBase`,
 * and sets the first wait phase. `tick` then polls the billing object for item details, fills
 * `itemList` and removes the progress spinner. A row button starts a purchase, and the callbacks
 * `update`, `cancelled`, `error` and `normal` move `phase` on from there. `hide` only marks the
 * list finished, so the next `tick` tears the views down and publishes the result flags. With a
 * non-null `itemId` the list shows one item and writes its outcome to the local flag named by
 * `flag`.
 */
package jp.garrerix.ayakashi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

// 商品一覧
public class TBillingList {
	private Avg avg;
	private FrameLayout screenLayout;
	private TScreenStatus tScreenStatus;
	/**
	 * Current state read by tick; holds one of the Phase constants below, and PhaseNone means the
	 * list is inactive.
	 */
	private int phase;
	/**
	 * One design pixel after scaling, rounded; used as the unit for strokes and paddings, so every
	 * margin scales with the screen.
	 */
	private int border;
	private static final int frameWidth = 924;
	private static final int frameHeight = 522;
	private static final int headerHeight = 72;
	private static final int headerTextSize = 24;
	private static final int closeSize = 42;
	private static final int closeRightMargin = 20;
	private static final int BackgroundColor = 0xCC514F4F;
	/**
	 * Row height in the 960x540 design space that every size here is drawn in before scaling.
	 */
	private static final int itemHeight = 182;
	private int itemScaledHeight;
	private int itemScaledWidth;
	/**
	 * Scale from the design space to screen pixels; set in makeView and read by the adapter when
	 * it builds rows.
	 */
	private float magnification;
	private static final float layoutWidth = 960;
	private static final float layoutHeight = 540;
	private static final int FontSizeTitle = 20;
	private static final int FontSizeDescription = 18;
	private static final int FontSizePrice = 18;
	private static final int FontSizeButton = 17;
	private static final int ButtonWidth = 96;
	private static final String FileIcon = "billing_icon_";
	/**
	 * Name of the local flag that receives ResultOk, ResultClose or ResultError, written only in
	 * single-item mode.
	 */
	private String flag;
	/**
	 * Null shows the full list; non-null puts the screen in single-item mode for that item.
	 */
	private String itemId;
	/**
	 * Indices into avg.tBillingItem.itemList; stays null until details arrive, so the adapter
	 * reports zero rows meanwhile.
	 */
	private List<Integer> itemList;
	private ListAdapter listAdapter;
	private ListView listView;
	private FrameLayout baseLayout;
	private FrameLayout progressLayout;
	/**
	 * Becomes true once any update reports success; at teardown it triggers the title reload in
	 * list mode.
	 */
	private boolean change;
	private static final int PhaseNone = 0;
	private static final int PhaseWait1 = 1;
	private static final int PhaseWait2 = 2;
	private static final int PhaseTick = 3;
	private static final int PhasePurchaseWait = 4;
	private static final int PhaseCloseWait = 6;
	private static final int PhaseFinish = 7;
	private static final int PhaseHideWait = 8;

	// データ
	private static final String ResultOk = "0";
	/**
	 * ResultOk above means the item ended up purchased, this one closed without buying, and
	 * ResultError a failure.
	 */
	private static final String ResultClose = "1";
	private static final String ResultError = "2";
	private static final int DialogPurchase = 0;		// 購入確認ダイアログ
	private static final int DialogPurchaseOK = 1;		// 購入完了ダイアログ
	private static final int DialogPurchaseNG = 2;		// 購入失敗ダイアログ
	private static final int DialogError = 3;			// エラーダイアログ
	private static final int DialogErrorHide = 4;		// 異常終了ダイアログ
	
	/**
	 * Only stores references; no views exist until show calls makeView.
	 */
	TBillingList(Avg avg, FrameLayout screenLayout, TScreenStatus tScreenStatus) {
		this.avg = avg;
		this.screenLayout = screenLayout;
		this.tScreenStatus = tScreenStatus;
		phase = PhaseNone;
	}

	// 商品一覧の作成
	@SuppressLint("ClickableViewAccessibility")
	private void makeView() {
		// Fits the 960x540 design inside the screen by aspect ratio. At 1920x1080 (1.78, equal) or
		// 2400x1080 (wider), height decides: 1080/540 = 2.0. At 1024x768 (1.33), width decides:
		// 1024/960 ≈ 1.067.
		float magnification1 = (float) tScreenStatus.screenWidth / tScreenStatus.screenHeight;
		if (magnification1 >= layoutWidth / layoutHeight) {
			magnification = tScreenStatus.screenHeight / layoutHeight;
		} else {
			magnification = tScreenStatus.screenWidth / layoutWidth;
		}

		// Rounds to nearest: at 2.0 this gives 2. Below a magnification of 0.5 it gives 0, which
		// removes the stroke and every border-based padding.
		border = (int) (1 * magnification + 0.5);
		int scaledFrameWidth = (int) (frameWidth * magnification);
		// Leaves room for the white stroke on both sides.
		int scaledListWidth = scaledFrameWidth - border * 2;
		int scaledHeaderHeight = (int) (headerHeight * magnification);
		// Header icon and spinner are square and fit inside the header less its top and bottom
		// border.
		int scaledHeaderHeight_b = scaledHeaderHeight - border * 2;
		int scaledCloseSize = (int) (closeSize * magnification);
		int scaledCloseRightMargin = (int) (closeRightMargin * magnification);
		itemScaledWidth = scaledListWidth;
		itemScaledHeight = (int) (itemHeight * magnification);

		int scaledFrameHeight;
		// List mode uses the full 522-unit frame. Single-item mode shrinks the frame to one row,
		// e.g. at 2.0: 2 + 144 + 364 + 2 = 512.
		if (itemId == null) {
			scaledFrameHeight = (int) (frameHeight * magnification);
		} else {
			scaledFrameHeight = border + scaledHeaderHeight + itemScaledHeight + border;
		}
		// Whatever lies below the header; in single-item mode this equals exactly one row height.
		int scaledListHeight = scaledFrameHeight - border - scaledHeaderHeight - border;

		// 見出し
		ImageView headerIcon = new ImageView(avg);
		headerIcon.setLayoutParams(new LinearLayout.LayoutParams(scaledHeaderHeight_b, scaledHeaderHeight_b));
		headerIcon.setImageResource(R.drawable.icon);
		headerIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		TextView headerText = new TextView(avg);
		headerText.setText(avg.getResources().getString(R.string.app_name) + "、購入メニュー");
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize * magnification);
		headerText.setTextColor(Color.WHITE);

		LinearLayout headerTextLayout = new LinearLayout(avg);
		headerTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		headerTextLayout.setGravity(Gravity.CENTER_VERTICAL);
		headerTextLayout.addView(headerIcon);
		headerTextLayout.addView(headerText);

		ImageView closeIcon = new ImageView(avg);
		LinearLayout.LayoutParams closeLayoutParams = new LinearLayout.LayoutParams(scaledCloseSize, scaledCloseSize);
		closeLayoutParams.rightMargin = scaledCloseRightMargin;
		closeIcon.setLayoutParams(closeLayoutParams);
		closeIcon.setImageBitmap(avg.tStorageBeta.loadSystemImage("billing_close"));
		closeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Tints the close icon while pressed, clearing the tint on release, cancel or once the
		// finger leaves its bounds. Returns false so the click listener still fires.
		closeIcon.setOnTouchListener((View v, MotionEvent event) -> {

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				((ImageView) v).setColorFilter(0x80FFFF00);
				break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					((ImageView) v).setColorFilter(null);
					break;

				case MotionEvent.ACTION_MOVE:
					int x = (int) event.getX();
					int y = (int) event.getY();
					if (!(x >= 0 && x < v.getWidth() && y >= 0 && y < v.getHeight())) {
						((ImageView) v).setColorFilter(null);
					}
			}

			return false;
		});

		// In single-item mode, closing records whether the item is now purchased, so a purchase
		// that already succeeded still reports ResultOk.
		closeIcon.setOnClickListener((View v) -> {
			if (itemId != null) {
				avg.localdata.flags.setLocalFlag(flag, avg.tBillingItem.isPurchased(itemId) ? ResultOk : ResultClose);
			}

			hide();
		});

		LinearLayout closeLayout = new LinearLayout(avg);
		closeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		closeLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

		closeLayout.addView(closeIcon);

		// 見出し行
		LinearLayout header = new LinearLayout(avg);
		header.setBackgroundColor(0xFF2E5FFF);

		FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(scaledListWidth, scaledHeaderHeight);
		headerLayoutParams.leftMargin = border;
		headerLayoutParams.topMargin = border;
		header.setLayoutParams(headerLayoutParams);

		header.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(headerTextLayout);
		header.addView(closeLayout);

		// リスト
		listAdapter = new ListAdapter();

		listView = new ListView(avg);
		FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(scaledListWidth, scaledListHeight);
		listLayoutParams.leftMargin = border;
		listLayoutParams.topMargin = border + scaledHeaderHeight;
		listView.setLayoutParams(listLayoutParams);
		listView.setAdapter(listAdapter);
		// The adapter is empty at this point because itemList is still null.
		listAdapter.notifyDataSetChanged();
		// Row taps do nothing; purchases start only from each row's button.
		listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long resId) -> {
		});

		// A zero cache hint and no scrolling cache keep the translucent background from being
		// drawn opaque while scrolling.
		listView.setCacheColorHint(0);
		listView.setScrollingCacheEnabled(false);

		// The spinner overlays exactly the list area (its params copy listLayoutParams) until
		// hideProgress removes it.
		ProgressBar progressBar = new ProgressBar(avg, null, android.R.attr.progressBarStyleLarge);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(scaledHeaderHeight_b, scaledHeaderHeight_b, Gravity.CENTER));

		progressLayout = new FrameLayout(avg);
		FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(listLayoutParams);
		progressLayout.setLayoutParams(progressLayoutParams);
		progressLayout.addView(progressBar);

		// フレーム
		FrameLayout frameLayout = new FrameLayout(avg);
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(scaledFrameWidth, scaledFrameHeight, Gravity.TOP | Gravity.START);
		// Centers the frame within the drawing surface, offset by the surface's left/top position
		// on screen.
		frameLayoutParams.leftMargin = tScreenStatus.left + (tScreenStatus.surfaceWidth - scaledFrameWidth) / 2;
		frameLayoutParams.topMargin = tScreenStatus.top + (tScreenStatus.surfaceHeight - scaledFrameHeight) / 2;
		frameLayout.setLayoutParams(frameLayoutParams);

		frameLayout.setBackgroundColor(0);
		// Draws a white border-wide outline over the translucent fill.
		GradientDrawable frameBackground = new GradientDrawable();
		frameBackground.setStroke(border, Color.WHITE);
		frameBackground.setColor(BackgroundColor);

		frameLayout.setBackground(frameBackground);
		frameLayout.addView(header);
		frameLayout.addView(listView);
		frameLayout.addView(progressLayout);

		// 全体
		baseLayout = new FrameLayout(avg);
		baseLayout.addView(frameLayout);

		screenLayout.addView(baseLayout);
	}

	// 商品一覧の破棄
	private void deleteView() {
		// Removes the spinner first, then detaches everything. Nulling listView makes later hide
		// calls no-ops.
		hideProgress();

		screenLayout.removeView(baseLayout);
		baseLayout.removeAllViews();
		baseLayout = null;
		listAdapter = null;
		listView = null;
	}

	// 表示
	public void show(String flag, String itemId) {
		// Resets change for this session and stores the mode before makeView, which reads itemId
		// for the frame height. tick takes over from PhaseWait1.
		change = false;
		this.flag = flag;
		this.itemId = itemId;
		makeView();
		listAdapter.notifyDataSetChanged();
		avg.tCanvasDelta.invalidate();
		avg.tBillingBase.create();
		phase = PhaseWait1;
	}

	// 非表示
	public void hide() {
		// Acts only while the view exists. It hides and cleans up billing but leaves detaching to
		// tick's PhaseFinish branch.
		if (listView != null) {
			listView.setSelection(ListView.INVALID_POSITION);
			listView.invalidateViews();
			listAdapter.notifyDataSetChanged();
			avg.tCanvasDelta.invalidate();
			avg.tBillingBase.clean();
			baseLayout.setVisibility(View.INVISIBLE);
			phase = PhaseFinish;
		}
	}

	// プログレス消去
	void hideProgress() {
		if (progressLayout != null) {
			progressLayout.setVisibility(View.INVISIBLE);
			progressLayout.removeAllViews();
			progressLayout = null;
		}
	}

	// 購入済み更新
	void update(boolean result) {
		// OR-ing keeps an earlier success from being cleared by a later false result.
		change |= result;

		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			avg.tCanvasDelta.invalidate();
		}

		// Only a pending purchase ends the screen. Single-item mode first records success, and
		// both modes then close on the next tick via PhaseHideWait.
		if (phase == PhasePurchaseWait) {
			if (itemId != null) {
				avg.localdata.flags.setLocalFlag(flag, ResultOk);
				phase = PhaseHideWait;
			} else {
				phase = PhaseHideWait;
			}
		}
	}

	// キャンセル
	void cancelled() {
		// Cancelling during the initial wait closes the screen. Cancelling during a purchase
		// returns to PhaseTick so the buttons respond again.
		if (phase == PhaseWait1) {
			if (itemId != null) {
				avg.localdata.flags.setLocalFlag(flag, ResultClose);
			}

			hide();
		}

		if (phase == PhasePurchaseWait) {
			phase = PhaseTick;
		}
	}

	// エラー
	void error() {
		// Acts only in single-item mode with a purchase pending; otherwise phase is left
		// unchanged.
		if (itemId != null && phase == PhasePurchaseWait) {
			avg.localdata.flags.setLocalFlag(flag, ResultError);
			hide();
		}
	}

	// 正常
	void normal() {
		// Returns to the idle phase in which row buttons accept taps.
		phase = PhaseTick;
	}

	// 状態ごとの処理
	public boolean tick(TKey tKey) {

		// The back key is consumed in every phase; once the view is gone, hide does nothing.
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			hide();
			return true;
		}

		switch (phase) {
			case PhaseNone:
				return false;

			case PhaseWait1:
				// Requests details only when billing is idle, otherwise retries on the next tick.
				// storeType 1 uses the overload without an argument.
				if (!avg.tBillingBase.isBusy()) {
					if (avg.settings.storeType == 1) {
						avg.tBillingBase.getDetails();

					} else {
						avg.tBillingBase.getDetails(false);
					}

					phase = PhaseWait2;
				}

				break;

			case PhaseWait2:
				if (avg.tBillingBase.isBusy()) {
					return true;

				} else if (!avg.tBillingBase.isResponseOk()) {
					// Single-item mode reports the failure and closes. List mode asks the user:
					// retry re-enters PhaseWait1, and close hides. PhaseCloseWait has no case, so
					// tick just returns true while the dialog is open.
					if (itemId != null) {
						avg.localdata.flags.setLocalFlag(flag, ResultError);
						hide();

					} else {
						new AlertDialog.Builder(avg).
								setMessage("通信に失敗しました").
								setPositiveButton("リトライ", (DialogInterface dialog, int id) -> phase = PhaseWait1).
								setNegativeButton("閉じる", (DialogInterface dialog, int id) -> hide()).
								setCancelable(false).
								create().
								show();
						phase = PhaseCloseWait;
					}

					return true;
				}

				// Gets the rows to show for itemId (one item, or the whole list when null) and
				// replaces the spinner with them.
				itemList = avg.tBillingItem.getVisibleList(itemId);
				listAdapter.notifyDataSetChanged();
				hideProgress();
				phase = PhaseTick;
				break;

			case PhaseHideWait:
				hide();
				break;

			// Teardown happens here, a tick after hide, and returns false to mark the list done.
			// The owner's reference avg.tBillingList is cleared, so this instance is not reused.
			case PhaseFinish:
				deleteView();
				itemList = null;

				// A successful purchase from the full list restarts the title: the title menu ends
				// and the "title" script reloads.
				if (itemId == null && change) {
					avg.ttitlemenu.endTitle();
					avg.tScript.downloadFirst = false;
					avg.tScript.loadScript("title");
					avg.setPhase(45);
				}

				// "1" only in that same list-mode-with-change case, otherwise "0".
				avg.globaldata.flags.setGlobalFlag("$contents_update", itemId == null && change ? "1" : "0");
				avg.tBillingList = null;
				phase = PhaseNone;
				return false;
		}

		return true;
	}

	// アダプタ
	private class ListAdapter extends BaseAdapter {

		public int getCount() {
			// Zero until details arrive, so the list stays empty behind the spinner.
			return itemList != null ? itemList.size() : 0;
		}

		public Object getItem(int position) {
			// Maps the row position through itemList to the matching entry in the billing item
			// table.
			return avg.tBillingItem.itemList.get(itemList.get(position));
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * Builds a row's views only when there is none to recycle and keeps them in a ViewHolder
		 * tag. The content bind below runs on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			TBillingItem.Item item = (TBillingItem.Item) getItem(position);

			if (convertView == null) {
				holder = new ViewHolder();
				holder.button = new TextView(avg);
				holder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSizeButton * magnification);
				holder.button.setGravity(Gravity.CENTER);

				// Button sized 160x42 design units and placed at (556, 81) inside the row.
				FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams((int) (160 * magnification), (int) (closeSize * magnification));
				buttonLayoutParams.leftMargin = (int) (556 * magnification);
				buttonLayoutParams.topMargin = (int) (81 * magnification);
				holder.button.setLayoutParams(buttonLayoutParams);

				// StateListDrawable uses the first state set that matches, so the empty default
				// set must come last or it would hide the pressed and disabled looks.
				StateListDrawable buttonBackground = new StateListDrawable();

				GradientDrawable buttonDrawable1 = new GradientDrawable();
				buttonDrawable1.setCornerRadius(4 * magnification);
				buttonDrawable1.setColor(0xFF79DE51);
				buttonBackground.addState(new int[]{android.R.attr.state_pressed}, buttonDrawable1);

				GradientDrawable buttonDrawable2 = new GradientDrawable();
				buttonDrawable2.setStroke(border, 0xFF747474);
				buttonDrawable2.setCornerRadius(4 * magnification);
				buttonDrawable2.setColor(Color.WHITE);
				buttonBackground.addState(new int[]{-android.R.attr.state_enabled}, buttonDrawable2);

				GradientDrawable buttonDrawable3 = new GradientDrawable();
				buttonDrawable3.setCornerRadius(4 * magnification);
				buttonDrawable3.setColor(0xFF399E11);
				buttonBackground.addState(new int[]{}, buttonDrawable3);

				holder.button.setBackground(buttonBackground);
				// Taps count only in PhaseTick. Switching to PhasePurchaseWait before purchase
				// makes further taps on any row ignored until a callback resets the phase.
				holder.button.setOnClickListener((View v) -> {
					if (phase == PhaseTick) {
						phase = PhasePurchaseWait;
						TBillingItem.Item item1 = (TBillingItem.Item) getItem((Integer) v.getTag());
						avg.tBillingBase.purchase(item1.itemId);
					}
				});

				holder.button.setWidth((int) (ButtonWidth * avg.tScreenStatus.density));

				// Square icon: the row height less eight borders, e.g. 364 − 16 = 348 at 2.0.
				int iconSize = itemScaledHeight - border * 8;
				holder.icon = new ImageView(avg);
				holder.icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
				holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

				holder.title = new TextView(avg);
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSizeTitle * magnification);
				holder.title.setTextColor(Color.BLACK);
				holder.title.setBackgroundColor(Color.WHITE);
				holder.title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				holder.title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * magnification)));
				holder.title.setPadding(border * 16, 0, 0, 0);

				LinearLayout divider = new LinearLayout(avg);
				divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (2 * magnification)));

				holder.description = new TextView(avg);
				holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSizeDescription * magnification);
				holder.description.setTextColor(Color.BLACK);
				holder.description.setGravity(Gravity.START);
				holder.description.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.description.setPadding(border * 16, border * 16, border * 16, border * 16);

				FrameLayout text = new FrameLayout(avg);
				text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				text.setPadding(0, border * 2, 0, 0);
				text.setBackgroundColor(Color.WHITE);
				text.addView(holder.description);
				text.addView(holder.button);

				LinearLayout text2 = new LinearLayout(avg);
				text2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				text2.setPadding(border * 4, 0, 0, 0);
				text2.setOrientation(LinearLayout.VERTICAL);
				text2.addView(holder.title);
				text2.addView(divider);
				text2.addView(text);

				LinearLayout cell = new LinearLayout(avg);
				cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				cell.setPadding(border * 4, border * 3, border * 2, border * 3);
				cell.setGravity(Gravity.START);
				cell.setBackgroundColor(0x66FFFFFF);
				cell.addView(holder.icon);
				cell.addView(text2);

				view = new LinearLayout(avg);
				view.setLayoutParams(new LinearLayout.LayoutParams(itemScaledWidth, itemScaledHeight));
				view.setPadding(border * 3, border, border * 8, border);
				((LinearLayout) view).addView(cell);

				view.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			holder.icon.setImageBitmap(avg.tStorageBeta.loadSystemImage(FileIcon + item.iconFilename));
			holder.title.setText(item.title);
			holder.description.setText(item.description);

			// Re-tagged on every bind so a recycled button buys the item now shown in its row.
			holder.button.setTag(position);
			boolean isEnabled = !item.purchased;

			if (item.purchased) {
				// 購入済み
				String text = avg.settings.trialDisabled || !item.itemId.equals("0") ? "購入済" : "体験版";
				holder.button.setText(text);
				holder.button.setTextColor(0xFF747474);

			} else {
				// 未購入
				String text;

				// Shows the price unless storeType isn't 1, the store package flag is set and the
				// store mode is 1; only then does the point value appear.
				if ((avg.settings.storeType == 1) || !avg.storePackageFlag || avg.globaldata.environment.getStoreMode() != 1) {
					text = item.price;

				} else {
					text = item.point;
				}

				holder.button.setText(text);
				holder.button.setTextColor(Color.WHITE);

				// An unpurchased item is also disabled when its conditions check fails, which
				// shows the white outlined style.
				if (!avg.tBillingItem.checkConditions(item)) {
					isEnabled = false;
				}
			}

			if (isEnabled) {
				holder.button.setEnabled(true);

			} else {
				holder.button.setEnabled(false);
			}

			return view;
		}
	}

	// ビューホルダー
	private class ViewHolder {
		/**
		 * Row views cached so recycled rows are rebound without rebuilding the layout.
		 */
		ImageView icon;
		TextView title;
		TextView description;
		TextView button;
	}
}
