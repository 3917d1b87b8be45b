package com.braleno.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LineTest extends AppTestBase {
	/**
	 * Joins the sitename_x text of every row in adapter order, so one string comparison checks
	 * both the stops and their order.
	 */
	private static String stops(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(row(list, i, R.id.sitename_x));
		return sb.toString();
	}

	@Test
	public void lineShowsBothDirectionsTimetableAndTogglesFavourite() {
		Site_lineActivity s = openFromSearch("1路", 1, 3);
		ListView list = (ListView) s.findViewById(R.id.site_list_view);
		assertEquals("1路", text(s, R.id.line_name));
		assertEquals("6:00-22:00", text(s, R.id.title_tx_1));
		assertEquals("甲站乙站丙站丁站", stops(list));
		// site_back switches direction, and the same ListView must show the stops reversed.
		s.findViewById(R.id.site_back).performClick();
		assertEquals("丁站丙站乙站甲站", stops(list));

		s.findViewById(R.id.site_shoucang).performClick();
		assertEquals("本车聊天室收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1路", one("select busw from tb_shoucang where id='1'"));
		s.findViewById(R.id.site_shoucang).performClick();
		assertEquals("已取消本车聊天室收藏", ShadowToast.getTextOfLatestToast());
		assertEquals("0", one("select count(*) from tb_shoucang"));
	}

	/** Also fails when the reply is parsed by a factory that is not namespace-aware. */
	@Test
	public void tappedStopMarksReportedBusesKeepsNoticeAndShowsErrorWhenServerIsDown() throws Exception {
		server("/bus?Lid=1&Lkind=0&pm=0&busid=A&Location=" + enc("甲站"));
		server("/notice?text=" + enc("今日改道"));
		Site_lineActivity s = openFromSearch("1路", 1, 3);
		ListView list = (ListView) s.findViewById(R.id.site_list_view);
		// Tapping index 2 sets that row's imgbus to "1" and the bus's stop, 甲站 at index 0, to "2";
		// the distance is 2 - 0 = 2 stops, as both rows show.
		click(list, 2);
		waitFor(() -> "1".equals(item(list, 2).get("imgbus")));
		assertEquals("最近一班距离本站: 2站", row(list, 2, R.id.tx_time));
		assertEquals("2", item(list, 0).get("imgbus"));
		assertTrue(row(list, 0, R.id.tx_time).matches("到站时间: .+,距离:2站"));
		assertEquals("丙站", one("select sitename_x from tb_history_site where id='1_0_2'"));
		// The notice in the reply is saved in ADB_SETTINGS under gaoshi, which the main screen
		// later shows.
		assertEquals("今日改道", app.getSharedPreferences("ADB_SETTINGS", 0).getString("gaoshi", ""));

		// two buses before 丁站: B two stops back at 乙站, A three stops back at 甲站
		server("/bus?Lid=1&Lkind=0&pm=1&busid=B&Location=" + enc("乙站"));
		// The tapped row reports only the nearest bus, while each bus row carries its own
		// distance, and the earlier selection at index 2 drops back to imgbus "0".
		click(list, 3);
		waitFor(() -> "1".equals(item(list, 3).get("imgbus")));
		assertEquals("距离本站: 2站", row(list, 3, R.id.tx_time));
		assertTrue(row(list, 1, R.id.tx_time).endsWith(",距离:2站"));
		assertTrue(row(list, 0, R.id.tx_time).endsWith(",距离:3站"));
		assertEquals("0", item(list, 2).get("imgbus"));

		stopServer();
		// With the server down, a stop tap must show the rlerror banner, and btclose hides it
		// again.
		click(list, 1);
		waitFor(() -> s.findViewById(R.id.rlerror).getVisibility() == View.VISIBLE);
		s.findViewById(R.id.btclose).performClick();
		assertEquals(View.GONE, s.findViewById(R.id.rlerror).getVisibility());

		// Pausing and resuming the main activity makes it show the saved notice in tx_tishi, and
		// closeupdate hides page_6.
		main.pause().resume();
		assertEquals("今日改道", text(main.get(), R.id.tx_tishi));
		main.get().findViewById(R.id.closeupdate).performClick();
		assertEquals(View.GONE, main.get().findViewById(R.id.page_6).getVisibility());
	}

	/** The bus popup's click must leave the selected stop as it was. */
	@Test
	public void lineMapShowsStopMarkersAndAStopPopupQueriesWhoseBusMarkersFollow() throws Exception {
		server("/bus?Lid=1&Lkind=0&pm=0&busid=A&Location=" + enc("甲站"));
		Site_lineActivity s = openFromSearch("1路", 1, 3);
		ListView list = (ListView) s.findViewById(R.id.site_list_view);
		s.findViewById(R.id.site_map).performClick();
		MapView map = (MapView) s.findViewById(R.id.bmapView);
		List<Overlay> overlays = map.getOverlays();
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals("方向:丁站", text(s, R.id.tows));
		assertEquals(4, ((ItemizedOverlay<?>) overlays.get(overlays.size() - 1)).size());

		// tap returns true only when a marker is hit; the popup text confirms that this point is
		// 丙站.
		assertTrue(map.tap(point(31.52, 120.32)));
		assertEquals(View.VISIBLE, Site_lineActivity.mPopView.getVisibility());
		assertEquals("丙站", Site_lineActivity.text.getText().toString());
		// A click on the stop popup runs the same query as tapping row 2, then the last overlay is
		// replaced by bus markers, with A at 甲站's coordinates.
		Site_lineActivity.mPopView.performClick();
		waitFor(() -> "1".equals(item(list, 2).get("imgbus")));
		ItemizedOverlay<?> buses = (ItemizedOverlay<?>) overlays.get(overlays.size() - 1);
		assertEquals(point(31.50, 120.30), buses.getItem(0).getPoint());
		assertTrue(buses.getItem(0).getTitle().endsWith(",距离:2站"));

		// After the bus popup click, site_map goes back to the list and the looper is drained, so
		// the check sees imgbus as the popup left it.
		assertTrue(map.tap(point(31.50, 120.30)));
		Site_lineActivity.mPopView.performClick();
		s.findViewById(R.id.site_map).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1", item(list, 2).get("imgbus"));
		assertEquals("2", item(list, 0).get("imgbus"));
	}

	@Test
	public void mapOfALineWithNoStopsOpensEmpty() {
		Site_lineActivity s = openFromSearch("9路", 1, 3, "insert into tb_cnbusw values(9,'9路','')");
		s.findViewById(R.id.site_map).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.bmapView).getVisibility());
	}

	@Test
	public void moreListsTheLinesAtAStopWithTerminalsAndQueriesOne() throws Exception {
		server("/bus?Lid=1&Lkind=1&pm=0&busid=C&Location=" + enc("丁站"));
		Site_lineActivity s = openFromSearch("1路", 1, 3);
		ListView list = (ListView) s.findViewById(R.id.site_list_view);
		// bt_more on 丙站 swaps in ListViewMoreLineAdapter, with one row per line and direction
		// through that stop, showing each row's terminal.
		list.getAdapter().getView(2, null, list).findViewById(R.id.bt_more).performClick();
		waitFor(() -> list.getAdapter() instanceof ListViewMoreLineAdapter);
		String[][] rows = { { "1路", "丁站" }, { "1路", "甲站" }, { "2路", "己站" } };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][0], row(list, i, R.id.tx_busw));
			assertEquals(rows[i][1], row(list, i, R.id.sitename_x));
		}
		click(list, 1);
		waitFor(() -> !item(list, 1).get("near").equals(""));
		assertTrue(row(list, 1, R.id.tx_near).matches("于.+到达:丁站,距离:1站"));
		assertEquals("丙站", one("select sitename_x from tb_history_site where id='1_1_1'"));
	}

	@Test
	public void busReplyKeepsOneRowPerBusAfterTheFirst() throws Exception {
		// The repeated busid A element must be dropped, so three busnow elements give two buses,
		// with B second and the gaoshi attribute read from BusInfo.
		busnowHandler h = new busnowHandler();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		xr.setContentHandler(h);
		xr.parse(new InputSource(new StringReader("<BusInfo gaoshi='g'><busnow Location='a' Time='t' Distance='1' busid='A'/>"
				+ "<busnow Location='a' Time='t' Distance='1' busid='A'/><busnow Location='b' Time='t' Distance='3' busid='B'/></BusInfo>")));
		assertEquals(2, h.getBusList().size());
		assertEquals("b", h.getBusList().get(1).getLocation());
		assertEquals("g", h.getGaoshi());
	}
}
