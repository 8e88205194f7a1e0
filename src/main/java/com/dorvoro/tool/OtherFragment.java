/*
 * Shows a four-column grid of twelve tools and turns each tap into either an immediate action or a
 * file pick. The click listener stores the tapped position in index before opening a picker
 * through MainActivity.ma. jump is given the picker's result Intent and reads index to decide
 * which activity to open or which wallpaper setting to save. Positions are shared by additems and
 * both switches, so the three must stay in the same order.
 */
package com.dorvoro.tool;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoro.tool.gifs.BGKillerActivity;
import com.dorvoro.tool.gifs.FreezeFrame;
import com.dorvoro.tool.gifs.GifCutActivity;
import com.dorvoro.tool.gifs.GifEditActivity;
import com.dorvoro.tool.gifs.GifFliper;
import com.dorvoro.tool.gifs.GifQRActivity;
import com.dorvoro.tool.gifs.GifSpreader;
import com.dorvoro.tool.gifs.PictureQRActivity;
import com.dorvoro.tool.gifs.SpeedChanger;
import com.dorvoro.tool.live.LiveWallService;

import java.util.Vector;

public class OtherFragment extends Fragment
{
	//记录最近一次被点击的项的位置
	int index;
	//顶层
	View content;
	//可滚动的面板
	RecyclerView items;
	//其他页
	GridAdapter mAdapter;
	//储存其他页的内容
	Vector<OtherItem> names=new Vector<OtherItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		content = inflater.inflate(R.layout.other, container, false);
		return content;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		items = (RecyclerView) view.findViewById(R.id.id_recyclerview_other);
		//添加组件
    	additems();
		// Four columns, so the twelve entries make three rows.
		GridLayoutManager manager=new GridLayoutManager(MainActivity.ma,4);
		manager.setOrientation(GridLayoutManager.VERTICAL);
        manager.setAutoMeasureEnabled(true);
		items.setLayoutManager(manager);
		// names was filled by additems just above and this same Vector is handed to the adapter,
		// so grid position equals the case numbers used below.
		mAdapter = new GridAdapter(MainActivity.ma,names, R.layout.grid_other_item, R.id.griditemImageView1, R.id.griditemTextView1);
		mAdapter.setOnItemClickLitener(new ItemClickListener());
		// Only the BOTTOM flag is set, so just value[2] (15dp converted to pixels) is applied, as
		// space under each cell.
		items.addItemDecoration(new RecyclerViewSpacesItemDecoration(RecyclerViewSpacesItemDecoration.BOTTOM,new int[]{0,0,tool.dip2px(MainActivity.ma,15),0}));
		items.setAdapter(mAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	
	//根据index跳转到对应的功能页
	public void jump(Intent data){
		Intent it;
		// index is the grid position of the last click, recorded before its picker opened.
		// Positions 1 and 11 reach default because their clicks open no picker. Every other case
		// except 6 reads the first entry of the "path" string array, so data must carry that
		// extra.
		switch(index){
			case 0:
				it=new Intent(MainActivity.ma,GifCutActivity.class);
				it.putExtra("path",data.getStringArrayExtra("path")[0]);
				startActivity(it);
				break;
			case 2:
				it=new Intent(MainActivity.ma,FreezeFrame.class);
				it.putExtra("path",data.getStringArrayExtra("path")[0]);
				startActivity(it);
				break;
			case 3:
				it=new Intent(MainActivity.ma,GifEditActivity.class);
				it.putExtra("path",data.getStringArrayExtra("path")[0]);
				startActivity(it);
				break;
			case 4:
				it=new Intent(MainActivity.ma,SpeedChanger.class);
				it.putExtra("path",data.getStringArrayExtra("path")[0]);
				startActivity(it);
				break;
			case 5:
				//直接设置
			    MainActivity.fs.edit().putInt("livetype", LiveWallService.GIF).commit();
			    // The type and the path are each committed before the preview opens, so both are
			    // stored by the time the wallpaper preview starts.
			    MainActivity.fs.edit().putString("gifpath",data.getStringArrayExtra("path")[0]).commit();
			    tool.startLiveWallpaperPrevivew(MainActivity.ma,MainActivity.ma.getPackageName(),LiveWallService.class.getCanonicalName());
				break;
			case 6:
				MainActivity.fs.edit().putInt("livetype", LiveWallService.VIDEO).commit();
				// The video picker result carries a Uri in getData rather than a "path" extra, so
				// it is first converted to a file path.
				MainActivity.fs.edit().putString("videopath",tool.uri2file(MainActivity.ma,data.getData())).commit();
				tool.startLiveWallpaperPrevivew(MainActivity.ma,MainActivity.ma.getPackageName(),LiveWallService.class.getCanonicalName());
				break;
			case 7:
			    it=new Intent(MainActivity.ma,GifFliper.class);
				it.putExtra("path",data.getStringArrayExtra("path")[0]);
				startActivity(it);
				break;
			case 8:
			    it=new Intent(MainActivity.ma,PictureQRActivity.class);
				it.putExtra("path",data.getStringArrayExtra("path")[0]);
				startActivity(it);
				break;
			case 9:
			    it=new Intent(MainActivity.ma,BGKillerActivity.class);
				it.putExtra("path",data.getStringArrayExtra("path")[0]);
				startActivity(it);
				break;
			case 10:
			    it=new Intent(MainActivity.ma,GifSpreader.class);
				it.putExtra("path",data.getStringArrayExtra("path")[0]);
				startActivity(it);
				break;
			default:
				break;
		}
	}
	
	class ItemClickListener implements GridAdapter.OnItemClickLitener{

		@Override
		public void onItemClick(View view, int position)
		{
			// Recorded before dispatch so that jump can tell which tool the later picker result
			// belongs to.
			index=position;
			switch(position)
			{
			    case 0:
                    tool.choosebitmap(new String[]{"gif"},MainActivity.ma);
					break;
				case 1:
					// Merging opens no picker here; it only moves MainActivity's pager to page 1.
					MainActivity.ma.vp.setCurrentItem(1);
					break;
				case 2:
					tool.choosebitmap(new String[]{"gif"},MainActivity.ma);
					break;
				case 3:
					tool.choosebitmap(new String[]{"gif"},MainActivity.ma);
					break;
				case 4:
					tool.choosebitmap(new String[]{"gif"},MainActivity.ma);
					break;
				case 5:
					tool.choosebitmap(new String[]{"gif"},MainActivity.ma);
					break;
				case 6:
					MainActivity.ma.choosevideo();
					break;
				case 7:
					tool.choosebitmap(new String[]{"gif"},MainActivity.ma);
					break;
				case 8:
					// Picture QR and background removal also accept stills, so jpeg and png are
					// allowed besides gif.
					tool.choosebitmap(new String[]{"jpeg","png","gif"},MainActivity.ma);
					break;
				case 9:
					tool.choosebitmap(new String[]{"jpeg","png","gif"},MainActivity.ma);
					break;
				case 10:
					tool.choosebitmap(new String[]{"gif"},MainActivity.ma);
					break;
				case 11:
					// The gif QR tool needs no input file and opens at once.
					startActivity(new Intent(MainActivity.ma,GifQRActivity.class));
					break;
				default:
					break;

			}
		}
		
		
	}

	/**
	 * Entry order sets positions 0 to 11, and both switches depend on them. Inserting or moving an
	 * entry shifts every tool after it. The list is cleared first so a recreated view does not
	 * double it.
	 */
	public void additems(){
		names.removeAllElements();
		names.add(new OtherItem("gif剪辑",R.drawable.cut));
		names.add(new OtherItem("gif合并",R.drawable.connect));
		names.add(new OtherItem("gif静帧",R.drawable.freeze));
		names.add(new OtherItem("编辑gif",R.drawable.edit));
		names.add(new OtherItem("gif变速",R.drawable.speedchange));
		names.add(new OtherItem("gif壁纸",R.drawable.livegif));
		names.add(new OtherItem("视频壁纸",R.drawable.livevideo));
		names.add(new OtherItem("gif倒放",R.drawable.flip));
		names.add(new OtherItem("图二维码",R.drawable.picqr));
		names.add(new OtherItem("去除背景",R.drawable.bgkiller));
		names.add(new OtherItem("gif展开",R.drawable.spread));
		names.add(new OtherItem("gif二维码",R.drawable.gifqr));
	}

}
