/*
 * Shows a banner ad inside a container supplied by the caller and keeps that container hidden
 * until an ad actually arrives. The constructor starts the ads SDK, builds the AdView, registers
 * itself as its AdListener and puts the view into the container. load hides the container and
 * requests an ad. The onAdLoaded and onAdFailedToLoad callbacks then show the container or keep it
 * hidden and log the error. pause, resume and destroy forward the host's lifecycle to the AdView,
 * with destroy called last.
 */
package com.pelsafen.weather.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.pelsafen.weather.helper.AnalyticsLogger;

import app.core.format.AppLogger;

public class AdBanner extends AdListener {

	private final AdView adView;
	private ViewGroup container;
	
	public AdBanner(Activity activity, ViewGroup container) {
		// The completion callback is empty, so the ad view is created without waiting for
		// initialization to finish.
		MobileAds.initialize(activity, new OnInitializationCompleteListener() {
		    @Override
		    public void onInitializationComplete(InitializationStatus initializationStatus) {
		    }
		});
		adView = new AdView(activity);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdListener(this);
		this.container = container;
		if (this.container != null) {
			// Removes any earlier views so the container holds only this banner.
			this.container.removeAllViews();
			this.container.addView(adView);
		}
	}
	
	public void load() {
		// The container is hidden first so a failed or slow request never leaves an empty gap;
		// onAdLoaded reveals it.
		setContainerVisibility(View.GONE);
		AdRequest adRequest = new AdRequest.Builder().build();
		try {
			adView.loadAd(adRequest);
		} catch (Exception e) {
			AnalyticsLogger.logException(e);
		}
	}
	
	/**
	 * Only replaces the reference used for visibility changes; the AdView is not added to this
	 * container.
	 */
	public void resume(ViewGroup container) {
		this.container = container;
		adView.resume();
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode) {
		setContainerVisibility(View.GONE);
		
		// Error codes other than these four are not logged.
		switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				AnalyticsLogger.logAdRequest("ERROR_CODE_INTERNAL_ERROR");
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				AnalyticsLogger.logAdRequest("ERROR_CODE_INVALID_REQUEST");
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				AnalyticsLogger.logAdRequest("ERROR_CODE_NETWORK_ERROR");
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				AnalyticsLogger.logAdRequest("ERROR_CODE_NO_FILL");
				break;
		};
	}

	@Override
	public void onAdLoaded() {
		setContainerVisibility(View.VISIBLE);
	}
	
	public void pause() {
		adView.pause();
	}

	/**
	 * Does nothing without a container; exceptions from setVisibility are logged as a warning
	 * instead of being thrown.
	 */
	private void setContainerVisibility(int visibility) {
		if (container != null) {
			try {
				container.setVisibility(visibility);
			} catch (Exception e) {
				AppLogger.getInstance().warn("PubliView", e);
			}
		}
	}

	/**
	 * Destroys the AdView and empties the given container, which also becomes the stored
	 * reference.
	 */
	public void destroy(ViewGroup container) {
		adView.destroy();
		this.container = container;
		if (this.container != null) {
			this.container.removeAllViews();
		}
	}
}
