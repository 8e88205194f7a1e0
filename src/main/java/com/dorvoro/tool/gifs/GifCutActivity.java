/*
 * Lets the user mark a time range of a GIF on a two-thumb seek bar, previews that range, and runs
 * gc.cut or gc.cutelse on it into a new numbered file. onCreate loads the file twice: into gc,
 * whose decoder supplies the bar's range, and into gid, whose drawable gd is shown and seeked. The
 * seek listener records the last moved thumb in lasttype, which the frame step buttons use to pick
 * the end they move. Cuts run on a background thread that posts status text to StatusHandler,
 * while PlaybackWatcher stops playback at the high end.
 */
package com.dorvoro.tool.gifs;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoro.tool.GifImageDecoder;
import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.tool;
import com.dorvoro.tool.widget.DoubleSeekBar;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifCutActivity extends Activity
{
    /**
     * Holds the input and output paths for cutting; its decoder's drawable is checked in onCreate
     * and gives the bar its duration.
     */
    GifProcessor gc=new GifProcessor();
    GifDrawable gd;
    /**
     * Second decoder whose drawable gd is the preview; its getTime_start values turn frame indices
     * back into bar positions.
     */
    GifImageDecoder gid=new GifImageDecoder();
    /**
     * Frame index at the low end, refreshed from gd after each low-thumb seek and each low-end
     * frame step.
     */
    int startframe;
    /**
     * Set by the button that starts a cut before its thread starts: true makes CutTask call cut,
     * false makes it call cutelse.
     */
    boolean cutin;
    // Set while a cut runs; taps on the cut buttons meanwhile are ignored.
    volatile boolean cutting;
    DoubleSeekBar dsb;
    TextView tx;
    Handler handler = new StatusHandler();
    Thread th=new PlaybackWatcher();
    Runnable cutrun=new CutTask();
    /**
     * Thumb type from the last onProgressAfter; frame steps move the low end only when it equals
     * CLICK_ON_LOW, otherwise the high end.
     */
    int lasttype;
    GifImageView gim;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ADRTLogCatReader.onContext(this, "com.aide.ui"); 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifcuter);
        gc.setintputfile(getIntent().getStringExtra("path"));
        // Without a drawable the activity closes before any view, listener or thread is set up, so
        // later code can rely on gc.gid.gd.
        if (gc.gid.gd==null)
        {
            Toast.makeText(this,"文件无法打开",2000).show();
            finish();
            return;
        }
        tx=(TextView)findViewById(R.id.gifcuterTextView1);
        dsb=(DoubleSeekBar)findViewById(R.id.gifcuterDoubleSeekBar1);
        dsb.setnotScrollBarBg(tool.loadbitmap(this,"back.png"));
        dsb.sethasScrollBarBg(tool.loadbitmap(this,"front.png"));
        dsb.setlow(getResources().getDrawable(R.drawable.thumb));
        dsb.sethigh(getResources().getDrawable(R.drawable.thumb));
        // The bar is measured in the GIF's playback time; putting the high thumb at the full
        // duration makes the first selection the whole animation.
        dsb.setMax(gc.gid.gd.getDuration());
        dsb.setProgressHigh(gc.gid.gd.getDuration());
        gim=(GifImageView)findViewById(R.id.gifcuterGifImageView1);
        try
        {
            // If reading fails the exception is dropped and gd stays null; the frame step
            // listeners check for that.
            gid.read(gc.infile);
            gd=gid.gd;
            gim.setImageDrawable(gd);
        }catch(IOException e){}
        ((Button)findViewById(R.id.gifcuterButton1)).setOnClickListener(new CutStartListener());
        ((Button)findViewById(R.id.gifcuterButton2)).setOnClickListener(new CutElseListener());
        dsb.setOnSeekBarChangeListener(new RangeSeekListener());
        ((ImageButton)findViewById(R.id.gifcuterImageButton_down)).setOnClickListener(new PrevFrameClickListener());
        ((ImageButton)findViewById(R.id.gifcuterImageButton_up)).setOnClickListener(new NextFrameClickListener());
        // The watcher is started once, here, and runs until onDestroy interrupts it.
        if (!th.isAlive()) th.start();
    }

    @Override
    protected void onDestroy()
    {
        // The watcher checks isInterrupted on every pass, so this ends its loop.
        th.interrupt();
        super.onDestroy();
    }

    // Pauses playback once it passes the selected end position, until the activity is destroyed
    class PlaybackWatcher extends Thread
    {
        @Override
        public void run() 
        {
            while (!isInterrupted())
            {
                if (gd.isPlaying())
                {
                    // With the high thumb at 1500, playback is paused as soon as the position
                    // reaches 1500, so the preview ends at the selection.
                    if (gd.getCurrentPosition()>=dsb.getProgressHigh()) gd.pause();
                }
            }
        }
    }

    class StatusHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only what 0 is handled, and its obj must be a String.
            if (msg.what==0)
            {
                tx.setText((String)msg.obj);
            }
        }
    }

    class RangeSeekListener implements DoubleSeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressBefore() {
        }

        @Override
        public void onProgressChanged(DoubleSeekBar seekBar, double progressLow, double progressHigh) {
        }

        @Override
        public void onProgressAfter(int typein, double progressLow, double progressHigh){
            // Stored for both thumbs so the frame buttons know which end to step.
            lasttype=typein;
            if (typein==DoubleSeekBar.CLICK_ON_LOW)
            {
                // Seeking first and then reading the frame index makes startframe the frame shown
                // at the low position.
                gd.seekToPositionAndGet((int)progressLow);
                startframe=gd.getCurrentFrameIndex();
                // start is repeated until isPlaying reports true, so the preview runs from the low
                // end until the watcher pauses it at the high end.
                while (!gd.isPlaying())
                {
                    gd.start();
                }
            }
            else if (typein==DoubleSeekBar.CLICK_ON_HIGH)
            {
                // Moving the high thumb stops playback and shows the frame at the new end.
                gd.pause();
                gd.seekTo((int)progressHigh);
            }
        }
    }

    class PrevFrameClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if (gd!=null)
            {
                if (lasttype==DoubleSeekBar.CLICK_ON_LOW)
                {
                    // Steps back one frame. The frame is two below startframe, and it wraps to
                    // getNumberOfFrames() when that would be below 0. For example, startframe 5
                    // seeks to frame 3, startframe 2 to frame 0, and startframe 1 wraps to the last frame.
                    gd.seekToFrameAndGet((startframe-2)>=0?(startframe-2):gd.getNumberOfFrames());
                    startframe=gd.getCurrentFrameIndex();
                    // The low thumb goes to the start time of frame startframe-1, clamped at 0;
                    // for example startframe 3 sets it to getTime_start(2), and startframe 0 to
                    // getTime_start(0).
                    dsb.setProgressLow(gid.getTime_start(Math.max(0,startframe-1)));
                }
                else
                {
                    // Same arithmetic as the low end, but based on gd's current frame and without
                    // keeping an index.
                    gd.seekToFrame((gd.getCurrentFrameIndex()-2)>=0?(gd.getCurrentFrameIndex()-2):gd.getNumberOfFrames());
                    dsb.setProgressHigh(gid.getTime_start(Math.max(0,gd.getCurrentFrameIndex()-1)));
                }
            }
        }
    }

    class NextFrameClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if (gd!=null)
            {
                if (lasttype==DoubleSeekBar.CLICK_ON_LOW)
                {
                    // The step forward seeks to frame startframe, capped at getNumberOfFrames();
                    // startframe is then reread from gd and the low thumb follows it.
                    gd.seekToFrameAndGet(Math.min(startframe,gd.getNumberOfFrames()));
                    startframe=gd.getCurrentFrameIndex();
                    dsb.setProgressLow(gid.getTime_start(Math.max(0,startframe-1)));
                }
                else
                {
                    // High-end step forward: seeks to the current frame index, capped the same
                    // way, then the high thumb is set from the new index.
                    gd.seekToFrame(Math.min(gd.getCurrentFrameIndex(),gd.getNumberOfFrames()));
                    dsb.setProgressHigh(gid.getTime_start(Math.max(0,gd.getCurrentFrameIndex()-1)));
                }
            }
        }
    }

    class CutElseListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if (cutting) return;
            cutting=true;
            // Written before the thread starts, so CutTask sees the value chosen here.
            cutin=false;
            new Thread(cutrun).start();
        }
    }

    class CutStartListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if (cutting) return;
            cutting=true;
            cutin=true;
            new Thread(cutrun).start();
        }
    }

    class CutTask implements Runnable
    {
        @Override
        public void run() {
            handler.obtainMessage(0,"开始剪切").sendToTarget();
            // Base name; each pass appends count and ".gif", and on a clash the base is reset, so
            // names go cut0.gif, cut1.gif, … instead of growing.
            String filebuff=MainActivity.dir+"/dorvoro/cut";
            int count=0;
            while (true)
            {
                filebuff=filebuff+count+".gif";
                File file=new File(filebuff);
                if (!file.exists())
                {
                    gc.setoutputfile(file.toString());
                    handler.obtainMessage(0,"剪切中").sendToTarget();
                    try
                    {
                        // Both ends are read from the bar at cut time; cut gets true, cutelse gets
                        // the compatible preference.
                        if (cutin) gc.cut(dsb.getProgressLow(),dsb.getProgressHigh(),true);
                        else gc.cutelse(dsb.getProgressLow(),dsb.getProgressHigh(),MainActivity.compatible);
                    }catch (IOException e)
                    {
                        // On failure the loop ends with the failure text shown and no further
                        // names tried.
                        handler.obtainMessage(0,"剪切失败").sendToTarget();
                        break;
                    }
                    handler.obtainMessage(0,"剪切完毕，保存在"+file).sendToTarget();
                    break;
                }
                else
                {
                    filebuff=MainActivity.dir+"/dorvoro/cut";
                    count++;
                }
            }
            // Cleared after success and after an IOException alike, which lets the cut buttons
            // work again.
            cutting=false;
        }
    }
}
