package jp.garrerix.ayakashi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import download.DownloadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs Avg under Robolectric, which stands in for the device, and plays the steps
 * given in -Dplay, separated by ';':
 * tap X Y, longpress X Y [ms], flick up|down|left|right, edge (drag right from the left edge),
 * twotap, key BACK|MENU, dialog N (press button N of the dialog on screen: 0 positive, 1
 * negative, 2 neutral), wait MS (loop time), shot NAME (PNG under target/play/).
 * After each step it prints the phase, script file and line, the message and any dialog or toast.
 * The screen is 1280x720 (robolectric.properties), so screen and canvas points agree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	/** How long every sound or movie file plays, in ms. */
	static final int MediaDuration = 2000;
	ActivityController<Avg> controller;
	Avg avg;
	/**
	 * This is the request already answered. getLastRequestedPermission keeps returning it, so
	 * without this it would be granted again each round.
	 */
	private ShadowActivity.PermissionsRequest answered;
	/**
	 * This is the toast count at the last status, so each toast is reported once.
	 */
	private int toasts;

	@Test
	public void play() throws Exception {
		start();
		// These steps run when -Dplay is not given.
		for (String step : System.getProperty("play", "wait 3000; dialog 0; wait 3000; shot title").split(";")) {
			if (step.trim().isEmpty()) continue;
			System.out.println("> " + step.trim() + "  | " + step(step.trim()));
		}
	}

	/** Starts the download server stand-in (once), then Avg, and answers its storage permission requests as a user would, with yes. */
	Play start() {
		DownloadServer.start(new File("stubs/download/files"));
		// The device's clock shows today.
		SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
		// Every sound or movie lasts MediaDuration, so tests can count loop time against it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MediaDuration, 0));
		// A video reports its size, as a device's player does and the shadow does not.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.postEvent((mp, s) -> {
			// MediaPlayer has no getter for this listener, so it is read by reflection. It is null
			// when the app set none.
			MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
			if (listener != null) listener.onVideoSizeChanged(mp, 1280, 720);
		}));
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(Avg.class).setup();
		avg = controller.get();
		// This runs at most 100 rounds of 10 ms loop time. If tScript never appears, start() still
		// returns without error.
		for (int i = 0; i < 100 && avg.tScript == null; i++) {
			pressPermissionDialog();
			ShadowActivity.PermissionsRequest request = shadowOf(avg).getLastRequestedPermission();
			if (request != null && request != answered) {
				answered = request;
				shadowOf(avg).grantPermissions(request.requestedPermissions);
				// A new int[] holds only 0, which is PackageManager.PERMISSION_GRANTED, so every
				// permission reads as granted.
				int[] results = new int[request.requestedPermissions.length];
				// The result is handed to the activity directly, as the system would hand it after
				// the user answers.
				avg.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			idle(10);
		}
		return this;
	}

	/**
	 * Starts, if not yet started, and goes on to the title, saying yes to each question as a
	 * user does (a first start downloads the game's files); then 3 s more.
	 */
	Play title() throws Exception {
		if (avg == null) start();
		// Phase 6 is the title.
		until(() -> avg.getPhase() == 6);
		idle(3000);
		return this;
	}

	/**
	 * Lets the loop run, saying yes to each question, until done holds. Transfers run on worker
	 * threads in real time, so the loop goes in small real steps.
	 */
	Play until(BooleanSupplier done) throws Exception {
		// The limit is 60 s of real time, not loop time, because downloads run on worker threads.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 60 s: " + status());
			// A ProgressDialog shows a transfer and asks nothing, so it is left alone.
			if (dialog() != null && !(dialog() instanceof android.app.ProgressDialog)) dialog(0);
			Thread.sleep(4);
			idle(10);
		}
		return this;
	}

	private void pressPermissionDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog still returns a dialog after it is dismissed, so only one still showing
		// is pressed.
		if (dialog instanceof AlertDialog && dialog.isShowing()) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Runs one step and returns the status line after it. */
	String step(String step) throws Exception {
		String[] a = step.trim().split("\\s+");
		switch (a[0]) {
		case "tap": tap(i(a[1]), i(a[2])); break;
		// The hold defaults to 1500 ms of loop time.
		case "longpress": longPress(i(a[1]), i(a[2]), a.length > 3 ? i(a[3]) : 1500); break;
		case "flick": flick(a[1]); break;
		// This drags from x 2 to x 400 along y 360, over 600 ms.
		case "edge": drag(2, 360, 400, 360, 600); break;
		case "twotap": twoFingerTap(); break;
		// Any key name other than MENU is sent as BACK.
		case "key": key(a[1].equals("MENU") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK); break;
		case "dialog": dialog(i(a[1])); break;
		case "wait": idle(i(a[1])); break;
		case "shot": shot(a[1]); break;
		default: throw new IllegalArgumentException("unknown step: " + step);
		}
		return status();
	}

	Play run(String steps) throws Exception {
		// Empty pieces, as from a trailing ';', are skipped.
		for (String step : steps.split(";")) if (!step.trim().isEmpty()) step(step);
		return this;
	}

	private static int i(String s) {
		return Integer.parseInt(s);
	}

	/**
	 * Lets the loop run for ms of its own time, a frame at a time, each with a little real time
	 * for the worker threads (downloads), as a device gives them.
	 */
	void idle(int ms) {
		// Frames are 10 ms. The last one is shorter when ms is not a multiple of 10: idle(25) runs
		// 10, 10 and 5. idle(0) runs nothing.
		for (int t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
			// Each frame costs 1 ms of real time, so idle(3000) takes at least 300 ms real.
			LockSupport.parkNanos(1000000);
		}
	}

	void touch(int action, float x, float y, long down) {
		// All events of one gesture share the same down time, so they read as one gesture.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		avg.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		// The finger stays down 40 ms of loop time; the 30 ms after the lift let the tap take
		// effect.
		idle(40);
		touch(MotionEvent.ACTION_UP, x, y, down);
		idle(30);
	}

	void longPress(int x, int y, int ms) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		idle(ms);
		touch(MotionEvent.ACTION_UP, x, y, down);
		idle(30);
	}

	/** A slow drag in ten moves, held still before the finger lifts. */
	void drag(int x0, int y0, int x1, int y1, int ms) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x0, y0, down);
		for (int s = 1; s <= 10; s++) {
			idle(ms / 10);
			// Float division keeps each step exact: from x 2 to x 400 the first move lands at
			// 41.8.
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * s / 10f, y0 + (y1 - y0) * s / 10f, down);
		}
		idle(200);
		touch(MotionEvent.ACTION_UP, x1, y1, down);
		idle(30);
	}

	void flick(String direction) {
		// The flick covers 300 px from the centre in four moves 10 ms apart. A direction the code
		// does not know gives 0, 0: the finger never moves.
		int dx = direction.equals("left") ? -300 : direction.equals("right") ? 300 : 0;
		int dy = direction.equals("up") ? -300 : direction.equals("down") ? 300 : 0;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 640, 360, down);
		for (int s = 1; s <= 4; s++) {
			idle(10);
			touch(MotionEvent.ACTION_MOVE, 640 + dx * s / 4f, 360 + dy * s / 4f, down);
		}
		// The lift follows the last move with no pause, so the finger leaves while moving.
		touch(MotionEvent.ACTION_UP, 640 + dx, 360 + dy, down);
		idle(30);
	}

	void twoFingerTap() {
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int p = 0; p < 2; p++) {
			props[p] = new MotionEvent.PointerProperties();
			props[p].id = p;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = 540 + 200 * p;
			coords[p].y = 360;
		}
		// The first finger goes down with a plain ACTION_DOWN. The second joins and leaves through
		// POINTER_DOWN and POINTER_UP.
		touch(MotionEvent.ACTION_DOWN, coords[0].x, coords[0].y, down);
		// Pointer index 1 is carried in the action's index bits.
		int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int action : new int[] {MotionEvent.ACTION_POINTER_DOWN | pointer1, MotionEvent.ACTION_POINTER_UP | pointer1}) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			avg.dispatchTouchEvent(event);
			event.recycle();
			idle(30);
		}
		touch(MotionEvent.ACTION_UP, coords[0].x, coords[0].y, down);
		idle(30);
	}

	void key(int code) {
		long down = SystemClock.uptimeMillis();
		avg.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
		idle(50);
		avg.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
		idle(30);
	}

	/** The dialog on screen, or null. */
	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	void dialog(int button) {
		int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
		// 0 is positive, 1 negative and 2 neutral. With no dialog showing, dialog() is null and
		// this throws.
		dialog().getButton(which[button]).performClick();
		idle(30);
	}

	/** The whole window as drawn now: like a device's frame, the drawing time is now. */
	Bitmap screen() {
		View view = avg.getWindow().getDecorView();
		// Animations draw against mDrawingTime, so setting it to now draws the current frame.
		ReflectionHelpers.setField(ReflectionHelpers.getField(view, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	void shot(String name) throws Exception {
		File dir = new File("target/play");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality of 100 has no effect.
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	String status() {
		StringBuilder s = new StringBuilder("phase=" + avg.getPhase());
		// Script, line and message exist only once Avg has made tScript.
		if (avg.tScript != null) {
			s.append(" script=").append(avg.localdata.script.getStatus().getName()).append(':').append(avg.tScript.getScriptCounter());
			s.append(" message=\"").append(avg.localdata.script.getMessage()).append('"');
		}
		AlertDialog dialog = dialog();
		if (dialog != null) {
			TextView text = dialog.findViewById(android.R.id.message);
			s.append(" dialog=\"").append(text != null ? text.getText() : "").append('"');
		}
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			s.append(" toast=\"").append(ShadowToast.getTextOfLatestToast()).append('"');
		}
		// Newlines become spaces, so each status stays on one line.
		return s.toString().replace('\n', ' ');
	}
}
