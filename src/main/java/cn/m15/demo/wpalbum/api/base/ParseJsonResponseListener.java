/*
 * Base for requests: onResponse parses the reply text into a JSONObject and passes it to the
 * subclass's parse, then gives the result to the ResultListener. A JSONException from either step
 * becomes a BAD_RESPONSE ApiError, which onError sends to the ApiErrorListener along with the tag
 * given at construction.
 */
package cn.m15.demo.wpalbum.api.base;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns a JSON reply into a result, or into an ApiError. */
public abstract class ParseJsonResponseListener<T> {

	public interface ResultListener<T> {
		void onResult(T result);
	}

	public interface ApiErrorListener {
		void onError(String tag, ApiError error);
	}

	private final String mTag;
	private final ResultListener<T> mResultListener;
	private final ApiErrorListener mErrorListener;

	protected ParseJsonResponseListener(String tag, ResultListener<T> resultListener, ApiErrorListener errorListener) {
		mTag = tag;
		mResultListener = resultListener;
		mErrorListener = errorListener;
	}

	protected abstract T parse(JSONObject json) throws JSONException;

	public void onResponse(String response) {
		T result;
		try {
			result = parse(new JSONObject(response));
		} catch (JSONException e) {
			onError(new ApiError(ApiError.BAD_RESPONSE));
			return;
		}
		// Called outside the try, so an exception thrown by the listener is not turned into
		// BAD_RESPONSE.
		mResultListener.onResult(result);
	}

	public void onError(ApiError error) {
		mErrorListener.onError(mTag, error);
	}
}
