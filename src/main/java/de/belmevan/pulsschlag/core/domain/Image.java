/*
 * Holds one image record mapped from JSON: URLs in three sizes, title, author, like and comment
 * counters, and the comment list. Setters return this so calls can be chained after Builder().
 * switchLike and addComment first call the shared HttpClient, then change the local counters and
 * lists to match. Equality and hashing use the id alone.
 */
package de.belmevan.pulsschlag.core.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.network.HttpClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Initializable, so every image also carries a load-state flag.
 */
public class Image extends Initializable implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@JsonProperty("id")
	private Long id;
	@JsonProperty("url_small")
	private String thumb;
	@JsonProperty("url_medium")
	private String preview;
	@JsonProperty("url_large")
	private String large;
	@JsonProperty("title")
	private String title;
	@JsonProperty("copyright")
	private String copyright;
	@JsonProperty("author")
	private User author;
	@JsonProperty("portal_url")
	private String portalLink;
	@JsonProperty("is_liked")
	private boolean likedByLoggedInUser = false;
	@JsonProperty("like_count")
	private int likeCount = 0;
	@JsonProperty("comment_count")
	private int commentCount = 0;
	@JsonProperty("comments_allowed")
	private boolean commentsAllowed;
	@JsonProperty("comments")
	private List<Comment> comments;
	
	/**
	 * Has no JSON annotation and starts as an empty list; switchLike puts the logged-in user at
	 * the front or removes them. setPreviewForLikes can replace the list, including with null.
	 */
	private List<User> previewForLikes = new ArrayList<User>();
	
	public boolean isCommentsAllowed() {
		return commentsAllowed;
	}

	public void setCommentsAllowed(boolean commentsAllowed) {
		this.commentsAllowed = commentsAllowed;
	}

	public List<User> getPreviewForLikes() {
		return previewForLikes;
	}

	public void setPreviewForLikes(List<User> previewForLikes) {
		this.previewForLikes = previewForLikes;
	}

	/**
	 * Starting point for a chain such as Builder().setId(5L).setTitle(t).
	 */
	public static Image Builder() {
		return new Image();
	}
	
	public Long getId() {
		return id;
	}

	public Image setId(Long id) {
		this.id = id;
		return this;
	}

	public String getThumb() {
		return thumb;
	}

	public Image setThumb(String thumb) {
		this.thumb = thumb;
		return this;
	}

	public String getPreview() {
		return preview;
	}

	public Image setPreview(String preview) {
		this.preview = preview;
		return this;
	}

	public String getLarge() {
		return large;
	}

	public Image setLarge(String large) {
		this.large = large;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public Image setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getCopyright() {
		return copyright;
	}

	public Image setCopyright(String copyright) {
		this.copyright = copyright;
		return this;
	}

	public User getAuthor() {
		return author;
	}

	public Image setAuthor(User author) {
		this.author = author;
		return this;
	}

	public String getPortalLink() {
		return portalLink;
	}

	public Image setPortalLink(String portalLink) {
		this.portalLink = portalLink;
		return this;
	}

	public boolean isLikedByLoggedInUser() {
		return likedByLoggedInUser;
	}

	public Image setLikedByLoggedInUser(boolean likedByLoggedInUser) {
		this.likedByLoggedInUser = likedByLoggedInUser;
		return this;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public Image setLikeCount(int likeCount) {
		this.likeCount = likeCount;
		return this;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public Image setCommentCount(int commentCount) {
		this.commentCount = commentCount;
		return this;
	}

	/**
	 * When comments is null this returns a new empty list each time, so anything added to it is
	 * lost; addComment creates the field first for that reason.
	 */
	public List<Comment> getComments() {
		return comments != null ? comments : new ArrayList<Comment>();
	}

	public Image setComments(List<Comment> comments) {
		this.comments = comments;
		return this;
	}

	/**
	 * Flips the flag, calls like or unlike on the shared client, then fixes the counters. For
	 * example, likeCount 4 with no like becomes 5 with Preferences.me() at index 0; a second call
	 * brings it back to 4 and removes that user. indexOf relies on User.equals, so another User
	 * instance with the same id also matches. The count is changed without a lower limit.
	 */
	public Image switchLike() {
		likedByLoggedInUser = !likedByLoggedInUser;
		
		if (likedByLoggedInUser) {
			HttpClient.shared().likeImage(this);
			likeCount++;
			previewForLikes.add(0, Preferences.me());
		} else {
			HttpClient.shared().unlikeImage(this);
			likeCount--;
			int index = previewForLikes.indexOf(Preferences.me());
			if (index != -1) {
				previewForLikes.remove(index);
			}
		}
		
		if (Preferences.general().isConnectedWithFacebook()) {
		}
		
		return this;
	}
	
	/**
	 * commentCount is raised separately from the list size, so the two can differ when the list
	 * was never loaded.
	 */
	public Image addComment(Comment comment) {
		HttpClient.shared().postCommentForImage(this, comment);
		if (comments == null) {
			comments = new ArrayList<Comment>();
		}
		getComments().add(comment);
		commentCount++;
		
		return this;
	}

	/**
	 * Matches equals by hashing only id; a null id gives 31*1+0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Image other = (Image) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
