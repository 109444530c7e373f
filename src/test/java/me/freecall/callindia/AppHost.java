package me.freecall.callindia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.synevan.sipsdk.service.SipService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import backend.ReplacementServer;

/** The host's part of a start under Robolectric: the backend, the bound SIP service, the looper. */
public final class AppHost {
    /** The port that the host URL strings name. */
    public static final int PORT = 18080;
    private static ReplacementServer server;

    private AppHost() {
    }

    /** Starts the replacement server on 127.0.0.1 once for this class loader. */
    public static synchronized ReplacementServer server() {
        if (server == null) {
            server = new ReplacementServer(PORT);
            server.start();
        }
        return server;
    }

    /** Robolectric binds no service by itself: hand CallEngine the SIP service's binder. */
    public static void bindSipService(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                org.robolectric.Robolectric.setupService(SipService.class).onBind(null));
    }

    /** Runs the main looper until the condition holds; replies arrive on other threads. */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Forgets the app's singletons, so the next test's application makes new ones. */
    public static void forgetSingletons() throws Exception {
        CallIndiaApplication.appType = 0;
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(f).toString();
                if (!name.endsWith(".class") || !(name.startsWith("me") || name.startsWith("com/synevan"))) continue;
                Class<?> c = Class.forName(name.replace(File.separatorChar, '.').replaceAll("\\.class$", ""),
                        false, AppHost.class.getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && field.getType() == c) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }
}
