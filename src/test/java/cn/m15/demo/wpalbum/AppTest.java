/*
 * Robolectric tests that drive the app from MainActivity against the AlbumServer from
 * stubs/server, started before each test on the port of the app's wpa_server_url resource and
 * stopped after it. Helpers find views in the window of whichever activity mController now holds,
 * run the main looper until a condition holds, and capture what the server prints to see which
 * request a refresh sent. The tests cover the loading state, the refresh parameters, the
 * no-network dialog, the failure toast and retry, recreation, the grid's header and taps, the
 * wallpaper pager, the download fallbacks and ad requests by premium state.
 */
package cn.m15.demo.wpalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.demo.wpalbum.activity.MainActivity;
import cn.m15.demo.wpalbum.activity.WpDetailActivity;
import cn.m15.demo.wpalbum.fragment.WpAlbumDetailFragment;
import cn.m15.demo.wpalbum.views.HeaderGridView;

import com.gau.go.launcherex.theme.classic.ThemeOperations;
import com.sun.net.httpserver.HttpServer;
import com.vivid.launcher.theme.water.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.AlbumServer;

/** The app's jobs, run from the launcher activity against the album server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The description shown for the album that arrives on the first load.
	 */
	private static final String FIRST_DESC = "Deep water: blues from the ocean floor to the surface.";
	private static final String STORE_PAGE = "details?id=com.vivid.launcher.theme.water&referrer=utm_source%3D";

	private HttpServer mServer;
	/**
	 * Reassigned when a test moves to the detail activity or recreates one; view() always reads
	 * from the current one.
	 */
	private ActivityController<? extends Activity> mController;

	@Before
	public void startServer() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.wpa_server_url);
		// The port comes from the app's own server URL, so the app's requests reach this server;
		// the data folder is resolved against the working directory.
		mServer = AlbumServer.start(URI.create(url).getPort(), new File("stubs/server"));
	}

	@After
	public void stopServer() {
		mServer.stop(0);
		// The premium flag is static, so it is reset here to keep one test's setting out of the
		// next.
		ThemeOperations.setPremiumUserForTest(false);
	}

	/** Runs the main looper, moving its clock, until the condition holds or about ten seconds pass. */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps 20 ms of real time for the request thread and then moves the looper
		// clock 100 ms, running what deliver has posted; 300 rounds cap this at 6 s of sleep and
		// 30 s of looper time.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Checked once more, so false means the condition never held in time.
		return condition.getAsBoolean();
	}

	private View view(int id) {
		return mController.get().getWindow().getDecorView().findViewById(id);
	}

	private HeaderGridView grid() {
		return (HeaderGridView) view(R.id.lv_wp_album);
	}

	private String desc() {
		TextView desc = (TextView) view(R.id.tv_wp_album_desc);
		// Null when the view is hidden, so a test can assert that an album shows no description.
		return desc.isShown() ? desc.getText().toString() : null;
	}

	private ConnectivityManager network() {
		return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
	}

	private void launch() throws Exception {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		// The grid appears only once the first album has arrived, so launch returns with an album
		// on screen.
		assertTrue(waitUntil(() -> grid().isShown()));
	}

	/** What the album server prints while the refresh button is tapped and its album comes back. */
	private String refresh() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The server runs in this JVM and prints one line per album request, so capturing stdout
		// shows what the tap sent.
		System.setOut(new PrintStream(log, true));
		try {
			view(R.id.iv_change_wp_album).performClick();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// Checked before any looper run: while the request is out, a dialog shows and the
			// button is disabled.
			assertFalse(view(R.id.iv_change_wp_album).isEnabled());
			assertTrue(waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		} finally {
			// Restored in finally, so a failed assertion does not leave stdout captured.
			System.setOut(out);
		}
		assertTrue(view(R.id.iv_change_wp_album).isEnabled());
		return log.toString();
	}

	/** Taps the wallpaper at index on the album screen and opens the detail screen that this starts. */
	private Activity openWallpaper(int index) throws Exception {
		launch();
		// The grid's first positions are the header row, two here, so wallpaper 1 sits at position
		// 3; child index equals position because the grid starts at its top.
		grid().performItemClick(grid().getChildAt(index + 2), index + 2, 0);
		Intent intent = shadowOf(mController.get()).getNextStartedActivity();
		// Robolectric only records started intents, so the detail activity is built from that
		// intent and replaces mController.
		mController = Robolectric.buildActivity(WpDetailActivity.class, intent).setup();
		return mController.get();
	}

	private String shownIndex() {
		return ((TextView) view(R.id.tv_wp_current_index)).getText() + "" + ((TextView) view(R.id.tv_wp_amount)).getText();
	}

	@Test
	public void albumScreenShowsSpinnerThenAnAlbum() throws Exception {
		// Created and started but not resumed, so the spinner can be checked before an album
		// shows.
		mController = Robolectric.buildActivity(MainActivity.class).create().start();
		assertEquals(View.VISIBLE, view(R.id.progressbar).getVisibility());
		assertEquals(View.GONE, view(R.id.iv_change_wp_album).getVisibility());
		((WpAlbumDetailFragment) ((MainActivity) mController.get()).getSupportFragmentManager().getFragments().get(0)).onResult(null);
		mController.resume().visible();
		assertTrue(waitUntil(() -> ((ImageView) view(R.id.iv_wp_album_cover)).getDrawable() != null));
		assertFalse(view(R.id.progressbar).isShown());
		assertTrue(view(R.id.iv_change_wp_album).isShown());
		assertEquals(FIRST_DESC, desc());
		// Two positions of the header row plus the album's three wallpapers.
		assertEquals(2 + 3, grid().getCount());
	}

	@Test
	public void refreshAsksForTheAlbumAfterTheLastOneWithTheCount() throws Exception {
		launch();
		// The server logs the query and the id it answered: the first refresh asks after album 1
		// with count 1 and gets album 2, which shows no description; the second sends count 2
		// after album 2.
		assertEquals("album req_count=1&last_id=1 -> 2\n", refresh());
		assertEquals(null, desc());
		assertEquals("album req_count=2&last_id=2 -> 3\n", refresh());
		assertTrue(desc().startsWith("Sunset"));
	}

	@Test
	public void noNetworkShowsTheDialogWhoseSetOpensWifiSettings() throws Exception {
		// With no active network, execute delivers NO_CONNECTION without sending anything.
		shadowOf(network()).setActiveNetworkInfo(null);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the posted no-connection delivery, which shows the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view(R.id.progressbar).isShown());
		assertTrue(view(R.id.iv_change_wp_album).isShown());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mController.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void otherFailuresToastAndAFailedFirstLoadCanBeRetried() throws Exception {
		// With the server stopped the GET throws, which ends as REQUEST_FAILED and the toast
		// checked below.
		mServer.stop(0);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(waitUntil(() -> ShadowToast.getLatestToast() != null));
		assertEquals("Request failed", ShadowToast.getTextOfLatestToast());
		assertFalse(view(R.id.progressbar).isShown());
		assertFalse(grid().isShown());
		// A new server on the same port, so a refresh retries the failed first load.
		startServer();
		refresh();
		assertEquals(FIRST_DESC, desc());
	}

	@Test
	public void recreationKeepsAlbumAndCountersWithoutARequest() throws Exception {
		launch();
		NetworkInfo network = network().getActiveNetworkInfo();
		// Any request made while recreating would now show the no-connection dialog, so no dialog
		// below proves none was sent.
		shadowOf(network()).setActiveNetworkInfo(null);
		mController.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(FIRST_DESC, desc());
		assertEquals(2 + 3, grid().getCount());
		shadowOf(network()).setActiveNetworkInfo(network);
		// The same query as after a fresh launch, so the album id and the count survived
		// recreation.
		assertEquals("album req_count=1&last_id=1 -> 2\n", refresh());
	}

	@Test
	public void tappingAWallpaperUnderTheFullWidthHeaderOpensIt() throws Exception {
		launch();
		View header = grid().getChildAt(0);
		View first = grid().getChildAt(2);
		// HeaderGridView measures the header across all columns and spacing, so it is as wide as
		// the grid, and the first wallpaper starts at the left edge below it.
		assertEquals(grid().getWidth(), header.getWidth());
		assertEquals(0, first.getLeft());
		assertTrue(first.getTop() >= header.getBottom());
		grid().performItemClick(first, 2, 0);
		Intent intent = shadowOf(mController.get()).getNextStartedActivity();
		assertEquals(WpDetailActivity.class.getName(), intent.getComponent().getClassName());
		// Grid position 2 arrives as index 0, so the header row is not counted in the extra.
		assertEquals(0, intent.getIntExtra("current_index", -1));
	}

	@Test
	public void pagerShowsEachWallpaperAtPageSizeAndKeepsItsPage() throws Exception {
		openWallpaper(1);
		ViewPager pager = (ViewPager) view(R.id.vp_wallpaper);
		assertEquals(1, pager.getCurrentItem());
		// The shown index is one-based: page 1 reads "2 / 3".
		assertEquals("2 / 3", shownIndex());
		// With page 1 current, the pager holds it and both neighbours, so three children, and the
		// test waits for both neighbours' images.
		assertTrue(waitUntil(() -> pager.getChildCount() == 3
				&& ((ImageView) pager.getChildAt(0)).getDrawable() != null
				&& ((ImageView) pager.getChildAt(2)).getDrawable() != null));
		ImageView page = (ImageView) pager.getChildAt(2);
		// The image is expected at exactly the page's size.
		assertEquals(page.getWidth(), page.getDrawable().getIntrinsicWidth());
		assertEquals(page.getHeight(), page.getDrawable().getIntrinsicHeight());
		pager.setCurrentItem(2);
		assertEquals("3 / 3", shownIndex());
		mController.recreate();
		// The current page survives recreation.
		assertEquals(2, ((ViewPager) view(R.id.vp_wallpaper)).getCurrentItem());
	}

	@Test
	public void downloadOpensTheStoreElseTheBrowserElseToasts() throws Exception {
		Activity activity = openWallpaper(0);
		view(R.id.btn_download).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.vending", store.getPackage());
		assertTrue(store.getDataString().startsWith("market://" + STORE_PAGE));

		// From here an intent that no activity resolves throws instead of being recorded, so with
		// nothing registered neither the store nor a browser is found.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		view(R.id.btn_download).performClick();
		assertEquals("No store app or browser found", ShadowToast.getTextOfLatestToast());

		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		// An activity that views https links, so the third tap falls back to the web store page.
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		view(R.id.btn_download).performClick();
		String page = shadowOf(activity).getNextStartedActivity().getDataString();
		assertTrue(page.startsWith("https://play.google.com/store/apps/" + STORE_PAGE));
	}

	@Test
	public void unpaidUserGetsAnAdRequestAndPremiumNone() throws Exception {
		openWallpaper(0);
		// The AdView in stubs logs one warning per loadAd, so the log count is the number of ad
		// requests; its load always fails, and the view stays hidden.
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
		assertFalse(view(R.id.ad_view).isShown());
		ShadowLog.reset();
		ThemeOperations.setPremiumUserForTest(true);
		openWallpaper(0);
		assertEquals(0, ShadowLog.getLogsForTag("AdView").size());
		assertFalse(view(R.id.ad_view).isShown());
	}
}
