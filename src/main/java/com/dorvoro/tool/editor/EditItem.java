/*
 * Pairs a BaseDrawable with start and end values held as public fields.
 */
package com.dorvoro.tool.editor;

public class EditItem {
	public BaseDrawable db;
	public int start;
	public int end;
	public EditItem(BaseDrawable db,int start,int end){
		this.db=db;this.start=start;this.end=end;		
	}
}
