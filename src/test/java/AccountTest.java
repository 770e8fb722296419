/*
 * Drives the account screens under Robolectric: the menu that leads to loans, holds and history,
 * renewal of checked loans, cancellation of checked holds, and paging through history. Direct
 * ReaderService and BookService calls check the same renewal and cancellation rules without any
 * screen. Expected due dates come from in, so they follow the current day. Some tests stop the
 * inherited stub part way, to check that a screen without a network starts nothing and shows
 * either an empty or a fixed message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evmenex.lib.borrow.BookInfo;
import com.evmenex.lib.borrow.Borrowed;
import com.evmenex.lib.borrow.ReadersInfo;
import com.evmenex.lib.borrow.history.History;
import com.evmenex.lib.borrow.reserved.Reserved;
import com.evmenex.lib.edatabsae.EDatabaseActivity;
import com.evmenex.lib.jspclass.BookService;
import com.evmenex.lib.jspclass.ReaderService;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;
import com.evmenex.lib.yuhe.ThuLibClient;

import java.time.LocalDate;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountTest extends StubTest {

	/**
	 * Dates are compared as LocalDate.toString text, so in(-3) is the yyyy-MM-dd date three days
	 * before today.
	 */
	static String in(int days) {
		return LocalDate.now().plusDays(days).toString();
	}

	static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	/**
	 * A Map row prints as its title, two spaces, then its info; a loan's info carries the due date
	 * and the call number. Rows that are not maps, such as history rows, print through toString
	 * with no separator.
	 */
	static String row(ListView list, int i) {
		Object item = list.getAdapter().getItem(i);
		return item instanceof Map ? ((Map<?, ?>) item).get("title") + "  " + ((Map<?, ?>) item).get("info") : item.toString();
	}

	/**
	 * This indexes the list's laid-out child views, not adapter positions, so it only reaches rows
	 * that are already drawn.
	 */
	static void check(ListView list, int i) {
		list.getChildAt(i).findViewById(R.id.view_btn).performClick();
	}

	@Test
	public void accountMenuOpensTheThreeListsLogoutAndHome() throws Exception {
		login(CARD, PIN);
		// Rows 0 to 2 start loans, holds and history in that order. Menu item 0 then leads to the
		// login screen, and item 1 to home.
		ReadersInfo menu = Robolectric.setupActivity(ReadersInfo.class);
		ListView entries = list(menu, R.id.lvReadersInfo);
		assertEquals("在借馆藏", entries.getAdapter().getItem(0));
		Class<?>[] screens = { Borrowed.class, Reserved.class, History.class };
		for (int i = 0; i < 3; i++) {
			entries.performItemClick(null, i, i);
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(menu).clickMenuItem(0);
		open(menu, ThuLibClient.class);
		shadowOf(menu).clickMenuItem(1);
		open(menu, HomeActivity.class);
	}

	@Test
	public void borrowedRenewsTheCheckedLoansAndOpensABook() throws Exception {
		login(CARD, PIN);
		Borrowed borrowed = Robolectric.setupActivity(Borrowed.class);
		ListView loans = list(borrowed, R.id.lvBorrowedList);
		assertEquals(3, loans.getAdapter().getCount());
		assertEquals("数据结构  " + in(10) + "  TP311.12/Y12", row(loans, 0));
		// Both loans are checked before menu item 2 renews them. The dialog shows each title
		// followed directly by its new due date and a newline: the first loan moves from in(10) to
		// in(40), and the second stops at in(12).
		check(loans, 0);
		check(loans, 1);
		shadowOf(borrowed).clickMenuItem(2);
		assertEquals("数据结构" + in(40) + "\n计算机网络" + in(12) + "\n", dialogMessage());
		assertEquals("数据结构  " + in(40) + "  TP311.12/Y12", row(list(borrowed, R.id.lvBorrowedList), 0));

		list(borrowed, R.id.lvBorrowedList).performItemClick(null, 2, 2);
		BookInfo book = open(borrowed, BookInfo.class);
		assertEquals("计算机组成原理 / 唐朔飞", ((TextView) book.findViewById(R.id.tvAuthor)).getText().toString());
	}

	@Test
	public void aPinWithAPlusReachesTheAccountAndARenewalWithNoNetworkShowsNothing() throws Exception {
		login("2010020202", "20+20");
		// This card's PIN contains a plus. Reaching the account with it shows three database boxes
		// and three holds.
		assertEquals("e-databases", 3, EDatabaseTest.of(EDatabaseTest.views(Robolectric.setupActivity(EDatabaseActivity.class)), CheckBox.class).size());
		assertEquals(3, list(Robolectric.setupActivity(Reserved.class), R.id.lvReservedList).getAdapter().getCount());
		Borrowed borrowed = Robolectric.setupActivity(Borrowed.class);
		check(list(borrowed, R.id.lvBorrowedList), 0);
		shadowOf(borrowed).clickMenuItem(2);
		assertEquals("held by another", "红楼梦" + in(25) + "\n", dialogMessage());
		// Renewal rebuilds the list, and check reads laid-out children, so the next check waits
		// until rows are drawn. With the stub stopped, the renewal dialog is empty.
		waitFor(() -> list(borrowed, R.id.lvBorrowedList).getChildCount() > 0);
		check(list(borrowed, R.id.lvBorrowedList), 0);
		stub.stop();
		shadowOf(borrowed).clickMenuItem(2);
		assertEquals("", dialogMessage());
	}

	@Test
	public void reservedCancelsTheCheckedHoldsAndAsksForOne() throws Exception {
		login(CARD, PIN);
		Reserved reserved = Robolectric.setupActivity(Reserved.class);
		ListView holds = list(reserved, R.id.lvReservedList);
		assertEquals(2, holds.getAdapter().getCount());
		assertEquals("红楼梦  " + in(7) + "  总馆借还台", row(holds, 0));
		// With nothing checked, menu item 2 shows the prompt to choose a book and cancels nothing.
		// Once row 0 is checked, it cancels that hold, lists its title and leaves one row; after
		// menu item 3 the list still has that one row.
		shadowOf(reserved).clickMenuItem(2);
		assertEquals("请选择需要取消预约的书！", dialogMessage());
		check(holds, 0);
		shadowOf(reserved).clickMenuItem(2);
		assertEquals("红楼梦\n", dialogMessage());
		assertEquals(1, holds.getAdapter().getCount());
		shadowOf(reserved).clickMenuItem(3);
		assertEquals(1, list(reserved, R.id.lvReservedList).getAdapter().getCount());
		assertTrue(row(holds, 0).startsWith("计算机密码学研究"));
	}

	@Test
	public void historyPagesFiveAtATimeAndRefusesBadPages() throws Exception {
		login(CARD, PIN);
		History history = Robolectric.setupActivity(History.class);
		ListView past = list(history, R.id.lvBookList);
		TextView text = (TextView) history.findViewById(R.id.tvText);
		// Seven past loans at five per page give a full first page and two rows on page 2. Each of
		// these ends in a dialog: Next past the last page, Jump with an empty field, page 0, and a
		// number beyond the int range. Prev then returns to page 1.
		assertEquals(5, past.getAdapter().getCount());
		assertEquals("史记" + in(-300), row(past, 0));
		history.findViewById(R.id.bNext).performClick();
		assertEquals(2, list(history, R.id.lvBookList).getAdapter().getCount());
		assertTrue(text.getText().toString().endsWith("当前第2页."));
		history.findViewById(R.id.bNext).performClick();
		assertEquals("页数超出指定范围", dialogMessage());
		history.findViewById(R.id.bJump).performClick();
		assertEquals("请输入页码!", dialogMessage());
		type(history, R.id.edPage, "0");
		history.findViewById(R.id.bJump).performClick();
		assertEquals("页数超出指定范围", dialogMessage());
		type(history, R.id.edPage, "99999999999");
		history.findViewById(R.id.bJump).performClick();
		assertEquals("页数超出指定范围", dialogMessage());
		history.findViewById(R.id.bPrev).performClick();
		assertTrue(text.getText().toString().endsWith("当前第1页."));
		assertEquals("史记" + in(-300), row(list(history, R.id.lvBookList), 0));
	}

	@Test
	public void aDetailWithNoNetworkOrAListWithNoLoginCrashesNothing() throws Exception {
		// Before login, renewing shows an empty dialog and cancelling shows the nothing-checked
		// prompt. After login with the stub stopped, tapping the first row of each list starts no
		// screen.
		shadowOf(Robolectric.setupActivity(Borrowed.class)).clickMenuItem(2);
		assertEquals("", dialogMessage());
		shadowOf(Robolectric.setupActivity(Reserved.class)).clickMenuItem(2);
		assertEquals("请选择需要取消预约的书！", dialogMessage());

		login(CARD, PIN);
		Activity[] screens = { Robolectric.setupActivity(Borrowed.class), Robolectric.setupActivity(Reserved.class),
				Robolectric.setupActivity(History.class) };
		int[] lists = { R.id.lvBorrowedList, R.id.lvReservedList, R.id.lvBookList };
		stub.stop();
		for (int i = 0; i < 3; i++) {
			list(screens[i], lists[i]).performItemClick(null, 0, 0);
			assertNull(shadowOf(screens[i]).getNextStartedActivity());
		}
	}

	@Test
	public void borrowedAndReservedEachActOnTheirOwnChecksAfterTheOtherWasShown() throws Exception {
		// MyAdapter.isSelected is one static map that setData and select reassign. This test
		// checks that after switching between screens, renewal acts only on loan 0 and
		// cancellation only on hold 1.
		login(CARD, PIN);
		ActivityController<Borrowed> borrowed = Robolectric.buildActivity(Borrowed.class).setup();
		check(list(borrowed.get(), R.id.lvBorrowedList), 0);
		borrowed.pause().stop();
		ActivityController<Reserved> reserved = Robolectric.buildActivity(Reserved.class).setup();
		check(list(reserved.get(), R.id.lvReservedList), 1);
		reserved.pause().stop();
		borrowed.restart().resume();
		shadowOf(borrowed.get()).clickMenuItem(2);
		assertEquals("数据结构" + in(40) + "\n", dialogMessage());
		borrowed.pause().stop();
		reserved.restart().resume();
		shadowOf(reserved.get()).clickMenuItem(2);
		assertEquals("计算机密码学研究\n", dialogMessage());
	}

	/**
	 * The last readerinfo argument selects the shelf: "items" gives loans and "holds" gives holds.
	 */
	static Vector<Hashtable<String, String>> loans(String card, String pin) {
		ReaderService reader = new ReaderService();
		reader.readerinfo("guest", card, pin, "items");
		return reader.getBookshelf();
	}

	@Test
	public void renewAllRenewsWhatTheRulesAllow() {
		ReaderService reader = new ReaderService();
		String items = reader.readerinfo("guest", CARD, PIN, "items");
		BookService service = new BookService();
		// renewAll takes the loans text that readerinfo returned. The first loan moves to in(40),
		// the second stops at in(12), and the third, held by another reader, stays at in(15).
		// Reading the loans again shows the new date was kept, and the overdue card's loan stays
		// at in(-3).
		service.renewAll(items, "guest", CARD, PIN);
		Vector<Hashtable<String, String>> result = service.getBookshelf();
		assertEquals(in(40), result.get(0).get("expdate"));
		assertEquals("most renewals", in(12), result.get(1).get("expdate"));
		assertEquals("held by another", in(15), result.get(2).get("expdate"));
		assertEquals(in(40), loans(CARD, PIN).get(0).get("expdate"));

		String overdue = reader.readerinfo("guest", "2009015678", "5678", "items");
		service.renewAll(overdue, "guest", "2009015678", "5678");
		result = service.getBookshelf();
		assertEquals("overdue", in(-3), result.get(0).get("expdate"));
	}

	@Test
	public void cancelAllResCancelsEveryHold() {
		ReaderService reader = new ReaderService();
		String holds = reader.readerinfo("guest", CARD, PIN, "holds");
		assertEquals(2, reader.getBookshelf().size());
		// Cancelling every hold of CARD empties its holds list, while the other card still has
		// holds.
		new BookService().cancelAllRes(holds, "guest", CARD, PIN);
		reader.readerinfo("guest", CARD, PIN, "holds");
		assertEquals(0, reader.getBookshelf().size());
		reader.readerinfo("guest", "2009015678", "5678", "holds");
		assertFalse(reader.getBookshelf().isEmpty());
	}
}
