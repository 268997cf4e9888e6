package com.wiyun.game;

import android.content.Context;
import android.content.Intent;

/**
 * Interface for launching activities and forwarding lifecycle calls.
 */
public interface ActivityLauncher {
	Context getContext();
	void startActivity2(Class<?> cls, Intent intent);
	void startActivityForResult2(ActivityHost host, Intent intent, int requestCode);
	void onResume2();
	void goBack();
}
