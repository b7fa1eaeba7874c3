/*
 * Holds a product line: its id, display order, name and the id of the language it is listed under.
 * Product lines sort ascending by order, and toString shows only id and name.
 */
package com.jalvaro.harvestexcellence.data.model;

public class ProductLine implements Comparable<ProductLine> {
	private int id, order;
	private String name;
	private int language_id;
	
	public ProductLine(int id, int order, String name, int language_id) {
		this.id = id;
		this.order = order;
		this.name = name;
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
	
	public int getLanguageId() {
		return this.language_id;
	}
	
	@Override
	public int compareTo(ProductLine another) {
		return this.order - another.order;
	}
	
	@Override
	public String toString() {
		return String.format("ProductLine [id=%s, name=%s]",
				this.id, this.name);
	}
}
