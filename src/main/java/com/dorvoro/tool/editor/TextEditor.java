/*
 * Connects the text panel to the selected TextDrawable. Each edit in the text field replaces its
 * string, the size bar sets its text size from 0 to 100, and the alpha bar sets its opacity in
 * tenths of a percent. Tapping the colour swatch opens a ColorPicker dialog whose confirm button
 * applies the chosen colour but keeps the current alpha. setTextDrawable loads the drawable's
 * values into these controls and must be called before any of them is used, since every listener
 * writes to textDrawable.
 */
package com.dorvoro.tool.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.colorpicker.tool.ColorPicker;
import com.dorvoro.tool.R;

public class TextEditor {
	View thisview,colorview;
	Activity act;
	TextView sizeText,alphaText;
	EditText editText;
	SeekBar sizeSeekBar,alphaSeekBar;
	TextDrawable textDrawable;
	public TextEditor(Activity act) {
		this.act=act;
		thisview=act.findViewById(R.id.include_text);
		colorview=act.findViewById(R.id.texteditor_colorview);
		editText=(EditText) act.findViewById(R.id.texteditorEditText1);
		
		sizeText=(TextView) act.findViewById(R.id.texteditor_seektext);
		sizeSeekBar=(SeekBar) act.findViewById(R.id.texteditorSeekBar1);
		sizeSeekBar.setMax(100);
		
		sizeSeekBar.setOnSeekBarChangeListener(new TextSizeListener());
		
		alphaText=(TextView) act.findViewById(R.id.texteditor_alpha);
		alphaSeekBar=(SeekBar) act.findViewById(R.id.texteditorSeekBar_alpha);
		alphaSeekBar.setMax(1000);
		
		alphaSeekBar.setOnSeekBarChangeListener(new TextAlphaListener());
		colorview.setOnClickListener(new ColorViewClickListener());
		editText.addTextChangedListener(new TextChangeWatcher());
	}
	public void showcolordia(){
		ColorPicker picker=new ColorPicker(act);
		// A new picker is made for each dialog; cancelling passes a null listener, so the swatch
		// and the text keep their colour.
		new AlertDialog.Builder(act)
				.setTitle("选择颜色").setIcon(R.drawable.ic_launcher).setView(picker)
				.setPositiveButton("确定", new ColorConfirmListener(picker))
				.setNegativeButton("取消", null)
				.show();
	}
	class ColorConfirmListener implements DialogInterface.OnClickListener {
		private final ColorPicker picker;
		ColorConfirmListener(ColorPicker picker){this.picker=picker;}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The swatch shows the picker's colour as returned, including its own alpha bits.
			colorview.setBackgroundColor(picker.getcolor());
			// Set on textPaint without resetrect; colour does not change the layout's metrics, and
			// the layout draws with this paint. The alpha the bar set is kept.
			textDrawable.textPaint.setColor(picker.getcolor()&0xffffff|textDrawable.getAlpha()<<24);
		}
	}
	class TextSizeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			sizeText.setText("文本大小:"+progress);
			// Progress 0 sets a text size of 0.
			textDrawable.setTextSize(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
	class TextAlphaListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			alphaText.setText("透明度:"+progress/10.0f+"%");
			textDrawable.setAlpha(progress/1000.0f);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
	class ColorViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showcolordia();
		}
	}
	class TextChangeWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			textDrawable.setText(s.toString());
		}	
	}
	public void setTextDrawable(TextDrawable textDrawable) {
		// Assigned first, because setProgress and setText below call the listeners, and they write
		// the same values back to this drawable.
		this.textDrawable=textDrawable;
		sizeText.setText("文本大小:"+textDrawable.getTextSize());
		// A size is cut to an int, and the SeekBar keeps progress within 0..100; a size of 150
		// shows as 100, and the listener then sets the drawable's size to 100.
		sizeSeekBar.setProgress((int) textDrawable.getTextSize());
		alphaText.setText("透明度:"+100*textDrawable.getAlpha()/255f);
		// Alpha 255 gives 1000, and the listener maps it back to 1.0, so it stays 255.
		alphaSeekBar.setProgress((int) (1000*textDrawable.getAlpha()/255f));
		colorview.setBackgroundColor(textDrawable.textPaint.getColor());
		// Setting the field calls TextChangeWatcher, which passes the same string back and
		// rebuilds the layout.
		editText.setText(""+textDrawable.getText());
	}
	public void enable(){
		thisview.setVisibility(View.VISIBLE);
	}
	public void disable(){
		thisview.setVisibility(View.GONE);
	}
}
