/*
 * Shows the splash screen with a hero image and starts a sync after a delay whenever the activity
 * starts. The delay is 1500 ms until the first successful sync, and 0 after that. onStop cancels
 * both the posted runnable and any pending sync, and the next onStart posts it again. When the
 * sync succeeds, the splash finishes itself half a second later and opens either the region
 * selection screen or the main screen, depending on whether a language is already selected.
 */
package com.jalvaro.harvestexcellence.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.model.Language;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class SplashActivity extends HarvestActivity {

	private ImageView heroImage;
	private ImageView logoNh;
	private ImageView logoHarvest;

	/**
	 * Becomes false in onSyncOk, which drops the sync delay on later starts from 1500 ms to 0.
	 */
	private boolean firstRun = true;

	private String heroImageUrl;

	/**
	 * Holds the delayed sync runnable so onStop can remove it with removeCallbacksAndMessages.
	 */
	private final Handler syncHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// picasso preload
		heroImageUrl = HarvestActivity.getHeroImageUrl(this);
		// With NetworkPolicy.OFFLINE, this fetch reads only from Picasso's cache and does not go
		// to the network.
		Picasso.with(getApplicationContext())
			.load(heroImageUrl)
			.networkPolicy(NetworkPolicy.OFFLINE)
			.fetch();

		setContentView(R.layout.activity_splash);

		heroImage = (ImageView) findViewById(R.id.hero_image);
		logoNh = (ImageView) findViewById(R.id.logo_nh);
		logoHarvest = (ImageView) findViewById(R.id.imageView);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// load a new picture
		Picasso.with(this).load(heroImageUrl).noFade().into(heroImage);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The sync runs on this handler's thread after the delay, and only while the activity is
		// started.
		syncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sync();
			}
		}, firstRun ? 1500 : 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A sync still waiting or running is dropped; the next start posts it again.
		syncHandler.removeCallbacksAndMessages(null);
		cancelPendingSync();
	}

	/**
	 * Reloads the hero image from the current URL; both the success and the error callbacks do
	 * nothing.
	 */
	@Override
	protected void loadHeroImage() {
		// load the hero image
		Picasso.with(this).load(HarvestActivity.getHeroImageUrl(this)).noFade().into(heroImage, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError() {

			}
		});
	}

	@Override
	protected void onSyncOk() {
		Log.d("SYNC", "SplashActivity.onSyncOk()");
		// Setting firstRun to false here means a later restart syncs with no delay.
		firstRun = false;

		// close the splash after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SplashActivity.this.finish();
			}
		}, 500);

		// A null language means none has been chosen, so region selection is opened with
		// "first_configuration" set to true.
		Language selectedLanguage = getSelectedLanguage();
		if (selectedLanguage == null) {
			Log.w("HARVEST", "Avvio selezione lingua");
			Intent intent = new Intent(this, RegionSelectionActivity.class);
			intent.putExtra("first_configuration", true);
			startActivity(intent);
		} else {
			Log.i("HARVEST", "Lingua selezionata: " + selectedLanguage);
			startActivity(new Intent(this, MainActivity.class));
		}
	}
}
