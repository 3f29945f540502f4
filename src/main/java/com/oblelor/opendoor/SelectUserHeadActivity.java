/*
 * Lets the signed-in user pick a photo, shows a preview, uploads it to Qiniu storage and then
 * sends the new image URL to the server as the user's icon. Picking starts SelectPhotoActivity.
 * Its result is compressed on a worker thread by getBimp, which adds the saved copy to thumbdrr
 * and the bitmap to bmp, and the Handler then shows bmp's first entry. Uploading is a loop driven
 * through the Handler: each Constants.REQUEST_SUCCESS message, posted once /token/ returns a token
 * and key, uploads thumbdrr[imgSize], and each successful upload requests a fresh token for the
 * next file. When every file is uploaded, the comma-joined URLs go to /changeicon/ and into the
 * "userhead" preference, and the activity finishes.
 */
package com.oblelor.opendoor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.oblelor.opendoor.adapter.SelectUserHeadAdapter;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.Bimp;
import com.oblelor.opendoor.util.FileUtils;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.MyGridView;
import com.oblelor.opendoor.util.StringHelper;
import com.oblelor.opendoor.widget.selectphoto.SelectPhotoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectUserHeadActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	MyGridView myGridView;
	/**
	 * Handler message codes. The album and camera results each have a success code, which shows
	 * bmp's first bitmap, and a failure code, which shows a toast.
	 */
	private final int PHOTO_ALBUM = 20;
	private final int PHOTO_ALBUM_FAILED = 201;
	private final int TAKING_PICTURES = 300;
	private final int TAKING_PICTURES_FAILED = 301;
	private final int REQUEST_SUCCESS = 3;
	// 修改头像返回结果
	public static final int CHANGE_ICON_SUCCESS = 601;
	public static final int CHANGE_ICON_FAILED = 602;
	TextView titleView;
	SelectUserHeadAdapter headAdapter;
	/**
	 * Bitmaps decoded from the picked files, in pick order. The preview always shows index 0.
	 */
	public List<Bitmap> bmp = new ArrayList<Bitmap>();
	/**
	 * Paths of the compressed copies under FileUtils.SDPATH. These, not drr, are the files that
	 * get uploaded, and while this list is empty the upload button only shows a toast.
	 */
	public List<String> thumbdrr = new ArrayList<String>();
	ArrayList<String> urlList = null;
	int flag = 0;
	private ImageView send_circle;
	Button btn_send_circle;
	private ImageView head_photo;
	private TextView selecthead;
	private Button btn_photo;
	/**
	 * Upload token and object key from the latest /token/ reply. Each upload uses the pair once,
	 * so a new pair is requested before every file.
	 */
	String token = "";
	String key = "";
	/**
	 * Prefix joined with each uploaded key to form the stored image URL.
	 */
	String baseImgUrl = Constants.imageUrl("http://img-bucket.example/");
	private String PHOTO = "photo";
	/**
	 * Raw paths returned by the picker. The list is cleared on every new pick.
	 */
	public List<String> drr = new ArrayList<String>();
	int userid = 0;
	String phone = "";
	/**
	 * Index into thumbdrr of the next file to upload. When it equals the list size, every file is
	 * done.
	 */
	int imgSize = 0;
	/**
	 * Comma-joined URLs without the trailing comma. It is sent as uicon and saved as userhead.
	 */
	String imgStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user_head);
		// Both values come from the settings preferences. phone is the only parameter of the token
		// request and is also sent to /changeicon/.
		userid = getIntSharePreferences("settings", "userid");
		phone = getStringSharePreferences("settings", "phone");
		titleView = (TextView) findViewById(R.id.title_);
		titleView.setText("选择头像");
		head_photo = (ImageView) findViewById(R.id.head_photo);
		head_photo.setOnClickListener(this);
		selecthead = (TextView) findViewById(R.id.select_head);
		selecthead.setOnClickListener(this);
		btn_photo = (Button) findViewById(R.id.btn_head_photo);
		btn_photo.setOnClickListener(this);
		btn_send_circle = (Button) findViewById(R.id.btn_send_circle);
		btn_send_circle.setVisibility(View.GONE);
		btn_send_circle.setOnClickListener(this);
	}

	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.finish_left_in,
					R.anim.finish_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_head:
			// Clearing all three lists makes each pick replace the previous one, so existNum is
			// always 0 here.
			drr.clear();
			bmp.clear();
			thumbdrr.clear();
			String sdcardState = Environment.getExternalStorageState();
			// Compares against the literal value of Environment.MEDIA_MOUNTED, so picking runs
			// only when external storage is readable and writable.
			if ("mounted".equals(sdcardState)) {
				Intent intent = new Intent(SelectUserHeadActivity.this,
						SelectPhotoActivity.class);
				intent.putExtra("existNum", drr.size());
				startActivityForResult(intent,100);
			} else {
				showToast("sdcard已拔出，不能选择照片");
			}
			break;
		case R.id.btn_head_photo:
			if (thumbdrr.size() == 0) {
				showToast("您还没有选择图片~");
			} else {
				// imgs and imgSize must be reset before the first token request, because case 1000
				// appends each uploaded URL to imgs and uploads from thumbdrr[imgSize].
				imgs = new StringBuffer();
				imgSize = 0;
				showLoadingDialog("上传头像...请稍后");
				sendGetTokenReq();
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * Created on the main thread, so every message below is handled there. Apart from the final
	 * upload step, which returns early, each message ends by dismissing the loading dialog.
	 */
	Handler handler = new Handler() {
		private File data;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PHOTO_ALBUM:
				head_photo.setImageBitmap(null);
				head_photo.setImageBitmap(bmp.get(0));
				break;
			case PHOTO_ALBUM_FAILED:
				showToast("拍照图片加载失败");
				break;
			case TAKING_PICTURES:
				head_photo.setImageBitmap(null);
				head_photo.setImageBitmap(bmp.get(0));
				break;
			case TAKING_PICTURES_FAILED:
				showToast("拍照图片加载失败");
				break;

				/**
				 * 拿到令牌后上传头像
				 */
			case Constants.REQUEST_SUCCESS:
				UploadManager uploadManager = new UploadManager(Constants.UPLOAD_CONFIG);
				// Worked through for two files. First token, upload thumbdrr[0], imgs becomes
				// "<base>k1," and imgSize becomes 1. Second token, upload thumbdrr[1], imgs
				// becomes "<base>k1,<base>k2," and imgSize becomes 2. One more token reply then
				// reaches the else branch.
				if(imgSize<thumbdrr.size()){
				 data = new File(thumbdrr.get(imgSize));
				uploadManager.put(data, key, token, new UpCompletionHandler() {
					@Override
					public void complete(String key,
							ResponseInfo info, JSONObject res) {
						Log.i("qiniu", key + ",\r\n " + info + ",\r\n "
								+ res);
						if(info.isOK()){
							imgs.append(baseImgUrl + key+",");
							imgSize++;
							sendGetTokenReq();
						dismissLoadingDialog();
						}else{
							showToast("上传图片失败");
							// Only the index resets here; imgs keeps earlier URLs until the next
							// press of the upload button recreates it.
							imgSize=0;
						}
					}
				}, new UploadOptions(null, null, false,
						new UpProgressHandler() {
							public void progress(String key, double percent) {
							}
						}, null));
				}else{
					dismissLoadingDialog();
					showToast("上传成功");
					// The empty-list check in onClick guarantees at least one URL with a trailing
					// comma here, so dropping the last character gives e.g. "<base>k1,<base>k2".
					imgStr = imgs.toString().substring(0,
							imgs.toString().length() - 1);
					sendChangeIconReq();
					// The preference is written without waiting for the /changeicon/ reply. The
					// return skips the final dismiss because the dialog was already closed above.
					setStringSharedPreferences("settings", "userhead", imgStr);
					finish();
					return;
				}
			
				
				break;
			case Constants.REQUEST_FAILED:
				showToast("上传头像失败");
				break;
			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
				break;
			}
			dismissLoadingDialog();
		}
	};
	/**
	 * 请求参数
	 */
	private HashMap<String, Object> initUpdateParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		System.out.println("phone" + phone);
		paramsMap.put("uicon", imgStr);
		System.out.println("phone============================" + imgStr);
		return paramsMap;
	}

	/**
	 * 发送修改头像的请求
	 */
	private void sendChangeIconReq() {
		if (isConnNet(SelectUserHeadActivity.this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/changeicon/", initUpdateParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							System.out.println("");
							int code = jsonObject.optInt("state");
							System.out.println(code);
							// On /changeicon/, a "state" of 200 together with a "code" of 100
							// means the update succeeded. Any other state, a JSON error or an
							// empty reply maps to CHANGE_ICON_FAILED.
							if (code == 200) {
								// 获取返回数据
								int loginCode = jsonObject.optInt("code");
								// A state of 200 with a code other than 100 or 101 posts no
								// message at all.
								if (loginCode == 100) {// 更新成功
									System.out.println("头像" + result);
									handler.sendEmptyMessage(CHANGE_ICON_SUCCESS);
								} else if (loginCode == 101) {// 失败
									handler.sendEmptyMessage(CHANGE_ICON_FAILED);
								}
							} else if (code == 404) {
								handler.sendEmptyMessage(CHANGE_ICON_FAILED);
							} else {
								handler.sendEmptyMessage(CHANGE_ICON_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(CHANGE_ICON_FAILED);
						}
					} else {
						handler.sendEmptyMessage(CHANGE_ICON_FAILED);
					}
				}
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	int selectIndex = 0;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// position is zero-based, so the toast calls the first picture picture 0.
		selectIndex = position;
		switch (parent.getId()) {
		case R.id.circle_gridview_pics:
			showToast("您当前选中的是第" + selectIndex + "张图片");
			break;
		default:
			break;
		}
	}

	/**
	 * 页面跳转返回
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 carries one path under "url" and is decoded by takeRunnable. Result code 2
		// carries a list under "urlList" and is decoded by runnable. Both decode off the main
		// thread and report back through the Handler.
		if (requestCode == 100 && resultCode == 1 && data!=null) {
			drr.add(data.getStringExtra("url"));
			// takeRunnable reads this shared field, so it must be set before the thread starts.
			filename  = data.getStringExtra("url");
			showLoadingDialog("正在加载本地图片请稍后...");
			new Thread(takeRunnable).start();
		}
		if (requestCode == 100 && resultCode == 2	&& data!=null) {
			showLoadingDialog("正在加载本地图片请稍后...");
			urlList = data.getStringArrayListExtra("urlList");
			drr.addAll(urlList);
			new Thread(runnable).start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	String filename = "";

	private Bitmap getBimp(String filename) {
		Bitmap bitmap = null;
		try {
			// A missing file also reports length 0, so both cases return null without decoding.
			if (new File(filename).length() == 0) {
				bitmap = null;
			} else {
				// 压缩图片
				bitmap = Bimp.revitionImageSize(filename);
				// Keeps only the name after the last slash, so "/sdcard/DCIM/a.jpg" is saved as
				// "a.jpg".
				String newfilename = filename.substring(
						filename.lastIndexOf("/") + 1, filename.length());
				FileUtils.saveBitmap(bitmap, newfilename);
				// Only the saved copy's path is uploaded, never the original file; without it no
				// bitmap is returned, so the preview never shows a photo that can't be uploaded.
				if (FileUtils.isFileExist(newfilename)) {
					thumbdrr.add(FileUtils.SDPATH + newfilename);
				} else {
					bitmap = null;
				}
			}
		} catch (Exception e) {
			// The exception is printed and whatever bitmap was produced before it is returned.
			e.printStackTrace();
		}
		return bitmap;
	}

	// 从本地图库拿到的图片
	Runnable takeRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads the filename field set in onActivityResult.
			Bitmap bitmap = getBimp(filename);
			if (bitmap != null) {
				bmp.add(bitmap);
				handler.sendEmptyMessage(TAKING_PICTURES);
			} else {
				handler.sendEmptyMessage(TAKING_PICTURES_FAILED);
			}
		}
	};

	// 从本地图库拿到的所有图片
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			int count = 0;
			for (int i = 0; i < urlList.size(); i++) {
				Bitmap bmap = getBimp(urlList.get(i));
				if (bmap != null) {
					bmp.add(bmap);
					count++;
					// PHOTO_ALBUM is posted only when every file decodes. With three paths where
					// the second fails, count stops at 2, so one failure toast appears and the
					// preview is not set, although the other two copies are still in thumbdrr.
					if (count == urlList.size()) {
						handler.sendEmptyMessage(PHOTO_ALBUM);
					}
				} else {
					handler.sendEmptyMessage(PHOTO_ALBUM_FAILED);
				}
			}
		}
	};

	/**
	 * Called once per file plus once more. Each success message makes the Handler either upload
	 * the next file or, when none remain, finish the update.
	 */
	private void sendGetTokenReq() {
		if (isConnNet(SelectUserHeadActivity.this)) {
			// Showing the dialog here keeps it up between uploads, since the upload callback
			// dismisses it after each file.
			showLoadingDialog("上传头像...请稍后");
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2("/token/",
							initTokenParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							System.out.println(result);
							int code = jsonObject.optInt("state");
							// A successful /token/ reply has a "state" of 200 and a "code" of 100,
							// and carries "token" and "key". Any other code, any other state, a
							// parse error or an empty body all map to 1001.
							if (code == 200) {
								// 获取返回数据
								int loginCode = jsonObject.optInt("code");
								if (loginCode == 100) {// 更新成功
									// token and key are written on this worker thread before the
									// message is posted, so the Handler reads the new pair.
									token = jsonObject.optString("token");
									System.out.println("=======哈哈哈====");
									key = jsonObject.optString("key");
									System.out.println(key);
									System.out.println("======哈哈哈=====" + key);
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								} else {// 失败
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
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initTokenParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		return paramsMap;
	}

	/**
	 * Collects "<base><key>," for each uploaded file. It is recreated on every press of the upload
	 * button.
	 */
	private StringBuffer imgs;

	/**
	 * 参数返回组对象
	 */
	private HashMap<String, Object> initSendParams() {
		// Pairs the joined URL string with the stored user id under "images" and "userid".
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("images", imgStr);
		System.out.println(imgStr);
		paramsMap.put("userid", userid);
		return paramsMap;
	}

}
