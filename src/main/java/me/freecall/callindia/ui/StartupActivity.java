/*
 * Displays the startup layout and holds no logic or state of its own.
 */
package me.freecall.callindia.ui;

import android.app.Activity;
import android.os.Bundle;

import me.freecall.callgermany.R;

public class StartupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_startup_activity);
    }
}
