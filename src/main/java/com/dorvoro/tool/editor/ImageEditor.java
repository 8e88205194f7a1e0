/*
 * Connects the image panel's two seek bars to the selected ImageDrawable: one sets its rotation in
 * degrees from 0 to 360, and the other sets its alpha in tenths of a percent from 0 to 1000.
 * setImageDrawable must run before either bar moves, because both listeners write to
 * imageDrawable. enable and disable show or hide the panel.
 */
package com.dorvoro.tool.editor;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvoro.tool.R;

public class ImageEditor {
	View thisview;
	TextView sizeText,alphaText;
	SeekBar sizeSeekBar,alphaSeekBar;
	ImageDrawable imageDrawable;
	public ImageEditor(Activity act) {
		thisview=act.findViewById(R.id.include_image);
		sizeText=(TextView) act.findViewById(R.id.imageeditorTextView1);
		sizeSeekBar=(SeekBar) act.findViewById(R.id.imageeditorSeekBar1);
		sizeSeekBar.setMax(360);
		
		sizeSeekBar.setOnSeekBarChangeListener(new RotateListener());
		
		alphaText=(TextView) act.findViewById(R.id.imageeditorTextView_alpha);
		alphaSeekBar=(SeekBar) act.findViewById(R.id.imageeditorSeekBar_alpha);
		alphaSeekBar.setMax(1000);
		
		alphaSeekBar.setOnSeekBarChangeListener(new AlphaListener());
	}
	
	class RotateListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			sizeText.setText("旋转角度:"+progress);
			imageDrawable.setangle(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
	class AlphaListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			alphaText.setText("透明度:"+progress/10.0f+"%");
			// Progress 500 gives 0.5, which becomes alpha 128.
			imageDrawable.setAlpha(progress/1000.0f);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
	
	
	public void setImageDrawable(ImageDrawable imageDrawable) {
		// Assigned first, because setProgress below calls the listeners, and those write the same
		// values back to this drawable.
		this.imageDrawable=imageDrawable;
		sizeText.setText("旋转角度:"+imageDrawable.getangle());
		sizeSeekBar.setProgress(imageDrawable.getangle());
		alphaText.setText("透明度:"+100*imageDrawable.getAlpha()/255f);
		// Alpha 128 gives 501 here; the listener turns 501 back into Math.round(127.755) = 128, so
		// the value stays the same.
		alphaSeekBar.setProgress((int) (1000*imageDrawable.getAlpha()/255f));
	}
	public void enable(){
		thisview.setVisibility(View.VISIBLE);
	}
	public void disable(){
		thisview.setVisibility(View.GONE);
	}
	
	
}
