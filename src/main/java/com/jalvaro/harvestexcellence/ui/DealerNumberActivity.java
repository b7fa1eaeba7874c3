/*
 * Lets the user view, edit and store the dealer number kept in the harvest settings, and opens the
 * dealer locator. The first_configuration intent extra selects one of two modes. When it is set,
 * the screen fades in, shows no header back action, and shows a Skip/Done toolbar that leads on to
 * MainActivity; Done refuses a blank number. Otherwise the toolbar is hidden and the header back
 * button behaves like the system back key. Every back press saves the trimmed text, while Skip
 * leaves without saving.
 */
package com.jalvaro.harvestexcellence.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;

import info.done.utils.TypefacesBuffer;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DealerNumberActivity extends HarvestActivity
{
    private EditText dealerNumberEdit;
    private TextView locateButtonLabel;
    private View locateButton;
    /**
     * Read from the intent in onCreate and checked again in onBackPressed to choose the exit
     * animation.
     */
    private boolean firstConfiguration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealer_number);

        firstConfiguration = getIntent().getBooleanExtra("first_configuration", false);
        // In first configuration the header back is set with neither a label nor a listener, so
        // the user leaves through the toolbar or the system back key.
        if (firstConfiguration)
        {
            overridePendingTransition(R.anim.fade_in, R.anim.null_translate);
            this.setHarvestHeaderBack(null, null);
        }
        setHarvestHeaderIconAndTitle(R.drawable.imgdealerphone_header, R.string.dealer_number);
        // Outside first configuration the header back goes through onBackPressed, so the number is
        // saved the same way as with the system back key.
        if (!firstConfiguration)
        {
            this.setHarvestHeaderBack(R.string.back, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        }

        dealerNumberEdit = (EditText) findViewById(R.id.dealer_number);
        dealerNumberEdit.setTypeface(TypefacesBuffer.get(this, "DINPro-Medium.ttf"));
        // Prefills the field with the stored number, or with an empty string if none has been
        // saved yet.
        dealerNumberEdit.setText(getHarvestSettings().getString(SETTINGS_KEY_DEALER_NUMBER, ""));
        dealerNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The hint shows only while the field lacks focus, so an empty field looks blank
                // while it is being edited.
                dealerNumberEdit.setHint(!hasFocus ? getString(R.string.dealer_number_empty) : null);
            }
        });

        locateButton = findViewById(R.id.dealer_locate);
        locateButtonLabel = (TextView) findViewById(R.id.dealer_locate_label);
        // The label text from the layout is upper-cased with the device's default locale, and so
        // are the toolbar labels below.
        locateButtonLabel.setText(locateButtonLabel.getText().toString().toUpperCase(Locale.getDefault()));
        locateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(DealerNumberActivity.this, DealerLocatorActivity.class));
            }
        });


        View toolbar = findViewById(R.id.toolbar);
        if (firstConfiguration)
        {
            TextView toolbarSkip = (TextView) findViewById(R.id.skip);
            TextView toolbarDone = (TextView) findViewById(R.id.done);

            toolbarSkip.setText(toolbarSkip.getText().toString().toUpperCase(Locale.getDefault()));
            toolbarDone.setText(toolbarDone.getText().toString().toUpperCase(Locale.getDefault()));

            toolbarSkip.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Skip finishes without calling saveDealerNumber, so any text typed here is
                    // dropped.
                    finish();
                    startActivity(new Intent(DealerNumberActivity.this, MainActivity.class));
                }
            });
            toolbarDone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Blank means empty or whitespace only; for example "   " raises the alert and
                    // the user stays on this screen.
                    if (StringUtils.isBlank(dealerNumberEdit.getText().toString()))
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(DealerNumberActivity.this);
                        alert.setMessage(R.string.enter_dealer_number_alert);
                        alert.setCancelable(false);
                        alert.setPositiveButton(R.string.ok, null);
                        alert.show();
                    }
                    else
                    {
                        saveDealerNumber();

                        finish();
                        startActivity(new Intent(DealerNumberActivity.this, MainActivity.class));
                    }
                }
            });
        }
        else
        {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the trimmed text, so " 123 " is saved as "123" and whitespace-only input as an empty
     * string; commit writes the change synchronously.
     */
    private void saveDealerNumber()
    {
        SharedPreferences.Editor settingsEditor = getHarvestSettings().edit();
        settingsEditor.putString(SETTINGS_KEY_DEALER_NUMBER, StringUtils.trimToEmpty(dealerNumberEdit.getText().toString()));
        settingsEditor.commit();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Saves on every back press, blank or not, unlike Done, which rejects blank input.
        saveDealerNumber();
        if (firstConfiguration)
        {
            // This fade-out exit mirrors the fade-in entry used when first_configuration is set.
            overridePendingTransition(R.anim.null_translate, R.anim.fade_out);
        }
    }
}
