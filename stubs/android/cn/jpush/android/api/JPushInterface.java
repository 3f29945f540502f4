/*
 * Stand-in for the push SDK's entry class: the SDK and its push server can't be had here.
 * It records the alias and tags the app sets and answers the callback on the main thread,
 * with 0 for success or the SDK's error code for an invalid alias (6003) or tag (6005).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JPushInterface {

	private static final Pattern VALID = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_@!#$&*+=.|]{1,40}$");

	/** What the app registered last; read by tests. */
	public static String alias;
	public static Set<String> tags = new LinkedHashSet<String>();

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Empty here; the SDK's init starts its push service.
	 */
	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setAliasAndTags(Context context, final String newAlias, final Set<String> newTags,
			final TagAliasCallback callback) {
		int code = 0;
		if (newAlias != null && newAlias.length() > 0 && !VALID.matcher(newAlias).matches()) {
			code = 6003;
		}
		if (newTags != null) {
			for (String tag : newTags) {
				if (!VALID.matcher(tag).matches()) {
					code = 6005;
				}
			}
		}
		if (code == 0) {
			if (newAlias != null) {
				alias = newAlias;
			}
			if (newTags != null) {
				tags = new LinkedHashSet<String>(newTags);
			}
		}
		final int result = code;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(result, newAlias, newTags);
				}
			});
		}
	}
}
