/*
 * Tests UserInfoActivity: it loads the profile from the server, edits the name through Name_Eidt,
 * changes sex through the spinner's listener and replaces the avatar with a gallery pick. Each
 * change disables the page r1 until its upload ends; a failed upload enables it again and shows a
 * toast. Gallery is registered under the pick URI's authority and under MediaStore's, so the
 * picked file is read and saved images are written through it.
 */
package com.braleno.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends AppTestBase {
	/** The gallery: a picked picture comes from it, a saved one goes into it. */
	public static class Gallery extends ContentProvider {
		/**
		 * Reads and queries return this file and writes go to saved; both must be set before the
		 * provider is used.
		 */
		static File file;
		static File saved;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Every query, whatever its URI, yields one row whose DATA column is the picked file's
			// path.
			c.addRow(new Object[] { file.getPath() });
			return c;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// A mode starting with "r" opens the picked file read-only; any other mode opens saved
			// with the parsed mode.
			return mode.startsWith("r") ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
					: ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			// An insert returns the given URI with "1" appended and stores nothing.
			return Uri.withAppendedPath(uri, "1");
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}
	}

	@Test
	public void profileLoadsFromServerThenEditsNameSexAndAvatarLockingThePageWhileUploading() throws Exception {
		profile("me", "老李", "1", picture(7, 5));
		Gallery.saved = File.createTempFile("saved", ".jpg");
		Gallery.file = picture(9, 4);
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		position("me", 31.50, 120.30);
		BusMainActivity a = startMain();
		a.findViewById(R.id.page_4_rl1).performClick();
		UserInfoActivity u = next(a, UserInfoActivity.class);
		View page = u.findViewById(R.id.r1);
		// The page starts disabled and is enabled only once the profile has loaded.
		assertFalse(page.isEnabled());
		waitFor(() -> text(u, R.id.tx_username).equals("老李"));
		assertTrue(page.isEnabled());
		// Sex "1" selects spinner position 1.
		assertEquals(1, ((Spinner) u.findViewById(R.id.tx_usersex)).getSelectedItemPosition());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "WuXiBus/me.jpg").exists());

		u.findViewById(R.id.name_edit).performClick();
		Intent edit = shadowOf(u).getNextStartedActivityForResult().intent;
		Name_Eidt n = Robolectric.buildActivity(Name_Eidt.class, edit).setup().get();
		assertEquals("老李", ((EditText) n.findViewById(R.id.e_name)).getText().toString());
		((EditText) n.findViewById(R.id.e_name)).setText("小李");
		n.findViewById(R.id.title_loc).performClick();
		// The edit's result is delivered by hand, which starts the name upload and disables the
		// page again.
		shadowOf(u).receiveResult(edit, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
		assertFalse(page.isEnabled());
		waitFor(() -> text(u, R.id.tx_username).equals("小李"));
		assertTrue(server("/Default.aspx?Attion=8&userid=me").contains("username=\"小李\""));

		Spinner sex = (Spinner) u.findViewById(R.id.tx_usersex);
		// Calling the listener directly stands for choosing position 0; r3 must show during the
		// upload and hide after it.
		sex.getOnItemSelectedListener().onItemSelected(sex, null, 0, 0);
		assertFalse(page.isEnabled());
		assertEquals(View.VISIBLE, u.findViewById(R.id.r3).getVisibility());
		waitFor(page::isEnabled);
		assertEquals(View.GONE, u.findViewById(R.id.r3).getVisibility());
		assertTrue(server("/Default.aspx?Attion=8&userid=me").contains("sex=\"0\""));

		u.findViewById(R.id.rl1).performClick();
		Intent pick = shadowOf(u).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The picked URI is saved in ADB_SETTINGS under "uri" and uploaded, and the served small
		// image must match the picked file's byte length.
		shadowOf(u).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		assertFalse(page.isEnabled());
		waitFor(page::isEnabled);
		assertEquals("content://gallery/1", app.getSharedPreferences("ADB_SETTINGS", 0).getString("uri", ""));
		try (java.io.InputStream in = new java.net.URL("http://bus.example:9090/smallimage/me.jpg").openStream()) {
			assertEquals(Gallery.file.length(), in.readAllBytes().length);
		}

		stopServer();
		// With the server stopped, the upload fails: the page is enabled again, r3 is hidden and
		// the failure toast is shown.
		sex.getOnItemSelectedListener().onItemSelected(sex, null, 1, 1);
		waitFor(page::isEnabled);
		assertEquals("失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, u.findViewById(R.id.r3).getVisibility());
	}
}
