package com.braleno.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartInstallsDatabaseAndShowsIntroUntilItsStartButton() {
		BusMainActivity a = Robolectric.buildActivity(BusMainActivity.class).setup().get();
		assertTrue(new java.io.File(app.getFilesDir(), "mywuxidb.db").exists());
		assertEquals("0", one("select count(*) from tb_cnbus"));
		Gallery pages = (Gallery) a.findViewById(R.id.viewflow);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(View.GONE, pages.getAdapter().getView(0, null, pages).findViewById(R.id.startfell).getVisibility());
		View last = pages.getAdapter().getView(2, null, pages);
		assertNotNull(last.findViewById(R.id.startfell));
		last.findViewById(R.id.startfell).performClick();
		waitFor(() -> a.findViewById(R.id.list_view) != null);
		assertFalse(app.getSharedPreferences("ADB_SETTINGS", 0).getBoolean("first", true));

		BusMainActivity later = Robolectric.buildActivity(BusMainActivity.class).setup().get();
		ListView list = (ListView) later.findViewById(R.id.list_view);
		assertNotNull(list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("附近公交线路", row(list, 0, R.id.item_id));
	}
}
