/*
 * Amazon in-app billing through PurchasingService. onCreate registers a listener that records each
 * receipt's id by sku before passing the receipt on to MyPurchasingListener, and onResume
 * refreshes the user data and purchase updates. consume and acknowledge both notify fulfillment of
 * the recorded receipt, so either works only after that sku's receipt has arrived.
 */
package com.quanevo.bfg.placeholder.billing;

import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.quanevo.bfg.placeholder.GameActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class BillingAmazon extends Billing {
    private static final String TAG = "BillingAmazon";

    // receipt ids of the handled receipts by sku, for consume and acknowledge
    private final HashMap<String, String> m_ReceiptIds = new HashMap<String, String>();

    @Override
    public void onCreate() {
        PurchasingService.registerListener(GameActivity.getGameActivity().getApplicationContext(), new MyPurchasingListener() {
            @Override
            public void handleReceipt(Receipt receipt, UserData userData) {
                // A later receipt for the same sku replaces the earlier id, so fulfillment always
                // targets the most recent receipt.
                m_ReceiptIds.put(receipt.getSku(), receipt.getReceiptId());
                super.handleReceipt(receipt, userData);
            }
        });
        PurchasingService.getUserData();
    }

    @Override
    public void onResume() {
        PurchasingService.getUserData();
        // false asks only for updates since the last call, not for the full purchase history.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void purchase(String sku, String payload) {
        // The logged value is the request id that PurchasingService returns; the outcome arrives
        // later through the registered listener.
        Log.d(TAG, "purchase: " + sku + " request " + PurchasingService.purchase(sku));
    }

    @Override
    public void requestDetails(String[] skus) {
        // The skus go through a HashSet, so each duplicate is requested only once.
        Log.d(TAG, "requestDetails: " + Arrays.toString(skus) + " request " + PurchasingService.getProductData(new HashSet<String>(Arrays.asList(skus))));
    }

    @Override
    public void getPurchases() {
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void consume(String sku) {
        notifyFulfillment("consume", sku);
    }

    @Override
    public void acknowledge(String sku) {
        notifyFulfillment("acknowledge", sku);
    }

    private void notifyFulfillment(String what, String sku) {
        String receiptId = m_ReceiptIds.get(sku);
        if (receiptId == null) {
            Log.d(TAG, what + " " + sku + ": no receipt");
            return;
        }
        Log.d(TAG, what + " " + sku + ": fulfilled " + receiptId);
        // The receipt id stays in the map afterwards, so calling consume and then acknowledge for
        // one sku notifies fulfillment twice.
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    }
}
