// Stand-in for the Play Store's billing service, which is not on these machines and is not
// rebuilt: it sells the skus at the prices its host hands it, owns nothing (every sku is unpaid)
// and opens a purchase screen of its own for a sku it sells. The tests bind it to the intent that
// TheWesterner.StoreInit binds; only test code adds to owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	final Context context;
	final Map<String, String> prices;
	final String currencyCode;
	public final ArrayList<String> owned = new ArrayList<String>();

	public InAppBillingService(Context context, Map<String, String> prices,
			String currencyCode) {
		this.context = context;
		this.prices = prices;
		this.currencyCode = currencyCode;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName,
			String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (prices.containsKey(sku)) {
					// Each detail carries only productId, type, price and currency. The Play Store
					// also sends title, description and price_amount_micros.
					details.add(new JSONObject().put("productId", sku)
							.put("type", type).put("price", prices.get(sku))
							.put("price_currency_code", currencyCode).toString());
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (!prices.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
			return bundle;
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
				.setPackage("com.android.vending").putExtra("productId", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
				purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : owned) {
			data.add("{\"productId\":" + JSONObject.quote(sku) + "}");
			// Every signature is empty and each purchase record holds only productId. The Play
			// Store signs the data and adds fields such as purchaseToken and purchaseState.
			signatures.add("");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}
}
