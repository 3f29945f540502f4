/*
 * Binds News items to list rows in reverse order, so the last item of the list appears at the top.
 * Each row's views are found once and kept in a ViewHolder stored as the row's tag. On each bind,
 * the title image, title and text of the matching item are filled in. The PullToRefreshListView
 * passed in is kept in a field.
 */
package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.entity.News;
import com.oblelor.opendoor.refresh.PullToRefreshListView;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.StringHelper;

import java.util.List;

public class NewsAdapter extends BaseAdapter {

	private final int TYPE_COUNT = 2;
	private final int FIRST_TYPE = 0;
	private final int OTHERS_TYPE = 1;
	Context mContext;
	LayoutInflater mInflater;
	List<News> news;
	ImageLoader imageLoader;
	PullToRefreshListView newsList;

	public NewsAdapter(Context context, List<News> list,
			PullToRefreshListView newsList) {
		mContext = context;
		news = list;
		mInflater = LayoutInflater.from(mContext);
		imageLoader = ImageLoader.getInstance();
		this.newsList = newsList;
	}

	@Override
	public int getCount() {
		return news.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// New rows are inflated and their three views cached in a ViewHolder. Recycled rows get
		// the holder back from the tag, so the lookups are not repeated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_item_news, null,
					false);
			viewHolder = new ViewHolder();
			viewHolder.newsLogo = (ImageView) convertView
					.findViewById(R.id.listview_item_news_logo);
			viewHolder.newsTitle = (TextView) convertView
					.findViewById(R.id.listview_item_news_title);

			viewHolder.newstext = (TextView) convertView
					.findViewById(R.id.listview_item_news_brief_s);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Items are shown newest first, so the list is read from the end
		String logoUri = news.get(news.size()-position-1).getTitle_image();
		if (StringHelper.isNullOrEmpty(logoUri)) {
			logoUri = "";
		}
		Bitmap bitmap = imageLoader.getMemoryCache().get(logoUri);
		if (bitmap != null) {
			viewHolder.newsLogo.setImageBitmap(bitmap);
		} else {
			imageLoader.displayImage(logoUri, viewHolder.newsLogo,
					Constants.optionsVideo);
		}
		// Only rows after the first are made visible here. Row 0 keeps whatever visibility its
		// layout or recycled view had.
		if (position > 0) {
			viewHolder.newsLogo.setVisibility(View.VISIBLE);
		}
		// Position maps to index size - position - 1: with 5 items, row 0 reads index 4 and row 4
		// reads index 0.
		viewHolder.newsTitle.setText(news.get(news.size()-position-1).getTitle());
		System.out.println(news.get(position).getContent()
				+ "=============================");
		viewHolder.newstext.setText(news.get(news.size()-position-1).getContent());
		return convertView;
	}

	class ViewHolder {
		ImageView newsLogo;
		TextView newsTitle;
		TextView newstext;

	}

}
