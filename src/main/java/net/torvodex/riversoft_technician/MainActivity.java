/*
 * Holds one ApkUpdater for the activity's lifetime. It is created in onCreate, resumed and then
 * asked to check on every onResume, and closed in onDestroy before the superclass tears down.
 */
package net.torvodex.riversoft_technician;

import android.app.Activity;
import android.os.Bundle;

import net.torvodex.updates.ApkUpdater;

public class MainActivity extends Activity {
    private ApkUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launch theme only covers start-up.
        setTheme(R.style.NormalTheme);
        super.onCreate(savedInstanceState);
        updater = new ApkUpdater(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A return from the install settings continues before a new check is made.
        updater.resume();
        updater.check();
    }

    @Override
    protected void onDestroy() {
        updater.close();
        super.onDestroy();
    }
}
