/*
 * Resolves the launcher class by name from the package manager's launch intent, drives it through
 * setup and a looper idle, then walks the decor view depth first, printing only visible views. It
 * also reports any activity the launcher asked to start and draws the same decor view into an ARGB
 * bitmap. Nothing is asserted, so it fails only if a step throws.
 */
package com.altevel.altevel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command (mvn -q test -Dtest=LaunchApp), not a test: starts the manifest's
 * launcher activity under Robolectric, prints its visible views and saves target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the next line then throws.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.altevel.altevel");
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed in so that getIntent() inside the activity matches a real
        // launch.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(getMainLooper()).idle();

        System.out.println("Started " + launcher.getName() + " (" + activity.getTitle() + ")");
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // peek, unlike get, leaves the intent queued.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) System.out.println("It asks to start: " + next.getComponent().getClassName());

        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is 0. Real pixels depend on the class's NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening it throws if the target
        // folder doesn't exist.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }

    private static void print(View view, String indent) {
        // Both INVISIBLE and GONE views are skipped, along with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) return;
        // Ids of 0 or less, including View.NO_ID (-1), get no name.
        String id = view.getId() > 0 && view.getResources() != null ? name(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static String name(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
