/*
 * Holds app-wide settings and shared state: the server address and an upload host derived from it,
 * a Qiniu upload Configuration aimed at that host, string keys, request result codes, mutable
 * flags and image-loader display options. The four preference helpers open one private
 * SharedPreferences file on their first call and keep it in the static sp, so the Context passed
 * to later calls is not used. Writes go through commit, so they finish before the helper returns.
 */
package com.oblelor.opendoor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.oblelor.opendoor.R;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;

public class Constants {
    /**
     * 需要写一些全局的变量
     */
	public static final String BASE_URL = System.getProperty("opendoor.server", "http://203.0.113.15:5555/api");
	/** 图片上传（七牛表单上传）与图片访问的地址，由 opendoor.upload 设置 */
	public static final String UPLOAD_HOST = System.getProperty("opendoor.upload", BASE_URL.substring(0, BASE_URL.lastIndexOf("/api")));
	public static final Configuration UPLOAD_CONFIG = new Configuration.Builder()
			.zone(new Zone(new ServiceAddress(UPLOAD_HOST), new ServiceAddress(UPLOAD_HOST))).dns(null).build();

	/** 上传后图片的访问前缀：设置了 opendoor.upload 时取其地址 */
	public static String imageUrl(String defaultBase) {
		// The property is read on every call, so the chosen prefix follows the current system
		// property rather than the value fixed when the class loaded.
		return System.getProperty("opendoor.upload") == null ? defaultBase : UPLOAD_HOST + "/";
	}
	/**
	 * The stored key is each field's value, which can differ from the field name, e.g. isFirstIn
	 * is stored as "isFirst".
	 */
	public static final String nid="nid";
	public static final String token="token";
	public static final String phone="phone";
	public static final String userid="userid";
	public static final String username="username";
	public static final String loginName="loginName";
	public static final String loginPass="loginPass";
	public static final String isFirstIn = "isFirst";
	public static final String temUserId = "temUserId";
	public static final String SETTING = "settings";
	public static final String CACHE_DIR = "/opendoor";
	public static final String userHead = "userhead";
	public static final String user_state = "user_state";
	public static final String car_state = "car_state";
	public static final String eq_state = "eq_state";
	public static final String yl = "yl";
	public static final String youlin_state = "youlin_state";
	public static final String key = "key";
	public static final String position = "position";
	public static final String community="community";
	public static final String unit = "unit";
	public static final String floor = "floor";
	public static final String main_equips = "main_equips";
	public static final String equipment = "equipment";
	public static final String car_equipment = "car_equipment";

    public static final int REQUEST_FAILED = 1001;
    public static final int NETWORK_ERROR = 2001;
    public static final int REQUEST_SUCCESS = 1000;
    public static final int REQUEST_EXCEPTION = 1002;


	/**
	 * These stay 0 until some code assigns them, so any size math that uses them must allow for
	 * zero.
	 */
	public static int windowWidth = 0;
	public static int windowHeight = 0;
	
    private static final String FILE_NAME = "+";
    /**
     * It is filled once and never reset, so the first Context given to any helper picks the file
     * for the whole process.
     */
    private static SharedPreferences sp;

    public static String getString(Context ctx, String key,
			String defaultValue) {
		if (sp == null)
			sp = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}

	public static void putString(Context ctx, String key, String value) {
		if (sp == null)
			sp = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// commit is synchronous and returns a boolean, which is dropped here.
		sp.edit().putString(key, value).commit();
	}

	public static void putLong(Context ctx, String key, Long value) {
		if (sp == null)
			sp = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// value is unboxed to long, so passing null throws before anything is written.
		sp.edit().putLong(key, value).commit();
	}

	public static long getLong(Context ctx, String key, Long defaultvalue) {
		if (sp == null)
			sp = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// defaultvalue is unboxed too, so null throws even when the key exists.
		return sp.getLong(key, defaultvalue);
	}
	
	/**
	 * These are process-wide flags with no locking; each keeps its value until some code assigns
	 * it again.
	 */
	public static boolean isUpdateNick = false;
	public static boolean isUpdateCircleHead = false;
	public static boolean isUpdatePersonCircleHead = false;
	public static boolean isRefreshCircle = false;
	public static boolean isRefreshPersonCircle = false;
	public static boolean isRefreshRepair = false;
	public static boolean isRefreshMaintain = false;
	public static boolean isRefreshPersonMaintain = false;

	/**
	 * The same placeholder covers loading, an empty URI and failure. RGB_565 takes 2 bytes per
	 * pixel instead of 4 with ARGB_8888 and drops alpha.
	 */
	public static DisplayImageOptions optionsVideo = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_list) // 设置图片在下载期间显示的图片
			.showImageForEmptyUri(R.drawable.default_list)// 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.default_list) // 设置图片加载/解码过程中错误时候显示的图片
			.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
			.cacheOnDisc(true)
			.considerExifParams(true).cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	
	/**
	 * RoundedBitmapDisplayer takes a corner radius in pixels, so 300 makes a square image up to
	 * 600 px wide look circular.
	 */
	public static DisplayImageOptions roundOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.menu_head_portrait)
	.showImageOnLoading(R.drawable.menu_head_portrait)
	.showImageForEmptyUri(R.drawable.menu_head_portrait)
	.showImageOnFail(R.drawable.menu_head_portrait)
	.displayer(new RoundedBitmapDisplayer(300)).cacheInMemory(true)
	.cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

}
