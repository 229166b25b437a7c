/*
 * Tests the screens before the dashboard: the intro with its automatic login and forced update,
 * sign-up with its validation and policy link, login with right and wrong passwords, password
 * reset, and the privacy policy page. fillSignUp() fills every sign-up field, including the date
 * picker and the policy checkbox, and returns the screen unsubmitted, so each test chooses what to
 * change before submitting. Results are checked on the test server's accounts, in SharedPrefs and
 * by the name of the next screen.
 */
package kr.co.dorlavio.alexplus;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.screen.IntroActivity;
import kr.co.dorlavio.alexplus.screen.LoginActivity;
import kr.co.dorlavio.alexplus.screen.PrivacyPolicyActivity;
import kr.co.dorlavio.alexplus.screen.SignUpActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartScreensTest extends AppTestBase {

    @Test
    public void introOffersLoginAndSignUpToANewUser() {
        IntroActivity intro = start(IntroActivity.class);
        // For a new user the intro shows both buttons once its start-up checks are done.
        until(() -> intro.findViewById(R.id.btn_show_login).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_show_signup).getVisibility());
        click(intro.findViewById(R.id.btn_show_signup));
        assertEquals(".screen.SignUpActivity", nextScreen());
    }

    @Test
    public void introLogsAStoredUserInAutomatically() throws Exception {
        // With a stored, logged-in user, the intro moves straight to MainActivity without any
        // input.
        loggedIn("kim@alex.example", true);
        start(IntroActivity.class);
        until(() -> nextScreen() != null);
        assertEquals(".screen.MainActivity", nextScreen());
    }

    @Test
    public void aNewerAppOnTheServerForcesTheUpdate() throws Exception {
        // The server reports a version code for the app; with this value the intro must show the
        // update dialog and keep the login button hidden.
        server.data.getJSONObject("app").put("version_code", 35);
        IntroActivity intro = start(IntroActivity.class);
        until(() -> dialog() != null);
        assertNotNull(dialog().findViewById(R.id.update_button_goto_playstore));
        run(500);
        assertEquals(View.GONE, intro.findViewById(R.id.btn_show_login).getVisibility());
    }

    private static void type(SignUpActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Fills every field but does not submit, so callers can assert on the result of the sign-up
     * button.
     */
    private SignUpActivity fillSignUp(String email, String password) {
        SignUpActivity screen = start(SignUpActivity.class);
        type(screen, R.id.input_email, email);
        type(screen, R.id.input_name, "Park");
        type(screen, R.id.input_password, password);
        type(screen, R.id.input_password_confirm, password);
        click(screen.findViewById(R.id.input_female));
        click(screen.findViewById(R.id.date_of_birth_container));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so (1992, 2, 7) is 7 March 1992 and is sent as
        // "1992-03-07".
        picker.updateDate(1992, 2, 7);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        ((CheckBox) screen.findViewById(R.id.checkbox_policy_agree)).setChecked(true);
        return screen;
    }

    @Test
    public void signUpLeadsThroughWelcomeToDeviceRegistration() throws Exception {
        SignUpActivity screen = fillSignUp("park@alex.example", "password1");
        click(screen.findViewById(R.id.btn_exit_signup));
        until(() -> nextScreen() != null);
        assertEquals("1992-03-07", server.accounts.get("park@alex.example").profile.getString("birthday"));
        // Choosing the female option stores the gender as "f".
        assertEquals("f", server.accounts.get("park@alex.example").profile.getString("gender"));
        assertEquals("park@alex.example", SharedPrefs.getUserEmail());

        // The welcome screen's button leads on to device registration.
        click(next().findViewById(R.id.btn_do_start_alex_connection));
        assertEquals(".screen.register_device.PreDeviceRegisterActivity", nextScreen());
    }

    @Test
    public void signUpRefusesATakenEmailAndAShortPassword() throws Exception {
        // Registers the email on the server first, so the sign-up below is refused by the server.
        server.signUp("park@alex.example", "password1", "Park", "f", "1992-03-07");
        SignUpActivity screen = fillSignUp("park@alex.example", "password1");
        click(screen.findViewById(R.id.btn_exit_signup));
        // The refusal needs a server reply, so the test waits for the message.
        until(() -> app.getString(R.string.email_in_use).equals(dialogMessage()));

        // "short" has 5 letters, under the 8 required, so it is refused before any account is
        // created.
        screen = fillSignUp("new@alex.example", "short");
        click(screen.findViewById(R.id.btn_exit_signup));
        assertEquals(app.getString(R.string.signup_alert_password_more_than_8_letters), dialogMessage());
        assertTrue(!server.accounts.containsKey("new@alex.example"));
    }

    @Test
    public void thePolicyLinkOpensThePrivacyPolicy() {
        SignUpActivity screen = start(SignUpActivity.class);
        TextView agreement = screen.findViewById(R.id.tv_policy_agreement);
        // The agreement text holds clickable spans; the first one opens the privacy policy.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        links[0].onClick(agreement);
        assertEquals(".screen.PrivacyPolicyActivity", nextScreen());
    }

    private LoginActivity login(String email, String password) {
        LoginActivity screen = start(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.input_email)).setText(email);
        ((EditText) screen.findViewById(R.id.input_pwd)).setText(password);
        click(screen.findViewById(R.id.btn_do_login));
        return screen;
    }

    @Test
    public void loginWithTheRightPasswordOpensTheMainScreen() throws Exception {
        // The profile stores a device address, which login must copy into SharedPrefs with the
        // name.
        server.signUp("kim@alex.example", "password1", "Kim", "m", "1990-01-05").profile.put("mac_address", "C0:FF:EE:A1:E8:01");
        login("kim@alex.example", "password1");
        until(() -> nextScreen() != null);
        assertEquals(".screen.MainActivity", nextScreen());
        assertEquals("Kim", SharedPrefs.getUserName());
        assertEquals("C0:FF:EE:A1:E8:01", SharedPrefs.getDeviceAddress());
    }

    @Test
    public void aWrongPasswordShowsItsError() throws Exception {
        server.signUp("kim@alex.example", "password1", "Kim", "m", "1990-01-05");
        login("kim@alex.example", "password9");
        // The error appears in the progress dialog's text, and no next screen may open.
        until(() -> app.getString(R.string.login_information_is_wrong).equals(
                ((TextView) dialog().findViewById(R.id.tv_login_progress)).getText().toString()));
        assertEquals(null, nextScreen());
    }

    @Test
    public void forgotPasswordAsksTheServerToMailOne() throws Exception {
        server.signUp("kim@alex.example", "password1", "Kim", "m", "1990-01-05");
        LoginActivity screen = start(LoginActivity.class);
        click(screen.findViewById(R.id.btn_forgot_pwd));
        ((EditText) dialog().findViewById(R.id.input_pwd_email)).setText("kim@alex.example");
        click(dialog().findViewById(R.id.btn_send_pwd_email));
        until(() -> server.accounts.get("kim@alex.example").passwordResetRequested);
    }

    @Test
    public void privacyPolicyShowsTheServersTextOrItsCover() throws Exception {
        // The text has %, # and ?, which must reach the WebView unchanged for the exact comparison
        // to pass.
        String policy = "<p>Privacy policy: 100% of your data stays with Alex (see #3?)</p>";
        server.data.getJSONObject("privacy_policy").put("en", policy);
        PrivacyPolicyActivity screen = start(PrivacyPolicyActivity.class);
        WebView page = screen.findViewById(R.id.webview_privacy_policy);
        until(() -> shadowOf(page).getLastLoadData() != null);
        assertEquals(policy, shownText(page));

        // Without privacy policy data on the server, the page shows its no-data cover.
        server.data.remove("privacy_policy");
        PrivacyPolicyActivity failed = start(PrivacyPolicyActivity.class);
        until(() -> failed.findViewById(R.id.no_data_cover).getVisibility() == View.VISIBLE);
    }
}
