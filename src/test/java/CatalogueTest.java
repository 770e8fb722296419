/*
 * Exercises catalogue search, book details and reservation in two ways. search and details drive
 * the screens as a reader would, from the home screen's form to the results and then to a book.
 * reserve and titles reach the same catalogue directly through GetBookInfo, Reservation and
 * SearchBook. The tests cover paging and its range checks, the holdings text, reservation
 * refusals, and each search field, scope and order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmenex.lib.borrow.BookInfo;
import com.evmenex.lib.jspclass.GetBookInfo;
import com.evmenex.lib.jspclass.ReaderService;
import com.evmenex.lib.jspclass.Reservation;
import com.evmenex.lib.jspclass.SearchBook;
import com.evmenex.lib.search.SearchActivity;
import com.evmenex.lib.search.SearchInfo;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CatalogueTest extends StubTest {
	/**
	 * This is the base for the direct calls: reserve appends a record path to it, and titles
	 * passes it to SearchBook.init.
	 */
	static final String CATALOGUE = "http://203.0.113.10";

	/** Searches from the home screen's search form, as a reader does; returns the results screen. */
	static SearchInfo search(String word, int field) throws Exception {
		// field is a spinner position; every test here passes 0.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.bSearch).performClick();
		SearchActivity form = open(home, SearchActivity.class);
		type(form, R.id.edSearchWord, word);
		((Spinner) form.findViewById(R.id.fieldspinner)).setSelection(field);
		form.findViewById(R.id.bSearch).performClick();
		// This waits for the search to finish before collecting the started results screen.
		waitForProgress();
		return open(form, SearchInfo.class);
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static BookInfo details(SearchInfo results, int row) {
		((ListView) results.findViewById(R.id.lvBookList)).performItemClick(null, row, row);
		return open(results, BookInfo.class);
	}

	@Test
	public void searchPagesTheHitsAndOpensABook() throws Exception {
		SearchInfo results = search("计算机", 0);
		ListView hits = (ListView) results.findViewById(R.id.lvBookList);
		// Thirteen hits at five per page give three pages of 5, 5 and 3 rows. Each row shows the
		// title and year run together.
		assertEquals("共查询到13条记录. 显示13条记录.分3 页显示. 当前第1 页.", text(results, R.id.tvText));
		assertEquals(5, hits.getAdapter().getCount());
		assertEquals("计算机网络2013", hits.getAdapter().getItem(0));
		results.findViewById(R.id.bNext).performClick();
		results.findViewById(R.id.bNext).performClick();
		assertEquals(3, ((ListView) results.findViewById(R.id.lvBookList)).getAdapter().getCount());
		// Next from page 3 and a page number beyond the int range both give the out-of-range
		// dialog, and an empty page field gives its own prompt. Jumping to page 2 and then
		// pressing Prev lands on page 1.
		results.findViewById(R.id.bNext).performClick();
		assertEquals("页数超出指定范围", dialogMessage());
		results.findViewById(R.id.bJump).performClick();
		assertEquals("请输入页码!", dialogMessage());
		type(results, R.id.edPage, "99999999999");
		results.findViewById(R.id.bJump).performClick();
		assertEquals("页数超出指定范围", dialogMessage());
		type(results, R.id.edPage, "2");
		results.findViewById(R.id.bJump).performClick();
		results.findViewById(R.id.bPrev).performClick();
		assertTrue(text(results, R.id.tvText).endsWith("当前第1页."));
		assertEquals("计算机组成原理 / 唐朔飞", text(details(results, 1), R.id.tvAuthor));

		SearchActivity form = Robolectric.setupActivity(SearchActivity.class);
		// An empty search word shows a dialog on the form instead of searching.
		form.findViewById(R.id.bSearch).performClick();
		assertEquals("检索词不能为空，请返回重新输入!", dialogMessage());
	}

	@Test
	public void noHitsGiveAnEmptyPageAndNoNetworkGivesNoDetail() throws Exception {
		SearchInfo none = search("不存在的书", 0);
		// A search with no hits still opens the results screen, with no rows and a status line
		// that reports zero pages.
		assertEquals(0, ((ListView) none.findViewById(R.id.lvBookList)).getAdapter().getCount());
		assertEquals("未找到符合查询条件的馆藏!. 显示相近的0条记录.分0 页显示. 当前第1 页.", text(none, R.id.tvText));
		SearchInfo results = search("计算机", 0);
		// With the stub stopped, tapping a hit starts no details screen.
		stub.stop();
		((ListView) results.findViewById(R.id.lvBookList)).performItemClick(null, 0, 0);
		assertNull(shadowOf(results).getNextStartedActivity());
	}

	@Test
	public void bookInfoShowsTitlePublisherCopiesAndWhetherItCanBeHeld() throws Exception {
		BookInfo book = details(search("计算机视觉", 0), 0);
		assertEquals("计算机视觉 / 马颂德", text(book, R.id.tvAuthor));
		assertEquals("北京：科学出版社，1998", text(book, R.id.tvPublisher));
		// The holdings text has one line per copy: location, call number and status, separated by
		// two spaces. A blank line follows, then whether the book can be held; the third book, on
		// the shelf, is reported as not holdable.
		assertEquals("总馆二层中文图书  TP391.41/M15  借出，应还日期 " + AccountTest.in(-3) + "\n\n该书可预约",
				text(book, R.id.tvBookInLib));
		book = details(search("红楼梦", 0), 0);
		assertEquals("总馆三层文学图书  I242.4/C11  借出，应还日期 " + AccountTest.in(20) + "\n文科馆二层  I242.4/C11  借出，应还日期 "
				+ AccountTest.in(25) + "\n\n该书可预约", text(book, R.id.tvBookInLib));
		book = details(search("史记", 0), 0);
		assertEquals("文科馆二层  K204.2/S71  在架\n\n该书不可预约", text(book, R.id.tvBookInLib));
	}

	@Test
	public void reservationFromBookInfoShowsInReservedOnce() throws Exception {
		login(CARD, PIN);
		BookInfo book = details(search("计算机视觉", 0), 0);
		// Menu item 1 reserves the book. The new hold is the third entry, after the card's two
		// existing holds, and reserving the same book again gets the failure title.
		shadowOf(book).clickMenuItem(1);
		assertEquals("预约成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ReaderService reader = new ReaderService();
		reader.readerinfo("guest", CARD, PIN, "holds");
		assertEquals("计算机视觉", ((Hashtable<?, ?>) reader.getBookshelf().get(2)).get("title"));
		shadowOf(book).clickMenuItem(1);
		assertEquals("预约失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	static String reserve(String number, String card, String pin) {
		GetBookInfo info = new GetBookInfo();
		info.analyzeInfo(CATALOGUE + "/record=b" + number + "~S5*chx");
		// This takes the first copy's reserveURL. getRadio returns the copy to request; when it is
		// empty, isSucc is skipped and the result is "no copy".
		String link = (String) ((Hashtable<?, ?>) info.getBookshelf().get(0)).get("reserveURL");
		Reservation reservation = new Reservation();
		reservation.setUserInfo("guest", card, pin);
		String copy = reservation.getRadio(link);
		return copy.isEmpty() ? "no copy" : reservation.isSucc(link, copy);
	}

	@Test
	public void reservationRefusals() {
		// isSucc refuses a book the card already borrows, a card with an overdue loan, and a card
		// at its hold limit. A wrong PIN, or a book that is on the shelf, leaves no copy to
		// choose.
		assertEquals("has it on loan", "failed", reserve("1000101", CARD, PIN));
		assertEquals("overdue loan", "failed", reserve("1000101", "2009015678", "5678"));
		assertEquals("most holds", "failed", reserve("1000101", "2010020202", "20+20"));
		assertEquals("wrong PIN", "no copy", reserve("1000101", CARD, "0000"));
		assertEquals("on the shelf", "no copy", reserve("1000115", CARD, PIN));
	}

	static List<String> titles(String type, String word, String scope, String order) throws Exception {
		SearchBook search = new SearchBook();
		// The word is URL-encoded as UTF-8 first; type, scope and order are passed as given.
		search.init(CATALOGUE, type, URLEncoder.encode(word, "UTF-8"), scope, order);
		List<String> titles = new ArrayList<>();
		for (Object hit : (Vector<?>) search.getBookshelf())
			titles.add((String) ((Hashtable<?, ?>) hit).get("book"));
		// The count that getBookNum reports must equal the number of hits collected, for every
		// query below.
		assertEquals(titles.size(), search.getBookNum());
		return titles;
	}

	@Test
	public void searchRules() throws Exception {
		// The queries here pair a with an author name, c with a call number and i with an ISBN.
		assertEquals(List.of("数据结构"), titles("a", "严蔚敏", "5", "-"));
		assertEquals(List.of("计算机图形学", "计算机视觉"), titles("c", "TP391.41", "5", "-"));
		assertEquals(List.of("数据结构"), titles("i", "9787302023685", "5", "-"));
		assertEquals(4, titles("d", "算法", "5", "-").size());
		assertEquals(List.of("Introduction to Algorithms"), titles("X", "mit press", "5", "-"));
		// With the same word, scope 4 finds one title, scope 2 finds none and scope 5 finds all
		// 13. Order r puts the newest first, and t returns titles already in String order.
		assertEquals(List.of("计算机密码学研究"), titles("t", "计算机", "4", "-"));
		assertEquals(List.of(), titles("t", "计算机", "2", "-"));
		assertEquals(List.of(), titles("t", "不存在的书", "5", "-"));
		List<String> newest = titles("t", "计算机", "5", "r");
		assertEquals(13, newest.size());
		assertEquals("计算机网络", newest.get(0));
		assertEquals("计算机图形学", titles("t", "计算机", "5", "n").get(0));
		List<String> byTitle = titles("t", "计算机", "1", "t");
		List<String> sorted = new ArrayList<>(byTitle);
		sorted.sort(null);
		assertEquals(sorted, byTitle);
	}
}
