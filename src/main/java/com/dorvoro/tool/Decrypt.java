/*
 * Unscrambles key-XORed image streams into Bitmaps and turns two symbol-based string formats into
 * characters. jem checks a key-length header, using fliparray to reverse bytes, then XORs the rest
 * of the stream with the repeating key; strjm calls jiemi once per three-symbol group.
 */
package com.dorvoro.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Decrypt {
    /**
     * Gives null on a header mismatch or on IOException.
     */
    public static Bitmap jem(InputStream inputStream, String key) {
        try {
            byte[] output;
            byte[] temp;
            byte[] keybyte = key.getBytes();
            int flen = keybyte.length;
            output = new byte[flen];
            temp = new byte[flen];
            inputStream.read(temp);//获取key标识
            for (int i = 0; i < flen; i++) {
                output[i] = (byte) (keybyte[i] ^ temp[i]);
            }
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            // output is key XOR header, so this passes only when the header equals key XOR
            // reversed key: for key "ab" (0x61, 0x62) that is 0x03, 0x03.
            if (new String(keybyte).equals(new String(fliparray(output)))) {//有效性判断

                byte[] instr = new byte[204800];
                int len = -1;
                // p keeps counting across chunks, so payload byte n always meets key[n % flen]
                // whatever sizes read returns.
                int p = 0;//密钥索引
                while ((len = inputStream.read(instr)) != -1) {

                    for (int i = 0; i < len; i++) {
                        instr[i] = (byte) (instr[i] ^ keybyte[(p++) % flen]);
                    }
                    byteOut.write(instr, 0, len);
                }
                return BitmapFactory.decodeByteArray(byteOut.toByteArray(), 0, byteOut.size());
            }
        } catch (IOException e) {
            return null;
        }

        return null;
    }
    /**
     * Reverses in place by XOR swap and returns the same array; i stays below flen/2, so the two
     * swapped slots never coincide.
     */
    public static byte[] fliparray(byte[] output)
    {
        int flen=output.length;
        for(int i=0;i<flen/2;i++) {
            output[i]=(byte) (output[i]^output[flen - i - 1]);
            output[flen - i - 1]=(byte) (output[flen - i - 1]^output[i]);
            output[i]=(byte) (output[i]^output[flen - i - 1]);
        }
        return output;
    }
    public static String strjm(String s) {
        String status="";
        char[] schar=s.toCharArray();
        // "/65/66" gives "A,B": each number between slashes becomes the char with that code,
        // joined by commas.
        if(schar[0]=='/')
        {
            String temp="";
            for(int i=1;i<schar.length;i++)
            {
                temp=temp+schar[i];
            }
            status="";
            String array[]=temp.split("/");
            for (int i = 0; i < array.length; i++) {
                int c = Integer.parseInt(array[i]);
                if(i!=array.length-1) {status = status + (char) c + ",";}
                else {status = status + (char) c;}
            }
        }
        else {
            // Each ▽-separated segment is read in three-symbol groups; their jiemi values are
            // joined as decimal text, parsed as one int and made one char, and symbols past the
            // last full group are dropped.
            String slist[] = s.split("▽");
            String group[] = new String[1000];
            for (int j = 0; j < slist.length; j++) {
                String temp = "";
                for (int i = 0; i < 1000; i++) {
                    group[i] = null;
                }
                char[] chararray = slist[j].toCharArray();
                for (int i = 0; i < chararray.length / 3; i++) {
                    for (int k = 0; k < 3; k++) {
                        if (group[i] == null) {
                            group[i] = "" + chararray[3 * i + k];
                        } else {
                            group[i] = group[i] + chararray[3 * i + k];
                        }
                    }
                    temp = temp + jiemi(group[i]);
                }
                char c = (char) Integer.parseInt(temp);
                status = status + c;
            }
        }
        return status;
    }

    /**
     * △ first adds 6, △ or ◇ second adds 2 or 4, ◇ third adds 1, anything else adds 0; "△◇◇" gives
     * "11".
     */
    public static String jiemi(String chstring) {
        int dt = 0;
        char[] chararray = chstring.toCharArray();
        if (chararray[0] == '○') {
            dt = dt+0;
        } else if (chararray[0] == '△') {
            dt = dt+6;
        }
        if (chararray[1] == '○') {
            dt = dt+0;
        } else if (chararray[1] == '△') {
            dt = dt+2;
        } else if (chararray[1] == '◇') {
            dt = dt+4;
        }
        if (chararray[2] == '△') {
            dt = dt+0;
        } else if (chararray[2] == '◇') {
            dt = dt+1;
        }

        return ""+dt;
    }
}
