/*
 * Opens the equipment panel from a battle with ring entry 2. It walks the panel's tabs, the
 * unequip and discard confirmations and the close, checking that stats and bags follow each
 * change. A second test builds a character directly and checks refreshStats against its slots and
 * level.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The status and equipment panel, and the stats it recomputes. */
public class StatusPanelTest extends GameHarness {

	@Test
	public void thePanelShowsAFighterAndUnequipsOrDiscardsAfterAskingFirst() throws Exception {
		GameScreen game = startBattle();
		command(0, 2);
		Monster hero = game.attackerUnit;
		EquipPanel panel = game.equipPanel;
		assertEquals(20, GameScreen.mode);
		assertSame(hero, panel.hero);
		// The starting fighter's attack is its base plus 10, and it drops back to base once the
		// sword is unequipped.
		assertEquals(hero.baseAttack + 10, hero.attack);
		press(-4);
		assertEquals(1, panel.tabIndex);
		press(-5);
		assertEquals(8, panel.tabIndex);
		assertEquals("向一个敌人发出火球，造成#法术伤害/。", EquipPanel.cachedLines[0]);
		press(-7, -4);
		assertEquals(2, panel.tabIndex);
		Equipment sword = hero.weapon;
		press(-5);
		assertEquals(9, panel.tabIndex);
		assertEquals(3, panel.menuItems.length);
		press(-5);
		assertEquals("是否确定卸下 木剑 ?", GameScreen.msgText);
		// -7 declines the question and keeps the sword; fire twice confirms and then unequips it.
		press(-7);
		assertSame(sword, hero.weapon);
		press(-5, -5);
		assertNull(hero.weapon);
		assertEquals(hero.baseAttack, hero.attack);
		assertTrue(GameScreen.cellLists[0].contains(sword));
		assertEquals("已经卸下放回行囊", GameScreen.msgText);
		press(-5, -2, -5, -2, -5);
		assertEquals("是否确定丢弃 布衣 ?", GameScreen.msgText);
		press(-5);
		assertNull(hero.armors[Monster.findSlot(hero, 1)]);
		assertEquals(hero.baseDefense, hero.defense);
		assertEquals(0, GameScreen.cellLists[1].size());
		press(-5, -7);
		assertEquals(16, GameScreen.mode);
		assertNull(panel.hero);
	}

	@Test
	public void statsFollowTheSlotsAndTheLevelWhenTheyChange() throws Exception {
		GameScreen game = newGame();
		Monster m = new Monster(game, 3);
		int attack = m.attack;
		m.weapon = new Equipment(game, 102, 2);
		m.armors[Monster.findSlot(m, 2)] = new Equipment(game, 301, 0);
		Monster.refreshStats(m);
		// Weapon 102 at level 2 is expected to add 18 * 3 = 54 attack, and armor 301 to add 6 luck
		// and no defense.
		assertEquals(attack + 18 * 3, m.attack);
		assertEquals(m.baseLuck + 6, m.luck);
		assertEquals(m.baseDefense, m.defense);
		m.level = 3;
		m.weapon = null;
		Monster.refreshStats(m);
		// At level 3 with no weapon, attack is expected to be 45 + 4 * 2 = 53, max HP 140 + 14 * 2
		// = 168, and nextExp whatever expForLevel gives for level 3.
		assertEquals(45 + 4 * 2, m.attack);
		assertEquals(140 + 14 * 2, m.maxHp);
		assertEquals(game.expForLevel(m, 3), m.nextExp);
	}
}
