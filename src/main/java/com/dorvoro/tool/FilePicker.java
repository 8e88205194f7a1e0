package com.dorvoro.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The in-app picker (SELECTOR_TYPE 2): lists the files under MainActivity.dir whose extension
 * names one of the "types" extra (image MIME subtypes: jpeg takes .jpg and .jpeg), and returns
 * the ticked ones as the "path" String[] extra.
 */
public class FilePicker extends Activity
{
	String[] types;
	ArrayList<String> paths = new ArrayList<String>();
	ListView list;
	Button ok;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker);
		types = getIntent().getStringArrayExtra("types");
		find(new File(MainActivity.dir));
		//列表显示dir下的相对路径
		ArrayList<String> names = new ArrayList<String>();
		for (String p : paths)
			names.add(p.substring(MainActivity.dir.length() + 1));
		list = (ListView) findViewById(R.id.pickerListView1);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		ok = (Button) findViewById(R.id.pickerButton_ok);
		ok.setOnClickListener(new OkClickListener());
	}

	//递归查找，跳过隐藏文件夹
	void find(File d)
	{
		File[] fs = d.listFiles();
		if (fs == null)
			return;
		Arrays.sort(fs);
		for (File f : fs)
		{
			if (f.isDirectory())
			{
				if (!f.getName().startsWith("."))
					find(f);
			}
			else if (hastype(f.getName()))
				paths.add(f.getAbsolutePath());
		}
	}

	boolean hastype(String name)
	{
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return false;
		String ext = name.substring(dot + 1);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		for (String t : types)
			if (t.equalsIgnoreCase(ext) || ("image/" + t).equals(mime))
				return true;
		return false;
	}

	class OkClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			ArrayList<String> chosen = new ArrayList<String>();
			SparseBooleanArray checked = list.getCheckedItemPositions();
			for (int i = 0; i < paths.size(); i++)
				if (checked.get(i))
					chosen.add(paths.get(i));
			if (chosen.size() == 0)
				setResult(RESULT_CANCELED);
			else
			{
				Intent data = new Intent();
				data.putExtra("path", chosen.toArray(new String[chosen.size()]));
				setResult(RESULT_OK, data);
			}
			finish();
		}
	}
}
