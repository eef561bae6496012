package de.belmevan.pulsschlag.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.tokenautocomplete.TokenCompleteTextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.domain.Tag;

public class TagCompleteTextView extends TokenCompleteTextView {

  /**
   * Accepts one to four words made of letters including umlauts and ß, digits and ()&/_.
   * characters. Words may be joined by a single space or hyphen, one may also lead, and none may
   * trail. For example, "rock n roll" passes.
   */
  private static final String VALIDATION_REGEX = "^[ -]{0,1}([a-zA-ZöäüÖÄÜß0-9()&/_.]+[ -]{0,1}){0,3}[a-zA-ZöäüÖÄÜß0-9()&/_.]+$";
  private Callback callback;

  public TagCompleteTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * @{inheritDoc} Returns view. Preferably a TextView or ImageView view.
   */
  @Override
  protected View getViewForObject(final Object object) {
    final Tag tag = (Tag) object;
    final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The layout is inflated against the parent for layout params but is not attached to it.
    final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tag_token, (ViewGroup) getParent(), false);
    ((TextView) view.findViewById(R.id.tag)).setText(tag.getName());
    return view;
  }

  /**
   * Sets tag name and tag normalized by same value.
   *
   * @{inheritDoc}
   */
  @Override
  protected Object defaultObject(final String completionText) {
    // The raw typed text is used as both the name and the normalized form.
    return Tag.Builder()
        .setName(completionText)
        .setNormalized(completionText);
  }

  /**
   * Adds the tag text after clicked on one tag of list view.
   *
   * @param tag clicked tag object
   */
  public void addTag(final Tag tag) {
    // Replaces the current partial text with the chosen tag, which the base class then tokenizes.
    replaceText(convertSelectionToString(tag));
    // The base class's text watcher updates the hint after this text change (updateHint is private).
  }

  @Override
  public void performCompletion() {
    final String currentCompletion = currentCompletionText();

    // Validate tag text before completing
    if (Strings.isNullOrEmpty(currentCompletion) || currentCompletion.length() < 3 || !currentCompletion.matches(VALIDATION_REGEX)) {
      if (callback != null) {
        callback.onValidationError();
      }

    } else {
      super.performCompletion();
    }
  }

  public String getCurrentText() {
    return currentCompletionText();
  }

  public TagCompleteTextView setCallback(Callback callback) {
    this.callback = callback;
    return this;
  }

  public static interface Callback {
    void onValidationError();
  }
}
