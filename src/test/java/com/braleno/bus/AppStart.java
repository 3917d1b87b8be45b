/*
 * Robolectric test that drives a first start from end to end. It restarts BusServer on the
 * database named by -Ddb, which defaults to the bundled raw file, then clicks the start button on
 * the intro's third page. Next it opens the database update screen, confirms it and waits for the
 * home list. Finally it lays the window's decor view out at 480×800, prints every visible
 * non-empty text in tree order and draws the screen to a PNG.
 */
package com.braleno.bus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app's first start under Robolectric, its intro's start button,
 * then its database update from the server stand-in, which serves the database given by -Ddb.
 * Prints the texts the main screen shows and writes target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
	@Override
	protected void startServerAgain() throws Exception {
		// Overrides the base class so the file served can be chosen when the test is run.
		busserver.BusServer.start(System.getProperty("db", "src/main/res/raw/mywuxidb.db"));
	}

	/**
	 * Depth-first: an invisible view is skipped together with its whole subtree.
	 */
	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void start() throws Exception {
		startServerAgain();
		BusMainActivity a = Robolectric.buildActivity(BusMainActivity.class).setup().get();
		android.widget.Gallery pages = (android.widget.Gallery) a.findViewById(R.id.viewflow);
		// Asks the gallery's adapter for the view at position 2 and clicks its start button, which
		// switches the activity to the main layout.
		pages.getAdapter().getView(2, null, pages).findViewById(R.id.startfell).performClick();
		waitFor(() -> a.findViewById(R.id.page_4_rl2) != null);
		a.findViewById(R.id.page_4_rl2).performClick();
		Update_db u = next(a, Update_db.class);
		u.findViewById(R.id.bt_sure).performClick();
		// Waits until the prompt text changes, which happens once the update has finished or
		// failed.
		waitFor(() -> !text(u, R.id.tx_att).equals("是否更新线路数据库？"));
		System.out.println("数据库更新: " + text(u, R.id.tx_att));
		View root = a.getWindow().getDecorView();
		waitFor(() -> ((android.widget.ListView) a.findViewById(R.id.list_view)).getAdapter() != null);
		// Measure and layout are done by hand so the draw below gets a 480×800 size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder out = new StringBuilder();
		texts(root, out);
		System.out.println("主页:\n" + out);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("wrote target/main-screen.png");
	}
}
