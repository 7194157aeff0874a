/**
 * Tile that also keeps a grid width, grid height and text label, passing position, magnification
 * and picStart to Tile with null.
 */
public class GridTile extends Tile {
	int gridWidth, gridHeight;
	String label = "";
	
	public GridTile(GameScreen gameScreen, int startx, int starty, int gridWidth, int gridHeight, int magnificationx, int magnificationy, int picStart, String label){
		super(gameScreen, startx, starty, magnificationx, magnificationy, null, picStart);
		
		this.gridWidth = gridWidth;
		this.gridHeight = gridHeight;
		this.label = label;
	}
}
