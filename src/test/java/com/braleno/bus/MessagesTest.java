/*
 * Covers chat rooms for favourite lines and private messages sent to this device. The first test
 * goes from the favourites list into a room, posts, opens an author's chat and follows the back
 * buttons. The second sends a message to "me" with UserInfoActivity.uploadSubmit. That message
 * must appear in the open chat, in tb_session_detail and in the main screen's session list.
 */
package com.braleno.bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class MessagesTest extends AppTestBase {
	@Test
	public void favouriteRoomShowsItsPostsTakesANewOneAndOpensAnAuthorsChat() throws Exception {
		server("/Default.aspx?Attion=4&line_id=1&userid=u2&what=" + enc("车来了吗"));
		BusMainActivity a = startMain("insert into tb_shoucang values('1','1路')");
		a.findViewById(R.id.botton_3).performClick();
		ListView rooms = (ListView) a.findViewById(R.id.pull_down_view);
		waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1);
		assertEquals("1路", row(rooms, 0, R.id.tx_room_name));
		click(rooms, 0);
		RoomTalkActivity r = next(a, RoomTalkActivity.class);
		assertEquals("1路", text(r, R.id.tx1));
		ListView posts = (ListView) r.findViewById(R.id.listview);
		waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getCount() == 1);
		assertEquals("u2", row(posts, 0, R.id.tx_name));
		assertEquals("车来了吗", row(posts, 0, R.id.last_say));
		((EditText) r.findViewById(R.id.what)).setText("快到了");
		r.findViewById(R.id.bt3).performClick();
		// The new post is added as row 1 under the local user id "me".
		waitFor(() -> posts.getAdapter().getCount() == 2);
		assertEquals("快到了", row(posts, 1, R.id.last_say));
		assertEquals("me", row(posts, 1, R.id.tx_name));

		click(posts, 0);
		User_TalkActivity t = next(r, User_TalkActivity.class);
		assertEquals("u2", text(t, R.id.tx1));
		// bt1 in a chat opened from a room goes back to that room, passing its id and busw; the
		// room's own bt1 goes to the main screen.
		t.findViewById(R.id.bt1).performClick();
		Intent back = shadowOf(t).getNextStartedActivity();
		assertEquals(RoomTalkActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("1", back.getStringExtra("id"));
		assertEquals("1路", back.getStringExtra("busw"));
		r.findViewById(R.id.bt1).performClick();
		assertEquals(BusMainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMessageToThisDeviceArrivesInTheOpenChatAndTheSessionList() throws Exception {
		User_TalkActivity t = openChat("");
		ListView list = (ListView) t.findViewById(R.id.listview);
		HashMap<String, String> say = new HashMap<String, String>();
		say.put("user_id_source", "u2");
		say.put("user_id_dest", "me");
		say.put("what", "你在哪");
		// The upload returns "OK", but the message reaches this device later, so the main looper
		// is run for up to 30 seconds before waiting.
		assertEquals("OK", UserInfoActivity.uploadSubmit("http://talkserver.example:9090/usersay.aspx", say, null));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("你在哪", row(list, 1, R.id.last_say));
		assertEquals("1", one("select count(*) from tb_session_detail where what='你在哪' and user_id='u2'"));
		ListView sessions = (ListView) main.get().findViewById(R.id.page_3_pull_down_view);
		// The message must become last_say of the top session row on the main screen.
		waitFor(() -> "你在哪".equals(row(sessions, 0, R.id.last_say)));
	}
}
