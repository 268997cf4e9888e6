package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;

/**
 * Interface of an object that hosts an {@link Activity} and receives its results.
 */
public interface ActivityHost {
	Activity getActivity();
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
