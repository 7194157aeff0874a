import javax.microedition.lcdui.Graphics;

/**
 * The game's purchase logic. The shop and price come from tt. The ring centre 灭 opens the purchase
 * screen (mode 83) over the battle; yes sends the payment request to the SMS payment service, and
 * a paid answer counts the send and plays the fire sweep that wins the battle.
 */
public class Dispatcher {
	static String[] shopItems;
	static String[] shopCategories;
	static int onePrice;
	static String priceText;
	static boolean presentA, presentB, presentC, presentD;
	static int nowSend;
	static int totalSms;
	/** The battle that asked for the purchase. */
	static GameScreen buyer;

	static void annihilate(GameScreen game) {
		buyer = game;
		GameScreen.stateStack.addElement(GameScreen.mode + "@0");
		GameScreen.mode = 83;
	}

	static void paint(Graphics g) {
		int w = GameScreen.canvas.getWidth() - 20;
		String[] lines = GraphicsUtil.wrapText(priceText, w - 10, GameScreen.canvas);
		int lh = GameCanvas.font.getHeight();
		int h = lh * (lines.length + 1) + 10;
		int x = 10;
		int y = GameScreen.canvas.getHeight() - h >> 1;
		GameScreen.drawFrame(g, x, y, w, h, 0);
		GameScreen.drawOutlinedText(g, shopItems[0], x + 5, y + 5, 0xEAFF00, 0);
		for (int i = 0; i < lines.length; i++) {
			GraphicsUtil.drawColoredText(GameScreen.canvas, g, lines[i], x + 5, y + 5 + (i + 1) * lh, 0);
		}
		GameScreen.drawYesNo(g);
	}

	static void keyPressed(int keyCode) {
		if (keyCode == -7) {
			GameScreen.closeMenu();
		} else if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
			GameScreen.closeMenu();
			if (SmsPayment.service.send(shopItems[0], onePrice)) {
				nowSend++;
				totalSms++;
				SaveManager saver = new SaveManager(GameScreen.canvas);
				saver.saveNowSend();
				saver.saveTotalSms();
				buyer.battle.startIntroAnimation();
			} else {
				GameScreen.displayMessage("购买未成功，未获得任何物品", null);
			}
		}
	}

	/** Tells the player that a capture failed. */
	static void showResult() {
		GameScreen.displayMessage("诱惑失败！", null);
	}
}
