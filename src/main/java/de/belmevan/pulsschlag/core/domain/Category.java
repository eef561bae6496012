/*
 * A server category that Jackson reads from JSON. equals and hashCode compare only the id, so two
 * categories with the same id and different names are equal, and two without an id are equal to
 * each other.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Server category of a post. Identity is the id alone.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private Long id;
	@JsonProperty("name")
	private String name;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof, so a subclass instance never equals a plain Category.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Category other = (Category) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}
}
