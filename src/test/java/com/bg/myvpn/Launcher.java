/*
 * Finds the activity that the package's MAIN/LAUNCHER intent resolves to and builds it through
 * Robolectric with that intent. It then forces the window's decor view to a 720 by 1280 size,
 * draws it into a bitmap of the same size, saves that as a PNG and prints the texts of the view
 * tree. The run has no assertions: it fails only if resolving, building, drawing or writing
 * throws.
 */
package com.bg.myvpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher would: the manifest's MAIN/LAUNCHER activity, whose screen
 * goes to target/launcher.png and whose texts are printed. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first matching activity; if the manifest declares no launcher activity, get(0)
		// throws before anything is built.
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo;
		launch.setClassName(info.packageName, info.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.name);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

		View root = activity.getWindow().getDecorView();
		// Exact measure specs give the decor view the same 720 by 1280 size as the bitmap, so the
		// drawing fills the whole image rather than taking whatever size the window had.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// FileOutputStream does not create directories, so this throws unless the target directory
		// already exists.
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + info.name + "; screen in target/launcher.png. Texts on it:");
		printTexts(root);
	}

	/**
	 * Walks the tree depth-first in child order and prints only leaves, since a ViewGroup is
	 * recursed into and never printed itself. A shown TextView prints its text; an empty one
	 * prints nothing, except an EditText, which prints its hint in brackets.
	 */
	private static void printTexts(View view) {
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		else if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0)
				System.out.println("  " + text.getText());
			else if (view instanceof EditText && text.getHint() != null)
				System.out.println("  [" + text.getHint() + "]");
		}
	}
}
