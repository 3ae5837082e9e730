import java.io.DataInputStream;
import java.io.IOException;

/**
 * Scripted movements: sequences[seq][segment] = {offsetsIndex, repeat, action};
 * offsets[i] = {dx0, dy0, dx1, dy1, ...}, one step a frame.
 */
public final class MoveTable {

	public static short[][][] sequences;
	public static short[][] offsets;

	public static void load(DataInputStream in) throws IOException {
		sequences = new short[in.readShort()][][];
		for (int i = 0; i < sequences.length; i++) {
			sequences[i] = MathUtil.readShorts2D(in);
		}
		offsets = MathUtil.readShorts2D(in);
	}
}
