/*
 * Resets a forgotten password through two server requests. Tapping the get-code view checks the
 * phone number, disables the view, starts a 180-second countdown that re-enables it, and posts the
 * number to request an SMS code. Tapping the reset image checks the code and both password
 * entries, then posts phone, code and new password. Both requests run on background threads, read
 * the `state` and `code` fields of the JSON reply, and report back only through `handler`, which
 * shows messages on the main thread and closes the screen on success. The fields `phone`,
 * `verifyNum` and `affirmPwd` are shared between the click handler and the parameter builders, so
 * they must be set before a request thread starts.
 */
package com.oblelor.opendoor.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：忘记密码业务逻辑
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes posted to `handler` alongside the `Constants` request codes. Both sets are
     * case labels in one switch, so a clashing value would not compile.
     */
    public static final int CODE_FAILED = 500;
    public static final int CODE_ERROR = 501;
    public static final int CODE_REQ_SUCCESS = 503;
    public static final int CODE_OUT_TIME = 504;
    public static final int NO_REGISTER = 505;    //没有注册

    private EditText mFphone;
    private TextView mFgetcode;
    private EditText mFverify;
    private EditText mFnewpwd;
    private EditText mFaffirmpwd;
    private ImageView mFfindpwd;
    private String phone;
    private String verifyNum;
    private String newPwd;
    private String affirmPwd;
    private String mVercode;
    private TimeCount time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initView();

        // Counts down 180000 ms in 1000 ms ticks. The label shows whole seconds left by integer
        // division, so 59500 ms left shows 59秒.
        time = new TimeCount(180000, 1000);
    }


    private void initView() {

        mFphone = (EditText) findViewById(R.id.et_forget_phone);
        mFgetcode = (TextView) findViewById(R.id.tv_forget_getcode);
        mFverify = (EditText) findViewById(R.id.et_forget_verify);
        mFnewpwd = (EditText) findViewById(R.id.et_forget_newpwd);
        mFaffirmpwd = (EditText) findViewById(R.id.et_forget_affirmpwd);
        mFfindpwd = (ImageView) findViewById(R.id.iv_forget_findpwd);
        mFgetcode.setOnClickListener(this);
        mFfindpwd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget_getcode:
                phone = mFphone.getText().toString().trim();
                if (StringHelper.isNullOrEmpty(phone)) {
                    showToast("请输入您的手机号码");
                } else if (!StringHelper.isPhoneNumberValid(phone)) {
                    showToast("请输入正确的手机号码");
                } else {
                    // The view stays disabled until `TimeCount.onFinish`, so repeated taps cannot
                    // start more code requests during the countdown.
                    mFgetcode.setEnabled(false);
                    time.start();
                    sendCodeReq();
                }
                break;
            case R.id.iv_forget_findpwd:
                verifyNum = mFverify.getText().toString().trim();
                newPwd = mFnewpwd.getText().toString().trim();
                affirmPwd = mFaffirmpwd.getText().toString().trim();
                // `phone` is not re-read here. It holds the number from the last get-code tap, so
                // before any code request it is still null, and later edits to the phone field are
                // ignored.
                if (StringHelper.isNullOrEmpty(phone)) {
                    showToast("请输入您的手机号码");        //手机号 Phone
                } else if (!StringHelper.isPhoneNumberValid(phone)) {
                    showToast("请输入正确的手机号码");
                } else if (StringHelper.isNullOrEmpty(verifyNum)) {
                    showToast("请输入您收到的验证码");       //验证码 ver code
                } else if (StringHelper.isNullOrEmpty(newPwd)) {
                    showToast("请您输入新密码");
                } else if (StringHelper.isNullOrEmpty(affirmPwd)) {
                    showToast("请您确认密码");
                } else if (!newPwd.equals(affirmPwd)) {
                    showToast("两次输入的密码不一致");
                } else {
                    sendFindPassReq();
                }
                break;
        }
    }

    //找回密码的请求
    private void sendFindPassReq() {
        if (isConnNet(this)) {
            showLoadingDialog("正在重置密码中，请稍后");
            new Thread() {
                @Override
                public void run() {
                    // Runs off the main thread because it makes a network call. `initFindParams`
                    // reads the shared fields when the thread runs, not when the tap happened.
                    String result = HttpPostHelper.download2("/update/password/", initFindParams());  //请求url
                    Log.i("code", String.valueOf(result));
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.optInt("state");
                            int code = jsonObject.optInt("code");
                            // Maps the reply: state 100 with code 200 means success; code 500 with
                            // state 103 or 104 means a wrong code; code 500 with state 105 means
                            // the SMS limit was reached. Any other pair, an empty reply or
                            // unparsable JSON gives the generic failure. For example,
                            // {"code":500,"state":105} sends CODE_FAILED.
                            if (state == 100 && code == 200) {
                                handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
                            } else if (code == 500 && (state == 103 || state == 104 || state == 105)) {
                                if (state == 104) {
                                    handler.sendEmptyMessage(CODE_ERROR);
                                }
                                if (state == 103) {
                                    handler.sendEmptyMessage(CODE_ERROR);
                                }
                                if (state == 105) {
                                    handler.sendEmptyMessage(CODE_FAILED);
                                }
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

    //找回密码的参数
    private HashMap<String, Object> initFindParams() {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("phone", phone);
        // Sends `affirmPwd`, which equals `newPwd` once validation has passed.
        paramsMap.put("newpassword", affirmPwd);
        paramsMap.put("code", verifyNum);
        return paramsMap;
    }

    //获取短信验证码的请求
    private void sendCodeReq() {
        if (isConnNet(this)) {
            new Thread() {
                public void run() {
                    // No loading dialog is shown for this request; the running countdown is the
                    // only feedback until a reply arrives.
                    String result = HttpPostHelper.download2("/forget/password/", initCodeParams());
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.optInt("state");
                            int code = jsonObject.optInt("code");
                            // Only these two state/code pairs post a message. Any other valid JSON
                            // reply leaves the screen unchanged while the countdown continues.
                            if (state == 100 && code == 200) {
                                // The code returned by the server is passed to the main thread in
                                // `message.obj` and stored in `mVercode` there.
                                String vercode = jsonObject.optString("ver_code");
                                Message message = new Message();
                                message.what = CODE_REQ_SUCCESS;
                                message.obj = vercode;
                                handler.sendMessage(message);
                            }
                            if (state == 500 && code == 101) {
                                handler.sendEmptyMessage(NO_REGISTER);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(CODE_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(CODE_FAILED);
                    }
                }
            }.start();
        } else {
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }
    }

    //获取短信验证码的参数
    private HashMap<String, Object> initCodeParams() {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("phone", phone);
        return paramsMap;
    }


    /**
     * A Handler created without a Looper binds to the thread that creates it. As an activity field
     * initializer, that is the main thread, so toasts and `finish` run there.
     * `dismissLoadingDialog` runs after every message, including replies to code requests, for
     * which no dialog was shown.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_REQ_SUCCESS:  //获取短信验证码成功
                    mVercode = (String) msg.obj;
                    break;
                case CODE_FAILED:       //短信发送次数已达上限
                    showToast("短信次数已达上限,请一小时后再试");
                    break;
                case CODE_OUT_TIME:
                    showToast("验证码已失效");
                    break;
                case NO_REGISTER:
                    showToast("您还没有注册");
                    break;
                case CODE_ERROR:
                    showToast("验证码不正确");
                    break;
                case Constants.REQUEST_SUCCESS:
                    showToast("密码重置成功，请重新登录");
                    // `overridePendingTransition` must follow `finish` to replace the default exit
                    // animation with the slide-out.
                    finish();
                    overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
                    break;
                case Constants.REQUEST_FAILED:
                    showToast("请求异常，稍后请重试");
                    break;
                case Constants.NETWORK_ERROR:
                    showToast("请检查您的网络");
                    break;
            }
            dismissLoadingDialog();
        }
    };

    /**
     * Closes the screen with the same slide-out animation as a successful reset. The `View`
     * parameter lets it serve as a click callback.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Restores the label and re-enables the view so a new code can be requested.
         */
        public void onFinish() {
            mFgetcode.setText("重新获取");
            mFgetcode.setEnabled(true);
            mFgetcode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Marks the view unclickable on each tick, in addition to the disable applied at the
            // tap.
            mFgetcode.setClickable(false);
            mFgetcode.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
