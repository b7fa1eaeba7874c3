/*
 * Record of a language: its id, code, display name, whether it is the default, and the id of the
 * region it belongs to. Only id, code and name appear in toString.
 */
package com.jalvaro.harvestexcellence.data.model;

public class Language {
	private int id;
	private String code, name;
	private boolean isDefaultLanguage;
	private int region_id;
	
	public Language(int id, String code, String name, boolean isDefaultLanguage, int region_id) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.isDefaultLanguage = isDefaultLanguage;
		this.region_id = region_id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getName() {
		return this.name;
	}
	
	public boolean isDefaultLanguage() {
		return this.isDefaultLanguage;
	}
	
	public int getRegionId() {
		return this.region_id;
	}

	@Override
	public String toString() {
		return String.format("Language [id=%s, code=%s, name=%s]",
				this.id, this.code, this.name);
	}
}
