/*
 * Formats a number as fixed-width upper-case hex and reads a whole stream into a byte array.
 */
package com.dorvoro.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
  public static String toHex(int n, int w) {
    String s = Integer.toHexString(n).toUpperCase();
    // Pads with leading zeros or keeps only the last w digits. For example, toHex(255,4) gives
    // "00FF" and toHex(0x12345,2) gives "45".
    if (s.length() < w)
      for (; s.length() < w; s = "0" + s);
    else if (s.length() > w)
      s = s.substring(s.length() - w);
    return s;
  }

  
  public static byte[] streamToBytes(InputStream is) throws IOException {
	byte[] buffer = new byte[1024];
	int len;
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	try {
	  while ((len = is.read(buffer)) != -1) {
	    os.write(buffer, 0, len);
	  }
	} finally {
	  // The stream is closed whether or not the read loop throws. A failure while closing is only
	  // printed, so the bytes read are still returned.
	  try {
	    is.close();
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
	}
	return os.toByteArray();
  }
}
