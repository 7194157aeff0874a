/*
 * Drives the game. The constructor reads the "tt" text resource into shared shop, price and page
 * settings, loads saved data, shows the start screen and starts a thread running the frame loop.
 * Each pass repaints and waits for the paint, then updateFrame applies any screen change requested
 * through pendingScreen before updating the current screen, and the pass sleeps out the rest of
 * the frame. Paint, key and visibility events go to whichever Screen is current, and clearing
 * running ends the loop and destroys the midlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the frame loop on its own thread and owns the active Screen. Screen changes are requested
 * logos pendingScreen and applied on the loop thread.
 */
public class GameCanvas extends Canvas implements Runnable {
   public byte nextScreenId;
   public long frameCount = 0;
   static boolean initialized = false;
   private volatile boolean running = true;
   public static String separator = " ";
   static int lastTick = 0;
   GameMidlet midlet;
   public static Font font;
   int frameDelay = 40;
   static String gameName = "";
   static boolean hasMoreUrl = false;
   public byte phase = 1;
   public Thread gameThread;
   public byte pendingScreen = -1;
   int screenId = -1;
   volatile boolean paused = false;
   int pendingKey;
   public static int textColor = 0;
   Screen currentScreen;
   int scoreA = 0;
   int scoreB = 0;
   int scoreC = 0;
   int scoreD = 0;
   int[] counters = new int[]{0, 0, 0, 0, 0, 0};
   static String moreUrl = "";
   String[] pages;

   /**
    * Reads in 1024-byte chunks but decodes all bytes as UTF-8 at once, so a multi-byte character
    * split across chunks still decodes; a missing resource or any exception yields "", not null.
    */
   public String readTextResource(String path) {
      String text = "";
      ByteArrayOutputStream out = null;
      DataOutputStream dataOut = null;
      out = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(out);
      byte[] bytes = new byte[1024];

      try {
         InputStream stream = this.getClass().getResourceAsStream(path);
         if (stream != null) {
            int len;
            while((len = stream.read(bytes)) > 0) {
               dataOut.write(bytes, 0, len);
            }

            byte[] cc = out.toByteArray();
            text = new String(cc, "UTF-8");
            stream.close();
         }

         dataOut.close();
         out.close();
         bytes = null;
         dataOut = null;
         out = null;
      } catch (Exception e) {
         System.out.println("getTextByUTF Error:" + e.toString());
         bytes = null;
         dataOut = null;
         out = null;
      } finally {
         bytes = null;
         dataOut = null;
         out = null;
      }

      System.gc();
      return text;
   }

   void parseConfig() {
      String content = this.readTextResource("tt");
      int start = 0;
      int end = 0;
      start = content.indexOf("@gamename=", start);
      start = content.indexOf("=", start);
      end = content.indexOf("\r\n", start);
      gameName = content.substring(start + 1, end);
      // @s is searched from the end of the game name line, so it must come after @gamename.
      start = content.indexOf("@s=", end);
      start = content.indexOf("=", start);
      end = content.indexOf("\r\n", start);
      String value = content.substring(start + 1, end);
      Vector v = new Vector();
      start = 0;
      end = 0;

      // Values are separated by "&&"
      while(true) {
         end = value.indexOf("&&", start);
         if (end == -1) {
            break;
         }

         v.addElement(value.substring(start, end));
         start = end + 2;
      }

      v.addElement(value.substring(start, value.length()));
      int count = v.size();
      String[] shopItems = new String[count];

      for(int i = 0; i < count; ++i) {
         shopItems[i] = (String)v.elementAt(i);
      }

      v.removeAllElements();
      v = null;
      start = 0;
      end = 0;
      start = content.indexOf("@c=", start);
      start = content.indexOf("=", start);
      end = content.indexOf("\r\n", start);
      value = content.substring(start + 1, end);
      v = new Vector();
      start = 0;
      end = 0;

      while(true) {
         end = value.indexOf("&&", start);
         if (end == -1) {
            break;
         }

         v.addElement(value.substring(start, end));
         start = end + 2;
      }

      v.addElement(value.substring(start, value.length()));
      count = v.size();
      String[] shopCategories = new String[count];

      for(int i = 0; i < count; ++i) {
         shopCategories[i] = (String)v.elementAt(i);
      }

      v.removeAllElements();
      v = null;
      start = 0;
      end = 0;
      Dispatcher.shopItems = shopItems;
      Dispatcher.shopCategories = shopCategories;
      start = content.indexOf("@onePrice=", 0);
      end = content.indexOf("\r\n", start);
      // Takes the text right after the tag, so @onePrice must be digits only or parseInt throws
      // out of the constructor.
      String price = content.substring(start + "@onePrice=".length(), end);
      Dispatcher.onePrice = Integer.parseInt(price);
      start = 0;
      end = 0;
      start = content.indexOf("@pp=", 0);
      start = content.indexOf("=", start);
      end = content.indexOf("\r\n", start);
      String priceTemplate = content.substring(start + 1, end);
      start = 0;
      end = 0;
      start = content.indexOf("@logo=", 0);
      start = content.indexOf("=", start);
      end = content.indexOf("\r\n", start);
      String logos = content.substring(start + 1, end);
      start = 0;
      end = 0;
      start = content.indexOf("@url=", 0);
      start = content.indexOf("=", start);
      end = content.indexOf("\r\n", start);
      moreUrl = content.substring(start + 1, end);
      if (!moreUrl.equals("")) {
         hasMoreUrl = true;
      }

      // "CC" in the @pp value is replaced by the price, wrapped in color markers
      int ccIndex = priceTemplate.indexOf("CC", 0);
      // With @pp "Pay CC now" and onePrice 2 this gives "Pay #2/ now", which drawColoredText shows
      // with the price in red and the rest in white.
      Dispatcher.priceText = priceTemplate.substring(0, ccIndex) + "#" + Dispatcher.onePrice + "/" + priceTemplate.substring(ccIndex + 2, priceTemplate.length());
      Vector params = new Vector();
      if (logos != null && !logos.equals("")) {
         start = 0;

         for(end = 0; (end = logos.indexOf("&&", start)) != -1; start = end + "&&".length()) {
            params.addElement(logos.substring(start, end));
         }

         params.addElement(logos.substring(start, logos.length()));
      }

      // An empty @logo value leaves pages as an empty array.
      this.pages = new String[params.size()];
      params.copyInto(this.pages);
      params.removeAllElements();
      params = null;
   }

   public GameCanvas(GameMidlet parent) {
      this.parseConfig();
      SaveManager saveManager = new SaveManager(null, this);
      saveManager.loadScore();
      saveManager.loadTotalSms();
      saveManager.loadNowSend();
      saveManager.loadPresentFlags();
      saveManager.loadAlbum();
      StoryScreen.loadItemConfig(this);
      // Set before initScreen and the thread start, so code reached from them that reads
      // GameScreen.canvas finds this canvas.
      GameScreen.canvas = this;
      this.setFullScreenMode(true);
      this.midlet = parent;
      this.initScreen();
      font = Font.getFont(0, 0, 8);
      this.gameThread = new Thread(this);
      // Built directly rather than logos getInstance, so MusicPlayer.instance is a separate
      // object.
      GameScreen.music = new MusicPlayer(this);
      // Started last, once currentScreen and the music player exist, because run reaches
      // currentScreen on its first pass.
      this.gameThread.start();
   }

   protected void paint(Graphics g) {
      g.setFont(font);
      this.currentScreen.paint(g);
   }

   public void run() {
      long ms1 = 0L;
      long ms2 = 0L;
      long elapsedTime = 0L;
      // Read once, so the frame length stays 40 ms for the thread's life: a pass taking 15 ms
      // sleeps 25 ms, and one taking 50 ms does not sleep.
      int delay = this.frameDelay;

      while (this.running) {
         // Busy-waits while the canvas is hidden
         if (this.paused) {
            continue;
         }

         ms1 = System.currentTimeMillis();
         this.repaint();
         // serviceRepaints returns only after the pending paint is done, so each frame is drawn
         // before updateFrame changes state.
         this.serviceRepaints();
         this.updateFrame();
         ms2 = System.currentTimeMillis();
         elapsedTime = ms2 - ms1;
         if (elapsedTime < (long)delay) {
            try {
               Thread.sleep((long)delay - elapsedTime);
            } catch (InterruptedException e) {
            }
         }
      }

      this.notifyExit();
   }

   void updateFrame() {
      this.frameDelay = 40;
      // Requests 0 and 10 open the play screen and 1 and 5 the story screen; other values are
      // dropped. pendingScreen is cleared only after the switch because switchToPlayScreen reads
      // it.
      if (this.pendingScreen != -1) {
         switch(this.pendingScreen) {
         case 0:
         case 10:
            this.switchToPlayScreen();
            break;
         case 1:
         case 5:
            this.switchScreen();
            break;
         }

         this.pendingScreen = -1;
      }

      // With nextScreenId 9 the screen is still painted, but its update is skipped.
      if (this.nextScreenId != 9) {
         this.currentScreen.update();
      }

   }

   void switchScreen() {
      if (this.currentScreen != null) {
         this.currentScreen.leave();
      }

      this.nextScreenId = 1;
      this.currentScreen = StoryScreen.getInstance(this);
      // The mode comes from screenId, not pendingScreen; with screenId -1 no case applies and the
      // story screen only gets init, which runs after any mode call.
      switch(this.screenId) {
      case 0:
         ((StoryScreen)this.currentScreen).goToSplash();
         break;
      case 21:
         ((StoryScreen)this.currentScreen).restartChapter();
         break;
      case 81:
         ((StoryScreen)this.currentScreen).resetScrollAndSetMode1();
         break;
      case 82:
         ((StoryScreen)this.currentScreen).openWipeScroll();
      }

      this.currentScreen.init();
   }

   protected void keyPressed(int keyCode) {
      this.currentScreen.keyPressed(keyCode);
   }

   protected void keyReleased(int keyCode) {
      this.currentScreen.keyReleased(keyCode);
   }

   void switchToPlayScreen() {
      if (this.currentScreen != null) {
         this.currentScreen.leave();
      }

      this.nextScreenId = 0;
      this.currentScreen = GameScreen.getInstance(this);
      // Only request 0 calls init; request 10 keeps the instance as it stands.
      switch(this.pendingScreen) {
      case 0:
         this.currentScreen.init();
         break;
      }
   }

   private void initScreen() {
      // Runs before the thread starts, so currentScreen is set when run first reads it.
      this.currentScreen = StartScreen.getInstance(this);
      this.currentScreen.init();
   }

   public void resume() {
      this.running = true;
   }

   public void pause() {
      // Ends run's loop after its current pass, which then calls notifyExit; resume only sets the
      // flag and does not start the loop again.
      this.running = false;
   }

   public void notifyExit() {
      try {
         this.midlet.notifyDestroyed();
      } catch (Exception e) {
      }

   }

   public void showNotify() {
      this.paused = false;
      // Music follows visibility only while it is on. playTrack(-1) resumes the loaded track.
      if (GameScreen.musicOn) {
         GameScreen.music.playTrack(-1);
      }

      this.currentScreen.showNotify();
   }

   public void hideNotify() {
      // paused makes run skip repaint and update until showNotify clears it; stop keeps the player
      // loaded so playTrack(-1) can start it again.
      this.paused = true;
      if (GameScreen.musicOn) {
         GameScreen.music.stop();
      }

      this.currentScreen.hideNotify();
   }
}
