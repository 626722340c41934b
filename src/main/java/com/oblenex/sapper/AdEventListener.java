package com.oblenex.sapper;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * Shows the banner and sets adsEnabled when an ad loads; hides it and clears adsEnabled when one
 * fails.
 */
final class AdEventListener extends AdListener
{
	final AnalyticsApplication application;
	private final AdView adView;

	AdEventListener(AnalyticsApplication app, AdView view)
	{
		application = app;
		adView = view;
	}

	@Override
	public final void onAdLoaded()
	{
		application.adsEnabled = true;
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onAdFailedToLoad(int errorCode)
	{
		application.adsEnabled = false;
		adView.setVisibility(View.GONE);
	}
}
