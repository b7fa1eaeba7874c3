/*
 * Describes a configurable parameter: its group, its order within that group, display name, field
 * type, image code, highlight flag, type string and language id. Instances sort first by group and
 * then by order. They can resolve an image resource in a normal or a header variant, and each
 * variant has its own fallback drawable.
 */
package com.jalvaro.harvestexcellence.data.model;

import android.content.Context;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.R;

import java.io.Serializable;

public class Parameter implements Comparable<Parameter>, Serializable {
	/**
	 * String values a field type may take; this class stores fieldType as given and does not check
	 * it against them.
	 */
	public static final String FIELD_TYPE_COMBO = "combo", FIELD_TYPE_SLIDER = "slider", FIELD_TYPE_CHECKBOX = "checkbox"; 
	private static final long serialVersionUID = 1123664282155861304L;
	private int id, order, groupId;
	private String name, fieldType, imageCode;
	private boolean isHighlightTitle;
	private String type;
	private int language_id;
	
	
	public Parameter(int id, int order, int groupId, String name, String fieldType, String imageCode, boolean isHighlightTitle, String type, int language_id) {
		this.id = id;
		this.order = order;
		this.groupId = groupId;
		this.name = name;
		this.fieldType = fieldType;
		this.imageCode = imageCode;
		this.isHighlightTitle = isHighlightTitle;
		this.type = type;
		this.language_id = language_id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public int getOrder() {
		return this.order;
	}
	
	public int getGroupId() {
		return this.groupId;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getFieldType() {
		return this.fieldType;
	}
	
	public String getImageCode() {
		return this.imageCode;
	}

	public boolean isHighlightTitle() {
		return this.isHighlightTitle;
	}

	public String getType() {
		return this.type;
	}
	
	public int getLanguageId() {
		return this.language_id;
	}
	
	public int getImageResource(Context c) {
		return this.getImageResource(c, false);
	}
	
	/**
	 * With header true, the suffix "_header" is appended before the lookup, so image code "abc" is
	 * looked up as "abc_header". A result of 0 falls back to imgcrop_header, or to imgcrop when
	 * header is false.
	 */
	public int getImageResource(Context c, boolean header) {
		int resId = Harvest.getImageResourceFromName(c, this.imageCode + (header ? "_header" : ""));
		return resId == 0 ? (header ? R.drawable.imgcrop_header : R.drawable.imgcrop) : resId;
    }
	
	@Override
	public int compareTo(Parameter another) {
		// Group id takes precedence: group 1 order 5 sorts before group 2 order 1 because 1 - 2 =
		// -1. Only equal groups fall through to comparing order.
		int group = this.groupId - another.groupId;
		return group == 0 ? (this.order - another.order) : group;
	}
	
	@Override
	public String toString() {
		return String.format("Parameter [id=%s, groupId=%s, order=%s, name=%s, fieldType=%s]",
				this.id, this.groupId, this.order, this.name, this.fieldType);
	}
}
