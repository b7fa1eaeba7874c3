/*
 * Runs a configuration step by step. The user first picks a model in a separate list screen.
 * Editors for the parameters of the current language are then added below it in batches, and the
 * chosen model, the parameters and their values are finally passed to the setup screen. start()
 * resets everything and reloads the parameters from the local database, while next() either adds
 * the next batch of views or leaves the screen once every parameter is shown and valid. parameters
 * and parameterViews stay index-aligned: the view at position i edits parameters.get(i), so
 * parameterViews.size() is how far the user has got.
 */
package com.jalvaro.harvestexcellence.ui;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlavia.utils.analytics.AnalyticsSettings;
import com.torlavia.utils.analytics.GAAnalytics;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.HarvestFragment;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.Language;
import com.jalvaro.harvestexcellence.data.model.Model;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;
import com.jalvaro.harvestexcellence.ui.parameter.CheckboxParameterView;
import com.jalvaro.harvestexcellence.ui.parameter.ComboParameterView;
import com.jalvaro.harvestexcellence.ui.parameter.ParameterView;
import com.jalvaro.harvestexcellence.ui.parameter.ParameterViewNoValuesException;
import com.jalvaro.harvestexcellence.ui.parameter.SliderParameterView;
import com.jalvaro.harvestexcellence.ui.setup.SetupFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewConfigurationFragment extends HarvestFragment {

    /**
     * Request code for the model picker. It must stay below REQUEST_COMBO_START, since every code
     * from that base up is routed to a combo view.
     */
    private static final int REQUEST_MODEL = 1;

    /**
     * Base of the per-view request codes: the combo at position i of parameterViews uses 100 + i,
     * and onActivityResult subtracts this base to find that view again.
     */
    private static final int REQUEST_COMBO_START = 100;

    public static NewConfigurationFragment newInstance() {
        return new NewConfigurationFragment();
    }

    /**
     * Stays null until the picker returns a model. Views built by next() receive whatever model is
     * set at that moment.
     */
    private Model model = null;
    private Language language;

    private ScrollView parametersScroller;
    private LinearLayout parametersWrapper;
    /**
     * The full ordered parameter list for the language; parameterViews always covers a prefix of
     * it.
     */
    private List<Parameter> parameters;
    private List<ParameterView> parameterViews;
    private View toolbar;
    private View toolbarNext;
    private View toolbarDone;
    private ParameterView.OnValueChangeListener parameterValueChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Infla il layout
        View v = inflater.inflate(R.layout.fragment_new_configuration, container, false);

        // Imposta le sezioni fisse in maiuscolo
        TextView modelTitle = (TextView) v.findViewById(R.id.model_title);
        // The fixed labels are upper-cased at runtime with the device's default locale, so the
        // layout strings can stay in normal case.
        modelTitle.setText(modelTitle.getText().toString().toUpperCase(Locale.getDefault()));
        TextView nextLabel = (TextView) v.findViewById(R.id.next_label);
        TextView doneLabel = (TextView) v.findViewById(R.id.done_label);
        nextLabel.setText(nextLabel.getText().toString().toUpperCase(Locale.getDefault()));
        doneLabel.setText(doneLabel.getText().toString().toUpperCase(Locale.getDefault()));

        // Imposta il contenitore della lista parametri
        parametersScroller = (ScrollView) v.findViewById(R.id.scroll);
        parametersWrapper = (LinearLayout) v.findViewById(R.id.parameters);

        // Imposta la lista dei parametri
        parameters = new ArrayList<>();
        // Both lists start empty here; start() clears and refills them on each reset.
        parameterViews = new ArrayList<>();

        // Imposta la barra dei controlli
        toolbar = v.findViewById(R.id.toolbar);
        toolbarNext = v.findViewById(R.id.next);
        toolbarDone = v.findViewById(R.id.done);

        // Effettua il return
        return v;
    }

    /**
     * The lint suppression covers the LayoutTransition calls, which run only behind the SDK checks
     * below.
     */
    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Imposta il titolo
        setHarvestHeaderIconAndTitle(0, R.string.configuration);

        // Effettua il setup
        start();

        // Crea le animazioni
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // One transition object animates both the parameter list and the content container.
            // From Jelly Bean on, the disappearing types are turned off, so views removed by
            // start() vanish without animating.
            LayoutTransition layoutTransition = new LayoutTransition();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            }
            parametersWrapper.setLayoutTransition(layoutTransition);
            ((ViewGroup) getView().findViewById(R.id.new_configuration_content)).setLayoutTransition(layoutTransition);
        }

    }

    /**
     * Resets the screen for the current language: clears the model, removes every parameter view
     * and reloads the parameter list. It builds no parameter views itself; the first batch appears
     * only after a model is picked, through onActivityResult.
     */
    private void start() {
        // Attiva il database
        SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getReadableDatabase();
        DatabaseQuery dbQuery = new DatabaseQuery(db);

        // Legge la lingua in uso
        language = getHarvestSelectedLanguage(db);
        Log.i("HARVEST", "Nuova configurazione in lingua: " + language);

        // Imposta il modello come non selezionato
        model = null;
        ((TextView) getView().findViewById(R.id.model_name)).setText(R.string.select);

        // Imposta il click sul blocco del modello
        getView().findViewById(R.id.model).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewConfigurationModelsActivity.class);
                intent.putExtra("language_id", language.getId());
                if (model != null) {
                    intent.putExtra("selected_id", model.getId());
                }
                startActivityForResult(intent, REQUEST_MODEL);
            }
        });

        // Cancella le viste e la lista dei parametri
        for (ParameterView v : parameterViews) {
            parametersWrapper.removeView(v);
        }
        parameterViews.clear();
        parameters.clear();

        // Legge la lista dei parametri
        parameters.addAll(dbQuery.getParameters(language.getId()));

        Log.i("HARVEST", "Parametri da impostare: " + parameters.size());
        for (Parameter p : parameters) {
            Log.v("HARVEST", "  - " + p);
        }

        // Imposta i valori dei bottoni
        toolbar.setVisibility(View.GONE);
        View.OnClickListener nextOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        };
        toolbarNext.setOnClickListener(nextOnClickListener);
        // Both buttons run next(), which decides between adding a batch and finishing.
        toolbarDone.setOnClickListener(nextOnClickListener);

        // Imposta il change listener delle viste dei parametri
        parameterValueChangeListener = new ParameterView.OnValueChangeListener() {
            @Override
            public void onValueChange(ParameterView v) {
                updateNextDoneVisibility();
                // A valid crops value advances without a button press. If every parameter is
                // already shown and valid, this call goes straight to the setup screen.
                if (v.isParameterValueOk() && "Crops".equalsIgnoreCase(v.getParameter().getType())) {
                    // Mostra il divisore sotto il combo delle coltivazioni
                    if (v instanceof ComboParameterView) {
                        ((ComboParameterView) v).showDivider();
                    }
                    next();
                }
            }
        };

        // Chiude il database
        db.close();
    }

    /**
     * Called from the buttons, from a valid crops value and from the first model pick. It either
     * appends the next batch of parameter views or, when every parameter has a view and all values
     * are valid, builds the result bundle and moves on.
     */
    private void next() {
        // Controlla se sono stati impostati tutti i valori
        boolean allParamterViewsValueOk = true;
        for (ParameterView v : parameterViews) {
            if (!v.isParameterValueOk()) {
                allParamterViewsValueOk = false;
            }
        }
        // Some parameters still have no view: the next batch is shown. Otherwise, once every shown
        // value is valid, the setup screen follows; until then there is nothing to do.
        if (parameters.size() != parameterViews.size()) {
            // Imposta la lista dei parametri da visualizzare
            List<Parameter> showParameters = new ArrayList<>();
            // The number of existing views is also the index of the first parameter without a
            // view; with 6 parameters and 2 views, the batch starts at index 2.
            int startIndex = parameterViews.size();
            showParameters.add(parameters.get(startIndex));
            // A batch always holds its first parameter and grows while the next one shares that
            // first parameter's group id, stopping right after a Crops parameter. For example,
            // groups A, A, B with types x, Crops, y give a batch of two: x and Crops.
            for (int nextIndex = startIndex+1; parameters.size() > nextIndex; nextIndex++) {
                if (parameters.get(nextIndex).getGroupId() == showParameters.get(0).getGroupId() && !("Crops".equalsIgnoreCase(showParameters.get(showParameters.size()-1).getType()))) {
                    showParameters.add(parameters.get(nextIndex));
                } else {
                    break;
                }
            }
            Log.i("HARVEST", "Parametri da visualizzare: " + showParameters.size());
            for (Parameter p : showParameters) {
                Log.v("HARVEST", "  - " + p);
            }

            // Riapre il database
            SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getReadableDatabase();
            // The finally block closes the database even when a view cannot find its values.
            try {
                // Position inside the batch, used to look ahead at the following parameter when
                // deciding on a combo divider.
                int index = 0;
                // Per ogni parametro, crea la vista relativa
                for (Parameter p : showParameters) {
                    ParameterView parameterView = null;

                    if (p.getFieldType().equals(Parameter.FIELD_TYPE_SLIDER)) {
                        parameterView = new SliderParameterView(this, p, model, db);
                    } else if (p.getFieldType().equals(Parameter.FIELD_TYPE_COMBO)) {
                        // Controlla se si tratta dell'ultimo parametro del gruppo
                        // In questo caso non viene mostrato il divisore
                        boolean dividerVisible = index < (showParameters.size() - 1) && !(showParameters.get(index + 1).isHighlightTitle());
                        // Controlla se si tratta del parametro del tipo di coltivazione
                        boolean isCropsParameter = "Crops".equals(p.getType());
                        // dividerVisible is true only when another parameter follows in this batch
                        // and has no highlighted title, so the last combo of a batch shows no
                        // divider.
                        if (isCropsParameter) {
                            // The request code equals the index this view will get once it is
                            // added below. With 3 views already present, the code is 103, which
                            // maps back to index 3.
                            parameterView = new CropsComboParameterView(this, p, model, db, REQUEST_COMBO_START + parameterViews.size(), dividerVisible);
                        } else {
                            parameterView = new ComboParameterView(this, p, model, db, REQUEST_COMBO_START + parameterViews.size(), dividerVisible);
                        }
                    } else if (p.getFieldType().equals(Parameter.FIELD_TYPE_CHECKBOX)) {
                        parameterView = new CheckboxParameterView(this, p, model, db);
                    }

                    // Imposta l'evento
                    parameterView.setOnValueChangeListener(parameterValueChangeListener);
                    // Aggiunge la vista del parametro alla lista
                    parameterViews.add(parameterView);
                    // Aggiunge la vista alla view
                    parametersWrapper.addView(parameterView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    index++;
                }
            } catch (ParameterViewNoValuesException x) {
                // Errore di configurazione mancata
                Log.e("HARVEST", "Impossibile leggere dal DB i valori del parametro: " + x.getParameter());
                // Crea un dialog e chiude
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                // Views added before the failing parameter stay on screen. The dialog cannot be
                // cancelled, so Close, which runs the activity's back action, is the only way out.
                alert.setMessage(R.string.configuration_error);
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                });
                alert.show();
            } finally {
                // Chiude il database
                db.close();
            }

            // Scrolla in basso
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This runs after the animation duration, so the layout transition has placed
                    // the new views before the scroll. Visibility is refreshed here because fresh
                    // views may not yet hold valid values.
                    updateNextDoneVisibility();
                    parametersScroller.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, getResources().getInteger(R.integer.animation_duration));
        }
        else if (allParamterViewsValueOk) {
            // Tutti i parametri sono stati impostati, si procede al menu successivo
            // Crea il bundle con i vari valori
            Bundle args = new Bundle();
            args.putSerializable("model", model);
            // The cast holds because start() creates parameters as an ArrayList.
            args.putSerializable("parameters", (ArrayList<Parameter>) parameters);
            // Values are gathered in view order, so parameters_values.get(i) belongs to
            // parameters.get(i).
            ArrayList<ParameterValue> parametersValues = new ArrayList<>();
            for (ParameterView p : parameterViews) {
                parametersValues.add(p.getParameterValue());
            }
            args.putSerializable("parameters_values", parametersValues);

            // Passa al successivo fragment
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The setup fragment replaces this one in the same container.
            ft.replace(R.id.content_fragment, SetupFragment.newInstance(args));
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();

            // Traccia su analytics la chiusura
            String trackLabel = model.getName() + " / " + getCropName(parameters, parametersValues);
            // The event label joins the model name and a crop name found from the parameters and
            // their values, for example "name / crop".
            GAAnalytics.sharedInstance().trackEvent(AnalyticsSettings.analytics_CONFIG_Category, AnalyticsSettings.analytics_CONFIG_done, trackLabel, 0L);
        }
    }

    /**
     * The whole toolbar shows only when every displayed value is valid. Next shows when parameters
     * remain and Done when all are displayed. With 5 parameters and 3 valid views, the result is
     * toolbar plus Next; with 5 valid views, Done; with any invalid view, nothing.
     */
    private void updateNextDoneVisibility() {
        // Controlla se sono stati impostati tutti i valori
        boolean allParamterViewsValueOk = true;
        for (ParameterView v : parameterViews) {
            if (!v.isParameterValueOk()) {
                allParamterViewsValueOk = false;
            }
        }
        // Controlla se sono stati impostati tutti i parametri
        boolean allParametersDisplayed = parameterViews.size() == parameters.size();
        toolbar.setVisibility(allParamterViewsValueOk ? View.VISIBLE : View.GONE);
        toolbarNext.setVisibility((allParamterViewsValueOk && !allParametersDisplayed) ? View.VISIBLE : View.GONE);
        toolbarDone.setVisibility((allParamterViewsValueOk && allParametersDisplayed) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODEL) {
            if (resultCode == Activity.RESULT_OK) {
                // Each successful pick replaces the model and updates its label.
                model = (Model) data.getSerializableExtra("model");
                ((TextView) getView().findViewById(R.id.model_name)).setText(model.getName());

                // Only the first pick builds views. A later pick changes the model but keeps the
                // existing views, which were built with the earlier one.
                if (parameterViews.size() == 0) {
                    // First loading
                    next();
                }
            }
        } else if (requestCode >= REQUEST_COMBO_START) {
            // Forward alle ComboParameterView
            int parameterViewIndex = requestCode - REQUEST_COMBO_START;
            // The bounds check drops results for indexes that no longer have a view, for example
            // after start() cleared the list. Only combo views receive the forwarded result.
            if (parameterViewIndex < parameterViews.size() && (parameterViews.get(parameterViewIndex) instanceof ComboParameterView)) {
                ((ComboParameterView) parameterViews.get(parameterViewIndex)).onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // Comportamento di default
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Controlla se la lingua del dispositivo è cambiata
        String currentLanguageCode = getHarvestSettings().getString(HarvestActivity.SETTINGS_KEY_SELECTED_LANGUAGE_CODE, "");
        // The stored code falls back to "" when the key is absent. Any mismatch reruns start(),
        // which discards the picked model and every entered value.
        if (language == null || !currentLanguageCode.equals(language.getCode())) {
            // Lingua cambiata
            start();
        }
    }
}
