/*
 * Builds and runs the title screen: the constructor parses the "listtitle" text into menu sets of
 * button entries, per-set offsets and lists of image, BGM and sound-effect names. start or restart
 * calls initialize, which turns the set chosen by the global flag $title_menu into TMenu buttons,
 * so it must run before tick or render. tick is called every frame and steps a phase state
 * machine. Touch input goes through keyAction, which turns it into a chosen button index; tick
 * then opens sub-screens, starts scripts or exits the app. The fields phase, page, mode and
 * memoryType carry state between these calls, and render draws only the buttons on the current
 * page.
 */
package jp.garrerix.ayakashi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class TTitleMenu {
	/**
	 * Phase values for tick's switch; phase holds one of them.
	 */
	private static final int PNone			= 0;
	private static final int PInitialize	= 1;
	private static final int PCheckDownLoad	= 2;
	private static final int PCheckDownLoadWait	= 3;
	private static final int PLoadBGM		= 4;
	private static final int PTick			= 5;
	private static final int PTick2			= 6;
	private static final int PTickCGMode	= 7;
	private static final int PTickBGMMode	= 8;
	private static final int PTickMemoryMode = 9;
	private static final int PTickMemoryMode2 = 10;
	private static final int PEnd			= 11;
	private static final int PTitleHelpMode	= 100;
	private static final int PTitleErrClose = 101;
	private static final int PTitleErrCloseWait = 102;
	/**
	 * Sound-effect file chosen by initialize, with ".resogg" appended.
	 */
	private String		se = null;
	/**
	 * One array per [menu] section, indexed by the Menu* ids below. A slot stays null when the
	 * section has no key for that item.
	 */
	private List<MenuStatus[]> listMenu;
	/**
	 * Parallel to listMenu: one offset per menu set, added to every button position in that set.
	 */
	private List<TPoint> listOffset;
	private List<String> listImage;
	private List<String> listBGM;
	/**
	 * Lines of the [se] section; initialize picks one by the index in $title_se.
	 */
	private List<String> listSE;
	private int phase;

	/**
	 * Ids index the MenuStatus arrays, items and the title menu flags, and are what keyAction
	 * returns; MenuBufferCount is the slot count, 18.
	 */
	public final static int MenuStart = 0;
	public final static int MenuContinue = 1;
	public final static int MenuCGMode = 2;
	public final static int MenuBGMMode = 3;
	public final static int MenuMemoryMode = 4;
	public final static int MenuMemoryMode2 = 5;
	public final static int MenuConfig = 6;
	public final static int MenuSite = 7;
	public final static int MenuEnd = 8;
	public final static int MenuExtra = 9;
	public final static int MenuGallery = 10;
	public final static int MenuReturn = 11;
	public final static int MenuReturn1 = 12;
	public final static int MenuStart1 = 13;
	public final static int MenuSubStart1 = 14;
	public final static int MenuSubStart2 = 15;
	public final static int MenuSubStart3 = 16;
	public final static int MenuSubStart4 = 17;
	public final static int MenuBufferCount = 18;

	/**
	 * Names are in Menu* id order and build the "$title_enabled_" key in initialize, e.g. id 9
	 * gives "Extra" and the key "$title_enabled_extra". Ids of 18 or more return null.
	 */
	public String getFlagName(int flag_id) {
		String[] name = {
				"Start",
				"Continue",
				"CGMode",
				"BGMMode",
				"MemoryMode",
				"MemoryMode2",
				"Config",
				"Site",
				"End",
				"Extra",
				"Gallery",
				"Return",
				"Return1",
				"Start1",
				"SubStart1",
				"SubStart2",
				"SubStart3",
				"SubStart4",
		};
		if(flag_id < name.length) return name[flag_id];
		return null;
	}

	/**
	 * Rebuilt by each initialize; uses the same indexing as listMenu.
	 */
	private TMenu items[];
	private TTitleHelp tthelp;
	private boolean playVoice;
	private int selected;
	/**
	 * 0 is the main page, 1 is set by Extra and Return1, 2 by Gallery; checkButton shows only
	 * buttons whose entry page equals it.
	 */
	private int page;
	/**
	 * 0 or 1: which memory screen last launched a replay, so start(ModeMemoryMode) reopens the
	 * same screen.
	 */
	private int memoryType;
	private int mode;
	private Avg avg;
	private TVIEW tview;
	public final static int ModeNormal			= 0;
	public final static int ModeMemoryMode		= 1;
	public final static int ModeMemoryMode2		= 2;
	public final static int ModeStart1			= 3;


	/**
	 * Lines starting with ';' and blank lines are skipped; section headers switch block. Each
	 * [menu] header appends a new set and a default offset, so later keys fill the newest set.
	 * Lines in the [flag] block (block 0) match no case and are ignored.
	 */
	TTitleMenu(Context _avg) {
		avg = (Avg)_avg;
		phase = PNone;
		playVoice = true;
		tview = this.new TVIEW();
		listMenu = new ArrayList<MenuStatus[]>();
		listOffset = new ArrayList<TPoint>();
		listImage = new ArrayList<String>();
		listBGM = new ArrayList<String>();
		listSE = new ArrayList<String>();
		List<String> lines = avg.tStorageBeta.loadText("listtitle");
		int block = 0;
		for (String line : lines) {
			line = line.trim();
			if(line.isEmpty() || ';' == line.charAt(0)) {
				continue;
			} else if("[flag]".equals(line)) {
				block = 0; continue;
			} else if("[menu]".equals(line)) {
				listMenu.add(new MenuStatus[MenuBufferCount]);
				listOffset.add(new TPoint());
				block = 1; continue;
			} else if("[image]".equals(line)) {
				block = 2; continue;
			} else if("[bgm]".equals(line)) {
				block = 3; continue;
			} else if("[se]".equals(line)) {
				block = 4; continue;
			}
			// Key is the text before the first ':' and is not trimmed, so "start :x" matches no
			// key; the value is trimmed.
			int sep = line.indexOf(':');
			String key = line.substring(0, sep);
			String val = line.substring(sep+1).trim();
			switch(block) {
			case 1:
				if("start".equals(key)) setTMenu(listMenu.size()-1, MenuStart, val);
				else if("continue".equals(key)) setTMenu(listMenu.size()-1, MenuContinue, val);
				else if("cgmode".equals(key)) setTMenu(listMenu.size()-1, MenuCGMode, val);
				else if("bgmmode".equals(key)) setTMenu(listMenu.size()-1, MenuBGMMode, val);
				else if("memorymode".equals(key)) setTMenu(listMenu.size()-1, MenuMemoryMode, val);
				else if("memorymode2".equals(key)) setTMenu(listMenu.size()-1, MenuMemoryMode2, val);
				else if("config".equals(key)) setTMenu(listMenu.size()-1, MenuConfig, val);
				else if("site".equals(key)) setTMenu(listMenu.size()-1, MenuSite, val);
				else if("end".equals(key)) setTMenu(listMenu.size()-1, MenuEnd, val);
				else if("extra".equals(key)) setTMenu(listMenu.size()-1, MenuExtra, val);
				else if("gallery".equals(key)) setTMenu(listMenu.size()-1, MenuGallery, val);
				else if("return".equals(key)) setTMenu(listMenu.size()-1, MenuReturn, val);
				else if("return1".equals(key)) setTMenu(listMenu.size()-1, MenuReturn1, val);
				else if("start1".equals(key)) setTMenu(listMenu.size()-1, MenuStart1, val);
				else if("substart1".equals(key)) setTMenu(listMenu.size()-1, MenuSubStart1, val);
				else if("substart2".equals(key)) setTMenu(listMenu.size()-1, MenuSubStart2, val);
				else if("substart3".equals(key)) setTMenu(listMenu.size()-1, MenuSubStart3, val);
				else if("substart4".equals(key)) setTMenu(listMenu.size()-1, MenuSubStart4, val);
				else if("offset".equals(key)) {
					// Needs two numbers; with fewer, the default offset stays.
					String[] params = val.split(",");
					if (params.length >= 2) {
						listOffset.set(listOffset.size() - 1, new TPoint(Integer.parseInt(params[0]), Integer.parseInt(params[1])));
					}
				} break;
			// Values are appended in file order, so list indexes follow line order.
			case 2: listImage.add(val); break;
			case 3: listBGM.add(val); break;
			case 4: listSE.add(val); break;
			}
		}
	}

	/**
	 * Value format is file,page,x,y[,flag[,disabled]]. For example "btn,0,100,200,true" gives file
	 * "btn", page 0, x 100, y 200, flag true and disabled false. Only the exact words "true" and
	 * "disabled" set the two booleans.
	 */
	private void setTMenu(int menuSet, int item, String val) {
		String[] params = val.split(",");
		boolean flag = false, disabled = false;
		if(params.length >= 5) flag = params[4].trim().equals("true");
		if(params.length >= 6) disabled = params[5].trim().equals("disabled");
		listMenu.get(menuSet)[item] = new MenuStatus(params[0].trim(),
				Integer.parseInt(params[1].trim()), Integer.parseInt(params[2].trim()),
				Integer.parseInt(params[3].trim()), flag, disabled);
	}

	/**
	 * A pending memory-mode flag on Avg is cleared and forces memory mode. Memory mode keeps the
	 * cursor and page so the replay screen returns as it was; any other mode resets them.
	 */
	public void start(int mode) {
		if(avg.isMemorymodeFlag()) {
			avg.setMemorymodeFlag(false);
			mode = ModeMemoryMode;
		}
		if(mode == ModeMemoryMode) {
			if(memoryType == 0)
				this.mode = ModeMemoryMode;
			else
				this.mode = ModeMemoryMode2;
		} else {
			tview.cursor = 0;
			tview.page = 0;
			selected = -1;
			page = 0;
			this.mode = mode;
		}
		initialize();
	}

	public void restart() {
		initialize();
	}

	/**
	 * Rebuilds every button from the set chosen by $title_menu. An entry with flag set turns its
	 * title menu flag on, but never off.
	 */
	public void initialize() {
		avg.tMessageBeta.initialize();
		
		items = null;
		System.gc();
		items = new TMenu[MenuBufferCount];
		int tm = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
		MenuStatus[] menuStatuses = listMenu.get(tm);
		TPoint offset = listOffset.get(tm);
		for (int i = 0; i < MenuBufferCount; i++) {
			if(menuStatuses[i] != null) {
				if(menuStatuses[i].flag)
					avg.globaldata.flags.setTitleMenuFlag(i, true);
				boolean disabled = false;
				// Only entries marked disabled read their enable flag; a value of 0 shows the
				// greyed state.
				if(menuStatuses[i].disabled) {
					disabled = avg.globaldata.flags.getGlobalFlagInt(
						"$title_enabled_" + getFlagName(i).toLowerCase()) == 0;
				}
				// Screen position is the entry position plus the set offset, e.g. x 100 with
				// offset (20,0) draws at 120.
				items[i] = this.new TMenu(avg.tStorageBeta.loadImage(menuStatuses[i].file),
						menuStatuses[i].x + offset.x, menuStatuses[i].y + offset.y, disabled);
			}
		}
		if(listSE.size() > 0) {
			String sefile = listSE.get(avg.globaldata.flags.getGlobalFlagInt("$title_se"));
			// A comma list picks one entry at random: Math.random() * length, truncated, gives an
			// index from 0 to length-1, so "a,b" yields "a.resogg" or "b.resogg".
			if(sefile.indexOf(",") != -1) {
				String[] choices = sefile.split(",");
				sefile = choices[(int)(Math.random() * choices.length)];
				se = sefile + ".resogg";
			} else {
				se = sefile + ".resogg";
			}
			avg.tmediaplayer.play(TMediaPlayer.TrackSE0, se, false, 1);
		}
		avg.globaldata.flags.setGlobalFlag("$contents_update", "0");
		// The Site button is shown only while item "1" is not purchased; global data is then saved
		// with these flag changes.
		avg.globaldata.flags.setTitleMenuFlag(MenuSite, !avg.tBillingItem.isPurchased("1"));
		avg.tStorageBeta.saveGlobalData();
		tview.visible = true;
		avg.setGameMenuEnabled(false);
	    // Clears the replay target, local script, flags and log so a new game or replay starts
	    // from empty state.
	    avg.memoryScriptFile = null;
		avg.memoryLabelName = null;
	    avg.localdata.script.initialize();
	    avg.localdata.flags.initialize();
	    avg.tlog.clear();
		// The next tick runs the setup phase.
		phase = PInitialize;
	}

	public void hide() {
		if(tview != null)
			tview.visible = false;
	}

	public void tick(TKey key) {		
		// While the save/load screen is open the phase does not advance.
		if(avg.tSaveLoad.getVisible())
			return;

		switch(phase) {
		case PInitialize:
			avg.tCanvasDelta.invalidate();
			if(avg.settings.trialDisabled) {
				if(avg.tBillingItem.isTrial()) {
					phase = PTitleErrClose;
					return;
				}
			}
			// Set before initTitleHelp, which may replace it with PTitleHelpMode when help is
			// available.
			phase = PLoadBGM;
			initTitleHelp();
			break;
		case PLoadBGM:
			// A nonzero $title_bgm_play skips starting the title BGM once and resets the flag to
			// 0.
			if(avg.globaldata.flags.getGlobalFlagInt("$title_bgm_play") == 0)
			avg.tmediaplayer.play(TMediaPlayer.TrackBGM, avg.globaldata.flags.getGlobalFlag("$title_bgm") + ".snd", true, 0);
			else
				avg.globaldata.flags.setGlobalFlag("$title_bgm_play", "0");
			phase = PTick;
			break;
		case PTick:
			if(mode == ModeMemoryMode) {
				mode = ModeNormal;
				avg.tmemorymode.show();
				phase = PTickMemoryMode;
			} else if(mode == ModeMemoryMode2) {
				mode = ModeNormal;
				avg.tmemorymode2.show();
				phase = PTickMemoryMode2;
			} else {
				// ModeStart1 marks that the title was left for a script; the first normal tick
				// back resets it.
				if(mode == ModeStart1)
					mode = ModeNormal;
				// Back on page 1 returns to page 0 with an instant fade; on page 0 or 2 it
				// finishes the app.
				if(key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if(page == 1) {
						page = 0;
						avg.tCanvasDelta.setWipe("fade", 0);
					} else {
						avg.avgFinish();
					}
				} else switch(keyAction(key)) {
				case MenuReturn:
					page = 0;
					break;
				case MenuConfig:
					avg.tconfig.show();
					break;
				case MenuSite:
					showPurchaseDialog();
					break;
				case MenuStart:
					avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
					tview.visible = false;
					avg.tMessageBeta.initialize();
					avg.cleanScript();
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0,
							1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					// The script start phase runs from the next frame; the black bg layer and 1000
					// ms fade cover the switch.
					avg.setPhase(TStatus.PScriptInitialStart);
					break;
				case MenuContinue:
					avg.tSaveLoad.showLoad(TStatus.PTitleTick);
					break;
				case MenuMemoryMode:
					avg.tmemorymode.show();
					phase = PTickMemoryMode;
					break;
				case MenuMemoryMode2:
					avg.tmemorymode2.show();
					phase = PTickMemoryMode2;
					break;
				case MenuCGMode:
					avg.tcgmode.show();
					phase = PTickCGMode;
					break;
				case MenuBGMMode:
					avg.tbgmmode.show();
					phase = PTickBGMMode;
					break;
				case MenuExtra:
					page = 1;
					break;
				case MenuReturn1:
					page = 1;
					break;
				case MenuGallery:
					page = 2;
					break;
				case MenuEnd:
					avg.avgFinish();
					break;
				case MenuStart1:
					avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
					tview.visible = false;
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.tMessageBeta.initialize();
					avg.cleanScript();
					avg.setPhase(TStatus.PScriptInitialStart);
					break;
				case MenuSubStart1:
					avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
					tview.visible = false;
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0,
							1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.tMessageBeta.initialize();
					avg.cleanScript();
					// Each sub-start loads its own startup script from settings before entering
					// the script phase.
					avg.tScript.loadScript(avg.settings.startupScript01);
					avg.setPhase(TStatus.PScriptStart);
					mode = ModeStart1;
					break;
				case MenuSubStart2:
					avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
					tview.visible = false;
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0,
							1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.tMessageBeta.initialize();
					avg.cleanScript();
					avg.tScript.loadScript(avg.settings.startupScript02);
					avg.setPhase(TStatus.PScriptStart);
					mode = ModeStart1;
					break;
				case MenuSubStart3:
					avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
					tview.visible = false;
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.tMessageBeta.initialize();
					avg.cleanScript();
					avg.tScript.loadScript(avg.settings.startupScript03);
					avg.setPhase(TStatus.PScriptStart);
					mode = ModeStart1;
					break;
				case MenuSubStart4:
					avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
					tview.visible = false;
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.tMessageBeta.initialize();
					avg.cleanScript();
					avg.tScript.loadScript(avg.settings.startupScript04);
					avg.setPhase(TStatus.PScriptStart);
					mode = ModeStart1;
					break;
				}
			}
			break;
		case PTickCGMode:
			// A sub-screen tick returns false once it closes, handing control back to the title.
			if(!avg.tcgmode.tick(key))
				phase = PTick;
			break;
		case PTickBGMMode:
			if(!avg.tbgmmode.tick(key)) {
				// Going through PLoadBGM restarts the title BGM after the BGM player screen.
				phase = PLoadBGM;
				playVoice = false;
			}
			break;
		case PTickMemoryMode:
			if(!avg.tmemorymode.tick(key)) {
				// A non-null script file means a scene was picked, so a replay starts; otherwise
				// the title resumes.
				if(avg.memoryScriptFile != null) {
					avg.cleanScript();
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0,
							1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.setPhase(TStatus.PScriptMemoryStart);
					tview.visible = false;
					playVoice = false;
					mode = ModeStart1;
					// Remembered so start returns to this memory screen after the replay.
					memoryType = 0;
				} else {
					phase = PLoadBGM;
					playVoice = false;
				}
			}
			break;
		case PTickMemoryMode2:
			if(!avg.tmemorymode2.tick(key)) {
				if(avg.memoryScriptFile != null) {
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0,
							1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.setPhase(TStatus.PScriptMemoryStart);
					tview.visible = false;
					playVoice = false;
					mode = ModeStart1;
					memoryType = 1;
				} else {
					phase = PLoadBGM;
					playVoice = false;
				}
			}
			break;
		case PEnd:
			avg.avgFinish();
			break;
		case PTitleHelpMode:
			if(!tthelp.tick(key)) {
				phase = PLoadBGM;
			}
			break;
		case PTitleErrClose:
			// Moving to the wait phase first shows the dialog only once; the dialog's callbacks
			// then set PEnd.
			phase = PTitleErrCloseWait;
			showErrorDialog("購入認証が行われておりません。");
			break;
		}
		// Consumes the back key so no later handler in the same frame acts on it.
		if(key.getKeyCode() == KeyEvent.KEYCODE_BACK)
			key.setKeyCode(KeyEvent.KEYCODE_UNKNOWN);
	}

	/**
	 * Same teardown as the start items but with a 250 ms fade, and it leaves phase unchanged.
	 */
	void endTitle() {
		avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
		tview.visible = false;
		avg.tMessageBeta.initialize();
		avg.cleanScript();
		avg.tCanvasDelta.setLayer("bg", "black", 0, 0,
				1.0f, 0, 255, 0);
		avg.tCanvasDelta.setWipe("fade", 250);
	}

	/**
	 * True while a sub-screen or the help frame owns input.
	 */
	public boolean isBusy() {
		return (phase == PTickCGMode || phase == PTickBGMMode || phase == PTickMemoryMode || phase == PTickMemoryMode2 || phase == PTitleHelpMode);
	}

	/**
	 * Down focuses the first enabled, visible button under the press on the current page. Move
	 * keeps focus only while both the down point and the current point are on that button. Up
	 * returns the index of a focused button, the highest one if several, and clears the key.
	 * Cancel clears the key when the press was on a button. Disabled buttons can take focus, but
	 * getFocused reports false, so they are never returned.
	 */
	private int keyAction(TKey key) {
		int ret = -1;
		switch(key.getStatus()) {
		case TKey.StatusDown:
			TPoint point = key.getDownPoint();
			for(int i = 0; i < items.length; i++) {
				if(items[i] != null) {
					if(avg.globaldata.flags.getTitleMenuFlag(i)) {
						if(checkButton(i) && point != null)
							if(items[i].checkPos(point.x, point.y)) {
								items[i].setFocused(true);
								break;
							}
					}
				}
			}
			break;
		case TKey.StatusMove:
		case TKey.StatusLongPressMove:
				for(int i = 0; i < items.length; i++) {
					if(items[i] != null) {
						if(avg.globaldata.flags.getTitleMenuFlag(i)) {
							if(checkButton(i)) {
								TPoint downPoint = key.getDownPoint();
								TPoint currentPoint = key.getCurrentPoint();
								if(downPoint != null && currentPoint != null && items[i].checkPos(downPoint.x, downPoint.y) && items[i].checkPos(currentPoint.x,currentPoint.y))
									items[i].setFocused(true);
								else
									items[i].setFocused(false);
							}
						}
					}
				}
			break;
		case TKey.StatusTapUp:
		case TKey.StatusScrollUp:
		case TKey.StatusLongPressUp:
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if (avg.globaldata.flags.getTitleMenuFlag(i)) {
						if (checkButton(i)) {
							if (items[i].getFocused()) {
								ret = i;
							}
							items[i].setFocused(false);
						}
					}
				}
			}
			key.clear();
			key.clearKeyCode();
			break;
		case TKey.StatusCancel:
			point = key.getDownPoint();
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if (avg.globaldata.flags.getTitleMenuFlag(i)) {
						if (checkButton(i)) {
							if (point != null) {
								if (items[i].checkPos(point.x, point.y)) {
									key.clear();
									key.clearKeyCode();
								}
							}
							items[i].setFocused(false);
						}
					}
				}
			}
			break;
		};
		return ret;
	}

	/**
	 * Uses the set named by $title_menu, so it matches items only while that flag is unchanged
	 * since initialize; callers check items[id] first, which guarantees the entry is non-null.
	 */
	private boolean checkButton(int id) {
		int tm = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
		return (listMenu.get(tm)[id].page == page);
	}

	/**
	 * Draws buttons in id order, only those flagged and on the current page.
	 */
	public void render(Canvas canvas) {
		if(tview.visible) {
			canvas.drawARGB(0,0,0,0);
			for(int i = 0; i < items.length; i++) {
				if(items[i] != null) {
					if (avg.globaldata.flags.getTitleMenuFlag(i)) {
						if(checkButton(i)) {
							items[i].render(canvas);
						}
					}
				}
			}
		}
	}

	public void showPurchaseDialog()
	{
		// A new billing list is created on each call.
		avg.tBillingList = new TBillingList(avg, avg.frameLayout, avg.tScreenStatus);
		avg.tBillingList.show(null, null);
	}

	private void initTitleHelp() {
		// Created once and reused; help is shown only when checkAvailable allows it.
		if (null == tthelp) {
			tthelp = new TTitleHelp(avg);
		}
		if (tthelp.checkAvailable()) {
			phase = PTitleHelpMode;
			tthelp.createFrame();
		}
	}

	 /**
	  * One parsed menu entry: image file, page, position and the flag and disabled options.
	  */
	 class MenuStatus {
		String file;
		int page;
		int x;
		int y;
		boolean flag;
		boolean disabled;

		MenuStatus(String f, int pg, int xx, int yy, boolean fl, boolean dis) {
			file = f;
			page = pg;
			x = xx;
			y = yy;
			flag = fl;
			disabled = dis;
		}
	 }

	/**
	 * One title button, drawn from one frame of a three-frame image.
	 */
	class TMenu {
		private Bitmap image;
		private boolean visible;
		private boolean focus;
		private boolean disabled;
		private int x, y;

		TMenu(Bitmap img, int _x, int _y, boolean disable) {
			image = img;
			x = _x;
			y = _y;
			visible = true;
			focus = false;
			disabled = disable;
		}

		public void render(Canvas canvas) {
			if(image == null || !visible)
				return;
			// the image holds three stacked states: normal, focused, disabled
			int x1 = 0, y1 = 0;
			// Each state is one third of the image height. For a 300-pixel image, h is 100 and the
			// focused frame is rows 100 to 200; disabled overrides focus.
			int w = image.getWidth(), h = image.getHeight() / 3;
			if(disabled) {
				y1 = h * 2;
			} else if(focus) {
				y1 = h;
			}
			canvas.drawBitmap(image,
					new Rect(x1, y1, x1 + w, y1 + h),
					new Rect(x, y, x + w, y + h), null);
		}

		public void setPos(int xx, int yy) {
			x = xx;
			y = yy;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		/**
		 * Hit area is one frame, image width by one third of its height, with exclusive right and
		 * bottom edges.
		 */
		public boolean checkPos(int xx, int yy) {
			if(getVisible())
				if(x <= xx && xx < (x + image.getWidth()))
					if(y <= yy && yy < y + image.getHeight()/3)
						return true;
			return false;
		}

		public void setVisible(boolean b) {
			visible = b;
		}

		public boolean getVisible() {
			return visible && image != null;
		}

		/**
		 * A redraw is requested only when focus actually changes.
		 */
		public void setFocused(boolean b) {
			if(focus != b) {
				avg.tCanvasDelta.setWipe("fade", 0);
				avg.tCanvasDelta.invalidate();
			}
			focus = b;
		}

		/**
		 * Disabled or imageless buttons never report focus, so keyAction can't select them.
		 */
		public boolean getFocused() {
			return !disabled && focus && image != null;
		}
	}

	/**
	 * visible gates render; cursor and page are reset by start.
	 */
	class TVIEW {
		int cursor;
		int page;
		boolean visible;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Both the button and cancelling the dialog set PEnd, so the next tick finishes the app.
	 */
	private void showErrorDialog(String mes) {
		phase = PTitleErrCloseWait;
		AlertDialog.Builder builder = new AlertDialog.Builder(avg); 
		builder.setIcon(R.drawable.icon); 
		builder.setMessage(mes);
		builder.setPositiveButton(
				"閉じる", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						phase = PEnd;
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				phase = PEnd;
			}
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
