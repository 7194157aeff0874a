/*
 * Drives title menu entry 6 into mode 93 and checks three things: that its intro text scrolls
 * upward as time passes, that the left soft key (-6) records a platform request, and that the game
 * thread then ends.
 */
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.*;

/** The exit promotion, whose keys quit the game. */
public class ExitTest extends GameHarness {

	@Test
	public void exitShowsThePromotionAndGoToOpensItsUrlAndQuits() throws Exception {
		toTitleMenu();
		chooseTitleEntry(6);
		assertEquals(93, GameScreen.mode);
		assertNotNull(story().itemImage);
		assertEquals("感谢游玩！更多精彩游戏，敬请期待。", story().introLines[0]);
		final int y = story().introScrollY;
		Thread.sleep(200);
		assertTrue(story().introScrollY < y);
		press(-6);
		assertEquals("http://127.0.0.1/", requests.lastElement());
		waitUntil("the game quits", new Callable() {
			public Object call() {
				return Boolean.valueOf(!canvas.gameThread.isAlive());
			}
		});
	}
}
