package com.jalvorix.superimpose;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

// The start: runs the app under its host (Robolectric) and saves what the window shows to target/start.png.
// mvn test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// The comment above describes the class, so only the drawing steps are explained here.
		AppHost host = new AppHost();
		// Thirty frames let the start-up work and the splash drawing settle before the capture.
		host.frames(30);
		Bitmap bitmap = AppHost.draw(host.activity);
		// The licence dialog has its own window, so it is drawn separately over the activity's
		// bitmap.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		Canvas canvas = new Canvas(bitmap);
		// Moving by half the difference in size centres the dialog on the bitmap.
		canvas.translate((bitmap.getWidth() - dialog.getWidth()) / 2, (bitmap.getHeight() - dialog.getHeight()) / 2);
		dialog.draw(canvas);
		File out = new File("target/start.png");
		FileOutputStream os = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		// The stream is closed here; if compress throws first, it stays open.
		os.close();
		System.out.println("Saved " + out.getAbsolutePath());
	}
}
