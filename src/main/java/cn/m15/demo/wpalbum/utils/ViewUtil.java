package cn.m15.demo.wpalbum.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtil {

	public static View f(Activity activity, int id) {
		return activity.findViewById(id);
	}

	public static View f(View view, int id) {
		return view.findViewById(id);
	}

	public static void removeGlobalOnLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}
}
