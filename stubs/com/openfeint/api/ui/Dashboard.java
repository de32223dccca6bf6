// Stand-in for OpenFeint's dashboard screen (a game's server UI, not rebuilt): an empty screen,
// opened from the context OpenFeint was initialised with.
package com.openfeint.api.ui;

import android.app.Activity;
import android.content.Intent;

import com.openfeint.api.OpenFeint;

public class Dashboard extends Activity {

    public static void open() {
        OpenFeint.getContext().startActivity(new Intent(OpenFeint.getContext(), Dashboard.class));
    }
}
