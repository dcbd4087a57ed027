// Stand-in for Qt for Android's QtActivity, which no registry serves. The real one loads the Qt
// libraries and hosts the native app; this one is a plain Activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
