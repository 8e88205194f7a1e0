/*
 * Scans a GIF file block by block with a RandomAccessFile to record, for each frame, where its
 * control data starts, where its image data ends and its cumulative end time, while a GifDrawable
 * opened on the same path supplies bitmaps and dimensions. read must run first: it resets and
 * fills the vectors that the offset and timing getters index by frame. Each nested block class
 * starts at the offset of a block's introducer byte and computes that block's total byte length,
 * which read adds to mOffset before seeking on. extractImage runs once per image descriptor,
 * appending the running delay total and posting a progress message to the handler if one is set.
 */
package com.dorvoro.tool;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import pl.droidsonroids.gif.GifDrawable;

public class GifImageDecoder {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	/**
	 * Block bytes from the GIF format: 0x21 introduces an extension, 0x2c an image descriptor and
	 * 0x3b ends the stream; the extension labels choose which size walker read uses.
	 */
	private static final byte EXT_CODE = 0x21;
	private static final byte IMG_CODE = 0x2c;
	private static final byte GC_EXT = (byte) 0xf9;
	private static final byte APP_EXT = (byte) 0xff;
	private static final byte CMT_EXT = (byte) 0xfe;
	private static final byte TXT_EXT = 0x1;
	private static final byte TRR_CODE = 0x3b;
	/**
	 * Created in read, so getFrame, getFrameAtTime, getWidth and getHeight depend on read having
	 * been called.
	 */
	public GifDrawable gd;
	private GifHeader mGifHeader;
	private ImageBlock mImageBlock;
	private GraphicControlExtension mGcExt;
	protected int mWidth;
	protected int mHeight;
	protected int mStatus;
	protected int mFrameCount;
	/**
	 * Entry n is the sum in milliseconds of every graphic control delay seen up to and including
	 * frame n.
	 */
	protected Vector<Integer> endtimes;
	/**
	 * Entry n is the file offset just past frame n's image data.
	 */
	protected Vector<Long> offsets;
	/**
	 * Entry n is where frame n's control data begins: its graphic control extension, or its image
	 * descriptor when no such extension came before it.
	 */
	protected Vector<Long> offsets_control;
	protected int delay;
	public int getFrameCount() {
		return mFrameCount;
	}

	public Bitmap getFrame(int n) {
		Bitmap im=null;
		if (mFrameCount <= 0)
			return im;

		// Wraps past the end: with 4 frames, n = 6 asks the drawable for frame 2.
		n = n % mFrameCount;
		im = gd.seekToFrameAndGet(n);
		return im;

	}

	public Bitmap getFrameAtTime(int time) {
		Bitmap im=null;
		if (mFrameCount <= 0)
			return im;
		
		
		im = gd.seekToPositionAndGet(time);
		 
		return im;
	}
	
	//获取第n帧图像块结束的偏移值
	public long getoffset(int n) {
		if (n < 0)
			return 0;
		// Indices past the end clamp to the last frame: with 3 frames, n = 7 returns
		// offsets.get(2).
		return offsets.get(n >= offsets.size() ? offsets.size() - 1 : n);
	}

	
	//获取第n帧控制区开始的偏移值
	public long getoffset_control(int n) {
		// Out-of-range indices return -1 when too large and 0 when negative instead of reading the
		// vector.
		if (n >= getFrameCount()) {
			return -1;
		}
		if (n >= 0) {
			return offsets_control.get(n);
		}
		return 0;

	}

	//获取第n帧开始的时间
	public int getTime_start(int n) {
		if (n == 0)
			return 0;
		// A frame starts when the previous one ends: with endtimes [100, 250], frame 1 starts at
		// 100.
		return endtimes.get(n - 1);
	}

	//获取第n帧结束的时间
	public int getTime_end(int n) {

		return endtimes.get(n);
	}

	public int getDuration() {
		// Needs at least one recorded frame, since an empty vector makes this get(-1).
		return getTime_end(endtimes.size() - 1);
	}

	public int getDelay(int n) {
		if (n == 0) {
			// Frame 0 starts at time 0, so its delay is its end time; with endtimes [100, 250],
			// getDelay(1) is 150.
			return endtimes.get(n);
		} else
			return endtimes.get(n) - endtimes.get(n - 1);
	}

	public int getheadersize() {
		return mGifHeader.size;
	}

	public int getWidth() {
		return gd.getIntrinsicWidth();
	}

	public int getHeight() {
		return gd.getIntrinsicHeight();
	}

	

	private long mOffset = 0;

	/**
	 * Returns STATUS_OK after reaching the trailer byte, STATUS_FORMAT_ERROR if the first three
	 * bytes are not "GIF", and throws IOException on an unknown block or extension label.
	 */
	public int read(String inputfile) throws IOException {
		// Must be assigned before GifHeader is built, because that constructor reopens the file
		// through this field.
		this.inputfile=inputfile;
		gd = new GifDrawable(inputfile);
		RandomAccessFile randomAccessFile = new RandomAccessFile(inputfile, "r");
		try {
		mStatus = STATUS_OK;
		mFrameCount = 0;
		mOffset = 0;
		delay = 0;
		endtimes = new Vector<Integer>();
		offsets = new Vector<Long>();
		offsets_control = new Vector<Long>();
		if (randomAccessFile != null) {

			mGifHeader = new GifHeader(randomAccessFile,mOffset);
			mOffset += mGifHeader.size;
			randomAccessFile.seek(mOffset);
				mWidth = mGifHeader.getWidth();
				mHeight = mGifHeader.getHeight();
				
				// Returning here still runs the finally block, so the file is closed.
				if (mGifHeader.getSignature().equals("GIF")) {

				while (true) {
					// Each pass starts at a block boundary with mOffset on the introducer; block
					// constructors seek from mOffset, so the bytes read here are counted within
					// each block's size.
					byte tmp = randomAccessFile.readByte();
					//文件结尾
					if (tmp == TRR_CODE) {
						break;
					}
					switch (tmp) {
					case IMG_CODE:
						// A frame with no control block of its own starts at its image descriptor.
						if (offsets_control.size() == mFrameCount)
							offsets_control.add(new Long(mOffset));
						mImageBlock = new ImageBlock(randomAccessFile, mOffset);
						mOffset += mImageBlock.size;
						randomAccessFile.seek(mOffset);
						// Incremented before extractImage so the progress text shows a 1-based
						// frame number and endtimes stays indexed by frame.
						mFrameCount++;
						
						extractImage();
						// Recorded after mOffset has advanced, so this is the end of the image
						// data.
						offsets.add(new Long(mOffset));
						break;
					case EXT_CODE:
						byte tmp1 = randomAccessFile.readByte();
						switch (tmp1) {
						case GC_EXT:
							mGcExt = new GraphicControlExtension(randomAccessFile, mOffset);
							offsets_control.add(new Long(mOffset));
							mOffset += mGcExt.size;
							randomAccessFile.seek(mOffset);
							// GIF delays are in hundredths of a second; a stored 5 adds 50 ms.
							delay += mGcExt.getDelayTime() * 10;
							break;
						case TXT_EXT:
							PlainTextExtension mPte = new PlainTextExtension(randomAccessFile, mOffset);
							mOffset += mPte.size;
							randomAccessFile.seek(mOffset);
							break;
						case APP_EXT:
							ApplicationExtension mAe = new ApplicationExtension(randomAccessFile, mOffset);
							mOffset += mAe.size;
							randomAccessFile.seek(mOffset);
							break;
						case CMT_EXT:
							CommentExtension mCe = new CommentExtension(randomAccessFile, mOffset);
							mOffset += mCe.size;
							randomAccessFile.seek(mOffset);
							break;
						default:
							throw new IOException();
						}
						break;
					default:
						// An unrecognised byte stops the scan; the exception leaves read after the
						// file is closed.
						throw new IOException();
					}
				}
				}else{
					return STATUS_FORMAT_ERROR;
				}
		}else{
			mStatus=STATUS_OPEN_ERROR;
		}
		} finally {
			randomAccessFile.close();
		}

		return mStatus;

	}

	/**
	 * Adds the current running delay as this frame's end time and, if a handler is set, sends
	 * message 0 with a progress string; exceptions are printed and swallowed.
	 */
	@SuppressLint("NewApi")
	private void extractImage() {

		ByteArrayOutputStream bao = new ByteArrayOutputStream(); 
		try{
		if(handler!=null){handler.obtainMessage(0,"图片信息获取中:"+ mFrameCount).sendToTarget();}
		//记录到该帧为止的累计时间
		endtimes.add(delay);
		}catch(Exception e ){e.printStackTrace();}
		finally{try {
			bao.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}}
		
	}

	String inputfile;

	
	private final static String TAG = GifImageDecoder.class.getSimpleName();

	 Handler handler;
	 public void sethandler(Handler handler){
		this.handler=handler; 
	 }
	 
	 /**
	  * Returns 0 when nothing is read, since the fresh array's byte stays unchanged on end of
	  * stream or on a caught IOException.
	  */
	 public byte readbyte(InputStream inputStream){
			byte[] bytes=new byte[1];
			try {
				inputStream.read(bytes);
			} catch (IOException e) {

			}
			return bytes[0];
		}
	 
	 
	 private static class GifFrame {
	         public GifFrame(Bitmap im, int del) {
	            image = im;
	            delay = del;
	         }
	         public Bitmap image;
	         public int delay;
	      }
	 
	 private class GifHeader {
	        public int size;
	        public byte[] bytes;
	        public GifHeader(RandomAccessFile inputStream,long offset)
	                throws IOException {
	            // Reads the packed field at absolute position 10, inside the 13-byte header and
	            // logical screen descriptor.
	            inputStream.seek(10);
	            byte[] packeds=new byte[1];
	            inputStream.read(packeds);
	            boolean hasGCT = (packeds[0] & 0x80) != 0;
	            int GCTSize = (packeds[0] & 0x7);
	                size = 13;
	                if (hasGCT) {
	                    // The global table has 2^(n+1) three-byte entries: n = 7 adds 768 bytes,
	                    // so size is 781.
	                    size += (int) (3 * Math.pow(2, GCTSize + 1));
	                }
	            bytes = new byte[size];
	            
	            InputStream in = new FileInputStream(inputfile); 
	            try {
	             in.skip(offset);
	            	in.read(bytes);
	            } finally {
	            	in.close();
	            }
	            }
	        
	        public String getSignature() {
	            return new String(bytes, 0, 3);
	        }
	        public int getWidth() {
	            // Little-endian: bytes 0x40, 0x01 give 64 + 256 = 320.
	            return (bytes[6] & 0xff) + ((bytes[7] & 0xff) << 8);
	        }
	        public int getHeight() {
	            return (bytes[8] & 0xff) + ((bytes[9] & 0xff) << 8);
	        }
	    }
	 
	 private class ImageBlock {
	        public byte[] bytes;
	        public int size;
	        public ImageBlock(RandomAccessFile inputStream,long offset)
	                throws IOException {
	               inputStream.seek(offset + 9);
	            byte packed = inputStream.readByte();
	            boolean hasLCT = (packed & 0x80) != 0;
	            int LCTSize = (packed & 0x7);
	            
	                // Ten bytes cover the separator and image descriptor; a local color table adds
	                // 3 * 2^(n+1) bytes, as in the header.
	                size = 10;
	                if (hasLCT) {
	                    size += (int) (3 * Math.pow(2, LCTSize + 1));
	                }
	            size++;//LZW
	            //读条子块
	    		inputStream.seek(offset + size);
	    		int b =  (inputStream.readByte() & 0xFF);//要转成无符号字节!!!!
	    		// Each sub-block is a length byte then that many data bytes, ended by a zero
	    		// length; with no local table and one 5-byte sub-block, size goes 11, 12, 17, 18.
	    		size++;
	    		while(b != 0){
	    			size+=b;
	    			inputStream.seek(offset + size);
	    			b =  (inputStream.readByte() & 0xFF);
	    			size++;
	    		}

	        }
	        public int getImageWidth() {
	            return (bytes[5] & 0xff) + ((bytes[6] & 0xff) << 8);
	        }
	        public int getImageHeight() {
	            return (bytes[7] & 0xff) + ((bytes[8] & 0xff) << 8);
	        }
	    }
	 
	 private class GraphicControlExtension {
	        /**
	         * Eight bytes: introducer, label, block size, packed field, two delay bytes,
	         * transparent index and terminator.
	         */
	        public int size = 8;
	        public byte[] bytes = new byte[size];
	        public GraphicControlExtension(RandomAccessFile inputStream,long offset)
	                throws IOException {
	    		inputStream.seek(offset);
	    		inputStream.read(bytes);
	        }
	        public int getReserved() {
	            // The packed byte at index 3 holds reserved bits 7–5, disposal 4–2, user input 1
	            // and transparency 0.
	            return (bytes[3] & 0xe0) >> 5;
	        }
	        public int getDisposalMothod() {
	            return (bytes[3] & 0x1c) >> 2;
	        }
	        public int getUserInputFlag() {
	            return (bytes[3] & 0x2) >> 1;
	        }
	        public int getTransparentColorFlag() {
	            return (bytes[3] & 0x1);
	        }
	        public int getDelayTime() {
	            return (bytes[4] & 0xff) + ((bytes[5] & 0xff) << 8);
	        }
	        public int getTransparentColorIndex() {
	            return (bytes[6]);
	        }
	        
	        public void setTransparentColorFlagTrue() {
	            // Rebuilds the packed byte with the other fields kept and bit 0 set, passing it
	            // through Utils.toHex and parsing it back.
	            int newValue = getReserved() << 5
	                    | getDisposalMothod() << 2
	                    | getUserInputFlag() << 1
	                    | 1;
	            String hex=Utils.toHex(newValue, 2);
	            bytes[3] = (byte) Integer.parseInt(hex, 16);
	        }
	    }
	 
	 private class ApplicationExtension {
	        public byte[] bytes;
	        public int size = 14;//保留字到父块大小   1+1+1+11
	        public ApplicationExtension(RandomAccessFile inputStream,long offset)
	                throws IOException {
	    		inputStream.seek(offset + size );
	    		int b =  (inputStream.readByte() & 0xFF);//要转成无符号字节!!!!
	    		size++;
	    		while(b != 0){
	    			size+=b;
	    			inputStream.seek(offset + size);
	    			b =  (inputStream.readByte() & 0xFF);
	    			size++;
	    		}
	        }
	    }
	 
	 private class CommentExtension {
	        public byte[] bytes;
	        /**
	         * Only the introducer and label precede the sub-blocks.
	         */
	        public int size = 2;
	        public CommentExtension(RandomAccessFile inputStream,long offset)
	                throws IOException {
	    		inputStream.seek(offset + size );
	    		int b =  (inputStream.readByte() & 0xFF);//要转成无符号字节!!!!
	    		size++;
	    		while(b != 0){
	    			size+=b;
	    			inputStream.seek(offset + size);
	    			b =  (inputStream.readByte() & 0xFF);
	    			size++;
	    		}
	        }
	    }
	 
	 private class PlainTextExtension {
	        public byte[] bytes;
	        /**
	         * Introducer, label, the block-size byte and its 12 bytes of text-grid fields precede
	         * the sub-blocks.
	         */
	        public int size = 3 + 12;
	        public PlainTextExtension(RandomAccessFile inputStream,long offset) throws IOException {
	        	inputStream.seek(offset + size );
	    		int b =  (inputStream.readByte() & 0xFF);//要转成无符号字节!!!!
	    		size++;
	    		while(b != 0){
	    			size+=b;
	    			inputStream.seek(offset + size);
	    			b =  (inputStream.readByte() & 0xFF);
	    			size++;
	    		}
	        }
	    }
	 
}
