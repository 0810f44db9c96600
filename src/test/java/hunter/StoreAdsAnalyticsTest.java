/*
 * Tests the game's store, ad and analytics code from both ends: the engine's calls through JProxy,
 * and the answers of Google Play billing, the Amazon Appstore, AppLovin MAX and Adjust, delivered
 * by calling the SDK listeners directly. Outcomes are read three ways: as the onMessage calls the
 * engine received after a frame (messages()), as log lines under a tag (logs, logged), and as
 * private SDK state reached by reflection (get, adjust, adjustQueue). Each test boots a fresh
 * activity and draws one frame first, so the purchase restore asked for at native init has already
 * run. Device.boot clears Engine.calls, so messages() always lists everything sent since the
 * latest boot.
 */
package hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.ActivityState;
import com.adjust.sdk.AdjustInstance;
import com.adjust.sdk.PackageHandler;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.quanevo.analytics.AppAnalytics.EventInterpreter;
import com.quanevo.analytics.DominiFirebaseMessagingService;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.JProxy;
import com.quanevo.bfg.placeholder.billing.BillingAmazon;
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxService;
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxVideoListener;
import com.quanevo.bfg.placeholder.videoAds.VideoAdsManager;

import device.Device;
import engine.Engine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// Store purchases, ads and analytics, from the engine's calls (JProxy) and the outside services' answers
@RunWith(RobolectricTestRunner.class)
public class StoreAdsAnalyticsTest
{
    private GameActivity game;
    /**
     * The SKU of the full-game unlock; the unlock state is also saved in preferences under this
     * key, as the first test reads back.
     */
    private String unlock;

    @Before
    public void boot() throws Exception
    {
        game = Device.boot(true);
        Device.frames(1);   // native init, then the purchases are asked to be restored
        unlock = game.getPackageName() + ".unlock";
    }

    // --- Google Play: no Play Store here, so every purchase is unpaid; a paid one is only our call into the listener

    @Test
    public void googlePlayPurchaseIsUnpaidHereAPaidUnlockIsSavedReloadedAndUndone() throws Exception
    {
        // With no Play Store, the restore asked for at boot can only log that billing is
        // unavailable.
        assertTrue(logged("BillingGoogleNew", "getPurchases: billing unavailable"));
        JProxy.requestPurchaseItemInfo(unlock + ";coins");
        JProxy.startPurchaseItem(unlock, "", "", "");
        // The info request produced no engine message; the failed purchase shows up as 6000 with
        // result 11 for the SKU, while 10 marks success.
        assertEquals(List.of("onMessage2(6000, 11, " + unlock + ")"), messages());
        assertEquals(0, JProxy.getGameUnlockState());

        // State 0 means purchased, so this call acts as a paid purchase: the engine first gets the
        // unlock message (1000, 2), then the success for the SKU.
        google().onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(unlock, 0)));
        assertEquals(List.of("onMessage2(6000, 11, " + unlock + ")", "onMessage1(1000, 2)", "onMessage2(6000, 10, " + unlock + ")"), messages());
        assertTrue(logged("BillingGoogleNew", "acknowledge " + unlock + ": -1"));   // asked of Google Play, which is not there

        // Rebooting clears Engine.calls, so the only message left is the unlock reloaded from
        // saved state.
        game = Device.boot(true);   // the next start reloads the unlock
        assertEquals(List.of("onMessage1(1000, 2)"), messages());

        game.deUnlockGame();
        assertEquals(0, JProxy.getGameUnlockState());
        // The default -1 tells a missing key apart from a stored 0, so this proves the unlock was
        // written back as 0 and not deleted.
        assertEquals(0, game.getPreferences(Context.MODE_PRIVATE).getInt(unlock, -1));
    }

    @Test
    public void googlePlayCancelledAndPendingPurchasesNeverUnlockOtherItemsAreReported() throws Exception
    {
        JProxy.startPurchaseItem(unlock, "", "", "");
        // Worked: a cancel with a null purchase list and a pending unlock (state 4) each give
        // failure 11, and a purchased consumable gives success 10 without unlocking the game.
        google().onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        google().onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(unlock, 4)));   // pending: not paid yet
        google().onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("coins", 0)));
        JProxy.consumePurchaseItem("coins");
        assertEquals(List.of("onMessage2(6000, 11, " + unlock + ")", "onMessage2(6000, 11, " + unlock + ")", "onMessage2(6000, 10, coins)"),
                messages());
        assertEquals(0, JProxy.getGameUnlockState());
        // The consume is asked of Google Play, which is absent, so the result logged is -1.
        assertTrue(logged("BillingGoogleNew", "consume coins: -1"));
    }

    // --- Amazon Appstore: BillingAmazon made as createMainGame makes it; the Appstore's answers built with the SDK's builders

    @Test
    public void amazonProductDataAndPurchaseReachTheEngineWithRevenueAndFulfilment() throws Exception
    {
        PurchasingListener appstore = amazon();
        // The user data carries marketplace "US", which shows up in the revenue log line below.
        appstore.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user()).build());
        JProxy.requestPurchaseItemInfo(unlock);
        // Worked: the price "$1.99" reaches the engine as price "$1.99", price_decimal "1.99" and
        // currency_symbol "$".
        Product product = new ProductBuilder().setSku(unlock).setProductType(ProductType.ENTITLED).setPrice("$1.99")
                .setTitle("Unlock").setDescription("Full game").setSmallIconUrl("").build();
        appstore.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setUnavailableSkus(Collections.emptySet())
                .setProductData(Collections.singletonMap(unlock, product)).build());
        JProxy.startPurchaseItem(unlock, "", "", "");
        appstore.onPurchaseResponse(purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt(unlock, "r1", false)));
        assertEquals(List.of("onMessage2(5000, " + unlock + ", {\"price\":\"$1.99\",\"price_decimal\":\"1.99\",\"currency_symbol\":\"$\"})",
                "onMessage1(1000, 2)", "onMessage2(6000, 10, " + unlock + ")"), messages());
        // Revenue goes to Adjust under the token rev013, with the decimal price and the
        // marketplace.
        assertTrue(logged("AdjustAnalyticsWrapper", "sendRevenue: " + unlock + " 1.99 US (rev013)"));
        assertTrue(logged("BillingAmazon", "acknowledge " + unlock + ": fulfilled r1"));

        game.deUnlockGame();
        // Taking the unlock back on the Appstore fulfils receipt r1 again, under the consume
        // label.
        assertTrue(logged("BillingAmazon", "consume " + unlock + ": fulfilled r1"));
    }

    @Test
    public void amazonFailuresAreUnpaidAndOnlyActiveReceiptsAreRestored() throws Exception
    {
        PurchasingListener appstore = amazon();
        for (PurchaseResponse.RequestStatus status : List.of(PurchaseResponse.RequestStatus.ALREADY_PURCHASED,
                PurchaseResponse.RequestStatus.INVALID_SKU, PurchaseResponse.RequestStatus.FAILED, PurchaseResponse.RequestStatus.NOT_SUPPORTED))
            appstore.onPurchaseResponse(purchaseResponse(status, null));   // the Appstore sends no receipt with these
        // Of the restored receipts, the unlock's has a cancel date and is skipped, while the coins
        // receipt r2 is reported as success.
        appstore.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user()).setHasMore(false)
                .setReceipts(List.of(receipt(unlock, "r1", true), receipt("coins", "r2", false))).build());
        // already purchased -> 7 (success); invalid sku 4, failed 6, not supported 6 -> failure; the cancelled unlock is not restored
        assertEquals(List.of("onMessage2(6000, 10, )", "onMessage2(6000, 11, )", "onMessage2(6000, 11, )", "onMessage2(6000, 11, )",
                "onMessage2(6000, 10, coins)"), messages());
        // Stays 0: ALREADY_PURCHASED came without a receipt, and the only unlock receipt is
        // cancelled.
        assertEquals(0, JProxy.getGameUnlockState());
    }

    // --- Ads

    @Test
    public void rewardedVideoPushes8000InterstitialsAndBannerShow() throws Exception
    {
        // A placement name is passed; the reward reaches the engine as onMessage(8000).
        JProxy.showVideoAds("level_end");
        JProxy.showInterstitialAds();
        // Runs the first interstitial's hide, after which the next one is loaded.
        ShadowLooper.idleMainLooper();
        JProxy.showInterstitialAds("pause");   // the next ad was loaded after the first was hidden
        // "false" hides the banner as INVISIBLE, not GONE, so it stays in the view tree.
        JProxy.showBannerAds("false");
        assertEquals(List.of("onMessage(8000)"), messages());
        // Two "showing" lines show that both interstitials were shown, not just the first.
        assertEquals(2, logs("MaxInterstitialAd", "showing").size());
        ViewGroup content = game.findViewById(android.R.id.content);
        // The banner is taken as the last child added to the activity's content view.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof MaxAdView);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        JProxy.showBannerAds("true");
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void noRewardWithoutAReadyVideoAndAFailedLoadRetriesLater() throws Exception
    {
        JProxy.showVideoAds("a");
        JProxy.showVideoAds("b");   // the first took the loaded ad: this one fails to show
        // Only the first show yields a reward; the failed second one sends no 8000.
        assertEquals(List.of("onMessage(8000)"), messages());

        // The rewarded listener is reached through two private fields: the manager's service, then
        // that service's video listener.
        AppLovinMaxVideoListener video = (AppLovinMaxVideoListener) get(AppLovinMaxService.class, "m_VideoListener",
                get(VideoAdsManager.class, "m_VideoAdsService", game.getVideoAdsManager()));
        // The load count is taken first, so only loads caused by the retry are counted.
        int loads = logs("MaxRewardedAd", "loaded").size();
        video.onAdLoadFailed("0000000000000000", new MaxError(204, "No fill"));
        // Worked: 1900 ms is not yet the 2 s delay, so nothing reloads; 200 ms more brings the
        // total to 2100 ms and one new load.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(loads, logs("MaxRewardedAd", "loaded").size());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);   // first retry after 2 s
        assertEquals(loads + 1, logs("MaxRewardedAd", "loaded").size());
    }

    // --- Analytics: Adjust

    @Test
    public void eventsReachAdjustUnderTheirTokensWithDeepLinkAndPushToken() throws Exception
    {
        // Both events are sent during boot; each Adjust token appears in parentheses.
        assertTrue(logged("AdjustAnalyticsWrapper", "sendEvent: FirstRun (frr002) {version_name=1.0, version=1}"));
        assertTrue(logged("AdjustAnalyticsWrapper", "sendEvent: AB_TEST_VALUE (abv007) {AB_TEST_GROUP=A}"));
        EventInterpreter.sendAnalyticsJson(game, "Invite_friends_new", "{\"app\":\"mail\"}");
        // An event with no token mapping is not queued, only logged.
        EventInterpreter.sendAnalyticsJson(game, "Unmapped", "{}");
        // Waits, because the package reaches the Adjust queue on a background thread; each entry
        // reads as "token callback_params".
        assertTrue(Device.await(() -> adjustQueue().contains("ifn008 {\"app\":\"mail\"}"), 5000));
        assertTrue(logged("AdjustAnalyticsWrapper", "sendEvent: no Adjust token for Unmapped"));

        // A second activity is launched by a VIEW intent, and its link is passed to Adjust as a
        // deep link.
        Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("hunter://open?campaign=c1"))).setup();
        assertTrue(logged("AdjustAnalyticsWrapper", "requestDeepLink: hunter://open?campaign=c1"));

        Robolectric.buildService(DominiFirebaseMessagingService.class).create().get().onNewToken("push-1");
        // The new push token travels asynchronously into Adjust's activity state, so it is polled
        // for.
        assertTrue(Device.await(() -> "push-1".equals(((ActivityState) adjust("activityState")).pushToken), 5000));
    }

    // --- helpers

    // the messages that reach the engine on the next frame
    private static List<String> messages()
    {
        // The looper is idled first so posted work runs, then a frame is drawn because the engine
        // receives messages on a frame.
        ShadowLooper.idleMainLooper();
        Device.frames(1);
        return Engine.calls.stream().filter(c -> c.startsWith("onMessage")).collect(Collectors.toList());
    }

    private PurchasesUpdatedListener google()
    {
        // The Play billing class answers as the listener Google Play calls back.
        return (PurchasesUpdatedListener) game.getBillingService();
    }

    private static BillingResult result(int code)
    {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    // as Google Play sends it: purchaseState 0 purchased, 4 pending
    private static Purchase purchase(String sku, int state) throws Exception
    {
        // The purchase JSON carries the SKU, a token derived from it, the state, and acknowledged
        // false; the signature is a fixed string.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":" + state
                + ",\"acknowledged\":false}", "signature");
    }

    // BillingAmazon made and registered as GameActivity.createMainGame would in an Amazon build; the listener the SDK answers
    private PurchasingListener amazon() throws Exception
    {
        BillingAmazon amazon = new BillingAmazon();
        Field billing = GameActivity.class.getDeclaredField("m_BillingService");
        billing.setAccessible(true);
        // The field is set before onCreate, so engine calls through JProxy reach this instance and
        // not the Play billing service.
        billing.set(game, amazon);
        amazon.onCreate();
        // Returns the listener the SDK holds once onCreate has registered it.
        return com.amazon.device.iap.internal.d.e().a();
    }

    private static UserData user()
    {
        return new UserDataBuilder().setUserId("u1").setMarketplace("US").build();
    }

    private static Receipt receipt(String sku, String id, boolean cancelled)
    {
        // A receipt counts as cancelled only when it has a cancel date; the restore skips such
        // receipts.
        return new ReceiptBuilder().setReceiptId(id).setSku(sku).setProductType(ProductType.ENTITLED).setPurchaseDate(new Date())
                .setCancelDate(cancelled ? new Date() : null).build();
    }

    private static PurchaseResponse purchaseResponse(PurchaseResponse.RequestStatus status, Receipt receipt)
    {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(user())
                .setReceipt(receipt).build();
    }

    private static List<String> logs(String tag, String start)
    {
        // Keeps messages that start with the prefix; logged() then requires one of them to equal
        // it exactly.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith(start)).collect(Collectors.toList());
    }

    private static boolean logged(String tag, String msg)
    {
        return logs(tag, msg).contains(msg);
    }

    private static Object get(Class<?> owner, String name, Object of) throws Exception
    {
        // getDeclaredField looks only at the owner class itself, so the owner must be the class
        // that declares the field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    // a part of the Adjust SDK's state: its handler's field
    private static Object adjust(String field)
    {
        try
        {
            // Goes from Adjust's default instance to its activity handler and then to the named
            // field; checked exceptions are wrapped so that the lambdas passed to Device.await can
            // use it.
            return get(ActivityHandler.class, field, get(AdjustInstance.class, "activityHandler", Adjust.getDefaultInstance()));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    // the packages that Adjust queued for its server as "event_token callback_params" (none leaves this machine)
    @SuppressWarnings("unchecked")
    private static List<String> adjustQueue()
    {
        try
        {
            // The queue is copied first, so the stream walks a snapshot and not the live list.
            return new ArrayList<>((List<ActivityPackage>) get(PackageHandler.class, "packageQueue", adjust("packageHandler"))).stream()
                    .map(p -> p.getParameters().get("event_token") + " " + p.getParameters().get("callback_params")).collect(Collectors.toList());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
