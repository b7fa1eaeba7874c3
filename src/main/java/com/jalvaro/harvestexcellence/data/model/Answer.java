/*
 * Holds one answer read from stored data: its id, display order, text, image URL and the id of the
 * question it belongs to. Answers sort by their order field.
 */
package com.jalvaro.harvestexcellence.data.model;

public class Answer implements Comparable<Answer> {
	private int id, order;
	private String text, imgUrl;
	private int question_id;
	
	public Answer(int id, int order, String text, String imgUrl, int question_id) {
		this.id = id;
		this.order = order;
		this.text = text;
		this.imgUrl = imgUrl;
		this.question_id = question_id;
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
	
	public String getImgUrl() {
		return this.imgUrl;
	}
	
	public int getQuestionId() {
		return this.question_id;
	}

	@Override
	public int compareTo(Answer another) {
		return this.order - another.order;
	}

	@Override
	public String toString() {
		return String.format("Answer [id=%s, text=%s, question_id=%s]",
				this.id, this.text, this.question_id);
	}
}
