/*
 * Forwards each helper to the hosting BaseActivity, so it only works while attached to an activity
 * of that type; when detached, getActivity returns null and the call throws.
 */
package com.oblelor.opendoor.base;

import android.support.v4.app.Fragment;

/**
 * 所有页面碎片的基类，功能委托给所在的 BaseActivity
 */
public class BaseFragment extends Fragment {

	private BaseActivity host() {
		return (BaseActivity) getActivity();
	}

	public String getStringSharePreferences(String file, String key) {
		return host().getStringSharePreferences(file, key);
	}

	public int getIntSharePreferences(String file, String key) {
		return host().getIntSharePreferences(file, key);
	}

	public void setIntSharedpreferences(String file, String key, int value) {
		host().setIntSharedpreferences(file, key, value);
	}

	public void openActivity(Class<?> cls) {
		host().openActivity(cls);
	}

	public void showToast(String msg) {
		host().showToast(msg);
	}

	public boolean isConnNet(Fragment fragment) {
		// Checks connectivity through the given fragment's activity, which need not be this
		// fragment's host.
		return host().isConnNet(fragment.getActivity());
	}

	public void showLoadingDialog(String msg) {
		host().showLoadingDialog(msg);
	}

	public void dismissLoadingDialog() {
		host().dismissLoadingDialog();
	}
}
