import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the library's stand-in (stubs/) on the SOCKS port the app's JVM is pointed at. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
	static final String CARD = "2008011234", PIN = "1234";
	LibraryStub stub;

	@Before
	public void startStub() throws Exception {
		// Port 1080 must match the SOCKS port the app's JVM uses. The file gateway.p12 is read
		// from beside the data file.
		stub = new LibraryStub(1080, Paths.get("stubs/library.txt"));
		newStart();
	}

	/** The app's counts of open login screens start again, as in a new process. */
	static void newStart() throws Exception {
		ThuLibClient.mExiting = false;
		// The count is private and static, so it carries over between tests in the same JVM.
		// Reflection sets it back to zero.
		Field count = ThuLibClient.class.getDeclaredField("ThuLibClientActivityNum");
		count.setAccessible(true);
		count.setInt(null, 0);
	}

	@After
	public void stopStub() throws Exception {
		stub.stop();
	}

	/** Runs the main looper until the condition holds, for work the app hands to a thread. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// The wait lasts twenty seconds at most, and this failing assertion ends a wait whose
			// condition never comes true.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the progress dialog that is showing now to go. */
	static void waitForProgress() throws InterruptedException {
		// This is taken before waiting, so call it right after the click that shows the dialog. If
		// no dialog was shown, it picks up an older one or null.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	/** Logs in from the login screen as a reader would; returns the screen it opened. */
	static Intent login(String card, String pin) throws InterruptedException {
		return login(Robolectric.setupActivity(ThuLibClient.class), card, pin);
	}

	static Intent login(ThuLibClient screen, String card, String pin) throws InterruptedException {
		type(screen, R.id.edAccount, card);
		type(screen, R.id.edPassword, pin);
		screen.findViewById(R.id.bLogin).performClick();
		waitForProgress();
		// This is null when the login opened no screen, and reading it consumes the intent.
		return shadowOf(screen).getNextStartedActivity();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}
}
