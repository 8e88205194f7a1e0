/*
 * Lets the user pick images and gifs, shows them as a horizontal strip of frames and encodes them
 * in order into one animated gif. Chosen paths go into the mapfiles queue, and the
 * MapFileAdderThread moves each one into paths at the shared insertion index position. It then
 * posts a what=1 message so UiMessageHandler adds the item to the adapter on the handler's thread.
 * Generating runs GifMixRunnable on a new thread, guarded by mixing, and it reports progress as
 * what=0 status messages. Frame size comes from the first file and is scaled by rate, while delay,
 * quality and repeat come from the controls.
 */
package com.dorvoro.tool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mgifhcq.tool.AnimatedGifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class MixFragment extends Fragment {
    /**
     * Taken from the first file added and never reset, so every later frame is scaled to the first
     * picture's size.
     */
    int gifWidth;
    int gifHeight;
    /**
     * Chosen file paths in frame order. The generator reads them by the same index as bitmaps, so
     * inserts and deletes must change both lists alike.
     */
    ArrayList<String> paths = new ArrayList<String>();
    /**
     * Frame items handed to the adapter; each carries the path in bmp and its own delay, which the
     * generator uses per frame.
     */
    ArrayList<BmpItem> bitmaps = new ArrayList<BmpItem>();
    RecyclerView bitlist;
    MixAdapter mAdapter;
    LinearLayoutManager linearLayoutManager;
    Button chooseButton;
    Button generateButton;
    Button applyDelayButton;
    TextView statusText;
    EditText delayInput;
    EditText et_repeat;
    SeekBar seek_rate, seek_quality;
    TextView tx_rate, tx_quality;
    /**
     * Index where the next chosen file is inserted. The add button sets it to the end, the frame
     * menu sets it before or after a frame, and the adder thread moves it on after each file.
     */
    int position;
    AnimatedGifEncoder gifencoder;
    /**
     * Default frame delay. The apply button sets it for every still frame, and mixgif restores it
     * after copying a gif's own frame delays.
     */
    int delay = 100;
    /**
     * Scale factor from 0.10 to 1.00, set by the size seek bar.
     */
    float rate = 1;
    int quality = 100;
    int repeat = 0;
    /**
     * Set while a generation runs, so a second tap on 生成 starts no second writer.
     */
    volatile boolean mixing;
    View content;
    /**
     * A Vector, so the adder thread and the caller of addBitmaps can reach it from different
     * threads.
     */
    Vector<String> mapfiles = new Vector<String>();
    Runnable gifmix = new GifMixRunnable();
    /**
     * Created along with the fragment, so it runs on that thread's Looper; the worker threads go
     * through it to touch views.
     */
    Handler handler = new UiMessageHandler();
    /**
     * A Thread object can be started only once, which is why onViewCreated checks isAlive before
     * starting it.
     */
    Thread mapadder = new MapFileAdderThread();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        content = inflater.inflate(R.layout.mix, container, false);
        return content;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bitlist = (RecyclerView) view.findViewById(R.id.id_recyclerview_bmp);
        linearLayoutManager = new LinearLayoutManager(MainActivity.ma);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.setAutoMeasureEnabled(true);

        bitlist.setLayoutManager(linearLayoutManager);
        mAdapter = new MixAdapter(MainActivity.ma, bitmaps,
                R.layout.gallery_item, R.id.galleryitemImageView1,
                R.id.galleryitemTextView1);
        mAdapter.setOnItemClickLitener(new FrameActionListener());
        bitlist.setAdapter(mAdapter);
        bitlist.addItemDecoration(new DividerItemDecoration(MainActivity.ma, LinearLayoutManager.HORIZONTAL));
        chooseButton = (Button) (view.findViewById(R.id.mixButton1));

        generateButton = (Button) (view.findViewById(R.id.mixButton2));
        applyDelayButton = (Button) (view.findViewById(R.id.mixButton3));
        chooseButton.setOnClickListener(new AddFrameClickListener());
        generateButton.setOnClickListener(new GenerateClickListener());
        applyDelayButton.setOnClickListener(new ApplyDelayClickListener());
        statusText = (TextView) (view.findViewById(R.id.mixTextView1));
        delayInput = (EditText) (view.findViewById(R.id.mixEditText1));
        et_repeat = (EditText) (view.findViewById(R.id.mixEditText_repeat));
        seek_rate = (SeekBar) content.findViewById(R.id.mixSeekBar1);
        seek_quality = (SeekBar) content.findViewById(R.id.mixSeekBar2);
        // Both bars run from 0 to 90, and the listeners add 10, so the values range from 10 to 100
        // percent.
        seek_rate.setMax(90);
        seek_quality.setMax(90);
        tx_rate = (TextView) content.findViewById(R.id.mixTextView_rate);
        tx_quality = (TextView) content.findViewById(R.id.mixTextView_quality);

        // The progress is set before the listeners are attached, so the labels are filled in by
        // hand here. With rate 1 the progress is 90, and with quality 100 it is also 90.
        seek_rate.setProgress((int) (rate * 100) - 10);
        seek_quality.setProgress(quality - 10);
        tx_rate.setText("图片尺寸:" + ((int) (rate * 100)) + "%");
        tx_quality.setText("图片质量:" + quality + "%");
        seek_rate.setOnSeekBarChangeListener(new RateSeekBarListener());
        seek_quality.setOnSeekBarChangeListener(new QualitySeekBarListener());
        // If the view is created again, the already running adder thread is kept, because a second
        // start() would throw IllegalThreadStateException.
        if (!mapadder.isAlive()) {
            mapadder.start();
        }
    }

    /**
     * Copies every frame of the gif at path into the open encoder. Each frame keeps its own delay
     * and is scaled like still frames, and status gets an "(i/count)" suffix as progress.
     */
    public void mixgif(String path, String status) {
        GifImageDecoder gifddecoder = new GifImageDecoder();
        // A read error is ignored, and the loop then uses whatever frame count the decoder
        // reports.
        try {
            gifddecoder.read(path);
        } catch (IOException e) {
        }
        int count = gifddecoder.getFrameCount();
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = gifddecoder.getFrame(i);
            gifencoder.setDelay(gifddecoder.getDelay(i));
            gifencoder.addFrame(tool.ScaleTo(bitmap, (int) (gifWidth * rate), (int) (gifHeight * rate)));
            handler.obtainMessage(0, status + "(" + i + "/" + count + ")").sendToTarget();
        }
        // Puts the encoder back on the global delay after the gif's per-frame delays.
        gifencoder.setDelay(delay);
    }

    /**
     * Only queues the paths; the adder thread does the decoding and insertion off the calling
     * thread.
     */
    public void addBitmaps(String[] sss) {
        for (String s : sss) {
            mapfiles.add(s);
        }
    }

    /**
     * The first file is decoded in full to fix gifWidth and gifHeight and is appended. Each later
     * file is inserted at position and shown at that same first-file size.
     */
    public void addBitmap(String s) {
        if (paths.size() == 0) {
            paths.add(s);
            Bitmap b = BitmapFactory.decodeFile(s);
            gifWidth = b.getWidth();
            gifHeight = b.getHeight();
            handler.obtainMessage(1, new BmpItem(s, gifWidth, gifHeight)).sendToTarget();
        } else {
            // The BmpItem carries position so the handler inserts the view at the same index as
            // the path.
            paths.add(position, s);
            handler.obtainMessage(1, new BmpItem(s, gifWidth, gifHeight, position)).sendToTarget();
        }
    }

    /**
     * Gif items keep their own frame delays, so a delay is stored only on still frames; the frame
     * menu also hides this option for gifs.
     */
    public void setDelay(int i, int delay) {
        if (!bitmaps.get(i).bmp.endsWith(".gif")) {
            bitmaps.get(i).delay = delay;
            // findViewByPosition returns null for a frame that is scrolled off screen. The
            // exception is then swallowed, and the new delay is still kept on the item.
            try {
                ((TextView) (linearLayoutManager.findViewByPosition(i).findViewById(R.id.galleryitemTextView1))).setText("" + delay);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Writes every chosen file into a new numbered gif under the dorvoro folder, scaled by
     * rate.
     */
    class GifMixRunnable implements Runnable {
        public void run() {
            // Frames are scaled to gifWidth * rate with the fraction dropped, e.g. 333 * 0.5
            // becomes 166. gifWidth itself stays, so generating again starts from the same size.
            gifencoder = new AnimatedGifEncoder();
            File f = null;
            int i = 0;
            // pick the first numbered file name that is not taken yet
            while ((f = new File(MainActivity.dir + "/dorvoro/" + i + ".gif")).exists()) {
                i++;
            }

            // If 0.gif and 1.gif already exist, the loop stops at i = 2, and the final status
            // names 2.gif.
            handler.obtainMessage(0, "准备中").sendToTarget();
            FileOutputStream fos = null;
            try {
                if (f.exists() && f.isFile()) {
                    tool.cleanfile(f);
                }
                // The file is opened in append mode.
                fos = new FileOutputStream(f, true);
                // Every early exit clears mixing, or the generate button would stay blocked for
                // good.
                if (!gifencoder.start(fos)) {
                    fos.close();
                    mixing = false;
                    handler.obtainMessage(0, "start failed").sendToTarget();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mixing = false;
                handler.obtainMessage(0, "保存失败").sendToTarget();
                return;
            }
            gifencoder.setRepeat(repeat);
            gifencoder.setQuality(quality);
            handler.obtainMessage(0, "开始合成").sendToTarget();
            // Frames are read by index from both bitmaps (for the delay) and paths (for the file),
            // so the two lists must line up.
            if (bitmaps.size() > 0) {
                for (int i2 = 0; i2 < bitmaps.size(); i2++) {
                    handler.obtainMessage(0, "正在合成" + (i2 + 1) + "/" + paths.size()).sendToTarget();
                    // The delay is set before the frame is added. For a gif, mixgif then overrides
                    // it per frame.
                    gifencoder.setDelay(bitmaps.get(i2).delay);
                    if (paths.get(i2).endsWith(".gif")) {
                        mixgif(paths.get(i2), "正在合成" + (i2 + 1) + "/" + paths.size());
                    } else {
                        gifencoder.addFrame(tool.ScaleTo(BitmapFactory.decodeFile(paths.get(i2)), (int) (gifWidth * rate), (int) (gifHeight * rate)));
                    }
                }
            }

            // The encoder is finished before the stream is flushed and closed.
            gifencoder.finish();
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {

            }
            // mixing is cleared only after the file is closed, so a new run cannot start while
            // this one is still writing.
            mixing = false;
            handler.obtainMessage(0, "完成，gif保存在SD/dorvoro/" + i + ".gif").sendToTarget();
        }

    }


    /**
     * Opens the per-frame edit menu. Choices 0 to 2 insert before, delete, or insert after, and
     * choice 3 sets the duration, which is offered only for non-gif frames.
     */
    class FrameActionListener implements MixAdapter.OnItemClickLitener {
        @Override
        public void onItemClick(View v, final int position) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("编辑帧")
                    .setIcon(R.drawable.ic_launcher)
                    .setItems(bitmaps.get(position).bmp.endsWith(".gif") ? new String[]{"在前面添加一帧", "删除此帧", "在后面添加一帧"} : new String[]{"在前面添加一帧", "删除此帧", "在后面添加一帧", "设置持续时间"},
                            new FrameDialogClickListener(position))
                    .setNegativeButton("取消", null)
                    .show();
        }

        class FrameDialogClickListener implements
                DialogInterface.OnClickListener {

            private final int index;

            public FrameDialogClickListener(int index) {
                this.index = index;
            }

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Inserting before frame 3 sets position 3, so the new file takes index 3
                        // and the old frame moves to 4.
                        position = index;
                        MainActivity.ma.choosebitmap(new String[]{"jpeg", "png", "gif"});
                        break;
                    case 1:
                        // The path and the adapter item are removed at the same index, keeping
                        // both lists in step.
                        paths.remove(index);
                        mAdapter.removeItem(index);
                        break;
                    case 2:
                        // Inserting after frame 3 sets position 4.
                        position = index + 1;
                        MainActivity.ma.choosebitmap(new String[]{"jpeg", "png", "gif"});
                        break;
                    case 3:
                        final EditText edittext = new EditText(MainActivity.ma);
                        new AlertDialog.Builder(getActivity())
                                .setTitle("编辑帧")
                                .setIcon(R.drawable.ic_launcher)
                                .setView(edittext)
                                .setPositiveButton("确定", new DelayInputClickListener(index, edittext))
                                .setNegativeButton("取消", null)
                                .show();
                        break;
                    default:
                        break;
                }
            }

            class DelayInputClickListener implements DialogInterface.OnClickListener {

                private final int index;
                private final EditText delayField;

                public DelayInputClickListener(int index, EditText dialogEditText) {
                    this.index = index;
                    this.delayField = dialogEditText;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An entry that is no whole number changes nothing.
                    try {
                        setDelay(index, Integer.parseInt(delayField.getText().toString()));
                    } catch (NumberFormatException e) {
                    }
                }

            }

        }


    }

    class AddFrameClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Adding at paths.size() appends, e.g. position 5 with five frames present.
            position = paths.size();
            MainActivity.ma.choosebitmap(new String[]{"jpeg", "png", "gif"});

        }

    }

    class GenerateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // repeat is read even when a run is already going; it is passed to the encoder only
            // when the next run starts.
            if (et_repeat.length() > 0) {
                repeat = Integer.parseInt(et_repeat.getText().toString());
            }
            // The check and set run on the UI thread, so two taps cannot both start a generator
            // thread.
            if (mixing)
                return;
            mixing = true;
            new Thread(gifmix).start();
        }

    }

    class ApplyDelayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // An empty field leaves delay unchanged; otherwise the value goes to every frame, and
            // setDelay skips gif frames.
            if (delayInput.length() > 0) {
                delay = Integer.parseInt(delayInput.getText().toString());
                for (int i = 0; i < bitmaps.size(); i++) {
                    setDelay(i, delay);
                }
            }

        }

    }

    class RateSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Progress 40 gives (40 + 10) / 100 = 0.5, shown as 50%, and a 400-pixel-wide first
            // image then gives 200-pixel frames.
            rate = (progress + 10 + 0.0f) / 100;
            tx_rate.setText("图片尺寸:" + ((int) (rate * 100)) + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }

    class QualitySeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Progress 0 gives quality 10 and progress 90 gives 100. The value is passed to the
            // encoder's setQuality as it stands.
            quality = progress + 10;
            tx_quality.setText("图片质量:" + quality + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }

    /**
     * what 0 carries a status string, and what 1 carries a BmpItem to show in the strip.
     */
    class UiMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                statusText.setText((String) msg.obj);
            } else if (msg.what == 1) {
                BmpItem i = (BmpItem) msg.obj;
                // Caps the shown height at 960 and keeps the first image's aspect ratio. For a
                // 1280×1920 first image this gives h 960 and w 960/1920×1280 = 640.
                if (gifHeight > 960) {
                    i.h = 960;
                    i.w = (int) (960f / gifHeight * gifWidth);
                }
                // A negative pos appends the item; otherwise it is inserted at pos.
                if (i.pos < 0)
                    mAdapter.addItem(i);
                else mAdapter.addItem(i, i.pos);
            }
        }

    }

    /**
     * Works off the queue in a loop that never ends, polling without waiting.
     */
    class MapFileAdderThread extends Thread {

        @Override
        public void run() {
            // keeps polling the queue of chosen files and adds them one after another
            while (true) {
                if (mapfiles.size() > 0) {
                    // The first element is read before it is removed, so the paths go in the order
                    // they were queued. position++ places the next one just after, e.g. three
                    // files queued at position 2 land at 2, 3 and 4.
                    addBitmap(mapfiles.firstElement());
                    mapfiles.removeElementAt(0);
                    position++;
                }
            }
        }
    }

}
