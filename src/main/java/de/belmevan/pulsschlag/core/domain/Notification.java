/*
 * Holds one activity notification (like, comment, new follower or lottery event) read from JSON.
 * setDate stores the timestamp and also fills formattedDate with a relative time string.
 * getFormattedText builds a styled line from a string resource chosen by type, greys the date
 * suffix, and marks the author name and document title bold and coloured. That line is cached per
 * instance and rebuilt after deserialization because the cache is transient. setDate must run
 * before getFormattedText, which reads formattedDate's length.
 */
package de.belmevan.pulsschlag.core.domain;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;
import de.belmevan.pulsschlag.core.types.NotificationType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Notification implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Local random id; it is not taken from JSON, so every parsed copy gets a new one.
	 */
	@JsonIgnore
	private String id = UUID.randomUUID().toString();
	
	/**
	 * Not annotated here; JSON "timestamp" reaches it through setDate.
	 */
	private Date date;
	@JsonProperty("type")
	private NotificationType type;
	@JsonProperty("user")
	private User author;
	@JsonProperty("document_title")
	private String documentTitle;
	@JsonProperty("document_id")
	private Long documentIdentifier;
	@JsonProperty("image")
	private Image image;
	@JsonProperty("comment_preview")
	private String comment;
	
	@JsonIgnore
	private String formattedDate;
	
	/**
	 * Transient, so it is dropped on Java serialization and rebuilt lazily on the next
	 * getFormattedText call.
	 */
	@JsonIgnore
	private transient SpannableStringBuilder formattedText;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * The relative string is computed against the time of this call and stays fixed afterwards. A
	 * null date throws on getTime().
	 */
	@JsonProperty("timestamp")
	@JsonDeserialize(using = UnixTimestampDeserializer.class)
	public void setDate(Date date) {
		this.date = date;
		
		this.formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public Long getDocumentIdentifier() {
		return documentIdentifier;
	}

	public void setDocumentIdentifier(Long documentIdentifier) {
		this.documentIdentifier = documentIdentifier;
	}

	public String getDocumentTitle() {
		return documentTitle;
	}

	public void setDocumentTitle(String documentTitle) {
		this.documentTitle = documentTitle;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getFormattedDate() {
		return formattedDate;
	}

	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}

	public NotificationType getType() {
		return type;
	}

	public void setType(NotificationType type) {
		this.type = type;
	}

	/**
	 * True for exactly the four LOTTERY_* types.
	 */
	public boolean isLottery() {
		return 	type == NotificationType.LOTTERY_CLICK ||
				type == NotificationType.LOTTERY_MEDIA ||
				type == NotificationType.LOTTERY_QUESTION ||
				type == NotificationType.LOTTERY_TAG;
	}
	
	/**
	 * Built on the first call only; later calls return the cached builder and ignore the resources
	 * argument. Layout is the formatted template, one space, then formattedDate. The grey span
	 * covers the last formattedDate.length() characters. For example, if the text "X liked your
	 * image" is followed by " 2 hours ago", positions 19 to 30 are grey. Only the first occurrence
	 * of the author name and of the title is styled. The title step is skipped when there is no
	 * title or it is not found.
	 */
	public SpannableStringBuilder getFormattedText(Resources resources) {
		if (formattedText == null) {
			formattedText = new SpannableStringBuilder();
			
			String notification = null;
			switch (type) {
				case LIKE_DOCUMENT:  	notification = String.format(resources.getString(R.string.notifications_document_like), author.getName(), documentTitle); break;
				case LIKE_IMAGE: 		notification = String.format(resources.getString(R.string.notifications_image_like), author.getName()); break;
				case COMMENT_DOCUMENT: 	notification = String.format(resources.getString(R.string.notifications_document_comment), author.getName(), documentTitle, comment); break;
				case COMMENT_IMAGE: 	notification = String.format(resources.getString(R.string.notifications_image_comment), author.getName(), comment); break;
				case NEW_FOLLOWER: 		notification = String.format(resources.getString(R.string.notifications_follow), author.getName()); break;
				case LOTTERY_CLICK: 	notification = String.format(resources.getString(R.string.notifications_lottery_click), author.getName(), documentTitle); break;
				case LOTTERY_MEDIA: 	notification = String.format(resources.getString(R.string.notifications_lottery_media), author.getName(), documentTitle); break;
				case LOTTERY_QUESTION: 	notification = String.format(resources.getString(R.string.notifications_lottery_question), author.getName(), documentTitle); break;
				case LOTTERY_TAG: 		notification = String.format(resources.getString(R.string.notifications_lottery_tag), author.getName(), documentTitle); break;
				default: break;
			}
			
			formattedText.append(notification).append(" ").append(formattedDate); //$NON-NLS-1$
			formattedText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.lightgrey)), formattedText.length()-formattedDate.length(), formattedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			int start = formattedText.toString().indexOf(author.getName());
			final StyleSpan span1 = new StyleSpan(Typeface.BOLD);
			formattedText.setSpan(span1, start, author.getName().length()+start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			formattedText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.flash)), start, author.getName().length()+start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (documentTitle != null) {
				start = formattedText.toString().indexOf(documentTitle);
				if (start != -1) {
					final StyleSpan span2 = new StyleSpan(Typeface.BOLD);
					formattedText.setSpan(span2, start, documentTitle.length()+start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					formattedText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.flash)), start, documentTitle.length()+start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		return formattedText;
	}
}
