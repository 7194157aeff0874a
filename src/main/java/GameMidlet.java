import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It builds the one canvas, which runs the game on its own thread,
 * and shows it.
 */
public class GameMidlet extends MIDlet {
	GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	/** GameCanvas.pause() ends the game, so it is not called here; hideNotify pauses the loop. */
	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.pause();
	}
}
