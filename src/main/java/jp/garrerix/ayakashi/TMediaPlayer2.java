/*
 * Wraps a single-channel player, MP, that plays one sound at a time and copies each file to the
 * data folder on a background AsyncTask before playing it. Requests such as play and stop only
 * queue the next file and start a fade-out. The caller must invoke tick() regularly: it fades the
 * current sound, launches the copy, loads the copied file once the task reports back, and replays
 * loops that the completion listener flagged. The status field is shared by tick, the task
 * callbacks and the completion listener. Copied files are deleted when a sound ends or is stopped.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;

public class TMediaPlayer2 {
	static public final int TrackBGM = 0;
	static public final int TrackSE0 = 1;
	static public final int TrackSE1 = 2;
	static public final int TrackSE2 = 3;
	static public final int TrackSE3 = 4;
	static public final int TrackVoice = 5;
	static private final int TrackMax = 6;

	private Context context;
	private MP mp;

	public TMediaPlayer2(Context c) {
		context = c;
		mp = new MP(c);
	}

	/**
	 * Cancels any copy, releases the MediaPlayer and deletes the current copy; a later load
	 * creates a new player because the field is left null.
	 */
	public void destroy() {
		mp.destroy();
	}

	public void play(String filename, boolean crossfadeFlag, int loopcount) {
		mp.play(filename, crossfadeFlag, loopcount);
	}

	public void play2(String filename, boolean crossfadeFlag, int loopcount) {
		mp.play2(filename, crossfadeFlag, loopcount);
	}

	public void stopall() {
		stop(false);
	}

	public void stop(boolean crossfadeFlag) {
		mp.stop(crossfadeFlag);
	}

	public void setVolumeSystem(int volume) {
		mp.setVolumeSystem(volume);
	}

	public String getPlayingName() {
		return mp.getPlayingName();
	}

	public int getPlayingCount() {
		return mp.getPlayingCount();
	}

	public boolean isPlaying() {
		return mp.isPlaying();
	}

	/**
	 * Returns true on the tick that launches a copy and while in StatusTaskWait, and false
	 * otherwise.
	 */
	public boolean tick() {
		return mp.tick();
	}

	class MP {
		/**
		 * Upper end of both the per-sound and the system volume scales.
		 */
		final static private int VolumeMax = 100;

		/**
		 * Volume lost per tick during a crossfade stop, so 100 fades out in 20 ticks.
		 */
		final static private int FadePitch = 5;

		/**
		 * Steps of the cycle: StatusToStop fades, then launches a copy or stops. StatusTaskWait
		 * and StatusFileCopy wait for the task, StatusFileCopyEnd loads the copy, and
		 * StatusPlaying watches for repeats.
		 */
		final static private int StatusStop = 0;
		final static private int StatusToStop = 1;
		final static private int StatusTaskWait = 2;
		final static private int StatusFileCopy = 3;
		final static private int StatusFileCopyEnd = 4;
		final static private int StatusPlaying = 5;

		private Context context;

		private MediaPlayer mediaPlayer;
		private Task task;
		/**
		 * current describes the sound loaded in the player; a non-null next.filename is what marks
		 * a pending switch.
		 */
		private Status current;
		private Status next;

		private int status;
		/**
		 * Path of the last file started, reused to replay a loop without copying it again.
		 */
		private String repeatPath;
		private boolean repeatRequest;

		private int volumeSystem;	// システム音量(フェード中の音量に乗算する)

		/**
		 * clone makes a shallow field copy, which is enough here because every field is a
		 * primitive or an immutable String.
		 */
		private class Status implements Cloneable {
			String filename;
			int loopCount;
			int volume;
			int fadePitch;
			String path;

			/**
			 * Resets to an empty request at full volume that plays once; path is left as it was.
			 */
			private void initialize() {
				filename = null;
				loopCount = 1;
				volume = VolumeMax;
				fadePitch = 0;
			}
			@Override
			public Status clone() {
				try {
					return (Status) super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			};
		}

		/**
		 * Copies one sound file to the data folder off the UI thread; onPostExecute sets
		 * StatusFileCopyEnd so the next tick loads the result.
		 */
		class Task extends AsyncTask<String, Void, String> {
			private Context context;
			private String filename;
			private String path;

			private Task(Context c) {
				context = c;
			}
			@Override
			protected void onPreExecute() {
				LogUtil.log("TMediaPlayer.MP.Task#onPreExecute");
				// execute calls this before it returns, so tick's following assignment of
				// StatusTaskWait replaces this value.
				status = StatusFileCopy;
			}
			@Override
			protected String doInBackground(String... filenames) {
				LogUtil.log("TMediaPlayer.MP.Task#doInBackground");
				if (isCancelled() == false) {
					filename = filenames[0];
					// Runs on a worker thread; filename and path stay null if the task was
					// cancelled before starting.
					path = ((Avg)context).tStorageBeta.copySound(filename);
				} else {
					LogUtil.log("TMediaPlayer.MP.Task#doInBackground Cancelled");
				}
				return path;
			}
			@Override
			protected void onPostExecute(String result) {
				LogUtil.log("TMediaPlayer.MP.Task#onPostExecute");
				status = StatusFileCopyEnd;
			}
			@Override
			protected void onCancelled() {
				LogUtil.log("TMediaPlayer.MP.Task#onCancelled");
				if (filename != null)
					((Avg)context).tStorageBeta.rmDataFolder(filename);
			}
			private String getPath() {
				return path;
			}
		}

		private MP(Context c) {
			context = c;
			mediaPlayer = null;
			current = new Status();
			current.initialize();
			next = new Status();
			next.initialize();
			volumeSystem = VolumeMax;
			status = StatusStop;
			repeatRequest = false;
		}

		private void destroy() {
			if (task != null)
				task.cancel(true);
			task = null;
			if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			if (mediaPlayer != null)
				mediaPlayer.release();
			mediaPlayer = null;
			if (current.filename != null) {
				((Avg)context).tStorageBeta.rmDataFolder(current.filename);
			}
			current.initialize();
			next.initialize();
		}

		/**
		 * crossfadeFlag is ignored here, so a switch always cuts the current sound at once; it is
		 * queued, not a crossfade. A file that is already current is left alone, unless another
		 * one is queued.
		 */
		private void play(String filename, boolean crossfadeFlag, int loopcount) {
			if ((filename.equals(current.filename) == false) || (next.filename != null)) {
				next.filename = filename;
				next.loopCount = loopcount;
				next.volume = VolumeMax;
				stopsub(false);
			}
		}

		/**
		 * Always queues the file, even one that is already current, so it restarts from the
		 * beginning after the cut.
		 */
		private void play2(String filename, boolean crossfadeFlag, int loopcount) {
			next.filename = filename;
			next.loopCount = loopcount;
			next.volume = VolumeMax;
			stopsub(false);
		}

		/**
		 * Does nothing when already stopped. Otherwise it drops the queued file, deletes the
		 * current copy and resets current to full volume, so the fade starts from 100.
		 */
		private void stop(boolean crossfadeFlag) {
			if (status != StatusStop) {
				next.initialize();
				if (current.filename != null)
					((Avg)context).tStorageBeta.rmDataFolder(current.filename);
				current.initialize();
				stopsub(crossfadeFlag);
			}
		}

		private void stopsub(boolean crossfadeFlag) {
			// Cancels any copy in flight and any pending repeat so neither can replace a newer
			// request. A pitch of -100 empties any volume within one tick.
			status = StatusToStop;
			repeatRequest = false;
			if (task != null)
				task.cancel(true);
			task = null;
			if (crossfadeFlag) {
				current.fadePitch = - FadePitch;
			} else {
				current.fadePitch = - VolumeMax;
			}
		}

		/**
		 * The output level is the sound volume scaled by the system volume with integer division:
		 * volume 80 with system 50 gives 80 * 50 / 100 = 40, which is 0.4.
		 */
		private void setVolume(int volume) {
			current.volume = volume;
			if (mediaPlayer != null) {
				float volume2 = (current.volume * volumeSystem / VolumeMax) / 100.0F;
				mediaPlayer.setVolume(volume2, volume2);
			}
		}

		/**
		 * Reapplies the stored sound volume so the new system level takes effect at once.
		 */
		private void setVolumeSystem(int volume) {
			volumeSystem = volume;
			setVolume(current.volume);
		}

		/**
		 * Reports a queued file ahead of the one still fading out, and null when neither exists.
		 */
		private String getPlayingName() {
			if (next.filename != null) {
				return next.filename;
			} else {
				return current.filename;
			}
		}

		private int getPlayingCount() {
			if (next.filename != null) {
				return next.loopCount;
			} else {
				return current.loopCount;
			}
		}

		/**
		 * True during fades, copies and playback, not only while sound is audible.
		 */
		private boolean isPlaying() {
			return (status != StatusStop);
		}

		private boolean tick() {
			boolean rc = false;

			switch (status) {
			case StatusStop:
				break;
			case StatusToStop:
				// フェードアウト終了=停止
				if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
					// With fadePitch -100 a single step empties any volume, so the cut happens on
					// the first tick.
					current.volume += current.fadePitch;
					if (current.volume <= 0) {
						mediaPlayer.stop();
						mediaPlayer.reset();
					} else {
						setVolume(current.volume);
					}
				}
				// Once the player is silent, a queued file starts its copy; with nothing queued,
				// the current copy is deleted and the player goes idle.
				if ((mediaPlayer == null) || (mediaPlayer.isPlaying() == false)) {
					if (next.filename != null) {
						if (task != null) {
							task.cancel(true);
							task = null;
						}
						// Any earlier task is cancelled first so that only one copy result can
						// arrive.
						task = new Task(context);
						task.execute(next.filename);
						status = StatusTaskWait;
						rc = true;
						break;
					}
					if (current.filename != null) {
						LogUtil.log("TMediaPlayer.MP#tick remove " + current.filename + " in datafolder");
						((Avg)context).tStorageBeta.rmDataFolder(current.filename);
					}
					current.initialize();
					status = StatusStop;
				}
				break;
			case StatusTaskWait:
				// ファイルコピーの開始待ち
				rc = true;
				break;
			case StatusFileCopyEnd:
				LogUtil.log("TMediaPlayer.MP#tick--StatusFileCopyEnd");
				if (task != null) {
					next.path = task.getPath();
					task = null;
				} else {
					next.path = null;
				}
				// A repeat skips the copy and reuses the file already in the data folder.
				if (repeatRequest) {
					next.path = repeatPath;
					repeatRequest = false;
				}
				if (next.path != null) {
					try {
						// current takes over the queued request, including its loop count and
						// volume, before the file is loaded.
						current = next.clone();
						if (mediaPlayer != null) {
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
								mediaPlayer.reset();
							}
						} else {
							mediaPlayer = new MediaPlayer();
						}
						try (FileInputStream in = new FileInputStream(current.path)) {
							mediaPlayer.setDataSource(in.getFD());
						}
						mediaPlayer.prepare();
						setVolume(current.volume);
						repeatPath = next.path;
						mediaPlayer.start();
						mediaPlayer.setLooping(false);	// ループはonCompletionで制御する
						// Counts plays down: loopCount 2 becomes 1 and requests a repeat, then 0,
						// which resets the player, deletes the copy and stops. A count of 0
						// repeats forever.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer player) {
								LogUtil.log("TMediaPlayer.MP#onCompletion:" + current.loopCount);
								if (current.loopCount != 0) {
									if (--current.loopCount <= 0) {
										mediaPlayer.reset();
										((Avg)context).tStorageBeta.rmDataFolder(current.filename);
										current.initialize();
										status = StatusStop;
										return;
									}
								}
								repeatRequest = true;
							}
						});
						// Clearing next marks that no switch is pending, which play and
						// getPlayingName rely on.
						next.initialize();
						status = StatusPlaying;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// No path means the copy failed or was cancelled, so playback ends.
					status = StatusStop;
				}
				break;
			case StatusPlaying:
				// Cloning current into next sends the replay back through StatusFileCopyEnd with
				// the loop count already decremented.
				if (repeatRequest) {
					mediaPlayer.reset();
					next = current.clone();
					status = StatusFileCopyEnd;
				}
				break;
			default:
				break;
			}
			return rc;
		}
	}
}
