package com.braleno.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TransferTest extends AppTestBase {
	@Test
	public void transferFindsTwoThenThreeLineRoutesWhoseLinesOpenAtTheBoardingStop() {
		BusMainActivity a = startMain();
		a.findViewById(R.id.botton_2).performClick();
		ListView routes = (ListView) a.findViewById(R.id.listviewsite);
		((EditText) a.findViewById(R.id.startedit)).setText("甲站");
		EditText end = (EditText) a.findViewById(R.id.endedit);
		end.setText("戊站");
		a.findViewById(R.id.chaxun).performClick();
		waitFor(() -> routes.getAdapter() != null);
		assertEquals(1, routes.getAdapter().getCount());
		assertEquals("1路 → 丙站 换乘 2路", row(routes, 0, R.id.txitem));
		click(routes, 0);
		HuanChengDetail two = next(a, HuanChengDetail.class);
		assertEquals("1路", text(two, R.id.one));
		assertEquals("2路", text(two, R.id.second));
		assertEquals(View.GONE, two.findViewById(R.id.third).getVisibility());

		end.setText("庚站");
		a.findViewById(R.id.chaxun).performClick();
		waitFor(() -> row(routes, 0, R.id.txitem).equals("1路 → 丙站 换乘 2路 → 己站 换乘 3路"));
		click(routes, 0);
		HuanChengDetail three = next(a, HuanChengDetail.class);
		assertEquals("3路", text(three, R.id.third));
		three.findViewById(R.id.second).performClick();
		Intent line = shadowOf(three).getNextStartedActivity();
		assertEquals("2", line.getStringExtra("id"));
		assertEquals("0", line.getStringExtra("pm"));
		assertEquals("2路", one("select busw from tb_history where id='2'"));
		assertEquals("丙站", one("select sitename_x from tb_history_site where id='2_0_0'"));
		Site_lineActivity s = Robolectric.buildActivity(Site_lineActivity.class, line).setup().get();
		ListView stops = (ListView) s.findViewById(R.id.site_list_view);
		waitFor(() -> stops.getAdapter() != null);
		assertEquals("丙站", row(stops, 0, R.id.sitename_x));
		assertEquals(3, stops.getAdapter().getCount());

		end.setText("");
		a.findViewById(R.id.chaxun).performClick();
		assertEquals("请输入起点站和终点站", ShadowToast.getTextOfLatestToast());
		assertNull(routes.getAdapter());
	}
}
