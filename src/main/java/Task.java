/**
 * A quest entry of the save.
 */
public class Task {
	int id;
	boolean visible;
	boolean active;

	public Task(GameScreen game, int id) {
		this.id = id;
	}
}
