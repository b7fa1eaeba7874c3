/*
 * Drives the screen that shows a machine setup for one model and its parameter values. The data
 * comes from a saved row in SQLite when the arguments carry savedSettingId, or otherwise from
 * serialized arguments for a new configuration. Three sections (parameters, the recommended and
 * my-setup tables, and optimizations) are toggled by toolbar buttons, and each show method first
 * hides all three through showReset. parameters and parametersValues are index-aligned: parameter
 * views write into parametersValues, showSetup reads the crop value from it to find the
 * recommended Setting and rebuild the JSON tables, and save persists the ids and tables.
 * onActivityResult sends results back to parameter combos, my-setup rows or the optimization list
 * by request-code range.
 */
package com.jalvaro.harvestexcellence.ui.setup;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavia.utils.LocalizeUtils;
import com.torlavia.utils.analytics.AnalyticsSettings;
import com.torlavia.utils.analytics.GAAnalytics;
import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestFragment;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.Model;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;
import com.jalvaro.harvestexcellence.data.model.SavedSetting;
import com.jalvaro.harvestexcellence.data.model.Setting;
import com.jalvaro.harvestexcellence.ui.CropsComboParameterView;
import com.jalvaro.harvestexcellence.ui.parameter.CheckboxParameterView;
import com.jalvaro.harvestexcellence.ui.parameter.ComboParameterView;
import com.jalvaro.harvestexcellence.ui.parameter.ParameterView;
import com.jalvaro.harvestexcellence.ui.parameter.ParameterViewNoValuesException;
import com.jalvaro.harvestexcellence.ui.parameter.SliderParameterView;

import info.done.utils.TypefacesBuffer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupFragment extends HarvestFragment {
    /**
     * The arguments must hold either an int savedSettingId, or the serializable entries model,
     * parameters and parameters_values that onCreateView reads in new-configuration mode.
     */
    public static SetupFragment newInstance(Bundle args) {
        SetupFragment f = new SetupFragment();
        f.setArguments(args);
        return f;
    }

    private Model model = null;
    /**
     * Index-aligned with parametersValues: entry i of one belongs to entry i of the other, which
     * the value listener, showSetup and save all rely on.
     */
    private List<Parameter> parameters;
    private List<ParameterValue> parametersValues;
    private List<ParameterView> parameterViews;

    private SavedSetting savedSetting = null;
    /**
     * Id of the Setting whose tables are currently loaded; 0 means no tables have been built yet,
     * which showSetup uses to tell a first load from a change.
     */
    private int setupSettingId = 0;
    /**
     * Rows of the recommended setup as loaded from the Setting or the saved row; tableMySetup
     * starts as a copy of it and holds the user's edits.
     */
    private JSONArray tableRecommended;
    private JSONArray tableMySetup;

    /**
     * Stays null until showSetup builds the tables; save and onActivityResult check it before use.
     */
    private EditableSettingTableAdapter mySetupListAdapter = null;
    private OptimizationAdapter settingOptimizationAdapter = null;
    /**
     * Optimization lines, one JSONObject each, appended by onActivityResult and persisted by save.
     */
    protected JSONArray tableOptimization = null;

    /**
     * Assigned only after the data has loaded, so the lifecycle methods use a non-null value as
     * the sign that the view was fully wired.
     */
    private View focusGrabber;

    private ViewGroup parametersSection;
    private LinearLayout parametersWrapper;
    private ImageView parametersButton;

    private ViewGroup setupSection;
    private ImageView setupButton;

    private ViewGroup optimizationSection;
    private ImageView optimizationButton;
    private ListView optimizationList;
    private LinearLayout recommendedList, mySetupList;
    private ViewPager setupPager;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_setup, container, false);

        //Estraggo i dati del salvataggio dal database
        if (getArguments().containsKey("savedSettingId")) {
            // The helper is opened read-only here and closed on both the failure return and the
            // normal path below.
            SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getReadableDatabase();
            DatabaseQuery q = new DatabaseQuery(db);

            savedSetting = q.getSavedSetting(getArguments().getInt("savedSettingId", 0));
            Log.i("HARVEST", String.format("SavedSetting caricato: %s", savedSetting));

            // The row could not be loaded: close the database, leave the screen, and return the
            // inflated view without wiring any controls, which onViewCreated and onStart then skip.
            if (savedSetting == null) {
                Log.e("HARVEST", "Impossibile caricare il setting salvato #" + getArguments().getInt("savedSettingId", 0) + " dal DB");
                db.close();
                getActivity().onBackPressed();
                return v;
            }

            // From here model, parameters and parametersValues are rebuilt entirely from the saved
            // row's ids, in the same order as getParameterValueIds.
            model = q.getModel(savedSetting.getModelId());
            Log.i("HARVEST", String.format("Modello caricato: %s", model));

            parameters = new ArrayList<Parameter>();
            parameters.addAll(q.getParameters(savedSetting.getParameterIds()));
            Log.i("HARVEST", "Parametri caricati da DB per il setting salvato: " + parameters.size());
            for (Parameter p : parameters)
                Log.v("HARVEST", "  - " + p);

            parametersValues = new ArrayList<ParameterValue>();
            for (int parameterValueId : savedSetting.getParameterValueIds()) {
                ParameterValue pv = q.getParameterValue(parameterValueId);
                if (pv == null) {
                    // se il valore del parametro non si ha uno tra quelli predefiniti allora si tratta
                    // di un valore custom quindi va cercato tra i losetupTable impostati dall'utente
                    pv = q.getSettingParameterValue(parameterValueId);
                }
                parametersValues.add(pv);
            }
            Log.i("HARVEST", "Valori dei parametri caricati da DB per il setting salvato: " + parametersValues.size());
            for (ParameterValue pv : parametersValues)
                Log.v("HARVEST", "  - " + pv);

            // A saved configuration keeps its own optimization list, while a new one starts from
            // an empty array.
            tableOptimization = savedSetting.getOptimization();

            db.close();
        } else {
            // Estraggo i dati dal lavoro in corso (modalità nuovo salvataggio)
            model = (Model) getArguments().getSerializable("model");
            // Unchecked casts: the caller must have put ArrayList instances under these keys.
            parameters = (ArrayList<Parameter>) getArguments().getSerializable("parameters");
            parametersValues = (ArrayList<ParameterValue>) getArguments().getSerializable("parameters_values");

            tableOptimization = new JSONArray();
        }

        // Starts empty so that showParameters knows to build the views on its first call.
        parameterViews = new ArrayList<ParameterView>();

        focusGrabber = v.findViewById(R.id.focus_grabber);
        parametersSection = (ViewGroup) v.findViewById(R.id.section_parameters);
        parametersWrapper = (LinearLayout) v.findViewById(R.id.parameters);
        parametersButton = (ImageView) v.findViewById(R.id.toolbar_parameters);
        parametersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showParameters();
            }
        });

        setupSection = (ViewGroup) v.findViewById(R.id.section_setup);
        setupButton = (ImageView) v.findViewById(R.id.toolbar_setup);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetup();
            }
        });

        optimizationSection = (ViewGroup) v.findViewById(R.id.section_optimization);
        optimizationButton = (ImageView) v.findViewById(R.id.toolbar_optimization);
        optimizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptimization();
            }
        });
        // recommendedList and mySetupList are laid out in the XML but detached from their parents
        // here, because a view can have only one parent and the pager below re-hosts each of them
        // inside a ScrollView.
        optimizationList = (ListView) v.findViewById(R.id.optimization);
        recommendedList = (LinearLayout) v.findViewById(R.id.recommended);
        mySetupList = (LinearLayout) v.findViewById(R.id.mysetup);
        ((ViewGroup) recommendedList.getParent()).removeView(recommendedList);
        ((ViewGroup) mySetupList.getParent()).removeView(mySetupList);
        setupPager = (ViewPager) v.findViewById(R.id.setup_pager);
        // With only two pages, a limit of 2 keeps both pages instantiated, so instantiateItem does
        // not run again while an earlier ScrollView still holds one of the detached lists.
        setupPager.setOffscreenPageLimit(2);

        setupPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Page 0 wraps the recommended table and page 1 the my-setup table, each in a
                // ScrollView that fills the pager and never shows an over-scroll glow.
                ScrollView v = new ScrollView(getActivity());
                v.setOverScrollMode(View.OVER_SCROLL_NEVER);

                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                v.addView(position == 0 ? recommendedList : mySetupList, lp);
                container.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        final TextView setupSectionTitle = (TextView) v.findViewById(R.id.section_setup_title);
        // Both section titles are shown upper-cased in the default locale, the same as the title
        // set on page changes.
        setupSectionTitle.setText(setupSectionTitle.getText().toString().toUpperCase(Locale.getDefault()));
        final TextView optimizationSectionTitle = (TextView) v.findViewById(R.id.section_optimization_title);
        optimizationSectionTitle.setText(optimizationSectionTitle.getText().toString().toUpperCase(Locale.getDefault()));

        final TextView setupPagerDot1 = (TextView) v.findViewById(R.id.setup_page_dot_1);
        final TextView setupPagerDot2 = (TextView) v.findViewById(R.id.setup_page_dot_2);
        setupPagerDot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupPager.setCurrentItem(0, true);
            }
        });
        setupPagerDot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupPager.setCurrentItem(1, true);
            }
        });
        setupPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the setup title and the two dot indicators in step with the visible page:
                // page 0 shows the recommended title with dot 1 highlighted, page 1 the my-setup
                // title with dot 2 highlighted.
                String title = getString(position == 0 ? R.string.recommendedsetup : R.string.mysetup);
                setupSectionTitle.setText(title.toUpperCase(Locale.getDefault()));
                setupPagerDot1.setTextColor(getResources().getColor(position == 0 ? R.color.dot_selected : R.color.dot_unselected));
                setupPagerDot2.setTextColor(getResources().getColor(position != 0 ? R.color.dot_selected : R.color.dot_unselected));
            }
        });

        // Enables LayoutTransition, without the disappearing animations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // LayoutTransition exists only from API 11, and disableTransitionType only from API
            // 16, hence the two version checks.
            LayoutTransition lt = new LayoutTransition();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                lt.disableTransitionType(LayoutTransition.DISAPPEARING);
                lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            }
            ((ViewGroup) v.findViewById(R.id.setup_content)).setLayoutTransition(lt);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A saved configuration titles the header with its saved name, and a new one with the
        // model name; if the saved row failed to load, neither is set.
        if (getArguments().containsKey("savedSettingId") && (savedSetting != null)) {
            setHarvestHeaderIconAndTitle(0, savedSetting.getName());
        } else if (model != null) {
            setHarvestHeaderIconAndTitle(0, model.getName());
        }
        // The setup section is the one shown first.
        if (focusGrabber != null) showSetup();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Moves focus onto focusGrabber, away from whatever view would otherwise take it when the
        // screen starts.
        if (focusGrabber != null) clearFocus();
    }

    /**
     * Hides all three sections and switches all three toolbar icons to their off state, so each
     * show method only needs to turn on its own section.
     */
    private void showReset() {
        parametersSection.setVisibility(View.GONE);
        setupSection.setVisibility(View.GONE);
        optimizationSection.setVisibility(View.GONE);

        parametersButton.setImageResource(R.drawable.imgsetup_menu_off);
        setupButton.setImageResource(R.drawable.imgrecommended_menu_off);
        optimizationButton.setImageResource(R.drawable.imgoptimization_menu_off);
    }

    /**
     * Builds one ParameterView per parameter on first display and afterwards only toggles
     * visibility, so edits survive switching sections.
     */
    private void showParameters() {
        showReset();

        parametersSection.setVisibility(View.VISIBLE);
        parametersButton.setImageResource(R.drawable.imgsetup_menu_on);

        // the parameter views are built only the first time
        if (parameterViews.isEmpty()) {
            for (ParameterView v : parameterViews)
                parametersWrapper.removeView(v);
            parameterViews.clear();

            getView().findViewById(R.id.configuration_error).setVisibility(View.GONE);

            // Each view's tag is its index, so a change writes the new value into the matching
            // slot of parametersValues; showSetup and save later read that list.
            ParameterView.OnValueChangeListener parameterValueChangeListener = new ParameterView.OnValueChangeListener() {
                @Override
                public void onValueChange(ParameterView v) {
                    int index = (Integer) v.getTag();
                    parametersValues.set(index, v.getParameterValue());
                }
            };

            SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getReadableDatabase();

            try {
                // The loop index is always the current number of views, so each pass builds the
                // next parameter's view and the loop ends once every parameter has one.
                for (int i; parameterViews.size() < parameters.size(); ) {
                    i = parameterViews.size();
                    Parameter p = parameters.get(i);
                    ParameterView v = null;

                    boolean isCropsParameter = "Crops".equals(p.getType());

                    if (p.getFieldType().equals(Parameter.FIELD_TYPE_SLIDER)) {
                        v = new SliderParameterView(this, p, model, db);
                    } else if (p.getFieldType().equals(Parameter.FIELD_TYPE_COMBO)) {
                        // A combo shows its divider only if another parameter follows and that
                        // next one is not a highlighted title; for example a combo followed by a
                        // highlighted title gets no divider, and the last parameter never gets
                        // one.
                        boolean dividerVisible = (i < parameters.size() - 1 && !parameters.get(i + 1).isHighlightTitle());
                        // The request code is REQUEST_COMBO_START plus the view's index, e.g. 102
                        // for the third parameter, which onActivityResult turns back into index 2
                        // by subtracting 100.
                        if (isCropsParameter)
                            v = new CropsComboParameterView(this, p, model, db, REQUEST_COMBO_START + parameterViews.size(), dividerVisible);
                        else
                            v = new ComboParameterView(this, p, model, db, REQUEST_COMBO_START + parameterViews.size(), dividerVisible);
                    } else if (p.getFieldType().equals(Parameter.FIELD_TYPE_CHECKBOX)) {
                        v = new CheckboxParameterView(this, p, model, db);
                    }
                    // Seeds the view with the value already held for this parameter, either from
                    // the saved row or from the arguments.
                    v.setParameterValue(parametersValues.get(i));

                    v.setTag(i);
                    v.setOnValueChangeListener(parameterValueChangeListener);

                    parameterViews.add(v);
                    parametersWrapper.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                // An empty parameter list is treated like a failed view: the exception is thrown
                // with a null parameter, so nothing is logged but the error panel is still shown.
                if (parameterViews.size() == 0)
                    throw new ParameterViewNoValuesException(null);
            } catch (ParameterViewNoValuesException x) {
                // If any view cannot be built, every view already added is removed and the
                // configuration error is shown instead, so the section never shows a partial list;
                // parameterViews is left empty, so the next call tries again.
                if (x.getParameter() != null)
                    Log.e("HARVEST", "Impossibile leggere dal DB i valori del parametro: " + x.getParameter());
                for (ParameterView v : parameterViews)
                    parametersWrapper.removeView(v);
                parameterViews.clear();
                getView().findViewById(R.id.configuration_error).setVisibility(View.VISIBLE);
            } finally {
                // The database is only needed while the views are being constructed, so it is
                // closed whether building succeeded or not.
                db.close();
            }
        }
    }

    /**
     * Finds the recommended Setting for the current model and crop, and rebuilds the recommended
     * and my-setup tables only when that Setting differs from the one already loaded.
     */
    private void showSetup() {
        showReset();

        setupSection.setVisibility(View.VISIBLE);
        setupButton.setImageResource(R.drawable.imgrecommended_menu_on);

        // Scans every parameter without stopping, so if several have type Crops the value of the
        // last one is used; the index i keeps the lookup aligned with parametersValues.
        ParameterValue cropParameterValue = null;
        {
            int i = 0;
            for (Parameter p : parameters) {
                if ("Crops".equals(p.getType())) {
                    cropParameterValue = parametersValues.get(i);
                }
                i++;
            }
        }
        int productLineId = 0;
        if (model != null) {
            productLineId = model.getProductLineId();
        }
        Setting setting;
        Log.d("HARVEST", String.format("Cerco il settingRecommended per: %s %s", model, cropParameterValue));
        {
            SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getReadableDatabase();

            setting = new DatabaseQuery(db).getSetting(productLineId, cropParameterValue == null ? 0 : cropParameterValue.getId());
            Log.i("HARVEST", String.format("Trovato settingRecommended: %s", setting));

            db.close();
        }

        {
            // viene ricostruita la tabella di settingRecommended (tableRecommended), e di conseguenza anche quella di setup (tableMySetup)
            // solo se il settingRecommended trovato è differente da quello della configurazione precedente.
            // nel caso rimanga lo stesso, non viene mossa un dito

            if (setting != null && setupSettingId == setting.getId()) {
                //solo il cambiamento di modello o coltura può cambiare il settingRecommended. il testo della configurazione non lo cambia

                Log.w("HARVEST", "Il settingRecommended non è cambiato, non ho bisogno di ricreare le tabelle");
            } else {
                // qui il settingRecommended è diverso da quello della configurazione precedente,
                // quindi perdo la tabella attuale di MySetup

                if (setupSettingId != 0)
                    Log.w("HARVEST", "Il settingRecommended È CAMBIATO, devo ricreare le tabelle e PERDO il mySetup");

                // && binds tighter than ||, so this reads (tables already loaded once and both
                // lists non-empty) or (new configuration). Only the first call for a saved
                // configuration, with setupSettingId still 0, falls to the else branch and
                // restores the saved tables.
                if (setupSettingId != 0 && !parameters.isEmpty() && !parametersValues.isEmpty() || savedSetting == null) {
                    if (setting != null) {
                        setupSettingId = setting.getId();

                        try {
                            tableRecommended = (setting != null ? setting.getTableLines() : new JSONArray());

                            // The my-setup table is a separate copy made by round-tripping the
                            // recommended array through its JSON text, so editing my-setup rows
                            // does not change the recommended ones.
                            tableMySetup = setting != null ? new JSONArray(tableRecommended.toString()) : new JSONArray();

                        } catch (JSONException x) {
                            // If the Setting's lines cannot be parsed, both tables fall back to
                            // empty arrays, which shows the setup-not-found panel below.
                            Harvest.logError(x);

                            tableRecommended = new JSONArray();
                            tableMySetup = new JSONArray();
                        }
                    } else {
                        tableRecommended = new JSONArray();
                        tableMySetup = new JSONArray();
                    }
                }
                else {
                    // primo caricamento di una configurazione salvata: le tabelle sono quelle salvate
                    setupSettingId = savedSetting.getSettingId();
                    // setupSettingId becomes the saved row's Setting id, so a later call that
                    // finds that same Setting keeps the saved tables instead of replacing them.
                    Log.w("HARVEST", "Le tabelle settingRecommended/mySetup sono quelle del save setting, NON devo usare quelle del setting trovato");

                    tableRecommended = savedSetting.getRecommended();
                    tableMySetup = savedSetting.getMySetup();
                }

                // Whenever the tables are rebuilt, the header's save button is set to call save.
                setHarvestHeaderSave(R.string.save, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                });
                // A saved configuration opens on the my-setup page and a new one on the
                // recommended page, without animation.
                setupPager.setCurrentItem(getStartingTab(), false);
                // The not-found panel is driven by the recommended table alone; an empty table
                // shows it.
                getView().findViewById(R.id.setup_not_found).setVisibility(tableRecommended.length() > 0 ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.setup_page_dots).setVisibility(View.VISIBLE);
                new SettingTableAdapter(this, recommendedList, tableRecommended);
                // A fresh adapter replaces the previous one each time the tables are rebuilt, so
                // save and onActivityResult always act on the current my-setup table.
                mySetupListAdapter = new EditableSettingTableAdapter(this, mySetupList, tableMySetup, tableRecommended);
            }
        }
    }

    /**
     * 1 is the my-setup page and 0 the recommended page of setupPager.
     */
    private int getStartingTab() {
        return getArguments().containsKey("savedSettingId") ? 1 : 0;
    }

    /**
     * Creates the optimization adapter on first display, and later only asks it to refresh so
     * lines appended by onActivityResult appear.
     */
    private void showOptimization() {
        showReset();

        optimizationSection.setVisibility(View.VISIBLE);
        optimizationButton.setImageResource(R.drawable.imgoptimization_menu_on);

        if (settingOptimizationAdapter == null) {
            optimizationList.setDivider(null);
            optimizationList.setDividerHeight(0);
            settingOptimizationAdapter = new OptimizationAdapter(this, model != null);
            optimizationList.setAdapter(settingOptimizationAdapter);
        } else {
            settingOptimizationAdapter.notifyDataSetChanged();
        }
        // The empty panel is shown only for a saved configuration whose model could not be loaded;
        // a new configuration never shows it.
        boolean emptyVisible = savedSetting != null && model == null;

        getView().findViewById(R.id.optimization_empty).setVisibility(emptyVisible ? View.VISIBLE : View.GONE);
    }

    public Model getModel() {
        return model;
    }

    /**
     * Returns the live list that the parameter views write into, not a copy.
     */
    public List<ParameterValue> getParametersValues() {
        return parametersValues;
    }

    public void clearFocus() {
        focusGrabber.requestFocus();
    }

    @SuppressLint("InflateParams")
    private void save() {
        clearFocus();
        // Showing the setup section reruns the recommended lookup, so a crop or model change made
        // in the parameters section is applied to the tables before they are saved.
        if (setupSection.getVisibility() != View.VISIBLE)
            showSetup();

        if (mySetupListAdapter != null) {
            // Stops at the first my-setup row that fails its range check: it shows the row's label
            // and allowed range, switches to the my-setup page, opens that row for editing and
            // abandons the save. A row that cannot be read as JSON is logged and skipped.
            for (int i = 0; i < tableMySetup.length(); i++) {
                try {
                    JSONObject line = tableMySetup.getJSONObject(i);
                    if (!EditableSettingTableAdapter.checkRange(line)) {
                        String label = line.getString("label");
                        String range = line.getString("range");
                        String msg = LocalizeUtils.format(getContext(), R.string.value_range_error, "{name}", label, "{range}", range);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        setupPager.setCurrentItem(1, false);
                        mySetupListAdapter.startEdit(i);
                        return;
                    }
                } catch (JSONException x) {
                    Harvest.logError(x);
                }
            }
        }

        // Both id lists follow the order of parameters and parametersValues, the same order
        // onCreateView reads them back in when the saved row is reopened.
        final List<Integer> parameterIds = new ArrayList<Integer>();
        final List<Integer> parameterValueIds = new ArrayList<Integer>();

        for (Parameter p : parameters)
            parameterIds.add(p.getId());
        for (ParameterValue v : parametersValues)
            parameterValueIds.add(v.getId());

        // An existing saved configuration is overwritten in place with the current ids and tables,
        // with no name prompt; success shows a toast and leaves the screen, while a SQL failure
        // shows an error and stays.
        if (savedSetting != null) {
            savedSetting.setSettingId(setupSettingId);
            savedSetting.setParameterIds(parameterIds);
            savedSetting.setParameterValueIds(parameterValueIds);
            savedSetting.setRecommended(tableRecommended);
            savedSetting.setMySetup(tableMySetup);
            savedSetting.setOptimization(tableOptimization);

            SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getWritableDatabase();
            try {
                new DatabaseQuery(db).putSavedSetting(savedSetting);
                Toast.makeText(getActivity(), R.string.ok_save_configuration, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            } catch (SQLException x) {
                Harvest.logError(x);
                Toast.makeText(getActivity(), R.string.error_save_configuration, Toast.LENGTH_SHORT).show();
            } finally {
                db.close();
            }
        } else {
            // A new configuration first asks for a name, proposed as the model name followed by
            // the crop name with the cursor placed at its end.
            final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_setup_save, null);

            EditText dialogViewName = (EditText) dialogView.findViewById(R.id.saved_setting_name);
            dialogViewName.setTypeface(TypefacesBuffer.get(getActivity(), "DINPro-Medium.ttf"));

            if (model != null) {
                String proposedName = model.getName() + " " + getCropName(parameters, parametersValues);
                dialogViewName.setText(proposedName);
                dialogViewName.setSelection(proposedName.length(), proposedName.length());
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(dialogView);
            dialogBuilder.setNegativeButton(R.string.cancel, null);
            dialogBuilder.setPositiveButton(R.string.ok, null);

            final AlertDialog dialog = dialogBuilder.create();
            // Opens the soft keyboard together with the dialog so the name can be typed at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();

            // The positive button's listener is replaced after show(), since getButton only
            // returns the button once the dialog is shown, and this listener does not close the
            // dialog by itself, so a blank name can keep it open with a warning.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String savedSettingName = ((EditText) dialogView.findViewById(R.id.saved_setting_name)).getText().toString();

                    if (StringUtils.isBlank(savedSettingName))
                        Toast.makeText(getActivity(), R.string.no_title_your_configuration_alert, Toast.LENGTH_SHORT).show();
                    else {
                        // A new local SavedSetting that shadows the field, which stays null; the
                        // model id is 0 when there is no model.
                        SavedSetting savedSetting = new SavedSetting(new Date(), savedSettingName, model != null ? model.getId() : 0, setupSettingId);

                        savedSetting.setParameterIds(parameterIds);
                        savedSetting.setParameterValueIds(parameterValueIds);
                        savedSetting.setRecommended(tableRecommended);
                        savedSetting.setMySetup(tableMySetup);
                        savedSetting.setOptimization(tableOptimization);

                        SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getWritableDatabase();
                        try {
                            // The dialog is closed before the write, so on a SQL failure only the
                            // error toast remains.
                            dialog.dismiss();
                            new DatabaseQuery(db).putSavedSetting(savedSetting);
                            Toast.makeText(getActivity(), R.string.ok_save_configuration, Toast.LENGTH_SHORT).show();
                            getActivity().onBackPressed();
                        } catch (SQLException x) {
                            Harvest.logError(x);
                            Toast.makeText(getActivity(), R.string.error_save_configuration, Toast.LENGTH_SHORT).show();
                            // A failed save is not tracked.
                            return;
                        } finally {
                            db.close();
                        }

                        // The event label is the model name and crop name joined by " / ", with an
                        // empty model part when there is no model.
                        String trackLabel = (model != null ? model.getName() : "") + " / " + getCropName(parameters, parametersValues);

                        GAAnalytics.sharedInstance().trackEvent(AnalyticsSettings.analytics_CONFIG_Category,
                                AnalyticsSettings.analytics_CONFIG_saved,
                                trackLabel, 0L);
                    }
                }
            });
        }
    }

    /**
     * Parameter combos use request codes from 100 up to 999, so codes stay below
     * REQUEST_MY_SETUP_COMBO_START for up to 900 parameter views.
     */
    private static final int REQUEST_COMBO_START = 100;

    /**
     * My-setup rows use codes from 1000 upward, with the row position equal to the code minus
     * 1000, e.g. 1003 for row 3.
     */
    public static final int REQUEST_MY_SETUP_COMBO_START = 1000;

    /**
     * Lies below REQUEST_COMBO_START, so it cannot collide with either combo range.
     */
    public static final int REQUEST_NEW_OPTIMIZATION = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 100 to 999 go back to the parameter view at that offset, and only if it exists and
        // is a combo view; the original request code is passed on unchanged.
        if (requestCode >= REQUEST_COMBO_START && requestCode < REQUEST_MY_SETUP_COMBO_START) {
            int parameterViewIndex = requestCode - REQUEST_COMBO_START;
            if (parameterViewIndex < parameterViews.size()) {
                if (parameterViews.get(parameterViewIndex) instanceof ComboParameterView) {
                    ((ComboParameterView) parameterViews.get(parameterViewIndex)).onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode >= REQUEST_MY_SETUP_COMBO_START) {
            // Codes of 1000 and up go to the current my-setup adapter as a row position, and are
            // ignored when no tables have been built yet.
            if (mySetupListAdapter != null) {
                int position = requestCode - REQUEST_MY_SETUP_COMBO_START;
                mySetupListAdapter.onActivityResult(position, resultCode, data);
            }
        } else if (requestCode == REQUEST_NEW_OPTIMIZATION) {
            // Only a successful result adds a line: the extra optimization string is parsed as one
            // JSON object and appended to tableOptimization, so save persists it. A parse failure
            // is logged and nothing is added.
            if (resultCode == Activity.RESULT_OK && tableOptimization != null) {
                try {
                    String optimizationJSON = data.getStringExtra("optimization");
                    Log.i("HARVEST", "Linea ottimizzazione: " + optimizationJSON);

                    tableOptimization.put(new JSONObject(optimizationJSON));

                    if (settingOptimizationAdapter != null)
                        settingOptimizationAdapter.notifyDataSetChanged();
                } catch (JSONException x) {
                    Harvest.logError(x);
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
