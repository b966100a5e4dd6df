/*
 * Shows a splash image, restores billing transactions and starts the store download service. It
 * then opens the index screen either when the image is tapped or six seconds after the screen
 * starts. Both paths go through one synchronized method guarded by a flag, so the index screen is
 * launched once and the splash then finishes itself.
 */
package tallatro.coloring.view.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.BillingService;

import tallatro.coloring.BaseActivity;
import tallatro.coloring.BitmapManager;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.view.index.IndexActivity;
import tallatro.coloring.view.store.DownloadService;

public class SplashScreen extends BaseActivity {

  /**
   * Delay in milliseconds before the timer thread opens the index screen; 6000 ms is six seconds.
   */
  private static final int SPLASH_TIMER = 6000;
  private BitmapManager imagenes;
  /**
   * Set once the index screen has been launched; read and written only under this activity's lock
   * in startIndexActivity.
   */
  private boolean isIndexStarted;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splashscreen);
    imagenes = new BitmapManager();
    BillingService mBillingService = new BillingService();
    mBillingService.setContext(getApplicationContext());
    mBillingService.restoreTransactions();
    // Refreshes the store's catalog in the background.
    startService(new Intent(this, DownloadService.class));

    ImageView splash = (ImageView) findViewById(R.id.ivSplash);

    splash.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        startIndexActivity();
      }
    });
  }

  /**
   * Synchronized because the tap handler on the UI thread and the timer thread can both call it;
   * whichever comes second sees the flag and does nothing.
   */
  private synchronized void startIndexActivity() {
    if (!isIndexStarted) {
      Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
      startActivity(intent);
      finish();
      isIndexStarted = true;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // onStart runs again each time the activity comes back to the foreground, so each visit starts
    // a fresh timer thread; the flag stops a later timer from launching a second time.
    Thread t = new Thread() {
      @Override
      public void run() {
        try {
          sleep(SPLASH_TIMER);
          startIndexActivity();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    };
    t.start();
  }

  @Override
  protected void onStop() {
    // Views are unbound and bitmaps recycled on every stop, not only on destroy, to free image
    // memory early.
    unbindDrawables(findViewById(R.id.rlRoot));
    imagenes.recycleBitmaps();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
