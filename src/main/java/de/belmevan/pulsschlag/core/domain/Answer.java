/*
 * A read-only answer record that Jackson fills from the id and answer JSON properties; it has no
 * setters, so its values come only from deserialization.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One answer of a question lottery.
 */
public class Answer implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private Long id;
	@JsonProperty("answer")
	private String answer;

	public Long getId() {
		return id;
	}

	public String getAnswer() {
		return answer;
	}
}
