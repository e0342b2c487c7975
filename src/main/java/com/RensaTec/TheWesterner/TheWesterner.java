/*
 * Bridges a native game to Android services. The native layer sends space-separated text commands
 * to MessageToJava, which runs a background file download, changes the music volume, queries or
 * starts in-app purchases, or opens the store rating page, and returns a text reply. On creation
 * the activity goes fullscreen and binds the billing service. Once connected, the service fills a
 * price table and an owned-items table, both indexed by StoreSku ordinal, which the later Price,
 * Currency and Purchase commands read. A purchase opens a billing dialog whose result arrives in
 * onActivityResult, which reloads the owned-items table.
 */
package com.RensaTec.TheWesterner;

import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TheWesterner extends NativeActivity {

	/**
	 * Copies the URL in the first argument to the file path in the second on a background thread.
	 * It reports state through _total, which MessageToJava polls: the byte count while running, -1
	 * when finished, -2 after a cancel and -3 after any exception.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		/**
		 * Set by Cancel from another thread and checked after each chunk is written, so a cancel
		 * stops the copy after at most one more 1024-byte chunk.
		 */
		boolean _cancel;
		int _total;

		public int GetProgress() {
			return _total;
		}

		public void Cancel() {
			_cancel = true;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... aurl) {
			_cancel = false;
			try {
				URL url = new URL(aurl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();

				// The length is only logged and may be -1 when the server sends none; progress is
				// reported as bytes copied, not as a percentage.
				int lengthOfFile = connection.getContentLength();
				MyLog("ANDRO_ASYNC", "Lenght of file: " + lengthOfFile);

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(aurl[1]);

				byte data[] = new byte[1024];

				_total = 0;
				while (true) {
					int count = input.read(data);

					if (count == -1)
						break;

					_total += count;
					output.write(data, 0, count);

					if (_cancel) {
						// Replacing the byte count with -2 lets a poller tell a cancelled download
						// from a finished one, and the check below keeps it from becoming -1.
						_total = -2;
						break;
					}
				}
				// For example, a 3000-byte file read as 1024, 1024 and 952 bytes leaves _total at
				// 3000, which becomes -1 here.
				if (_total != -2)
					_total = -1;

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				MyLog("Exception Message:", e.getMessage());
				MyLog("Exception String:", e.toString());
				// The streams are closed only on the success path above; here the poller just sees
				// -3.
				_total = -3;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		protected void onPostExecute(Long result) {

		}
	}

	/**
	 * The first token of each message must match one of these names exactly, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	enum OrderMessage {
		DownloadStart, DownloadStop, DownloadGetProgress, VolumeUp, VolumeDown, Buy, Purchase, Currency, Price, Rate
	}

	DownloadFileAsync _downloadFile;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public static final int IABHELPER_BAD_RESPONSE = -1002;

	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;

	/**
	 * Holds one row per item before count, with [0] the price text and [1] the currency code.
	 * StoreSkuList fills it, and rows stay empty strings until the service answers.
	 */
	String StoreSkuPrices[][] = new String[StoreSku.count.ordinal()][2];
	/**
	 * Holds 1 for an owned item and 0 otherwise. StoreSkuPurchases only ever sets 1, so an entry
	 * goes back to 0 only in StoreInit.
	 */
	int StoreSkuGotit[] = new int[StoreSku.count.ordinal()];

	public static final String ITEM_TYPE_INAPP = "inapp";

	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	private AudioManager audio;

	/**
	 * The names are the product ids sent to the billing service. count is a sentinel whose ordinal
	 * sizes the tables and bounds the loops, so new items must go before it.
	 */
	enum StoreSku {

		game_0,

		horse_0,

		game_horse_0,

		count
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideSystemUI();
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext = getApplicationContext();
		// Binding happens asynchronously, so queries made before the connection callback return
		// empty strings and "FALSE".
		StoreInit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		StoreDone();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The bars can reappear while the window lacks focus, so the immersive flags are set again
		// when focus returns.
		if (hasFocus) {
			hideSystemUI();
		}
	}

	private void hideSystemUI() {
		getWindow()
				.getDecorView()
				.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public void displayExitMessage(final String text) {
		// Posting to the UI thread lets callers on other threads show the toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast notification = Toast.makeText(getApplicationContext(),
						text, Toast.LENGTH_LONG);
				notification.setGravity(Gravity.CENTER, 0, 0);
				notification.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The codes 1001 to 1003 come from the Buy command as StoreSkuIndex plus 1001. Each one
		// reloads purchases whatever the resultCode is.
		switch (requestCode) {
		case 1001:
			MyLog("TheWestener", "request game");
			StoreSkuPurchases();
			break;
		case 1002:
			MyLog("TheWestener", "request help");
			StoreSkuPurchases();
			break;
		case 1003:
			MyLog("TheWestener", "request offert");
			StoreSkuPurchases();
			break;
		default:
			break;
		}
	}

	/**
	 * Parses "Command arg1 arg2" and returns a text reply. An unknown command makes valueOf throw,
	 * and missing arguments throw ArrayIndexOutOfBoundsException.
	 */
	public String MessageToJava(String MessageJNI) {
		String message = "";
		String[] orders = MessageJNI.split(" ");
		int i = 0;
		OrderMessage order = OrderMessage.valueOf(orders[i++]);
		switch (order) {
		case DownloadStart:
			_downloadFile = new DownloadFileAsync();
			// orders[1] is the URL and orders[2] the destination path. A new start replaces the
			// reference to any earlier task without cancelling it.
			_downloadFile.execute(orders[1], orders[2]);
			MyLog("TheWestener", "Download Start " + orders[i] + " "
					+ orders[2]);
			message = "Download Start " + orders[i] + " " + orders[2];
			break;

		case DownloadStop:
			if (_downloadFile != null)
				_downloadFile.Cancel();
			_downloadFile = null;
			MyLog("TheWestener", "Download Stop");
			message = "Download Stop";
			break;

		case DownloadGetProgress:
			// -2 is also what callers see after DownloadStop, because that command clears the
			// reference.
			message = "" + (_downloadFile != null ? _downloadFile.GetProgress() : -2);
			break;

		case VolumeUp:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			message = "VolumeUp";
			break;

		case VolumeDown:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			message = "VolumeDown";
			break;

		case Buy:
			// For example, "Buy game_horse_0" gives ordinal 2 and request code 1003. An unknown
			// name gives -1 + 1001 = 1000, which onActivityResult ignores.
			StoreTryBuy(orders[i++], StoreSkuIndex(orders[i - 1]) + 1001);
			message = "Buy " + orders[i - 1];
			break;

		case Purchase:
			message = StoreSkuIsPurchase(orders[i++]);
			break;

		case Currency:
			// Every caller gets the currency from the game_0 row, whatever argument it sent.
			message = StoreSkuCurrency("game_0");
			break;

		case Price:
			message = StoreSkuPrice(orders[i++]);
			break;

		case Rate:
			Rate();
			message = "Rate";
			break;

		default:
			message = "wrong message " + order;
			break;
		}

		return message;
	}

	// In-app billing
	int StoreInit() {
		for (int i = 0; i < StoreSku.count.ordinal(); i++) {
			StoreSkuGotit[i] = 0;
			StoreSkuPrices[i][0] = "";
			StoreSkuPrices[i][1] = "";
		}

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Prices are loaded first, then owned items, both on the connection callback.
				mService = IInAppBillingService.Stub.asInterface(service);
				StoreSkuList();
				StoreSkuPurchases();
			}
		};

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The binding is made through the application context, so StoreDone must unbind through
		// the same mContext.
		mContext.bindService(serviceIntent, mServiceConn,
				Context.BIND_AUTO_CREATE);

		return 0;
	}

	void StoreDone() {
		if (mService != null)
			mContext.unbindService(mServiceConn);
	}

	void StoreSkuList() {
		if (mService == null) {
			return;
		}

		// Get Sku details
		ArrayList<String> skuList = new ArrayList<String>();
		for (int i = 0; i < StoreSku.count.ordinal(); i++) {
			StoreSku sku = StoreSku.values()[i];
			skuList.add(sku.name());
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);

		Bundle skuDetails = null;

		try {
			// Version 3 of the billing interface is requested. A RemoteException leaves skuDetails
			// null, and the else branch then logs the failure.
			skuDetails = mService.getSkuDetails(3, mContext.getPackageName(),
					ITEM_TYPE_INAPP, querySkus);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (skuDetails != null
				&& skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			ArrayList<String> responseList = skuDetails
					.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

			// Each entry is a JSON string with productId, price and price_currency_code. Entries
			// whose productId is not a StoreSku name are skipped.
			for (String thisResponse : responseList) {
				MyLog("billing", "Sku details: " + thisResponse);
				try {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.optString("productId");
					String price = object.optString("price");
					String currencyCode = object
							.optString("price_currency_code");
					MyLog("billing", "Sku price: " + sku + " " + price + " "
							+ currencyCode);
					int index = StoreSkuIndex(sku);
					if (index != -1) {
						StoreSkuPrices[index][0] = price;
						StoreSkuPrices[index][1] = currencyCode;
					}

				} catch (JSONException e) {
					MyLog("billing", "JSON exception");
				}
			}
		} else {
			MyLog("billing", "getSkuDetails() failed");
		}
	}

	void StoreSkuPurchases() {
		if (mService == null) {
			return;
		}

		Bundle ownedItems = null;

		try {
			ownedItems = mService.getPurchases(3, mContext.getPackageName(),
					ITEM_TYPE_INAPP, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		int response = ownedItems.getInt("RESPONSE_CODE");
		if (response == BILLING_RESPONSE_RESULT_OK) {
			ArrayList<String> ownedSkus = ownedItems
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems
					.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems
					.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			ownedItems.getString("INAPP_CONTINUATION_TOKEN");

			// The three lists are parallel by index, and only the item name is used. Items in this
			// one response are marked owned.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				purchaseDataList.get(i);
				signatureList.get(i);
				String sku = ownedSkus.get(i);
				MyLog("billing", "Got sku: " + sku);
				int index = StoreSkuIndex(sku);
				if (index != -1) {
					StoreSkuGotit[index] = 1;
				}
			}
		} else {
			MyLog("billing", "purchase error");
		}
	}

	// Workflow to bring up the in-app billing dialog is:
	// 1. call getBuyIntent
	// 2. get PendingIntent from the result Bundle
	// 3. call StartIntentSenderForResult using that PendingIntent
	// 4. Purchase activity result will be delivered to onActivityResult
	void StoreTryBuy(String sku, int requestCode) {
		if (mService == null) {
			return;
		}

		try {
			String developerPayload = "";
			Bundle buyIntentBundle = mService.getBuyIntent(3,
					mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
					developerPayload);

			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {

				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable(RESPONSE_BUY_INTENT);
				// The requestCode given here comes back to onActivityResult when the dialog
				// closes.
				startIntentSenderForResult(pendingIntent.getIntentSender(),
						requestCode, new Intent(), 0 /* flagsMask */,
						0 /* flagsValues */, 0 /* extraFlags */);
			}

		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// Game
	String StoreSkuIsPurchase(String skuName) {
		int index = StoreSkuIndex(skuName);
		if (index != -1) {
			// An unknown name also reads as "FALSE", so callers cannot tell it from an unowned
			// item.
			return StoreSkuGotit[index] == 0 ? "FALSE" : "TRUE";
		}
		return "FALSE";
	}

	String StoreSkuCurrency(String skuName) {
		int index = StoreSkuIndex(skuName);
		if (index != -1) {
			return StoreSkuPrices[index][1];
		}
		return "";
	}

	String StoreSkuPrice(String skuName) {
		int index = StoreSkuIndex(skuName);
		if (index != -1) {
			return StoreSkuPrices[index][0];
		}
		return "";
	}

	// Utils
	int StoreSkuIndex(String skuName) {
		int value = -1;
		try {
			// valueOf throws on null and on unknown names, and both cases leave the -1 result.
			value = StoreSku.valueOf(skuName).ordinal();
		} catch (Exception e) {

		}
		return value;
	}

	private void Rate() {
		// The market scheme opens the store app. If no activity handles it, the catch opens the
		// store web page instead.
		Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			// The activity is started from the application context, which is why NEW_TASK is among
			// the flags.
			mContext.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Intent goToWeb = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ mContext.getPackageName()));
			// Started from the application context, so a new task is required
			goToWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(goToWeb);
		}
	}

	private void MyLog(String type, String log) {
		// All messages are logged at debug level, using the caller's type as the tag.
		Log.d(type, log);
	}

}
