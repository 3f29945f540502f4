/*
 * Gives every screen shared helpers: a short toast, one reusable non-cancelable progress dialog, a
 * network check, private SharedPreferences reads and writes, starting activities with optional
 * extras, and the app version name. Subclasses call these directly, and BaseFragment forwards to
 * them.
 */
package com.oblelor.opendoor.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * 所有界面的基类：提示、加载框、网络判断、偏好设置读写、界面跳转
 */
public class BaseActivity extends FragmentActivity {

	protected Context context = this;
	private ProgressDialog loadingDialog;

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showLoadingDialog(String msg) {
		// Created lazily and reused, so repeated calls only change the message instead of stacking
		// dialogs.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.setMessage(msg);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public boolean isConnNet(Context ctx) {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public String getStringSharePreferences(String file, String key) {
		// Missing keys return the empty-string default; the int reader returns 0.
		return getSharedPreferences(file, MODE_PRIVATE).getString(key, "");
	}

	public int getIntSharePreferences(String file, String key) {
		return getSharedPreferences(file, MODE_PRIVATE).getInt(key, 0);
	}

	public void setStringSharedPreferences(String file, String key, String value) {
		// commit writes synchronously on the calling thread, so the value is stored when this
		// returns.
		getSharedPreferences(file, MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public void setIntSharedpreferences(String file, String key, int value) {
		getSharedPreferences(file, MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public void openActivity(Class<?> cls) {
		openActivity(cls, null);
	}

	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	protected void showFinishAlert(String message) {
		showToast(message);
		// The toast outlives the activity, so the message still shows after finish.
		finish();
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to an empty name if the package lookup fails.
			return "";
		}
	}
}
