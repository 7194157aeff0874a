import java.util.Hashtable;
import java.util.Vector;

/**
 * An item in the bag or on a fighter. typeId is the item id in the table below and level its
 * enhancement. The type index is the item's kind of slot: 0 weapon, 1 clothes, 2 ornament,
 * 3 capture items; it is also the bag page the item lies on and, for armour, the slot type.
 */
public class Equipment {
	static class Type {
		String name;
		int iconFrame;
		boolean canDiscard;

		Type(String name, int iconFrame, boolean canDiscard) {
			this.name = name;
			this.iconFrame = iconFrame;
			this.canDiscard = canDiscard;
		}
	}

	static Type[] types = {new Type("武器", 0, true), new Type("衣服", 1, true), new Type("饰品", 2, true), new Type("道具", 3, false)};

	static final int[] IDS = {101, 102, 201, 301, 308, 309, 310};
	static final String[] NAMES = {"木剑", "铁剑", "布衣", "护身符", "迷魂香", "迷情香", "倾城香"};
	static final int[] TYPE_INDEXES = {0, 0, 1, 2, 3, 3, 3};
	/** The stat an item raises on its wearer, per level: attack for weapons, defense or luck. */
	static final int[] BONUSES = {10, 18, 8, 6, 0, 0, 0};
	static final int[] COLORS = {0xFFFFFF, 0x66CCFF, 0xFFFFFF, 0xFFCC00, 0xFF99CC, 0xFF66AA, 0xFF3366};
	static final String[] LINES = {
		"普通的木剑。", "锋利的铁剑。", "朴素的布衣。", "带来好运的护身符。",
		"收服时使用，*成功率小幅提升/。", "收服时使用，*成功率提升/。", "收服时使用，*成功率大幅提升/。"
	};

	/** Description texts already built, by item id. */
	static Hashtable cache = new Hashtable();

	int typeId;
	int level;
	int kind;
	Vector parts = new Vector();

	public Equipment(GameScreen game, int typeId, int level) {
		this.typeId = typeId;
		this.level = level;
	}

	static int row(int typeId) {
		return GraphicsUtil.indexOf(IDS, typeId);
	}

	static int getTypeIndex(int typeId, GameScreen game) {
		return TYPE_INDEXES[row(typeId)];
	}

	static int getIconFrame(int typeIndex, GameScreen game) {
		return types[typeIndex].iconFrame;
	}

	static int[] getColors(int typeId, GameScreen game) {
		int c = COLORS[row(typeId)];
		return new int[] {c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF};
	}

	static String getName(Equipment item, int typeId, GameScreen game) {
		return NAMES[row(typeId)];
	}

	static String getSlotName(int slotType) {
		return types[slotType].name;
	}

	static boolean isWeapon(int typeId, GameScreen game) {
		return getTypeIndex(typeId, game) == 0;
	}

	/** The stat bonus this item gives at its level; none for an empty slot. */
	static int bonus(Equipment item) {
		return item == null ? 0 : BONUSES[row(item.typeId)] * (item.level + 1);
	}

	static String getItemLines(Equipment item, int typeId, GameScreen game) {
		String key = typeId + "/" + item.level;
		String lines = (String) cache.get(key);
		if (lines == null) {
			lines = NAMES[row(typeId)] + "&" + LINES[row(typeId)];
			if (bonus(item) > 0) {
				lines += "&$" + (isWeapon(typeId, game) ? "攻击" : getTypeIndex(typeId, game) == 1 ? "防御" : "幸运") + "+" + bonus(item);
			}
			cache.put(key, lines);
		}
		return lines;
	}

	static void clearCache() {
		cache.clear();
	}
}
