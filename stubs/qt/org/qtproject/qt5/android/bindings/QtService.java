// Stand-in for Qt for Android's QtService, which no registry serves. The real one loads the Qt
// libraries in the service; this one is a plain Service that nothing binds to.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
