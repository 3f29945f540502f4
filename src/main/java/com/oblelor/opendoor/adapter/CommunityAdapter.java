/*
 * Shows a list of Community entries in a list view, one row per entry, each row inflated from
 * listview_times with the entry's name in its text_time view. A passed-in row view is reused and
 * only its text is reset.
 */
package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.entity.Community;

import java.util.List;

public class CommunityAdapter extends BaseAdapter {

	Context context;
	/**
	 * Held by reference, so later changes to the caller's list show once the adapter is told its
	 * data changed; the list must not be null.
	 */
	List<Community> communitys=null;
	LayoutInflater  mInflater;
	private TextView tvtitle;
	/**
	 * 布局初始化
	 * 数据来源
	 * @param context
	 * @param communitys
	 */
	public CommunityAdapter(Context context, List<Community> communitys) {
		this.context = context;
		this.communitys = communitys;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return communitys.size();
	}

	@Override
	public Object getItem(int position) {
		return communitys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Community community = communitys.get(position);
		//convertView为null的时候初始化convertView。
		if (convertView == null) {
			// No parent is passed, so the layout parameters on the row's root in XML are not
			// applied.
			convertView = mInflater.inflate(R.layout.listview_times, null,false);
		}
		TextView time =(TextView)convertView.findViewById(R.id.text_time);
		time.setText(community.getName());
		return convertView;
	}


}
