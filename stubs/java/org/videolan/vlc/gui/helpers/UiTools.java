// Stand-in for VLC's UiTools: a short message at the bottom of a view.
package org.videolan.vlc.gui.helpers;

import android.support.design.widget.Snackbar;
import android.view.View;

public class UiTools {

    public static void snacker(View view, int stringId) {
        Snackbar.make(view, stringId, Snackbar.LENGTH_LONG).show();
    }
}
