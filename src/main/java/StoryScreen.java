import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * StoryScreen — title-menu screen.
 * Handles loading images, title screen, intro text, help/about pages,
 * settings menu, photo gallery, item view, and screen transitions.
 */
public class StoryScreen implements Screen {

	/** Owning canvas */
	GameCanvas owner;

	// ---- Loaded resources ----
	/** Cover tile drawn over the menu and the photo viewer. */
	Image tileImage = null;
	/** Selector frame image (the highlight rectangle on the main menu). */
	Image selectorImage = null;
	/** Menu item box image drawn behind each menu entry. */
	Image menuItemImage = null;
	/** Large background image shown on the title screen. */
	Image backgroundImage = null;
	/** Star-shaped sparkle image used in the menu cursor. */
	Image starImage = null;
	/** Sprite sheet for the falling particles on the title. */
	Image fallImage = null;

	// ---- Menu state ----
	/** Currently selected menu item index (0-based). */
	int selectedIndex = 0;
	/** Total number of menu items (8 when GameCanvas.hasMoreUrl is set). */
	int menuCount = 7;
	/** Selected photo index, or selected row of the volume menu. */
	static int subIndex = 0;

	// ---- Column transition ----
	/** Image loaded for the current transition stage. */
	Image monsterImage = null;
	/** Per-column [target, current] offsets for the column slide transition. */
	int[][] rowBounds = null;
	/** Current column in the column-by-column slide transition. */
	int currentRow = 0;
	/** Width in pixels of each slide-transition column. */
	int cellWidth = 20;

	// ---- Photo gallery ----
	/** Currently displayed photo image. */
	Image photoImage = null;

	// ---- Item view ----
	/** Image of the currently displayed item. */
	Image itemImage = null;
	/** URL to open when user selects "go look" for the item. */
	String itemUrl = "";

	// ---- List of item definitions ----
	/** Item image filenames. */
	static String[] itemImages = null;
	/** Item navigation URLs. */
	static String[] itemUrls = null;
	/** Item introductory text shown on the item view. */
	static String[] itemIntros = null;
	/** Y scroll position for the item's introductory text animation. */
	int introScrollY = 0;
	/** Wrapped lines of the item intro text. */
	String[] introLines = null;

	/**
	 * Loads item configuration from the resource file.
	 * Parses item image paths, URLs, and intro texts.
	 * @param gc the canvas providing resource access
	 */
	static void loadItemConfig(GameCanvas gc) {
		// The expected layout is an "@count=N" line, then "@img=", "@url=" and "@intro=" lines for
		// each item, in that order. Each value runs from its '=' to the next CRLF, so the file
		// needs CRLF endings, including after the last value. A non-numeric count throws
		// NumberFormatException.
		String s0 = gc.readTextResource("/exiturl.txt");
		int pos0 = 0;
		pos0 = s0.indexOf("@count", pos0);
		int pos1 = s0.indexOf("=", pos0);
		int pos2 = s0.indexOf("\r\n", pos1);
		int count = Integer.parseInt(s0.substring(pos1 + 1, pos2));
		itemImages = new String[count];
		itemUrls = new String[count];
		itemIntros = new String[count];

		for (int i = 0; i < count; i++) {
			// Each search starts after the previous item's intro, so items are read strictly in
			// file order.
			pos1 = s0.indexOf("=", s0.indexOf("@img=", pos2));
			String imgPath = s0.substring(pos1 + 1, s0.indexOf("\r\n", pos1));
			pos1 = s0.indexOf("=", s0.indexOf("@url=", pos1));
			String url = s0.substring(pos1 + 1, s0.indexOf("\r\n", pos1));
			pos1 = s0.indexOf("=", s0.indexOf("@intro=", pos1));
			pos2 = s0.indexOf("\r\n", pos1);
			String intro = s0.substring(pos1 + 1, pos2);

			itemImages[i] = imgPath;
			itemUrls[i] = url;
			itemIntros[i] = intro;
		}
	}

	/**
	 * Creates a new StoryScreen.
	 * When GameCanvas.hasMoreUrl is set, the menu has one extra item (8 instead of 7).
	 * @param gc the owning canvas
	 */
	public StoryScreen(GameCanvas gc) {
		owner = gc;
		// The extra eighth entry is menu case 7.
		if (GameCanvas.hasMoreUrl) {
			menuCount = 8;
		}
	}

	/** Singleton instance. */
	static StoryScreen instance = null;

	/**
	 * Lazily obtains the singleton StoryScreen.
	 * @param gc the canvas
	 * @return the singleton
	 */
	public static StoryScreen getInstance(GameCanvas gc) {
		// The same object is returned until releaseImages clears it.
		if (instance == null) {
			instance = new StoryScreen(gc);
		}
		return instance;
	}

	/** {@inheritDoc} */
	public void showNotify() {
	}

	/** No-op for this screen. */
	public void init() {
	}

	// ---- Animation state variables ----
	/** Unused. */
	int stateCounter = 0;
	/** Unused. */
	int spareFlag = 0;
	/** Unused. */
	int spareCounter = 0;
	/** Continuous animation tick for blink effects (increments every frame). */
	static int animTick = 0;
	/** Title screen phase: 0=idle, 1=flashing, 2=menu, 9=flicker, 100-401=column transition stages. */
	int phase = 0;
	/** Accumulator advanced during the idle phase. */
	int scrollAccum = 0;
	/** List of falling particle objects. */
	java.util.Vector sprites = new java.util.Vector();
	/** Ticks spent in the flash phase before the menu appears. */
	int waitTicks = 0;
	/** Transition counter, also used as the flicker-phase timer. */
	int transitionY = 0;
	/** Screen-slide offset for the photo viewer. */
	int slideOffset = 0;
	/** Direction of last swipe: 0=none 1=left 2=right 3=initiating-left 4=initiating-right. */
	byte swipeDirection = 0;

	/**
	 * Loads all images required for the title screen animation.
	 */
	void loadImages() {
		selectedIndex = 0;
		phase = 0;
		GameScreen.advanceProgress(3, false);

		waitTicks = 0;
		scrollAccum = 0;
		GameScreen.advanceProgress(3, false);

		// The column count rounds up so a partial last column is still covered. Width 176 with
		// 20-pixel columns gives 9.
		int cols = owner.getWidth() / cellWidth;
		if (owner.getWidth() % cellWidth != 0) {
			cols++;
		}
		GameScreen.advanceProgress(3, false);

		rowBounds = new int[cols][2];
		GameScreen.advanceProgress(3, false);

		currentRow = 0;
		GameScreen.advanceProgress(3, false);
		GameScreen.advanceProgress(4, false);
		monsterImage = GraphicsUtil.loadImageIfNull(monsterImage, "/attack/senlin.png");
		GameScreen.advanceProgress(4, false);
		GameScreen.advanceProgress(4, false);

		tileImage = GraphicsUtil.loadImageIfNull(tileImage, "/mainmenu/cover.png");
		GameScreen.advanceProgress(3, false);
		selectorImage = GraphicsUtil.loadImageIfNull(selectorImage, "/mainmenu/w.png");
		GameScreen.advanceProgress(2, false);
		menuItemImage = GraphicsUtil.loadImageIfNull(menuItemImage, "/mainmenu/w1.png");
		GameScreen.advanceProgress(2, false);
		backgroundImage = GraphicsUtil.loadImageIfNull(backgroundImage, "/mainmenu/menubg.png");
		GameScreen.advanceProgress(6, false);
		fallImage = GraphicsUtil.loadImageIfNull(fallImage, "/mainmenu/fall.png");
		GameScreen.advanceProgress(5, false);
		starImage = GraphicsUtil.loadImageIfNull(starImage, "/mainmenu/star.png");
		GameScreen.advanceProgress(4, false);

		pendingAction = 0;
		GameScreen.advanceProgress(5, true);

		// The music choice from the sound prompt takes effect here, because handleSplashKey sets
		// musicOn before it calls initSprites.
		if (GameScreen.musicOn) {
			GameScreen.music.playTrack(1);
		} else {
			GameScreen.music.stop();
		}
	}

	/** @inheritDoc — dispatches to mode-specific key handlers. */
	public void keyPressed(int keyCode) {
		switch (GameScreen.mode) {
			case 0: handleSplashKey(keyCode); break;
			case 21: handleMenuKey(keyCode); break;
			case 77:
			case 81:
			case 82: handleIntroKey(keyCode); break;
			case 78:
			case 79: handleTextKey(keyCode); break;
			case 80: handleSettingsKey(keyCode); break;
			case 93: handleItemKey(keyCode); break;
			// Keys are ignored while a photo is still sliding in.
			case 108: if (slideOffset <= 0) handlePhotoKey(keyCode); break;
		}
	}

	/** Key handler for the photo gallery viewer. */
	void handlePhotoKey(int keyCode) {
		switch (keyCode) {
			case -4:
			case Canvas.KEY_NUM6:
				swipeDirection = 0x04;
				// Photo indices wrap within 0..5.
				if (subIndex == 5) {
					subIndex = 0;
				} else {
					subIndex = subIndex + 1;
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				swipeDirection = 0x03;
				if (subIndex == 0) {
					subIndex = 5;
				} else {
					subIndex = subIndex - 1;
				}
				break;
			case -7:
				GameScreen.mode = GameScreen.returnMode;
				photoImage = null;
		}
	}

	/** Key handler for the scrolling intro text: skips the scroll. */
	void handleIntroKey(int keyCode) {
		switch (keyCode) {
			case -7:
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Setting scrollY far below the end threshold makes the next paint skip drawing
				// (the -900 check) and finish the scroll at once.
				scrollY = -9999;
				break;
		}
	}

	/** Switches the canvas to the in-game screen and starts the game. */
	void startGame() {
		// The cast below expects currentScreen to be a GameScreen once updateFrame has applied
		// pendingScreen 10.
		owner.pendingScreen = 10;
		owner.updateFrame();
		((GameScreen)owner.currentScreen).initGame();
	}

	/** Key handler for the main title menu. */
	void handleMenuKey(int keyCode) {
		// A key press outside the menu phase only jumps straight to the menu; the key itself is
		// not acted on.
		if (phase != 2) {
			phase = 2;
			return;
		}
		switch (keyCode) {
			case -4:
			case -2:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8:
				selectedIndex = selectedIndex + 1;
				if (selectedIndex >= menuCount) {
					selectedIndex = 0;
				}
				break;
			case -3:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4:
				selectedIndex = selectedIndex - 1;
				if (selectedIndex < 0) {
					selectedIndex = menuCount - 1;
				}
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				switch (selectedIndex) {
					case 0: // NEW GAME
						// This is called for its effect: openRecordStore with create set to true
						// creates the store if it does not exist.
						hasSavedGame();
						GameScreen.levelOffset = 0;
						startIntro(owner);
						break;
					case 1: // CONTINUE
						if (hasSavedGame()) {
							startGame();
						}
						break;
					case 2: // GALLERY
						StoryScreen.openGallery(GameScreen.mode);
						break;
					case 3: // SETTINGS
						StoryScreen.openSettings(GameScreen.mode);
						break;
					case 4: // HELP
						StoryScreen.openHelp(owner);
						break;
					case 5: // ABOUT
						openAbout(owner);
						break;
					case 6: // SURPRISE
						// If there is no item list (config not loaded or count 0), SURPRISE pauses
						// instead.
						if (itemImages != null && itemImages.length > 0) {
							openItem();
						} else {
							owner.pause();
						}
						break;
					// This entry is reachable only when menuCount is 8.
					case 7: // MORE (only shown when hasMoreUrl)
						try {
							// A failed platform request is ignored and the menu stays open.
							owner.midlet.platformRequest(GameCanvas.moreUrl);
						} catch (ConnectionNotFoundException e) {
						}
						break;
				}
				break;
		}
	}

	/** Checks whether a save record exists. */
	boolean hasSavedGame() {
		try {
			RecordStore rs = null;
			// Any exception while opening or counting is reported as no save.
			rs = RecordStore.openRecordStore(GameCanvas.gameName + "Game", true);
			if (rs.getNumRecords() > 0) {
				rs.closeRecordStore();
				rs = null;
				return true;
			} else {
				rs.closeRecordStore();
				rs = null;
			}
			return false;
		} catch (Exception ex) {
		}
		return false;
	}

	/** {@inheritDoc} — no-op for this screen. */
	public void keyReleased(int keyCode) {
	}

	/** Countdown for the wipe-in bars before the text scrolls. */
	int wipeCounter;
	/** Vertical scroll position for scrolling text. */
	int scrollY;

	/** Draws wipe-in bars, then scrolls the text lines upward. */
	void drawWipeScroll(Graphics g) {
		int prevColor = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
		int lh = GameCanvas.font.getHeight();
		int w = owner.getWidth() - 10;
		// This is width/10 rounded up; 176 gives 18.
		int maxW = owner.getWidth() / 10;
		if (owner.getWidth() % 10 != 0) {
			maxW++;
		}
		int h = 5;
		int sz;
		// While wipeCounter is non-negative, one bar is drawn per 10-pixel column with width
		// wipeCounter, so the bars shrink by a pixel each frame. Starting from 10, this takes 11
		// frames before scrolling begins.
		if (wipeCounter >= 0) {
			for (int i = 0; i < maxW; i++) {
				g.fillRect(i * 10, 0, wipeCounter, h);
			}
			wipeCounter--;
			return;
		} else {
			sz = owner.getHeight() - h;
			int a = sz - 3 - (sz - 3) / lh * lh;
			int x = owner.getWidth() - w >> 1;
			if (scrollY > -900) {
				g.setClip(0, h, owner.getWidth(), sz);
				g.setColor(255, 255, 255);
				for (int i = 0; i < scrollLines.length; i++) {
					// Only lines whose y lies between one line above the top band and one line
					// below the screen are drawn.
					if (scrollY + i * lh > h - lh && scrollY + i * lh < owner.getHeight() + lh) {
						g.drawString(scrollLines[scrollOffset + i], x, scrollY + i * lh, 0);
					}
				}
				g.setClip(0, 0, owner.getWidth(), owner.getHeight());
			}
			scrollY -= 2;
			if (scrollY < h - scrollLines.length * lh) {
				scrollLines = null;
				// Finishing schedules screen 1 with screenId 21.
				owner.pendingScreen = 1;
				owner.screenId = 21;
			}
			GameScreen.drawCorners(g, true, true);
			g.setColor(prevColor);
		}
	}

	/** The intro text string. */
	String introText = null;
	/** The big-map background image for intro text mode. */
	Image mapImage = null;
	/** Unused. */
	int lineHeight = 14;
	/** Unused. */
	int spareIndex;

	/** Draws the intro text scroll animation (big map + text). */
	void drawIntroText(Graphics g) {
		int prevColor = g.getColor();
		g.drawImage(mapImage, 0, 0, 0);
		int lh = GameCanvas.font.getHeight();
		int w = owner.getWidth() - 10;
		int h = 5;
		int sz = owner.getHeight() - h;
		// Lines are wrapped on the first paint after they are cleared. scrollY starts at the
		// screen height, so the text enters from the bottom.
		if (scrollLines == null) {
			scrollLines = GraphicsUtil.wrapText(introText, w, GameScreen.canvas);
			scrollOffset = 0;
			scrollY = owner.getHeight();
		}
		int a = sz - 3 - (sz - 3) / lh * lh;
		int x = owner.getWidth() - w >> 1;
		if (scrollY > -900) {
			g.setClip(0, h, owner.getWidth(), sz);
			for (int i = 0; i < scrollLines.length; i++) {
				if (scrollY + i * lh > h - lh && scrollY + i * lh < owner.getHeight() + lh) {
					GameScreen.drawOutlinedText(g, scrollLines[scrollOffset + i], x, scrollY + i * lh, 0xffffff, 0);
				}
			}
			g.setClip(0, 0, owner.getWidth(), owner.getHeight());
		}
		scrollY -= 2;
		// The scroll ends once the last line has passed above the 5-pixel top band. With 20 lines
		// of 16 pixels, that happens when scrollY drops below -315. The text and map are released
		// before leaving.
		if (scrollY < h - scrollLines.length * lh) {
			scrollLines = null;
			introText = null;
			mapImage = null;
			owner.pendingScreen = 0;
		}
		GameScreen.drawCorners(g, true, true);
		g.setColor(prevColor);
	}

	/**
	 * Opens the HELP instructions screen.
	 * @param gc the owning canvas
	 */
	static void openHelp(GameCanvas gc) {
		savedMode = GameScreen.mode;
		String text = gc.readTextResource("help");
		// The resource's first character is not part of the displayed text.
		GameScreen.message = text.substring(1, text.length());
		scrollLines = null;
		GameScreen.mode = 78;
		GameScreen.openAnim = 1;
	}

	/**
	 * Opens the ABOUT credits screen.
	 */
	void openAbout(GameCanvas gc) {
		savedMode = GameScreen.mode;
		String str = gc.readTextResource("/tt");
		int startTag = str.indexOf("@about=", 0);
		// The value is everything after "@about=" (7 characters) up to the next CRLF.
		String content2 = str.substring(startTag + 7, str.indexOf("\r\n", startTag));
		GameScreen.message = content2.substring(0, content2.length());
		scrollLines = null;
		GameScreen.mode = 79;
		GameScreen.openAnim = 1;
	}

	/** Scrollable text lines. */
	static String[] scrollLines = null;
	/** Current top scroll-line offset. */
	static int scrollOffset = 0;
	/** Screen mode to return to when closing a text view. */
	static int savedMode;

	/** Key handler for the help/about text panel. */
	static void handleTextKey(int keyCode) {
		switch (keyCode) {
			case -7:
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				GameScreen.message = null;
				scrollLines = null;
				GameScreen.mode = savedMode;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				// Lines are built lazily on paint, so they can be null right after the panel
				// opens. The offset wraps within 0..length-1.
				if (scrollLines != null) {
					scrollOffset++;
					if (scrollOffset > scrollLines.length - 1) {
						scrollOffset = 0;
					}
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (scrollLines != null) {
					scrollOffset--;
					if (scrollOffset < 0) {
						scrollOffset = scrollLines.length - 1;
					}
				}
				break;
		}
	}

	/** Draws a scrollable text panel (help/about). */
	static void drawTextPanel(Graphics g) {
		int h = GameScreen.canvas.getHeight() - 10;
		int w = GameScreen.canvas.getWidth() - 10;
		int startX = GameScreen.canvas.getWidth() - w >> 1;
		int startY = GameScreen.canvas.getHeight() - h >> 1;
		int lh = GameCanvas.font.getHeight();
		if (GameScreen.mode == 78) {
			// Shift binds looser than minus and multiply, so x is (width - w*openAnim/5) / 2 and
			// the frame grows centred in fifths. For example, width 176, w 166 and openAnim 2 give
			// a 66-pixel frame at x 55.
			GameScreen.drawFrame(g, GameScreen.canvas.getWidth() - w * GameScreen.openAnim/5 >> 1, GameScreen.canvas.getHeight() - h * GameScreen.openAnim/5 >> 1, w * GameScreen.openAnim/5, h * GameScreen.openAnim/5, 0);
		} else {
			GameScreen.drawFrame(g, GameScreen.canvas.getWidth() - w * GameScreen.openAnim/5 >> 1, GameScreen.canvas.getHeight() - h * GameScreen.openAnim/5 >> 1, w * GameScreen.openAnim/5, h * GameScreen.openAnim/5, 0);
		}
		if (scrollLines == null) {
			scrollLines = GraphicsUtil.wrapText(GameScreen.message, w - 10, GameScreen.canvas);
			scrollOffset = 0;
		}
		if (scrollOffset > 0) {
			GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.arrowImage3,
					startX + (w - 14 >> 1), startY + animTick / 6 % 2,
					14, 8, 0);
		}
		if (scrollOffset < scrollLines.length - 1) {
			GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.arrowImage3,
					startX + (w - 14 >> 1), startY + h - 8 - animTick / 6 % 2,
					14, 8, 1);
		}
		// This is the number of lines that fit below the 3-pixel top margin. gap is the leftover
		// height, and half of it centres the text. For example, h 198 and lh 16 give 12 lines with
		// gap 3.
		int maxVis = (h - 3) / lh;
		int gap = h - 3 - maxVis * lh;
		g.setColor(255, 255, 255);
		// Text and corners appear only once the opening animation has reached its fifth step.
		if (GameScreen.openAnim >= 5) {
			for (int i = 0; i < maxVis; i++) {
				if (scrollOffset + i < scrollLines.length) {
					GraphicsUtil.drawColoredText(GameScreen.canvas, g, scrollLines[scrollOffset + i], startX + 5, startY + 3 + i * lh + gap / 2, 0);
				}
			}
			GameScreen.drawCorners(g, true, true);
		}
		if (GameScreen.openAnim < 5) {
			GameScreen.openAnim++;
		}
	}

	/** {@inheritDoc} — dispatches to mode-specific paint methods. */
	public void paint(Graphics g) {
		switch (GameScreen.mode) {
			case 0: drawSoundPrompt(g); break;
			case 7: GameScreen.drawMessageBox(g); break;
			case 8: GameScreen.drawMessageBox(g); break;
			case 15: GameScreen.drawProgress(g); break;
			case 21: drawTitleScreen(g); break;
			case 77: drawIntroText(g); break;
			case 78:
			case 79: drawTextPanel(g); break;
			case 80: drawVolumeMenu(g); break;
			case 81:
			case 82: drawWipeScroll(g); break;
			case 83: Dispatcher.paint(g); break;
			case 93: drawItemView(g); break;
			case 108: drawPhotoViewer(g); break;
		}
	}

	/** Draws the full-screen photo viewer with swipe animation. */
	void drawPhotoViewer(Graphics g) {
		g.drawImage(backgroundImage,
				(owner.getWidth() - backgroundImage.getWidth()) / 2,
				(owner.getHeight() - backgroundImage.getHeight()) / 2,
				0);
		drawSprites(g);
		for (byte iV = 0; iV < owner.getWidth() / tileImage.getWidth() + 1; iV++) {
			for (byte iH = 0; iH < owner.getHeight() / tileImage.getHeight() + 1; iH++) {
				g.drawImage(tileImage, (0)+iV*tileImage.getWidth(),
						(0)+iH*tileImage.getHeight(),
						0);
			}
		}
		// The photo is shifted by width*slideOffset/10, so as slideOffset falls from 10 to 0 it
		// travels one full screen width into the centre. Direction 1 enters from the left and
		// direction 2 from the right.
		switch (swipeDirection) {
			case 1:
				g.setColor(0x3e3e3e);
				if (photoImage == null) {
					g.fillRect((owner.getWidth() - 144) / 2 - owner.getWidth() * slideOffset / 10, (owner.getHeight() - 204) / 2, 144, 204);
					GameScreen.drawOutlinedText(g, "未知相片", (owner.getWidth() - 144) / 2 - owner.getWidth() * slideOffset / 10 + (144 - GameCanvas.font.stringWidth("未知相片")) / 2, owner.getHeight() - GameCanvas.font.getHeight() >> 1, 0xeaff00, 0);
				} else {
					g.drawImage(photoImage,
							(owner.getWidth() - photoImage.getWidth()) / 2 - owner.getWidth() * slideOffset / 10,
							(owner.getHeight() - photoImage.getHeight()) / 2,
							0);
				}
				break;
			case 2:
				g.setColor(0x3e3e3e);
				if (photoImage == null) {
					g.fillRect((owner.getWidth() - 144) / 2 + owner.getWidth() * slideOffset / 10, (owner.getHeight() - 204) / 2, 144, 204);
					GameScreen.drawOutlinedText(g, "未知相片", (owner.getWidth() - 144) / 2 + owner.getWidth() * slideOffset / 10 + (144 - GameCanvas.font.stringWidth("未知相片")) / 2, owner.getHeight() - GameCanvas.font.getHeight() >> 1, 0xeaff00, 0);
				} else {
					g.drawImage(photoImage,
							(owner.getWidth() - photoImage.getWidth()) / 2 + owner.getWidth() * slideOffset / 10,
							(owner.getHeight() - photoImage.getHeight()) / 2,
							0);
				}
				break;
			default:
				g.setColor(0x3e3e3e);
				if (photoImage == null) {
					g.fillRect((owner.getWidth() - 144) / 2, (owner.getHeight() - 204) / 2, 144, 204);
					GameScreen.drawOutlinedText(g, "未知相片", (owner.getWidth() - GameCanvas.font.stringWidth("未知相片")) / 2, owner.getHeight() - GameCanvas.font.getHeight() >> 1, 0xeaff00, 0);
				} else {
					g.drawImage(photoImage,
							(owner.getWidth() - photoImage.getWidth()) / 2,
							(owner.getHeight() - photoImage.getHeight()) / 2,
							0);
				}
				break;
		}

		GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, 0 + animTick / 3 % 2, owner.getHeight() - 14 >> 1, 8, 14, 0);
		GraphicsUtil.drawTiledFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, owner.getWidth() - 8 - animTick / 3 % 2, owner.getHeight() - 14 >> 1, 8, 14, 1);
		GameScreen.drawCorners(g, false, true);
	}

	/** Draws a screen-flash effect (white/black). */
	void drawFlash(Graphics g) {
		int prevColor = g.getColor();
		// Outcome 2 leaves the frame unflashed, so roughly one frame in three shows the scene.
		int n = GraphicsUtil.randomInt(GameScreen.random, 3);
		if (n == 0) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
		} else if (n == 1) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
		}
	}

	/** Draws the playable main menu with selectable entries. */
	void drawMenu(Graphics g) {
		for (byte iV = 0; iV < owner.getWidth() / tileImage.getWidth() + 1; iV++) {
			for (byte iH = 0; iH < owner.getHeight() / tileImage.getHeight() + 1; iH++) {
				g.drawImage(tileImage, (0)+iV*tileImage.getWidth(),
						(0)+iH*tileImage.getHeight(),
						0);
			}
		}
		int x = (owner.getWidth() - menuItemImage.getWidth()) / 2;
		// Entries are 25 pixels apart and centred vertically. Height 208 with 7 entries gives
		// startY 16.
		int startY = (owner.getHeight() - 25 * (menuCount) - 1) / 2;
		for (byte i = 0; i < menuCount; i++) {
			// Each entry uses frame i of the sheet at 70x16. The selector is a 74x20 frame placed
			// 2 pixels up and left so it surrounds the entry.
			GraphicsUtil.drawTiledFrame(owner, g, menuItemImage, x - 2, startY + i * 25, 70, 16, i);
		}
		GraphicsUtil.drawTiledFrame(owner, g, selectorImage, x - 2, startY + selectedIndex * 25 - 2, 74, 20, selectedIndex);
		// The stars on either side shift 3 pixels every 5 ticks.
		g.drawImage(starImage,
				(x - 16) - animTick / 5 % 2 * 3 - 2,
				startY + selectedIndex * 25,
				0);
		g.drawImage(starImage,
				(x + 72) + animTick / 5 % 2 * 3,
				startY + selectedIndex * 25,
				0);
	}

	/** Draws the full title screen with animated background and particles. */
	void drawTitleScreen(Graphics g) {
		int prevColor = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
		switch (phase) {
			case 0: // idle — particles falling, blinking start prompt
				g.drawImage(backgroundImage,
						(owner.getWidth() - backgroundImage.getWidth()) / 2,
						(owner.getHeight() - backgroundImage.getHeight()) / 2,
						0);
				// The prompt is visible when animTick mod 8 is between 4 and 7.
				if (animTick % 8 > 3) {
					GameScreen.drawOutlinedText(g, "按任意键开始故事！", owner.getWidth() - GameCanvas.font.stringWidth("按任意键开始故事！") >> 1, owner.getHeight() * 4 / 5, 0xffffff, 0);
				}
				drawSprites(g);
				break;
			case 1: // random white/black flashes
				g.drawImage(backgroundImage,
						(owner.getWidth() - backgroundImage.getWidth()) / 2,
						(owner.getHeight() - backgroundImage.getHeight()) / 2,
						0);
				drawSprites(g);
				drawFlash(g);
				break;
			case 2: // menu selection screen
				g.drawImage(backgroundImage,
						(owner.getWidth() - backgroundImage.getWidth()) / 2,
						(owner.getHeight() - backgroundImage.getHeight()) / 2,
						0);
				drawSprites(g);
				drawMenu(g);
				break;
			case 9: // black-white flicker before returning to idle
				if (GraphicsUtil.randomInt(GameScreen.random, 2) == 0) {
					g.setColor(0, 0, 0);
				} else {
					g.setColor(255, 255, 255);
				}
				g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
				break;
		}
		g.setColor(prevColor);
	}

	/** Draws and advances all falling particle sprites on the title. */
	void drawSprites(Graphics g) {
		// Particles are advanced inside paint, so their motion follows the paint rate. speed
		// selects the sprite frame.
		for (byte i = 0; i < sprites.size(); i++) {
			((Cloud)sprites.elementAt(i)).advance();
			drawSprite(g,
					((Cloud)sprites.elementAt(i)).x,
					((Cloud)sprites.elementAt(i)).y,
					((Cloud)sprites.elementAt(i)).speed);
		}
	}

	/** Draws a single falling-particle sprite from the sprite sheet. */
	void drawSprite(Graphics g, int cx, int cy, int frame) {
		switch (frame) {
			// Each frame is cut from a horizontal strip by clipping to its size and shifting the
			// sheet left by the frame's x offset. Any frame above 5 uses the last one, at 80.
			case 0: g.setClip(cx, cy, 11, 14); g.drawImage(fallImage, cx, cy, 0); break;
			case 1: g.setClip(cx, cy, 15, 9); g.drawImage(fallImage, cx - 12, cy, 0); break;
			case 2: g.setClip(cx, cy, 13, 10); g.drawImage(fallImage, cx - 28, cy, 0); break;
			case 3: g.setClip(cx, cy, 9, 7); g.drawImage(fallImage, cx - 42, cy, 0); break;
			case 4: g.setClip(cx, cy, 15, 12); g.drawImage(fallImage, cx - 52, cy, 0); break;
			case 5: g.setClip(cx, cy, 11, 16); g.drawImage(fallImage, cx - 68, cy, 0); break;
			default: g.setClip(cx, cy, 12, 13); g.drawImage(fallImage, cx - 80, cy, 0); break;
		}
		// The clip is reset so later drawing is not confined to the sprite.
		g.setClip(0, 0, owner.getWidth(), owner.getHeight());
	}

	/** Releases all loaded images and resets state. */
	public void leave() {
		rowBounds = null;
		monsterImage = null;
		System.gc();
		selectorImage = null;
		menuItemImage = null;
		backgroundImage = null;
		tileImage = null;
		starImage = null;
		fallImage = null;
		scrollLines = null;
		// Clearing instance makes the next getInstance build a new screen, which re-reads
		// GameCanvas.hasMoreUrl.
		instance = null;
		System.gc();
	}

	/** {@inheritDoc} — no-op for this screen. */
	public void hideNotify() {
	}

	/** Waits out the flash phase, then shows the menu. */
	void advanceIntro() {
		waitTicks++;
		// The menu appears on the 16th tick.
		if (waitTicks > 15) {
			phase = 2;
		}
	}

	/** Advances the idle-phase accumulator. */
	void advanceScroll() {
		scrollAccum += 5;
	}

	/** Advances the title-screen phase state. */
	void updateTitle() {
		phaseTimer++;
		if (phaseTimer > 1000) {
			phaseTimer = 0;
		}
		switch (phase) {
			case 0: advanceScroll(); break;
			case 1: advanceIntro(); break;
			case 100:
			case 200:
			case 300:
			case 400:
				slideRow();
				break;
			case 101:
			case 201:
			case 301:
			case 401:
				advanceChapter();
				break;
			case 9: transitionY++; if (transitionY > 10) { phase = 0; } break;
		}
	}

	/** Advances the transition through its stages, then
	 *  switches to the flicker phase after the fourth stage. */
	void advanceChapter() {
		transitionY += 15;
		// Each tick adds 15 until the value reaches two thirds of the screen height. With height
		// 208 the target is 138, which is reached on the tenth tick.
		if (transitionY >= (owner.getHeight() / 3) * 2) {
			// This rounds up to the next hundred, so 101 becomes 200 and 401 becomes 500. Each
			// stage runs X00 (the column slide) and then X01 (this method).
			phase = (phase / 100 + 1) * 100;
			// The flicker phase follows the fourth stage. transitionY is reset because phase 9
			// reuses it as its timer and returns to idle once it passes 10.
			if (phase == 500) {
				phase = 9;
				transitionY = 0;
				return;
			}
			GameScreen.advanceProgress(5,false);
			GameScreen.advanceProgress(5,false);
			currentRow = 0;
			int rand = GraphicsUtil.randomInt(GameScreen.random, 16) + 1;
			int i = 3;
			String name = "monster";
			monsterImage = null;
			GameScreen.advanceProgress(5,false);
			switch(phase) {
				case 200:
					monsterImage = GraphicsUtil.loadImageIfNull(monsterImage, "/attack/dong.png"); break;
				case 300:
					name = "god";
					monsterImage = GraphicsUtil.loadImageIfNull(monsterImage, "/mainmenu/menubg.png"); break;
				case 400:
					monsterImage = GraphicsUtil.loadImageIfNull(monsterImage, "/attack/xuedi.png"); name = "ghost"; break;
			}
			GameScreen.advanceProgress(5,false);
			GameScreen.advanceProgress(5,true);
			GameScreen.mode = 21;
		}
	}

	/** Slides the current column into place; moves to the next stage after the last column. */
	void slideRow() {
		// The current column's offset moves 10 pixels per tick and is clamped at its target so it
		// never overshoots. Columns finish strictly one after another.
		rowBounds[currentRow][1] -= 10;
		if (rowBounds[currentRow][1] <= rowBounds[currentRow][0]) {
			rowBounds[currentRow][1] = rowBounds[currentRow][0];
			currentRow ++;
			// After the last column the phase steps on to its X01 stage.
			if (currentRow >= rowBounds.length) {
				phase = phase + 1;
				transitionY = 0;
			}
		}
	}

	/** {@inheritDoc} — advances animation state for the current mode. */
	public void update() {
		animTick++;
		// animTick stays within 0..1000; blink effects use it modulo small periods.
		if (animTick > 1000) {
			animTick = 0;
		}
		switch (GameScreen.mode) {
			case 21: updateTitle(); break;
			case 93: scrollItemText(); break;
			case 80:
				GameScreen.tick++;
				if (GameScreen.tick > 1000) {
					GameScreen.tick = 0;
				}
				break;
			case 7: GameScreen.nextText(); break;
			case 8: GameScreen.checkFadeDone(); break;
			case 108: updatePhotoSwipe(); break;
			// Mode 109 loads the current photo once and then switches to 108.
			case 109: showPhoto(); break;
		}
	}

	private void updatePhotoSwipe() {
		// States 3 and 4 last only one tick. They load the photo for the new subIndex and then
		// become 1 or 2 with slideOffset 10, which counts down by one per tick. handleKey ignores
		// gallery keys until slideOffset reaches 0, so swipes cannot overlap.
		switch (swipeDirection) {
			case 1:
			case 2:
				if (slideOffset > 0) {
					slideOffset--;
				}
				break;
			case 3: // previous
				photoImage = null;
				// A photo is loaded from "/album/<index>.png" only when its counter is nonzero.
				// Otherwise photoImage stays null and the viewer draws the placeholder box.
				if (owner.counters[subIndex] != 0) {
					photoImage = GraphicsUtil.loadImageIfNull(photoImage, "/album/" + subIndex + ".png");
				}
				swipeDirection = 0x01;
				slideOffset = 10;
				break;
			case 4: // next
				photoImage = null;
				if (owner.counters[subIndex] != 0) {
					photoImage = GraphicsUtil.loadImageIfNull(photoImage, "/album/" + subIndex + ".png");
				}
				swipeDirection = 0x02;
				slideOffset = 10;
				break;
		}
	}

	private void showPhoto() {
		if (owner.counters[subIndex] != 0) {
			photoImage = GraphicsUtil.loadImageIfNull(photoImage, "/album/" + subIndex + ".png");
		}
		GameScreen.mode = 108;
	}

	/** Draws the music on/off prompt. */
	void drawSoundPrompt(Graphics g) {
		g.setColor(0,0,0);
		g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
		g.setColor(255,255,255);
		int fh = GameCanvas.font.getHeight();
		String s = "是否开启音乐？";
		g.drawString(s, owner.getWidth() - GameCanvas.font.stringWidth(s) >> 1, owner.getHeight() - fh >> 1, 0);
		g.drawString("是", 0, owner.getHeight() - fh, 0);
		s = "否";
		g.drawString(s, owner.getWidth() - GameCanvas.font.stringWidth(s), owner.getHeight() - fh, 0);
		s = "默认否";
		g.drawString(s, owner.getWidth() - GameCanvas.font.stringWidth(s) >> 1, owner.getHeight() - fh, 0);
	}

	int pendingAction = 0;
	int phaseTimer = 0;

	/** Loads the title resources and creates the falling particles. */
	void initSprites() {
		loadImages();
		if (sprites != null) {
			sprites.removeAllElements();
		} else {
			sprites = new java.util.Vector();
		}
		for (byte i = 0; i < 25; i++) {
			Cloud cloud = null;
			cloud = new Cloud();
			sprites.addElement(cloud);
		}
		GameScreen.mode = 21;
	}

	/** Reinitializes the title screen and jumps straight to the menu. */
	void restartChapter() {
		initSprites();
		phase = 2;
	}

	/** Resets to the splash screen. */
	void goToSplash() {
		GameScreen.mode = 0;
	}

	/** Draws the music volume menu. */
	static void drawVolumeMenu(Graphics g) {
		int prevColor = g.getColor();
		int w = 140;
		int lh = GameCanvas.font.getHeight();
		int h = lh * 2 + 10;
		int startX = GameScreen.canvas.getWidth() - w >> 1;
		int startY = GameScreen.canvas.getHeight() - h >> 1;
		GameScreen.drawFrame(g, startX, startY - 5, w, h + 10, 0);
		int textX = startX + 20;
		GameScreen.drawOutlinedText(g, "音乐", textX, startY + 5, 0xffffff, 0);
		textX += 40;
		g.setColor(0xffffff);
		GameScreen.drawOutlinedText(g, "小", textX, startY + 5, 0xeaff00, 0);
		int barX = textX + (GameCanvas.font.stringWidth("小") + 5);
		GameScreen.drawOutlinedText(g, "大", barX + 30, startY + 5, 0xff0000, 0);
		for (byte vi = 0; vi < 4; vi++) {
			// Bar vi is filled when volume exceeds vi. Each bar is 2 pixels taller than the one
			// before, and all share the same bottom edge.
			if (MusicPlayer.volume - 1 >= vi) {
				g.fillRect(barX + vi * 7, startY + GameCanvas.font.getHeight() - 2 * (vi + 1),
						5, 2 * (vi + 1) + 1);
			} else {
				g.drawRect(barX + vi * 7, startY + GameCanvas.font.getHeight() - 2 * (vi + 1),
						5, 2 * (vi + 1));
			}
		}
		barX += 10;
		GameScreen.drawOutlinedText(g, "返回", startX + 20, startY + 5 + lh, 0xffffff, 0);
		g.drawImage(GameScreen.cursorImage,
				(startX + 3) + GameScreen.tick / 5 % 2,
				(startY + 5) + (lh - GameScreen.cursorImage.getHeight() >> 1) + subIndex * lh,
				0);
		GameScreen.drawCorners(g, true, true);
		g.setColor(prevColor);
	}

	// ---- Internal transition helpers ----

	/**
	 * Opens the photo gallery.
	 * @param gameMode screen mode to return to when closing the gallery
	 */
	static void openGallery(int gameMode) {
		// returnMode holds the mode that -7 returns to. Mode 109 makes the next tick load photo 0.
		GameScreen.returnMode = gameMode;
		subIndex = 0;
		GameScreen.mode = 109;
	}

	/**
	 * Opens the volume settings menu.
	 * @param gameMode screen mode to return to when closing the menu
	 */
	static void openSettings(int gameMode) {
		GameScreen.returnMode = gameMode;
		subIndex = 0;
		GameScreen.mode = 80;
	}

	/** Key handler for the volume menu. */
	static void handleSettingsKey(int keyCode) {
		switch (keyCode) {
			// This returns to the mode saved by openSettings.
			case -7: GameScreen.mode = GameScreen.returnMode; break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				switch (subIndex) {
					// Confirm on the music row steps the volume up like the right key, wrapping
					// from 4 to 0.
					case 0:
						if (MusicPlayer.volume < 4) {
							MusicPlayer.volume++;
						} else {
							MusicPlayer.volume = 0;
						}
						// Volume 0 stops the music. Any other value starts it if it was off, and
						// then sets the level.
						if (MusicPlayer.volume == 0) {
							GameScreen.musicOn = false;
							if (GameScreen.musicOn) {
								GameScreen.music.playTrack(-1);
							} else {
								GameScreen.music.stop();
							}
						} else {
							if (!GameScreen.musicOn) {
								GameScreen.musicOn = true;
								if (GameScreen.musicOn) {
									GameScreen.music.playTrack(-1);
								} else {
									GameScreen.music.stop();
								}
							}
							// Volume 0..4 maps to level 0..100 in steps of 25, so 3 gives 75.
							MusicPlayer.volumeControl.setLevel(MusicPlayer.volume * 25);
						}
						break;
					case 1: GameScreen.mode = GameScreen.returnMode; break;
				}
				break;
			case -4:
			case Canvas.KEY_NUM6:
				switch (subIndex) {
					case 0:
						if (MusicPlayer.volume < 4) {
							MusicPlayer.volume++;
						} else {
							MusicPlayer.volume = 0;
						}
						if (MusicPlayer.volume == 0) {
							GameScreen.musicOn = false;
							if (GameScreen.musicOn) {
								GameScreen.music.playTrack(-1);
							} else {
								GameScreen.music.stop();
							}
						} else {
							if (!GameScreen.musicOn) {
								GameScreen.musicOn = true;
								if (GameScreen.musicOn) {
									GameScreen.music.playTrack(-1);
								} else {
									GameScreen.music.stop();
								}
							}
							MusicPlayer.volumeControl.setLevel(MusicPlayer.volume * 25);
						}
						break;
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				switch (subIndex) {
					case 0:
						if (MusicPlayer.volume > 0) {
							MusicPlayer.volume--;
						} else {
							// The left key wraps from 0 to 4.
							MusicPlayer.volume = 4;
						}
						if (MusicPlayer.volume == 0) {
							GameScreen.musicOn = false;
							if (GameScreen.musicOn) {
								GameScreen.music.playTrack(-1);
							} else {
								GameScreen.music.stop();
							}
						} else {
							if (!GameScreen.musicOn) {
								GameScreen.musicOn = true;
								if (GameScreen.musicOn) {
									GameScreen.music.playTrack(-1);
								} else {
									GameScreen.music.stop();
								}
							}
							MusicPlayer.volumeControl.setLevel(MusicPlayer.volume * 25);
						}
						break;
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				// There are two rows, and the selection wraps between them.
				subIndex = ++subIndex > 1 ? 0 : subIndex;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				subIndex = --subIndex < 0 ? 1 : subIndex;
				break;
		}
	}

	/** Key handler for the music on/off prompt; both choices open the title screen. */
	void handleSplashKey(int keyCode) {
		switch (keyCode) {
			// -7, -5 and 5 start with music off, while -6 starts it at volume 2. Every choice
			// opens the title screen.
			case -7:
			case -5:
			case Canvas.KEY_NUM5:
				GameScreen.musicOn = false;
				MusicPlayer.volume = 0;
				initSprites();
				break;
			case -6:
				GameScreen.musicOn = true;
				MusicPlayer.volume = 2;
				initSprites();
				break;
		}
	}

	/** Enters the wipe-in text scroll mode. */
	void openWipeScroll() {
		GameScreen.mode = 82;
		scrollLines = null;
		scrollY = 0;
		// Starting from 10, wipeCounter gives 11 frames of bars.
		wipeCounter = 10;
	}

	/** Resets the scroll state and switches to mode 1. */
	void resetScrollAndSetMode1() {
		GameScreen.mode = 1;
		scrollLines = null;
		scrollY = 0;
		wipeCounter = 10;
	}

	/** Loads the intro text and map, then enters the intro scroll mode. */
	void startIntro(GameCanvas gc) {
		introText = gc.readTextResource("/intro");
		mapImage = GraphicsUtil.loadImageIfNull(mapImage, "/bigmap.png");
		// This drops the resource's first character. scrollY is set to 0 below, but drawIntroText
		// replaces it when it wraps the text.
		introText = introText.substring(1, introText.length());
		GameScreen.mode = 77;
		// Clearing scrollLines makes drawIntroText wrap the new text and reset scrollY to the
		// screen height.
		scrollLines = null;
		scrollY = 0;
		wipeCounter = 10;
	}

	/** Opens the item view with a randomly picked entry. */
	void openItem() {
		int pick = GraphicsUtil.randomInt(GameScreen.random, itemImages.length);
		introScrollY = owner.getHeight();
		// One random index is used for all three arrays, which loadItemConfig sizes equally.
		itemImage = GraphicsUtil.loadImageIfNull(itemImage, itemImages[pick]);
		itemUrl = itemUrls[pick];
		introLines = GraphicsUtil.wrapText(itemIntros[pick], owner.getWidth() - 10, GameScreen.canvas);
		GameScreen.mode = 93;
	}

	/** Draws the full-screen item with its intro text. */
	void drawItemView(Graphics g) {
		int prevColor = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
		g.setColor(0xffffff);
		int lh = GameCanvas.font.getHeight();
		for (int i = 0; i < introLines.length; i++) {
			g.drawString(introLines[i], 5, introScrollY + i * lh, 0);
		}
		g.setColor(0, 0, 0);
		// The text is drawn first and then covered by the 60-pixel top band and the bottom bar, so
		// it shows only between them.
		g.fillRect(0, 0, owner.getWidth(), 60);
		if (itemImage != null) {
			g.drawImage(itemImage,
					(owner.getWidth() - itemImage.getWidth()) / 2,
					0,
					0);
		}
		g.fillRect(0, owner.getHeight() - lh, owner.getWidth(), lh);
		g.setColor(0xffffff);
		g.drawString("去看看", 0, owner.getHeight() - lh, 0);
		g.drawString("退出", owner.getWidth() - GameCanvas.font.stringWidth("退出"), owner.getHeight() - lh, 0);
		g.setColor(prevColor);
	}

	void scrollItemText() {
		introScrollY--;
		int lh = GameCanvas.font.getHeight();
		// The text rises 1 pixel per tick and restarts from the bottom once its last line passes
		// above the 60-pixel band. Ten lines of 16 pixels restart below -100.
		if (introScrollY < 60 - introLines.length * lh) {
			introScrollY = owner.getHeight();
		}
	}

	void handleItemKey(int keyCode) {
		switch (keyCode) {
			case -7:
				try {
					owner.pause();
				} catch (Exception e) {
				}
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Both keys pause; confirm also opens the item URL and ignores any failure.
				try {
					owner.pause();
				} catch (Exception e) {
				}
				try {
					owner.midlet.platformRequest(itemUrl);
				} catch (ConnectionNotFoundException e) {
				}
				break;
		}
	}

}
