/*
 * Holds everything one lottery entry gathers across the steps: the accepted flags, the chosen
 * answer and image, the underline text, and the birth date and address. MediaFragment and
 * DataFragment read and fill one shared instance, then pass it on to the next step. Setters return
 * this so calls can be chained. It implements Serializable, so serializing it also needs
 * imageItem, when set, to be serializable.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import de.belmevan.pulsschlag.gui.fragments.content.ImageItem;

import java.io.Serializable;
import java.util.Date;

public class LotteryData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both flags start false until a setter changes them.
	 */
	private boolean termsAccepted;
	private boolean privacyAccepted;

	/**
	 * Boxed Long, so null means no answer or image has been chosen yet.
	 */
	private Long answerId;
	private Long imageId;
	/**
	 * MediaFragment fills this from its title field and fails validation while it is null or
	 * empty.
	 */
	private String contentUnderline;

	private ImageItem imageItem;

	/**
	 * Null until a date is picked; DataFragment treats null as missing when the lottery requires a
	 * birth date.
	 */
	private Date birthDate;
	/**
	 * The address strings stay null until a DataFragment watcher writes them, and each is checked
	 * for null or empty before its pattern is tested.
	 */
	private String street;
	private String city;
	private String zipCode;
	private String phone;

	public LotteryData() {}

	public boolean isPrivacyAccepted() {
		return privacyAccepted;
	}

	public LotteryData setPrivacyAccepted(boolean privacyAccepted) {
		this.privacyAccepted = privacyAccepted;
		return this;
	}

	public Long getImageId() {
		return imageId;
	}

	public LotteryData setImageId(Long imageId) {
		this.imageId = imageId;
		return this;
	}

	public String getContentUnderline() {
		return contentUnderline;
	}

	public LotteryData setContentUnderline(String contentUnderline) {
		this.contentUnderline = contentUnderline;
		return this;
	}

	public ImageItem getImageItem() {
		return imageItem;
	}

	public LotteryData setImageItem(ImageItem imageItem) {
		this.imageItem = imageItem;
		return this;
	}

	public boolean isTermsAccepted() {
		return termsAccepted;
	}

	public LotteryData setTermsAccepted(boolean termsAccepted) {
		this.termsAccepted = termsAccepted;
		return this;
	}

	public Long getAnswerId() {
		return answerId;
	}

	public LotteryData setAnswerId(Long answerId) {
		this.answerId = answerId;
		return this;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public LotteryData setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
		return this;
	}

	public String getStreet() {
		return street;
	}

	public LotteryData setStreet(String street) {
		this.street = street;
		return this;
	}

	public String getCity() {
		return city;
	}

	public LotteryData setCity(String city) {
		this.city = city;
		return this;
	}

	public String getZipCode() {
		return zipCode;
	}

	public LotteryData setZipCode(String zipCode) {
		this.zipCode = zipCode;
		return this;
	}

	public String getPhone() {
		return phone;
	}

	public LotteryData setPhone(String phone) {
		this.phone = phone;
		return this;
	}

	/**
	 * Exposes the constant serialization id as a plain static getter.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
