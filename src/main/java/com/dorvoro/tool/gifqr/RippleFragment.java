/*
 * Builds the ripple settings page. It has seek bars for size, speed and wavelength, a switch and
 * text box for a custom length, and a spinner that picks the wave shape. The seek bar listeners
 * only refresh their labels. Values reach the shared Rippler only when the floating button is
 * tapped, which copies them in, sets GifQRActivity.time and resets the ripple radius. Views are
 * looked up in onActivityCreated, so init, which reads the QR bitmap width to size the size bar
 * and center the ripple, must run after that.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvoro.tool.R;
import com.dorvoro.tool.gifs.GifQRActivity;
import com.dorvoro.tool.tool;

import java.util.ArrayList;
import java.util.List;

//编辑波纹效果页
public class RippleFragment extends Fragment{
	/**
	 * When checked, onClick takes the length from et_time instead of deriving it from the ripple
	 * settings.
	 */
	Switch sw_time;//开启自定义时长
	EditText et_time;
	TextView tx_size,tx_speed,tx_wavelen;//尺寸，速度，波长
	/**
	 * Approximate square root of two, used to turn the square bitmap's width into its diagonal.
	 */
	final double sqrt2=1.41421356;
	SeekBar sk_size,sk_speed,sk_wavelen;
	Spinner sp_type;
	/**
	 * Ripple shared with the rest of the program through this public field; a new one is created
	 * in every onCreateView, so a recreated view starts with a fresh ripple.
	 */
	public Rippler rip;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rip=new Rippler();
		content = inflater.inflate(R.layout.gifqr_ripple, container, false);
		return content;
	}
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
         super.onViewCreated(view, savedInstanceState);
     }
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    	et_time=(EditText) content.findViewById(R.id.gifqrrippleEditText_time);
    	sk_size=(SeekBar) content.findViewById(R.id.gifqrrippleSeekBar_size);
    	sk_speed=(SeekBar) content.findViewById(R.id.gifqrrippleSeekBar_speed);
    	sk_wavelen=(SeekBar) content.findViewById(R.id.gifqrrippleSeekBar_wavelen);
    	tx_size=(TextView) content.findViewById(R.id.gifqrrippleTextView_size);
    	tx_speed=(TextView) content.findViewById(R.id.gifqrrippleTextView_speed);
    	tx_wavelen=(TextView) content.findViewById(R.id.gifqrrippleTextView_wavelen);
    	sw_time=(Switch) content.findViewById(R.id.gifqrrippleSwitch_time);
    	sp_type=(Spinner) content.findViewById(R.id.gifqrrippleSpinner_type);
    	

    	// The limit is the diagonal plus 10 percent: width 300 gives 1.41421356*300*1.1, about
    	// 466. Without a QR bitmap the bar keeps its layout maximum.
    	if(GifQRActivity.qrv.qrcode!=null)
    	sk_size.setMax((int) (sqrt2*GifQRActivity.qrv.qrcode.getWidth()*1.1));
    	// Runs whether or not the bitmap exists; SeekBar clamps a progress above the maximum.
    	sk_size.setProgress(100);
    	sk_size.setOnSeekBarChangeListener(new RippleSizeListener());
    	
    	// Speed is kept in tenths: progress 0 to 200 maps to 0.0 to 20.0 per frame, so the default
    	// 50 means 5.0.
    	sk_speed.setMax(200);
    	sk_speed.setProgress(50);
    	sk_speed.setOnSeekBarChangeListener(new RippleSpeedListener());
    	
    	sk_wavelen.setMax(200);
    	sk_wavelen.setProgress(20);
    	sk_wavelen.setOnSeekBarChangeListener(new RippleWavelengthListener());
    	
    	FloatingActionButton fab_run=(FloatingActionButton) content.findViewById(R.id.gifqr_ripple_fab);
    	Drawable okdraw=getResources().getDrawable(R.drawable.ok);
    	// Multiplying each RGB channel by white and then adding white turns every pixel of the
    	// icon white while keeping its alpha.
    	okdraw.setColorFilter(new LightingColorFilter(0xFFFFFFFF,0x00FFFFFF));
    	fab_run.setImageDrawable(okdraw);
    	fab_run.setOnClickListener(new RippleRunClickListener());

    	sw_time.setChecked(false);
    	sw_time.setOnCheckedChangeListener(new RippleTimeCheckListener());
    	
    	// The spinner position is written straight into Rippler.type_cul, so item 0 must stay the
    	// sine wave matching Rippler.COS and item 1 the quadratic wave matching Rippler.SQUARE.
    	List<String> data_list=new ArrayList<String>();
    	data_list.add("正弦波");
    	data_list.add("二次波");
    	ArrayAdapter<String> adt=new ArrayAdapter<String>(GifQRActivity.gqr,android.R.layout.simple_spinner_item,data_list);
    	adt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sp_type.setAdapter(adt);
    	sp_type.setOnItemSelectedListener(new RippleTypeSelectListener());
    }
	class RippleTypeSelectListener implements Spinner.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			// arg2 is the spinner position, which getoffset_rate uses as the wave shape; any value
			// other than 0 or 1 gives zero displacement.
			rip.type_cul=arg2;
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	}
	class RippleTimeCheckListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			// The text box can be edited only while the custom length switch is on.
			et_time.setEnabled(arg1);
		}	
	}
	class RippleRunClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// All three values are copied before the length is worked out, because the default
			// length reads them back from rip.
			rip.setwavesize(sk_size.getProgress());
			rip.setwavespeed(sk_speed.getProgress()/10f);
			rip.setwavelength(sk_wavelen.getProgress());
			// A custom length is used only if the switch is on and the text is an integer string;
			// otherwise the derived length applies.
			if(sw_time.isChecked()&&et_time.length()>0&&tool.isintstr(et_time.getText().toString())){
				GifQRActivity.time=Integer.parseInt(et_time.getText().toString());
			}
			else{
				// Default length is the number of frames for rippleRadius to pass size plus
				// wavelength, times 25. Size 100, wavelength 20 and speed 5.0 give 25*(120/5)=600.
				// At speed 0 the ripple never moves, so one frame is enough.
				GifQRActivity.time=rip.rippleSpeed>0?(int)(25*((rip.waveSize+rip.wavelength)/rip.rippleSpeed)):GifQRActivity.delay;
			}
			// Puts the ripple back to radius 1 so the next frames start from the center.
			rip.reset();
		}
	}
	class RippleSizeListener implements SeekBar.OnSeekBarChangeListener{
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
	class RippleSpeedListener implements SeekBar.OnSeekBarChangeListener{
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
	class RippleWavelengthListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			tx_wavelen.setText("波长:"+arg1);
			
		}
		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
		}
		
	}
	/**
	 * Needs the views found in onActivityCreated. Here the limit is half the diagonal plus 10
	 * percent, because the ripple starts at the bitmap center: width 300 gives about 233.
	 */
	public void init(){
		if(GifQRActivity.qrv.qrcode!=null){
		int w=GifQRActivity.qrv.qrcode.getWidth();
		sk_size.setMax((int) (sqrt2*w*1.1/2));
		// Centers the ripple on the bitmap, using the width for both coordinates.
		rip.setposition(w/2,w/2);
		// Pushes the possibly clamped size into rip at once, while speed and wavelength wait for
		// the button.
		rip.setwavesize(sk_size.getProgress());
		}
    	tx_size.setText("尺寸:"+sk_size.getProgress());
    	tx_speed.setText("速度:"+((float)sk_speed.getProgress())/10f);
    	tx_wavelen.setText("波长:"+sk_wavelen.getProgress());
    	// Restores the spinner to the shape rip already holds, so coming back to the page keeps
    	// the earlier choice.
    	sp_type.setSelection(rip.type_cul);
	}
	View content;
}
