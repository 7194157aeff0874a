/*
 * Covers capturing a wild monster, starting with the refusals and the item bag reached through the
 * battle menu. It also runs a failed and a successful capture and checks the album counters that
 * SaveManager stores. Last comes the chance rule of battle.tryCapture, with dice making nextInt()
 * always return one value and @After putting a real Random back.
 */
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** Capturing a wild monster with an item from the bag, and the capture rule. */
public class CaptureTest extends GameHarness {

	static Random dice(final int value) {
		return new Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	@After
	public void freeTheDice() {
		GameScreen.random = new Random();
	}

	/** Selects 收服 and aims it at the first foe. */
	static Monster aimCapture(GameScreen game) throws Exception {
		command(0, 4);
		assertEquals(88, GameScreen.mode);
		Monster foe = game.enemyLineup[0];
		press(-5);
		return foe;
	}

	@Test
	public void captureIsRefusedOnStoryMonstersHealthyOnesAndWithoutItems() throws Exception {
		GameScreen game = startBattle();
		// Kind 30 is refused as a story character, and kind 0 at full HP as too healthy. At 1 HP
		// with list 3 emptied, the bag opens on page 3, and a press leaves its state at 0.
		game.enemyLineup[0].kind = 30;
		aimCapture(game);
		assertEquals("剧情角色无法诱惑！", GameScreen.msgText);
		press(-5, -7);
		game.enemyLineup[0].kind = 0;
		aimCapture(game);
		assertEquals("体力高于30%无法诱惑", GameScreen.msgText);
		press(-5, -7);
		game.enemyLineup[0].hp = 1;
		GameScreen.cellLists[3].removeAllElements();
		aimCapture(game);
		assertEquals(GameScreen.BAG, GameScreen.mode);
		assertEquals(3, game.itemMenu.page);
		assertEquals(0, game.itemMenu.state);
		press(-5);
		assertEquals(0, game.itemMenu.state);
	}

	@Test
	public void aWeakenedMonsterIsCapturedWithAnItemAndJoinsTheFighters() throws Exception {
		final GameScreen game = startBattle();
		game.enemyLineup[0].hp = 1;
		int items = GameScreen.cellLists[3].size();
		GameScreen.random = dice(99);
		aimCapture(game);
		assertEquals(1, game.itemMenu.state);
		press(-5);
		// The item is used up before the roll is known. At a roll of 99 the capture fails and the
		// album stays all zero.
		assertEquals(items - 1, GameScreen.cellLists[3].size());
		assertEquals(34, GameScreen.mode);
		assertEquals("开始诱惑", GameScreen.msgText);
		canvas.currentScreen.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
		press(-5);
		waitUntil("the capture ends", new Callable() {
			public Object call() {
				return Boolean.valueOf(GameScreen.mode == 16 && GameScreen.msgText != null);
			}
		});
		assertEquals("诱惑失败！", GameScreen.msgText);
		assertArrayEquals(new int[6], canvas.counters);
		press(-5);

		final Monster foe = game.enemyLineup[0];
		// A roll of 0 succeeds: the foe moves from the enemy roster to the fighters, and album
		// slot row(kind) % 6 becomes 1, which loadAlbum reads back.
		GameScreen.random = dice(0);
		aimCapture(game);
		press(-2, -2, -5, -5);
		waitForMode(35);
		assertEquals("魅惑成功！", GameScreen.msgText);
		press(-5);
		assertTrue(game.characters.contains(foe));
		assertFalse(game.enemyRoster.contains(foe));
		int[] album = new int[6];
		album[Monster.row(foe.kind) % 6] = 1;
		assertArrayEquals(album, canvas.counters);
		canvas.counters = new int[6];
		new SaveManager(canvas).loadAlbum();
		assertArrayEquals(album, canvas.counters);
		assertTrue(GameScreen.mode == 16 || GameScreen.mode == GameScreen.PLAY);
	}

	@Test
	public void theCaptureChanceGrowsWithTheItemAndFallsWithGradeHealthAndHighLevel() throws Exception {
		GameScreen game = newGame();
		Monster elite = new Monster(game, 1);
		elite.maxHp = 100;
		elite.hp = 20;
		GameScreen.random = dice(54);
		// For this kind 1 unit at 20 of 100 HP, item 308 succeeds at a roll of 54 but not at 55,
		// while item 309 still succeeds at 55. At 90 HP item 310 fails at 66, and at level 51 even
		// a roll of 4 fails.
		assertTrue(game.battle.tryCapture(new Equipment(game, 308, 0), elite));
		GameScreen.random = dice(55);
		assertFalse(game.battle.tryCapture(new Equipment(game, 308, 0), elite));
		assertTrue(game.battle.tryCapture(new Equipment(game, 309, 0), elite));
		elite.hp = 90;
		GameScreen.random = dice(66);
		assertFalse(game.battle.tryCapture(new Equipment(game, 310, 0), elite));
		elite.level = 51;
		GameScreen.random = dice(4);
		assertFalse(game.battle.tryCapture(new Equipment(game, 310, 0), elite));
	}
}
