package cn.m15.demo.wpalbum.utils;

public class ImageUrlUtil {

	/** The URL of the image scaled by the server to the given width, its height kept in proportion. */
	public static String getThumb(String url, int width) {
		return url + "?w=" + width;
	}
}
