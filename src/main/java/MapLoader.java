/*
 * Reads one level map from "/map.o", a run of records that each start with a long byte length.
 * loadMap skips the earlier records by that length. readMapData then parses a name, two int
 * dimensions and one int per cell. buildingPositions holds fifteen maps, each with four two-number
 * positions.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MapLoader {

	public static final int[][][] buildingPositions = {
			{{3,13},{4,5},{19,7},{20,21}},{{3,3},{8,10},{21,19},{13,13}},{{13,2},{10,9},{14,21},{10,15}}
			,{{5,2},{16,1},{19,20},{8,21}},{{4,2},{16,5},{20,21},{12,14}},{{2,2},{15,3},{21,19},{6,21}},
			{{2,21},{16,16},{21,3},{4,3}},{{3,21},{4,10},{21,2},{11,5}},{{3,4},{7,12},{21,21},{16,12}},
			{{3,21},{18,18},{21,5},{9,4}},{{3,3},{18,3},{21,21},{6,20}},{{2,2},{11,9},{21,21},{15,14}},
			{{2,21},{6,15},{21,2},{14,11}},{{2,2},{9,7},{21,21},{12,13}},{{2,2},{10,9},{21,20},{12,14}}
	};

	private MapLoader() {
	}

	public static byte[][] loadMap(int index) {
		byte[][] map = null;
		String file = "/map.o";
		InputStream is = file.getClass().getResourceAsStream(file);
		DataInputStream dis = new DataInputStream(is);
		try {
			// Index 2 reads and discards records 0 and 1, each by its own length prefix.
			for (int i = 0; i < index; i++)
				dis.readFully(new byte[(int) dis.readLong()]);

			// The chosen record's length is not needed, because readMapData reads its fields
			// directly.
			dis.readLong();
			map = readMapData(dis);
		}
		catch (IOException e) {
			e.printStackTrace();
			// On any read failure the caller gets a 1x1 zero map instead of null.
			map = new byte[1][1];
		}
		finally {
			if (dis != null)
				try {
					dis.close();
				}
				catch (IOException e2) {
				}
		}

		return map;
	}

	private static byte[][] readMapData(DataInputStream dis) throws IOException {
		byte[][] map;
		// map name, not needed here
		dis.readUTF();
		// Dimensions are read left to right, so the first int is the row count; 24 then 20 gives
		// map[24][20].
		map = new byte[dis.readInt()][dis.readInt()];
		for (int i = 0; i < map.length; i++) {
			for (int j = 0; j < map[i].length; j++) {
				// Each cell is stored as an int and keeps only its low 8 bits.
				map[i][j] = (byte) dis.readInt();
			}
		}
		return map;
	}
}
