public class Cloud {
    int y;
    int x;
    int speed;
    
    /**
     * Creates a new cloud with random position and speed
     */
    public Cloud() {
        // speed falls in 0–6 and is not read by advance.
        speed = GraphicsUtil.randomInt(GameScreen.random, 7);
        // x starts at 160–279 and y at -99–0.
        x = GraphicsUtil.randomInt(GameScreen.random, 120) + 160; // Start on right side
        y = -GraphicsUtil.randomInt(GameScreen.random, 100); // Start above screen
    }
    
    /**
     * Updates the cloud's position
     */
    void advance() {
        // Move diagonally downward
        y += GraphicsUtil.randomInt(GameScreen.random, 3) + 2;
        x -= GraphicsUtil.randomInt(GameScreen.random, 4) + 1;
        
        // If cloud moves off screen, reset it
        if (x < -10 || y > 320) {
            x = GraphicsUtil.randomInt(GameScreen.random, 120) + 160;
            y = -GraphicsUtil.randomInt(GameScreen.random, 100);
        }
    }
}
