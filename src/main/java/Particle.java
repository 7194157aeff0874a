import javax.microedition.lcdui.Graphics;

/**
 * A single effect particle. Its mode selects both the movement and the drawing. update returns
 * true when the owner should drop it.
 */
public class Particle {
    static final int MODE_DIAGONAL = 0;
    static final int MODE_WAVE = 1;
    static final int MODE_HORIZONTAL = 2;
    static final int MODE_NONE = 3;
    
    int originX;
    int originY;
    int x;
    int y;
    int speed;
    int size = 0;
    int velocityY = 0;
    int direction = 1;
    int amplitude = 3;
    GameCanvas gameCanvas;
    int mode;
    
    /**
     * Creates a new particle effect
     * @param gameCanvas The parent game canvas
     * @param mode The movement mode for this particle
     */
    public Particle(GameCanvas gameCanvas, int mode) {
        this.gameCanvas = gameCanvas;
        this.mode = mode;
    }
    
    /**
     * Updates the particle position based on its mode
     * @param refX Reference x-coordinate
     * @param refY Reference y-coordinate
     * @return true if particle should be removed, false otherwise
     */
    boolean update(int refX, int refY) {
        boolean shouldRemove = false;
        
        // Mode 0 pairs moveDiagonal with drawStreak, mode 1 moveWave with drawDot, and mode 2
        // moveHorizontal with drawBar. Any other mode never moves and is never reported for
        // removal.
        switch (mode) {
            case MODE_DIAGONAL:
                shouldRemove = moveDiagonal(refX, refY);
                break;
                
            case MODE_WAVE:
                shouldRemove = moveWave(refX, refY);
                break;
                
            case MODE_HORIZONTAL:
                shouldRemove = moveHorizontal();
                break;
        }
        
        return shouldRemove;
    }
    
    /**
     * Draws the particle on the graphics context
     * @param graphics The graphics context to draw on
     * @param refX Reference x-coordinate
     * @param refY Reference y-coordinate
     */
    void draw(Graphics graphics, int refX, int refY) {
        switch (mode) {
            case MODE_DIAGONAL:
                drawStreak(graphics, refX, refY);
                break;
                
            case MODE_WAVE:
                drawDot(graphics, refX, refY);
                break;
                
            case MODE_HORIZONTAL:
                drawBar(graphics);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Draws a horizontal bar particle
     * @param graphics The graphics context to draw on
     */
    void drawBar(Graphics graphics) {
        int originalColor = graphics.getColor();
        graphics.setColor(255, 255, 0); // Yellow color
        graphics.fillRect(x, y, size, 1);
        graphics.setColor(originalColor);
    }
    
    /**
     * Draws a round dot particle
     * @param graphics The graphics context to draw on
     * @param refX Reference x-coordinate
     * @param refY Reference y-coordinate
     */
    void drawDot(Graphics graphics, int refX, int refY) {
        int originalColor = graphics.getColor();
        graphics.setColor(255, 255, 255); // White color
        // The dot is shifted by how far the reference point has moved since originX/originY. With
        // originY 100 and refY 130, it is drawn 30 pixels higher.
        graphics.fillRoundRect(
            x - (refX - originX), 
            y - (refY - originY), 
            size, size, 5, 5
        );
        graphics.setColor(originalColor);
    }
    
    /**
     * Draws a diagonal streak particle
     * @param graphics The graphics context to draw on
     * @param refX Reference x-coordinate (unused)
     * @param refY Reference y-coordinate (unused)
     */
    void drawStreak(Graphics graphics, int refX, int refY) {
        int originalColor = graphics.getColor();
        graphics.setColor(255, 255, 255); // White color
        // The streak runs from (x, y) down-left by size pixels on each axis.
        graphics.drawLine(x, y, x - size, y + size);
        graphics.setColor(originalColor);
    }
    
    /**
     * Moves the particle horizontally
     * @return true if particle is off-screen and should be removed
     */
    boolean moveHorizontal() {
        x -= speed;
        // Removal waits until the whole bar is off the left edge. With size 5, that is once x <
        // -5.
        return x < -1 * size;
    }
    
    /**
     * Moves the particle in a wave pattern
     * @param refX Reference x-coordinate (unused)
     * @param refY Reference y-coordinate
     * @return true if particle is off-screen and should be removed
     */
    boolean moveWave(int refX, int refY) {
        // velocityY drives x, not y. It steps by 2 and turns around once it reaches ±amplitude, so
        // with amplitude 3 the x steps run 0, 2, 4, 2, 0, -2, -4, -2, 0 and overshoot to 4.
        x += velocityY;
        velocityY += 2 * direction;
        
        if (velocityY >= amplitude) {
            direction = -1;
        } else if (velocityY <= -1 * amplitude) {
            direction = 1;
        }
        
        y += speed;
        
        // Uses the same reference shift as drawDot, so removal matches where the dot appears on
        // screen.
        return y - (refY - originY) > gameCanvas.getHeight();
    }
    
    /**
     * Checks if a parameter value is valid (not equal to -1)
     * @param param Parameter to check
     * @return true if parameter is invalid (-1)
     */
    boolean isInvalid(int param) {
        // -1 is the "no value" sentinel, the same test as GraphicsUtil.isNone.
        if (param == -1) {
            return true;
        }
        return false;
    }
    
    /**
     * Moves the particle diagonally
     * @param refX Reference x-coordinate (unused)
     * @param refY Reference y-coordinate (unused)
     * @return true if particle is off-screen and should be removed
     */
    boolean moveDiagonal(int refX, int refY) {
        x -= speed;
        y += speed;
        
        // Both conditions must hold. Since x and y change at the same rate, the particle stays
        // alive until it has crossed both the left and bottom edges.
        return x < 0 && y > gameCanvas.getHeight();
    }
}
