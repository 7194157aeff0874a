/*
 * Plays the game through emulated key presses from GameHarness, then checks what the game's own
 * thread leaves in modes, lineups, HP, MP, messages and music. The battle advances asynchronously,
 * so results are awaited with waitUntil, waitForIdle or waitForMode rather than asserted right
 * after a press. There is no @After here, so a test that fixes GameScreen.random puts a fresh
 * Random back itself.
 */
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The play screen and the battle, and the battle rules they rest on. */
public class BattleTest extends GameHarness {

	@Test
	public void playScreenExploresAndReturnsToTheTitle() throws Exception {
		GameScreen game = newGame();
		assertEquals(3, game.characters.size());
		// Music is switched on only to see the battle pick track 2 and endBattle return to track
		// 1.
		GameScreen.musicOn = true;
		press(-5);
		assertEquals(16, GameScreen.mode);
		assertEquals(2, GameScreen.music.currentTrack);
		assertSame(game.characters.elementAt(0), game.leftLineup[0]);
		assertSame(game.enemyRoster.elementAt(0), game.enemyLineup[0]);
		assertNotNull(game.backgroundImage);
		game.endBattle();
		assertEquals(1, GameScreen.music.currentTrack);
		GameScreen.musicOn = false;
		press(-2, -2, -5);
		waitForMode(21);
		assertTrue(canvas.currentScreen instanceof StoryScreen);
		assertEquals(2, story().phase);
	}

	@Test
	public void aBattleFoughtToTheEndIsWonWithExpAndALevel() throws Exception {
		final GameScreen game = startBattle();
		toughen(game.leftLineup);
		for (int i = 0; i < game.leftLineup.length; i++) {
			// With 900 defense on top of toughen, the player's column outlasts the fight, so it
			// ends in a win.
			game.leftLineup[i].defense = 900;
		}
		final Monster target = game.enemyLineup[0];
		command(0, 0);
		assertEquals(88, GameScreen.mode);
		press(-5);
		// The hit lands on the game's thread, so the test polls the target's HP instead of
		// asserting at once.
		waitUntil("the target is hit", new Callable() {
			public Object call() {
				return Boolean.valueOf(target.hp < target.maxHp);
			}
		});
		fightToTheEnd();
		Monster first = (Monster) game.characters.elementAt(0);
		assertTrue(GameScreen.msgText.startsWith("战斗胜利！&火狐 获得经验"));
		assertTrue(first.level > 1);
		assertTrue(GameScreen.tileFlags[0]);
		assertEquals(0, game.enemyRoster.size());
	}

	@Test
	public void aLostBattleIsReportedOnThePlayScreen() throws Exception {
		GameScreen game = startBattle();
		// Foes with 5000 defense and 300 speed cannot be hurt and act first, so the fight is lost.
		// Afterwards the first fighter is back at full HP.
		for (int i = 0; i < game.enemyLineup.length; i++) {
			if (game.enemyLineup[i] != null) {
				game.enemyLineup[i].defense = 5000;
				game.enemyLineup[i].speed = 300;
			}
		}
		fightToTheEnd();
		assertEquals("战斗失败……", GameScreen.msgText);
		Monster first = (Monster) game.characters.elementAt(0);
		assertEquals(first.maxHp, first.hp);
	}

	@Test
	public void skillsHitOneFoeAllFoesOrHealAnAllyAndNeedMp() throws Exception {
		final GameScreen game = startBattle();
		toughen(game.leftLineup);
		toughen(game.enemyLineup);
		final Monster fox = game.leftLineup[0];
		command(0, 5);
		assertEquals(19, GameScreen.mode);
		press(-5);
		assertEquals(88, GameScreen.mode);
		final Monster foe = game.enemyLineup[0];
		int mp = fox.mp;
		press(-5);
		// Skill id 1 costs 5 MP in SkillData, and the cost is taken as soon as the cast is
		// confirmed.
		assertEquals(mp - 5, fox.mp);
		waitUntil("the fireball hits", new Callable() {
			public Object call() {
				return Boolean.valueOf(foe.hp < foe.maxHp);
			}
		});
		waitForIdle();

		// Empty slots read as 0 and are skipped, so only living foes must lose HP to the storm.
		final int[] before = hpOf(game.enemyLineup);
		command(0, 5);
		// Raw presses through MIDletBridge, then a pause for the loop, move the cursor to the
		// second skill of kind 0. That skill is id 2, and the scroll lines then show its
		// description.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-4);
		Thread.sleep(240);
		assertEquals(1, game.listCursor);
		assertTrue(StoryScreen.scrollLines[StoryScreen.scrollOffset].startsWith("烈焰席卷"));
		press(-5);
		waitUntil("the storm hits every foe", new Callable() {
			public Object call() {
				int[] now = hpOf(game.enemyLineup);
				for (int i = 0; i < now.length; i++) {
					if (before[i] > 0 && now[i] >= before[i]) {
						return Boolean.FALSE;
					}
				}
				return Boolean.TRUE;
			}
		});
		waitForIdle();

		final Monster ally = game.leftLineup[0];
		// 4000 is below the toughened 5000 cap, which leaves room for the heal to show.
		ally.hp = 4000;
		command(1, 5);
		press(-5, -5);
		waitUntil("the ally is healed", new Callable() {
			public Object call() {
				return Boolean.valueOf(ally.hp > 4000);
			}
		});
		waitForIdle();

		// With no MP the cast is refused and the skill list, mode 19, stays open.
		fox.mp = 0;
		command(0, 5);
		press(-5, -5);
		assertEquals("法力不够!", GameScreen.msgText);
		assertEquals(19, GameScreen.mode);
	}

	/** Gives the units of a column HP enough that no hit of the test's battle knocks them out. */
	static void toughen(Monster[] column) {
		for (int i = 0; i < column.length; i++) {
			if (column[i] != null) {
				// The chained assignment sets maxHp first, so each unit starts at full HP.
				column[i].hp = column[i].maxHp = 5000;
			}
		}
	}

	static int[] hpOf(Monster[] column) {
		int[] hp = new int[column.length];
		for (int i = 0; i < column.length; i++) {
			hp[i] = column[i] == null ? 0 : column[i].hp;
		}
		return hp;
	}

	@Test
	public void swapBringsInAFighterFromTheBench() throws Exception {
		final GameScreen game = startBattle();
		final Monster bench = (Monster) game.characters.elementAt(2);
		toughen(game.leftLineup);
		// A dead bench fighter offers only status and cancel. Once it is alive again, the first
		// option becomes the swap.
		bench.alive = false;
		command(0, 1);
		assertEquals(17, GameScreen.mode);
		press(-2, -2, -5);
		assertEquals(18, GameScreen.mode);
		assertArrayEquals(new String[] {"状态属性", "取消"}, game.fighterOptions);
		press(-7);
		bench.alive = true;
		press(-5);
		assertEquals("更换出战", game.fighterOptions[0]);
		press(-5);
		waitUntil("the bench fighter is on the field", new Callable() {
			public Object call() {
				return Boolean.valueOf(game.leftLineup[0] == bench);
			}
		});
	}

	@Test
	public void fleeingAsksFirstAndNoChangesNothing() throws Exception {
		GameScreen game = startBattle();
		waitForTurn();
		press(-7, -7);
		assertEquals("是否确定逃跑？", GameScreen.msgText);
		press(-7);
		assertNull(GameScreen.msgText);
		assertEquals(16, GameScreen.mode);
		assertEquals(1, game.battleState);
		assertFalse(GameScreen.escapeConfirmed);
		// A roll of 70 makes the flee fail, and the turn then passes on.
		GameScreen.random = new Random() {
			public int nextInt() {
				return 70;
			}
		};
		press(-7, -5);
		// Restored at once because this class has no @After.
		GameScreen.random = new Random();
		assertEquals("逃跑失败!", game.logText);
		waitForIdle();
		assertTrue(game.turnPending);
	}
}
