/*
 * Turns typed text into a QR code shown in a GifQRView and encodes its animation into a GIF file.
 * The floating button builds the code and opens a popup whose three buttons each show one effect
 * fragment and hand that effect's drawable to the view. The OK button pauses and resets the view,
 * then starts GifCreateTask on a background thread. That task draws frames from the view into an
 * AnimatedGifEncoder and reports progress through handler, which updates the status text. The
 * activity instance, the view and the time and delay settings live in static fields.
 */
package com.dorvoro.tool.gifs;

import adrt.ADRTLogCatReader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.QRCreater;
import com.dorvoro.tool.R;
import com.dorvoro.tool.gifqr.RandomFragment;
import com.dorvoro.tool.gifqr.RippleFragment;
import com.dorvoro.tool.gifqr.WaveFragment;
import com.dorvoro.tool.widget.GifQRView;
import com.mgifhcq.tool.AnimatedGifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifImageButton;

public class GifQRActivity extends FragmentActivity {
	/**
	 * time and delay set the output length: the task writes time/delay frames, e.g. 6000/25 = 240
	 * frames, each with delay 25 passed to the encoder.
	 */
	public static int time = 6000,delay = 25;
	/**
	 * Set to the newest instance in onCreate.
	 */
	public static GifQRActivity gqr;

	FloatingActionButton fab;
	EditText et;
	TextView tx;
	Button ok;
	LinearLayout ln;
	int type;
	QRCreater qrc = new QRCreater();

	/**
	 * Static, and reassigned on each onCreate, so it always refers to the view of the newest
	 * instance.
	 */
	public static GifQRView qrv;

	Fragment[] fragments;
	WaveFragment wf;
	RandomFragment randf;
	RippleFragment ripf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		gqr = this;
		setContentView(R.layout.gifqr);
		ln = (LinearLayout)findViewById(R.id.gifqrLinearLayout1);
		fab = (FloatingActionButton)findViewById(R.id.gifqr_fab);
		qrv = (GifQRView)findViewById(R.id.gifqrGifQRView1);
		et = (EditText)findViewById(R.id.gifqrEditText1);
		tx = (TextView)findViewById(R.id.gifqrTextView1);
		ok = (Button)findViewById(R.id.gifqrButton1);

		ok.setOnClickListener(new OkClickListener());
		Drawable dr = getResources().getDrawable(R.drawable.ok); 
		// Multiplying by white keeps each colour and adding 0xFFFFFF saturates red, green and
		// blue, so the icon turns solid white while its alpha is kept.
		dr.setColorFilter(new LightingColorFilter(Color.WHITE, 0x00FFFFFF));
		fab.setImageDrawable(dr);
		fab.setOnClickListener(new CreateQrClickListener());

		wf = new WaveFragment();
		randf = new RandomFragment();
		ripf = new RippleFragment();

		// All three effect fragments are added hidden into the same layout; switchToFragment later
		// shows one at a time.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.gifqrLinearLayout1,wf);
		ft.hide(wf);
		ft.add(R.id.gifqrLinearLayout1,randf);
		ft.hide(randf);
		ft.add(R.id.gifqrLinearLayout1,ripf);
		ft.hide(ripf);
		ft.commit();

		// switchToFragment hides every fragment in this array except the chosen one, so it must
		// hold each fragment added above.
		fragments = new Fragment[]{wf, randf, ripf};
	}
	
	/**
	 * Shows the effect chooser anchored below view; each button's listener keeps the popup so it
	 * can dismiss it after switching.
	 */
	public void showpop(View view) {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.gifqr_dia, null);

		final PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setTouchable(true);

		// Returning false passes touches on to the popup's normal handling.
		popupWindow.setTouchInterceptor(new PopupTouchListener());

		// 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置好参数之后再show
		((GifImageButton) contentView.findViewById(R.id.gifqr_pop_wave))
				.setOnClickListener(new WaveClickListener(popupWindow));
		((GifImageButton) contentView.findViewById(R.id.gifqr_pop_random))
				.setOnClickListener(new RandomClickListener(popupWindow));
		((GifImageButton) contentView.findViewById(R.id.gifqr_pop_rip))
				.setOnClickListener(new RippleClickListener(popupWindow));
		
		popupWindow.showAsDropDown(view);

	}

	public void switchToFragment(Fragment f) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		for (Fragment hf : fragments) {
			if (hf == f) {
				ft.show(hf);
			} else ft.hide(hf);
		}
		ft.commit();
	}

	class PopupTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View p1, MotionEvent p2){
			return false;
		}
	}
	class WaveClickListener implements View.OnClickListener{

		private final PopupWindow popupWindow;

		WaveClickListener(PopupWindow popupWindow) {
			this.popupWindow = popupWindow;
		}

		@Override
		public void onClick(View p1){
			switchToFragment(wf);
			qrv.setDrawable(wf.emi);
			wf.init();
			delay = 25;
			popupWindow.dismiss();
		}
	}
	class RandomClickListener implements View.OnClickListener{

		private final PopupWindow popupWindow;

		RandomClickListener(PopupWindow popupWindow) {
			this.popupWindow = popupWindow;
		}

		@Override
		public void onClick(View p1){
			switchToFragment(randf);
			// The random effect is sized from the QR bitmap width and the view's item size before
			// it becomes the view's drawable; unlike the wave and ripple choices, it leaves delay
			// unchanged.
			randf.randrect.setsize(qrv.qrcode.getWidth());
			randf.randrect.setdsize((int) (qrv.getitemsize()));
			qrv.setDrawable(randf.randrect);
			randf.init();
			popupWindow.dismiss();
		}
	}
	class RippleClickListener implements View.OnClickListener {

		private final PopupWindow popupWindow;

		RippleClickListener(PopupWindow popupWindow) {
			this.popupWindow = popupWindow;
		}

		@Override
		public void onClick(View p1) {
			// The ripple effect is given the current QR bitmap before it is shown and set on the
			// view.
			ripf.rip.setQRcode(qrv.qrcode);
			switchToFragment(ripf);
			qrv.setDrawable(ripf.rip);
			ripf.init();
			delay = 25;
			popupWindow.dismiss();
		}
	}
	Handler handler = new TextHandler();
	/**
	 * Created as a field, so it runs on the thread that constructed the activity; only what 0 is
	 * handled, and obj is shown as the status text.
	 */
	class TextHandler extends Handler {
		@Override
		public void handleMessage(Message msg){
			if (msg.what == 0)
				tx.setText(msg.obj.toString());
		}
	}

	Runnable mixer = new GifCreateTask();
	Thread mixerThread;
	private class GifCreateTask implements Runnable {
		@Override
		public void run(){
			// Names are path, then a number, then .gif, e.g. gifQR0.gif, then gifQR1.gif if that
			// already exists.
			String path = MainActivity.dir + "/dorvoro/gifQR";
			int number = 0;
			File outfile;
			FileOutputStream out = null;
			// 找到第一个尚不存在的文件名
			while (true) {
				outfile = new File(path + number+".gif");
				if (!outfile.exists()) break;
				number++;
			}
			handler.obtainMessage(0, "开始合成").sendToTarget();
			AnimatedGifEncoder e = new AnimatedGifEncoder();

			try {
				// The stream opens in append mode; if the encoder refuses to start, the stream is
				// closed and no frames are written.
				if (!e.start(out = new FileOutputStream(outfile, true))) {
					handler.obtainMessage(0, "start failed").sendToTarget();
					out.close();
					return;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				handler.obtainMessage(0, "保存失败").sendToTarget();
				return;
			}
			e.setQuality(100);
			e.setDelay(delay);
			Paint paint = new Paint();
			// n is only the total shown in progress; the loop itself runs until c reaches time.
			int n = time / delay;
			int c = 0;
			Canvas canvas;
			Bitmap b;
			// Each pass makes a new bitmap the size of the QR area, draws the QR bitmap, lets the
			// view draw its current effect over it and adds it as one frame. Frame k (counting
			// from 1) is reported as c/delay+1 before c grows.
			while (c < time) {
				handler.obtainMessage(0, "正在合成:" + (c / delay + 1) + "/" + n).sendToTarget();
				b = Bitmap.createBitmap(qrv.getQRwidth(), qrv.getQRheight(), Bitmap.Config.ARGB_8888);
				canvas = new Canvas(b);
				c += delay;
				canvas.drawBitmap(qrv.qrcode,0,0,paint);
				qrv.DrawQR(canvas);
				e.addFrame(b);
			}
			// The stream is flushed and closed only after finish; a close failure is ignored and
			// success is still reported.
			e.finish();
			try {
				out.flush();
				out.close();
			} catch (IOException p2) {
			}
			handler.obtainMessage(0, "合成完毕，保存在:" + outfile.toString()).sendToTarget();
		}
	}
	class CreateQrClickListener implements View.OnClickListener {

		@Override
		public void onClick(View p1){
			// Empty text does nothing. Otherwise the QR code is built, its border is stripped by
			// removeRim, and it is set on the view before the effect popup opens under the button.
			if (et.length() > 0) {
				qrv.setqrcode(qrc.removeRim(qrc.creatQRcode(et.getText().toString())));
				showpop(fab);
			}
		}
	}
	class OkClickListener implements View.OnClickListener {

		@Override
		public void onClick(View p1){
			// Encoding needs a QR code on the view first; without one, only a toast is shown.
			if (qrv.qrcode == null) {
				Toast.makeText(GifQRActivity.this, "请先生成二维码", 2000).show();
			} else if (mixerThread == null || !mixerThread.isAlive()) {
				// Animation is paused and reset before the encoder thread begins reading frames
				// from qrv. While one is encoding, a second tap starts no other on the same qrv.
				qrv.pauserander();
				qrv.reset();
				(mixerThread = new Thread(mixer)).start();
			}
		}
	}

}
