package cn.m15.demo.wpalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.demo.wpalbum.activity.MainActivity;
import cn.m15.demo.wpalbum.activity.WpDetailActivity;
import cn.m15.demo.wpalbum.api.ChangeWpAlbumReq;
import cn.m15.demo.wpalbum.api.base.ApiError;
import cn.m15.demo.wpalbum.views.HeaderGridView;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {
	private static final String FIRST_DESC = "Deep water: blues from the ocean floor to the surface.";

	private ActivityController<MainActivity> mController;

	@Before
	public void startServer() throws Exception {
		Host.startServer();
	}

	@After
	public void stopServer() {
		Host.stopServer();
	}

	private View view(int id) {
		return mController.get().findViewById(id);
	}

	private HeaderGridView grid() {
		return (HeaderGridView) view(R.id.lv_wp_album);
	}

	private TextView desc() {
		return (TextView) view(R.id.tv_wp_album_desc);
	}

	private String refresh() throws Exception {
		return Host.serverLog(() -> {
			view(R.id.iv_change_wp_album).performClick();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(view(R.id.iv_change_wp_album).isEnabled());
			assertTrue(Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		});
	}

	@Test
	public void opensWithSpinnerThenShowsAnAlbum() throws Exception {
		mController = Robolectric.buildActivity(MainActivity.class).create().start();
		assertEquals(View.VISIBLE, view(R.id.progressbar).getVisibility());
		assertEquals(View.GONE, view(R.id.iv_change_wp_album).getVisibility());
		mController.resume().visible();
		assertTrue(Host.waitUntil(() -> ((ImageView) view(R.id.iv_wp_album_cover)).getDrawable() != null));
		assertEquals(View.GONE, view(R.id.progressbar).getVisibility());
		assertTrue(grid().isShown() && view(R.id.iv_change_wp_album).isShown());
		assertEquals(FIRST_DESC, desc().getText().toString());
		assertEquals(2 + 3, grid().getCount());
	}

	@Test
	public void refreshAsksForTheAlbumAfterTheLastOne() throws Exception {
		mController = Host.launch();
		assertEquals("album req_count=1&last_id=1 -> 2\n", refresh());
		assertEquals(View.GONE, desc().getVisibility());
		assertTrue(view(R.id.iv_change_wp_album).isEnabled());
		assertEquals("album req_count=2&last_id=2 -> 3\n", refresh());
		assertEquals(View.VISIBLE, desc().getVisibility());
	}

	@Test
	public void noNetworkShowsTheDialogWhoseSetOpensWifiSettings() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.GONE, view(R.id.progressbar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.iv_change_wp_album).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mController.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void failedFirstLoadToastsAndTheRefreshButtonRetries() throws Exception {
		Host.stopServer();
		try {
			mController = Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(Host.waitUntil(() -> ShadowToast.getLatestToast() != null));
		} finally {
			Host.startServer();
		}
		assertEquals("Request failed", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.progressbar).getVisibility());
		assertFalse(grid().isShown());
		refresh();
		assertTrue(grid().isShown());
		assertEquals(FIRST_DESC, desc().getText().toString());
	}

	@Test
	public void unreadableReplyIsAnError() {
		ApiError[] error = new ApiError[1];
		new ChangeWpAlbumReq(RuntimeEnvironment.getApplication(), result -> error[0] = null,
				(tag, e) -> error[0] = e).onResponse("<html>");
		assertEquals(ApiError.BAD_RESPONSE, error[0].mErrorCode);
	}

	@Test
	public void recreationKeepsAlbumAndCountersWithoutARequest() throws Exception {
		mController = Host.launch();
		assertEquals("", Host.serverLog(() -> mController.recreate()));
		assertTrue(grid().isShown());
		assertEquals(FIRST_DESC, desc().getText().toString());
		assertEquals(2 + 3, grid().getCount());
		assertEquals("album req_count=1&last_id=1 -> 2\n", refresh());
	}

	@Test
	public void tappingAWallpaperOpensItUnderTheFullWidthHeader() throws Exception {
		mController = Host.launch();
		HeaderGridView grid = grid();
		View header = grid.getChildAt(0);
		View first = grid.getChildAt(2);
		assertEquals(grid.getWidth(), header.getWidth());
		assertEquals(0, first.getLeft());
		assertTrue(first.getTop() >= header.getBottom());
		grid.performItemClick(first, 2, grid.getItemIdAtPosition(2));
		Intent intent = shadowOf(mController.get()).getNextStartedActivity();
		assertEquals(WpDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("current_index", -1));
	}
}
