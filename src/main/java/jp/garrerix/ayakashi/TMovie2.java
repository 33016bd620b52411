/*
 * Plays a .dat video from the data directory and reports progress through mode. load() creates and
 * prepares the MediaPlayer, and its prepared and size-changed callbacks start playback and set
 * ModePlay. pause() copies the file, position and flags into a RestartStatus and releases the
 * player. restart() only marks that snapshot, and the next tick() reloads it through load().
 * getSaveString() writes the state as a comma-separated string that setSaveString() and
 * loadRestart() read back. wait() ends playback on the centre key, on skip, or once mode is back
 * at ModeNone.
 */
package jp.garrerix.ayakashi;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

/**
 * Full-screen video view placed over the game surface; it owns at most one MediaPlayer, and mode
 * tracks whether playback is loading, running, paused or waiting to be reloaded on the next tick.
 */
public class TMovie2 extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Values of mode. The number itself is the first field of getSaveString(), and loadRestart()
     * compares it with ModePlay, so changing these values changes how stored strings are read.
     */
    private static final int ModeNone = 0;
    private static final int ModeLoad = 2;
    private static final int ModePlay = 4;
    private static final int ModePause = 6;
    private static final int ModeRestart = 8;
    /**
     * Suffix added to the name passed to load(): load("op", false) opens op.dat inside the data
     * path.
     */
    private static final String MovieExt = ".dat";

    /**
     * Only startVideoPlayback() sets ModePlay; stop(), destroy(), a non-looping completion and a
     * failed load return it to ModeNone.
     */
    private int mode;
    /**
     * Base name from the last load(). It survives stop(), so getSaveString() still writes it; only
     * destroy() clears it.
     */
    private String filename;
    private boolean loop;
    private SurfaceHolder holder;
    private MediaPlayer mediaPlayer;
    private Context context;
    private RestartStatus restartStatus;
    private int videoWidth;
    private int videoHeight;
    /**
     * Both flags must be true before startVideoPlayback() runs; doCleanUp() resets them for every
     * new or released player.
     */
    private boolean isVideoSizeKnown = false;
    private boolean isVideoReadyToBePlayed = false;
    /**
     * Comma-separated state from setSaveString(), applied only when loadRestart() runs.
     */
    private String saveTemp;

    /**
     * Snapshot filled by pause(). tick() reads its name and loop flag, and getSaveString() writes
     * all four fields while paused.
     */
    class RestartStatus {
        private String filename;
        private int currentPosition;
        private boolean isPlaying;
        private boolean isLooping;
    }

    /**
     * The context must be an Avg. The view takes the surface size and left/top offsets from its
     * tScreenStatus and adds itself to baseLayout, starting with no player in ModeNone.
     */
    public TMovie2(Context context, FrameLayout baseLayout) {
        super(context);
        this.context = context;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mode = ModeNone;
        TScreenStatus status = ((Avg) context).tScreenStatus;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(status.surfaceWidth, status.surfaceHeight, Gravity.TOP | Gravity.LEFT);
        layoutParams.leftMargin = status.left;
        layoutParams.topMargin = status.top;
        setLayoutParams(layoutParams);
        baseLayout.addView(this);
    }

    /**
     * Replaces any existing player, prepares the file synchronously and starts playback only once
     * both the prepared and the non-zero size callbacks have fired; until then mode is ModeLoad.
     */
    public void load(String filename, boolean loop) {
        // Made visible again because hide() and destroy() leave the view invisible.
        setVisibility(VISIBLE);
        // Any previous player is stopped and released first, so the view never holds two players.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clears the size and readiness flags, so the new player's callbacks must both fire again
        // before playback starts.
        doCleanUp();

        try {
            mode = ModeLoad;
            this.filename = filename;
            this.loop = loop;
            String filepath = new File(((Avg) context).tStorageBeta.getDataPath(), filename + MovieExt).getAbsolutePath();
            float volume = ((Avg) context).globaldata.environment.getBGMVolume();
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filepath);
            mediaPlayer.setDisplay(holder);
            // prepare() blocks, so this runs on the caller's thread; an IOException sets mode to
            // ModeNone.
            mediaPlayer.prepare();
            // The BGM volume is scaled by 1/100 on both channels, so a setting of 80 gives 0.8f.
            mediaPlayer.setVolume(volume / 100.0f, volume / 100.0f);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(loop);
            // At the end of a non-looping video the player is released and mode returns to
            // ModeNone, which lets wait() finish; a looping one keeps playing.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (!mediaPlayer.isLooping()) {
                        releaseMediaPlayer(mediaPlayer);
                        mode = ModeNone;
                    }
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    isVideoReadyToBePlayed = true;
                    if (isVideoReadyToBePlayed && isVideoSizeKnown) {
                        startVideoPlayback();
                    }
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    // A zero width or height leaves isVideoSizeKnown false, so playback waits for
                    // a later non-zero report.
                    if (width == 0 || height == 0) {
                        return;
                    }
                    isVideoSizeKnown = true;
                    videoWidth = width;
                    videoHeight = height;
                    if (isVideoReadyToBePlayed && isVideoSizeKnown) {
                        startVideoPlayback();
                    }
                }
            });
        } catch (IOException ioe) {
            mode = ModeNone;
            ioe.printStackTrace();
        }
    }

    /**
     * releaseMediaPlayer() skips the player calls when none exists, so stop() can be called at any
     * time.
     */
    public void stop() {
        mode = ModeNone;
        releaseMediaPlayer(mediaPlayer);
    }

    /**
     * Position and flags are read before the release, since a released player can no longer be
     * queried. With no player, mode is left as it was.
     */
    public void pause() {
        if (mediaPlayer != null) {
            restartStatus = new RestartStatus();
            restartStatus.filename = this.filename;
            restartStatus.currentPosition = mediaPlayer.getCurrentPosition();
            restartStatus.isLooping = mediaPlayer.isLooping();
            restartStatus.isPlaying = mediaPlayer.isPlaying();
            mode = ModePause;
            releaseMediaPlayer(mediaPlayer);
        }
    }

    /**
     * Only a paused view with a snapshot is marked; the reload itself happens on the next tick().
     */
    public void restart() {
        if (mode == ModePause && restartStatus != null) {
            mode = ModeRestart;
        }
    }

    /**
     * Clears the name and loop flag along with the player, so a later getSaveString() writes null
     * as the file name.
     */
    public void destroy() {
        filename = null;
        loop = false;
        mode = ModeNone;
        if (mediaPlayer != null) {
            releaseMediaPlayer(mediaPlayer);
        }
        hide();
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    /**
     * ModeLoad counts as not playing, so this is false until the prepared and size callbacks have
     * both fired.
     */
    public boolean isPlaying() {
        return (mode == ModePlay);
    }

    /**
     * Acts on the player field and leaves mode to the caller. Looping is switched off first,
     * stop() is called only while playing, and the holder goes back to the normal surface type.
     */
    private void releaseMediaPlayer(MediaPlayer mediaPlayer) {
        doCleanUp();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setLooping(false);
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    /**
     * Resets the recorded size and readiness, so callbacks from an earlier player cannot count
     * toward starting the next one.
     */
    private void doCleanUp() {
        videoWidth = 0;
        videoHeight = 0;
        isVideoReadyToBePlayed = false;
        isVideoSizeKnown = false;
    }

    /**
     * Fixes the surface buffer to the reported video size, e.g. 640x360, while the view keeps its
     * layout size. The isPlaying() check stops the second callback from starting it again.
     */
    private void startVideoPlayback() {
        holder.setFixedSize(videoWidth, videoHeight);
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            mode = ModePlay;
        }
    }

    /**
     * Surface lifecycle changes need no handling here; the display is attached in load() through
     * setDisplay(holder).
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * When restart() has marked ModeRestart, reloads the snapshot's file and loop flag and drops
     * the snapshot. load() moves mode away from ModeRestart, so this happens only once.
     */
    public void tick() {
        if (mode == ModeRestart) {
            load(this.restartStatus.filename, this.restartStatus.isLooping);
            this.restartStatus = null;
        }
    }

    /**
     * Releases any current player, then reads fields 0, 1, 2 and 4 of the saved string. For
     * "4,1,op,1500,true,true" the view becomes visible and load("op", true) runs; a mode other
     * than ModePlay only restores visibility.
     */
    public void loadRestart() {
        if (this.mediaPlayer != null) {
            releaseMediaPlayer(mediaPlayer);
        }
        if (saveTemp != null) {
            String[] saveTempArray = saveTemp.split(",");
            int mode = Integer.parseInt(saveTempArray[0]);
            int visible = Integer.parseInt(saveTempArray[1]);
            this.setVisibility((visible == 1) ? VISIBLE : INVISIBLE);
            if (mode == ModePlay) {
                load(saveTempArray[2], (saveTempArray[4].equals("true")));
            }
        }
    }

    /**
     * Only stores the string; nothing changes until loadRestart().
     */
    public void setSaveString(String saveTemp) {
        this.saveTemp = saveTemp;
    }

    /**
     * Fields are mode, visibility (1 or 0), filename, position, looping and playing. Values come
     * from the live player in ModePlay and from the snapshot when paused; otherwise they are 0 and
     * false with the last filename. A visible view looping op at 1500 gives
     * "4,1,op,1500,true,true".
     */
    public String getSaveString() {
        String filename = this.filename;
        int mode = this.mode;
        int currentPosition = 0;
        boolean isLooping = false;
        boolean isPlaying = false;
        if (mode == ModePlay) {
            if (mediaPlayer != null) {
                currentPosition = mediaPlayer.getCurrentPosition();
                isPlaying = mediaPlayer.isPlaying();
                isLooping = mediaPlayer.isLooping();
            }
        } else if (this.mode == ModePause && restartStatus != null) {
            filename = this.restartStatus.filename;
            currentPosition = this.restartStatus.currentPosition;
            isLooping = this.restartStatus.isLooping;
            isPlaying = this.restartStatus.isPlaying;
        }
        return mode + "," + ((getVisibility() == VISIBLE) ? 1 : 0) + "," + filename + "," + currentPosition + "," + isLooping + "," + isPlaying;
    }

    /**
     * Returns an empty string, not null, whenever mode is not ModePlay.
     */
    public String getPlayingFilename() {
        if (mode == ModePlay) {
            return filename;
        }
        return "";
    }

    /**
     * While visible and in any mode but ModeNone, loads the image stored under "img" with the
     * video's base name; otherwise returns null.
     */
    public Bitmap getThumbnail() {
        if (getVisibility() == VISIBLE && mode != ModeNone) {
            return ((Avg) context).tStorageBeta.loadImage("img", filename, false);
        }
        return null;
    }

    /**
     * Ends on the centre key, while skipping, or once mode is ModeNone, for example after a
     * non-looping video completes. It then stops the player, calls setInitScriptTick() on the Avg
     * and clears tKey.
     */
    public void wait(TKey key) {
        if ((key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
                || ((Avg) context).isSkip() || mode == ModeNone) {
            stop();
            ((Avg) context).setInitScriptTick();
            ((Avg) context).tKey.clear();
            ((Avg) context).tKey.clearKeyCode();
        }
    }
}
