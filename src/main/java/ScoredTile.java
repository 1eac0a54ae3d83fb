/**
 * A Tile with search fields: parent link, score, depth and estimate. equals matches any Tile by x
 * and y, and compareByScore orders by score.
 */
public class ScoredTile extends Tile {
	public ScoredTile parent;
	public int score;
	public int depth;
	public int estimate;

	public boolean equals(Object obj) {
		if (obj instanceof Tile) {
			Tile other = (Tile) obj;
			return this.x == other.x && this.y == other.y;
		}
		return false;
	}

	public int compareByScore(ScoredTile other) {
		return this.score - other.score;
	}
}
