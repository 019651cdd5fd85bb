package it.onit.servizisanita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import it.onit.servizisanita.data.ConfigurationSingleton;
import it.onit.servizisanita.data.NotificationsSingleton;
import it.onit.servizisanita.data.VirtualAccessSingleton;

/** What the host does for the app under Robolectric: a fresh process, the launcher, the backend. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the app's process-wide singletons, as a new process starts without them. */
    public static void newProcess() throws Exception {
        setField(ConfigurationSingleton.class, null, "current", null);
        setField(NotificationsSingleton.class, null, "current", null);
        VirtualAccessSingleton data = VirtualAccessSingleton.INSTANCE;
        ((List<?>) getField(VirtualAccessSingleton.class, data, "mListeners")).clear();
        data.setLoaded(false);
        data.setTessere(null);
        data.setBeaconUUID(null);
        data.setQRCodeUUID(null);
        data.setUserFullName(null);
    }

    public static Backend startBackend() throws Exception {
        return Backend.start(context().getString(R.string.url_base));
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER entry names. */
    public static Activity launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    public static Object getField(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
