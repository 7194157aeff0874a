import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation read from a .ani text file. Its first line is the image path; each further
 * line is one row of frames, written as "x,y,w,h" rectangles separated by ";". Every line ends in
 * CRLF. A frame is drawn with its bottom centre at the given point.
 */
public class Animation {
	Image image;
	/** frames[row][frame] is {x, y, w, h} on the image. */
	int[][][] frames;

	public Animation(String path) {
		String text = GameScreen.canvas.readTextResource(path);
		int end = text.indexOf("\r\n");
		image = GraphicsUtil.loadImageIfNull(null, text.substring(0, end));
		java.util.Vector rows = new java.util.Vector();
		for (int start = end + 2; (end = text.indexOf("\r\n", start)) > start; start = end + 2) {
			rows.addElement(text.substring(start, end));
		}
		frames = new int[rows.size()][][];
		for (int r = 0; r < frames.length; r++) {
			String row = (String) rows.elementAt(r);
			java.util.Vector rects = new java.util.Vector();
			for (int pos = 0; pos < row.length(); ) {
				int next = row.indexOf(";", pos);
				if (next == -1) {
					next = row.length();
				}
				int[] rect = new int[4];
				String part = row.substring(pos, next);
				for (int k = 0, p = 0; k < 4; k++) {
					int comma = k < 3 ? part.indexOf(",", p) : part.length();
					rect[k] = Integer.parseInt(part.substring(p, comma).trim());
					p = comma + 1;
				}
				rects.addElement(rect);
				pos = next + 1;
			}
			frames[r] = new int[rects.size()][];
			rects.copyInto(frames[r]);
		}
	}

	static int frameCount(Animation anim, int row) {
		return anim.frames[row].length;
	}

	static int[] getFrameSize(Animation anim, int row, int frame) {
		int[] rect = anim.frames[row][frame];
		return new int[] {rect[2], rect[3]};
	}

	static void draw(Animation anim, Graphics g, int x, int y, int row, int frame, boolean flip) {
		int[] rect = anim.frames[row][frame];
		if (anim.image != null) {
			g.drawRegion(anim.image, rect[0], rect[1], rect[2], rect[3], flip ? 2 : 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	static void release(Animation anim) {
		if (anim != null) {
			anim.image = null;
			anim.frames = null;
		}
	}
}
