/**
 * A Tile with order 2; each new instance takes the next id from a static counter.
 */
public class Unit extends Tile {
	public int side;
	public static int nextId = 1;
	public int level = 0;
	public int id = nextId++;

	public Unit() {
		order=2;
	}
}
