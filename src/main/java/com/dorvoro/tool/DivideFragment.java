/*
 * Lets the user collect GIF paths in a horizontal list and split each GIF into frame images saved
 * under a dorvoro folder. The path list is shared with DividerAdapter, so setgifs and the delete
 * dialog change it through the adapter. A tap on the split button starts SplitThread, which
 * decodes each GIF with GifImageDecoder and saves each frame through tool; it never touches views
 * itself but posts messages that UiHandler turns into status text and item thumbnails.
 * onViewCreated must run before setgifs, since mAdapter is made there.
 */
package com.dorvoro.tool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DivideFragment extends Fragment {
    RecyclerView bitlist;
    Button addButton,splitButton;
    TextView statusText;
    String name;
    DividerAdapter mAdapter;
    GifImageDecoder gifDecoder;
    /**
     * Set while a SplitThread runs, so a second tap on 分解 starts no second thread.
     */
    volatile boolean splitting;
    /**
     * This same list is handed to the adapter, so adds and removes there change what the next
     * SplitThread splits.
     */
    ArrayList<String> giffile=new ArrayList<String>();
    View content;
    LinearLayoutManager linearLayoutManager;
    /**
     * Messages are handled on the looper of the thread that builds this fragment, which is how
     * SplitThread's results reach the views.
     */
    Handler handler=new UiHandler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content=inflater.inflate(R.layout.divide, container,false);
        return content;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bitlist=(RecyclerView)view.findViewById(R.id.id_recyclerview_divide);
        linearLayoutManager=new LinearLayoutManager(MainActivity.ma);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.setAutoMeasureEnabled(true);
        bitlist.setLayoutManager(linearLayoutManager);
        mAdapter=new DividerAdapter(MainActivity.ma,giffile,R.layout.gallery_item,R.id.galleryitemImageView1);
        mAdapter.setOnItemClickLitener(new DeleteItemClickListener());
        bitlist.setAdapter(mAdapter);
        bitlist.addItemDecoration(new DividerItemDecoration(MainActivity.ma,LinearLayoutManager.HORIZONTAL));
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        statusText=(TextView)content.findViewById(R.id.divideTextView1);
        addButton=(Button)content.findViewById(R.id.divideButton1);
        splitButton=(Button)content.findViewById(R.id.divideButton2);
        addButton.setOnClickListener(new AddGifClickListener());
        splitButton.setOnClickListener(new SplitClickListener());
    }
    /**
     * A null array adds nothing; each path is appended at the end of the list and shown at once.
     */
    public void setgifs(String[] s){
        if(s!=null) {
            for (int i = 0; i < s.length; i++) {
                mAdapter.addItem(s[i]);
            }
        }
        else
            return;
    }
    class UiHandler extends Handler{

        @Override
        public void handleMessage(Message m)
        {
            // what 0 carries status text in obj; what 1 carries a frame Bitmap in obj and the list
            // index in arg1.
            if(m.what==0)
                statusText.setText((String)m.obj);
            else if(m.what==1)
            {
                try {
                    // findViewByPosition gives null for an item not currently laid out, and the
                    // swallowed exception means that frame is simply not shown.
                    View v = linearLayoutManager.findViewByPosition(m.arg1);
                    ImageView i = (ImageView) v.findViewById(R.id.galleryitemImageView1);
                    i.setImageBitmap((Bitmap) m.obj);

                }catch (Exception e)
                {}
            }
        }
    }
    class DeleteItemClickListener implements DividerAdapter.OnItemClickLitener
    {
        @Override
        public void onItemClick(View view, int position) {
            // position is fixed when the dialog opens, and that index is what
            // ConfirmDeleteListener later removes.
            new AlertDialog.Builder(getActivity())
                    .setTitle("删除gif")
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage("从列表中移除此gif")
                    .setPositiveButton("确定",new ConfirmDeleteListener(position))
                    .setNegativeButton("取消", null)
                    .show();

        }
        class ConfirmDeleteListener implements DialogInterface.OnClickListener {

            private final int position;
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAdapter.removeItem(position);
            }
            ConfirmDeleteListener(int pos)
            {
                position=pos;
            }
        }
    }
    class AddGifClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            MainActivity.ma.choosebitmap(new String[]{"gif"});
        }
    }
    class SplitClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            try{
            // splitting is set here on the UI thread before start, so a fast second tap already
            // sees it.
            if(giffile!=null&&!splitting) {
                splitting=true;
                new SplitThread().start();
            }
            }
            catch (Exception e)
            {
                Log.e("错误",e.toString());
            }
        }
        class SplitThread extends Thread
        {
            // A copy taken at the tap, so adds and removes made while it runs do not shift it.
            ArrayList<String> files=new ArrayList<String>(giffile);
            @Override
            public void run()
            {
                // Keeps only the latest read-failure message; null at the end means no read threw
                // IOException.
                String failed=null;
                for(int j=0;j<files.size();j++) {
                    String path=files.get(j);
                    // Empty paths are skipped without any status message.
                    if(path.equals(""))
                        continue;
                    // name runs from the last '/' inclusive up to the last four characters:
                    // "/sdcard/a/cat.gif" gives "/cat", so it keeps its leading slash.
                    name = path.substring(path.lastIndexOf("/"), path.length() - 4);
                    String temp = MainActivity.dir+"/dorvoro/" + name;
                    File f = new File(temp);
                    // Creates the per-GIF folder only if it is missing; mkdir makes just this last
                    // level.
                    if (!f.exists()) {
                        temp = MainActivity.dir+"/dorvoro/" + name;
                        f = new File(temp);
                        f.mkdir();
                    }
                    // Status texts count GIFs from 1 and frames from 0 out of d.
                    Message m0 = handler.obtainMessage(0, "第" + (j + 1) + "张gif分解准备中");
                    m0.sendToTarget();
                    // A fresh decoder for each GIF; the handler is passed to it as well.
                    gifDecoder = new GifImageDecoder();
                    gifDecoder.sethandler(handler);
                    // A failed read is reported at the end, and the loop then saves whatever frames
                    // the decoder counted.
                    try {
                        gifDecoder.read(path);
                    } catch (IOException e) {
                        failed="第" + (j + 1) + "张gif读取失败";
                    }
                    int d = gifDecoder.getFrameCount();
                    for (int i = 0; i < d; i++) {

                        Bitmap b = gifDecoder.getFrame(i);
                        // Each frame is saved under name/i, so "/cat" frames go to "/cat/0",
                        // "/cat/1" and so on.
                        tool.saveMyBitmap_cover(b, name + "/" + i);
                        Message m = handler.obtainMessage(1, b);
                        // arg1 is j, the index in the copied list, which UiHandler uses as the
                        // list position.
                        m.arg1 = j;
                        m.sendToTarget();
                        Message m1 = handler.obtainMessage(0, "第" + (j + 1) + "张gif分解中:" + i + "/" + d);
                        m1.sendToTarget();
                    }
                }
                // Cleared before the final message so the button works again once completion is
                // shown.
                splitting=false;
                Message m0 = handler.obtainMessage(0, failed==null?"gif分解完成，图片保存在:SD卡/dorvoro 目录下":failed);
                m0.sendToTarget();
            }
        }
    }
}
