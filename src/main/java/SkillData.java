/**
 * The skill table. Mode is the target shape: 0 one foe, 1 all foes, 2 one ally, 3 all allies.
 * Category becomes Effect.kind: 0 damage, 1 heal, 2 sleep, 3 poison, 4 freeze, 5 burn, 6 regen,
 * 7 to 10 lower a stat for some turns. Ids 49 to 58 are passive.
 */
public class SkillData {
	/**
	 * Parallel tables: every array below is read at the position index(skillId) finds in IDS, so
	 * all must keep the same order and length. Id 24, for example, sits at position 6 and so has
	 * mode 0, category 0 and MP cost 4.
	 */
	static final int[] IDS = {1, 2, 3, 4, 5, 7, 24, 49};
	static final String[] NAMES = {"火球术", "烈焰风暴", "治愈术", "群体治愈", "毒雾", "破甲术", "猛击", "虚实术"};
	static final int[] MODES = {0, 1, 2, 3, 0, 0, 0, 0};
	static final int[] CATEGORIES = {0, 0, 1, 1, 3, 7, 0, 0};
	static final int[] DAMAGE_RATES = {5, 3, 20, 10, 0, 2, 4, 0};
	static final int[] BASE_DAMAGES = {0, 0, 30, 20, 15, 20, 0, 0};
	static final int[] DURATIONS = {0, 0, 0, 0, 3, 3, 0, 0};
	/**
	 * Only the two skills with a three-turn duration have a chance to land their effect: 80 for id
	 * 5 and 70 for id 7.
	 */
	static final int[] EFFECT_CHANCES = {0, 0, 0, 0, 80, 70, 0, 0};
	/**
	 * BattleTest expects casting id 1 to take exactly its 5 here from the caster's MP.
	 */
	static final int[] MP_COSTS = {5, 12, 6, 15, 6, 8, 4, 0};
	static final String[] DESCRIPTIONS = {
		"向一个敌人发出火球，造成#法术伤害/。",
		"烈焰席卷#全体敌人/，造成法术伤害。",
		"为一个同伴恢复$体力/。",
		"为$全体同伴/恢复体力。",
		"毒雾笼罩一个敌人，使其#中毒/数回合，每回合损失体力。",
		"削弱一个敌人的#攻击/数回合。",
		"以*攻击力/猛击一个敌人。",
		"被动技能：受到物理攻击时有机会*无视伤害/。"
	};

	static int index(int skillId) {
		return GraphicsUtil.indexOf(IDS, skillId);
	}

	static String getName(int skillId, GameScreen game) {
		return NAMES[index(skillId)];
	}

	static int getMode(int skillId, GameScreen game) {
		return MODES[index(skillId)];
	}

	static int getCategory(int skillId, GameScreen game) {
		return CATEGORIES[index(skillId)];
	}

	static int getDamageRate(int skillId, GameScreen game) {
		return DAMAGE_RATES[index(skillId)];
	}

	static int getBaseDamage(int skillId, GameScreen game) {
		return BASE_DAMAGES[index(skillId)];
	}

	static int getDuration(int skillId, GameScreen game) {
		return DURATIONS[index(skillId)];
	}

	static int getEffectChance(int skillId, GameScreen game) {
		return EFFECT_CHANCES[index(skillId)];
	}

	static int getMpCost(int skillId, GameScreen game) {
		return MP_COSTS[index(skillId)];
	}

	/**
	 * Cost and MP cost are the same number, so a change to skill costs goes in MP_COSTS alone.
	 */
	static int getCost(int skillId, GameScreen game) {
		return getMpCost(skillId, game);
	}

	static String getDescription(int skillId, GameScreen game) {
		return DESCRIPTIONS[index(skillId)];
	}
}
