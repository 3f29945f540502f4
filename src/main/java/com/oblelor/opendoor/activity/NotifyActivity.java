/*
 * Shows one announcement: its text and time come from the "notify" and "time" intent extras under
 * a fixed title. The on-screen back view and the hardware back key both close it with the same
 * slide-out animation.
 */
package com.oblelor.opendoor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;

/**
 * 公告界面
 */
public class NotifyActivity extends BaseActivity {

	TextView tv_notify_detail;

	// 标题！
	TextView titleView;
	// 公告返回
	View returnnotify;
	// 需要显示的文字
	String notify = "";
    private TextView mTime;
    private String time;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_detail);
		
		notify = getIntent().getStringExtra("notify");
		time = getIntent().getStringExtra("time");
		tv_notify_detail = (TextView) findViewById(R.id.tv_notify_detail);
		mTime = (TextView) findViewById(R.id.tv_notify_time);
        
		tv_notify_detail.setText(notify);
		mTime.setText(time);
		// Only the field is cleared; the TextView keeps the text already shown.
		notify = null;
		titleView = (TextView) findViewById(R.id.title);

		titleView.setText("公告详情");

	}

	/**
	 * 返回按钮单击
	 * 
	 * @param view
	 */
	public void finishAc(View view) {

		finish();
		this.overridePendingTransition(R.anim.finish_left_in,
				R.anim.finish_left_out);
	}

	// 系统自带返回按钮处理！
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 handles only the first press of a held key; repeats go to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) { // 单击返回操作
			finish();

			this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
