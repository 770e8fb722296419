/*
 * Tests the login screen: a good login that saves the form, an automatic login on the next start,
 * wrong credentials, a lost network, and the exit flag that closes the other screens. login
 * returns the started intent, or null when no screen starts, which is how the tests tell success
 * from failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.evmenex.lib.borrow.ReadersInfo;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends StubTest {

	@Test
	public void goodLoginOpensHomeSavesTheFormAndLogsInAgainByItself() throws Exception {
		ThuLibClient screen = Robolectric.setupActivity(ThuLibClient.class);
		assertEquals("登录", screen.getTitle());
		type(screen, R.id.edAccount, CARD);
		type(screen, R.id.edPassword, PIN);
		screen.findViewById(R.id.cbLogin).performClick();
		screen.findViewById(R.id.bLogin).performClick();
		waitForProgress();
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// USER_info holds the card, the PIN and both remember flags. After newStart, a fresh login
		// screen goes straight to home without any typing.
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("USER_info", 0);
		assertEquals(CARD, saved.getString("CERT_NUM", ""));
		assertEquals(PIN, saved.getString("PIN_NUM", ""));
		assertTrue(saved.getBoolean("CBLOGIN", false));
		assertTrue(saved.getBoolean("CBPASSWORD", false));

		newStart();
		ThuLibClient again = Robolectric.setupActivity(ThuLibClient.class);
		waitForProgress();
		assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPinShowsItsErrorAndNoHomeScreen() throws Exception {
		assertNull(login(CARD, "9999"));
		assertEquals("用户不存在或者密码输入错误", dialogMessage());
		// A failed login keeps no PIN, and an unknown card fails as well.
		assertEquals("not remembered", "", RuntimeEnvironment.getApplication().getSharedPreferences("USER_info", 0).getString("PIN_NUM", ""));
		assertNull(login("1234567890", PIN));

		ThuLibClient screen = Robolectric.setupActivity(ThuLibClient.class);
		assertEquals(HomeActivity.class.getName(), login(screen, CARD, PIN).getComponent().getClassName());
		// The same screen logs in once successfully; with the stub stopped, it then shows the
		// connection error instead.
		stub.stop();
		assertNull("no network", login(screen, CARD, PIN));
		assertEquals("无法连接服务器，请稍后重试", dialogMessage());
	}

	@Test
	public void exitFinishesEachScreenAsItComesBack() throws Exception {
		// Three screens are stacked. Menu item 0 on the account screen starts a second login
		// screen, whose Exit sets mExiting and saves the card but not the PIN.
		ActivityController<ThuLibClient> first = Robolectric.buildActivity(ThuLibClient.class).setup();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		ActivityController<ReadersInfo> account = Robolectric.buildActivity(ReadersInfo.class).setup();
		shadowOf(account.get()).clickMenuItem(0);
		Intent logout = shadowOf(account.get()).getNextStartedActivity();
		ThuLibClient second = Robolectric.buildActivity(ThuLibClient.class, logout).setup().get();
		type(second, R.id.edAccount, CARD);
		type(second, R.id.edPassword, PIN);
		second.findViewById(R.id.bExit).performClick();
		assertTrue(second.isFinishing());
		assertTrue(ThuLibClient.mExiting);
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("USER_info", 0);
		assertEquals(CARD, saved.getString("CERT_NUM", ""));
		assertEquals("not remembered", "", saved.getString("PIN_NUM", ""));
		// Each screen finishes only when it resumes. mExiting still reads true until the first
		// login screen resumes and finishes, after which it reads false.
		account.pause().resume();
		home.pause().resume();
		assertTrue(account.get().isFinishing());
		assertTrue(home.get().isFinishing());
		assertFalse(first.get().isFinishing());
		first.pause().resume();
		assertTrue(first.get().isFinishing());
		assertFalse(ThuLibClient.mExiting);
	}
}
