import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet headless in MicroEmulator, as the phone does, once per test class (each
 * class runs in its own JVM), and presses its keys.
 */
public abstract class GameHarness {
	static GameCanvas canvas;
	/** The URLs the game asked the phone to open. */
	static Vector requests = new Vector();

	@BeforeClass
	public static void startGame() throws Exception {
		if (canvas != null) {
			return;
		}
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameHarness.class.getClassLoader(), new Class[] {MicroEmulator.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("platformRequest")) {
					requests.addElement(args[0]);
				}
				return method.invoke(phone, args);
			}
		}));
		waitUntil("the canvas is shown", new Callable() {
			public Object call() {
				canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				return Boolean.valueOf(canvas != null);
			}
		});
	}

	static void waitUntil(String what, Callable condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			try {
				if (((Boolean) condition.call()).booleanValue()) {
					return;
				}
			} catch (RuntimeException notYet) {
			}
			Thread.sleep(25);
		}
		assertTrue("timed out waiting until " + what, false);
	}

	static void waitForMode(final int mode) throws Exception {
		waitUntil("mode " + mode, new Callable() {
			public Object call() {
				return Boolean.valueOf(GameScreen.mode == mode && canvas.pendingScreen == -1);
			}
		});
	}

	/** Presses each key and lets the game run a few frames after it. */
	static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i]);
			Thread.sleep(120);
		}
	}

	static StoryScreen story() {
		return (StoryScreen) canvas.currentScreen;
	}

	/** From wherever the game is, back to the title menu, as 返回标题 does. */
	static void toTitleMenu() throws Exception {
		if (GameScreen.mode == 0 && canvas.currentScreen instanceof StoryScreen) {
			press(-7);
		}
		canvas.screenId = 21;
		canvas.pendingScreen = 1;
		waitForMode(21);
		waitUntil("the menu", new Callable() {
			public Object call() {
				return Boolean.valueOf(canvas.currentScreen instanceof StoryScreen && story().phase == 2);
			}
		});
	}

	/** Moves the title menu's selector to entry and confirms it. */
	static void chooseTitleEntry(int entry) throws Exception {
		while (story().selectedIndex != entry) {
			press(-2);
		}
		press(-5);
	}

	/** NEW GAME from the title, skipping the intro, up to the play screen. */
	static GameScreen newGame() throws Exception {
		toTitleMenu();
		chooseTitleEntry(0);
		waitForMode(77);
		press(-5);
		waitForMode(GameScreen.PLAY);
		return GameScreen.instance;
	}
}
