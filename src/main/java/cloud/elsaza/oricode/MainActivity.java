/*
 * Creates an updater bound to this activity, starts its update check on creation, forwards each
 * resume to it, and shuts it down before the activity is destroyed.
 */
package cloud.elsaza.oricode;

import android.app.Activity;
import android.os.Bundle;

/** Launcher activity: drives the self-updater from its lifecycle. */
public class MainActivity extends Activity {

  private OriCodeUpdater updater;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    updater = new OriCodeUpdater(this);
    updater.checkForUpdate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    updater.onResume();
  }

  @Override
  protected void onDestroy() {
    updater.shutdown();
    super.onDestroy();
  }
}
