/*
 * Drives the editing panel for one GIF layer of a GifEditActivity, which the constructor's cast
 * requires. The constructor wires the angle, alpha and region controls and hides the panel;
 * setGifImageDrawable then loads a layer into the controls, and check_isbase shows the panel only
 * for a layer that is not the base gif. The listeners write every change straight back into that
 * layer, so setGifImageDrawable must run before any control can fire.
 */
package com.dorvoro.tool.editor;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvoro.tool.R;
import com.dorvoro.tool.gifs.GifEditActivity;
import com.dorvoro.tool.tool;
import com.dorvoro.tool.widget.RegionSeekBar;

public class GifEditor {

    SeekBar angleSeekBar;
    TextView angleText;
    TextView alphaText;
    SeekBar alphaSeekBar;
    Button gifButton;
    public RegionSeekBar rsb;
    GifEditActivity geact;
    View thisview;
    GIFImageDrawable gimd;
    public GifEditor(Activity activity){
        geact=(GifEditActivity)activity;
        thisview=activity.findViewById(R.id.include_gif);
        angleText=(TextView)activity.findViewById(R.id.gifimageeditorTextView1);
        angleSeekBar=(SeekBar)activity.findViewById(R.id.gifimageeditorSeekBar1);
        angleSeekBar.setMax(360);
        angleSeekBar.setOnSeekBarChangeListener(new AngleSeekListener());

        alphaText=(TextView)activity.findViewById(R.id.gifimageeditorTextView_alpha);
        alphaSeekBar=(SeekBar)activity.findViewById(R.id.gifimageeditorSeekBar_alpha);
        // Alpha uses 0-1000 for 0.1% steps: progress 500 shows 50.0% and sets alpha 0.5.
        alphaSeekBar.setMax(1000);
        alphaSeekBar.setOnSeekBarChangeListener(new AlphaSeekListener());

        rsb=(RegionSeekBar)activity.findViewById(R.id.gifimageeditorRegionSeekBar1);
        rsb.setnotScrollBarBg(tool.loadbitmap(activity,"back.png"));
        rsb.sethasScrollBarBg(tool.loadbitmap(activity,"front.png"));
        rsb.setlow(activity.getResources().getDrawable(R.drawable.thumb));
        rsb.sethigh(activity.getResources().getDrawable(R.drawable.thumb));
        rsb.setOnSeekBarChangeListener(new RegionSeekListener());

        gifButton=(Button)activity.findViewById(R.id.gifimageeditorButton1);
        // Hidden until a non-base layer is bound.
        disable();
    }
    public void setGifImageDrawable(GIFImageDrawable g)
    {
        gimd=g;
        angleText.setText("旋转角度:"+gimd.getangle());
        angleSeekBar.setProgress(gimd.getangle());
        // Reads alpha on a 0-255 scale: 255 gives a label of 100.0 and progress 1000.
        alphaText.setText("透明度:"+100*gimd.getAlpha()/255.0f);
        alphaSeekBar.setProgress((int)(1000*gimd.getAlpha()/255.0f));
        // the clip may not be longer than the base gif
        if(gimd.end-gimd.start>GifEditActivity.base_gif.gd.getDuration())
        {
            // Trims the layer's timeline range and its gif range by the same amount: with start 0,
            // end 5000 and a 3000 ms base, end becomes 3000 and gif_end becomes gif_start+3000.
            gimd.setend(GifEditActivity.base_gif.gd.getDuration());
            gimd.setgif_end(gimd.gif_start+gimd.end-gimd.start);
        }
        rsb.setVisibility(View.VISIBLE);
        // The bar's full length is the base gif's duration; the layer's own duration, its
        // placement start and end, and the offset start-gif_start between placement and gif range
        // are passed in as well.
        rsb.sethas_size(gimd.gd.getDuration());
        rsb.setMax(GifEditActivity.base_gif.gd.getDuration());
        rsb.setProgressLow(gimd.start);
        rsb.setProgressHigh(gimd.end);
        rsb.sethasLow(gimd.start-gimd.gif_start);
        check_isbase();
    }
    public void check_isbase(){
        if(GifEditActivity.base_gif==gimd){
            disable();
        }else{
            enable();
            // Restores the frame-capturing transform if it was cleared, then starts playback.
            if(gimd.gd.getTransform()==null)
                gimd.resetTransForm();
            gimd.gd.start();
            gifButton.setVisibility(View.VISIBLE);
            // A fresh listener replaces any earlier one; it reads gimd when clicked, so it acts on
            // whichever layer is bound at that moment.
            gifButton.setOnClickListener(new BaseGifClickListener());
        }
    }
    public void enable(){
        thisview.setVisibility(View.VISIBLE);
    }
    public void disable(){
        thisview.setVisibility(View.GONE);
    }
    class AngleSeekListener implements SeekBar.OnSeekBarChangeListener{

        public void onProgressChanged(SeekBar seekbar,int progress,boolean fromUser)
        {
            angleText.setText("旋转角度:"+progress);
            gimd.setangle(progress);
        }

        public void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekbar)
        {
        }
    }
    class AlphaSeekListener implements SeekBar.OnSeekBarChangeListener{

        public void onProgressChanged(SeekBar seekbar,int progress,boolean fromUser)
        {
            alphaText.setText("透明度:"+(float)progress/10+"%");
            gimd.setAlpha((float)progress/1000);
        }

        public void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekbar)
        {
        }
    }
    class RegionSeekListener implements RegionSeekBar.OnSeekBarChangeListener{

        /**
         * s and e are truncated into the layer's placement on the base timeline; l and h become
         * its range inside its own gif.
         */
        public void onProgressChanged(RegionSeekBar rsk,double s,double e,int l,int h){
            gimd.setstart((int)s).setend((int)e);
            gimd.setgif_start(l);
            gimd.setgif_end(h);
        }
        public void onProgressBefore(){}
        /**
         * After a drag, the base gif is moved to the new start so the preview lines up with the
         * layer.
         */
        public void onProgressAfter(int regionnum,double s,double e){
            GifEditActivity.base_gif.gd.seekTo((int)s);
        }
    }
    class BaseGifClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view){
            // The button is hidden because the layer is about to become the base, which has
            // nothing to promote; setbasegif runs before the switch.
            gifButton.setVisibility(View.GONE);
            geact.setbasegif(gimd);
            geact.switchToDSB();
        }
    }
}
