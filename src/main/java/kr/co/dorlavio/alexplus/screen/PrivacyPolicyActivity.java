/*
 * Fetches the privacy policy from the server and shows its HTML in a WebView. If the result is not
 * OK, or the request fails, the no_data_cover view is shown instead.
 */
package kr.co.dorlavio.alexplus.screen;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.DAO;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class PrivacyPolicyActivity extends BaseActivity {

    private static final String TAG = PrivacyPolicyActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setExitAnimation(ANIMATION_TYPE.SLIDE_TO_RIGHT);

        DAO.getInstance().getPrivacyPolicy(TAG, new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (isResultOK()) {
                    // Reads the "content" field of the OK response as the page's HTML.
                    final String html = getString("content");
                    WebView webView = (WebView) findViewById(R.id.webview_privacy_policy);
                    webView.getSettings().setJavaScriptEnabled(true);
                    // Sent as base64, so '%', '#' and '?' in the text are not read as URL syntax. The
                    // charset in the MIME type keeps non-ASCII policy text right.
                    webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html;charset=utf-8", "base64");
                } else {
                    // A response that is not OK, like a request error, leaves the WebView empty
                    // and shows the cover.
                    findViewById(R.id.no_data_cover).setVisibility(View.VISIBLE);
                }
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                findViewById(R.id.no_data_cover).setVisibility(View.VISIBLE);
            }
        });
    }
}
