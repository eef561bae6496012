/*
 * Collects the birth date and address for a lottery entry, showing only the parts the lottery's
 * flags require. Starting values come from the shared LotteryData, and every edit is written
 * straight back into it. Text watchers handle the text fields, and onDateSet handles the date
 * picker. A tap on the birthday label opens DatePickerFragment, which builds a
 * PastDatePickerDialog whose result returns to onDateSet. Submit first validates the data, then
 * either opens the terms step with the same data object or posts the entry.
 */
package de.belmevan.pulsschlag.gui.fragments.content.lottery;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.tracking.Tracking;
import de.belmevan.pulsschlag.util.KeyboardUtils;

import java.text.DateFormat;
import java.util.Calendar;

public class DataFragment extends BaseFragment implements
		DatePickerDialog.OnDateSetListener {
	private static final String TAG = DataFragment.class.getSimpleName();
	/**
	 * The patterns are anchored, so the whole value must match; validate tests for null or empty
	 * before calling matches.
	 */
	private static final String REGEX_PHONE = "^[0-9 .+-/]+$";
	private static final String REGEX_ADDRESS = "^[a-zA-ZöäüÖÄÜß0-9 _.'-/]+$";
	private static final String REGEX_ZIP = "^[a-zA-ZöäüÖÄÜß0-9 -]+$";

	private TextView mNameLabel;
	private TextView mBirthdayLabel;
	private EditText mStreetField;
	private EditText mCityField;
	private EditText mZipField;
	private EditText mPhoneField;

	/**
	 * Short date in the default locale, used both when the view is built and after a date is
	 * picked.
	 */
	private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	/**
	 * Returns a bare instance; callers chain addData on it, as MediaFragment does, before the
	 * fragment is shown.
	 */
	public static DataFragment Builder() {
		return new DataFragment();
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent drops the root's layout params, which is what the
		// InflateParams suppression covers.
		View v = inflater.inflate(R.layout.lottery_data_frame, null);
		prepareView(v, savedInstanceState);
		KeyboardUtils.registerKeyboardListener(v, getActivity());

		// init fields
		mNameLabel = (TextView) v.findViewById(R.id.name);
		mBirthdayLabel = (TextView) v.findViewById(R.id.birthday);
		mStreetField = (EditText) v.findViewById(R.id.street);
		mCityField = (EditText) v.findViewById(R.id.city);
		mZipField = (EditText) v.findViewById(R.id.zipcode);
		mPhoneField = (EditText) v.findViewById(R.id.phone);

		// Without a terms step, submit posts at once, so the label reads as participating instead
		// of continuing.
		if (!getLottery().isRequiresTerms()) {
			((TextView) v.findViewById(R.id.submit_label)).setText(R.string.lottery_participate);
		}

		// Set values to fields
		LotteryData data = getData();
		// With no stored birth date, the label keeps the text from the layout.
		if (data.getBirthDate() != null) {
			mBirthdayLabel.setText(mDateFormat.format(data.getBirthDate()));
		}
		// These setText calls run before any watcher is attached, so they refill the fields
		// without writing back into the data. Values typed before going back are shown again.
		mStreetField.setText(data.getStreet());
		mCityField.setText(data.getCity());
		mZipField.setText(data.getZipCode());
		mPhoneField.setText(data.getPhone());

		// add listeners
		mBirthdayLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBirthday(v);
			}
		});

		v.findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackButton(v);
			}
		});
		v.findViewById(R.id.submit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubmitButton(v);
			}
		});

		// The name from Preferences fills the placeholder in the lottery_data format string.
		mNameLabel.setText(String.format(getString(R.string.lottery_data), Preferences.me().getName()));

		// validate checks the same flags, so hidden fields are never marked or required.
		if (!getLottery().isRequiresBirthDate()) {
			mBirthdayLabel.setVisibility(View.GONE);
		}

		if (!getLottery().isRequiresAddress()) {
			mStreetField.setVisibility(View.GONE);
			mCityField.setVisibility(View.GONE);
			mZipField.setVisibility(View.GONE);
			mPhoneField.setVisibility(View.GONE);
		} else {
			// The watcher is attached before the city is set, so the realm name is written into
			// the data as well. It only fills a city that was not entered yet.
			mStreetField.addTextChangedListener(onInput(1));
			mCityField.addTextChangedListener(onInput(2));
			if (Strings.isNullOrEmpty(data.getCity())) {
				mCityField.setText(Preferences.me().getRealm().getName());
			}
			mZipField.addTextChangedListener(onInput(3));
			mPhoneField.addTextChangedListener(onInput(4));
		}

		return v;
	}

	public void onResume() {
		super.onResume();

		// Runs on every resume, so each return to this step is tracked again.
		Tracking.shared().gaTrackView(R.string.tracking_lottery_data);
	};

	private void onBirthday(View v) {
		// setListener gives a direct callback; the target fragment set below is the fallback used
		// in onCreateDialog.
		DialogFragment fragment = new DatePickerFragment().setListener(this);
		// The target outlives a recreation, when the listener set here is gone.
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), "datePicker");
	}

	private void onBackButton(View v) {
		// Returns to the previous step, which still holds the same LotteryData.
		getFragmentManager().popBackStack();
	}

	private void onSubmitButton(View v) {
		if (validate()) {
			if (getLottery().isRequiresTerms()) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.replace(R.id.fullscreen_frame,
						TermsFragment.Builder().addData(getDocument(), getLottery(), getData()));
				ft.addToBackStack(null);
				ft.commit();
			} else {
				postForLottery();
			}
		} else {
			Toast.makeText(getActivity(), R.string.toast_content_validation, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The Calendar starts at the current moment and only the date fields are replaced, so the
		// stored Date keeps the time of day when it was picked. The month is zero based on both
		// sides: 5 March arrives as month 2.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);

		getData().setBirthDate(cal.getTime());
		// The label has no watcher, so it is refreshed here by hand.
		mBirthdayLabel.setText(mDateFormat.format(cal.getTime()));
	}

	/**
	 * Type selects the field that receives the text: 1 street, 2 city, 3 zip code, 4 phone; any
	 * other value writes nothing. afterTextChanged also fires on setText, as with the realm name.
	 */
	private TextWatcher onInput(final int type) {
		TextWatcher listener = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				switch (type) {
				case 1:
					getData().setStreet(s.toString());
					break;
				case 2:
					getData().setCity(s.toString());
					break;
				case 3:
					getData().setZipCode(s.toString());
					break;
				case 4:
					getData().setPhone(s.toString());
					break;
				}
			}
		};

		return listener;
	}

	private boolean validate() {
		// Every check runs even after one fails, so all invalid views are marked at once. Views
		// that pass are set back to white, clearing marks left by an earlier attempt.
		boolean isValid = true;

		if (getLottery().isRequiresBirthDate()) {
			if (getData().getBirthDate() == null) {
				isValid = false;
				updateViewForValidation(mBirthdayLabel, true);
			} else {
				updateViewForValidation(mBirthdayLabel, false);
			}
		}

		if (getLottery().isRequiresAddress()) {
			// The null or empty test comes first so that matches is never called on null.
			if (Strings.isNullOrEmpty(getData().getStreet()) || !getData().getStreet().matches(REGEX_ADDRESS)) {
				isValid = false;
				updateViewForValidation(mStreetField, true);
			} else {
				updateViewForValidation(mStreetField, false);
			}

			if (Strings.isNullOrEmpty(getData().getCity()) || !getData().getCity().matches(REGEX_ADDRESS)) {
				isValid = false;
				updateViewForValidation(mCityField, true);
			} else {
				updateViewForValidation(mCityField, false);
			}

			if (Strings.isNullOrEmpty(getData().getZipCode()) || !getData().getZipCode().matches(REGEX_ZIP)) {
				isValid = false;
				updateViewForValidation(mZipField, true);
			} else {
				updateViewForValidation(mZipField, false);
			}

			if (Strings.isNullOrEmpty(getData().getPhone()) || !getData().getPhone().matches(REGEX_PHONE)) {
				isValid = false;
				updateViewForValidation(mPhoneField, true);
			} else {
				updateViewForValidation(mPhoneField, false);
			}
		}

		return isValid;
	}

	private <T extends View> T updateViewForValidation(T v, boolean error) {
		// An error paints the errorcolor resource and a pass paints white; the view is returned so
		// calls can be chained.
		v.setBackgroundColor(error ? getResources().getColor(R.color.errorcolor) : Color.WHITE);
		return v;
	}

	/**
	 * The listener field is only set through setListener and is not kept when the dialog is
	 * recreated, so onCreateDialog falls back to the target fragment and casts it to the listener
	 * type.
	 */
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment {
		private DatePickerDialog.OnDateSetListener listener;

		public DatePickerFragment setListener(DatePickerDialog.OnDateSetListener listener) {
			this.listener = listener;

			return this;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();

			// The picker always opens on today, not on a birth date chosen earlier.
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			if (listener == null) {
				listener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
			}
			DatePickerDialog datePickerDialog = new PastDatePickerDialog(getActivity(), listener, year, month, day);

			return datePickerDialog;
		}
	}

	/**
	 * Rejects future dates as the user scrolls: each change is checked, and a date after now is
	 * reset to today with a toast. Scrolling to the day after today, for example, jumps back to
	 * today.
	 */
	public static class PastDatePickerDialog extends DatePickerDialog {

		public PastDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day) {
			super.onDateChanged(view, year, month, day);

			Calendar now = Calendar.getInstance();
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.YEAR, year);

			if (cal.getTime().after(now.getTime())) {
				updateDate(now.get(Calendar.YEAR),
						now.get(Calendar.MONTH),
						now.get(Calendar.DAY_OF_MONTH));
				Toast.makeText(getContext(), R.string.toast_birthday_validation, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
