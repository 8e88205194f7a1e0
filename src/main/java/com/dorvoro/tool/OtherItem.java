/*
 * Holds one grid cell's label and the drawable resource id shown with it.
 */
package com.dorvoro.tool;

class OtherItem
{
	String text;
	int id;
	public OtherItem(String text,int id){
		this.text=text;
		this.id=id;
	}
}
