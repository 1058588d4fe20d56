package cn.m15.demo.wpalbum.activity;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

	/** True while the activity may still be touched: it exists and is neither finishing nor destroyed. */
	public static boolean isAvailable(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}
}
