package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.webkit.WebView;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.util.ApiCache;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/**
 * Issue 9: the screens of other SDK versions (purchase, bag, DLC, charge, save/load, web sign-in,
 * user map), each started from the Intent a game sends, against the stand-in server.
 */
public class OtherVersionsTest extends SdkTestBase {
    @Before
    public void pointHttpApiAtTheServer() {
        System.setProperty("wiyun.gamesdk.url", server.baseUrl());
        System.setProperty("wiyun.gamesdk.host", server.baseUrl().substring("http://".length()));
        ApiCache.clear();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void setCoins(String user, int coins) {
        synchronized (server.state()) {
            server.user(user).coins = coins;
        }
    }

    @Test
    public void purchaseDialogBuysWhatTheUserCanAffordConfirmedByTheServer() {
        loginAsNewUser("ann");
        setCoins("ann", 50);
        server.addShopItem(appId, "sword", "Sword", 15, 0);
        PurchaseDialog d = launch(PurchaseDialog.class,
                new Intent(game, PurchaseDialog.class).putExtra("alias", "sword").putExtra("init_count", 2));
        waitFor("item and coins", () -> "Sword".equals(text(d, R.id.wy_tv_item_name)) && "50".equals(text(d, R.id.wy_tv_my_coins)));
        d.findViewById(R.id.wy_ib_increase).performClick();
        assertEquals("Total: 45 coins", text(d, R.id.wy_tv_total_price));

        d.findViewById(R.id.wy_b_buy).performClick();
        waitFor("the purchase", d::isFinishing);
        assertEquals(5, server.user("ann").coins);
        assertEquals(5, WiGame.getCurrentUser().getCoins());
        assertEquals(3, ItemRepository.getItemByAlias("sword").getCount());
    }

    @Test
    public void tooLittleBalanceOffersRechargeWhoseMopayPaymentStaysUnpaid() throws Exception {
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
        String host = server.baseUrl().substring("http://".length());
        assertEquals("http://" + host + "/m/charges", shadowOf(web).getLastLoadedUrl());
        ChargeBuy page = (ChargeBuy) shadowOf(web).getJavascriptInterface("wigame");
        page.ajax("/charge", "get", "", "charge", "true");
        waitFor("the answer to the page", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:wigame_response('charge',200,{"));
        JSONObject body = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf(')')));
        assertEquals(10, body.getInt("coins"));
        JSONObject pack = body.getJSONArray("items").getJSONObject(0);

        page.ajax("/mopay", "", "wicoins=" + pack.getInt("coins") + "&button_id=" + pack.getString("button_id") + "&app_sec=", "");
        Mopay mopay = open(Mopay.class);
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
        waitFor("the items", () -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        assertEquals("Map pack", text(d, R.id.wy_tv_item_name));
        d.findViewById(R.id.wy_b_buy).performClick();

        DLCDownloader dlc = open(DLCDownloader.class);
        File file = new File(dlc.getFilesDir(), "maps-1");
        waitFor("the download", dlc::isFinishing);
        assertEquals("level data", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(10, server.user("cal").coins);
    }

    @Test
    public void myBagListsTheBoughtItemsAndUseConsumesOne() {
        loginAsNewUser("dee");
        assertTrue(launch(MyBagDialog.class, new Intent(game, MyBagDialog.class)).isFinishing());
        assertEquals("Your bag is empty.", ShadowToast.getTextOfLatestToast());

        setCoins("dee", 10);
        server.addShopItem(appId, "potion", "Potion", 5, 0);
        PurchaseDialog buy = launch(PurchaseDialog.class,
                new Intent(game, PurchaseDialog.class).putExtra("alias", "potion").putExtra("init_count", 2));
        waitFor("the item", () -> "Potion".equals(text(buy, R.id.wy_tv_item_name)));
        buy.findViewById(R.id.wy_b_buy).performClick();
        waitFor("the purchase", buy::isFinishing);

        MyBagDialog bag = launch(MyBagDialog.class, new Intent(game, MyBagDialog.class));
        assertEquals("Potion", text(bag, R.id.wy_tv_item_name));
        assertEquals("Owned: 2", text(bag, R.id.wy_tv_item_count));
        bag.findViewById(R.id.wy_b_goto_store).performClick();
        PurchaseDialog store = open(PurchaseDialog.class);
        store.findViewById(R.id.wy_b_back).performClick();
        bag = open(MyBagDialog.class);
        bag.findViewById(R.id.wy_b_use).performClick();
        assertEquals(1, ItemRepository.getItemByAlias("potion").getCount());
        assertEquals("potion", shadowOf(game.getApplication()).getBroadcastIntents().stream()
                .filter(i -> WiGame.ACTION_ITEM_USED.equals(i.getAction())).findFirst().get().getStringExtra("alias"));
    }

    @Test
    public void savedGameIsListedPageByPageDeletedAndLoaded() throws Exception {
        loginAsNewUser("fay");
        synchronized (server.state()) {
            for (int i = 1; i <= 25; i++) {
                server.state().saveGame(server.user("fay"), server.app(appId), "old" + i, "", new byte[] {(byte) i}, null);
            }
        }
        Activity save = launch(SaveGameDialog.class, new Intent(game, SaveGameDialog.class).putExtra("name", "castle")
                .putExtra("description", "Before the boss").putExtra("blob", "hp=3".getBytes("UTF-8")));
        waitFor("the save", save::isFinishing);
        final String[] loaded = new String[2];
        WiGame.addWiGameClient(new LoadClient(loaded));

        LoadGameDialog load = launch(LoadGameDialog.class, new Intent(game, LoadGameDialog.class));
        ListView list = load.getListView();
        waitFor("the first page", () -> list.getAdapter().getCount() == 25);
        load.findViewById(R.id.wy_b_more_games).performClick();
        waitFor("the second page", () -> list.getAdapter().getCount() == 26);

        list.performItemClick(null, 1, 1);
        load.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> list.getAdapter().getCount() == 25);
        synchronized (server.state()) {
            assertEquals(25, server.state().saveCards.size());
        }

        list.performItemClick(null, 0, 0);
        load.onContextItemSelected(new RoboMenuItem(Menu.FIRST));
        open(DownloadBlob.class);
        waitFor("the loaded game", () -> loaded[1] != null);
        assertEquals("castle", loaded[0]);
        assertEquals("hp=3", new String(Files.readAllBytes(new File(loaded[1]).toPath()), "UTF-8"));
    }

    /** The game's callback of a loaded game: its name and the path of its data. */
    private static final class LoadClient implements WiGameLoadSaveClient {
        private final String[] loaded;

        LoadClient(String[] loaded) {
            this.loaded = loaded;
        }

        public void wyLoadGameOK(String name, String path) {
            loaded[0] = name;
            loaded[1] = path;
        }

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
}
