package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblelor.opendoor.R;

import java.util.List;

/**
 * Shows open-door records in reverse order, stripping characters from each end of the stored
 * string.
 */
public class OpenRecordAdapter extends BaseAdapter {
	Context context;

	List<String> allRecords;

	LayoutInflater mInflater;

	public OpenRecordAdapter(Context context,
			List<String> allRecords) {
		this.context = context;
		this.allRecords = allRecords;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return allRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return allRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(
							R.layout.listview_item_open_record, null, false);
		}

		TextView content = (TextView) convertView.findViewById(R.id.tv_open_content);
		// Row 0 shows the last record, cutting the first character (two when that record is also the
		// first, which carries the array's "[") and the final two (the quote and the array's "]").
		if(position==0){
			content.setText(allRecords
					.get(allRecords.size() - 1).substring(allRecords.size() == 1 ? 2 : 1,
							allRecords.get(allRecords.size() - 1).length() - 2));
			System.out.println(allRecords.get(position).substring(
					1, allRecords.get(position).length() - 9));
		}else if(position != allRecords.size()-1){
			content.setText(allRecords
					.get(allRecords.size() - position - 1).substring(1,
							allRecords.get(allRecords.size() - position - 1).length() - 1));
		}else{
			// The last row shows the first record, which still carries the array's "[" and a quote.
			content.setText(allRecords.get(0).substring(2, allRecords.get(0).length() - 1));
		}
		return convertView;
	}

}
