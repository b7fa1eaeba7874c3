/*
 * Holds a user's saved configuration: when and under what name it was made, the model and setting
 * it refers to, the chosen parameter and parameter value ids, and three JSON arrays of results.
 * One constructor starts an empty setting that is filled through the setters. The other rebuilds a
 * setting from stored values, where the time is in seconds, the id lists are comma-separated
 * strings and the arrays are JSON text. Saved settings sort by name, ignoring case.
 */
package com.jalvaro.harvestexcellence.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SavedSetting implements Comparable<SavedSetting>, Serializable {
	private static final long serialVersionUID = 8124915368747916620L;
	
	private Date created;
	private String name;
	private int model_id;
	private List<Integer> parameter_ids, parameterValue_ids;
	private int setting_id;
	private JSONArray recommended;
	private JSONArray mySetup;
	private JSONArray optimization;
	
	//new saved setting
	public SavedSetting(Date created, String name, int model_id, int setting_id) {
		this.created = created;
		this.name = name;
		this.model_id = model_id;
		this.parameter_ids = new ArrayList<Integer>();
		this.parameterValue_ids = new ArrayList<Integer>();
		this.setting_id = setting_id;
		this.recommended = new JSONArray();
		this.mySetup = new JSONArray();
		this.optimization = new JSONArray();
	}
	
	//load saved setting
	public SavedSetting(int createdTimestampSecs, String name, int model_id, String parameter_idsCommaSep, String parameterValue_idsCommaSep, int setting_id, String recommendedJSON, String mySetupJSON, String optimizationJSON) throws JSONException, NumberFormatException {
		this.created = new Date();
		// Seconds are widened to long before multiplying by 1000, so the millisecond value is
		// computed in long arithmetic; 1500 becomes 1500000 ms.
		this.created.setTime(((long)createdTimestampSecs)*1000);
		this.name = name;
		this.model_id = model_id;
		this.parameter_ids = new ArrayList<Integer>();
		// StringUtils.split drops empty tokens, so "3,,5" gives [3, 5] and an empty string gives
		// an empty list. A non-numeric token throws NumberFormatException.
		for (String s : StringUtils.split(parameter_idsCommaSep, ','))
			this.parameter_ids.add(Integer.valueOf(s));
		this.parameterValue_ids = new ArrayList<Integer>();
		for (String s : StringUtils.split(parameterValue_idsCommaSep, ','))
			this.parameterValue_ids.add(Integer.valueOf(s));
		this.setting_id = setting_id;
		this.recommended = new JSONArray(recommendedJSON);
		this.mySetup = new JSONArray(mySetupJSON);
		// Only optimization may be blank, in which case it becomes an empty array. The recommended
		// and mySetup text must parse as JSON, or a JSONException is thrown.
		this.optimization = StringUtils.isBlank(optimizationJSON) ? new JSONArray() : new JSONArray(optimizationJSON);
	}
	
	public int getCreatedId() {
		// Reverses the load conversion from milliseconds back to whole seconds, so 1500000 ms
		// gives 1500. Any sub-second part of a Date passed to the first constructor is dropped.
		return ((int)(this.created.getTime()/1000));
	}
	
	public Date getCreated() {
		return this.created;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getModelId() {
		return this.model_id;
	}
	
	public List<Integer> getParameterIds() {
		return this.parameter_ids;
	}
	
	public List<Integer> getParameterValueIds() {
		return this.parameterValue_ids;
	}
	
	public int getSettingId() {
		return this.setting_id;
	}
	
	public JSONArray getRecommended() {
		return this.recommended;
	}
	
	public JSONArray getMySetup() {
		return this.mySetup;
	}
	
	public JSONArray getOptimization() {
		return this.optimization;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show through this object; the
	 * same holds for the other list and JSON setters.
	 */
	public void setParameterIds(List<Integer> parameter_ids) {
		this.parameter_ids = parameter_ids;
	}
	
	public void setParameterValueIds(List<Integer> parameterValue_ids) {
		this.parameterValue_ids = parameterValue_ids;
	}
	
	public void setSettingId(int setting_id) {
		this.setting_id = setting_id;
	}
	
	public void setRecommended(JSONArray recommended) {
		this.recommended = recommended;
	}
	
	public void setMySetup(JSONArray mySetup) {
		this.mySetup = mySetup;
	}
	
	public void setOptimization(JSONArray optimization) {
		this.optimization = optimization;
	}

	@Override
	public int compareTo(SavedSetting another) {
		// Ordering ignores case, so "alpha" sorts before "Beta", and two names differing only in
		// case compare as equal.
		return this.name.compareToIgnoreCase(another.name);
	}
	
	@Override
	public String toString() {
		return String.format("SavedSetting [created=%s, name=%s, setting_id=%s]", this.created, this.name, this.setting_id);
	}
}
