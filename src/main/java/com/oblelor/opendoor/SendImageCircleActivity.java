/*
 * Builds a post of text plus pictures and publishes it. Paths chosen in a photo picker come back
 * through onActivityResult. Background threads decode and resize them into bitmaps and save
 * thumbnail files, and mHandler refreshes the grid on the UI thread. Sending is a loop driven by
 * handler: fetch a token and key, upload one thumbnail, append its URL, then fetch again until
 * every thumbnail is uploaded. It then posts the comma-joined URLs with the text and user id. The
 * lists bmp, drr and thumbdrr are removed from at the same index, so they must stay in step.
 */
package com.oblelor.opendoor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.oblelor.opendoor.activity.MainTainImagePagerActivity;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Bimp;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.FileUtils;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;
import com.oblelor.opendoor.widget.selectphoto.SelectPhotoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens for its own send button; grid taps and delete buttons use their own
 * listeners.
 */
public class SendImageCircleActivity extends BaseActivity implements
		View.OnClickListener {
	EditText et_push_content;
	GridView imgGridView;
	TextView titleView;
	Button btnSend;
	/**
	 * Decoded, resized bitmaps shown in the grid, in the same order as thumbdrr.
	 */
	public List<Bitmap> bmp = new ArrayList<Bitmap>(); 
	/**
	 * Original picked file paths; these are added before decoding, so they briefly lead the other
	 * two lists.
	 */
	public List<String> drr = new ArrayList<String>(); 
	/**
	 * Paths of the saved resized files under FileUtils.SDPATH; only these files are uploaded.
	 */
	public List<String> thumbdrr = new ArrayList<String>(); 
	private GridAdapter adapter = null;
	private final int PHOTO_ALBUM = 20;
	private final int PHOTO_ALBUM_FAILED = 201;

	private final int TAKING_PICTURES = 300;
	private final int TAKING_PICTURES_FAILED = 301;
	public static final int SEND_CIRCLE_SUCCESS = 601;
	public static final int SEND_CIRCLE_FAILED = 602;

	private final int REQUEST_SUCCESS = 3;
	File data;
	String imgStr = "";
	String token = "";
	String key = "";
	int userid = 0;
	private String phone;
	/**
	 * Collects "url," per uploaded image; onClick recreates it for each send.
	 */
	StringBuffer imgs = null;
	String baseImgUrl = Constants.imageUrl("http://cdn-bucket.example/");
	/**
	 * Intent flags of the launching intent; a value of 1 also marks the personal list for refresh
	 * after a successful send.
	 */
	int flag = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_card);
		userid = getIntSharePreferences("settings", "userid");
		phone = getStringSharePreferences("settings", "phone");
		flag = getIntent().getFlags();
		initView();
		addListener();
	}

	private void initView() {
		et_push_content = (EditText) findViewById(R.id.et_push_content);
		titleView = (TextView) findViewById(R.id.title_);
		titleView.setText("发表心情");
		btnSend = (Button) findViewById(R.id.btn_send_circle);
		btnSend.setOnClickListener(this);
		imgGridView = (GridView) findViewById(R.id.forum_card_post_gridview);
		adapter = new GridAdapter(this);
		imgGridView.setAdapter(adapter);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case PHOTO_ALBUM:
				adapter.notifyDataSetChanged();
				break;
			case PHOTO_ALBUM_FAILED:
			    drr.remove(msg.obj);
			    showToast("相册图片加载失败");
                adapter.notifyDataSetChanged();
                break;        
			case TAKING_PICTURES:
			    adapter.notifyDataSetChanged();
                break;
			case TAKING_PICTURES_FAILED:
			    drr.remove(msg.obj);
			    showToast("拍照图片加载失败");
	            adapter.notifyDataSetChanged();
	            break;
			default:
				break;
			}
			dismissLoadingDialog();
		}
	};
	
	private void addListener() {
		imgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cell at index bmp.size() is the add cell, because getCount appends it after
				// the bitmaps.
				if (position == bmp.size()) {
					String sdcardState = Environment.getExternalStorageState();
					if ("mounted".equals(sdcardState)) {//开启自定义相册
						Intent intent = new Intent(SendImageCircleActivity.this,SelectPhotoActivity.class);
						// Tells the picker how many paths are already chosen.
						intent.putExtra("existNum", drr.size());
						// Request code 100 is the one onActivityResult checks.
						startActivityForResult(intent, 100);
					} else {
						showToast("sdcard已拔出，不能选择照片");
					}
				} else {
					ArrayList<String> imageSmalls = new ArrayList<String>();
					ArrayList<String> imageBigs = new ArrayList<String>();
					Intent intent = new Intent(SendImageCircleActivity.this,MainTainImagePagerActivity.class);
					for (String data: drr) {
						imageSmalls.add("file://" + data);
						imageBigs.add("file://" + data);
					}
					intent.putStringArrayListExtra("imageSmall", imageSmalls);
					intent.putStringArrayListExtra("imageBig", imageBigs);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			}
		});
	}

	public void gridviewInit() {
		if (adapter != null) {
			adapter = null;
		}
		// A fresh adapter makes the grid ask getCount again after a deletion.
		adapter = new GridAdapter(this);
		imgGridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 returns a single path under "url", and code 2 returns a list under
		// "urlList". The paths go into drr before decoding; a path whose bitmap fails to load is
		// taken out again by its failure message.
		if (requestCode == 100 && resultCode == 1 && data != null) {
			drr.add(data.getStringExtra("url"));
			// Kept in a field because takeRunnable reads it on its own thread.
			filename = data.getStringExtra("url");
			showLoadingDialog("正在加载本地图片请稍后...");
			new Thread(takeRunnable).start();
		}
		if (requestCode == 100 && resultCode == 2 && data != null) {
			showLoadingDialog("正在加载本地图片请稍后...");
			// Replaced on each multi-select result; runnable reads whichever list is current.
			urlList = data.getStringArrayListExtra("urlList");
			drr.addAll(urlList);
			new Thread(runnable).start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	ArrayList<String> urlList = null;
	String filename = "";
	
	private Runnable takeRunnable = new Runnable() {
		@Override
		public void run() {
			Bitmap bitmap = getBimp(filename);
			if (bitmap != null) {
				bmp.add(bitmap);
				mHandler.sendEmptyMessage(TAKING_PICTURES);
			} else {
			    mHandler.obtainMessage(TAKING_PICTURES_FAILED, filename).sendToTarget();
			}
		}
	};
	
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// count reaches urlList.size() only if every path decodes. For example, with 3 paths
			// where the second fails, count ends at 2, so only one PHOTO_ALBUM_FAILED is sent and
			// that failure message refreshes the grid.
			int count = 0;
			for (int i=0; i<urlList.size(); i++) {
				Bitmap bmap = getBimp(urlList.get(i));
				if (bmap != null) {
					bmp.add(bmap);
					count++;
					if (count == urlList.size()) {
						mHandler.sendEmptyMessage(PHOTO_ALBUM);
					}
				} else {
				    mHandler.obtainMessage(PHOTO_ALBUM_FAILED, urlList.get(i)).sendToTarget();
				}
			}
		}

	};

	private Bitmap getBimp(String filename) {
		Bitmap bitmap = null;
		try {
			File file = new File(filename);
			// File.length() is 0 for a missing file as well as an empty one, so both give null
			// without decoding.
			if (file.length() == 0) {
				bitmap = null;
			} else {
				bitmap = Bimp.revitionImageSize(filename);
				// Keeps the text after the last slash, e.g. "/a/b/c.jpg" becomes "c.jpg", and
				// saves the thumbnail under that name.
				String newfilename = filename.substring(
						filename.lastIndexOf("/") + 1, filename.length());
				FileUtils.saveBitmap(bitmap, newfilename);
				// thumbdrr grows only when the saved file exists. Otherwise no bitmap is returned,
				// so the caller adds to bmp only when thumbdrr grew and the lists keep one length.
				if (FileUtils.isFileExist(newfilename)) {
					thumbdrr.add(FileUtils.SDPATH
							+ newfilename);
				} else {
					bitmap = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send_circle:
			// Text is checked first, then images; either being empty stops the send before any
			// network call.
			sendContent = et_push_content.getText().toString();
			if (StringHelper.isNullOrEmpty(sendContent)) {
				showToast("请说些什么吧~");
				break;
			}
			if (thumbdrr.size() == 0) {
				showToast("您还没有选择图片~");
				break;
			}
			showLoadingDialog("上传图片ing...");
			// The URL buffer and upload index are reset so a retry starts from the first
			// thumbnail.
			imgs = new StringBuffer();
			imgSize = 0;
			sendGetTokenReq();
			break;

		default:
			break;
		}
	}

	private void sendGetTokenReq() {
		// Without a connection, NETWORK_ERROR goes straight to handler and no thread starts.
		if(isConnNet(SendImageCircleActivity.this)) {
			showLoadingDialog("获取上传凭证中，请稍后");
			new Thread() {
				public void run() {
					// An empty response counts as failure, the same as a bad JSON body.
					String result = HttpPostHelper.download2(
							"/token/", initTokenParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								// Success needs state 200 and code 100. Any other code posts 1001.
								if (loginCode == 100) {
									/** 获取成功 **/
									token = jsonObject.optString("token");
									key = jsonObject.optString("key");
									// handler uploads the next thumbnail with this token and key,
									// or publishes when none remain.
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								} else {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							} else if (code == 404) {
								handler.sendEmptyMessage(Constants.REQUEST_FAILED);
							} else {
								handler.sendEmptyMessage(Constants.REQUEST_FAILED);
							}
		
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED);
						}
					} else {
						handler.sendEmptyMessage(Constants.REQUEST_FAILED);
					}
				}
			}.start();
					}else{
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	/**
	 * The token request carries only the stored phone number.
	 */
	private HashMap<String, Object> initTokenParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		return paramsMap;
	}
	
	private void sendPublishCircleReq() {
		if (isConnNet(SendImageCircleActivity.this)) {
			showLoadingDialog("发送友邻圈中...请稍后");
			new Thread() {
				public void run() {
					String result = HttpPostHelper.download2("/youlin/",
							initSendParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							System.out.println(code);
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								// Same two-level check as the token request: state 200 and code
								// 100 means published. Any other code under state 200 is a failure.
								if (loginCode == 100) {
									handler.sendEmptyMessage(SEND_CIRCLE_SUCCESS);
								} else {
									handler.sendEmptyMessage(SEND_CIRCLE_FAILED);
								}
							} else if (code == 404) {
								handler.sendEmptyMessage(SEND_CIRCLE_FAILED);
							} else {
								handler.sendEmptyMessage(SEND_CIRCLE_FAILED);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(SEND_CIRCLE_FAILED);
						}
					} else {
						handler.sendEmptyMessage(SEND_CIRCLE_FAILED);
					}
				}
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initSendParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// imgStr is filled by handler just before this request is started.
		paramsMap.put("images", imgStr);
		System.out.println("================" + imgStr);
		paramsMap.put("userid", userid);
		System.out.println("================" + userid);
		paramsMap.put("ycontent", sendContent);
		System.out.println("================" + sendContent);
		return paramsMap;
	}
	
	String sendContent = "";
	int imgSize = 0;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.REQUEST_SUCCESS://获取到token和key
				// A new manager is built for each token response, i.e. once per image.
				UploadManager uploadManager = new UploadManager(Constants.UPLOAD_CONFIG);
				// imgSize indexes the next thumbnail. Each success increments it and fetches a new
				// token, so n images take n+1 token requests. For example, with 2 images: token,
				// upload 0, token, upload 1, token, then imgSize 2 equals the size and the post is
				// sent.
				if (imgSize < thumbdrr.size()) {
					data = new File(thumbdrr.get(imgSize));
					uploadManager.put(data, key, token,
							new UpCompletionHandler() {
								@Override
								public void complete(String key,
										ResponseInfo info, JSONObject res) {
									Log.i("qiniu", key + ",\r\n " + info + ",\r\n "
											+ res);
									if (info.isOK()) {
										// The key passed to the callback is appended after the
										// base URL, with a trailing comma.
										imgs.append(baseImgUrl + key + ",");
										imgSize++;
										sendGetTokenReq();// 循环获取key、token
									} else {
										showToast("上传图片失败");
										// Resetting the index means a later send restarts from the
										// first image; onClick also clears imgs.
										imgSize = 0;
										dismissLoadingDialog();
									}
								}
							}, new UploadOptions(null, null, false,
									new UpProgressHandler() {
										public void progress(String key, double percent) {
										}
									}, null));
				} else {
					dismissLoadingDialog();
					showToast("上传成功");
					// Drops the final comma, so "u1,u2," becomes "u1,u2". imgs is non-empty here
					// because onClick refused an empty thumbdrr.
					imgStr = imgs.toString().substring(0, imgs.toString().length() - 1);
					sendPublishCircleReq();
				}
				break;
			case Constants.REQUEST_FAILED:
				showToast("获取上传证书失败，请重试");
				dismissLoadingDialog();
				break;
			case SEND_CIRCLE_SUCCESS:
				showToast("发表成功");
				// Static flags in Constants record that the post lists need refreshing.
				Constants.isRefreshCircle = true;
				if (flag == 1) {
					Constants.isRefreshPersonCircle = true;
				}
				dismissLoadingDialog();
				finish();
				overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
				break;
			case SEND_CIRCLE_FAILED:
				showToast("发表失败");
				dismissLoadingDialog();
				break;
			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
				dismissLoadingDialog();
				break;
			}
		}
	};
	
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The add cell appears only while fewer than 3 bitmaps are shown: 2 bitmaps give 3
			// cells, and 3 bitmaps give 3 cells with no add cell.
			return (bmp.size() < 3) ? (bmp.size() + 1) : bmp.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView,ViewGroup parent) {
			// Copies the position so the delete listener removes the cell it was bound for.
			final int sign = position;
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.grid_item_post_photo,null);
				holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
				holder.bt = (Button) convertView.findViewById(R.id.item_grida_bt);
				// Keeps the delete button drawn above the image in the cell.
				holder.bt.bringToFront();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == bmp.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_addpic_unfocused));
				holder.bt.setVisibility(View.GONE);
				if (position == 3) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(bmp.get(position));
				holder.bt.setVisibility(View.VISIBLE);
				holder.bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Frees the bitmap's pixels, then removes the same index from all three
						// lists so they stay aligned, and rebuilds the grid.
						bmp.get(sign).recycle();
						bmp.remove(sign);
						drr.remove(sign);
						thumbdrr.remove(sign);
						gridviewInit();
					}
				});
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
			public Button bt;
		}
	}

	/**
	 * Closes with the same slide-out animation used by the back key and a successful send.
	 */
	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled (repeat count 0); held repeats fall through to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.finish_left_in,R.anim.finish_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
