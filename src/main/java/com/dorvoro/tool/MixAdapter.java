/*
 * Shows a list of BmpItem entries in a RecyclerView, each as an image sized to the item's w and h
 * plus a text label, using a layout and two view IDs given by the caller. Each item's bmp field is
 * a file path that is read again on every bind, as a GIF or as a still image depending on its
 * extension. Listeners pass the image view and the bound position to callbacks registered through
 * the setters. addItem and removeItem edit the caller's list and notify RecyclerView so that later
 * items are rebound.
 */
package com.dorvoro.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MixAdapter extends RecyclerView.Adapter<MixAdapter.ViewHolder> {
    Context c;
    int layoutid;
    /**
     * The layout must hold a GifImageView under imid and a TextView under textid, since
     * onCreateViewHolder casts the found views to those types.
     */
    int imid;
    int textid;
    private LayoutInflater mInflater;
    /**
     * The caller's list object itself, shared rather than copied, so outside edits need their own
     * notify calls.
     */
    private List<BmpItem> mDatas;
    private MixAdapter.OnItemClickLitener mOnItemClickLitener;
    private MixAdapter.OnItemLongClickLitener mOnItemLongClickLitener;

    public MixAdapter(Context context, List<BmpItem> data, int layoutid, int imid, int textid) {
        this.c = context;
        mInflater = LayoutInflater.from(context);
        mDatas = data;
        this.imid = imid;
        this.textid = textid;
        this.layoutid = layoutid;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public MixAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = mInflater.inflate(layoutid, parent, false);
        MixAdapter.ViewHolder holder = new MixAdapter.ViewHolder(v);
        holder.im = (GifImageView) v.findViewById(imid);
        holder.tx = (TextView) v.findViewById(textid);
        return holder;
    }

    /**
     * Payloads are ignored, so any change notification re-reads the item's file and rebuilds its
     * image.
     */
    @Override
    public void onBindViewHolder(MixAdapter.ViewHolder holder, int position, List<Object> payloads) {
        // Each bind replaces the image view's size with the item's w by h as RelativeLayout
        // params, so a recycled holder takes the new item's size before its image is loaded.
        holder.im.setLayoutParams(new RelativeLayout.LayoutParams(mDatas.get(position).w, mDatas.get(position).h));
        try {
            // GIF files are shown animated; other images are decoded, scaled and labelled with their delay
            if (mDatas.get(position).bmp.endsWith(".gif")) {
                holder.tx.setText("");
                // The GifDrawable path constructor reads the file and throws IOException when it
                // can't, which lands in the catch below.
                holder.im.setImageDrawable(new GifDrawable(mDatas.get(position).bmp));
            } else {
                Bitmap bmp = BitmapFactory.decodeFile(mDatas.get(position).bmp);
                // The decoded bitmap is resized to the item's w and h with tool.ScaleTo, and the
                // result of tool.compress is what the view displays.
                bmp = tool.ScaleTo(bmp, mDatas.get(position).w, mDatas.get(position).h);
                holder.im.setImageBitmap(tool.compress(bmp));
                // Concatenating with a string makes setText receive a CharSequence showing the
                // delay's value.
                holder.tx.setText(mDatas.get(position).delay + "");
            }
        } catch (IOException e) {
            holder.im.setImageDrawable(null);
        }
        // An IOException from opening a GIF clears the image, and the listeners below are still attached.
        holder.im.setClickable(true);
        if (mOnItemClickLitener != null) {
            holder.im.setOnClickListener(new MixAdapter.MixItemClickListener(holder, position));
        }
        if (mOnItemLongClickLitener != null) {
            holder.im.setOnLongClickListener(new MixAdapter.MixItemLongClickListener(holder, position));
        }
    }

    /**
     * Does the same work as the payload overload, but attaches the MixBind listener classes.
     */
    @Override
    public void onBindViewHolder(MixAdapter.ViewHolder holder, int position) {
        holder.im.setLayoutParams(new RelativeLayout.LayoutParams(mDatas.get(position).w, mDatas.get(position).h));
        try {
            if (mDatas.get(position).bmp.endsWith(".gif")) {
                holder.tx.setText("");
                holder.im.setImageDrawable(new GifDrawable(mDatas.get(position).bmp));
            } else {
                Bitmap bmp = BitmapFactory.decodeFile(mDatas.get(position).bmp);
                bmp = tool.ScaleTo(bmp, mDatas.get(position).w, mDatas.get(position).h);
                holder.im.setImageBitmap(tool.compress(bmp));
                holder.tx.setText(mDatas.get(position).delay + "");
            }
        } catch (IOException e) {
            holder.im.setImageDrawable(null);
        }
        holder.im.setClickable(true);
        if (mOnItemClickLitener != null) {
            holder.im.setOnClickListener(new MixAdapter.MixBindClickListener(holder, position));
        }
        if (mOnItemLongClickLitener != null) {
            holder.im.setOnLongClickListener(new MixAdapter.MixBindLongClickListener(holder, position));
        }
    }

    public void addItem(BmpItem data, int position) {
        mDatas.add(position, data);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    public void addItem(BmpItem data) {
        mDatas.add(data);
        notifyItemInserted(mDatas.size() - 1);
        // The appended item sits at the new size minus one; e.g. 3 items become 4, an insert is
        // reported at 3 and a change from 3 with count 4.
        notifyItemRangeChanged(getItemCount() - 1, getItemCount());
    }

    public void removeItem(String data) {
        int position = 0;
        // Scans for the first item whose bmp path equals data; e.g. paths a, b, c and data b stop
        // at 1. With no match, position ends at the list size, which List.remove(int) is specified
        // to reject with IndexOutOfBoundsException.
        while (position < mDatas.size() && !mDatas.get(position).bmp.equals(data))
            position++;
        mDatas.remove(position);
        notifyItemRemoved(position);
        // Later items move up by one and are rebound so their listeners hold the new positions.
        notifyItemRangeChanged(position, getItemCount());
    }

    public void removeItem(int position) {
        mDatas.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickLitener {
        void onItemLongClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * GifImageView extends ImageView, so the same view shows both GIF drawables and plain
         * bitmaps.
         */
        GifImageView im;
        TextView tx;

        public ViewHolder(View v) {
            super(v);
        }
    }

    public void setOnItemClickLitener(MixAdapter.OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }

    public void setOnItemLongClickLitener(MixAdapter.OnItemLongClickLitener longClickLitener) {
        this.mOnItemLongClickLitener = longClickLitener;
    }

    // Reports the item's image view and its bound position to the click listener
    class MixItemClickListener implements View.OnClickListener {
        private final MixAdapter.ViewHolder holder;
        private final int position;

        MixItemClickListener(MixAdapter.ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            mOnItemClickLitener.onItemClick(holder.im, position);
        }
    }

    class MixItemLongClickListener implements View.OnLongClickListener {
        private final MixAdapter.ViewHolder holder;
        private final int position;

        MixItemLongClickListener(MixAdapter.ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            mOnItemLongClickLitener.onItemLongClick(holder.im, position);
            // Returning true consumes the long press, so no click fires for the same touch.
            return true;
        }
    }

    /**
     * Set by the two-argument bind; reports the image view and the bound position as
     * MixItemClickListener does.
     */
    class MixBindClickListener implements View.OnClickListener {
        private final MixAdapter.ViewHolder holder;
        private final int position;

        MixBindClickListener(MixAdapter.ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            mOnItemClickLitener.onItemClick(holder.im, position);
        }
    }

    class MixBindLongClickListener implements View.OnLongClickListener {
        private final MixAdapter.ViewHolder holder;
        private final int position;

        MixBindLongClickListener(MixAdapter.ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            mOnItemLongClickLitener.onItemLongClick(holder.im, position);
            return true;
        }
    }
}
