/*
 * Backs a photo-picker grid with two modes. With no directory path, position 0 is a camera tile
 * and position n shows mDatas[n-1], which is used as a full path. With a directory path, every
 * cell is an image whose path is mDirPath plus the name. Selections are kept as full paths in the
 * static mSelectedImage, which all instances share and which outlives any one adapter. The list is
 * capped at totalNum, and after each accepted toggle the whole list is passed to the listener. A
 * listener must be set before a tile is tapped.
 */
package com.oblelor.opendoor.widget.selectphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class GirdItemAdapter extends BaseAdapter {
	/**
	 * 用户选择的图片，存储为图片的完整路径
	 */
	public static List<String> mSelectedImage = new ArrayList<String>();

	// 如果是第一个条目，则为照相
	final int VIEW_TYPE_COUNT = 2;
	/**
	 * A list view needs type values in the range [0, getViewTypeCount()), so these must stay 0 and
	 * 1.
	 */
	final int TYPE_TAKE_PHOTO = 0;
	final int TYPE_IMAGE = 1;
	/**
	 * 图片的文件夹路径
	 */
	private String mDirPath = "";

	/**
	 * The cap stays at 9 unless the three-argument constructor with a number is used.
	 */
	private int totalNum = 9;

	/**
	 * Constructors and changeData assign the caller's list directly, so outside changes to it show
	 * up here after notifyDataSetChanged.
	 */
	private List<String> mDatas = new ArrayList<String>();
	private Context context;
	public OnPhotoSelectedListener onPhotoSelectedListener;
	/**
	 * 图片选择的事件的回调
	 *
	 */
	public interface OnPhotoSelectedListener {
		void photoClick(List<String> images);
		void takePhoto();
	}

	public GirdItemAdapter(Context context, List<String> mDatas) {
		this.context = context;
		this.mDatas = mDatas;
	}
	public GirdItemAdapter(Context context, List<String> mDatas,int totalNum) {
		this.context = context;
		this.mDatas = mDatas;
		this.totalNum = totalNum;
	}

	/**
	 * Names are appended to dirPath with no separator, so it needs a trailing separator for the
	 * result to be a file path.
	 */
	public GirdItemAdapter(Context context, List<String> mDatas, String dirPath) {
		this.context = context;
		this.mDatas = mDatas;
		this.mDirPath = dirPath;
	}

	/**
	 * 将文件夹数据更新到gridview
	 */
	public void changeData(List<String> data, String mDirPath) {
		// This can also switch mode: an empty or null path brings back the camera tile.
		this.mDatas = data;
		this.mDirPath = mDirPath;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// In camera mode the extra cell is the camera tile, e.g. 5 names give 6 cells.
		if (!StringHelper.isNullOrEmpty(mDirPath)) {
			return mDatas.size();
		} else {
			return mDatas.size() + 1;
		}
	}

	@Override
	public String getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * 
	 * 方法描述：2种viewtype
	 */
	@Override
	public int getItemViewType(int position) {
		if (!StringHelper.isNullOrEmpty(mDirPath)) {
			return  TYPE_IMAGE;
		} else {
			return position == 0 ? TYPE_TAKE_PHOTO : TYPE_IMAGE;
		}
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	/**
	 * This is shared by all rows and overwritten on every bind. Each click listener copies its
	 * value when created, so a later bind does not change it.
	 */
	int newposition = 0;
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		ViewHolder2 viewHolder2 = null;
		int viewType = getItemViewType(position);
		// A recycled view comes from a cell of the same type, so its tag holds the matching holder
		// class.
		if (convertView == null) {
			switch (viewType) {
			case TYPE_TAKE_PHOTO:
				convertView = LayoutInflater.from(context).inflate(
						R.layout.grid_item2, null);
				viewHolder2 = new ViewHolder2();
				viewHolder2.id_item_image2 = (LinearLayout) convertView
						.findViewById(R.id.id_item_image2);
				convertView.setTag(viewHolder2);
				break;
			case TYPE_IMAGE:
				convertView = LayoutInflater.from(context).inflate(
						R.layout.grid_item, null);
				viewHolder = new ViewHolder();
				viewHolder.id_item_image = (ImageView) convertView
						.findViewById(R.id.id_item_image);
				viewHolder.id_item_select = (ImageButton) convertView
						.findViewById(R.id.id_item_select);
				convertView.setTag(viewHolder);
				break;
			default:
				break;
			}

		} else {
			switch (viewType) {
			case TYPE_TAKE_PHOTO:

				viewHolder2 = (ViewHolder2) convertView.getTag();
				break;
			case TYPE_IMAGE:

				viewHolder = (ViewHolder) convertView.getTag();
				break;
			default:
				break;
			}
		}
		switch (viewType) {
		case TYPE_TAKE_PHOTO:
			viewHolder2.id_item_image2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPhotoSelectedListener.takePhoto();
				}
			});
			break;
		case TYPE_IMAGE:
			// 重置状态
			viewHolder.id_item_select.setBackgroundResource(R.drawable.picture_unselected);
			viewHolder.id_item_image.setBackgroundResource(R.drawable.pictures_no);
			if (mDirPath == null || mDirPath.equals("")) {
				// The camera tile takes position 0, e.g. grid position 3 shows mDatas[2].
				newposition = position - 1;
				ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(mDatas.get(newposition), viewHolder.id_item_image);
			} else {
				newposition = position;
				ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(mDirPath + mDatas.get(newposition), viewHolder.id_item_image);
			}
			
			// 设置图片点击事件
			viewHolder.id_item_image.setColorFilter(null);
			// The listener gets the index into mDatas, not the grid position.
			viewHolder.id_item_image
					.setOnClickListener(new MyOnClickListener(viewHolder,
							newposition));

			// 判断当前图片是否被选中
			if (mSelectedImage.contains(mDirPath + mDatas.get(newposition))) {
				// In camera mode mDirPath is empty, so the lookup key is the name itself. A
				// selected tile gets a #77 black overlay, about 47% opaque, and an unselected one
				// gets a fully clear overlay.
				viewHolder.id_item_select
						.setImageResource(R.drawable.pictures_selected);
				viewHolder.id_item_image.setColorFilter(Color
						.parseColor("#77000000"));
			} else {
				viewHolder.id_item_select
						.setImageResource(R.drawable.picture_unselected);
				viewHolder.id_item_image.setColorFilter(Color
						.parseColor("#00000000"));
			}
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * It keeps the holder so it can redraw the same cell. When the view is recycled, the next bind
	 * installs a new listener.
	 */
	class MyOnClickListener implements View.OnClickListener {
		ViewHolder holder;
		int position;

		MyOnClickListener(ViewHolder holder, int position) {
			this.holder = holder;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The key is built the same way as in getView, so membership checks and removals match
			// what was drawn.
			if (mSelectedImage.contains(mDirPath + mDatas.get(position))) {// 已经选择过该图片
				mSelectedImage.remove(mDirPath + mDatas.get(position));
				holder.id_item_select
						.setImageResource(R.drawable.picture_unselected);

				holder.id_item_image.setColorFilter(null);
			} else {
				// 未选择该图片,判断是否超过数量
				if(mSelectedImage.size()>=GirdItemAdapter.this.totalNum){
					Toast.makeText(context, "最多选"+GirdItemAdapter.this.totalNum+"张", Toast.LENGTH_SHORT).show();
					return;
				}
				mSelectedImage.add(mDirPath + mDatas.get(position));

				holder.id_item_select
						.setImageResource(R.drawable.pictures_selected);
				holder.id_item_image.setColorFilter(Color
						.parseColor("#77000000"));
			}
			// This runs after both adding and removing, but not when the cap refuses the tap,
			// since that branch returns first.
			onPhotoSelectedListener.photoClick(mSelectedImage);
		}

	}

	class ViewHolder {
		ImageView id_item_image;
		ImageButton id_item_select;
	}
	class ViewHolder2 {
		LinearLayout id_item_image2;
	}
	public void setOnPhotoSelectedListener(OnPhotoSelectedListener onPhotoSelectedListener) {
		this.onPhotoSelectedListener = onPhotoSelectedListener;
	}



}
