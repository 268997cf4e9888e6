package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.widget.Workspace;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/** Issue 8: other games, the store, sharing, the fan club and ads. */
public class StoreTest extends SdkTestBase {
    @Test
    public void wiyunTabRowsOpenTheirCatalogueWithLoadMore() {
        for (int i = 0; i < 27; i++) {
            server.addStoreApp("Featured " + i, "featured").storeTime = i;
        }
        loginAsNewUser("sam");
        game.openSdk();
        Home home = open(Home.class);
        home.findViewById(R.id.wy_tab3).performClick();
        WiYun wiyun = (WiYun) top(home);
        waitFor("store summary", () -> text(wiyun.getListView(), 2, R.id.wy_text2).startsWith("0 "));
        tapRow(wiyun.getListView(), 0);
        StoreAppList list = (StoreAppList) top(home);
        waitFor("featured apps", () -> list.getListAdapter().getCount() == 26);
        assertEquals("Featured 26", text(list.getListView(), 0, R.id.wy_text));
        assertEquals("Load next 2…", text(list.getListView(), 25, R.id.wy_text));
        tapRow(list.getListView(), 25);
        waitFor("next page", () -> list.getListAdapter().getCount() == 28);
        assertEquals("Featured 0", text(list.getListView(), 26, R.id.wy_text));
    }

    @Test
    public void appDetailShowsTheAppItsScreenshotsAndMarketLinks() {
        State.App app = server.addStoreApp("Space Race", "featured");
        app.seller = "Orbit Ltd";
        app.price = 1.5f;
        app.description = "Race through space.";
        app.whatsNew = "Two new tracks.";
        app.icon = server.addImage("icon", png(12, 12));
        app.addScreenshot(server.addImage("s0", png(20, 30)), server.addImage("b0", png(40, 60)), "start");
        app.addScreenshot(server.addImage("s1", png(21, 30)), server.addImage("b1", png(41, 60)), "race");
        app.addLink("space.race", "android", "http://127.0.0.1/market/space.race", "Example Market", "Version 2", "");
        loginAsNewUser("amy");
        Home home = openStoreCatalogue(0);
        StoreAppList list = (StoreAppList) top(home);
        waitFor("catalogue", () -> list.getListAdapter().getCount() == 2);
        tapRow(list.getListView(), 0);
        AppDetail detail = (AppDetail) top(home);
        waitFor("app icon", () -> width(detail.findViewById(R.id.wy_image)) == 12);
        assertEquals("Space Race", textOf(detail, R.id.wy_text));
        assertEquals("Seller: Orbit Ltd", textOf(detail, R.id.wy_text2));
        assertEquals("$1.50", textOf(detail, R.id.wy_text3));
        assertEquals("Race through space.", textOf(detail, R.id.wy_text4));
        assertEquals("Two new tracks.", textOf(detail, R.id.wy_text5));

        ViewGroup links = detail.findViewById(R.id.wy_panel4);
        assertEquals("From Example Market", ((TextView) links.getChildAt(0).findViewById(R.id.wy_text)).getText().toString());
        links.getChildAt(0).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://127.0.0.1/market/space.race", market.getDataString());

        Gallery shots = detail.findViewById(R.id.wy_gallery);
        assertEquals(2, shots.getAdapter().getCount());
        shots.performItemClick(shots.getAdapter().getView(1, null, shots), 1, 1);
        FullImageGallery gallery = open(FullImageGallery.class);
        Workspace workspace = gallery.findViewById(R.id.wy_workspace);
        ImageView shown = workspace.getScreen(1).findViewById(R.id.wy_image);
        waitFor("big screenshot", () -> width(shown) == 41);
        assertEquals(workspace.getWidth(), workspace.getScrollX());
        swipe(workspace, +1);
        assertEquals(0, workspace.getScrollX());
    }

    @Test
    public void myGamesMenuMarksFavouritesAndOpensTheDashboard() {
        loginAsNewUser("uma");
        Home home = openMyGames();
        UserAppList games = (UserAppList) top(home);
        waitFor("my games", () -> games.getListAdapter().getCount() == 2);
        assertEquals("Test Game", text(games.getListView(), 0, R.id.wy_text));
        tapRow(games.getListView(), 0);
        choose("Add to Favorites");
        waitFor("favourite", () -> "Added to favorites.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.user("uma").favorites.containsKey(appId));
        assertEquals(View.VISIBLE, row(games.getListView(), 0).findViewById(R.id.wy_image3).getVisibility());

        tapRow(games.getListView(), 0);
        choose("Remove from Favorites");
        waitFor("no favourite", () -> "Removed from favorites.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.user("uma").favorites.isEmpty());

        tapRow(games.getListView(), 0);
        choose("Open Game Dashboard");
        assertTrue(top(home) instanceof Dashboard);
        assertEquals("Test Game", top(home).getIntent().getStringExtra("app_name"));
    }

    @Test
    public void fanClubShowsTheServersFavouriteStateAndTogglesIt() {
        loginAsNewUser("fay");
        synchronized (server.state()) {
            server.user("fay").favorites.put(appId, "");
        }
        FanClub club = openFanClub();
        waitFor("favourite state", () -> "Remove Test Game from Favorites".equals(((TextView) row(club.getListView(), 1)).getText().toString()));
        tapRow(club.getListView(), 1);
        waitFor("removed", () -> "Add Test Game to Favorites".equals(((TextView) row(club.getListView(), 1)).getText().toString()));
        assertTrue(server.user("fay").favorites.isEmpty());
        tapRow(club.getListView(), 1);
        waitFor("added", () -> server.user("fay").favorites.containsKey(appId));

        tapRow(club.getListView(), 0);
        ShareGame share = (ShareGame) top(Home.instance);
        assertEquals(appId, share.getIntent().getStringExtra("app_id"));
    }

    @Test
    public void shareGameSendsTheMessageToThePickedFriendsOnly() {
        loginAsNewUser("gil");
        State.User bob = server.addUser("bob");
        server.addUser("cat");
        synchronized (server.state()) {
            server.user("gil").friends.add(bob.id);
            bob.friends.add(server.user("gil").id);
        }
        tapRow(openFanClub().getListView(), 0);
        ShareGame share = (ShareGame) top(Home.instance);
        waitFor("friends", () -> "bob".equals(text(share.getListView(), 0, R.id.wy_text)));
        share.findViewById(R.id.wy_button).performClick();
        assertEquals("Please select at least one friend.", ShadowToast.getTextOfLatestToast());

        tapRow(share.getListView(), 0);
        ((EditText) share.findViewById(R.id.wy_edit)).setText(" Beat my score! ");
        share.findViewById(R.id.wy_button).performClick();
        waitFor("sent", () -> "Invitation sent.".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state()) {
            List<State.Share> shares = server.state().shares;
            assertEquals(1, shares.size());
            assertEquals(bob.id, shares.get(0).toId);
            assertEquals(appId, shares.get(0).appId);
            assertEquals("Beat my score!", shares.get(0).message);
        }
    }

    // ---- helpers

    private FanClub openFanClub() {
        game.openSdk();
        Home home = open(Home.class);
        GridView grid = top(home).findViewById(R.id.wy_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if ("Fan Club".contentEquals(((TextView) tile).getText())) {
                grid.performItemClick(tile, i, i);
            }
        }
        return (FanClub) top(home);
    }

    private Home openMyGames() {
        game.openSdk();
        Home home = open(Home.class);
        home.findViewById(R.id.wy_tab2).performClick();
        tapRow(((MyWiYun) top(home)).getListView(), 2);
        return home;
    }

    /** Picks the item with this title in the context menu that is open. */
    private static void choose(String title) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private Home openStoreCatalogue(int row) {
        game.openSdk();
        Home home = open(Home.class);
        home.findViewById(R.id.wy_tab3).performClick();
        tapRow(((WiYun) top(home)).getListView(), row);
        return home;
    }

    private static String textOf(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int width(View image) {
        Drawable d = ((ImageView) image).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** A finger drags across the view, to the right (+1) or to the left (-1), and lets go. */
    private static void swipe(View view, int direction) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float from = direction > 0 ? view.getWidth() * 0.2f : view.getWidth() * 0.8f;
        float to = direction > 0 ? view.getWidth() * 0.8f : view.getWidth() * 0.2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        frames(view.getRootView(), 1000);
    }

    /** The display draws the window for the given time, a frame each 16 ms. */
    private static void frames(View root, long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    /** A real PNG of the given size. */
    private static byte[] png(int w, int h) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity top(Home home) {
        return ((ActivityStack) home.getLocalActivityManager().getCurrentActivity()).getCurrentActivity();
    }

    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }
}
