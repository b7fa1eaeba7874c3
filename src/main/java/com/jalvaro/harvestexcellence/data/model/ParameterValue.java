/*
 * Holds one selectable value of a parameter, linked by parameter id, with its display order, value
 * text, image code and type. Values sort by order, are serializable, and map their image code to a
 * drawable with a fallback.
 */
package com.jalvaro.harvestexcellence.data.model;

import android.content.Context;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.R;

import java.io.Serializable;

public class ParameterValue implements Comparable<ParameterValue>, Serializable {
	/**
	 * Fixed serial version id, which keeps already serialized values readable as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 8573380708435692290L;
	private int id, order;
	private String value, imageCode, type;
	private int parameter_id;
	
	public ParameterValue(int id, int order, String value, String imageCode, String type, int parameter_id) {
		this.id = id;
		this.order = order;
		this.value = value;
		this.imageCode = imageCode;
		this.type = type;
		this.parameter_id = parameter_id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public int getOrder() {
		return this.order;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public String getImageCode() {
		return this.imageCode;
	}

	public String getType() {
		return this.type;
	}
	
	public int getParameterId() {
		return this.parameter_id;
	}
	
	/**
	 * A lookup result of 0 means no drawable matched the image code, so the generic imgcorn
	 * drawable is returned instead.
	 */
	public int getImageResource(Context c) {
        int resId = Harvest.getImageResourceFromName(c, this.imageCode);
        return resId == 0 ? R.drawable.imgcorn : resId;
    }
	
	@Override
	public int compareTo(ParameterValue another) {
		return (this.order - another.order);
	}
	
	@Override
	public String toString() {
		return String.format("ParameterValue [id=%s, order=%s, value=%s]",
				this.id, this.order, this.value);
	}
}
