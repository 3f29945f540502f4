/*
 * Collects a repair description and photos, uploads the photos one by one and then posts a repair
 * request. Photos from a picker activity are resized on worker threads. Three index-aligned lists
 * hold each photo's source path, resized copy path and bitmap, and the grid adapter draws its
 * tiles from the bitmap list. Sending checks for text and at least one resized photo, then loops:
 * fetch a token, upload one resized file, record its URL, fetch the next token, until no files
 * remain. The comma-joined URLs are then split into image fields and posted with the phone,
 * community and text, and success closes the screen.
 */
package com.oblelor.opendoor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Bimp;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.FileUtils;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;
import com.oblelor.opendoor.widget.selectphoto.SelectPhotoActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendImageMaintainActivity extends BaseActivity
        implements View.OnClickListener {
    TextView btnSend;
    TextView titleView;
    EditText et_push_content;
    /**
     * Text read from the edit box when send is pressed; it is posted as the request content.
     */
    String sendContent = "";
    GridView imgGridView;
    /**
     * Bitmaps shown in the grid. Index i here, in drr and in thumbdrr must belong to the same
     * photo, because the delete button removes the same index from all three lists.
     */
    public List<Bitmap> bmp = new ArrayList<>();
    /**
     * Source paths returned by the picker. A path is added before its bitmap loads and is taken
     * out again by its failure message, so while loading runs this list can hold more entries than
     * bmp.
     */
    public List<String> drr = new ArrayList<>();
    /**
     * Paths of the resized copies under FileUtils.SDPATH. These files, not the source paths, are
     * uploaded, and an empty list blocks sending.
     */
    public List<String> thumbdrr = new ArrayList<>();
    private GridAdapter adapter = null;
    /**
     * Message codes for mHandler: the plain codes only refresh the grid, and the failure codes
     * also carry the failed path in msg.obj.
     */
    private final int PHOTO_ALBUM = 20;
    private final int PHOTO_ALBUM_FAILED = 201;
    private final int TAKING_PICTURES = 300;
    private final int TAKING_PICTURES_FAILED = 301;
    private final int REQUEST_SUCCESS = 3;
    /**
     * Read from the settings preferences in onCreate. Phone goes into both the token request and
     * the repair request.
     */
    private String phone;
    private String community;
    private String time;
    /**
     * First, second and third image URLs, filled from imgs by initSendParams.
     */
    String imgStr = "";
    String imgStr1 = "";
    String imgStr2 = "";
    /**
     * Upload token and object key from the latest token reply; each image upload asks for a new
     * pair.
     */
    String token = "";
    String key = "";
    int userid = 0;
    /**
     * Gets "base URL + key," appended for each finished upload and is recreated on every send.
     */
    StringBuffer imgs = null;
    String baseImgUrl = Constants.imageUrl("http://cdn.example/");
    /**
     * The launching intent's flags; a value of 1 also marks the personal repair list for refresh
     * after a successful send.
     */
    int flag = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintain_push);
        phone = getStringSharePreferences("settings", "loginName");
        community = getStringSharePreferences("settings", "community");
        Intent intent = getIntent();
        flag = intent.getFlags();
        initView();
        addListener();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time = sDateFormat.format(new Date());
        // Read access is requested only when it is not yet granted; onCreate does not wait for the
        // answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_STORAGE);
        }
    }

    /**
     * Binds the views and attaches an adapter that at first shows only the add tile, since bmp is
     * still empty and getCount gives 0 + 1.
     */
    private void initView() {
        et_push_content = (EditText) findViewById(R.id.et_push_content);
        titleView = (TextView) findViewById(R.id.title_);
        titleView.setText("物业报修");
        btnSend = (TextView) findViewById(R.id.btn_send_circle);
        btnSend.setOnClickListener(this);
        imgGridView = (GridView) findViewById(R.id.forum_card_post_gridview);
        adapter = new GridAdapter(this);
        imgGridView.setAdapter(adapter);
    }




    private void addListener() {
        imgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The tile at position bmp.size() is the add tile at the end of the grid; with two
                // bitmaps it is position 2.
                if (position == bmp.size()) {
                    String sdcardState = Environment.getExternalStorageState();//获得SDcard状态
                    if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
                        Intent intent = new Intent(SendImageMaintainActivity.this, SelectPhotoActivity.class);
                        // Passes the number of paths already held to the picker.
                        intent.putExtra("existNum", drr.size());

                        startActivityForResult(intent, 100);
                    } else {
                        showToast("sdcard已拔出，不能选择照片");
                    }
                } else {
                    ArrayList<String> imageSmalls = new ArrayList<>();
                    ArrayList<String> imageBigs = new ArrayList<>();
                    Intent intent = new Intent(SendImageMaintainActivity.this, MainTainImagePagerActivity.class);
                    for (String imagePath : drr) {
                        imageSmalls.add("file://" + imagePath);
                        imageBigs.add("file://" + imagePath);
                    }
                    intent.putStringArrayListExtra("imageSmall", imageSmalls);
                    intent.putStringArrayListExtra("imageBig", imageBigs);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Replaces the adapter with a new one so the grid reads bmp again from index 0; it runs after
     * a delete has shifted the indexes.
     */
    public void gridviewInit() {
        if (adapter != null) {
            adapter = null;
        }
        adapter = new GridAdapter(this);
        imgGridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The picker answers with result 1 for a single "url" and result 2 for a "urlList". The
        // paths go into drr straight away, while the thumbnails and bitmaps are built on a worker
        // thread; a path that fails to load is taken out again by its failure message.
        if (requestCode == 100 && resultCode == 1 && data != null) {
            drr.add(data.getStringExtra("url"));
            // filename hands the path to takeRunnable, so it must be set before the thread starts.
            filename = data.getStringExtra("url");
            showLoadingDialog("正在加载本地图片请稍后...");
            new Thread(takeRunnable).start();
        }
        if (requestCode == 100 && resultCode == 2 && data != null) {
            showLoadingDialog("正在加载本地图片请稍后...");
            // urlList is handed to runnable the same way, before its thread starts.
            urlList = data.getStringArrayListExtra("urlList");
            drr.addAll(urlList);
            new Thread(runnable).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created with the activity, so it runs on that thread and updates the grid for the worker
     * threads. Failure codes remove the path in msg.obj from drr by equality, which takes out the
     * first matching entry. Every message, success or failure, closes the loading dialog.
     */
    private Handler mHandler = new Handler() {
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

            }

            dismissLoadingDialog();

        }
    };

    /**
     * This returns null for an empty or missing file. Otherwise it saves a resized copy under
     * FileUtils.SDPATH with the same file name. Only when that copy exists is its path added to
     * thumbdrr, which is the list that is uploaded; else it returns null too.
     */
    private Bitmap getBimp(String filename) {
        Bitmap bitmap = null;
        try {
            File file = new File(filename);
            if (file.length()==0) {
                bitmap = null;
            } else {

                bitmap = Bimp.revitionImageSize(filename);
                // Keeps only the part after the last slash, so /a/b/c.jpg gives c.jpg as the
                // copy's name.
                String newfilename = filename.substring(filename.lastIndexOf("/")+1,filename.length());
                FileUtils.saveBitmap(bitmap,newfilename);
                /**
                 * 获取保存成功后，加入到需要上传的路径数组中，做异步上传图片处理
                 */
                if (FileUtils.isFileExist(newfilename)){
                    thumbdrr.add(FileUtils.SDPATH+newfilename);
                } else {
                    bitmap = null;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    ArrayList<String> urlList = null;
    String filename = "";

    /**
     * Loads the single picked photo. getBimp adds the copy path before this adds the bitmap, so
     * bmp and thumbdrr grow together.
     */
    Runnable takeRunnable = new Runnable() {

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

    /**
     * Loads each path of urlList in order. The refresh message is sent only when count reaches
     * urlList.size(), that is when every path loaded; each failed path sends its own failure
     * message instead, which also refreshes the grid. With three paths and one failing, count ends
     * at 2 and only the failure message is sent. An empty list sends no message.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            int count = 0;
            for (int i = 0; i < urlList.size(); i++) {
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


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_circle:

                sendContent = et_push_content.getText().toString();
                // Text is checked before photos; both must be present before any network call.
                if (StringHelper.isNullOrEmpty(sendContent)) {
                    showToast("请说些什么吧~");
                } else if (thumbdrr.size() == 0) {
                    showToast("您还没有选择图片~");
                } else if (thumbdrr.size() > 0) {
                    showLoadingDialog("上传图片ing...");
                    imgs = new StringBuffer();
                    // each send starts uploading from the first image again
                    imgSize = 0;
                    sendGetTokenReq();
                }

                break;
        }
    }



    /**
     * Asks the server on a new thread for an upload token and key, sending only the phone, and
     * reports the result through handler. It runs once when sending starts and again after each
     * finished upload, so every image gets its own token and key.
     */
    private void sendGetTokenReq() {
        if (isConnNet(SendImageMaintainActivity.this)) {

            showLoadingDialog("获取上传凭证中，请稍后");
            new Thread() {
                @Override
                public void run() {
                    String result = HttpPostHelper.download2("/qiniu/token/", initTokenParams());
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.optInt("state");
                            // A token is taken only when state is 200 and code is 100. Every other
                            // pair, and a parse error or empty reply, ends in message 1001.
                            if (state == 200) {
                                int code = jsonObject.optInt("code");
                                if (code == 100) {
                                    token = jsonObject.optString("token");
                                    key = jsonObject.optString("key");
                                    handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
                                } else {
                                    handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                                }

                            } else if (state == 404) {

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
            // With no connection nothing is sent, and the handler shows the network message.
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }
    }

    private HashMap<String, Object> initTokenParams() {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("phone", phone);
        return paramsMap;
    }


    /**
     * The resized file currently being uploaded.
     */
    File data ;
    /**
     * Index in thumbdrr of the next file to upload, which is also the number already uploaded;
     * initSendParams uses it to pick how many image fields to fill.
     */
    int imgSize = 0;
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1;

    /**
     * Drives the upload loop, then the final repair request, and shows the outcome of both.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.REQUEST_SUCCESS:
                    UploadManager uploadManager = new UploadManager(Constants.UPLOAD_CONFIG);
                    // Uploads thumbdrr[imgSize] while files remain; once imgSize reaches the list
                    // size, every file is up.
                    if (imgSize < thumbdrr.size()) {
                        data = new File(thumbdrr.get(imgSize));
                        uploadManager.put(data, key,
                                token, new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject res) {
                                        //res包含hash、key等信息，具体字段取决于上传策略的设置。
                                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);

                                        // A finished upload records its URL, moves to the next
                                        // index and asks for a new token, whose reply comes back
                                        // here as another success message. A failed upload stops
                                        // the loop and resets the index.
                                        if (info.isOK()) {
                                            imgs.append(baseImgUrl + key + ",");
                                            imgSize += 1;
                                            sendGetTokenReq();
                                        } else {
                                            showToast("上传图片失败");
                                            imgSize=0;
                                            dismissLoadingDialog();
                                        }
                                    }
                                }, new UploadOptions(null, null, false, new UpProgressHandler() {
                                    public void progress(String key, double percent) {
                                    }
                                }, null));
                    } else {
                        dismissLoadingDialog();
                        showToast("上传成功");
                        // Drops the trailing comma: after keys a and b the buffer is
                        // "<base>a,<base>b," and imgStr becomes "<base>a,<base>b". The buffer is
                        // never empty here, since sending needs a non-empty thumbdrr and this
                        // branch follows the last upload.
                        imgStr = imgs.toString().substring(0, imgs.toString().length() - 1);
                        sendPublishMaintainReq();
                    }
                    break;
                case Constants.NETWORK_ERROR:
                    showToast("请检查您的网络");
                    dismissLoadingDialog();
                    break;
                case Constants.REQUEST_FAILED:
                    showToast("获取上传证书失败，请重试");
                    dismissLoadingDialog();
                    break;
                case SEND_MAINTAIN_SUCCESS:
                    showToast("发送成功");
                    // Sets the shared refresh flags before the screen closes.
                    Constants.isRefreshMaintain = true;
                    if (flag ==1) {
                        Constants.isRefreshPersonMaintain = true;
                    }
                    dismissLoadingDialog();
                    finish();
                    overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
                    break;
                case SEND_MAINTAIN_FAILED:
                    showToast("发送失败");
                    dismissLoadingDialog();
                    break;
            }
        }
    };

    /**
     * Result codes that the repair request sends to handler.
     */
    public static final int SEND_MAINTAIN_SUCCESS = 601;
    public static final int SEND_MAINTAIN_FAILED = 602;


    /**
     * Posts the repair request on a new thread after every image is uploaded and reports the
     * result through handler.
     */
    private void sendPublishMaintainReq() {
        if (isConnNet(SendImageMaintainActivity.this)) {

            showLoadingDialog("发送报修申请中...请稍后");
            new Thread() {
                @Override
                public void run() {
                    String result = HttpPostHelper.download2("/put/repair/", initSendParams());
                    Log.i("code报修", String.valueOf(result));
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.optInt("state");
                            int code = jsonObject.optInt("code");
                            System.out.println(code);
                            // This response uses code for the HTTP-like status and state for the
                            // result, the reverse of the token reply. Success needs code 200 with
                            // state 100. Any other pair, a parse error or an empty reply sends the
                            // failure message.
                            if (code == 200 && state == 100) {
                                handler.sendEmptyMessage(SEND_MAINTAIN_SUCCESS);
                            } else {
                                handler.sendEmptyMessage(SEND_MAINTAIN_FAILED);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(SEND_MAINTAIN_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(SEND_MAINTAIN_FAILED);
                    }

                }
            }.start();
        } else {
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }
    }

    /**
     * Splits imgStr at commas into imgStr, imgStr1 and imgStr2. A single URL has no comma and is
     * used as it is. Case 3 falls through to default, which changes nothing more.
     */
    private HashMap<String, Object> initSendParams() {
        HashMap<String, Object> paramsMap = new HashMap<>();

        if (imgStr.contains(",")) {
            String[] img = imgStr.split(",");
            switch (img.length) {
                case 1:
                    imgStr = img[0];

                    break;
                case 2:
                    imgStr = img[0];
                    imgStr1 = img[1];
                    break;
                case 3:
                    imgStr = img[0];
                    imgStr1 = img[1];
                    imgStr2 = img[2];
                default:
                    break;
            }
        }

        // imgSize, the number of uploaded files, picks how many fields carry URLs, and unused
        // fields get the text "null". With imgSize 2 and imgStr "u1,u2": image1 is u1, image2 is
        // u2 and image3 is "null". Any other count adds no image fields.
        if (imgSize == 1) {
            paramsMap.put("image1", imgStr);
            paramsMap.put("image2", "null");
            paramsMap.put("image3", "null");
        }
        if (imgSize == 2) {
            paramsMap.put("image1", imgStr);
            paramsMap.put("image2", imgStr1);
            paramsMap.put("image3", "null");
        }
        if (imgSize == 3) {
            paramsMap.put("image1", imgStr);
            paramsMap.put("image2", imgStr1);
            paramsMap.put("image3", imgStr2);
        }
        paramsMap.put("phone", phone);
        paramsMap.put("community_name",community);
        paramsMap.put("content", sendContent);
        return paramsMap;
    }


    /**
     * Closes with the same slide-out animation as the back key; its View parameter matches the
     * signature of a layout onClick handler.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event, not auto-repeats, is handled here; it is consumed so the
        // default back handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows one tile per bitmap, plus one add tile at the end while there are fewer than three.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * 0, 1 or 2 bitmaps give 1, 2 or 3 tiles; three bitmaps give three tiles and no add tile.
         */
        public int getCount() {
            return (bmp.size() < 3) ? bmp.size()
                    + 1 : bmp.size();
        }

        /**
         * Items are identified only by their position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // sign keeps this position for the delete listener created below.
            final int sign = position;
            ViewHolder holder = null;
            // Inflates and tags a new tile only when no recycled view is offered, and otherwise
            // reuses the holder kept in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.grid_item_post_photo,
                        null);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_grida_image);
                holder.bt = (Button) convertView.findViewById(R.id.item_grida_bt);
                holder.bt.bringToFront();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The add tile shows the add icon and hides its delete button.
            if (position == bmp.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_addpic_unfocused));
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
                        // Recycles the bitmap, removes index sign from all three lists and
                        // rebuilds the adapter so the remaining tiles get new positions.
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

        /**
         * Holds a tile's image and delete button so a reused view needs no new lookups.
         */
        public class ViewHolder {
            public ImageView image;
            public Button bt;
        }
    }
}
