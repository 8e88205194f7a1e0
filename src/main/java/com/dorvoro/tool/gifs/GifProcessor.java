/*
 * Edits an animated GIF by splicing byte ranges of the input file into the output file, using
 * frame and control-block offsets that the decoder gid works out when the input is set. The input
 * must be set (constructor or setintputfile) and setoutputfile called before cut, cutelse,
 * changeSpeed or flip. Each of those opens the output in append mode, so bytes already in that
 * file stay in front. Times become frame indexes through time2frame. cut and flip end by writing
 * the GIF trailer byte 0x3b, while cutelse and changeSpeed copy the input's own tail instead.
 */
package com.dorvoro.tool.gifs;

import com.dorvoro.tool.GifImageDecoder;
import com.mgifhcq.tool.AnimatedGifEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class GifProcessor {
	public GifProcessor(String infile){
		setintputfile(infile);
	}
	public GifProcessor(){

	}

	String infile;
	String outfile;
	GifImageDecoder gid = new GifImageDecoder();
	/**
	 * Decodes the file into gid before storing the path; a read IOException is ignored and the
	 * path is still stored.
	 */
	public void setintputfile(String infile){
		try {
			gid.read(infile);
		} catch (IOException e) {}
		this.infile = infile;
	}
	public void setoutputfile(String outfile){
		this.outfile = outfile;
	}
	
	//截取gif部分
	public void cut(int t_begin,int t_end,boolean first) throws IOException{
				FileInputStream in = new FileInputStream(infile);
				FileOutputStream out = new FileOutputStream(outfile,true);

				FileChannel fcin = in.getChannel();
				FileChannel fcout = out.getChannel();

				int beginf = time2frame(t_begin);
				int endf = time2frame(t_end);
				// end is the offset gid reports for the last kept frame; raw bytes are copied up
				// to it.
				long begin = 0,end = gid.getoffset(endf);
				//先写合成gif获取图像头部
				fcin.transferTo(begin,gid.getheadersize(),fcout);

				//合成一帧首帧图片写入gif
				if(first){
					// The static transparent setting is switched to -1 only for this encoder and
					// restored right after. The first kept frame is written as a freshly encoded
					// image of gid.getFrame(beginf), and beginf then steps past it so the raw copy
					// skips that frame.
					int skin = AnimatedGifEncoder.transparent;
					AnimatedGifEncoder.transparent = -1;
					AnimatedGifEncoder e = new AnimatedGifEncoder();
					e.start_raw(out);
					int delay = gid.getDelay(beginf);
					e.setDelay(delay);
					e.addFrame(gid.getFrame(beginf++));
					AnimatedGifEncoder.transparent = skin;
				}
				//需要获取中间分图像部分的偏移点来定位读取位置
				begin = beginf!=0?gid.getoffset(beginf-1):gid.getheadersize();
				fcin.transferTo(begin,end-begin,fcout);
				//文件末端
				out.write(0x3b);
				in.close();
				fcin.close();
				out.flush();
				out.close();
				fcout.close();
	}
	 public void cutelse(int t_begin,int t_end,boolean first) throws IOException{
			FileInputStream in = new FileInputStream(infile);
			FileOutputStream out = new FileOutputStream(outfile,true);

			FileChannel fcin = in.getChannel();
			FileChannel fcout = out.getChannel();

			int beginf = time2frame(t_begin);
			int endf = time2frame(t_end);
			// Everything from the file start up to the end of the frame before the range is copied
			// (or up to the first control block when the range starts at frame 0), so frames
			// beginf to endf are left out.
			long begin = 0,end = beginf!=0?gid.getoffset(beginf-1):gid.getoffset_control(0);
			
			fcin.transferTo(begin,end,fcout);

			// endf now names the first frame after the removed range; as in cut, it is re-encoded
			// only if it exists.
			endf++;
			//合成一帧首帧图片写入gif
			if(first&&endf<gid.getFrameCount()){
				int skin = AnimatedGifEncoder.transparent;
				AnimatedGifEncoder.transparent = -1;
				AnimatedGifEncoder e = new AnimatedGifEncoder();
				e.start_raw(out);
				int delay = gid.getDelay(endf);
				e.setDelay(delay);
				e.addFrame(gid.getFrame(endf++));
				AnimatedGifEncoder.transparent = skin;
			}
			//需要获取中间分图像部分的偏移点来定位读取位置
			begin = gid.getoffset(endf-1);
			fcin.transferTo(begin,in.available()-begin,fcout);
			in.close();
			fcin.close();
			out.flush();
			out.close();
			fcout.close();
	}
	public void changeSpeed(int begin,int end,float speed) throws IOException{
		FileInputStream in = new FileInputStream(infile);
		FileOutputStream out = new FileOutputStream(outfile,true);

		FileChannel fcin = in.getChannel();
		FileChannel fcout = out.getChannel();

		int beginf = time2frame(begin);
		// Clamped to the last frame, so endf+1 is at most the frame count.
		int endf = Math.min(gid.getFrameCount()-1,time2frame(end));
		
		// Four bytes past a control block offset is where its two-byte delay field begins, as the
		// comment below says.
		long begin1 = gid.getoffset_control(beginf)+4;
		long end1 = gid.getoffset_control(endf+1)+4;
		
		//先写入0点到首帧control拓展块中delay字段之前
		fcin.transferTo(0,begin1,fcout);
		
		for(int t=beginf;t<=endf;t++){
			// The new delay is the old one divided by speed and by 10, written little-endian; e.g.
			// 100 at speed 2 gives 5.
			writeShort(out,(int)(gid.getDelay(t)/speed/10));
			long begin2 = begin1 + 2;//跳过原delay字段
			//下一个拓展块位置作为本帧图像数据的终结位置(若为-1则为最后一帧，为文件尾)
			long nco = gid.getoffset_control(t+1);
			//读入图像块并写入输出流中
			fcin.transferTo(begin2,nco==-1?in.available()-begin2:nco+4-begin2,fcout);
			// The next pass starts at the next frame's delay field, which it overwrites.
			begin1 = nco+4;
		}
		//复制变速范围之后的剩余部分
		if(endf+1<gid.getFrameCount())fcin.transferTo(end1,in.available()-end1,fcout);
		in.close();
		fcin.close();
		out.flush();
		out.close();
		fcout.close();
	}

	public void flip() throws IOException{

		FileInputStream in = new FileInputStream(infile);
		FileOutputStream out = new FileOutputStream(outfile,true);

		FileChannel fcin = in.getChannel();
		FileChannel fcout = out.getChannel();

		int index = gid.getFrameCount()-1;

		long begin = gid.getoffset_control(0);	
		//写入头部
		fcin.transferTo(0,begin,fcout);

		for(;index>=0;index--){
			// A frame spans from the offset of the frame before it to its own offset; frame 0
			// starts at the first control block, so the header is not copied twice.
			long start = index==0?begin:	gid.getoffset(index-1);
			fcin.transferTo(start,gid.getoffset(index)-start,fcout);
		}
		out.write(0x3b);
		in.close();
		fcin.close();
		out.flush();
		out.close();
		fcout.close();
	}
	
	/**
	 * The frame on show at the given time: the first frame whose end time is past it. At or past
	 * the end it is the last frame.
	 */
	public int time2frame(int time){
		int time_begin = time;
		int n = gid.getFrameCount();
		// Returned when no frame ends past the time; with no frames this is -1.
		int f = n-1;
		for (int t =0;t<n; t++) {
			if(gid.getTime_end(t)>time_begin){
					f = t;
				break;
			}
		}
		return f;
	}
	/**
	 * Writes value as a 16-bit little-endian number, low byte first; 300 becomes 0x2C then 0x01,
	 * and bits above 16 are dropped.
	 */
	protected void writeShort(OutputStream os,int value) throws IOException {
	  os.write(value & 0xff);
	  os.write((value >> 8) & 0xff);
	}
}
