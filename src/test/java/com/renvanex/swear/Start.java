package com.renvanex.swear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start in its host (README): launches the launcher with the server replacement running,
 * follows the screens it routes to, saves the first screen that stays as target/start.png and prints the
 * activity and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Rule
	public Host host = new Host();

	@Test
	public void start() throws Exception {
		Activity a = Flow.launch();
		Flow.settle(3000);
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			a = Flow.start(next);
			Flow.settle(1000);
		}
		View decor = a.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("activity: " + a.getClass().getName());
		System.out.println("screen: " + png.getAbsolutePath());
		System.out.println("texts:\n" + Flow.texts(decor));
	}
}
