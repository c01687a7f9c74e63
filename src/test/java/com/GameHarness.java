package com;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.BaseScreen;
import unnamed.CoverScreen;
import unnamed.ItemPanel;
import unnamed.MapScreen;
import unnamed.SplashScreen;

/**
 * Starts MyMidlet once per test JVM in the headless emulator, as the README's start does in a
 * window, and drives it through the device's keys.
 */
public final class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static GameMainCanvas canvas;

	public static synchronized GameMainCanvas start() throws Exception {
		if (canvas == null) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "com.MyMidlet" });
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return display() != null && display().getCurrent() instanceof GameMainCanvas;
				}
			}, 20000);
			canvas = (GameMainCanvas) display().getCurrent();
		}
		return canvas;
	}

	/** Starts the game and answers the sound prompt, which leads through the logo to the cover. */
	public static CoverScreen toCover() throws Exception {
		start();
		if (!(screen() instanceof CoverScreen)) {
			waitForScreen(SplashScreen.class, 10000);
			press(SOFT_RIGHT);
		}
		return waitForScreen(CoverScreen.class, 30000);
	}

	/**
	 * Chooses new game on the cover, the first entry, skips the opening scroll with the right soft
	 * key once it lets itself be skipped, and waits for the map.
	 */
	public static MapScreen newGame() throws Exception {
		toCover();
		long end = System.currentTimeMillis() + 60000;
		while (!(screen() instanceof MapScreen) && System.currentTimeMillis() < end) {
			press(screen() instanceof ItemPanel ? SOFT_RIGHT : FIRE);
		}
		return waitForScreen(MapScreen.class, 1000);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, then lets the game loop run a few frames. */
	public static void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(3 * GameMainCanvas.frameInterval);
		display().keyReleased(keyCode);
		Thread.sleep(3 * GameMainCanvas.frameInterval);
	}

	/** Presses and releases a key within about two frames, for menus that read one press a frame. */
	public static void tap(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(GameMainCanvas.frameInterval + 10);
		display().keyReleased(keyCode);
		Thread.sleep(GameMainCanvas.frameInterval + 10);
	}

	/** Reads a private field of a screen, for checks of what it shows. */
	public static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Holds a key for the given time, as a player walking does. */
	public static void hold(int keyCode, long millis) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(millis);
		display().keyReleased(keyCode);
		Thread.sleep(3 * GameMainCanvas.frameInterval);
	}

	public static BaseScreen screen() {
		return GameMainCanvas.currentScreen;
	}

	/** Waits until the game shows a screen of the given class. */
	public static <T extends BaseScreen> T waitForScreen(final Class<T> type, long millis) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(GameMainCanvas.currentScreen);
			}
		}, millis);
		return type.cast(GameMainCanvas.currentScreen);
	}

	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen is " + GameMainCanvas.currentScreen);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Loads the class once more through a loader whose resource streams, as some phones' do, report
	 * 2 bytes available and give at most 1 byte a read.
	 */
	public static Class<?> shortReads(final Class<?> type) throws Exception {
		final byte[] code = Files.readAllBytes(Paths.get(type.getResource(type.getSimpleName() + ".class").toURI()));
		return new ClassLoader(type.getClassLoader()) {
			protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(type.getName())) {
					return super.loadClass(name, resolve);
				}
				Class<?> c = findLoadedClass(name);
				return c != null ? c : defineClass(name, code, 0, code.length);
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int available() {
						return 2;
					}

					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 1));
					}
				};
			}
		}.loadClass(type.getName());
	}
}
