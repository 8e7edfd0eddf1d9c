package com.ralvavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.template.zavereader.ZaveReaderController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): Robolectric plays Android. It creates the manifest's application,
 * launches the launcher activity, lets the main looper run, prints the views on screen and writes
 * target/start.png. With -Dstart.document (and -Dstart.issue, -Dstart.hash) it then opens that
 * document folder as ZaveReaderActivity does once a download ends, starts the activity that the
 * returned intent names and writes target/reader.png. Not a test: surefire only runs it when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must come before the launch, so that the callback is registered before the first
        // activity is created.
        device(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = launch(launch);
        show(start, "start");

        String document = System.getProperty("start.document");
        if (document != null) {
            ((ZaveReaderController.AVEDataListener) start).onCompletedAVEData(new File(document).getAbsolutePath(),
                    System.getProperty("start.issue"), System.getProperty("start.hash"));
            Intent next = null;
            // Polls at most 500 times, at least 10 ms each (about 5 s or more), for the activity
            // that opening the document starts.
            for (int i = 0; i < 500 && next == null; i++) {
                run(10);
                next = shadowOf(start).getNextStartedActivity();
            }
            if (next == null) {
                // Writes start.png again, so the screen at the moment of failure can be seen.
                show(start, "start");
                throw new IllegalStateException("no reader was started for " + document);
            }
            show(launch(next), "reader");
        }
    }

    /**
     * Makes Robolectric the device the app targets: the permissions the manifest requests outside the
     * platform's own (the app's and Google's, granted at install) are granted (Robolectric grants none
     * by itself; the platform's are asked at run time) and every activity's ActivityManager reports
     * OpenGL ES 2.0.
     */
    public static void device(Application app) throws Exception {
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            // Platform permissions, under "android.permission.", are left to the run-time request.
            if (!permission.startsWith("android.permission.")) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        app.registerActivityLifecycleCallbacks(new GlEs2());
    }

    /** Gives every activity's ActivityManager a device with OpenGL ES 2.0. */
    private static class GlEs2 implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            ConfigurationInfo info = new ConfigurationInfo();
            // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the
            // lower, so 0x20000 is 2.0.
            info.reqGlEsVersion = 0x20000;
            // Set before the activity is created, so the value is in place when onCreate asks for
            // it.
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The intent must name a component; an intent that carries only an action fails here with
        // a NullPointerException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("== starting " + type.getName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // start.wait is in milliseconds, 3000 by default. It lets the activity load before its
        // screen is taken.
        run(Long.getLong("start.wait", 3000));
        return activity;
    }

    /** Lets the main looper and the app's worker threads run for about ms milliseconds. */
    private static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // idleFor moves Robolectric's clock 10 ms on and runs the main-looper tasks that come
            // due. The sleep gives the real worker threads time. The loop runs at least once, even
            // for 0 ms.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " shows:");
        print(root, "  ");
        // createBitmap refuses a zero width or height, which a view not yet laid out has, so 1x1
        // is drawn instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory. If target/ is missing, FileOutputStream throws
        // FileNotFoundException.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
