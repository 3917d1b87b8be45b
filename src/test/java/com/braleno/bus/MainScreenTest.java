/*
 * Covers BusMainActivity: the home list, search, the settings page and the database update.
 * startMain runs the given SQL before launch to seed the history tables. Each row is read through
 * its item_id text, and section headers sit between the sections. Most clicks are checked through
 * the Intent the shadow activity recorded; only next() or buildActivity starts the target.
 */
package com.braleno.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {
	@Test
	public void homeListsNearLinesThenRecentLinesThenRecentStopsAndOpensThem() {
		here(31.501, 120.301);
		BusMainActivity a = startMain("insert into tb_history values('2','2路','2026-01-01 10:00:00'),('3','3路','2026-01-02 10:00:00')",
				"insert into tb_history_site values('1_0_2','1','0','2','2026-01-03 10:00:00','1路','丙站')");
		ListView list = (ListView) a.findViewById(R.id.list_view);
		// Seven rows: three headers, one near line, two recent lines with the newest first, and
		// one recent stop.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		String[] rows = { "附近公交线路", "1路", "最近线路搜索", "3路", "2路", "最近站点搜索", "1路,上行,丙站" };
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], row(list, i, R.id.item_id));

		// A recent-stop row opens the line screen with action "BusMainActivity" and the id, kind
		// and pm stored in the history row.
		click(list, 6);
		Intent stop = shadowOf(a).getNextStartedActivity();
		assertEquals(Site_lineActivity.class.getName(), stop.getComponent().getClassName());
		assertEquals("BusMainActivity", stop.getAction());
		assertEquals("1", stop.getStringExtra("id"));
		assertEquals("0", stop.getStringExtra("kind"));
		assertEquals("2", stop.getStringExtra("pm"));
		click(list, 3);
		Intent line = shadowOf(a).getNextStartedActivity();
		assertEquals("3", line.getStringExtra("id"));
		assertEquals("3路", line.getStringExtra("busw"));
		assertNull(line.getStringExtra("kind"));
		assertEquals("1", one("select count(*) from tb_history where id='1'"));
		// A header row starts nothing.
		click(list, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void searchListsLinesAndStopsHoldingTheTextUntilCleared() {
		BusMainActivity a = startMain();
		ListView list = (ListView) a.findViewById(R.id.list_view);
		EditText select = (EditText) a.findViewById(R.id.select_text);
		// Typing swaps in ListViewTwo with a line header, a stop header and then the matching
		// stops by line and direction; no line name matches, so the line section is empty.
		select.setText("丙");
		waitFor(() -> list.getAdapter() instanceof ListViewTwo && list.getAdapter().getCount() == 5);
		String[] rows = { "公交线路", "公交站点", "1路,上行,丙站", "1路,下行,丙站", "2路,上行,丙站" };
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], row(list, i, R.id.item_id));
		click(list, 3);
		Intent stop = shadowOf(a).getNextStartedActivity();
		assertEquals("1", stop.getStringExtra("kind"));
		assertEquals("1", stop.getStringExtra("pm"));

		// Three rows: the line header, 2路, and an empty stop section.
		select.setText("2");
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("2路", row(list, 1, R.id.item_id));
		click(list, 1);
		assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("id"));

		// Clearing the text brings back the home ListViewAdapter.
		a.findViewById(R.id.select_text_delete).performClick();
		waitFor(() -> list.getAdapter() instanceof ListViewAdapter);
	}

	@Test
	public void settingsOpenProfileDatabaseUpdateAndNotice() {
		BusMainActivity a = startMain();
		a.findViewById(R.id.botton_5).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.page_5).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.page_1).getVisibility());
		a.findViewById(R.id.page_4_rl1).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.page_4_rl2).performClick();
		assertEquals("http://bus.example:9090/mywuxidb.db", shadowOf(a).getNextStartedActivity().getStringExtra("uri"));
		// Zhiqian is reopened for each button, and both confirm and cancel must finish it.
		for (int button : new int[] { R.id.queding, R.id.cancle }) {
			a.findViewById(R.id.page_4_rl3).performClick();
			Zhiqian z = next(a, Zhiqian.class);
			z.findViewById(button).performClick();
			assertTrue(z.isFinishing());
		}
	}

	@Test
	public void databaseUpdateReplacesTheDatabaseAndRetriesAfterFailure() throws Exception {
		BusMainActivity a = startMain();
		java.nio.file.Files.copy(new java.io.File(app.getFilesDir(), "mywuxidb.db").toPath(), SERVED.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		SQLiteDatabase served = SQLiteDatabase.openOrCreateDatabase(SERVED, null);
		served.execSQL("insert into tb_cnbusw values(9,'9路','')");
		served.close();
		a.findViewById(R.id.page_4_rl2).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Update_db is built from the recorded intent, so it downloads from the uri extra checked
		// in the settings test.
		Update_db u = Robolectric.buildActivity(Update_db.class, intent).setup().get();
		TextView att = (TextView) u.findViewById(R.id.tx_att);

		stopServer();
		u.findViewById(R.id.bt_sure).performClick();
		waitFor(() -> att.getText().toString().equals("更新失败"));
		assertEquals("重试", text(u, R.id.bt_sure));

		// A download cut off halfway leaves the database as it was.
		com.sun.net.httpserver.HttpServer cut = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 9090), 0);
		cut.createContext("/", ex -> {
			// The header announces 100000 bytes, but only 1000 are written before closing, so the
			// read ends early.
			ex.sendResponseHeaders(200, 100000);
			ex.getResponseBody().write(new byte[1000]);
			ex.close();
		});
		cut.start();
		try {
			att.setText("");
			u.findViewById(R.id.bt_sure).performClick();
			waitFor(() -> att.getText().toString().equals("更新失败"));
		} finally {
			cut.stop(0);
		}
		assertEquals("1路", one("select busw from tb_cnbusw where id=1"));

		startServerAgain();
		u.findViewById(R.id.bt_sure).performClick();
		waitFor(() -> att.getText().toString().equals("更新完成"));
		// After success, the same button finishes the activity instead of downloading again.
		u.findViewById(R.id.bt_sure).performClick();
		assertTrue(u.isFinishing());
		// After resume, searching "9" must find 9路 from the replaced database.
		main.pause().resume();
		((EditText) a.findViewById(R.id.select_text)).setText("9");
		ListView list = (ListView) a.findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter() instanceof ListViewTwo && list.getAdapter().getCount() == 3);
		assertEquals("9路", row(list, 1, R.id.item_id));
	}
}
