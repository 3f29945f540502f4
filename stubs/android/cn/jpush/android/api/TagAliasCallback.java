/*
 * Stand-in for the push SDK's callback type (the SDK itself can't be had here).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
