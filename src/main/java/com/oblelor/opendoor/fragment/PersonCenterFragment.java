/*
 * Builds the personal-centre screen. It reads the login name, user name and avatar URL from the
 * "settings" preferences, fills the name, phone and round avatar views, and routes taps on seven
 * rows through one onClick switch. Most rows just open an activity. The authorisation row first
 * asks for contacts access, the service row places a phone call after checking CALL_PHONE, and the
 * logout row resets the stored user id before going to the login screen and finishing the host
 * activity.
 */
package com.oblelor.opendoor.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.activity.AmendPwdActivity;
import com.oblelor.opendoor.activity.AppendCommunityActivity;
import com.oblelor.opendoor.activity.CloseActivity;
import com.oblelor.opendoor.LoginActivity;
import com.oblelor.opendoor.activity.MySmallMoneyActivity;
import com.oblelor.opendoor.activity.VersionActivity;
import com.oblelor.opendoor.base.BaseFragment;
import com.oblelor.opendoor.ui.RoundImageView;

public class PersonCenterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The same request code is passed for both the contacts request and the call-phone request, so
     * a result handler cannot tell them apart by code.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;
    private View view;
    private RoundImageView mIcon;
    private TextView mName;
    private TextView mPhone;
    private RelativeLayout mSwitch, mAmend, mClose, mCoin, mVersion, mService, mExit;
    private String name, phone, userHead;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_personcenter, null, false);
        phone = getStringSharePreferences("settings", "loginName");
        name = getStringSharePreferences("settings", "username");
        userHead = getStringSharePreferences("settings", "userhead");
        initView();
        return view;
    }

    private void initView() {
        mIcon = ((RoundImageView) view.findViewById(R.id.iv_person_icon));
        mName = ((TextView) view.findViewById(R.id.tv_person_name));
        mName.setText(name);
        mPhone = ((TextView) view.findViewById(R.id.tv_person_phone));
        mPhone.setText(phone);
        mSwitch = ((RelativeLayout) view.findViewById(R.id.rl_switch_community));
        mAmend = ((RelativeLayout) view.findViewById(R.id.rl_amend_pwd));
        mClose = ((RelativeLayout) view.findViewById(R.id.rl_close_impower));
        mCoin = ((RelativeLayout) view.findViewById(R.id.rl_my_coin));
        mVersion = ((RelativeLayout) view.findViewById(R.id.rl_about_version));
        mService = ((RelativeLayout) view.findViewById(R.id.rl_software_service));
        mExit = ((RelativeLayout) view.findViewById(R.id.rl_exit_login));
        // Universal Image Loader fetches the avatar asynchronously from the stored userhead
        // string. ImageLoader needs its configuration set through init before displayImage is
        // called.
        ImageLoader.getInstance().displayImage(userHead, mIcon);
        mSwitch.setOnClickListener(this);
        mAmend.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mCoin.setOnClickListener(this);
        mVersion.setOnClickListener(this);
        mService.setOnClickListener(this);
        mExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_switch_community:
                openActivity(AppendCommunityActivity.class);
                break;
            case R.id.rl_amend_pwd:
                openActivity(AmendPwdActivity.class);
                break;
            case R.id.rl_close_impower:
                // requestPermissions only starts the system dialog and returns at once, so
                // CloseActivity opens on the next line whatever the user answers.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                openActivity(CloseActivity.class);
                break;
            case R.id.rl_my_coin:
                openActivity(MySmallMoneyActivity.class);
                break;
            case R.id.rl_about_version:
                openActivity(VersionActivity.class);
                break;
            case R.id.rl_software_service:
                //请求拨打电话权限
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                        Toast.makeText(getActivity(), "请授权！", Toast.LENGTH_LONG).show();
                        // Opens this app's details page in system settings, addressed by a
                        // package: URI built from the app's own package name, so the user can
                        // grant the permission there.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                    }
                } else {
                    Intent intent = new Intent();
                    // ACTION_CALL dials at once without a confirmation screen and requires
                    // CALL_PHONE, so this branch runs only when that permission is granted.
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + "400-000-0000"));
                    startActivity(intent);
                }
                break;
            case R.id.rl_exit_login:
                // Only userid is reset to 0; loginName, username and userhead stay in the
                // preferences.
                setIntSharedpreferences("settings", "userid", 0);
                openActivity(LoginActivity.class);
                // Finishing the host activity after opening login removes it from the back stack,
                // so Back from the login screen does not return here.
                getActivity().finish();
                break;
        }
    }
}
