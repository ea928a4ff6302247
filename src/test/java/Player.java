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

// Starts the real GameMidlet in MicroEmulator's headless device and plays it as a person would:
// every step waits until the game thread waits for input, then presses a key, gives a command or
// types text.
final class Player {

	static final File STORES = new File(System.getProperty("user.home"), ".microemulator");
	static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

	final GameMidlet game;
	final BattleCanvas canvas;
	final Thread thread;
	// waitedCount of the wait that the last input answered, and of the wait seen last
	long answered = -1, seen;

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
		if (fresh) {
			delete(STORES);
		}
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "GameMidlet" });
		final long deadline = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == before || ((GameMidlet)MIDletBridge.getCurrentMIDlet()).thread == null) {
			if (System.currentTimeMillis() > deadline) {
				fail("the MIDlet did not start");
			}
			Thread.yield();
		}
		return new Player((GameMidlet)MIDletBridge.getCurrentMIDlet());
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

	// Waits until the game thread waits for a key or a command, and returns where it waits.
	String awaitInput() {
		final long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			final ThreadInfo info = THREADS.getThreadInfo(thread.getId(), 8);
			if (info == null) {
				fail("the game thread has ended");
			}
			if (info.getThreadState() == Thread.State.WAITING && info.getWaitedCount() > answered) {
				for (StackTraceElement frame : info.getStackTrace()) {
					if (frame.getMethodName().equals("waitKey") || frame.getMethodName().equals("waitForUser")) {
						seen = info.getWaitedCount();
						return frame.getClassName();
					}
				}
			}
			if (System.currentTimeMillis() > deadline) {
				fail("the game waits for no input: " + Arrays.toString(thread.getStackTrace()));
			}
			sleep(2);
		}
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
		for (int i = 0; i < list.itemCount; i++) {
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
		for (int i = 0; i < list.itemCount; i++) {
			if (list.itemValues[i] == value) {
				return pick(list, i);
			}
		}
		throw new AssertionError("no item " + value + " in " + Arrays.toString(Arrays.copyOf(list.itemValues, list.itemCount)));
	}

	// Picks choice index of the page shown.
	Player choose(final int index) {
		return pick(game.engine, index);
	}

	Player command(final Command command) {
		assertTrue(awaitInput().equals("BattleCanvas"));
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
		assertTrue(awaitInput().equals("GameMidlet"));
		answered = seen;
		final Displayable shown = game.display.getCurrent();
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
		pick(canvas.writer, variant);
		pick(canvas.writer, characterClass);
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

	// The level shown once the game waits on a page again.
	int page() {
		awaitInput();
		return game.loadedLevel;
	}
}
