/*
 * Collects text and photos and publishes them as one post. Chosen paths go into drr at once;
 * worker threads decode and compress each one, add the bitmap to bmp and the compressed copy's
 * path to thumbdrr, then post to mHandler, which refreshes the grid adapter. On send, the code
 * asks the server for an upload token, uploads one compressed image under it, asks for a fresh
 * token, and repeats until every path in thumbdrr is uploaded. The collected image URLs are then
 * posted with the text, and handler turns each network outcome into toasts, dialog changes or
 * closing the screen.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表带图片的圈子
 */
public class SendImageCircleActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Decoded bitmaps shown in the grid; the delete button removes the same index from bmp, drr
     * and thumbdrr, so the three lists must stay aligned by position.
     */
    public List<Bitmap> bmp = new ArrayList<>();
    /**
     * Source paths of chosen images; added as soon as the picker returns, before decoding, and
     * taken out again by path if decoding fails.
     */
    public List<String> drr = new ArrayList<>();
    /**
     * Paths of the compressed copies under FileUtils.SDPATH; these, not the source paths, are what
     * gets uploaded.
     */
    public List<String> thumbdrr = new ArrayList<>();
    EditText et_push_content;
    GridView imgGridView;
    TextView btnSend;
    TextView titleView;
    private GridAdapter adapter = null;
    /**
     * Codes for mHandler: the album and single-image pairs refresh the grid, and the failure codes
     * carry the failing path in msg.obj.
     */
    private final int PHOTO_ALBUM = 20;
    private final int PHOTO_ALBUM_FAILED = 201;
    private final int TAKING_PICTURES = 300;
    private final int TAKING_PICTURES_FAILED = TAKING_PICTURES+1;
    private final int REQUEST_SUCCESS = 3;
    /**
     * Codes posted to handler by the publish request.
     */
    public static final int SEND_CIRCLE_SUCCESS = 601;
    public static final int SEND_CIRCLE_FAILED = 602;

    private String community;
    private String phone;
    private String name;

    /**
     * Comma-joined image URLs sent as content_image; filled only when the upload loop ends.
     */
    String imgStr="";
    String imgStr1="";
    String imgStr2="";
    /**
     * Token and key from the latest token response; both are replaced before each image upload.
     */
    String token = "";
    String key = "";

    int userid = 0;
    File data;

    /**
     * Accumulates baseImgUrl plus key plus a comma for each uploaded image; recreated on each
     * send.
     */
    StringBuffer imgs = null;
    /**
     * Prefix joined with each uploaded key to form the URL stored in imgStr.
     */
    String baseImgUrl = Constants.imageUrl("http://img.cdn.example/");

    /**
     * Holds the launching intent's flags; a value of 1 also sets the personal-circle refresh flag
     * after a successful post.
     */
    int flag = 0;

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch the
     * adapter; every message, including unknown codes, ends by dismissing the loading dialog.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PHOTO_ALBUM:
                    adapter.notifyDataSetChanged();
                    break;
                case PHOTO_ALBUM_FAILED:
                    // msg.obj is typed Object, so this calls List.remove(Object) and drops the
                    // first entry equal to the failing path rather than an index.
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
                case SEND_CIRCLE_SUCCESS:
                    showToast("发表圈子成功");
                    break;
                default:
                    break;
            }
            dismissLoadingDialog();
        }
    };
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_card);


        community = getStringSharePreferences("settings", "community");
        phone = getStringSharePreferences("settings", "loginName");
        name = getStringSharePreferences("settings", "username");


        flag = getIntent().getFlags();

        // Asks only when not yet granted; the request is asynchronous, so the view is built
        // without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_STORAGE);
        }


        // initView must run first, because addListener needs imgGridView.
        initView();
        addListener();
    }



    private void initView() {
        et_push_content = (EditText) findViewById(R.id.et_push_content);
        titleView = (TextView) findViewById(R.id.title_);
        titleView.setText("发表心情");
        btnSend = (TextView) findViewById(R.id.btn_send_circle);
        btnSend.setOnClickListener(this);

        imgGridView = (GridView)findViewById(R.id.forum_card_post_gridview);

        adapter = new GridAdapter(this);
        imgGridView.setAdapter(adapter);
    }
    private void addListener() {
        imgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The add cell sits just past the last bitmap and exists only while fewer than
                // three bitmaps are shown, as getCount decides.
                if(position == bmp.size()){ //添加图片是最后一张
                    String sdcardState = Environment.getExternalStorageState();
                    // 检查sd card是否插入
                    if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
                        Intent intent = new Intent(SendImageCircleActivity.this,
                                SelectPhotoActivity.class);
                        // Counts drr, not bmp, so paths still being decoded are included.
                        intent.putExtra("existNum",drr.size());
                        // Request code 100 is the one onActivityResult matches.
                        startActivityForResult(intent,100);
                    }else{
                        showToast("sdcard已拔出，不能选择照片");
                    }
                }else{//查看图片
                    ArrayList<String> imageSmalls = new ArrayList<String>();
                    ArrayList<String> imageBigs = new ArrayList<String>();
                    Intent intent = new Intent(SendImageCircleActivity.this, MainTainImagePagerActivity.class);
                    for (String s : drr) {
                        imageSmalls.add("file://" + s);
                        imageBigs.add("file://" + s);
                    }
                    intent.putStringArrayListExtra("imageSmall", imageSmalls);
                    intent.putStringArrayListExtra("imageBig",imageBigs);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }



            }
        });
    }
    /**
     * Replaces the adapter instead of only notifying it, so the grid rebuilds every cell after a
     * deletion.
     */
    public void gridviewInit() {
        if(adapter!=null){
            adapter = null;
        }
        adapter = new GridAdapter(this);
        imgGridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * 接收图片返回刷新
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 1 returns a single path in "url" and result code 2 returns a list in
        // "urlList". In both cases the paths are added to drr at once, while the bitmaps are
        // decoded later on a worker thread; a path that fails to load is taken out again by its
        // failure message.
        if (requestCode == 100 && resultCode == 1 && data != null) {
            drr.add(data.getStringExtra("url"));
            // takeRunnable reads this field when its thread runs.
            filename = data.getStringExtra("url");
            showLoadingDialog("正在加载本地图片请稍后...");
            new Thread(takeRunnable).start();
        }
        if (requestCode == 100 && resultCode == 2 && data != null) {
            showLoadingDialog("正在加载本地图片请稍后...");
            urlList = data.getStringArrayListExtra("urlList");
            drr.addAll(urlList);
            new Thread(runnable).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * List handed from onActivityResult to runnable, which reads it on its worker thread.
     */
    ArrayList<String> urlList = null;


    /**
     * 加载单张图片
     * 开启线程处理图片
     */
    String filename = "";
    /**
     * Decodes one image off the main thread; success posts TAKING_PICTURES, failure posts
     * TAKING_PICTURES_FAILED with the path so mHandler can take it out of drr.
     */
    Runnable takeRunnable = new Runnable() {

        @Override
        public void run() {
            Bitmap photo = getBimp(filename);
            if(photo!=null){
                bmp.add(photo);
                mHandler.sendEmptyMessage(TAKING_PICTURES);
            }else{
                mHandler.obtainMessage(TAKING_PICTURES_FAILED, filename).sendToTarget();
            }
        }
    };
    /**
     * 开启线程处理图片
     * 加载多张图片
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // count tallies successes, and PHOTO_ALBUM is sent only when every path decoded. For
            // three paths with one failure, count stops at 2, no PHOTO_ALBUM is sent, and the
            // single failure message does the refresh and dismisses the dialog.
            int count = 0;
            for (int i = 0; i < urlList.size(); i++) {
                Bitmap photo = getBimp(urlList.get(i));
                if(photo!=null){
                    bmp.add(photo);
                    count++;
                    if(count==urlList.size()){
                        mHandler.sendEmptyMessage(PHOTO_ALBUM);
                    }
                }else{
                    mHandler.obtainMessage(PHOTO_ALBUM_FAILED, urlList.get(i)).sendToTarget();
                }
            }
        }
    };


    /**
     * 获取图片 缓存处理
     */
    private Bitmap getBimp(String filename) {
        // Scales the image with Bimp, saves the result under its own file name via FileUtils, and
        // records that copy's path in thumbdrr; the returned bitmap goes into bmp. An exception is
        // only printed, and photo is returned as it stands at that point.
        Bitmap photo = null;
        try{
            File fos = new File(filename);
            // File.length() is 0 both for an empty file and for one that does not exist, so both
            // count as failure.
            if(fos.length()==0){
                return null;
            }else{
                photo = Bimp.revitionImageSize(filename);
                // Keeps only the text after the last slash, so /sdcard/DCIM/a.jpg gives a.jpg.
                String newfilename = filename.substring(filename.lastIndexOf("/")+1, filename.length());
                FileUtils.saveBitmap(photo, newfilename);//保存图片 经过压缩的图片
                // thumbdrr gains an entry only if the compressed copy exists. If saving fails,
                // null is returned, so thumbdrr stays in step with bmp and drr.
                if(FileUtils.isFileExist(newfilename)){
                    thumbdrr.add(FileUtils.SDPATH+newfilename);
                }else{
                    photo = null;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return photo;
    }


    /**
     * Shows one cell per bitmap in bmp plus a trailing add cell; it reads the activity's lists
     * directly, so callers must notify or replace it after changing them.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // 0 bitmaps give 1 cell (add only), 2 give 3 cells, and 3 give 3 cells with no add
            // cell.
            return (bmp.size() < 3) ? (bmp.size() + 1) : bmp.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Captures the position for the delete listener below.
            final int sign = position;
            ViewHolder holder = null;
            // View-holder reuse: a recycled cell keeps its holder in the tag, so views are looked
            // up only when a cell is inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.grid_item_post_photo, null);
                holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
                holder.bt = (Button) convertView.findViewById(R.id.item_grida_bt);
                // Keeps the delete button drawn over the image.
                holder.bt.bringToFront();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Add cell: shows the add icon and hides the delete button, which a reused cell may
            // still have visible.
            if(position==bmp.size()){
                holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.icon_addpic_unfocused));
                holder.bt.setVisibility(View.GONE);
                if(position==3){
                    holder.image.setVisibility(View.GONE);
                }
            }else{
                holder.image.setImageBitmap(bmp.get(position));
                // Set visible again because a recycled add cell had hidden it.
                holder.bt.setVisibility(View.VISIBLE);
                holder.bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // recycle() frees the bitmap's pixels before it is dropped; sign is an
                        // int, so List.remove(int) takes the same index out of all three lists,
                        // and gridviewInit then rebuilds the adapter.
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
    @Override
    public void onClick(View v) {
        // Text and at least one compressed image are required; the thumbdrr check also guarantees
        // imgs gets a trailing comma to strip later. imgs and imgSize are reset so a retried send
        // starts from the first image.
        switch (v.getId()) {
            case R.id.btn_send_circle:
                sendContent = et_push_content.getText().toString();
                if(StringHelper.isNullOrEmpty(sendContent)){
                    showToast("请说些什么吧~");
                } else if(thumbdrr.size() == 0){
                    showToast("您还没有选择图片~");
                } else {
                    showLoadingDialog("上传图片ing...");
                    imgs = new StringBuffer();
                    imgSize = 0;
                    sendGetTokenReq();
                }
                break;
            default:
                break;
        }

    }

    /**
     * 上传图片第一步获取上传服务器的token
     */
    private void sendGetTokenReq() {

        // Requests a token on a worker thread and reports through handler: REQUEST_SUCCESS after
        // storing token and key, REQUEST_FAILED otherwise, or NETWORK_ERROR without starting a
        // thread when offline. The upload loop calls it once per image.
        if (isConnNet(this)) {
            showLoadingDialog("获取上传凭证中，请稍后");
            Thread thread=new Thread(){


                @Override
                public void run() {

                    String result = HttpPostHelper.download2("/qiniu/token/",  initTokenParams());

                    if(!StringHelper.isNullOrEmpty(result)){
                        try {
                            JSONObject jsonObject=null;

                            jsonObject=new JSONObject(result);

                            int state=0;

                            state=jsonObject.optInt("state");

                            // This response counts as success only when state is 200 and code is
                            // 100. Any other combination, an empty body or bad JSON is reported as
                            // token failure through message 1001.
                            if(state==200){
                                int code=jsonObject.optInt("code");

                                if(code==100){
                                    // Stored before the message is sent, which is the order
                                    // handler's REQUEST_SUCCESS branch needs.
                                    token = jsonObject.optString("token");
                                    key = jsonObject.optString("key");
                                    handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
                                }else{
                                    handler.sendEmptyMessage(Constants.REQUEST_FAILED);

                                }
                            }else if (state==404) {
                                handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                            }else {
                                handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(Constants.REQUEST_FAILED);

                        }
                    }else{
                        handler.sendEmptyMessage(Constants.REQUEST_FAILED);

                    }

                }

            };

            thread.start();

        } else {
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }
    }


    /**
     * Text captured at send time; initSendParams reads it later on the publish worker thread.
     */
    String sendContent = "";

    private HashMap<String, Object> initTokenParams() {

        HashMap<String, Object> paramsMap=new HashMap<String, Object>();

        paramsMap.put("phone", phone);

        return paramsMap;
    }

    private void sendPublishCircleReq() {

        // Posts the text and imgStr on a worker thread and reports SEND_CIRCLE_SUCCESS or
        // SEND_CIRCLE_FAILED to handler, or NETWORK_ERROR when offline; imgStr must already hold
        // the joined URLs.
        if (isConnNet(this)) {
            showLoadingDialog("发送友邻圈中...请稍后");
            Thread thread=new Thread(){


                @Override
                public void run() {

                    String result = HttpPostHelper.download2("/put/yl/post/",  initSendParams());

                    if(!StringHelper.isNullOrEmpty(result)){
                        try {
                            JSONObject jsonObject=null;

                            jsonObject=new JSONObject(result);

                            int state=0;

                            state=jsonObject.optInt("state");
                            System.out.println(state);

                            // Here the checks are the other way round from the token request:
                            // success needs state 100 and code 200; any other pair fails.
                            if(state==100){
                                int code=jsonObject.optInt("code");

                                if(code==200){
                                    handler.sendEmptyMessage(SEND_CIRCLE_SUCCESS);
                                }else{
                                    handler.sendEmptyMessage(SEND_CIRCLE_FAILED);

                                }
                            }else if (state==404) {
                                handler.sendEmptyMessage(SEND_CIRCLE_FAILED);
                            }else {
                                handler.sendEmptyMessage(SEND_CIRCLE_FAILED);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(SEND_CIRCLE_FAILED);

                        }
                    }else{
                        handler.sendEmptyMessage(SEND_CIRCLE_FAILED);

                    }

                }

            };

            thread.start();

        } else {
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }



    }

    private HashMap<String, Object> initSendParams() {



        // Reads sendContent set by onClick and imgStr set at the end of the upload loop.
        HashMap<String, Object> paramsMap=new HashMap<String, Object>();

        paramsMap.put("phone", phone);
        paramsMap.put("community_name", community);
        paramsMap.put("content_text", sendContent);
        paramsMap.put("name", name);
        paramsMap.put("content_image", imgStr);
        return paramsMap;
    }

    /**
     * Runs on the main thread and drives the upload loop: each REQUEST_SUCCESS uploads thumbdrr at
     * imgSize, and a good upload advances imgSize and asks for the next token, which sends
     * REQUEST_SUCCESS again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                //获得上传凭证成功
                case Constants.REQUEST_SUCCESS:
                    UploadManager uploadManager = new UploadManager(Constants.UPLOAD_CONFIG);
                    // Once imgSize reaches thumbdrr.size(), every image is uploaded and the branch
                    // below publishes the post.
                    if (imgSize < thumbdrr.size()) {
                        data = new File(thumbdrr.get(imgSize));
                        uploadManager.put(data, key, token,
                                new UpCompletionHandler() {

                                    @Override
                                    public void complete(String key,
                                                         ResponseInfo info, JSONObject res) {

                                        // key here is the callback's parameter, which hides the
                                        // field; the URL is built from the key the upload reports.
                                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n "
                                                + res);
                                        if (info.isOK()) {
                                            imgs.append(baseImgUrl+key+",");
                                            imgSize++;
                                            // Each image gets its own token and key, so the loop
                                            // goes back to the token request rather than uploading
                                            // the next file directly.
                                            sendGetTokenReq();
                                        } else {
                                            showToast("上传图片失败");
                                            // A failed upload stops the loop; imgSize goes back to
                                            // 0, and the next send starts again from the first
                                            // image after onClick resets imgs.
                                            imgSize=0;
                                            dismissLoadingDialog();
                                        }
                                    }
                                }, new UploadOptions(null, null, false,
                                        new UpProgressHandler() {
                                            public void progress(String key,
                                                                 double percent) {
                                            }

                                        }, null));
                    } else {
                        dismissLoadingDialog();
                        showToast("上传成功");
                        // Drops the trailing comma: with uploads keyed k1 and k2, "Uk1,Uk2,"
                        // becomes "Uk1,Uk2", where U is baseImgUrl. The onClick check means imgs
                        // is never empty here, so length minus 1 is at least 0.
                        imgStr  =  imgs.toString().substring(0, imgs.toString().length()-1);
                        sendPublishCircleReq();


                    }
                    break;
                //获取上传凭证失败
                case Constants.REQUEST_FAILED:
                    showToast("获取上传证书失败，请重试");
                    dismissLoadingDialog();
                    break;


                //发表圈子成功
                case SEND_CIRCLE_SUCCESS:
                    showToast("发表成功");
                    // Static flags in Constants tell other screens to reload; flag 1 also marks
                    // the personal list.
                    Constants.isRefreshCircle = true;
                    if(flag == 1) Constants.isRefreshPersonCircle = true;
                    dismissLoadingDialog();
                    // finish followed by overridePendingTransition applies the left exit
                    // animation, the same one the back key and finishAc use.
                    finish();
                    SendImageCircleActivity.this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);


                    break;
                case SEND_CIRCLE_FAILED:
                    showToast("发表失败");
                    dismissLoadingDialog();

                    break;
                //网络不可用
                case Constants.NETWORK_ERROR:
                    showToast("请检查您的网络");
                    dismissLoadingDialog();
                    break;


            }
        }

        ;
    };
    /**
     * Index into thumbdrr of the next image to upload; reset to 0 on send and on a failed upload.
     */
    int imgSize = 0;

    /**
     * Closes without publishing, using the same exit animation as a successful post.
     */
    public void finishAc(View view) {
        finish();
        this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back event is handled; repeats from a held key fall through to the
        // default handling, and returning true keeps the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            finish();
            this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }

}
