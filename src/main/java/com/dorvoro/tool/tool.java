package com.dorvoro.tool;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the screens: pickers, bitmaps, saving, sizes and a little geometry.
 */
public class tool
{
	//1 系统选择器，2 内置选择器（Setting 修改）
	public static int SELECTOR_TYPE = 1;

	public static void choosebitmap(String[] types, Activity a)
	{
		choosebitmap(types, a, 1);
	}

	/**
	 * SELECTOR_TYPE 1 opens the system picker, whose result is a Uri in getData(). 2 opens
	 * FilePicker, whose result is the "path" String[] extra. types are file extensions.
	 */
	public static void choosebitmap(String[] types, Activity a, int requestCode)
	{
		Intent it;
		if (SELECTOR_TYPE == 2)
		{
			it = new Intent(a, FilePicker.class);
			it.putExtra("types", types);
		}
		else
		{
			String[] mimes = new String[types.length];
			for (int i = 0; i < types.length; i++)
				mimes[i] = "image/" + types[i];
			it = new Intent(Intent.ACTION_GET_CONTENT);
			it.setType("image/*");
			it.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
			it.addCategory(Intent.CATEGORY_OPENABLE);
		}
		a.startActivityForResult(it, requestCode);
	}

	//任意文件，总是用系统选择器
	public static void choosefile(Activity a)
	{
		Intent it = new Intent(Intent.ACTION_GET_CONTENT);
		it.setType("*/*");
		it.addCategory(Intent.CATEGORY_OPENABLE);
		a.startActivityForResult(it, 1);
	}

	/**
	 * file: (or no scheme) gives the Uri's path; content: gives the _data column the provider
	 * reports, or null when it has none.
	 */
	public static String uri2file(Context ctx, Uri uri)
	{
		String scheme = uri.getScheme();
		if (scheme == null || "file".equals(scheme))
			return uri.getPath();
		String path = null;
		if ("content".equals(scheme))
		{
			Cursor c = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (c != null)
			{
				int col = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (col >= 0 && c.moveToFirst())
					path = c.getString(col);
				c.close();
			}
		}
		return path;
	}

	//从assets读取图片，失败返回null
	public static Bitmap loadbitmap(Context ctx, String name)
	{
		try
		{
			InputStream is = ctx.getAssets().open(name);
			Bitmap b = BitmapFactory.decodeStream(is);
			is.close();
			return b;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	//缩放为w*h的新可变图片
	public static Bitmap ScaleTo(Bitmap b, int w, int h)
	{
		Bitmap r = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(r).drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return r;
	}

	/**
	 * Turned clockwise by degrees; the result is as large as the turned bounds, so 90 and 270
	 * swap width and height.
	 */
	public static Bitmap rotateToFit(Bitmap b, int degrees)
	{
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	//列表缩略图：长边最多200像素
	public static Bitmap compress(Bitmap b)
	{
		int max = Math.max(b.getWidth(), b.getHeight());
		if (max <= 200)
			return b;
		return Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() * 200 / max), Math.max(1, b.getHeight() * 200 / max), true);
	}

	//不大于n的最近偶数
	public static int toEvenNumber(int n)
	{
		return n % 2 == 0 ? n : n - 1;
	}

	//保存为 dir/dorvoro/name+i.png，i 取第一个未用的编号
	public static void saveMyBitmap(Bitmap b, String name)
	{
		int i = 0;
		File f;
		while ((f = new File(MainActivity.dir + "/dorvoro/" + name + i + ".png")).exists())
			i++;
		saveMyBitmap_file(b, f.toString());
	}

	//保存为 dir/dorvoro/name.png，已有则覆盖
	public static void saveMyBitmap_cover(Bitmap b, String name)
	{
		saveMyBitmap_file(b, MainActivity.dir + "/dorvoro/" + name + ".png");
	}

	//以PNG保存到path
	// Returns whether the PNG was written.
	public static boolean saveMyBitmap_file(Bitmap b, String path)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(path);
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	//清空文件内容
	public static void cleanfile(File f)
	{
		try
		{
			new FileOutputStream(f).close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static int dip2px(Context ctx, float dp)
	{
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context ctx, float sp)
	{
		return (int) (sp * ctx.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	//两点距离
	public static double cd(double x1, double y1, double x2, double y2)
	{
		return Math.hypot(x1 - x2, y1 - y2);
	}

	//从(x2,y2)指向(x1,y1)的方向的余弦
	public static double cos(double x1, double y1, double x2, double y2)
	{
		return Math.cos(Math.atan2(y1 - y2, x1 - x2));
	}

	//从(x2,y2)指向(x1,y1)的方向的正弦
	public static double sin(double x1, double y1, double x2, double y2)
	{
		return Math.sin(Math.atan2(y1 - y2, x1 - x2));
	}

	/**
	 * The canvas is scaled by rate about centre, so a touch at v lands on the content point
	 * centre + (v - centre) / rate.
	 */
	public static float scalexy(float v, float centre, float rate)
	{
		return centre + (v - centre) / rate;
	}

	//整数（Integer.parseInt 能读的文本）
	public static boolean isintstr(String s)
	{
		try
		{
			Integer.parseInt(s);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	//十进制小数或整数，如 12、-0.5、.5
	public static boolean isfloatstr(String s)
	{
		return s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	/**
	 * Opens the system preview of the live wallpaper service pkg/cls; where that screen is
	 * missing (before API 16), the live-wallpaper chooser.
	 */
	public static void startLiveWallpaperPrevivew(Context ctx, String pkg, String cls)
	{
		Intent it = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		it.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(pkg, cls));
		try
		{
			ctx.startActivity(it);
		}
		catch (ActivityNotFoundException e)
		{
			ctx.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
		}
	}
}
