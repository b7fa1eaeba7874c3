/*
 * Holds a named setting for a product line, linked to one parameter value, with its table lines
 * parsed from JSON text. Settings sort by order.
 */
package com.jalvaro.harvestexcellence.data.model;

import org.json.JSONArray;
import org.json.JSONException;

public class Setting implements Comparable<Setting> {
	private int id, order;
	private String name;
	private int parameterValueId;
	private JSONArray tableLines_json;
	private int productLine_id;
	
	public Setting(int id, int order, String name, int parameterValueId, String tableLines_json, int productLine_id) throws JSONException {
		this.id = id;
		this.order = order;
		this.name = name;
		this.parameterValueId = parameterValueId;
		// The JSON text is parsed once here, so malformed text makes the constructor throw
		// JSONException, and getTableLines returns this parsed array rather than the text.
		this.tableLines_json = new JSONArray(tableLines_json);
		this.productLine_id = productLine_id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public int getOrder() {
		return this.order;
	}

	public String getName() {
		return this.name;
	}
	
	public int getParameterValueId() {
		return this.parameterValueId;
	}
	
	public JSONArray getTableLines() {
		return this.tableLines_json;
	}
	
	public int getProductLineId() {
		return this.productLine_id;
	}

	@Override
	public int compareTo(Setting another) {
		return this.order - another.order;
	}
	
	@Override
	public String toString() {
		return String.format("Setting [id=%s, name=%s, parameterValueId=%s]", this.id, this.name, this.parameterValueId);
	}
}
