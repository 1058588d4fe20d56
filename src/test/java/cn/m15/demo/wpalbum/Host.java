package cn.m15.demo.wpalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m15.demo.wpalbum.activity.MainActivity;

import com.sun.net.httpserver.HttpServer;
import com.vivid.launcher.theme.water.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.AlbumServer;

/** Android's part for the tests: the album server from stubs/ at the app's setting, and the main looper. */
public class Host {
	private static HttpServer sServer;

	static void startServer() throws Exception {
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.wpa_server_url)).getPort();
		sServer = AlbumServer.start(port, new File("stubs/server"));
	}

	static void stopServer() {
		sServer.stop(0);
	}

	/** Runs the main looper, moving its clock, until the condition holds or about ten seconds pass; says whether it holds. */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return condition.getAsBoolean();
	}

	/** The launcher activity, once its first album shows. */
	static ActivityController<MainActivity> launch() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(waitUntil(() -> controller.get().findViewById(R.id.lv_wp_album).isShown()));
		return controller;
	}

	interface Action {
		void run() throws Exception;
	}

	/** What the album server prints while the action runs: a line for each album request. */
	static String serverLog(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return log.toString();
	}
}
