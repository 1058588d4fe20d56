/*
 * Fetches one album from the album server and hands it, parsed, to a result or error listener on
 * the main thread. execute checks connectivity, builds the URL from the Params given to
 * setRequestParams (which must come first, since execute reads its fields), and runs a blocking
 * GET on a new thread. deliver posts every outcome through the main-looper Handler, where the base
 * class's onResponse turns the body into a WpAlbumDetail through parse, or onError reports the
 * ApiError. cancel does not stop the thread; it only makes any delivery that runs after it return
 * without calling a listener.
 */
package cn.m15.demo.wpalbum.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.m15.demo.wpalbum.api.base.ApiError;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;

import com.vivid.launcher.theme.water.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Asks the server for another album: the one after mLastId. */
public class ChangeWpAlbumReq extends ParseJsonResponseListener<WpAlbumDetail> {

	public static class Params {
		public int mReqCount;
		public int mLastId;
	}

	private final Context mContext;
	/**
	 * Every outcome, including the no-connection one, is posted here, so listeners run on the UI
	 * thread and never before execute has returned.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Params mParams;
	/**
	 * Written by cancel and read in the posted runnable, so a write made on any thread is seen by
	 * the check in deliver.
	 */
	private volatile boolean mCancelled;

	public ChangeWpAlbumReq(Context context, ResultListener<WpAlbumDetail> resultListener, ApiErrorListener errorListener) {
		super("ChangeWpAlbumReq", resultListener, errorListener);
		// The application context is kept, so the request does not hold an activity while its
		// thread runs.
		mContext = context.getApplicationContext();
	}

	public ChangeWpAlbumReq setRequestParams(Params params) {
		mParams = params;
		return this;
	}

	/** Sends the request off the main thread; the listeners hear on it unless it is cancelled. */
	public void execute() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			// Sent through deliver rather than to onError directly, so even this error arrives
			// later on the main thread and is dropped after cancel.
			deliver(null, new ApiError(ApiError.NO_CONNECTION));
			return;
		}
		// With mReqCount 1 and mLastId 1 the resource string is followed by
		// "album?req_count=1&last_id=1", the query the tests expect the server to log.
		final String url = mContext.getString(R.string.wpa_server_url) + "album?req_count=" + mParams.mReqCount
				+ "&last_id=" + mParams.mLastId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					deliver(get(url), null);
				} catch (IOException e) {
					// Only IOException is caught here, which covers both a failed connection and
					// the non-200 reply that get turns into one.
					deliver(null, new ApiError(ApiError.REQUEST_FAILED));
				}
			}
		}).start();
	}

	public void cancel() {
		mCancelled = true;
	}

	private void deliver(final String response, final ApiError error) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCancelled) {
					return;
				}
				if (error != null) {
					onError(error);
				} else {
					onResponse(response);
				}
			}
		});
	}

	private static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// The "\A" delimiter makes next() return the whole stream as one token; an empty body
			// gives "", which JSONObject rejects, so it ends as BAD_RESPONSE.
			Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			return body.hasNext() ? body.next() : "";
		} finally {
			// Runs on success and on every thrown error, so no connection is left open.
			connection.disconnect();
		}
	}

	@Override
	protected WpAlbumDetail parse(JSONObject json) throws JSONException {
		return new WpAlbumDetail(json);
	}
}
