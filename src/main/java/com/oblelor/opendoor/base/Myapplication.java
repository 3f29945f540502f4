/*
 * Runs once per process to set the static instance and give the global ImageLoader its default
 * configuration, which must happen before any displayImage call. Activities passed to addActivity
 * are finished together by exit.
 */
package com.oblelor.opendoor.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：初始化图片加载器，记录打开的界面以便一次退出
 */
public class Myapplication extends Application {

	private static Myapplication instance;
	/**
	 * Entries stay in the list until exit clears it.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Myapplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭所有界面，清空栈 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
