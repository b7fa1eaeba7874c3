/*
 * Holds a named group of problems for one language, with a display order, image code and type.
 * Groups sort by order and resolve their image through Harvest.
 */
package com.jalvaro.harvestexcellence.data.model;

import android.content.Context;

import com.jalvaro.harvestexcellence.Harvest;

public class ProblemGroup implements Comparable<ProblemGroup> {
	private int id, order;
	/**
	 * These null initializers are overwritten, because the constructor assigns all three fields.
	 */
	private String name = null, imageCode = null, type = null;
	private int language_id;

	public ProblemGroup(int id, int order, String name, String imageCode, String type, int language_id) {
		this.id = id;
		this.order = order;
		this.name = name;
		this.imageCode = imageCode;
		this.type = type;
		this.language_id = language_id;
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

	public String getImageCode() {
		return this.imageCode;
	}

	public String getType() {
        return this.type;
    }

	public int getLanguageId() {
		return this.language_id;
	}

	/**
	 * Unlike Model and Parameter, no fallback drawable is substituted here, so whatever the lookup
	 * returns, including 0, reaches the caller.
	 */
	public int getImageResource(Context c) {
        return Harvest.getImageResourceFromName(c, this.imageCode);
    }

	@Override
	public int compareTo(ProblemGroup another) {
		return this.order - another.order;
	}

	@Override
	public String toString() {
		return String.format("ProblemGroup [id=%s, name=%s]",
				this.id, this.name);
	}
}
