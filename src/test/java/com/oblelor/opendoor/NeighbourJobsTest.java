/*
 * Tests the neighbours tab end to end against the backend stub: the new-post badge that the
 * ReceiveMsgNum service feeds, the circle list with its likes and comments, posting text and
 * photos, the full-screen photo viewer, and the repair list. Each test starts from
 * AppDriver.reset; other users' data is sent straight to the stub through the same form posts the
 * app uses, and then the logged-in user's screens are driven and read back through their visible
 * texts and through the stub's stored lists and files. The helpers open screens by clicking and
 * following the started activity.
 */
package com.oblelor.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.oblelor.opendoor.activity.FriendCircleActivity;
import com.oblelor.opendoor.activity.MainTainImagePagerActivity;
import com.oblelor.opendoor.activity.RepairActivity;
import com.oblelor.opendoor.activity.SendImageCircleActivity;
import com.oblelor.opendoor.activity.SendImageMaintainActivity;
import com.oblelor.opendoor.entity.CircleItem;
import com.oblelor.opendoor.fragment.FriendFragment;
import com.oblelor.opendoor.service.ReceiveMsgNum;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.refresh.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import server.BackendStub;

/** The neighbours tab: badge, circle, likes and comments, posting with photos, photo viewer, repairs, complaint. */
@RunWith(RobolectricTestRunner.class)
public class NeighbourJobsTest {

	/**
	 * Phone numbers of the logged-in user and another resident, and the community both belong to.
	 */
	static final String ZHANG = "13800000001", WANG = "13800000003", HOME = "阳光花园";

	/**
	 * The stub returned by reset; tests read its stored lists and uploaded files.
	 */
	BackendStub stub;
	/**
	 * Set by neighbours and used as the starting screen for every navigation below.
	 */
	Activity main;

	@Before
	public void seed() throws Exception {
		stub = AppDriver.reset();
	}

	/** Logs in on LoginActivity and shows MainActivity's neighbours tab. */
	void neighbours(String phone) {
		main = AppDriver.login(phone, "123456");
		assertNotNull(main);
		main.findViewById(R.id.layout_friend).performClick();
	}

	/**
	 * Returns null when the click starts no activity of this app.
	 */
	static Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		return AppDriver.followNext();
	}

	/** Another phone's request to the stand-in. */
	static void other(String path, String... kv) {
		// A reply without "state":100 fails the test at the request itself, before any screen is
		// checked.
		assertTrue(AppDriver.api(path, kv).contains("\"state\":100"));
	}

	static void otherPost(String phone, String text, String images) {
		// The name is sent empty; images are one comma-separated string of URLs, or empty for a
		// text-only post.
		other("/put/yl/post/", "phone", phone, "community_name", HOME, "content_text", text, "name", "", "content_image", images);
	}

	/** FriendCircleActivity opened from the tab, once it lists the given number of posts. */
	ListView circle(int posts) {
		Activity circle = open(main, R.id.rl_friend_circle);
		ListView list = circle.findViewById(R.id.circleLv);
		// Both counts must match: the adapter count shows the data arrived, the child count shows
		// the rows were laid out, which photos and visibleTexts need.
		assertTrue(AppDriver.waitUntil(() -> list.getCount() == posts && list.getChildCount() == posts));
		return list;
	}

	/** The photo views of a circle row, in order. */
	static List<View> photos(View row) {
		List<View> l = new ArrayList<>();
		// The photo container holds rows of photo views, so two levels are flattened; a post with
		// two images yields a list of size two.
		ViewGroup rows = row.findViewById(R.id.ll_circle_photos);
		for (int i = 0; i < rows.getChildCount(); i++)
			for (int j = 0; j < ((ViewGroup) rows.getChildAt(i)).getChildCount(); j++) l.add(((ViewGroup) rows.getChildAt(i)).getChildAt(j));
		return l;
	}

	/** Taps the add cell of a send screen's grid, picks that many photos and returns them to the screen. */
	static void pickPhotos(Activity send, int count) {
		GridView grid = send.findViewById(R.id.forum_card_post_gridview);
		// Position 0 is the add cell while no photo is picked; clicking it opens the photo picker
		// for a result.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppDriver.pickPhotos(send, count);
		// The grid then holds the picked photos plus one more cell, so two photos give a count of
		// 3.
		assertTrue(AppDriver.waitUntil(() -> grid.getCount() == count + 1));
	}

	@Test
	public void badgeShowsOthersNewPostsAndHidesOnceListed() {
		neighbours(ZHANG);
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric records started services without running them, so the intent the app started
		// is taken here and the service is run by hand below.
		Intent started = shadowOf(app).getNextStartedService();
		View badge = main.findViewById(R.id.tv_youlin_msgnum);
		// One post is the user's own, the other is another resident's; the badge must appear after
		// one service run.
		otherPost(ZHANG, "早上好", "");
		otherPost(WANG, "猫找到了", "");
		ServiceController<ReceiveMsgNum> service = Robolectric.buildService(ReceiveMsgNum.class, started).create().startCommand(0, 1);
		assertTrue(AppDriver.waitUntil(() -> badge.getVisibility() == View.VISIBLE));
		// Destroyed before the next run so the two runs do not overlap.
		service.destroy();
		// Opening the circle lists both posts, after which a second service run must hide the
		// badge.
		circle(2);
		service = Robolectric.buildService(ReceiveMsgNum.class, started).create().startCommand(0, 1);
		assertTrue(AppDriver.waitUntil(() -> badge.getVisibility() == View.GONE));
		service.destroy();
	}

	@Test
	public void badgeReceiverLeavesWithTheTab() {
		neighbours(ZHANG);
		long before = badgeReceivers();
		// A second MainActivity whose neighbours tab adds exactly one badge receiver, which its
		// destroy must remove.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		again.get().findViewById(R.id.layout_friend).performClick();
		assertEquals(before + 1, badgeReceivers());
		again.destroy();
		assertEquals(before, badgeReceivers());
	}

	static long badgeReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver instanceof FriendFragment.Receiver).count();
	}

	@Test
	public void circleListsTwoUsersPostsWithPhotosLikesAndComments() {
		String img = Constants.UPLOAD_HOST + "/ad.png";
		otherPost(ZHANG, "早上好", "");
		otherPost(WANG, "猫找到了", img + "," + img);
		// Post id 1 is the first post sent, the user's own, so that row must show this like and
		// the comment below.
		other("/like/", "like_personal_id", WANG, "community_name", HOME, "m_post_id", "1", "name", "王五", "like_state", "0");
		other("/put/comment/", "m_post_id", "1", "d_post_id", "0", "comment_user_id", WANG, "comment_user_name", "王五",
				"d_comment_name", "", "comment_content", "你好");
		neighbours(ZHANG);
		ListView list = circle(2);
		// Row 0 is the newer post from the other resident, so the list shows the newest post
		// first.
		assertTrue(AppDriver.visibleTexts(list.getChildAt(0)).startsWith("王五 | 猫找到了 | "));
		assertEquals(2, photos(list.getChildAt(0)).size());
		// Name, text, a time of any form, the like and comment buttons, then the likers and the
		// comments; the actual text is the failure message.
		assertTrue(AppDriver.visibleTexts(list.getChildAt(1)), AppDriver.visibleTexts(list.getChildAt(1)).matches("阳光张三 \\| 早上好 \\| .* \\| 赞 \\| 评论 \\| 赞：王五 \\| 王五：你好 \\| "));
		assertEquals(0, photos(list.getChildAt(1)).size());
		// a reply whose post carries no like or comment array
		CircleItem bare = ((FriendCircleActivity) list.getContext()).setData("[{\"post_id\":\"3\",\"content_text\":\"早\"}]").get(0);
		assertEquals("早 0 0", bare.getContent() + " " + bare.getFavorters().size() + " " + bare.getComments().size());
	}

	@Test
	public void likeAndCommentReachServerAndList() {
		otherPost(WANG, "猫找到了", "");
		neighbours(ZHANG);
		ListView list = circle(1);
		Activity circle = (Activity) list.getContext();
		list.getChildAt(0).findViewById(R.id.tv_circle_like).performClick();
		// After the tap the row shows the liked state with the user as liker, and the backend's
		// post holds the like under the user's phone.
		assertTrue(AppDriver.waitUntil(() -> AppDriver.visibleTexts(list.getChildAt(0)).contains("已赞 | 评论 | 赞：阳光张三 | ")));
		assertEquals(ZHANG, stub.list("posts").getJSONObject(0).getJSONArray("likes").getJSONObject(0).getString("like_personal_id"));
		// The comment button shows the circle's input field, which sendIv submits for that post.
		list.getChildAt(0).findViewById(R.id.tv_circle_comment).performClick();
		((EditText) circle.findViewById(R.id.circleEt)).setText("恭喜");
		circle.findViewById(R.id.sendIv).performClick();
		assertTrue(AppDriver.waitUntil(() -> AppDriver.visibleTexts(list.getChildAt(0)).contains("阳光张三：恭喜")));
		JSONObject comment = stub.list("posts").getJSONObject(0).getJSONArray("comments").getJSONObject(0);
		// The stub stores the commenter's phone in m_comment_id.
		assertEquals(ZHANG + " 恭喜", comment.getString("m_comment_id") + " " + comment.getString("comment_content"));
	}

	@Test
	public void postTextWithTwoPickedPhotos() throws Exception {
		AppDriver.photosOnDevice(2);
		neighbours(ZHANG);
		// An empty circle is opened first, so the send screen is reached from a list that shows no
		// posts.
		Activity send = open((Activity) circle(0).getContext(), R.id.iv_add);
		assertEquals(SendImageCircleActivity.class, send.getClass());
		// Validation runs in order: empty text first, then no photo picked.
		send.findViewById(R.id.btn_send_circle).performClick();
		assertEquals("请说些什么吧~", ShadowToast.getTextOfLatestToast());
		((EditText) send.findViewById(R.id.et_push_content)).setText("晒图");
		send.findViewById(R.id.btn_send_circle).performClick();
		assertEquals("您还没有选择图片~", ShadowToast.getTextOfLatestToast());
		pickPhotos(send, 2);
		send.findViewById(R.id.btn_send_circle).performClick();
		assertTrue(AppDriver.waitForToast("发表成功"));
		assertTrue(send.isFinishing());
		String[] urls = stub.list("posts").getJSONObject(0).getString("images").split(",");
		assertEquals(2, urls.length);
		// Each image URL's file name, the part after the last '/', must match a file the stub
		// received.
		for (String url : urls) assertNotNull(stub.file(url.substring(url.lastIndexOf('/') + 1)));
		ListView list = circle(1);
		assertTrue(AppDriver.visibleTexts(list.getChildAt(0)).startsWith("阳光张三 | 晒图 | "));
		assertEquals(2, photos(list.getChildAt(0)).size());
	}

	@Test
	public void tappedPhotoOpensViewerOnIt() {
		otherPost(WANG, "猫找到了", Constants.UPLOAD_HOST + "/ad.png," + Constants.UPLOAD_HOST + "/u1.jpg");
		neighbours(ZHANG);
		// Taps the second photo; the viewer must open on page 1 and show "2/2".
		photos(circle(1).getChildAt(0)).get(1).performClick();
		Activity viewer = AppDriver.followNext();
		assertEquals(MainTainImagePagerActivity.class, viewer.getClass());
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.textview_cur_position_image)).getText() + ""
				+ ((TextView) viewer.findViewById(R.id.textview_total_image)).getText());
	}

	/** A touch event with one finger per x, y pair. */
	static MotionEvent touch(int action, float... xy) {
		// Half the value count gives the number of fingers, with pointer ids 0, 1 and so on; a
		// trailing odd value is ignored.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, with no meta or button state, precision 1 and device, edge
		// flags, source and flags all 0.
		return MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void viewerKeepsItsImageOnRecreateAndClosesOnTapNotPinch() {
		String img = Constants.UPLOAD_HOST + "/ad.png";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTainImagePagerActivity.class)
				.putStringArrayListExtra("imageBig", new ArrayList<>(Arrays.asList(img, img, img))).putExtra("position", 1);
		ActivityController<MainTainImagePagerActivity> viewer = Robolectric.buildActivity(MainTainImagePagerActivity.class, intent).setup();
		((ViewPager) viewer.get().findViewById(R.id.pager)).setCurrentItem(0);
		// The page was moved to 0 before the recreate, so a viewer that reverted to the extra's
		// position 1 would fail the next check.
		viewer.recreate();
		Activity shown = viewer.get();
		assertEquals(0, ((ViewPager) shown.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("1/3", ((TextView) shown.findViewById(R.id.textview_cur_position_image)).getText() + ""
				+ ((TextView) shown.findViewById(R.id.textview_total_image)).getText());
		View image = ((ViewGroup) shown.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.image);
		// The pointer index sits above the action bits: POINTER_UP (6) | (1 << 8) gives 262, the
		// second finger lifting.
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
		// The second finger moves from 200,200 to 300,300, a spread; the whole pinch must leave
		// the viewer open.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 300));
		image.dispatchTouchEvent(touch(secondUp, 100, 100, 300, 300));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		assertFalse(shown.isFinishing());
		// A tap whose finger moves only 2 px must close the viewer.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 52, 52));
		assertTrue(shown.isFinishing());
	}

	@Test
	public void repairsListAddAndDelete() throws Exception {
		AppDriver.photosOnDevice(1);
		// The existing repair sends the text "null" for each of its three image fields.
		other("/put/repair/", "phone", ZHANG, "community_name", HOME, "content", "门锁坏了", "image1", "null", "image2", "null", "image3", "null");
		neighbours(ZHANG);
		main.findViewById(R.id.rl_friend_repair).performClick();
		// Built through a controller so the test can pause, stop and restart it the way the system
		// does around the send screen.
		ActivityController<RepairActivity> repairs = Robolectric.buildActivity(RepairActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		ListView list = ((PullToRefreshListView) repairs.get().findViewById(R.id.maintain_listview)).getRefreshableView();
		assertTrue(AppDriver.waitUntil(() -> list.getChildCount() == 1));
		Activity send = open(repairs.get(), R.id.iv_add);
		assertEquals(SendImageMaintainActivity.class, send.getClass());
		// The send screen covers the repair list from here on; restarting the list later must
		// reload it.
		repairs.pause().stop();
		((EditText) send.findViewById(R.id.et_push_content)).setText("水管漏水");
		pickPhotos(send, 1);
		send.findViewById(R.id.btn_send_circle).performClick();
		assertTrue(AppDriver.waitForToast("发送成功"));
		assertTrue(send.isFinishing());
		repairs.restart().start().resume();
		assertTrue(AppDriver.waitUntil(() -> list.getChildCount() == 2));
		// The new repair is listed first and shows its photo.
		assertTrue(AppDriver.visibleTexts(list.getChildAt(0)).contains("水管漏水"));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.image1).getVisibility());
		// The second stored repair is the new one; its image file name must match a file the stub
		// received.
		assertNotNull(stub.file(stub.list("repairs").getJSONObject(1).getString("image1").replaceAll(".*/", "")));
		// Deletes row 1, the older repair, leaving only the new one on screen and on the backend.
		list.getChildAt(1).findViewById(R.id.tv_maintain_delete).performClick();
		assertTrue(AppDriver.waitUntil(() -> list.getChildCount() == 1 && stub.list("repairs").size() == 1));
		assertTrue(AppDriver.visibleTexts(list.getChildAt(0)).contains("水管漏水"));
		assertEquals("水管漏水", stub.list("repairs").getJSONObject(0).getString("content"));
	}

	@Test
	public void repairsShowFailureWhenServerIsDown() throws Exception {
		neighbours(ZHANG);
		// This request stops the stub server, so the repair screen's later request fails.
		new URL("http://127.0.0.1:" + BackendStub.PORT + "/stub/stop").openStream().close();
		Activity repairs = open(main, R.id.rl_friend_repair);
		TextView none = repairs.findViewById(R.id.tv_record);
		assertTrue(AppDriver.waitUntil(() -> none.getVisibility() == View.VISIBLE));
		assertEquals("请求数据失败，点击可重新加载", none.getText().toString());
	}

	@Test
	public void repairPhotoThatFailsToLoadIsLeftOut() throws Exception {
		AppDriver.photosOnDevice(1);
		// A zero-byte file that cannot be decoded as an image, inserted after the good photo.
		File bad = new File(Environment.getExternalStorageDirectory(), "DCIM/bad.jpg");
		new FileOutputStream(bad).close();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, bad.getAbsolutePath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		Activity send = AppDriver.start(SendImageMaintainActivity.class);
		GridView grid = send.findViewById(R.id.forum_card_post_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent request = shadowOf(send).peekNextStartedActivityForResult().intent;
		Activity picker = AppDriver.followNext();
		GridView cells = picker.findViewById(R.id.gv_select_photo);
		// The media store lists the newest first, so the empty file is returned before the good
		// photo; the picker ticks two cells and hands the result back by hand.
		for (int i : new int[] { 2, 1 }) cells.getChildAt(i).findViewById(R.id.id_item_image).performClick();
		picker.findViewById(R.id.btn_select_photo_ok).performClick();
		shadowOf(send).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(AppDriver.waitForToast("相册图片加载失败"));
		// Only the good photo loads, so the grid holds it plus one more cell.
		assertEquals(2, grid.getCount());
		// The first cell is now the loaded photo, and the viewer must show one image of one.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity viewer = AppDriver.followNext();
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.textview_cur_position_image)).getText() + ""
				+ ((TextView) viewer.findViewById(R.id.textview_total_image)).getText());
	}

	@Test
	public void complaintIsNotOpenYet() {
		neighbours(ZHANG);
		main.findViewById(R.id.rl_friend_complain).performClick();
		// The complaint entry shows only a toast and starts no screen.
		assertEquals("此功能暂未开放", ShadowToast.getTextOfLatestToast());
	}
}
