/*
 * Holds one lottery read from JSON: its type, its entry requirements (address, birth date, terms),
 * and an optional question with answers or a tag. Start and end dates arrive as Unix timestamps.
 * Setting the end date also fixes the expired flag at that moment. The id is made locally and
 * never read from JSON.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;
import de.belmevan.pulsschlag.core.types.LotteryType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Lottery implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each new instance, including each deserialized one, gets a fresh random UUID. Two copies of
	 * the same lottery therefore have different ids unless setId is called.
	 */
	@JsonIgnore
	private String id = UUID.randomUUID().toString();
	
	@JsonProperty("start_date")
	@JsonDeserialize(using = UnixTimestampDeserializer.class)
	private Date startDate;
	/**
	 * Ignored on the field so that JSON "end_date" goes through setEndDate, which also sets
	 * expired.
	 */
	@JsonIgnore
	private Date endDate;
	@JsonProperty("type")
	private LotteryType type;
	@JsonProperty("requires_address") 
	private boolean requiresAddress = false;
	@JsonProperty("requires_birthdate") 
	private boolean requiresBirthDate = false;
	@JsonProperty("requires_terms") 
	private boolean requiresTerms = false;
	@JsonProperty("terms")
	private String terms;
	@JsonProperty("question")
	private String question;
	@JsonProperty("answers")
	private List<Answer> answers;
	@JsonProperty("tag")
	private String tag;
	/**
	 * Snapshot taken when setEndDate runs; it is not recomputed as time passes, though setExpired
	 * can override it.
	 */
	@JsonIgnore
	private boolean expired;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Compares the current time at the moment of the call with endDate, so endDate must not be
	 * null (Date.after throws on null). An end date one second in the past gives expired = true.
	 */
	@JsonProperty("end_date")
	@JsonDeserialize(using = UnixTimestampDeserializer.class)
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
		
		this.expired = new Date().after(endDate);
	}

	public LotteryType getType() {
		return type;
	}

	public void setType(LotteryType type) {
		this.type = type;
	}

	public boolean isRequiresAddress() {
		return requiresAddress;
	}

	public void setRequiresAddress(boolean requiresAddress) {
		this.requiresAddress = requiresAddress;
	}

	public boolean isRequiresBirthDate() {
		return requiresBirthDate;
	}

	public void setRequiresBirthDate(boolean requiresBirthDate) {
		this.requiresBirthDate = requiresBirthDate;
	}

	public boolean isRequiresTerms() {
		return requiresTerms;
	}

	public void setRequiresTerms(boolean requiresTerms) {
		this.requiresTerms = requiresTerms;
	}

	public String getTerms() {
		return terms;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}
}
