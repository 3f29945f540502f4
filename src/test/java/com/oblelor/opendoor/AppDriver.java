package com.oblelor.opendoor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dh.bluelock.pub.BlueLockPub;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.BackendStub;

/**
 * Drives the app under Robolectric as the system would: starts activities, follows the ones the
 * app starts, and lets worker threads and Handlers run with a time bound.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** A fresh stand-in store and fresh app statics (util.Constants' cached prefs, the lock library's singleton). */
	public static BackendStub reset() throws ReflectiveOperationException {
		BackendStub stub = BackendStub.start();
		stub.reset();
		// Both fields are static, so the set uses a null target. If either field is renamed,
		// getDeclaredField throws NoSuchFieldException, which this method declares.
		for (Field f : new Field[] { Constants.class.getDeclaredField("sp"), BlueLockPub.class.getDeclaredField("instance") }) {
			// Lets the write through whatever access modifier the field has.
			f.setAccessible(true);
			f.set(null, null);
		}
		return stub;
	}

	public static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** A login stored on the device, as a later start finds it. */
	public static void storeLogin(String phone, String password) {
		// commit() writes synchronously, so an activity started right after reads these values.
		settings().edit().putInt("userid", 1).putInt("isFirst", 1).putString("loginName", phone)
				.putString("loginPass", password).commit();
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs create, start, postCreate and resume and makes the window visible, so views
		// can be clicked at once.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next activity the app asked to start, created and shown; null when there is none. */
	public static Activity followNext() {
		// Each call takes an intent off the queue, so no intent is ever followed twice.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// An intent without a component names no class to build.
		while (next != null && next.getComponent() == null) {
			// another app's screen (a system dialog, the dialer): not this app's to follow
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (next == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Logs in on LoginActivity; returns the activity that opens, or null when a toast shows instead. */
	public static Activity login(String phone, String password) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_login_name, phone);
		type(login, R.id.et_login_pass, password);
		// Cleared first, so a toast left from an earlier screen does not end the wait.
		ShadowToast.reset();
		login.findViewById(R.id.btn_login).performClick();
		// A one-element holder, because a lambda can only capture effectively final locals.
		Activity[] next = new Activity[1];
		// The wait's result is ignored; after 10 s with neither an activity nor a toast this
		// returns null.
		waitUntil(() -> (next[0] = followNext()) != null || ShadowToast.getTextOfLatestToast() != null);
		return next[0];
	}

	/** A form post to the stand-in, as another phone or screen sends it; returns the reply. */
	public static String api(String path, String... keysAndValues) {
		HashMap<String, Object> params = new HashMap<>();
		// Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
		// a repeated key keeps its last value: ("a","1","a","2") gives {a=2}.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return HttpPostHelper.download2(path, params);
	}

	/** The device's media store of images, as the photo picker queries it: newest first. */
	public static class MediaImages extends ContentProvider {
		final List<String> paths = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] proj, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(proj);
			// Reversed so the last inserted path comes first. Each row holds one value, so
			// MatrixCursor.addRow throws unless the projection has exactly one column. Selection
			// and sort order are ignored.
			for (int i = paths.size() - 1; i >= 0; i--) c.addRow(new Object[] { paths.get(i) });
			return c;
		}
		@Override public Uri insert(Uri u, ContentValues v) {
			paths.add(v.getAsString(MediaStore.Images.Media.DATA));
			// Ids are 1-based: the first insert gets .../1.
			return ContentUris.withAppendedId(u, paths.size());
		}
		@Override public String getType(Uri u) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** n small photo files on the mounted storage, listed in the media store. */
	public static void photosOnDevice(int n) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaStore.Images.Media.EXTERNAL_CONTENT_URI uses the "media" authority, so the inserts
		// below land in MediaImages.
		Robolectric.setupContentProvider(MediaImages.class, "media");
		for (int i = 0; i < n; i++) {
			File f = new File(Environment.getExternalStorageDirectory(), "DCIM/p" + i + ".jpg");
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// A real 40x30 JPEG, so the file decodes as an image.
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
	}

	/** In the photo picker the caller opened: ticks the first n photos, confirms and hands the result back. */
	public static void pickPhotos(Activity caller, int n) {
		// peek leaves the request queued, and its intent is what receiveResult matches the
		// picker's result against. It throws if the caller started nothing for a result.
		Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
		Activity picker = followNext();
		GridView cells = (GridView) picker.findViewById(R.id.gv_select_photo);
		// Children are counted from 1, so cells 1..n are ticked. getChildAt sees only laid-out
		// cells, so n must stay within the grid's visible children.
		for (int i = 1; i <= n; i++) cells.getChildAt(i).findViewById(R.id.id_item_image).performClick();
		picker.findViewById(R.id.btn_select_photo_ok).performClick();
		// The picker's result is handed back by hand; finishing it here does not call the caller's
		// onActivityResult.
		shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The device's contacts: one row a contact, with the columns the resolver is asked for. */
	public static class Contacts extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				Object[] values = new Object[projection.length];
				// A column never put in the row comes back as null.
				for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
				c.addRow(values);
			}
			return c;
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}
		@Override public String getType(Uri u) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** One contact on the device, as the contacts app stores it. */
	public static void contactOnDevice(String name, String number) {
		// Phone.CONTENT_URI lives under ContactsContract.AUTHORITY, so the insert below reaches
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ContentValues row = new ContentValues();
		row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
	}

	/** Robolectric's WallpaperManager shadow needs a class SDK 35 lacks; the community popups ask for the wallpaper. */
	@Implements(WallpaperManager.class)
	public static class NoWallpaper {
		/**
		 * Takes effect only in tests that list this class among their Robolectric shadows.
		 */
		@Implementation
		protected Drawable getDrawable() {
			return null;
		}
	}

	/** Runs the main looper (advancing its clock) until the condition holds; false after the bound. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		// The bound is wall-clock time, not looper time. Each pass advances the main looper's
		// clock by 50 ms but sleeps only 20 ms, so a 10000 ms bound can push Handler delays about
		// 25 s ahead.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// The real sleep gives worker threads time to finish and post back to the main
				// looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// A final check, so a condition met during the last sleep still counts.
		return condition.getAsBoolean();
	}

	public static boolean waitUntil(BooleanSupplier condition) {
		return waitUntil(condition, 10000);
	}

	/** Waits for a toast with the given text. */
	public static boolean waitForToast(String text) {
		// Only the latest toast is compared; a matching toast followed by another one does not
		// count.
		return waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Follows each activity the app starts until none starts within the quiet time; returns the
	 * one reached.
	 */
	public static Activity followAll(Activity current, long quietMillis) {
		// The quiet time restarts after every followed activity, so a chain that keeps starting
		// activities never returns.
		while (true) {
			final Activity[] next = new Activity[1];
			waitUntil(() -> (next[0] = followNext()) != null, quietMillis);
			if (next[0] == null) {
				return current;
			}
			current = next[0];
		}
	}

	/** The texts of the visible text views, in layout order. */
	public static String visibleTexts(Activity activity) {
		// trim() strips only whitespace, so the last " | " loses just its space: texts "a" and "b"
		// give "a | b |".
		return visibleTexts(activity.getWindow().getDecorView()).trim();
	}

	/** The texts of a view's visible text views, each followed by " | ". */
	public static String visibleTexts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// isShown() is false when this view or any ancestor is not VISIBLE, so hidden subtrees add
		// nothing.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped; EditTexts and Buttons are TextViews and are included.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the decor view to a PNG file. */
	public static void saveScreen(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero size, as an unlaid-out decor view would give; at least 1x1
		// is used.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
