/*
 * A server place that Jackson reads from JSON. Its getters expose the fields, and getAddress
 * builds one display line from street, zip code and city. setName returns the instance so that
 * calls can be chained.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Server place (point of interest). The tag is the normalized tag of the place's feed.
 */
public class Poi implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private Long id;
	@JsonProperty("name")
	private String name;
	@JsonProperty("street")
	private String street;
	@JsonProperty("zipcode")
	private String zipCode;
	@JsonProperty("city")
	private String city;
	@JsonProperty("tag")
	private String tag;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Poi setName(String name) {
		this.name = name;
		return this;
	}

	public String getStreet() {
		return street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * One line, "street, zip city", leaving out the empty parts.
	 */
	public String getAddress() {
		StringBuilder sb = new StringBuilder();
		if (street != null && street.length() > 0) {
			sb.append(street);
		}
		// Trimming removes the space left when zip code or city is missing. With street "Main St",
		// no zip and city "Town", place is "Town" and the result is "Main St, Town". With neither
		// zip nor city, place is "" and no comma is added.
		String place = ((zipCode != null ? zipCode : "") + " " + (city != null ? city : "")).trim();
		if (place.length() > 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(place);
		}
		return sb.toString();
	}
}
