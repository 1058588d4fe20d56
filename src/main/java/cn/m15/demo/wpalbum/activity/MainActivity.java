package cn.m15.demo.wpalbum.activity;

import android.os.Bundle;

import cn.m15.demo.wpalbum.fragment.WpAlbumDetailFragment;

/** The launcher activity: it hosts the album screen. */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new WpAlbumDetailFragment()).commit();
		}
	}
}
