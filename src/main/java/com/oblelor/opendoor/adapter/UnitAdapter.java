/*
 * Adapts a list of Unit objects to a list view in which each row is a single text view showing the
 * unit's getUnit() value.
 */
package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.entity.Unit;

import java.util.List;

public class UnitAdapter extends BaseAdapter{

	Context context;
	List<Unit> units;

	LayoutInflater mInflater;

	public UnitAdapter(Context context, List<Unit> units) {
		this.context = context;
		this.units = units;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		
		return units.size();
	}

	@Override
	public Object getItem(int position) {
		
		return units.get(position);
	}

	@Override
	public long getItemId(int position) {
	
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Unit unit = units.get(position);
		// A recycled convertView is reused as it is and only its text is reset, so the row layout
		// must contain text_time.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_times, null,false);
		}
		TextView time = (TextView) convertView.findViewById(R.id.text_time);
		
		time.setText(unit.getUnit());
		
		return convertView;
	}

	
	
}
