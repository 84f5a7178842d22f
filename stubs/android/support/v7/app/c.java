/*
 * Stand-in for the support library's obfuscated AlertDialog class "c" (and its builder "c.a"),
 * which no registry serves under these names. It hands on to the framework's AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder: a(int) title, a(View) view, b(CharSequence) message, a/b(int, listener) buttons. */
    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        public a a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public a a(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public a b(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog without showing it. */
        public c c() {
            return dialog;
        }
    }
}
