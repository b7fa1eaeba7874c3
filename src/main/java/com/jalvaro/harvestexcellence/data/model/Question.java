/*
 * Holds a question of a problem group for a product line, together with the set of parameter value
 * ids it applies to, parsed from a JSON array. A second constructor also records the problem
 * group's image code so that the question can resolve that image itself. Questions sort by order.
 */
package com.jalvaro.harvestexcellence.data.model;

import android.content.Context;

import com.jalvaro.harvestexcellence.Harvest;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class Question implements Comparable<Question>  {
	private int id, order;
	private String text, problemGroup_imageCode = null;
	private Set<Integer> parameterValues_ids;
	private int problemGroup_id;
	private int productLine_id;
	
	public Question(int id, int order, String text, JSONArray parameterValues_ids, int problemGroup_id, int productLine_id) throws JSONException {
		this.id = id;
		this.order = order;
		this.text = text;
		// Ids are copied into a HashSet, so duplicates collapse and array order is lost: [4, 7, 4]
		// becomes {4, 7}. getInt throws JSONException for an element that is not a number.
		this.parameterValues_ids = new HashSet<Integer>();
		for (int i=0; i<parameterValues_ids.length(); i++)
			this.parameterValues_ids.add(parameterValues_ids.getInt(i));
		this.problemGroup_id = problemGroup_id;
		this.productLine_id = productLine_id;
	}
	
	public Question(int id, int order, String text, JSONArray parameterValues_ids, int problemGroup_id, int productLine_id, String problemGroup_imageCode) throws JSONException {
		this(id, order, text, parameterValues_ids, problemGroup_id, productLine_id);
		// Only this constructor sets the image code; with the other one it stays null.
		this.problemGroup_imageCode = problemGroup_imageCode;
	}
	
	public int getId() {
		return this.id;
	}
	
	public int getOrder() {
		return this.order;
	}
	
	public String getText() {
		return this.text;
	}
	
	public Set<Integer> getParameterValuesIds() {
		return this.parameterValues_ids;
	}
	
	public int getProblemGroupId() {
		return this.problemGroup_id;
	}
	
	public int getProductLineId() {
		return this.productLine_id;
	}
	
	public String getProblemGroupImageCode() {
        return this.problemGroup_imageCode;
    }
	
	/**
	 * No fallback drawable is applied here; the lookup result is returned as is.
	 */
	public int getProblemGroupImageResource(Context c) {
        return Harvest.getImageResourceFromName(c, this.getProblemGroupImageCode());
    }

	@Override
	public int compareTo(Question another) {
		return this.order - another.order;
	}
	
	@Override
	public String toString() {
		return String.format("Question [id=%s, text=%s, problemGroup_id=%s]",
				this.id, this.text, this.problemGroup_id);
	}
}
