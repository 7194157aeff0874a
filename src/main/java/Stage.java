/**
 * The island's areas. Each area has its battle background and the wild monster kinds met there.
 */
public class Stage {
	static String[] layers = {"森林", "山洞", "雪地"};
	static String[] backgrounds = {"/attack/senlin.png", "/attack/dong.png", "/attack/xuedi.png"};
	/** Wild kinds of each area; the last kind of the cave is a story character. */
	static int[][] wildKinds = {{0, 3}, {3, 6, 30}, {6, 0}};
}
