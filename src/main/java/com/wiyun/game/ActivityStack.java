/*
 * Hosts child activities inside one ActivityGroup as a stack of views. startActivity2 launches a
 * child through the local activity manager, hides the previous top view and adds the new decor
 * view to the container; popTo destroys the children above a given depth and shows the new top.
 * After each change, refreshStack recomputes the home and back visibility, the title and the
 * container rounding from the stack depth. The classes and intents on the stack are saved with the
 * instance state and replayed through startActivity2 on restore, along with any pending result
 * request, which onActivityResult forwards once to the child that asked. A CLEAR_STACK broadcast
 * pops back to the root when the subclass allows it.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.wiyun.game.widget.RoundRectFrameLayout;

import java.util.Stack;
import java.util.UUID;

abstract class ActivityStack extends ActivityGroup implements ActivityLauncher {
    /**
     * The bottom entry, at index 0, is the root; popTo(1) keeps only that entry.
     */
    private Stack<StackEntry> stack;
    private ViewGroup container;
    /**
     * Holds at most one outstanding request; a new startActivityForResult2 replaces it.
     */
    private PendingRequest pendingRequest;
    /**
     * Cached results of computeBackVisibility and computeHomeVisibility, applied again to Home's
     * shared buttons on resume.
     */
    private int backVisibility;
    private int homeVisibility;

    private BroadcastReceiver clearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wiyun.game.CLEAR_STACK".equals(action)) {
                if (canClearStack()) {
                    // Keeps the root and discards everything above it.
                    popTo(1);
                }
            }
        }
    };

    public ActivityStack() {
        // Passes singleActivityMode true to ActivityGroup.
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStack();
    }

    @Override
    protected void onStart() {
        super.onStart();
        final FrameLayout frame = (FrameLayout) findViewById(android.R.id.content);
        if (frame != null) {
            // Clears the frame's foreground drawable; startActivity2 does the same for each
            // child's content frame.
            frame.setForeground(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Home's buttons and title are shared views, so each resume applies this stack's state to
        // them again.
        updateHomeButton();
        updateBackButton();
        updateTitleView();
    }

    @Override
    protected void onDestroy() {
        stack.clear();
        pendingRequest = null;
        unregisterReceiver(clearReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with no recorded request are dropped, and the request is cleared after one
        // delivery.
        if (pendingRequest == null) {
            return;
        }
        pendingRequest.forwarder.onActivityResult(requestCode, resultCode, data);
        pendingRequest = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final int depth = stack.size();
        // Keys are indexed from the bottom, for example _0_class and _0_extra for the root, so a
        // restore rebuilds the entries from the bottom up.
        outState.putInt("stack_depth", stack.size());
        for (int i = 0; i < depth; ++i) {
            final String prefix = "_" + i + "_";
            final StackEntry act = stack.get(i);
            outState.putSerializable(prefix + "class", act.type);
            outState.putParcelable(prefix + "extra", act.intent);
        }
        if (pendingRequest != null) {
            outState.putInt("prc", pendingRequest.requestCode);
            outState.putParcelable("pri", pendingRequest.resultIntent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final int depth = savedInstanceState.getInt("stack_depth");
        for (int i = 0; i < depth; ++i) {
            final String prefix = "_" + i + "_";
            @SuppressWarnings("unchecked")
            Class<? extends Activity> klass = (Class<? extends Activity>) savedInstanceState
                    .getSerializable(prefix + "class");
            Intent extra = (Intent) savedInstanceState.getParcelable(prefix + "extra");
            // Relaunching in order pushes each entry again, so the stack ends up with the same
            // classes, each started anew under a fresh uuid.
            startActivity2(klass, extra);
        }

        if (depth > 0) {
            final Activity act = getCurrentActivity();
            // The pending request is restored only when the top child is an ActivityHost, and that
            // child becomes its forwarder.
            if (act instanceof ActivityHost) {
                final Intent intent = (Intent) savedInstanceState.getParcelable("pri");
                if (intent != null) {
                    final int req = savedInstanceState.getInt("prc");
                    pendingRequest = new PendingRequest();
                    pendingRequest.resultIntent = intent;
                    pendingRequest.requestCode = req;
                    pendingRequest.forwarder = (ActivityHost) act;
                }
            }
        }
    }

    protected void initStack() {
        stack = new Stack<StackEntry>();
        // Computed on an empty stack, so both reflect the root level: home visible and back
        // hidden.
        homeVisibility = computeHomeVisibility();
        backVisibility = computeBackVisibility();
        final IntentFilter clearFilter = new IntentFilter("com.wiyun.game.CLEAR_STACK");
        registerReceiver(clearReceiver, clearFilter);
    }

    private void updateHomeButton() {
        if (Home.homeButton != null) {
            Home.homeButton.setVisibility(homeVisibility);
        }
    }

    private void updateBackButton() {
        if (Home.backButton != null) {
            Home.backButton.setVisibility(backVisibility);
        }
    }

    private void updateTitleView() {
        if (Home.titleText != null) {
            Home.titleText.setText(currentTitle());
        }
    }

    protected boolean isRootLevel() {
        // A depth of 0 or 1 counts as the root level.
        return stack.size() <= 1 ? true : false;
    }

    protected abstract ViewGroup createContainer();

    /**
     * Subclasses override this so CLEAR_STACK broadcasts take effect.
     */
    protected boolean canClearStack() {
        return false;
    }

    @Override
    public void startActivityForResult2(
            ActivityHost forwarder, Intent intent, int requestCode) {
        final PendingRequest p = new PendingRequest();
        p.forwarder = forwarder;
        p.resultIntent = intent;
        p.requestCode = requestCode;
        pendingRequest = p;
        startActivityForResult(intent, requestCode);
    }

    protected int computeHomeVisibility() {
        return isRootLevel() ? View.VISIBLE : View.GONE;
    }

    protected int computeBackVisibility() {
        return isRootLevel() ? View.GONE : View.VISIBLE;
    }

    protected void updateForeground(ViewGroup container) {
        // The container is drawn rounded unless the top entry is a UserDashboard.
        final StackEntry e = stack.isEmpty() ? null : stack.peek();
        if (container instanceof RoundRectFrameLayout) {
            ((RoundRectFrameLayout) container).setRounded(e == null || e.type != UserDashboard.class);
        }
    }

    protected CharSequence currentTitle() {
        final StackEntry e = stack.isEmpty() ? null : stack.peek();
        return e == null ? null : e.title;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void startActivity2(Class<?> activityClass, Intent extras) {
        // When extras is given, it is changed in place (class and uuid) and kept as the entry's
        // intent; when it is null, a new intent is used but null is stored.
        final Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(this, activityClass);
        // A random uuid serves as the local activity manager id, so repeated launches of one class
        // get separate entries.
        final String key = UUID.randomUUID().toString();
        intent.putExtra("uuid", key);
        final Window s = getLocalActivityManager().startActivity(key, intent);
        final View newView = s != null ? s.getDecorView() : null;
        // If the window or its content frame is missing, the launch ends without pushing an entry.
        if (newView == null) {
            return;
        }
        final FrameLayout frame = (FrameLayout) newView.findViewById(android.R.id.content);
        if (frame == null) {
            return;
        }
        frame.setForeground(null);

        /* Fetches a window title from a newly launched Activity
         */
        CharSequence title = null;
        final Context context = s != null ? s.getContext() : null;

        if (context instanceof Activity) {
            title = ((Activity) context).getTitle();
        }

        /* push activity to launch
         */
        final StackEntry activityToLaunch = stack.isEmpty() ? null : stack.peek();
        final StackEntry newAct = new StackEntry();
        newAct.id = key;
        newAct.type = activityClass;
        newAct.intent = extras;
        newAct.view = newView;
        newAct.title = title;
        stack.push(newAct);

        /* set view attr
         */
        if (newAct.view != null) {
            newAct.view.setVisibility(View.VISIBLE);
            newAct.view.setFocusableInTouchMode(true);
            ((ViewGroup) newAct.view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        if (activityToLaunch != null) {
            activityToLaunch.view.setVisibility(View.GONE);
        }

        // The container comes from the subclass, created on the first launch.
        if (container == null) {
            container = createContainer();
        }

        container.addView(newAct.view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        newAct.view.requestFocus();

        refreshStack();
    }

    private void refreshStack() {
        homeVisibility = computeHomeVisibility();
        updateHomeButton();

        backVisibility = computeBackVisibility();
        updateBackButton();

        updateTitleView();

        updateForeground(createContainer());
    }

    @Override
    public void onResume2() {
        // Returning to this group resets it to its root child.
        popTo(1);
    }

    @Override
    public void goBack() {
        final int count = stack.size();
        // Back never pops the root; with 3 entries, popTo(2) removes only the top one.
        if (count > 1) {
            popTo(count - 1);
        }
    }

    @Override
    public void finishFromChild(Activity child) {
        final int count = stack.size();
        int i = -1;
        // Searches from the top, so the newest entry of the child's class is chosen. Finishing the
        // root child finishes the whole group; otherwise that entry and everything above it are
        // popped. Example: for [A, B, C, B], finishing B pops only index 3.
        for (int j = count - 1; j >= 0; --j) {
            final StackEntry a = stack.get(j);
            if (a.type == child.getClass()) {
                i = j;
                break;
            }
        }
        if (i == -1) {
            return;
        }
        if (i == 0) {
            finish();
            return;
        } else {
            popTo(i);
        }
    }

    /**
     * Pops until the size equals i, destroying each child and removing its view. Example: with
     * size 4, popTo(1) removes indexes 3, 2 and 1. An i at or above the size pops nothing but
     * still refreshes.
     */
    protected void popTo(int i) {
        int count = stack.size();
        for (int j = count - 1; j >= i; --j) {
            final StackEntry act = stack.pop();
            getLocalActivityManager().destroyActivity(act.id, true);
            container.removeView(act.view);
        }

        final StackEntry activeAct = stack.isEmpty() ? null : stack.peek();
        if (activeAct != null) {
            activeAct.view.setVisibility(View.VISIBLE);
            activeAct.view.requestFocus();
        }

        refreshStack();
    }

    /**
     * id is the uuid key used with the local activity manager; intent is null when the entry was
     * launched without extras.
     */
    private static final class StackEntry {
        Class<?> type;
        String id;
        Intent intent;
        View view;
        CharSequence title;
    }

    /**
     * resultIntent and requestCode are kept so the request survives onSaveInstanceState, and
     * forwarder receives the result.
     */
    private static final class PendingRequest {
        int requestCode;
        ActivityHost forwarder;
        Intent resultIntent;
    }
}
