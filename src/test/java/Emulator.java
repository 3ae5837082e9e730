/*
 * Builds MicroEmulator's device and MIDlet bridge once, headless, then runs Game.loadStep until
 * loading reports 100, so the game's static data is ready before any frame runs. Tests drive play
 * through frames, which sets KeyState.queued to a key mask before each Game.tick. newGame and
 * closeRewardBox are key sequences built on frames. Since start works only once per class loader,
 * game state carries over from test to test.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the game's classes on MicroEmulator's MIDP implementation without a window, with the data loaded. */
final class Emulator {

	/**
	 * Set on the first call; later calls return at once because the device, bridge and loaded data
	 * are static and shared.
	 */
	private static boolean started;

	static void start() {
		if (started) {
			return;
		}
		started = true;
		// Lets the J2SE device's AWT-based images and fonts work with no display.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Resources resolve through the loader that loaded Emulator, which under InEmulator is
			// the MIDlet class loader.
			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
		final RecordStoreManager records = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				return records;
			}

			public Launcher getLauncher() {
				return null;
			}

			public String getAppProperty(String key) {
				return null;
			}

			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			public void notifyDestroyed(MIDletContext context) {
			}

			public void destroyMIDletContext(MIDletContext context) {
			}

			public int checkPermission(String permission) {
				return 1;
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
		// Loading is stepwise; here it is run to the end at once instead of being spread over
		// frames.
		while (Game.getLoadProgress() < 100) {
			Game.loadStep();
		}
	}

	/** Starts a new game from the main menu. */
	static void newGame() {
		start();
		Game.setScreen((byte) 2);
		frames(1, 0);
		// The keyless frame before OK lets it register as a new press on the main menu, screen 2.
		frames(1, 16384); // OK on "new game"
		frames(1, 0);
	}

	/** Runs frames until the reward box is closed with OK. */
	static void closeRewardBox() {
		// Up to 10 tries while screen 3 stays up, each a keyless frame and then OK.
		for (int i = 0; i < 10 && Game.screen == 3; i++) {
			frames(1, 0);
			frames(1, 16384);
		}
	}

	/** Runs frames of the game with the keys of mask held. */
	static void frames(int count, int keys) {
		for (int i = 0; i < count; i++) {
			// The mask is set again every frame, so the keys stay held for the whole count.
			KeyState.queued = keys;
			Game.tick();
		}
	}
}
