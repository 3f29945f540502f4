/*
 * Loads the current user's door-unlock history and lists it. onCreate reads the phone number from
 * the "settings" preferences and calls sendOpenRecordReq. When a connection is available, that
 * method posts the phone to "/unlock/data/" on a background thread, splits the returned array into
 * strings in allRecords, and reports REQUEST_SUCCESS, REQUEST_FAILED or NETWORK_ERROR to the
 * handler. The handler runs on the main thread, updates the count text and the adapter or shows a
 * message, and then hides the progress layout. Tapping the reload layout repeats the request.
 */
package com.oblelor.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelor.opendoor.adapter.OpenRecordAdapter;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//开门记录
public class OpenRecordActivity extends BaseActivity implements View.OnClickListener {

    ListView historyListView;

    View progressView;
    ProgressBar progressBar;
    TextView progressTitle;
    TextView text_open_num;

    RelativeLayout reloadLayout;
    TextView reloadText;

    /**
     * The request thread appends to this list while the handler and adapter read it on the main
     * thread. It is not cleared before a request, so a reload adds the new entries after those
     * already held.
     */
    List<String> allRecords = new ArrayList<String>();

    TextView titleView;

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    OpenRecordAdapter recordAdapter = null;

    int pageNo = 1;

    boolean isRefresh = false;

    int userId = 0;

    private String phone;

    /**
     * Creates the adapter around allRecords on the first success; later calls only need
     * notifyDataSetChanged.
     */
    private void showPlateSuccessView() {
        if (recordAdapter == null) {
            recordAdapter = new OpenRecordAdapter(this, allRecords);
            historyListView.setAdapter(recordAdapter);
        } else {
            recordAdapter.notifyDataSetChanged();
        }
    }

    private void showPlateNoData() {
        if (allRecords != null && allRecords.size() > 0) {
            showToast("没有更多数据");
        } else {
            showNoData("暂无数据，点击重新加载");
        }
    }

    private void showNoData(String errMsg) {
        reloadLayout.setVisibility(View.VISIBLE);
        reloadText.setText(errMsg);
    }

    /**
     * Created without a Looper during construction on the main thread, so its messages run on the
     * UI thread, where views may be touched.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case Constants.REQUEST_SUCCESS:// 请求数据成功

                    // A success with an empty list, which an "[]" response gives on a first load,
                    // falls through to the no-data prompt.
                    if (allRecords != null && allRecords.size() > 0) {

                        text_open_num.setText("您当前一共有" + allRecords.size() + "条开门记录");
                        showPlateSuccessView();
                    } else {
                        showPlateNoData();
                    }
                    break;
                case Constants.REQUEST_FAILED:// 请求数据失败
                    // Failures keep an existing list visible and only show a toast; with nothing
                    // loaded, the reload layout appears so the user can retry.
                    if (allRecords != null && allRecords.size() > 0) {
                        showToast("请求数据失败，点击可重新加载");
                    } else {
                        showNoData("请求数据失败，点击可重新加载");
                    }
                    break;
                case Constants.NETWORK_ERROR:// 网络异常或不可用
                    if (allRecords != null && allRecords.size() > 0) {
                        showToast("网络不是很好，请稍后再试");
                    } else {
                        showNoData("网络不是很好，请稍后再试");
                    }
                    break;
                default:
                    break;
            }
            // Runs for every message, including unknown ones, so the spinner made visible in
            // initView or onClick is hidden.
            progressView.setVisibility(View.GONE);
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_record);
        initView();
        userId = getIntSharePreferences("settings", "userid");
        // phone must be read before sendOpenRecordReq, because initSearchParams reads it from the
        // background thread.
        phone = getStringSharePreferences("settings", "phone");


        sendOpenRecordReq();
    }

    private void initView() {

        text_open_num = (TextView) findViewById(R.id.text_open_num);

        historyListView = (ListView) findViewById(R.id.listview_open_record);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("开门记录");

        progressView = findViewById(R.id.error_layout);
        progressView.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) progressView.findViewById(R.id.error_progress);
        progressTitle = (TextView) progressView.findViewById(R.id.error_tip_tv);

        reloadLayout = (RelativeLayout) findViewById(R.id.layout_reload);
        reloadText = (TextView) findViewById(R.id.reload_text);

        reloadLayout.setOnClickListener(this);
    }

    private void sendOpenRecordReq() {
        // Without a connection no thread is started, and NETWORK_ERROR goes straight to the
        // handler.
        boolean isConnected = isConnNet(this);
        if (isConnected) {
            Thread thread = new Thread() {
                public void run() {

                    // This is a blocking network call, which is why it runs off the main thread; a
                    // null or empty result counts as REQUEST_FAILED.
                    String ret = HttpPostHelper.download2("/unlock/data/",
                            initSearchParams());


                    if (!StringHelper.isNullOrEmpty(ret)) {
                        try {
                            JSONObject object = new JSONObject(ret);

                            String code = object.optString("state");

                            // Two checks must both pass: "state" must be "200" and "code" must be
                            // "100". Any other state, including "404", or any other code ends as
                            // REQUEST_FAILED.
                            if (!StringHelper.isNullOrEmpty(code) && code.equals("200")) {
                                String statusCode = object.optString("code");
                                System.out.println(ret);
                                if (!StringHelper.isNullOrEmpty(statusCode) && statusCode.equals("100")) {
                                    JSONArray array = object.getJSONArray("datas");

                                    String codes = array.toString();

                                    // "[]" 表示没有记录
                                    if (codes.length() != 2) {
                                        // Each element becomes one string by splitting the array's
                                        // JSON text on commas, so brackets and quotes stay in the
                                        // pieces: ["a","b"] gives ["a" and "b"]. A comma inside an
                                        // element splits that element too.
                                        String[] resultArr = codes.split(",");

                                        for (int i = 0; i < resultArr.length; i++) {
                                            allRecords.add(resultArr[i]);
                                        }

                                        handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
                                    } else {
                                        // An empty array still reports success; the handler then
                                        // finds an empty list and shows the no-data prompt.
                                        handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
                                    }


                                } else {
                                    handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                                }

                            } else if (!StringHelper.isNullOrEmpty(code) && code.equals("404")) {
                                handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                            } else {
                                handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Malformed JSON, or a missing "datas" array (getJSONArray throws for
                            // it), is reported as a failed request.
                            handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                        }

                    } else {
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
     * Only the phone number is sent; a null phone goes into the map as a null value.
     */
    private HashMap<String, Object> initSearchParams() {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("phone", phone);
        return paramsMap;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_reload:
                // Shows the spinner and hides the retry prompt before resending, so the handler's
                // result replaces both.
                progressView.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);
                sendOpenRecordReq();
                break;
        }
    }

    public void finishAc(View v) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    public void returnperson(View v) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first event of a back press and consumes it, so the default handling
        // does not also finish the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
