/*
 * Shows the wallpapers of one album in a swipeable pager. The pager opens at a chosen index, and
 * the app bar shows the current position next to the total. A download button sends the user to
 * the album's app in Google Play, and a bottom banner ad is loaded for users who are not premium.
 * onCreate reads the album and start index from the launching intent. After recreation the index
 * comes instead from the saved state, which onSaveInstanceState keeps current as pages change.
 */
package cn.m15.demo.wpalbum.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m15.demo.wpalbum.model.Wallpaper;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;
import cn.m15.demo.wpalbum.utils.ImageUrlUtil;
import cn.m15.demo.wpalbum.utils.ViewUtil;

import com.gau.go.launcherex.theme.classic.ThemeOperations;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.vivid.launcher.theme.water.R;

import java.util.ArrayList;

public class WpDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Appended unchanged to both the market and the https store URLs built below.
	 */
	private final static String GP_REFERRER = "&referrer=utm_source%3Dcom.vivid.launcher_theme%26utm_medium%3DHyperlink%26utm_campaign%3Dcom.vivid.launcher_theme";

	private static final String ARGS_CURRENT_INDEX = "current_index";
	private static final String ARGS_WP_ALBUM = "wp_album";

	private WpAlbumDetail mWpAlbum;
	private int mCurrentIndex;
	private TextView mCurrentIndexTv;
	private AdView mAdView;

	/**
	 * Starts nothing when the album or its wallpaper list is null, so onCreate can dereference
	 * mWpAlbum.mWallpapers without checks.
	 */
	public static void goToActivity(Activity activity, int curIndex, WpAlbumDetail wpAlbum) {
		if (wpAlbum != null && wpAlbum.mWallpapers != null) {
			Intent intent = new Intent(activity, WpDetailActivity.class);
			intent.putExtra(ARGS_CURRENT_INDEX, curIndex);
			intent.putExtra(ARGS_WP_ALBUM, wpAlbum);
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wp_detail);

		Intent intent = getIntent();
		mWpAlbum = intent.getParcelableExtra(ARGS_WP_ALBUM);
		// A recreated activity reads the index it last saved, so it reopens on the page the user
		// was viewing rather than the one it was launched with.
		if (savedInstanceState == null) {
			mCurrentIndex = intent.getIntExtra(ARGS_CURRENT_INDEX, 0);
		} else {
			mCurrentIndex = savedInstanceState.getInt(ARGS_CURRENT_INDEX, 0);
		}

		ViewUtil.findView(this, R.id.btn_download).setOnClickListener(this);

		ViewPager viewPager = ViewUtil.findView(this, R.id.vp_wallpaper);
		viewPager.setAdapter(new WpPagerAdapter(this, mWpAlbum.mWallpapers));
		// The start page is set before the listener is added, so this first selection does not
		// reach updateCurrentIndex.
		viewPager.setCurrentItem(mCurrentIndex);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrentIndex = position;
				updateCurrentIndex();
			}
		});
		loadBottomAd();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARGS_CURRENT_INDEX, mCurrentIndex);
	}

	private void loadBottomAd() {
		mAdView = ViewUtil.findView(this, R.id.ad_view);
		// Premium users get no ad request at all; the view is only hidden.
		if (ThemeOperations.isPremiumUser(this)) {
			mAdView.setVisibility(View.GONE);
		} else {
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					// The callback can arrive after the activity has finished, so the view is
					// hidden only while BaseActivity.isAvailable still holds.
					if (BaseActivity.isAvailable(WpDetailActivity.this)) {
						mAdView.setVisibility(View.GONE);
					}
				}
			});
			mAdView.loadAd(new AdRequest.Builder().build());
		}
	}

	@Override
	protected void onDestroy() {
		// mAdView is null when onCreate never reached loadBottomAd; the ad is released before the
		// superclass tears the activity down.
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_wpa_wp_detail, menu);
		View menuView = LayoutInflater.from(this).inflate(R.layout.menu_wpa_wp_detail, null);
		TextView wpAmountTv = ViewUtil.findView(menuView, R.id.tv_wp_amount);
		wpAmountTv.setText(String.valueOf(mWpAlbum.mWallpapers.size()));
		mCurrentIndexTv = ViewUtil.findView(menuView, R.id.tv_wp_current_index);
		// The menu can be built after the first page was selected. updateCurrentIndex is a no-op
		// until mCurrentIndexTv exists, so it is called here to fill in the index.
		updateCurrentIndex();
		MenuItemCompat.setActionView(menu.findItem(R.id.menu_wp_detail), menuView);
		return true;
	}

	private void updateCurrentIndex() {
		if (mCurrentIndexTv != null) {
			// Converts the 0-based page to the 1-based number shown, and never shows less than 1.
			// For example, page 4 of 12 gives "5 / ", and the total sits in its own TextView set
			// in onCreateOptionsMenu.
			int index = Math.max(1, mCurrentIndex + 1);
			mCurrentIndexTv.setText(String.format("%d / ", index));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_download) {
			goToGooglePlay(this, mWpAlbum.mPackageName);
		}
	}

	/** 启动Google Play */
	private static void goToGooglePlay(Context ctx, String packageName) {
		if (ctx == null || TextUtils.isEmpty(packageName)) {
			return;
		}
		// The market scheme is limited by setPackage to the Play Store app. If no activity handles
		// it, the catch below falls back to the web page.
		Uri uri = Uri.parse("market://details?id=" + packageName + GP_REFERRER);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage("com.android.vending"); // 指定由Google Play打开
		// From an activity, NO_HISTORY keeps the store screen out of the back stack. From any
		// other Context, NEW_TASK is needed to start an activity at all.
		if (ctx instanceof Activity) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException exp) {
			gotoGooglePlayBrowser(ctx, packageName);
		}
	}

	/** 通过浏览器打开Google Play, 尽可能的跳转到Google Play */
	private static void gotoGooglePlayBrowser(Context context, String packageName) {
		if (context == null || TextUtils.isEmpty(packageName)) {
			return;
		}
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="//
				+ packageName + GP_REFERRER);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(it);
		} catch (ActivityNotFoundException exp) {
			Toast.makeText(context, context.getString(R.string.wpa_no_google_play_or_browser), //
					Toast.LENGTH_LONG).show();
		}
	}

	private static class WpPagerAdapter extends PagerAdapter {

		private Context mContext;
		private ArrayList<Wallpaper> mWallpaperList;

		public WpPagerAdapter(Context ctx, ArrayList<Wallpaper> wallpapers) {
			// Keeps the application context, so the adapter holds no reference to the activity; it
			// is used only for inflating and Picasso.
			mContext = ctx.getApplicationContext();
			mWallpaperList = wallpapers;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Wallpaper wallpaper = mWallpaperList.get(position);
			final ImageView imageView = (ImageView) LayoutInflater.from(mContext).inflate(//
					R.layout.item_wpa_pager_wallpaper, container, false);

			// The view has no size until it is laid out, so loading waits for the first global
			// layout. The listener removes itself on that first call, so each page requests its
			// image once. If the size is still zero then, no image is loaded.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewUtil.removeGlobalOnLayoutListener(imageView, this);
					int width = imageView.getWidth();
					int height = imageView.getHeight();
					if (width > 0 && height > 0) {
						// The thumbnail is requested at the view's width and then center-cropped
						// to the exact view size.
						String imgUrl = ImageUrlUtil.getThumb(wallpaper.mSource, width);
						Picasso.with(mContext).load(imgUrl).resize(width, height).centerCrop().into(imageView);
					}
				}
			});
			container.addView(imageView);
			// The view itself serves as the page key, which isViewFromObject compares by identity
			// and destroyItem removes from the container.
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mWallpaperList == null ? 0 : mWallpaperList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

}
