/*
 * Reads the bundled binary resource "/resmap4.bin" as five big-endian tables and keeps the last
 * two in static fields for other code to use. load calls one reader per table in the exact order
 * the tables are stored, so the first three are parsed in full only to move the stream past their
 * bytes. Each reader takes its counts from the stream itself. Any read failure is printed and
 * swallowed, and a field that was not yet assigned keeps its earlier value.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResMapLoader {

	/**
	 * Rows of signed byte values widened to short, filled by load from the fourth table.
	 */
	static short tileGrid[][];
	/**
	 * Outer groups of three-short entries, filled by load from the fifth table.
	 */
	static short spawnTable[][][];

	/* =========================
	 * PUBLIC API
	 * ========================= */

	public static void load() {
		DataInputStream stream = null;
		try {
			// getResourceAsStream returns null when the resource is absent; the first read then
			// throws, and the catch below handles it.
			InputStream in = "".getClass().getResourceAsStream("/resmap4.bin");
			stream = new DataInputStream(in);
			// The first three tables are read only to advance the stream
			readTripleTable(stream);
			readAngledTable(stream);
			readQuintTable(stream);
			tileGrid = readTileRows(stream);
			spawnTable = readSpawnTable(stream);

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* =========================
	 * READ TABLE OF 3-SHORT ENTRIES
	 * ========================= */

	private static short[][][] readTripleTable(DataInputStream in)
			throws IOException {

		// Outer and inner counts are signed 16-bit, so a negative count throws
		// NegativeArraySizeException, which load catches.
		int len1 = in.readShort();
		short[][][] arr = new short[len1][][];

		for (int i = 0; i < len1; i++) {
			int len2 = in.readShort();
			short[][] sub = new short[len2][];

			for (int j = 0; j < len2; j++) {
				short[] item = new short[3];
				item[0] = in.readShort();
				item[1] = in.readShort();
				item[2] = in.readShort();
				sub[j] = item;
			}
			arr[i] = sub;
		}
		return arr;
	}

	/* =========================
	 * READ TABLE OF 14-SHORT ENTRIES (ANGLE CONVERT)
	 * ========================= */

	private static short[][][] readAngledTable(DataInputStream in)
			throws IOException {

		int len1 = in.readShort();
		short[][][] arr = new short[len1][][];

		for (int i = 0; i < len1; i++) {
			int len2 = in.readShort();
			short[][] sub = new short[len2][];

			for (int j = 0; j < len2; j++) {
				short[] item = new short[14];

				item[0] = in.readShort();
				item[1] = in.readShort();
				item[2] = in.readShort();
				item[3] = in.readShort();

				// ===== angle normalize: degrees -> 256-step units =====
				item[4] = in.readShort();
				if (item[4] < 0) {
					item[4] += 360;
				}
				// Maps degrees onto a 256-step circle that runs the other way. 90 gives 256 -
				// 23040/360 = 192, and -90 becomes 270, which gives 256 - 192 = 64. Integer
				// division floors, so both 0 and 1 degree give 256 rather than 0.
				item[4] = (short) (256 - ((item[4] << 8) / 360));

				item[5] = in.readShort();
				item[6] = in.readShort();
				item[7] = in.readShort();
				item[8] = in.readShort();
				item[9] = in.readShort();
				item[10] = in.readShort();
				item[11] = in.readShort();
				item[12] = in.readShort();
				item[13] = in.readShort();

				sub[j] = item;
			}
			arr[i] = sub;
		}
		return arr;
	}

	/* =========================
	 * READ TABLE OF 5-SHORT ENTRIES (NO CONVERT)
	 * ========================= */

	private static short[][][] readQuintTable(DataInputStream in)
			throws IOException {

		int len1 = in.readShort();
		short[][][] arr = new short[len1][][];

		for (int i = 0; i < len1; i++) {
			int len2 = in.readShort();
			short[][] sub = new short[len2][];

			for (int j = 0; j < len2; j++) {
				short[] item = new short[5];
				item[0] = in.readShort();
				item[1] = in.readShort();
				item[2] = in.readShort();
				item[3] = in.readShort();
				item[4] = in.readShort();
				sub[j] = item;
			}
			arr[i] = sub;
		}
		return arr;
	}

	/* =========================
	 * READ BYTE ROW TABLE
	 * ========================= */

	private static short[][] readTileRows(DataInputStream in)
			throws IOException {

		int rows = in.readShort();
		short[][] map = new short[rows][];

		for (int r = 0; r < rows; r++) {
			// The stored count is in pairs of bytes, so a count of 3 reads 6 bytes into the row.
			int len = in.readShort() << 1;
			short[] row = new short[len];
			for (int i = 0; i < len; i++) {
				// readByte is signed, so each cell holds a value from -128 to 127.
				row[i] = in.readByte();
			}
			map[r] = row;
		}
		return map;
	}

	/* =========================
	 * READ SPAWN TABLE (3-SHORT ENTRIES)
	 * ========================= */

	private static short[][][] readSpawnTable(DataInputStream in)
			throws IOException {

		int aLen = in.readShort();
		short[][][] arr = new short[aLen][][];

		for (int i = 0; i < aLen; i++) {
			int bLen = in.readShort();
			short[][] sub = new short[bLen][];

			for (int j = 0; j < bLen; j++) {
				short[] item = new short[3];
				item[0] = in.readShort();
				item[1] = in.readShort();
				item[2] = in.readShort();
				sub[j] = item;
			}
			arr[i] = sub;
		}
		return arr;
	}
}
