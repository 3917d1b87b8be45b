/*
 * Checks ItemizedOverlayDemo, the map reached from the main title bar. The first overlay holds
 * stop markers, and a stop popup's click lists the lines at that stop. Nearby users load as a
 * further overlay whose popup shows the user and opens chat. Tests read the map view and the
 * popups straight from the activity's static fields.
 */
package com.braleno.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends AppTestBase {
	@Test
	public void stopsMapShowsOneMarkerPerStopWhosePopupListsItsLinesWithoutAKnownLocation() {
		BusMainActivity a = startMain();
		a.findViewById(R.id.title_loc).performClick();
		ItemizedOverlayDemo m = next(a, ItemizedOverlayDemo.class);
		MapView map = ItemizedOverlayDemo.mMapView;
		// Seven stop markers are expected from the seeded lines.
		assertEquals(7, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
		assertTrue(map.tap(point(31.52, 120.32)));
		assertEquals("丙站", ((TextView) ItemizedOverlayDemo.mPopView2.findViewById(R.id.image)).getText().toString());
		// The popup click lists the lines at 丙站 in site_list_view, in the same rows as the line
		// screen's more list.
		ItemizedOverlayDemo.mPopView2.performClick();
		ListView list = (ListView) m.findViewById(R.id.site_list_view);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals("丙站", text(m, R.id.title));
		String[][] rows = { { "1路", "丁站" }, { "1路", "甲站" }, { "2路", "己站" } };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][0], row(list, i, R.id.tx_busw));
			assertEquals(rows[i][1], row(list, i, R.id.sitename_x));
		}
		click(list, 2);
		Intent line = shadowOf(m).getNextStartedActivity();
		assertEquals("ItemizedOverlayDemo", line.getAction());
		assertEquals("2", line.getStringExtra("id"));
		assertEquals("0", line.getStringExtra("pm"));
		assertEquals("2路", one("select busw from tb_history where id='2'"));
		assertEquals("丙站", one("select sitename_x from tb_history_site where id='2_0_0'"));
	}

	@Test
	public void nearbyUsersShowAsMarkersWhosePopupShowsTheUserAndOpensChat() throws Exception {
		profile("u2", "小王", "1", picture(7, 5));
		position("u2", 31.501, 120.301);
		here(31.50, 120.30);
		BusMainActivity a = startMain();
		a.findViewById(R.id.title_loc).performClick();
		ItemizedOverlayDemo m = next(a, ItemizedOverlayDemo.class);
		MapView map = ItemizedOverlayDemo.mMapView;
		// A third overlay appears once the nearby users have loaded, along with the toast.
		waitFor(() -> map.getOverlays().size() == 3);
		assertEquals("附近人加载完毕", ShadowToast.getTextOfLatestToast());
		assertTrue(map.tap(point(31.501, 120.301)));
		View pop = ItemizedOverlayDemo.mPopView;
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertEquals("小王", ((TextView) pop.findViewById(R.id.username)).getText().toString());
		// Sex "1" in the profile is shown as 女.
		assertEquals("女", ((TextView) pop.findViewById(R.id.sex)).getText().toString());
		assertEquals("2026-12-01 08:00:00", ((TextView) pop.findViewById(R.id.time)).getText().toString());
		// The avatar loads in the background and is cached as WuXiBus/u2.jpg on external storage.
		waitFor(() -> ((ImageView) pop.findViewById(R.id.bmp)).getBackground() != null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "WuXiBus/u2.jpg").exists());
		// The popup opens chat with u2 as both userid and pic_name.
		pop.performClick();
		Intent chat = shadowOf(m).getNextStartedActivity();
		assertEquals(User_TalkActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("u2", chat.getStringExtra("userid"));
		assertEquals("u2", chat.getStringExtra("pic_name"));
	}
}
