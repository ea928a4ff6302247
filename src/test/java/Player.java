import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real GameMidlet headless on the 128x160 phone of emulator/ and plays it as a person would:
// every step waits until the game thread waits for input, then presses a key, gives a command or
// types text.
final class Player {

	static final File STORES = new File(System.getProperty("user.home"), ".microemulator");
	static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

	// The game started last.
	static Player last;
	final GameMidlet game;
	final BattleCanvas canvas;
	final Thread thread;
	// waitedCount of the wait that the last input answered, and of the wait seen last
	long answered = -1, seen;
	// Whether fight took the battle option it was given.
	boolean optionTaken;

	private Player(final GameMidlet game) {
		this.game = game;
		this.thread = game.thread;
		while (game.canvas == null || game.engine == null) {
			Thread.yield();
		}
		this.canvas = game.canvas;
	}

	// Starts the MIDlet; fresh deletes the record stores first.
	static Player start(final boolean fresh) {
		if (last != null) {
			last.settle();
		}
		if (fresh) {
			delete(STORES);
		}
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--device", "phone/device.xml", "--rms", "file", "--appclassloader", "system", "GameMidlet" });
		final long deadline = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == before || ((GameMidlet)MIDletBridge.getCurrentMIDlet()).thread == null) {
			if (System.currentTimeMillis() > deadline) {
				fail("the MIDlet did not start");
			}
			Thread.yield();
		}
		return last = new Player((GameMidlet)MIDletBridge.getCurrentMIDlet());
	}

	static void delete(final File file) {
		final File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	// Waits until the game has ended or waits for input again: then it writes no more records.
	void settle() {
		while (thread.isAlive() && game.thread != null && waitingAt(THREADS.getThreadInfo(thread.getId(), 16)) == null) {
			sleep(2);
		}
	}

	// Where the game thread waits for a key or a command, if it does: the methods of the game's
	// classes on its stack, innermost first, as "waitKey<runSelection<run".
	static String waitingAt(final ThreadInfo info) {
		if (info == null || info.getThreadState() != Thread.State.WAITING) {
			return null;
		}
		final StringBuilder where = new StringBuilder();
		for (StackTraceElement frame : info.getStackTrace()) {
			if (frame.getClassName().matches("GameMidlet|BattleCanvas|TextLayoutWriter")) {
				where.append(where.length() > 0 ? "<" : "").append(frame.getMethodName());
			}
		}
		return where.indexOf("waitKey") == 0 || where.indexOf("waitForUser") == 0 ? where.toString() : null;
	}

	// Waits until the game thread waits for input after the last input given, and returns where.
	String awaitInput() {
		final long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			final ThreadInfo info = THREADS.getThreadInfo(thread.getId(), 16);
			if (info == null) {
				fail("the game thread has ended");
			}
			if (info.getThreadState() == Thread.State.TIMED_WAITING && rolling(info) && canvas.lastKey != Canvas.FIRE) {
				// A d20 that rolls until the player stops it.
				canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
			}
			final String where = waitingAt(info);
			if (where != null && info.getWaitedCount() > answered) {
				seen = info.getWaitedCount();
				return where;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("the game waits for no input: " + Arrays.toString(thread.getStackTrace()));
			}
			sleep(2);
		}
	}

	// In a d20 animation that runs until FIRE: the checks' rolls, and the battle rolls without fast dice.
	boolean rolling(final ThreadInfo info) {
		boolean animating = false, check = false;
		for (StackTraceElement frame : info.getStackTrace()) {
			animating |= frame.getMethodName().equals("animateDie20");
			check |= frame.getMethodName().equals("rollCheck");
		}
		return animating && (check || !game.isFlagSet(11));
	}

	static void sleep(final int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	Player press(final int gameAction) {
		awaitInput();
		answered = seen;
		canvas.keyPressed(canvas.getKeyCode(gameAction));
		return this;
	}

	Player fire() {
		return press(Canvas.FIRE);
	}

	// Moves to item index of the list that waits and selects it.
	Player pick(final TextLayoutWriter list, final int index) {
		awaitInput();
		final int count = list.itemCount;
		for (int i = 0; i < count; i++) {
			press(Canvas.LEFT);
		}
		for (int i = 0; i < index; i++) {
			press(Canvas.RIGHT);
		}
		return fire();
	}

	// Selects the item whose value is value.
	Player pickValue(final TextLayoutWriter list, final int value) {
		awaitInput();
		final int index = indexOf(list, value);
		if (index >= 0) {
			return pick(list, index);
		}
		throw new AssertionError("no item " + value + " in " + Arrays.toString(Arrays.copyOf(list.itemValues, list.itemCount)));
	}

	// Picks choice index of the page shown.
	Player choose(final int index) {
		return pick(game.engine, index);
	}

	Player command(final Command command) {
		assertTrue(awaitInput().startsWith("waitKey"));
		answered = seen;
		canvas.commandAction(command, canvas);
		return this;
	}

	Player menu() {
		return command(canvas.cmdCancel);
	}

	Player back() {
		return command(canvas.cmdBack);
	}

	// Types the texts into the TextBox or the Form that waits, then gives its command.
	Player type(final String... texts) {
		assertTrue(awaitInput().startsWith("waitForUser"));
		answered = seen;
		Displayable shown;
		while (!((shown = game.display.getCurrent()) instanceof TextBox) && shown != game.form) {
			Thread.yield();
		}
		if (shown instanceof TextBox) {
			((TextBox)shown).setString(texts[0]);
		}
		else {
			game.userField.setString(texts[0]);
			game.passField.setString(texts[1]);
		}
		game.commandAction(canvas.cmdSelect, shown);
		return this;
	}

	// From the splash to page 0, then a new game with variant, class and name; ends on the status page.
	Player newGame(final int variant, final int characterClass, final String name) {
		fire();
		choose(0);
		pick(game.engine, variant);
		pick(game.engine, characterClass);
		return type(name);
	}

	// Turns the fast dice option on in the main menu and goes back to the page.
	Player fastDice() {
		menu();
		pick(canvas.writer, 5);
		fire();
		back();
		return back();
	}

	// Fights the battle that the page started, with the battle option given, choosing the first
	// opponent offered, until the battle offers the level wanted; returns the page it leads to.
	int fight(final int wanted, final int option) {
		while (true) {
			final String where = awaitInput();
			final TextLayoutWriter list = canvas.writer;
			if (where.startsWith("waitKey<runSelection<loadBattle")) {
				if (contains(list, wanted)) {
					pickValue(list, wanted);
					return page();
				}
				pickValue(list, -1);
			}
			else if (where.startsWith("waitKey<runSelection<playTurn")) {
				optionTaken |= option > 0 && contains(list, option);
				pickValue(list, contains(list, option) ? option : 0);
			}
			else {
				fire();
			}
		}
	}

	static int indexOf(final TextLayoutWriter list, final int value) {
		for (int i = 0; i < list.itemCount; i++) {
			if (list.itemValues[i] == value) {
				return i;
			}
		}
		return -1;
	}

	static boolean contains(final TextLayoutWriter list, final int value) {
		return indexOf(list, value) >= 0;
	}

	// The list's text for failure messages: glyphs as letters and digits, breaks as spaces.
	static String dump(final TextLayoutWriter list) {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.writePos; i++) {
			final int code = list.buffer[i];
			if (code >= 0 && code < 10) {
				text.append((char)('0' + code));
			}
			else if (code >= 12 && code < 38) {
				text.append((char)('A' + code - 12));
			}
			else if (code >= 41 && code < 67) {
				text.append((char)('a' + code - 41));
			}
			else if (code < 0) {
				text.append(' ');
			}
			else {
				text.append('[').append(code).append(']');
			}
		}
		return text.toString();
	}

	// Whether the list holds the word, as glyph codes.
	static boolean shows(final TextLayoutWriter list, final String word) {
		search:
		for (int i = 0; i + word.length() <= list.writePos; i++) {
			for (int j = 0; j < word.length(); j++) {
				if (list.buffer[i + j] != GameMidlet.charToCode(word.charAt(j))) {
					continue search;
				}
			}
			return true;
		}
		return false;
	}

	boolean shows(final String word) {
		return shows(game.engine, word);
	}

	// Whether the game ends (destroyApp) within a while.
	boolean ends() {
		final long deadline = System.currentTimeMillis() + 20000;
		while (game.thread != null && System.currentTimeMillis() < deadline) {
			sleep(10);
		}
		return game.thread == null;
	}

	// The level shown once the game waits on a page again.
	int page() {
		awaitInput();
		return game.loadedLevel;
	}
}
