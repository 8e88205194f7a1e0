/*
 * Builds the wave settings page, whose controls feed a shared Emitter. It has size, speed and
 * opacity seek bars, a ColorBar of color stops, a distance box that scales those stops, and a
 * switch with a box for a custom length. The seek bar listeners only refresh their labels. The
 * floating button copies every setting into emi, sets GifQRActivity.time and resets the emitter.
 * init, run after onActivityCreated, sizes the size bar from the QR bitmap, centers the emitter
 * and shows its last stop position in the distance box.
 */
package com.dorvoro.tool.gifqr;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvoro.tool.R;
import com.dorvoro.tool.gifs.GifQRActivity;
import com.dorvoro.tool.tool;
import com.dorvoro.tool.widget.ColorBar;

import java.util.Vector;

//编辑波纹效果页
public class WaveFragment extends Fragment{
	/**
	 * et holds the distance that each ColorBar stop index is multiplied by.
	 */
	EditText et,et_time;
	Switch sw_time;//开启自定义时长
	TextView tx_size,tx_speed,tx_alpha;//尺寸，速度，不透明度
	final double sqrt2=1.41421356;
	SeekBar sk_size,sk_speed,sk_alpha;
	ColorBar colb;
	/**
	 * Emitter shared through this public field; a new one is made in every onCreateView.
	 */
	public Emitter emi;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		emi=new Emitter();
		content = inflater.inflate(R.layout.gifqr_wave, container, false);
		return content;
	}
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
         super.onViewCreated(view, savedInstanceState);
     }
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    	colb=(ColorBar) content.findViewById(R.id.gifqrwaveColorBar1);
    	et=(EditText) content.findViewById(R.id.gifqrwaveEditText_distance);
    	et_time=(EditText) content.findViewById(R.id.gifqrwaveEditText_time);
    	sk_size=(SeekBar) content.findViewById(R.id.gifqrwaveSeekBar_size);
    	sk_speed=(SeekBar) content.findViewById(R.id.gifqrwaveSeekBar_speed);
    	sk_alpha=(SeekBar) content.findViewById(R.id.gifqrwaveSeekBar_alpha);
    	tx_size=(TextView) content.findViewById(R.id.gifqrwaveTextView_size);
    	tx_speed=(TextView) content.findViewById(R.id.gifqrwaveTextView_speed);
    	tx_alpha=(TextView) content.findViewById(R.id.gifqrwaveTextView_alpha);
    	sw_time=(Switch) content.findViewById(R.id.gifqrwaveSwitch_time);
    	

    	// The limit is the bitmap diagonal plus 10 percent, so width 300 gives about 466; without
    	// a bitmap the layout maximum stays.
    	if(GifQRActivity.qrv.qrcode!=null)
    	sk_size.setMax((int) (sqrt2*GifQRActivity.qrv.qrcode.getWidth()*1.1));
    	sk_size.setProgress(100);
    	sk_size.setOnSeekBarChangeListener(new WaveSizeListener());
    	
    	sk_speed.setMax(200);
    	sk_speed.setProgress(50);
    	sk_speed.setOnSeekBarChangeListener(new WaveSpeedListener());
    	
    	// Opacity uses the full 8-bit range; the default 0x96 is 150, shown as about 58.8 percent.
    	sk_alpha.setMax(0xff);
    	sk_alpha.setProgress(0x96);
    	sk_alpha.setOnSeekBarChangeListener(new WaveAlphaListener());
    	
    	FloatingActionButton fab_run=(FloatingActionButton) content.findViewById(R.id.gifqr_wave_fab);
    	Drawable okdraw=getResources().getDrawable(R.drawable.ok);
    	okdraw.setColorFilter(new LightingColorFilter(0xFFFFFFFF,0x00FFFFFF));
    	fab_run.setImageDrawable(okdraw);
    	fab_run.setOnClickListener(new WaveRunClickListener());

    	// Disabled here to match the unchecked switch, because setChecked(false) on a switch that
    	// is already unchecked does not call the listener.
    	et_time.setEnabled(false);
    	sw_time.setChecked(false);
    	sw_time.setOnCheckedChangeListener(new WaveTimeCheckListener());
    }
	class WaveTimeCheckListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			et_time.setEnabled(arg1);
		}	
	}
	class WaveRunClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			emi.setwavesize(sk_size.getProgress());
			emi.setwavespeed(sk_speed.getProgress()/10f);
			emi.setAlpha(sk_alpha.getProgress());

			// Colors and positions are replaced only when the distance parses as a float;
			// otherwise emi keeps its earlier stops.
			if(et.length()>0&&tool.isfloatstr(et.getText().toString())){
				float f=Float.parseFloat(et.getText().toString());
				Vector<ColorBar.ColorItem> colors_positions=colb.getcolors();
				int[] colors=new int[colors_positions.size()];
				float[] positions=new float[colors_positions.size()];
				for(int i=0;i<colors_positions.size();i++){
					colors[i]=colors_positions.get(i).color;
					// The position is the stop index times the distance: index 0.5 with distance
					// 100 gives 50.
					positions[i]=colors_positions.get(i).index*f;
				}
				emi.setcolors(colors);
				emi.setpositions(positions);
			}
			// A custom length is used only if the switch is on and the text is an integer string.
			if(sw_time.isChecked()&&et_time.length()>0&&tool.isintstr(et_time.getText().toString())){
				GifQRActivity.time=Integer.parseInt(et_time.getText().toString());
			}
			else{
				// Default length is 25 times (size plus the last stop position) divided by speed.
				// Size 100, last position 50 and speed 5.0 give 750. At least one position must
				// exist. At speed 0 the wave never moves, so one frame is enough.
				GifQRActivity.time=emi.wavespeed>0?(int)(25*(emi.wavesize+emi.positions[emi.positions.length-1])/emi.wavespeed):GifQRActivity.delay;
			}
			// The reset comes last, after the length has been worked out from emi's settings.
			emi.reset();
		}
	}
	class WaveSizeListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			tx_size.setText("尺寸:"+arg1);
		}
		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
		}	
	}
	class WaveSpeedListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			tx_speed.setText("速度:"+((float)arg1)/10f);
			
		}
		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
		}
		
	}
	class WaveAlphaListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			// Turns 0 to 255 into a percentage, so 255 shows 100.0%.
			tx_alpha.setText("不透明度"+(float)arg1*100/0xff+"%");
			
		}
		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
		}	
	}
	public void init(){
		if(GifQRActivity.qrv.qrcode!=null){
		int w=GifQRActivity.qrv.qrcode.getWidth();
		// Same diagonal-plus-10-percent limit as in onActivityCreated, worked out again from the
		// current QR bitmap.
		sk_size.setMax((int) (sqrt2*w*1.1));
		// Centers the emitter on the bitmap, using the width for both coordinates.
		emi.setposition(w/2,w/2);
		}
		sk_speed.setMax(200);
		sk_alpha.setMax(0xff);
    	tx_size.setText("尺寸:"+sk_size.getProgress());
    	tx_speed.setText("速度:"+((float)sk_speed.getProgress())/10f);
    	tx_alpha.setText("不透明度"+(float)sk_alpha.getProgress()*100/0xff+"%");
    	// Shows emi's last stop position, so the box reflects the stops the emitter now holds.
    	et.setText(""+emi.positions[emi.positions.length-1]);
	}
	View content;
}
