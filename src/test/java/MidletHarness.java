// Test support: runs the real CMidlet headless in MicroEmulator (its own MIDlet class loader) and pokes at it by reflection.
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

/**
 * All state is static, so one emulator and one MIDlet serve every test class run in the same JVM.
 */
public class MidletHarness {
    /**
     * Prefix of the message the emulator shows for a platform request; the text after it is the
     * URL.
     */
    private static final String URL_MSG = "MIDlet requests that the device handle the following URL: ";
    private static final StringBuffer errors = new StringBuffer();
    /**
     * volatile because the emulator's thread writes it while the test thread polls it.
     */
    private static volatile String lastUrl;
    private static MIDlet midlet;
    private static MIDletAccess access;

    public static synchronized void start(String... extraArgs) {
        // Every test class calls start; only the first call launches anything.
        if (midlet != null) return;
        // URL messages are kept in lastUrl; other ERROR-level messages are collected so start can
        // fail on them.
        Message.addListener((level, title, text, t) -> {
            if (text != null && text.startsWith(URL_MSG)) lastUrl = text.substring(URL_MSG.length());
            else if (level == Message.ERROR) errors.append(title).append(": ").append(text).append(t == null ? "" : " " + t).append('\n');
        });
        List<String> args = new ArrayList<>(Arrays.asList(extraArgs));
        args.add("CMidlet");
        // The daemon thread keeps the emulator from holding the JVM open after the tests.
        Thread t = new Thread(() -> Headless.main(args.toArray(new String[0])), "headless-main");
        t.setDaemon(true);
        t.setUncaughtExceptionHandler((th, e) -> errors.append("headless: ").append(e).append('\n'));
        t.start();
        // Polls for up to 30 s and fails at once on any collected error. It ignores the Launcher
        // and accepts a MIDlet only once its display shows something.
        waitFor(() -> {
            if (errors.length() > 0) throw new AssertionError("MicroEmulator: " + errors);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m == null || m instanceof Launcher) return false;
            DisplayAccess d = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
            if (d == null || d.getCurrent() == null) return false;
            access = MIDletBridge.getMIDletAccess(m);
            midlet = m;
            return true;
        }, 30000);
    }

    public static Object midlet() { return midlet; }
    public static ClassLoader loader() { return midlet.getClass().getClassLoader(); }
    /**
     * Reads the MIDlet's field named destroyed by reflection.
     */
    public static boolean destroyed() { return (Boolean) get(midlet, "destroyed"); }
    public static String lastPlatformRequest() { return lastUrl; }

    public static Object canvas() {
        DisplayAccess d = access.getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }


    /**
     * Classes come from the MIDlet's loader; a class of the same name loaded by the test's loader
     * would be a different Class.
     */
    public static Class<?> cls(String name) {
        try { return Class.forName(name, true, loader()); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    public static Object getStatic(String className, String field) { return get(cls(className), field); }
    public static void setStatic(String className, String field, Object value) { set(cls(className), field, value); }

    /**
     * A Class argument means a static field, read with a null target.
     */
    public static Object get(Object obj, String field) {
        try { return field(obj, field).get(obj instanceof Class ? null : obj); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    public static void set(Object obj, String field, Object value) {
        try { field(obj, field).set(obj instanceof Class ? null : obj, value); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    /**
     * Searches the class and its superclasses for a method of this name and argument count,
     * preferring the first whose parameters accept the arguments. Otherwise it falls back to the
     * first same-count match, which then fails inside invoke.
     */
    public static Object call(Object obj, String method, Object... args) {
        Method found = null, fallback = null;
        for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    if (fallback == null) fallback = m;
                    if (found == null && accepts(m, args)) found = m;
                }
        if (found == null) found = fallback;
        if (found == null) throw new AssertionError("no method " + method + "/" + args.length + " on " + obj);
        found.setAccessible(true);
        try {
            return found.invoke(obj instanceof Class ? null : obj, args);
        } catch (InvocationTargetException e) {
            // Unwraps the target's exception so a test sees the game's own error.
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Key events go straight to the canvas on the test thread.
     */
    public static void press(int key) { call(canvas(), "keyPressed", key); }
    public static void release(int key) { call(canvas(), "keyReleased", key); }
    public static void tap(int key) { press(key); release(key); }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    public static void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        RuntimeException last = null;
        while (true) {
            // An exception from the condition counts as not met, and the last one becomes the
            // failure's cause. The condition is checked once more after the deadline passes before
            // failing.
            try { if (cond.getAsBoolean()) return; } catch (RuntimeException e) { last = e; }
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within " + ms + " ms", last);
            sleep(10);
        }
    }

    private static Field field(Object obj, String name) {
        // Returns the first field with this name from the class upward, so a subclass field hides
        // a same-named superclass field.
        for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new AssertionError("no field " + name + " on " + obj);
    }

    private static boolean accepts(Method m, Object[] args) {
        Class<?>[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++)
            if (args[i] == null ? p[i].isPrimitive() : !MethodType.methodType(p[i]).wrap().returnType().isInstance(args[i])) return false;
        return true;
    }
}
