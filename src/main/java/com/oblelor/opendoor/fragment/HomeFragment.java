/*
 * Shows the static home-page layout and adds no logic beyond inflating fragment_home without
 * attaching it to the container.
 */
package com.oblelor.opendoor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseFragment;

/**
 * 首页（主界面第一页）
 */
public class HomeFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}
}
