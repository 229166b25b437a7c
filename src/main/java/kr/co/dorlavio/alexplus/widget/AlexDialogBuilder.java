/*
 * Extends the AppCompat dialog builder and overrides eight setters only to narrow their return
 * type: each calls the parent method and returns this.
 */
package kr.co.dorlavio.alexplus.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * The app's dialog builder. Its setters return this class, so a chain keeps the type.
 */
public class AlexDialogBuilder extends AlertDialog.Builder {

    public AlexDialogBuilder(Context context) {
        super(context);
    }

    /**
     * Only the setters overridden here keep the type; e.g. setTitle with a CharSequence returns a
     * plain AlertDialog.Builder, and a chain after it no longer sees AlexDialogBuilder.
     */
    @Override
    public AlexDialogBuilder setTitle(@StringRes int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public AlexDialogBuilder setMessage(@StringRes int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public AlexDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public AlexDialogBuilder setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public AlexDialogBuilder setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public AlexDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AlexDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public AlexDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        return this;
    }
}
