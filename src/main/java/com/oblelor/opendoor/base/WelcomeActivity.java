/*
 * Shows a swipeable guide of three full-screen images, with a button that fades in on the last
 * page and leaves the guide. onCreate reads the stored user id from the "settings" preferences
 * before initView wires the pages and listeners, so the click handler has that value. The page
 * listener shows or hides the button as pages are selected. Clicking it records that the guide was
 * seen, opens either the main screen or the login screen, and finishes this activity.
 */
package com.oblelor.opendoor.base;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.oblelor.opendoor.LoginActivity;
import com.oblelor.opendoor.MainActivity;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.adapter.WelcomeAdapter;
import com.oblelor.opendoor.adapter.WelcomeViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity{
	private ImageView open;
	ViewPager mViewPager;
	WelcomeViewPagerAdapter pagerAdapter;
	RadioButton dotRadio;
	int userId;
	/**
	 * The page count comes from this array. onPageSelected treats position 2 as the last page,
	 * which holds only while the array has three entries.
	 */
	private Integer[] mImageList = {
			R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3
			};
	int index = 0;
	private boolean isScrolling = false;
	/**
	 * Holds the latest pixel offset that onPageScrolled reports, and is -1 before any scroll.
	 */
	private int lastValue = -1;
	private List<View> guides = new ArrayList<View>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Myapplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_welcome);
		// This is read once, before initView, so the click handler decides from the value stored
		// at creation.
		userId = getIntSharePreferences("settings", "userid");
		initView();
	}
	private void initView(){
		// Each drawable gets one ImageView, stretched with FIT_XY to fill its pager page whatever
		// the image's aspect ratio.
		for(int i=0;i<mImageList.length;i++){
			ImageView iv = new ImageView(this);
			iv.setImageResource(mImageList[i]);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			guides.add(iv);
		}
		open = (ImageView)findViewById(R.id.open);
		open.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is written before either branch, so the flag is set whichever screen opens
				// next.
				setIntSharedpreferences("settings", "isFirst", 1);
				// A user id of 0 counts as no logged-in user and sends the user to login, with
				// "flag" set to 1 in the bundle.
				if(userId != 0){
					openActivity(MainActivity.class);
					finish();
				}else{
					Bundle bundle = new Bundle();
					bundle.putInt("flag", 1);
					openActivity(LoginActivity.class, bundle);
					finish();
				}
			}
		});
		WelcomeAdapter adapter = new WelcomeAdapter(guides);
		mViewPager = (ViewPager)findViewById(R.id.viewpager_app_guide);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				index = position;
				// The button fades in over 3000 ms each time the last page is selected. Any other
				// page hides it with GONE, so it takes no layout space.
				if(index == 2){
					Animation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(3000);
					open.setAnimation(animation);
					open.setVisibility(View.VISIBLE);
				}else{
					open.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float percent,
					int speed) {
				if(!isScrolling || lastValue > speed || lastValue < speed){
					
				}
				lastValue = speed;
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Only an active drag counts as scrolling; the settling and idle states both clear
				// the flag.
				if(state == ViewPager.SCROLL_STATE_DRAGGING){
					isScrolling = true;
				}else{
					isScrolling = false;
				}
				
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
