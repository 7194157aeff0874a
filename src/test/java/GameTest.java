import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class GameTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		for (int i = 0; i < 100 && canvas == null; i++) {
			Thread.sleep(50);
			if (MIDletBridge.getCurrentMIDlet() != null) {
				canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			}
		}
	}

	@Test
	public void startShowsLogosThenMusicPrompt() throws Exception {
		assertTrue(canvas.currentScreen instanceof StartScreen);
		System.out.println("size " + canvas.getWidth() + "x" + canvas.getHeight());
		for (int i = 0; i < 200 && !(canvas.currentScreen instanceof StoryScreen); i++) Thread.sleep(50);
		assertTrue(canvas.currentScreen instanceof StoryScreen);
		assertEquals(0, GameScreen.mode);
	}
}
