/*
 * Previews a GIF played backwards and saves a reversed copy. gd is displayed, but FlipTransform
 * draws in its place the frame of a second drawable fl_gd at the mirrored time, so gd's clock
 * drives the seek bar while the picture runs backwards. ProgressPoller posts gd's position every
 * 100 ms to FlipHandler, which moves the bar except while the user drags it. Save runs FlipTask,
 * which calls GifProcessor.flip, or EncodedFlipTask, which re-encodes frames in reverse; both
 * write the first unused flipN.gif and report through what 1 messages.
 */
package com.dorvoro.tool.gifs;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.mgifhcq.tool.AnimatedGifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.transforms.Transform;

public class GifFliper extends Activity
{
    GifProcessor gp=new GifProcessor();
    GifDrawable gd;
    /**
     * Second drawable of the same file, kept paused and only seeked by FlipTransform, so gd's own
     * position is never moved by drawing.
     */
    GifDrawable fl_gd;
    GifImageView gim;
    Handler handler=new FlipHandler();
    TextView tx;
    TextView tx_left;
    TextView tx_right;
    SeekBar sk;
    ImageButton control;
    Button save;
    Button save_jr;
    Thread check=new ProgressPoller();
    Thread saver;
    Runnable fliper=new FlipTask();
    Runnable fliper_jr=new EncodedFlipTask();
    /**
     * True between start and stop of a bar drag; while set the poller sends nothing, so the bar
     * does not jump under the finger.
     */
    boolean isseeking;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ADRTLogCatReader.onContext(this, "com.aide.ui"); 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifflip);
        // The tip shows on each start until "不再提示" stores fliptips as true in MainActivity.fs.
        if (!MainActivity.fs.getBoolean("fliptips",false))
        {
            new AlertDialog.Builder(this)
            .setTitle("说明")
            .setMessage("若使用普通模式倒放后图片花屏，请使用兼容模式")
            .setIcon(R.drawable.ic_launcher) 
            .setPositiveButton("不再提示", new TipsConfirmListener())
            .setNegativeButton("取消",null)
            .show();
        }
        tx=(TextView)findViewById(R.id.gifflipTextView_info);
        gim=(GifImageView)findViewById(R.id.gifflipGifImageView1);
        try
        {
            gd=new GifDrawable(getIntent().getStringExtra("path"));
            gim.setImageDrawable(gd);
            // Paused at position 0, so the preview waits for the play button.
            gd.pause();
            gd.seekTo(0);
            fl_gd=new GifDrawable(getIntent().getStringExtra("path"));
            fl_gd.pause();
            // Set after fl_gd exists, because onDraw reads fl_gd.
            gd.setTransform(new FlipTransform());
        }catch(IOException  e){
            Toast.makeText(this,"文件无法打开",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // gp reads the same file; its decoder supplies frames and delays to EncodedFlipTask.
        gp.setintputfile(getIntent().getStringExtra("path"));
        tx_left=(TextView)findViewById(R.id.gifflipTextView1);
        tx_right=(TextView)findViewById(R.id.gifflipTextView2);
        tx_left.setText("0");
        tx_right.setText(""+gd.getDuration());
        sk=(SeekBar)findViewById(R.id.gifflipSeekBar1);
        // Bar and labels use gd's duration, from 0 on the left to the total on the right.
        sk.setMax(gd.getDuration());
        sk.setOnSeekBarChangeListener(new FlipSeekListener());
        control=(ImageButton)findViewById(R.id.gifflipImageButton1);
        control.setOnClickListener(new PlayPauseClickListener());
        save=(Button)findViewById(R.id.gifflipButton_normal);
        save.setOnClickListener(new SaveClickListener());
        if (!check.isAlive()) check.start();
    } 

    @Override
    protected void onDestroy()
    {
        // The interrupt wakes the poller from sleep, and it returns.
        check.interrupt();
        super.onDestroy();
    }

    class TipsConfirmListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity.fs.edit().putBoolean("fliptips",true).commit();
        }
    }

    class FlipHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // what 0 carries an Integer position for the label and bar; what 1 carries status
            // text.
            if (msg.what==0)
            {
                tx_left.setText(msg.obj+"");
                sk.setProgress((Integer)msg.obj);
            }
            else if (msg.what==1)
            {
                tx.setText(msg.obj.toString());
            }
        }
    }

    // Draws the frame of the second drawable at the mirrored position, so playback runs backwards
    class FlipTransform implements Transform
    {
        @Override
        public void onBoundsChange(Rect bounds) {
        }

        @Override
        public void onDraw(Canvas canvas, Paint paint, Bitmap bitmap) 
        {
            // Position p maps to duration minus p; with a 2000 ms GIF at 500 ms, fl_gd's frame at
            // 1500 ms is drawn at the top-left, and the bitmap passed in is not drawn.
            canvas.drawBitmap(fl_gd.seekToPositionAndGet((gd.getDuration()-gd.getCurrentPosition())),0,0,paint);
        }
    }

    /**
     * Reports the play position every 100 ms, until onDestroy interrupts it.
     */
    class ProgressPoller extends Thread
    {
        @Override
        public void run() 
        {
            while (true)
            {
                // A negative position is reported as 0; the value is boxed because FlipHandler
                // casts obj to Integer.
                if (!isseeking) handler.obtainMessage(0,new Integer(Math.max(0,gd.getCurrentPosition()))).sendToTarget();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    class FlipSeekListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
        {
            // During a drag the label follows the thumb; at other times the poller updates it.
            if (isseeking) tx_left.setText(progress+"");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            isseeking=true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // isseeking is cleared only after the seek, so the next poll reports the new position
            // rather than the old one.
            gd.seekTo(sk.getProgress());
            tx_left.setText(sk.getProgress()+"");
            isseeking=false;
        }
    }

    class PlayPauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) 
        {
            if (gd.isPlaying())
            {
                gd.pause();
                control.setImageResource(android.R.drawable.ic_media_pause);
            }
            else
            {
                gd.start();
                control.setImageResource(android.R.drawable.ic_media_play);
            }
        }
    }

    class FlipTask implements Runnable
    {
        @Override
        public void run() 
        {
            handler.obtainMessage(1,"开始倒放").sendToTarget();
            String filebuff=MainActivity.dir+"/dorvoro/flip";
            int count=0;
            while (true)
            {
                // Same naming scheme as the cut: flip0.gif, flip1.gif, … up to the first name not
                // on disk.
                filebuff=filebuff+count+".gif";
                File file=new File(filebuff);
                if (!file.exists())
                {
                    gp.setoutputfile(file.toString());
                    handler.obtainMessage(1,"倒放中").sendToTarget();
                    try
                    {
                        gp.flip();
                    }catch (IOException e){
                        handler.obtainMessage(1,"倒放失败").sendToTarget();
                        // On failure the task ends at once with the failure text shown.
                        return;
                    }
                    handler.obtainMessage(1,"倒放完毕，保存在"+file).sendToTarget();
                    break;
                }
                else
                {
                    filebuff=MainActivity.dir+"/dorvoro/flip";
                    count++;
                }
            }
        }
    }

    class EncodedFlipTask implements Runnable
    {
        @Override
        public void run() {
            handler.obtainMessage(1,"开始倒放").sendToTarget();
            String filebuff=MainActivity.dir+"/dorvoro/flip";
            int count=0;
            while (true)
            {
                filebuff=filebuff+count+".gif";
                File file=new File(filebuff);
                if (!file.exists())
                {
                    int num=gp.gid.getFrameCount();
                    FileOutputStream fos =null;
                    AnimatedGifEncoder as = new AnimatedGifEncoder();
                    try
                    {
                        // Opened in append mode, but the name was just found not to exist, so the
                        // file starts empty.
                        fos = new FileOutputStream(file, true);
                        // If the encoder cannot start, the stream is closed and nothing more is
                        // written.
                        if (!as.start(fos))
                        {
                            handler.obtainMessage(1,"start failed").sendToTarget();
                            fos.close();
                            return;
                        }
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        handler.obtainMessage(1,"倒放失败").sendToTarget();
                        return;
                    } 
                    as.setQuality(100);//画质

                    // Frames go in from last to first, each with its own delay; with num 10, i 9
                    // posts 1/10 and i 0 posts 10/10.
                    for (int i=num-1;i>=0;i--)//倒序添加帧
                    {
                        //进度
                        handler.obtainMessage(1,"正在倒放:"+(num-i)+"/"+num).sendToTarget();
                        as.setDelay(gp.gid.getDelay(i));//设置延时时间
                        as.addFrame(gp.gid.getFrame(i));//添加帧
                    }

                    boolean ok=as.finish();//发出完毕信号
                    // A failed flush or close also reports failure, even after finish succeeded.
                    try {fos.flush();fos.close();} catch (IOException e) {ok=false;}//关闭

                    handler.obtainMessage(1,ok?"倒放完毕，保存在"+file:"倒放失败").sendToTarget();
                    break;
                }
                else
                {
                    filebuff=MainActivity.dir+"/dorvoro/flip";
                    count++;
                }
            }
        }
    }

    class SaveClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The compatible preference chooses the encoder path. The tip dialog points users to
            // it when normal mode output looks garbled.
            // A tap while a copy is still being written is ignored, so two workers never pick the
            // same free name.
            if (saver!=null&&saver.isAlive()) return;
            saver=new Thread(MainActivity.compatible?fliper_jr:fliper);
            saver.start();
        }
    }
}
