/*
 * Contract for a pull-to-refresh header or footer: it reports its size, tracks a refresh State and
 * reacts to pull scale.
 */
package com.oblelor.opendoor.refresh;

public interface ILoadingLayout {


	public enum State {
		NONE,
		RESET,
		PULL_TO_REFRESH,
		RELEASE_TO_REFRESH,
		REFRESHING, 
		@Deprecated
		LOADING,
		NO_MORE_DATA
	}

	public int getContentSize();

	public State getState();
	public void setState(State state);

	public void onPull(float scale);

}
