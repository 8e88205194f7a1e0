/*
 * A settings page for a duration and an update rate, both kept in static fields of GifQRActivity.
 * onCreateView inflates the layout and creates the RandomRect. onActivityCreated finds the views
 * and wires up the seek bar and the confirm button. init copies the shared values into the views,
 * so it must run after onActivityCreated. Seek bar progress is the rate minus one, while delay
 * holds milliseconds per frame.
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
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvoro.tool.R;
import com.dorvoro.tool.gifs.GifQRActivity;
import com.dorvoro.tool.tool;

public class RandomFragment extends Fragment{


	View content;
	EditText et_time;
	SeekBar sk_fps;

	TextView tx_fps;

	TextView tx_time;
	public RandomRect randrect;
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		randrect=new RandomRect();
		content=inflater.inflate(R.layout.gifqr_random, container,false);
		return content;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view,savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		et_time=(EditText)content.findViewById(R.id.gifqrrandomEditText_time);
		sk_fps=(SeekBar)content.findViewById(R.id.gifqrrandomSeekBar_fps);
		tx_fps=(TextView)content.findViewById(R.id.gifqrrandomTextView_fps);
		// The listener is attached after this call, so this default does not update the label.
		sk_fps.setProgress(24);
		sk_fps.setOnSeekBarChangeListener(new FpsSeekListener());
		FloatingActionButton fab_ok=(FloatingActionButton) content.findViewById(R.id.gifqr_random_fab);
		Drawable  draw=getResources().getDrawable(R.drawable.ok);
		// Multiplying by full scale keeps the colours, and adding full red, green and blue then
		// pushes every pixel to white.
		draw.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x00FFFFFF));
		fab_ok.setImageDrawable(draw);
		fab_ok.setOnClickListener(new ConfirmClickListener());
	}
	public void init(){
		et_time.setText(""+GifQRActivity.time);
		// Inverse of the confirm step: a delay of 40 ms gives 1000/40 = 25, so progress is 24.
		// Delay must not be zero.
		sk_fps.setProgress(1000/GifQRActivity.delay-1);
		tx_fps.setText("更新频率:"+(1000/GifQRActivity.delay));
	}
	
	class FpsSeekListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0 is shown as a rate of 1.
			tx_fps.setText("更新频率:"+(progress+1));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		
		}
	}
	
	class ConfirmClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Time changes only when the field is non-empty and tool.isintstr accepts it; delay is
			// updated either way.
			if(et_time.length()>0&&tool.isintstr(et_time.getText().toString())){
				GifQRActivity.time=Integer.parseInt(et_time.getText().toString());
			}
			// Progress 24 gives 1000/25 = 40 ms. Rates that don't divide 1000 round down: 30 gives
			// 33 ms, which init reads back as 1000/33 = 30.
			GifQRActivity.delay=1000/(sk_fps.getProgress()+1);
		}
	}
}
