/**
 * Maps an achievement index from 0 to 21 to display text: getTitle returns the title string and
 * getAchievement returns the condition text stored at the same index of a parallel array.
 */
public class AchievementTexts {
	public static String getTitle(int index) {
		// The bound 22 equals the array length, so any index outside 0..21, negatives included,
		// gets the placeholder instead of throwing.
		if (index >= 0 && index < 22) {
			String[] titles = {
				"【漂流者】", 
				"【初级诱惑】", 
				"【高级诱惑】", 
				"【翻牌者】", 
				"【五凤迎龙】", 
				"【霸气万人迷】", 
				"【玉树临风】", 
				"【善解人意】", 
				"【潘安之貌】", 
				"【风流倜傥】", 
				"【举案齐眉】", 
				"【霸气爷们】", 
				"【任务达人】", 
				"【万贯家财】", 
				"【寡妇缔造者】", 
				"【悲剧缔造者】", 
				"【怨念缔造者】", 
				"【寡妇吟唱者】", 
				"【悲剧吟唱者】", 
				"【怨念吟唱者】", 
				"【终结者】", 
				"【铁血真汉子】"
			};
			
			return titles[index];
		} else
			return "??未知称号??";
	}
	
	/**
	 * Uses the same index range as getTitle, but an out-of-range index yields an empty string
	 * rather than a placeholder.
	 */
	public static String getAchievement(int index) {
		if (index >= 0 && index < 22) {
			String[] achievements = {
				"刚刚到达岛上获得称号", 
				"队伍中第一次有野外的妹妹加入", 
				"队伍中有十个野外妹妹加入", 
				"相册中收集全所有的六张照片", 
				"队伍中有五人加入", 
				"所有的妹妹都加入了队伍", 
				"与队伍中五个妹妹的关系达到了亲昵", 
				"与队伍中十个妹妹的关系达到了亲昵", 
				"与队伍中五个妹妹的关系达到了暧昧", 
				"与队伍中十个妹妹的关系达到了暧昧", 
				"与队伍中五个妹妹的关系达到了形影不离", 
				"与队伍中十个妹妹的关系达到了形影不离", 
				"完成了十个任务", 
				"游戏币的总数超过10000", 
				"凄凉墓碑总数累计超过20个", 
				"悲剧墓碑总数累计超过20个", 
				"怨念墓碑总数累计超过20个", 
				"凄凉墓碑总数累计超过40个", 
				"悲剧墓碑总数累计超过40个", 
				"怨念墓碑总数累计超过40个", 
				"三个墓碑各自累计超过50个", 
				"获得其余全部称号"
			};
			
			return achievements[index];
		} else
			return "";
	}
}
