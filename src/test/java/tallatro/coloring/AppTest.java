package tallatro.coloring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

/**
 * Base of the app's tests: the store server's replacement runs on loopback and the JVM's proxy
 * settings point the app's download URLs at it, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static StoreServer msServer;

	@BeforeClass
	public static void startStoreServer() throws Exception {
		msServer = StoreServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(msServer.getPort()));
	}

	@AfterClass
	public static void stopStoreServer() {
		msServer.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the last startActivity asked for, started and resumed as the host would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Class<T> type) throws Exception {
		Intent next = shadowOf(app()).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}
}
