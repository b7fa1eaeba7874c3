package com.jalvaro.harvestexcellence.data.model;

/**
 * Plain holder; regions are listed in the order the query returns them.
 */
public class Region {
	private int id;
	private String name;

	public Region(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}
}
