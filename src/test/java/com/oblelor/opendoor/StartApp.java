package com.oblelor.opendoor;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.BackendStub;

/**
 * The start: the backend stand-in, then SplashActivity as the launcher opens it, following each
 * activity the app starts. Prints the screen reached and saves target/screen.png.
 * With -Dstart.login=PHONE:PASSWORD a login is stored first, as after an earlier start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	static Activity run(String login) throws Exception {
		BackendStub.start();
		// Split at the first colon, e.g. 13800000001:123456; a value without a colon stores no
		// login.
		if (login != null && login.contains(":")) {
			AppDriver.storeLogin(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
		}
		Activity reached = AppDriver.followAll(AppDriver.start(SplashActivity.class), 4000);
		System.out.println("Screen: " + reached.getClass().getName());
		System.out.println("Texts: " + AppDriver.visibleTexts(reached));
		// Relative path, so it lands under target in the directory the tests run from.
		AppDriver.saveScreen(reached, new File("target/screen.png"));
		return reached;
	}

	@Test
	public void start() throws Exception {
		run(System.getProperty("start.login"));
	}
}
