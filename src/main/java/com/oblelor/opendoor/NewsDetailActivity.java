/*
 * Shows one news item passed in the launching intent's extras as a serializable under the key
 * "news". initView binds the title bar and content views, then onCreate fills in the headline,
 * date, body text and two images. The images load through the shared ImageLoader instance with the
 * Constants.optionsVideo display options. The title-bar button, finishAc and the back key each
 * finish the activity with the finish_left_in/finish_left_out transition.
 */
package com.oblelor.opendoor;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.News;
import com.oblelor.opendoor.util.Constants;

/**
 * 新闻详情界面
 **/
public class NewsDetailActivity extends BaseActivity {
    TextView newsTitleView, newsTimeView, newsContentView, titleView, returnnews;

    ImageView newsImage01View, newsImage02View;
    ImageLoader imageLoader = null;

    Bundle bundle = null;

    News news = null;

    View returnnewsdetail; // 自定义标题栏
    private View newsreturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        imageLoader = ImageLoader.getInstance();

        bundle = getIntent().getExtras();
        news = (News) bundle.getSerializable("news");
        // initView must run before the block below, since it looks up the views that block writes
        // to.
        initView();


        // When no News was supplied, only the title bar text is set and the content views keep
        // their layout defaults.
        if (news != null) {
            newsTitleView.setText(news.getTitle());
            newsTimeView.setText(news.getDate());
            newsContentView.setText(news.getContent());
            // displayImage loads asynchronously, so the image views can stay empty for a moment
            // after onCreate returns.
            imageLoader.displayImage(news.getContent_image1(), newsImage01View, Constants.optionsVideo);
            imageLoader.displayImage(news.getContent_image2(), newsImage02View, Constants.optionsVideo);
        }
    }

    private void initView() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("新闻详情");

        newsTitleView = (TextView) findViewById(R.id.news_title);
        newsTimeView = (TextView) findViewById(R.id.news_time);
        newsImage01View = (ImageView) findViewById(R.id.content_image1);
        newsImage02View = (ImageView) findViewById(R.id.content_image2);
        newsContentView = (TextView) findViewById(R.id.news_content);
        returnnewsdetail = View.inflate(context,R.layout.layout_top_return, null); // 自定义标题栏
        // This listener is on the button found in the activity's own layout, which is the one that
        // closes the screen through returnnewsde.
        returnnews = (TextView) findViewById(R.id.returnAc);
        returnnews.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnnewsde();
            }
        });

        newsreturn = View.inflate(context, R.layout.layout_top_return, null);
        // This local returnnews shadows the field, so the field keeps the layout's button; this
        // listener sits on the button inside the separately inflated newsreturn view.
        TextView returnnews = (TextView) newsreturn.findViewById(R.id.returnAc);
        returnnews.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                ((Activity) context).overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
            }
        });
    }


    protected void returnnewsde() {
        this.finish();
        this.overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    public void finishAc(View v) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a press closes the screen, so holding the key does not call
        // finish repeatedly; returning true stops the default back handling from running as well.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
