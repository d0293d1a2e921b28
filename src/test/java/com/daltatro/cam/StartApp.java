package com.daltatro.cam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.daltatro.bean.DevInfo;
import com.daltatro.jizhi.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app: launches DevListActivity with the cameras of cameras.dir (stubs/cameras),
 * runs a few seconds of callbacks, prints the list rows and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		DevListActivity activity = Robolectric.buildActivity(DevListActivity.class).setup().get();
		Thread.sleep(2300); // the start's refresh, which loads the alarm states, ends on a 2 s timer in real time
		Cams.idle(3000);
		ListView list = (ListView) activity.findViewById(R.id.dev_lv);
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			DevInfo d = (DevInfo) adapter.getItem(i);
			System.out.println(d.getName() + " | " + d.getDevid() + " | " + (d.getStatus() == 1 ? "online" : "offline"));
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
