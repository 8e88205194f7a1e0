/*
 * Opens the gif named by the "path" extra as the base layer, lets the user stack image, gif and
 * text layers over it, each with its own time window, and renders the stack frame by frame into a
 * new gif file. drawlist holds the layers in drawing order and is shared with the adapter that
 * lists them and with the save thread. The double seek bar picks the time range for new layers and
 * seeks the base gif, while gifDecoder supplies the per-frame start times and delays used for
 * frame stepping and saving. Selecting a layer switches to one of three editors and hides the
 * range bar; saving runs SaveGifTask on a background thread that reports progress to a dialog
 * through the handler.
 */
package com.dorvoro.tool.gifs;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.DividerItemDecoration;
import com.dorvoro.tool.GifImageDecoder;
import com.dorvoro.tool.MainActivity;
import com.dorvoro.tool.R;
import com.dorvoro.tool.editor.BaseDrawable;
import com.dorvoro.tool.editor.EditorAdapter;
import com.dorvoro.tool.editor.GIFImageDrawable;
import com.dorvoro.tool.editor.GifEditor;
import com.dorvoro.tool.editor.ImageDrawable;
import com.dorvoro.tool.editor.ImageEditor;
import com.dorvoro.tool.editor.TextDrawable;
import com.dorvoro.tool.editor.TextEditor;
import com.dorvoro.tool.tool;
import com.dorvoro.tool.widget.DoubleSeekBar;
import com.dorvoro.tool.widget.EditorImageView;
import com.mgifhcq.tool.AnimatedGifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.transforms.Transform;

public class GifEditActivity extends Activity {
	EditorImageView editorImage;
	EditorAdapter mAdapter;
	/**
	 * Static, so it is reachable without an instance; it is set in onCreate and replaced in
	 * setbasegif, and the frame buttons test it for null.
	 */
	public static GIFImageDrawable base_gif;
	/**
	 * Layers in drawing order: the save loop draws index 0 first, so later layers cover earlier
	 * ones. It is handed to EditorAdapter, and positions from the adapter index into it, so both
	 * must stay in step.
	 */
	ArrayList<BaseDrawable> drawlist = new ArrayList<BaseDrawable>();
	ImageView add;
	ImageView remove;
	ImageEditor imageEditor;
	TextEditor textEditor;
	GifEditor gifEditor;
	ImageView slide;
	/**
	 * Tracks whether recln is visible; it starts true to match a visible layer list.
	 */
	boolean showrec = true;
	/**
	 * True while the preview is playing; the play button flips it after each click.
	 */
	boolean isplay;
	LinearLayout mainLayout;
	LinearLayout recln;
	RecyclerView bitlist;
	ImageButton bu_paly;
	ImageButton bu_save;
	ImageButton bu_cut;
	LinearLayout ln_dsb;
	DoubleSeekBar rangeSeekBar;
	/**
	 * Which thumb the user last moved; the previous and next frame buttons move that same thumb.
	 */
	int lasttype = DoubleSeekBar.CLICK_ON_LOW;
	TextView diatx;
	AlertDialog savedia;
	/**
	 * Holds the decoded base gif. It is read again whenever the base changes, so frame counts and
	 * times always follow the current base.
	 */
	GifImageDecoder gifDecoder = new GifImageDecoder();
	/**
	 * Created with the activity, so its messages are handled on the main thread and may touch
	 * diatx.
	 */
	Handler handler = new ProgressHandler();
	/**
	 * One shared Runnable; each save click starts a new Thread with it.
	 */
	Runnable saveTask = new SaveGifTask();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gifeditor);
		editorImage = (EditorImageView) findViewById(R.id.gifeditorEditorImageView1);
		imageEditor = new ImageEditor(GifEditActivity.this);
		textEditor = new TextEditor(GifEditActivity.this);
		gifEditor = new GifEditor(GifEditActivity.this);
		imageEditor.disable();
		textEditor.disable();
		gifEditor.disable();
		mainLayout = (LinearLayout) findViewById(R.id.gifeditorLinearLayout1);
		recln = (LinearLayout) findViewById(R.id.gifeditorLinearLayout2);
		bitlist = (RecyclerView) findViewById(R.id.id_recyclerview_editlist);
		//获得基准gif
		base_gif = new GIFImageDrawable(getIntent().getStringExtra("path"));
		// A null gd means the file could not be opened, so the activity ends before any view is
		// set up.
		if (base_gif.gd == null) {
			Toast.makeText(this, "文件无法打开", 2000).show();
			finish();
			return;
		}
		//设置gif
		editorImage.setgif(base_gif.gd);
		//底层重置
		base_gif.gd.pause();

		base_gif.gd.setTransform(null);
		//解码这个gif
		try {
			gifDecoder.read(base_gif.thispath);
		} catch (IOException e) {

		}
		LinearLayoutManager llm= new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		llm.setAutoMeasureEnabled(true);
		bitlist.setLayoutManager(llm);
		mAdapter = new EditorAdapter(this, drawlist, R.layout.gifeditor_item, R.id.gifeditoritemImageView1, R.id.gifeditoritemTextView1);
		mAdapter.setOnItemClickLitener(new ItemClickListener());
		mAdapter.setOnItemLongClickLitener(new ItemLongClickListener());
		bitlist.setAdapter(mAdapter);
		bitlist.addItemDecoration(new DividerItemDecoration(
				this, DividerItemDecoration.VERTICAL));
		add = (ImageView) findViewById(R.id.gifeditorImageView_add);
		remove = (ImageView) findViewById(R.id.gifeditorImageView_remove);
		add.setOnClickListener(new AddButtonListener());
		remove.setOnClickListener(new RemoveButtonListener());
		slide = (ImageView) findViewById(R.id.gifeditorImageView1);
		slide.setOnClickListener(new ToggleRecListener());
		bu_paly = (ImageButton) findViewById(R.id.gifeditorImageButton_play);
		bu_paly.setOnClickListener(new PlayButtonListener());
		bu_save = (ImageButton) findViewById(R.id.gifeditorImageButton_save);
		bu_save.setOnClickListener(new SaveButtonListener());
		bu_cut = (ImageButton) findViewById(R.id.gifeditorImageButton_cut);
		bu_cut.setOnClickListener(new CutButtonListener());
		ln_dsb = (LinearLayout) findViewById(R.id.gifeditorLinearLayout3);
		rangeSeekBar = (DoubleSeekBar) findViewById(R.id.gifeditorDoubleSeekBar1);
		rangeSeekBar.setnotScrollBarBg(tool.loadbitmap(GifEditActivity.this,"back.png"));
		rangeSeekBar.sethasScrollBarBg(tool.loadbitmap(GifEditActivity.this,"front.png"));
		rangeSeekBar.setlow(getResources().getDrawable(R.drawable.thumb));
		rangeSeekBar.sethigh(getResources().getDrawable(R.drawable.thumb));
		// The range is the base gif's duration in milliseconds, the same unit seekTo takes in
		// onProgressAfter.
		rangeSeekBar.setMax(base_gif.gd.getDuration());
		rangeSeekBar
.setOnSeekBarChangeListener(new SeekBarListener());
		ImageButton down=(ImageButton) findViewById(R.id.gifeditorImageButton_down);
		ImageButton up=(ImageButton) findViewById(R.id.gifeditorImageButton_up);
		down.setOnClickListener(new PrevFrameListener());
		up.setOnClickListener(new NextFrameListener());
		// The base gif becomes the first layer, so it sits at index 0 and is drawn under every
		// other layer when saving.
		mAdapter.addItem(base_gif);
	}

	class AddButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			showadddia();
			editorImage.showclipRect = false;
		}

	}

	class RemoveButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// -1 means no row is selected.
			if (mAdapter.getselected() == -1) {
				Toast.makeText(GifEditActivity.this, "请选择要删除的图层", 3000).show();
			} else {
				// Compared by reference, so only the exact base object is protected.
				if (drawlist.get(mAdapter.getselected()) == base_gif) {
					Toast.makeText(GifEditActivity.this, "基准gif不能删除", 2000).show();
				} else {
					mAdapter.removeItem(mAdapter.getselected());
					// The removed layer may have been the one under edit, so selection, editors
					// and cover are cleared.
					switchToDSB();
				}
			}
		}

	}

	class ToggleRecListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (showrec) {
				recln.setVisibility(View.GONE);
			} else {
				recln.setVisibility(View.VISIBLE);
			}
			showrec = !showrec;
		}

	}

	class PlayButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Starting the preview hands every layer to editorImage, pauses each gif layer at its
			// gif_start, and restarts the base from frame 0. Stopping undoes this by removing the
			// items and pausing the base.
			if (!isplay) {
				editorImage.showclipRect = false;
				bu_paly.setImageResource(android.R.drawable.ic_media_play);
				disableAll();
				mainLayout.setVisibility(View.GONE);
				for (BaseDrawable item : drawlist) {
					if (item instanceof GIFImageDrawable) {
						GIFImageDrawable gif = (GIFImageDrawable) item;
						gif.gd.pause();
						gif.gd.seekTo(gif.gif_start);
					}
					editorImage.addItem(item);
				}
				editorImage.gif.seekToFrame(0);
				base_gif.resetTransForm();
				// The base gets its whole duration as its window, so it shows for the full
				// preview.
				base_gif.setstart(0).setend(base_gif.gd.getDuration());
				editorImage.gif.start();

			} else {
				bu_paly.setImageResource(android.R.drawable.ic_media_pause);
				ln_dsb.setVisibility(View.VISIBLE);

				mainLayout.setVisibility(View.VISIBLE);
				// Removes the items the start branch added, so they are not added twice on the
				// next preview.
				editorImage.removeallItem();
				editorImage.gif.pause();
				editorImage.gif.setTransform(null);
			}
			isplay = !isplay;
		}

	}

	class SaveButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// A fresh TextView per save; ProgressHandler writes into it, so it must exist before
			// the thread starts.
			diatx = new TextView(GifEditActivity.this);
			diatx.setTextColor(Color.BLACK);

			diatx.setTextSize(tool.sp2px(GifEditActivity.this, 8));

			int p = tool.dip2px(GifEditActivity.this, 10);
			diatx.setPadding(p, p, p, p);

			savedia = 
					new AlertDialog.Builder(GifEditActivity.this)
					.setTitle("保存")
					.setView(diatx)
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.show();
			// The thread starts only after show() has returned, so savedia is set when the task
			// calls setCancelable and dismiss.
			new Thread(saveTask)
					.start();
		}

	}

	class CutButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// While the crop rectangle shows, the editors are off and the range bar is GONE.
			// Turning it off brings the bar back but leaves the editors off.
			editorImage.showclipRect = !editorImage.showclipRect;
			if (editorImage.showclipRect) {
				bu_cut.setImageResource(R.drawable.ok);
				disableAll();
			} else {
				bu_cut.setImageResource(R.drawable.piccut);
				ln_dsb.setVisibility(View.VISIBLE);
			}
		}

	}

	class PrevFrameListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (GifEditActivity.base_gif != null) {
				// After stepping back, the active thumb moves to the start time of the frame
				// before the reported index, clamped at 0. Example: index 3 gives frame 2's start
				// time, and index 0 gives frame 0's.
				base_gif.seekto_before();
				if (lasttype == DoubleSeekBar.CLICK_ON_LOW) {
					rangeSeekBar.setProgressLow(gifDecoder.getTime_start(Math.max(0, GifEditActivity.base_gif.gd.getCurrentFrameIndex() - 1)));
				} else {
					rangeSeekBar.setProgressHigh(gifDecoder.getTime_start(Math.max(0, GifEditActivity.base_gif.gd.getCurrentFrameIndex() - 1)));
				}
			}
		}

	}

	class NextFrameListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (GifEditActivity.base_gif != null) {
				base_gif.seekto_next();
				if (lasttype == DoubleSeekBar.CLICK_ON_LOW) {
					// The thumb goes to the start time of the frame on show, one before the index the
					// base gif reports.
					rangeSeekBar.setProgressLow(gifDecoder.getTime_start(GifEditActivity.base_gif.gd.getCurrentFrameIndex() - 1));
				} else {
					rangeSeekBar.setProgressHigh(gifDecoder.getTime_start(GifEditActivity.base_gif.gd.getCurrentFrameIndex() - 1));
				}
			}
		}

	}

	public void showadddia() {

		// The item index chosen here reaches AddItemDialogListener as i: 0 adds an image, 1 a gif,
		// 2 text.
		new AlertDialog.Builder(GifEditActivity.this)
.setTitle("添加")
				.setIcon(R.drawable.ic_launcher)
				.setItems(new String[]{"添加图片", "添加gif", "添加文本"}, new AddItemDialogListener())
				.setNegativeButton("取消", null).
				show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When SELECTOR_TYPE is 1 the picker returns a uri. It is turned into a file path and put
		// back under "path" as an array, so both picker types are read the same way below.
		if (resultCode == RESULT_OK) {
			String[] thpa;
			if (tool.SELECTOR_TYPE == 1) {
				thpa = new String[1];
				thpa[0] = tool.uri2file(GifEditActivity.this, data.getData());
				data.putExtra("path", thpa);
			}
			thpa = data.getStringArrayExtra("path");
			// Request code 1 adds an image layer; any other code adds a gif layer.
			if (requestCode == 1) {
				Bitmap bmp = BitmapFactory.decodeFile(thpa[0]);
				if (bmp == null) {
					Toast.makeText(this, "文件无法打开", 2000).show();
					return;
				}
				ImageDrawable nmp = new ImageDrawable(bmp);
				switchToImage(nmp);
				// Image layers take the range currently set on the bar as their time window.
				mAdapter.addItem(nmp.setstart(rangeSeekBar.getProgressLow()).setend(rangeSeekBar.getProgressHigh()));
			} else {
				GIFImageDrawable gif = new GIFImageDrawable(thpa[0]);
				if (gif.gd == null) {
					Toast.makeText(this, "文件无法打开", 2000).show();
					return;
				}
				switchToGif(gif);
				// Gif layers span their own full duration, starting from 0.
				mAdapter.addItem(gif.setstart(0).setend(gif.gd.getDuration()));
			}
			// The new layer is the last row, so it becomes the selection.
			mAdapter.setselected(mAdapter.getItemCount() - 1);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns to range-bar mode: no selection, all editors off, no cover. It differs from
	 * disableAll only in making the bar VISIBLE instead of GONE.
	 */
	public void switchToDSB() {
		mAdapter.setselected(-1);
		ln_dsb.setVisibility(View.VISIBLE);
		imageEditor.disable();
		textEditor.disable();
		gifEditor.disable();
		editorImage.setcover(null);
	}

	/**
	 * Each switchTo method enables one editor, disables the other two, makes the drawable the
	 * cover, and hides the bar with INVISIBLE, so the bar keeps its layout space.
	 */
	public void switchToImage(ImageDrawable drawable) {
		imageEditor.enable();
		textEditor.disable();
		gifEditor.disable();
		imageEditor.setImageDrawable(drawable);
		editorImage.setcover(drawable);
		ln_dsb.setVisibility(View.INVISIBLE);
	}

	public void switchToText(TextDrawable drawable) {
		textEditor.enable();
		imageEditor.disable();
		gifEditor.disable();
		textEditor.setTextDrawable(drawable);
		editorImage.setcover(drawable);
		ln_dsb.setVisibility(View.INVISIBLE);
	}

	public void switchToGif(GIFImageDrawable drawable) {
		gifEditor.enable();
		textEditor.disable();
		imageEditor.disable();
		gifEditor.setGifImageDrawable(drawable);
		editorImage.setcover(drawable);
		ln_dsb.setVisibility(View.INVISIBLE);
	}

	/**
	 * Used by the play and crop buttons; the bar becomes GONE and does not hold its space.
	 */
	public void disableAll() {
		mAdapter.setselected(-1);
		ln_dsb.setVisibility(View.GONE);
		imageEditor.disable();
		textEditor.disable();
		gifEditor.disable();
		editorImage.setcover(null);
	}

	/**
	 * Makes item the base layer: its playback and transform are reset, its window becomes its full
	 * duration, and both seek bars and gifDecoder follow its length and frames. drawlist order is
	 * left unchanged.
	 */
	public void setbasegif(GIFImageDrawable item) {
		//底层重置
		item.gd.setTransform(null);
		item.gd.pause();
		//重新附值
		item.setstart(0).setend(item.gd.getDuration());
		editorImage.setgif(item.gd);
		base_gif = item;
		mAdapter.setselected(-1);
		editorImage.setcover(null);
		rangeSeekBar.setMax(base_gif.gd.getDuration());
		ln_dsb.setVisibility(View.VISIBLE);
		// The gif editor's own bar takes the same maximum as the main range bar.
		gifEditor.rsb.setMax(rangeSeekBar.getMax());
		try {
			gifDecoder.read(base_gif.thispath);
		} catch (IOException e) {}
	}

	class AddItemDialogListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			switch (i) {
				case 0:
					// The image picker is called without a request code; the gif picker passes 2,
					// which onActivityResult treats as a gif.
					tool.choosebitmap(new String[]{"png", "jpeg"}, GifEditActivity.this);
					break;
				case 1:
					tool.choosebitmap(new String[]{"gif"}, GifEditActivity.this, 2);
					break;
				case 2:
					final EditText text = new EditText(GifEditActivity.this);
					new AlertDialog.Builder(GifEditActivity.this)
							.setTitle("添加文本")
							.setIcon(R.drawable.ic_launcher)
							.setView(text)
							.setPositiveButton("确定", new TextInputListener(text))
							.setNegativeButton("取消", null)
							.show();
					break;
			}
		}

		class TextInputListener implements DialogInterface.OnClickListener {

			private final EditText text;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty input adds nothing.
				if (text.length() > 0) {
					TextDrawable tdwa = new TextDrawable(text.getText().toString());
					switchToText(tdwa);
					// Text layers use the bar's current range, like image layers, and the new last
					// row is selected.
					mAdapter.addItem(tdwa.setstart(rangeSeekBar.getProgressLow()).setend(rangeSeekBar.getProgressHigh()));
					mAdapter.setselected(mAdapter.getItemCount() - 1);
				}
			}

			TextInputListener(EditText text) {
				this.text = text;
			}

		}

	}

	class ProgressHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj carries the text; every message here is a String.
			diatx.setText(msg.obj.toString());
		}

	}

	class SeekBarListener implements DoubleSeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(
									  DoubleSeekBar dsb,
									  double progressl,
									  double progressh)
{
		}

		@Override
		public void onProgressBefore() {
		}

		@Override
		public void onProgressAfter(
									int type,
									double progressl,
									double progressh)
{
			// The type is kept for the frame buttons. The base gif seeks to the moved thumb; the
			// cast drops any fraction of a millisecond.
			lasttype = type;
			if (type == DoubleSeekBar.CLICK_ON_LOW) {
				base_gif.gd.seekTo((int) progressl);
			} else if (type == DoubleSeekBar.CLICK_ON_HIGH) {
				base_gif.gd.seekTo((int) progressh);
			}
		}

	}

	/**
	 * Runs off the main thread. It writes the base gif's frame sequence, composited with every
	 * active layer and cropped to clipRect, into a new file.
	 */
	class SaveGifTask implements Runnable {
		@Override
		public void run() {
			AnimatedGifEncoder encoder = new AnimatedGifEncoder();
			gifDecoder.sethandler(handler);
			int gifi = 0;
			// The first unused name wins. Example: if edit0.gif and edit1.gif exist under dorvoro,
			// the output is edit2.gif.
			String basepath = MainActivity.dir + "/dorvoro/edit";
			String nowpath = basepath + gifi + ".gif";
			File file = new File(nowpath);
			while (file.exists()) {
				gifi++;
				nowpath = basepath + gifi + ".gif";
				file = new File(nowpath);
			}
			FileOutputStream fos = null;
			try {
				if (file.exists() && file.isFile()) {
					tool.cleanfile(file);
				}
				fos = new FileOutputStream(file, true);
				// If the encoder cannot start, the stream is closed and the dialog becomes
				// closable so the user can leave.
				if (!encoder.start(fos)) {
					handler.obtainMessage(0, "start failed").sendToTarget();
					fos.close();
					savedia.setCancelable(true);
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The file could not be opened: the dialog shows why and can be closed.
				handler.obtainMessage(0, "保存失败").sendToTarget();
				savedia.setCancelable(true);
				return;
			}
			// A repeat count of 0 makes the output loop forever.
			encoder.setRepeat(0);
			encoder.setQuality(100);
			// The output has exactly one frame per base frame; layercount is fixed for the whole
			// run.
			int frameCount = gifDecoder.getFrameCount();
			int layercount = drawlist.size();
			for (int i = 0; i < frameCount; ++i) {
				handler.obtainMessage(0, "第" + (i + 1) + "/" + frameCount + "帧处理中")
						.sendToTarget();
				// The bitmap has the crop size, and the canvas is shifted so the crop's top-left
				// lands at the origin. Example: a clipRect left of 40 and top of 30 moves content
				// at (40,30) to (0,0).
				Bitmap nbp = Bitmap.createBitmap((int) editorImage.clipRect.width(), (int) editorImage.clipRect.height(), Bitmap.Config.ARGB_8888);
				Canvas nc = new Canvas(nbp);
				nc.translate(-(int) editorImage.clipRect.left, -(int) editorImage.clipRect.top);
				for (int layer = 0; layer < layercount; ++layer) {
					// A layer is drawn only when its inclusive [start, end] window holds the
					// frame's start time. Example: a 1000–2000 window includes a frame starting at
					// 2000 but not one at 2050.
					if (drawlist.get(layer).start <= gifDecoder.getTime_start(i) && drawlist.get(layer).end >= gifDecoder.getTime_start(i)) {
						// Gif layers get the frame's start time moved onto their own timeline
						// (less start, plus gif_start) so they draw their matching frame.
						// Other layers draw the same content on every frame.
						if (drawlist.get(layer) instanceof GIFImageDrawable) {
							((GIFImageDrawable) drawlist.get(layer)).draw(nc, true, false, gifDecoder.getTime_start(i) - drawlist.get(layer).start + ((GIFImageDrawable) drawlist.get(layer)).gif_start);
						} else {
							drawlist.get(layer).draw(nc, true, false);
						}
					}
				}
				// Each output frame keeps the delay of the matching base frame, so timing follows
				// the base gif.
				encoder.setDelay(gifDecoder.getDelay(i));
				encoder.addFrame(nbp);
			}
			// finish() ends the gif stream before the file stream is flushed and closed.
			encoder.finish();
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {}
			handler.obtainMessage(0, "处理完毕，图片保存在 SD/dorvoro 目录下")
					.sendToTarget();
			savedia.setCancelable(true);

			// The finished message stays visible for three seconds, then the dialog closes.
			long timeout = 3000;
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException ex) {}
			savedia.dismiss();
		}

	}

	class ItemClickListener implements EditorAdapter.OnItemClickLitener {

		@Override
		public void onItemClick(View view, int position) {
			// The base row cannot be edited, so clicks on it do nothing.
			if (drawlist.get(position) == base_gif) {
				return;
			}
			editorImage.showclipRect = false;
			BaseDrawable item = drawlist.get(position);
			// Clicking the row that is already selected deselects it and returns to the range bar.
			if (position == mAdapter.getselected()) {
				switchToDSB();
			} else {
				mAdapter.setselected(position);
				if (item instanceof GIFImageDrawable) {
					switchToGif((GIFImageDrawable) item);
				} else if (item instanceof ImageDrawable) {
					switchToImage((ImageDrawable) item);
				} else if (item instanceof TextDrawable) {
					switchToText((TextDrawable) item);
				}
			}
		}

	}

	class ItemLongClickListener implements EditorAdapter.OnItemLongClickLitener {

		@Override
		public void onItemLongClick(View view, int position) {
			// The chosen option index and the pressed row's position go to MoveItemDialogListener.
			new AlertDialog.Builder(GifEditActivity.this)
					.setTitle("保存")
					.setItems(new String[]{"向上移", "向下移"}, new MoveItemDialogListener(position))
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.show();
		}

		class MoveItemDialogListener implements DialogInterface.OnClickListener {

			private final int position;

			@Override
			public void onClick(DialogInterface dialogInterface,
								int i)
{
				switch (i) {
					case 0:
						// The top row cannot move up and the bottom row cannot move down. Moving a
						// row changes which layers it covers when saving.
						if (position == 0) {
							Toast.makeText(GifEditActivity.this, "已经到头了", 2000).show();
						} else {
							mAdapter.moveItem(position, position - 1);
						}
						break;
					case 1:
						if (position == drawlist.size() - 1) {
							Toast.makeText(GifEditActivity.this, "已经到底了", 2000).show();
						} else {
							mAdapter.moveItem(position, position + 1);
						}
						break;
				}
			}

			MoveItemDialogListener(int position) {
				this.position = position;
			}

		}

	}

}
