/*
 * Shows the radiation screen: a toolbar with up navigation and a fixed title, over a
 * RadiationFragment in R.id.contenido.
 */
package com.pelsafen.weather;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelsafen.weather.fragments.RadiationFragment;
import com.pelsafen.weather.view.AdFragmentActivity;

public class RadiacionActivity extends AdFragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.radiacion);

        FragmentManager fm = getSupportFragmentManager();
        Fragment mainFragment = fm.findFragmentById(R.id.contenido);
        // The fragment is only added when the container is empty, so after recreation the one the
        // FragmentManager restored is kept and not duplicated.
        if(mainFragment == null) {
	        Fragment radiationFragment = new RadiationFragment();
	
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.add(R.id.contenido, radiationFragment);
	        ft.commit();
        }
    }
}
