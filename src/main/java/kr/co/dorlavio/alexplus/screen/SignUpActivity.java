/*
 * Runs the sign-up screen: it collects email, name, password, gender and birth date, checks them
 * in validate(), then sends them to the sign-up API through DAO. Gender and birth date are kept in
 * view tags rather than fields: toggleGenderUI stores "true"/"false" strings on the two gender
 * views, and the date picker stores a Date on the birth-date view. processSignUp reads those tags
 * once validate() has passed. On success the user is saved to SharedPrefs and the Welcome screen
 * replaces this one. The sign-up button stays disabled from the moment it is pressed until
 * validation fails or a server response or error arrives.
 */
package kr.co.dorlavio.alexplus.screen;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.User;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "SignUpActivity";
	/**
	 * Shared message builder: each failed check in validate() sets its own message on it before
	 * showing, so only the latest message is displayed. The network-error path replaces it with a
	 * fresh builder.
	 */
	private AlertDialog.Builder dialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTag(TAG);
		setExitAnimation(ANIMATION_TYPE.FADE_OUT);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signup);

		findViewById(R.id.btn_exit_signup).setOnClickListener(this);
		findViewById(R.id.date_of_birth_container).setOnClickListener(this);
		findViewById(R.id.input_male).setOnClickListener(this);
		findViewById(R.id.input_female).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		dialog = new AlexDialogBuilder(SignUpActivity.this).setPositiveButton(R.string.confirm_confirm, null);

		// underline phrase in policy agree row
		String agreePolicyPhrase = getString(R.string.agree_to_terms_of_service);
		final int linkStartIndex = agreePolicyPhrase.indexOf('[');
		final int linkEndIndex = agreePolicyPhrase.indexOf(']') - 1;
		String modifiedPhrase = agreePolicyPhrase.replace("[", "").replace("]", "");
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				startActivity(new Intent(SignUpActivity.this, PrivacyPolicyActivity.class));
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
			}
		};
		SpannableString spanString = new SpannableString(modifiedPhrase);
		// The underline and the click handler cover the same range, so only the bracketed words
		// react to taps.
		spanString.setSpan(new UnderlineSpan(), linkStartIndex, linkEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(clickableSpan, linkStartIndex, linkEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		((TextView)findViewById(R.id.tv_policy_agreement)).setText(spanString);
		((TextView)findViewById(R.id.tv_policy_agreement)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)findViewById(R.id.tv_policy_agreement)).setHighlightColor(Color.parseColor("#220000ff"));
	}


	@SuppressLint("SetTextI18n")
	private boolean validate() {
		if (TextUtils.isEmpty(Util.getString(SignUpActivity.this, R.id.input_email))
				|| TextUtils.isEmpty(Util.getString(SignUpActivity.this, R.id.input_name))

				|| TextUtils.isEmpty(Util.getString(SignUpActivity.this, R.id.input_password))
				|| TextUtils.isEmpty(Util.getString(SignUpActivity.this, R.id.input_password_confirm))
				|| TextUtils.isEmpty(((TextView) findViewById(R.id.input_date_of_birth)).getText())) {

			dialog.setMessage(R.string.information_missing).show();
			return false;

		} else if(!Util.isValidEmail(((EditText) findViewById(R.id.input_email)).getText())) {
			dialog.setMessage(R.string.email_malformatted).show();
			return false;
		} else if(Util.getString(SignUpActivity.this, R.id.input_password).trim().length() < 8) {
			dialog.setMessage(R.string.signup_alert_password_more_than_8_letters).show();
			return false;
		} else if(!Util.getString(SignUpActivity.this, R.id.input_password).equals(Util.getString(SignUpActivity.this, R.id.input_password_confirm))) {
			dialog.setMessage(R.string.password_mismatch).show();
			return false;
		} else if(!((CheckBox)findViewById(R.id.checkbox_policy_agree)).isChecked()) {
			dialog.setMessage(R.string.agree_to_policy).show();
			return false;
		}

		return true;
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_exit_signup: {
				processSignUp();
				break;
			}
			case R.id.back: {
				finish();
				break;
			}

			case R.id.input_male:
			case R.id.input_female: {
				// Both gender views share one handler, which receives the id of the view that was
				// clicked.
				toggleGenderUI(v.getId());
				break;
			}

			case R.id.date_of_birth_container: {
				final Calendar calendar = Calendar.getInstance();
				// The picker opens on the date already chosen, else on January 1, 29 years ago.
				calendar.set(calendar.get(Calendar.YEAR) - 29, 0, 1);
				// The tag holds the Date saved by onDateSet, so reopening the picker shows the
				// last choice.
				if(findViewById(R.id.input_date_of_birth).getTag() != null) calendar.setTime((Date) findViewById(R.id.input_date_of_birth).getTag());

				DatePickerDialog datePickerDialog = new DatePickerDialog(SignUpActivity.this
						, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						L.d(TAG, "onDateSet() called with: view = [" + view + "], year = [" + year + "], month = [" + month + "], dayOfMonth = [" + dayOfMonth + "]");

						String formattedMonth = String.format("%02d", month + 1); // month is zero-based
						String formattedDay = String.format("%02d", dayOfMonth);
						// For example, year 1995, month 2 and day 7 become "1995-03-07". Parsing
						// that string again gives a Date at midnight in the default time zone.
						String formattedDateString = year + "-" + formattedMonth + "-" + formattedDay;

						Date date = null;
						try {
							date = new SimpleDateFormat("yyyy-MM-dd").parse(formattedDateString);
						} catch (ParseException ignored) {  }

						// The label uses the device locale's long date style, while the Date in
						// the tag is used for the API value.
						String displayedDateFormat = DateFormat.getDateInstance(DateFormat.LONG).format(date);

						((TextView) SignUpActivity.this.findViewById(R.id.input_date_of_birth)).setText(displayedDateFormat);
						findViewById(R.id.input_date_of_birth).setTag(date);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				// The latest selectable day is today, so a future birth date cannot be picked.
				datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
				datePickerDialog.show();

				break;
			}
		}
	}


	private void processSignUp() {
		L.w(TAG, "processSignUp() called with: ");
		// The button is disabled before validation, so repeated taps cannot start a second
		// request; each exit path below enables it again.
		setSignUpButtonEnabled(false);

		if (validate()) {

			// If neither gender was ever tagged, parseBoolean(null) gives false and the gender is
			// "f". The birth-date tag is always set at this point, because validate() required the
			// date text that onDateSet writes together with it.
			User user = new User(
					Util.getString(SignUpActivity.this, R.id.input_email),
					Util.getString(SignUpActivity.this, R.id.input_password),
					Boolean.parseBoolean((String) findViewById(R.id.input_male).getTag()) ? "m" : "f",
					Util.DATE_FORMAT_YMD.format((Date) findViewById(R.id.input_date_of_birth).getTag()),
					Util.getString(SignUpActivity.this, R.id.input_name),
					Util.DATE_FORMAT_YMD_DOT.format(new Date())
			);

			// 회원가입 API 로 가입 시도.
			DAO.getInstance().signUp(TAG, user.getEmail(), user.getPassword(),user.getName(), user.getGender().equalsIgnoreCase("m"),user.getBirthDay()
					, new DAO.AlexJsonListener() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					// The user is stored locally only after the server reports success. finish()
					// removes this screen so Back from Welcome does not return to the form.
					if (isResultOK()) {
						SharedPrefs.setUser(user);

						startActivitySlideInFromRight(new Intent(SignUpActivity.this, WelcomeActivity.class));
						finish();
					} else {
						// A duplicate-entry database error means the email is already registered;
						// any other server failure is passed to the generic error reporter.
						if (getDbErrorCause() == DB_ERROR.ER_DUP_ENTRY) {
							new AlexDialogBuilder(SignUpActivity.this)
									.setMessage(R.string.email_in_use)
									.setPositiveButton(R.string.confirm_confirm, null)
									.show();
						} else {
							DAO.reportUnhanledError(TAG, jsonObject, null);
						}
					}
					setSignUpButtonEnabled(true);
				}
			}, new DAO.AlexErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Only network failures get a user-facing message; other Volley errors are
					// reported without a dialog.
					if (isNetworkError(error)) {
						dialog = new AlexDialogBuilder(SignUpActivity.this)
								.setMessage(getString(R.string.check_network))
								.setPositiveButton(R.string.confirm_confirm, null);
						dialog.show();

					} else {
						DAO.reportUnhanledError(TAG, null, error);
					}
					setSignUpButtonEnabled(true);
				}
			});

		} else {
			setSignUpButtonEnabled(true);
		}
	}


	/**
	 * Acts only when the clicked option is not already selected, so tapping the selected option
	 * leaves the state unchanged. Otherwise the clicked view gets the selected background, white
	 * text and tag "true", and the other view gets the normal background, main colour and tag
	 * "false". A missing tag counts as unselected.
	 */
	private void toggleGenderUI(int resId) {
		boolean checked = Boolean.parseBoolean((String)findViewById(resId).getTag());

		int otherResId = R.id.input_male;
		if(resId == R.id.input_male) {
			otherResId = R.id.input_female;
		}

		if(!checked) {
			findViewById(resId).setBackground(getResources().getDrawable(R.drawable.form_input_bg_selected));
			((TextView)findViewById(resId)).setTextColor(Color.WHITE);
			findViewById(resId).setTag(Boolean.toString(!checked));

			findViewById(otherResId).setBackground(getResources().getDrawable(R.drawable.form_input_bg));
			((TextView)findViewById(otherResId)).setTextColor(getResources().getColor(R.color.main_color));
			findViewById(otherResId).setTag(Boolean.toString(checked));
		}
	}


	private void setSignUpButtonEnabled(boolean enabled) {
		findViewById(R.id.btn_exit_signup).setEnabled(enabled);
	}

}
