package com.dorvoro.tool;

import adrt.ADRTLogCatReader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dorvoro.tool.error.ExceptionHandler;
import com.dorvoro.tool.tools.AVDividerActivity;
import com.dorvoro.tool.tools.AVMixActivity;
import com.mgifhcq.tool.AnimatedGifEncoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: four pages (GIF to video, mix, divide, other tools) in a ViewPager. Picker results
 * come back here and are handed to the page on show.
 */
public class MainActivity extends AppCompatActivity
{
	public static MainActivity ma;
	public static SharedPreferences fs;
	public static String dir;
	public static AssetManager am;
	public static boolean compatible;

	public ViewPager vp;
	List<Fragment> pages=new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		ma=this;
		fs=getSharedPreferences("setting",MODE_PRIVATE);
		dir=Environment.getExternalStorageDirectory().getAbsolutePath();
		am=getAssets();
		new File(dir+"/dorvoro").mkdirs();
		ExceptionHandler.getInstance().init(this);
		//读取设置
		AnimatedGifEncoder.transparent=fs.getBoolean("AlphaOn",false)?1:-1;
		compatible=fs.getBoolean("compatible",false);
		tool.SELECTOR_TYPE=fs.getInt("selector",1);

		setContentView(R.layout.main);
		pages.add(new GtoVFragment());
		pages.add(new MixFragment());
		pages.add(new DivideFragment());
		pages.add(new OtherFragment());
		vp=(ViewPager) findViewById(R.id.mainViewPager);
		vp.setOffscreenPageLimit(3);
		vp.setAdapter(new MainPagerAdapter<Fragment>(getSupportFragmentManager(),pages,new String[]{"转视频","合并","分解","其他"}));
	}

	public void choosebitmap(String[] types)
	{
		tool.choosebitmap(types,this);
	}

	public void chooseaudio()
	{
		choose("audio/*");
	}

	public void choosevideo()
	{
		choose("video/*");
	}

	void choose(String type)
	{
		Intent it=new Intent(Intent.ACTION_GET_CONTENT);
		it.setType(type);
		it.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(it,1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode!=RESULT_OK||data==null)
			return;
		//系统选择器只返回Uri，转成与内置选择器相同的path数组
		if(data.getStringArrayExtra("path")==null&&data.getData()!=null)
			data.putExtra("path",new String[]{tool.uri2file(this,data.getData())});
		String[] paths=data.getStringArrayExtra("path");
		Fragment page=pages.get(vp.getCurrentItem());
		if(page instanceof GtoVFragment)
		{
			GtoVFragment g=(GtoVFragment) page;
			if(g.chogif)
			{
				try
				{
					g.setGif(paths[0]);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
				g.setAudio(paths[0]);
		}
		else if(page instanceof MixFragment)
			((MixFragment) page).addBitmaps(paths);
		else if(page instanceof DivideFragment)
			((DivideFragment) page).setgifs(paths);
		else
			((OtherFragment) page).jump(data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_setting:
				startActivity(new Intent(this,Setting.class));
				return true;
			case R.id.menu_avdivide:
				startActivity(new Intent(this,AVDividerActivity.class));
				return true;
			case R.id.menu_avmix:
				startActivity(new Intent(this,AVMixActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
