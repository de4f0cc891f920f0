// Stand-in for an obfuscated name the screen uses, which no package serves: an AlertDialog builder
// that hands on to the support library's android.support.v7.app.AlertDialog.Builder.
package android.support.v7.app.c;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class a_2 {
    private final AlertDialog.Builder builder;

    public a_2(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Title. */
    public a_2 a(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    /** Content view. */
    public a_2 a(View view) {
        builder.setView(view);
        return this;
    }

    /** Positive button. */
    public a_2 a(DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(android.R.string.ok, listener);
        return this;
    }

    public a_2 a(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    /** Message. */
    public a_2 b(String message) {
        builder.setMessage(message);
        return this;
    }

    /** Negative button. */
    public a_2 b(DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(android.R.string.cancel, listener);
        return this;
    }

    /** Creates the dialog. */
    public AlertDialog c() {
        return builder.create();
    }
}
