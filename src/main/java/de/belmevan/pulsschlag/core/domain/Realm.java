/*
 * A server realm that Jackson reads from JSON and that is exposed only through getters. The
 * snake_case properties normalized_name, normalized_state and normalized_region map to the
 * camel-case fields.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Server realm (a place). A realm without an id is a list placeholder. The normalized values are
 * only used for ad targeting and may be null.
 */
public class Realm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, so it can be null, which is how the class comment's placeholder realms are
	 * told apart from real ones.
	 */
	@JsonProperty("id")
	private Long id;
	@JsonProperty("name")
	private String name;
	@JsonProperty("normalized_name")
	private String normalizedName;
	@JsonProperty("normalized_state")
	private String normalizedState;
	@JsonProperty("normalized_region")
	private String normalizedRegion;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNormalizedName() {
		return normalizedName;
	}

	public String getNormalizedState() {
		return normalizedState;
	}

	public String getNormalizedRegion() {
		return normalizedRegion;
	}
}
