import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class as MicroEmulator runs the MIDlet: loaded, with the game's classes, by its
 * MIDlet class loader, which points resource lookups such as "".getClass().getResourceAsStream
 * at the MIDlet's own resources.
 */
public final class InEmulator extends BlockJUnit4ClassRunner {

	/**
	 * A single loader serves every test class, so the game's static state is loaded once and
	 * shared.
	 */
	private static MIDletClassLoader loader;

	public InEmulator(Class<?> test) throws Exception {
		super(load(test));
	}

	private static synchronized Class<?> load(Class<?> test) throws Exception {
		if (loader == null) {
			loader = new MIDletClassLoader(InEmulator.class.getClassLoader()) {
				// JUnit and the emulator itself stay with the test's class loader
				public boolean classLoadByParent(String name) {
					// Names starting with "org." go to the parent, so the runner and the tests see
					// the same JUnit and emulator classes.
					return super.classLoadByParent(name) || name.startsWith("org.");
				}
			};
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.setDelegationType("relaxed");
			loader.configure(config, true);
			// The game's classes come before the test classes in lookup order.
			loader.addURL(new File("target/classes").toURI().toURL());
			loader.addURL(new File("target/test-classes").toURI().toURL());
			// Resource lookups through MIDletResourceLoader go to this loader.
			MIDletResourceLoader.classLoader = loader;
		}
		return loader.loadClass(test.getName());
	}
}
