/*
 * Holds one user profile mapped from JSON: name, avatar, realm, post and follow counters, and
 * about-me texts. Setters return this for chaining from Builder(). switchFollowStatus changes the
 * follow flag, calls the shared HttpClient, adjusts this user's follower count and the logged-in
 * user's follows count, then stores the logged-in user back through Preferences.
 * getFormattedAboutMeTeaser builds and caches a styled teaser. Equality and hashing use the id
 * alone.
 */
package de.belmevan.pulsschlag.core.domain;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.io.Serializable;

public class User extends Initializable implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@JsonProperty("id") 
	private Long id;
	@JsonProperty("name") 
	private String name;
	@JsonProperty("avatar")
	private Image avatar;
	@JsonProperty("realm")
	private Realm realm;
	@JsonProperty("document_count")
	private int posts = 0;
	@JsonProperty("follower_count")
	private int follower = 0;
	@JsonProperty("followed_count")
	private int follows = 0;
	@JsonProperty("is_followed")
	private boolean followedByLoggedInUser = false;
	private boolean male = false;
	@JsonProperty("portal_url")
	private String profileLink;
	@JsonProperty("info")
	private String aboutMe;
	@JsonProperty("info_preview")
	private String aboutMeTeaser;
	
	/**
	 * Transient cache, so it is rebuilt after Java deserialization; it stays null while
	 * aboutMeTeaser is null.
	 */
	@JsonIgnore
	private transient SpannableStringBuilder formattedAboutMeTeaser;
	
	public static User Builder() {
		return new User();
	}
	
	public String getAboutMeTeaser() {
		return aboutMeTeaser;
	}

	public User setAboutMeTeaser(String aboutMeTeaser) {
		this.aboutMeTeaser = aboutMeTeaser;
		return this;
	}

	public Long getId() {
		return id;
	}

	public User setId(Long id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public User setName(String name) {
		this.name = name;
		return this;
	}

	public Image getAvatar() {
		return avatar;
	}

	public User setAvatar(Image avatar) {
		this.avatar = avatar;
		return this;
	}

	public int getPosts() {
		return posts;
	}

	public User setPosts(int posts) {
		this.posts = posts;
		return this;
	}

	public int getFollower() {
		return follower;
	}

	public User setFollower(int follower) {
		this.follower = follower;
		return this;
	}

	public int getFollows() {
		return follows;
	}

	public User setFollows(int follows) {
		this.follows = follows;
		return this;
	}

	public boolean isFollowedByLoggedInUser() {
		return followedByLoggedInUser;
	}

	public User setFollowedByLoggedInUser(boolean followedByLoggedInUser) {
		this.followedByLoggedInUser = followedByLoggedInUser;
		return this;
	}

	public boolean isMale() {
		return male;
	}

	public User setMale(boolean male) {
		this.male = male;
		return this;
	}

	public Realm getRealm() {
		return realm;
	}

	public User setRealm(Realm realm) {
		this.realm = realm;
		return this;
	}

	public String getProfileLink() {
		return profileLink;
	}

	public User setProfileLink(String profileLink) {
		this.profileLink = profileLink;
		return this;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public User setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
		return this;
	}

	/**
	 * The order matters: both counters are changed before Preferences.setMe so the stored
	 * logged-in user already has the new follows count. For example, follower 10 and me.follows 3
	 * become 11 and 4 on follow, and return to 10 and 3 on unfollow.
	 */
	public User switchFollowStatus() {
		followedByLoggedInUser = !followedByLoggedInUser;
		
		if (followedByLoggedInUser) {
			HttpClient.shared().followUser(this);
			incrementFollower();
			Preferences.me().incrementFollows();
		} else {
			HttpClient.shared().unfollowUser(this);
			decrementFollower();
			Preferences.me().decrementFollows();
		}
		
		// store the updated logged-in user
		Preferences.setMe(Preferences.me());
		
		return this;
	}

	/**
	 * These counters have no lower or upper limit, so repeated decrements can go below zero.
	 */
	public User incrementFollows() {
		follows++;
		return this;
	}
	
	public User decrementFollows() {
		follows--;
		return this;
	}
	
	public User incrementFollower() {
		follower++;
		return this;
	}
	
	public User decrementFollower() {
		follower--;
		return this;
	}
	
	/**
	 * Returns null when there is no teaser, and otherwise builds the text once, ignoring resources
	 * on later calls. Layout is the bold title, a newline, the teaser passed through
	 * ViewUtils.truncate with limit 100, then readMore with no separator in front of it. position
	 * follows the readMore start. With a title of 8 characters and content of 20, readMore begins
	 * at 8 + 20 + 1 = 29, and that is where the grey span starts.
	 */
	public SpannableStringBuilder getFormattedAboutMeTeaser(Resources resources) {
		if (formattedAboutMeTeaser == null && aboutMeTeaser != null) {
			final String title = resources.getString(R.string.profile_aboutme_title);
			final String readMore = resources.getString(R.string.profile_aboutme_readmore);
			final String content = ViewUtils.truncate(aboutMeTeaser, 100);
			
			int position = 0;
			SpannableStringBuilder sb = new SpannableStringBuilder(title);
			final StyleSpan span1 = new StyleSpan(Typeface.BOLD);
			sb.setSpan(span1, position, title.length()+position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			position += title.length();
			sb.append("\n").append(content); //$NON-NLS-1$
			
			position += content.length() + 1;
			sb.append(readMore);
			sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.lightgrey)), position, readMore.length()+position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			formattedAboutMeTeaser = sb;
		}
		
		return formattedAboutMeTeaser;
	}

	/**
	 * Consistent with equals: only id is hashed, so a null id gives 31.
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
		User other = (User) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
