/*
 * Shows the account settings menu as a list and, when an item is tapped, opens the matching screen
 * through WiGame.session.startActivity2. Which menu appears depends on whether the current user's
 * account is bound. A bound account gets the full list, including the unbind entry; otherwise that
 * entry is left out. Each row's item id is the string resource id of its label, and
 * onListItemClick matches on that id rather than the position to decide what to open.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ControlPanel extends ListActivity {
    /**
     * Menu for bound accounts; the order of this array is the on-screen order.
     */
    private static final int[] menuItemsFull = {
            R.string.wy_item_edit_account_retrieval,
            R.string.wy_item_change_name,
            R.string.wy_item_change_avatar,
            R.string.wy_item_switch_account,
            R.string.wy_item_create_new_account,
            R.string.wy_item_unbind_account,
            R.string.wy_item_privacy_and_other_settings,
            R.string.wy_item_import_friends
    };
    /**
     * Same as menuItemsFull without the unbind entry, used when the account is not bound.
     */
    private static final int[] menuItemsLimited = {
            R.string.wy_item_edit_account_retrieval,
            R.string.wy_item_change_name,
            R.string.wy_item_change_avatar,
            R.string.wy_item_switch_account,
            R.string.wy_item_create_new_account,
            R.string.wy_item_privacy_and_other_settings,
            R.string.wy_item_import_friends
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_control_panel);

        initViews();
        setupAdapter();
    }

    @Override
    protected void onDestroy() {
        setListAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private void initViews() {

    }

    private void setupAdapter() {
        setListAdapter(new ControlPanelAdapter());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Matching on the resource id keeps clicks correct in both menus, where the same item sits
        // at different positions. For example, the privacy item is at position 6 in the full list
        // and at 5 in the limited one.
        if (id == R.string.wy_item_edit_account_retrieval) {
            WiGame.session.startActivity2(AccountRetrieval.class, null);
        } else if (id == R.string.wy_item_change_name) {
            WiGame.session.startActivity2(ChangeMyName.class, null);
        } else if (id == R.string.wy_item_change_avatar) {
            WiGame.session.startActivity2(ChangeMyPortrait.class, null);
        } else if (id == R.string.wy_item_switch_account) {
            // Switch account and create account both put "embedded" true into the extras handed to
            // the launched screen. Create account also adds "new_user".
            final Intent extra = new Intent();
            extra.putExtra("embedded", true);
            WiGame.session.startActivity2(SwitchAccount.class, extra);
        } else if (id == R.string.wy_item_create_new_account) {
            final Intent extra = new Intent();
            extra.putExtra("new_user", true);
            extra.putExtra("embedded", true);
            WiGame.session.startActivity2(Login.class, extra);
        } else if (id == R.string.wy_item_unbind_account) {
            WiGame.session.startActivity2(UnbindAccount.class, null);
        } else if (id == R.string.wy_item_privacy_and_other_settings) {
            WiGame.session.startActivity2(PrivacyAndOtherSettings.class, null);
        } else if (id == R.string.wy_item_import_friends) {
            WiGame.session.startActivity2(SearchUser.class, null);
        }
    }

    private final class ControlPanelAdapter extends BaseAdapter {

        public int getCount() {
            // Binding state is checked on every call. Count, ids and labels all come from the same
            // array as long as that state does not change while the list is shown.
            return WiGame.getCurrentUser().isAccountBound() ? menuItemsFull.length
                    : menuItemsLimited.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            // Returns the label's string resource id. getView uses it as the row text, and
            // onListItemClick uses it as the action key.
            return WiGame.getCurrentUser().isAccountBound() ? menuItemsFull[position] : menuItemsLimited[position];
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a fresh one is inflated only when none is passed in, and its text
            // is reset below either way.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(ControlPanel.this);
                convertView = inflater.inflate(R.layout.wy_list_item_menu_style1, null);
            }
            final TextView tv = (TextView) convertView;
            tv.setText((int) getItemId(position));
            return convertView;
        }
    }
}
