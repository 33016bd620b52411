/*
 * Drives eight MediaPlayer slots: BGM at index 0, sound effects at 1 to 6 and the character voice
 * at 7, each with a MediaStatus record whose status field acts as a small state machine. The play,
 * fadein and stop methods only set up a slot's file, volume and status. The caller must invoke
 * tick() regularly, which steps fades, starts a queued next file and replays loops that the
 * completion listener flagged. BGM is opened from the data folder by bare name; other sounds are
 * copied there by copySound and removed again by stopsub. Starting a character voice fades and
 * mutes slot 5 until the voice ends.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;


public class TMediaPlayer {

	/**
	 * Volumes are integers on a 0 to 100 scale, and every player call divides by this value, so a
	 * volume of 80 reaches the player as 0.8.
	 */
	static public final int BGM_MAX_VOLUME = 100;

	static public final int TrackBGM = 0;
	static public final int TrackSE0 = 1;
	static public final int TrackSE1 = 2;
	static public final int TrackSE2 = 3;
	static public final int TrackSE3 = 4;
	static public final int TrackSE4 = 5;
	static public final int TrackSE5 = 6;
	/**
	 * Shares index 5 with TrackSE4, so stopSE, isPlayingSE and the SE loops also reach the
	 * read-aloud voice.
	 */
	static public final int TrackBackVoice = 5;		// 読み上げボイス(キャラクターボイス再生中はミュートされる)
	static public final int TrackVoice = 7;			// キャラクタボイス/コンフィグよりボイスON/OFF選択可
	/**
	 * Size of mediaStatus; valid track indices run from 0 to 7.
	 */
	static private final int TrackMax = 8;


	private Context context;

	/**
	 * Per-slot playback state. nextFile and nextLoopCount hold a file waiting for a fade-out to
	 * finish, and repeatRequest is set by CompletionListener and consumed by tick.
	 */
	class MediaStatus {
		MediaPlayer mediaPlayer;
		String currentFile;
		String nextFile;
		String path;
		int currentLoopCount;
		int nextLoopCount;
		/**
		 * Player volume on the 0 to BGM_MAX_VOLUME scale. The step fades change it each tick; the
		 * timed fade leaves it fixed and derives the output from it.
		 */
		int volume;
		int status;
		byte [] soundBuffer;
		boolean repeatRequest;

		// 時間指定フェードアウト用
		long fadestarttime;
		int fadetime;
	}

	private MediaStatus [] mediaStatus;

	/**
	 * When true, fileNotFound shows no toast and skips its debug updates.
	 */
	boolean disabledToast;

	/**
	 * Values of MediaStatus.status that tick switches on; STATUS_STOP makes tick do nothing for
	 * that slot.
	 */
	static private final int STATUS_STOP = 0;
	static private final int STATUS_FADEIN = 1;
	static private final int STATUS_PLAYING = 2;
	static private final int STATUS_FADEOUT = 3;
	static private final int STATUS_FADEOUT_TIMESET = 4;
	// 以下はキャラクターボイスと読み上げボイスの連動用
	static private final int STATUS_MUTEON_FADE = 5;
	static private final int STATUS_MUTE = 6;
	static private final int STATUS_MUTEOFF = 7;




	/**
	 * Reads each slot's starting volume through getVolume, so the context must be an Avg whose
	 * global settings are already loaded.
	 */
	public TMediaPlayer(Context c) {
		context = c;
		mediaStatus = new MediaStatus[TrackMax];
		for (int i=0; i<TrackMax; i++) {
			mediaStatus[i] = new MediaStatus();
			mediaStatus[i].mediaPlayer = null;
			mediaStatus[i].currentFile = null;
			mediaStatus[i].nextFile = null;
			mediaStatus[i].path = null;
			mediaStatus[i].currentLoopCount = 1;
			mediaStatus[i].nextLoopCount = 1;
			mediaStatus[i].volume = getVolume(i);
			mediaStatus[i].status = STATUS_STOP;
			mediaStatus[i].soundBuffer = null;
			mediaStatus[i].repeatRequest = false;
			mediaStatus[i].fadetime = 0;
			mediaStatus[i].fadestarttime = 0;
		}
		disabledToast = false;
	}

	/**
	 * Restarts the file from the beginning when it is already current. With crossfadeFlag it
	 * queues the file behind a fade-out; otherwise it cuts the slot and starts the file at once. A
	 * loopcount of 0 loops endlessly; n plays the file n times.
	 */
	public void play(int track, String filename, boolean crossfadeFlag, int loopcount) {
		if (filename.equals(mediaStatus[track].currentFile)) {
			// 同じファイルの場合は一旦停止して最初から再生する
			stop(track, false);
			playsub(track, filename, false, loopcount);
		} else if (crossfadeFlag) {
			// The file starts when tick has faded the current one to zero, or on the next tick if
			// the player is already idle.
			mediaStatus[track].nextFile = filename;
			mediaStatus[track].status = STATUS_FADEOUT;
			mediaStatus[track].nextLoopCount = loopcount;
		} else {
			stop(track, false);
			playsub(track, filename, false, loopcount);
		}
	}

	/**
	 * Same as play but without the same-file check, so a crossfade request fades out and restarts
	 * even the current file.
	 */
	public void play2(int track, String filename, boolean crossfadeFlag, int loopcount) {
		if (crossfadeFlag) {
			mediaStatus[track].nextFile = filename;
			mediaStatus[track].status = STATUS_FADEOUT;
			mediaStatus[track].nextLoopCount = loopcount;
		} else {
			stop(track, false);
			playsub(track, filename, false, loopcount);
		}
	}

	public void playVoice(String filename) {
		// Nothing plays when voices are switched off in the settings.
		if (((Avg)context).settings.voiceUse == false) return;
		// Only a read-aloud voice that is actually sounding is faded; tick restores it once the
		// character voice has finished.
		if (isPlaying(TrackBackVoice) == true) {
			mediaStatus[TrackBackVoice].status = STATUS_MUTEON_FADE;
		}
		// Voice files are looked up under the voice/ folder and played once.
		play(TrackVoice, "voice/" + filename, false, 1);
	}

	public void fadein(int track, String filename, int loopCount) {
		// 現在再生中のファイル名が同じなら何もせず再生を継続する
		// ファイル名が異なるなら、現在再生中を停止してファイル名分をフェードインする
		if (filename.equals(mediaStatus[track].currentFile)) return;

		stop(track, false);
		playsub(track, filename, true, loopCount);
	}

	/**
	 * Resolves the file path, sets the starting volume and status, and gets a stopped player for
	 * the slot; playsub2 then loads and starts it.
	 */
	private void playsub(int track, String filename, boolean fadein, int loopcount) {
		if (track == TrackBGM) {
			// BGMはディレクトリを除いたファイル名でデータフォルダから参照する
			int pos = filename.lastIndexOf('/');
			if (pos >= 0) {
				// For example, bgm/title.ogg becomes title.ogg inside the data path.
				filename = filename.substring(pos + 1);
			}
			mediaStatus[track].path = (new File(((Avg) context).tStorageBeta.getDataPath(), filename)).getAbsolutePath();
		} else {
			// A null result from the copy is reported below as a missing file.
			mediaStatus[track].path = ((Avg) context).tStorageBeta.copySound(filename);


		}

		if (fadein) {
			// A fade-in starts silent; tick raises the volume by 2 per call up to the configured
			// level.
			mediaStatus[track].volume = 0;
			mediaStatus[track].status = STATUS_FADEIN;
		} else {
			mediaStatus[track].volume = getVolume(track);
			mediaStatus[track].status = STATUS_PLAYING;
		}
		if (mediaStatus[track].mediaPlayer == null) {
			mediaStatus[track].mediaPlayer = new MediaPlayer();
		} else {
			if (mediaStatus[track].mediaPlayer.isPlaying()) {
				mediaStatus[track].mediaPlayer.stop();
				mediaStatus[track].mediaPlayer.reset();
			}
		}

		// Cleared until playsub2 succeeds, so a failed load never leaves a name that play or
		// fadein would treat as already playing.
		mediaStatus[track].currentFile = null;

		if (mediaStatus[track].path == null) {
			fileNotFound(filename);
			return;
		}

		playsub2(track,filename,loopcount);
	}

	/**
	 * Loads the slot's path into its player, applies the volume and starts playback. On success it
	 * records the file and its remaining loop count, which tick's repeat branches pass back in.
	 * IllegalArgument and IllegalState failures are only logged; an IOException is also reported
	 * as a missing file.
	 */
	private void playsub2(int track, String filename, int loopcount) {
		// playsubの詳細
		try {
			MediaPlayer m = mediaStatus[track].mediaPlayer;
			// The player keeps its own copy of the descriptor, so the stream is closed at once.
			try (FileInputStream in = new FileInputStream(mediaStatus[track].path)) {
				m.setDataSource(in.getFD());
			}
			m.prepare();
			m.setVolume((float) mediaStatus[track].volume / BGM_MAX_VOLUME,
					(float) mediaStatus[track].volume / BGM_MAX_VOLUME);
			m.start();
			// With loopcount 0 the player loops by itself; otherwise each pass ends in
			// CompletionListener, which counts the plays down.
			m.setLooping(loopcount == 0);
			m.setOnCompletionListener(new CompletionListener(track));
			mediaStatus[track].currentFile = filename;
			mediaStatus[track].currentLoopCount = loopcount;
			mediaStatus[track].repeatRequest = false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			fileNotFound(filename);
		}
	}

	/**
	 * Shows a short toast naming the file. In debug mode it also puts the message in the debug
	 * label, turns off skip and auto mode and sets the icon mode to 0.
	 */
	private void fileNotFound(String filename) {
		String message;
		if (disabledToast == false) {
			message = " file not found: "+filename;
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			if (((Avg) context).debugFlag) {
				((Avg) context).tDebug.debugScriptLabel = message;
				((Avg) context).setSkipFlag(false);
				((Avg) context).setAutoFlag(false);
				((Avg) context).tCanvasDelta.setIconMode(0);
			}
		}
	}

	public void stopBGM(boolean crossfadeFlag) {
		stop(TrackBGM, crossfadeFlag);
	}

	public void stopSE(boolean crossfadeFlag) {
		// Covers slots 1 to 6, which includes the read-aloud voice slot 5.
		for (int i=TrackSE0; i<=TrackSE5; i++) {
			stop(i, crossfadeFlag);
		}
	}

	public void stopVoice(boolean crossfadeFlag) {
		stop(TrackVoice, crossfadeFlag);
	}

	/**
	 * A crossfade stop only switches to STATUS_FADEOUT with nothing queued, so tick fades the slot
	 * out; otherwise stopsub cuts it at once. Clearing nextFile also drops any pending crossfade
	 * target.
	 */
	public void stop(int track, boolean crossfadeFlag) {
		if (crossfadeFlag) {
			mediaStatus[track].nextFile = null;
			mediaStatus[track].status = STATUS_FADEOUT;
		} else {
			mediaStatus[track].nextFile = null;
			stopsub(track);
		}
	}

	// 指定時間でフェードアウトして停止する
	public void stop(int track, int fadetime) {
		if (fadetime > 0) {
			mediaStatus[track].fadestarttime = System.currentTimeMillis();
			mediaStatus[track].fadetime = fadetime;
			mediaStatus[track].nextFile = null;
			mediaStatus[track].status = STATUS_FADEOUT_TIMESET;
		} else {
			mediaStatus[track].nextFile = null;
			stopsub(track);
		}

	}

	/**
	 * Applies the same stop mode to all eight slots, both voices included.
	 */
	public void stopall(boolean crossfadeFlag) {
		for (int i=0; i<TrackMax; i++) {
			stop(i, crossfadeFlag);
		}
	}

	/**
	 * Stops and resets the player but leaves status unchanged; tick's fade branches set
	 * STATUS_STOP themselves before calling it. For slots other than BGM it then deletes the copy
	 * made by copySound.
	 */
	public void stopsub(int track) {
		if (mediaStatus[track].mediaPlayer != null) {
			mediaStatus[track].mediaPlayer.stop();
			mediaStatus[track].mediaPlayer.reset();
			if (mediaStatus[track].currentFile != null) {
				// BGM以外はデータフォルダにコピーしたファイルを削除する
				if (track != TrackBGM) {
					String path = mediaStatus[track].currentFile;
					// Reduces the name to its copied form, so voice/a01 becomes a01.ogg; a name
					// that already contains .ogg keeps it as is.
					int pos = path.lastIndexOf('/');
					if (pos != -1) {
						path = path.substring(pos + 1);
					}
					if (path.lastIndexOf(".ogg") == -1) {
						path = path + ".ogg";
					}
					((Avg) context).tStorageBeta.rmDataFolder(path);
				}
				mediaStatus[track].currentFile = null;
			}
		}
	}

	/**
	 * Saves the level to the matching global setting and applies it to the slot at once. Slots 5
	 * and 6 count as voice, so their level is stored as the voice volume.
	 */
	public void setVolume(int track, int volume) {
		if (track == TrackBGM) {
			((Avg) context).globaldata.environment.setBGMVolume(volume);
		} else if (track == TrackVoice) {
			((Avg) context).globaldata.environment.setVoiceVolume(volume);
		} else if (track >= TrackBackVoice) {
			((Avg) context).globaldata.environment.setVoiceVolume(volume);
		} else {
			((Avg) context).globaldata.environment.setSEVolume(volume);
		}
		setVolume2(track, volume);
	}

	/**
	 * With saveflag false only the live player changes and the stored setting stays as it was.
	 */
	public void setVolumeBGM(int volume, boolean saveflag) {
		if (saveflag) ((Avg) context).globaldata.environment.setBGMVolume(volume);
		setVolume2(TrackBGM, volume);
	}

	public void setVolumeSE(int volume, boolean saveflag) {
		if (saveflag) ((Avg) context).globaldata.environment.setSEVolume(volume);
		for (int i=TrackSE0; i<=TrackSE5; i++) {
			// Only slots 1 to 4 take the SE level; slots 5 and 6 follow the voice level in
			// setVolumeVoice.
			if (i < TrackBackVoice) {
				setVolume2(i, volume);
			}
		}
	}

	public void setVolumeVoice(int volume, boolean saveflag) {
		if (saveflag) ((Avg) context).globaldata.environment.setVoiceVolume(volume);
		for (int i=TrackSE0; i<=TrackSE5; i++) {
			if (i >= TrackBackVoice) {
				setVolume2(i, volume);
			}
		}
		setVolume2(TrackVoice, volume);
	}

	/**
	 * Applies the level without saving it. A slot whose player was never created keeps its old
	 * volume field, and playsub sets it from getVolume later anyway.
	 */
	public void setVolume2(int track, int volume) {
		if (mediaStatus[track].mediaPlayer != null) {
			mediaStatus[track].volume = volume;
			mediaStatus[track].mediaPlayer.setVolume((float) mediaStatus[track].volume / BGM_MAX_VOLUME,
					(float) mediaStatus[track].volume / BGM_MAX_VOLUME);
		}
	}

	/**
	 * Maps a slot to its stored level: slot 0 to BGM, slots 5 to 7 to voice and slots 1 to 4 to
	 * SE.
	 */
	private int getVolume(int track) {
		if (track == TrackBGM) {
			return ((Avg) context).globaldata.environment.getBGMVolume();
		} else if (track == TrackVoice) {
			return ((Avg) context).globaldata.environment.getVoiceVolume();
		} else if (track >= TrackBackVoice) {
			return ((Avg) context).globaldata.environment.getVoiceVolume();
		} else {
			return ((Avg) context).globaldata.environment.getSEVolume();
		}
	}

	/**
	 * Each fade step below is a fixed amount per call, so fade lengths depend on how often this
	 * runs; only the timed fade uses the clock.
	 */
	public void tick() {
		for (int i=0; i<TrackMax; i++) {
			tick(i);
		}
	}

	private void tick(int track) {
		switch (mediaStatus[track].status) {
		case STATUS_STOP:
			break;

		// Lowers the volume by 5 per tick, so a full 100 takes 20 ticks, then stops the slot and
		// starts any queued file. If the player is already idle, a queued file starts at once.
		case STATUS_FADEOUT:
			if ((mediaStatus[track].mediaPlayer != null) && (mediaStatus[track].mediaPlayer.isPlaying())) {
				mediaStatus[track].volume -= 5;
				if (mediaStatus[track].volume <= 0) {
					mediaStatus[track].volume = 0;
					mediaStatus[track].status = STATUS_STOP;
					stopsub(track);

					// フェードアウト後に次のファイルを再生する
					if (mediaStatus[track].nextFile != null) {
						playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
					}
				} else {
					mediaStatus[track].mediaPlayer.setVolume(
							(float) mediaStatus[track].volume / TMediaPlayer.BGM_MAX_VOLUME,
							(float) mediaStatus[track].volume / TMediaPlayer.BGM_MAX_VOLUME);
				}
			} else if (mediaStatus[track].nextFile != null) {
				playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
			}
			break;

		case STATUS_FADEOUT_TIMESET:
			if ((mediaStatus[track].mediaPlayer != null) && (mediaStatus[track].mediaPlayer.isPlaying())) {
				if (mediaStatus[track].volume <= 0) {
					mediaStatus[track].volume = 0;
					mediaStatus[track].status = STATUS_STOP;
					stopsub(track);

					if (mediaStatus[track].nextFile != null) {
						playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
					}
				} else {
					// The output falls linearly from the stored volume: with volume 80, fadetime
					// 1000 and 250 ms elapsed, 80 - 80 * 0.25 = 60, giving 0.6. Once the time is
					// up, volume becomes 0 and the next tick stops the slot.
					long timecnt = System.currentTimeMillis() - mediaStatus[track].fadestarttime;
					if (timecnt < mediaStatus[track].fadetime) {
						float volume = mediaStatus[track].volume -
								(((float)mediaStatus[track].volume * ((float)timecnt / (float)mediaStatus[track].fadetime)));
						mediaStatus[track].mediaPlayer.setVolume(
								volume / TMediaPlayer.BGM_MAX_VOLUME,
								volume / TMediaPlayer.BGM_MAX_VOLUME);
					} else {
						mediaStatus[track].volume = 0;
					}
				}
			} else if (mediaStatus[track].nextFile != null) {
				playsub(track, mediaStatus[track].nextFile, false, mediaStatus[track].nextLoopCount);
			}
			break;
		// Rises by 2 per tick towards the current setting, so 0 to 80 takes 40 ticks, then turns
		// into normal playback. The player is not null-checked here because playsub creates it
		// before setting this status.
		case STATUS_FADEIN:
			mediaStatus[track].volume += 2;
			if (mediaStatus[track].volume >= getVolume(track)) {
				mediaStatus[track].volume = getVolume(track);
				mediaStatus[track].status = STATUS_PLAYING;
			}
			mediaStatus[track].mediaPlayer.setVolume(
					(float)mediaStatus[track].volume / TMediaPlayer.BGM_MAX_VOLUME,
					(float)mediaStatus[track].volume / TMediaPlayer.BGM_MAX_VOLUME);
			break;
		case STATUS_PLAYING:
			// ループ再生の要求があれば最初から再生し直す
			if (mediaStatus[track].repeatRequest) {
					mediaStatus[track].mediaPlayer.reset();
					playsub2(track, mediaStatus[track].currentFile, mediaStatus[track].currentLoopCount);
			}
			break;
		// Drops by 10 per tick, so 100 reaches silence in 10 ticks and the slot moves to
		// STATUS_MUTE.
		case STATUS_MUTEON_FADE:
			// キャラクターボイス再生開始時に読み上げボイスをフェードアウトする
			if ((mediaStatus[track].mediaPlayer != null) && (mediaStatus[track].mediaPlayer.isPlaying())) {
				mediaStatus[track].volume -= 10;
				if (mediaStatus[track].volume <= 0) {
					mediaStatus[track].volume = 0;
					mediaStatus[track].status = STATUS_MUTE;
				}
				mediaStatus[track].mediaPlayer.setVolume(
						(float) mediaStatus[track].volume / TMediaPlayer.BGM_MAX_VOLUME,
						(float) mediaStatus[track].volume / TMediaPlayer.BGM_MAX_VOLUME);
			} else if (mediaStatus[track].repeatRequest) {
				// A loop ended during the fade: STATUS_MUTE repeats it muted.
				mediaStatus[track].status = STATUS_MUTE;
			}
			break;
		case STATUS_MUTE:
			// キャラクターボイスが停止したらミュートを解除する
			if (mediaStatus[track].repeatRequest) {
				mediaStatus[track].volume = 0;
				mediaStatus[track].mediaPlayer.reset();
				playsub2(track, mediaStatus[track].currentFile, mediaStatus[track].currentLoopCount);
			} else {
				// The mute ends only after the character voice in slot 7 has stopped sounding.
				if (isPlayingVoice() == false) {
					mediaStatus[TrackBackVoice].status = STATUS_MUTEOFF;
				}
			}
			break;
		// Waits until the player is sounding, then restores the configured voice level at once,
		// with no fade-in.
		case STATUS_MUTEOFF:
			// 音量を元に戻して通常再生に戻る
			if (mediaStatus[track].mediaPlayer != null) {
				if (mediaStatus[track].mediaPlayer.isPlaying()) {
					mediaStatus[track].status = STATUS_PLAYING;
					mediaStatus[track].volume = getVolume(track);
					mediaStatus[track].mediaPlayer.setVolume(
							(float) mediaStatus[track].volume / TMediaPlayer.BGM_MAX_VOLUME,
							(float) mediaStatus[track].volume / TMediaPlayer.BGM_MAX_VOLUME);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * While a crossfade is pending it reports the queued file rather than the one fading out; it
	 * returns null when neither exists.
	 */
	public String getFilenamePlayingBGM() {
		String filename;

		if (mediaStatus[TrackBGM].nextFile != null) {
			filename = mediaStatus[TrackBGM].nextFile;
		} else {
			filename = mediaStatus[TrackBGM].currentFile;
		}
		return filename;
	}

	/**
	 * Pairs with getFilenamePlayingBGM and returns the loop count of that same file.
	 */
	public int getCountPlayingBGM() {
		int cnt;

		if (mediaStatus[TrackBGM].nextFile != null) {
			cnt = mediaStatus[TrackBGM].nextLoopCount;
		} else {
			cnt = mediaStatus[TrackBGM].currentLoopCount;
		}
		return cnt;
	}

	public boolean isPlayingBGM() {
		return isPlaying(TrackBGM);
	}

	public boolean isPlayingSE() {
		for (int i=TrackSE0; i<=TrackSE5; i++) {
			if (isPlaying(i)) return true;
		}
		return false;
	}

	public boolean isPlayingVoice() {
		return isPlaying(TrackVoice);
	}

	/**
	 * False for a slot whose player was never created, and for one that is stopped or between
	 * loops.
	 */
	public boolean isPlaying(int track) {
		boolean ret = false;

		if (mediaStatus[track].mediaPlayer != null) {
			ret = mediaStatus[track].mediaPlayer.isPlaying();
		}
		return ret;
	}

	/**
	 * Bound to one slot. It runs when the player finishes a pass and either ends the slot or asks
	 * tick to replay it.
	 */
	class CompletionListener implements MediaPlayer.OnCompletionListener {
		private int track;
		CompletionListener(int track) {
			this.track = track;
		}
		@Override
		public void onCompletion(MediaPlayer player) {
			LogUtil.log("onCompletion");
			// ループ回数が残っていればリピートを要求する(0は無限ループ)
			if (mediaStatus[track].currentLoopCount != 0) {
				if (--mediaStatus[track].currentLoopCount <= 0) {
					mediaStatus[track].mediaPlayer.stop();
					mediaStatus[track].mediaPlayer.reset();
					return;
				}
			}
			mediaStatus[track].repeatRequest = true;
		}
	}
}
