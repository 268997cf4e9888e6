/*
 * Drives a TextSwitcher that shows server notices one at a time, five seconds each, and otherwise
 * shows a welcome line. setNotices and scheduleWelcome post delayed messages to mHandler, which
 * calls showNextNotice or showWelcome. Both change the text only when it differs from mLastText
 * and then record mLastChangeTime, which the delay sums use to leave each new text up for five
 * seconds. All state changes are synchronized on the controller; release drops the switcher, after
 * which queued messages do nothing.
 */
package com.wiyun.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * Controller of the notice bar.
 */
class NoticeBarController implements ViewSwitcher.ViewFactory {
	public NoticeBarController(TextSwitcher switcher) {
		mSwitcher = switcher;
		mSwitcher.setFactory(this);
		// The notice icon is loaded once and reused for every notice line.
		mIcon = mSwitcher.getContext().getResources().getDrawable(R.drawable.wy_icon_notice);
	}
	
	public void release() {
		mSwitcher = null;
		// Detaching the callback stops the drawable from holding a reference back to a view after
		// release.
		mIcon.setCallback(null);
		mIcon = null;
	}
	
	public View makeView() {
		// After release there is no context to build a view from, so null is returned.
		if (mSwitcher == null) return null;
		Context context = mSwitcher.getContext();
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER);
		t.setTextAppearance(context, android.R.style.TextAppearance_Small);
		t.setTextColor(context.getResources().getColor(R.color.wy_notice_bar_text_color));
		
		return t;
	}
	
	public synchronized void scheduleWelcome() {
		// While notices are cycling, the welcome line is not scheduled; showNextNotice clears
		// mNotices before calling here for that reason.
		if (mNotices != null) return;
		final long now = System.currentTimeMillis();
		final long delta = now - mLastChangeTime;
		// If the last change was 2000 ms ago the delay is 3000 ms; at 7000 ms it is 0 and the
		// welcome shows at once; a negative delta from a clock change is capped at 5000 ms.
		long interval = Math.min(Math.max(0L, 5000L - delta), 5000L);
		if (interval > 0L) {
			mHandler.removeMessages(MSG_SHOW_WELCOME);
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_WELCOME, interval);
		} else {
			showWelcome();
		}
	}

	public synchronized void setNotices(String[] notices) {
		// Null or empty input is ignored, so the current cycle keeps running.
		if (notices == null || notices.length == 0) return;
		
		mNotices = notices;
		mNoticeIndex = 0;
		final long now = System.currentTimeMillis();
		final long delta = now - mLastChangeTime;
		final long interval = Math.min(Math.max(0L, 5000L - delta), 5000L);
		
		// Pending welcome and notice messages are cancelled so only the new list is shown,
		// starting with its first entry.
		mHandler.removeMessages(MSG_SHOW_WELCOME);
		mHandler.removeMessages(MSG_SHOW_NEXT);
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_NEXT, interval);
	}
	
	private synchronized void showNextNotice() {
		String notice = null;
		
		if (mNotices != null && mNoticeIndex < mNotices.length) {
			notice = mNotices[mNoticeIndex++];
		}
		
		// The cycle ends after the last entry or at the first null or empty entry; it does not
		// wrap around, and the welcome line follows.
		if (TextUtils.isEmpty(notice)) {
			mNotices = null;
			scheduleWelcome();
		} else {
			if (mSwitcher == null) return;
			
			if (!TextUtils.equals(mLastText, notice)) {
				TextView tv = (TextView) mSwitcher.getNextView();
				tv.setCompoundDrawablesWithIntrinsicBounds(mIcon, null, null, null);
				mSwitcher.setText(notice);
				mLastText = notice;
				mLastChangeTime = System.currentTimeMillis();
			}
			
			// The next notice is posted five seconds on even when the text was unchanged.
			mHandler.removeMessages(MSG_SHOW_NEXT);
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_NEXT, 5000L);
		}
	}
	
	private synchronized void showWelcome() {
		if (mSwitcher == null) return;
		
		// Falls back from the app name to the current user's name, then to the built-in welcome
		// string.
		String s = WiGame.getAppName();
		if (TextUtils.isEmpty(s)) {
			s = WiGame.getCurrentUser().getName();
		}
		if (TextUtils.isEmpty(s)) {
			s = WiGame.getString(R.string.wy_label_welcome_to_wiyun);
		}
		
		if (!TextUtils.equals(mLastText, s)) {
			TextView tv = (TextView) mSwitcher.getNextView();
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mSwitcher.setText(s);
			mLastText = s;
			mLastChangeTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Created when the controller is constructed, so messages run on that thread's looper.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_NEXT:
				NoticeBarController.this.showNextNotice();
				break;
			case MSG_SHOW_WELCOME:
				NoticeBarController.this.showWelcome();
				break;
			}
		}
	};
	
	private static final int MSG_SHOW_NEXT = 1;
	private static final int MSG_SHOW_WELCOME = 2;
	
	private TextSwitcher mSwitcher;
	private long mLastChangeTime;
	private Drawable mIcon;
	private String mLastText;
	
	private String[] mNotices;
	private int mNoticeIndex;
}
