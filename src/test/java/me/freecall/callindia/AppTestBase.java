package me.freecall.callindia;

import android.app.Application;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.ui.MainActivity;
import me.freecall.callindia.util.AppIdentity;
import me.freecall.callindia.util.FileUtils;

/** A test of the app as started from its launcher, each with a device of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.server();
        AppHost.bindSipService(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // Cached from an earlier test's device and sandbox directories.
        setStatic(AppIdentity.class, "androidId", null);
        setStatic(AppIdentity.class, "operatorCode", null);
        setStatic(AppIdentity.class, "recordingDir", "");
        setStatic(FileUtils.class, "filesDir", "");
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void tearDownHost() throws Exception {
        AppHost.forgetSingletons();
    }

    /** Starts the launcher activity and waits for the anonymous account. */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runUntil(() -> AccountManager.peekInstance().getUid().length() > 0);
        return main;
    }
}
