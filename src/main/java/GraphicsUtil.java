import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
    
    /**
     * Shared by drawColoredText and applyColorTag across calls, so colored text should only be
     * drawn from one thread at a time.
     */
    static int currentColor = 0;
    
    /**
     * Returns the parent path of a given path
     * @param path The path to get parent from
     * @return The parent path, or empty string if root
     */
    static String getParentPath(String path) {
        // Scans back from the last character for "/". "a/b/c.png" gives "a/b". No slash, or a
        // slash only at index 0, gives "". An empty path throws.
        int pos = path.length() - 1;
        int len = path.length();
        String fileName = path.substring(pos, len);
        
        // Find the last slash
        while (!fileName.equals("/")) {
            pos--;
            if (pos < 0) {
                break;
            }
            // len decreases in step with pos, so each substring is exactly one character.
            fileName = path.substring(pos, --len);
        }
        
        String parentPath = "";
        if (pos > 0) {
            parentPath = path.substring(0, pos);
        }
        
        return parentPath;
    }
    
    /**
     * Loads an image and adds an alpha offset to its pixels
     * @param file The image filename
     * @param type Selects the alpha offset (0, 1 or 2)
     * @return The modified image
     */
    public static Image loadTintedImage(String file, int type) {
        // A type other than 0–2 leaves the offset at 0, so the image comes back unchanged.
        int tintColor = 0;
        
        switch (type) {
            case 0:
                tintColor = 0x3F000000;
                break;
            case 1:
                tintColor = 0x65000000;
                break;
            case 2:
                tintColor = 0xB0000000;
                break;
        }
        
        try {
            Image image = Image.createImage(file);
            
            // Get pixel data
            int pixelCount = image.getWidth() * image.getHeight();
            int[] pixels = new int[pixelCount];
            
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            
            // Offset every pixel except fully transparent white
            int pixelCount2 = pixels.length;
            for (int i = 0; i < pixelCount2; i++) {
                // Fully transparent white is left alone so backgrounds stay invisible. For other
                // pixels, the offset lands only in the alpha byte: 0x00102030 with type 1 becomes
                // 0x65102030.
                if (pixels[i] == 0x00FFFFFF) {
                    pixels[i] += 0x00000000;
                } else {
                    pixels[i] += tintColor;
                }
            }
            
            // processAlpha must be true, or the adjusted alpha would be ignored.
            return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
            
        } catch (Exception e) {
            System.out.println("fail");
            return null;
        }
    }
    
    /**
     * Loads an image if it's not already loaded
     * @param existingImage The existing image (if any)
     * @param file The image filename
     * @return The loaded image
     */
    public static Image loadImageIfNull(Image existingImage, String file) {
        // An already loaded image is returned untouched. A failed load returns null.
        Image image = existingImage;
        
        if (image != null) {
            return image;
        }
        
        try {
            image = Image.createImage(file);
        } catch (Exception e) {
            // Ignore exception
        }
        
        return image;
    }
    
    /**
     * Draws a tiled frame from a sprite sheet
     */
    public static void drawTiledFrame(GameCanvas gameCanvas, Graphics g, Image img, int x, int y, int cellWidth, int cellHeight, int frameIndex) {
        // Frames are laid out row-major. With a 64-pixel-wide sheet and 16-pixel cells there are 4
        // per row, so frame 6 is column 2, row 1, and the sheet is drawn at (x-32, y-16) under the
        // clip. cellWidth must be positive and no wider than the image, or the % below divides by
        // zero.
        int cellCount = img.getWidth() / cellWidth;
        g.setClip(x, y, cellWidth, cellHeight);
        
        int xOffset = x - (frameIndex % cellCount) * cellWidth;
        int yOffset = y - (frameIndex / cellCount) * cellHeight;
        g.drawImage(img, xOffset, yOffset, 0);
        // Resets the clip to the full canvas, discarding any clip the caller had set.
        g.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
    }
    
    /**
     * Generates a random integer within range
     */
    public static int randomInt(Random generator, int range) {
        if (generator != null) {
            // Masking the sign bit keeps the remainder in 0..range-1. range must be positive. A
            // null generator yields -1.
            int randomValue = (generator.nextInt() & 0x7fffffff) % range;
            return randomValue;
        }
        return -1;
    }
    
    /**
     * Encodes two bits into a byte
     */
    public static byte encodeBits(int bit1, int bit2) {
        // bit1 is the high bit: (1,0) gives 2. Inputs other than 0 or 1 give 0.
        int encoded = 0;
        
        if (bit1 == 0 && bit2 == 0) {
            encoded = 0;
        } else if (bit1 == 1 && bit2 == 0) {
            encoded = 2;
        } else if (bit1 == 0 && bit2 == 1) {
            encoded = 1;
        } else if (bit1 == 1 && bit2 == 1) {
            encoded = 3;
        }
        
        return (byte)encoded;
    }
    
    /**
     * Replaces all occurrences of a substring within a string
     */
    static String replaceAll(String source, String find, String replace) {
        int position = 0;
        
        while (position != -1) {
            // Searching resumes after the inserted text, so replaceAll("aa", "a", "ba") gives
            // "baba" rather than looping. find must be non-empty, or the loop never ends.
            position = source.indexOf(find, position);
            if (position != -1) {
                int endIndex = position + find.length();
                source = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(source.substring(0, position))))
                    .append(replace).append(source.substring(endIndex, source.length()))));
                // Continue after the inserted text
                position += replace.length();
            }
        }
        
        return source;
    }
    
    /**
     * Draws a region of an image
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        g.drawRegion(img, x, y, width, height, transform, destX, destY, anchor);
    }
    
    /**
     * Same as drawRegion, with the transform and destination passed first
     */
    public static void drawRegionAt(Graphics g, int transform, Image img, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        // Takes the destination x, y before the source srcX, srcY, unlike drawRegion.
        GraphicsUtil.drawRegion(g, img, srcX, srcY, width, height, transform, x, y, anchor);
    }
    
    /**
     * Wraps text to fit within a specified width
     */
    static String[] wrapText(String text, int width, GameCanvas canvas) {
        int lineCount = GameCanvas.font.stringWidth(text) / width;
        Vector lines = new Vector();
        String currentColorMarker = null;
        String leadingMarker = null;
        
        // Remember whether the text starts with a color marker
        if (text.length() > 0) {
            leadingMarker = text.substring(0, 1);
            if (!leadingMarker.equals("#") && !leadingMarker.equals("$") && !leadingMarker.equals("*")) {
                leadingMarker = null;
            }
        }
        
        // Process each line
        do {
            String currentLine = "";
            String currentWord = "";
            int lineWidth = 0;
            
            // Carry the active color marker over to the new line
            if (currentColorMarker != null && leadingMarker == null) {
                currentLine = String.valueOf(String.valueOf(currentColorMarker))
                    .concat(String.valueOf(String.valueOf(currentLine)));
            }
            
            // Process characters in the line
            while (text.length() > 0) {
                String previousLine = currentLine;
                String nextChar = text.substring(0, 1);
                
                // Check for color markers
                if (nextChar.equals("#")) {
                    currentColorMarker = nextChar;
                } else if (nextChar.equals("$")) {
                    currentColorMarker = nextChar;
                } else if (nextChar.equals("*")) {
                    currentColorMarker = nextChar;
                } else if (nextChar.equals("/")) {
                    currentColorMarker = null;
                } else if (nextChar.equals("&")) {
                    // New line marker
                    text = text.substring(1, text.length());
                    if (!currentLine.equals("")) {
                        lines.addElement(currentLine);
                        currentLine = "";
                        currentWord = "";
                        lineWidth = 0;
                    }
                    continue;
                }
                
                // Add character to current line
                String charStr = text.substring(0, 1);
                currentLine = String.valueOf(String.valueOf(currentLine))
                    .concat(String.valueOf(String.valueOf(charStr)));
                
                lineWidth += GameCanvas.font.stringWidth(charStr);
                
                // Check if we need to wrap
                if (lineWidth > width) {
                    currentLine = previousLine;
                    break;
                }
                
                text = text.substring(1, text.length());
            }
            
            // Add completed line to vector
            if (!currentLine.equals("")) {
                lines.addElement(currentLine);
            }
            
        } while (text.length() > 0);
        
        // Convert vector to array
        int lineCount2 = lines.size();
        String[] result = null;
        
        // Returns null, not an empty array, when no lines were produced.
        if (lineCount2 > 0) {
            result = new String[lineCount2];
            lines.copyInto(result);
        }
        
        lines = null;
        return result;
    }
    
    /**
     * Draws text with an outline/shadow effect
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        // Draw outline in 4 directions
        g.setColor(outlineColor);
        // The outline is drawn first at the four diagonal offsets, so the main text sits on top.
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        
        // Draw main text
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * Draws colored text using special markers
     */
    static void drawColoredText(GameCanvas canvas, Graphics g, String text, int x, int y, int width) {
        int defaultColor = 0xFFFFFF;
        currentColor = defaultColor;
        
        // Check if there are any color markers
        if (text.indexOf("#") == -1 && text.indexOf("$") == -1 && 
            text.indexOf("*") == -1 && text.indexOf("/") == -1) {
            
            // No color markers, draw normally with outline
            GameScreen.drawOutlinedText(g, text, x, y, defaultColor, 0x0E334A);
            
        } else {
            // Draw character by character with color markers
            int textLength = text.length();
            int xPos = x;
            
            // Marker characters are skipped without advancing xPos. Each visible character
            // advances by its own font width.
            for (int i = 0; i < textLength; i++) {
                String charStr = text.substring(i, i + 1);
                
                if (applyColorTag(g, charStr, defaultColor)) {
                    continue;
                }
                
                GameScreen.drawOutlinedText(g, charStr, xPos, y, currentColor, 0x0E334A);
                xPos += GameCanvas.font.stringWidth(charStr);
            }
        }
        
        // The Graphics color is left at white for whoever draws next.
        g.setColor(defaultColor);
    }
    
    /**
     * Applies color tags during text rendering
     */
    static boolean applyColorTag(Graphics g, String charStr, int defaultColor) {
        if (charStr.equals("#")) {
            currentColor = 0xFF0000; // Red
            g.setColor(0xFF0000);
            return true;
        } else if (charStr.equals("$")) {
            currentColor = 0x00FF00; // Green
            g.setColor(0x00FF00);
            return true;
        } else if (charStr.equals("*")) {
            // "*" updates currentColor without calling setColor on the Graphics.
            currentColor = 0xD4BE00; // Gold
            return true;
        } else if (charStr.equals("/")) {
            currentColor = defaultColor;
            g.setColor(defaultColor);
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns where id stands in ids, or 0 when it is not there
     */
    static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Checks if a value is -1
     */
    public static final boolean isNone(int value) {
        // -1 is the "no value" sentinel.
        if (value == -1) {
            return true;
        }
        return false;
    }
    
}
