/*
 * Runs StartApp.run against the backend stub and checks which screen the launch chain settles on.
 * With no stored login it ends on the WelcomeActivity guide, and with a stored phone and password
 * it ends on MainActivity.
 */
package com.oblelor.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.oblelor.opendoor.base.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendStub;

/** The start: first run reaches the guide; a stored login reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Before
	public void seed() {
		// The stub is reset before each test, so the start sees only its seeded data.
		BackendStub.start().reset();
	}

	@Test
	public void firstRunShowsGuide() throws Exception {
		Activity reached = StartApp.run(null);
		assertEquals(WelcomeActivity.class, reached.getClass());
		ViewPager pager = (ViewPager) reached.findViewById(R.id.viewpager_app_guide);
		assertEquals(3, pager.getAdapter().getCount());
		// The open button is expected on the last guide page, index 2 of 3.
		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, reached.findViewById(R.id.open).getVisibility());
	}

	@Test
	public void storedLoginReachesMain() throws Exception {
		Activity reached = StartApp.run("13800000001:123456");
		assertEquals(MainActivity.class, reached.getClass());
		ViewPager pager = (ViewPager) reached.findViewById(R.id.viewpager_main);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(reached.findViewById(R.id.layout_person).isShown());
	}
}
