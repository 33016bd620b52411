package jp.garrerix.ayakashi;

import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

/**
 * Full-screen movie of "#movie": while it plays, tick() holds the whole loop. It ends by itself,
 * by a tap, or by BACK (stop()). Movies are read like TMovie2's, from dataPath/<name>.dat.
 */
class TMovie extends SurfaceView implements SurfaceHolder.Callback {
	private static final String MovieExt = ".dat";
	private Avg avg;
	private MediaPlayer mediaPlayer;
	private boolean playing;

	TMovie(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
		super(avg);
		this.avg = avg;
		getHolder().addCallback(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
		layoutParams.leftMargin = tScreenStatus.left;
		layoutParams.topMargin = tScreenStatus.top;
		setLayoutParams(layoutParams);
		// Over the game's views, not behind the window as TMovie2 is.
		setZOrderMediaOverlay(true);
		setVisibility(INVISIBLE);
		frameLayout.addView(this);
	}

	void play(String file) {
		// Shown first so the surface gets made and surfaceCreated can attach it.
		setVisibility(VISIBLE);
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(new File(avg.tStorageBeta.getDataPath(), file + MovieExt).getAbsolutePath());
			mediaPlayer.prepare();
			// BGM volume is in percent: 80 gives 0.8.
			float volume = avg.globaldata.environment.getBGMVolume() / 100.0f;
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Only marks the end; tick() frees the player.
					playing = false;
				}
			});
			mediaPlayer.start();
			playing = true;
		} catch (IOException e) {
			// A missing movie is passed over.
			e.printStackTrace();
			// With the player gone, tick() returns false at once, so the script goes on.
			stop();
		}
	}

	/**
	 * True while the movie plays. When it has ended or is tapped, the player is freed and the
	 * touch state cleared, so the script goes on.
	 */
	boolean tick() {
		if (mediaPlayer == null) return false;
		// A tap shows up in tKey as DPAD_CENTER.
		if (playing && avg.tKey.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER) return true;
		stop();
		// Cleared so the tap that ended the movie does not also advance the script.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		return false;
	}

	/**
	 * The surface is made only once the view is shown, so the picture joins the playing movie
	 * here.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		if (mediaPlayer != null) mediaPlayer.setDisplay(surfaceHolder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	boolean isPlaying() {
		return playing;
	}

	void stop() {
		playing = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulled so a second stop() or tick() leaves the freed player alone.
			mediaPlayer = null;
		}
		setVisibility(INVISIBLE);
	}

	void destroy() {
		stop();
	}
}
