import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the @logo pages of tt one after another, each an image path, then hands over to the
 * story screen's music prompt.
 */
public class StartScreen implements Screen {
	/** Ticks each page stays on screen. */
	static final int PAGE_TICKS = 40;
	GameCanvas owner;
	int page = 0;
	int pageTick = 0;
	Image pageImage = null;

	StartScreen(GameCanvas owner) {
		this.owner = owner;
	}

	static Screen getInstance(GameCanvas owner) {
		return new StartScreen(owner);
	}

	public void init() {
		page = 0;
		pageTick = 0;
	}

	public void update() {
		if (++pageTick >= PAGE_TICKS) {
			pageTick = 0;
			pageImage = null;
			page++;
		}
		if (page >= owner.pages.length && owner.pendingScreen == -1) {
			owner.screenId = 0;
			owner.pendingScreen = 1;
		}
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
		if (page < owner.pages.length) {
			pageImage = GraphicsUtil.loadImageIfNull(pageImage, owner.pages[page]);
			if (pageImage != null) {
				g.drawImage(pageImage, owner.getWidth() / 2, owner.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	public void leave() {
		pageImage = null;
	}

	public void showNotify() {
	}

	public void hideNotify() {
	}
}
