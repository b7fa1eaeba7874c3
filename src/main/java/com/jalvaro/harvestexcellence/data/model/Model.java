/*
 * Holds a product model tied to a product line by id, sorted by its order field and serializable
 * so instances can be passed between components. It also turns its image code into a drawable
 * resource id, with a fallback.
 */
package com.jalvaro.harvestexcellence.data.model;

import android.content.Context;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.R;

import java.io.Serializable;

public class Model implements Comparable<Model>, Serializable  {
	/**
	 * Fixed serial version id; changing it makes previously serialized Model instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -8395217566493256447L;
	
	private int id, order;
	private String name, text, imageCode;
	private int productLine_id;
	
	public Model(int id, int order, String name, String text, String imageCode, int productLine_id) {
		this.id = id;
		this.order = order;
		this.name = name;
		this.text = text;
		this.imageCode = imageCode;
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
	
	public String getText() {
		return this.text;
	}
	
	public String getImageCode() {
		return this.imageCode;
	}
	
	public int getProductLineId() {
		return this.productLine_id;
	}

	/**
	 * Looks the image code up through Harvest and treats a result of 0 as no match, returning the
	 * generic imgmodel drawable instead, so callers get a usable resource id.
	 */
	public int getImageResource(Context c) {
        int resId = Harvest.getImageResourceFromName(c, this.imageCode);
        return resId == 0 ? R.drawable.imgmodel : resId;
    }

	@Override
	public int compareTo(Model another) {
		return this.order - another.order;
	}
	
	@Override
	public String toString() {
		return String.format("Model [id=%s, name=%s]", this.id, this.name);
	}
}
