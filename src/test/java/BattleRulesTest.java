/*
 * Pins the battle formulas of game.battle and Monster's effect bookkeeping to exact numbers.
 * Before each test a new game is built and GameScreen.random becomes a Random whose nextInt always
 * returns 99. After each test a fresh Random goes back, so the fixed roll never reaches other
 * tests.
 */
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The battle rules that the battle rests on: hits, skill damage, race advantage and effects. */
public class BattleRulesTest extends GameHarness {
	GameScreen game;

	@Before
	public void fixTheDice() throws Exception {
		game = newGame();
		GameScreen.random = new Random() {
			public int nextInt() {
				return 99;
			}
		};
	}

	@After
	public void freeTheDice() {
		GameScreen.random = new Random();
	}

	@Test
	public void aHitIsDefenseLessGuardAndTheTargetsRaceRaisesOrLowersTheGuardByAThirdAndTheMagicGapIsTheCriticalChance() {
		// With both races at 1 the hit is 48. Changing only the last argument to 3 gives 79, and
		// changing only the sixth gives 23; with the roll at 99, [1] stays 0.
		assertEquals(48, game.battle.computeHit(100, 0, 50, 0, 0, 1, 0, 60, 50, 0, 0, 1)[0]);
		assertEquals(79, game.battle.computeHit(100, 0, 50, 0, 0, 1, 0, 60, 50, 0, 0, 3)[0]);
		assertEquals(23, game.battle.computeHit(100, 0, 50, 0, 0, 3, 0, 60, 50, 0, 0, 1)[0]);
		assertEquals(0, game.battle.computeHit(100, 0, 50, 0, 0, 3, 0, 60, 50, 0, 0, 1)[1]);
		// A roll of 30 with 40 as the fourth argument makes [1] a critical and lifts the hit from
		// 48 to 88.
		GameScreen.random = new Random() {
			public int nextInt() {
				return 30;
			}
		};
		int[] hit = game.battle.computeHit(100, 0, 50, 40, 0, 1, 0, 60, 50, 0, 0, 1);
		assertEquals("88 1", hit[0] + " " + hit[1]);
	}

	@Test
	public void skillDamageUsesMagicOrForPhysicalSkillsDefenseAndGrowsWithTheSkillLevel() {
		assertEquals(161, game.battle.computeDamage(0, 0, 0, 200, 0, 1, 0, 60, 0, 0, 0, 1, 1, 2));
		// With the roll fixed at 99 these come to 30 + 9 = 39 and, for skill 24, 140 + 7 + 5 =
		// 152.
		assertEquals(30 + 99 % 30, game.battle.computeDamage(200, 0, 0, 0, 0, 1, 0, 60, 0, 0, 0, 1, 1, 0));
		assertEquals(140 + 99 % 46 + 14 * 4 / 10, game.battle.computeDamage(200, 0, 0, 0, 0, 1, 0, 60, 0, 0, 0, 1, 24, 1));
	}

	@Test
	public void poisonHurtsATenthOfATenthPerPointButNeverKillsAndRegenStopsAtFull() {
		Monster m = new Monster(game, 0);
		m.maxHp = 200;
		m.hp = 100;
		Effect poison = new Effect();
		poison.kind = 3;
		poison.amount = 15;
		// Poison of 15 on a 200 HP unit takes 30. From 10 HP it stops at 1, and as regen from 190
		// it stops at the 200 cap.
		game.battle.applyEffect(m, poison);
		assertEquals(70, m.hp);
		m.hp = 10;
		game.battle.applyEffect(m, poison);
		assertEquals(1, m.hp);
		poison.kind = 6;
		m.hp = 190;
		game.battle.applyEffect(m, poison);
		assertEquals(200, m.hp);
	}

	@Test
	public void aLandedStatusStaysOnItsTargetAndAStatCutLastsUntilItIsCleared() {
		Monster caster = new Monster(game, 3);
		Monster target = new Monster(game, 0);
		int attack = target.attack;
		Effect poison = new Effect();
		poison.kind = 3;
		poison.hit = true;
		Effect cut = new Effect();
		cut.kind = 7;
		cut.amount = 50;
		cut.hit = true;
		// The poison lands in status and the 50 percent cut lands in effect, halving attack in
		// place until clearDebuff recomputes it from level and equipment.
		Monster.applySkill(caster, 5, new Effect[] {poison, cut}, 1, new Monster[] {target, target});
		assertSame(poison, target.status);
		assertSame(cut, target.effect);
		assertEquals(attack - attack / 2, target.attack);
		assertFalse(Monster.isVulnerable(target, 3));
		Monster.clearDebuff(target);
		assertEquals(attack, target.attack);
	}

	@Test
	public void aKnockedOutUnitLeavesItsColumnAndTheLastOneLosesTheBattle() throws Exception {
		press(-5);
		Monster[] column = game.leftLineup;
		for (int i = 0; i < game.readyUnits.size(); i++) {
			((Monster) game.readyUnits.elementAt(i)).alive = i == 0;
		}
		Monster last = column[0];
		game.attackerUnit = last;
		last.alive = false;
		last.state = 8;
		// With every other ready unit down and the last one's move finished, resolveDeaths empties
		// its column slot and sets outcome to -1.
		game.battle.resolveDeaths();
		assertNull(column[0]);
		assertEquals(-1, game.outcome);
		game.endBattle();
	}
}
