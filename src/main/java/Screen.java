import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. GameCanvas holds the current one, calls update and paint from its loop
 * thread and hands it the key and visibility events.
 */
public interface Screen {
	void init();

	void update();

	void paint(Graphics g);

	void keyPressed(int keyCode);

	void keyReleased(int keyCode);

	void leave();

	void showNotify();

	void hideNotify();
}
