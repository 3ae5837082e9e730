/** The game's log: one line a call on the console. */
public final class Log {

	public static void write(String line) {
		System.out.println(line);
	}
}
