package com.obnonor.dch;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.obnonor.dch.monitor.MDMonitor;

import de.greenrobot.event.EventBus;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.Hosts;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: does the host's part only. It starts the stand-in hosts from
 * stubs/, lets the system bind MDManagerService, launches the manifest's launcher activity, prints
 * the text the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("=== " + screen.getClass().getName());
        print(screen.getWindow().getDecorView(), "");
        shot(screen, "target/start.png");
    }

    /**
     * Starts the stand-ins and the launcher activity as the phone would, in a new process:
     * Robolectric keeps static fields between tests, so the singletons an earlier test left
     * (manager, monitor, event bus) are dropped first.
     */
    public static Activity launch() throws Exception {
        Hosts.start();
        for (Field f : new Field[] {MDManager.class.getDeclaredField("mInstance"),
                MDMonitor.class.getDeclaredField("sInstance"), EventBus.class.getDeclaredField("defaultInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MDManagerService> service = Robolectric.buildService(MDManagerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MDManagerService.class),
                service.get().onBind(new Intent(app, MDManagerService.class)));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Runs the main looper until the condition holds, as the phone would while the user waits. */
    public static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The next activity the app started of that class (those before it are passed over); null if none. */
    public static Intent started(Class<?> cls) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        return null;
    }

    /** Waits (running the main looper) for the next activity the app starts of that class. */
    public static Intent next(Class<?> cls, long millis) throws InterruptedException {
        Intent[] found = new Intent[1];
        until(() -> (found[0] = started(cls)) != null, millis);
        return found[0];
    }

    /** Prints each shown text of a view tree, one a line. */
    public static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!s.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + ": " + s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    /** Draws the activity's window into a PNG. */
    public static void shot(Activity a, String file) throws Exception {
        View v = a.getWindow().getDecorView().getRootView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
