/*
 * Loads game resources (scripts, text, images, sounds) and reads and writes save files. Each
 * lookup tries the bundled assets folder named by the group first and falls back to TPack,
 * resolving asset names against listings that the constructor gathers into assetsSet. Text bytes
 * are XORed with EncryptCode unless they begin with the nonencode magic, then split into Shift_JIS
 * lines. global.save, kidoku.save and the per-slot save files use fixed byte layouts whose bytes
 * are XORed unless avg.debugFlag is set. A one-entry StorageCache is shared by putStorage,
 * putCache, getCache and loadTextCache.
 */
package jp.garrerix.ayakashi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

//**************************************************
//	メモリに読み込んだ内容を保持する
//**************************************************
public class TStorageBeta{
	/**
	 * Host object, used as the Android context (assets, resources, files dirs, toasts, dialogs)
	 * and as the source of settings, globaldata, localdata and script state.
	 */
	private Avg avg;				//
	/**
	 * App-internal files directory; copySound and copyFilePack2 write their copies here, and
	 * destroy removes the .ogg files from it.
	 */
	private File localPath;			//
	/**
	 * Root for data-path text, JPEGs, putStorage output and existence checks.
	 */
	private File dataPath;			//
	/**
	 * Directory for global.save, kidoku.save, slot save files and save-path JPEGs.
	 */
	private File savePath;			//
	private TPack tPack;			//

	/**
	 * Holds only the most recent filename/bytes pair, so each put replaces the earlier entry.
	 */
	private StorageCache cache = new StorageCache();			
	/**
	 * Maps an assets group folder to the file names listed in it, filled once by the constructor;
	 * a group whose listing threw has no entry, so get returns null for it.
	 */
	private final Map<String,Set<String>> assetsSet = new HashMap<>();
	/**
	 * Matches any name whose last three characters are ogg, e.g. "bgm01.ogg"; used both to pick
	 * sound copies for deletion and to decide whether ".ogg" must be appended.
	 */
	private static final String RegexSoundFilename = ".*ogg$";
	/**
	 * Matches names ending in txt; loadTextFromDataPath appends ".txt" when this fails.
	 */
	private static final String RegexTextFilename = ".*txt$";

	private static final String NomediaFilename = ".nomedia";
	private static final String GlobalFilename = "global.save";
	private static final String KidokuFilename = "kidoku.save";
	private static final String SaveDirectory = "save";

	/**
	 * Group names are used both as assets folder names and as TPack group names.
	 */
	static final String GroupText = "text";
	static final String GroupScript = "script";
	static final String GroupSound = "sound";
	static final String GroupImage = "img";
	static final String GroupSystemImage = "sysimg";
	static final String GroupChr = "chr";

	/**
	 * One-byte XOR key; XORing twice restores a byte, so checkNonEncode and enc both encode and
	 * decode with the same loop.
	 */
	static final int EncryptCode = 0xa7;
	static final int EncryptCodeDWORD = 0xa7a7a7a7;

	/**
	 * An 11-byte prefix marking a plain text file; checkNonEncode leaves such files untouched,
	 * prefix included.
	 */
	private final byte[] nonencode = {';','n','o','n',' ','e','n','c','o','d','e',};		//非暗号化確認用マジック


	//**************************************************
	//	フィールド・コンストラクタ・デストラクタ
	//**************************************************
	TStorageBeta(Avg avg, String dataDir, String saveDir){
		// Every one of these folders is listed so loadBytesFromAssets can resolve names against
		// it.
		String[] assetsGroup = {GroupScript, GroupText, GroupImage, GroupChr, GroupSound, GroupSystemImage};

		this.avg = avg;

		//外部保存に対応していない場合はsdcard以外、対応している場合はsdcardかsdcard/external_sdから探す
		localPath = avg.getFilesDir();
		// The data path gets no subdirectory, while the save path gets "save" appended, e.g.
		// saveDir "game" gives <root>/game/save.
		dataPath = makeBasePath(dataDir, null);
		savePath = makeBasePath(saveDir, SaveDirectory);
		// Must run after savePath is set, because makeNomedia builds its path from it.
		makeNomedia();		//saveディレクトリにも.nomediaファイルを作る

		//ビルトインパックをを扱うクラスを作る
		tPack = new TPack(avg);

		////assetsのファイルリストを分析して、ファイル名補正ができる形に準備する
		for (String group : assetsGroup) {
			// A failing group is skipped, so the other groups are still listed.
			try {
				String[] fileNames = avg.getAssets().list(group);
				Set<String> fileNameSet = new HashSet<>(Arrays.asList(fileNames));
				assetsSet.put(group, fileNameSet);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Deletes every .ogg copy in localPath and prints each name it sees, then prints the names
	 * that remain.
	 */
	public void destroy() {
		String[] fileNames = localPath.list();
		for(String fileName : fileNames) {	//sound-cache ファイル全削除
			if(fileName.matches(RegexSoundFilename)){//サウンドキャッシュのOGGのみ削除
			  File file = new File(localPath, fileName);
			  file.delete();
		  }
		  System.out.println(fileName);
		}
		fileNames = localPath.list();
		for(String fileName : fileNames) {
			System.out.println(fileName);
		}
	}
	/**
	 * With a null or empty externalDir, returns the app-specific external files directory and
	 * ignores subDir. Otherwise the root is external_sd when getExternalSd accepts it, else
	 * primary external storage, and the directory is created if missing; the result of mkdirs is
	 * not checked.
	 */
	private File makeBasePath(String externalDir, String subDir){
		if(externalDir == null || externalDir.isEmpty()){
			return avg.getExternalFilesDir(null);
		}else{
			File path = getExternalSd();
			if(path == null) path = Environment.getExternalStorageDirectory();

			File dir;
			if(subDir == null) 
				dir = new File(path, externalDir);
			else 
				dir = new File(new File(path, externalDir), subDir);

			if(dir.exists() == false) 
				dir.mkdirs();
			return dir;
		}
	}
	/**
	 * Returns null when settings.storeType is 1, when external_sd is missing or not a directory,
	 * or when no probe file can be created there.
	 */
	private File getExternalSd(){
		if(this.avg.settings.storeType == 1){
			//非対応を選択
			return null;
		}

		//外部sdcard取得を試みる。失敗はnull返し
		File path = Environment.getExternalStorageDirectory();
		File dire = new File(path.getPath(), "external_sd");
		if(dire.exists() == false || dire.isDirectory() == false) return null;

		//外部sdcard存在の確認
		try {
			// Creating and deleting a temp file proves the directory is writable, not merely
			// present.
			File temp = File.createTempFile("__avgfile__test__", null, dire);
			if(temp.exists()){
				temp.delete();
				return dire;
			}
		} catch (IOException e) {
		}
		return null;
	}
	/**
	 * Creates an empty .nomedia in savePath so media scanners skip it; creation errors are
	 * ignored.
	 */
	private void makeNomedia(){
		File nomedia = new File(savePath, NomediaFilename);
		if(nomedia.exists() == false){
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
			}
		}
	}


	//**************************************************
	//		データパスを返す
	//**************************************************
	File getDataPath(){
		return dataPath;
	}


	//**************************************************
	//		packの初期化
	//**************************************************
	void initializePack(){
		tPack.initialize();
	}

	
	//**************************************************
	//		assets/scriptかpackのファイル名を一覧にして返す
	//		「sakura.src」→「sakura」
	//**************************************************
	List<String> getScriptList(){
		// Either listing may be null, and each null source is skipped.
		Set<String> assets = assetsSet.get(GroupScript);
		Set<String> pack = tPack.getFileList(GroupScript);
		List<String> list = new ArrayList<>();

		if(assets != null){
			for(String filename : assets){
				// Strips from the last ".src" onward, e.g. "sakura.src" gives "sakura"; a name
				// without ".src" is kept as is, and a name found in both sources appears twice.
				int i = filename.lastIndexOf(".src");
				if(i != -1) 
					filename = filename.substring(0, i);
				list.add(filename);
			}
		}
		if(pack != null){
			for(String filename : pack){
				int i = filename.lastIndexOf(".src");
				if(i != -1) 
					filename = filename.substring(0, i);
				list.add(filename);
			}
		}
		// Sorted in natural String order across both sources.
		Collections.sort(list);
		return list;
	}

	//**************************************************
	//		オリジナルのファイル読み込み。失敗はnull。
	//		mode: 0=サウンド, 1=テキスト, 2=画像
	//**************************************************
	private byte[] loadBytesFromAssets(String group, String filename, int mode){
		Set<String> fileNames = assetsSet.get(group);
		if(fileNames == null || fileNames.size() == 0)
			return null;

		//assetsから読み出すためのファイル名生成
		filename = new TStorageBetaExt(filename, mode).getFilename(fileNames);
		if(filename == null) 
			return null;
		try {
			DataInputStream in = new DataInputStream(avg.getAssets().open(new File(group, filename).getPath()));
			byte[] bytes;
			try {
				// The buffer is sized from available(); on an early end of stream, the unread tail
				// stays zero.
				int all = in.available();
				bytes = new byte[all];
				// rest counts bytes still missing and all-rest is the write offset, e.g. all=10
				// with a first read of 6 leaves rest=4 and reads next at offset 6.
				for(int rest = all, read ; rest > 0 ; rest -= read){
					read = in.read(bytes, all-rest, rest);
					if(read == -1)
						break;
				}
			} finally {
				in.close();
			}
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Works in place and returns the same array: data starting with the magic is returned
	 * unchanged, and anything else, including data shorter than 11 bytes, has every byte XORed
	 * with EncryptCode.
	 */
	private byte[] checkNonEncode(byte[] bytes){
		if(bytes == null) 
			return null;

		//非暗号化ファイルか調べる
		boolean nonEncodeFlag = bytes.length >= nonencode.length;
		// Because the flag starts false for short input, && never evaluates bytes[i], so no index
		// goes past the end.
		for(int i = 0 ; i < nonencode.length ; i++)		//暗号化有無の確認。nonencodeと同じだったら暗号化無し
			nonEncodeFlag = nonEncodeFlag && (nonencode[i] == bytes[i]);

		//必要に応じて暗号解除
		if(!nonEncodeFlag){
			for(int i = 0 ; i < bytes.length ; i++)
				bytes[i] ^= EncryptCode;
		}
		return bytes;
	}
	/**
	 * Asset text is decoded here, before line splitting.
	 */
	private byte[] loadTextFromAssets(String group, String filename){
		return checkNonEncode(loadBytesFromAssets(group, filename, TStorageBetaExt.ModeText));
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//		テキストファイルの読み込み。失敗はnull。1行づつのリストで返す
	//		SJISに変換ておく。暗号化されてる場合は戻しとく
	//		フォルダ付きでフルパス指定
	/////////////////////////////////////////////////////////////////////////////////////////////
	List<String> loadText(String filename){
		// Splits at the first '/', e.g. "script/a.txt" gives group "script" and name "a.txt", and
		// "a/b/c" gives "a" and "b/c"; a name without a slash goes to the text group.
		int index = filename.indexOf('/');
		if(index == -1)
			return loadText(GroupText, filename);

		return loadText(filename.substring(0, index), filename.substring(index + 1));
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	//		テキストファイルの読み込み。失敗はnull。1行づつのリストで返す
	//		SJISに変換ておく。暗号化されてる場合は戻しとく
	//		指定フォルダー
	/////////////////////////////////////////////////////////////////////////////////////////////
	List<String> loadText(String group, String filename){
		//SJISに変換ておく。暗号化されてる場合は戻しとく
		byte[] bytes;

		//assetsから読み込み。なければpackから読み込みを試みる
		bytes = loadTextFromAssets(group, filename);
		// Bytes from tPack.read go to encodeText without passing through checkNonEncode.
		if(bytes == null){
			bytes = tPack.read(group, filename, TStorageBetaExt.ModeText);
			if(bytes == null) 
				return null;
		}
		return encodeText(bytes);
	}

	//**************************************************
	//	データパスからテキストファイルを読み込む
	//**************************************************
	List<String> loadTextFromDataPath(String filename){
		// "intro" becomes "intro.txt", while "intro.txt" is used as is.
		if(filename.matches(RegexTextFilename) == false)
			filename += ".txt";
		File file = new File(dataPath, filename);

		//ファイルが存在するか確認
		if(file.isFile() == false)
			return null;

		//ファイルから読み込む。失敗はnull。暗号化されている場合は戻しとく
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				// Reads once into a buffer sized by available(); the bytes are then decoded and
				// split like asset text.
				byte[] bytes = new byte[in.available()];
				in.read(bytes, 0, bytes.length);
				return encodeText(checkNonEncode(bytes));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	//		キャッシュ済みテキストの読み込み
	/////////////////////////////////////////////////////////////////////////////////////////////
	List<String> loadTextCache(String filename){
		// Returns lines only when filename equals the last cached name; cached bytes are not
		// passed through checkNonEncode.
		byte[] bytes = cache.get(filename);
		if(bytes == null) 
			return null;

		//キャッシュから読み込み。失敗はnull
		return encodeText(bytes);
	}

	//**************************************************
	//		テキストファイルのバイトデーター変換。失敗はnull。1行づつのリストで返す
	//		SJISとして読み込む
	//**************************************************
	List<String> encodeText(byte[] bytes){
		// Decodes as Shift_JIS and splits with readLine, which drops \n, \r\n and \r. Null input
		// gives null and empty input an empty list; on an exception, the lines read so far are
		// returned.
		if(bytes == null) 
			return null;

		List<String> strings = new ArrayList<>();

		//バイナリをSJISで読み込み
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), "SJIS"));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					strings.add(line);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
		}
		return strings;
	}

	//**************************************************
	//		フォルダづき
	//**************************************************
	Bitmap loadSystemImage(String filename){
		return loadImage(GroupSystemImage, filename);
	}
	/**
	 * "chr/a.png" loads "a.png" from group "chr"; a name without a slash uses the img group.
	 */
	Bitmap loadImage(String filename){
		int index = filename.indexOf('/');
		if(index == -1)
			return loadImage(GroupImage, filename);

		return loadImage(filename.substring(0, index), filename.substring(index + 1));
	}
	//**************************************************
	//		画像読み込み
	//**************************************************
	Bitmap loadImage(String group, String filename){
		return loadImage(group, filename, true);
	}
	/**
	 * Tries assets first, then the pack, and returns null when neither yields a decodable image.
	 */
	Bitmap loadImage(String group, String filename, boolean showDialog){
		Bitmap bmp = null;
		byte[] bytes;

		//assetsから読み込み。なければpackから読み込みを試みる
		bytes = loadBytesFromAssets(group, filename, TStorageBetaExt.ModeImage);
		if(bytes == null){
			bytes = tPack.read(group, filename, TStorageBetaExt.ModeImage);
		}
			
		////バイナリをBitmapに変換
		if(bytes != null){
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at 4 bytes per pixel first; on OutOfMemoryError it collects garbage and
			// retries at ARGB_4444, 2 bytes per pixel, and a second OutOfMemoryError propagates.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			} catch (OutOfMemoryError e) {
				System.gc();
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			}
		}
		//イメージセーブの場合は無視する
		if(bmp == null && !"capture".equals(filename)){
			Toast.makeText(avg, "file not found: " + group + "/" + filename, Toast.LENGTH_SHORT).show();
			if(showDialog){
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
					}
				};
				String message = "file not found: " + group + "/" + filename;
				new AlertDialog.Builder(avg).setMessage(message).setPositiveButton("OK", listener).setCancelable(true).create().show();
			}
		}
		return bmp;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//		サウンドファイルをappの私的フォルダにコピーする
	//		フルパス
	/////////////////////////////////////////////////////////////////////////////////////////////
	String copySound(String filename){
		// A name without a slash uses group "se"; with a slash, the part before it picks the pack
		// group.
		int index = filename.indexOf('/');
		if(index == -1)
			return copySound("se", filename);

		return copySound(filename.substring(0, index), filename.substring(index + 1));
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	//		サウンドファイルをappの私的フォルダにコピーする
	//		assetsはsoundフォルダから、packは指定groupから探す
	/////////////////////////////////////////////////////////////////////////////////////////////
	String copySound(String group, String filename){
		//私的フォルダにコピー
		if(!filename.matches(RegexSoundFilename))
			filename += ".ogg";
		// The copy in localPath is overwritten on each call with the same name.
		File file = new File(localPath, filename);

		//assetsから読み込み。なければpackから読み込みを試みる
		byte[] bytes = loadBytesFromAssets(GroupSound, filename, TStorageBetaExt.ModeNone);
		if (bytes != null) {
			try {
			// A failed write returns null without trying the pack.
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(bytes, 0, bytes.length);
			} } catch (Exception ee) { return null; }	// a failed copy is not found
			return file.getAbsolutePath();
		}

		return tPack.copy(group, filename, TStorageBetaExt.ModeNone);
	}

	

	/////////////////////////////////////////////////////////////////////////////////////////////
	//			リソースpackファイルのコピー
	/////////////////////////////////////////////////////////////////////////////////////////////
	String copyFilePack2(String filename){
		// The local target keeps the full relative name, while the raw resource is looked up by
		// its last component, e.g. "dir/foo" looks up raw "foo" and writes localPath/dir/foo.
		String localFileName = new File(localPath, filename).getAbsolutePath();
		File file = new File(localFileName);
		String extractFileName = new File(filename).getName();
		Resources resource = avg.getResources();
		int id = resource.getIdentifier(extractFileName, "raw", avg.getPackageName());
		if(id != 0){
			boolean result = false;
			byte[] b = new byte[4096];
			int len;

			try{
				InputStream in = resource.openRawResource(id);
				try{
					OutputStream out = new FileOutputStream(file);
					try{
						// Copies in 4 KB chunks until read returns 0 or -1.
						while((len = in.read(b)) > 0)
							out.write(b, 0, len);
						result = true;
					}finally{
						out.close();
					}
				}finally{
					if(in != null) in.close();
				}
			}catch(IOException e){
			}
			// Returns a path only when the copy loop finished; an id of 0 or an IOException gives
			// null.
			if(result)
				return file.getAbsolutePath();
		}
		return null;
	}

	


	/////////////////////////////////////////////////////////////////////////////////////////////
	//		暗号化
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void enc(int code, byte[] bytes){
		// Callers that save pass 0; loaders pass the file's first byte. A header written as 0x0a
		// and XORed becomes 0xad, which is -83 as a signed byte, so encoded files are decoded,
		// while debug files keep 0x0a (10) and are read as plain.
		if(code == 0 || code == -83){
			for(int i = 0 ; i < bytes.length ; i++)
				bytes[i] ^= EncryptCode;
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	//		グローバル変数保存
	/////////////////////////////////////////////////////////////////////////////////////////////
	void saveGlobalData(){
		// global.save holds a header byte, a digest-length byte, the MD5 digest, then the
		// globaldata block. The digest is taken over the plain block before XOR, and
		// loadGlobalData recomputes it after decoding. Every failure is ignored.
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(savePath, GlobalFilename)));
			try {
				//グローバルデータの保存
				byte[] head = {0x0a};
				byte[] block = avg.globaldata.saveBeta();
				MessageDigest msgDgst = MessageDigest.getInstance("MD5");
				byte[] digest = msgDgst.digest(block);
				// MD5 yields 16 bytes, so this byte is 16 before any XOR.
				byte[] headDigest = {(byte)digest.length};
				// In debug mode, all four parts are written plain and the header stays 0x0a.
				if(avg.debugFlag == false){
					enc(0, block);
					enc(0, headDigest);
					enc(0, digest);
					enc(0, head);
				}

				out.write(head);
				out.write(headDigest);
				out.write(digest);
				out.write(block);
			} finally {
				out.close();
			}
		} catch (Exception e) {
		}
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(savePath, KidokuFilename)));
			try {
				//既読フラグの保存
				byte[] data = avg.globaldata.flags.saveKidokuFlags();
				// Read flags are XORed regardless of debugFlag, matching the unconditional enc(0,
				// ...) in loadGlobalData.
				enc(0, data);
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//		グローバル変数取り込み
	/////////////////////////////////////////////////////////////////////////////////////////////
	public boolean loadGlobalData(){
		//以前のグローバルデータの取り込み
		////////////////////////////////////////////////
		File file = new File(savePath, GlobalFilename);
		// A missing global.save counts as success and skips loading the read flags.
		if(file.isFile() == false)
			return true;
		boolean loadFlag = false;
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				//入力
				//////////////////////////////////////
				if(in.available() > 2){
					byte[] head = new byte[1];
					in.read(head);
					byte[] headDigest = new byte[1];
					in.read(headDigest);
					// The length byte is decoded first because it sizes the digest buffer, e.g. a
					// stored 0xb7 decodes back to 16.
					enc(head[0], headDigest);
					// At least one block byte must follow the digest; otherwise loading is treated
					// as failed.
					if(in.available() > headDigest[0]) {
						byte[] digest = new byte[headDigest[0]];	////digestレングスに満たない場合は例外をキャッチ
						in.read(digest);
						enc(head[0], digest);
	
						// Everything still available after the digest is the block.
						byte[] block = new byte[in.available()];
						in.read(block);
						enc(head[0], block);
	
						//チェックサム
						////////////////////////////////////
						MessageDigest msgDgst = MessageDigest.getInstance("MD5");
						byte[] bytes = msgDgst.digest(block);

						//チェック
						boolean hitFlag = digest.length == bytes.length;	
						// Compares byte by byte; globaldata.loadBeta runs only on a full match.
						for(int i = 0 ; i < digest.length ; i++)
							hitFlag = hitFlag && (digest[i] == bytes[i]);	
						if(hitFlag){
							avg.globaldata.loadBeta(avg, block);
							loadFlag = true;
						}
					}
				}
				//////////////////////////////////////
				//入力ここまで
			} finally {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			return false;
		}
		// A short file or a digest mismatch returns false before kidoku.save is touched.
		if(loadFlag == false)
			return false;

		//既読フラグの取り込み
		////////////////////////////////////////////////
		try {
			file = new File(savePath, KidokuFilename);
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				//入力
				//////////////////////////////////////
				byte[] bytes;

				// Reads the whole file in 4 KB chunks rather than trusting available().
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				try{
					int read;
					bytes = new byte[1024*4];
					while((read = in.read(bytes, 0, bytes.length)) != -1)
						buffer.write(bytes, 0, read);
					bytes = buffer.toByteArray();
				}finally{
					buffer.close();
				}

				enc(0,bytes);
				avg.globaldata.flags.loadKidokuFlags(bytes);
				//////////////////////////////////////
				//入力ここまで
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return true;
	}


	//**************************************************
	//		ローカルデータ保存
	//**************************************************
	void saveLocalData(LocalData data, String filename){
		// A slot file holds a separator byte, three 2-byte little-endian lengths, then the IMEI,
		// title and message bytes, the separator again and the body. All errors are ignored.
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(savePath, filename)));
			try{
				// The body comes from avg.localdata, not from the data argument.
				byte[] bytes = avg.localdata.saveBeta();

				//メッセージ部の取り出し
				String imeienc = avg.settings.imeienc;
				String title = avg.localdata.script.getSaveTitle();
				String message = avg.localdata.script.getMessage();
				// When the script message is empty, it falls back to the visible selection
				// captions, then to tScript.saveMessage; otherwise it stays as it was.
				if(message == null || message.length() == 0){
					if(avg.tSelect.getVisible() == true){
						message = avg.tSelect.getCaptions();
					}else if(avg.tScript.saveMessage != null){
						message = avg.tScript.saveMessage;
					}
				}

				byte[] f3 = {0x0a};											//区切り文字とファイル管理
				byte[] f4 = {};												//IMEI読み込み暗号化
				byte[] f5 = {};												//タイトル読み込み暗号化
				byte[] f6 = {};												//メッセージ部読み込み暗号化
				// Bytes use the platform default charset, and the stored lengths count bytes, not
				// characters.
				if(imeienc != null)		f4 = imeienc.getBytes();
				if(title !=null)		f5 = title.getBytes();
				if(message != null)		f6 = message.getBytes();
				// In debug mode, everything is written plain with a first byte of 0x0a.
				if(avg.debugFlag == false){
					enc(0, f3);
					enc(0, f4);
					enc(0, f5);
					enc(0, f6);
					enc(0, bytes);
				}

				//ファイル出力
				out.write(f3);
				// Low byte first, e.g. a length of 300 is written as 0x2c then 0x01.
				out.write(f4.length & 0xff);
				out.write(f4.length >> 8 & 0xff);
				out.write(f5.length & 0xff);
				out.write(f5.length >> 8 & 0xff);
				out.write(f6.length & 0xff);
				out.write(f6.length >> 8 & 0xff);
				if(f4.length > 0)	out.write(f4);
				if(f5.length > 0)	out.write(f5);
				if(f6.length > 0)	out.write(f6);
				// The second separator is counted by the +1 in loadLocalData's skip length.
				out.write(f3);
				out.write(bytes);
			}finally{
				out.close();
			}
		}catch(Exception e){
		}
	}

	//**************************************************
	//		ローカルデータ読み込み
	//**************************************************
	boolean loadLocalData(LocalData data, String filename){
		// Decodes the body with the header byte as the enc code and hands it to data.loadBeta; any
		// exception, including one from loadBeta, gives false.
		File file = new File(savePath, filename);
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				//入力
				//////////////////////////////////////
				byte[] bytes;

				//バージョン番号
				bytes = new byte[1];
				in.read(bytes);
				// The header byte is -83 for encoded files and 10 for debug files.
				int code = bytes[0];

				//メッセージ部分と区切り文字を飛ばす
				bytes = new byte[6];
				in.read(bytes);
				// The three string lengths plus 1 for the second separator, e.g. lengths 0, 5 and
				// 20 skip 26 bytes.
				int n = ((bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8) +
						((bytes[2] & 0xFF) | (bytes[3] & 0xFF) << 8) +
						((bytes[4] & 0xFF) | (bytes[5] & 0xFF) << 8) + 1;
				bytes = new byte[n];
				in.read(bytes);

				//本体の読み込み
				bytes = new byte[in.available()];
				in.read(bytes);
				enc(code , bytes);
				data.loadBeta(bytes);
				//////////////////////////////////////
				//入力ここまで
			}finally{
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}


	//**************************************************
	//		セーブデータの文字列部分読み込み
	//**************************************************
	public String[] loadLocalDataStrings(String filename){
		// Returns {imeienc, title, message}; an entry stays null when its length is 0. Any
		// exception sets the first entry to "error" and the others to null.
		String[] strings = new String[3];
		File file = new File(savePath, filename);
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				//入力
				//////////////////////////////////////
				byte[] bytes;

				//バージョン番号
				bytes = new byte[1];
				in.read(bytes);
				int code = bytes[0];
				byte[] header = new byte[6];
				in.read(header);

				//IMEIenc用
				int n4 = ((header[0] & 0xFF) | (header[1] & 0xFF) << 8);
				// Each string is decoded with the same header-based code and built with the
				// default charset, matching how saveLocalData produced the bytes.
				if(n4 > 0){
					bytes = new byte[n4];
					in.read(bytes);
					enc(code, bytes);
					strings[0] = new String(bytes);
				}

				//タイトル用
				int n5 = ((header[2] & 0xFF) | (header[3] & 0xFF) << 8);
				if(n5 > 0){
					bytes = new byte[n5];
					in.read(bytes);
					enc(code, bytes);
					strings[1] = new String(bytes);
				}

				//メッセージ用
				int n6 = ((header[4] & 0xFF) | (header[5] & 0xFF) << 8);
				if(n6 > 0){
					bytes = new byte[n6];
					in.read(bytes);
					enc(code, bytes);
					strings[2] = new String(bytes);
				}
				//////////////////////////////////////
				//入力ここまで
			}finally{
				in.close();
			}
		} catch (Exception e) {
			strings[0] = "error";
			strings[1] = null;
			strings[2] = null;
		}
		return strings;
	}

	//**************************************************
	//		
	//**************************************************
	boolean isExistsDataPath(String filename){
		// True for directories as well as files.
		File file = new File(dataPath, filename);
		return file.exists();
	}

	//**************************************************
	//		
	//**************************************************
	byte[] getStorageSavePath(String filename){
		// Returns the file's raw bytes without decoding; any failure gives null.
		try {
			FileInputStream in = new FileInputStream(new File(savePath, filename));
			try {
				byte[] bytes = new byte[in.available()];
				in.read(bytes, 0, bytes.length);
				return bytes;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	//**************************************************
	//		テキストファイルをデータストレージに保存
	//		テキストなのでキャッシュする
	//**************************************************
	void putStorage(String filename, byte[] bytes){
		// The cache is updated before the write, so loadTextCache returns these bytes even if
		// writing fails.
		cache.put(filename, bytes);

		File file = new File(dataPath, filename);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return;
		}
	}

	//**************************************************
	//		JPEGでデータストレージに保存
	//**************************************************
	void putStorageJpegDataPath(String filename, Bitmap screen){
		try {
			FileOutputStream out = new FileOutputStream(new File(dataPath, filename));
			try {
				// JPEG quality 86 on the 0–100 scale; any failure is ignored.
				screen.compress(Bitmap.CompressFormat.JPEG, 86, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
		}
	}

	void putStorageJpegSavePath(String filename, Bitmap screen){
		try {
			FileOutputStream out = new FileOutputStream(new File(savePath, filename));
			try {
				screen.compress(Bitmap.CompressFormat.JPEG, 86, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
		}
	}

	String getTimeStampSavePath(String filename) {
		File file = new File(savePath, filename);
		if(file.exists()){
			// Formats the file's last-modified time as yyyy/MM/dd HH:mm in the default time zone;
			// null when the file does not exist.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPANESE);
			return format.format(new Date(file.lastModified()));
		}else 
			return null;
	}

	//**************************************************
	//		
	//**************************************************
	void rmDataFile(String filename){
		File file = new File(dataPath, filename);
		if(file.exists() == true)
			file.delete();
	}

	void rmDataFolder(String filename){
		//フォルダ指定に対応
		new File(avg.getFilesDir().getPath(),new File(filename).getName()).delete();
	}

	//**************************************************
	//		
	//**************************************************
	void rmSaveFile(String filename){
		File file = new File(savePath, filename);
		if(file.exists() == true)
			file.delete();
	}

	//**************************************************
	//		
	//**************************************************
	void rmSaveDir(){
		// Removes the save directory itself along with its contents, including .nomedia.
		File file = new File(savePath.getPath());
		rmRecursive(file);
	}

	//**************************************************
	//		再帰的に削除
	//**************************************************
	private void rmRecursive(File file){
		// Children are removed before their directory because a non-empty directory cannot be
		// deleted.
		if(file.exists() == false) 
			return;
		if(file.isFile()){
			file.delete();
		}else if(file.isDirectory()){
			File[] list = file.listFiles();
			for(File data : list)
				rmRecursive(data);
			file.delete();
		}
	}

	//**************************************************
	//		
	//**************************************************
	void putCache(String filename, byte[] bytes){
		// Shares the single cache slot with putStorage, so either call evicts the other's entry.
		cache.put(filename, bytes);
	}
	byte[] getCache(String filename){
		return cache.get(filename);
	}
	/**
	 * Holds one filename/data pair. get matches by equals, so a null stored name never matches,
	 * and the array is kept by reference, so later changes to it show through.
	 */
	private class StorageCache{
		public String filename;
		public byte[] data;

		public void put(String filename, byte[] bytes){
			this.filename = filename;
			this.data = bytes;
		}
		public byte[] get(String filename){
			if(this.filename != null && this.filename.equals(filename))
				return this.data;
			return null;
		}
	}
}
