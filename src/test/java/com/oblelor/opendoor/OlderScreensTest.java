/*
 * Drives the older screens in the root package under Robolectric, mostly after a real login
 * against the backend stub, and checks both the screens and the stub's stored users, posts,
 * records and files. setUp resets the stub and reinitialises the shared ImageLoader with a
 * downloader that refuses every URI not on 127.0.0.1. Image loads therefore either come from the
 * local backend or fail. The row and post helpers find a post by its content in the on-screen list
 * and in the stub, and the tests chain them to like, comment on and delete posts.
 */
package com.oblelor.opendoor;

import static com.oblelor.opendoor.AppDriver.settings;
import static com.oblelor.opendoor.AppDriver.start;
import static com.oblelor.opendoor.AppDriver.visibleTexts;
import static com.oblelor.opendoor.AppDriver.waitForToast;
import static com.oblelor.opendoor.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblelor.opendoor.adapter.OpenRecordAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.oblelor.opendoor.entity.News;
import com.oblelor.opendoor.fragment.PersonCenterActivity;
import com.oblelor.opendoor.refresh.PullToRefreshListView;
import com.oblelor.opendoor.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import server.BackendStub;

/** The older root screens that nothing opens, each started by intent as the system would, after a root login. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

	/**
	 * The account the tests log in with, using password 123456.
	 */
	static final String PHONE = "13800000001";
	BackendStub stub;

	@Before
	public void setUp() throws Exception {
		// Gives each test the backend state that AppDriver.reset() returns.
		stub = AppDriver.reset();
		// Images load from the stand-in only: the older feed's sample rows name public hosts.
		Application app = RuntimeEnvironment.getApplication();
		// ImageLoader is a process-wide singleton, so it is destroyed first for the new
		// configuration to take effect.
		ImageLoader.getInstance().destroy();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).imageDownloader(new BaseImageDownloader(app) {
			@Override
			protected InputStream getStreamFromNetwork(String uri, Object extra) throws IOException {
				// Any other host fails with IOException, which the loader reports as a failed load
				// rather than a fetch.
				if (!uri.startsWith("http://127.0.0.1:")) throw new IOException("not fetched: " + uri);
				return super.getStreamFromNetwork(uri, extra);
			}
		}).build());
	}

	/** Root login: LoginActivity → /login, which fills the settings. */
	static void login(String phone, String password) {
		// Fails the test at once if the login yields nothing.
		assertNotNull(AppDriver.login(phone, password));
	}

	/** The list row showing that post content. */
	static View row(ListView list, String content) {
		// Only children attached to the list are scanned, so the row must be on screen. If no row
		// matches, it throws and reports how many rows there were.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.circle_user_content);
			if (t != null && t.getText().toString().equals(content)) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + content + " in " + list.getChildCount());
	}

	JSONObject post(String content) {
		// Returns the first stub post with exactly this content, or null.
		for (JSONObject p : stub.list("posts").toJavaList(JSONObject.class)) if (p.getString("content").equals(content)) return p;
		return null;
	}

	@Test
	public void nicknameStoredAndShown() throws Exception {
		login(PHONE, "123456");
		// A post by user 1 gives the circle screen a row that shows the nickname.
		AppDriver.api("/youlin/", "userid", "1", "images", "", "ycontent", "hi");
		UpdateNickActivity nick = start(UpdateNickActivity.class);
		AppDriver.type(nick, R.id.edit_nickname, "新昵称");
		nick.findViewById(R.id.submit_btn).performClick();
		assertTrue(waitForToast("修改昵称成功"));
		assertTrue(nick.isFinishing());
		assertEquals("新昵称", stub.user(PHONE).getString("nick"));
		PersonCircleActivity circle = start(PersonCircleActivity.class);
		// The new nickname must show both on the post and in the circle screen's header text.
		assertTrue(waitUntil(() -> visibleTexts(circle).contains("新昵称 | 新昵称 | hi")));
	}

	@Test
	public void passwordChangedThenLogsIn() {
		login(PHONE, "123456");
		UpdatePassActivity pass = start(UpdatePassActivity.class);
		AppDriver.type(pass, R.id.et_new_pass, "123");
		AppDriver.type(pass, R.id.et_new_pass_re, "123");
		pass.findViewById(R.id.btn_login).performClick();
		// A password of three characters is refused on the device before any request.
		assertTrue(waitForToast("请输入6到16位密码"));
		AppDriver.type(pass, R.id.et_new_pass, "abcdef");
		AppDriver.type(pass, R.id.et_new_pass_re, "abcdeg");
		pass.findViewById(R.id.btn_login).performClick();
		assertTrue(waitForToast("请求异常，稍后请重试")); // the server refuses two different passwords
		AppDriver.type(pass, R.id.et_new_pass_re, "abcdef");
		pass.findViewById(R.id.btn_login).performClick();
		Activity[] next = new Activity[1];
		assertTrue(waitUntil(() -> (next[0] = AppDriver.followNext()) != null));
		assertEquals(LoginActivity.class, next[0].getClass());
		// After the change the app clears userid to 0 and returns to login; logging in with the
		// new password stores 1 again.
		assertEquals(0, settings().getInt("userid", -1));
		login(PHONE, "abcdef");
		assertEquals(1, settings().getInt("userid", 0));
	}

	@Test
	public void headPhotoUploadedAndStored() throws Exception {
		login(PHONE, "123456");
		// Two device photos are provided and one is picked.
		AppDriver.photosOnDevice(2);
		SelectUserHeadActivity head = start(SelectUserHeadActivity.class);
		head.findViewById(R.id.select_head).performClick();
		AppDriver.pickPhotos(head, 1);
		ImageView preview = (ImageView) head.findViewById(R.id.head_photo);
		// The preview must show the very bitmap the activity kept in bmp, not a copy.
		assertTrue(waitUntil(() -> !head.bmp.isEmpty() && preview.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) preview.getDrawable()).getBitmap() == head.bmp.get(0)));
		ConnectivityManager manager = (ConnectivityManager) head.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager net = shadowOf(manager);
		NetworkInfo online = manager.getActiveNetworkInfo();
		head.findViewById(R.id.btn_head_photo).performClick();
		net.setActiveNetworkInfo(null); // offline once the first token is asked for: the token after the upload fails
		assertTrue(waitForToast("请检查您的网络"));
		// With the network back, the second attempt completes and closes the screen.
		net.setActiveNetworkInfo(online);
		head.findViewById(R.id.btn_head_photo).performClick();
		assertTrue(waitUntil(head::isFinishing));
		assertTrue(waitUntil(() -> !stub.user(PHONE).getString("icon").isEmpty()));
		String icon = stub.user(PHONE).getString("icon");
		assertEquals(icon, settings().getString("userhead", ""));
		// The new icon is a URL on the local port, and the stub stores the file under its last
		// path segment.
		assertTrue(icon.startsWith("http://127.0.0.1:" + BackendStub.PORT + "/"));
		assertNotNull(stub.file(icon.substring(icon.lastIndexOf('/') + 1)));
	}

	@Test
	public void openRecordsListedWithCount() throws Exception {
		login(PHONE, "123456");
		// One unlock record is posted, so the screen's count reads 1.
		AppDriver.api("/put/unlock/record/16/", "phone", PHONE, "device_num", "1a2b3c4d");
		OpenRecordActivity one = start(OpenRecordActivity.class);
		assertTrue(waitUntil(() -> visibleTexts(one).contains("您当前一共有1条开门记录")));
		ListView oneList = (ListView) one.findViewById(R.id.listview_open_record);
		assertEquals(stub.records(PHONE).get(0), ((TextView) oneList.getChildAt(0).findViewById(R.id.tv_open_content)).getText().toString());
		AppDriver.api("/put/unlock/record/16/", "phone", PHONE, "device_num", "1a2b3c4d");
		OpenRecordActivity records = start(OpenRecordActivity.class);
		assertTrue(waitUntil(() -> visibleTexts(records).contains("您当前一共有2条开门记录")));
		ListView list = (ListView) records.findViewById(R.id.listview_open_record);
		// Newest first: after a second record, row 0 shows record 1 and row 1 shows record 0.
		assertEquals(stub.records(PHONE).get(1), ((TextView) list.getChildAt(0).findViewById(R.id.tv_open_content)).getText().toString());
		assertEquals(stub.records(PHONE).get(0), ((TextView) list.getChildAt(1).findViewById(R.id.tv_open_content)).getText().toString());
	}

	@Test
	public void openRecordsOfDifferentLengthsShownWhole() {
		String[] records = { "2016-05-01 08:00 1A2B3C4D 阳光花园", "2016-05-02 09:30 ABCDEF01 翠湖小区A座", "2016-05-03 10:15 1A2B3C4D",
				"2016-05-04 18:45 1A2B3C4E 阳光花园2号楼" };
		// the rows OpenRecordActivity splits from /unlock/data/'s datas
		List<String> rows = Arrays.asList(new org.json.JSONArray(Arrays.asList(records)).toString().split(","));
		// Splitting the JSON text on commas leaves brackets and quotes on the parts, so the
		// adapter must strip them to show the whole record.
		OpenRecordAdapter adapter = new OpenRecordAdapter(RuntimeEnvironment.getApplication(), rows);
		// The adapter shows the rows reversed, so position 0 holds the last record.
		for (int i = 0; i < records.length; i++)
			assertEquals(records[records.length - 1 - i], ((TextView) adapter.getView(i, null, null).findViewById(R.id.tv_open_content)).getText().toString());
	}

	@Test
	public void newsDetailShown() {
		// The News object travels as an intent extra and fills the title, date, content and first
		// image.
		News news = new News();
		news.setTitle("停水通知");
		news.setDate("2016-05-01");
		news.setContent("明天停水");
		String image = "http://127.0.0.1:" + BackendStub.PORT + "/ad.png";
		news.setContent_image1(image);
		NewsDetailActivity detail = start(NewsDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("news", news));
		assertTrue(visibleTexts(detail).contains("停水通知 | 2016-05-01 | 明天停水"));
		ImageView view = (ImageView) detail.findViewById(R.id.content_image1);
		// The displayed bitmap must be the one the loader cached for that URI.
		assertTrue(waitUntil(() -> view.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils
				.findCachedBitmapsForImageUri(image, ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) view.getDrawable()).getBitmap())));
	}

	@Test
	public void notifyShown() {
		NotifyActivity notify = start(NotifyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NotifyActivity.class).putExtra("notify", "周六检修电梯"));
		assertEquals("周六检修电梯", ((TextView) notify.findViewById(R.id.tv_notify_detail)).getText().toString());
	}

	@Test
	public void relativeAddedAndListed() {
		login(PHONE, "123456");
		CloseActivity close = start(CloseActivity.class);
		AppDriver.type(close, R.id.et_phone1, "13800000003");
		AppDriver.type(close, R.id.et_phone_name, "家人");
		// The first slot's phone is registered, so granting access succeeds.
		close.findViewById(R.id.btn_insurf).performClick();
		assertTrue(waitForToast("授权成功"));
		AppDriver.type(close, R.id.et_phone2, "13700000000");
		AppDriver.type(close, R.id.et_phone_name2, "朋友");
		// The second slot's phone has no account, so the server refuses it.
		close.findViewById(R.id.btn_insurf1).performClick();
		assertTrue(waitForToast("授权失败,请检查手机号是否为注册手机号"));
		CloseActivity again = start(CloseActivity.class);
		// On reopening, the saved first relative fills slot one and its button is disabled, while
		// slot two stays open.
		assertTrue(waitUntil(() -> !again.findViewById(R.id.btn_insurf).isEnabled()));
		assertEquals("13800000003", ((TextView) again.findViewById(R.id.et_phone1)).getText().toString());
		assertEquals("家人", ((TextView) again.findViewById(R.id.et_phone_name)).getText().toString());
		assertTrue(again.findViewById(R.id.btn_insurf1).isEnabled());
	}

	@Test
	public void personCirclePostsLikesAndDeletes() throws Exception {
		login(PHONE, "123456");
		AppDriver.photosOnDevice(2);
		// The controller lets the test pause the circle while a child screen is in front and
		// resume it afterwards.
		ActivityController<PersonCircleActivity> controller = Robolectric.buildActivity(PersonCircleActivity.class).setup();
		PersonCircleActivity circle = controller.get();
		ListView list = (ListView) circle.findViewById(R.id.listview_person_circle);
		// The reload layout shows while the feed has no posts.
		assertTrue(waitUntil(() -> circle.findViewById(R.id.layout_reload).isShown()));
		// A long click opens the text-only post screen, while a normal click below opens the image
		// one.
		circle.findViewById(R.id.btn_send_circle).performLongClick();
		controller.pause();
		Activity text = AppDriver.followNext();
		AppDriver.type(text, R.id.edit_circle, "今天天气好");
		text.findViewById(R.id.btn_send).performClick();
		assertTrue(waitUntil(text::isFinishing));
		controller.resume();
		assertTrue(waitUntil(() -> list.isShown() && visibleTexts(circle).contains("今天天气好")));

		circle.findViewById(R.id.btn_send_circle).performClick();
		controller.pause();
		SendImageCircleActivity send = (SendImageCircleActivity) AppDriver.followNext();
		GridView grid = (GridView) send.findViewById(R.id.forum_card_post_gridview);
		// The first grid tile is the add tile, which starts the photo picker.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppDriver.pickPhotos(send, 2);
		// Three tiles: the two picked photos plus the add tile.
		assertTrue(waitUntil(() -> grid.getChildCount() == 3));
		AppDriver.type(send, R.id.et_push_content, "两张照片");
		send.findViewById(R.id.btn_send_circle).performClick();
		assertTrue(waitUntil(send::isFinishing));
		// The post's images are comma-separated URLs, and each file must exist in the stub.
		String[] images = post("两张照片").getString("images").split(",");
		assertEquals(2, images.length);
		for (String url : images) assertNotNull(stub.file(url.substring(url.lastIndexOf('/') + 1)));
		controller.resume();
		assertTrue(waitUntil(() -> visibleTexts(circle).contains("两张照片")));

		View praisePhotos = row(list, "两张照片").findViewById(R.id.btn_praise);
		View praiseText = row(list, "今天天气好").findViewById(R.id.btn_praise);
		praisePhotos.performClick();
		praiseText.performClick(); // at once: each praise still goes to its own post
		assertTrue(waitUntil(() -> post("今天天气好").getJSONArray("likes").size() == 1));
		assertTrue(waitUntil(() -> post("两张照片").getJSONArray("likes").size() == 1));
		row(list, "今天天气好").findViewById(R.id.btn_delete).performClick();
		assertTrue(waitForToast("删除成功"));
		assertTrue(waitUntil(() -> !visibleTexts(circle).contains("今天天气好")));
		// Only the photo post is left in the stub.
		assertEquals(1, stub.list("posts").size());
	}

	@Test
	public void photoWithoutThumbnailLeftOut() throws Exception {
		AppDriver.photosOnDevice(1);
		File inTheWay = new File(FileUtils.SDPATH, "p0.jpg"); // a folder where the thumbnail goes: it can't be saved
		inTheWay.delete(); // an earlier test's thumbnail of that name
		// mkdirs must succeed, or the folder would not block the thumbnail.
		assertTrue(inTheWay.mkdirs());
		try {
			SendImageCircleActivity send = start(SendImageCircleActivity.class);
			GridView grid = (GridView) send.findViewById(R.id.forum_card_post_gridview);
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			AppDriver.pickPhotos(send, 1);
			assertTrue(waitForToast("相册图片加载失败"));
			assertEquals(1, grid.getAdapter().getCount()); // the add tile only
		} finally {
			// Removed even on failure so later tests can save this thumbnail.
			inTheWay.delete();
		}
	}

	@Test
	public void olderFeedPraisesAndComments() throws Exception {
		// A post by user 2 appears in the older feed, and the head icon is set to the local
		// ad.png.
		AppDriver.api("/youlin/", "userid", "2", "images", "", "ycontent", "邻居你好");
		String head = "http://127.0.0.1:" + BackendStub.PORT + "/ad.png";
		AppDriver.api("/changeicon/", "phone", PHONE, "uicon", head);
		login(PHONE, "123456");
		PersonCenterActivity feed = start(PersonCenterActivity.class);
		// The pull-to-refresh view wraps the real ListView that row searches.
		ListView list = ((PullToRefreshListView) feed.findViewById(R.id.listview_circles)).getRefreshableView();
		assertTrue(waitUntil(() -> visibleTexts(feed).contains("王五 | 邻居你好")));
		// Takes the first head image in the list, which belongs to the only post.
		ImageView headView = (ImageView) list.findViewById(R.id.user_head);
		// the stand-in's ad.png is 8 pixels wide, the layout's default head 48
		assertTrue(waitUntil(() -> headView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) headView.getDrawable()).getBitmap().getWidth() == 8));
		row(list, "邻居你好").findViewById(R.id.btn_praise).performClick();
		assertTrue(waitUntil(() -> post("邻居你好").getJSONArray("likes").size() == 1));
		// The comment icon opens the comment bar, where a comment is typed and sent.
		row(list, "邻居你好").findViewById(R.id.iv_pinlun).performClick();
		assertTrue(feed.findViewById(R.id.commentLinear).isShown());
		AppDriver.type(feed, R.id.commentEdit, "你好啊");
		feed.findViewById(R.id.commentButton).performClick();
		assertTrue(waitForToast("评论成功"));
		JSONArray comments = post("邻居你好").getJSONArray("comments");
		assertEquals("你好啊", comments.getJSONObject(0).getString("comment_content"));
		PersonCenterActivity again = start(PersonCenterActivity.class);
		// A freshly opened feed must show the stored comment under the post.
		assertTrue(waitUntil(() -> visibleTexts(again).contains(" | 1 | 阳光张三 | :你好啊")));
	}
}
