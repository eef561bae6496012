/*
 * Models a feed item read from JSON and builds the styled text that views display for it. Text for
 * the body, teaser, likes and comments is created on first request and cached. Like, comment and
 * snapshot updates reset the cached text to null so the next getter rebuilds it. Range maps record
 * where user names sit in the like and comment text, so callers can map text positions back to
 * users. For snapshot items, like count, liked state and like previews come from the first image.
 * Images are paged in through HttpClient, and a flag keeps a second request from starting while
 * one is outstanding.
 */
package de.belmevan.pulsschlag.core.domain;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.deserializer.UnixTimestampDeserializer;
import de.belmevan.pulsschlag.core.extras.Maker;
import de.belmevan.pulsschlag.core.extras.Range;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.util.HtmlUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Document extends Initializable implements Serializable {
    private static final String TAG = Document.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    /**
     * Limit passed to ViewUtils.truncate. Only teasers longer than this also get the read-more
     * suffix.
     */
    private static final int MAX_TEASER_CHARS = 110;
    private Realm mRealm;
    private Category mCategory;
    @JsonProperty("comments_allowed")
    private boolean commentsAllowed;
    @JsonProperty("is_snapshot")
    private boolean snapshot;
    @JsonProperty("is_sponsored")
    private boolean sponsored;
    @JsonProperty("portal_url")
    private String portalLink;
    /**
     * Starts empty so that setImages accepts the first incoming list. Paged loads append to it,
     * and index 0 serves as the snapshot image.
     */
    private List<Image> images = new ArrayList<>();

    /**
     * initializeComments shows the last element first and the one before it second, so comments
     * appended by addComment appear at the top.
     */
    private List<Comment> previewForComments = new ArrayList<>();
    /**
     * switchLikeStatus inserts the current user at index 0 of this list and removes them from it,
     * so it must accept changes. addAndInitializeLikes replaces it wholesale.
     */
    @JsonProperty("rating_preview")
    private List<User> previewForLikes = new ArrayList<>();
    private List<Comment> comments;
    private Long id;
    private Date date;
    @JsonIgnore
    private String formattedDate;
    private String location;
    private String timeAgo;
    private String title;
    @JsonProperty("text")
    private String text;
    @JsonProperty("subline")
    private String subline;

    @JsonProperty("teaser_text")
    private String teaser;
    private List<Tag> tags;
    @JsonProperty("like_count")
    private int likeCount = 0;
    @JsonProperty("comment_count")
    private int commentCount = 0;
    @JsonProperty("image_count")
    private int imageCount = 0;
    @JsonProperty("is_liked")
    private boolean likedByLoggedInUser = false;
    private User author;
    private Poi poi;
    private Lottery lottery;
    private Event event;
    /**
     * Paging state for loadMoreImagesWithHandler. The offset is reset to images.size() before each
     * request, and the limit is the page size.
     */
    private int imageOffset = 0;
    private int imageLimit = 20;
    /**
     * Set to false while a request is outstanding and after a short page. It is set back to true
     * on failure or after a full page.
     */
    private boolean shouldLoadImages = true;
    @JsonIgnore
    private Map<String, Map<Range, String>> linkMap;
    @JsonIgnore
    private transient SpannableStringBuilder formattedText;
    @JsonIgnore
    private transient SpannableStringBuilder formattedLikeText;
    /**
     * Maps each user name's character range in the like text to that user. initializeLikes clears
     * and refills it.
     */
    @JsonIgnore
    private Map<Range, User> likeMap = new HashMap<>();
    @JsonIgnore
    private Map<Range, User> commentMap = new HashMap<>();
    /**
     * The keys of commentMap, sorted by start offset. They are refilled on each
     * initializeComments.
     */
    @JsonIgnore
    private List<Range> commentRangeList = new ArrayList<>();
    @JsonIgnore
    private transient SpannableStringBuilder formattedCommentText;
    /**
     * Filled by initializeComments only when commentCount exceeds 2; otherwise it stays null.
     */
    @JsonIgnore
    private transient String commentCountText;
    @JsonIgnore
    private transient SpannableStringBuilder formattedTeaserText;

    /**
     * When images is null, this returns a new list that is not attached to the document, so
     * additions to it are not kept.
     */
    public List<Image> getImages() {
        return images != null ? images : new ArrayList<Image>();
    }

    public Realm getRealm() {
        return mRealm;
    }

    @JsonProperty("realm")
    public Document setRealm(Realm realm) {
        mRealm = realm;
        return this;
    }

    public Category getCategory() {
        return mCategory;
    }

    @JsonProperty("category")
    public Document setCategory(Category category) {
        mCategory = category;
        return this;
    }

    public boolean isCommentsAllowed() {
        return commentsAllowed;
    }

    public Document setCommentsAllowed(boolean commentsAllowed) {
        this.commentsAllowed = commentsAllowed;
        return this;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public Document setSnapshot(boolean snapshot) {
        this.snapshot = snapshot;
        return this;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    public Document setSponsored(boolean sponsored) {
        this.sponsored = sponsored;
        return this;
    }

    /**
     * Takes the incoming list only while the current one is empty. Images already added, for
     * example through addImageOnFirstPosition, are not overwritten.
     */
    @JsonProperty("images")
    public Document setImages(List<Image> images) {
        if (this.images.isEmpty())
            this.images = images;
        return this;
    }

    public Long getId() {
        return id;
    }

    public Document setId(Long id) {
        this.id = id;
        return this;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Jackson reads "creation_date" as seconds through UnixTimestampDeserializer. formattedDate is
     * fixed relative to the moment of this call.
     */
    @JsonProperty("creation_date")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    public Document setDate(Date date) {
        this.date = date;
        this.formattedDate= date != null ? DateUtils.getRelativeTimeSpanString(date.getTime()).toString() : null;
        return this;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public Document setFormattedDate(String formattedDate) {
        this.formattedDate=formattedDate;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public Document setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public Document setTimeAgo(String timeAgo) {
        this.timeAgo = timeAgo;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null becomes an empty string, so getFormattedTeaserText can take title.length() when the
     * title came through this setter.
     */
    @JsonProperty("title")
    public Document setTitle(String title) {
        this.title = Strings.nullToEmpty(title);
        return this;
    }

    public String getText() {
        return text;
    }

    public Document setText(String text) {
        this.text = text;
        return this;
    }

    public String getTeaser() {
        return teaser;
    }

    public Document setTeaser(String teaser) {
        this.teaser = teaser;
        return this;
    }

    public String getPortalLink() {
        return portalLink;
    }

    public Document setPortalLink(String portalLink) {
        this.portalLink = portalLink;
        return this;
    }

    /**
     * When comments is null, a new list is returned each time. What addComment adds to it is
     * therefore not kept on the document.
     */
    public List<Comment> getComments() {
        return comments != null ? comments : new ArrayList<Comment>();
    }

    public Document setComments(List<Comment> comments) {
        this.comments = comments;
        return this;
    }

    public List<Tag> getTags() {
        return tags != null ? tags : new ArrayList<Tag>();
    }

    public Document setTags(List<Tag> tags) {
        this.tags = tags;
        return this;
    }

    public Poi getPoi() {
        return poi;
    }

    public Document setPoi(Poi poi) {
        this.poi = poi;
        return this;
    }

    public int getLikeCount() {

        int count=0;
        // A snapshot reports its first image's like count, or 0 when there are no images. Other
        // items use likeCount.
        if (snapshot){
            Image image=getSnapshotImage();
            count= image != null ? image.getLikeCount() : 0;
        } else {
            count= likeCount;
        }
        return count;
    }

    public Document setLikeCount(int likeCount) {
        this.likeCount = likeCount;
        return this;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public Document setCommentCount(int commentCount) {
        this.commentCount = commentCount;
        return this;
    }

    public int getImageCount() {
        return imageCount;
    }

    public Document setImageCount(int imageCount) {
        this.imageCount = imageCount;
        return this;
    }

    public Event getEvent() {
        return event;
    }

    public Document setEvent(Event event) {
        this.event = event;
        return this;
    }

    public boolean isLikedByLoggedInUser() {
        boolean liked=false;
        // Same split as getLikeCount: snapshots ask the first image, and with no images the result
        // is false.
        if (snapshot){
            Image image=getSnapshotImage();
            liked=image!=null ? image.isLikedByLoggedInUser() : false;
        } else {
            liked= likedByLoggedInUser;
        }
        return liked;
    }

    public Document setLikedByLoggedInUser(boolean likedByLoggedInUser) {
        this.likedByLoggedInUser = likedByLoggedInUser;
        return this;
    }

    public User getAuthor() {
        return author;
    }

    public Document setAuthor(User author) {
        this.author = author;
        return this;
    }

    public List<Comment> getPreviewForComments() {
        // Stores the new empty list on the document, so additions made through the returned list
        // are kept.
        if (previewForComments==null)
            previewForComments=new ArrayList<>();
        return previewForComments;
    }

    @JsonProperty("comment_preview")
    public Document setPreviewForComments(List<Comment> previewForComments) {
        // A non-empty preview is kept and the incoming list is ignored. A later call therefore
        // cannot overwrite comments added locally.
        if (this.previewForComments == null || this.previewForComments.size()==0)
            this.previewForComments = previewForComments;
        return this;
    }

    public List<User> getPreviewForLikes() {
        List<User> likes;
        // Snapshots return the first image's previews, or a new empty list when there are no
        // images. Others return the field itself, which may be null.
        if (snapshot){
            Image image=getSnapshotImage();
            likes= image!=null ? image.getPreviewForLikes() : new ArrayList<User>();
        } else
            likes=previewForLikes;
        return likes;
    }

    public Document setPreviewForLikes(List<User> previewForLikes) {
        this.previewForLikes = previewForLikes;
        return this;
    }

    public Lottery getLottery() {
        return lottery;
    }

    public Document setLottery(Lottery lottery) {
        this.lottery = lottery;
        return this;
    }

    public SpannableStringBuilder getFormattedText(Resources resources) {
        // Built once: the subline and a blank line, if a subline is present, then the text.
        // HtmlUtils.parse then works on the builder and supplies linkMap.
        if (formattedText==null) {
            formattedText=new SpannableStringBuilder();
            if (!Strings.isNullOrEmpty(subline)){
                formattedText.append(subline).append("\n\n");
            }
            formattedText.append(text);
            linkMap = HtmlUtils.parse(formattedText, resources);
        }
        return formattedText;
    }

    public SpannableStringBuilder getFormattedTeaserText(Resources resources) {
        if (formattedTeaserText==null) {
            // position tracks the builder's current length, so each span can start where the new
            // text begins; every "\n" adds 1.
            int position=title.length();
            SpannableStringBuilder sb=new SpannableStringBuilder(title);
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),0,title.length(),SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new AbsoluteSizeSpan((int) resources.getDimension(R.dimen.font_size_headline)), 0, title.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (event!=null){
                sb.append("\n").append(event.getFormattedDate(resources));
                // Example: with a 4-character title, the newline sits at 4. A 6-character date
                // then spans 5 to 11, and position becomes 11.
                sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),position+1, position+1+event.getFormattedDate(resources).length(),SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.lightgrey)), position+1, position+1+event.getFormattedDate(resources).length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                position+=1+event.getFormattedDate(resources).length();
            }
            if (!Strings.isNullOrEmpty(teaser)) {
                boolean abbreviated=false;
                // Only text longer than 110 characters counts as abbreviated. Exactly 110
                // characters gets no read-more suffix.
                if (teaser.length()>MAX_TEASER_CHARS)
                    abbreviated=true;
                // Overwrites the field, so getTeaser returns the truncated text from then on.
                teaser= ViewUtils.truncate(teaser, MAX_TEASER_CHARS);
                sb.append("\n").append(teaser);
                // position now points just past the teaser, which is where the grey read-more span
                // begins.
                position=position+1+teaser.length();
                if (abbreviated){
                    String readMore = resources.getString(R.string.feed_readmore);
                    sb.append(readMore);
                    sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.lightgrey)), position, position+readMore.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            formattedTeaserText = sb;
        }

        return formattedTeaserText;
    }

    public SpannableStringBuilder getFormattedLikeText(Resources resources) {
        if (formattedLikeText==null) {
            formattedLikeText=initializeLikes(resources);
        }
        return formattedLikeText;
    }

    public SpannableStringBuilder getFormattedCommentText(Resources resources) {
        if (formattedCommentText==null) {
            formattedCommentText=initializeComments(resources);
        }
        return formattedCommentText;
    }

    /**
     * Goes through the same cache as getFormattedCommentText, so initializeComments runs at most
     * once before both values exist.
     */
    public String getCommentCountText(Resources resources) {
        if (formattedCommentText==null) {
            formattedCommentText=initializeComments(resources);
        }
        return commentCountText;
    }

    /**
     * Returns null for zero likes. More than 4 likes gives a count sentence from
     * feed_moreThan4Likes with no name ranges. For 1 to 4 likes, preview names are joined by ", "
     * and each name's range is recorded. Example: Ann and Bob give "Ann, Bob" with Range(0,3) and
     * Range(5,8), because the separator adds 2 to the offset.
     */
    private SpannableStringBuilder initializeLikes(Resources resources) {
        SpannableStringBuilder sb = null;
        likeMap.clear();
        if (getLikeCount()>0) {
            if (getLikeCount()>4) {
                String format= resources.getString(R.string.feed_moreThan4Likes);
                sb = new SpannableStringBuilder(String.format(format, getLikeCount()));
            } else {
                int offset=0;
                sb = new SpannableStringBuilder("");
                for (Iterator<User> iter = getPreviewForLikes().iterator(); iter.hasNext();) {
                    User user = iter.next();
                    sb.append(user.getName());
                    likeMap.put(new Range(offset, offset + user.getName().length()), user);
                    offset+=user.getName().length();
                    if (iter.hasNext()) {
                        sb.append(", ");
                        offset+=2;
                    }
                }
            }
        }
        return sb;
    }

    /**
     * Shows at most two preview comments: the last one, then a blank line and the one before it.
     * Each author name is bold, coloured with R.color.flash and recorded in commentMap. Example:
     * Ann saying "Hi" gives "Ann Hi" with Range(0,3), and position becomes 6. After "\n\n" it is
     * 8, so a previous author Bob gets Range(8,11).
     */
    private SpannableStringBuilder initializeComments(Resources resources) {
        SpannableStringBuilder sb = null;
        commentMap.clear();
        commentRangeList.clear();
        // A comment count with no preview is only logged. The text then stays null.
        if ((previewForComments==null || previewForComments.size()==0) && commentCount>0)
            Log.v(TAG, "Error with Item " + getId() + " - Comments but no preview Comments");

        if (commentCount > 0 &&previewForComments!=null && previewForComments.size()>0) {
            Comment previousComment = null;

            int count=previewForComments.size();
            Comment lastComment = Iterables.getLast(previewForComments);
            if (count>=2)
                previousComment = Iterables.get(previewForComments, count-2);

            int position=lastComment.getAuthor().getName().length();
            sb = new SpannableStringBuilder(lastComment.getAuthor().getName());
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),0,position,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.flash)), 0, position, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            commentMap.put(new Range(0, lastComment.getAuthor().getName().length()), lastComment.getAuthor());
            sb.append(" ").append(lastComment.getComment());
            position+=lastComment.getComment().length()+1;

            if (previousComment!=null) {
                sb.append("\n\n");
                position+=2;
                sb.append(previousComment.getAuthor().getName());
                sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),position,position+previousComment.getAuthor().getName().length(),SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.flash)), position, position+previousComment.getAuthor().getName().length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentMap.put(new Range(position, position+previousComment.getAuthor().getName().length()), previousComment.getAuthor());
                sb.append(" ").append(previousComment.getComment());
            }

            // HashMap keys have no order, so the ranges are sorted by start offset to list them in
            // text order.
            commentRangeList.addAll(commentMap.keySet());
            Collections.sort(commentRangeList, new Comparator<Range>()
            {
                @Override
                public int compare(Range lhs, Range rhs)
                {
                    return lhs.getStart() < rhs.getStart() ? -1 : (lhs.getStart() == rhs.getStart() ? 0 : 1);
                }
            });
        }
        // Runs even when no preview text was built. Counts of 2 or less leave commentCountText
        // untouched.
        if (commentCount > 2) {
            String format=resources.getString(R.string.feed_showAllComments);
            commentCountText = String.format(format, commentCount);
        }
        return sb;
    }

    public List<Range> getCommentRangeList() {
        return commentRangeList;
    }

    /**
     * Requests the page starting at the current image count; with 20 images, the offset is 20. A
     * response of exactly imageLimit images keeps paging enabled, and a shorter one ends it. On
     * success the images are appended, and if shouldInitialize is set each new image gets a
     * details request with a null handler. maker.make() then runs. A failure re-enables paging but
     * does not call maker.
     */
    public Document loadMoreImagesWithHandler(final Maker maker, final boolean shouldInitialize) {
        if (shouldLoadImages) {
            shouldLoadImages = false;
            imageOffset = images.size();
            HttpClient.shared().getImagesForDocument(this, imageOffset, imageLimit, new ResponseHandler<List<Image>>() {
                @Override
                public void onSuccess(List<Image> response) {
                    shouldLoadImages = response.size() == imageLimit;
                    images.addAll(response);
                    if (shouldInitialize) {
                        for (Image image : response) {
                            HttpClient.shared().getDetailsForImage(image, null);
                        }
                    }
                    maker.make();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, "Failure loadding Images", throwable);
                    shouldLoadImages = true;
                }
            });
        }
        return this;
    }

    /**
     * Snapshots delegate to the first image, and do nothing if there is none. Otherwise the flag
     * flips, the like or unlike call is sent, likeCount moves by one, and the current user is put
     * at the head of the previews or removed, found by indexOf and so by User.equals. Clearing
     * formattedLikeText makes the next getter run initializeLikes.
     */
    public Document switchLikeStatus() {
        if (snapshot) {
            Image image=getSnapshotImage();
            if (image!=null)
                image.switchLike();
        } else {
            likedByLoggedInUser=!likedByLoggedInUser;
            if(likedByLoggedInUser) {
                HttpClient.shared().likeDocument(this);
                likeCount++;
                previewForLikes.add(0, Preferences.me());
            } else {
                HttpClient.shared().unlikeDocument(this);
                likeCount--;
                int index=previewForLikes.indexOf(Preferences.me());
                if (index!=-1)
                    previewForLikes.remove(index);
            }
        }
        formattedLikeText=null;
        return this;
    }

    /**
     * Posts the comment, then updates the local list, count and preview. Clearing
     * formattedCommentText makes the new comment appear first on the next build.
     */
    public Document addComment(Comment comment) {
        HttpClient.shared().postCommentForDocument(this, comment);
        getComments().add(comment);
        commentCount++;
        getPreviewForComments().add(comment);
        formattedCommentText=null;
        return this;
    }

    /**
     * likeMap is rebuilt right away, but the built text is discarded and formattedLikeText is left
     * as it was.
     */
    public Document addAndInitializeLikes(List<User> likes, Resources resources) {
        previewForLikes=likes;
        initializeLikes(resources);
        return this;
    }

    public Map<String, Map<Range, String>> getLinkMap() {
        return linkMap;
    }

    public Map<Range, User> getLikeMap() {
        return likeMap;
    }

    public Map<Range, User> getCommentMap() {
        return commentMap;
    }

    // Builder
    public static Document Builder() {
        return new Document();
    }

    /**
     * Index 0 is the snapshot image, so this changes which image supplies a snapshot's likes.
     */
    public Document addImageOnFirstPosition(Image image) {
        images.add(0, image);
        imageCount++;
        return this;
    }

    public Document addImage(Image image) {
        images.add(image);
        imageCount++;
        return this;
    }

    public Image getSnapshotImage() {
        return images!=null && images.size()>0 ? images.get(0) : null;
    }

    /**
     * For snapshots, dropping the cached like text lets changes in the first image's likes appear
     * on the next getFormattedLikeText.
     */
    public Document updateSnapshot() {
        if (snapshot)
            formattedLikeText=null;
        return this;
    }

    public Document updateSnapshotWithDocument(Document otherDocument) {
        // Applies only when both items are snapshots with equal ids; id must be non-null here. The
        // other item's image list is taken over as the same object, its preview comments are
        // copied into this item's list, and commentCount is copied. Both cached texts are then
        // cleared.
        if (snapshot && otherDocument.isSnapshot() && id.equals(otherDocument.getId())) {

            this.images=otherDocument.getImages();
            List<Comment> previewComments=otherDocument.getPreviewForComments();
            this.getPreviewForComments().clear();
            Log.e(TAG, "Other Preview Count is "+otherDocument.getPreviewForComments().size() );
            for (Comment previewComment : previewComments) {
                this.getPreviewForComments().add(previewComment);
            }
            commentCount=otherDocument.getCommentCount();
            formattedCommentText=null;
            formattedLikeText=null;
        }
        return this;
    }

    public String getSubline() {
        return subline;
    }

    public void setSubline(String subline) {
        this.subline = subline;
    }
}
