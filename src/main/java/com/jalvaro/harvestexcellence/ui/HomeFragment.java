/*
 * Home screen fragment with buttons to start a new configuration or open the saved ones, plus a
 * hero image. Each button swaps a new fragment into the content_fragment container. In onStart it
 * loads the image and shows the saved configurations button only when the database reports saved
 * settings. Between onResume and onPause it listens on the local broadcast manager for
 * HarvestActivity.HERO_IMAGE_FOUND and reloads the image through the handler. onPause unregisters
 * the receiver and drops any pending handler callbacks, so no reload runs while the fragment is
 * paused.
 */
package com.jalvaro.harvestexcellence.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.HarvestFragment;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class HomeFragment extends HarvestFragment
{
    /**
     * Created in onCreateView, which runs on the UI thread, so posted reloads run on that thread.
     */
    private Handler uiHandler;
    private ImageView heroImage;
    /**
     * Non-null only between onResume and onPause; the null check in onPause relies on this.
     */
    private BroadcastReceiver onHeroImageFound;

    public static HomeFragment newInstance()
    {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        uiHandler = new Handler();

        View v = inflater.inflate(R.layout.fragment_home, container, false);

        TextView newConfigurationButtonLabel = (TextView) v.findViewById(R.id.new_configuration_label);
        TextView savedConfigurationButtonLabel = (TextView) v.findViewById(R.id.saved_configurations_label);
        newConfigurationButtonLabel.setText(newConfigurationButtonLabel.getText().toString().toUpperCase(Locale.getDefault()));
        savedConfigurationButtonLabel.setText(savedConfigurationButtonLabel.getText().toString().toUpperCase(Locale.getDefault()));

        v.findViewById(R.id.new_configuration).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Replace removes this fragment, and since nothing is added to the back stack, the
                // system back key is left to the activity's own handling.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content_fragment, NewConfigurationFragment.newInstance());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        });
        v.findViewById(R.id.saved_configurations).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content_fragment, SavedConfigurationsFragment.newInstance());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        });

        heroImage = (ImageView) v.findViewById(R.id.hero_image);

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs after onCreateView, so heroImage and getView() are already set here.
        loadHeroImage();

        // A fresh helper and readable database are opened for this one query and closed straight
        // after; the button is hidden when there are no saved settings.
        SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getReadableDatabase();
        getView().findViewById(R.id.saved_configurations).setVisibility(new DatabaseQuery(db).hasSavedSettings() ? View.VISIBLE : View.GONE);
        db.close();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A new receiver is created on each resume, pairing with the unregister and reset in
        // onPause.
        onHeroImageFound = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The reload is posted through the handler so that removeCallbacksAndMessages in
                // onPause can cancel it if it has not yet run.
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadHeroImage();
                    }
                });
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onHeroImageFound, new IntentFilter(HarvestActivity.HERO_IMAGE_FOUND));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (onHeroImageFound != null)
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onHeroImageFound);
            onHeroImageFound = null;
        }
        uiHandler.removeCallbacksAndMessages(null);
    }

    protected void loadHeroImage()
    {
        // Loads whatever URL HarvestActivity.getHeroImageUrl returns for this context into
        // heroImage without a fade; both callbacks are empty, so a failed load is simply ignored.
        Picasso.with(getContext()).load(HarvestActivity.getHeroImageUrl(getContext())).noFade().into(heroImage, new Callback()
        {
            @Override
            public void onSuccess()
            {
            }

            @Override
            public void onError()
            {
            }
        });
    }
}
