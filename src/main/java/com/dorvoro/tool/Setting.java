/*
 * Settings screen with two switches and a radio group, each backed by a key in MainActivity.fs.
 * onCreate shows the stored states before attaching listeners, so restoring them triggers no
 * callback. Each listener commits the new value and also updates a static field read elsewhere:
 * AnimatedGifEncoder.transparent, MainActivity.compatible or tool.SELECTOR_TYPE.
 */
package com.dorvoro.tool;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.mgifhcq.tool.AnimatedGifEncoder;

public class Setting extends Activity
{

	Switch alphaSwitch;
	Switch compatibleSwitch;
	RadioGroup rgroup;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		alphaSwitch=(Switch) findViewById(R.id.settingSwitch1);
		alphaSwitch.setChecked(MainActivity.fs.getBoolean("AlphaOn",false));
		alphaSwitch.setOnCheckedChangeListener(new AlphaCheckListener());
		
		compatibleSwitch=(Switch) findViewById(R.id.settingSwitch_jr);
		compatibleSwitch.setChecked(MainActivity.fs.getBoolean("compatible",false));
		compatibleSwitch.setOnCheckedChangeListener(new CompatibleCheckListener());
		
		// The checked button comes from tool.SELECTOR_TYPE rather than the "selector" preference;
		// any value other than 1 or 2 leaves no button checked.
		rgroup=(RadioGroup) findViewById(R.id.settingRadioGroup1);
		//根据存储SELECTOR_TYPE的值进行增加选中项
		switch(tool.SELECTOR_TYPE)
		{
			case 1:
			    rgroup.check(R.id.settingRadioButton_other);
				break;
			case 2:
			    rgroup.check(R.id.settingRadioButton_in);
				break;
		}
	    rgroup.setOnCheckedChangeListener(new SelectorCheckListener());
	}
	
	//alphaSwitch的用户事件接口实现
	class AlphaCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			MainActivity.fs.edit().putBoolean("AlphaOn",isChecked).commit();
			if(isChecked){
				// Written to a static field, so it applies process-wide: 1 when alpha is on, -1
				// when off.
				AnimatedGifEncoder.transparent=1;
			}else
			{
				AnimatedGifEncoder.transparent=-1;
			}
		}
	}
	
	//compatibleSwitch的用户事件接口实现
	class CompatibleCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean compatible)
		{
			MainActivity.fs.edit().putBoolean("compatible",compatible).commit();
			MainActivity.compatible=compatible;
		}
	}
	
	//rgroup的用户事件接口实现
	class SelectorCheckListener implements RadioGroup.OnCheckedChangeListener
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			switch(checkedId)
			{
				case R.id.settingRadioButton_other:
					tool.SELECTOR_TYPE=1;
					break;
				case R.id.settingRadioButton_in:
					tool.SELECTOR_TYPE=2;
					break;
			}
			// Saved after the switch, so an unmatched id stores the current type unchanged.
			MainActivity.fs.edit().putInt("selector",tool.SELECTOR_TYPE).commit();
		}
	}
}
