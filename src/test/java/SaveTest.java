/*
 * Saves through the game's own menu and through SaveManager, rebuilds the game screen by dropping
 * GameScreen.instance, and compares what comes back with what went in. The first test compares a
 * one-line snapshot of stage, party and bags across CONTINUE, twice, so the second save must
 * replace the first. The second test gives nearly every saved field a distinct value and
 * round-trips it through saveGame and loadGame on a fresh screen. It then loads from an empty
 * store and saves again, expecting exactly one record.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/** Saving the whole game and continuing it, and the save's record layout. */
public class SaveTest extends GameHarness {

	/**
	 * Joins the stage level, the first tile flag, each character's stats, first skill and weapon
	 * and armor ids, then each bag's type ids into one "|"-separated string. Two states then
	 * compare with one assertEquals, and the order of characters and items counts.
	 */
	static String snapshot(GameScreen game) {
		StringBuffer s = new StringBuffer("area " + GameScreen.stageLevel + " " + GameScreen.tileFlags[0]);
		for (int i = 0; i < game.characters.size(); i++) {
			Monster m = (Monster) game.characters.elementAt(i);
			s.append("|" + m.name + " " + m.kind + " " + m.level + " " + m.exp + " " + m.hp + "/" + m.maxHp + " " + m.mp + " " + m.attack + " " + m.defense
					+ " " + m.speed + " " + m.magic + " " + m.luck + " " + m.skills[0][0] + " w" + (m.weapon == null ? "-" : m.weapon.typeId + "+" + m.weapon.level));
			for (int k = 0; k < m.armors.length; k++) {
				s.append(" a" + (m.armors[k] == null ? "-" : "" + m.armors[k].typeId));
			}
		}
		// One "|bag" section is written per cell list even when the list is empty, so a lost empty
		// bag still changes the string.
		for (int i = 0; i < GameScreen.cellLists.length; i++) {
			s.append("|bag");
			for (int k = 0; k < GameScreen.cellLists[i].size(); k++) {
				s.append(" " + ((Equipment) GameScreen.cellLists[i].elementAt(k)).typeId);
			}
		}
		return s.toString();
	}

	/** 返回标题, then a fresh start of the game screen, then CONTINUE. */
	static GameScreen continueAfterRestart() throws Exception {
		toTitleMenu();
		// Dropping the singleton makes CONTINUE build a new GameScreen, whose state the snapshot
		// then reads.
		GameScreen.instance = null;
		chooseTitleEntry(1);
		waitForMode(GameScreen.PLAY);
		return GameScreen.instance;
	}

	@Test
	public void continueBringsBackTheSavedGameAndASecondSaveReplacesTheFirst() throws Exception {
		GameScreen game = newGame();
		Monster fox = (Monster) game.characters.elementAt(0);
		// With the party as the ready units and one ledger entry of {0, 120}, the win is expected
		// to bring the first character to level 2, as asserted after saving.
		game.readyUnits = game.characters;
		game.expLedger.addElement(new int[] {0, 120});
		game.onBattleWin();
		Monster captured = new Monster(game, 4);
		captured.level = 3;
		Monster.refreshStats(captured);
		game.characters.addElement(captured);
		// Moving the weapon into bag 0 and clearing its slot puts both a filled bag and an empty
		// weapon slot into the save.
		GameScreen.cellLists[0].addElement(fox.weapon);
		fox.weapon = null;
		Monster.refreshStats(fox);
		// This key sequence from the play screen ends with the message 保存成功 asserted next.
		press(-5, -4, -2, -5);
		assertEquals("保存成功", GameScreen.msgText);
		assertEquals(2, fox.level);
		String saved = snapshot(game);

		game = continueAfterRestart();
		assertEquals(saved, snapshot(game));
		assertEquals(1, GameScreen.stageLevel);

		((Monster) game.characters.elementAt(1)).exp = 7;
		press(-2, -5);
		saved = snapshot(game);
		game = continueAfterRestart();
		assertEquals(saved, snapshot(game));
		assertEquals("1 2 1 0", canvas.scoreA + " " + canvas.scoreB + " " + canvas.scoreC + " " + canvas.scoreD);
	}

	@Test
	public void everyFieldOfTheRecordComesBackAndAFailedLoadLeavesNoStoreOpen() throws Exception {
		GameScreen game = newGame();
		// Each field gets a value unlike its default and unlike the others, so a field read back
		// into the wrong place shows up in the joined strings below.
		GameScreen.keyStates = new int[] {1, 2, 3, 4};
		GameScreen.tileFlags = new boolean[] {true, false, true};
		GameScreen.levelOffset = 5;
		GameScreen.soundEnabled = true;
		GameScreen.stageLevel = 2;
		GameScreen.globalTick = 6;
		GameScreen.moveSpeed = 7;
		// 2 to the 40th, 1099511627776, does not fit in an int, so it shows whether gold comes
		// back as a long.
		GameScreen.gold = 1L << 40;
		GameScreen.clickCount = 8;
		GameScreen.keyDown = new boolean[] {false, true, false, true};
		GameScreen.loadingDone = true;
		game.autoMode = game.autoFlag = true;
		game.needsReload = game.wasPressed = true;
		game.attributeIndex = 9;
		game.tickCounter = 10;
		// 35 and 70 are expected back as 32 and 64, each the multiple of 32 at or below the value
		// set.
		game.panelX = 35;
		game.panelY = 70;
		game.player.level = 11;
		game.addEffect(12, 0, 0, 0, 0);
		game.cooldownTimers = new int[] {13, 14, 15, 16};
		game.debugText = "debug";
		game.eventLog.addElement("event");
		game.dialogKeys.addElement("key");
		Slot slot = new Slot(0);
		slot.index = 17;
		slot.enabled = true;
		game.achievements.addElement(slot);
		// After loading, 18*need is expected back unchanged in the inventory and also as "need"
		// under key 18 in requirements.
		game.inventory.addElement("18*need");
		game.questFlags.addElement("quest");
		game.doneTasks.addElement("done");
		Task task = new Task(game, 19);
		task.visible = true;
		game.activeTasks.addElement(task);
		game.branchTasks.addElement(new Task(game, 20));
		Equipment sword = (Equipment) GameScreen.cellLists[0].elementAt(0);
		sword.kind = 21;
		sword.parts.addElement(new Equipment(game, 301, 0));
		Monster m = (Monster) game.characters.elementAt(1);
		m.name = "名字";
		m.captured = m.shiny = m.poisoned = true;
		// Each field named in INTS gets 100 plus its position through reflection, except kind at
		// position 1, which gets 3. For example hp, at position 2, becomes 102.
		int[] values = new int[INTS.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = i == 1 ? 3 : 100 + i;
			Monster.class.getDeclaredField(INTS[i]).setInt(m, values[i]);
		}
		m.growth[5][2] = 99;
		m.growth[0][1] = 98;
		m.toggles[1] = true;
		m.weapon.level = 3;
		m.weapon.parts.addElement(new Equipment(game, 102, 0));
		game.roomList.addElement(new Monster(game, 30));

		RecordStore.deleteRecordStore(GameCanvas.gameName + "Game");
		new SaveManager(game, canvas).saveGame(false);
		GameScreen.instance = null;
		GameScreen fresh = GameScreen.getInstance(canvas);
		fresh.clearGame();
		new SaveManager(fresh, canvas).loadGame();

		assertEquals("[1, 2, 3, 4][true, false, true]5 true 2 6 7 1099511627776 8[false, true, false, true] true",
				java.util.Arrays.toString(GameScreen.keyStates) + java.util.Arrays.toString(GameScreen.tileFlags) + GameScreen.levelOffset + " " + GameScreen.soundEnabled + " " + GameScreen.stageLevel
				+ " " + GameScreen.globalTick + " " + GameScreen.moveSpeed + " " + GameScreen.gold + " " + GameScreen.clickCount + java.util.Arrays.toString(GameScreen.keyDown) + " " + GameScreen.loadingDone);
		assertEquals("true true true true 9 10 32 64 11 12 [13, 14, 15, 16] debug [event] [key] 17 true [18*need] need [quest] [done] 19 true false 20",
				fresh.autoMode + " " + fresh.needsReload + " " + fresh.autoFlag + " " + fresh.wasPressed + " " + fresh.attributeIndex + " " + fresh.tickCounter + " " + fresh.panelX + " " + fresh.panelY
				+ " " + fresh.player.level + " " + ((Effect) fresh.effects.elementAt(0)).characterId + " " + java.util.Arrays.toString(fresh.cooldownTimers) + " " + fresh.debugText + " " + fresh.eventLog
				+ " " + fresh.dialogKeys + " " + ((Slot) fresh.achievements.elementAt(0)).index + " " + ((Slot) fresh.achievements.elementAt(0)).enabled + " " + fresh.inventory
				+ " " + fresh.requirements.get(new Integer(18)) + " " + fresh.questFlags + " " + fresh.doneTasks + " " + ((Task) fresh.activeTasks.elementAt(0)).id
				+ " " + ((Task) fresh.activeTasks.elementAt(0)).visible + " " + ((Task) fresh.activeTasks.elementAt(0)).active + " " + ((Task) fresh.branchTasks.elementAt(0)).id);
		Equipment loadedSword = (Equipment) GameScreen.cellLists[0].elementAt(0);
		assertEquals("102 0 21 301", loadedSword.typeId + " " + loadedSword.level + " " + loadedSword.kind + " " + ((Equipment) loadedSword.parts.elementAt(0)).typeId);
		Monster loaded = (Monster) fresh.characters.elementAt(1);
		assertEquals("名字 true true true", loaded.name + " " + loaded.captured + " " + loaded.shiny + " " + loaded.poisoned);
		assertEquals(java.util.Arrays.toString(values), java.util.Arrays.toString(getInts(loaded)));
		assertEquals(99, loaded.growth[5][2]);
		assertEquals(98, loaded.growth[0][1]);
		assertTrue(loaded.toggles[1]);
		assertEquals("101 3 102 201", loaded.weapon.typeId + " " + loaded.weapon.level + " " + ((Equipment) loaded.weapon.parts.elementAt(0)).typeId + " " + loaded.armors[0].typeId);
		assertEquals(30, ((Monster) fresh.roomList.elementAt(0)).kind);

		// An empty store now exists, so loadGame finds no record. A save right after must still
		// open the store and leave exactly one record.
		RecordStore.deleteRecordStore(GameCanvas.gameName + "Game");
		RecordStore.openRecordStore(GameCanvas.gameName + "Game", true).closeRecordStore();
		new SaveManager(fresh, canvas).loadGame();
		new SaveManager(fresh, canvas).saveGame(false);
		RecordStore store = RecordStore.openRecordStore(GameCanvas.gameName + "Game", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	/**
	 * These are read and written with getDeclaredField, so each name must be declared in Monster
	 * itself, and a wrong name throws NoSuchFieldException.
	 */
	static final String[] INTS = {"level", "kind", "hp", "maxHp", "mp", "attack", "defense", "speed", "exp", "reward", "cost", "magic", "agility", "luck", "rank", "stamina",
			"tier", "gradeA", "gradeB", "cooldown", "stunned", "resist", "charm", "element"};

	static int[] getInts(Monster m) throws Exception {
		int[] values = new int[INTS.length];
		for (int i = 0; i < INTS.length; i++) {
			values[i] = Monster.class.getDeclaredField(INTS[i]).getInt(m);
		}
		return values;
	}
}
