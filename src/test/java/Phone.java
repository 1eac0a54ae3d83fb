/*
 * Starts the MIDlet through MicroEmulator's Headless entry, feeds it key codes and reads or
 * changes the game canvas's fields and methods by reflection. The game field stays null until
 * game() runs, directly or through menu or newGame, and the helpers that use it depend on that.
 * press synchronises with the display's event thread through callSerially, while waitFor polls for
 * states the game reaches on its own tick. unit and building add hand-made objects through the
 * game's own addUnit, so they land in unitLists as the game's units do.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Disciple in MicroEmulator without a window, presses keys as the phone does and reads the
 * game's own fields. The game's classes come from MicroEmulator's class loader, so they are
 * reached by reflection.
 */
public class Phone {
	/**
	 * The negative codes keyPressed receives for the arrows, the centre key and the two soft keys.
	 * The soft keys arrive because FullCanvas sets full-screen mode.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public final MIDlet midlet;
	public Object game;

	public Phone() throws Exception {
		// The argument names the MIDlet class to run, and the MIDlet then current is kept for
		// Display lookups.
		Headless.main(new String[] {"Disciple"});
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	public Object current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits out the splash until the game canvas shows its cover. */
	public Object game() throws Exception {
		// Polls for up to 15 seconds until the canvas class replaces the splash, then keeps it in
		// game.
		waitFor("the game canvas", () -> current() != null && current().getClass().getName().equals("KingdomWarCanvas"), 15000);
		return game = current();
	}

	/** From the cover to the start menu. */
	public Object menu() throws Exception {
		game();
		press(FIRE);
		return game;
	}

	/** 开始游戏: the story pages, then the side choice, into map 0. */
	public Object newGame(int side) throws Exception {
		menu();
		// FIRE takes menu entry 0. SOFT_RIGHT pages through state 4 until it ends, and the side
		// list then moves down once per side number, so side 1 takes one DOWN before FIRE.
		press(FIRE);
		while (i("state") == 4)
			press(SOFT_RIGHT);
		for (int k = 0; k < side; k++)
			press(DOWN);
		press(FIRE);
		return game;
	}

	/** Presses keys and returns once the game has handled them. */
	public void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			// The runnable is queued on the display's event thread behind the key event, so once
			// it runs the key has been handled. A key still unhandled after 5 seconds fails the
			// test.
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(done::countDown);
			if (!done.await(5, TimeUnit.SECONDS))
				throw new AssertionError("key " + key + " not handled");
		}
	}

	/** 回合结束 from the map, then the computer's turn until the player's turn or the map's end. */
	public void endTurn() throws Exception {
		press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE);
		// The turn end is the fourth game-menu entry. The wait lasts up to 30 seconds, until
		// subState is none of 21, 9 or 10.
		waitFor("the computer turn", () -> i("subState") != 21 && i("subState") != 9 && i("subState") != 10, 30000);
	}

	/** Waits for the game's own tick to bring subState to the value. */
	public void waitSubState(int value) throws Exception {
		waitFor("subState " + value, () -> i("subState") == value, 10000);
	}

	/** An empty plain map and no combat units, for a position set up by hand. */
	public void clearField() throws Exception {
		set(game, "map", new byte[24][24]);
		// The map above becomes a 24 by 24 array of zeros, which RulesTest treats as plain ground,
		// and both combat lists are emptied. The buildings stay.
		list(4).setSize(0);
		list(5).setSize(0);
	}

	/** A combat unit of the type for the side, placed as the game places units. */
	public Object unit(int type, int side, int x, int y) throws Exception {
		// UnitType is loaded through the game's own class loader, since the game's classes are not
		// visible to the test's loader. Its int constructor takes the type index.
		Object u = game.getClass().getClassLoader().loadClass("UnitType").getConstructor(int.class).newInstance(type);
		place(u, x, y, side);
		return u;
	}

	/** A castle (Recruit) or village (Unit) owned by the side. */
	public Object building(String kind, int side, int x, int y) throws Exception {
		// kind is the class name, Recruit for a castle or Unit for a village, built with its
		// no-argument constructor.
		Object b = game.getClass().getClassLoader().loadClass(kind).getConstructor().newInstance();
		place(b, x, y, side);
		return b;
	}

	private void place(Object o, int x, int y, int side) throws Exception {
		set(o, "x", x);
		set(o, "y", y);
		set(o, "side", side);
		// Position and side are set before addUnit runs, so the game files the object with them
		// already in place.
		call(game, "addUnit", o);
	}

	public void cursor(int x, int y) throws Exception {
		set(game, "cursorX", x);
		set(game, "cursorY", y);
	}

	public Vector<?> list(int index) throws Exception {
		// unitLists has six lists, indexed 0 to 5.
		return ((Vector<?>[]) get(game, "unitLists"))[index];
	}

	public int i(String field) throws Exception {
		return i(game, field);
	}

	/** Every list, entry by entry, with the fields a save keeps. */
	public String lists() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int l = 0; l < 6; l++) {
			sb.append(l).append(':');
			for (Object t : list(l)) {
				// One line per list, each entry as class@x,y followed by the fields a save keeps.
				// For UnitType this includes ready, so two strings are equal only when every list
				// matches entry by entry in order.
				sb.append(' ').append(t.getClass().getName()).append('@').append(i(t, "x")).append(',').append(i(t, "y"));
				for (String f : t.getClass().getName().equals("UnitType")
						? new String[] {"typeIndex", "side", "currentHp", "bonus", "healedTurns"} : new String[] {"side", "level"})
					sb.append(' ').append(f).append('=').append(i(t, f));
				if (t.getClass().getName().equals("UnitType"))
					sb.append(" ready=").append(call(t, "isReady"));
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked at least once, then every 20 ms. A timeout is raised only after
		// a failed check past the deadline.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Walks up the superclasses so inherited fields are found. The first match, the most
		// derived one, wins.
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	public static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	public static int i(Object o, String name) throws Exception {
		// Unboxes an int field. A field of another type fails with ClassCastException.
		return (Integer) get(o, name);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	public static Object call(Object o, String name, Object... args) throws Exception {
		// Takes the first method with that name and number of arguments, without comparing
		// parameter types. Exceptions thrown by the method come back wrapped in
		// InvocationTargetException.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}
}
