/*
 * A loading dialog styled with custom_dialog that shows dialog_loading; since it cannot be
 * cancelled, it stays up until code calls dismiss.
 */
package online.dorrenia.ngame.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import online.dorrenia.ngame.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Activity context) {
        super(context, R.style.custom_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
    }
}
