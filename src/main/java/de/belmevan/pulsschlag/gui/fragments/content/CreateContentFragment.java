/*
 * Lets the user compose a post (title, text, category, tags, position and images) in the draft
 * returned by getContent() and submit it. Text watchers, the tag and position picker fragments and
 * the category dialog write into that shared draft, and onResume copies it back into the fields
 * whenever this screen returns. Submit validates the draft, shows the upload view, then uploads
 * images one at a time through chained callbacks before posting the document with the IDs of the
 * images that made it. After a successful post the link may be shared on Facebook through
 * FacebookStatusCallback, and the activity then finishes with RESULT_OK after a 500 ms pause. A
 * horizontal pager previews the images, with a leading add-photos page while fewer images than the
 * picker limit are chosen.
 */
package de.belmevan.pulsschlag.gui.fragments.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.domain.Tag;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.core.types.LotteryType;
import de.belmevan.pulsschlag.gui.components.TagCompleteTextView;
import de.belmevan.pulsschlag.gui.components.UploadView;
import de.belmevan.pulsschlag.util.BitmapUtils;
import de.belmevan.pulsschlag.util.FacebookUtils;
import de.belmevan.pulsschlag.util.KeyboardUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every field, picker and upload step reads and writes the draft from getContent(), so it must
 * stay the single source of truth; the views only mirror it.
 */
public class CreateContentFragment extends BaseFragment {
	private static final String TAG = CreateContentFragment.class.getSimpleName();
	
	/**
	 * Inclusive bounds checked by validate(): 1 tag or 13 tags fail, while 2 through 12 tags pass.
	 */
	public static final int MIN_TAG_COUNT = 2;
    public static final int MAX_TAG_COUNT = 12;
    
    
	/**
	 * Takes no arguments; data reaches the fragment through getContent() and getLottery(), not
	 * through this factory.
	 */
	public static CreateContentFragment Builder() {
		return new CreateContentFragment();
	}

	// Internal
	private PreloadContent preloadContent = PreloadContent.Builder();
	/**
	 * Created in onCreateView only when both Facebook and Facebook login are available; otherwise
	 * it stays null.
	 */
	private UiLifecycleHelper facebookUiHelper;
	/**
	 * Set by submit and cleared only by handleFailure's delayed runnable, so a second tap cannot
	 * start a parallel upload; the back button also uses it to decide whether to cancel requests.
	 */
	private boolean isUploading = false;
	private FacebookStatusCallback facebookStatusCallback = new FacebookStatusCallback();
	/**
	 * Stays false until the document is posted, so status changes the lifecycle helper reports
	 * earlier are ignored by the callback.
	 */
	private boolean requestedPublishingOnFacebook = false;
	/**
	 * Holds the postDocument response, which the Facebook post sends as its link parameter.
	 */
	private String linkToShare = null;

	// View
	private View addPhotosView;
	private ViewPager pager;

	private TextView pagerTitleLabel;
	private EditText titleField;
	private EditText textField;
	private TagCompleteTextView tagsLabel;
	
	private TextView categoryLabel;
	private View mPoiLabel;
	private TextView mPoiField;
	private UploadView mUploadView;
	private RelativeLayout mContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.prepareView(savedInstanceState);

		View v = inflater.inflate(R.layout.content_create_frame, null);
		mContainer = (RelativeLayout) v.findViewById(R.id.container);
		addPhotosView = v.findViewById(R.id.add_photos);
		pagerTitleLabel = (TextView) v.findViewById(R.id.image_scroller_title);
		pager = (ViewPager) v.findViewById(R.id.image_scroller);

		titleField = (EditText) v.findViewById(R.id.title);
		textField = (EditText) v.findViewById(R.id.text);
		tagsLabel = (TagCompleteTextView) v.findViewById(R.id.tags);
		categoryLabel = (TextView) v.findViewById(R.id.category);
		mPoiLabel = v.findViewById(R.id.select_position);
		mPoiField = (TextView) v.findViewById(R.id.select_position_text);
		
        
		
		// Both flags must be set before the helper exists.
		if (Definitions.social().isFacebookAvailable() && Definitions.social().isFacebookLoginAvailable()) {
			facebookUiHelper = new UiLifecycleHelper(getActivity(), facebookStatusCallback);
			facebookUiHelper.onCreate(savedInstanceState);
		}
		
		// Screen width minus 45 dp and 95 dp becomes a negative page margin further down. If
		// dpInPx gives 135 and 285 on a 1080 px screen, width is 660 and neighbouring pages
		// overlap by 660 px, so several thumbnails share the screen.
		DisplayMetrics dm = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width = dm.widthPixels;
	    
	    
		width = width - ViewUtils.dpInPx(45, getResources()) - ViewUtils.dpInPx(95, getResources());
		
		// Pops the back stack to return to the fragment shown before this one.
		addPhotosView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButton(v);
			}
		});
		v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmitButton(v);
			}
		});
		tagsLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTags(v);
			}
		});
		categoryLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCategory(v);
			}
		});
		mPoiLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPoi(v);
			}
		});
		// Type 1 stores into the title and type 2 into the text on every edit, so the draft is
		// current when a picker fragment replaces this view.
		titleField.addTextChangedListener(onInput(1)); 
		textField.addTextChangedListener(onInput(2)); 

		// Starts empty; tags are chosen in SelectTagsFragment rather than completed from typed
		// text.
		tagsLabel.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1));
		// onResume refills the chips from the content, so the field does not restore its own.
		tagsLabel.setSaveEnabled(false);
		// Gaining focus opens the tag picker and hides the keyboard, so the field is never edited
		// by typing.
		tagsLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					KeyboardUtils.hideKeyboard(getActivity());
					onTags(v);
				}
			}
		});
		
		// The contains check stops a second copy of the lottery tag being added each time the view
		// is rebuilt after a picker returns.
		if (getLottery() != null && LotteryType.TAG.equals(getLottery().getType())) {
			// Preselect the lottery's tag
			Tag tag = Tag.Builder().setName(getLottery().getTag()).setNormalized(getLottery().getTag());
			if (!getContent().getTags().contains(tag))
				getContent().getTags().add(tag);
		}
		
		// Built once per view but attached to the container only when submit starts an upload.
		mUploadView = UploadView.Builder(getActivity()).setText(R.string.content_upload).setSticky(R.id.header).show();
	
		// Both depend on the image count and must match the draft before the adapter first reads
		// it.
		updatePhotosBar();
		updateMandatoryFields();
		
		// Keeps up to five pages on each side alive, so thumbnails are not decoded again while
		// swiping.
		pager.setOffscreenPageLimit(5);
		pager.setAdapter(new ImagePagerAdapter(getActivity()));
		pager.setCurrentItem(0);
		
		
		// A negative margin pulls pages together; see the width calculation above.
		pager.setPageMargin(-width);
		
		return v;
	}
	
	
	
	
	
	//-----------------------------------------------------------------------------------------
	
	@Override
	public void onResume() {
		super.onResume();
		Tracking.shared().trackingWithCp("RedCont/Nachrichten/Nachrichtenueberblick");
		Tracking.shared().gaTrackView(R.string.tracking_contribute_data);
		if (Definitions.social().isFacebookAvailable())
			facebookUiHelper.onResume();
		
		// Without a category the label keeps its placeholder text and colour from the layout.
		if (getContent().getCategory() != null) {
			categoryLabel.setText(getContent().getCategory().getName());
			categoryLabel.setTextColor(android.graphics.Color.BLACK);
		}
		// setText fires the TextWatchers, which write the same value back into the draft.
		titleField.setText(getContent().getTitle());
		textField.setText(getContent().getText());
		// Falls back to the placeholder prompt when no position has been chosen.
		mPoiField.setText(getContent().getPoi() != null ? getContent().getPoi().getName() : getString(R.string.content_options_select_position));
		
		// Clears every chip and rebuilds them from the draft, so changes made in
		// SelectTagsFragment appear on return.
		for (Object obj : tagsLabel.getObjects())
			tagsLabel.removeObject(obj);
		for (Tag tag : getContent().getTags())
			tagsLabel.addObject(tag);
	}

	@Override
	public void onPause() {
		super.onPause();
		KeyboardUtils.hideKeyboard(getActivity());
		if (Definitions.social().isFacebookAvailable())
			facebookUiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		if (Definitions.social().isFacebookAvailable())
			facebookUiHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		if (Definitions.social().isFacebookAvailable())
			facebookUiHelper.onStop();
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding lets Facebook login and permission results from openForPublish reach the
		// session.
		super.onActivityResult(requestCode, resultCode, data);
		if (Definitions.social().isFacebookAvailable())
			facebookUiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (Definitions.social().isFacebookAvailable())
			facebookUiHelper.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	//-----------------------------------------------------------------------------------------
	protected void onBackButton(View v){
		// Leaving during an upload cancels the shared client's pending requests; the activity
		// finishes without RESULT_OK.
		KeyboardUtils.hideKeyboard(getActivity());
		if (isUploading)
			HttpClient.shared().cancelAllRequests();
		getActivity().finish();
	}
	
	protected void onSubmitButton(View v) {
		// Taps are ignored while an upload runs. On invalid input only a toast shows and
		// validate() has already coloured the bad fields.
		if (!isUploading) {
			KeyboardUtils.hideKeyboard(getActivity());
			if (validate()) {
				Log.v(TAG, "Container: " + mContainer);
				Log.v(TAG, "Upload: " + mUploadView);
				Log.v(TAG, "View: " + mUploadView.getView());
				// The upload view is started and attached before upload() runs, and handleFailure
				// later removes it.
				mContainer.addView(mUploadView.start().getView());
				isUploading = true;
				Tracking.shared().gaTrackView(R.string.tracking_contribute_upload);
				upload();
			} else
				Toast.makeText(getActivity(), R.string.toast_content_validation, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Replaces the fullscreen frame with the tag picker, which is given this fragment; adding to
	 * the back stack brings the user back here, where onResume refreshes the chips.
	 */
	protected void onTags(View v) {
		KeyboardUtils.hideKeyboard(getActivity());
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.fullscreen_frame, SelectTagsFragment.Builder().addData(this));
		ft.addToBackStack(null);
		ft.commit();
	}

	protected void onCategory(View v) {
		Tracking.shared().gaTrackView(R.string.tracking_contribute_selectcategory);
		KeyboardUtils.hideKeyboard(getActivity());
		// -1 leaves no item checked, and indexOf also gives -1 when the stored category is not in
		// the preloaded list.
		int selected = -1;
		if (getContent().getCategory() != null)
			selected = preloadContent.getCategories().indexOf(getContent().getCategory());

		final ArrayAdapter<Category> adapter = new CategoryAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, preloadContent.getCategories());
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.content_select_category_title)
			.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The choice goes into the draft and the label at once, and the dialog closes
					// after a single tap.
					Category category = adapter.getItem(which);
					getContent().setCategory(category);
					categoryLabel.setTextColor(android.graphics.Color.BLACK);
					categoryLabel.setText(category.getName());
					dialog.dismiss();
				}
			})
			.create().show();
	}
	
	/**
	 * Same pattern as onTags with the position picker; the chosen position is shown by onResume on
	 * return.
	 */
	public void onPoi(View v){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.fullscreen_frame, SelectPositionFragment.Builder().addData(this));
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Same replace-and-back-stack pattern, opening OptionsFragment with this fragment.
	 */
	protected void onOptions(View v) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.fullscreen_frame, OptionsFragment.Builder().addData(this));
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Each call finds the first image neither in flight nor uploaded, marks it in flight, starts
	 * its upload and returns; both callbacks call upload() again, so images go one by one in list
	 * order. A failed image keeps isUpload true and isUploaded false, so later passes skip it and
	 * the post goes on without it. Example: three images with the second failing take three
	 * passes, and the fourth pass posts the IDs of the first and third.
	 */
	private void upload() {
		for (final ImageItem item : getContent().getImages()) {
			if (!item.isUpload() && !item.isUploaded()) {
				File file = new File(item.getUri().getPath());
				item.setUpload(true);
				HttpClient.shared().uploadImage(file, new ResponseHandler<Integer>() {
					@Override
					public void onSuccess(Integer response) {
						item.setUploaded(true).setUploadId(response.longValue());
						upload();
					}
					@Override
					public void onFailure(Throwable throwable) {
						Log.v(TAG, "Failed to upload Image: " + throwable.getMessage(), throwable);
						upload();
					}
				});
				return;
			}
		}
		// Upload done, post Document


		final List<Long> imageIds = new ArrayList<Long>();
		// Only images with a server ID are sent; failed or skipped ones are left out.
		for (final ImageItem item : getContent().getImages())
			if (item.isUploaded())
				imageIds.add(item.getUploadId());
		HttpClient.shared().postDocument(getContent().getTitle(), getContent().getText(), getContent().getCategory(),
				getContent().getTags(), getContent().getPoi(), imageIds, new ResponseHandler<String>() {
			@Override
			public void onSuccess(String response) {
				Log.v(TAG, "Success posting Document: " + response);
				// Sharing happens only when both preferences are set; otherwise the activity
				// closes right away.
				if (Preferences.general().isConnectedWithFacebook() && Preferences.general().isPublishOnFacebookTimeline()) {
					linkToShare = response;
					requestedPublishingOnFacebook = true;

					Session session = Session.getActiveSession();
					// A closed session cannot be reopened, so a new one bound to the activity
					// becomes the active session.
					if (session.isClosed()) {
						session = new Session(getActivity());
						Session.setActiveSession(session);
					}
					// An unopened session is opened for publishing through this fragment, whose
					// onActivityResult forwards the login result; an open session goes straight to
					// the callback.
					if (!session.isOpened()) {
						Session.OpenRequest request = new Session.OpenRequest(CreateContentFragment.this);
						request.setDefaultAudience(SessionDefaultAudience.EVERYONE);
						request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						request.setPermissions("publish_stream");
						request.setCallback(facebookStatusCallback);
						session.openForPublish(request);
					} else
						facebookStatusCallback.call(session, session.getState(), null);
				} else
					closeActivityWithSuccess();
			}
			@Override
			public void onFailure(Throwable throwable) {
				handleFailure();
			}
		});
	}
	
	// Handling
	private TextWatcher onInput(final int type) {
		TextWatcher listener = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				switch (type) {
				case 1:
					getContent().setTitle(s.toString());
					break;
				case 2:
					getContent().setText(s.toString());
					break;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		return listener;
	}

	private void updateMandatoryFields() {
		
	      
		
		// Exactly one image makes the text optional, the same rule validate() applies; zero or two
		// images make it mandatory.
		if (getContent().getImages().size() == 1) {
			
			
			textField.setHint(R.string.hint_content_text_optional);
		} else {
			
			
			textField.setHint(R.string.hint_content_text_mandatory);
		}
	}
	
	private void updatePhotosBar() {
		int imageSize = getContent().getImages().size();
		if (imageSize > 0) {
			pagerTitleLabel.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
			addPhotosView.setVisibility(View.GONE);

			// The plural format gets the count, so three images fill the "more" string with 3.
			String format = getString(imageSize == 1 ? R.string.content_image_scroller_title_one : R.string.content_image_scroller_title_more);
			pagerTitleLabel.setText(String.format(format, imageSize));
		} else {
			pagerTitleLabel.setVisibility(View.GONE);
			pager.setVisibility(View.GONE);
			addPhotosView.setVisibility(View.VISIBLE);
		}

	}

	private void closeActivityWithSuccess() {
		
		// Shows the success text, then after 500 ms sets RESULT_OK and finishes; the null check
		// covers a fragment already detached by then.
		mUploadView.stop().setText(R.string.content_upload_success);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}
		}, 500);

	}

	private void handleFailure() {
			
		
		mUploadView.stop().setText(R.string.content_upload_failure);
		// After the failure text has shown for 500 ms, the progress view is taken off the
		// container and submit may start the upload again.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mContainer.removeView(mUploadView.getView());
				isUploading = false;
			}
		}, 500);
	}

	private boolean validate() {
		// Every rule is checked instead of stopping at the first failure, so all bad fields are
		// coloured in one pass and earlier errors are cleared.
		boolean isValid = true;
		Content content = getContent();
		if (Strings.isNullOrEmpty(content.getTitle())) {
			updateViewForValidation(titleField, true);
			isValid = false;
		} else {
			updateViewForValidation(titleField, false);
		}
		// Text may be empty only when exactly one image is attached.
		if (Strings.isNullOrEmpty(content.getText()) && content.getImages().size() != 1) {
			updateViewForValidation(textField, true);
			isValid = false;
		} else {
			updateViewForValidation(textField, false);
		}
		if (content.getCategory() == null) {
			updateViewForValidation(categoryLabel, true);
			isValid = false;
		} else {
			updateViewForValidation(categoryLabel, false);
		}
		if (content.getTags().size() < MIN_TAG_COUNT || content.getTags().size() > MAX_TAG_COUNT) {
			
			
			updateViewForValidation(tagsLabel, true);
			isValid = false;
		} else {
			updateViewForValidation(tagsLabel, false);
		}
		return isValid;
	}

	/**
	 * Red error colour or white; the view is returned for chaining.
	 */
	private <T extends View> T updateViewForValidation(T v, boolean error) {
		v.setBackgroundColor(error ? getResources().getColor(R.color.errorcolor) : android.graphics.Color.WHITE);
		return v;
	}

	// Internal Classes

	class FacebookStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Acts only after the document was posted and sharing requested. An exception is
			// passed to FacebookUtils, and the activity is then left open.
			if (requestedPublishingOnFacebook) {
				if (exception != null)
					FacebookUtils.handleException(exception, getActivity());
				else if (session.isOpened()) {
					// With publish_actions granted the message and link go to the user's feed
					// asynchronously and the activity closes without waiting; otherwise the
					// permission is requested and this callback runs again on the next status
					// change.
					if (session.getPermissions().contains("publish_actions")) {
						String message = String.format(getString(R.string.content_share_facebook), Preferences.me().getName(),
								getString(R.string.app_name));
						Bundle postParams = new Bundle();
						postParams.putString("message", message);
						postParams.putString("link", linkToShare);
						Request request = new Request(session, "me/feed", postParams, HttpMethod.POST);
						request.executeAsync();
						closeActivityWithSuccess();
					} else {
						Session.NewPermissionsRequest newPermissionRequest = new Session.NewPermissionsRequest(getActivity(), "publish_actions");
						session.requestNewPublishPermissions(newPermissionRequest);
					}
				}
			}
		}
	}

	class CategoryAdapter extends ArrayAdapter<Category> {
		public CategoryAdapter(Context context, int resource, List<Category> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// android.R.layout.simple_spinner_dropdown_item is a CheckedTextView; its text is
			// replaced with the category name instead of the item's toString().
			CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
			Category item = getItem(position);
			v.setText(item.getName());
			return v;
		}
	}
	
	//-------------------------------------------------------------------------
	
	 private class ImagePagerAdapter extends PagerAdapter {

	      private LayoutInflater inflater;
	      
	      private Context context;

	      /**
	       * Reads the images from the draft on each call, so the pager shows the current list.
	       */
	      public ImagePagerAdapter(Context context) {
	         inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         this.context = context;
	      }

	      
	      
	      @Override
	      public int getCount() {
	         // While below the picker limit one extra page is counted, so three images give four
	         // pages; at the limit there are only image pages.
	         int size = getContent().getImages().size(); 
	         // extra leading page for adding photos
	         if(size < ImagePickerFragment.IMAGE_PICKER_LIMIT)
	        	 size++;
	         return size;
	      }

	      @Override
	      public boolean isViewFromObject(View view, Object object) {
	         // Each page's key object is its view, as instantiateItem returns it.
	         return view == object;
	      }

	      @SuppressWarnings("unused")
	      @Override
	      public Object instantiateItem(View collection, int position) {
	         View v = inflater.inflate(R.layout.content_image_scroller_cell, null);

	         
	         // Shifts positions so the add-photos page becomes -1 and images start at 0; page 2
	         // then shows image 1.
	         if(getContent().getImages().size() < ImagePickerFragment.IMAGE_PICKER_LIMIT)
	        	 position--;
	         
	         
	         
	         final int finalPosition = position; 
	         
	         ImageView image = (ImageView) v.findViewById(R.id.image);
	         final ImageButton skipButton = (ImageButton) v.findViewById(R.id.skip);
	      
	         // The add-photos page shows a fixed drawable and no skip button.
	         if(position == -1){
	        	 image.setImageDrawable(getResources().getDrawable( R.drawable.content_add_photos));
	        	 image.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        	 image.setAdjustViewBounds(true);
	        	 skipButton.setVisibility(View.GONE);
	         } else {
	        	 final ImageItem item = getContent().getImages().get(position);
	             // The bitmap loads in the background into this cell's image view.
	             BitmapUtils.AsyncBitmapTask task = new BitmapUtils.AsyncBitmapTask(image);
	             task.execute(item);
	         
	             
	             skipButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						 // Resetting the adapter makes the pager rebuild every page, since
						 // getItemPosition is not overridden and old pages would stay otherwise;
						 // the add-photos page returns once the count drops below the limit.
						 getContent().getImages().remove(item);
						 PagerAdapter adapter = pager.getAdapter();
						 pager.setAdapter(null);
						 pager.setAdapter(adapter);
						 updatePhotosBar();
						 updateMandatoryFields();
					}
				});
	         }
	      
	         
	         ((ViewPager) collection).addView(v);
	         
	         // Only the add-photos page reacts to taps, popping the back stack like the add-photos
	         // view.
	         v.setClickable(true);
	         v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(finalPosition == -1){
						getFragmentManager().popBackStack();
					} 
				}
	         });
	         return v;
	      }

	      /**
	       * Removes the view that instantiateItem added for this page.
	       */
	      @Override
	      public void destroyItem(View collection, int position, Object view) {
	         ((ViewPager) collection).removeView((View) view);
	      }

	   }
	
}
