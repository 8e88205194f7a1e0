/*
 * Installs itself once as the process-wide handler for uncaught exceptions. For any uncaught
 * throwable it writes the stack trace to error.log under MainActivity.dir, then hands the
 * throwable on to the handler that was installed before it.
 */
package com.dorvoro.tool.error;

import android.content.Context;

import com.dorvoro.tool.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

public class ExceptionHandler implements UncaughtExceptionHandler {

	private static ExceptionHandler exceptionHandler;
	private Context ctx;
	private boolean inited=false;
	
	public static ExceptionHandler getInstance(){
		if(exceptionHandler==null){
			exceptionHandler=new ExceptionHandler();
		}
		return exceptionHandler;
	}
	
	private UncaughtExceptionHandler defaultHandler;	
	/**
	 * Must run before a crash can be logged. Later calls are ignored, so the first context and the
	 * prior default handler are the ones kept.
	 */
	public void init(Context ctx){
		if(!inited){
			this.ctx=ctx;	
			defaultHandler=Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
			inited=true;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String errorlog=MainActivity.dir+"/dorvoro/error.log";
		File errorFile = new File(errorlog);
		FileOutputStream outstream;
		try {
			// The file is overwritten, so it holds only the latest crash. If opening fails, the
			// error is printed and the prior handler still runs.
			outstream = new FileOutputStream(errorFile);
			outstream.write(sw.toString().getBytes());
			outstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		defaultHandler.uncaughtException(thread, ex);
	}

}
