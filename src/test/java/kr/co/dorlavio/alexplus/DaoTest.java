/*
 * Runs the app's DAO requests against BackendServer and checks what each success listener ends up
 * holding. The private call helper sends one request, polls the main looper until onResponse fires
 * and hands back that listener. Each test then reads result codes and fields through the
 * listener's own accessors. Sign-up and login cover a duplicate account and failed logins, a
 * posture round trip covers upload then download, and a missing notice covers an HTTP error.
 */
package kr.co.dorlavio.alexplus;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.model.Posture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DaoTest extends AppTestBase {

    /** Sends a request and waits for the listener: the listener itself is handed back. */
    private static DAO.AlexJsonListener call(java.util.function.BiConsumer<DAO.AlexJsonListener, DAO.AlexErrorListener> request) {
        // Stays null until onResponse runs. until polls it, so a request that gets no success
        // answer fails with "condition not reached" after 400 rounds.
        final AtomicReference<DAO.AlexJsonListener> done = new AtomicReference<>();
        final DAO.AlexJsonListener listener = new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject response) {
                done.set(this);
            }
        };
        // An error answer throws an AssertionError here, so done stays null and the wait in until
        // fails instead of returning a listener with no result.
        request.accept(listener, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        until(() -> done.get() != null);
        // Returns the listener rather than the response, since the tests read the result through
        // its accessors such as isResultOK and getResultCode.
        return listener;
    }

    @Test
    public void signUpThenLoginWithTheCodesTheScreensBranchOn() {
        DAO dao = DAO.getInstance();
        // The first sign-up for an address succeeds. A second one with the same email and another
        // password is refused, with ER_DUP_ENTRY as its database error cause.
        assertTrue(call((l, e) -> dao.signUp("T", "kim@alex.example", "password1", "Kim", true, "1990-01-05", l, e)).isResultOK());

        DAO.AlexJsonListener duplicate = call((l, e) -> dao.signUp("T", "kim@alex.example", "other", "Kim", true, "1990-01-05", l, e));
        assertFalse(duplicate.isResultOK());
        assertEquals(DAO.AlexJsonListener.DB_ERROR.ER_DUP_ENTRY, duplicate.getDbErrorCause());

        DAO.AlexJsonListener login = call((l, e) -> dao.login("T", "kim@alex.example", "password1", l, e));
        assertTrue(login.isResultOK());
        // A fresh account carries the gender given at sign-up and no mac_address, because no Alex
        // was registered for it.
        assertEquals("m", login.getString("gender"));
        assertEquals(null, login.getString("mac_address"));
        // A wrong password and an unknown email give two distinct result codes, 201 and 300, and
        // the test pins both down.
        assertEquals(201, call((l, e) -> dao.login("T", "kim@alex.example", "wrong", l, e)).getResultCode());
        assertEquals(300, call((l, e) -> dao.login("T", "nobody@alex.example", "password1", l, e)).getResultCode());
    }

    @Test
    public void postureUploadedIsDownloadedAgain() throws Exception {
        // Creates the account directly on the server, without going through the DAO sign-up.
        server.signUp("lee@alex.example", "password1", "Lee", "f", "1991-02-03");
        Posture good = Posture.getPostureFromByte((byte) 0xC0, (byte) 85);
        good.setTimestamp("2026-12-01 09:00");
        good.setTimezoneOffset("+09:00");
        Posture poor = Posture.getPostureFromByte((byte) 0x44, (byte) 40);
        poor.setTimestamp("2026-12-01 09:01");
        poor.setTimezoneOffset("+09:00");

        DAO.AlexJsonListener upload = call((l, e) -> DAO.getInstance().insertPosture("T", "lee@alex.example", Arrays.asList(good, poor), l, e));
        // Both postures go up in one call, and the server answers with the id of the last one, 2.
        assertEquals(2, upload.getInt("last_posture_id"));

        DAO.AlexJsonListener download = call((l, e) -> DAO.getInstance().getPosture("T", "lee@alex.example", l, e));
        // Gson parses the items back into Posture objects in upload order. Index 1 is the posture
        // built from 0x44 and 40, and it comes back not good with a vibe count of 1.
        Posture[] postures = new Gson().fromJson(download.getItems().toString(), Posture[].class);
        assertEquals(2, postures.length);
        assertEquals("2026-12-01 09:01", postures[1].getTimestamp());
        assertFalse(postures[1].isGood());
        assertEquals(1, postures[1].getVibeCount());
    }

    @Test
    public void anHttpErrorReachesTheErrorListener() {
        final AtomicReference<Boolean> networkError = new AtomicReference<>();
        // There is no notice 999 on the server, so only the error listener may run.
        DAO.getInstance().getNoticeContent(999, response -> {
            throw new AssertionError("no notice 999");
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                networkError.set(isNetworkError(error));
            }
        });
        until(() -> networkError.get() != null);
        // The error must not count as a network error, because the server was reached and answered
        // with an HTTP error.
        assertFalse(networkError.get());
    }
}
