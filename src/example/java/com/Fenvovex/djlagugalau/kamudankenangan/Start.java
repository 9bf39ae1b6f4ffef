package com.Fenvovex.djlagugalau.kamudankenangan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start example: launches the player screen under Robolectric as Android would (doing
 * Android's part: running the services that the screen starts), prints the rows that the screen
 * shows and, where Robolectric's native graphics has a library for this machine, writes a PNG of
 * its window to target/player.png.
 * Run with: mvn -B -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// native graphics draws only where the Android jar has a runtime library for this processor
		String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
		if (Start.class.getResource("/native/linux/" + arch + "/libandroid_runtime.so") != null) {
			System.setProperty("robolectric.graphicsMode", "NATIVE");
		}
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Audioplayer_1612149444_dea1c44b95 player = Robolectric.buildActivity(Audioplayer_1612149444_dea1c44b95.class).setup().get();
		Host.runStartedServices();
		// a few frames, so that the list lays out its rows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		System.out.println(player.getTitle());
		ListView list = player.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
		}

		if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			System.out.println("window: not drawn, no native graphics for this processor");
			return;
		}
		View window = player.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.out", "target"), "player.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: " + png);
	}
}
