package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper (not a test): runs a MIDlet under MicroEmulator headless inside the test JVM, on a
 * 320x240 resizable device with an in-memory record store.
 *
 * The MIDlet's classes are loaded by MicroEmulator's MIDlet class loader, not by the loader of
 * this class, so game classes are reached only by name through reflection. A class name without
 * a dot means package unnamed ("GameScreen2" = "unnamed.GameScreen2").
 *
 * One driver runs at a time; stop() it before starting the next (e.g. in @After / @AfterClass).
 */
public final class GameDriver {
	// MIDP key codes of MicroEmulator's default device; digits are '0'..'9' (48..57).
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int STAR = 42;
	public static final int POUND = 35;

	private static final String GAME = "unnamed.GameDoMidlet";

	private final String midletClass;
	private final MIDlet midlet;
	private final ClassLoader loader;
	private final RecordStoreManager records;
	private final Set<Thread> before;

	private GameDriver(String midletClass, MIDlet midlet, RecordStoreManager records, Set<Thread> before) {
		this.midletClass = midletClass;
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
		this.records = records;
		this.before = before;
	}

	/** Starts the game with an empty record store. */
	public static GameDriver start() {
		return start(GAME, null);
	}

	/** Starts any MIDlet class found on the test class path, with an empty record store. */
	public static GameDriver start(String midletClass) {
		return start(midletClass, null);
	}

	/** Stops this run and starts the same MIDlet again on the same record store. */
	public GameDriver restart() {
		stop();
		return start(midletClass, records);
	}

	private static synchronized GameDriver start(String midletClass, RecordStoreManager records) {
		System.setProperty("java.awt.headless", "true");
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		try {
			// The steps of Headless.main, with the record store kept when restarting.
			Headless headless = new Headless();
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common common = (Common) f.get(headless);
			List<String> params = new ArrayList<String>(Arrays.asList(
					"--rms", "memory", "--resizableDevice", "320", "240", midletClass));
			common.initParams(params, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			if (records != null) {
				common.setRecordStoreManager(records);
			}
			common.initMIDlet(true);
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m == null || !m.getClass().getName().equals(midletClass)) {
				throw new IllegalStateException("MIDlet did not start: " + midletClass);
			}
			return new GameDriver(midletClass, m, common.getRecordStoreManager(), before);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** MicroEmulator's MIDlet class loader that holds the game's classes. */
	public ClassLoader loader() {
		return loader;
	}

	/** The running MIDlet instance (of the MIDlet loader's class). */
	public Object midlet() {
		return midlet;
	}

	/** A class of the running MIDlet, by name. */
	public Class<?> type(String cls) {
		try {
			return Class.forName(cls.indexOf('.') < 0 ? "unnamed." + cls : cls, true, loader);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private Field field(String cls, String name) {
		for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new RuntimeException("no field " + cls + "." + name);
	}

	/** Reads a static field (primitives come boxed, arrays as the live array). */
	public Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public int getInt(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	public boolean getBoolean(String cls, String name) {
		return ((Boolean) get(cls, name)).booleanValue();
	}

	/** Writes a static field; numbers are converted to the field's primitive type. */
	public void set(String cls, String name, Object value) {
		Field f = field(cls, name);
		try {
			Class<?> t = f.getType();
			if (value instanceof Number && t.isPrimitive()) {
				Number n = (Number) value;
				if (t == int.class) {
					f.setInt(null, n.intValue());
				} else if (t == long.class) {
					f.setLong(null, n.longValue());
				} else if (t == short.class) {
					f.setShort(null, n.shortValue());
				} else if (t == byte.class) {
					f.setByte(null, n.byteValue());
				} else if (t == float.class) {
					f.setFloat(null, n.floatValue());
				} else {
					f.setDouble(null, n.doubleValue());
				}
			} else {
				f.set(null, value);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls a static method by name; the first method with that name and number of parameters
	 * that accepts the arguments is used. Exceptions of the method are rethrown unwrapped.
	 */
	public Object call(String cls, String name, Object... args) {
		for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
					m.setAccessible(true);
					try {
						return m.invoke(null, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						Throwable t = e.getCause();
						if (t instanceof RuntimeException) {
							throw (RuntimeException) t;
						}
						if (t instanceof Error) {
							throw (Error) t;
						}
						throw new RuntimeException(t);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException("no method " + cls + "." + name + Arrays.toString(args));
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			Object a = args[i];
			if (a == null) {
				if (t.isPrimitive()) {
					return false;
				}
			} else if (t.isPrimitive()) {
				if (!box(t).isInstance(a)) {
					return false;
				}
			} else if (!t.isInstance(a)) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> t) {
		if (t == int.class) return Integer.class;
		if (t == boolean.class) return Boolean.class;
		if (t == long.class) return Long.class;
		if (t == byte.class) return Byte.class;
		if (t == short.class) return Short.class;
		if (t == char.class) return Character.class;
		if (t == float.class) return Float.class;
		return Double.class;
	}

	/**
	 * Polls a static field every 20 ms until it equals value (numbers compare by value) or the time
	 * runs out. Returns whether the value was reached.
	 */
	public boolean waitFor(String cls, String name, Object value, long timeoutMs) {
		Field f = field(cls, name);
		return waitUntil(() -> {
			try {
				return same(f.get(null), value);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}, timeoutMs);
	}

	/**
	 * Polls the condition every 20 ms until it holds or the time runs out. Returns whether it
	 * held.
	 */
	public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			sleep(20);
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return a == null ? b == null : a.equals(b);
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses a key through MicroEmulator's own path (queued to its event thread). */
	public void press(int keyCode) {
		display().keyPressed(keyCode);
	}

	public void release(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** Press, hold for about two game frames, release, and wait about two more frames. */
	public void tap(int keyCode) {
		press(keyCode);
		sleep(170);
		release(keyCode);
		sleep(170);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Ends the run: the game leaves its loop the way its own exit does (mode 11), the MIDlet is
	 * destroyed, and MIDlet threads still alive after that are stopped, so the next start in this
	 * JVM begins clean.
	 */
	@SuppressWarnings("deprecation")
	public void stop() {
		List<Thread> mine = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t instanceof MIDletThread) {
				mine.add(t);
			}
		}
		boolean ended = false;
		if (midletClass.equals(GAME)) {
			// Mode 11 ends the game loop, which then destroys the MIDlet itself.
			long end = System.currentTimeMillis() + 3000;
			do {
				set("GameScreen2", "mode", 11);
				sleep(20);
			} while (alive(mine) && System.currentTimeMillis() < end);
			ended = !alive(mine);
		}
		if (!ended) {
			try {
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			} catch (Exception e) {
			}
		}
		for (Thread t : mine) {
			t.interrupt();
		}
		for (Thread t : mine) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
			}
			if (t.isAlive()) {
				try {
					t.stop();
				} catch (UnsupportedOperationException e) {
				}
			}
		}
	}

	private static boolean alive(List<Thread> threads) {
		for (Thread t : threads) {
			if (t.isAlive()) {
				return true;
			}
		}
		return false;
	}
}
