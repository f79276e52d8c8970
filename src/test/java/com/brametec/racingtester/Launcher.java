/*
 * Starts the app under Robolectric with Host's service and GPS in place, builds Main through its
 * whole lifecycle and prints the visible text of its views and of any dialog showing. Both are
 * then drawn into one bitmap saved as a PNG. The fixed qualifiers give a 360 x 640 dp xhdpi
 * screen, and native graphics mode makes the drawing produce real pixels.
 */
package com.brametec.racingtester;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brametec.racingtester.ui.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): Robolectric creates MyApplication from the manifest and starts the
 * launcher activity, Main; this prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Host.start();
		Activity main = Robolectric.buildActivity(Main.class).setup().get();

		System.out.println("=== " + main.getTitle() + " ===");
		print(main.getWindow().getDecorView());
		// Set only when the startup opened a dialog; it is printed and drawn just while it still
		// shows.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View dialogView = null;
		if (dialog != null && dialog.isShowing()) {
			dialogView = dialog.getWindow().getDecorView();
			System.out.println("--- dialog ---");
			print(dialogView);
		}

		View screen = main.getWindow().getDecorView();
		// At xhdpi, twice the dp size, the bitmap is 720 x 1280 px.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialogView != null) {
			// Dims the screen with black at alpha 120 of 255, then centres the dialog on it.
			canvas.drawColor(Color.argb(120, 0, 0, 0));
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// Relative to the working directory; the target folder must already exist, or
		// FileOutputStream throws.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// A view that is not visible hides its whole subtree; the rest are walked depth first,
		// printing each TextView, Buttons included, that has text.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
