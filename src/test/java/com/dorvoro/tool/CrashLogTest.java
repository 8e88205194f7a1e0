/*
 * Checks that starting MainActivity installs a default uncaught-exception handler that appends the
 * crash's stack trace to MainActivity.dir/dorvoro/error.log and then hands the throwable to the
 * handler that was installed before it.
 */
package com.dorvoro.tool;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J1 crash log: the handler set up by the start writes <dir>/dorvoro/error.log and passes the crash on. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest
{
	@Test
	public void crashWritesLogAndPassesOn() throws Exception
	{
		// A one-element array lets the lambda record the forwarded throwable, since a lambda can
		// only capture effectively final locals.
		final Throwable[] passed = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Set before the activity starts so that MainActivity's handler sees this one as the
		// previous handler to pass the crash to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
		try
		{
			Robolectric.buildActivity(MainActivity.class).setup();
			Thread t = new Thread(() -> { throw new IllegalStateException("坏了"); });
			t.start();
			// The uncaught handler runs on thread t before it ends, so join guarantees the log is
			// written before it is read.
			t.join();
			File log = new File(MainActivity.dir + "/dorvoro/error.log");
			String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(text.contains("IllegalStateException: 坏了"));
			// The thrown exception's stack frames include this class's lambda, so its name must
			// appear in the logged trace.
			assertTrue(text.contains("CrashLogTest"));
			assertEquals("坏了", passed[0].getMessage());
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
