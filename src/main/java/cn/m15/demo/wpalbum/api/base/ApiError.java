package cn.m15.demo.wpalbum.api.base;

public class ApiError {
	/** The server could not be reached or answered with an HTTP error. */
	public static final int REQUEST_FAILED = 2001;
	/** The reply was not the JSON that was expected. */
	public static final int BAD_RESPONSE = 2002;
	/** No network connection: nothing was sent. */
	public static final int NO_CONNECTION = 2005;

	public final int mErrorCode;

	public ApiError(int errorCode) {
		mErrorCode = errorCode;
	}
}
