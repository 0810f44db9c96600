/*
 * Robolectric tests that drive the game's side screens: the rate dialog, the more-games web page
 * and its site cache, the support page and the Play Asset Delivery download screen. Each test
 * boots a GameActivity, triggers a screen, then uses open() to take the next started intent and
 * build that screen. Assertions then check its views, the logs, the shared preferences and the
 * intents it starts. Static state is shared across tests: Servers.up, MoreGamesSite.updatedAt and
 * delay, and the shared preferences; bootWithServers resets them. The two Play Asset Delivery
 * tests swap AssetPackManagerFactory for ShadowPlay, which records every Play call in play and
 * keeps the registered listener so a test can feed pack states by hand.
 */
package hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Tasks;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.JProxy;
import com.quanevo.bfg.placeholder.PlayAssetDelivery.PlayAssetDeliveryService;
import com.quanevo.bfg.placeholder.PlayAssetDelivery.PlayAssetDeliveryUI;
import com.quanevo.bfg.placeholder.UI.MoreGames;
import com.quanevo.bfg.placeholder.UI.RateAppDialog;
import com.quanevo.bfg.placeholder.support.Zendesk.ZendeskManager;
import com.quanevo.bfg.placeholder.support.Zendesk.ui.ZendeskActivity;
import com.quanevo.bfg.placeholder.utils.WebDownloadTask;
import com.quanevo.cc5.R;

import device.Device;
import device.MoreGamesSite;
import device.Servers;
import engine.Engine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    // --- Rate dialog

    @Test
    public void rateDialogYesNoAndNeverSendTheirEventsOpenTheStoreAndNeverIsRemembered() throws Exception
    {
        GameActivity game = Device.boot(true);
        // Buttons and expected events pair by index: OK sends the first-time "yes" event, cancel
        // sends "no" and don't-ask sends "never".
        int[] buttons = {R.id.rate_dialog_btn_ok, R.id.rate_dialog_btn_cancel, R.id.rate_dialog_btn_dont_ask};
        String[] events = {"Rating.WindowFirstTime (rwf005) {choice=yes}", "Rating.WindowLater (rwl004) {choice=no}", "Rating.WindowLater (rwl004) {choice=never}"};
        for (int i = 0; i < 3; i++)
        {
            // This holds before each of the three rounds, so neither "yes" (round 0) nor "no"
            // (round 1) marks the app rated; only "never" in round 2 does, as checked after the
            // loop.
            assertFalse(JProxy.isAppRated());
            JProxy.rateDialog();
            RateAppDialog dialog = open(game, RateAppDialog.class);
            assertEquals(game.getString(R.string.rate_my_app_dialog_title_label), text(dialog, R.id.rate_dialogText));
            dialog.findViewById(buttons[i]).performClick();
            assertTrue(dialog.isFinishing());
            assertEquals("sendEvent: " + events[i], lastLog("AdjustAnalyticsWrapper"));
            Intent store = shadowOf(game).getNextStartedActivity();
            // Only round 0 ("yes") may start the store page with the market URL; for rounds 1 and
            // 2 no activity is started, so null is expected.
            assertEquals(i < 1 ? "market://details?id=com.quanevo.cc5" : null, store == null ? null : store.getDataString());
        }
        assertTrue(JProxy.isAppRated());
        JProxy.rateDialog();
        // Once the app counts as rated, rateDialog starts no screen at all.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    // --- More games

    @Test
    public void moreGamesOnALaterLaunchShowsTheServersPageAndLeadsBackToTheGameOrToTheStore() throws Exception
    {
        GameActivity game = bootWithServers();
        // A start count of 2 marks a later launch; the first-launch case is covered by the next
        // test.
        GameActivity.m_SharedPreferences.edit().putInt("startcount", 2).commit();
        // One game frame lets the game start MoreGames, whose intent open() then picks up.
        Device.frames(1);
        MoreGamesSite.delay = 3000;   // a slow server: the screen opens at once and shows the page when it comes
        long opening = System.currentTimeMillis();
        MoreGames more = open(game, MoreGames.class);
        // With a 3000 ms server delay, the screen must still be created in under 2000 ms, so
        // creating it does not wait for the page.
        assertTrue(System.currentTimeMillis() - opening < 2000);
        assertEquals(MoreGamesSite.page(), shown(more));

        JSONObject json = moreGamesQuery();
        // launch_count echoes the stored start count of 2, and updated_at is still empty because
        // no page date has been saved yet, hence the trailing space.
        assertEquals("com.quanevo.mor2 android 2 ", json.get("app_id") + " " + json.get("platform") + " " + json.get("launch_count") + " " + json.get("updated_at"));
        assertTrue(shown(more).contains("content=\"" + MoreGamesSite.updatedAt + "\""));
        // The date from the page's updated_at meta tag is saved, so the next query can send it.
        assertEquals(MoreGamesSite.updatedAt, GameActivity.m_SharedPreferences.getString("MoreGamesUpdated_at", ""));

        WebView web = more.findViewById(R.id.web_more);
        String store = "https://play.google.com/store/apps/details?id=com.quanevo.dominiclub";
        // A store link inside the page is intercepted (true) and handed on as an activity whose
        // data is that URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, store));
        assertEquals(store, shadowOf(more).getNextStartedActivity().getDataString());

        more.findViewById(R.id.to_game).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        assertTrue(more.isFinishing());
    }

    @Test
    public void moreGamesClosesOnTheFirstLaunchAndTakesTheCacheUnlessThePageIsNewerOrTheServerIsDown() throws Exception
    {
        GameActivity game = bootWithServers();
        Device.frames(1);
        // Without a start count of 2 this is the first launch, and the screen finishes by itself.
        assertTrue(Device.await(open(game, MoreGames.class)::isFinishing, 10000));
        File cache = new File(game.getCacheDir(), "www/moregames.html");
        String cached = "<meta name=\"updated_at\" content=\"" + MoreGamesSite.updatedAt + "\">cached";
        // The cached page carries the same updated_at as the server, so the server's copy is no
        // newer.
        write(cache, cached);

        GameActivity.m_SharedPreferences.edit().putInt("startcount", 2).commit();
        // Equal dates: the cached text is shown verbatim, not the server page.
        assertEquals(cached, shown(Robolectric.buildActivity(MoreGames.class).setup().get()));
        assertEquals(MoreGamesSite.updatedAt, moreGamesQuery().get("updated_at"));

        // A later server date makes the server page win over the cache.
        MoreGamesSite.updatedAt = "2026-01-02 10:00:00";
        assertTrue(shown(Robolectric.buildActivity(MoreGames.class).setup().get()).contains("2026-01-02 10:00:00"));

        write(cache, cached);
        Servers.up = false;
        // With the server down, the cache is shown even though the server page was last seen as
        // newer.
        assertEquals(cached, shown(Robolectric.buildActivity(MoreGames.class).setup().get()));
        cache.delete();
        // With no cache and no server there is nothing to show, and the screen closes.
        assertTrue(Device.await(Robolectric.buildActivity(MoreGames.class).setup().get()::isFinishing, 10000));
        Servers.up = true;
    }

    // --- Site cache

    @Test
    public void siteCacheSavesThePageAndWhatItLinksIntoTheWwwFolderAndMarksTheCacheReady() throws Exception
    {
        GameActivity game = bootWithServers();
        File www = new File(game.getCacheDir(), "www");
        WebDownloadTask outside = new WebDownloadTask(www.getPath());
        // The path climbs out of the vendor folder with "..": nothing may be written beside www,
        // and the ready flag stays unset.
        outside.execute("https://games-vendor.example/../outside/index.html");
        assertTrue(Device.await(() -> outside.getStatus() == WebDownloadTask.Status.FINISHED, 10000));
        assertFalse(new File(game.getCacheDir(), "outside").exists());
        assertFalse(GameActivity.m_SharedPreferences.getBoolean("IsMoreGamesCacheReady", false));

        // Fetching the index also saves the stylesheet, script and images it links, all under
        // www/promo-android-free, checked below.
        new WebDownloadTask(www.getPath()).execute("https://games-vendor.example/promo-android-free/index.html");
        assertTrue(Device.await(() -> GameActivity.m_SharedPreferences.getBoolean("IsMoreGamesCacheReady", false), 10000));
        for (String file : new String[]{"index.html", "css/style.css", "js/games.js", "img/hunter.svg", "img/bg.svg"})
            assertTrue(file, new File(www, "promo-android-free/" + file).length() > 0);

        // a fresh page is taken from the cache untouched; a stale one that the server fails to send is kept, the cache not ready
        File page = new File(www, "promo-android-free/index.html");
        // 86400000 ms is 24 hours, so the page is a day old.
        assertTrue(page.setLastModified(System.currentTimeMillis() - 86400000L));
        long fresh = page.lastModified();
        download(www, "https://games-vendor.example/promo-android-free/index.html");
        // An unchanged modification time shows that a one-day-old page is not fetched again.
        assertEquals(fresh, page.lastModified());
        // Now fresh minus two days, that is three days old in all, so the page counts as stale.
        page.setLastModified(fresh - 2 * 86400000L);
        game.setIsMoreGamesCacheReady(false);
        Servers.up = false;
        download(www, "https://games-vendor.example/promo-android-free/index.html");
        Servers.up = true;
        // The failed refresh leaves the old file in place rather than empty or deleted.
        assertTrue(page.length() > 0);
        assertFalse(GameActivity.m_SharedPreferences.getBoolean("IsMoreGamesCacheReady", false));
    }

    // --- Customer support

    @Test
    public void supportScreenOpensWithItsPageAndTheFieldsHandedOver() throws Exception
    {
        GameActivity game = Device.boot(true);
        game.showZendesk();
        ShadowLooper.idleMainLooper();
        // showZendesk opens the support screen at the plain new-request page.
        assertEquals("https://support.example/hc/requests/new", loadedUrl(open(game, ZendeskActivity.class)));

        ZendeskManager.getInstance().show("{\"subject\":\"Hunter\"}", "android");
        // The JSON fields become tf_-prefixed query parameters, and the second argument becomes
        // the tags parameter.
        assertEquals("https://support.example/hc/requests/new?tf_subject=Hunter&tags=android", loadedUrl(open(game, ZendeskActivity.class)));
    }

    // --- Play Asset Delivery. PlayAssetDeliveryService takes its AssetPackManager only from
    // AssetPackManagerFactory.getInstance; the real one here answers PLAY_STORE_NOT_FOUND (-11), so Play answers at
    // that factory, for these two tests only (their own sandbox: they must not start the Servers).

    static final String PACK = "fast_follow_asset_pack";
    /**
     * Method names in call order; fetch also records its pack list as a TreeSet, so the order in
     * which the packs were asked for does not affect the string.
     */
    static final List<String> play = new ArrayList<>();
    static AssetPackStateUpdateListener listener;
    /**
     * Decides whether getPackLocation reports a pack as already present (a location) or absent
     * (null).
     */
    static boolean packsOnDevice;

    @Implements(AssetPackManagerFactory.class)
    public static class ShadowPlay
    {
        @Implementation
        public static AssetPackManager getInstance(Context context)
        {
            // One dynamic proxy answers every AssetPackManager method through a single handler.
            return (AssetPackManager) Proxy.newProxyInstance(AssetPackManager.class.getClassLoader(), new Class<?>[]{AssetPackManager.class}, (proxy, method, args) -> {
                play.add(method.getName() + (method.getName().equals("fetch") ? " " + new TreeSet<>((List<?>) args[0]) : ""));
                switch (method.getName())
                {
                    // Keeps the service's listener so tests can push state updates straight into
                    // it.
                    case "registerListener": listener = (AssetPackStateUpdateListener) args[0]; return null;
                    case "getPackLocation": return packsOnDevice ? new AssetPackLocation() {
                        public int packStorageMethod() { return 0; }
                        public String path() { return "/data/" + args[0]; }
                        public String assetsPath() { return "/data/" + args[0] + "/assets"; }
                    } : null;
                    // The cellular-data confirmation always answers RESULT_CANCELED.
                    case "showCellularDataConfirmation": return Tasks.a(Activity.RESULT_CANCELED);
                    default: // getPackStates, fetch
                        // Every pack asked for is answered as PENDING with nothing downloaded yet.
                        Map<String, AssetPackState> states = new HashMap<>();
                        for (Object name : (List<?>) args[0])
                            states.put((String) name, state((String) name, AssetPackStatus.PENDING, 0));
                        return Tasks.a(AssetPackStates.a(100 * states.size(), states));
                }
            });
        }
    }

    static AssetPackState state(String name, int status, long downloaded)
    {
        return AssetPackState.b(name, status, 0, downloaded, 100, 0, 0);
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.play.core.assetpacks.AssetPackManagerFactory", shadows = ShadowPlay.class)
    public void playAssetDeliveryShowsTheDownloadAndStartsTheGameWhenAllPacksAreIn() throws Exception
    {
        GameActivity game = bootWithoutObb();
        packsOnDevice = false;
        play.clear();
        // With no pack on the device, the service starts PlayAssetDeliveryUI; idling the looper
        // lets it reach fetch.
        new PlayAssetDeliveryService(game).updateAssetState();
        PlayAssetDeliveryUI ui = open(game, PlayAssetDeliveryUI.class);
        ShadowLooper.idleMainLooper();
        // The last Play call must be one fetch of the four packs numbered 0 to 3.
        assertEquals("fetch [" + PACK + "0, " + PACK + "1, " + PACK + "2, " + PACK + "3]", play.get(play.size() - 1));

        listener.onStateUpdate(state(PACK + 0, AssetPackStatus.DOWNLOADING, 100));
        listener.onStateUpdate(state(PACK + 1, AssetPackStatus.DOWNLOADING, 100));
        assertEquals("50%", text(ui, R.id.etPercent));
        // Two of four packs at 100 give 50%; drawable levels run from 0 to 10000, so half is 5000.
        assertEquals(5000, ((ImageView) ui.findViewById(R.id.line)).getDrawable().getLevel());
        Device.frames(1);
        // While packs are still downloading, a game frame must not initialise the engine.
        assertTrue(Engine.callsOf("init").isEmpty());

        for (int i = 0; i < 4; i++)
            listener.onStateUpdate(state(PACK + i, AssetPackStatus.COMPLETED, 100));
        assertTrue(Device.await(ui::isFinishing, 10000));
        Device.frames(1);
        // Once every pack is COMPLETED the screen finishes, and the next frame initialises the
        // engine exactly once.
        assertEquals(1, Engine.callsOf("init").size());

        // a download that ends before its screen is created: the screen closes at once
        new PlayAssetDeliveryService(game).updateAssetState();
        for (int i = 0; i < 4; i++)
            listener.onStateUpdate(state(PACK + i, AssetPackStatus.COMPLETED, 100));
        assertTrue(Device.await(open(game, PlayAssetDeliveryUI.class)::isFinishing, 10000));
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.play.core.assetpacks.AssetPackManagerFactory", shadows = ShadowPlay.class)
    public void playAssetDeliverySkipsTheUiWhenPacksAreThereShowsErrorsAsksForWifiOnceAndCyclesTips() throws Exception
    {
        GameActivity game = bootWithoutObb();
        packsOnDevice = true;
        new PlayAssetDeliveryService(game).updateAssetState();
        // Packs already present: no download screen is started at all.
        assertNull(shadowOf(game).getNextStartedActivity());
        Device.frames(1);
        assertEquals(1, Engine.callsOf("init").size());

        packsOnDevice = false;
        play.clear();
        new PlayAssetDeliveryService(game).updateAssetState();
        // An update that arrives before the screen exists must not be lost or crash the screen.
        listener.onStateUpdate(state(PACK + 0, AssetPackStatus.DOWNLOADING, 50));   // before the screen was ever created
        PlayAssetDeliveryUI ui = open(game, PlayAssetDeliveryUI.class);
        String[] tips = game.getResources().getStringArray(R.array.downloading_assets_tips_FREEMIUM);
        assertEquals(tips[0], text(ui, R.id.fading_text_view));
        // After 15 seconds of main-looper time the fading text has moved on to the second tip.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(tips[1], text(ui, R.id.fading_text_view));

        // Error statuses and alert messages pair by index; each status must raise its own dialog.
        int[] errors = {AssetPackStatus.FAILED, AssetPackStatus.CANCELED, AssetPackStatus.NOT_INSTALLED, AssetPackStatus.UNKNOWN};
        String[] messages = {"Download failed", "Download canceled", "The asset pack is not installed", "Unknown error"};
        for (int i = 0; i < errors.length; i++)
        {
            listener.onStateUpdate(state(PACK + 0, errors[i], 0));
            assertEquals(messages[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }

        listener.onStateUpdate(state(PACK + 0, AssetPackStatus.WAITING_FOR_WIFI, 0));
        listener.onStateUpdate(state(PACK + 0, AssetPackStatus.WAITING_FOR_WIFI, 0));
        ShadowLooper.idleMainLooper();
        // Two WAITING_FOR_WIFI updates still ask Play for the cellular confirmation only once.
        assertEquals(1, play.stream().filter(call -> call.equals("showCellularDataConfirmation")).count());
        assertEquals("Please Connect to Wifi to begin app files to download", ShadowToast.getTextOfLatestToast());
    }

    // --- helpers

    private static GameActivity bootWithServers() throws Exception
    {
        // Resets the shared server statics that earlier tests may have changed, so each test sees
        // a server that is up, quick and dated 2026-01-01.
        Servers.start();
        Servers.up = true;
        MoreGamesSite.updatedAt = "2026-01-01 10:00:00";
        MoreGamesSite.delay = 0;
        GameActivity.m_bIsMoregamesShowed = false;
        return Device.boot(true);
    }

    /** No OBB: this build's expansion-file flow (ObbProvider GOOGLE) then waits on a storage permission that nobody grants here. */
    private static GameActivity bootWithoutObb() throws Exception
    {
        GameActivity game = Device.boot(false);
        while (shadowOf(game).getNextStartedActivity() != null);
        return game;
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen)
    {
        // Consumes the next started intent and fails if it targets another screen; the screen is
        // then built with that same intent, extras included.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static JSONObject moreGamesQuery() throws Exception
    {
        Servers.Hit last = null;
        // Iterates a snapshot of the hits, so hits recorded meanwhile cannot disturb the loop; the
        // last /moregames/ hit wins.
        for (Servers.Hit hit : new ArrayList<>(Servers.hits))
            if (hit.path.equals("/moregames/"))
                last = hit;
        return new JSONObject(last.params.get("json"));
    }

    private static void download(File www, String url) throws Exception
    {
        WebDownloadTask task = new WebDownloadTask(www.getPath());
        task.execute(url);
        // Blocks until the task reports FINISHED, so callers can inspect the files straight away.
        assertTrue(Device.await(() -> task.getStatus() == WebDownloadTask.Status.FINISHED, 10000));
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String shown(MoreGames more) throws Exception
    {
        // The page may load late or the screen may close instead; either one ends the wait.
        Device.await(() -> more.isFinishing() || more.findViewById(R.id.web_more) != null, 10000);
        // Null means the screen closed; otherwise this returns the HTML last passed to
        // loadDataWithBaseURL.
        return more.isFinishing() ? null : shadowOf((WebView) more.findViewById(R.id.web_more)).getLastLoadDataWithBaseURL().data;
    }

    private static String loadedUrl(Activity screen)
    {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The support screen's WebView is expected as the first child of its content view.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    private static String lastLog(String tag)
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns the newest message for the tag; an empty log throws here.
        return logs.get(logs.size() - 1).msg;
    }

    private static void write(File file, String text) throws Exception
    {
        try (FileWriter out = new FileWriter(file)) { out.write(text); }
    }

}
