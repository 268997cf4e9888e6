/*
 * Robolectric tests walk the SDK's store catalogue, game lists, fan club, sharing and ad banner.
 * They seed the server's State while holding its monitor, before the screens fetch it. Screens are
 * reached through Home's tabs: top returns the current activity of the tab's ActivityStack, row
 * and text build list rows from the adapter, and tapRow clicks them. choose answers context menus
 * from the latest dialog. Ad tests start an AdServer in openHomeWithAds, point the wiyun.ad.url
 * property at it, and stop it after each test; drawnText and lastCanvas record what the ad view
 * paints.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.wiyun.game.ad.AdView;
import com.wiyun.game.widget.Workspace;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AdServer;
import stubs.server.State;

/** Other games, the store, sharing, the fan club and ads. */
public class StoreTest extends SdkTestBase {
    /**
     * Set only by openHomeWithAds. It stays null in tests without ads, which is why stopAdServer
     * checks it.
     */
    private AdServer adServer;

    @After
    public void stopAdServer() {
        if (adServer != null) {
            adServer.stop();
            // Clearing the property keeps later tests in the same JVM from sending ad requests to
            // a server that has been stopped.
            System.clearProperty("wiyun.ad.url");
        }
    }

    @Test
    public void wiyunTabRowsOpenTheirCatalogueWithLoadMore() {
        // The 27 featured apps get storeTime 0 to 26. The catalogue puts the highest first, so row
        // 0 reads "Featured 26".
        for (int i = 0; i < 27; i++) {
            server.addStoreApp("Featured " + i, "featured").storeTime = i;
        }
        State.App golf = server.addStoreApp("Moon Golf");
        loginAsNewUser("sam");
        State.User bob = server.addUser("bob");
        synchronized (server.state()) {
            // Making bob a friend who plays Moon Golf is what gives the WiYun tab's friends row
            // its count of 1.
            server.user("sam").friends.add(bob.id);
            server.state().play(bob, golf);
        }
        game.openSdk();
        Home home = open(Home.class);
        home.findViewById(R.id.wy_tab3).performClick();
        WiYun wiyun = (WiYun) top(home);
        // Row 2 of the WiYun list summarises friends' games. Waiting for its text also waits for
        // the store data to load.
        waitFor("store summary", () -> "1 games your friends are playing".equals(text(wiyun.getListView(), 2, R.id.wy_text2)));
        tapRow(wiyun.getListView(), 0);
        StoreAppList list = (StoreAppList) top(home);
        // 26 rows means the first page holds 25 apps plus a row offering the 2 that remain of 27.
        // Tapping that row grows the list to 28 rows.
        waitFor("featured apps", () -> list.getListAdapter().getCount() == 26);
        assertEquals("Featured 26", text(list.getListView(), 0, R.id.wy_text));
        assertEquals("Load next 2…", text(list.getListView(), 25, R.id.wy_text));
        tapRow(list.getListView(), 25);
        waitFor("next page", () -> list.getListAdapter().getCount() == 28);
        assertEquals("Featured 0", text(list.getListView(), 26, R.id.wy_text));

        // wy_button3 returns to the WiYun list, so the same wiyun activity's row 2 is tapped to
        // open the friends' games.
        home.findViewById(R.id.wy_button3).performClick();
        tapRow(wiyun.getListView(), 2);
        StoreAppList friends = (StoreAppList) top(home);
        waitFor("friends' games", () -> friends.getListAdapter().getCount() == 2);
        assertEquals("Moon Golf", text(friends.getListView(), 0, R.id.wy_text));
    }

    @Test
    public void appDetailShowsTheAppItsScreenshotsAndMarketLinks() {
        State.App app = server.addStoreApp("Space Race", "featured");
        app.seller = "Orbit Ltd";
        // A price of 1.5f must be shown as "$1.50".
        app.price = 1.5f;
        app.description = "Race through space.";
        app.whatsNew = "Two new tracks.";
        app.icon = server.addImage("icon", png(12, 12));
        app.addScreenshot(server.addImage("s0", png(20, 30)), server.addImage("b0", png(40, 60)), "start");
        app.addScreenshot(server.addImage("s1", png(21, 30)), server.addImage("b1", png(41, 60)), "race");
        // Only the android link is listed: wy_panel4 ends up with one child, and that child's
        // click opens this URL with ACTION_VIEW.
        app.addLink("space.race", "android", "http://127.0.0.1/market/space.race", "Example Market", "Version 2", "");
        app.addLink("space.race", "iphone", "http://127.0.0.1/ios/space.race", "App Store", "", "");
        loginAsNewUser("amy");
        Home home = openStoreCatalogue(0);
        StoreAppList list = (StoreAppList) top(home);
        waitFor("catalogue", () -> list.getListAdapter().getCount() == 2);
        tapRow(list.getListView(), 0);
        AppDetail detail = (AppDetail) top(home);
        // The icon PNG is 12 px wide, so a width of 12 shows the server's image has been decoded
        // into the view. The -1 returned by width keeps the wait polling until then.
        waitFor("app icon", () -> width(detail.findViewById(R.id.wy_image)) == 12);
        assertEquals("Space Race", textOf(detail, R.id.wy_text));
        assertEquals("Seller: Orbit Ltd", textOf(detail, R.id.wy_text2));
        assertEquals("$1.50", textOf(detail, R.id.wy_text3));
        assertEquals("Race through space.", textOf(detail, R.id.wy_text4));
        assertEquals("Two new tracks.", textOf(detail, R.id.wy_text5));

        ViewGroup links = detail.findViewById(R.id.wy_panel4);
        assertEquals(1, links.getChildCount());
        assertEquals("From Example Market", ((TextView) links.getChildAt(0).findViewById(R.id.wy_text)).getText().toString());
        links.getChildAt(0).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://127.0.0.1/market/space.race", market.getDataString());

        Gallery shots = detail.findViewById(R.id.wy_gallery);
        assertEquals(2, shots.getAdapter().getCount());
        // Tapping screenshot 1 opens FullImageGallery on screen 1. That screen shows the big image
        // b1, 41 px wide, and scrollX equals one workspace width.
        shots.performItemClick(shots.getAdapter().getView(1, null, shots), 1, 1);
        FullImageGallery gallery = open(FullImageGallery.class);
        Workspace workspace = gallery.findViewById(R.id.wy_workspace);
        ImageView shown = workspace.getScreen(1).findViewById(R.id.wy_image);
        waitFor("big screenshot", () -> width(shown) == 41);
        assertEquals(workspace.getWidth(), workspace.getScrollX());
        // A rightward drag moves back one screen, so scrollX returns to 0.
        swipe(workspace, +1);
        assertEquals(0, workspace.getScrollX());
    }

    @Test
    public void myGamesMenuMarksFavouritesAndOpensTheDashboard() {
        loginAsNewUser("uma");
        Home home = openMyGames();
        UserAppList games = (UserAppList) top(home);
        // Two rows, with the test game in row 0.
        waitFor("my games", () -> games.getListAdapter().getCount() == 2);
        assertEquals("Test Game", text(games.getListView(), 0, R.id.wy_text));
        tapRow(games.getListView(), 0);
        // Tapping the row opens a context menu, and choose picks the titled item from that dialog.
        choose("Add to Favorites");
        waitFor("favourite", () -> "Added to favorites.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.user("uma").favorites.containsKey(appId));
        // The row's wy_image3 becomes visible once the app is a favourite on the server.
        assertEquals(View.VISIBLE, row(games.getListView(), 0).findViewById(R.id.wy_image3).getVisibility());

        tapRow(games.getListView(), 0);
        choose("Remove from Favorites");
        waitFor("no favourite", () -> "Removed from favorites.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.user("uma").favorites.isEmpty());

        tapRow(games.getListView(), 0);
        choose("Open Game Dashboard");
        assertTrue(top(home) instanceof Dashboard);
        assertEquals("Test Game", top(home).getIntent().getStringExtra("app_name"));
        // wy_button3 returns from the Dashboard to the games list before the next row tap.
        home.findViewById(R.id.wy_button3).performClick();
        tapRow(games.getListView(), 0);
        choose("Share Game");
        assertEquals(appId, ((ShareGame) top(home)).getIntent().getStringExtra("app_id"));
    }

    @Test
    public void myGameInvitationsShowWhatFriendsSharedAndAreViewedOrCleared() {
        State.App race = server.addStoreApp("Space Race");
        State.App golf = server.addStoreApp("Moon Golf");
        loginAsNewUser("ivy");
        State.User bob = server.addUser("bob");
        synchronized (server.state()) {
            // Bob shares two apps with ivy. Moon Golf, shared second, appears in row 0, and the
            // share message fills wy_text3.
            server.state().shareApp(bob, race, Arrays.asList(server.user("ivy")), "Try it");
            server.state().shareApp(bob, golf, Arrays.asList(server.user("ivy")), "Fun");
        }
        Home home = openMyGames();
        UserAppList games = (UserAppList) top(home);
        games.findViewById(R.id.wy_button2).performClick();
        // wy_button2 switches the list to invitations.
        waitFor("invitations", () -> games.getListAdapter().getCount() == 3);
        assertEquals("bob recommends Moon Golf", text(games.getListView(), 0, R.id.wy_text));
        assertEquals("Fun", text(games.getListView(), 0, R.id.wy_text3));

        tapRow(games.getListView(), 0);
        choose("Clear");
        // Clearing removes one invitation row, leaving Space Race on top.
        waitFor("cleared", () -> games.getListAdapter().getCount() == 2);
        assertEquals("bob recommends Space Race", text(games.getListView(), 0, R.id.wy_text));
        tapRow(games.getListView(), 0);
        choose("View Game");
        // View Game opens a screen for the shared app. The server then must have no pending shares
        // for ivy, which is polled under the state monitor.
        assertEquals(race.id, top(home).getIntent().getStringExtra("app_id"));
        waitFor("viewed", () -> {
            synchronized (server.state()) {
                return server.state().pendingShares(server.user("ivy")).isEmpty();
            }
        });
    }

    @Test
    public void anotherUsersGamesCompareHisPointsWithMine() {
        State.App golf = server.addStoreApp("Moon Golf");
        loginAsNewUser("zed");
        State.User bob = server.addUser("bob");
        // Bob has 50 points in the test game and 7 in Moon Golf, while zed has 20 in the test
        // game. The list must show bob's points in wy_text and zed's in wy_text2.
        synchronized (server.state()) {
            State.User zed = server.user("zed");
            zed.friends.add(bob.id);
            bob.friends.add(zed.id);
            server.state().play(bob, server.app(appId));
            server.state().play(bob, golf);
            server.state().addPoints(bob, appId, 50);
            server.state().addPoints(bob, golf.id, 7);
            server.state().addPoints(zed, appId, 20);
        }
        game.openSdk();
        Home home = open(Home.class);
        home.findViewById(R.id.wy_tab2).performClick();
        tapRow(((MyWiYun) top(home)).getListView(), 0);
        FriendList friends = (FriendList) top(home);
        // The friend list loads asynchronously, so the row's text view is checked for null before
        // its text is compared.
        waitFor("friends", () -> friends.getListAdapter().getCount() == 1 && row(friends.getListView(), 0).findViewById(R.id.wy_text) != null
                && "bob".equals(text(friends.getListView(), 0, R.id.wy_text)));
        tapRow(friends.getListView(), 0);
        // Row 1 of bob's UserDashboard opens his games.
        tapRow(((UserDashboard) top(home)).getListView(), 1);
        UserAppList games = (UserAppList) top(home);
        // Four rows: a "bob's games" header in row 0, then Moon Golf in row 1 and the test game in
        // row 2.
        waitFor("bob's games", () -> games.getListAdapter().getCount() == 4);
        assertEquals("bob's games", text(games.getListView(), 0, R.id.wy_text));
        assertEquals("Moon Golf", text(games.getListView(), 1, R.id.wy_text3));
        assertEquals("7", text(games.getListView(), 1, R.id.wy_text));
        assertEquals(View.VISIBLE, row(games.getListView(), 1).findViewById(R.id.wy_image2).getVisibility());
        assertEquals("Test Game", text(games.getListView(), 2, R.id.wy_text3));
        assertEquals("50", text(games.getListView(), 2, R.id.wy_text));
        assertEquals("20", text(games.getListView(), 2, R.id.wy_text2));
        tapRow(games.getListView(), 1);
        // Tapping a game row opens its AppDetail.
        assertTrue(top(home) instanceof AppDetail);
    }

    @Test
    public void fanClubShowsTheServersFavouriteStateAndTogglesIt() {
        loginAsNewUser("fay");
        synchronized (server.state()) {
            // The favourite is stored on the server before the fan club opens, so row 1's label
            // must come from the server's answer.
            server.user("fay").favorites.put(appId, "");
        }
        FanClub club = openFanClub();
        // Row 1 of the fan club list is itself a TextView whose text toggles between remove and
        // add.
        waitFor("favourite state", () -> "Remove Test Game from Favorites".equals(((TextView) row(club.getListView(), 1)).getText().toString()));
        tapRow(club.getListView(), 1);
        waitFor("removed", () -> "Add Test Game to Favorites".equals(((TextView) row(club.getListView(), 1)).getText().toString()));
        assertTrue(server.user("fay").favorites.isEmpty());
        tapRow(club.getListView(), 1);
        waitFor("added", () -> server.user("fay").favorites.containsKey(appId));

        // Row 0 of the fan club opens ShareGame for the current app.
        tapRow(club.getListView(), 0);
        ShareGame share = (ShareGame) top(Home.instance);
        assertEquals(appId, share.getIntent().getStringExtra("app_id"));
    }

    @Test
    public void shareGameSendsTheMessageToThePickedFriendsOnly() {
        loginAsNewUser("gil");
        State.User bob = server.addUser("bob");
        State.User cat = server.addUser("cat");
        synchronized (server.state()) {
            server.user("gil").friends.addAll(Arrays.asList(bob.id, cat.id));
        }
        // Bob and cat are gil's friends, so ShareGame lists two rows.
        tapRow(openFanClub().getListView(), 0);
        ShareGame share = (ShareGame) top(Home.instance);
        waitFor("friends", () -> share.getListAdapter().getCount() == 2);
        assertEquals("bob", text(share.getListView(), 0, R.id.wy_text));
        share.findViewById(R.id.wy_button).performClick();
        // Sending with no friend picked only shows this toast. The single share checked later
        // proves nothing was sent here.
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

    @Test
    public void homeShowsTheAdOfItsResourceIdAndAClickOpensIt() throws Exception {
        // The text is 15 + 9 × 60 = 555 characters, too long for one page. The first page draws 2
        // lines and the next page 1, and joining the three with spaces rebuilds the text.
        String text = "Fly to the moon" + " and back".repeat(60);
        AdServer.Ad ad = new AdServer.Ad().text(text).icon(png(30, 30)).target("http://127.0.0.1/moon");
        Home home = openHomeWithAds("res-7", ad);
        AdView adView = home.findViewById(R.id.wy_ad);
        waitFor("ad", adView::hasAd);
        // The first ad request carries the resource id in its "r" parameter.
        assertEquals("res-7", adServer.getAdRequests().get(0).get("r"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.wy_ad_banner).getVisibility());
        View container = adView.getChildAt(0);
        List<String> page = drawnText(container);
        assertEquals(2, page.size());
        assertTrue(page.get(0).startsWith("Fly to the moon"));
        // The icon is drawn at its 30×30 size on the last canvas drawnText used.
        assertTrue(shadowOf(lastCanvas).getDescription().contains("height=30 and width=30"));

        // the text turns to its next page 5 s after it showed, fading over 1 s
        long shown = System.currentTimeMillis();
        List<List<String>> next = new ArrayList<List<String>>();
        // Each poll redraws the view and appends its lines; add always returns true, so only the
        // one-line check ends the wait.
        waitFor("next page", () -> next.add(drawnText(container)) && next.get(next.size() - 1).size() == 1);
        assertTrue(System.currentTimeMillis() - shown >= 5000);
        assertEquals(text, page.get(0) + " " + page.get(1) + " " + next.get(next.size() - 1).get(0));

        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap. The tap opens the ad target
        // and reports the click to the ad server.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 25, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 25, 0));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/moon", opened.getDataString());
        waitFor("click tracking", () -> adServer.getClicks().size() == 1);
        AdServer.Click click = adServer.getClicks().get(0);
        assertEquals("res-7", click.resId);
        assertEquals(ad.id, click.adId);
        assertEquals(ad.group, click.group);
        // The click's record id matches the first impression's, which ties the click to the ad
        // shown.
        assertEquals(adServer.getImpressions().get(0).recordId, click.recordId);
    }

    @Test
    public void adTextWithALineBreakShowsABlankLineBetweenItsParagraphsAndStillDrawsTheIcon() throws Exception {
        Home home = openHomeWithAds("res-9", new AdServer.Ad().text("Two moons tonight\nTap to watch them rise").icon(png(30, 30))
                .target("http://127.0.0.1/moons"));
        AdView adView = home.findViewById(R.id.wy_ad);
        waitFor("ad", adView::hasAd);
        // The line break gives the first paragraph followed by a blank line on the first page, and
        // the icon is still drawn.
        assertEquals(Arrays.asList("Two moons tonight", ""), drawnText(adView.getChildAt(0)));
        assertTrue(shadowOf(lastCanvas).getDescription().contains("height=30 and width=30"));
    }

    @Test
    public void noAdForTheResourceIdLeavesTheTitleBar() throws Exception {
        // No ads are registered for res-8, so the ad server has nothing to return.
        Home home = openHomeWithAds("res-8");
        AdView adView = home.findViewById(R.id.wy_ad);
        // The test waits until exactly one request was made and the view has stopped requesting;
        // only then is the hidden banner meaningful.
        waitFor("ad request", () -> adServer.getAdRequests().size() == 1 && !adView.isRequestingAd());
        assertFalse(adView.hasAd());
        assertEquals(View.GONE, home.findViewById(R.id.wy_ad_banner).getVisibility());
    }

    // ---- helpers

    /** The login gives the app's ad resource id, whose ads the stand-in ad server has; Home waits 3 s. */
    private Home openHomeWithAds(String resId, AdServer.Ad... ads) throws IOException {
        // The ad URL property is set before login and before Home opens, so the ad view sends its
        // requests to this server.
        adServer = new AdServer();
        adServer.start();
        System.setProperty("wiyun.ad.url", adServer.getAdUrl());
        synchronized (server.state()) {
            // The resource id is written to the test app's server record, which ties the ads
            // registered below to that app.
            server.app(appId).resId = resId;
        }
        for (AdServer.Ad ad : ads) {
            adServer.addAd(resId, ad);
        }
        loginAsNewUser("ada");
        game.openSdk();
        Home home = open(Home.class);
        // Advancing the main looper 3 s lets Home's delayed ad request run before the caller
        // checks the view.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return home;
    }

    /**
     * The canvas of the latest drawnText call, kept so ad tests can inspect its shadow for the
     * icon draw.
     */
    private Canvas lastCanvas;

    /** Draws the view as the display would and returns the lines of text it drew. */
    private List<String> drawnText(View view) {
        // The bitmap matches the view's size. The shadow canvas records each drawn text, in order,
        // as an event read back below.
        lastCanvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(lastCanvas);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < shadowOf(lastCanvas).getTextHistoryCount(); i++) {
            lines.add(shadowOf(lastCanvas).getDrawnTextEvent(i).text);
        }
        return lines;
    }

    private FanClub openFanClub() {
        game.openSdk();
        Home home = open(Home.class);
        GridView grid = top(home).findViewById(R.id.wy_grid);
        // Each grid tile is built from the adapter and matched by its title. Every tile titled
        // "Fan Club" is clicked, after which the top screen is cast to FanClub.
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
        // Row 2 of MyWiYun opens the user's game list.
        tapRow(((MyWiYun) top(home)).getListView(), 2);
        return home;
    }

    /** Picks the item with this title in the context menu that is open. */
    private static void choose(String title) {
        // The latest dialog must be the context menu opened by the preceding row tap, and its list
        // items are MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        // No matching title fails the test with the title named.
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
        // The method returns -1 when there is no bitmap yet, letting callers poll until an image
        // has loaded.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** A finger drags across the view, to the right (+1) or to the left (-1), and lets go. */
    private static void swipe(View view, int direction) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // The drag covers 20% to 80% of the width for +1, and the reverse for -1. For example, at
        // width 480 it runs from 96 to 384.
        float from = direction > 0 ? view.getWidth() * 0.2f : view.getWidth() * 0.8f;
        float to = direction > 0 ? view.getWidth() * 0.8f : view.getWidth() * 0.2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves, 10 ms apart, split the drag into equal steps, and the finger lifts at 60 ms.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        // A second of frames lets the view finish any scroll the swipe started before callers read
        // scrollX.
        frames(view.getRootView(), 1000);
    }

    /** The display draws the window for the given time, a frame each 16 ms. */
    private static void frames(View root, long millis) {
        // Math.max(1, …) keeps the bitmap at least 1×1, since Bitmap.createBitmap rejects a zero
        // width or height before layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        // Steps of 16 ms over 1000 ms give 63 frames (t = 0 to 992), each running the looper and
        // then drawing.
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    /** A real PNG of the given size. */
    private static byte[] png(int w, int h) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank ARGB image encoded as PNG. Only its width and height matter to the width
            // checks.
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
        // populateItems makes the shadow list build its items from the adapter before a row view
        // is requested.
        shadowOf(list).populateItems();
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        // The click passes the adapter's item id for the position, as a real tap would.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }
}
