/*
 * Holds one bitmap string with its width and height, a position defaulting to -1 and a delay
 * defaulting to 100.
 */
package com.dorvoro.tool;

class BmpItem {
    int pos=-1;
    int delay=100;
    int w,h;
    String bmp;
    public BmpItem(String bitmap,int width,int height)
    {
        this.bmp=bitmap;
        this.w=width;
        this.h=height;
    }

    public BmpItem(String bitmap,int width,int height,int pos)
    {
        this.bmp=bitmap;
        this.pos=pos;
        this.w=width;
        this.h=height;
    }

}
