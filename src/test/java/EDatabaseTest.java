/*
 * Tests the e-database search, whose screens are built in code; views and of pick controls out of
 * a screen by their order and exact class. The flow runs from the form to a per-database result
 * list, then a page of titles, then one record's fields. Other tests cover a stopped or refusing
 * gateway, and direct getbaseInfo calls that sum the hits for each search field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmenex.lib.edatabsae.EDatabaseActivity;
import com.evmenex.lib.edatabsae.detailActivity;
import com.evmenex.lib.edatabsae.findActivity;
import com.evmenex.lib.edatabsae.presentActivity;
import com.evmenex.lib.yuhe.HomeActivity;
import com.evmenex.lib.yuhe.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EDatabaseTest extends StubTest {

	/** The views of a screen built in code, in order. */
	static List<View> views(android.app.Activity screen) {
		List<View> all = new ArrayList<>();
		// The activity's root is the first child of the content frame. When the root's own first
		// child is a group other than a list, the controls sit one level lower, so that group is
		// used instead.
		ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		if (content.getChildAt(0) instanceof ViewGroup && !(content.getChildAt(0) instanceof ListView))
			content = (ViewGroup) content.getChildAt(0);
		for (int i = 0; i < content.getChildCount(); i++)
			all.add(content.getChildAt(i));
		return all;
	}

	static <T extends View> List<T> of(List<View> views, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (View v : views)
			if (v.getClass() == type)
				found.add(type.cast(v));
		return found;
	}

	static EDatabaseActivity form() throws Exception {
		login(CARD, PIN);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.bEDatabase).performClick();
		return open(home, EDatabaseActivity.class);
	}

	static void query(EDatabaseActivity form, String word, int field, int... databases) {
		List<View> views = views(form);
		for (int db : databases)
			of(views, CheckBox.class).get(db).setChecked(true);
		of(views, EditText.class).get(0).setText(word);
		of(views, Spinner.class).get(1).setSelection(field);
		of(views, Button.class).get(0).performClick();
	}

	@Test
	public void searchListsEachDatabaseThenPagesItsTitlesAndShowsARecord() throws Exception {
		EDatabaseActivity form = form();
		List<CheckBox> boxes = of(views(form), CheckBox.class);
		assertEquals(3, boxes.size());
		assertEquals("CNKI", boxes.get(0).getText().toString());
		// All three databases are checked. The 8 records are 7 in the first base and 1 in the
		// second, and the third base opens an empty title list.
		query(form, "图像", 0, 0, 1, 2);
		waitForProgress();
		findActivity found = open(form, findActivity.class);
		List<View> rows = views(found);
		assertEquals("检索结果,共8条记录:", ((TextView) rows.get(0)).getText().toString());
		ListView bases = (ListView) rows.get(1);
		assertEquals("在中国期刊全文数据库中找到7条记录。", bases.getAdapter().getItem(0));
		assertEquals("在万方学位&会议论文库中找到1条记录。", bases.getAdapter().getItem(1));
		bases.performItemClick(null, 2, 2);
		assertEquals(0, ((ListView) open(found, presentActivity.class).findViewById(R.id.lvBookList)).getAdapter().getCount());

		bases.performItemClick(null, 0, 0);
		presentActivity titles = open(found, presentActivity.class);
		// The seven titles page as 5 then 2. Paging errors give the same dialogs as the
		// catalogue's results screen.
		assertEquals(5, ((ListView) titles.findViewById(R.id.lvBookList)).getAdapter().getCount());
		titles.findViewById(R.id.bNext).performClick();
		ListView page2 = (ListView) titles.findViewById(R.id.lvBookList);
		assertEquals(2, page2.getAdapter().getCount());
		assertEquals("遥感图像分类：SAR & 光学", page2.getAdapter().getItem(1));
		titles.findViewById(R.id.bNext).performClick();
		assertEquals("页数超出指定范围", dialogMessage());
		titles.findViewById(R.id.bJump).performClick();
		assertEquals("请输入页码!", dialogMessage());
		type(titles, R.id.edPage, "99999999999");
		titles.findViewById(R.id.bJump).performClick();
		assertEquals("页数超出指定范围", dialogMessage());

		page2.performItemClick(null, 1, 1);
		detailActivity record = open(titles, detailActivity.class);
		List<String> lines = new ArrayList<>();
		for (TextView line : of(views(record), TextView.class))
			lines.add(line.getText().toString());
		// The record's lines are its TextViews in order; the link sits on its own line after its
		// label.
		assertEquals(List.of("标题:遥感图像分类：SAR & 光学", "作者:高峰;张伟", "日期:2014", "出版刊: 遥感学报", "摘要: 遥感图像的监督&非监督分类方法。",
				"全文或原记录链接:", "http://m.catalog.example/full?db=THU01&id=9"), lines);
	}

	@Test
	public void noGatewayOrAGatewayThatRefusesEndsInAnErrorNotAHang() throws Exception {
		EDatabaseActivity form = form();
		// With the stub stopped, the query ends in a failure dialog and starts nothing, and a
		// fresh form has no database boxes. After the stub restarts, a stored PIN that the gateway
		// refuses also gives a form with no boxes.
		stub.stop();
		query(form, "图像", 0, 0);
		waitForProgress();
		assertEquals("查询失败，请稍后重试!", dialogMessage());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertTrue(of(views(Robolectric.setupActivity(EDatabaseActivity.class)), CheckBox.class).isEmpty());

		startStub();
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_info", 0).edit().putString("PIN_NUM", "0000").commit();
		EDatabaseActivity refused = Robolectric.setupActivity(EDatabaseActivity.class);
		assertTrue(of(views(refused), CheckBox.class).isEmpty());
	}

	static int found(String field, String word) throws Exception {
		// This passes EDatabaseActivity's static token, username and SessionID as they stand;
		// fieldsAndErrors opens the form before its first call. Each no_of_documents is text,
		// parsed and summed across both databases.
		List<?> bases = EDatabaseActivity.getbaseInfo(EDatabaseActivity.token, EDatabaseActivity.username,
				EDatabaseActivity.SessionID, field, "THU01;THU02", java.net.URLEncoder.encode(word, "UTF-8"));
		int sum = 0;
		for (Object base : bases)
			sum += Integer.parseInt(((com.selladex.findHandler.baseInfo) base).no_of_documents);
		return sum;
	}

	@Test
	public void fieldsAndErrors() throws Exception {
		EDatabaseActivity form = form();
		// The name finds 4 records by WAU and 4 by WRD, but none by WTI. 小波 finds one record by
		// WRD and none by WTI, while 数据库 finds one by WTI.
		assertEquals(4, found("WAU", "张伟"));
		assertEquals(0, found("WTI", "张伟"));
		assertEquals(4, found("WRD", "张伟"));
		assertEquals(1, found("WRD", "小波"));
		assertEquals(0, found("WTI", "小波"));
		assertEquals(1, found("WTI", "数据库"));

		// Searching with no database checked, then with an empty word, each stops at a dialog;
		// Button 1 returns to home.
		of(views(form), Button.class).get(0).performClick();
		assertEquals("请选择要查询的数据库!", dialogMessage());
		query(form, "", 0, 2);
		assertEquals("检索词不能为空，请返回重新输入!", dialogMessage());
		of(views(form), Button.class).get(1).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}
}
