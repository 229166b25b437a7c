/*
 * Adds a shared toolbar to activities whose layout has a layout_container view, and controls the
 * toolbar's back button. setToolbar has to run after setContentView, because it inflates the
 * toolbar and inserts it into that container; the back-button methods rely on the toolbar_back
 * view it brings in.
 */
package kr.co.dorlavio.alexplus.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.Util;

@SuppressLint("Registered")
public class BaseToolbarActivity extends BaseActivity {
    protected void setToolbar(int title, int color) {
        // Insert toolbar into layout container
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolbarView = inflater.inflate(R.layout.toolbar, null);
        ((ViewGroup) findViewById(R.id.layout_container)).addView(toolbarView, 0);
        // The same color is passed twice to the toolbar config.
        Util.setToolbarConfig(this, getResources().getString(title), color, color);
    }

    public void setBackButtonVisibility(boolean isVisible) {
        if(isVisible) {
            findViewById(R.id. toolbar_back).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id. toolbar_back).setVisibility(View.GONE);
        }
    }

    public void hideBackButton() {
        findViewById(R.id. toolbar_back).setVisibility(View.GONE);
        // Clears the click listener as well as hiding the button, unlike setBackButtonVisibility,
        // which changes visibility only.
        findViewById(R.id. toolbar_back).setOnClickListener(null);
    }

    protected void showBackButton() {
        showBackButton(null);
    }

    protected void showBackButton(View.OnClickListener listener) {
        findViewById(R.id. toolbar_back).setVisibility(View.VISIBLE);

        // Without a listener the button falls back to onBackPressed, so subclass overrides of
        // Back, such as confirmation dialogs, still apply.
        if(listener == null) {
            findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            findViewById(R.id.toolbar_back).setOnClickListener(listener);
        }
    }

    private void toggleBackButton(boolean isVisible, View.OnClickListener listener) {
        // The listener is replaced before visibility changes, and passing null removes any
        // handler.
        findViewById(R.id. toolbar_back).setOnClickListener(listener);
        if(isVisible) {
            findViewById(R.id. toolbar_back).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id. toolbar_back).setVisibility(View.GONE);
        }
    }
}
