/*
 * Exercises the SDK's purchase, bag, DLC download, charge, save/load, web sign-in, map and smaller
 * screens by launching each one from the Intent a game would send. It then checks both what the
 * screen shows and what the test server recorded. Each test logs in or starts the game, seeds
 * users, items and balances into server state under its lock, and clicks views or calls a
 * WebView's page bridge. It then polls with waitFor for the asynchronous answer. Two small client
 * classes record the game-facing callbacks, so tests can assert on what the game was told and in
 * which order.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.wiyun.game.util.ApiCache;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/**
 * The screens of other SDK versions (purchase, bag, DLC, charge, save/load, web sign-in,
 * user map), each started from the Intent a game sends, against the stand-in server.
 */
public class OtherVersionsTest extends SdkTestBase {
    @Before
    public void pointHttpApiAtTheServer() {
        System.setProperty("wiyun.gamesdk.url", server.baseUrl());
        System.setProperty("wiyun.gamesdk.host", server.baseUrl().substring("http://".length()));
        // Clearing ApiCache keeps answers cached during an earlier test from being served in place
        // of this server's.
        ApiCache.clear();
    }

    /**
     * Reads the current text of a TextView by id; the cast throws ClassCastException if the id
     * names another kind of view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets a user's balance directly in server state, inside the state's monitor, the lock these
     * tests take for every read or write of server data while the server answers requests.
     */
    private void setCoins(String user, int coins) {
        synchronized (server.state()) {
            server.user(user).coins = coins;
        }
    }

    @Test
    public void purchaseDialogBuysWhatTheUserCanAffordConfirmedByTheServer() {
        // Worked numbers: balance 50, price 15, init_count 2. One increase click makes 3 items, so
        // the total is 3 × 15 = 45. After the server confirms, the balance is 50 − 45 = 5 on the
        // server and in the SDK's current user, and 3 swords are stored locally.
        loginAsNewUser("ann");
        setCoins("ann", 50);
        synchronized (server.state()) {
            server.user("ann").point = 7;
        }
        server.addShopItem(appId, "sword", "Sword", 15, 0);
        PurchaseDialog d = launch(PurchaseDialog.class,
                new Intent(game, PurchaseDialog.class).putExtra("alias", "sword").putExtra("init_count", 2));
        // Item name, coins and honor (the 7 points set above) are filled from the server's answer,
        // so the test waits for all three before clicking.
        waitFor("item and balance", () -> "Sword".equals(text(d, R.id.wy_tv_item_name)) && "50".equals(text(d, R.id.wy_tv_my_coins))
                && "7".equals(text(d, R.id.wy_tv_my_honor)));
        d.findViewById(R.id.wy_ib_increase).performClick();
        assertEquals("Total: 45 coins", text(d, R.id.wy_tv_total_price));

        d.findViewById(R.id.wy_b_buy).performClick();
        // The dialog finishing marks the end of the buy round trip; only then are the balances
        // compared.
        waitFor("the purchase", d::isFinishing);
        assertEquals(5, server.user("ann").coins);
        assertEquals(5, WiGame.getCurrentUser().getCoins());
        assertEquals(3, ItemRepository.getItemByAlias("sword").getCount());
    }

    @Test
    public void tooLittleBalanceOffersRechargeWhoseMopayPaymentStaysUnpaid() throws Exception {
        // A balance of 10 cannot pay the price of 15, so the buy click shows an alert offering a
        // recharge; its positive button opens ChargeBuy.
        loginAsNewUser("bea");
        setCoins("bea", 10);
        server.addShopItem(appId, "shield", "Shield", 15, 0);
        server.addChargeOption("mopay-100", 100, "1.99 EUR");
        PurchaseDialog d = launch(PurchaseDialog.class, new Intent(game, PurchaseDialog.class).putExtra("alias", "shield"));
        waitFor("item and coins", () -> "Shield".equals(text(d, R.id.wy_tv_item_name)) && "10".equals(text(d, R.id.wy_tv_my_coins)));
        d.findViewById(R.id.wy_b_buy).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ChargeBuy charge = open(ChargeBuy.class);
        WebView web = charge.findViewById(R.id.wy_webview);
        // Without alias or quantity extras, the charge page URL carries no query string.
        assertEquals(server.baseUrl() + "/m/charges", shadowOf(web).getLastLoadedUrl());
        // The WebView's "wigame" JavaScript interface is the ChargeBuy activity itself, so calling
        // ajax on it does what the page's own call to the bridge would do.
        ChargeBuy page = (ChargeBuy) shadowOf(web).getJavascriptInterface("wigame");
        page.ajax("/charge", "get", "", "charge", "true");
        // The answer comes back as a javascript: URL loaded into the WebView, so the last loaded
        // URL switches from the page address once the request finishes.
        waitFor("the answer to the page", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:wigame_response('charge',200,{"));
        // The JSON body is cut from the first '{' up to the last ')', which closes the
        // wigame_response call. It carries the balance (10 here) and the charge packages.
        JSONObject body = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf(')')));
        assertEquals(10, body.getInt("coins"));
        JSONObject pack = body.getJSONArray("items").getJSONObject(0);

        // Builds the form the page would send for the first package: its coin amount and
        // button_id, with an empty app_sec.
        page.ajax("/mopay", "", "wicoins=" + pack.getInt("coins") + "&button_id=" + pack.getString("button_id") + "&app_sec=", "");
        Mopay mopay = open(Mopay.class);
        // Mopay starts the payment screen for a result, and the test answers with RESULT_OK but an
        // Intent without extras. The screen reports that as not paid: it shows a toast and
        // finishes, the balance stays 10, and no POST /shop/buy appears in the log.
        ShadowActivity.IntentForResult payment = shadowOf(mopay).getNextStartedActivityForResult();
        assertEquals("mopay-100", payment.intent.getStringExtra("button_id"));
        shadowOf(mopay).receiveResult(payment.intent, Activity.RESULT_OK, new Intent());
        assertTrue(mopay.isFinishing());
        assertEquals("Mopay payment failed. not paid", ShadowToast.getTextOfLatestToast());
        assertEquals(10, server.user("bea").coins);
        assertFalse(server.requestLog().contains("POST /shop/buy 200"));
    }

    @Test
    public void buyingADlcItemFromTheListDownloadsItsFileIntoTheAppFiles() throws Exception {
        // Position 1 in the grid is the second item added, the map pack (type 1, dlcId "maps-1").
        // Buying it for 20 out of 30 coins leaves 10 and opens DLCDownloader, which writes the
        // server's bytes into a file named after the DLC id in the app's files directory.
        loginAsNewUser("cal");
        setCoins("cal", 30);
        server.addShopItem(appId, "potion", "Potion", 5, 0);
        State.ShopItem maps = server.addShopItem(appId, "maps", "Map pack", 20, 0);
        synchronized (server.state()) {
            maps.type = 1;
            maps.dlcId = "maps-1";
            maps.dlc = "level data".getBytes("UTF-8");
        }
        PurchaseDialog d = launch(PurchaseDialog.class, new Intent(game, PurchaseDialog.class));
        GridView grid = d.findViewById(R.id.wy_gv_items);
        // The grid fills from the server, so its count is polled until both shop items are there
        // before a position is clicked.
        waitFor("the items", () -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        assertEquals("Map pack", text(d, R.id.wy_tv_item_name));
        d.findViewById(R.id.wy_b_buy).performClick();

        DLCDownloader dlc = open(DLCDownloader.class);
        // The file path is built before the wait; the downloader finishing marks the end of the
        // write, after which the bytes are read back.
        File file = new File(dlc.getFilesDir(), "maps-1");
        waitFor("the download", dlc::isFinishing);
        assertEquals("level data", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(10, server.user("cal").coins);
    }

    @Test
    public void myBagListsTheBoughtItemsAndUseConsumesOne() {
        loginAsNewUser("dee");
        // With nothing bought, the bag closes at once with a toast instead of showing an empty
        // list.
        assertTrue(launch(MyBagDialog.class, new Intent(game, MyBagDialog.class)).isFinishing());
        assertEquals("Your bag is empty.", ShadowToast.getTextOfLatestToast());

        setCoins("dee", 10);
        server.addShopItem(appId, "potion", "Potion", 5, 0);
        // Two potions at 5 each use all 10 coins, which gives the bag a single row owning 2.
        PurchaseDialog buy = launch(PurchaseDialog.class,
                new Intent(game, PurchaseDialog.class).putExtra("alias", "potion").putExtra("init_count", 2));
        waitFor("the item", () -> "Potion".equals(text(buy, R.id.wy_tv_item_name)));
        buy.findViewById(R.id.wy_b_buy).performClick();
        waitFor("the purchase", buy::isFinishing);

        MyBagDialog bag = launch(MyBagDialog.class, new Intent(game, MyBagDialog.class));
        assertEquals("Potion", text(bag, R.id.wy_tv_item_name));
        assertEquals("Owned: 2", text(bag, R.id.wy_tv_item_count));
        // Goto store opens PurchaseDialog, and its back button returns to the bag, so open() is
        // called again to get the bag that is now on top.
        bag.findViewById(R.id.wy_b_goto_store).performClick();
        PurchaseDialog store = open(PurchaseDialog.class);
        store.findViewById(R.id.wy_b_back).performClick();
        bag = open(MyBagDialog.class);
        // Use consumes one locally (2 → 1) and broadcasts ACTION_ITEM_USED with the item's alias,
        // which the stream below finds among the application's broadcasts.
        bag.findViewById(R.id.wy_b_use).performClick();
        assertEquals(1, ItemRepository.getItemByAlias("potion").getCount());
        assertEquals("potion", shadowOf(game.getApplication()).getBroadcastIntents().stream()
                .filter(i -> WiGame.ACTION_ITEM_USED.equals(i.getAction())).findFirst().get().getStringExtra("alias"));
    }

    @Test
    public void savedGameIsListedPageByPageDeletedAndLoaded() throws Exception {
        loginAsNewUser("fay");
        // 25 older saves plus the one made through SaveGameDialog make 26, so the first page shows
        // 25 and one "more games" click brings the list to 26.
        synchronized (server.state()) {
            for (int i = 1; i <= 25; i++) {
                server.state().saveGame(server.user("fay"), server.app(appId), "old" + i, "", new byte[] {(byte) i}, null);
            }
        }
        Activity save = launch(SaveGameDialog.class, new Intent(game, SaveGameDialog.class).putExtra("name", "castle")
                .putExtra("description", "Before the boss").putExtra("blob", "hp=3".getBytes("UTF-8")));
        waitFor("the save", save::isFinishing);
        final String[] loaded = new String[2];
        // LoadClient writes into this array from the SDK's callback; index 1 turns non-null only
        // when a load has finished.
        WiGame.addWiGameClient(new LoadClient(loaded));

        LoadGameDialog load = launch(LoadGameDialog.class, new Intent(game, LoadGameDialog.class));
        ListView list = load.getListView();
        waitFor("the first page", () -> list.getAdapter().getCount() == 25);
        load.findViewById(R.id.wy_b_more_games).performClick();
        waitFor("the second page", () -> list.getAdapter().getCount() == 26);

        list.performItemClick(null, 1, 1);
        // Selecting position 1 and then the context item one past Menu.FIRST asks to delete that
        // save. The confirmation's positive button sends the delete, after which both the list and
        // the server hold 25 saves.
        load.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> list.getAdapter().getCount() == 25);
        synchronized (server.state()) {
            assertEquals(25, server.state().saveCards.size());
        }

        list.performItemClick(null, 0, 0);
        // Position 0 holds the castle save, as the name checked below shows. The Menu.FIRST item
        // loads it through DownloadBlob, and the callback's path points to a file holding the
        // saved bytes "hp=3".
        load.onContextItemSelected(new RoboMenuItem(Menu.FIRST));
        open(DownloadBlob.class);
        waitFor("the loaded game", () -> loaded[1] != null);
        assertEquals("castle", loaded[0]);
        assertEquals("hp=3", new String(Files.readAllBytes(new File(loaded[1]).toPath()), "UTF-8"));
    }

    /** The game's callback of a loaded game: its name and the path of its data. */
    private static final class LoadClient implements WiGameLoadSaveClient {
        /**
         * Owned by the test and polled by it; wyLoadGameOK fills index 0 with the name and index 1
         * with the data path.
         */
        private final String[] loaded;

        LoadClient(String[] loaded) {
            this.loaded = loaded;
        }

        public void wyLoadGameOK(String name, String path) {
            loaded[0] = name;
            loaded[1] = path;
        }

        /**
         * Every callback but wyLoadGameOK does nothing; these tests check only the load result.
         */
        public void wySaveGameProgress(String name, int total, int uploaded) {
        }

        public void wySaveGameOK(String name) {
        }

        public void wySaveGameFailed(String name) {
        }

        public void wyLoadGameProgress(String name, int total, int downloaded) {
        }

        public void wyLoadGameFailed(String name) {
        }

        public void wyDeleteGameFailed(String name) {
        }

        public void wyDeleteGameOK(String name) {
        }
    }

    @Test
    public void webSignInLoadsTheServersPageAndBindsTheUserItReturns() throws Exception {
        startGame();
        // Type "weibo" with login true makes OAuth load the server's sign-in page, whose URL
        // carries a token.
        OAuth auth = launch(OAuth.class, new Intent(game, OAuth.class).putExtra("type", "weibo").putExtra("login", true));
        WebView web = auth.findViewById(R.id.wy_webview);
        waitFor("the sign-in page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.baseUrl() + "/sns/page?token="));

        // the user signs in on the page with his weibo account; the page then calls the bridge
        String done;
        // The test fetches the page the server returns after sign-in (same token, account "wei")
        // directly over HTTP, since no JavaScript runs in the WebView here.
        try (InputStream in = new URL(page.replace("/sns/page?", "/sns/page/done?") + "&account=wei").openStream()) {
            done = new String(in.readAllBytes(), "UTF-8");
        }
        // The returned page holds a wigame.ajax call with four single-quoted arguments. The lazy
        // groups capture them, and the same four are passed to OAuth's bridge, which finishes the
        // screen once the user is signed in.
        Matcher call = Pattern.compile("wigame.ajax\\('(.*?)', '(.*?)', '(.*?)', '(.*?)'\\)").matcher(done);
        assertTrue(done, call.find());
        ((OAuth) shadowOf(web).getJavascriptInterface("wigame")).ajax(call.group(1), call.group(2), call.group(3), call.group(4));
        waitFor("the sign-in", auth::isFinishing);
        // Afterwards the current user is "wei", a session exists, and the server binds this device
        // to that user.
        assertEquals(server.user("wei").id, WiGame.getCurrentUserId());
        assertTrue(WiGame.hasSession());
        synchronized (server.state()) {
            assertTrue(server.state().isBound(WiGame.getDeviceId(), server.user("wei").id));
        }
    }

    @Test
    public void userMapShowsTheServersUsersAndScoresAsMarkersWithABubbleOnTap() {
        // hal is placed near gil's reported position (39.95,116.45 against 39.9,116.4) and ida far
        // away (31.2,121.5). Both score on leaderboard "lb", with 300 and 500.
        loginAsNewUser("gil");
        server.addLeaderboard(appId, "lb", "Best", "");
        String hal;
        synchronized (server.state()) {
            State.User near = server.state().createUser("hal");
            State.User far = server.state().createUser("ida");
            near.hasLocation = far.hasLocation = true;
            near.lat = 39.95;
            near.lon = 116.45;
            far.lat = 31.2;
            far.lon = 121.5;
            server.state().submitScore(near, server.state().leaderboards.get("lb"), 300, near.lat, near.lon, "", null);
            server.state().submitScore(far, server.state().leaderboards.get("lb"), 500, far.lat, far.lon, "", null);
            hal = near.id;
        }
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The simulated location reaches the SDK, which reports it to the server; the wait ends
        // when the server marks gil as located.
        waitFor("the reported position", () -> server.user("gil").hasLocation);

        // Each mode gives the marker titles after a tap on the first marker. Mode 4, for
        // leaderboard "lb" with timespan "A", also yields a "rank 1" title, while mode 2 (for
        // hal's id) and mode 3 do not.
        assertEquals("[hal, hal]", tapFirstMarker(new Intent(game, UserMap.class).putExtra("mode", 2).putExtra("user_id", hal)));
        assertEquals("[hal, hal]", tapFirstMarker(new Intent(game, UserMap.class).putExtra("mode", 3)));
        assertEquals("[hal, hal, rank 1]", tapFirstMarker(new Intent(game, UserMap.class).putExtra("mode", 4)
                .putExtra("leaderboard_id", "lb").putExtra("app_id", appId).putExtra("timespan", "A")));
    }

    /** Opens the map, waits for its markers and taps the first; returns the titles then on the map. */
    private String tapFirstMarker(Intent intent) {
        UserMap map = launch(UserMap.class, intent);
        MapView view = map.findViewById(R.id.wy_mapview);
        // The first overlay of the MapView holds the markers.
        ItemizedOverlay<?> markers = (ItemizedOverlay<?>) view.getOverlays().get(0);
        // The progress panel hides once the markers have loaded from the server, so getItem(0)
        // below is only valid after this wait.
        waitFor("the markers", () -> !map.findViewById(R.id.wy_ll_progress_panel).isShown());
        // Projects the first marker's geographic point to screen pixels; the down and up events,
        // one pixel above it, form a tap at that spot.
        Point p = view.getProjection().toPixels(markers.getItem(0).getPoint(), null);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 1, 0));
        // Titles are read after the tap, so they include every item on the overlay at that moment.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < markers.size(); i++) {
            titles.add(markers.getItem(i).getTitle());
        }
        return titles.toString();
    }


    @Test
    public void nothingIsHadWithoutTheServersConfirmation() throws Exception {
        // The dialog first shows 50 coins, then the server's balance drops to 0 before the click,
        // so only the server knows the buy fails. Its refusal text reaches a toast, the dialog
        // stays open and no sword is stored locally.
        loginAsNewUser("kim");
        setCoins("kim", 50);
        State.ShopItem sword = server.addShopItem(appId, "sword", "Sword", 15, 0);
        synchronized (server.state()) {
            sword.dlcId = "sword-skin";
            sword.dlc = new byte[] {1, 2, 3};
        }
        PurchaseDialog d = launch(PurchaseDialog.class, new Intent(game, PurchaseDialog.class).putExtra("alias", "sword"));
        waitFor("item and coins", () -> "Sword".equals(text(d, R.id.wy_tv_item_name)) && "50".equals(text(d, R.id.wy_tv_my_coins)));
        setCoins("kim", 0);
        d.findViewById(R.id.wy_b_buy).performClick();
        waitFor("the server's refusal", () -> "You have 0 coins, not enough to pay 15.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());
        assertEquals(null, ItemRepository.getItemByAlias("sword"));

        // Asking for the sword's DLC without owning the sword is refused: the downloader finishes
        // with a failure toast and writes no file.
        DLCDownloader dlc = launch(DLCDownloader.class, new Intent(game, DLCDownloader.class)
                .putExtra("dlc_ids", new String[] {"sword-skin"}).putExtra("alias_array", new String[] {"sword"}));
        waitFor("the refused download", dlc::isFinishing);
        assertEquals("Failed to download the content.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dlc.getFilesDir(), "sword-skin").exists());
    }

    @Test
    public void findFriendsBidPickerAndMonitoredActivityOpenWhenStarted() {
        loginAsNewUser("lou");
        // Each screen opens from a plain Intent: FindFriends shows its second button, BidPicker's
        // edit starts at min 10, and MonitoredActivity stays open.
        assertTrue(launch(FindFriends.class, new Intent(game, FindFriends.class)).findViewById(R.id.wy_button2).isShown());
        BidPicker bid = launch(BidPicker.class, new Intent(game, BidPicker.class).putExtra("min", 10).putExtra("max", 50));
        assertEquals("10", text(bid, R.id.wy_edit));
        assertFalse(launch(MonitoredActivity.class, new Intent(game, MonitoredActivity.class)).isFinishing());
    }

    @Test
    public void chargePageGetsTheServersAnswerAndBuysOnlyOnItsConfirmation() {
        loginAsNewUser("max");
        server.addShopItem(appId, "gem", "Gem", 10, 0);
        ChargeBuy charge = launch(ChargeBuy.class, new Intent(game, ChargeBuy.class).putExtra("alias", "gem").putExtra("quantity", 2));
        WebView web = charge.findViewById(R.id.wy_webview);
        // Alias "gem" and quantity 2 reach the charge page URL as item_alias and item_count.
        assertEquals(server.baseUrl() + "/m/charges?item_alias=gem&item_count=2", shadowOf(web).getLastLoadedUrl());
        ChargeBuy page = (ChargeBuy) shadowOf(web).getJavascriptInterface("wigame");
        // "order=gem%3A2%3Ac" is the URL-encoded "gem:2:c". Two gems at 10 cost 20, more than the
        // 0 coins, so the server's 402 message returns to the page and appears in the screen's
        // toast view while the screen stays open.
        page.ajax("/shop/buy", "post", "order=gem%3A2%3Ac", "buy", "true");
        waitFor("the refusal", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:wigame_response('buy',402,'You have 0 coins, not enough to pay 20.')",
                shadowOf(web).getLastLoadedUrl());
        assertEquals("You have 0 coins, not enough to pay 20.", text(charge, R.id.wy_tv_toast));
        assertFalse(charge.isFinishing());

        // With 20 coins the same order succeeds.
        setCoins("max", 20);
        page.ajax("/shop/buy", "post", "order=gem%3A2%3Ac", "buy", "true");
        waitFor("the confirmation", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:wigame_response('buy',200,"));
        String answer = shadowOf(web).getLastLoadedUrl();
        // The regex keeps the digits of transaction_id from the 200 answer. Sending them to
        // /purchase finishes the screen and leaves 20 − 20 = 0 coins.
        String transaction = answer.replaceAll(".*\"transaction_id\":\"(\\d+)\".*", "$1");
        page.ajax("/purchase", "", "transaction_id=" + transaction, "");
        assertTrue(charge.isFinishing());
        assertEquals(0, server.user("max").coins);
    }

    @Test
    public void theGameIsToldOfAChargeBoughtItemACancelledChargeAndEachDownloadedDlc() throws Exception {
        // told collects, in order: the charge-bought orb with its dlc id and transaction id as
        // receipt; the cancelled charge for 2 orbs; then the downloaded DLC with its file path.
        // That makes three lines.
        loginAsNewUser("oda");
        setCoins("oda", 40);
        State.ShopItem orb = server.addShopItem(appId, "orb", "Orb", 40, 0);
        synchronized (server.state()) {
            orb.dlcId = "orb-glow";
            orb.dlc = "glow".getBytes("UTF-8");
        }
        List<String> told = new ArrayList<String>();
        WiGame.addWiGameClient(new GoodsClient(told));

        ChargeBuy charge = launch(ChargeBuy.class, new Intent(game, ChargeBuy.class).putExtra("alias", "orb").putExtra("dlc_id", "orb-glow"));
        WebView web = charge.findViewById(R.id.wy_webview);
        ChargeBuy page = (ChargeBuy) shadowOf(web).getJavascriptInterface("wigame");
        page.ajax("/shop/buy", "post", "order=orb%3A1%3Ac", "buy", "true");
        waitFor("the confirmation", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:wigame_response('buy',200,"));
        String transaction = shadowOf(web).getLastLoadedUrl().replaceAll(".*\"transaction_id\":\"(\\d+)\".*", "$1");
        page.ajax("/purchase", "", "transaction_id=" + transaction, "");
        closeScreens();
        waitFor("the bought item", () -> told.contains("bought orb 1 orb-glow " + transaction));

        ChargeBuy cancelled = launch(ChargeBuy.class, new Intent(game, ChargeBuy.class).putExtra("alias", "orb").putExtra("quantity", 2));
        // Closing the charge screen with its close button reports E_CANCELLED for the quantity of
        // 2 it was opened with.
        cancelled.findViewById(R.id.wy_b_close).performClick();
        closeScreens();
        waitFor("the cancelled charge", () -> told.contains("not bought orb 2 E_CANCELLED"));

        DLCDownloader dlc = launch(DLCDownloader.class, new Intent(game, DLCDownloader.class)
                .putExtra("dlc_ids", new String[] {"orb-glow"}).putExtra("alias_array", new String[] {"orb"}));
        String path = new File(dlc.getFilesDir(), "orb-glow").getAbsolutePath();
        waitFor("the downloaded DLC", () -> told.contains("dlc orb orb-glow " + path));
        assertEquals(3, told.size());
        // asked again, the file downloaded before is reported again
        launch(DLCDownloader.class, new Intent(game, DLCDownloader.class)
                .putExtra("dlc_ids", new String[] {"orb-glow"}).putExtra("alias_array", new String[] {"orb"}));
        // A second launch for the same DLC id adds a fourth line identical to the third.
        waitFor("the kept DLC", () -> told.size() == 4);
        assertEquals(told.get(2), told.get(3));
    }

    @Test
    public void aChargeIsPaidOnlyByAPurchaseTheClientWasNotToldOf() throws Exception {
        loginAsNewUser("ory");
        // With 80 coins and a price of 40, HttpApi.pay buys one orb before ChargeBuy opens.
        setCoins("ory", 80);
        State.ShopItem orb = server.addShopItem(appId, "orb", "Orb", 40, 0);
        List<String> told = new ArrayList<String>();
        WiGame.addWiGameClient(new GoodsClient(told));
        HttpApi.pay("orb:1:c");
        waitFor("the earlier purchase", () -> server.requestLog().contains("POST /shop/buy 200"));

        ChargeBuy charge = launch(ChargeBuy.class, new Intent(game, ChargeBuy.class).putExtra("alias", "orb"));
        String paid = charge.getString(R.string.wy_toast_payment_success);
        // ChargeBuy polls GET /shop/restore, and each letAPollComeDue advances the main looper by
        // 5 s. After two polls no payment toast has shown, so the purchase made before the screen
        // opened does not pay the charge, and closing reports E_CANCELLED.
        waitFor("a second poll", () -> {
            letAPollComeDue();
            return Collections.frequency(server.requestLog(), "GET /shop/restore 200") == 2;
        });
        assertFalse(paid.equals(ShadowToast.getTextOfLatestToast()));
        closeScreens();
        waitFor("the cancelled charge", () -> told.contains("not bought orb 1 E_CANCELLED"));

        launch(ChargeBuy.class, new Intent(game, ChargeBuy.class).putExtra("alias", "orb"));
        State.Purchase outside;
        synchronized (server.state()) {
            // A purchase written straight into server state, never reported to the client, is what
            // the next poll accepts. The payment toast shows, and the game is told "bought" with a
            // null dlc id and that purchase's id as the receipt.
            outside = server.state().buy(server.user("ory"), orb, 1, false);
        }
        waitFor("the payment", () -> {
            letAPollComeDue();
            return paid.equals(ShadowToast.getTextOfLatestToast());
        });
        closeScreens();
        waitFor("the bought item", () -> told.contains("bought orb 1 null " + outside.id));
    }

    /** Lets ChargeBuy's next poll of the server, 5 s after the last one, come due. */
    private void letAPollComeDue() {
        // idleFor runs the main-looper tasks due within the next 5 s of Robolectric's clock, which
        // includes the poll ChargeBuy schedules 5 s after its previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** A game's goods client: what it was told, one line a callback. */
    private static final class GoodsClient implements WiGameVirtualGoodsClient {
        /**
         * One line per callback, in call order; receipt bytes become a String in the platform
         * default charset.
         */
        private final List<String> told;

        GoodsClient(List<String> told) {
            this.told = told;
        }

        public void wyBuyProductOK(String alias, int quantity, String dlcId, byte[] receipt) {
            told.add("bought " + alias + " " + quantity + " " + dlcId + " " + new String(receipt));
        }

        public void wyBuyProductFailed(String alias, int quantity, WiGame.IAPErrorCode errorCode) {
            told.add("not bought " + alias + " " + quantity + " " + errorCode);
        }

        public void wyGetDLCOK(String alias, String dlcId, String path) {
            told.add("dlc " + alias + " " + dlcId + " " + path);
        }

        /**
         * The remaining callbacks record nothing, so told.size() counts only purchases, failures
         * and DLC arrivals.
         */
        public void wyBuyProductRestored(String alias, int quantity, String dlcId, byte[] receipt) {
        }

        public void wyGetDLCFailed(String alias, String dlcId, WiGame.DLCErrorCode errorCode) {
        }

        public void wyGetDLCProgress(String alias, String dlcId, int totalBytes, int downloadedBytes) {
        }

        public void wyVerifyTransactionOK(String transactionId) {
        }

        public void wyVerifyTransactionFailed(String transactionId) {
        }

        public void wyGetProductListOK(long requestId, List<com.wiyun.game.model.Item> products) {
        }

        public void wyGetProductListFailed(long requestId) {
        }
    }

    @Test
    public void chargePageIsAnsweredWhenTheServerCannotBeReached() {
        loginAsNewUser("ned");
        ChargeBuy charge = launch(ChargeBuy.class, new Intent(game, ChargeBuy.class));
        WebView web = charge.findViewById(R.id.wy_webview);
        // The server stops after the page has loaded and before the bridge call, so the request
        // cannot connect and the page receives status 501 with the connection message.
        server.stop();
        ((ChargeBuy) shadowOf(web).getJavascriptInterface("wigame")).ajax("/charge", "get", "", "charge", "true");
        waitFor("the answer", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:wigame_response('charge',501,'There is a problem with the connection. Please try again later.')",
                shadowOf(web).getLastLoadedUrl());
    }
}
