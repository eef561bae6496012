/*
 * Shows the comments and like count of the current gallery item and lets the user add a comment.
 * onCreateView builds a list whose header shows the like count and opens GalleryFollowerFragment
 * when tapped. The rows come from CommentArrayAdapter, filled from the document when it is a
 * snapshot and from the image otherwise. A submitted comment goes to that same model object and to
 * the adapter, so the list updates without a reload. The displayAction value, read in onCreateView
 * and stored in onSaveInstanceState, decides whether the input field gets focus and the keyboard
 * on open.
 */
package de.belmevan.pulsschlag.gui.fragments.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Comment;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.util.BroadcastUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.Date;

public class GalleryMetaFragment extends BaseFragment {

    public static enum DisplayAction { NONE, COMMENT};
    public static final String BUNDLE_DISPLAY_ACTION = "displayAction";
    public static final int DISPLAY_ACTION_NONE = 0;
    public static final int DISPLAY_ACTION_COMMENT = 1;

    private static final String TAG = GalleryMetaFragment.class.getSimpleName();

    /**
     * Either DISPLAY_ACTION_NONE or DISPLAY_ACTION_COMMENT; any other value falls to the default
     * branch of the switch in onCreateView and triggers nothing.
     */
    private int displayAction = DISPLAY_ACTION_NONE;
    private ListView list;
    private CommentArrayAdapter arrayAdapter;
    private EditText inputField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from what prepareView returns, under the key written in onSaveInstanceState; a
        // missing key gives DISPLAY_ACTION_NONE.
        displayAction = super.prepareView(savedInstanceState).getInt(BUNDLE_DISPLAY_ACTION, DISPLAY_ACTION_NONE);

        View v = inflater.inflate(R.layout.gallery_meta_frame, null);
        list = (ListView) v.findViewById(R.id.list);
        inputField = (EditText) v.findViewById(R.id.input);

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButton(v);
            }
        });
        v.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommentSubmit(v);
            }
        });

        // Only the view with id comment is hidden; the list of existing comments is still filled
        // below.
        if(! getDocument().isCommentsAllowed()) {
            v.findViewById(R.id.comment).setVisibility(View.GONE);
        }

        // prepare like-container header view
        int likeCount;
        // The like count here and the comment list further down come from the same source: the
        // document for a snapshot, the image otherwise.
        if(getDocument().isSnapshot()) {
            likeCount = getDocument().getLikeCount();
        } else {
            likeCount = getImage().getLikeCount();
        }

        View headerView = inflater.inflate(R.layout.gallery_follower_header, null);
        TextView textView = (TextView) headerView.findViewById(R.id.text);
        // Exactly one like picks the singular format, and every other count, zero included, uses
        // the plural one; 3 likes give follower_format_more filled with 3.
        textView.setText(String.format(getString( (likeCount == 1) ? R.string.follower_format_one : R.string.follower_format_more), likeCount));
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // The follower fragment gets this fragment as its data source. It is added over
                // fullscreen_frame rather than replacing it, and the back stack entry lets back
                // remove it again.
                GalleryFollowerFragment fragment = new GalleryFollowerFragment();
                fragment.addData(GalleryMetaFragment.this);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                ft.add(R.id.fullscreen_frame, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // The header takes list position 0, so every comment row sits one position below its
        // adapter index.
        list.addHeaderView(headerView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Subtracts the header row: tapping list position 3 shows the author of comment
                // index 2. The activity is finished right after the profile broadcast.
                Comment comment = arrayAdapter.getItem(position - 1);
                BroadcastUtils.displayProfileForUser(getActivity(), comment.getAuthor());
                getActivity().finish();
            }
        });

        // The adapter starts empty and keeps its own list; addAll fills it here and
        // onCommentSubmit appends to it.
        arrayAdapter = new CommentArrayAdapter(getActivity().getApplicationContext(), R.layout.gallery_comment_cell);
        arrayAdapter.addAll(getDocument().isSnapshot() ? getDocument().getComments() : getImage().getComments());
        list.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();


        // determine action
        switch (displayAction) {

            case DISPLAY_ACTION_COMMENT:
                // Posted to the input field's queue so focus, keyboard and scrolling happen after
                // this view is attached, not while onCreateView is still building it.
                inputField.post(new Runnable() {
                    @Override
                    public void run() {
                        inputField.requestFocus();
                        KeyboardUtils.showKeyboard(getActivity());
                        // With the header at position 0, the last comment sits at list position
                        // getCount(); for 5 comments that is position 5.
                        list.smoothScrollToPosition(arrayAdapter.getCount());
                    }
                });
                break;

            default: break;
        }

        KeyboardUtils.registerKeyboardListener(v, getActivity());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracking.shared().gaTrackView(R.string.tracking_gallery_comments);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved under the same key onCreateView reads, so a recreated fragment reopens with the
        // same action, keyboard included.
        savedInstanceState.putInt(BUNDLE_DISPLAY_ACTION, displayAction);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void onBackButton(View v) {
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
    }

    private void onCommentSubmit(View v) {
        String input = inputField.getText().toString();
        // Empty input is refused by validateForEmpty; the field is still cleared and the keyboard
        // hidden in either case.
        if(ViewUtils.validateForEmpty(input, getActivity())) {
            Comment newComment = Comment.Builder()
                                        .setAuthor(Preferences.me())
                                        .setComment(input)
                                        .setDate(new Date());
            // The comment goes first to the model object the list was filled from, then to the
            // adapter, whose add refreshes the list.
            if(getDocument().isSnapshot()) {
                getDocument().addComment(newComment);
            } else {
                getImage().addComment(newComment);
            }
            arrayAdapter.add(newComment);
        }
        resetCommentInput();
        KeyboardUtils.hideKeyboard(getActivity());

        // display last element
        list.smoothScrollToPosition(arrayAdapter.getCount());
    }

    private void resetCommentInput() {
        inputField.setText(null);
    }


    /**
     * Renders each Comment into a gallery_comment_cell row, using the activity's inflater and
     * reusing rows through CellViewHolder.
     */
    private class CommentArrayAdapter extends ArrayAdapter<Comment> {

        private LayoutInflater inflater;

        public CommentArrayAdapter(Context ctx, int rId) {
            super(ctx, rId);
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its CellViewHolder as tag, so the child views are
            // looked up only when a row is first inflated.
            final CellViewHolder holder;
            // check if convertView available
            if(convertView != null) {
                // reuse ViewHolder
                holder = (CellViewHolder) convertView.getTag();
            } else {
                // create new ViewHolder
                convertView = inflater.inflate(R.layout.gallery_comment_cell, parent, false);
                holder = new CellViewHolder(convertView);
                convertView.setTag(holder);
            }

            // prepare
            prepareForReuse(holder);

            // populate
            Comment comment = getItem(position);
            User author = comment.getAuthor();
            ViewUtils.setAvatarForUser(holder.avatar, author, getResources());
            holder.authorLabel.setText(author.getName());
            holder.timeLabel.setText(comment.getFormattedDate());

            // Links from the comment's link map are attached to the spannable before it is set,
            // and the label is made to react to clickable spans.
            SpannableStringBuilder sb = comment.getFormattedComment(getResources());
            ViewUtils.handleLinkMapForSpannable(comment.getLinkMap(), sb, getActivity());
            ViewUtils.activateClickableSpans(holder.commentLabel);
            holder.commentLabel.setText(sb);

            return convertView;
        }

        /**
         * Clears the three text labels of a reused row before they are filled again; the avatar is
         * left for setAvatarForUser to overwrite.
         */
        private void prepareForReuse(CellViewHolder holder) {
            holder.authorLabel.setText(null);
            holder.timeLabel.setText(null);
            holder.commentLabel.setText(null);
        }
    }

    /**
     * Holds the four child views of one comment row, found once per inflated row.
     */
    private static class CellViewHolder {

        private ImageView avatar;
        private TextView authorLabel;
        private TextView timeLabel;
        private TextView commentLabel;

        public CellViewHolder(View v) {
            avatar = (ImageView) v.findViewById(R.id.avatar);
            authorLabel = (TextView) v.findViewById(R.id.author);
            timeLabel = (TextView) v.findViewById(R.id.time);
            commentLabel = (TextView) v.findViewById(R.id.comment);
        }
    }

}
