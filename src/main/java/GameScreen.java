/*
 * Runs the game's one shared screen: update, paint and keyPressed all switch on the static mode
 * and pass each mode's work to BattleView, EquipPanel or Dispatcher, while an open message in
 * msgText takes every key press and the mode's per-tick work. A menu opened over a mode pushes
 * "mode@0" onto stateStack, and closeMenu pops it to return. init and initGame both clear the game
 * first and then open the play screen, whose first entry builds an encounter with startBattle;
 * endBattle heals the fighters and goes back to the play screen. The statics hold the saved bag,
 * area flags and the drawing helpers that the other screens reuse.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game screen. Its statics are the drawing and message helpers and the shared mode that the
 * other screens use; an instance holds the game that SaveManager saves. Mode 2 is the play screen
 * (探索, 保存, 返回标题); a battle runs through BattleView in modes 16 to 19, 34, 35, 88 and 103,
 * the status panel is EquipPanel in mode 20 and the bag is mode 36.
 */
public class GameScreen implements Screen {
	static final int PLAY = 2;
	static final int BAG = 36;
	/**
	 * playKey acts by index, so this order is binding: 0 starts a battle, 1 saves and 2 hands
	 * control to the canvas.
	 */
	static final String[] PLAY_MENU = {"探索", "保存", "返回标题"};

	static GameCanvas canvas;
	static MusicPlayer music;
	static boolean musicOn = false;
	/**
	 * The single mode read by update, paint and keyPressed; closeMenu restores it from stateStack,
	 * and advanceProgress sets 15.
	 */
	static int mode = 0;
	/** The mode the gallery and the settings return to. */
	static int returnMode;
	/** Opening step 1 to 5 of a panel. */
	static int openAnim;
	static String message;
	static int levelOffset;
	static Random random = new Random();
	/**
	 * Wraps to 0 after 1000 in update; cursors use tick / 5 % 2, so they shift one pixel every 5
	 * ticks.
	 */
	static int tick;
	/**
	 * Set by the constructor, so getInstance hands back the same screen on every later call.
	 */
	static GameScreen instance;
	/** Units a side in battle. */
	static int attackMaxMan = 2;
	/** Modes to return to, as "mode@0". */
	static Vector stateStack = new Vector();
	static boolean escapeConfirmed;
	static boolean confirmPending;
	static int dialogStage;
	static int menuCursor;

	/**
	 * Static images load once, when the class is first used, and every screen that calls these
	 * helpers shares them.
	 */
	static Image cursorImage = GraphicsUtil.loadImageIfNull(null, "/ui/cursor.png");
	static Image arrowImage3 = GraphicsUtil.loadImageIfNull(null, "/ui/arrow3.png");
	static Image lrArrowImage = GraphicsUtil.loadImageIfNull(null, "/ui/lrarrow.png");
	static Image upArrowImage = GraphicsUtil.loadImageIfNull(null, "/ui/up.png");
	static Image downArrowImage = GraphicsUtil.loadImageIfNull(null, "/ui/down.png");
	static Image headerIcon = GraphicsUtil.loadImageIfNull(null, "/ui/header.png");
	/** Digits 0 to 9, then "/" and "-", 7x10 each. */
	static Image charImage = GraphicsUtil.loadImageIfNull(null, "/ui/char.png");
	static Image buttonImage = GraphicsUtil.loadImageIfNull(null, "/ui/button.png");
	static Image panelImage = GraphicsUtil.loadImageIfNull(null, "/ui/panel.png");

	// the message box: 0 tells, 1 asks for confirmPending, 2 asks for escapeConfirmed
	static String msgText;
	static int msgAsk;
	/**
	 * How many characters of msgText are revealed so far; nextText raises it and drawMessageBox
	 * draws only that prefix.
	 */
	static int msgShown;
	/**
	 * A percentage from 0 to 100 that drawProgress turns into the bar's filled width.
	 */
	static int progress;

	// saved statics
	static Vector[] cellLists = new Vector[Equipment.types.length];
	static int[] keyStates = new int[4];
	/**
	 * One flag per Stage layer, set by onBattleWin; the play screen's header marks a flagged area
	 * with a star.
	 */
	static boolean[] tileFlags = new boolean[Stage.layers.length];
	static boolean[] keyDown = new boolean[4];
	static boolean soundEnabled;
	/** The current area, an index of Stage.layers. */
	static int stageLevel;
	static int globalTick;
	static int moveSpeed;
	static long gold;
	static int clickCount;
	static boolean loadingDone;

	/** The bag view: page is an index of pageTypes; state 1 moves the cursor over the page. */
	static class ItemMenu {
		int page;
		/**
		 * Maps a bag page to an Equipment type index, so page p lists cellLists[pageTypes[p]]; the
		 * four pages wrap around.
		 */
		int[] pageTypes = {0, 1, 2, 3};
		/**
		 * 0 lets left and right change the page, 1 moves the cursor down the page's item list.
		 */
		int state;
		int cursor;
	}

	BattleView battle;
	EquipPanel equipPanel;
	ItemMenu itemMenu = new ItemMenu();
	String logText;
	int logTimer;
	Vector log = new Vector();

	// battle
	int battleState, panelShown, panelHeight = 40, nextState, sideMargin = 40;
	Image backgroundImage;
	boolean flashing;
	int slotIndex;
	/**
	 * leftLineup and enemyLineup hold attackMaxMan slots each, with null for an empty slot.
	 */
	Monster[] leftLineup, enemyLineup, units;
	Monster attackerUnit, enemyUnit, playerSubstitute, enemySubstitute;
	/**
	 * Slide offsets start at 80 when a unit enters its slot; update keeps battleState at 0 while
	 * any slot's offset is non-zero.
	 */
	int[] enemySlide, enemyShift, playerSlide, playerShift;
	int enemyX, enemyY, playerX, playerY;
	/**
	 * readyUnits is rebuilt from characters for each battle, and the first field of each expLedger
	 * entry is an index into it.
	 */
	Vector readyUnits = new Vector(), enemyRoster = new Vector(), characters = new Vector(), roomList = new Vector();
	Image battleSlotImage, ball2Image, loadingIcon, panelBack, bmenuImage, backImage2, bossImage, pImage, weaponIconImage;
	int arrowIndex;
	boolean targetsEnemies;
	int targetAction;
	/**
	 * While the ring is open, the right soft key in battleState 1 only closes it and does not ask
	 * to escape.
	 */
	boolean ringOpen;
	String[] labels;
	int pageIndex;
	Vector eventList = new Vector();
	/** Pacing countdown of queued battle events. */
	int eventDelay;
	/** Battle outcome: 0 running, 1 won, -1 lost. */
	int outcome;
	boolean turnPending;
	int captureTimer;
	boolean captureSuccess;
	int listCursor;
	String[] fighterOptions;
	boolean cannotEscape;
	int evolveCounter;
	/** EXP ledger of the battle: {readyUnits index, credit}. */
	Vector expLedger = new Vector();

	// saved game
	boolean autoMode, needsReload, autoFlag, wasPressed;
	int attributeIndex, tickCounter, panelX, panelY;
	Monster player;
	Vector effects = new Vector();
	int[] cooldownTimers = new int[4];
	String debugText = "";
	Vector eventLog = new Vector(), dialogKeys = new Vector(), achievements = new Vector(), inventory = new Vector(), questFlags = new Vector(), doneTasks = new Vector();
	Vector activeTasks = new Vector(), branchTasks = new Vector();
	Hashtable requirements = new Hashtable();

	GameScreen() {
		// instance is set before BattleView and EquipPanel are built, since both receive this
		// screen.
		instance = this;
		battle = new BattleView(this, canvas);
		equipPanel = new EquipPanel(this);
		battleSlotImage = GraphicsUtil.loadImageIfNull(null, "/battle/slot.png");
		ball2Image = GraphicsUtil.loadImageIfNull(null, "/battle/ball2.png");
		loadingIcon = GraphicsUtil.loadImageIfNull(null, "/battle/loading.png");
		panelBack = GraphicsUtil.loadImageIfNull(null, "/battle/panelback.png");
		bmenuImage = GraphicsUtil.loadImageIfNull(null, "/battle/bmenu.png");
		backImage2 = GraphicsUtil.loadImageIfNull(null, "/battle/back2.png");
		bossImage = GraphicsUtil.loadImageIfNull(null, "/battle/boss.png");
		pImage = GraphicsUtil.loadImageIfNull(null, "/battle/p.png");
		weaponIconImage = GraphicsUtil.loadImageIfNull(null, "/battle/weapon.png");
		// cellLists is static, so building a second GameScreen would hand the bag fresh empty
		// lists; getInstance builds only once.
		for (int i = 0; i < cellLists.length; i++) {
			cellLists[i] = new Vector();
		}
	}

	static GameScreen getInstance(GameCanvas gc) {
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	// ---- Screen ----

	/** Starts a new game: three fighters, each with a weapon and an armour, and capture items. */
	public void init() {
		// Clearing first drops every list, and the placeholder player, left over from an earlier
		// game.
		clearGame();
		// Three fighters of kinds 0, 3 and 6 (i * 3), each given a 101 weapon and a 201 in the
		// armour slot that Monster.findSlot returns for type 1; refreshStats runs after the gear
		// is set.
		for (int i = 0; i < 3; i++) {
			Monster m = new Monster(this, i * 3);
			m.captured = true;
			m.weapon = new Equipment(this, 101, 0);
			m.armors[Monster.findSlot(m, 1)] = new Equipment(this, 201, 0);
			Monster.refreshStats(m);
			characters.addElement(m);
		}
		// The first fighter becomes player; startBattle takes enemy levels from player.level.
		player = (Monster) characters.elementAt(0);
		// One spare 102 on the weapon page and one 301 on the ornament page.
		cellLists[0].addElement(new Equipment(this, 102, 0));
		cellLists[2].addElement(new Equipment(this, 301, 0));
		// Item id sets the start of n, so the count rises with the id: 308 runs n from 2 to 2
		// (one), 309 from 1 (two), 310 from 0 (three), six capture items in all.
		for (int id = 308; id <= 310; id++) {
			for (int n = 310 - id; n < 3; n++) {
				cellLists[3].addElement(new Equipment(this, id, 0));
			}
		}
		openPlayScreen();
	}

	/** CONTINUE: reads the saved game and opens the play screen on it. */
	boolean initGame() {
		clearGame();
		// clearGame runs first, so the loaded entries land in empty lists instead of adding to the
		// old ones.
		new SaveManager(this, canvas).loadGame();
		// Stats are recomputed after loading, so maxima come from the loaded level and gear.
		for (int i = 0; i < characters.size(); i++) {
			Monster.refreshStats((Monster) characters.elementAt(i));
		}
		// With no saved characters, player stays the placeholder from clearGame and the false
		// return reports that nothing was loaded.
		if (characters.size() > 0) {
			player = (Monster) characters.elementAt(0);
		}
		openPlayScreen();
		return characters.size() > 0;
	}

	/** Empties everything a game holds, so that a new or loaded game starts clean. */
	void clearGame() {
		characters.removeAllElements();
		roomList.removeAllElements();
		// The bag lists are replaced with new Vectors instead of emptied, while the lists below
		// are emptied in place.
		for (int i = 0; i < cellLists.length; i++) {
			cellLists[i] = new Vector();
		}
		tileFlags = new boolean[Stage.layers.length];
		stageLevel = 0;
		// A placeholder, so code that reads player finds an object before a fighter is picked.
		player = new Monster(this, 0);
		Vector[] lists = {effects, eventLog, dialogKeys, achievements, inventory, questFlags, doneTasks, activeTasks, branchTasks, enemyRoster};
		for (int i = 0; i < lists.length; i++) {
			lists[i].removeAllElements();
		}
		enemyUnit = null;
		enemyLineup = null;
	}

	void openPlayScreen() {
		mode = PLAY;
		menuCursor = 0;
		// Emptying the stack means no menu can closeMenu back into a battle mode from the play
		// screen.
		stateStack.removeAllElements();
		music.playTrack(1);
	}

	public void update() {
		if (++tick > 1000) {
			tick = 0;
		}
		// Each log line stays 25 ticks; the tick that brings the timer to zero moves on to the
		// next line.
		if (logTimer > 0 && --logTimer == 0) {
			nextLogLine();
		}
		// An open message pauses the current mode: each tick reveals more of the text and the
		// mode's own step is skipped.
		if (msgText != null) {
			nextText();
			return;
		}
		switch (mode) {
		case 16:
			battle.updateBattle();
			// Mode is checked again because updateBattle can leave mode 16; in a new round, one
			// unit still sliding in turns battleState back to 0, e.g. enemySlide {0, 80} does.
			if (mode == 16 && battleState == 20) {
				// A new round: the units that waited may act again, and newcomers slide in.
				battle.clearAllWaiting(leftLineup);
				for (int i = 0; i < attackMaxMan; i++) {
					if (enemySlide[i] != 0 || playerSlide[i] != 0) {
						battleState = 0;
					}
				}
			}
			break;
		case 20:
			equipPanel.updateAnimFrame();
			break;
		case 34:
			battle.updateCapture();
			break;
		case 103:
			battle.updateIntroAnimation();
			break;
		}
	}

	public void paint(Graphics g) {
		// The whole screen is cleared to black each frame, before the mode draws.
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		switch (mode) {
		case PLAY:
			drawPlayScreen(g);
			break;
		// Mode 15 is the loading bar set by advanceProgress.
		case 15:
			drawProgress(g);
			break;
		case 16:
		// Mode 35 draws only the battle; the message box on top is dismissed in messageKey, which
		// then calls replaceFallen.
		case 35:
			battle.renderBattle(g);
			break;
		case 17:
			battle.renderBattle(g);
			battle.drawStatusPanel(g);
			break;
		case 18:
			battle.renderBattle(g);
			battle.drawSwapMenu(g);
			break;
		case 19:
			battle.renderBattle(g);
			drawSkillList(g);
			break;
		case 20:
			equipPanel.drawIfActive(g);
			break;
		case 34:
			battle.drawCaptureProgress(g);
			break;
		case BAG:
			battle.renderBattle(g);
			drawBag(g);
			break;
		case 83:
			battle.renderBattle(g);
			Dispatcher.paint(g);
			break;
		case 88:
			battle.drawSelectTargetHint(g);
			break;
		case 103:
			battle.drawIntroAnimation(g);
			break;
		}
		// The log line and then the message box are drawn after the mode, so they sit over any
		// screen, and the message sits highest.
		if (logText != null) {
			int lh = GameCanvas.font.getHeight();
			drawFrame(g, 0, canvas.getHeight() - lh - 4, canvas.getWidth(), lh + 4, -1);
			drawOutlinedText(g, logText, 4, canvas.getHeight() - lh - 2, 0xFFFFFF, 0);
		}
		if (msgText != null) {
			drawMessageBox(g);
		}
	}

	public void keyPressed(int keyCode) {
		// An open message takes every key; the mode sees none until it is dismissed.
		if (msgText != null) {
			messageKey(keyCode);
			return;
		}
		switch (mode) {
		case PLAY:
			playKey(keyCode);
			break;
		case 16:
			// The right soft key (-7) in battleState 1 closes an open ring, and otherwise sends
			// the escape command.
			if (keyCode == -7 && battleState == 1 && ringOpen) {
				ringOpen = false;
			} else if (keyCode == -7 && battleState == 1) {
				battle.handleMenuCommand("逃跑");
			} else {
				battle.handleNavigationKey(keyCode);
			}
			break;
		case 17:
			battle.handleCommandNav(keyCode);
			break;
		case 18:
			battle.handleStatusKey(keyCode);
			break;
		case 19:
			// The skill's lines are built before the key is handled, so handleSkillKey finds them
			// filled.
			fillSkillLines();
			battle.handleSkillKey(keyCode);
			break;
		case 20:
			equipPanel.handleKey(keyCode);
			break;
		case BAG:
			bagKey(keyCode);
			break;
		case 83:
			Dispatcher.keyPressed(keyCode);
			break;
		case 88:
			battle.handleTargetKey(keyCode);
			break;
		}
	}

	public void keyReleased(int keyCode) {
	}

	public void leave() {
	}

	public void showNotify() {
	}

	public void hideNotify() {
	}

	// ---- the play screen ----

	void drawPlayScreen(Graphics g) {
		int w = canvas.getWidth();
		int lh = GameCanvas.font.getHeight();
		drawFrame(g, 0, 0, w, lh + 10, 0);
		// The header shows the current area's name, with a star once a battle there has been won.
		String area = Stage.layers[stageLevel] + (tileFlags[stageLevel] ? " ★" : "");
		drawOutlinedText(g, area, w - GameCanvas.font.stringWidth(area) >> 1, 5, 0xEAFF00, 0);
		// The two arrow frames mark that left and right change the area.
		GraphicsUtil.drawTiledFrame(canvas, g, lrArrowImage, 2, 3, 8, 14, 0);
		GraphicsUtil.drawTiledFrame(canvas, g, lrArrowImage, w - 10, 3, 8, 14, 1);
		int y = lh + 15;
		// One line per character with level and current and maximum HP.
		for (int i = 0; i < characters.size(); i++) {
			Monster m = (Monster) characters.elementAt(i);
			drawOutlinedText(g, m.name + " LV:" + m.level + " HP:" + m.hp + "/" + m.maxHp, 10, y, 0xFFFFFF, 0);
			y += lh;
		}
		int menuH = lh * PLAY_MENU.length + 10;
		drawMenuList(g, PLAY_MENU, w / 2 - 40, canvas.getHeight() - menuH - 10, 80, menuH, menuCursor);
	}

	void playKey(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50:
			// Adding length - 1 before the modulo keeps the index from going negative: from 0 the
			// cursor wraps to 2.
			menuCursor = (menuCursor + PLAY_MENU.length - 1) % PLAY_MENU.length;
			break;
		case -2:
		case 56:
			menuCursor = (menuCursor + 1) % PLAY_MENU.length;
			break;
		case -3:
		case 52:
			// Area selection wraps the same way over Stage.layers, so left from area 0 goes to the
			// last area.
			stageLevel = (stageLevel + Stage.layers.length - 1) % Stage.layers.length;
			break;
		case -4:
		case 54:
			stageLevel = (stageLevel + 1) % Stage.layers.length;
			break;
		case -6:
		case -5:
		case 53:
			if (menuCursor == 0) {
				startBattle();
			} else if (menuCursor == 1) {
				// After saving, mode is set to PLAY again and a confirmation opens over the play
				// screen.
				new SaveManager(this, canvas).saveGame(true);
				mode = PLAY;
				displayMessage("保存成功", null);
			} else {
				// Leaving for the title is handed to the canvas through screenId and
				// pendingScreen.
				canvas.screenId = 21;
				canvas.pendingScreen = 1;
			}
			break;
		}
	}

	// ---- battle ----

	/** Builds an encounter in the current area: the fighters on the left, wild monsters on the right. */
	void startBattle() {
		readyUnits = new Vector();
		for (int i = 0; i < characters.size(); i++) {
			readyUnits.addElement(characters.elementAt(i));
		}
		enemyRoster = new Vector();
		int[] kinds = Stage.wildKinds[stageLevel];
		// The encounter has 2 plus GraphicsUtil.randomInt(random, 2) enemies, each of a kind drawn
		// from the area's wildKinds and a level of 1 plus randomInt(random, player.level + 1).
		int count = 2 + GraphicsUtil.randomInt(random, 2);
		for (int i = 0; i < count; i++) {
			Monster m = new Monster(this, kinds[GraphicsUtil.randomInt(random, kinds.length)]);
			m.level = 1 + GraphicsUtil.randomInt(random, player.level + 1);
			// refreshStats runs before hp and mp are filled, so the enemy starts at its new
			// maxima.
			Monster.refreshStats(m);
			m.hp = m.maxHp;
			m.mp = m.maxMp;
			enemyRoster.addElement(m);
		}
		// Only the first attackMaxMan units of each roster take the field; the others wait in the
		// roster for findFreeUnit.
		leftLineup = new Monster[attackMaxMan];
		enemyLineup = new Monster[attackMaxMan];
		enemySlide = new int[attackMaxMan];
		enemyShift = new int[attackMaxMan];
		playerSlide = new int[attackMaxMan];
		playerShift = new int[attackMaxMan];
		for (int i = 0; i < attackMaxMan; i++) {
			leftLineup[i] = i < readyUnits.size() ? (Monster) readyUnits.elementAt(i) : null;
			enemyLineup[i] = i < enemyRoster.size() ? (Monster) enemyRoster.elementAt(i) : null;
			if (leftLineup[i] != null) {
				Monster.setTeam(leftLineup[i], -1);
				// A unit placed in a slot starts 80 pixels off and slides in.
				playerSlide[i] = 80;
			}
			if (enemyLineup[i] != null) {
				Monster.setTeam(enemyLineup[i], 1);
				enemySlide[i] = 80;
			}
		}
		// Every per-battle field is reset so that nothing from the last battle carries over.
		eventList.removeAllElements();
		expLedger.removeAllElements();
		attackerUnit = enemyUnit = playerSubstitute = enemySubstitute = null;
		units = null;
		labels = null;
		ringOpen = false;
		slotIndex = 0;
		outcome = 0;
		eventDelay = 15;
		turnPending = true;
		// A menu left open in the last battle cannot be returned to.
		stateStack.removeAllElements();
		backgroundImage = GraphicsUtil.loadImageIfNull(null, Stage.backgrounds[stageLevel]);
		battleState = 0;
		mode = 16;
		music.playTrack(2);
	}

	/** Ends the battle and heals the fighters for the next one. */
	void endBattle() {
		// Each character is healed and cleared of effects and status, so every battle starts at
		// full strength.
		for (int i = 0; i < characters.size(); i++) {
			Monster m = (Monster) characters.elementAt(i);
			m.effect = null;
			m.status = null;
			m.alive = true;
			Monster.refreshStats(m);
			m.hp = m.maxHp;
			m.mp = m.maxMp;
			Monster.initMonster(m);
		}
		enemyRoster.removeAllElements();
		eventList.removeAllElements();
		// enemyLineup becomes an empty array rather than null, so code that walks it meets null
		// slots.
		enemyLineup = new Monster[attackMaxMan];
		enemyUnit = attackerUnit = null;
		battleState = 20;
		openPlayScreen();
	}

	void onBattleWin() {
		tileFlags[stageLevel] = true;
		String text = "战斗胜利！";
		for (int i = 0; i < expLedger.size(); i++) {
			int[] credit = (int[]) expLedger.elementAt(i);
			// Entries whose unit index is negative earn nothing.
			if (credit[0] < 0) {
				continue;
			}
			Monster m = (Monster) readyUnits.elementAt(credit[0]);
			m.exp += credit[1];
			text += "&" + m.name + " 获得经验 " + credit[1];
			// The loop allows several level-ups at once: at level 1 with 130 EXP, 130 >= 50 leaves
			// 80 at level 2, and 80 < 110 stops.
			while (m.exp >= expForLevel(m, m.level)) {
				m.exp -= expForLevel(m, m.level);
				m.level++;
				text += "&" + m.name + " 升到 " + m.level + " 级！";
			}
		}
		// endBattle runs before the message, so the text opens over the play screen and stats are
		// recomputed at the new levels.
		endBattle();
		displayMessage(text, null);
	}

	void onBattleLose() {
		endBattle();
		displayMessage("战斗失败……", null);
	}

	/** A successful escape. */
	void releaseAll() {
		endBattle();
	}

	int expForLevel(Monster m, int level) {
		// Grows with the square of the level: 50 EXP at level 1, 110 at level 2, 210 at level 3.
		return level * level * 20 + 30;
	}

	/** EXP credit for damage dealt. */
	int expCredit(Monster actor, int damage, Monster target) {
		// Damage counts whatever its sign: dealing -40 to a level 3 target earns 40 / 4 + 3 = 13.
		return Math.abs(damage) / 4 + target.level;
	}

	/** Whether the side still has a living unit, on the field or waiting to come in. */
	boolean hasLivingUnit(boolean leftSide) {
		// The whole roster is checked, so units on the field and units still waiting both count.
		Vector roster = leftSide ? readyUnits : enemyRoster;
		for (int i = 0; i < roster.size(); i++) {
			if (((Monster) roster.elementAt(i)).alive) {
				return true;
			}
		}
		return false;
	}

	/** A living unit of the roster that is neither on the field nor called in by a queued switch. */
	Monster findFreeUnit(Vector roster, Monster[] column, Vector queue) {
		for (int i = 0; i < roster.size(); i++) {
			Monster m = (Monster) roster.elementAt(i);
			// A unit is taken if it is dead, already in the column, or the target of a switch
			// already queued, so two switches cannot call the same unit.
			boolean taken = !m.alive;
			for (int k = 0; k < column.length; k++) {
				taken |= column[k] == m;
			}
			for (int k = 0; k < queue.size(); k++) {
				taken |= ((BattleAction) queue.elementAt(k)).target == m;
			}
			if (!taken) {
				return m;
			}
		}
		return null;
	}

	int indexOfUnit(Monster m, boolean leftSide) {
		Monster[] column = leftSide ? leftLineup : enemyLineup;
		for (int i = 0; i < column.length; i++) {
			if (column[i] == m) {
				return i;
			}
		}
		// -1 when the unit holds no slot on that side.
		return -1;
	}

	boolean isUnassigned(Monster m) {
		// True for a living unit with no slot in the left column.
		return m.alive && indexOfUnit(m, true) == -1;
	}

	int countFilledSlots(Monster m) {
		return m.skillCount;
	}

	int skillValue(Monster m, int skillId) {
		for (int i = 0; i < m.skillCount; i++) {
			if (m.skills[i][0] == skillId) {
				return m.skills[i][1];
			}
		}
		return 0;
	}

	/** Marks a kind as owned: its photo in the album is unlocked. */
	void setFlag(int kind) {
		// The kind's row is taken modulo the counter array's length, so it always lands inside it;
		// the album is saved at once.
		canvas.counters[Monster.row(kind) % canvas.counters.length] = 1;
		new SaveManager(canvas).saveAlbum();
	}

	String describeUnit(Monster m, boolean withName) {
		return m.name;
	}

	/** Adds a line to the battle log, shown at the bottom one after another. */
	void queueText(String text) {
		log.addElement(text);
		// A line shows at once only when none is showing; otherwise it waits for nextLogLine.
		if (logText == null) {
			nextLogLine();
		}
	}

	void nextLogLine() {
		// logText is cleared first, so an empty queue ends the log display.
		logText = null;
		if (log.size() > 0) {
			logText = (String) log.elementAt(0);
			log.removeElementAt(0);
			logTimer = 25;
		}
	}

	void drawBackground(Graphics g) {
		g.setColor(0x203040);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/** Name, level and the HP and MP bars of a unit along the bottom; side -1 left, 1 right. */
	void drawUnitPanel(Graphics g, Monster m, int side) {
		int lh = GameCanvas.font.getHeight();
		// The panel fills the bottom panelHeight pixels of the screen.
		int y = canvas.getHeight() - panelHeight;
		drawFrame(g, 0, y, canvas.getWidth(), panelHeight, 0);
		String text = describeUnit(m, true) + " LV:" + m.level + " " + m.faction;
		drawOutlinedText(g, text, 5, y + 3, side == -1 ? 0xFFFFFF : 0xFFB0B0, 0);
		// HP on the left half and MP on the right, each bar 20 pixels narrower than its half.
		EquipPanel.drawBar(g, 0, y + lh + 6, m.maxHp, m.hp, canvas.getWidth() / 2 - 20, 0);
		EquipPanel.drawBar(g, canvas.getWidth() / 2, y + lh + 6, m.maxMp, m.mp, canvas.getWidth() / 2 - 20, 1);
	}

	void drawSkillList(Graphics g) {
		Monster m = attackerUnit;
		int lh = GameCanvas.font.getHeight();
		String[] items = new String[m.skillCount];
		for (int i = 0; i < items.length; i++) {
			// Each row is the skill's name and its MP cost from SkillData.
			items[i] = SkillData.getName(m.skills[i][0], this) + " 消耗 " + SkillData.getMpCost(m.skills[i][0], this);
		}
		int w = canvas.getWidth() - 40;
		drawMenuList(g, items, 20, 20, w, lh * items.length + 10, listCursor);
		fillSkillLines();
		int y = canvas.getHeight() - lh - 14;
		drawFrame(g, 0, y, canvas.getWidth(), lh + 14, -1);
		// The text under the list is the line of StoryScreen.scrollLines at scrollOffset, statics
		// shared with StoryScreen.
		GraphicsUtil.drawColoredText(canvas, g, StoryScreen.scrollLines[StoryScreen.scrollOffset], 10, y + 7, 0);
		GraphicsUtil.drawTiledFrame(canvas, g, lrArrowImage, 0, y + 1, 8, 14, 0);
		GraphicsUtil.drawTiledFrame(canvas, g, lrArrowImage, canvas.getWidth() - 8, y + 1, 8, 14, 1);
	}

	/** The description lines of the skill under the cursor, that the skill list steps through. */
	void fillSkillLines() {
		// Lines are built only while scrollLines is null, so the cursor's new skill is described
		// only after scrollLines has been set back to null.
		if (StoryScreen.scrollLines == null) {
			StoryScreen.scrollLines = GraphicsUtil.wrapText(SkillData.getDescription(attackerUnit.skills[listCursor][0], this), canvas.getWidth() - 20, canvas);
			StoryScreen.scrollOffset = 0;
		}
	}

	// ---- the bag ----

	Vector itemsOfType(int type) {
		return cellLists[type];
	}

	Vector getEntries(int typeIndex) {
		return itemsOfType(typeIndex);
	}

	void openItemBag() {
		// The current mode is pushed so that closeMenu returns to it.
		stateStack.addElement(mode + "@0");
		mode = BAG;
		itemMenu.page = 0;
		itemMenu.state = 0;
		itemMenu.cursor = 0;
	}

	/** The kinds of item on the bag's page, one entry per item id, in the order first found. */
	Vector bagEntries() {
		// Each id appears once, in first-found order: a page holding 308, 308, 309 gives [308,
		// 309].
		Vector items = itemsOfType(itemMenu.pageTypes[itemMenu.page]);
		Vector ids = new Vector();
		for (int i = 0; i < items.size(); i++) {
			Integer id = new Integer(((Equipment) items.elementAt(i)).typeId);
			if (!ids.contains(id)) {
				ids.addElement(id);
			}
		}
		return ids;
	}

	void drawBag(Graphics g) {
		int lh = GameCanvas.font.getHeight();
		int w = canvas.getWidth() - 20;
		int h = lh * 6 + 10;
		int y = canvas.getHeight() - h >> 1;
		drawFrame(g, 10, y, w, h, 0);
		String title = "物品行囊 - " + Equipment.types[itemMenu.pageTypes[itemMenu.page]].name;
		drawOutlinedText(g, title, canvas.getWidth() - GameCanvas.font.stringWidth(title) >> 1, y + 5, 0xEAFF00, 0);
		GraphicsUtil.drawTiledFrame(canvas, g, lrArrowImage, 12, y + 3, 8, 14, 0);
		GraphicsUtil.drawTiledFrame(canvas, g, lrArrowImage, canvas.getWidth() - 20, y + 3, 8, 14, 1);
		Vector ids = bagEntries();
		Vector items = itemsOfType(itemMenu.pageTypes[itemMenu.page]);
		if (ids.size() == 0) {
			drawOutlinedText(g, "没有物品", 30, y + 5 + lh, 0xFFFFFF, 0);
		}
		for (int i = 0; i < ids.size(); i++) {
			int id = ((Integer) ids.elementAt(i)).intValue();
			int n = 0;
			// Each id's count is found by walking the whole page, e.g. 308 x2.
			for (int k = 0; k < items.size(); k++) {
				n += ((Equipment) items.elementAt(k)).typeId == id ? 1 : 0;
			}
			drawOutlinedText(g, Equipment.getName(null, id, this) + " x" + n, 30, y + 5 + (i + 1) * lh, 0xFFFFFF, 0);
		}
		if (itemMenu.state == 1) {
			// The cursor row is offset by one line because the title fills the first.
			g.drawImage(cursorImage, 16 + tick / 5 % 2, y + 5 + (itemMenu.cursor + 1) * lh + (lh - cursorImage.getHeight()) / 2, 0);
		}
		drawCorners(g, true, true);
	}

	void bagKey(int keyCode) {
		// State 1 is entered only when count is above zero, which the modulo steps below need.
		int count = bagEntries().size();
		if (itemMenu.state == 0) {
			switch (keyCode) {
			case -7:
				closeMenu();
				break;
			case -3:
			case 52:
				itemMenu.page = (itemMenu.page + itemMenu.pageTypes.length - 1) % itemMenu.pageTypes.length;
				break;
			case -4:
			case 54:
				itemMenu.page = (itemMenu.page + 1) % itemMenu.pageTypes.length;
				break;
			case -6:
			case -5:
			case -2:
			case 53:
			case 56:
				if (count > 0) {
					itemMenu.state = 1;
					itemMenu.cursor = 0;
				}
				break;
			}
			return;
		}
		switch (keyCode) {
		case -7:
			itemMenu.state = 0;
			break;
		case -1:
		case 50:
			itemMenu.cursor = (itemMenu.cursor + count - 1) % count;
			break;
		case -2:
		case 56:
			itemMenu.cursor = (itemMenu.cursor + 1) % count;
			break;
		case -6:
		case -5:
		case 53:
			// Capture items can be used only from their own page and only when the mode beneath
			// the bag is 88, target selection.
			if (itemMenu.pageTypes[itemMenu.page] == 3 && stateStack.lastElement().equals("88@0")) {
				useCaptureItem(((Integer) bagEntries().elementAt(itemMenu.cursor)).intValue());
			}
			break;
		}
	}

	/** Uses up one capture item of this id on the battle's target and starts the capture. */
	void useCaptureItem(int id) {
		Vector items = itemsOfType(3);
		Equipment item = null;
		// The id comes from bagEntries of this same list, so the loop meets an item of that id.
		for (int i = 0; item == null; i++) {
			if (((Equipment) items.elementAt(i)).typeId == id) {
				item = (Equipment) items.elementAt(i);
			}
		}
		items.removeElement(item);
		// Two pops: the first leaves the bag for mode 88, the second leaves target selection for
		// the mode under it, before the capture starts.
		closeMenu();
		closeMenu();
		battle.startCapture(battle.tryCapture(item, enemyUnit));
	}

	// ---- the status panel ----

	void openStatusPanel(Monster m) {
		// Stats are refreshed before the panel shows them, and openAnim 1 starts the panel's
		// opening steps.
		Monster.refreshStats(m);
		equipPanel.hero = m;
		equipPanel.heroAnim = Monster.getAnimation(m.kind, this);
		equipPanel.tabIndex = 0;
		equipPanel.cursor = 0;
		stateStack.addElement(mode + "@0");
		openAnim = 1;
		mode = 20;
	}

	void closeStatusPanel() {
		// The mode is restored before the panel's resources are released.
		closeMenu();
		equipPanel.releaseResources();
	}

	// ---- drawing helpers ----

	/** A panel: style -1 a dark text box, 0 a framed box, 1 the outer frame of a page. */
	static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
		// Fill colour by style: darkest for -1, blue for 0, purple for 1.
		g.setColor(style == -1 ? 0x101820 : style == 0 ? 0x1E3A5A : 0x2A2440);
		g.fillRect(x, y, w, h);
		g.setColor(style == 1 ? 0xD4BE00 : 0xA0C8F0);
		g.drawRect(x, y, w - 1, h - 1);
		// Text boxes (-1) get only the outer line; other styles also get an inner line two pixels
		// in.
		if (style != -1) {
			g.setColor(0x0E334A);
			g.drawRect(x + 2, y + 2, w - 5, h - 5);
		}
	}

	/** Marks the soft keys in the bottom corners: left confirms, right goes back. */
	static void drawCorners(Graphics g, boolean left, boolean right) {
		int h = canvas.getHeight();
		int w = canvas.getWidth();
		g.setColor(0xEAFF00);
		if (left) {
			// Each mark is a right triangle with 8-pixel legs in its corner.
			g.fillTriangle(0, h, 0, h - 8, 8, h);
		}
		if (right) {
			g.fillTriangle(w, h, w, h - 8, w - 8, h);
		}
	}

	/** Labels the soft keys of a question: left yes, right no. */
	static void drawYesNo(Graphics g) {
		int y = canvas.getHeight() - GameCanvas.font.getHeight() - 2;
		drawOutlinedText(g, "是", 2, y, 0xFFFFFF, 0);
		drawOutlinedText(g, "否", canvas.getWidth() - GameCanvas.font.stringWidth("否") - 2, y, 0xFFFFFF, 0);
	}

	static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor) {
		GraphicsUtil.drawOutlinedText(g, text, x, y, color, outlineColor, 0);
	}

	/** Draws a number with the digit images and returns its width. */
	static int drawSignedDigits(Graphics g, int value, int x, int y) {
		String digits = String.valueOf(value);
		for (int i = 0; i < digits.length(); i++) {
			char c = digits.charAt(i);
			// Frame c - '0' for a digit and 11 for '-', 7 pixels per character: -25 draws three
			// frames and returns 21.
			GraphicsUtil.drawTiledFrame(canvas, g, charImage, x + i * 7, y, 7, 10, c == '-' ? 11 : c - '0');
		}
		return digits.length() * 7;
	}

	static String levelTag(int level) {
		return "*LV /" + level;
	}

	void drawFactionTag(Graphics g, String text, int x, int y) {
		g.setColor(0x8A2020);
		g.fillRect(x, y, 26, GameCanvas.font.getHeight());
		drawOutlinedText(g, text, x + 1, y, 0xFFFFFF, 0);
	}

	/** The EXP pair of the status panel, drawn as "EXP cap/current". */
	int drawStatRow(Graphics g, int x, int y, int current, int cap) {
		drawOutlinedText(g, "EXP", x, y - 1, 0xEAFF00, 0);
		// The cap is drawn first, then the '/' frame 10, then current: cap 110 and current 80
		// return 30 + 21 + 12 + 14 = 77.
		int w = 30 + drawSignedDigits(g, cap, x + 30, y + 2);
		GraphicsUtil.drawTiledFrame(canvas, g, charImage, x + w, y + 1, 7, 10, 10);
		return w + 12 + drawSignedDigits(g, current, x + w + 12, y + 2);
	}

	void drawMenuList(Graphics g, String[] items, int x, int y, int w, int h, int cursor) {
		int lh = GameCanvas.font.getHeight();
		drawFrame(g, x, y, w, h, 0);
		for (int i = 0; i < items.length; i++) {
			drawOutlinedText(g, items[i], x + 18, y + 5 + i * lh, 0xFFFFFF, 0);
		}
		// The cursor is centred on its row and shifts one pixel every 5 ticks.
		g.drawImage(cursorImage, x + 4 + tick / 5 % 2, y + 5 + cursor * lh + (lh - cursorImage.getHeight()) / 2, 0);
	}

	/** The progress bar of a loading step; the caller sets its own mode again when it is done. */
	static void advanceProgress(int step, boolean last) {
		mode = 15;
		// The last step resets progress to 0; other steps add up but stop at 100.
		progress = last ? 0 : Math.min(progress + step, 100);
	}

	static void drawProgress(Graphics g) {
		int w = canvas.getWidth() - 40;
		int y = canvas.getHeight() / 2;
		g.setColor(0xFFFFFF);
		g.drawRect(20, y, w, 8);
		g.fillRect(20, y, w * progress / 100, 8);
	}

	static int snapX(int x) {
		// Rounds down to a multiple of 16 for positive values (37 gives 32); integer division
		// rounds negative values toward zero.
		return x / 16 * 16;
	}

	static int snapY(int y) {
		return y / 16 * 16;
	}

	/** Returns to the mode saved by the last menu that opened. */
	static void closeMenu() {
		// An empty stack leaves mode unchanged; otherwise the part before "@" becomes the mode, so
		// "88@0" gives 88.
		if (stateStack.size() > 0) {
			String state = (String) stateStack.lastElement();
			stateStack.removeElementAt(stateStack.size() - 1);
			mode = Integer.parseInt(state.substring(0, state.indexOf("@")));
		}
	}

	// ---- messages ----

	static void displayMessage(String text, Image icon) {
		// Every call resets msgAsk and the reveal, so the asking variants set msgAsk only after
		// it.
		msgText = text;
		msgAsk = 0;
		msgShown = 0;
	}

	/** Asks a question whose yes sets confirmPending and runs the asking action again. */
	static void showMessage(String question) {
		displayMessage(question, null);
		msgAsk = 1;
	}

	/** Asks a question whose yes sets escapeConfirmed and runs the escape again. */
	static void displayMessageText(String question) {
		displayMessage(question, null);
		msgAsk = 2;
	}

	/** Shows one more character of the message; true once all of it shows. */
	static boolean nextText() {
		if (msgText != null && msgShown < msgText.length()) {
			// msgShown grows by 2 per call and can end one past the length, which drawMessageBox
			// clamps with Math.min.
			msgShown += 2;
		}
		return msgText == null || msgShown >= msgText.length();
	}

	/** True once no message is open. */
	static boolean checkFadeDone() {
		return msgText == null;
	}

	static void drawMessageBox(Graphics g) {
		if (msgText == null) {
			return;
		}
		int w = canvas.getWidth() - 20;
		String[] lines = GraphicsUtil.wrapText(msgText.substring(0, Math.min(msgShown, msgText.length())) + " ", w - 10, canvas);
		int lh = GameCanvas.font.getHeight();
		int h = lh * lines.length + 10;
		int y = canvas.getHeight() - h >> 1;
		drawFrame(g, 10, y, w, h, 0);
		for (int i = 0; i < lines.length; i++) {
			GraphicsUtil.drawColoredText(canvas, g, lines[i], 15, y + 5 + i * lh, 0);
		}
		// Questions get yes/no labels except in mode 35, where any dismissal calls replaceFallen.
		if (msgAsk != 0 && mode != 35) {
			drawYesNo(g);
		} else {
			drawCorners(g, true, true);
		}
	}

	void messageKey(int keyCode) {
		// Only the yes keys and the right soft key dismiss a message; all other keys are ignored.
		boolean yes = keyCode == -6 || keyCode == -5 || keyCode == 53;
		if (!yes && keyCode != -7) {
			return;
		}
		// msgAsk is read before msgText is cleared, since the actions below may open a new message
		// that resets it.
		int ask = msgAsk;
		// msgText is cleared before the actions, so a message that they open stays shown.
		msgText = null;
		if (mode == 35) {
			battle.replaceFallen();
		} else if (yes && ask == 1) {
			confirmPending = true;
			equipPanel.confirmMenuAction();
		} else if (yes && ask == 2) {
			escapeConfirmed = true;
			battle.handleMenuCommand("逃跑");
		}
	}

	// ---- saved game helpers ----

	Equipment findEquipment(int id) {
		for (int i = 0; i < cellLists.length; i++) {
			for (int k = 0; k < cellLists[i].size(); k++) {
				if (((Equipment) cellLists[i].elementAt(k)).typeId == id) {
					return (Equipment) cellLists[i].elementAt(k);
				}
			}
		}
		// The first bag item of that id on any page; with none, a new level 0 item that lies in no
		// list.
		return new Equipment(this, id, 0);
	}

	Effect addEffect(int characterId, int x, int y, int level, int turns) {
		Effect e = new Effect();
		// Only characterId and turns are kept on the effect appended to the saved effects list.
		e.characterId = characterId;
		e.turns = turns;
		effects.addElement(e);
		return e;
	}

	void loadRequirements(int id, String requirement) {
		// Keyed by an Integer wrapper, since a Hashtable holds objects only.
		requirements.put(new Integer(id), requirement);
	}
}
