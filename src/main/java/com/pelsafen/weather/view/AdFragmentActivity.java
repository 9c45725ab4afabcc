/*
 * Base activity that shows its layout with an ad banner placed in the view whose id is ads. The
 * banner is loaded on creation, and pause, resume and destroy are passed through to it. Subclasses
 * may override getLayoutResource, but the layout they return must contain that view.
 */
package com.pelsafen.weather.view;

import android.os.Bundle;
import android.view.ViewGroup;

import com.pelsafen.weather.R;

public class AdFragmentActivity extends BaseFragmentActivity {

  private AdBanner adHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(getLayoutResource());
    ViewGroup adLayout = (ViewGroup) findViewById(R.id.ads);
    adHelper = new AdBanner(this, adLayout);
    adHelper.load();
  }

  @Override
  protected void onDestroy() {
    if (adHelper != null) {
      adHelper.destroy((ViewGroup) findViewById(R.id.ads));
      // Cleared so that later lifecycle calls skip the banner once it has been destroyed.
      adHelper = null;
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    if (adHelper != null) {
      adHelper.pause();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adHelper != null) {
      adHelper.resume((ViewGroup) findViewById(R.id.ads));
    }
  }

  public int getLayoutResource() {
    return R.layout.ad_content;
  }
}
