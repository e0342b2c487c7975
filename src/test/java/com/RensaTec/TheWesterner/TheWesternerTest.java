/*
 * Drives the TheWesterner activity under Robolectric by playing the native engine's part: the
 * tests send text commands to MessageToJava and check both the reply and the Android side effects.
 * Before each test, a fake billing service with two priced skus is bound to the Play Store billing
 * intent, and only then is the activity built. The prices the activity loads at start come from
 * that fake. Download tests start a local HTTP server, which the After step stops, and poll
 * progress until it turns negative.
 */
package com.RensaTec.TheWesterner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TheWesternerTest {

	/**
	 * The tests AND a view's visibility with this mask, so other system UI flags don't affect the
	 * result.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	Application application;
	InAppBillingService store;
	ActivityController<TheWesterner> controller;
	TheWesterner activity;
	HttpServer server;

	@Before
	public void launch() {
		application = RuntimeEnvironment.getApplication();
		Map<String, String> prices = new HashMap<String, String>();
		prices.put("game_0", "4,99 €");
		prices.put("horse_0", "0,99 €");
		store = new InAppBillingService(application, prices, "EUR");
		// bindService with this intent (action plus Play Store package) then connects to store in
		// the same process. It has to be registered before setup, because the activity reads the
		// prices as it starts.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND")
						.setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// setup runs create, start, postCreate and resume, and makes the activity visible.
		controller = Robolectric.buildActivity(TheWesterner.class).setup();
		activity = controller.get();
	}

	@After
	public void stopServer() {
		// Only serve sets server, so tests that don't download leave it null.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void startKeepsScreenOnFullScreenAndImmersive() {
		assertEquals("com.RensaTec.TheWesterner", activity.getPackageName());
		int flags = activity.getWindow().getAttributes().flags;
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);
	}

	String serve(byte[] body) throws Exception {
		// Port 0 lets the system pick a free port, which the returned base URL reads back. A
		// backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /map.pak has a handler. HttpServer answers any other path with 404, and the
		// failing-download test relies on that.
		server.createContext("/map.pak", exchange -> {
			// HttpServer treats a length of 0 as chunked transfer rather than an empty body. The
			// only empty body here belongs to a test that asks for another path, so it is never
			// sent.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	String progressAtEnd() throws Exception {
		String progress = activity.MessageToJava("DownloadGetProgress");
		// Polls every 20 ms, up to 500 times (about 10 s), while progress is still non-negative.
		// The last value is returned either way, so a download that never ends fails the caller's
		// assertion instead of hanging.
		for (int wait = 0; wait < 500 && Integer.parseInt(progress) >= 0; wait++) {
			Thread.sleep(20);
			progress = activity.MessageToJava("DownloadGetProgress");
		}
		return progress;
	}

	@Test
	public void downloadArrivesWholeAndEndsAtMinusOne() throws Exception {
		byte[] body = new byte[5000];
		// The cast wraps, so the bytes cycle 0..255. A truncated or shifted file would then fail
		// the array comparison.
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) i;
		String url = serve(body) + "/map.pak";
		File file = new File(application.getFilesDir(), "map.pak");

		// The reply echoes the command, with "DownloadStart" written as "Download Start".
		assertEquals("Download Start " + url + " " + file,
				activity.MessageToJava("DownloadStart " + url + " " + file));
		assertEquals("-1", progressAtEnd());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadThatCannotBeReadEndsAtMinusThreeAndStops() throws Exception {
		// Nothing serves /missing.pak, so the server answers 404.
		String url = serve(new byte[0]) + "/missing.pak";
		File file = new File(application.getFilesDir(), "missing.pak");
		// Before any download starts, progress reads -2, and DownloadStop still replies when
		// nothing is running.
		assertEquals("-2", activity.MessageToJava("DownloadGetProgress"));
		assertEquals("Download Stop", activity.MessageToJava("DownloadStop"));

		activity.MessageToJava("DownloadStart " + url + " " + file);
		assertEquals("-3", progressAtEnd());
		assertEquals("Download Stop", activity.MessageToJava("DownloadStop"));
		// After a stop, progress returns to the idle value -2.
		assertEquals("-2", activity.MessageToJava("DownloadGetProgress"));
	}

	@Test
	public void volumeMovesTheMusicStreamOneStep() {
		AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 leaves room for one step up and one step down. Flags 0 keep the volume UI
		// from showing.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		assertEquals("VolumeUp", activity.MessageToJava("VolumeUp"));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("VolumeDown", activity.MessageToJava("VolumeDown"));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void rateOpensTheMarketOrElseTheWebPage() {
		assertEquals("Rate", activity.MessageToJava("Rate"));
		// Activity checks are still off at this point, so the market intent is recorded even
		// though nothing resolves it.
		Intent market = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.RensaTec.TheWesterner"), market.getData());

		Uri page = Uri.parse("http://play.google.com/store/apps/details?id=com.RensaTec.TheWesterner");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, page), browser);
		// With checks on, starting an activity that nothing resolves throws. The market intent
		// fails that way, and the web page intent, made resolvable just above, is what gets
		// started.
		shadowOf(application).checkActivities(true);
		activity.MessageToJava("Rate");
		assertEquals(page, shadowOf(application).getNextStartedActivity().getData());
	}

	@Test
	public void exitMessageIsALongToastInTheCentre() {
		activity.displayExitMessage("Goodbye, cowboy");
		assertEquals("Goodbye, cowboy", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void regainedFocusHidesTheSystemUiAgain() {
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
	}

	@Test
	public void pricesAreLoadedAtTheStart() {
		assertEquals("4,99 €", activity.MessageToJava("Price game_0"));
		assertEquals("0,99 €", activity.MessageToJava("Price horse_0"));
		assertEquals("EUR", activity.MessageToJava("Currency"));
		// A sku the store does not price gives an empty string.
		assertEquals("", activity.MessageToJava("Price saloon_0"));
	}

	@Test
	public void buyOpensThePurchaseScreenOnlyForASkuOnSale() {
		// game_horse_0 has no price, so the fake's getBuyIntent answers code 4 and no purchase
		// screen starts, yet the reply still echoes the command.
		assertEquals("Buy game_horse_0", activity.MessageToJava("Buy game_horse_0"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());

		activity.MessageToJava("Buy horse_0");
		// 1002 is the request code the activity uses for the purchase screen.
		assertEquals(1002, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// After a simulated disconnect, Buy still answers with its own text instead of throwing.
		activity.mServiceConn.onServiceDisconnected(null);
		assertEquals("Buy horse_0", activity.MessageToJava("Buy horse_0"));
	}

	@Test
	public void purchaseScreenResultReloadsThePurchases() {
		assertEquals("FALSE", activity.MessageToJava("Purchase horse_0"));
		// Only the test adds to owned, and the activity sees the change only when it reloads
		// purchases.
		store.owned.add("horse_0");
		// Intent data is null, so only the request code and result code trigger the reload.
		shadowOf(activity).callOnActivityResult(1002, Activity.RESULT_OK, null);
		assertEquals("TRUE", activity.MessageToJava("Purchase horse_0"));
		assertEquals("FALSE", activity.MessageToJava("Purchase game_0"));
	}

	@Test
	public void closeUnbindsTheStore() {
		controller.destroy();
		// destroy runs onDestroy, which has to unbind the same connection object that was bound.
		assertTrue(shadowOf(application).getUnboundServiceConnections().contains(activity.mServiceConn));
	}
}
