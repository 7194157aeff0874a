import javax.microedition.lcdui.Image;

/**
 * A map tile placed at a start position, scaled by its magnification, cut from its sheet at
 * picStart.
 */
public class Tile {
	GameScreen gameScreen;
	int startx, starty;
	int magnificationx, magnificationy;
	Image sheet;
	int picStart;

	public Tile(GameScreen gameScreen, int startx, int starty, int magnificationx, int magnificationy, Image sheet, int picStart) {
		this.gameScreen = gameScreen;
		this.startx = startx;
		this.starty = starty;
		this.magnificationx = magnificationx;
		this.magnificationy = magnificationy;
		this.sheet = sheet;
		this.picStart = picStart;
	}
}
