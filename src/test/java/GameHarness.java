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
		for (int i = 0; i < 1200; i++) {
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

	/** Presses each key as the phone does, through the display's event queue, and lets the game run a few frames. */
	static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
			Thread.sleep(120);
		}
	}

	static StoryScreen story() {
		return (StoryScreen) canvas.currentScreen;
	}

	/** From wherever the game is, back to the title menu, as 返回标题 does. */
	static void toTitleMenu() throws Exception {
		if (GameScreen.msgText != null) {
			press(-5);
		}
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

	/** A new game, then 探索 on the play screen. */
	static GameScreen startBattle() throws Exception {
		GameScreen game = newGame();
		press(-5);
		assertTrue(GameScreen.mode == 16);
		return game;
	}

	/** Waits for the player's turn, then selects the fighter in slot and opens its ring on entry. */
	static void command(final int slot, int entry) throws Exception {
		GameScreen game = waitForTurn();
		if (game.ringOpen) {
			press(-7);
		}
		while (game.slotIndex != slot) {
			press(-2);
		}
		press(-5);
		while (game.pageIndex != entry) {
			press(entry == 6 ? -2 : -4);
		}
		press(-5);
	}

	/** Waits until a fighter's turn bar is full and its ring is open, or the battle is over. */
	static GameScreen waitForTurn() throws Exception {
		final GameScreen game = GameScreen.instance;
		waitUntil("the player's turn", new Callable() {
			public Object call() {
				return Boolean.valueOf(GameScreen.mode == GameScreen.PLAY || GameScreen.mode == 16 && game.battleState == 1 && GameScreen.msgText == null);
			}
		});
		return game;
	}

	/** Attacks the first foe with whichever fighter's turn it is, until the battle is over. */
	static void fightToTheEnd() throws Exception {
		while (waitForTurn() != null && GameScreen.mode != GameScreen.PLAY) {
			press(-5, -5);
			waitForIdle();
		}
	}

	/** Waits until the battle has run every queued event and is idle again. */
	static void waitForIdle() throws Exception {
		final GameScreen game = GameScreen.instance;
		waitUntil("the battle settles", new Callable() {
			public Object call() {
				return Boolean.valueOf(GameScreen.mode != 16 || game.battleState == 20 || game.battleState == 1 || game.battleState == 30);
			}
		});
	}
}
