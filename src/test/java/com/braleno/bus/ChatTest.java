package com.braleno.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTestBase {
	@Test
	public void chatShowsHistorySavesWhatIsSentTurnsAFailedSendRedAndDeletes() throws Exception {
		User_TalkActivity t = openChat("");
		ListView list = (ListView) t.findViewById(R.id.listview);
		EditText what = (EditText) t.findViewById(R.id.what);
		assertEquals("早", row(list, 0, R.id.last_say));
		assertEquals("小王", row(list, 0, R.id.tx_name));
		what.setText("你好");
		t.findViewById(R.id.bt3).performClick();
		// waitFor polls because the send finishes off the UI thread; the message must be stored
		// under user_id 'me', and the session's last_say must follow it.
		waitFor(() -> "1".equals(one("select count(*) from tb_session_detail where what='你好' and user_id='me'")));
		assertEquals("你好", one("select last_say from tb_session where session_id='u2'"));
		assertEquals("我", row(list, 1, R.id.tx_name));

		stopServer();
		// stopServer frees the port, so this server can bind to it and answer every request with
		// status 500 and no body, which makes the next send fail.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 9090), 0);
		refusing.createContext("/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		refusing.start();
		try {
			what.setText("再见");
			t.findViewById(R.id.bt3).performClick();
			// The two earlier rows are history and a successful send, so the failed message is row
			// index 2.
			waitFor(() -> "true".equals(item(list, 2).get("send_faild")));
		} finally {
			refusing.stop(0);
		}
		// 0xFFFFCDD2 is the ARGB background expected on a failed row, read from a view the adapter
		// inflates fresh for position 2.
		assertEquals(0xFFFFCDD2, ((ColorDrawable) list.getAdapter().getView(2, null, list).getBackground()).getColor());
		what.setText("喂");
		t.findViewById(R.id.bt3).performClick();
		// Nothing is listening after the stub stopped, so this send also fails, and the mark lands
		// on its own row at index 3.
		waitFor(() -> "true".equals(item(list, 3).get("send_faild")));

		// Delete must empty the adapter and remove every tb_session_detail row of session u2, and
		// show the expected toast.
		t.findViewById(R.id.shanchu).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("0", one("select count(*) from tb_session_detail where session_id='u2'"));

		// The server's answer to a message sent just before the delete comes to an empty list.
		startServerAgain();
		what.setText("在吗");
		t.findViewById(R.id.bt3).performClick();
		// Deleting straight after the send races the reply: the message is still written to the
		// table, but the list must stay at 0 rows.
		t.findViewById(R.id.shanchu).performClick();
		waitFor(() -> "1".equals(one("select count(*) from tb_session_detail where what='在吗'")));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aNewMessageJoinsTheShownListOnTheUiThread() throws Exception {
		User_TalkActivity t = openChat("");
		ListView list = (ListView) t.findViewById(R.id.listview);
		exec("insert into tb_session_detail values('u2','u2','在哪','2020-01-01 09:00:00')");
		app.sendBroadcast(new android.content.Intent("update_user_say"));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// The broadcast is handled on the main looper, and the sleep gives a background reload
		// time to change the adapter before the forced layout.
		Thread.sleep(500);
		// A layout pass that moves the list throws if its rows changed without a notification.
		list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("在哪", row(list, 1, R.id.last_say));
	}

	@Test
	public void followUnfollowAndTheFriendsLocationOnTheMap() throws Exception {
		position("u2", 31.501, 120.301);
		here(31.50, 120.30);
		User_TalkActivity t = openChat("");
		t.findViewById(R.id.bt2).performClick();
		assertEquals(View.VISIBLE, t.findViewById(R.id.ll1).getVisibility());
		t.findViewById(R.id.guanzhu).performClick();
		waitFor(() -> "关注成功,您可以在主页地图上查看好友位置".equals(ShadowToast.getTextOfLatestToast()));
		position("me", 31.50, 120.30);
		// Position for me is set after following, and the server's Attion=6 reply at those
		// coordinates must then mark a friend with friend="1".
		assertTrue(server("/Default.aspx?Attion=6&lat=31.5&lng=120.3&userid=me&time=t&loc=&admin=0").contains("friend=\"1\""));
		t.findViewById(R.id.quxiaoguanzhu).performClick();
		waitFor(() -> "取消关注成功！".equals(ShadowToast.getTextOfLatestToast()));

		t.findViewById(R.id.frindslocation).performClick();
		next(t, ItemizedOverlayDemo.class);
		// The map opened from the chat must centre on u2's stored position, 31.501, 120.301, and
		// show its popup.
		waitFor(() -> point(31.501, 120.301).equals(ItemizedOverlayDemo.mMapView.getController().getCenter()));
		assertEquals(View.VISIBLE, ItemizedOverlayDemo.mPopView.getVisibility());
	}

	@Test
	public void chatAvatarIsFetchedByPicName() throws Exception {
		// The served picture is 7 by 5, so a bitmap width of 7 shows that the avatar came from the
		// server under pic_name p9.
		profile("p9", null, null, picture(7, 5));
		User_TalkActivity t = openChat("p9");
		ListView list = (ListView) t.findViewById(R.id.listview);
		waitFor(() -> {
			ImageView img = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.img2);
			return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 7;
		});
	}
}
