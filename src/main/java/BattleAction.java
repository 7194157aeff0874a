/**
 * One queued battle event: type 1 is a plain attack, 6 a skill and 7 a switch. side -1 is the
 * player's column and 1 the enemy column.
 */
public class BattleAction {
	int type;
	int side;
	Monster actor;
	/** The substitute of a switch. */
	Monster target;
	/** HP change of a plain attack, negative for damage. */
	int value;
	boolean critical;
	int skillId = -1;
	int skillLevel = -1;
	/** Per-target HP change of a skill, paired with GameScreen.units. */
	int[] amounts;
	Effect[] effects;
}
