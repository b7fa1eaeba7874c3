/*
 * Lists the configurations saved in the local database, lets the user open one in the setup
 * screen, and long-press a row to reveal delete and duplicate buttons. The list is read once in
 * onCreateView into savedSettings, which also backs the adapter. Delete and duplicate first write
 * to the database, then change that same list in memory and call refreshListAndVisibility, so the
 * rows and the empty placeholder stay in step without a second query. onStart calls the same
 * refresh, so the placeholder is right from the first display.
 */
package com.jalvaro.harvestexcellence.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavia.utils.LocalizeUtils;
import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.HarvestFragment;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.SavedSetting;
import com.jalvaro.harvestexcellence.ui.setup.SetupFragment;

import info.done.utils.TypefacesBuffer;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SavedConfigurationsFragment extends HarvestFragment {

	/**
	 * Stays hidden while savedSettings is empty, and the empty view is shown in its place.
	 */
	private ListView list;
	private View empty;
	/**
	 * Backs the adapter directly, so any add or remove must be followed by notifyDataSetChanged,
	 * which refreshListAndVisibility does.
	 */
	private List<SavedSetting> savedSettings;
	/**
	 * Holds which rows have their aux buttons open, keyed by createdId rather than position, so
	 * the state survives view recycling and the removal of other rows.
	 */
	private SparseBooleanArray auxButtonsVisible;

	public static SavedConfigurationsFragment newInstance() {
		return new SavedConfigurationsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_saved_configurations, container, false);

		// read saved settings from db
		SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getReadableDatabase();
		// The database is closed straight after the read, because the list lives in memory from
		// here on.
		savedSettings = new DatabaseQuery(db).getSavedSettings();
		db.close();

		empty = v.findViewById(R.id.empty);

		list = (ListView) v.findViewById(R.id.list);
		list.setDivider(null);
		list.setDividerHeight(0);
		auxButtonsVisible = new SparseBooleanArray();

		// set the adapter
		list.setAdapter(new ArrayAdapter<SavedSetting>(
			getActivity(), R.layout.item_saved_configuration, savedSettings) {
			@Override
			@SuppressLint("NewApi")
			public View getView(final int position, View v, ViewGroup parent) {
				// The aux animation is attached only when a row is inflated, so a recycled view is
				// not given a second one.
				if (v == null) {
					v = inflater.inflate(R.layout.item_saved_configuration, parent, false);
					((HarvestActivity) getActivity()).addListItemAuxAnimation(v);
				}

				final SavedSetting savedSetting = getItem(position);

				TextView name = ((TextView) v.findViewById(R.id.text));
				name.setText(savedSetting.getName());
				// Opens the setup screen for this configuration by passing its createdId as
				// "savedSettingId" and replacing the content fragment.
				name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle args = new Bundle();
						args.putInt("savedSettingId", savedSetting.getCreatedId());
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.replace(R.id.content_fragment, SetupFragment.newInstance(args));
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
				});

				// Visibility is set again on every bind, because a recycled view may still show
				// the state of its previous row.
				final View auxButtons = v.findViewById(R.id.aux_buttons);
				auxButtons.setVisibility(auxButtonsVisible.get(savedSetting.getCreatedId(), false) ? View.VISIBLE : View.GONE);

				View delete = v.findViewById(R.id.delete);
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row is removed from the database first and then from the in-memory
						// list, so the UI drops it only after the delete call has returned.
						SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getWritableDatabase();
						new DatabaseQuery(db).deleteSavedSetting(savedSetting.getCreatedId());
						db.close();
						savedSettings.remove(savedSetting);
						refreshListAndVisibility();
					}
				});

				View duplicate = v.findViewById(R.id.duplicate);
				duplicate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						duplicate(savedSetting);
					}
				});

				// A long press flips the stored flag for this createdId and applies it at once to
				// this row's buttons, with no full list refresh.
				name.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						boolean visible = !auxButtonsVisible.get(savedSetting.getCreatedId(), false);
						auxButtonsVisible.put(savedSetting.getCreatedId(), visible);
						auxButtons.setVisibility(visible ? View.VISIBLE : View.GONE);
						return true;
					}
				});

				// Hides the divider under the last row only; with 3 items, position 2 gets GONE
				// and positions 0 and 1 keep theirs.
				v.findViewById(R.id.divider).setVisibility(
					(position == savedSettings.size() - 1) ? View.GONE : View.VISIBLE);

				return v;
			}
		});

		return v;
	}

	/**
	 * Asks for a name for a copy of originalSetting, then stores a new SavedSetting that carries
	 * over its model, setting, parameter ids, value ids and flags.
	 */
	private void duplicate(final SavedSetting originalSetting) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_setup_save, null);
		EditText dialogViewName = (EditText) dialogView.findViewById(R.id.saved_setting_name);
		dialogViewName.setTypeface(TypefacesBuffer.get(getActivity(), "DINPro-Medium.ttf"));

		String savedSettingName = originalSetting.getName();
		// Prefills the field with the localized copy-of text, with the original name put in place
		// of "{name}".
		String msg = LocalizeUtils.format(getContext(), R.string.copyof, "{name}", savedSettingName);
		dialogViewName.setText(msg);
		// Puts the cursor at an offset equal to the original name's length inside the formatted
		// text; for a name "Wheat" that is offset 5.
		dialogViewName.setSelection(savedSettingName.length(),savedSettingName.length());

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setView(dialogView);
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		// A null listener is passed here; the real positive handler is set after show, so that
		// pressing OK does not close the dialog on its own.
		dialogBuilder.setPositiveButton(R.string.ok, null);

		final AlertDialog dialog = dialogBuilder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// The dialog's buttons exist only once it is shown, so getButton must come after this
		// call.
		dialog.show();

		// custom positive listener so the dialog stays open when the name is blank
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String duplicateSettingName = ((EditText) dialogView.findViewById(R.id.saved_setting_name)).getText().toString();
				// A blank or whitespace-only name shows a toast and leaves the dialog open for
				// another try.
				if (StringUtils.isBlank(duplicateSettingName)) {
					Toast.makeText(getActivity(), R.string.no_title_your_configuration_alert, Toast.LENGTH_SHORT).show();
				} else {
					// The copy gets the current time as its creation date and the typed name; the
					// remaining fields are copied from the original below.
					final SavedSetting newSetting=new SavedSetting(new Date(),duplicateSettingName,originalSetting.getModelId(),originalSetting.getSettingId());
					newSetting.setParameterIds(originalSetting.getParameterIds());
					newSetting.setParameterValueIds(originalSetting.getParameterValueIds());
					newSetting.setRecommended(originalSetting.getRecommended());
					newSetting.setMySetup(originalSetting.getMySetup());
					newSetting.setOptimization(originalSetting.getOptimization());

					SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getWritableDatabase();
					// The dialog is dismissed before the insert, so it closes whether the save
					// succeeds or fails.
					dialog.dismiss();

					try {
						new DatabaseQuery(db).putSavedSetting(newSetting);
						Toast.makeText(getActivity(), R.string.ok_save_configuration, Toast.LENGTH_SHORT).show();

						// The copy is added to the list only after putSavedSetting returns, so a
						// failed insert leaves the list unchanged.
						savedSettings.add(newSetting);
						refreshListAndVisibility();
					} catch (SQLException x) {
						Harvest.logError(x);
						Toast.makeText(getActivity(), R.string.error_save_configuration, Toast.LENGTH_SHORT).show();
					} finally {
						// Closes the database on success and on SQLException alike.
						db.close();
					}
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHarvestHeaderIconAndTitle(R.drawable.imgsavedconfig_header, R.string.saved_configurations);
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshListAndVisibility();
	}

	/**
	 * Tells the adapter that savedSettings changed, then shows either the list or the empty view
	 * based on whether it has items.
	 */
	private void refreshListAndVisibility() {
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		if (savedSettings.isEmpty()) {
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			list.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
		}
	}
}
