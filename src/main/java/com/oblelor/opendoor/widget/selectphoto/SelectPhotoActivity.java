/*
 * Builds a grid of every device image path from the media store, newest first. GirdItemAdapter
 * tracks the picks in its static mSelectedImage list, while this screen updates the confirm label
 * through the listener callbacks. Confirm returns a copy of the picks. The camera path instead
 * saves the returned photo to a file and returns its path.
 */
package com.oblelor.opendoor.widget.selectphoto;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片：第一格拍照（返回1，"url"），其余为本机图片可多选（返回2，"urlList"）。
 * 发表页最多3张，已选的张数由"existNum"传入
 */
public class SelectPhotoActivity extends BaseActivity implements GirdItemAdapter.OnPhotoSelectedListener {

	private static final int MAX_NUM = 3;
	private static final int TAKE_PHOTO = 1;

	private GridView mGridView;
	private Button mConfirm;
	private GirdItemAdapter mAdapter;
	private List<String> mImgs = new ArrayList<String>();
	private int totalNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photo);
		((TextView) findViewById(R.id.title)).setText("选择图片");
		// With existNum 1, two more pictures may be picked.
		totalNum = MAX_NUM - getIntent().getIntExtra("existNum", 0);
		// 选中的图片是静态的，每次打开重新选
		GirdItemAdapter.mSelectedImage.clear();
		getImages();
		mGridView = (GridView) findViewById(R.id.gv_select_photo);
		mAdapter = new GirdItemAdapter(this, mImgs, totalNum);
		mAdapter.setOnPhotoSelectedListener(this);
		mGridView.setAdapter(mAdapter);
		mConfirm = (Button) findViewById(R.id.btn_select_photo_ok);
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GirdItemAdapter.mSelectedImage.size() == 0) {
					showToast("请选择图片");
					return;
				}
				Intent data = new Intent();
				// Copied so that the next clear of the shared static list does not empty the
				// returned list.
				data.putStringArrayListExtra("urlList", new ArrayList<String>(GirdItemAdapter.mSelectedImage));
				// Result codes 1 and 2 are plain numbers, not RESULT_OK, so callers tell camera
				// from gallery by the code.
				setResult(2, data);
				finish();
			}
		});
	}

	/**
	 * 从媒体库读出本机所有图片的路径，新的在前
	 */
	private void getImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor == null) {
			return;
		}
		// Rows whose DATA is null are skipped, so the adapter gets only real paths.
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			if (path != null) {
				mImgs.add(path);
			}
		}
		cursor.close();
	}

	@Override
	public void photoClick(List<String> images) {
		// For example, two picks out of a total of 3 reads 确定(2/3).
		mConfirm.setText("确定(" + images.size() + "/" + totalNum + ")");
	}

	@Override
	public void takePhoto() {
		try {
			// No output file is given, so the camera returns only a small bitmap in the extras
			// under data.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
		} catch (ActivityNotFoundException | SecurityException e) {
			// 没有相机应用，或清单声明了相机权限却未获授权
			showToast("无法打开相机");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != TAKE_PHOTO || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		// 相机返回的照片存成文件，把路径返回
		Bitmap photo = (Bitmap) data.getExtras().get("data");
		if (photo == null) {
			return;
		}
		// getExternalFilesDir returns null when external storage is unavailable, so app-internal
		// storage is the fallback.
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = getFilesDir();
		}
		// A name built from a millisecond timestamp keeps successive photos from overwriting each
		// other.
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			showToast("保存照片失败");
			return;
		}
		Intent result = new Intent();
		result.putExtra("url", file.getAbsolutePath());
		setResult(1, result);
		finish();
	}

	public void finishAc(View view) {
		finish();
		// The transition has to be set right after finish to apply to this exit.
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
}
