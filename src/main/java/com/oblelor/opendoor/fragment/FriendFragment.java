/*
 * Shows the neighbourhood tab: three entry rows plus a badge for new messages. When the view is
 * created it reads the login name and community from the "settings" preferences, starts the
 * ReceiveMsgNum service with them, and listens for that service's broadcast. Each broadcast
 * carries a count in "msgNums" that shows or hides the badge. Registering in initView and
 * unregistering in onDestroyView must stay paired.
 */
package com.oblelor.opendoor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.activity.FriendCircleActivity;
import com.oblelor.opendoor.activity.RepairActivity;
import com.oblelor.opendoor.base.BaseFragment;
import com.oblelor.opendoor.service.ReceiveMsgNum;

public class FriendFragment extends BaseFragment implements View.OnClickListener {

    private View mNeighboorView;
    private RelativeLayout mCircle, mRepair, mComplain;
    private String phone,community;
    private TextView mMsgNum;
    /**
     * Holds the last count received; it is only used for the visibility check in onReceive.
     */
    private int numbers;
    private Receiver receiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mNeighboorView = inflater.inflate(R.layout.fragment_neighboor, null, false);
        phone = getStringSharePreferences("settings", "loginName");
        community = getStringSharePreferences("settings", "community");
        initView();
        return mNeighboorView;
    }

    private void initView() {
        // The service is started again each time onCreateView runs, with phone and community
        // passed as extras under those same names.
        Intent intent = new Intent(getActivity(), ReceiveMsgNum.class);
        intent.putExtra("phone", phone);
        intent.putExtra("community", community);
        getActivity().startService(intent);
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with exactly this action string reach Receiver.
        filter.addAction("com.oblelor.opendoor.ReceiveMsgNum");
        // The receiver is registered on the hosting activity while this fragment's view lives;
        // onDestroyView unregisters it.
        getActivity().registerReceiver(receiver, filter);
        // The views are looked up after registering. registerReceiver without a handler delivers
        // on the main thread, so onReceive cannot run before this method returns, and mMsgNum is
        // set by then.
        mCircle = ((RelativeLayout) mNeighboorView.findViewById(R.id.rl_friend_circle));
        mRepair = ((RelativeLayout) mNeighboorView.findViewById(R.id.rl_friend_repair));
        mComplain = ((RelativeLayout) mNeighboorView.findViewById(R.id.rl_friend_complain));
        mMsgNum = ((TextView) mNeighboorView.findViewById(R.id.tv_youlin_msgnum));
        mCircle.setOnClickListener(this);
        mRepair.setOnClickListener(this);
        mComplain.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_friend_circle:
                openActivity(FriendCircleActivity.class);
                break;
            case R.id.rl_friend_repair:
                openActivity(RepairActivity.class);
                break;
            case R.id.rl_friend_complain:
                // The complaint row opens nothing and only shows a toast.
                showToast("此功能暂未开放");
                break;
        }
    }


    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A missing "msgNums" extra reads as 0 and hides the badge; any count above zero shows
            // it, e.g. 3 gives VISIBLE and 0 gives GONE. The number itself is never written into
            // the TextView.
            numbers = bundle.getInt("msgNums");
            if (numbers > 0) {
                mMsgNum.setVisibility(View.VISIBLE);
            } else {
                mMsgNum.setVisibility(View.GONE);
            }
        }
    }
}
