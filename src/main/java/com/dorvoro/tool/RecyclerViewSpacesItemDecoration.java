/*
 * Adds a fixed gap to every RecyclerView item, only on the sides whose flag bits are set in type.
 */
package com.dorvoro.tool;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewSpacesItemDecoration extends RecyclerView.ItemDecoration {
	// value[0]是top,value[1]是left,value[2]是bottom,value[3]是right(value数组长度就必须是四);type意思是哪个地方开启了偏移
	public static final int TOP=1,BOTTOM=2,LEFT=4,RIGHT=8;
	/**
	 * The flags are bits, so sides combine with |; for example TOP|BOTTOM is 3.
	 */
	int type;
    int[] value;

    public RecyclerViewSpacesItemDecoration(int _type,int[] _value) {
		type=_type;
        value = _value;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
		// Only enabled sides are read, yet value must still have four entries, since each side has
		// a fixed index.
		if((type&TOP)!=0)
		outRect.top = value[0];
		if((type&LEFT)!=0)
		outRect.left = value[1];
		if((type&BOTTOM)!=0)
		outRect.bottom = value[2];
		if((type&RIGHT)!=0)
		outRect.right = value[3];
    }
}
