/*
 * Shows the app's version name under a fixed title, and closes with a left slide animation when
 * either back handler is used.
 */
package com.oblelor.opendoor.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;

/**
 *版本显示页面 
 */
public class VersionActivity extends BaseActivity implements View.OnClickListener{

	private TextView tVersion;
	TextView titleView;
	private String versionName;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {    
        // The layout is set and the views are looked up before super.onCreate runs, so the
        // findViewById calls in initview already see this content.
        setContentView(R.layout.activity_version);
        initview();
		super.onCreate(savedInstanceState);
	}	
    
	private void initview() {

		View.inflate(this, R.layout.layout_top_return, null);
		versionName = getVersionName();
		tVersion = (TextView) findViewById(R.id.tv_versionname);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("关于版本");
		Log.i("code", versionName);
		tVersion.setText(versionName);
	}


	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Public with one View parameter, the signature a layout's onClick attribute needs;
	 * returnperson below does the same.
	 */
	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in,R.anim.finish_left_out);
	}

     //返回上一页
	public void returnperson(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in,R.anim.finish_left_out);
	}
}
