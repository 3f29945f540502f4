/*
 * Binds grid cells the same way as MyImageAdapter, but over plain image address strings, and every
 * picture count gets the same layout: three columns, with cells a third of the window width.
 * getView sets the grid's column count on each call.
 */
package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.StringHelper;

import java.util.List;

public class MyImageAdapter2 extends BaseAdapter {

	Context context;
	List<String> circlePics;
	ImageLoader imageLoader;
	LayoutInflater layoutInflater;
	boolean loadedImageList[];
	GridView picGrid;
	public MyImageAdapter2(Context context,
			List<String> circlePics, GridView picGrid) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		this.picGrid = picGrid;
		if (circlePics != null) {
			this.circlePics = circlePics;
		}
		loadedImageList = new boolean[circlePics.size()];
		for(int i=0;i<loadedImageList.length;i++){
			loadedImageList[i] = false;
		}
	}

	@Override
	public int getCount() {
		return circlePics.size();
	}

	@Override
	public Object getItem(int position) {
		return circlePics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.item_circle_gridview_images, null);
		}
		final ImageView imageView = (ImageView) convertView
				.findViewById(R.id.item_gridview);

		// Each list entry is the image address itself. Null or empty entries become an empty
		// string before the memory-cache lookup, and a miss is handed to the loader with the
		// optionsVideo display options.
		String logoUri = circlePics.get(position);
		if(StringHelper.isNullOrEmpty(logoUri)){
			logoUri = "";
		}
		Bitmap bitmap = imageLoader.getMemoryCache().get(logoUri);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageLoader.displayImage(logoUri, imageView,
					Constants.optionsVideo);
		}
		
		// All three branches set the same size. On a 1080 by 1920 window each cell is 360 by 276
		// pixels (1080 × 1/3, 1920 × 0.14375), whether there are one, two or more pictures.
		if(circlePics.size()==1){
			picGrid.setNumColumns(3);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams((int)(Constants.windowWidth*(1/3.0)), (int)(Constants.windowHeight*0.14375)));
		}
		
		if(circlePics.size()==2){
			picGrid.setNumColumns(3);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams((int)(Constants.windowWidth*(1/3.0)), (int)(Constants.windowHeight*0.14375)));
		} 
		// Visibility is not set in any branch, so it stays as the layout or the recycled cell has
		// it.
		if(circlePics.size()>=3) {
			picGrid.setNumColumns(3);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams((int)(Constants.windowWidth*(1/3.0)), (int)(Constants.windowHeight*0.14375)));
		}
		
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
	}

}
