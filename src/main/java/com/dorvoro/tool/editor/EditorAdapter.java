/*
 * Shows a list of BaseDrawable layers in a RecyclerView: each row shows the drawable itself and
 * its start-end range, with a background that marks the base gif or the selected row. The list is
 * the caller's own object, so every add, remove or move made here mutates it and then notifies the
 * view. Click, long-click and touch listeners registered through the setters are relayed with the
 * position captured at bind time, which is why each change rebinds the rows whose positions shift.
 */
package com.dorvoro.tool.editor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvoro.tool.gifs.GifEditActivity;

import java.util.List;

public class EditorAdapter extends RecyclerView.Adapter<EditorAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private List<BaseDrawable> mDatas;
    /**
     * -1 means no row is selected, because no bound position ever equals it.
     */
    int select=-1;
    Context context;
    int layoutId;
    int imageId;
    int textId;
    /**
     * The list is kept by reference, not copied; edits made to it elsewhere are not shown until
     * the caller notifies this adapter.
     */
    public EditorAdapter(Context context, List<BaseDrawable> datats,int LayoutId,int imageID,int textID) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mDatas = datats;
        imageId=imageID;
        textId=textID;
        layoutId=LayoutId;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        public ViewHolder(View arg0) {
            super(arg0);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {

        // The parent supplies layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = mInflater.inflate(layoutId,
                arg0, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.imageView = (ImageView) view
                .findViewById(imageId);
        viewHolder.textView=(TextView) view.findViewById(textId);
        return viewHolder;
    }

    /**
     * Payloads are ignored: this does the same full bind as the two-argument version, only with
     * the Payload listener classes, which forward events identically.
     */
    @Override
    public void onBindViewHolder(ViewHolder arg0,
                                 int arg1, List<Object> payloads) {
        arg0.imageView.setImageDrawable(mDatas.get(arg1));
        arg0.imageView.setClickable(true);
        arg0.textView.setText(mDatas.get(arg1).start+"-"+mDatas.get(arg1).end);
        // Identity check: the base gif row is always painted opaque 0xffff2277, even when it is
        // also the selected row.
        if(mDatas.get(arg1)==GifEditActivity.base_gif){
            arg0.itemView.setBackgroundColor(0xffff2277);
        }else{
            if(arg1==select)
                arg0.itemView.setBackgroundColor(0x80000000);
            else
                arg0.itemView.setBackgroundColor(0x00000000);
        }
        // Listeners are attached only if registered before this bind, so a setter called later
        // affects a row only once it is rebound.
        if (mOnItemClickLitener != null) {
            arg0.imageView.setOnClickListener(new PayloadClickListener(arg0,arg1));
        }
        if(mOnItemLongClickLitener!=null){
            arg0.imageView.setOnLongClickListener(new PayloadLongClickListener(arg0,arg1));
        }
        if (mOnItemTouchLitener != null) {
            arg0.imageView.setOnTouchListener(new PayloadTouchListener(arg0,arg1));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder arg0,
                                 int arg1) {
        arg0.imageView.setImageDrawable(mDatas.get(arg1));
        arg0.imageView.setClickable(true);
        arg0.textView.setText(mDatas.get(arg1).start+"-"+mDatas.get(arg1).end);
        if(mDatas.get(arg1)==GifEditActivity.base_gif){
            arg0.itemView.setBackgroundColor(0xffff2277);
        }else{
            if(arg1==select)
                arg0.itemView.setBackgroundColor(0x80000000);
            else
                arg0.itemView.setBackgroundColor(0x00000000);
        }
        if (mOnItemClickLitener != null) {
            arg0.imageView.setOnClickListener(new ClickListener(arg0,arg1));
        }
        if(mOnItemLongClickLitener!=null){
            arg0.imageView.setOnLongClickListener(new LongClickListener(arg0,arg1));
        }
        if (mOnItemTouchLitener != null) {
            arg0.imageView.setOnTouchListener(new TouchListener(arg0,arg1));
        }
    }

    /**
     * Tells the view about the move before reordering the backing list, then rebinds the affected
     * span so each row's captured position and highlight match its new index. The second argument
     * of notifyItemRangeChanged is a count: moving 1 to 3 rebinds from 1 with count 4.
     */
    public void moveItem(int arg1,int arg2)
    {
        if(arg1!=arg2)
        {
            this.notifyItemMoved(arg1,arg2);
            BaseDrawable t=mDatas.get(arg1);
            mDatas.remove(arg1);
            mDatas.add(arg2,t);
            if(arg2<arg1)
            {
                notifyItemRangeChanged(arg2,arg1+1);
            }
            else
            {
                notifyItemRangeChanged(arg1,arg2+1);
            }
        }
    }

    /**
     * Everything from pos on has shifted by one, so those rows are rebound; getItemCount is passed
     * as the count, which covers at least the rest of the list.
     */
    public void addItem(BaseDrawable data,int pos) {
        mDatas.add(pos, data);
        notifyItemInserted(pos);
        notifyItemRangeChanged(pos, getItemCount());
    }

    /**
     * Rebinds from the new last position; as in the positional add, the count passed is the full
     * item count.
     */
    public void addItem(BaseDrawable data){
        mDatas.add(data);
        notifyItemInserted(mDatas.size()-1);
        notifyItemRangeChanged(getItemCount()-1, getItemCount());
    }

    /**
     * data must be in the list: indexOf returns -1 otherwise, and remove(-1) throws
     * IndexOutOfBoundsException.
     */
    public void removeItem(BaseDrawable data) {
        int pos=mDatas.indexOf(data);
        mDatas.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, getItemCount());
    }
    /**
     * Rows after position move up by one, so they are rebound to refresh their captured positions.
     */
    public void removeItem(int position) {
        mDatas.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Rebinds every row so the old highlight is cleared and the new one drawn; the value is not
     * range-checked, and one that matches no row clears the highlight.
     */
    public void setselected(int arg1)
    {
        select=arg1;
        notifyItemRangeChanged(0, getItemCount());
    }

    public int getselected()
    {
        return select;
    }

    private OnItemClickLitener mOnItemClickLitener;
    private OnItemLongClickLitener mOnItemLongClickLitener;
    private OnItemTouchLitener mOnItemTouchLitener;
    public interface OnItemClickLitener{
         void onItemClick(View view, int position);
    }
    public interface OnItemLongClickLitener{
        void onItemLongClick(View view, int position);
    }
    public interface OnItemTouchLitener{
        void ontouch(View view, MotionEvent motionevent, int position);
    }
    /**
     * Each listener keeps the holder and the position it was bound at; the Payload and plain
     * classes forward in the same way.
     */
    class PayloadClickListener implements View.OnClickListener {
        private final ViewHolder viewHolder;
        private final int position;

        PayloadClickListener(ViewHolder arg0, int arg1) {
            this.viewHolder = arg0;
            this.position = arg1;
        }

        @Override
        public void onClick(View v) {
            mOnItemClickLitener.onItemClick(viewHolder.imageView, position);
        }
    }
    class PayloadLongClickListener implements View.OnLongClickListener {
        private final ViewHolder viewHolder;
        private final int position;

        PayloadLongClickListener(ViewHolder arg0, int arg1) {
            this.viewHolder = arg0;
            this.position = arg1;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so a click is not also delivered.
            mOnItemLongClickLitener.onItemLongClick(viewHolder.imageView, position);return true;
        }
    }
    class PayloadTouchListener implements View.OnTouchListener {
        private final ViewHolder viewHolder;
        private final int position;

        PayloadTouchListener(ViewHolder arg0, int arg1) {
            this.viewHolder = arg0;
            this.position = arg1;
        }

        @Override
        public boolean onTouch(View v,MotionEvent e) {
            // Passes the whole row rather than the image, and returns false so the image view's
            // own click and long-click handling still runs.
            mOnItemTouchLitener.ontouch(viewHolder.itemView, e,position);return false;
        }
    }
    class LongClickListener implements View.OnLongClickListener {
        private final ViewHolder viewHolder;
        private final int position;

        LongClickListener(ViewHolder arg0, int arg1) {
            this.viewHolder = arg0;
            this.position = arg1;
        }

        @Override
        public boolean onLongClick(View v) {
            mOnItemLongClickLitener.onItemLongClick(viewHolder.imageView, position);return true;
        }
    }
    class ClickListener implements View.OnClickListener {
        private final ViewHolder viewHolder;
        private final int position;

        ClickListener(ViewHolder arg0, int arg1) {
            this.viewHolder = arg0;
            this.position = arg1;
        }

        @Override
        public void onClick(View v) {
            mOnItemClickLitener.onItemClick(viewHolder.imageView, position);
        }
    }
    class TouchListener implements View.OnTouchListener {
        private final ViewHolder viewHolder;
        private final int position;

        TouchListener(ViewHolder arg0, int arg1) {
            this.viewHolder = arg0;
            this.position = arg1;
        }

        @Override
        public boolean onTouch(View v,MotionEvent e) {
            mOnItemTouchLitener.ontouch(viewHolder.itemView, e,position);return false;
        }
    }
    /**
     * Takes effect for rows bound after this call; see the null checks in onBindViewHolder.
     */
    public void setOnItemClickLitener(OnItemClickLitener arg0){
        this.mOnItemClickLitener=arg0;
    }
    public void setOnItemLongClickLitener(OnItemLongClickLitener arg0){
        this.mOnItemLongClickLitener=arg0;
    }
    public void setOnItemTouchLitener(OnItemTouchLitener arg0){
        this.mOnItemTouchLitener=arg0;
    }
}
