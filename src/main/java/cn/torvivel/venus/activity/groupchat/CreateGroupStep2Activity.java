/*
 * Second step of the lecture form: the user picks one of six category labels, and next stores that
 * number in the GroupCreateInfoLocal received from step 1. The object is then forwarded to
 * CreateGroupStep3Activity. The choice lives in type, where 0 means none picked. clearCheck resets
 * all six backgrounds before one is marked, so only one looks selected. A RESULT_OK from step 3 is
 * passed back to step 1, and this screen finishes.
 */
package cn.torvivel.venus.activity.groupchat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.BackActivity;
import cn.torvivel.venus.domain.GroupCreateInfoLocal;

import com.weldefen.framework.view.MyToast;

/**
 * 第二步：创建讲座
 * 
 */
public class CreateGroupStep2Activity extends BackActivity 
{
	private final String TAG = getClass().getSimpleName();
	
	private TextView mGroupType1;
	private TextView mGroupType2;
	private TextView mGroupType3;
	private TextView mGroupType4;
	private TextView mGroupType5;
	private TextView mGroupType6;
	private Button mNextBtn;
	/**
	 * Arrives from step 1 in the ".create_group_local" extra and is sent on to step 3 with the
	 * category added.
	 */
	private GroupCreateInfoLocal mGroupCreateInfoLocal;
	
	/**
	 * Request code for step 3; only a RESULT_OK for it closes this screen.
	 */
	private int REQUEST_CODE_CREATE = 100;
	
	/**
	 * type为0表示没点击
	 */
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//设置layout文件
		this.setContentView(R.layout.create_group_step2_activity);
		
		setTitle("完善讲座信息");
		
		// Serializable intent extras are copied between activities, so changes here do not reach
		// step 1's instance.
		mGroupCreateInfoLocal = (GroupCreateInfoLocal)getIntent().getSerializableExtra(".create_group_local");
		
		//初始化各个对象
		initViews();
	}
	
	private void initViews() 
	{
		mGroupType1 = (TextView)findViewById(R.id.create_group_type1);
		mGroupType2 = (TextView)findViewById(R.id.create_group_type2);
		mGroupType3 = (TextView)findViewById(R.id.create_group_type3);
		mGroupType4 = (TextView)findViewById(R.id.create_group_type4);
		mGroupType5 = (TextView)findViewById(R.id.create_group_type5);
		mGroupType6 = (TextView)findViewById(R.id.create_group_type6);
		mNextBtn = (Button)findViewById(R.id.create_group_step2_next);
		mGroupType1.setOnClickListener(onClick);
		mGroupType2.setOnClickListener(onClick);
		mGroupType3.setOnClickListener(onClick);
		mGroupType4.setOnClickListener(onClick);
		mGroupType5.setOnClickListener(onClick);
		mGroupType6.setOnClickListener(onClick);
		mNextBtn.setOnClickListener(onClick);
	}
    
    @Override  
    protected void onDestroy() 
    {  
    	super.onDestroy();  
    }
    
	@Override
	public void onBackClick(View v) 
	{
		// Both the toolbar back and the hardware back ask for confirmation before leaving.
		showAlert();
	}

	@Override
	public void onBackPressed()
	{
		showAlert();
	}
	
	private void showAlert()
	{
		new AlertDialog.Builder(this) 
		.setTitle(R.string.dialog_prompt)
		.setMessage("讲座尚未创建完毕，是否终止？")
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Finishes without a result, so step 1 receives no RESULT_OK and stays open with
				// its data.
				finish();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		}).show();
	}

	View.OnClickListener onClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			// Each category tap clears all highlights, marks the tapped label with its checked
			// drawable and sets type to 1 through 6. Tapping the same label again keeps it
			// selected.
			switch (v.getId()) {
			case R.id.create_group_type1: 
			{
				clearCheck();
				mGroupType1.setBackgroundResource(R.drawable.group_type_pink_check);
				type = 1;
				break;
			}
			case R.id.create_group_type2: 
			{
				clearCheck();
				mGroupType2.setBackgroundResource(R.drawable.group_type_yellow_check);
				type = 2;
				break;
			}
			case R.id.create_group_type3: 
			{
				clearCheck();
				mGroupType3.setBackgroundResource(R.drawable.group_type_dark_green_check);
				type = 3;
				break;
			}
			case R.id.create_group_type4: 
			{
				clearCheck();
				mGroupType4.setBackgroundResource(R.drawable.group_type_green_check);
				type = 4;
				break;
			}
			case R.id.create_group_type5: 
			{
				clearCheck();
				// Labels 2 and 5 share the yellow drawables, so they differ only by position in
				// the layout.
				mGroupType5.setBackgroundResource(R.drawable.group_type_yellow_check);
				type = 5;
				break;
			}
			case R.id.create_group_type6: 
			{
				clearCheck();
				mGroupType6.setBackgroundResource(R.drawable.group_type_blue_check);
				type = 6;
				break;
			}
			case R.id.create_group_step2_next: 
			{
				// Advancing is blocked until a category is chosen.
				if (type == 0) 
				{
					MyToast.show("请先选择讲座类别");
					return;
				}
				// type is written into the form object only here, right before it is sent; earlier
				// taps change only the field.
				mGroupCreateInfoLocal.setGroupType(type);
				
				Intent intent = new Intent(CreateGroupStep2Activity.this, CreateGroupStep3Activity.class);
				intent.putExtra(".create_group_local", mGroupCreateInfoLocal);
				
				startActivityForResult(intent, REQUEST_CODE_CREATE);
				
				break;
			}
			}
		}
	};

	/**
	 * 清除类别选中状态
	 */
	private void clearCheck() 
	{
		// Restores each label's unchecked drawable, matching the color of its checked version.
		mGroupType1.setBackgroundResource(R.drawable.group_type_pink);
		mGroupType2.setBackgroundResource(R.drawable.group_type_yellow);
		mGroupType3.setBackgroundResource(R.drawable.group_type_dark_green);
		mGroupType4.setBackgroundResource(R.drawable.group_type_green);
		mGroupType5.setBackgroundResource(R.drawable.group_type_yellow);
		mGroupType6.setBackgroundResource(R.drawable.group_type_blue);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancel from step 3 keeps this screen open with the chosen category still marked.
		if (requestCode == REQUEST_CODE_CREATE && resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
