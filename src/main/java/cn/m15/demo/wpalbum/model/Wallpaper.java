/*
 * Holds one wallpaper's image URL, read from a JSON object or from a Parcel; the Parcel
 * constructor must read what writeToParcel writes.
 */
package cn.m15.demo.wpalbum.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Wallpaper implements Parcelable {
	/** The image's URL. */
	public String mSource;

	public Wallpaper(JSONObject json) {
		// optString gives "" rather than null when "source" is missing.
		mSource = json.optString("source");
	}

	private Wallpaper(Parcel in) {
		mSource = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSource);
	}

	public static final Creator<Wallpaper> CREATOR = new Creator<Wallpaper>() {
		@Override
		public Wallpaper createFromParcel(Parcel in) {
			return new Wallpaper(in);
		}

		@Override
		public Wallpaper[] newArray(int size) {
			return new Wallpaper[size];
		}
	};
}
