/*
 * Shows one wallpaper album: a header with a cover image and description sits above a grid of
 * wallpaper thumbnails. Albums come from ChangeWpAlbumReq, whose callbacks land in onResult and
 * onError. Each shown result replaces the displayed album, stores its id in mReqParams.mLastId and
 * increments mReqParams.mReqCount, and the refresh button sends the next request with those
 * params. mReqCount == 0 means no album has been shown yet, which decides the first-load view
 * switching in setWpAlbum and onError. The album and params are saved with the instance state, so
 * recreation redraws without a new request, and tapping a thumbnail opens WpDetailActivity at that
 * wallpaper.
 */
package cn.m15.demo.wpalbum.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.m15.demo.wpalbum.activity.BaseActivity;
import cn.m15.demo.wpalbum.activity.WpDetailActivity;
import cn.m15.demo.wpalbum.api.ChangeWpAlbumReq;
import cn.m15.demo.wpalbum.api.base.ApiError;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.Wallpaper;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;
import cn.m15.demo.wpalbum.utils.ImageUrlUtil;
import cn.m15.demo.wpalbum.utils.ViewUtil;
import cn.m15.demo.wpalbum.views.HeaderGridView;

import com.squareup.picasso.Picasso;
import com.vivid.launcher.theme.water.R;

import java.util.ArrayList;

public class WpAlbumDetailFragment extends Fragment implements ParseJsonResponseListener.ResultListener<WpAlbumDetail>, //
		ParseJsonResponseListener.ApiErrorListener, AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String ARGS_WP_ALBUM = "wp_album";
	private static final String ARGS_REQ_COUNT = "req_count";
	private static final String ARGS_LAST_ID = "last_id";

	private HeaderGridView mGridView;
	private ListAdapter mListAdapter;
	private ProgressBar mProgressBar;
	private ImageView mRefreshBtn;

	private WpAlbumDetail mWpAlbum;
	private ChangeWpAlbumReq mChangeWpAlbumReq;
	private ChangeWpAlbumReq.Params mReqParams;

	private AlertDialog mNoConnectionDialog;
	private ProgressDialog mRefreshingDialog;

	private int mCoverWidth;
	private int mCoverHeight;
	private ImageView mCoverIv;
	private TextView mDescTv;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_wp_album_detail, container, false);
		mProgressBar = ViewUtil.findView(contentView, R.id.progressbar);
		mGridView = ViewUtil.findView(contentView, R.id.lv_wp_album);
		mReqParams = new ChangeWpAlbumReq.Params();

		initHeadView();
		mGridView.setOnItemClickListener(this);
		mListAdapter = new ListAdapter(getActivity());
		mGridView.setAdapter(mListAdapter);

		mRefreshBtn = ViewUtil.findView(contentView, R.id.iv_change_wp_album);
		mRefreshBtn.setOnClickListener(this);
		// On first creation the progress bar replaces the grid and refresh button until the first
		// result arrives. When restored, the saved album is drawn directly and no request is sent.
		if (savedInstanceState == null) {
			mProgressBar.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			mRefreshBtn.setVisibility(View.GONE);
			requestChangeWpAlbum();
		} else {
			mProgressBar.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mRefreshBtn.setVisibility(View.VISIBLE);
			mReqParams.mReqCount = savedInstanceState.getInt(ARGS_REQ_COUNT, 0);
			mReqParams.mLastId = savedInstanceState.getInt(ARGS_LAST_ID, 0);
			mWpAlbum = savedInstanceState.getParcelable(ARGS_WP_ALBUM);
			setWpAlbum();
		}
		return contentView;
	}

	private void initHeadView() {
		// The cover spans the full screen width at half its height; for example, 1080 px gives a
		// 1080 x 540 cover frame.
		mCoverWidth = getResources().getDisplayMetrics().widthPixels;
		mCoverHeight = getImageHeight(mCoverWidth);

		View headerView = LayoutInflater.from(getActivity()).inflate(//
				R.layout.item_wpa_wp_album_header, mGridView, false);

		View coverView = ViewUtil.findView(headerView, R.id.fl_wp_album_cover);
		coverView.getLayoutParams().width = mCoverWidth;
		coverView.getLayoutParams().height = mCoverHeight;
		mCoverIv = ViewUtil.findView(headerView, R.id.iv_wp_album_cover);
		mDescTv = ViewUtil.findView(headerView, R.id.tv_wp_album_desc);
		mGridView.addHeaderView(headerView);
	}

	/**
	 * Keeps a 2:1 width-to-height ratio, rounding half up; for example, 541 gives round(270.5) =
	 * 271.
	 */
	public static int getImageHeight(int imageWidth) {
		return Math.round(imageWidth / 2.0f);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(ARGS_WP_ALBUM, mWpAlbum);
		outState.putInt(ARGS_REQ_COUNT, mReqParams.mReqCount);
		outState.putInt(ARGS_LAST_ID, mReqParams.mLastId);
	}

	private void requestChangeWpAlbum() {
		// Every request is a new object, and only the latest is kept in mChangeWpAlbumReq, which
		// is the one cancelRequest can stop. The fragment receives both results and errors.
		mChangeWpAlbumReq = new ChangeWpAlbumReq(getActivity(), this, this);
		mChangeWpAlbumReq.setRequestParams(mReqParams).execute();
	}

	@Override
	public void onResult(WpAlbumDetail result) {
		// Results can arrive after the host activity is gone.
		if (BaseActivity.isAvailable(getActivity())) {
			// Runs even for a null result, so the refresh button is re-enabled while the previous
			// album stays on screen.
			onRequestFinished();
			if (result != null) {
				mWpAlbum = result;
				setWpAlbum();
				mReqParams.mLastId = result.mId;
				// Counted only for an album shown. setWpAlbum above runs before this increment, so
				// the first result still sees 0.
				mReqParams.mReqCount += 1;
			}
		}
	}

	@Override
	public void onError(String tag, ApiError error) {
		if (BaseActivity.isAvailable(getActivity())) {
			onRequestFinished();
			// Before any album has been shown, the progress bar is swapped for the refresh button
			// so the user can retry; the grid stays hidden.
			if (mReqParams.mReqCount == 0) {
				mProgressBar.setVisibility(View.GONE);
				mRefreshBtn.setVisibility(View.VISIBLE);
			}
			// 2005: 无网络连接
			if (error.mErrorCode == ApiError.NO_CONNECTION) {
				// The no-connection dialog is built on its first use and reused afterwards.
				if (mNoConnectionDialog == null) {
					initNoConnectionDialog();
				}
				mNoConnectionDialog.show();
			} else {
				Toast.makeText(getActivity(), R.string.wpa_request_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void onRequestFinished() {
		mRefreshBtn.setEnabled(true);
		// Dismissing also fires the listener set in initRefreshDialog, which cancels the request
		// kept in mChangeWpAlbumReq.
		if (mRefreshingDialog != null && mRefreshingDialog.isShowing()) {
			mRefreshingDialog.dismiss();
		}
	}

	private void setWpAlbum() {
		if (mWpAlbum != null) {
			// An empty or null description hides the TextView entirely instead of showing blank
			// space.
			if (!TextUtils.isEmpty(mWpAlbum.mDetail)) {
				mDescTv.setText(mWpAlbum.mDetail);
				mDescTv.setVisibility(View.VISIBLE);
			} else {
				mDescTv.setVisibility(View.GONE);
			}

			Picasso.with(getActivity()).load(ImageUrlUtil.getThumb(mWpAlbum.mCover, mCoverWidth)) //
					.resize(mCoverWidth, mCoverHeight).centerCrop().into(mCoverIv);
			// A newly shown album starts from the top of the grid, with its header in view.
			mGridView.smoothScrollToPosition(0);
			// A zero count means this is the first album shown (see onResult), so the loading
			// views are swapped for the grid and refresh button. Later albums only replace the
			// adapter data.
			if (mReqParams.mReqCount == 0) {
				mListAdapter.setWallpapers(mWpAlbum.mWallpapers);
				mProgressBar.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				mRefreshBtn.setVisibility(View.VISIBLE);
			} else {
				mListAdapter.setWallpapers(mWpAlbum.mWallpapers);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_change_wp_album) {
			// The button is disabled and a non-cancelable dialog is shown, so at most one refresh
			// runs at a time from this button. Both are undone in onRequestFinished.
			mRefreshBtn.setEnabled(false);
			if (mRefreshingDialog == null) {
				initRefreshDialog();
			}
			mRefreshingDialog.show();
			requestChangeWpAlbum();
		}
	}

	private void initRefreshDialog() {
		mRefreshingDialog = new ProgressDialog(getActivity());
		mRefreshingDialog.setMessage(getString(R.string.wpa_loading));
		mRefreshingDialog.setCancelable(false);
		mRefreshingDialog.setCanceledOnTouchOutside(false);
		// Any dismissal, from a finished request or from onDestroyView, re-enables the button and
		// cancels the latest request.
		mRefreshingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mRefreshBtn.setEnabled(true);
				cancelRequest();
			}
		});
	}

	private void initNoConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.wpa_dialog_no_connection_title)//
				.setMessage(R.string.wpa_dialog_no_connection_message)//
				.setNegativeButton(R.string.wpa_cancel, null)//
				.setPositiveButton(R.string.wpa_set, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goToWifiSetting();
					}
				});
		mNoConnectionDialog = builder.create();
		mNoConnectionDialog.setCancelable(false);
		mNoConnectionDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onDestroyView() {
		// Stops a pending request so its callbacks do not update views that are being destroyed,
		// and closes the dialogs.
		cancelRequest();
		if (mRefreshingDialog != null) {
			mRefreshingDialog.dismiss();
		}
		if (mNoConnectionDialog != null) {
			mNoConnectionDialog.dismiss();
		}
		super.onDestroyView();
	}

	private void cancelRequest() {
		if (mChangeWpAlbumReq != null) {
			mChangeWpAlbumReq.cancel();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header from initHeadView sits ahead of the wallpapers, and 2 is subtracted to turn
		// the grid position into the wallpaper index passed on. goToActivity ignores the tap when
		// no album is loaded.
		WpDetailActivity.goToActivity(getActivity(), position - 2, mWpAlbum);
	}

	/** 启动系统WiFi连接设置 */
	private void goToWifiSetting() {
		// Tries Wi-Fi settings first, then general settings, and only then asks the user, by
		// toast, to connect manually.
		try {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		} catch (Exception exp) {
			try {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.wpa_connect_network_manually, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static class ListAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<Wallpaper> mWallpapers;

		private int mImgWidth;
		private int mImgHeight;

		public ListAdapter(Context context) {
			mContext = context;
			// Two thumbnails share the screen width minus the spacing dimension, each at half its
			// width in height. For example, a 1080 px screen with 24 px spacing gives 528 x 264.
			mImgWidth = (context.getResources().getDisplayMetrics().widthPixels - context.getResources()
					.getDimensionPixelSize(R.dimen.wpa_image_space_in_list)) / 2;
			mImgHeight = getImageHeight(mImgWidth);
		}

		public void setWallpapers(ArrayList<Wallpaper> wallpapers) {
			mWallpapers = wallpapers;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView wallpaperIv;
			// Size and the ImageView lookup are done only when a cell is inflated. Recycled cells
			// keep their size and carry the ImageView in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(//
						R.layout.item_wpa_wallpaper, parent, false);
				convertView.getLayoutParams().width = mImgWidth;
				convertView.getLayoutParams().height = mImgHeight;
				convertView.requestLayout();
				wallpaperIv = ViewUtil.findView(convertView, R.id.iv_wallpaper);
				convertView.setTag(wallpaperIv);
			} else {
				wallpaperIv = (ImageView) convertView.getTag();
			}

			Wallpaper wallpaper = getItem(position);
			if (wallpaper != null) {
				Picasso.with(mContext).load(ImageUrlUtil.getThumb(wallpaper.mSource, mImgWidth)) //
						.resize(mImgWidth, mImgHeight).centerCrop().into(wallpaperIv);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// No data is set until the first album arrives, so a null list counts as empty.
			// getItem is then never called on the null list.
			return mWallpapers == null ? 0 : mWallpapers.size();
		}

		@Override
		public Wallpaper getItem(int position) {
			return mWallpapers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
