/*
 * Receives Amazon in-app purchasing callbacks and passes their outcomes to the game's native side.
 * Product data responses fill a static SKU-to-Product map and push each product's price to native
 * as JSON messages. User data responses record the user id that later purchase reports carry.
 * Purchase responses report revenue to analytics when the SKU is in the map, then report the
 * status to Billing.nativeBillingPurchase. Successful purchases and purchase-update batches both
 * go through handleReceipt. Purchases handled before product or user data arrive send no revenue
 * and carry a null user id.
 */
package com.quanevo.bfg.placeholder.billing;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameNativeMsgProcessor;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class MyPurchasingListener implements PurchasingListener{

	private static final String TAG = "MyPurchasingListener";
	
	/**
	 * Every instance shares this map, and each successful product data response replaces it as a
	 * whole. It is empty until then, so lookups return null and no revenue is reported.
	 */
	private static Map<String, Product> inAppProducts = new HashMap<String, Product>();
	/**
	 * Set only on a successful user data response; until then every purchase report to native
	 * carries null as the user id.
	 */
	private String currentUserId = null;
	private String currentMarketplace = null;
	
	public MyPurchasingListener()
	{
	}
	
	/**
	 * Returns null for any SKU not in the latest product data, including the empty SKU used when a
	 * purchase response has no receipt.
	 */
	public static Product getProductBySku(String skuId){
		if(inAppProducts.containsKey(skuId)) return inAppProducts.get(skuId);
		else return null;
	}
	/**
	 * For a non-canceled receipt, reports the SKU to native with code 0 and then tells the service
	 * the receipt is fulfilled; canceled receipts get neither. The native call comes first, so an
	 * exception there skips the fulfillment notice and is only printed.
	 */
	public void handleReceipt(Receipt receipt, UserData userData) {
		
		
		try{
			String SKU = receipt.getSku();
			
			// how do we handle canceled receipts?
			if (!receipt.isCanceled())
			{
				Billing.nativeBillingPurchase(-1, 0, SKU, currentUserId);
				PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * Strips every character except digits, dots and commas, then parses with the locale's number
	 * format. For example, "$4.99" becomes "4.99" and, under Locale.US, BigDecimal 4.99. The cast
	 * relies on setParseBigDecimal, and text with no digits throws ParseException.
	 */
	public static BigDecimal parse(final String amount, final Locale locale) throws ParseException {
	    final NumberFormat format = NumberFormat.getNumberInstance(locale);
	    if (format instanceof DecimalFormat) {
	        ((DecimalFormat) format).setParseBigDecimal(true);
	    }
	    return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String requestId = response.getRequestId().toString();
		String userId = response.getUserData().getUserId();
		PurchaseResponse.RequestStatus purchaseRequestStatus = response.getRequestStatus();
		Log.d(TAG, "onPurchaseResponse: requestId ("
				+ requestId
				+ ") userId ("
				+ userId
				+ ") purchaseRequestStatus ("
				+ purchaseRequestStatus
				+ ")");
		
		Receipt receipt = response.getReceipt();
		// A missing receipt falls back to the empty SKU, so the lookup and the native reports
		// still run.
		String SKU = receipt!=null?receipt.getSku():"";
		Product product = getProductBySku(SKU);
		
		switch (purchaseRequestStatus) {
		case SUCCESSFUL:
			Log.d(TAG, "onPurchaseResponse: receipt json:"
					+ receipt.toJSON());
			// Revenue is sent only when the SKU has cached product data. The price text is parsed
			// with the default locale, and the currency code is the user's marketplace.
			if (null != product) {
			
			    // An analytics or parsing failure is printed and does not stop the receipt from
			    // being handled below.
			    try {

					UserData userData = response.getUserData();
					String currency_code = userData.getMarketplace();

					AnalyticsWrapper.sendRevenue(SKU,  parse(product.getPrice(),Locale.getDefault()).doubleValue(), currency_code, response.getReceipt().getReceiptId());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			handleReceipt(receipt, response.getUserData());
			
			break;
		// Each remaining status is reported to native with its own code; FAILED and NOT_SUPPORTED
		// share one.
		case ALREADY_PURCHASED:
			Log.d(TAG,
					"onPurchaseResponse: already purchased, should never get here for a consumable.");
			
			Billing.nativeBillingPurchase(-1, 7, SKU, currentUserId);
			
			break;
		case INVALID_SKU:
			Log.d(TAG,
					"onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
			
			Billing.nativeBillingPurchase(-1, 4, SKU, currentUserId);
			break;
		case FAILED:
			Billing.nativeBillingPurchase(-1, 6, SKU, currentUserId);
			break;
		case NOT_SUPPORTED:
			Log.d(TAG,
					"onPurchaseResponse: failed so remove purchase request from local storage");
			
			Billing.nativeBillingPurchase(-1, 6, SKU, currentUserId);
			break;	
		}
		
	}

	/* (non-Javadoc)
	 * @see com.amazon.device.iap.PurchasingListener#onUserDataResponse(com.amazon.device.iap.model.UserDataResponse)
	 */
	@Override
	public void onUserDataResponse(UserDataResponse response) {
		UserDataResponse.RequestStatus status = response.getRequestStatus();
		
		switch( status )
		{
		case SUCCESSFUL:
			// Remember the current user and marketplace
			currentUserId = response.getUserData().getUserId();
			currentMarketplace = response.getUserData().getMarketplace();
			break;
		case FAILED:
		case NOT_SUPPORTED:
			break;
		}
	}
	
	
	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
		Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");
		switch (status) {
		case SUCCESSFUL:
			Log.d(TAG, "onProductDataResponse: successful");
			
			Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
			if(unavailableSkus.size()>0){
				Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
				
				/*
				 * Skus that you can not be purchased will be
				 * available in
				 * productDataResponse.getUnavailableSkus() you
				 * can view the Skus and take action
				 */
				for (String s : unavailableSkus) {
					Log.d(TAG, "unavailable sku: " + s);
				}
			}
			
			// Replaces the whole map, so SKUs missing from this response drop out of later lookups
			// and revenue reports.
			inAppProducts = productDataResponse.getProductData();

			/*
			 * pass the price information of each product to the native side
			 */
			for (Product p : inAppProducts.values()) {
				// Each product has its own try, so a price that fails to parse skips only that
				// product's message.
				try {
					JSONObject pjson = new JSONObject();
					pjson.put("price",p.getPrice());
					// price_decimal uses the locale of the activity's configuration, while the
					// currency symbol is always the literal dollar sign.
					pjson.put("price_decimal", parsePrice(p.getPrice(),GameActivity.getGameActivity().getResources().getConfiguration().locale).toString());
					pjson.put("currency_symbol", "$");
					GameActivity.getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBFG_IAPItemDetailsRequestResult, p.getSku(), pjson.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onProductDataResponse: failed, should retry request");
			break;
		}
	}
	
	/**
	 * Same steps as parse: keep digits, dots and commas, then parse to a BigDecimal with the given
	 * locale.
	 */
	private BigDecimal parsePrice(final String amount, final Locale locale) throws ParseException {
	    final NumberFormat format = NumberFormat.getNumberInstance(locale);
	    if (format instanceof DecimalFormat) {
	        ((DecimalFormat) format).setParseBigDecimal(true);
	    }
	    return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.d(TAG, "onPurchaseUpdatesResponse: requestId ("
				+ response.getRequestId()
				+ ") purchaseUpdatesResponseStatus ("
				+ response.getRequestStatus() + ") userId ("
				+ response.getUserData().getUserId() + ")");
		PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		
		
		
		switch (status) {
		case SUCCESSFUL:

			List<Receipt> receipts = response.getReceipts();
			// Every receipt in the batch takes the same path as a successful purchase, so each
			// non-canceled one is reported to native and marked fulfilled.
			for(Receipt rec : receipts){
				handleReceipt(rec,response.getUserData());
				
			}
			// When the service has more updates, the next batch is requested and arrives through
			// this callback again.
			if (response.hasMore()) {
				PurchasingService.getPurchaseUpdates(false);
			}
			
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onProductDataResponse: failed, should retry request");
			break;
		}
	}
}
