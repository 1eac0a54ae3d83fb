/**
 * A Unit with order 1, which sorts after a plain Tile and before a Unit on the same cell.
 */
public class Recruit extends Unit {

	public Recruit() {
		order = 1;
	}
}
