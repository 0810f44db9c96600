/*
 * Google Play Billing for one-time (INAPP) products. onCreate builds the BillingClient with this
 * object as the purchase listener and starts connecting; detail and purchase-list requests made
 * while it connects wait in m_PendingRequests and run once setup succeeds. Product details are
 * cached by sku and their prices are pushed to the game as JSON messages. Bought purchases are
 * cached by sku so consume and acknowledge can find their tokens. Each outcome reaches the game
 * through Billing.nativeBillingPurchase as a Play response code.
 */
package com.quanevo.bfg.placeholder.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameNativeMsgProcessor;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

public class BillingGoogleNew extends Billing implements PurchasesUpdatedListener {
    private static final String TAG = "BillingGoogleNew";

    /**
     * Created in onCreate; the other methods dereference it, so onCreate has to run first.
     */
    private BillingClient m_BillingClient;
    private final HashMap<String, ProductDetails> m_ProductDetails = new HashMap<String, ProductDetails>();
    private final HashMap<String, Purchase> m_Purchases = new HashMap<String, Purchase>();
    /**
     * Filled by whenReady while the client is CONNECTING and emptied in onBillingSetupFinished.
     */
    private final ArrayList<Runnable> m_PendingRequests = new ArrayList<Runnable>();
    /**
     * Last sku passed to purchase. onPurchasesUpdated reports failures against it because a failed
     * update carries no purchase; when two purchases overlap, a failure is reported under the
     * later sku.
     */
    private String m_PurchasingSku = "";

    @Override
    public void onCreate() {
        m_BillingClient = BillingClient.newBuilder(GameActivity.getGameActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                // The queue is copied and cleared before the result is checked, so a failed setup
                // drops the waiting requests instead of keeping them.
                ArrayList<Runnable> requests = new ArrayList<Runnable>(m_PendingRequests);
                m_PendingRequests.clear();
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                for (Runnable request : requests)
                    request.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    @Override
    public void onDestroy() {
        m_BillingClient.endConnection();
    }

    // Runs the request now when connected, after the connection when it is being set up
    private void whenReady(String what, Runnable request) {
        // Example: a call made before setup finishes is queued and runs from
        // onBillingSetupFinished; a call in any other unready state is logged and dropped.
        if (m_BillingClient.isReady())
            request.run();
        else if (m_BillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING)
            m_PendingRequests.add(request);
        else
            Log.w(TAG, what + ": billing unavailable");
    }

    @Override
    public void requestDetails(final String[] skus) {
        whenReady("requestDetails", new Runnable() {
            @Override
            public void run() {
                queryDetails(skus, null);
            }
        });
    }

    /**
     * All skus are queried as INAPP products. onDone runs after the whole response is handled,
     * whether or not any details came back.
     */
    private void queryDetails(String[] skus, final Runnable onDone) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for (String sku : skus)
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        m_BillingClient.queryProductDetailsAsync(params, (billingResult, detailsList) -> {
            Log.d(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode() + ", " + detailsList.size() + " products");
            for (ProductDetails details : detailsList) {
                // Every returned product is cached, even one without a one-time offer, but only
                // products with that offer get a price message.
                m_ProductDetails.put(details.getProductId(), details);
                ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                if (offer == null)
                    continue;
                try {
                    JSONObject pjson = new JSONObject();
                    pjson.put("price", offer.getFormattedPrice());
                    // Converts micros to a plain decimal string, e.g. 1990000 gives "1.99" and
                    // 10000000 gives "10" rather than "1E+1".
                    pjson.put("price_decimal", BigDecimal.valueOf(offer.getPriceAmountMicros(), 6).stripTrailingZeros().toPlainString());
                    // The symbol follows the device's default locale. An unknown currency code
                    // throws, and the catch below skips that product's message while keeping its
                    // cached details.
                    pjson.put("currency_symbol", Currency.getInstance(offer.getPriceCurrencyCode()).getSymbol());
                    GameActivity.getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBFG_IAPItemDetailsRequestResult, details.getProductId(), pjson.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (onDone != null)
                onDone.run();
        });
    }

    @Override
    public void purchase(final String sku, String payload) {
        // Recorded before the readiness check, so every later failure report names this sku.
        m_PurchasingSku = sku;
        // Unlike whenReady, a purchase is not queued while connecting: the game gets
        // BILLING_UNAVAILABLE at once.
        if (!m_BillingClient.isReady()) {
            Log.w(TAG, "purchase " + sku + ": billing unavailable");
            Billing.nativeBillingPurchase(-1, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, sku, "");
            return;
        }
        if (m_ProductDetails.containsKey(sku))
            launchPurchase(sku);
        else
            queryDetails(new String[]{sku}, new Runnable() {
                @Override
                public void run() {
                    launchPurchase(sku);
                }
            });
    }

    private void launchPurchase(final String sku) {
        final ProductDetails details = m_ProductDetails.get(sku);
        if (details == null) {
            Log.w(TAG, "purchase " + sku + ": unknown product");
            Billing.nativeBillingPurchase(-1, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku, "");
            return;
        }
        GameActivity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                        .build();
                BillingResult result = m_BillingClient.launchBillingFlow(GameActivity.getGameActivity(), params);
                Log.d(TAG, "launchBillingFlow " + sku + ": " + result.getResponseCode() + " " + result.getDebugMessage());
                // Only a failed launch is reported here; a successful launch reports its outcome
                // later through onPurchasesUpdated.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    Billing.nativeBillingPurchase(-1, result.getResponseCode(), sku, "");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated: " + code + " " + billingResult.getDebugMessage());
        // Example: a cancelled dialog arrives as USER_CANCELED and is passed on as that code,
        // while OK with a null list has no purchase to report, so it is sent as ERROR.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases)
                handlePurchase(purchase, true);
        } else {
            Billing.nativeBillingPurchase(-1, code == BillingClient.BillingResponseCode.OK ? BillingClient.BillingResponseCode.ERROR : code, m_PurchasingSku, "");
        }
    }

    // A bought item: new purchases are reported as 0 with their revenue, restored ones as 7 (owned)
    private void handlePurchase(Purchase purchase, boolean isNew) {
        // Unfinished purchases are neither cached nor reported, so consume and acknowledge find
        // nothing for them.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "purchase " + purchase.getProducts() + " state " + purchase.getPurchaseState());
            return;
        }
        for (String sku : purchase.getProducts()) {
            // One purchase can hold several products; each sku is cached and reported on its own.
            m_Purchases.put(sku, purchase);
            if (isNew) {
                ProductDetails details = m_ProductDetails.get(sku);
                // Revenue needs cached details with a one-time offer; e.g. 1990000 micros is sent
                // as 1.99 with the offer's currency code and the purchase token. Restored
                // purchases send no revenue.
                if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
                    ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                    AnalyticsWrapper.sendRevenue(sku, offer.getPriceAmountMicros() / 1000000.0, offer.getPriceCurrencyCode(), purchase.getPurchaseToken());
                }
            }
            Billing.nativeBillingPurchase(-1, isNew ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, sku, "");
        }
    }

    @Override
    public void consume(final String sku) {
        // Only purchases seen by handlePurchase can be consumed, and unlike the query methods this
        // call is not deferred through whenReady.
        final Purchase purchase = m_Purchases.get(sku);
        if (purchase == null) {
            Log.w(TAG, "consume " + sku + ": not owned");
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        m_BillingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            Log.d(TAG, "consume " + sku + ": " + billingResult.getResponseCode());
            // On failure the purchase stays cached, so consume can be called again for that sku.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                m_Purchases.remove(sku);
        });
    }

    @Override
    public void acknowledge(final String sku) {
        Purchase purchase = m_Purchases.get(sku);
        // isAcknowledged reflects the Purchase as it was received and cached.
        if (purchase == null || purchase.isAcknowledged()) {
            Log.d(TAG, "acknowledge " + sku + ": nothing to acknowledge");
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        m_BillingClient.acknowledgePurchase(params, billingResult ->
                Log.d(TAG, "acknowledge " + sku + ": " + billingResult.getResponseCode()));
    }

    @Override
    public void getPurchases() {
        whenReady("getPurchases", new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                m_BillingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                    Log.d(TAG, "getPurchases: " + billingResult.getResponseCode() + ", " + purchases.size() + " owned");
                    // Owned purchases go through with isNew false, so each is reported as
                    // ITEM_ALREADY_OWNED and sends no revenue.
                    for (Purchase purchase : purchases)
                        handlePurchase(purchase, false);
                });
            }
        });
    }
}
