/*
 * Base for the gallery's fragments: it reads and writes the current document and image through the
 * hosting ImageGalleryActivity rather than through its own fields, and it gives subclasses a
 * non-null bundle to restore from.
 */
package de.belmevan.pulsschlag.gui.fragments.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.gui.activities.ImageGalleryActivity;

public class BaseFragment extends Fragment {
	private static final String TAG = "Gallery->BaseFragment";
	
	private Document			document;
	private Image				image;
	
	/**
	 * Each accessor returns null while the fragment is detached; otherwise it casts the activity,
	 * so the host must be an ImageGalleryActivity.
	 */
	protected Document getDocument() { return (getActivity() != null)? ((ImageGalleryActivity)getActivity()).getDocument() : null; }
	protected Image getImage() { return (getActivity() != null)? ((ImageGalleryActivity)getActivity()).getImage() : null; }
	/**
	 * Does nothing while detached and returns this for chaining.
	 */
	protected BaseFragment setImageForActivity(Image image) { if (getActivity() != null) { ((ImageGalleryActivity)getActivity()).setImage(image); } return this; }
	
	protected BaseFragment addData(BaseFragment fragment) {
		setArguments(new Bundle());
		return this;
	}
	
	/**
	 * The given fragment must already be attached, since its activity stores the image.
	 */
	protected BaseFragment addData(BaseFragment fragment, Image image) {
		setArguments(new Bundle());
		((ImageGalleryActivity)fragment.getActivity()).setImage(image);
		return this;
	}
	
	/**
	 * A saved state wins over the arguments; with neither, a new empty bundle is returned, so
	 * callers never get null.
	 */
	protected Bundle prepareView(Bundle savedInstanceState) {
		Bundle args = (savedInstanceState != null)? savedInstanceState : getArguments();
		return (args != null)? args : new Bundle();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
