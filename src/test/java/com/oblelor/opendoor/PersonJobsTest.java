/*
 * Drives the app the way a user would: a login is stored, SplashActivity is started, and the test
 * follows the started activities to MainActivity, then clicks rows on the person tab. Each screen
 * that a row starts is built from the intent the click queued, so extras reach it as on a device.
 * Checks are on views, toasts, popups and the backend stub's stored user. Static state outlives a
 * single activity, so it is cleared before every test.
 */
package com.oblelor.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.oblelor.opendoor.activity.AddCommunityActivity;
import com.oblelor.opendoor.activity.AmendPwdActivity;
import com.oblelor.opendoor.activity.AppendCommunityActivity;
import com.oblelor.opendoor.activity.CloseActivity;
import com.oblelor.opendoor.activity.MySmallMoneyActivity;
import com.oblelor.opendoor.activity.SelectContact;
import com.oblelor.opendoor.activity.VersionActivity;
import com.oblelor.opendoor.entity.Community;
import com.oblelor.opendoor.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.BackendStub;

/** The person tab's jobs, each from MainActivity's person tab after an auto-login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NoWallpaper.class)
public class PersonJobsTest {

	/**
	 * The account that the stored login uses. The stub's user record for this phone supplies the
	 * name, the rooms and the balance that the tests expect.
	 */
	private static final String PHONE = "13800000001";

	@Before
	public void seed() throws Exception {
		AppDriver.reset();
		// isRefreshRepair is a static flag that survives between tests, so it is cleared here.
		// That way the addCommunity assertFalse reflects only what that test did.
		Constants.isRefreshRepair = false;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Auto-login, then MainActivity's person tab. */
	private static Activity personTab() {
		AppDriver.storeLogin(PHONE, "123456");
		AppDriver.start(SplashActivity.class);
		// A one-element array lets the lambda store the activity it found, because a lambda may
		// only capture effectively final locals.
		Activity[] main = new Activity[1];
		assertTrue(AppDriver.waitUntil(() -> (main[0] = AppDriver.followNext()) != null, 20000));
		assertEquals(MainActivity.class, main[0].getClass());
		main[0].findViewById(R.id.layout_person).performClick();
		// The switch-community row is visible only once the person tab is showing, so this proves
		// the click took effect.
		assertTrue(main[0].findViewById(R.id.rl_switch_community).isShown());
		return main[0];
	}

	/** Clicks a row and creates the screen it starts. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> open(Activity from, int row, Class<T> cls) {
		from.findViewById(row).performClick();
		// getNextStartedActivity removes the intent from the application's queue, so the next call
		// sees the next start.
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume with the captured intent, so the new screen sees its
		// extras.
		return Robolectric.buildActivity(cls, next).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ListView popupList() {
		// The list is looked up afresh from the latest popup window on every call, which is why
		// callers poll it again instead of keeping an old reference.
		return (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listview_exam_times);
	}

	@Test
	public void profileShowsNamePhoneAndHead() throws Exception {
		String head = "http://127.0.0.1:" + BackendStub.PORT + "/ad.png";
		// The icon is set on the backend before login, so the profile that the app loads already
		// carries this head URL.
		AppDriver.api("/changeicon/", "phone", PHONE, "uicon", head);
		Activity main = personTab();
		assertEquals("阳光张三", text(main, R.id.tv_person_name));
		assertEquals(PHONE, text(main, R.id.tv_person_phone));
		ImageView icon = (ImageView) main.findViewById(R.id.iv_person_icon);
		// The image loads asynchronously. The test expects the bitmap decoded from the stub's
		// ad.png to be 8 pixels wide.
		assertTrue(AppDriver.waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 8));
	}

	@Test
	public void addCommunityWithAndWithoutFixShowsNewRoom() {
		Activity main = personTab();
		ActivityController<AppendCommunityActivity> listCtl = open(main, R.id.rl_switch_community, AppendCommunityActivity.class);
		ListView rooms = (ListView) listCtl.get().findViewById(R.id.lv_select_community);
		// The seeded user starts with exactly one room in the list.
		assertTrue(AppDriver.waitUntil(() -> rooms.getAdapter().getCount() == 1));

		// no location fix: the search box, typing filters the names
		ActivityController<AddCommunityActivity> addCtl = open(listCtl.get(), R.id.rl_add_community, AddCommunityActivity.class);
		// The list screen is paused and stopped, so the restart below replays a return from the
		// add screen.
		listCtl.pause().stop();
		AddCommunityActivity add = addCtl.get();
		add.findViewById(R.id.et_add_community).performClick();
		SearchView search = (SearchView) add.findViewById(R.id.sv_add_com);
		assertEquals(View.VISIBLE, search.getVisibility());
		// Without a location fix, the popup lists every community name, which is 2 in the stub's
		// data.
		assertTrue(AppDriver.waitUntil(() -> popupList().getAdapter() != null && popupList().getAdapter().getCount() == 2));
		// Passing false filters without submitting; "翠" leaves 翠湖小区 as the first row.
		search.setQuery("翠", false);
		ListView found = popupList();
		assertEquals("翠湖小区", found.getAdapter().getItem(0));
		found.performItemClick(null, 0, 0);
		assertEquals("翠湖小区", text(add, R.id.et_add_community));
		AppDriver.type(add, R.id.et_add_floor, "B座");
		AppDriver.type(add, R.id.et_add_unit, "2单元");
		AppDriver.type(add, R.id.et_add_ceng, "3");
		add.findViewById(R.id.iv_add_ensure).performClick();
		// This toast is read without waiting, because the missing-room check fires on the click
		// before any request is made.
		assertEquals("请输入房间号", ShadowToast.getTextOfLatestToast());
		AppDriver.type(add, R.id.et_add_room, "302");
		add.findViewById(R.id.iv_add_ensure).performClick();
		// Success comes only after the backend answers, so the test polls for the toast.
		assertTrue(AppDriver.waitForToast("小区已添加成功"));
		assertTrue(add.isFinishing());
		addCtl.pause().stop().destroy();
		// Restarting and resuming the list screen makes it reload, and the count goes from 1 to 2.
		listCtl.restart().start().resume();
		assertTrue(AppDriver.waitUntil(() -> rooms.getAdapter().getCount() == 2));
		assertFalse(Constants.isRefreshRepair);
		// A ListView creates row views only after layout, so it is measured and laid out at 1000
		// by 1000 before getChildAt(1) can return the new room.
		rooms.measure(0, 0);
		rooms.layout(0, 0, 1000, 1000);
		View row = rooms.getChildAt(1);
		assertEquals("翠湖小区", ((TextView) row.findViewById(R.id.tv_add_name)).getText().toString());
		assertEquals("302", ((TextView) row.findViewById(R.id.tv_room_num)).getText().toString());

		// a location fix near 翠湖小区: the list, nearest first
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		// A granted coarse permission plus a last known GPS fix at 31.23, 121.47 put the add
		// screen in location mode.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		add = open(listCtl.get(), R.id.rl_add_community, AddCommunityActivity.class).get();
		add.findViewById(R.id.et_add_community).performClick();
		// With a fix, the search box is hidden and the popup holds Community objects, nearest
		// first, instead of plain names.
		assertEquals(View.GONE, add.findViewById(R.id.sv_add_com).getVisibility());
		ListView near = popupList();
		assertTrue(AppDriver.waitUntil(() -> near.getAdapter() != null && near.getAdapter().getCount() == 2));
		assertEquals("翠湖小区", ((Community) near.getAdapter().getItem(0)).getName());
		// Position 1 is the farther community, 阳光花园.
		near.performItemClick(null, 1, 1);
		assertEquals("阳光花园", text(add, R.id.et_add_community));
	}

	/**
	 * Location waits for the user's grant (a device throws on a location call before it) and stops at destroy; typing
	 * may come before the names.
	 */
	@Test
	public void addCommunityAsksForLocationFirstTakesEarlyTypingAndStopsLocation() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		ActivityController<AddCommunityActivity> ctl = Robolectric.buildActivity(AddCommunityActivity.class).setup();
		// Without a grant, setup requests coarse location and registers no update listener.
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(ctl.get()).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		ctl.get().findViewById(R.id.et_add_community).performClick();
		((SearchView) ctl.get().findViewById(R.id.sv_add_com)).setQuery("翠", false); // before the list arrives
		// The early query must not stop the popup from filling once the names arrive.
		assertTrue(AppDriver.waitUntil(() -> popupList().getAdapter() != null && popupList().getAdapter().getCount() == 2));
		ctl.pause().stop().destroy();

		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ctl = Robolectric.buildActivity(AddCommunityActivity.class).setup();
		// Once the permission is granted, setup registers exactly one update listener, and destroy
		// must remove it again.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		ctl.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void amendPassword() {
		Activity main = personTab();
		AmendPwdActivity amend = open(main, R.id.rl_amend_pwd, AmendPwdActivity.class).get();
		// The old password is wrong, so the backend refuses the change.
		AppDriver.type(amend, R.id.et_undate_oldpwd, "654321");
		AppDriver.type(amend, R.id.et_undate_newpwd, "abc123");
		amend.findViewById(R.id.iv_undate_affirm).performClick();
		assertTrue(AppDriver.waitForToast("旧密码输入有误"));
		// Only the old password is retyped; the new one stays "abc123".
		AppDriver.type(amend, R.id.et_undate_oldpwd, "123456");
		amend.findViewById(R.id.iv_undate_affirm).performClick();
		assertTrue(AppDriver.waitForToast("密码修改成功"));
		assertTrue(amend.isFinishing());
		// Reading the stub's stored user confirms that the change reached the backend, not just
		// the screen.
		assertEquals("abc123", BackendStub.start().user(PHONE).getString("password"));
	}

	@Test
	public void familyAuthorisationTypedAndPicked() {
		// The contact is stored with dashes. The picked number, checked below, has them removed.
		AppDriver.contactOnDevice("李四", "139-0000-0002");
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Activity main = personTab();
		CloseActivity close = open(main, R.id.rl_close_impower, CloseActivity.class).get();

		close.findViewById(R.id.iv_save_one).performClick();
		// An empty relation is rejected on the click itself, before any request.
		assertEquals("请输入授权关系", ShadowToast.getTextOfLatestToast());
		AppDriver.type(close, R.id.et_name_one, "父亲");
		AppDriver.type(close, R.id.et_closephone_one, "13700000000");
		close.findViewById(R.id.iv_save_one).performClick();
		// The backend rejects a phone that has no account.
		assertTrue(AppDriver.waitForToast("被授权用户还没有注册"));

		// open the contacts and leave them with back: the typed phone stays
		close.findViewById(R.id.tv_get_one).performClick();
		// peekNextStartedActivity leaves the intent queued, so followNext can still start the
		// contacts screen. The peeked intent is then paired with that screen's result.
		Intent back = shadowOf(app()).peekNextStartedActivity();
		Activity left = AppDriver.followNext();
		left.onBackPressed();
		assertTrue(left.isFinishing());
		// The contacts screen is left with back, so its result is delivered and must not overwrite
		// the typed phone.
		shadowOf(close).receiveResult(back, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
		assertEquals("13700000000", text(close, R.id.et_closephone_one));

		// pick the phone from the contacts on the device
		close.findViewById(R.id.tv_get_one).performClick();
		Intent pick = shadowOf(app()).peekNextStartedActivity();
		SelectContact contacts = (SelectContact) AppDriver.followNext();
		ListView list = (ListView) contacts.findViewById(R.id.lv_select_contact);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(contacts.isFinishing());
		shadowOf(close).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		assertEquals("13900000002", text(close, R.id.et_closephone_one));
		close.findViewById(R.id.iv_save_one).performClick();
		assertTrue(AppDriver.waitForToast("授权成功"));

		close = open(main, R.id.rl_close_impower, CloseActivity.class).get();
		CloseActivity again = close;
		assertTrue(AppDriver.waitUntil(() -> text(again, R.id.et_closephone_one).equals("13900000002")));
		assertEquals("父亲", text(close, R.id.et_name_one));
		// Reopening loads the saved authorisation, and the save button is disabled while it is in
		// place.
		assertFalse(close.findViewById(R.id.iv_save_one).isEnabled());
	}

	@Test
	public void smallChangeShowsBalance() {
		MySmallMoneyActivity coin = open(personTab(), R.id.rl_my_coin, MySmallMoneyActivity.class).get();
		// The stub holds 12.50 of change for PHONE, and the screen shows it with two decimals.
		assertTrue(AppDriver.waitUntil(() -> text(coin, R.id.tv_money).equals("12.50")));

		// a phone the server holds no money for (101/500): withdrawing says no balance was had, then 0 shows
		AppDriver.settings().edit().putString("loginName", "13700000000").commit();
		MySmallMoneyActivity none = AppDriver.start(MySmallMoneyActivity.class);
		none.findViewById(R.id.btn_tixian).performClick();
		// Withdrawing before any balance has loaded gives this toast immediately.
		assertEquals("暂时没有获取到您的零钱", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.waitUntil(() -> text(none, R.id.tv_money).equals("0")));
	}

	@Test
	public void versionShowsManifestVersionName() {
		VersionActivity version = open(personTab(), R.id.rl_about_version, VersionActivity.class).get();
		// The version name comes from the manifest.
		assertEquals("1.0", text(version, R.id.tv_versionname));
	}

	@Test
	public void serviceCallAsksForPermissionThenCalls() {
		Activity main = personTab();
		main.findViewById(R.id.rl_software_service).performClick();
		// Without the CALL_PHONE grant, the first click only requests it. Robolectric records that
		// request as a started activity with ACTION_REQUEST_PERMISSIONS.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
		main.findViewById(R.id.rl_software_service).performClick();
		// After the grant, the same row starts an ACTION_CALL to the service number.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());
	}
}
