/*
 * Cuts GIF files by copying byte ranges whose frame offsets come from a GifImageDecoder that has
 * parsed the input. Times map to frame indices through time2frame. cut keeps one range and cutelse
 * removes one. An input file must be set before cutting, and the output is opened for appending.
 */
package com.dorvoro.tool.gifs;

import com.dorvoro.tool.GifImageDecoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class GifCuter{
	String infile;
	String outfile;
	GifImageDecoder gid;
	public GifCuter(){
		  gid=new GifImageDecoder();
	}
	public GifCuter(String infile) throws IOException{
		  gid=new GifImageDecoder();
		  setintputfile(infile);
	}
	
	/**
	 * The file is decoded first, so a read failure leaves infile unchanged.
	 */
	public void setintputfile(String infile) throws IOException {
		 gid.read(infile);
		 this.infile=infile;
	}
	public void setoutputfile(String outfile) {
		this.outfile=outfile;
	}
	
	public void cut(int time_start,int time_end) throws IOException {
		FileInputStream in=new FileInputStream(infile);
		FileOutputStream fos=null;
		try {
			fos=new FileOutputStream(outfile,true);
			FileChannel fin = in.getChannel();
			FileChannel fout = fos.getChannel();
			int startframe=time2frame(time_start);
			int endframe=time2frame(time_end);
			long start= 0;
	        long end=gid.getoffset(endframe);
	        fin.transferTo(0,gid.getheadersize(), fout);
	        // Frame 0 starts right after the header. Later frames start at the offset recorded for
	        // the preceding frame.
	        if(startframe!=0)start=gid.getoffset(startframe-1);
	        else start=gid.getheadersize();
	        fin.transferTo(start,end-start, fout);
	        // GIF trailer
	        fos.write((byte)0x3b);
	        fos.flush();
		} finally {
			in.close();
			if(fos!=null)fos.close();
		}
	}
	
	public void cutelse(int start,int end) throws IOException{
		FileInputStream in=new FileInputStream(infile);
		FileOutputStream fos=null;
		try {
			fos=new FileOutputStream(outfile,true);
			FileChannel fin = in.getChannel();
			FileChannel fout = fos.getChannel();
			int startframe=time2frame(start);
			int endframe=time2frame(end);
			// Copies everything before startframe, then resumes at frame endframe-1 to the file
			// end, skipping the frames between.
			long offset= gid.getoffset(startframe);
	        fin.transferTo(0,offset, fout);
	        offset=gid.getoffset(endframe-1);
	        fin.transferTo(offset,in.available()-offset, fout);
	        fos.flush();
		} finally {
			in.close();
			if(fos!=null)fos.close();
		}
	}
	// Frame preceding the first one that ends after the given time, or the frame count if none does.
	public int time2frame(int time){
		int n=gid.getFrameCount();
		int frames=n;
		// Frame 0's end time is never tested. If frame 3 is the first to end after time, the
		// result is 2.
		for(int i=1;i<n;i++){
			if(gid.getTime_end(i)>time){
				frames=i-1;
				break;
			}
		}
		
		return frames;
	}
}
