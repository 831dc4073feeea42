/*
 * Runs a balloon game: a tap on the valve starts or stops inflation, a background loop moves the
 * shared volatile counters forward, and a view draws from them. onTouchEvent sets bangCnt and
 * updownCnt before startFlg, and run uses them only while startFlg is true. Each pass of the loop
 * posts an invalidate to the main thread.
 */
package jp.co.nt.BangBangBaloon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class BaloonActivity extends Activity implements Runnable {
	BaloonCanvasView canvasView;
	volatile Thread thread = null;
	volatile boolean startFlg = false; //スタートフラグ
	volatile int updownFlg; //上下フラグ
	volatile int valveFlg = 0; //弁のフラグ
	volatile boolean injectionFlg = false; //注入フラグ
	volatile int bangCnt,updownCnt; //割れる時間とキャンセルされる時間
	Handler handler;
	Random rand;
	volatile long blCnt = 0; //風船の膨張時間
	volatile boolean bangFlg = false;
	volatile long blPosY = 0; //風船の上下位置

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		canvasView = new BaloonCanvasView(this);
		setContentView(canvasView);
		rand = new Random();
		handler = new Handler();
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The hit box for the valve is x from 13 to 47 and y from 303 to 467.
		if(e.getAction() == MotionEvent.ACTION_DOWN
				&& (12 < (int) e.getX() && (int) e.getX() < 48 && (300 + 2) < (int) e.getY() && (int) e.getY() < (300 + 168))) { //弁をクリック
			switch (valveFlg) { //弁のフラグによって分岐
			case 0: //風船が膨む
				// nextInt(4000) gives 0 to 3999, so a balloon pops somewhere between 18000 and
				// 21999 counts.
				bangCnt = rand.nextInt(4000) + 20000 - 2000; //このカウントを超えると割れる
				// Always below bangCnt (16000 to 17999), so a balloon stopped after passing this
				// count rises; stopping earlier makes it sink.
				updownCnt = rand.nextInt(2000) + 17000 - 1000; //このカウントを超えると風船が下がる
				// With valveFlg at 1, the next tap takes the cancel branch instead of starting a
				// new balloon.
				valveFlg = 1;
				injectionFlg = true;
				blCnt = 0;
				bangFlg = false;
				blPosY = 0;
				startFlg = true;
				break;
			case 1: //キャンセル
				// startFlg stays true, so run moves to the drifting phase and the balloon stays on
				// screen.
				valveFlg = 0;
				injectionFlg = false;
				break;
			}
		}
		canvasView.invalidate();
		return false;
	}

	@Override
	public void run() {
		//ゲームメインループ
		while (thread != null) { //スレッドからループ
			if (startFlg == true && bangFlg == false) { //スタートと、割れていないときに
				if (injectionFlg == true) {
					blCnt++;
					if (blCnt > bangCnt) {
						injectionFlg = false;
						bangFlg = true;
						// Resetting valveFlg lets the next tap start a fresh balloon after a pop.
						valveFlg = 0;
					}
				} else {
					blPosY++;
					// The direction is fixed by blCnt at the moment inflation stopped, and -1
					// lowers the y value, so the balloon rises.
					if(blCnt > updownCnt) {
						updownFlg = -1;
					} else {
						updownFlg = 1;
					}
					// After 8500 passes the drift is 8500/30 = 283 px, and clearing startFlg then
					// hides the balloon.
					if (blPosY > 8500) {
						startFlg = false;
					}
				}
			}

			// 描く処理
			handler.post(new Runnable() {
				@Override
				public void run() {
					canvasView.invalidate();
				}
			});
			// One pass a millisecond: a count is a millisecond, and redraws don't flood the main thread.
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loop in run checks thread on each pass, so it stops after its current pass.
		thread = null;
	}

	class BaloonCanvasView extends View {
		Bitmap bmpBaloon,bmpHelium,bmpBang;
		public BaloonCanvasView(Context context) {
			super(context);

			bmpBaloon = BitmapFactory.decodeResource(getResources(), R.drawable.baloon);
			bmpHelium = BitmapFactory.decodeResource(getResources(), R.drawable.helium);
			bmpBang = BitmapFactory.decodeResource(getResources(), R.drawable.bang);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint();
			canvas.drawBitmap(bmpHelium, 10, 300 - 50, paint);
			if(startFlg == true) {
				paint = new Paint();
				int w = bmpBaloon.getWidth();
				int h = bmpBaloon.getHeight();
				Rect rectSrc = new Rect(0, 0, w, h);
				// Each side grows 1 px per 400 counts, so at blCnt 18000 the balloon is 45 px
				// larger on every side.
				Rect rectDst = new Rect((int)((10 + 120) - blCnt / 400),
						(int)((50 + 120) + updownFlg * blPosY / 30 - blCnt / 400),
						(int)((w + 10 + 120) + blCnt / 400),
						(int)((h + 50 + 120) + updownFlg * blPosY / 30 + blCnt / 400));
				canvas.drawBitmap(bmpBaloon, rectSrc, rectDst, paint);
			}
			if(bangFlg == true) {
				paint = new Paint();
				int w = bmpBang.getWidth();
				int h = bmpBang.getHeight();
				Rect rectSrc =new Rect(0, 0, w, h);
				// The pop image is stretched to width w+60 and height h+45 at a fixed place.
				Rect rectDst = new Rect(50, 90, (w + 10 + 120 - 50) + 30, (h + 110) + 25);
				canvas.drawBitmap(bmpBang, rectSrc, rectDst, paint);
			}
		}
	}
}
