package ru.prinoto.stickman;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does: the manifest's launcher activity (or, with -Dlaunch.file=PATH,
 * the activity that takes that file's VIEW intent) in the real application. Services the app
 * starts are run, activities it starts are followed; once the splash is gone the screen's texts
 * and view ids are printed and a picture is saved as target/launch.png.
 * <p>
 * mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String file = System.getProperty("launch.file");
        Intent intent = file == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW).setDataAndType(shared(app, new File(file)), "application/octet-stream")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Activity top = start(intent);
        for (int n = 1; top != null; n++) {
            show(top, n == 1 ? "target/launch.png" : "target/launch-" + n + ".png");
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println("started: " + next);
            top = start(next);
        }
    }

    /**
     * Prints the texts and view ids of the screen and of a dialog over it, and saves its picture.
     */
    private static void show(Activity a, String png) throws Exception {
        System.out.println("screen of " + a.getClass().getName() + ":");
        print(a.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png);
    }

    /**
     * Creates the activity that takes the intent, as the system resolves it, and lets the app
     * settle; null when nothing in the app takes it.
     */
    public static Activity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        } catch (Exception e) {
            System.out.println("cannot show " + intent + ": " + e);
            return null;
        }
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        settle(() -> isSplashGone(a));
        return a;
    }

    /**
     * Plays the system's part until done says so (at most 20 s), then a second longer: runs the
     * services the app started and the main thread's work, and gives the app's threads time.
     */
    public static void settle(BooleanSupplier done) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 40; ) {
            for (Intent si; (si = shadowOf(app).getNextStartedService()) != null; ) {
                runService(si);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
            if (quiet > 0 || done.getAsBoolean() || System.currentTimeMillis() > end) {
                quiet++;
            }
        }
    }

    public static void runService(Intent intent) {
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (ri == null) {
            System.out.println("no service of the app takes " + intent);
            return;
        }
        try {
            Class<? extends Service> cls = Class.forName(ri.serviceInfo.name).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean isSplashGone(Activity a) {
        int id = a.getResources().getIdentifier("landing4_loading", "id", a.getPackageName());
        View splash = a.findViewById(id);
        return splash == null || splash.getVisibility() != View.VISIBLE;
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        try {
            id = v.getId() > 0 ? "#" + v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (RuntimeException e) {
            id = "#" + v.getId();
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    /** The file as another app shares it: a content address of its copy, served by the app's FileProvider. */
    private static Uri shared(Application app, File file) throws Exception {
        File copy = new File(app.getCacheDir(), file.getName());
        java.nio.file.Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return FileProvider.getUriForFile(app, "com.zalivka.animatioo.fileprovider", copy);
    }
}
