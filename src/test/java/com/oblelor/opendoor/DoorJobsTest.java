/*
 * Tests the main screen's tab switching, the two-press back exit and push alias/tag registration,
 * then opening a door lock over Bluetooth: each door test logs in, places one simulated lock near
 * the phone, taps the open button and checks the toast, the lock's open count, the sound played
 * and the record stored on the backend stub. The @Before method resets the backend, the push
 * statics and the media player shadow, and it records every player the app creates so the sound
 * can be checked later.
 */
package com.oblelor.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.oblelor.opendoor.activity.AddCommunityActivity;
import com.oblelor.opendoor.activity.AppendCommunityActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.BackendStub;
import stub.lock.LockDevice;

/** Issue 6: the main screen's tabs and push registration, and opening the door over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class DoorJobsTest {
	/**
	 * The toasts for the three outcomes of an open attempt; tapNear waits for any one of them.
	 */
	private static final String OPENED = "开锁成功", NOT_ALLOWED = "请先去物业处完成授权", FAILED = "开锁失败";
	/**
	 * Filled by the create listener set in reset, one shadow for each MediaPlayer the app builds.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	/**
	 * Gives each lock placed within a test its own address: the first ends in ":50", the second in
	 * ":51".
	 */
	private int locks;

	@Before
	public void reset() throws Exception {
		// Clears the backend store and the app's cached statics, so no login or community from an
		// earlier test remains.
		AppDriver.reset();
		// The push statics outlive a test; clearing them lets registersPhoneAliasAndCommunityTag
		// see only this login's values.
		JPushInterface.alias = null;
		JPushInterface.tags = new LinkedHashSet<>();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Gives the raw sound resource a 500 ms duration with no preparation delay, so the shadow
		// player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.oblelor.opendoor/" + R.raw.km),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	/** Logs in through LoginActivity and returns the MainActivity it opens. */
	private static MainActivity login() {
		// The cast fails if login opens another screen, and the result is null if a toast shows
		// instead.
		return (MainActivity) AppDriver.login("13800000001", "123456");
	}

	/**
	 * Waits up to the default ten seconds for the next activity the app starts, and fails the test
	 * if none starts.
	 */
	private static Activity follow() {
		Activity[] next = new Activity[1];
		assertTrue(AppDriver.waitUntil(() -> (next[0] = AppDriver.followNext()) != null));
		return next[0];
	}

	/** Puts a lock near, taps the open button, waits for the outcome, then takes the lock away and lets the button reset. */
	private LockDevice tapNear(MainActivity main, String name, String password) {
		LockDevice lock = LockDevice.placeNear("00:11:22:33:44:5" + locks++, name, password);
		// Only this tap's toasts should count, both for the wait below and for the caller's
		// asserts.
		ShadowToast.reset();
		main.findViewById(R.id.layout_open_door).performClick();
		AppDriver.waitUntil(() -> ShadowToast.showedToast(OPENED) || ShadowToast.showedToast(FAILED)
				|| ShadowToast.showedToast(NOT_ALLOWED), 8000);
		// A condition that never holds just pumps the main looper for about 300 ms, so work that
		// follows the outcome, such as the sound and the record upload, can run.
		AppDriver.waitUntil(() -> false, 300);
		lock.takeAway();
		// The 31-second clock jump runs any delayed posts up to that length, which covers the 500
		// ms sound reaching PLAYBACK_COMPLETED.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		return lock;
	}

	@Test
	public void tabsSwitchPagerAndTitleAndBackTwiceExits() {
		MainActivity main = login();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_main);
		TextView title = (TextView) main.findViewById(R.id.title_text);
		int[] tabs = { R.id.layout_friend, R.id.layout_person, R.id.layout_home };
		String[] titles = { "友邻", "个人中心", "阳光花园" };
		for (int i = 0; i < 3; i++) {
			main.findViewById(tabs[i]).performClick();
			// Clicking tab i shows page (i + 1) % 3: friend shows 1, person shows 2 and home shows
			// 0.
			assertEquals((i + 1) % 3, pager.getCurrentItem());
			assertEquals(titles[i], title.getText().toString());
		}
		// The second press comes right after the first, so it falls inside whatever interval the
		// app allows for exiting.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void registersPhoneAliasAndCommunityTag() {
		login();
		// Counts success lines logged under the MainActivity tag; two are expected after one
		// login.
		assertTrue(AppDriver.waitUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream()
				.filter(l -> l.msg.equals("Set tag and alias success")).count() == 2));
		assertEquals("13800000001", JPushInterface.alias);
		assertEquals("[阳光花园]", JPushInterface.tags.toString());
	}

	@Test
	public void opensAuthorisedLockPlaysSoundAndStoresRecord() {
		// The record's device field below holds the eight characters that follow "01" in this lock
		// name.
		LockDevice lock = tapNear(login(), "011A2B3C4DDoor", "12345678");
		assertTrue(ShadowToast.showedToast(OPENED));
		assertEquals(1, lock.openCount());
		assertEquals(1, sounds.size());
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, sounds.get(0).getState());
		// The record is stored asynchronously, so the test polls the backend until it lists one.
		assertTrue(AppDriver.waitUntil(() -> BackendStub.start().list("records").size() == 1));
		JSONObject record = BackendStub.start().list("records").getJSONObject(0);
		assertEquals("13800000001 阳光花园 1A2B3C4D 阳光张三", record.getString("phone") + " " + record.getString("community_name")
				+ " " + record.getString("device") + " " + record.getString("name"));
	}

	@Test
	public void lockNotInUsersListDoesNotOpen() {
		// This name differs from the authorised lock only in its last hex digit, 4E instead of 4D.
		LockDevice lock = tapNear(login(), "011A2B3C4EDoor", "12345678");
		assertTrue(ShadowToast.showedToast(NOT_ALLOWED));
		assertEquals(0, lock.openCount());
	}

	@Test
	public void refusingLockShowsFailure() {
		// The authorised lock with a different password, which the lock refuses; no record may be
		// stored.
		LockDevice lock = tapNear(login(), "011A2B3C4DDoor", "87654321");
		assertTrue(ShadowToast.showedToast(FAILED));
		assertFalse(ShadowToast.showedToast(OPENED));
		assertEquals(0, lock.openCount());
		assertTrue(BackendStub.start().list("records").isEmpty());
	}

	@Test
	public void locksOfTwoCommunitiesOpenOnlyWhereAuthorised() {
		// Grants the user a second lock on the backend before login, so the community added below
		// comes with an authorised device.
		BackendStub.start().grant("2882400001", "13800000001");
		MainActivity main = login();
		main.findViewById(R.id.layout_person).performClick();
		main.findViewById(R.id.rl_switch_community).performClick();
		AppendCommunityActivity append = (AppendCommunityActivity) follow();
		append.findViewById(R.id.rl_add_community).performClick();
		AddCommunityActivity add = (AddCommunityActivity) follow();
		int[] fields = { R.id.et_add_community, R.id.et_add_floor, R.id.et_add_unit, R.id.et_add_ceng, R.id.et_add_room };
		String[] values = { "翠湖小区", "A座", "1单元", "3", "302" };
		for (int i = 0; i < fields.length; i++) {
			((EditText) add.findViewById(fields[i])).setText(values[i]);
		}
		add.findViewById(R.id.iv_add_ensure).performClick();
		// The add screen finishes once the backend accepts the community.
		assertTrue(AppDriver.waitUntil(add::isFinishing));
		ListView rows = (ListView) AppDriver.start(AppendCommunityActivity.class).findViewById(R.id.lv_select_community);
		assertTrue(AppDriver.waitUntil(() -> rows.getAdapter().getCount() == 2));

		// A new MainActivity loads both communities; the three taps then check the first
		// community's lock, an unknown lock and the second community's lock.
		main = AppDriver.start(MainActivity.class);
		assertEquals(1, tapNear(main, "011A2B3C4DDoor", "12345678").openCount());
		assertEquals(0, tapNear(main, "011A2B3C4EDoor", "12345678").openCount());
		assertTrue(ShadowToast.showedToast(NOT_ALLOWED));
		assertEquals(1, tapNear(main, "01ABCDEF01Door", "12345678").openCount());
		assertTrue(ShadowToast.showedToast(OPENED));
	}

	@Test
	public void noLockNearResetsButtonAndSendsNothing() {
		MainActivity main = login();
		main.findViewById(R.id.layout_open_door).performClick();
		// The button stays unclickable while the scan runs, and it must become clickable again
		// within 6 s when no lock answers.
		assertFalse(main.findViewById(R.id.layout_open_door).isClickable());
		assertTrue(AppDriver.waitUntil(() -> main.findViewById(R.id.layout_open_door).isClickable(), 6000));
		ImageView icon = (ImageView) main.findViewById(R.id.imageview_open_door);
		assertEquals(R.mipmap.open_not_select, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertFalse(ShadowToast.showedToast(OPENED));
		assertTrue(BackendStub.start().list("records").isEmpty());
	}
}
