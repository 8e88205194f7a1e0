/*
 * Activity that shows the image named by its intent's data full screen, trying an animated
 * GifDrawable first and falling back to a decoded bitmap when that throws IOException. The image
 * view consumes its own touches, so only taps on the surrounding layout finish the activity.
 * hastype checks a table of MIME types and extensions against a MimeTypeMap.
 */
package com.dorvoro.tool;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifViewer extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		MimeTypeMap.getSingleton();
		// Converts the intent's URI to a file path for both decoders.
		String path=tool.uri2file(this,getIntent().getData());
		GifImageView v= new NonTouchGifView(this);
		try{
			v.setImageDrawable(new GifDrawable(path));
		}catch(IOException e){
		v.setImageBitmap(BitmapFactory.decodeFile(path));	
		}
		RelativeLayout rl= new RelativeLayout(this);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		rl.setGravity(Gravity.CENTER);
		v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
		v.setAdjustViewBounds(true);
		rl.addView(v);
		rl.setOnClickListener(new FinishOnClickListener());
		setContentView(rl);
		
	}
	String[][]types;
/**
 * Returns true at the first row whose first entry the map knows as a MIME type and any later entry
 * it knows as an extension.
 */
public boolean hastype(MimeTypeMap singleton){
	for(int i=0;i<types.length;i++){
		String[]type=types[i];
		if(!singleton.hasMimeType(type[0]))continue;
		for(int j=1;j<type.length;j++){
			if(!singleton.hasExtension(type[j]))continue;
		return true;
		}
	}
	return false;
}{types=new String[][]{
	{"jpeg","jpg","jpeg","jpe"},{"png","png"},{"gif","gif"},{"bmp","bmp"},

};}
	/**
	 * Returning true claims every touch on the image, so the layout's click listener never sees
	 * them.
	 */
	class NonTouchGifView extends GifImageView {
@Override
public boolean onTouchEvent(MotionEvent evt)
{return true;}
		NonTouchGifView(Context context)
		{ super(context); }}
	
	class FinishOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {finish();	}}}
