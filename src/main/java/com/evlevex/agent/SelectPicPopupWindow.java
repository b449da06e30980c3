/*
 * Shows a small photo action menu and returns the user's choice to the Activity that started it
 * for a result. The index, itemIndex and imgPath extras are read from the starting Intent. A tap
 * on view, retake or delete echoes index and itemIndex back with type look, take or del, and look
 * also returns imgPath. Touches outside the menu close it with no result set.
 */
package com.evlevex.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SelectPicPopupWindow extends Activity implements View.OnClickListener {

	private TextView del_photo, look_photo, take_photo;
	private LinearLayout pop_layout;
	private int index = 0;
	private int itemIndex  = 0;
	private int imgNum = 0;
	private String imgPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alertdialog_activity);

		pop_layout = this.findViewById(R.id.pop_layout);

		look_photo = this.findViewById(R.id.look_photo);
		take_photo = this.findViewById(R.id.take_photo);
		del_photo = this.findViewById(R.id.del_photo);
		// Clicks inside the layout are consumed here with a hint toast, so they never reach
		// onTouchEvent and do not close the window.
		pop_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT)
						.show();
			}
		});

		// 添加选择窗口范围监听可以优先获取触点，即不再执行onTouchEvent()函数，点击其他地方时执行onTouchEvent()函数销毁
		del_photo.setOnClickListener(this);
		take_photo.setOnClickListener(this);
		look_photo.setOnClickListener(this);


		Intent intent = getIntent();

		index = intent.getIntExtra("index",0);
		itemIndex = intent.getIntExtra("itemIndex",0);
		imgNum = intent.getIntExtra("imgNum",0);
		// getStringExtra returns null when the extra is absent, which replaces the empty default.
		imgPath = intent.getStringExtra("imgPath");


	}

	// 点击窗口外部关闭
	public boolean onTouchEvent(MotionEvent event) {
		// No setResult is called on this path, so the caller receives RESULT_CANCELED.
		finish();
		return true;
	}

	public void onClick(View v) {
		int id = v.getId();
		Intent data = new Intent();

		data.putExtra("index",this.index);
		data.putExtra("itemIndex",this.itemIndex);

		if(id == R.id.look_photo){//查看
			System.out.println("查看");
			data.putExtra("type","look");
			data.putExtra("imgPath",imgPath);

		}else if(id == R.id.take_photo){

			System.out.println("重新拍摄");
			data.putExtra("type","take");

		}else if(id == R.id.del_photo){
			System.out.println("删除");
			data.putExtra("type","del");

		}
		// RESULT_OK is returned even for a click matching none of the ids, and then carries no type
		// extra.
		this.setResult(RESULT_OK,data);
		finish();
	}
}
