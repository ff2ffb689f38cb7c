/*
 * Launches the manifest's launcher activity as the host would, with the bound services in place,
 * and writes its screen to a PNG file. The activity class is looked up by resolving a
 * MAIN/LAUNCHER intent for this package, so the test follows whatever the manifest declares.
 * NATIVE graphics mode is required so drawing the decor view produces real pixels instead of an
 * empty bitmap.
 */
package com.evretec.morsecode.sounds;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: Robolectric launches the manifest's launcher activity, with the
 * services it binds handed over as the host does, and its screen
 * is drawn to the PNG file named by -Dscreenshot (target/screen.png by default). Run it with
 * mvn -B test -Dtest=LaunchScreen; the test runs do not include it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must be registered before the activity is built so its bindings connect during setup.
        new HostServices(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) takes the first launcher match and throws if the manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view after setup has laid it out; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; making it absolute lets the
        // printed path be exact.
        File file = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        // Creates target or any other missing parent on the first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }
}
