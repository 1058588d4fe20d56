package cn.m15.demo.wpalbum;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivid.launcher.theme.water.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, outside the default test run (mvn -q test -Dtest=ShowAlbum, with the album server
 * running): Robolectric plays Android, launching the app's launcher activity and running its main
 * looper until the album shows, then this prints what the album screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAlbum {

	@Test
	public void show() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, launch).setup().get();
		ImageView cover = activity.findViewById(R.id.iv_wp_album_cover);
		AppTest.waitUntil(() -> cover.getDrawable() != null);
		TextView desc = activity.findViewById(R.id.tv_wp_album_desc);
		GridView grid = activity.findViewById(R.id.lv_wp_album);
		System.out.println("Description: " + (desc.isShown() ? desc.getText() : "(none)"));
		System.out.println("Wallpapers in the grid: " + (grid.isShown() ? grid.getCount() - grid.getNumColumns() : 0));
		System.out.println("Cover arrived: " + (cover.getDrawable() != null));
	}
}
