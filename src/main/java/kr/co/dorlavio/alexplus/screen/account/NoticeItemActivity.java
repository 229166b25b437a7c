/*
 * Shows one notice. The title and date come from the intent built by NoticeActivity, and the body
 * is fetched from the server by the notice id and drawn as HTML in a WebView. Any failure (no
 * intent, an error response or an empty body) shows one dialog whose dismissal leaves the screen.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import java.nio.charset.StandardCharsets;

public class NoticeItemActivity extends BaseToolbarActivity {

    private static final String TAG = NoticeItemActivity.class.getSimpleName();

    // intent extra
    static final String EXTRA_NOTICE_ITEM_ID = "kr.co.dorlavio.alexplus.extra.notice_item_id";
    static final String EXTRA_NOTICE_ITEM_TITLE = "kr.co.dorlavio.alexplus.extra.notice_item_title";
    static final String EXTRA_NOTICE_ITEM_DATE = "kr.co.dorlavio.alexplus.extra.notice_item_date";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_item);
        setToolbar(R.string.notice_title, R.color.home_toolbar);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        showBackButton();

        loadNoticeContent();
    }

    private void loadNoticeContent() {
        // Shared by all three failure paths below. Dismissing it calls onBackPressed, which closes
        // this screen.
        final AlertDialog failureDialog =
                new AlexDialogBuilder(this)
                        .setMessage(R.string.notice_unable_to_load_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm_confirm, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                onBackPressed();
                            }
                        })
                        .create();

        if (getIntent() == null) {
            failureDialog.show();
            return;
        }

        // Reads the extras that NoticeActivity puts under the keys above. A missing id becomes -1
        // and is still sent to the server, and a missing title or date leaves null text in the
        // header.
        int id = getIntent().getIntExtra(EXTRA_NOTICE_ITEM_ID, -1);
        String title = getIntent().getStringExtra(EXTRA_NOTICE_ITEM_TITLE);
        String date = getIntent().getStringExtra(EXTRA_NOTICE_ITEM_DATE);

        ((TextView) findViewById(R.id.notice_title)).setText(title);
        ((TextView) findViewById(R.id.notice_date)).setText(date);

        DAO.getInstance().getNoticeContent(id, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null body and an empty body are both handled as a failure.
                if (!TextUtils.isEmpty(response)) {
                    // notice 내용을 표시
                    WebView webContent = findViewById(R.id.webview_notice_item);
                    webContent.getSettings().setJavaScriptEnabled(true);
                    // Sent as base64, so '%' and '#' in the text are not read as URL syntax. The
                    // charset in the MIME type keeps non-ASCII notice text right.
                    webContent.loadData(Base64.encodeToString(response.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html;charset=utf-8", "base64");
                } else {
                    failureDialog.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                failureDialog.show();
            }
        });

    }

}
