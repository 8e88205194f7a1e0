/*
 * Shows a list of OtherItem entries in a RecyclerView, each as a text label and an image resource,
 * using a layout and two view IDs given by the caller. onCreateViewHolder inflates the layout and
 * looks up both views once per holder. Binding fills those views from the item at that position
 * and attaches listeners that pass the text view and the bound position to the callbacks
 * registered through the setters. addItem and removeItem edit the caller's list, then notify
 * RecyclerView so that shifted items are rebound.
 */
package com.dorvoro.tool;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {
    Context c;
    /**
     * The layout inflated for each item must contain a TextView under textid and an ImageView
     * under imid, because onCreateViewHolder casts the found views to those types.
     */
    int layoutid;
    int imid;
    int textid;
    private LayoutInflater mInflater;
    /**
     * Holds the caller's list object itself, so edits made to it outside addItem and removeItem
     * need their own notify calls.
     */
    private List<OtherItem> mDatas;
    private GridAdapter.OnItemClickLitener mOnItemClickLitener;
    private GridAdapter.OnItemLongClickLitener mOnItemLongClickLitener;

    public GridAdapter(Context context, List<OtherItem> data, int layoutid, int imid, int textid) {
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
    public GridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = mInflater.inflate(layoutid, parent, false);
        GridAdapter.ViewHolder holder = new GridAdapter.ViewHolder(v);
        holder.tx = (TextView) v.findViewById(textid);
        holder.im = (ImageView) v.findViewById(imid);
        return holder;
    }

    /**
     * Payloads are ignored, so even a partial-change notification rebinds the text, the image and
     * the listeners.
     */
    @Override
    public void onBindViewHolder(GridAdapter.ViewHolder holder, int position, List<Object> payloads) {
        holder.tx.setText(mDatas.get(position).text);
        holder.im.setImageResource(mDatas.get(position).id);
        holder.im.setClickable(true);
        // Checked at bind time, so a callback registered after items are bound reaches them only
        // on their next bind.
        if (mOnItemClickLitener != null) {
            // The listener keeps the position from this bind, which is why the add and remove
            // methods mark every later item changed to force a rebind.
            holder.im.setOnClickListener(new GridAdapter.GridItemClickListener(holder, position));
        }
        if (mOnItemLongClickLitener != null) {
            holder.im.setOnLongClickListener(new GridAdapter.GridItemLongClickListener(holder, position));
        }
    }

    @Override
    public void onBindViewHolder(GridAdapter.ViewHolder holder, int position) {
        holder.tx.setText(mDatas.get(position).text);
        holder.im.setImageResource(mDatas.get(position).id);
        holder.im.setClickable(true);
        if (mOnItemClickLitener != null) {
            holder.im.setOnClickListener(new GridAdapter.GridBindClickListener(holder, position));
        }
        if (mOnItemLongClickLitener != null) {
            holder.im.setOnLongClickListener(new GridAdapter.GridBindLongClickListener(holder, position));
        }
    }

    public void addItem(OtherItem data, int position) {
        mDatas.add(position, data);
        notifyItemInserted(position);
        // Rebinds the items from position onward so their listeners get the shifted positions;
        // e.g. inserting at 2 into 5 items reports an insert at 2 and a change starting at 2 with
        // count 6.
        notifyItemRangeChanged(position, getItemCount());
    }

    public void addItem(OtherItem data) {
        mDatas.add(data);
        notifyItemInserted(mDatas.size() - 1);
        notifyItemRangeChanged(getItemCount() - 1, getItemCount());
    }

    public void removeItem(OtherItem data) {
        // indexOf matches by equals and takes the first match; with no match it gives -1, for
        // which List.remove(int) is specified to throw IndexOutOfBoundsException.
        int position = mDatas.indexOf(data);
        mDatas.remove(position);
        notifyItemRemoved(position);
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
        ImageView im;
        TextView tx;

        public ViewHolder(View v) {
            super(v);
        }
    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }

    public void setOnItemLongClickLitener(OnItemLongClickLitener longClickLitener) {
        this.mOnItemLongClickLitener = longClickLitener;
    }

    // Reports the item's text view and its bound position to the click listener
    class GridItemClickListener implements View.OnClickListener {
        private final GridAdapter.ViewHolder holder;
        private final int position;

        GridItemClickListener(GridAdapter.ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            mOnItemClickLitener.onItemClick(holder.tx, position);
        }
    }

    /**
     * Returning true from onLongClick consumes the long press, so no click is delivered for the
     * same touch.
     */
    class GridItemLongClickListener implements View.OnLongClickListener {
        private final GridAdapter.ViewHolder holder;
        private final int position;

        GridItemLongClickListener(GridAdapter.ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            mOnItemLongClickLitener.onItemLongClick(holder.tx, position);
            return true;
        }
    }

    /**
     * Set by the two-argument bind; reports the text view and the bound position exactly as
     * GridItemClickListener does.
     */
    class GridBindClickListener implements View.OnClickListener {
        private final GridAdapter.ViewHolder holder;
        private final int position;

        GridBindClickListener(GridAdapter.ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            mOnItemClickLitener.onItemClick(holder.tx, position);
        }
    }

    class GridBindLongClickListener implements View.OnLongClickListener {
        private final GridAdapter.ViewHolder holder;
        private final int position;

        GridBindLongClickListener(GridAdapter.ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            mOnItemLongClickLitener.onItemLongClick(holder.tx, position);
            return true;
        }
    }
}
