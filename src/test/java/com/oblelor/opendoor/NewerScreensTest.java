/*
 * Drives the app's newer activities under Robolectric, starting each one directly and checking
 * what it shows, what it hands back and what the backend stub stores. Each test begins with
 * AppDriver.reset(), whose BackendStub is kept in stub so assertions can read users, SMS codes and
 * balances. The helpers chain screens together: register fills the registration form through popup
 * lists, askOwner and answer play visitor and owner against the same stub, and doorScreensStarted
 * drains the queue of started activities. Most checks poll with waitUntil or waitForToast because
 * the screens answer from background work.
 */
package com.oblelor.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.webkit.WebView;

import com.oblelor.opendoor.activity.ForgetPwdActivity;
import com.oblelor.opendoor.activity.NotifyActivity;
import com.oblelor.opendoor.activity.RedPacketRequestActivity;
import com.oblelor.opendoor.activity.RegisterActivity;
import com.oblelor.opendoor.activity.SplashActivity;
import com.oblelor.opendoor.activity.VisitorImpowerActivity;
import com.oblelor.opendoor.activity.VisitorLoginActivity;
import com.oblelor.opendoor.activity.VisitorOpenDooer;
import com.oblelor.opendoor.service.WaitOwnerService;
import com.oblelor.opendoor.util.HttpPostHelper;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendStub;
import stub.lock.LockDevice;

/** The newer generation's screens that nothing opens, each started by intent as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NoWallpaper.class)
public class NewerScreensTest {

	/**
	 * Reassigned before every test by seed, so each test reads the stub that its own reset
	 * returned.
	 */
	private BackendStub stub;

	@Before
	public void seed() throws Exception {
		stub = AppDriver.reset();
	}

	@Test
	public void splashLogsInOrSendsToLogin() {
		// With no stored login, the splash screen must finish and hand over to LoginActivity.
		Activity first = AppDriver.start(SplashActivity.class);
		assertTrue(AppDriver.waitUntil(() -> first.isFinishing()));
		assertEquals(LoginActivity.class, AppDriver.followNext().getClass());

		// Stored credentials make the second splash try an automatic login, which should lead to
		// MainActivity.
		AppDriver.storeLogin("13800000001", "123456");
		Activity again = AppDriver.start(SplashActivity.class);
		assertTrue(AppDriver.waitUntil(() -> again.isFinishing()));
		assertFalse(ShadowToast.showedToast("自动登录异常~")); // the login answered 200/100
		assertEquals(MainActivity.class, AppDriver.followNext().getClass());
	}

	/** Picks a row of the list in the popup the screen showed last. */
	private static void pickInPopup(int position) {
		// The popup's list fills asynchronously, so this waits until it has more than position
		// rows. For pickInPopup(0) that means at least one row, and clicking earlier would ask the
		// adapter for a row it does not have yet.
		AppDriver.waitUntil(() -> popupList().getAdapter() != null && popupList().getAdapter().getCount() > position);
		ListView list = popupList();
		// A fresh row view is built for the click, and the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static ListView popupList() {
		// Reads the latest popup the application showed, so it only finds the right list right
		// after the screen opens a popup. Each call reads it again, so a newer popup replaces the
		// old one.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listview_exam_times);
	}

	/**
	 * With fix true, a last known GPS location is set and the first community row is taken at
	 * once. With fix false, the location is null, so the test waits for the search field and types
	 * a query before picking. The four address fields are then picked at row 0 in order, the text
	 * fields are filled and enroll is clicked, and the activity is returned without waiting for
	 * the server.
	 */
	private static RegisterActivity register(String phone, boolean fix) {
		// The grant must come before start, otherwise the screen asks for the permission first and
		// does not read the location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER); // beside 翠湖小区
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A null last location means the screen has no fix, which sends it down the search path.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix ? here : null);
		RegisterActivity a = AppDriver.start(RegisterActivity.class);
		a.findViewById(R.id.et_register_community).performClick();
		if (!fix) {
			SearchView search = (SearchView) a.findViewById(R.id.sv_community_name);
			assertTrue(search.isShown());
			// Typing is delayed until the list exists so the query filters loaded names.
			AppDriver.waitUntil(() -> popupList().getAdapter() != null);
			search.setQuery("翠", false);
		}
		pickInPopup(0);
		// Each field opens its own popup when clicked, and this loop takes that popup's first row.
		int[] fields = {R.id.et_register_building, R.id.et_register_unit, R.id.et_register_floor, R.id.et_register_room};
		for (int id : fields) {
			a.findViewById(id).performClick();
			pickInPopup(0);
		}
		a.findViewById(R.id.iv_register_owner).performClick();
		((EditText) a.findViewById(R.id.et_register_name)).setText("赵六");
		((EditText) a.findViewById(R.id.et_register_username)).setText(phone);
		((EditText) a.findViewById(R.id.et_register_password)).setText("abc123");
		a.findViewById(R.id.iv_register_enroll).performClick();
		return a;
	}

	@Test
	public void registerPicksCommunityWithAndWithoutFix() {
		// Both variants use different phones so the second registration is not refused as a
		// duplicate.
		for (boolean fix : new boolean[] {true, false}) {
			String phone = fix ? "13700000001" : "13700000002";
			RegisterActivity a = register(phone, fix);
			assertEquals("翠湖小区", ((EditText) a.findViewById(R.id.et_register_community)).getText().toString());
			assertTrue(AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "注册成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(AppDriver.waitUntil(a::isFinishing));
			// Result code 3 plus the typed credentials as extras is what the registration screen
			// returns to its caller.
			assertEquals(3, shadowOf(a).getResultCode());
			assertEquals(phone, shadowOf(a).getResultIntent().getStringExtra("userName"));
			assertEquals("abc123", shadowOf(a).getResultIntent().getStringExtra("userPass"));
			assertEquals("abc123", stub.user(phone).getString("password"));
			// Clears the remembered dialog so the next iteration's wait cannot match this round's
			// success dialog.
			ShadowAlertDialog.reset();
		}
		// This phone already has an account in the stub, because the splash test logs in with it,
		// so the server should refuse the registration.
		register("13800000001", false);
		assertTrue(AppDriver.waitForToast("手机号已被注册"));
	}

	/** Location waits for the user's grant (a device throws on a location call before it); typing may come before the names. */
	@Test
	public void registerAsksForLocationFirstAndTakesEarlyTyping() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		RegisterActivity a = AppDriver.start(RegisterActivity.class);
		// The permission request is the first thing the screen does on start.
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		// No location listener exists before the grant.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		a.findViewById(R.id.et_register_community).performClick();
		((SearchView) a.findViewById(R.id.sv_community_name)).setQuery("翠", false); // before the list arrives
		// The list ends with two rows, which shows the query typed early was applied once the
		// names arrived.
		assertTrue(AppDriver.waitUntil(() -> popupList().getAdapter() != null && popupList().getAdapter().getCount() == 2));
	}

	@Test
	public void forgetPasswordResetsWithTheSmsCode() {
		Activity a = AppDriver.start(ForgetPwdActivity.class);
		((EditText) a.findViewById(R.id.et_forget_phone)).setText("13800000001");
		a.findViewById(R.id.tv_forget_getcode).performClick();
		// The screen asks the stub for an SMS code, and the test waits until the stub has recorded
		// one.
		assertTrue(AppDriver.waitUntil(() -> stub.lastCode("13800000001") != null));
		String code = stub.lastCode("13800000001");
		((EditText) a.findViewById(R.id.et_forget_verify)).setText(code.equals("000000") ? "111111" : "000000");
		((EditText) a.findViewById(R.id.et_forget_newpwd)).setText("newpw1");
		((EditText) a.findViewById(R.id.et_forget_affirmpwd)).setText("newpw1");
		a.findViewById(R.id.iv_forget_findpwd).performClick();
		assertTrue(AppDriver.waitForToast("验证码不正确"));
		((EditText) a.findViewById(R.id.et_forget_verify)).setText(code);
		((EditText) a.findViewById(R.id.et_forget_affirmpwd)).setText("newpw2");
		a.findViewById(R.id.iv_forget_findpwd).performClick();
		// Read straight away with no wait, so the mismatch is caught on the click itself before
		// any request is sent.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_forget_affirmpwd)).setText("newpw1");
		a.findViewById(R.id.iv_forget_findpwd).performClick();
		// Only the right code with matching passwords resets the password, closes the screen and
		// updates the stub.
		assertTrue(AppDriver.waitForToast("密码重置成功，请重新登录"));
		assertTrue(a.isFinishing());
		assertEquals("newpw1", stub.user("13800000001").getString("password"));
	}

	@Test
	public void notifyShowsTextAndTime() {
		// NotifyActivity reads the text and the time from these two extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotifyActivity.class)
				.putExtra("notify", "周六停水").putExtra("time", "2024-05-01 08:00");
		Activity a = AppDriver.start(NotifyActivity.class, intent);
		assertEquals("周六停水", ((TextView) a.findViewById(R.id.tv_notify_detail)).getText().toString());
		assertEquals("2024-05-01 08:00", ((TextView) a.findViewById(R.id.tv_notify_time)).getText().toString());
	}

	@Test
	public void redPacketCreditsTheBalanceAndOpensTheAd() {
		// The red-packet screens read the login, phone and community from the settings.
		AppDriver.settings().edit().putString("loginName", "13800000001").putString("phone", "13800000001")
				.putString("community", "阳光花园").commit();
		HashMap<String, Object> unlock = new HashMap<String, Object>(); // one door opened today
		unlock.put("phone", "13800000001");
		unlock.put("device_num", "1A2B3C4D");
		// Posts the unlock through the app's own HTTP helper, so the stub records an opening for
		// this phone.
		HttpPostHelper.download2("/put/unlock/record/16/", unlock);

		Activity request = AppDriver.start(RedPacketRequestActivity.class);
		// Closing the request screen should open the packet screen.
		request.findViewById(R.id.iv_redpacket_close).performClick();
		// A one-element array lets the lambda hand back the activity it found.
		Activity[] next = new Activity[1];
		assertTrue(AppDriver.waitUntil(() -> (next[0] = AppDriver.followNext()) != null));
		Activity packet = next[0];
		// The packet amount shows on screen at once, while the stub's balance is updated
		// asynchronously and is polled.
		assertEquals("1.88", ((TextView) packet.findViewById(R.id.tv_myredpacket)).getText().toString());
		assertTrue(AppDriver.waitUntil(() -> "14.38".equals(stub.user("13800000001").getString("balance"))));
		ImageView ad = (ImageView) packet.findViewById(R.id.iv_myredpacket); // the stand-in's ad.png is 8 px wide
		assertTrue(AppDriver.waitUntil(() -> ad.getDrawable().getIntrinsicWidth() == 8));

		// The withdraw link opens a screen that must show the same balance the stub holds.
		packet.findViewById(R.id.tv_redpacket_tixian).performClick();
		Activity money = AppDriver.followNext();
		assertTrue(AppDriver.waitUntil(() -> "14.38".equals(((TextView) money.findViewById(R.id.tv_money)).getText().toString())));

		// Tapping the ad opens a WebView loading ad.html from the stub's port.
		packet.findViewById(R.id.iv_myredpacket).performClick();
		Activity web = AppDriver.followNext();
		assertEquals("http://127.0.0.1:" + BackendStub.PORT + "/ad.html",
				shadowOf((WebView) web.findViewById(R.id.wv_guanggao)).getLastLoadedUrl());
	}

	/** The visitor asks (owner picked from the contacts), the owner's answer reaches the visitor's screen. */
	private Activity askOwner(String visitor) {
		// The contact's number is stored with dashes, and the check below expects it back as
		// digits only, so the picker strips them.
		AppDriver.contactOnDevice("张三", "138-0000-0001");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Activity a = AppDriver.start(VisitorLoginActivity.class);
		a.findViewById(R.id.btn_visitor_contact).performClick();
		// The request intent is peeked before followNext consumes it, because receiveResult needs
		// it.
		Intent pickIntent = shadowOf(a).peekNextStartedActivityForResult().intent;
		Activity pick = AppDriver.followNext();
		ListView list = (ListView) pick.findViewById(R.id.lv_select_contact);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Robolectric does not return results between activities by itself, so the picker's code
		// and data are fed back by hand.
		shadowOf(a).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("13800000001", ((EditText) a.findViewById(R.id.et_visitor_selecttel)).getText().toString());
		((EditText) a.findViewById(R.id.et_visitor_vtel)).setText(visitor);
		a.findViewById(R.id.btn_visitor_requestsq).performClick();
		Intent[] wait = new Intent[1];
		// Only a started WaitOwnerService counts; other started services are skipped.
		assertTrue(AppDriver.waitUntil(() -> (wait[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& wait[0].getComponent().getClassName().equals(WaitOwnerService.class.getName())));
		// Robolectric does not run started services, so the test creates the service with the
		// captured intent and runs one start command.
		Robolectric.buildService(WaitOwnerService.class, wait[0]).create().startCommand(0, 1);
		return a;
	}

	/** The owner's screen: answers the first pending visitor. */
	private static void answer(String allow) {
		// The owner side runs in the same app, so the shared settings are switched to the owner's
		// login before the screen starts.
		AppDriver.settings().edit().putString("loginName", "13800000001").putString("community", "阳光花园").commit();
		Activity owner = AppDriver.start(VisitorImpowerActivity.class);
		ListView list = (ListView) owner.findViewById(R.id.visitor_listview);
		assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getCount() > 0));
		View row = list.getAdapter().getView(0, null, list);
		// "1" clicks the allow button on the first row; any other value clicks refuse.
		row.findViewById("1".equals(allow) ? R.id.btn_vsitem_impower : R.id.btn_vsitem_refuse).performClick();
		assertTrue(AppDriver.waitUntil(() -> ShadowToast.showedToast("1".equals(allow) ? "授权成功" : "拒绝授权成功")));
	}

	@Test
	public void visitorIsLetInOrRefused() throws Exception {
		// The door opens over Bluetooth, so the adapter is enabled and a lock device is placed
		// nearby; the test counts that lock's openings.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the unlock sound plays
		LockDevice lock = LockDevice.placeNear("00:11:22:33:44:55", "01" + "1A2B3C4D" + "Door", "12345678");

		askOwner("13600000009");
		answer("1");
		Activity[] next = new Activity[1];
		// After the owner allows, the visitor's app should open VisitorOpenDooer by itself.
		assertTrue(AppDriver.waitUntil(() -> (next[0] = AppDriver.followNext()) != null));
		assertEquals(VisitorOpenDooer.class, next[0].getClass());
		next[0].findViewById(R.id.btn_visitor_opendoor).performClick();
		assertTrue(AppDriver.waitUntil(() -> lock.openCount() == 1));
		assertTrue(AppDriver.waitForToast("开锁成功"));

		// A second visitor is asked for and refused, which must hide the waiting text.
		Activity refused = askOwner("13600000008");
		answer("0");
		assertTrue(AppDriver.waitForToast("业主拒绝授权"));
		assertEquals(View.GONE, refused.findViewById(R.id.tv_visitor_wait).getVisibility());

		((EditText) refused.findViewById(R.id.et_visitor_selecttel)).setText("13000000000");
		refused.findViewById(R.id.btn_visitor_requestsq).performClick();
		assertTrue(AppDriver.waitForToast("当前小区没有这个业主"));
		refused.findViewById(R.id.returnAc).performClick(); // 返回 leaves the screen
		assertTrue(refused.isFinishing());
	}

	/** Door screens the app asked to open since the last call. */
	private static int doorScreensStarted() {
		int n = 0;
		// Each call drains the queue of started activities, so a count covers only the starts
		// since the previous call. Intents with no component are skipped.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(VisitorOpenDooer.class.getName())) n++;
		}
		return n;
	}

	@Test
	public void visitorAsksAgainAfterRefusalAndLeaves() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Built through a controller so the test can destroy the activity at the end.
		ActivityController<VisitorLoginActivity> ctl = Robolectric.buildActivity(VisitorLoginActivity.class).setup();
		Activity a = ctl.get();
		((EditText) a.findViewById(R.id.et_visitor_selecttel)).setText("13800000001");
		((EditText) a.findViewById(R.id.et_visitor_vtel)).setText("13600000007");
		// The same screen asks twice, first refused and then allowed.
		for (String allow : new String[] {"0", "1"}) {
			a.findViewById(R.id.btn_visitor_requestsq).performClick();
			Intent[] wait = new Intent[1];
			assertTrue(AppDriver.waitUntil(() -> (wait[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null));
			Robolectric.buildService(WaitOwnerService.class, wait[0]).create().startCommand(0, 1);
			answer(allow);
			// For "1" the short-circuit skips the refusal toast check.
			assertTrue("1".equals(allow) || AppDriver.waitUntil(() -> ShadowToast.showedToast("业主拒绝授权")));
		}
		int[] doors = new int[1];
		// Counts build up across calls until at least one door screen has started.
		assertTrue(AppDriver.waitUntil(() -> (doors[0] += doorScreensStarted()) > 0));
		// Waits up to 1000 ms more for a second door screen; the result is ignored, and the total
		// must still be one.
		AppDriver.waitUntil(() -> (doors[0] += doorScreensStarted()) > 1, 1000);
		assertEquals(1, doors[0]); // one answer, one door screen

		// After destroy, no receiver for WaitOwnerService.ACTION may stay registered.
		ctl.pause().stop().destroy();
		for (ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(r.getIntentFilter().hasAction(WaitOwnerService.ACTION));
		}
	}

	@Test
	public void ownerAllowsAndRefusesPendingVisitors() {
		// Two pending requests are posted to the stub before the owner's screen opens.
		for (String visitor : new String[] {"13600000001", "13600000002"}) {
			HashMap<String, Object> ask = new HashMap<String, Object>();
			ask.put("owner", "13800000001");
			ask.put("visitor_id", visitor);
			HttpPostHelper.download2("/put/visitor/", ask);
		}
		AppDriver.settings().edit().putString("loginName", "13800000001").putString("community", "阳光花园").commit();
		Activity owner = AppDriver.start(VisitorImpowerActivity.class);
		ListView list = (ListView) owner.findViewById(R.id.visitor_listview);
		assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getCount() == 2));
		// Allowing the first row removes it, so the single remaining row must be the second
		// visitor.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_vsitem_impower).performClick();
		assertTrue(AppDriver.waitForToast("授权成功"));
		assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getCount() == 1));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("13600000002", ((TextView) row.findViewById(R.id.tv_vsitem_phone)).getText().toString());
		row.findViewById(R.id.btn_vsitem_refuse).performClick();
		assertTrue(AppDriver.waitUntil(() -> ShadowToast.showedToast("拒绝授权成功")));
		// With both answered, the empty-list text becomes visible.
		assertTrue(AppDriver.waitUntil(() -> owner.findViewById(R.id.tv_novisitor).getVisibility() == View.VISIBLE));

		// a phone the server lists no visitors for (101/500), then offline: the screen says so
		AppDriver.settings().edit().putString("loginName", "13700000000").commit();
		Activity none = AppDriver.start(VisitorImpowerActivity.class);
		assertTrue(AppDriver.waitUntil(() -> none.findViewById(R.id.tv_novisitor).getVisibility() == View.VISIBLE));
		// A null active network makes the app treat itself as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppDriver.start(VisitorImpowerActivity.class);
		assertTrue(AppDriver.waitForToast("请检查您的网络"));
	}
}
