/*
 * Keeps the game settings in Environment and the persistent flags in Flags, and turns both into a
 * line-based text format. The constructor applies default settings through resetConfig and sizes
 * the flag stores; initGlobalFlags then makes sure required global flag names exist, adding names
 * read from the globalflags text. saveBeta writes [environment], [global], [title], [album],
 * [memory] and [select] sections, and loadBeta parses the same sections back into the existing
 * objects. Per-scene read flags go through saveKidokuFlags and loadKidokuFlags on Flags instead.
 */
package jp.garrerix.ayakashi;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class GlobalData extends TData {
	// 設定
	Environment environment;

	// フラグ
	Flags flags;

	// フラグサイズ
	private int sizeTitlemenu;
	/**
	 * These counts, not the byte lengths of the boards, bound how many bits saveBeta writes and
	 * loadBeta reads for each board.
	 */
	private int sizeAlbum;
	private int sizeMemory;

	// ユニークID
	private String id;

	/**
	 * 環境、フラグクラス初期化＆リセット
	 */
	GlobalData(String id, int sizeSelect, int sizeAlbum, int sizeMemory, int sizeTitleMenu) {
		// ユニークID
		this.id = id;

		// 環境クラス初期化
		this.environment = new Environment();
		// resetConfig writes through this.environment, so it must come after the Environment is
		// created; it does not set downloadedFiles, which therefore starts at 0.
		this.resetConfig();

		// セーブフラグ初期化
		this.flags = new Flags(sizeSelect, sizeAlbum, sizeMemory, sizeTitleMenu);

		// フラグサイズ
		this.sizeTitlemenu = sizeTitleMenu;
		this.sizeAlbum = sizeAlbum;
		this.sizeMemory = sizeMemory;
	}

	/**
	 * Only absent names get "0", so a value already loaded or set earlier is never overwritten.
	 */
	void initGlobalFlags(Context ctx) {
		// 必要なグローバルフラグ初期化
		String[] defines = new String[] { "$title_menu", "$title_image", "$title_bgm", "$title_se", "$contents_update" };
		for (int i = 0; i < defines.length; i++) {
			if (this.flags.getGlobalFlag(defines[i]) == null) {
				this.flags.setGlobalFlag(defines[i], "0");
			}
		}

		// globalflags からのフラグ定義読み込み
		List<String> lines = ((Avg) ctx).tStorageBeta.loadText("globalflags");
		if (lines != null) {
			for (String line : lines) {
				// Blank lines and lines starting with ';' are skipped; each other whole line,
				// spaces included, is taken as a flag name.
				if (!line.isEmpty() && line.charAt(0) != ';') {
					if (this.flags.getGlobalFlag(line) == null) {
						LogUtil.log(line + "\n");
						this.flags.setGlobalFlag(line, "0");
					}
				}
			}
		}
	}

	/**
	 * 設定初期化
	 */
	public void resetConfig() {
		// 文字速度
		this.environment.setMessageSpeed(30);

		// 自動速度
		this.environment.setAutoSpeed(50);

		// スキップモード
		this.environment.setSkipMode(false);

		// 効果モード
		this.environment.setEffectMode(true);

		// バイブレーション
		this.environment.setVibrationMode(false);

		// BGM
		this.environment.setBGMVolume(50);

		// SE
		this.environment.setSEVolume(50);

		// Voice
		this.environment.setVoiceVolume(50);

		// Version
		this.environment.setVersion(2);

		// オートボイスモード
		this.environment.setVoiceMode(true);

		// ボイスカットモード
		this.environment.setVoiceCut(false);

		// ストアモード
		this.environment.setStoreMode(0);

		// アニメオフ時スキップ
		this.environment.setAnimOffSkipping(false);
	}

	/**
	 * 環境、セーブフラグをバイナリデータで保存
	 */
	byte[] saveBeta() {
		// getBytes encodes the text with the platform default charset, and loadBeta decodes it
		// with new String(data), which uses the same default.
		String dat = "";

		// 環境（ユニークID）
		dat += "[environment]\n";
		// The id line comes first so that, when loadBeta rejects the id, no setting of the section
		// has been applied yet.
		dat += "id:" + this.id + "\n";

		// 環境（すべての項目を列挙)
		dat += String.format(Locale.US, "%s:%d\n", "MessageSpeed", this.environment.getMessageSpeed());
		dat += String.format(Locale.US, "%s:%d\n", "AutoSpeed", this.environment.getAutoSpeed());
		dat += String.format(Locale.US, "%s:%d\n", "SkipMode", this.environment.getSkipMode() ? 1 : 0);
		dat += String.format(Locale.US, "%s:%d\n", "EffectMode", this.environment.getEffectMode() ? 1 : 0);
		dat += String.format(Locale.US, "%s:%d\n", "VibrationMode", this.environment.getVibrationMode() ? 1 : 0);
		dat += String.format(Locale.US, "%s:%d\n", "BGMVolume", this.environment.getBGMVolume());
		dat += String.format(Locale.US, "%s:%d\n", "SEVolume", this.environment.getSEVolume());
		dat += String.format(Locale.US, "%s:%d\n", "VoiceVolume", this.environment.getVoiceVolume());
		dat += String.format(Locale.US, "%s:%d\n", "Version", this.environment.getVersion());
		dat += String.format(Locale.US, "%s:%d\n", "VoiceMode", this.environment.getVoiceMode() ? 1 : 0);
		dat += String.format(Locale.US, "%s:%d\n", "VoiceCut", this.environment.getVoiceCut() ? 1 : 0);
		dat += String.format(Locale.US, "%s:%d\n", "StoreMode", this.environment.getStoreMode());
		dat += String.format(Locale.US, "%s:%d\n", "DownloadedFiles", this.environment.getDownloadedFiles());
		dat += String.format(Locale.US, "%s:%d\n", "AnimOffSkipping", this.environment.getAnimOffSkipping() ? 1 : 0);

		// グローバルフラグ
		dat += "[global]\n";
		// All pairs share one line as key:value, each followed by a tab, in HashMap order;
		// loadBeta splits on tabs and at the first colon, so keys may not contain ':' or a tab,
		// while values may contain ':'.
		for (String key : this.flags.getGlobalKeys()) {
			dat += key + ":" + this.flags.getGlobalFlag(key) + "\t";
		}
		dat += "\n";

		// タイトルフラグ
		dat += "[title]\n";
		// One digit and a comma per bit, e.g. three title flags with only bit 1 set give "0,1,0,";
		// String.split drops the trailing empty field when loading.
		for (int i = 0; i < this.sizeTitlemenu; i++) {
			dat += (this.flags.getTitleMenuFlag(i) ? 1 : 0) + ",";
		}
		dat += "\n";

		// アルバムフラグ
		dat += "[album]\n";
		for (int i = 0; i < this.sizeAlbum; i++) {
			dat += (this.flags.getAlbumFlag(i) ? 1 : 0) + ",";
		}
		dat += "\n";

		// メモリーフラグ
		dat += "[memory]\n";
		for (int i = 0; i < this.sizeMemory; i++) {
			dat += (this.flags.getMemoryFlag(i) ? 1 : 0) + ",";
		}
		dat += "\n";

		// セレクトフラグ
		dat += "[select]\n";
		// Select slots are whole ints written in decimal, not bits, and the array length bounds
		// the loop.
		for (int i = 0; i < this.flags.select.length; i++) {
			dat += this.flags.select[i] + ",";
		}
		dat += "\n";

		return dat.getBytes();
	}

	/**
	 * 環境、セーブフラグをデータの読み込み
	 */
	void loadBeta(Context ctx, byte[] data) {
		// セクション
		final int ENVIRONMENT = 0;
		final int GLOBAL = 1;
		final int TITLE = 2;
		final int ALBUM = 3;
		final int MEMORY = 4;
		final int SELECT = 5;

		// セクションマップ初期化
		Map<String, Integer> sections = new HashMap<String, Integer>();
		sections.put("[environment]", ENVIRONMENT);
		sections.put("[global]", GLOBAL);
		sections.put("[title]", TITLE);
		sections.put("[album]", ALBUM);
		sections.put("[memory]", MEMORY);
		sections.put("[select]", SELECT);

		// 一行一行スキャンして読み込み
		String[] lines = new String(data).split("\n");
		// -1 matches no section constant, so data lines before the first header are ignored.
		Integer section = -1;
		for (String phrase : lines) {
			// 空行は読み飛ばし、セクション行でセクション切り替え
			if (phrase.length() == 0) {
				continue;
			} else if (phrase.charAt(0) == '[') {
				section = sections.get(phrase);
				continue;
			}

			if (section == ENVIRONMENT) {
				// 環境読み込み
				String[] columns = phrase.split(":", 2);
				if ("id".equals(columns[0])) {
					// Outside debug mode an id that differs from this instance's id stops the
					// whole load, leaving every setting and flag as it is. Once the id is
					// accepted, the global flags are cleared, so any flag missing from the data is
					// lost until initGlobalFlags adds it back.
					if (((Avg)ctx).debugFlag || columns[1].equals(this.id)) {
						this.flags.global.clear();
						continue;
					}
					// IDが一致しない場合は以降を読み込まない
					break;
				}
				// Each known key sets one setting and moves to the next line; keys not listed here
				// are skipped, and settings missing from the data keep their current values.
				if ("MessageSpeed".equals(columns[0])) {
					this.environment.setMessageSpeed(Integer.parseInt(columns[1]));
					continue;
				}
				if ("AutoSpeed".equals(columns[0])) {
					this.environment.setAutoSpeed(Integer.parseInt(columns[1]));
					continue;
				}
				if ("SkipMode".equals(columns[0])) {
					this.environment.setSkipMode((columns[1].equals("1")));
					continue;
				}
				if ("EffectMode".equals(columns[0])) {
					this.environment.setEffectMode((columns[1].equals("1")));
					continue;
				}
				if ("VibrationMode".equals(columns[0])) {
					this.environment.setVibrationMode((columns[1].equals("1")));
					continue;
				}
				if ("BGMVolume".equals(columns[0])) {
					this.environment.setBGMVolume(Integer.parseInt(columns[1]));
					continue;
				}
				if ("SEVolume".equals(columns[0])) {
					this.environment.setSEVolume(Integer.parseInt(columns[1]));
					continue;
				}
				if ("VoiceVolume".equals(columns[0])) {
					this.environment.setVoiceVolume(Integer.parseInt(columns[1]));
					continue;
				}
				if ("Version".equals(columns[0])) {
					this.environment.setVersion(Integer.parseInt(columns[1]));
					continue;
				}
				if ("VoiceMode".equals(columns[0])) {
					this.environment.setVoiceMode((columns[1].equals("1")));
					continue;
				}
				if ("VoiceCut".equals(columns[0])) {
					this.environment.setVoiceCut((columns[1].equals("1")));
					continue;
				}
				if ("StoreMode".equals(columns[0])) {
					this.environment.setStoreMode(Integer.parseInt(columns[1]));
					continue;
				}
				if ("DownloadedFiles".equals(columns[0])) {
					this.environment.setDownloadedFiles(Integer.parseInt(columns[1]));
					continue;
				}
				if ("AnimOffSkipping".equals(columns[0])) {
					this.environment.setAnimOffSkipping((columns[1].equals("1")));
					continue;
				}
			} else if (section == GLOBAL) {
				// グローバルフラグ読み込み
				String[] columns = phrase.split("\t");
				for (String column : columns) {
					if (column.length() <= 0) {
						continue;
					}
					// colon > 0 skips pairs with no colon or an empty key; the value keeps
					// everything after the first colon, e.g. "a:b:c" stores key "a" with value
					// "b:c".
					int colon = column.indexOf(':');
					if (colon > 0) {
						String key = column.substring(0, colon);
						String value = column.substring(colon + 1);
						this.flags.global.put(key, value);
					}
				}
			} else if (section == TITLE) {
				// タイトルフラグ読み込み
				String[] columns = phrase.split(",");
				// Reads up to the smaller of the column count and sizeTitlemenu, e.g. size 5 and
				// "1,0,1," set bits 0 to 2 and leave bits 3 and 4 unchanged; any column other than
				// "1" clears its bit.
				int max = this.sizeTitlemenu;
				if (columns.length < this.sizeTitlemenu) {
					max = columns.length;
				}
				for (int i = 0; i < max; i++) {
					this.flags.setTitleMenuFlag(i, columns[i].equals("1"));
				}
			} else if (section == ALBUM) {
				// アルバムフラグ読み込み
				String[] columns = phrase.split(",");
				int max = this.sizeAlbum;
				if (columns.length < this.sizeAlbum) {
					max = columns.length;
				}
				for (int i = 0; i < max; i++) {
					this.flags.setAlbumFlag(i, columns[i].equals("1"));
				}
			} else if (section == MEMORY) {
				// メモリーフラグ読み込み
				String[] columns = phrase.split(",");
				int max = this.sizeMemory;
				if (columns.length < this.sizeMemory) {
					max = columns.length;
				}
				for (int i = 0; i < max; i++) {
					this.flags.setMemoryFlag(i, columns[i].equals("1"));
				}
			} else if (section == SELECT) {
				// セレクトフラグ読み込み
				String[] columns = phrase.split(",");
				// Columns past select.length are ignored, and slots past the column count keep
				// their values.
				int max = this.flags.select.length;
				if (columns.length < this.flags.select.length) {
					max = columns.length;
				}
				for (int i = 0; i < max; i++) {
					this.flags.select[i] = Integer.parseInt(columns[i]);
				}
			}
		}
	}

	/**
	 * Plain settings holder; setters store any value, and only the two speeds have a stepping
	 * method.
	 */
	class Environment {
		// 文字速度
		private static final int MessageSpeedCount = 3;
		private int messageSpeed;

		// 自動速度
		private static final int AutoSpeedCount = 3;
		private int autoSpeed;

		// メッセージスキップモード
		private boolean skipMode;

		// 効果モード
		private boolean effectMode;

		// バイブレーションモード
		private boolean vibrationMode;

		// BGMボリューム
		private int bgmVolume;

		// SEボリューム
		private int seVolume;

		// Voiceボリューム
		private int voiceVolume;

		// バージョン
		private int version;

		// ボイスオートモード
		private boolean voiceMode;

		// ボイスカットモード
		private boolean voiceCut;

		// ストアモード
		private int storeMode;

		// ダウンロード済みファイル
		private int downloadedFiles;

		// アニメオフ時スキップ
		private boolean animOffSkipping;

		// 文字速度
		void setMessageSpeed(int messageSpeed) {
			this.messageSpeed = messageSpeed;
		}
		/**
		 * Steps 0, 1, 2 and back to 0; any value of 2 or more wraps to 0, e.g. the reset default
		 * 30 becomes 0 on the first step.
		 */
		void incMessageSpeed() {
			if (++this.messageSpeed >= MessageSpeedCount) {
				this.messageSpeed = 0;
			}
		}
		int getMessageSpeed() {
			return this.messageSpeed;
		}

		// 自動速度
		void setAutoSpeed(int autoSpeed) {
			this.autoSpeed = autoSpeed;
		}
		/**
		 * Same cycle over AutoSpeedCount, so the reset default 50 also steps straight to 0.
		 */
		void incAutoSpeed() {
			if (++this.autoSpeed >= AutoSpeedCount) {
				this.autoSpeed = 0;
			}
		}
		int getAutoSpeed() {
			return this.autoSpeed;
		}

		// スキップモード
		void setSkipMode(boolean skipMode) {
			this.skipMode = skipMode;
		}
		boolean getSkipMode() {
			return this.skipMode;
		}

		// 効果モード
		void setEffectMode(boolean effectMode) {
			this.effectMode = effectMode;
		}
		boolean getEffectMode() {
			return this.effectMode;
		}

		// バイブレーションモード
		void setVibrationMode(boolean vibrationMode) {
			this.vibrationMode = vibrationMode;
		}
		boolean getVibrationMode() {
			return this.vibrationMode;
		}

		// BGMボリューム
		void setBGMVolume(int bgmVolume) {
			this.bgmVolume = bgmVolume;
		}
		int getBGMVolume() {
			return this.bgmVolume;
		}

		// SEボリューム
		void setSEVolume(int seVolume) {
			this.seVolume = seVolume;
		}
		int getSEVolume() {
			return this.seVolume;
		}

		// Voiceボリューム
		void setVoiceVolume(int voiceVolume) {
			this.voiceVolume = voiceVolume;
		}
		int getVoiceVolume() {
			return this.voiceVolume;
		}

		// バージョン
		void setVersion(int version) {
			this.version = version;
		}
		int getVersion() {
			return this.version;
		}

		// ボイスオートモード
		void setVoiceMode(boolean voiceMode) {
			this.voiceMode = voiceMode;
		}
		boolean getVoiceMode() {
			return this.voiceMode;
		}

		// ストアモード
		void setStoreMode(int storeMode) {
			this.storeMode = storeMode;
		}
		int getStoreMode() {
			return this.storeMode;
		}

		// ダウンロード済みファイル
		void setDownloadedFiles(int downloadedFiles) {
			this.downloadedFiles = downloadedFiles;
		}
		int getDownloadedFiles() {
			return this.downloadedFiles;
		}

		// ボイスカットモード
		boolean getVoiceCut() {
			return this.voiceCut;
		}
		void setVoiceCut(boolean voiceCut) {
			this.voiceCut = voiceCut;
		}

		// アニメオフ時スキップ
		public boolean getAnimOffSkipping() {
			return this.animOffSkipping;
		}
		public void setAnimOffSkipping(boolean animOffSkipping) {
			this.animOffSkipping = animOffSkipping;
		}
	}

	/**
	 * Holds global name/value strings, int select slots, three bit boards packed eight flags to a
	 * byte, and per-scene read bits packed 32 to an int.
	 */
	class Flags {
		// グローバルフラグ
		private final Map<String, String> global;

		// 選択
		private int[] select;

		// 既読
		private final Map<String, int[]> kidoku;

		// タイトルメニューフラグ
		private byte[] titlemenu;

		// アルバムフラグ
		private byte[] album;

		// メモリーフラグ
		private byte[] memory;

		// コンストラクタ
		Flags(int sizeSelect, int sizeAlbum, int sizeMemory, int sizeTitleMenu) {
			// グローバルフラグ置き場
			this.global = new HashMap<String, String>();

			// セレクトフラグ
			this.select = new int[sizeSelect];

			// システムフラグ
			this.titlemenu = new byte[sizeTitleMenu / 8 + 16];
			// Each board gets size/8 + 16 bytes, e.g. 100 album flags give 12 + 16 = 28 bytes,
			// room for 224 bits.
			this.album = new byte[sizeAlbum / 8 + 16];
			this.memory = new byte[sizeMemory / 8 + 16];

			// 既読フラグはシーンごとに保持
			this.kidoku = new HashMap<String, int[]>();
		}

		/**
		 * Replaces each array with one of the new length through the helpers below, keeping
		 * leading values and zero-filling any growth.
		 */
		void resize(int sizeTitleMenuGallery, int sizeSelect, int sizeAlbum, int sizeMemory, int sizeOption, int sizeTitleMenu) {
			this.select = this.resizeInteger(this.select, sizeSelect);

			this.titlemenu = this.resizeByte(this.titlemenu, sizeTitleMenu / 8 + 16);
			this.album = this.resizeByte(this.album, sizeAlbum / 8 + 16);
			this.memory = this.resizeByte(this.memory, sizeMemory / 8 + 16);
		}

		/**
		 * Returns the same array when the length already matches; otherwise copies the first
		 * min(old, new) values, e.g. [1,2,3] to size 2 gives [1,2] and to size 5 gives
		 * [1,2,3,0,0].
		 */
		private int[] resizeInteger(int[] source, int size) {
			if (source.length == size) {
				return source;
			}
			int[] changed = new int[size];
			int limit = size;
			if (limit > source.length) {
				limit = source.length;
			}
			for (int i = 0; i < limit; i++) {
				changed[i] = source[i];
			}
			return changed;
		}

		private byte[] resizeByte(byte[] source, int size) {
			if (source.length == size) {
				return source;
			}
			byte[] changed = new byte[size];
			int limit = size;
			if (limit > source.length) {
				limit = source.length;
			}
			for (int i = 0; i < limit; i++) {
				changed[i] = source[i];
			}
			return changed;
		}

		// フラグボードから値を取得
		private boolean getFlag(byte[] board, int index) {
			// Flag n lives in byte n >> 3 at bit n & 7, e.g. flag 11 is byte 1, bit 3.
			int pos = index >> 3;
			int bit = index & 7;
			return (board[pos] & (1 << bit)) != 0;
		}

		// フラグボードに値を設定
		private void setFlag(byte[] board, int index, boolean flag) {
			int pos = index >> 3;
			int bit = index & 7;
			// The byte is widened to int, one bit is set or cleared, and the cast keeps the low
			// eight bits, so sign extension does not matter.
			int newer = board[pos];
			if (flag) {
				newer |= (1 << bit);
			} else {
				newer &= ~(1 << bit);
			}
			board[pos] = (byte)newer;
		}

		// 数値キーのグローバルフラグ取得（初期値0）
		int getGlobalFlag(int flag) {
			// Numeric flag n is the global key "s" + n, e.g. 5 maps to "s5"; a missing key reads
			// as 0, and a stored value that is not an integer makes parseInt throw.
			String key = "s" + flag;
			String value = getGlobalFlag(key);
			if (value != null) {
				return Integer.parseInt(value);
			}
			return 0;
		}

		// 数値キーのグローバルフラグ設定
		void setGlobalFlag(int flag, int value) {
			this.setGlobalFlag("s" + flag, String.valueOf(value));
		}

		// グローバルフラグ名からフラグの値取得（初期値null）
		String getGlobalFlag(String key) {
			if (this.global.containsKey(key)) {
				return this.global.get(key);
			}
			return null;
		}

		// グローバルフラグ名からフラグの値取得（初期値0）
		int getGlobalFlagInt(String key) {
			String value = getGlobalFlag(key);
			if (value != null) {
				return Integer.parseInt(value);
			}
			return 0;
		}

		// グローバルフラグ名でフラグの値設定
		void setGlobalFlag(String key, String value) {
			this.global.put(key, value);
		}

		// グローバルフラグ一覧取得
		String[] getGlobalKeys() {
			return this.global.keySet().toArray(new String[0]);
		}

		// グローバルフラグ数取得
		int getGlobalFlagCount() {
			return this.global.size();
		}

		int getSelectFlag(int index) {
			return this.select[index];
		}

		void setSelectFlag(int index, int value) {
			this.select[index] = value;
		}

		void addSelectFlag(int index, int value) {
			// ORs in bit number value, e.g. value 3 on a slot holding 1 gives 9.
			this.select[index] |= (1 << value);
		}

		boolean getAlbumFlag(int index) {
			return this.getFlag(this.album, index);
		}

		void setAlbumFlag(int index, boolean flag) {
			this.setFlag(this.album, index, flag);
		}

		boolean getMemoryFlag(int index) {
			return this.getFlag(this.memory, index);
		}

		void setMemoryFlag(int index, boolean flag) {
			this.setFlag(this.memory, index, flag);
		}

		/**
		 * Allocates (size + 31) >> 5 ints, e.g. 70 flags need 3, only for a scene without a board,
		 * so a board loaded by loadKidokuFlags keeps its bits.
		 */
		void makeKidokuFlag(String scene, int size) {
			if (!this.kidoku.containsKey(scene)) {
				this.kidoku.put(scene, new int[(size + 31) >> 5]);
			}
		}

		/**
		 * Does nothing for a scene without a board; an index past the board first grows it to
		 * exactly vector + 1 ints, e.g. index 100 on a 3-int board gives vector 3 and a 4-int
		 * board.
		 */
		void setKidokuFlag(String scene, int index) {
			if (this.kidoku.containsKey(scene)) {
				int[] board = this.kidoku.get(scene);
				int vector = index >> 5;
				int bit = index & 31;
				if (vector < board.length) {
					board[vector] |= (1 << bit);
				} else {
					int[] newer = new int[vector + 1];
					System.arraycopy(board, 0, newer, 0, board.length);
					newer[vector] |= (1 << bit);
					this.kidoku.put(scene, newer);
				}
			}
		}

		boolean getKidokuFlag(String scene, int index) {
			if (this.kidoku.containsKey(scene)) {
				int[] board = this.kidoku.get(scene);
				int vector = index >> 5;
				int bit = index & 31;
				if (vector < board.length) {
					return (board[vector] & (1 << bit)) != 0;
				}
			}
			return false;
		}

		// 一度読んだシーンのフラグをバイナリデータでセーブ
		byte[] saveKidokuFlags() {
			// Each scene is written as its name, its words as comma-led hex and a closing ':',
			// e.g. board {5, -1} for scene "a" gives "a,5,ffffffff:"; names may not contain ',' or
			// ':'.
			String dat = "";

			// 一つ一つキーごとに回して
			for (String key : this.kidoku.keySet()) {
				// キー保存
				dat += key;

				// ワードデータ保存
				int[] data = this.kidoku.get(key);
				for (int i = 0; i < data.length; i++) {
					dat += String.format(Locale.US, ",%x", data[i]);
				}

				// キーデータの終端を示す
				dat += ":";
			}

			return dat.getBytes();
		}

		// バイナリデータから一度読んだシーンのフラグを読み込み
		void loadKidokuFlags(byte[] data) {
			// Without this check, splitting empty data would yield one blank entry and store a
			// zero-length board under a blank scene name; empty input is what saveKidokuFlags
			// gives for no scenes.
			if (data.length <= 0) {
				return;
			}

			// ":" で分割
			String[] kidokuScene = new String(data).split(":");
			// split drops the empty entry after the last ':'; each entry replaces any board stored
			// for its scene, and scenes absent from the data keep their boards.
			for (String scene : kidokuScene) {
				// ",（カンマ）" で分割
				String[] columns = scene.split(",");

				// ワードデータ変換
				int[] dat = new int[columns.length - 1];
				for (int i = 0; i < dat.length; i++) {
					// Parsed as long and narrowed because Integer.parseInt rejects hex words above
					// 7fffffff, e.g. "ffffffff" becomes 4294967295 and then -1 again.
					dat[i] = (int)Long.parseLong(columns[i + 1], 16);
				}

				// フラグマップに保存
				this.kidoku.put(columns[0], dat);
			}
		}

		boolean getTitleMenuFlag(int index) {
			return this.getFlag(this.titlemenu, index);
		}

		void setTitleMenuFlag(int index, boolean flag) {
			this.setFlag(this.titlemenu, index, flag);
		}
	}
}
