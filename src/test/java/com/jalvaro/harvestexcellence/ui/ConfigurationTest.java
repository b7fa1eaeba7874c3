/*
 * Drives the configuration screens inside MainActivity after syncing the Host sample tree and
 * selecting Europe with en-GB. Tests click views of whatever fragment fills the content container
 * and choose list entries with Host.pick. They then check visible state, toasts, dialogs and the
 * saved settings read straight from the database. Helpers either walk the UI from the home screen
 * (modelCropAndNext, newConfiguration) or open SetupFragment directly with a bundle (openSaved,
 * openNew), with saved configurations written beforehand by putSaved.
 */
package com.jalvaro.harvestexcellence.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.Host;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.SavedSetting;
import com.jalvaro.harvestexcellence.ui.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private Context context;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.server();
        context = RuntimeEnvironment.getApplication();
        // A sync status of 0 is required here, since every test below relies on the imported
        // sample data.
        assertEquals(0, Host.sync(context));
        Host.select(context, "Europe", "en-GB");
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        main = Host.start(new Intent(context, MainActivity.class));
        Host.loop(400);
    }

    /**
     * Looked up on every call, so after a navigation, find and the other helpers reach the
     * fragment now shown.
     */
    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    private View find(int id) {
        return current().getView().findViewById(id);
    }

    /**
     * performClick fires even on a hidden view, so the visibility check makes a click on a button
     * the user could not see fail the test. Host.loop then runs after each click, before the next
     * check.
     */
    private void click(View v) throws Exception {
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        Host.loop(400);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drawable resource a toolbar button shows. */
    private int image(int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which is how the
        // toolbar's on and off images are told apart.
        return shadowOf(((ImageView) find(id)).getDrawable()).getCreatedFromResId();
    }

    private ViewGroup parameter(int index) {
        // Parameter rows are children of the parameters container in the order they were added, so
        // index 3 is the fourth parameter.
        return (ViewGroup) ((ViewGroup) find(R.id.parameters)).getChildAt(index);
    }

    /** Home, New configuration, CX 5.80, Winter Wheat and Next. */
    private void modelCropAndNext() throws Exception {
        click(find(R.id.new_configuration));
        click(find(R.id.model));
        // Entry 0 of the model list is CX 5.80, and entry 0 of the crop list is Winter Wheat.
        Host.pick(main, 0);
        click(parameter(0).findViewById(R.id.control));
        Host.pick(main, 0);
        click(find(R.id.next));
    }

    /** The setup of the sample's first model and crop, with Hilly for the field slope. */
    private void newConfiguration() throws Exception {
        modelCropAndNext();
        // The fourth parameter appears only after Next; entry 1 of its list is Hilly.
        click(parameter(3).findViewById(R.id.control));
        Host.pick(main, 1);
        click(find(R.id.done));
    }

    private List<SavedSetting> saved() {
        // A separate connection on each call, closed before returning, so every call reads the
        // table as it is at that moment.
        SQLiteDatabase db = new DatabaseOpenHelper(context).getReadableDatabase();
        List<SavedSetting> saved = new DatabaseQuery(db).getSavedSettings();
        db.close();
        return saved;
    }

    /** A configuration of CX 5.80 and Winter Wheat saved with a one-line table of its own. */
    private void putSaved(String name, long created) throws Exception {
        putSaved(name, created, 21, new JSONArray());
    }

    private void putSaved(String name, long created, int modelId, JSONArray optimization) throws Exception {
        // The created date in milliseconds becomes the created id in seconds, so 1100000000000L is
        // opened as 1100000000. Setting 61, parameter 31 and value 61 go with it.
        SavedSetting s = new SavedSetting(new Date(created), name, modelId, 61);
        s.setOptimization(optimization);
        s.setParameterIds(Arrays.asList(31));
        s.setParameterValueIds(Arrays.asList(61));
        // One Combo line with three choices serves as both tables, so such a configuration shows a
        // single recommended row and a single My setup row.
        String line = "[{\"label\": \"Concave\", \"value\": \"Half\", \"note\": \"\", \"type\": \"Combo\", \"range\": \"Closed,Half,Open\"}]";
        s.setRecommended(new JSONArray(line));
        s.setMySetup(new JSONArray(line));
        SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
        new DatabaseQuery(db).putSavedSetting(s);
        db.close();
    }

    private void openSaved(int createdId) throws Exception {
        Bundle args = new Bundle();
        // Only the created id is passed; SetupFragment loads the saved configuration itself and
        // goes back to the saved list when no row has that id.
        args.putInt("savedSettingId", createdId);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, SetupFragment.newInstance(args)).commit();
        Host.loop(400);
    }

    /** The setup of a new configuration of CX 5.80 with one parameter and its value. */
    private void openNew(int parameterId, int parameterValueId) throws Exception {
        SQLiteDatabase db = new DatabaseOpenHelper(context).getReadableDatabase();
        DatabaseQuery query = new DatabaseQuery(db);
        Bundle args = new Bundle();
        args.putSerializable("model", query.getModel(21));
        args.putSerializable("parameters", new ArrayList<>(query.getParameters(Arrays.asList(parameterId))));
        args.putSerializable("parameters_values", new ArrayList<>(query.getParameterValues(Arrays.asList(parameterValueId))));
        db.close();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, SetupFragment.newInstance(args)).commit();
        Host.loop(400);
    }

    private View line(int position) {
        // A new row view is built from the adapter on each call, so a view taken before a change
        // does not reflect it. Row 0 is the add line, and saved lines start at 1.
        ListView lines = (ListView) find(R.id.optimization);
        return lines.getAdapter().getView(position, null, lines);
    }

    private int lineCount() {
        // Counts the add line too, so a configuration without optimization lines gives 1.
        return ((ListView) find(R.id.optimization)).getAdapter().getCount();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void newConfigurationBuildsItsParametersBatchByBatch() throws Exception {
        click(find(R.id.new_configuration));
        assertTrue(current() instanceof NewConfigurationFragment);
        click(find(R.id.model));
        // Entry 1 is CX 8.90, while the list itself still starts with CX 5.80.
        Activity models = Host.pick(main, 1);
        ListView modelList = models.findViewById(R.id.list);
        assertEquals("CX 5.80", text(modelList.getAdapter().getView(0, null, modelList), R.id.text));
        assertEquals("CX 8.90", ((TextView) find(R.id.model_name)).getText().toString());

        // The crops combo is its own batch, and nothing goes on until it is set.
        assertEquals(1, ((ViewGroup) find(R.id.parameters)).getChildCount());
        // The toolbar stays hidden until the configuration is done.
        assertEquals(View.GONE, find(R.id.toolbar).getVisibility());
        click(parameter(0).findViewById(R.id.control));
        Activity crops = Host.pick(main, 1);
        ListView cropList = crops.findViewById(R.id.list);
        assertEquals("Winter Wheat", text(cropList.getAdapter().getView(0, null, cropList), R.id.text));
        // Entry 1 of the crop list is Corn.
        assertEquals("Corn", text(parameter(0), R.id.value_label));

        // Setting the crop brings the next group: the slider and the checkbox, both set.
        assertEquals(3, ((ViewGroup) find(R.id.parameters)).getChildCount());
        SeekBar slider = parameter(1).findViewById(R.id.control);
        // The label follows the raw position, but releasing the slider moves it to 2000, so the
        // position is adjusted only when tracking stops.
        slider.setProgress(2600);
        assertEquals("NORMAL", text(parameter(1), R.id.value_label));
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        Host.loop(200);
        assertEquals(2000, slider.getProgress());
        assertEquals("OFF", text(parameter(2), R.id.value_label));
        ((ToggleButton) parameter(2).findViewById(R.id.control)).setChecked(true);
        assertEquals("ON", text(parameter(2), R.id.value_label));
        // While another batch follows, only Next is offered.
        assertEquals(View.VISIBLE, find(R.id.next).getVisibility());
        assertEquals(View.GONE, find(R.id.done).getVisibility());

        click(find(R.id.next));
        assertEquals(View.GONE, find(R.id.toolbar).getVisibility());
        click(parameter(3).findViewById(R.id.control));
        Host.pick(main, 0);
        // After the last batch, Done replaces Next.
        assertEquals(View.GONE, find(R.id.next).getVisibility());
        click(find(R.id.done));

        assertTrue(current() instanceof SetupFragment);
        // The setup header shows the model name in upper case.
        assertEquals("CX 8.90".toUpperCase(), text(current().getView(), R.id.header_title));
    }

    @Test
    public void parameterWithoutValuesShowsTheConfigurationError() throws Exception {
        // A newer last-update value makes the sync import the edited tree. The regex drops the
        // objects with ids 48 and 49, with any comma after them, leaving a parameter with no
        // values to report once Next is pressed.
        Host.serve(tree -> tree.replace("\"1765000000\"", "\"1765000100\"").replaceAll("\\{\"id\": 4[89],[^}]*\\},?", ""));
        assertEquals(0, Host.sync(context));
        modelCropAndNext();
        assertEquals(context.getString(R.string.configuration_error), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void setupShowsTheRecommendedTableAndEditsMySetup() throws Exception {
        newConfiguration();
        ViewGroup recommended = (ViewGroup) find(R.id.recommended);
        // With Winter Wheat and Hilly, the setting gives three recommended lines, the first being
        // Rotor speed at 950.
        assertEquals(3, recommended.getChildCount());
        assertEquals("Rotor speed", text(recommended.getChildAt(0), R.id.text));
        assertEquals("950", text(recommended.getChildAt(0), R.id.value));
        assertEquals(View.GONE, find(R.id.setup_not_found).getVisibility());
        ViewPager pager = (ViewPager) find(R.id.setup_pager);
        assertEquals(0, pager.getCurrentItem());
        // The second page dot moves the pager to page 1 and takes the selected colour.
        click(find(R.id.setup_page_dot_2));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(context.getResources().getColor(R.color.dot_selected), ((TextView) find(R.id.setup_page_dot_2)).getCurrentTextColor());

        ViewGroup mySetup = (ViewGroup) find(R.id.mysetup);
        EditText rotor = mySetup.getChildAt(0).findViewById(R.id.value);
        rotor.setText("2000");
        // Editing ends with the Done action, and 2000 is rejected with a toast naming the field
        // and its 400-1150 range.
        rotor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Rotor speed: the value must be between 400-1150.", ShadowToast.getTextOfLatestToast());

        click(mySetup.getChildAt(1).findViewById(R.id.value_combo));
        // Entry 2 of the concave combo is Open, and the changed value is drawn in the edited
        // colour.
        Host.pick(main, 2);
        TextView concave = mySetup.getChildAt(1).findViewById(R.id.value_combo);
        assertEquals("Open", concave.getText().toString());
        assertEquals(context.getResources().getColor(R.color.text_edited), concave.getCurrentTextColor());

        // Only the open section's toolbar button shows its "on" image.
        assertEquals(R.drawable.imgrecommended_menu_on, image(R.id.toolbar_setup));
        // Another crop in the parameters section rebuilds both tables from its setting.
        click(find(R.id.toolbar_parameters));
        assertEquals(R.drawable.imgsetup_menu_on, image(R.id.toolbar_parameters));
        assertEquals(R.drawable.imgrecommended_menu_off, image(R.id.toolbar_setup));
        assertEquals(R.drawable.imgoptimization_menu_off, image(R.id.toolbar_optimization));
        // Changing the crop to Corn here replaces the tables: two recommended lines, with Rotor
        // speed now 450 in both tables.
        click(parameter(0).findViewById(R.id.control));
        Host.pick(main, 1);
        click(find(R.id.toolbar_setup));
        assertEquals(2, recommended.getChildCount());
        assertEquals("450", text(recommended.getChildAt(0), R.id.value));
        assertEquals("450", ((EditText) mySetup.getChildAt(0).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void savingANewConfigurationAsksForAName() throws Exception {
        newConfiguration();
        click(find(R.id.header_save));
        AlertDialog dialog = dialog();
        EditText name = dialog.findViewById(R.id.saved_setting_name);
        // The proposed name is the model and the crop joined by a space.
        assertEquals("CX 5.80 Winter Wheat", name.getText().toString());
        name.setText(" ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A name made only of a space is refused with a toast, and the dialog stays open for
        // another try.
        assertEquals(context.getString(R.string.no_title_your_configuration_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("Mine");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.loop(400);
        assertEquals(context.getString(R.string.ok_save_configuration), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof HomeFragment);
        SavedSetting mine = saved().get(0);
        assertEquals("Mine", mine.getName());
        // The ids of all four parameters and their chosen values are stored in the order the
        // parameters were shown, together with the three My setup lines.
        assertEquals(Arrays.asList(31, 32, 33, 34), mine.getParameterIds());
        assertEquals(Arrays.asList(61, 43, 47, 49), mine.getParameterValueIds());
        assertEquals(61, mine.getSettingId());
        assertEquals(3, mine.getMySetup().length());

        // Two analytics hits in order, Config-done and then Config-saved, each labelled with model
        // and crop; the first also carries the region and language chosen in setUp.
        List<String> hits = Host.hits(2);
        assertTrue(hits.get(0), hits.get(0).contains("ea=Config-done") && hits.get(0).contains("el=CX 5.80 / Winter Wheat")
                && hits.get(0).contains("cd1=Europe / en-GB"));
        assertTrue(hits.get(1), hits.get(1).contains("ea=Config-saved") && hits.get(1).contains("el=CX 5.80 / Winter Wheat"));
    }

    @Test
    public void outOfRangeValueStopsTheSaveAndOpensItsRow() throws Exception {
        newConfiguration();
        EditText rotor = ((ViewGroup) find(R.id.mysetup)).getChildAt(0).findViewById(R.id.value);
        rotor.setText("1,5");
        rotor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        click(find(R.id.header_save));
        assertEquals("Rotor speed: the value must be between 400-1150.", ShadowToast.getTextOfLatestToast());
        // The failed check moves the pager to page 1 and focuses the offending field, and nothing
        // is written.
        assertEquals(1, ((ViewPager) find(R.id.setup_pager)).getCurrentItem());
        assertTrue(rotor.hasFocus());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void savedConfigurationsAreListedOpenedDeletedAndDuplicated() throws Exception {
        // With nothing saved, the home screen hides its saved-configurations button, and the saved
        // list, reached through drawer item 2, shows its empty view.
        assertEquals(View.GONE, find(R.id.saved_configurations).getVisibility());
        ListView drawer = main.findViewById(R.id.drawer_list);
        shadowOf(drawer).performItemClick(2);
        Host.loop(400);
        assertEquals(View.VISIBLE, find(R.id.empty).getVisibility());

        putSaved("Beta", 1000000000000L);
        putSaved("Alpha", 1100000000000L);
        // Drawer item 0 goes back home, where the button now shows.
        shadowOf(drawer).performItemClick(0);
        Host.loop(400);
        click(find(R.id.saved_configurations));
        ListView list = (ListView) find(R.id.list);
        assertEquals(View.GONE, find(R.id.empty).getVisibility());
        // Alpha, the one with the later date, is listed first.
        assertEquals("Alpha", text(list.getAdapter().getView(0, null, list), R.id.text));

        click(list.getAdapter().getView(0, null, list).findViewById(R.id.text));
        assertTrue(current() instanceof SetupFragment);
        // Opening a saved configuration starts on pager page 1, and back returns to the saved
        // list.
        assertEquals(1, ((ViewPager) find(R.id.setup_pager)).getCurrentItem());
        main.onBackPressed();
        Host.loop(400);
        assertTrue(current() instanceof SavedConfigurationsFragment);

        list = (ListView) find(R.id.list);
        View beta = list.getAdapter().getView(1, null, list);
        // A long click reveals the row's extra buttons; deleting then removes the row from the
        // list and from the database.
        beta.findViewById(R.id.text).performLongClick();
        assertEquals(View.VISIBLE, beta.findViewById(R.id.aux_buttons).getVisibility());
        click(beta.findViewById(R.id.delete));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, saved().size());

        View alpha = list.getAdapter().getView(0, null, list);
        alpha.findViewById(R.id.text).performLongClick();
        click(alpha.findViewById(R.id.duplicate));
        AlertDialog dialog = dialog();
        EditText name = dialog.findViewById(R.id.saved_setting_name);
        // Duplicating proposes the name with " copy" appended. An empty name is refused just as
        // when saving a new configuration, and the accepted copy becomes a new row beside the
        // original.
        assertEquals("Alpha copy", name.getText().toString());
        name.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.no_title_your_configuration_alert), ShadowToast.getTextOfLatestToast());
        name.setText("Alpha 2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha 2", saved().get(1).getName());
    }

    @Test
    public void savedConfigurationKeepsItsTablesAndSavesInPlace() throws Exception {
        putSaved("Alpha", 1100000000000L);
        openSaved(1100000000);
        // The stored tables, not the setting's three lines.
        assertEquals(1, ((ViewGroup) find(R.id.recommended)).getChildCount());
        ViewGroup mySetup = (ViewGroup) find(R.id.mysetup);
        // Entry 0 of the stored combo range is Closed.
        click(mySetup.getChildAt(0).findViewById(R.id.value_combo));
        Host.pick(main, 0);

        click(find(R.id.header_save));
        // Saving an opened configuration updates its row in place: there is still one row with the
        // same created id, now holding Closed, and the screen returns to the saved list.
        assertEquals(context.getString(R.string.ok_save_configuration), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof SavedConfigurationsFragment);
        List<SavedSetting> saved = saved();
        assertEquals(1, saved.size());
        assertEquals(1100000000, saved.get(0).getCreatedId());
        assertEquals("Closed", saved.get(0).getMySetup().getJSONObject(0).getString("value"));
    }

    @Test
    public void cropWithoutSettingShowsSetupNotFound() throws Exception {
        // Parameter 31 with value 41 matches no setting, so the not-found message shows and the
        // recommended table is empty.
        openNew(31, 41);
        assertEquals(View.VISIBLE, find(R.id.setup_not_found).getVisibility());
        assertEquals(0, ((ViewGroup) find(R.id.recommended)).getChildCount());
    }

    @Test
    public void configurationWithoutACropProposesTheModelNameAlone() throws Exception {
        // Parameter 34 with value 49 gives no crop, so the proposed name is the model name with
        // its trailing space.
        openNew(34, 49);
        click(find(R.id.header_save));
        assertEquals("CX 5.80 ", ((EditText) dialog().findViewById(R.id.saved_setting_name)).getText().toString());
    }

    @Test
    public void changingTheCropWhileAValueIsUnsetKeepsTheParameters() throws Exception {
        modelCropAndNext();
        // Every parameter has its view, and the field slope is not set.
        click(parameter(0).findViewById(R.id.control));
        // Picking another crop while the fourth value is unset keeps all four rows and stays on
        // the new configuration with the toolbar hidden.
        Host.pick(main, 1);
        assertTrue(current() instanceof NewConfigurationFragment);
        assertEquals(4, ((ViewGroup) find(R.id.parameters)).getChildCount());
        assertEquals(View.GONE, find(R.id.toolbar).getVisibility());
    }

    @Test
    public void nodesWithoutOptionalFieldsAreSyncedAndConfigured() throws Exception {
        // The newer last-update value forces an import of a tree with optional fields removed:
        // some imageCode and text entries, several type fields, the Crop name, and the On and Dry
        // values.
        Host.serve(tree -> tree.replace("\"1765000000\"", "\"1765000100\"")
                .replaceAll(",\\s*\"(imageCode|text)\": \"(img[a-z]*|[A-Za-z]* walkers)?\"", "")
                .replaceAll(",\\s*\"type\": \"(losses|quality|straw|Moisture|Chopper|Slope|Value)\"", "")
                .replace("\"name\": \"Crop\", ", "").replaceAll(", \"value\": \"(On|Dry)\"", ""));
        assertEquals(0, Host.sync(context));
        modelCropAndNext();
        ((ToggleButton) parameter(2).findViewById(R.id.control)).setChecked(true);
        // With no On value in the tree, the toggle's label stays empty when checked; the
        // configuration still finishes with three recommended lines.
        assertEquals("", text(parameter(2), R.id.value_label));
        click(parameter(3).findViewById(R.id.control));
        Host.pick(main, 1);
        click(find(R.id.done));
        assertEquals(3, ((ViewGroup) find(R.id.recommended)).getChildCount());
    }

    @Test
    public void optimizationLinesAreAddedShownAndSavedWithTheConfiguration() throws Exception {
        newConfiguration();
        click(find(R.id.toolbar_optimization));
        assertEquals(R.drawable.imgoptimization_menu_on, image(R.id.toolbar_optimization));
        assertEquals(R.drawable.imgrecommended_menu_off, image(R.id.toolbar_setup));
        assertEquals(1, lineCount());
        // Row 0 is the add line, and clicking it starts the problem screen for a result; the test
        // launches that screen itself and hands its result back to main.
        click(line(0).findViewById(R.id.text));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity problems = Host.start(request);
        ListView list = problems.findViewById(R.id.list);
        // Only the group with a question for Winter Wheat and these values.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Grain losses", text(list.getAdapter().getView(0, null, list), R.id.text));
        // The first click opens the group's questions in the same list; the second picks Grain in
        // the tailings and sets the activity's result.
        shadowOf(list).performItemClick(0);
        assertEquals("Grain in the tailings", text(list.getAdapter().getView(0, null, list), R.id.text));
        shadowOf(list).performItemClick(0);
        shadowOf(main).receiveResult(request, shadowOf(problems).getResultCode(), shadowOf(problems).getResultIntent());
        Host.loop(400);
        // The new line follows the add line.
        assertEquals(2, lineCount());
        assertEquals("Grain in the tailings", text(line(1), R.id.text));

        line(1).findViewById(R.id.text).performClick();
        // Clicking a line opens its answers, listing the question and its two answers in order.
        Activity answers = Host.start(shadowOf(main).getNextStartedActivity());
        ViewGroup answerViews = answers.findViewById(R.id.answers);
        assertEquals("Grain in the tailings", text(answers.getWindow().getDecorView(), R.id.text));
        assertEquals("Close the upper sieve", text(answerViews.getChildAt(0), R.id.text));
        assertEquals("Lower the fan speed", text(answerViews.getChildAt(1), R.id.text));

        click(find(R.id.header_save));
        // Saving with the proposed name stores the lines in optimization with their question text,
        // and reopening the saved configuration lists them again.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.loop(400);
        SavedSetting saved = saved().get(0);
        assertEquals("Grain in the tailings", saved.getOptimization().getJSONObject(0).getString("question_text"));
        openSaved(saved.getCreatedId());
        click(find(R.id.toolbar_optimization));
        assertEquals(2, lineCount());
        assertEquals("Grain in the tailings", text(line(1), R.id.text));
    }

    @Test
    public void deletingALineShiftsTheOthersWithTheirDeleteButtons() throws Exception {
        JSONArray lines = new JSONArray();
        for (String text : new String[]{"One", "Two", "Three"}) {
            lines.put(new JSONObject().put("question_id", 71).put("question_text", text));
        }
        putSaved("Alpha", 1100000000000L, 21, lines);
        openSaved(1100000000);
        click(find(R.id.toolbar_optimization));
        // The add line plus the three stored lines.
        assertEquals(4, lineCount());

        // Delete buttons are opened on Three and then on Two. After Two is removed, Three keeps
        // its open delete button in its new row, while One's stays hidden.
        line(3).findViewById(R.id.text).performLongClick();
        View two = line(2);
        two.findViewById(R.id.text).performLongClick();
        click(two.findViewById(R.id.delete));
        assertEquals(3, lineCount());
        // The add line's text is the add string in upper case.
        assertEquals(context.getString(R.string.add).toUpperCase(), text(line(0), R.id.text));
        assertEquals("One", text(line(1), R.id.text));
        assertEquals(View.GONE, line(1).findViewById(R.id.delete).getVisibility());
        assertEquals("Three", text(line(2), R.id.text));
        assertEquals(View.VISIBLE, line(2).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void savedConfigurationThatCannotBeReadGoesBackToTheList() throws Exception {
        // No configuration has this created id, so the fragment returns to the saved list.
        openSaved(1100000000);
        assertTrue(current() instanceof SavedConfigurationsFragment);
    }

    @Test
    public void unreadableOptimizationLineShowsNAAndOpensNothing() throws Exception {
        // A line that is a plain string instead of an object shows N/A, and a click on it starts
        // no activity.
        putSaved("Odd", 1100000000000L, 21, new JSONArray().put("x"));
        openSaved(1100000000);
        click(find(R.id.toolbar_optimization));
        assertEquals("N/A", text(line(1), R.id.text));
        line(1).findViewById(R.id.text).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void savedConfigurationWithoutItsModelShowsTheEmptyMessage() throws Exception {
        // Model 999 is not in the synced data, so the optimization section shows its empty
        // message, lists only the add line and hides that line's delete button.
        putSaved("Gone", 1100000000000L, 999, new JSONArray().put(new JSONObject().put("question_id", 71).put("question_text", "One")));
        openSaved(1100000000);
        click(find(R.id.toolbar_optimization));
        assertEquals(View.VISIBLE, find(R.id.optimization_empty).getVisibility());
        assertEquals(1, lineCount());
        assertEquals(View.GONE, line(0).findViewById(R.id.delete).getVisibility());
    }
}
