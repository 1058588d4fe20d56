/*
 * One album (id, text, cover, package name and wallpapers), built from the server's JSON or
 * rebuilt from a Parcel. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them, with the wallpaper list going through Wallpaper.CREATOR.
 */
package cn.m15.demo.wpalbum.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class WpAlbumDetail implements Parcelable {
	public int mId;
	public String mDetail;
	public String mCover;
	/** The theme app's package, opened in the store. */
	public String mPackageName;
	public ArrayList<Wallpaper> mWallpapers;

	/** Reads an album from the server's reply, where id and wallpapers are required. */
	public WpAlbumDetail(JSONObject json) throws JSONException {
		// getInt and getJSONArray throw JSONException when a key is missing or of the wrong type,
		// which ParseJsonResponseListener reports as BAD_RESPONSE; the optString fields fall back
		// to "".
		mId = json.getInt("id");
		mDetail = json.optString("detail");
		mCover = json.optString("cover");
		mPackageName = json.optString("package_name");
		JSONArray wallpapers = json.getJSONArray("wallpapers");
		mWallpapers = new ArrayList<>();
		for (int i = 0; i < wallpapers.length(); i++) {
			// getJSONObject throws for an element that is not an object, so one bad entry fails
			// the whole album.
			mWallpapers.add(new Wallpaper(wallpapers.getJSONObject(i)));
		}
	}

	private WpAlbumDetail(Parcel in) {
		mId = in.readInt();
		mDetail = in.readString();
		mCover = in.readString();
		mPackageName = in.readString();
		mWallpapers = in.createTypedArrayList(Wallpaper.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mDetail);
		dest.writeString(mCover);
		dest.writeString(mPackageName);
		dest.writeTypedList(mWallpapers);
	}

	public static final Creator<WpAlbumDetail> CREATOR = new Creator<WpAlbumDetail>() {
		@Override
		public WpAlbumDetail createFromParcel(Parcel in) {
			return new WpAlbumDetail(in);
		}

		@Override
		public WpAlbumDetail[] newArray(int size) {
			return new WpAlbumDetail[size];
		}
	};
}
