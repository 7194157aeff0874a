/**
 * A status on a battle unit (kind 0 damage, 1 heal, 2 sleep, 3 poison, 4 freeze, 5 burn, 6 regen,
 * others change a stat), and, in the save, an effect placed on the map by character id.
 */
public class Effect {
	int kind;
	int change;
	int amount;
	int turns;
	boolean hit;
	int characterId;
}
