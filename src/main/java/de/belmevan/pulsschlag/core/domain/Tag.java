/*
 * A server tag that Jackson reads from JSON or that code builds through the static Builder factory
 * and chained setters. equals, hashCode and toString use only the name, so tags with the same name
 * match in sets and maps whatever their normalized value.
 */
package de.belmevan.pulsschlag.core.domain;

import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Server tag. The name is what the user sees and what is posted; the normalized value is the feed
 * filter key. Identity and toString are the name alone.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("name")
	private String name;
	@JsonProperty("normalized")
	private String normalized;

	/**
	 * Returns a new empty Tag rather than a separate builder; setName and setNormalized then
	 * return that same instance.
	 */
	public static Tag Builder() {
		return new Tag();
	}

	public String getName() {
		return name;
	}

	public Tag setName(String name) {
		this.name = name;
		return this;
	}

	public String getNormalized() {
		return normalized;
	}

	public Tag setNormalized(String normalized) {
		this.normalized = normalized;
		return this;
	}

	/**
	 * The display label, never null: the name, or "" without one.
	 */
	public String getText(Resources resources) {
		return name != null ? name : "";
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		// Must stay in step with equals: both use only the name, and a null name hashes to 0.
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Tag other = (Tag) obj;
		return (name == null) ? other.name == null : name.equals(other.name);
	}
}
