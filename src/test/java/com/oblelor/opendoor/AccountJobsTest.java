/*
 * Runs the app's account screens end to end under Robolectric through AppDriver, with a
 * BackendStub reset before each test. Its records are read to check what the screens sent. Helpers
 * read private fields by reflection, follow the splash screen to wherever it leads, and pick rows
 * in the register screen's lists. The tests cover the first-run guide, registering, login,
 * password reset by SMS code, auto-login from stored credentials and logout.
 */
package com.oblelor.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.oblelor.opendoor.base.WelcomeActivity;
import com.oblelor.opendoor.util.Constants;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendStub;

/** Account jobs: guide, register, login, password reset, auto-login, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private BackendStub stub;

	@Before
	public void reset() throws Exception {
		stub = AppDriver.reset();
	}

	/**
	 * Reads a private field declared on the object's own class, not a superclass; a missing field
	 * becomes IllegalStateException.
	 */
	private static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			T v = (T) f.get(o);
			return v;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Activity splash() {
		// Starts SplashActivity and returns the activity reached by following what it starts
		// through AppDriver.followAll.
		return AppDriver.followAll(AppDriver.start(SplashActivity.class), 4000);
	}

	@Test
	public void guideLeadsToLogin() {
		Activity guide = splash();
		assertEquals(WelcomeActivity.class, guide.getClass());
		((ViewPager) guide.findViewById(R.id.viewpager_app_guide)).setCurrentItem(2);
		// Tapping open on page index 2, the third guide page, must store isFirst as 1 before
		// LoginActivity comes next.
		guide.findViewById(R.id.open).performClick();
		assertEquals(1, AppDriver.settings().getInt("isFirst", 0));
		assertEquals(LoginActivity.class, AppDriver.followNext().getClass());
	}

	/** Taps the view, then waits for the list cascade to end (the unit list is filled last). */
	private static void tap(Activity reg, int id) {
		// Keeps the current adapter object so the wait can see it replaced by a new one.
		Object units = field(reg, "unitAdapter");
		reg.findViewById(id).performClick();
		assertTrue(AppDriver.waitUntil(() -> field(reg, "unitAdapter") != units));
	}

	/** Taps the row with the text in the screen's list field. */
	private static void pick(Activity reg, String list, String text) {
		ListView view = field(reg, list);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Builds each row view from the adapter and compares the text of its text_time view;
			// the first exact match is clicked, with its position as the id.
			TextView row = (TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.text_time);
			if (text.equals(row.getText().toString())) {
				view.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError(text + " not listed");
	}

	@Test
	public void registerFillsLogin() {
		LoginActivity login = AppDriver.start(LoginActivity.class);
		login.findViewById(R.id.btn_to_register).performClick();
		Activity reg = AppDriver.followNext();
		assertEquals(RegisterActivity.class, reg.getClass());
		tap(reg, R.id.et_community_name);
		Object units = field(reg, "unitAdapter");
		// Picking the community fills the lists again, so the test waits for a new unit adapter
		// before tapping the floor field.
		pick(reg, "communityListView", "阳光花园");
		assertTrue(AppDriver.waitUntil(() -> field(reg, "unitAdapter") != units));
		tap(reg, R.id.et_community_l_num);
		pick(reg, "floorListView", "2号楼");
		tap(reg, R.id.et_community_apartment_num);
		pick(reg, "unitListView", "1单元");
		AppDriver.type(reg, R.id.et_login_name, "13800000001");
		reg.findViewById(R.id.btn_login_text).performClick();
		// An empty password is rejected at once with a toast, so no wait is needed.
		assertEquals("请输入您的登录密码", ShadowToast.getTextOfLatestToast());
		AppDriver.type(reg, R.id.et_login_pass, "abc123");
		reg.findViewById(R.id.btn_login_text).performClick();
		// 13800000001 is a user the backend already holds, so the server answers that the number
		// is taken.
		assertTrue(AppDriver.waitForToast("手机号已经被注册"));
		AppDriver.type(reg, R.id.et_login_name, "13700000009");
		reg.findViewById(R.id.btn_login_text).performClick();
		assertTrue(AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "注册成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitUntil(reg::isFinishing));
		// Passes the register screen's result code and intent to the login screen, which fills in
		// the new phone and password.
		shadowOf(login).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals("13700000009", ((EditText) login.findViewById(R.id.et_login_name)).getText().toString());
		assertEquals("abc123", ((EditText) login.findViewById(R.id.et_login_pass)).getText().toString());
		// The backend's first home for the new user must join to the picked community, building
		// and unit.
		JSONObject home = stub.user("13700000009").getJSONArray("homes").getJSONObject(0);
		assertEquals("阳光花园2号楼1单元", home.getString("community_name") + home.getString("floor_num") + home.getString("unit_num"));
	}

	@Test
	public void loginFillsSettings() {
		// A 10-digit number fails the local phone check.
		assertNull(AppDriver.login("1380000000", "123456"));
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.login("13800000001", "654321"));
		assertEquals("账号或者密码不正确", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class, AppDriver.login("13800000001", "123456").getClass());
		SharedPreferences s = AppDriver.settings();
		// Five settings are joined with | so one assert checks them all.
		assertEquals("13800000001|123456|阳光花园|13800000001|阳光张三", s.getString("loginName", null) + "|"
				+ s.getString("loginPass", null) + "|" + s.getString("community", null) + "|" + s.getString("phone", null)
				+ "|" + s.getString("username", null));
		assertEquals(stub.user("13800000001").getIntValue("userid"), s.getInt("userid", 0));
		assertEquals(s.getInt("userid", 0), s.getInt("temUserId", 0));
		assertEquals("", s.getString("userhead", null));
		assertTrue(Constants.getString(RuntimeEnvironment.getApplication(), "inforesult", "").contains("439041101"));
	}

	@Test
	public void resetPasswordWithCode() {
		AppDriver.login("13800000001", "123456");
		FindPassActivity find = AppDriver.start(FindPassActivity.class);
		AppDriver.type(find, R.id.et_login_name, "13800000001");
		find.findViewById(R.id.btn_get_code).performClick();
		assertTrue(AppDriver.waitUntil(() -> !"".equals(field(find, "tag")))); // the /sendcode/ reply is in
		String code = stub.lastCode("13800000001");
		// Adding one modulo 1000000 and padding to six digits always gives a different code; for
		// example, 999999 becomes 000000.
		AppDriver.type(find, R.id.et_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000)); // not the SMS code
		AppDriver.type(find, R.id.et_login_pass, "new888");
		AppDriver.type(find, R.id.et_login_repass, "new888");
		find.findViewById(R.id.btn_find).performClick();
		assertTrue(AppDriver.waitForToast("验证码不正确"));
		AppDriver.type(find, R.id.et_code, code);
		AppDriver.type(find, R.id.et_login_repass, "new889");
		find.findViewById(R.id.btn_find).performClick();
		// Mismatched passwords are caught locally before any request, so the toast is already
		// there.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		AppDriver.type(find, R.id.et_login_repass, "new888");
		find.findViewById(R.id.btn_find).performClick();
		assertTrue(AppDriver.waitForToast("密码重置成功，请重新登录"));
		assertTrue(find.isFinishing());
		// The old password must now fail and the new one succeed.
		assertNull(AppDriver.login("13800000001", "123456"));
		assertEquals("账号或者密码不正确", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class, AppDriver.login("13800000001", "new888").getClass());
	}

	@Test
	public void autoLogin() {
		// Writes saved credentials so the splash screen logs in by itself.
		AppDriver.storeLogin("13800000001", "123456");
		assertEquals(MainActivity.class, splash().getClass());
		assertEquals("阳光花园|阳光张三", AppDriver.settings().getString("community", null) + "|"
				+ AppDriver.settings().getString("username", null)); // written from the /login reply
		AppDriver.storeLogin("13800000001", "changed"); // the password changed elsewhere
		// With a stale stored password the splash must land on LoginActivity.
		assertEquals(LoginActivity.class, splash().getClass());
	}

	@Test
	public void logoutLeadsToLogin() {
		AppDriver.storeLogin("13800000001", "123456");
		Activity main = splash();
		main.findViewById(R.id.layout_person).performClick();
		// Waits for the person page to show its exit row, which findViewById returns only once it
		// is in the view tree.
		AppDriver.waitUntil(() -> main.findViewById(R.id.rl_exit_login) != null);
		main.findViewById(R.id.rl_exit_login).performClick();
		assertEquals(LoginActivity.class, AppDriver.followNext().getClass());
		assertTrue(main.isFinishing());
		// A fresh splash after logout goes to login, so the stored login no longer signs in.
		assertEquals(LoginActivity.class, splash().getClass());
	}
}
