/*
 * A DialogFragment that shows without a frame in the DialogTheme style. The style is set in
 * onCreate, before onCreateDialog builds the dialog, which only defers to the default.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

import im.micro.dimm.R;

public class LogoutDialog extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
