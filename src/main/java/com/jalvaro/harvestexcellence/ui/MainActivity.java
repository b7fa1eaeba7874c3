/*
 * Hosts the main screen: a side drawer whose list swaps fragments into content_fragment, a header
 * toggle that opens and closes the drawer, and a version line in the drawer. It always starts on
 * HomeFragment, calls sync() in onStart and cancelPendingSync() in onStop, and reports progress in
 * silent mode. Back first closes an open drawer. Otherwise it sends a SetupFragment opened from a
 * saved setting back to the saved list and any other non-home fragment to HomeFragment. Only on
 * home does it fall through to the default behaviour.
 */
package com.jalvaro.harvestexcellence.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.ui.setup.SetupFragment;

public class MainActivity extends HarvestActivity
{
    private DrawerLayout drawerLayout;
    private View drawer;
    private ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        findViewById(R.id.toggle_drawer).setVisibility(View.VISIBLE);
        // header_back may be missing from this layout, hence the null check, whereas toggle_drawer
        // is used without one.
        if (findViewById(R.id.header_back) != null)
        {
            findViewById(R.id.header_back).setVisibility(View.GONE);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawer = findViewById(R.id.drawer);

        findViewById(R.id.toggle_drawer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (drawerLayout.isDrawerOpen(drawer))
                    drawerLayout.closeDrawers();
                else
                    drawerLayout.openDrawer(drawer);
            }
        });

        drawerList = (ListView) findViewById(R.id.drawer_list);
        // Each row holds an icon resource, a title resource and a fragment class. The click
        // handler creates the class at index 2 by reflection, so every listed fragment needs an
        // accessible no-argument constructor.
        final Object[][] drawerItems = {
                { R.drawable.imghome, R.string.home, HomeFragment.class },
                { R.drawable.imgsettings, R.string.settings, SettingsFragment.class },
                { R.drawable.imgsavedconfig, R.string.saved_configurations, SavedConfigurationsFragment.class },
                 { R.drawable.imgcontactus, R.string.contactus, ContactUsFragment.class },
                { R.drawable.imglegalnotices, R.string.legal_notices, PrivacyFragment.class },
        };
        drawerList.setAdapter(new ArrayAdapter<Object>(this, R.layout.item_generic_square_icon, drawerItems)
        {
            @Override
            public View getView(int position, View v, ViewGroup parent)
            {
                // Rows are recycled: a view passed in is reused, and only its icon and text are
                // reset from drawerItems.
                if (v == null)
                    v = getLayoutInflater().inflate(R.layout.item_generic_square_icon, parent, false);

                ((ImageView)v.findViewById(R.id.icon)).setImageResource((Integer)drawerItems[position][0]);
                ((TextView)v.findViewById(R.id.text)).setText((Integer)drawerItems[position][1]);

                return v;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                drawerLayout.closeDrawers();
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
                // Choosing the screen already shown changes nothing beyond closing the drawer.
                if (currentFragment.getClass() == drawerItems[position][2])
                {
                    drawerLayout.closeDrawers();
                }
                else if (drawerItems[position][2] instanceof Class)
                {
                    try
                    {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // If the class cannot be instantiated, InstantiationException or
                        // IllegalAccessException is logged and the current fragment stays in
                        // place.
                        ft.replace(R.id.content_fragment, ((Class<Fragment>) drawerItems[position][2]).newInstance());
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }
                    catch (InstantiationException x)
                    {
                        Harvest.logError(x);
                    }
                    catch (IllegalAccessException x)
                    {
                        Harvest.logError(x);
                    }
                }
                else
                    Toast.makeText(MainActivity.this, "Not implemented yet.", Toast.LENGTH_SHORT).show();
            }
        });

        try
        {
            // For example, versionName "1.2" and versionCode 5 give "v 1.2 (5)"; if the package is
            // not found, the version line is hidden instead.
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.drawer_version)).setText(String.format("v %s (%d)", pkgInfo.versionName, pkgInfo.versionCode));
        }
        catch (PackageManager.NameNotFoundException x)
        {
            findViewById(R.id.drawer_version).setVisibility(View.GONE);
        }

        // Home replaces whatever is in the container on every onCreate, including when the
        // activity is recreated.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_fragment, HomeFragment.newInstance());
        ft.commit();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with cancelPendingSync in onStop, so a sync is requested each time the activity
        // becomes visible.
        sync();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        cancelPendingSync();
    }

    @Override
    protected Mode getProgressMode()
    {
        return Mode.SILENT;
    }

    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(drawer))
        {
            drawerLayout.closeDrawers();
        }
        else
        {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
            // A SetupFragment carrying a savedSettingId argument was opened from the saved list,
            // so back returns there; this check assumes a SetupFragment always has an arguments
            // bundle.
            if (currentFragment.getClass() == SetupFragment.class && currentFragment.getArguments().containsKey("savedSettingId"))
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_fragment, SavedConfigurationsFragment.newInstance());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
            else if (currentFragment.getClass() != HomeFragment.class)
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_fragment, HomeFragment.newInstance());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
            else
            {
                // Only from HomeFragment does back reach the default activity handling.
                super.onBackPressed();
            }
        }
    }
}
