/*
 * Robolectric tests for BaloonActivity that tap the screen, then check the activity's fields and
 * the pixels of its view drawn into a bitmap. Each test gets a freshly resumed activity from
 * launch, and finish tears it down. Tests that depend on the activity's background loop poll its
 * fields through await. Some tests write blCnt or blPosY directly, so a burst or a drift ending
 * comes at once instead of after many real seconds.
 */
package jp.co.nt.BangBangBaloon;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaloonActivityTest {
	/**
	 * Opaque ARGB colours that the pixel checks compare against.
	 */
	static final int WHITE = 0xFFFFFFFF, TANK = 0xFF2850C8, BALOON = 0xFFDC1E1E, BANG = 0xFFFFAA00;
	ActivityController<BaloonActivity> controller;
	BaloonActivity a;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(BaloonActivity.class).create().start().resume();
		a = controller.get();
	}

	@After
	public void finish() {
		// The controller is null only when destroyEndsTheGameLoop has already destroyed the
		// activity itself.
		if (controller != null) controller.pause().stop().destroy();
	}

	@Test
	public void start() throws Exception {
		Bitmap screen = screen();
		// Saves the first frame as a PNG for inspection; this throws if the target directory does
		// not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertNotNull(a.canvasView.bmpBaloon);
		assertNotNull(a.canvasView.bmpBang);
		assertEquals(TANK, screen.getPixel(30, 400));
		assertEquals(WHITE, screen.getPixel(160, 210));
		// The game loop posts a redraw a millisecond at most.
		int queued = queued();
		long t = System.currentTimeMillis();
		Thread.sleep(200);
		// The extra 2 leaves slack for the two clock readings taken around the sleep.
		assertTrue(queued() - queued <= System.currentTimeMillis() - t + 2);
	}

	@Test
	public void tapStartsPumping() throws Exception {
		tap(30, 400);
		long t = System.currentTimeMillis();
		assertTrue(a.startFlg);
		assertEquals(1, a.valveFlg);
		// Both ranges are checked right after the tap. Since updownCnt stays below 18000 and
		// bangCnt starts at 18000, the turn count is always below the burst count.
		assertTrue(18000 <= a.bangCnt && a.bangCnt < 22000);
		assertTrue(16000 <= a.updownCnt && a.updownCnt < 18000);
		Thread.sleep(200);
		// A count a millisecond at most, so the balloon can't burst in the first 18 s.
		assertTrue(0 < a.blCnt && a.blCnt <= System.currentTimeMillis() - t + 2);
		assertFalse(a.bangFlg);
		assertEquals(BALOON, screen().getPixel(160, 245));
	}

	@Test
	public void secondTapStopsAndBaloonDrifts() {
		assertEquals(1, drift(0));
		assertEquals(0, a.valveFlg);
		assertFalse(a.injectionFlg);
		assertEquals(WHITE, screen().getPixel(160, 470)); // where the sunk balloon would stand
		assertEquals(-1, drift(1));
	}

	@Test
	public void burstsAndNextTapStartsAFreshRound() {
		tap(30, 400);
		await(() -> a.blCnt > 0);
		// Jumps the count straight to the burst value instead of waiting at least 18 real seconds.
		a.blCnt = a.bangCnt;
		await(() -> a.bangFlg);
		assertFalse(a.injectionFlg);
		assertEquals(0, a.valveFlg);
		assertEquals(BANG, screen().getPixel(130, 160));
		tap(30, 400);
		assertFalse(a.bangFlg);
		assertTrue(a.blCnt < 18000);
	}

	@Test
	public void onlyTheValveAreaTakesTaps() {
		// Just outside each edge, then just inside at both corners: the first starts a round, the second stops it.
		for (int[] p : new int[][] { { 12, 303 }, { 48, 303 }, { 13, 302 }, { 13, 468 }, { 47, 467 } }) {
			tap(p[0], p[1]);
			// Only the last point starts a round, which puts the valve area at x 13 to 47 and y
			// 303 to 467.
			assertEquals(p[1] == 467, a.startFlg);
		}
		tap(13, 303);
		assertEquals(0, a.valveFlg);
	}

	@Test
	public void destroyEndsTheGameLoop() throws Exception {
		Thread loop = a.thread;
		controller.pause().stop().destroy();
		controller = null;
		// The 10 s cap keeps a loop that never ends from hanging the test; the assertion below
		// then fails.
		loop.join(10000);
		assertFalse(loop.isAlive());
	}

	void tap(float x, float y) {
		// Sends only a down event with zero times and no up event, so the activity handles it as
		// one tap.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	void await(BooleanSupplier state) {
		long end = System.currentTimeMillis() + 30000;
		// Busy-waits for up to 30 s, then asserts the state again, so a timeout fails the test.
		while (!state.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertTrue(state.getAsBoolean());
	}

	// Stops a round by a second tap, sets the count it was stopped at to the turn count plus
	// aboveTurn and its drift near the end, waits for the end and returns the drift direction.
	int drift(int aboveTurn) {
		tap(30, 400);
		tap(30, 400);
		await(() -> a.blPosY > 0);
		a.blCnt = a.updownCnt + aboveTurn;
		a.blPosY = 8400;
		await(() -> !a.startFlg);
		assertEquals(8501, a.blPosY);
		return a.updownFlg;
	}

	int queued() {
		// Reads how many messages are waiting on the main looper, where posted redraws pile up
		// until the looper runs them.
		return ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).internalGetSize();
	}

	Bitmap screen() {
		// 320 by 480 covers every pixel coordinate the tests sample; draw renders the view
		// synchronously into this bitmap.
		Bitmap b = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		a.canvasView.draw(new Canvas(b));
		return b;
	}
}
