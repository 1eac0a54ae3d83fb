/**
 * A grid position with a cost. compareTo orders by y, then x, then the order that subclasses set.
 * Distances are Manhattan: from (1,2) to (4,0) is 5.
 */
public class Tile {
	public static final int KIND_PLAIN = 0;
	public static final int KIND_MOUNTAIN = 3;
	public static final int KIND_FOREST = 1;
	public static final int KIND_WATER = 2;

	int x, y;
	public int cost;

	protected int order;

	public Tile() {
		order = 0;
	}

	public int compareTo(Tile other) {
		if (y != other.y)
			return y - other.y;
		if (x != other.x)
			return x - other.x;
		return order - other.order;
	}

	public int distanceTo(int x, int y) {
		return Math.abs(x - this.x) + Math.abs(y - this.y);
	}

	public int distanceToTile(Tile other) {
		return distanceTo(other.x, other.y);
	}
}
