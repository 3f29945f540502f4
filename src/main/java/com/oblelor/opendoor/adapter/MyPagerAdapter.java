/*
 * Supplies three fixed pages to a view pager: home at position 0, friends at 1 and person center
 * at 2.
 */
package com.oblelor.opendoor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.oblelor.opendoor.base.BaseFragment;
import com.oblelor.opendoor.fragment.FriendFragment;
import com.oblelor.opendoor.fragment.HomeFragment;
import com.oblelor.opendoor.fragment.PersonCenterFragment;

public class MyPagerAdapter extends FragmentStatePagerAdapter {

	HomeFragment homeFragment;
	PersonCenterFragment personCenterFragment;
	FriendFragment friendFragment;

	public MyPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		BaseFragment fragment;
		// Each page is created on its first request and kept in a field, so later requests for the
		// same position return the same instance; any other position yields null.
		switch (position) {
		case 0:
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
			}
			fragment = homeFragment;
			break;
		case 1:
			if (friendFragment == null) {
				friendFragment= new FriendFragment();
			}
			fragment = friendFragment;
			break;
		case 2:
			if (personCenterFragment == null) {
				personCenterFragment = new PersonCenterFragment();
			}
			fragment = personCenterFragment;
			break;
		default:
			fragment = null;
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {

		// An empty title, so a tab strip bound to this pager shows no text.
		return "";
	}

	@Override
	public int getItemPosition(Object object) {
		// 始终返回POSITION_NONE，数据变化时重建所有页面
		return POSITION_NONE;
	}
}
