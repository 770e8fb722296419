/*
 * Checks the two plain screens without the stub: the help screen's five lines and its title, and
 * that each home button starts its own section.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.evmenex.lib.borrow.ReadersInfo;
import com.evmenex.lib.edatabsae.EDatabaseActivity;
import com.evmenex.lib.search.SearchActivity;
import com.evmenex.lib.yuhe.HelpActivity;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeHelpTest {

	@Test
	public void helpListsItsFiveLines() {
		HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
		// Help's content is the list itself, as the first child of the content frame.
		ListView list = (ListView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("新用户请注册。", list.getAdapter().getItem(0));
		assertEquals("帮助", help.getTitle());
	}

	@Test
	public void homeButtonsOpenTheirSections() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		int[] buttons = { R.id.bSearch, R.id.bBorrowInfo, R.id.bEDatabase, R.id.bHelp };
		Class<?>[] screens = { SearchActivity.class, ReadersInfo.class, EDatabaseActivity.class, HelpActivity.class };
		// buttons and screens are parallel arrays. Each click is checked against the next started
		// screen before the following click.
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
