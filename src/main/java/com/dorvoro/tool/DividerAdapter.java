/*
 * Shows a list of image file paths as thumbnails in a RecyclerView and reports item clicks and
 * long clicks with the item's position. The list is the caller's own, not a copy, so addItem and
 * removeItem change it directly and then notify the view. Each bind decodes the file with
 * BitmapFactory.decodeFile and attaches fresh listeners carrying the position of that bind, so
 * listeners must be set before items are bound to take effect.
 */
package com.dorvoro.tool;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class DividerAdapter extends RecyclerView.Adapter<DividerAdapter.ViewHolder>
{
    private List<String> mDatas;
    private LayoutInflater mInflater;
    private OnItemClickLitener mOnItemClickLitener;
    private OnItemLongClickLitener mOnItemLongClickLitener;
    Context context;
    /**
     * textid holds the ImageView id used in each item, layoutid the item layout.
     */
    int layoutid,textid;
    public DividerAdapter(Context ctx,List<String> datats,int lid,int tid)
    {
        context=ctx;
        mInflater=LayoutInflater.from(ctx);
        mDatas=datats;
        textid=tid;
        layoutid=lid;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view=mInflater.inflate(layoutid,parent,false);
        ViewHolder holder=new ViewHolder(view);
        // The ImageView is stored on the holder here, not in the ViewHolder constructor.
        holder.image=(ImageView)view.findViewById(textid);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i, List<Object> payloads) {
        // Decodes the file on every bind; decodeFile gives null for an unreadable path, which
        // leaves the view empty.
        holder.image.setImageBitmap(BitmapFactory.decodeFile(mDatas.get(i)));
        holder.image.setClickable(true);
        if(mOnItemClickLitener!=null)
        {
            holder.image.setOnClickListener(new BindClickListener(holder,i));
        }
        if(mOnItemLongClickLitener!=null)
        {
            holder.image.setOnLongClickListener(new BindLongClickListener(holder,i));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        holder.image.setImageBitmap(BitmapFactory.decodeFile(mDatas.get(i)));
        holder.image.setClickable(true);
        if(mOnItemClickLitener!=null)
        {
            holder.image.setOnClickListener(new ViewHolderClickListener(holder,i));
        }
        if(mOnItemLongClickLitener!=null)
        {
            holder.image.setOnLongClickListener(new ViewHolderLongClickListener(holder,i));
        }
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        public ViewHolder(View view)
        {
            super(view);
        }

    }
    /**
     * position may run from 0 to size; items from there on shift one place to the right.
     */
    public void addItem(String in,int position)
    {
        mDatas.add(position,in);
        notifyItemInserted(position);
        // Items after the insert are rebound so their listeners carry the shifted positions.
        notifyItemRangeChanged(position,getItemCount());
    }
    public void addItem(String in)
    {
        mDatas.add(in);
        notifyItemInserted(mDatas.size()-1);
        notifyItemRangeChanged(getItemCount()-1,getItemCount());
    }
    public void removeItem(String in)
    {
        // The path must be in the list: indexOf gives -1 otherwise and remove(-1) throws
        // IndexOutOfBoundsException. Only the first match is removed.
        int pos=mDatas.indexOf(in);
        mDatas.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos,getItemCount());
    }
    public void removeItem(int pos)
    {
        mDatas.remove(pos);
        notifyItemRemoved(pos);
        // Rebinding from pos onward refreshes the positions held by the later items' listeners.
        notifyItemRangeChanged(pos,getItemCount());
    }
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
    public void setOnItemLongClickLitener(OnItemLongClickLitener litener)
    {
        mOnItemLongClickLitener=litener;
    }
    class BindClickListener implements View.OnClickListener
    {
        private final ViewHolder viewHolder;
        /**
         * Position as of the bind that made this listener; stale if the list changed without a
         * rebind.
         */
        private final int position;
        public void onClick(View v)
        {
            mOnItemClickLitener.onItemClick(viewHolder.image,position);
        }
        BindClickListener(ViewHolder holder,int i)
        {
            viewHolder=holder;
            position=i;
        }
    }
    class ViewHolderClickListener implements View.OnClickListener
    {
        private final ViewHolder viewHolder;
        private final int position;
        public void onClick(View v)
        {
            mOnItemClickLitener.onItemClick(viewHolder.image,position);
        }
        ViewHolderClickListener(ViewHolder holder,int i)
        {
            viewHolder=holder;
            position=i;
        }
    }
    class BindLongClickListener implements View.OnLongClickListener
    {
        private final ViewHolder viewHolder;
        private final int position;

        BindLongClickListener(ViewHolder holder,int i)
        {
            viewHolder=holder;
            position=i;
        }
        @Override
        public boolean onLongClick(View v) {
            mOnItemLongClickLitener.onItemLongClick(viewHolder.image,position);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
    class ViewHolderLongClickListener implements View.OnLongClickListener
    {
        private final ViewHolder viewHolder;
        private final int position;

        ViewHolderLongClickListener(ViewHolder holder,int i)
        {
            viewHolder=holder;
            position=i;
        }
        @Override
        public boolean onLongClick(View v) {
            mOnItemLongClickLitener.onItemLongClick(viewHolder.image,position);
            return true;
        }
    }
    public interface OnItemClickLitener
    {
        /**
         * view is the item's ImageView and position its index in the list at bind time.
         */
        void onItemClick(View view,int position);
    }
    public interface OnItemLongClickLitener
    {
        void onItemLongClick(View view,int position);
    }
}
