/*
 * Supplies the picture cells of a post's grid from a list of CirclePic items. Each cell's image
 * comes from the memory cache or is fetched through the image loader. getView also sets the grid's
 * column count and sizes the cell from the stored window size. Cell size depends on how many
 * pictures the post has, so a lone picture is drawn larger than one of three.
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
import com.oblelor.opendoor.entity.CirclePic;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.StringHelper;

import java.util.List;

public class MyImageAdapter extends BaseAdapter {

	Context context;
	List<CirclePic> circlePics;
	ImageLoader imageLoader;
	LayoutInflater layoutInflater;
	boolean loadedImageList[];
	GridView picGrid;
	public MyImageAdapter(Context context,
			List<CirclePic> circlePics, GridView picGrid) {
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

		// Null or empty addresses become an empty string before the cache lookup, so the key is
		// never null.
		String logoUri = circlePics.get(position).getCircle_pic();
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
		
		// Sizes are fractions of Constants.windowWidth and windowHeight. On a 1080 by 1920 window,
		// one picture is 675 by 384 pixels, two are 540 by 432 each, and three or more are 360 by
		// 276.
		if(circlePics.size()==1){
			picGrid.setNumColumns(2);
			imageView.setVisibility(View.VISIBLE);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams((int)(Constants.windowWidth*0.625), (int)(Constants.windowHeight*0.2)));
		}
		
		if(circlePics.size()==2){
			picGrid.setNumColumns(2);
			imageView.setVisibility(View.VISIBLE);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams((int)(Constants.windowWidth*0.5), (int)(Constants.windowHeight*0.225)));
		} 
		// For three or more pictures the visibility is not set here, so the cell keeps the setting
		// of its layout or recycled view.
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
