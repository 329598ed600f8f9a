import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

// Starts iApp in MicroEmulator's headless host, gives keys to the current Displayable and waits on
// the game's own fields, with a time limit.
final class Host {
    /**
     * Milliseconds, for every wait and for the watcher's join.
     */
    static final long LIMIT = 20000;

    static void start() {
        // The system class loader lets the tests see the same static fields as iApp. Record stores
        // live in memory for this JVM only. The screen is 240×320, the size of the full-screen
        // images.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "iApp"});
        waitFor("the splash", () -> iApp.display != null && iApp.display.getCurrent() == iApp.splash);
    }

    /** Starts the host, answers the splash's sound question with a soft key and waits for the title to take keys. */
    static GameCanvas startToTitle(int softKey) {
        start();
        key(softKey);
        waitFor("the title", () -> iApp.display.getCurrent() == iApp.splash.gameView && GameCanvas.gameState == 2);
        waitForTitleKeys();
        return iApp.splash.gameView;
    }

    static void waitForTitleKeys() {
        // Keys sent before the frame counter passes 21 are not taken.
        waitFor("the title to take keys", () -> GameCanvas.gameState == 2 && iApp.splash.gameView.frameCounter > 21);
    }

    /** From the title: opens the main menu and starts mission 1. */
    static void startMission() {
        key(-5);
        key(-5);
        waitFor("play", () -> GameCanvas.gameState == 6);
    }

    /** Presses and releases a key, as the host does, once the game's loop has taken it. */
    static void key(int code) {
        Displayable current = iApp.display.getCurrent();
        // The splash has no keyPending, so its keys are not waited on.
        if (current instanceof SplashCanvas) {
            ((SplashCanvas) current).keyPressed(code);
            ((SplashCanvas) current).keyReleased(code);
            return;
        }
        GameCanvas game = (GameCanvas) current;
        game.keyPressed(code);
        // The release follows only once the loop has cleared keyPending, so the loop reads each
        // press before the next key.
        waitFor("key " + code + " to be taken", () -> !(Boolean) get(game, "keyPending"));
        game.keyReleased(code);
    }

    /** Holds a key down until the condition holds. */
    static void hold(int code, String what, BooleanSupplier condition) {
        // This always uses the game canvas, whatever is current.
        GameCanvas game = iApp.splash.gameView;
        game.keyPressed(code);
        waitFor(what, condition);
        game.keyReleased(code);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + LIMIT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the test ends here with the state in its message.
                fail("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ")");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Sprite2 player() {
        return (Sprite2) get(GameCanvas.class, "player");
    }

    static Vector units() {
        return (Vector) get(GameCanvas.class, "units");
    }

    /**
     * Returns the first unit of that type in the units' order, or null if there is none.
     */
    static Sprite2 unit(int type) {
        for (Object unit : units()) {
            if (((Sprite2) unit).type == type) {
                return (Sprite2) unit;
            }
        }
        return null;
    }

    /** A field of the game, private ones too; a Class for a static one. */
    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            // Only fields declared on that class itself are found, not inherited ones.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of the game, private ones too; a Class for a static one. */
    static Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            for (Method method : type.getDeclaredMethods()) {
                // Matched by name and argument count only. The first declared match is called, and
                // int arguments are boxed and unboxed on the way.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
