/*
 * Builds, shows and starts the game on the first startApp, and destroyApp stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game canvas. */
public final class GameMIDlet extends MIDlet {

	private Game game;

	protected void startApp() {
		// Later startApp calls, such as after a pause, keep the running game.
		if (game == null) {
			game = new Game();
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		game.stop();
	}
}
