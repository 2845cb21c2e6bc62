/*
 * The start: runs the app in its host, Robolectric, on a phone-sized screen. It starts the activity
 * that the manifest's launcher entry names, lets the main looper run and saves the window as a PNG
 * under target/. The stand-in of the school's server serves stubs/www.school.example first (another
 * folder with -Dschool.root=...), and the update dialog, when the app shows it, is saved as well.
 * Run it with: mvn test -Dtest=Start
 */
package com.mirira.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import school.SchoolServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void start() throws Exception {
        SchoolServer server = new SchoolServer(new File(System.getProperty("school.root", "stubs/www.school.example")));
        Activity activity = launch();
        System.out.println("Home screen: " + save(activity.getWindow().getDecorView(), "home"));
        AlertDialog dialog = updateDialog(10000);
        if (dialog != null) System.out.println("Update dialog: " + save(dialog.getWindow().getDecorView(), "update"));
        server.stop();
    }

    /** Starts the activity of the app's launch intent, as a launcher would, through its lifecycle. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the main looper run until the update check's dialog shows, or the time is up. */
    static AlertDialog updateDialog(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) return ShadowAlertDialog.getLatestAlertDialog();
        }
        return null;
    }

    static String save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file.getAbsolutePath();
    }
}
