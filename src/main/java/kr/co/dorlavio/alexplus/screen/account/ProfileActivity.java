/*
 * Fills the profile screen once, in onCreate, with the stored email, name, gender, birthday and
 * sign-up date. It reads only SharedPrefs, so nothing is fetched from the server and later changes
 * show only when the screen is created again.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.os.Bundle;

import androidx.annotation.Nullable;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;

/**
 * Shows the logged-in user's profile as SharedPrefs keeps it.
 */
public class ProfileActivity extends BaseToolbarActivity {
    private static final String TAG = ProfileActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setToolbar(R.string.account_menu_profile, R.color.home_toolbar);
        showBackButton();

        setText(R.id.profile_email, SharedPrefs.getUserEmail());
        setText(R.id.profile_name, SharedPrefs.getUserName());
        // The gender is stored as "m" or "f".
        setText(R.id.profile_gender, "m".equalsIgnoreCase(SharedPrefs.getUserGender()) ? R.string.signup_male : R.string.signup_female);
        setText(R.id.profile_birthday, SharedPrefs.getUserBirthday());
        setText(R.id.profile_signup_date, SharedPrefs.getUserSignUpDate());
    }
}
