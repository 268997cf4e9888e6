/*
 * Hosts the WiYun screen inside an ActivityStack and keeps a static handle to the live instance.
 */
package com.wiyun.game;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

public class WiYunTab extends ActivityStack {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null when no instance exists.
	 */
	static WiYunTab instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_wiyuntab);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Only a fresh start opens WiYun; a restore from saved state skips it.
		if (savedInstanceState == null) {
			startActivity2(WiYun.class, null);
		}
	}

	@Override
	protected ViewGroup createContainer() {
		return (ViewGroup) findViewById(R.id.wy_container);
	}
}
