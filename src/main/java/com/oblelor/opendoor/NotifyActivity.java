/*
 * Displays a notice text received as the "notify" string extra. The title-bar button, finishAc and
 * the back key each close the screen with the same left-slide transition.
 */
package com.oblelor.opendoor;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.oblelor.opendoor.base.BaseActivity;

/**
 * 公告详情界面
 **/
public class NotifyActivity extends BaseActivity {
    TextView tv_notify_detail, notifys, titleView;

    View returnnotify; // 自定义标题栏

    String notify = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_detail);

        // If the extra is absent this is null and the TextView shows nothing; notify is set back
        // to null right after, so the field keeps no reference to the extra.
        notify = getIntent().getStringExtra("notify");
        tv_notify_detail = (TextView) findViewById(R.id.tv_notify_detail);
        tv_notify_detail.setText(notify);
        notify = null;

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("公告详情");

        notifys = (TextView) findViewById(R.id.returnAc);
        notifys.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notifyreturn();
            }
        });
    }

    protected void notifyreturn() {
        this.finish();
        this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    /**
     * Public and taking a View, the signature an android:onClick layout attribute needs.
     */
    public void finishAc(View v) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a press; returning true consumes
        // the key so the default back handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
