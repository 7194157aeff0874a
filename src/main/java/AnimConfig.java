/*
 * Reads an animation config resource and draws several copies of one animation on each call to
 * draw. load takes the text between the <init> and </init> tags and passes it to parseConfig,
 * which builds the Animation and sets position, count and frame. draw reads those fields and
 * advances the shared step counter once per call, and apply releases the animation. load must run
 * before draw, since frameSet stays null until parseConfig has run.
 */
import javax.microedition.lcdui.Graphics;

public class AnimConfig {
   String position = "middle";
   int count = 0;
   int frame = 0;
   boolean hasCustomLayout = false;
   Animation frameSet = null;
   GameScreen owner;
   int step = 0;

   public AnimConfig(GameScreen owner) {
      this.owner = owner;
   }

   /**
    * An empty or missing resource reads as "", so nothing is parsed and frameSet stays null.
    */
   public void load(String filename) {
      String content = GameScreen.canvas.readTextResource(filename);
      if (content != null && !content.equals("")) {
         int startTag = 0;
         int endTag = 0;
         startTag = content.indexOf("<init>", startTag);
         endTag = content.indexOf("</init>", startTag);
         String initSection = content.substring(startTag + 1, endTag);
         this.parseConfig(initSection);
      }
   }

   void parseConfig(String section) {
      int start = 0;
      int end = 0;
      start = section.indexOf("@name:", start);
      start = section.indexOf(":", start);
      end = section.indexOf("\r\n", start);
      String animName = section.substring(start + 1, end);
      this.frameSet = new Animation(animName);
      if (section.indexOf("@middle", 0) != -1) {
         this.position = "middle";
      }

      if (section.indexOf("@randomtop!", 0) != -1) {
         this.position = "randomTop";
      }

      if (section.indexOf("@randombottom!", 0) != -1) {
         this.position = "randomBottom";
      }

      if (section.indexOf("@randommiddle!", 0) != -1) {
         this.position = "randomMiddle";
      }

      if (section.indexOf("@randomtopleft!", 0) != -1) {
         this.position = "randomTopLeft";
      }

      if (section.indexOf("@randomall", 0) != -1) {
         this.position = "randomall";
      }

      if (section.indexOf("@myOwn", 0) != -1) {
         this.hasCustomLayout = true;
      }

      start = section.indexOf("@count", 0);
      start = section.indexOf(":", start);
      end = section.indexOf("\r\n", start);
      String countStr = section.substring(start + 1, end);
      this.count = Integer.parseInt(countStr);
      start = section.indexOf("@frame", 0);
      start = section.indexOf(":", start);
      end = section.indexOf("\r\n", start);
      String frameStr = section.substring(start + 1, end);
      this.frame = Integer.parseInt(frameStr);
   }

   /** Draws count copies of the animation's row 0 where position says, one frame every frame ticks. */
   void draw(Graphics g) {
      int w = GameScreen.canvas.getWidth();
      int h = GameScreen.canvas.getHeight();
      // frame is the number of draw calls per animation frame, clamped to 1 to avoid dividing by
      // zero: with frame 3 and 4 frames in row 0, steps 0 to 2 show frame 0, steps 3 to 5 show
      // frame 1, and step 12 wraps back to 0.
      int f = this.step++ / Math.max(this.frame, 1) % Animation.frameCount(this.frameSet, 0);
      for (int i = 0; i < this.count; i++) {
         int x = w / 2;
         int y = h / 2;
         if (!this.position.equals("middle")) {
            x = GraphicsUtil.randomInt(GameScreen.random, this.position.equals("randomTopLeft") ? w / 2 : w);
            // Bands are thirds of the height: with h 320, randomMiddle gives y 106 to 211 and
            // randomBottom 213 to 318, while randomTopLeft keeps x and y in the top-left quarter.
            int band = this.position.equals("randomTop") ? 0 : this.position.equals("randomMiddle") ? 1 : 2;
            y = this.position.equals("randomall") ? GraphicsUtil.randomInt(GameScreen.random, h) : this.position.equals("randomTopLeft") ? GraphicsUtil.randomInt(GameScreen.random, h / 2) : band * h / 3 + GraphicsUtil.randomInt(GameScreen.random, h / 3);
         }
         Animation.draw(this.frameSet, g, x, y, 0, f, false);
      }
   }

   void apply() {
      if (this.frameSet != null) {
         Animation.release(this.frameSet);
      }

   }
}
