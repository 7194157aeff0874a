import javax.microedition.lcdui.Image;

/**
 * A scrolled battle background. While current is null, BattleView draws GameScreen's
 * backgroundImage instead.
 */
public class Background {
	static Background current = null;
	Image image;
	int offsetX;
	int offsetY;

	Image getImage() {
		return image;
	}
}
