/*
 * Feeds a list view from a list of Floor items, one row per item. getView inflates the row layout
 * only when no recycled view is passed in, then writes the floor's text into the row's single
 * TextView.
 */
package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.entity.Floor;

import java.util.List;

public class FloorAdapter extends BaseAdapter {
	Context context;

	List<Floor> floors;
	
	LayoutInflater mInflater;

	public FloorAdapter(Context context,
			List<Floor> floors) {
		this.context = context;
		this.floors = floors;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return floors.size();
	}

	@Override
	public Object getItem(int position) {
		return floors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Floor floor = floors.get(position);
		// Rows handed back by the list are reused as they are. Only a null convertView triggers
		// inflation, and the text below is set on both paths.
		if (convertView == null) {
			convertView = mInflater.inflate(
							R.layout.listview_times, null, false);
		}

		TextView time = (TextView) convertView.findViewById(R.id.text_time);
		time.setText(floor.getFloor());
		return convertView;
	}

}
