package com.pelsafen.weather.view;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsafen.weather.helper.AppNavigation;

/**
 * Base of the app's screens. It sets no content view; subclasses set their own layout and turn
 * the Up button on, and the base takes Up to the ancestor screen.
 */
public class BaseFragmentActivity extends AppCompatActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			AppNavigation.navigateUp(this, false, 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
