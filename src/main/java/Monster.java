import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A fighter: the player's or a wild one. The species table gives each kind its name, race, capture
 * grade, rank, animation, stats, growth and skills; kind + 1 is the evolved form. Per battle tick,
 * updateMonster moves a unit through its state: 0 idle, 1 attack move, 2 hurt, 4 switch or death
 * move, 5 held, 6 casting (aura drawn), 8 move finished.
 */
public class Monster {
	static final int[] KINDS = {0, 1, 3, 4, 6, 7, 30};
	static final String[] NAMES = {"火狐", "炎狐", "水灵", "海灵", "石怪", "岩魔", "山神"};
	static final int[] RACES = {1, 1, 2, 2, 3, 3, 4};
	static final String[] RACE_NAMES = {"", "火系", "水系", "土系", "风系"};
	static final int[] CAPTURE_GRADES = {0, 1, 0, 1, 1, 2, 3};
	static final int[] RANKS = {0, 1, 0, 1, 0, 1, 3};
	static final String[] RANK_NAMES = {"普通", "精英", "稀有", "传说"};
	/** Per kind, rows maxHp, maxMp, attack, defense, speed, magic of {base, per level, 0}. */
	static final int[][][] GROWTH = {
		{{120, 12, 0}, {30, 3, 0}, {40, 4, 0}, {50, 5, 0}, {90, 3, 0}, {60, 5, 0}},
		{{180, 16, 0}, {45, 4, 0}, {55, 5, 0}, {70, 6, 0}, {110, 4, 0}, {80, 6, 0}},
		{{140, 14, 0}, {40, 4, 0}, {45, 4, 0}, {45, 4, 0}, {80, 3, 0}, {70, 6, 0}},
		{{200, 18, 0}, {55, 5, 0}, {60, 5, 0}, {60, 5, 0}, {100, 4, 0}, {90, 7, 0}},
		{{160, 15, 0}, {20, 2, 0}, {60, 5, 0}, {55, 5, 0}, {60, 2, 0}, {30, 3, 0}},
		{{230, 20, 0}, {30, 3, 0}, {80, 6, 0}, {70, 6, 0}, {70, 3, 0}, {40, 4, 0}},
		{{600, 30, 0}, {200, 10, 0}, {120, 8, 0}, {130, 8, 0}, {120, 5, 0}, {150, 9, 0}}
	};
	static final int[] LUCKS = {20, 25, 30, 35, 15, 20, 50};
	/** Skills of each kind as {id, level}. */
	static final int[][][] SKILLS = {
		{{1, 1}, {2, 1}, {49, 1}}, {{1, 2}, {2, 2}, {49, 1}},
		{{3, 1}, {4, 1}, {5, 1}}, {{3, 2}, {4, 2}, {5, 2}},
		{{24, 1}, {7, 1}}, {{24, 2}, {7, 2}},
		{{1, 3}, {3, 3}, {5, 3}}
	};
	/** The slot types of every fighter's armour: clothes and ornament. */
	static final int[] SLOT_TYPES = {1, 2};

	static Hashtable animations = new Hashtable();

	// saved fields
	String name;
	boolean captured;
	int level = 1;
	boolean shiny;
	int kind;
	int hp, maxHp, mp, attack, defense, speed, exp, reward, cost, magic, agility, luck, rank, stamina, tier, gradeA, gradeB, cooldown;
	boolean poisoned;
	int stunned, resist, charm, element;
	int[][] growth = new int[6][3];
	boolean[] toggles = new boolean[2];
	Equipment weapon;
	Equipment[] armors = new Equipment[SLOT_TYPES.length];
	int[] slotTypes = SLOT_TYPES;

	// derived from kind, level and equipment by refreshStats
	int maxMp;
	int baseAttack, baseDefense, baseSpeed, baseMagic, baseLuck;
	/** Pairs drawn as current and cap on the status panel: HP, MP and EXP. */
	int shownHp, shownMaxHp, shownMp, shownMaxMp, shownExp, shownNextExp;
	int levelKey;
	int evolved;
	String faction;
	int[][] skills = new int[0][2];
	int skillCount;
	int nextExp;

	// battle state
	int state;
	boolean alive = true;
	boolean waiting;
	boolean fresh;
	int actionBar;
	Effect effect;
	Effect status;
	int animRow;
	int frame;
	int spriteW, spriteH, posX, posY;
	AnimConfig aura;
	int moveTimer;
	int moveX;
	int hurtValue;

	public Monster(GameScreen game, int kind) {
		this.kind = kind;
		this.name = getName(kind, game);
		int[][] table = GROWTH[row(kind)];
		for (int i = 0; i < 6; i++) {
			growth[i][0] = table[i][0];
			growth[i][1] = table[i][1];
		}
		refreshStats(this);
		hp = maxHp;
		mp = maxMp;
	}

	static int row(int kind) {
		return GraphicsUtil.indexOf(KINDS, kind);
	}

	static String getName(int kind, GameScreen game) {
		return NAMES[row(kind)];
	}

	static String getCharName(int kind, GameScreen game) {
		return getName(kind, game);
	}

	static int getRace(int kind, GameScreen game) {
		return RACES[row(kind)];
	}

	static int getCaptureGrade(int kind, GameScreen game) {
		return CAPTURE_GRADES[row(kind)];
	}

	static int getRank(int kind, GameScreen game) {
		return RANKS[row(kind)];
	}

	static String getRankName(int rank) {
		return RANK_NAMES[rank];
	}

	/** The score group a kind counts in: its race, 0 to 3. */
	static int category(int kind, GameScreen game) {
		return getRace(kind, game) - 1;
	}

	static Animation getAnimation(int kind, GameScreen game) {
		Animation anim = (Animation) animations.get(new Integer(kind));
		if (anim == null) {
			anim = new Animation("/monster/" + kind + ".ani");
			animations.put(new Integer(kind), anim);
		}
		return anim;
	}

	static void releaseImage(int kind) {
		Animation.release((Animation) animations.remove(new Integer(kind)));
	}

	static void clearAll() {
		animations.clear();
	}

	/** Recomputes what follows from kind, level and equipment: skills, stats and the caps. */
	static void refreshStats(Monster m) {
		int r = row(m.kind);
		int l = m.level - 1;
		m.skills = SKILLS[r];
		m.skillCount = m.skills.length;
		m.faction = RACE_NAMES[RACES[r]];
		m.rank = RANKS[r];
		m.maxHp = m.growth[0][0] + m.growth[0][1] * l;
		m.maxMp = m.growth[1][0] + m.growth[1][1] * l;
		m.baseAttack = m.growth[2][0] + m.growth[2][1] * l;
		m.baseDefense = m.growth[3][0] + m.growth[3][1] * l;
		m.baseSpeed = m.growth[4][0] + m.growth[4][1] * l;
		m.baseMagic = m.growth[5][0] + m.growth[5][1] * l;
		m.baseLuck = LUCKS[r];
		m.attack = m.baseAttack + Equipment.bonus(m.weapon);
		m.defense = m.baseDefense + Equipment.bonus(m.armors[findSlot(m, 1)]);
		m.luck = m.baseLuck + Equipment.bonus(m.armors[findSlot(m, 2)]);
		m.speed = m.baseSpeed;
		m.magic = m.baseMagic;
		m.nextExp = GameScreen.instance.expForLevel(m, m.level);
		m.levelKey = m.level;
		m.shownHp = m.hp;
		m.shownMaxHp = m.maxHp;
		m.shownMp = m.mp;
		m.shownMaxMp = m.maxMp;
		m.shownExp = m.exp;
		m.shownNextExp = m.nextExp;
	}

	/** The armour slot that holds items of this slot type. */
	static int findSlot(Monster m, int slotType) {
		return GraphicsUtil.indexOf(m.slotTypes, slotType);
	}

	static boolean hasSkillFlag(Monster m, int skillId) {
		return GameScreen.instance.skillValue(m, skillId) != 0;
	}

	/** A status lands only on a unit that has none of its kind yet. */
	static boolean isVulnerable(Monster m, int effectKind) {
		return effectKind >= 7 ? m.effect == null : m.status == null;
	}

	/** Ends a timed stat change: the stats go back to what level and equipment give. */
	static void clearDebuff(Monster m) {
		refreshStats(m);
	}

	static void initMonster(Monster m) {
		m.state = 0;
		m.animRow = 0;
		m.frame = 0;
		m.moveTimer = 0;
		m.moveX = 0;
		m.aura = null;
	}

	/** Readies a unit that takes a place in a column, -1 the player's and 1 the enemy's. */
	static void setTeam(Monster m, int side) {
		initMonster(m);
		m.actionBar = 0;
		m.waiting = false;
	}

	static void draw(Monster m, Graphics g, Animation anim, int x, int y, int facing) {
		if (m.state == 8) {
			return;
		}
		if (m.state == 2 && m.moveTimer % 2 == 0) {
			x += 2;
		}
		if (!m.alive && m.state != 4 && GameScreen.tick % 4 < 2) {
			return;
		}
		Animation.draw(anim, g, x - facing * m.moveX, y, m.animRow, m.frame % Animation.frameCount(anim, m.animRow), facing == -1);
		if (m.state == 2 && m.hurtValue != 0) {
			GameScreen.drawOutlinedText(g, String.valueOf(m.hurtValue), x, y - 50 - m.moveTimer * 2, m.hurtValue < 0 ? 0xFF3030 : 0x30FF30, 0);
		}
	}

	static void startMove(Monster m, int state, int animRow) {
		m.state = state;
		m.animRow = animRow;
		m.frame = 0;
		m.moveTimer = 0;
	}

	static void changeHp(Monster target, int change) {
		target.hp += change;
		if (target.hp > target.maxHp) {
			target.hp = target.maxHp;
		}
		if (target.hp <= 0) {
			target.hp = 0;
			target.alive = false;
		}
		target.hurtValue = change;
		if (change < 0) {
			startMove(target, 2, 2);
		}
	}

	/** A plain attack of side's unit on the other side's current unit. */
	static void applyAttack(Monster actor, int value, boolean critical, int side) {
		Monster target = side == -1 ? GameScreen.instance.enemyUnit : GameScreen.instance.attackerUnit;
		startMove(actor, 1, 1);
		changeHp(target, value);
		if (value == 0) {
			target.hurtValue = 0;
			startMove(target, 2, 0);
		}
	}

	static void applySkill(Monster actor, int skillId, Effect[] effects, int skillLevel, Monster[] targets) {
		startMove(actor, 6, 3);
		actor.aura = new AnimConfig(GameScreen.instance);
		actor.aura.load("/magic/cast");
		for (int i = 0; i < targets.length; i++) {
			Monster t = targets[i];
			Effect e = effects[i];
			if (e.change != 0) {
				changeHp(t, e.change);
			}
			if (e.hit && e.kind >= 2 && e.kind <= 6) {
				t.status = e;
			} else if (e.hit && e.kind >= 7 && e.kind <= 10) {
				t.effect = e;
				int cut = e.amount;
				switch (e.kind) {
				case 7: t.attack -= t.attack * cut / 100; break;
				case 8: t.defense -= t.defense * cut / 100; break;
				case 9: t.speed -= t.speed * cut / 100; break;
				default: t.magic -= t.magic * cut / 100; break;
				}
			}
		}
	}

	/** Starts the move out of the column, for a switch or a death. */
	static void applyMove(Monster m, int side) {
		startMove(m, 4, 0);
	}

	static void updateMonster(Monster m) {
		m.moveTimer++;
		int frames = Animation.frameCount(getAnimation(m.kind, GameScreen.instance), m.animRow);
		switch (m.state) {
		case 1:
			m.moveX = (m.moveTimer < 5 ? m.moveTimer : 10 - m.moveTimer) * 6;
			m.frame = m.moveTimer / 3 % frames;
			if (m.moveTimer >= 10) {
				initMonster(m);
			}
			break;
		case 2:
			if (m.moveTimer >= 8) {
				initMonster(m);
				m.hurtValue = 0;
			}
			break;
		case 4:
			m.moveX = -m.moveTimer * 8;
			if (m.moveTimer >= 10) {
				m.state = 8;
				m.moveX = 0;
			}
			break;
		case 6:
			m.frame = m.moveTimer / 3 % frames;
			if (m.moveTimer >= 12) {
				initMonster(m);
			}
			break;
		}
	}
}
