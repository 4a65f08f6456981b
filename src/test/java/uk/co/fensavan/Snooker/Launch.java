package uk.co.fensavan.Snooker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts Main as the host does and reaches its private parts as the licence library and the GL
 * thread would.
 */
final class Launch {
    /** Starts the Play build, whose check is refused, then answers allow as the library would. */
    static ActivityController<Main> game() {
        // The stub refuses at setup; allow(0) then answers as the library would, and idle runs the
        // main looper's pending work.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        googleCallback(controller.get()).allow(0);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static LicenseCheckerCallback googleCallback(Main main) {
        return (LicenseCheckerCallback) get(main, "m_LicenseCheckerCallback");
    }

    static GEGLSurfaceView view(Main main) {
        return (GEGLSurfaceView) get(main, "m_GLView");
    }

    static GERenderer renderer(Main main) {
        return view(main).GetRenderer();
    }

    /** Chooses the build; static state outlives a test, so tests put 1 back afterwards. */
    static void setLicenseServer(int nServer) {
        set(Main.class, null, "ENABLE_LICENSE_SERVER", nServer);
    }

    /**
     * getDeclaredField on the owner's runtime class: a field inherited from a superclass is not
     * found.
     */
    static Object get(Object owner, String strField) {
        try {
            return field(owner.getClass(), strField).get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures fail the test rather than needing throws clauses.
            throw new AssertionError(e);
        }
    }

    /**
     * The class is given, not taken from the owner, so a static field can be set with a null
     * owner.
     */
    static void set(Class<?> cls, Object owner, String strField, Object value) {
        try {
            field(cls, strField).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> cls, String strField) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(strField);
        field.setAccessible(true);
        return field;
    }
}
