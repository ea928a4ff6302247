/*
 * Runs a script-driven text game on a MIDP phone. startApp starts a worker thread whose run method
 * loads the binary game data, shows the splash images and then loops: it loads a level script
 * whenever currentLevel changes and dispatches the entry the player picks. Level scripts are byte
 * streams; enterLevel passes text and selectable positions to the layout writer and runs state
 * opcodes, and readExpression evaluates prefix-coded expressions over variables, stats and dice.
 * Character state lives in shared fields that serializeState and loadState write and read in the
 * same order, and that uploadSave and downloadSave exchange with a server as hex-encoded GET
 * requests. Dialog screens block the worker thread in waitForUser until commandAction calls
 * notify.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

// Loads the game data and level scripts from resources, interprets the scripts,
// keeps saves in record stores and exchanges save data with a server.
public final class GameMidlet extends MIDlet implements Runnable, RecordComparator, RecordFilter, CommandListener {

	/**
	 * Runs during class initialisation, before the static fields below that index into it, so this
	 * declaration must stay above them; if loadStrings returns null, those initialisers throw
	 * NullPointerException.
	 */
	static final String[] strings = loadStrings();

	BattleCanvas canvas;
	TextLayoutWriter engine;
	Display display;
	Thread thread;
	static final String saveStoreName = strings[76];
	static final String backupStoreName = strings[77];
	static final String scriptPrefix = strings[78];
	static final String imagePrefix = strings[79];
	/**
	 * Number of entries in glyphWidths, read as a signed byte from the game data.
	 */
	int glyphCount;
	byte[] glyphWidths;
	/**
	 * Shared read buffer sized by readChunks to the largest image entry, so every image fits;
	 * loadImage reuses it.
	 */
	byte[] imageBytes;
	short imageLength;
	Image image;
	// -1 while no image is cached
	int loadedImageIndex = -1;
	/**
	 * Added to the image number in script opcode 3 to get the index passed to appendImage.
	 */
	byte pictureBase;
	/**
	 * Index of the first image in each resource chunk; imageEnds holds each image's end offset
	 * inside its chunk, as filled by readChunks.
	 */
	short[] imageChunks;
	short[] imageEnds;
	byte sceneCount;
	/**
	 * True only until run finishes the splash sequence; startApp sets it once, when the display is
	 * first obtained.
	 */
	boolean starting;
	/**
	 * Depth of skipped conditional blocks from opcodes 8 to 10; setVariable writes only while it
	 * is 0.
	 */
	byte ifDepth;
	/**
	 * Holds the current level's script, sized to the largest script entry; runScript rereads it
	 * from entry offsets that runSelection returns.
	 */
	byte[] scriptBytes;
	short scriptLength;
	short[] scriptEnds;
	short[] scriptChunks;
	/**
	 * Script variables, sized from the game data and cleared each time level 0 is entered.
	 */
	byte[] variables;
	byte[] namedVariables;
	/**
	 * Byte limit per resource chunk, used by readChunks for both images and scripts.
	 */
	short chunkSize;
	/**
	 * run reloads the script whenever this differs from loadedLevel; setting it is how other code
	 * changes level.
	 */
	short currentLevel;
	short loadedLevel;
	/**
	 * Triples of (target level, trigger id, points) from the loaded script; the 50 entries hold at
	 * most 16 triples.
	 */
	final short[] triggers = new short[50];
	int triggerCount;
	// One bit per trigger id; a set bit means its points were already awarded.
	int[] visitedBits;
	/**
	 * Item indices collected while a script is parsed; enterLevel adds them to the inventory when
	 * the script ends.
	 */
	final byte[] foundItems = new byte[10];
	byte foundCount;
	static final String serverUrl = strings[80];
	RecordStore recordStore;
	RecordEnumeration recordEnum;
	static final int MAX_INPUT_LENGTH = 12;
	byte[] userName;
	byte[] password;
	Form form;
	TextField userField;
	TextField passField;
	/**
	 * Read from the game data, with the read length set by this 63-byte array.
	 */
	final byte[] abilities = new byte[63];
	/**
	 * 72 bytes per class: 4 bytes of initial statusBits (big-endian), 48 base stat bytes, then 20
	 * starting inventory slots.
	 */
	byte[] classTable;
	/**
	 * Two name indices per class; getClassName takes the first when flag 9 is set, otherwise the
	 * second.
	 */
	byte[] classNames;
	byte[] playerName;
	/**
	 * 20 slots of item indices into items; -1 marks an empty slot.
	 */
	final byte[] inventory = new byte[20];
	byte characterClass;
	/**
	 * 32 flags read with isFlagSet; flag 9 selects text variants and flag 11 shortens the splash
	 * pause.
	 */
	int statusBits;
	/**
	 * The three slot fields hold inventory slot numbers, or -1 when nothing of that type is
	 * equipped.
	 */
	byte weaponSlot;
	byte armourSlot;
	byte shieldSlot;
	short totalPoints;
	short freePoints;
	/**
	 * Two layers of 56 modifiers that computeStat adds to stats below 56; addStat's low bit picks
	 * the layer, only layer 1 is uploaded, and indices 52 to 55 form a carry chain in addToStat.
	 */
	final byte[][] stats = new byte[2][56];
	final byte[] talentAttributes = new byte[72];
	final byte[] encumbranceModifiers = new byte[28];
	byte[] enemyRules;
	byte[][] items;
	byte[] valueTable;
	byte[][] names;
	byte[][] textTable;
	/**
	 * State of the generator in nextRandom; seeded from the clock and restored from a backup save.
	 */
	long seed;
	final short[] levelCosts;
	final byte[] skillGroups;
	/**
	 * Indexed by the server's reply byte in showServerMessage; index 0 is the reply that means
	 * success.
	 */
	String[] serverMessages;

	/**
	 * The resource starts with a line holding the line count, followed by that many lines; on
	 * IOException the whole table is null.
	 */
	public static String[] loadStrings() {
		try {
			// The leading slash makes the path absolute, so the class used to look the resource up
			// does not matter.
			InputStream input = new Object().getClass().getResourceAsStream("/strings.txt");
			int count = Integer.parseInt(readLine(input));
			System.gc();
			String[] lines = new String[count];
			int n = 0;
			while (n < count) {
				lines[n] = readLine(input);
				++n;
			}
			input.close();
			input = null;
			System.gc();
			return lines;
		}
		catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Reads one byte at a time, drops carriage returns and stops at a newline or at end of stream,
	 * so a last line with no newline is still returned and an exhausted stream yields an empty
	 * string.
	 */
	public static String readLine(final InputStream inputStream) throws IOException {
		final StringBuffer stringBuffer = new StringBuffer();
		int read;
		while ((read = inputStream.read()) != '\n') {
			if (read == -1) {
				break;
			}
			if (read == '\r') {
				continue;
			}
			stringBuffer.append((char)read);
		}
		System.gc();
		final String string = stringBuffer.toString();
		System.gc();
		return string;
	}

	/**
	 * Masks the byte to 0..255, so negative codes index the upper half of names.
	 */
	byte[] getName(final byte b) {
		return names[b & 255];
	}

	/**
	 * The mask makes codes below 12 wrap to large values so they stay unchanged; for example 'A'
	 * is code 12, 12 - 12 = 0 < 29, and it becomes 41, which is 'a'. Codes 38 to 40 (the
	 * upper-case umlauts) map to 67 to 69.
	 */
	public static byte toLowerCode(byte b) {
		// Maps upper-case letter codes to the matching lower-case codes.
		if ((b - 12 & 255) < 29) {
			b += 29;
		}
		return b;
	}

	/**
	 * Codes 41 to 69 become 12 to 40; code 70 lies outside the range and stays unchanged because
	 * it has no upper-case partner.
	 */
	public static byte toUpperCode(byte b) {
		// Maps lower-case letter codes to the matching upper-case codes.
		if ((b - 41 & 255) < 29) {
			b -= 29;
		}
		return b;
	}

	/**
	 * Code ranges: digits 0-9, '+' and '-' 10-11, upper-case 12-37, upper-case umlauts 38-40,
	 * lower-case 41-66, lower-case umlauts 67-69, sharp s 70, then ':' ',' '.' 71-73.
	 */
	static byte charToCode(final char c) {
		// Glyph code of a character, or -1 if it has none.
		if (c >= '0' && c <= '9') {
			return (byte)(c - '0');
		}
		if (c >= 'A' && c <= 'Z') {
			return (byte)(c - 'A' + 12);
		}
		if (c >= 'a' && c <= 'z') {
			return (byte)(c - 'a' + 41);
		}
		switch (c) {
			case ':': {
				return 71;
			}
			case ',': {
				return 72;
			}
			case '.': {
				return 73;
			}
			case '+': {
				return 10;
			}
			case '-': {
				return 11;
			}
			case '\u00c4': {
				return 38;
			}
			case '\u00d6': {
				return 39;
			}
			case '\u00dc': {
				return 40;
			}
			case '\u00e4': {
				return 67;
			}
			case '\u00f6': {
				return 68;
			}
			case '\u00fc': {
				return 69;
			}
			case '\u00df': {
				return 70;
			}
			default: {
				return -1;
			}
		}
	}

	boolean isFlagSet(final int n) {
		return (statusBits & 1 << n) != 0;
	}

	/**
	 * Clears bit n and then ORs the new value in; for example n = 9 with true sets 0x200 and
	 * leaves the other bits as they are.
	 */
	void setFlag(final int n, final boolean b) {
		statusBits = (statusBits & ~(1 << n) | (b ? 1 : 0) << n);
	}

	Image loadImage(final int n) {
		// Reads image n from its resource chunk and keeps it cached until another one is requested.
		try {
			// A repeated request returns the cached image without reading the resource again.
			if (n != loadedImageIndex) {
				// The cache is cleared before reading, so a failed read leaves image null and
				// loadedImageIndex at -1.
				image = null;
				loadedImageIndex = -1;
				System.gc();
				final short offset = lookupOffset(imageChunks, imageEnds, (short)n);
				imageLength = (short)(imageEnds[n] - offset);
				// An entry of length zero leaves image null, and null is what the method returns.
				if (imageLength > 0) {
					DataInputStream in = openResource(buildResourceName(imagePrefix, imageChunks, (short)n));
					if (in == null) {
						return null;
					}
					// Moves to the entry's start within its chunk resource, the offset computed by
					// lookupOffset.
					in.skip(offset);
					in.read(imageBytes, 0, imageLength);
					in.close();
					in = null;
					System.gc();
					image = Image.createImage(imageBytes, 0, imageLength);
					loadedImageIndex = n;
				}
			}
		}
		catch (Exception ex) {}
		return image;
	}

	public int nextRandom(final int n) {
		// Linear congruential generator; returns a value in [0, n).
		seed = seed * 1091289595L + 2542161L;
		// Bits 16 to 31 of the seed act as a 16-bit fraction scaled by n; for example n = 6 and a
		// fraction of 40000 give 40000 * 6 / 65536 = 3.
		return (int)((seed >> 16 & 0xFFFFL) * n / 65536L);
	}

	public void startApp() throws MIDletStateChangeException {
		// On a resume after pauseApp the display is already set, so no second worker thread
		// starts.
		if (display == null) {
			display = Display.getDisplay(this);
			starting = true;
			(thread = new Thread(this)).start();
		}
	}

	protected void pauseApp() {
		this.notifyPaused();
	}

	protected void destroyApp(final boolean b) {
		// Clearing thread ends the while loop in run after its current pass.
		thread = null;
		canvas = null;
		engine = null;
		System.gc();
		closeStore();
		this.notifyDestroyed();
	}

	void promptForName() {
		final TextBox textBox = new TextBox(strings[81], strings[82], MAX_INPUT_LENGTH, TextField.EMAILADDR);
		textBox.setCommandListener(this);
		textBox.addCommand(canvas.cmdSelect);
		display.setCurrent(textBox);
		// Blocks until a command arrives and repeats while the text holds no character that
		// charToCode maps.
		do {
			waitForUser();
		} while ((playerName = toGlyphCodes(textBox.getString())) == null);
		// Capitalises the first glyph and lowercases the rest, so "jOHN" is stored as "John".
		for (int i = 0; i < playerName.length; ++i) {
			if (i == 0) {
				playerName[i] = toUpperCode(playerName[i]);
			}
			else {
				playerName[i] = toLowerCode(playerName[i]);
			}
		}
		display.setCurrent(canvas);
	}

	void resetGameState() {
		try {
			// Saved first because statusBits is overwritten from the class table below, and
			// restored afterwards.
			final boolean variant = isFlagSet(9);
			final byte title = engine.formatText(strings[83]);
			engine.reset();
			engine.wordWrap = false;
			// 72 bytes per class entry; each list item shows that class's name for the current
			// variant.
			final int classCount = classTable.length / 72;
			for (short i = 0; i < classCount; ++i) {
				engine.markItem(i);
				engine.appendCode(TextLayoutWriter.CMD_BREAK);
				engine.appendBytes(getClassName(i));
				engine.appendCode(TextLayoutWriter.CMD_BEGIN);
			}
			characterClass = (byte)engine.runSelection(TextLayoutWriter.MODE_LIST, null, title);
			statusBits = 0;
			for (int j = 0; j < 4; ++j) {
				// Builds statusBits from the class entry's first 4 bytes, most significant first.
				statusBits = (statusBits << 8 | (classTable[characterClass * 72 + j] & 0xFF));
			}
			setFlag(9, variant);
			// Offset 4 + 48 skips the status bytes and base stats to reach the 20 starting
			// inventory slots.
			System.arraycopy(classTable, characterClass * 72 + 4 + 48, inventory, 0, 20);
			for (int k = 0; k < visitedBits.length; ++k) {
				visitedBits[k] = 0;
			}
			for (int l = 0; l < stats[0].length; ++l) {
				stats[0][l] = 0;
				stats[1][l] = 0;
			}
			equipFirstItems();
			totalPoints = 0;
			freePoints = totalPoints;
			final byte status = computeStat(8);
			// Starting money is stat 8 cubed, added to stat 54 in steps of at most 100 so each
			// step fits a byte. For example stat 8 = 5 gives 125: adding 100 carries into stat 53
			// as 10, then 25 more leaves stat 54 at 25.
			for (int money = status * status * status; money > 0; money -= ((money > 100) ? 100 : money)) {
				addToStat(1, 54, (byte)((money > 100) ? 100 : money));
			}
		}
		catch (Exception ex) {}
	}

	// Equips the first weapon, armour and shield of the inventory.
	void equipFirstItems() {
		// Scans from slot 19 down to 0, so the lowest slot of each type wins; item byte 0 gives
		// the type: 0 weapon, 1 armour, 2 shield.
		weaponSlot = -1;
		armourSlot = -1;
		shieldSlot = -1;
		byte slot = 20;
		while (slot > 0) {
			--slot;
			final byte[] item = getItem(slot);
			if (item != null) {
				if (item[0] == 0) {
					weaponSlot = slot;
				}
				if (item[0] == 1) {
					armourSlot = slot;
				}
				if (item[0] == 2) {
					shieldSlot = slot;
				}
			}
		}
	}

	void chooseVariant() {
		final byte title = engine.formatText(strings[84]);
		engine.reset();
		engine.appendField((short)0, strings[85]);
		engine.appendField((short)1, strings[86]);
		// The first option sets flag 9 and the second clears it; getClassName and opcode 1 then
		// pick their variant from this flag.
		setFlag(9, engine.runSelection(TextLayoutWriter.MODE_LIST, null, title) == 0);
	}

	void startNewGame(final short n) {
		try {
			// The variant is chosen first because resetGameState lists class names through
			// getClassName, which reads flag 9.
			chooseVariant();
			resetGameState();
			promptForName();
			writeStatus(engine, (byte)0);
		}
		catch (Exception ex) {}
		// Runs even when a step above threw, so the level still changes.
		currentLevel = n;
	}

	void promptCredentials(final String title) {
		form.setTitle(title);
		display.setCurrent(form);
		// Repeats until both fields hold at least one mappable character; the previous arrays are
		// dropped at the start of each pass.
		do {
			userName = null;
			password = null;
			System.gc();
			waitForUser();
			userName = toGlyphCodes(userField.getString());
			password = toGlyphCodes(passField.getString());
		} while (userName == null || password == null);
		// Both values are lowercased, so letter case typed by the player does not change what is
		// sent.
		for (int i = 0; i < userName.length; ++i) {
			userName[i] = toLowerCode(userName[i]);
		}
		for (int j = 0; j < password.length; ++j) {
			password[j] = toLowerCode(password[j]);
		}
		display.setCurrent(canvas);
	}

	void downloadCharacter(final short n) {
		promptCredentials(strings[87]);
		canvas.writer.reset();
		try {
			// The level moves on only when the server replied 0 and the character fields were
			// read.
			if (downloadSave(userName, password)) {
				currentLevel = n;
			}
		}
		catch (Exception ex) {
			showMessage(ex.toString());
		}
		canvas.writer.runSelection(TextLayoutWriter.MODE_PLAIN, null, (byte)0);
	}

	void uploadCharacter() {
		// Stays true unless uploadSave reports failure or throws; only on success are the local
		// saves deleted and the game ended.
		boolean uploaded = true;
		promptCredentials(strings[88]);
		canvas.writer.reset();
		try {
			uploaded = uploadSave(userName, password);
			if (uploaded) {
				showMessage(strings[89]);
			}
		}
		catch (Exception ex) {
			showMessage(ex.toString());
			uploaded = false;
		}
		canvas.writer.runSelection(TextLayoutWriter.MODE_PLAIN, null, (byte)0);
		if (uploaded) {
			resetSave();
			exitGame();
		}
	}

	/**
	 * Makes two passes: one to count mappable characters and one to fill an array of that exact
	 * size. For example "Jo!" gives {21, 55}, because '!' has no code. It returns null when
	 * nothing maps, and callers re-prompt on that.
	 */
	byte[] toGlyphCodes(final String s) {
		int count = 0;
		for (int i = 0; i < s.length(); ++i) {
			if (charToCode(s.charAt(i)) >= 0) {
				++count;
			}
		}
		if (count > 0) {
			final byte[] codes = new byte[count];
			int next = 0;
			for (int j = 0; j < s.length(); ++j) {
				final byte code = charToCode(s.charAt(j));
				if (code >= 0) {
					codes[next++] = code;
				}
			}
			return codes;
		}
		return null;
	}

	/**
	 * Blocks the calling thread on this object's monitor until commandAction calls notify; any
	 * exception, including an interrupt, also returns.
	 */
	public synchronized void waitForUser() {
		try {
			this.wait();
		}
		catch (Exception ex) {}
	}

	public void run() {
		try {
			final byte[] selection = new byte[2];
			if (starting) {
				initialize();
				// Shows sceneCount images starting at canvas.firstScene, with a pause before each
				// one except the first, then waits for a key.
				for (int i = 0; i < sceneCount; ++i) {
					if (i > 0) {
						pauseBetweenFrames();
					}
					canvas.splash = null;
					System.gc();
					canvas.splash = loadImage(canvas.firstScene + i);
					canvas.repaint();
					canvas.serviceRepaints();
				}
				canvas.waitKey();
				image = null;
				canvas.splash = null;
				starting = false;
			}
			while (thread != null) {
				System.gc();
				// enterLevel returns false only when the script resource is missing, and then
				// loadedLevel keeps its old value.
				if (loadedLevel != currentLevel && enterLevel(currentLevel)) {
					loadedLevel = currentLevel;
					// Resets the selection state passed to runSelection so the new level starts
					// from its beginning.
					selection[0] = selection[1] = 0;
				}
				if (playerName != null) {
					canvas.addCommand(canvas.cmdCancel);
				}
				// runSelection returns a script offset of the chosen entry or a negative code, and
				// runScript dispatches on it.
				runScript(engine.runSelection(TextLayoutWriter.MODE_PLAIN, selection, (byte)0));
			}
		}
		catch (Exception ex) {}
	}

	public byte getStat(final int n) {
		// The base value comes from the class entry, after its 4 status bytes.
		byte stat = classTable[characterClass * 72 + 4 + n];
		// Stats 9 and 10 get a bonus derived from other stats
		if (n == 9) {
			// Stat 9 gets half of twice stat 6 plus stat 7, rounded up; for example stats 6 = 3
			// and 7 = 4 give (6 + 4 + 1) / 2 = 5.
			stat += (computeStat(6) * 2 + computeStat(7) + 1) / 2;
		}
		if (n == 10) {
			// Stat 10 uses getStat(5), so stat 5's modifier layers are not part of this bonus.
			stat += (computeStat(0) + computeStat(6) + getStat(5) + 1) / 2;
		}
		return stat;
	}

	byte computeStat(final int n) {
		byte stat = 0;
		// Indices 0 to 47 come from getStat; 48 to 50 are rounded averages over five; 51 and above
		// start at 0.
		if (n >= 0 && n < 48) {
			stat = getStat(n);
		}
		else {
			switch (n) {
				case 48: {
					stat = ratio(computeStat(0) + computeStat(5) + computeStat(7), 5);
					break;
				}
				case 49: {
					stat = ratio(computeStat(2) + computeStat(5) + computeStat(7), 5);
					break;
				}
				case 50: {
					stat = ratio(computeStat(0) * 2 + computeStat(2) + computeStat(5), 5);
					break;
				}
				case 51: {
					stat = 1;
					// Level from totalPoints: the largest L with (L + 1) * L * 50 <= totalPoints.
					// For 300 points, 2 * 1 * 50 = 100 and 3 * 2 * 50 = 300 both pass and 4 * 3 *
					// 50 = 600 fails, giving 3.
					while ((stat + 1) * stat * 50 <= totalPoints) {
						++stat;
					}
					break;
				}
			}
		}
		// Both modifier layers are added for any index below 56, including the derived stats 48 to
		// 51.
		if (n < stats[0].length) {
			stat += (byte)(stats[0][n] + stats[1][n]);
		}
		return stat;
	}

	void loadGameData() {
		try {
			final DataInputStream in = openResource(strings[90]);
			try {
				System.gc();
				// The first byte of the data resource is read and ignored.
				in.readByte();
				sceneCount = in.readByte();
				variables = new byte[in.readUnsignedByte()];
				int count = in.readUnsignedByte();
				namedVariables = new byte[count * 2];
				for (int i = 0; i < namedVariables.length; ++i) {
					namedVariables[i] = in.readByte();
				}
				// Rounds the trigger count up to whole 32-bit words; for example 33 triggers need
				// (32 / 32) + 1 = 2 words.
				count = (in.readUnsignedByte() - 1) / 32 + 1;
				visitedBits = new int[count];
				final int classCount = in.readUnsignedByte();
				classTable = new byte[classCount * 72];
				classNames = new byte[classCount * 2];
				for (int j = 0; j < classCount; ++j) {
					in.readFully(classNames, j * 2, 2);
					in.readFully(classTable, j * 72, 72);
				}
				count = in.readUnsignedByte();
				enemyRules = new byte[count * 8];
				in.readFully(enemyRules);
				count = in.readUnsignedByte();
				items = new byte[count][];
				// Record size by item type; the type byte is stored as element 0 and the rest of
				// the record follows it.
				final byte[] itemSizes = { 9, 4, 5, 3, 2 };
				for (int k = 0; k < items.length; ++k) {
					final byte type = in.readByte();
					items[k] = new byte[itemSizes[type]];
					items[k][0] = type;
					in.readFully(items[k], 1, items[k].length - 1);
				}
				in.read(abilities);
				count = in.readUnsignedByte();
				names = new byte[count][];
				for (int l = 0; l < names.length; ++l) {
					count = in.readUnsignedByte();
					names[l] = new byte[count];
					in.readFully(names[l]);
				}
				count = in.readUnsignedByte();
				textTable = new byte[count][];
				for (int i = 0; i < textTable.length; ++i) {
					count = in.readUnsignedByte();
					textTable[i] = new byte[count];
					in.readFully(textTable[i]);
				}
				glyphCount = in.readByte();
				glyphWidths = new byte[glyphCount];
				in.read(glyphWidths);
				chunkSize = in.readShort();
				pictureBase = in.readByte();
				count = in.readUnsignedByte();
				imageChunks = new short[count];
				count = in.readUnsignedByte();
				imageEnds = new short[count];
				// Reads the image entry sizes; the shared buffer is sized to the largest entry
				// returned.
				imageBytes = new byte[readChunks(imageChunks, imageEnds, in, chunkSize)];
				count = in.readUnsignedByte();
				scriptChunks = new short[count];
				count = in.readUnsignedShort();
				scriptEnds = new short[count];
				// Script entry sizes use the same chunk limit, and scriptBytes gets the size of
				// the largest script.
				scriptBytes = new byte[readChunks(scriptChunks, scriptEnds, in, chunkSize)];
				in.readFully(talentAttributes);
				in.readFully(encumbranceModifiers);
				in.read(skillGroups);
				for (int i = 0; i < levelCosts.length; ++i) {
					levelCosts[i] = in.readShort();
				}
				count = in.readUnsignedByte();
				valueTable = new byte[count];
				in.readFully(valueTable);
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
		}
		catch (Exception ex) {}
	}

	public int readChunks(final short[] chunks, final short[] ends, final DataInputStream dataInputStream, final short limit) throws IOException {
		// Groups the entries into chunks of at most limit bytes; chunks gets the first entry of
		// each chunk, ends the end of each entry inside its chunk. Returns the largest entry size.
		int chunk = 0;
		int used = 0;
		int largest = 0;
		for (int j = 0; j < ends.length; ++j) {
			final int size = dataInputStream.readUnsignedShort();
			if (size > largest) {
				largest = size;
			}
			used += size;
			// A new chunk starts at the first entry and whenever the running total would pass
			// limit. For example, with limit 100 and sizes 60, 30, 20: chunk 0 starts at entry 0
			// with ends 60 and 90, and chunk 1 starts at entry 2 with end 20. An entry larger than
			// limit still gets a chunk of its own.
			if (j == 0 || used > limit) {
				used = size;
				chunks[chunk++] = (short)j;
			}
			ends[j] = (short)used;
		}
		return largest;
	}

	void preloadResources(final String prefix, final short[] chunks) {
		// Opens every chunk once; a missing one is reported by openResource.
		int i = 0;
		while (i < chunks.length) {
			try {
				openResource(buildResourceName(prefix, chunks, chunks[i])).close();
			}
			catch (Exception ex) {}
			System.gc();
			++i;
		}
	}

	public boolean initialize() {
		System.gc();
		try {
			// Game data comes first because the canvas, the engine and loadSaveData all rely on
			// the tables it fills.
			loadGameData();
			preloadResources(imagePrefix, imageChunks);
			preloadResources(scriptPrefix, scriptChunks);
			canvas = new BattleCanvas(this);
			System.gc();
			engine = new TextLayoutWriter(this, canvas, 1000);
			System.gc();
			// Without a readable backup save the game begins at level 0.
			if (!loadSaveData()) {
				currentLevel = 0;
			}
			// -1 matches no level, so the first pass of run always calls enterLevel.
			loadedLevel = -1;
			canvas.setCommandListener(canvas);
			form = new Form(strings[82]);
			userField = new TextField(strings[91], strings[82], MAX_INPUT_LENGTH, TextField.EMAILADDR);
			passField = new TextField(strings[92], strings[82], MAX_INPUT_LENGTH, TextField.PASSWORD | TextField.EMAILADDR);
			form.append(userField);
			form.append(passField);
			form.setCommandListener(this);
			form.addCommand(canvas.cmdSelect);
			System.gc();
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	void setVariable(final byte index, final byte value) {
		// Writes are dropped while a conditional block is being skipped.
		if (ifDepth == 0) {
			variables[index] = value;
		}
	}

	public void showMessage(final String s) {
		if (s != null) {
			// Until the canvas has its icons, messages go to a blocking Alert, and empty text is
			// skipped there; after that they are laid out by the canvas writer.
			if (canvas.imgIcons == null) {
				if (s.length() > 0) {
					showAlert(strings[93], s);
				}
			}
			else {
				canvas.writer.appendString(s);
				canvas.writer.appendCode(TextLayoutWriter.CMD_BEGIN);
				canvas.writer.runSelection(TextLayoutWriter.MODE_FIT, null, (byte)0);
			}
		}
	}

	public void showServerMessage(final int n) {
		// Reply bytes outside 0 to 3, including -1 from a closed stream, get the generic message.
		if (n >= 0 && n < serverMessages.length) {
			showMessage(serverMessages[n]);
		}
		else {
			showMessage(strings[97]);
		}
	}

	public static String toHex2(final byte b) {
		final int n = b & 0xFF;
		String s = strings[82];
		// Values below 16 get the strings[98] prefix before the hex digits.
		if (n < 16) {
			s += strings[98];
		}
		return s + Integer.toHexString(n).toUpperCase();
	}

	public static String toHex(final byte[] array) {
		final StringBuffer sb = new StringBuffer(64);
		for (int i = 0; i < array.length; ++i) {
			sb.append(toHex2(array[i]));
		}
		return sb.toString();
	}

	public boolean sendRequest(final byte[] name, final byte request, final byte[] data) throws Exception {
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			// Payload: request code, name length, name, data length, data; write(int) keeps only
			// the low 8 bits of each length.
			dataOutputStream.write(request);
			dataOutputStream.write(name.length);
			dataOutputStream.write(name);
			dataOutputStream.write(data.length);
			dataOutputStream.write(data);
			// The whole payload travels hex-encoded in the URL of a GET request, and the reply is
			// a single status byte.
			final String url = serverUrl + toHex(byteArrayOutputStream.toByteArray());
			// The progress text shows request - 2, so requests 4 to 7 appear as 2 to 5.
			showMessage(strings[99] + (request - 2) + strings[100]);
			dataOutputStream.close();
			dataOutputStream = null;
			httpConnection = (HttpConnection)Connector.open(url);
			httpConnection.setRequestMethod("GET");
			inputStream = httpConnection.openInputStream();
			final byte reply = (byte)inputStream.read();
			showServerMessage(reply);
			// Only reply 0 counts as success.
			return reply == 0;
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
			if (httpConnection != null) {
				httpConnection.close();
			}
		}
	}

	void writeLengthPrefixed(final OutputStream outputStream, final byte[] array) throws IOException {
		// 1-byte length header followed by the data.
		outputStream.write(array.length);
		outputStream.write(array);
	}

	boolean uploadSave(final byte[] name, final byte[] password) throws Exception {
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		showMessage(strings[101]);
		try {
			// Request 0 carries the credentials; the field block follows it.
			dataOutputStream.write(0);
			writeLengthPrefixed(dataOutputStream, name);
			writeLengthPrefixed(dataOutputStream, password);
			dataOutputStream.write(2);
			// Each field is preceded by its length
			dataOutputStream.write(1);
			dataOutputStream.write(1);
			dataOutputStream.write(playerName.length);
			dataOutputStream.write(playerName);
			dataOutputStream.write(1);
			dataOutputStream.write(characterClass);
			dataOutputStream.write(4);
			dataOutputStream.writeInt(statusBits);
			dataOutputStream.write(2);
			dataOutputStream.writeShort(freePoints);
			dataOutputStream.write(2);
			dataOutputStream.writeShort(totalPoints);
			final String url = serverUrl + toHex(byteArrayOutputStream.toByteArray());
			dataOutputStream.close();
			dataOutputStream = null;
			showMessage(strings[102]);
			httpConnection = (HttpConnection)Connector.open(url);
			httpConnection.setRequestMethod("GET");
			inputStream = httpConnection.openInputStream();
			final byte reply = (byte)inputStream.read();
			showServerMessage(reply);
			if (reply != 0) {
				return false;
			}
			// The uploaded character is no longer on the phone.
			playerName = null;
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
			if (httpConnection != null) {
				httpConnection.close();
			}
		}
		// Send the changed stats as index/value pairs in three requests
		int n = 0;
		for (int i = 0; i < 3; ++i) {
			final ByteArrayOutputStream changes = new ByteArrayOutputStream();
			// Sends the changes in blocks of 20 indices (0-19, 20-39, 40-55) as requests 4, 5 and
			// 6; n counts the global index, so stats[1][23] = 5 is sent as the pair (23, 5) in
			// request 5, and only non-zero entries are sent.
			for (int j = i * 20; j < (i + 1) * 20 && j < stats[1].length; ++j) {
				if (stats[1][j] != 0) {
					changes.write(n);
					changes.write(stats[1][j]);
				}
				++n;
			}
			// Stops at the first request the server rejects and returns false.
			if (!sendRequest(name, (byte)(4 + i), changes.toByteArray())) {
				return false;
			}
		}
		// Send the inventory list
		final ByteArrayOutputStream itemList = new ByteArrayOutputStream();
		for (int k = 0; k < 20; ++k) {
			// Empty slots (-1) are left out, so the list holds only item indices.
			if (inventory[k] >= 0) {
				itemList.write(inventory[k]);
			}
		}
		return sendRequest(name, (byte)7, itemList.toByteArray());
	}

	boolean downloadSave(final byte[] name, final byte[] password) throws Exception {
		HttpConnection httpConnection = null;
		DataInputStream dataInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		showMessage(strings[103]);
		byte reply;
		try {
			// Request 1 carries the credentials and the field block.
			byteArrayOutputStream.write(1);
			byteArrayOutputStream.write(name.length);
			byteArrayOutputStream.write(name);
			byteArrayOutputStream.write(password.length);
			byteArrayOutputStream.write(password);
			byteArrayOutputStream.write(2);
			byteArrayOutputStream.write(1);
			byteArrayOutputStream.write(1);
			final String url = serverUrl + toHex(byteArrayOutputStream.toByteArray());
			byteArrayOutputStream.close();
			byteArrayOutputStream = null;
			httpConnection = (HttpConnection)Connector.open(url);
			httpConnection.setRequestMethod("GET");
			dataInputStream = new DataInputStream(httpConnection.openInputStream());
			reply = dataInputStream.readByte();
			showServerMessage(reply);
			if (reply == 0) {
				// Clears both modifier layers and empties every slot before reading, so nothing
				// from the previous character remains.
				for (int i = 0; i < stats[0].length; ++i) {
					stats[0][i] = (stats[1][i] = 0);
				}
				for (int j = 0; j < inventory.length; ++j) {
					inventory[j] = -1;
				}
				playerName = new byte[dataInputStream.readUnsignedByte()];
				dataInputStream.read(playerName);
				// Each following field is preceded by its length byte
				dataInputStream.readByte();
				characterClass = dataInputStream.readByte();
				dataInputStream.readByte();
				statusBits = dataInputStream.readInt();
				dataInputStream.readByte();
				freePoints = dataInputStream.readShort();
				dataInputStream.readByte();
				totalPoints = dataInputStream.readShort();
				// Stat changes as index/value pairs in three blocks
				for (int k = 0; k < 3; ++k) {
					// The block's length byte counts bytes, so halving it gives the number of
					// index/value pairs.
					final int pairs = dataInputStream.readUnsignedByte() / 2;
					for (int l = 0; l < pairs; ++l) {
						final int index = dataInputStream.readUnsignedByte();
						stats[1][index] = dataInputStream.readByte();
					}
				}
				final int count = dataInputStream.readUnsignedByte();
				// Downloaded items fill the inventory from slot 0 onward, and the equipment slots
				// are then recomputed.
				for (int index = 0; index < count; ++index) {
					inventory[index] = dataInputStream.readByte();
				}
				equipFirstItems();
			}
		}
		finally {
			if (dataInputStream != null) {
				dataInputStream.close();
			}
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
			if (httpConnection != null) {
				httpConnection.close();
			}
		}
		return reply == 0;
	}

	byte[] getClassName(final int n) {
		// Each class has two name entries; for example class 2 uses index 4 when flag 9 is set and
		// 5 otherwise.
		int index = n * 2;
		if (!isFlagSet(9)) {
			++index;
		}
		return getName(classNames[index]);
	}

	/**
	 * Writes the label and the value as two separate lines.
	 */
	void writeField(final TextLayoutWriter list, final String label, final byte[] value) {
		list.appendString(label);
		list.appendCode(TextLayoutWriter.CMD_BEGIN);
		list.appendCode(TextLayoutWriter.CMD_NEWLINE);
		list.appendBytes(value);
		list.appendCode(TextLayoutWriter.CMD_BEGIN);
	}

	byte[] getItem(final byte slot) {
		// Returns null for an empty slot, which equipFirstItems relies on.
		final byte item = inventory[slot];
		if (item >= 0) {
			return items[item];
		}
		return null;
	}

	void writeStatus(final TextLayoutWriter list, final byte top) {
		list.reset();
		writeField(list, strings[104], playerName);
		writeField(list, strings[105], getClassName(characterClass));
		// The weapon line is always written; armour and shield lines appear only when those slots
		// are set.
		writeField(list, strings[106], getName(getItem(weaponSlot)[1]));
		if (armourSlot >= 0) {
			writeField(list, strings[107], getName(getItem(armourSlot)[1]));
		}
		if (shieldSlot >= 0) {
			writeField(list, strings[108], getName(getItem(shieldSlot)[1]));
		}
		list.runSelection(TextLayoutWriter.MODE_PLAIN, null, top);
	}

	byte readValue(final DataInputStream dataInputStream, final int n) throws IOException {
		// The operand index is a signed byte read from the script, and the selector from
		// readExpression picks its meaning: 0 variable, 1 computed stat, 2 canvas turn count,
		// anything else 0.
		final byte index = dataInputStream.readByte();
		switch (n) {
			case 0: {
				return variables[index];
			}
			case 1: {
				return computeStat(index);
			}
			case 2: {
				return (byte)canvas.turnCount;
			}
			default: {
				return 0;
			}
		}
	}

	byte readSource(final DataInputStream dataInputStream, final byte b) throws IOException {
		// Selector 0 rolls 1 to 6, selector 1 rolls 1 to 20, and selector 2 looks up valueTable at
		// an index given by a nested expression.
		switch (b) {
			case 0: {
				return (byte)rollDie6();
			}
			case 1: {
				return (byte)rollDie20();
			}
			case 2: {
				return valueTable[readExpression(dataInputStream)];
			}
			default: {
				return 0;
			}
		}
	}

	byte evalUnary(final DataInputStream dataInputStream, final int n) throws IOException {
		// Operator 0 is logical not, giving 1 only for 0, and operator 1 is negation.
		final byte expression = readExpression(dataInputStream);
		switch (n) {
			case 0: {
				return (byte)((expression == 0) ? 1 : 0);
			}
			case 1: {
				return (byte)(-expression);
			}
			default: {
				return 0;
			}
		}
	}

	byte evalBinary(final DataInputStream dataInputStream, final int n) throws IOException {
		// Both operands are read before the switch, so every binary operator uses exactly two
		// sub-expressions from the stream.
		final byte left = readExpression(dataInputStream);
		final byte right = readExpression(dataInputStream);
		// Results are cut to a byte, so 100 + 100 gives -56; comparisons give 0 or 1, operator 11
		// is not-equal, and a zero divisor throws ArithmeticException out of the script.
		switch (n) {
			case 2: {
				return (byte)(left * right);
			}
			case 3: {
				return (byte)(left / right);
			}
			case 4: {
				return (byte)(left + right);
			}
			case 5: {
				return (byte)(left - right);
			}
			case 11: {
				return (byte)((left == right) ? 0 : 1);
			}
			case 8: {
				return (byte)((left == right) ? 1 : 0);
			}
			case 6: {
				return (byte)((left < right) ? 1 : 0);
			}
			case 9: {
				return (byte)((left <= right) ? 1 : 0);
			}
			case 7: {
				return (byte)((left > right) ? 1 : 0);
			}
			case 10: {
				return (byte)((left >= right) ? 1 : 0);
			}
			case 12: {
				return (byte)((left != 0 && right != 0) ? 1 : 0);
			}
			case 13: {
				return (byte)((left != 0 || right != 0) ? 1 : 0);
			}
			default: {
				return 0;
			}
		}
	}

	byte readExpression(final DataInputStream dataInputStream) throws IOException {
		// An even byte is a literal (value in the upper seven bits); an odd byte holds
		// an operator in bits 1-4 and, for sources and values, a selector in the top three bits.
		final int code = dataInputStream.readUnsignedByte();
		// For example 0x06 is the literal 3 and 0x09 is operator 4 (addition), so 0x09 0x04 0x06
		// evaluates 2 + 3 = 5. 0x3D has operator 14 with selector 1, which rolls a d20; literals
		// range from 0 to 127.
		if ((code & 1) == 0) {
			return (byte)(code >> 1);
		}
		// The operator is four bits, so it always falls into one of the four groups below.
		final int operator = code >> 1 & 0xF;
		byte value = 0;
		if (operator >= 0 && operator <= 1) {
			value = evalUnary(dataInputStream, operator);
		}
		if (operator >= 2 && operator <= 13) {
			value = evalBinary(dataInputStream, operator);
		}
		if (operator == 14) {
			value = readSource(dataInputStream, (byte)(code >>> 5));
		}
		if (operator == 15) {
			value = readValue(dataInputStream, code >>> 5);
		}
		return value;
	}

	void addStat(final byte code, final byte amount) {
		// The low bit of the script byte picks the modifier layer and the other bits pick the
		// stat; for example 0x13 means layer 1, stat 9.
		addToStat(code & 0x1, code >> 1, amount);
	}

	void addToStat(final int part, final int stat, final byte amount) {
		stats[part][stat] += amount;
		// Layer 0 of stat 9 is capped at 0, so it can only hold penalties.
		if (part == 0 && stat == 9 && stats[part][stat] > 0) {
			stats[part][stat] = 0;
		}
		if (stat >= 52 && stat < 56) {
			// Carries from index 55 down to 53: each 100 becomes 10 of the next lower index. Going
			// top-down lets a carry into 54 move on to 53 in the same call.
			for (int coin = 55; coin > 52; --coin) {
				if (stats[part][coin] >= 100) {
					stats[part][coin] -= 100;
					stats[part][coin - 1] += 10;
				}
			}
		}
	}

	long bytesToLong(final byte[] array) {
		// Reads bytes 2 to 9 as a big-endian long; serializeState places the save time there,
		// after the 2-byte level.
		long time = 0L;
		int i = 2;
		while (i < 10) {
			time = (time << 8 | (array[i] & 0xFF));
			++i;
		}
		return time;
	}

	public int compare(final byte[] record, final byte[] other) {
		final long time = bytesToLong(record);
		final long otherTime = bytesToLong(other);
		// A newer time returns -1 (PRECEDES), so enumerations with this comparator list the newest
		// saves first.
		if (time > otherTime) {
			return -1;
		}
		if (time < otherTime) {
			return 1;
		}
		return 0;
	}

	void loadState(final byte[] data, final boolean withSeed) {
		final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// Fields are read in the exact order serializeState writes them; the saved time is
			// skipped.
			currentLevel = dataInputStream.readShort();
			dataInputStream.readLong();
			final long savedSeed = dataInputStream.readLong();
			// The seed is taken over only when loading the backup at startup; restoring a chosen
			// save keeps the current one.
			if (withSeed) {
				seed = savedSeed;
			}
			dataInputStream.readFully(variables);
			for (int i = 0; i < visitedBits.length; ++i) {
				visitedBits[i] = dataInputStream.readInt();
			}
			playerName = new byte[dataInputStream.readUnsignedByte()];
			dataInputStream.readFully(playerName);
			characterClass = dataInputStream.readByte();
			statusBits = dataInputStream.readInt();
			totalPoints = dataInputStream.readShort();
			freePoints = dataInputStream.readShort();
			dataInputStream.readFully(inventory);
			dataInputStream.readFully(stats[0]);
			dataInputStream.readFully(stats[1]);
			weaponSlot = dataInputStream.readByte();
			armourSlot = dataInputStream.readByte();
			shieldSlot = dataInputStream.readByte();
			dataInputStream.close();
		}
		catch (IOException ex) {}
	}

	void closeEnumeration() {
		try {
			// Exceptions are ignored, so a missing enumeration leaves the field as it is.
			recordEnum.destroy();
			recordEnum = null;
		}
		catch (Exception ex) {}
	}

	void closeStore() {
		closeEnumeration();
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception ex) {}
	}

	void openStore(final String s, final boolean b) {
		try {
			// Only one store is open at a time, and opening a new one closes the previous store
			// and its enumeration.
			closeStore();
			recordStore = RecordStore.openRecordStore(s, b);
		}
		catch (Exception ex) {}
	}

	void enumerateStore(final RecordFilter recordFilter, final RecordComparator recordComparator) {
		try {
			closeEnumeration();
			recordEnum = recordStore.enumerateRecords(recordFilter, recordComparator, false);
		}
		catch (Exception ex) {}
	}

	byte[] readRecord(int n, final RecordFilter recordFilter, final RecordComparator recordComparator) {
		try {
			enumerateStore(recordFilter, recordComparator);
			byte[] record = null;
			try {
				// Skips n record ids in the enumeration's order and returns the next record; with
				// this as the comparator, n = 0 is the newest.
				while (--n >= 0) {
					recordEnum.nextRecordId();
				}
				record = recordStore.getRecord(recordEnum.nextRecordId());
			}
			finally {
				closeEnumeration();
			}
			return record;
		}
		catch (Exception ex) {}
		return null;
	}

	byte[] readSave() {
		try {
			// The backup store holds the snapshot from the most recent saveState; the result is
			// null when no record can be read.
			openStore(backupStoreName, false);
			byte[] record = null;
			try {
				record = readRecord(0, null, null);
			}
			finally {
				closeStore();
			}
			return record;
		}
		catch (Exception ex) {}
		return null;
	}

	void clearStore(final String s) {
		try {
			openStore(s, false);
			enumerateStore(null, null);
			try {
				// Deletes every record but keeps the store itself; deleteStore then removes the
				// store.
				while (recordEnum.hasNextElement()) {
					recordStore.deleteRecord(recordEnum.nextRecordId());
				}
			}
			finally {
				closeEnumeration();
				closeStore();
			}
		}
		catch (Exception ex) {}
	}

	void deleteStore(final String s) {
		clearStore(s);
		try {
			RecordStore.deleteRecordStore(s);
		}
		catch (Exception ex) {}
	}

	void resetSave() {
		// Clears the level and the character and removes both stores, so the next start has no
		// save to load.
		currentLevel = 0;
		playerName = null;
		deleteStore(saveStoreName);
		deleteStore(backupStoreName);
	}

	void exitGame() {
		destroyApp(false);
	}

	boolean loadSaveData() {
		final byte[] save = readSave();
		if (save != null) {
			loadState(save, true);
			return true;
		}
		return false;
	}

	public boolean matches(final byte[] array) {
		// The record's first two bytes are the big-endian level, so this filter keeps saves made
		// on the current level.
		return (array[0] << 8) + (array[1] & 0xFF) == currentLevel;
	}

	void writeSave() {
		// Copies the latest backup snapshot into the main store, after deleting any earlier record
		// for the same level.
		final byte[] save = readSave();
		openStore(saveStoreName, true);
		try {
			enumerateStore(this, null);
			try {
				while (recordEnum.hasNextElement()) {
					recordStore.deleteRecord(recordEnum.nextRecordId());
				}
			}
			finally {
				closeEnumeration();
			}
			recordStore.addRecord(save, 0, save.length);
		}
		catch (Exception ex) {}
		finally {
			closeStore();
		}
		System.gc();
	}

	boolean restoreFromStore() {
		short n = -1;
		final TextLayoutWriter list = canvas.writer;
		final byte title = list.formatText(strings[109]);
		try {
			openStore(saveStoreName, true);
			enumerateStore(null, this);
			list.reset();
			// Lists every save newest first, each labelled with the time stored in its bytes 2 to
			// 9.
			n = 0;
			try {
				while (recordEnum.hasNextElement()) {
					final int nextRecordId = recordEnum.nextRecordId();
					list.markItem(n);
					list.appendCode(TextLayoutWriter.CMD_BREAK);
					list.appendDate(bytesToLong(recordStore.getRecord(nextRecordId)));
					list.appendCode(TextLayoutWriter.CMD_BEGIN);
					++n;
				}
			}
			finally {
				closeEnumeration();
			}
			if ((n = list.runSelection(TextLayoutWriter.MODE_LIST, null, title)) >= 0) {
				// The chosen index is read again through the same comparator, so list positions
				// match record order.
				loadState(readRecord(n, null, this), false);
			}
		}
		catch (Exception ex) {
			n = -1;
		}
		finally {
			closeStore();
		}
		System.gc();
		return n >= 0;
	}

	byte[] serializeState() {
		byte[] data = null;
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Layout: level short, save time, seed, variables, visited words, name length and
			// name, class, statusBits, total and free points, inventory, both modifier layers,
			// then the three equipment slots.
			dataOutputStream.writeShort(currentLevel);
			dataOutputStream.writeLong(System.currentTimeMillis());
			dataOutputStream.writeLong(seed);
			dataOutputStream.write(variables);
			for (int i = 0; i < visitedBits.length; ++i) {
				dataOutputStream.writeInt(visitedBits[i]);
			}
			dataOutputStream.writeByte(playerName.length);
			dataOutputStream.write(playerName);
			dataOutputStream.writeByte(characterClass);
			dataOutputStream.writeInt(statusBits);
			dataOutputStream.writeShort(totalPoints);
			dataOutputStream.writeShort(freePoints);
			dataOutputStream.write(inventory);
			dataOutputStream.write(stats[0]);
			dataOutputStream.write(stats[1]);
			dataOutputStream.write(weaponSlot);
			dataOutputStream.write(armourSlot);
			dataOutputStream.write(shieldSlot);
			data = byteArrayOutputStream.toByteArray();
			dataOutputStream.close();
		}
		catch (IOException ex) {}
		return data;
	}

	void saveState() {
		// The backup store is cleared first, so it holds only this one snapshot.
		clearStore(backupStoreName);
		openStore(backupStoreName, true);
		try {
			final byte[] data = serializeState();
			recordStore.addRecord(data, 0, data.length);
		}
		catch (Exception ex) {}
		finally {
			closeStore();
		}
	}

	boolean isTriggerUnset(final int n) {
		// Word n / 32, bit n % 32; for example trigger 37 is bit 5 of word 1.
		return (visitedBits[n / 32] >> n % 32 & 0x1) == 0x0;
	}

	void setTriggered(final int n) {
		visitedBits[n / 32] |= 1 << n % 32;
	}

	String buildResourceName(final String prefix, final short[] chunks, final short n) {
		int chunk;
		// Finds the last chunk whose first entry is at or below n; for example with chunks {0, 2,
		// 5} and n = 3 the loop stops at 2, so chunk 1 is used.
		for (chunk = 0; chunk < chunks.length && n >= chunks[chunk]; ++chunk) {}
		return prefix + (chunk - 1) + strings[110];
	}

	boolean enterLevel(final short n) {
		try {
			if (n == 0) {
				for (int i = 0; i < variables.length; ++i) {
					variables[i] = 0;
				}
			}
			// Award the points of the triggers leading to the current level, once per trigger.
			for (int j = 0; j < triggerCount; j += 3) {
				if (triggers[j] == currentLevel) {
					if (!isTriggerUnset(triggers[j + 1])) {
						continue;
					}
					addPoints(triggers[j + 2]);
					setTriggered(triggers[j + 1]);
				}
			}
			// The snapshot is taken before the new script runs, once a character exists.
			if (playerName != null) {
				saveState();
			}
			canvas.drawBoardFrame();
			System.gc();
			final DataInputStream in = openResource(buildResourceName(scriptPrefix, scriptChunks, n));
			if (in == null) {
				return false;
			}
			System.gc();
			engine.reset();
			scriptLength = 0;
			final short offset = lookupOffset(scriptChunks, scriptEnds, n);
			in.skipBytes(offset);
			scriptLength = (short)(scriptEnds[n] - offset);
			in.read(scriptBytes, 0, scriptLength);
			in.close();
			ifDepth = 0;
			System.gc();
			final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(scriptBytes, 0, scriptLength));
			engine.source = dataInputStream;
			// The script begins with a count of trigger triples, followed by their three shorts
			// each.
			triggerCount = dataInputStream.readUnsignedByte() * 3;
			for (int k = 0; k < triggerCount; ++k) {
				triggers[k] = dataInputStream.readShort();
			}
			do {
				if (dataInputStream.available() <= 0) {
					// Closes the last line
					engine.appendCode(TextLayoutWriter.CMD_BEGIN);
					engine.source = null;
					dataInputStream.close();
					int free = 0;
					for (int i = 0; i < 20; ++i) {
						if (inventory[i] == -1) {
							++free;
						}
					}
					// The canvas handles the found items that do not fit into the free slots
					if (free < foundCount) {
						canvas.freeSpace(foundCount - free);
					}
					for (int i = 0; i < foundCount; ++i) {
						if (foundItems[i] != -1) {
							addItem(foundItems[i]);
						}
					}
					foundCount = 0;
					System.gc();
					return true;
				}
				// The operand sizes skipped for opcodes 2, 4, 5 and 15 to 19 must match what
				// runScript reads when such a position is chosen.
				switch (dataInputStream.readUnsignedByte()) {
					case 0: {
						engine.appendStream(dataInputStream, dataInputStream.readUnsignedShort());
						break;
					}
					case 1: {
						// Two variants follow; flag 9 selects the first one
						if (isFlagSet(9)) {
							engine.appendName(dataInputStream.readByte());
						}
						dataInputStream.skipBytes(1);
						if (!isFlagSet(9)) {
							engine.appendName(dataInputStream.readByte());
						}
						break;
					}
					case 2:
					case 17:
					case 18: {
						engine.appendPosition(dataInputStream);
						dataInputStream.skip(2L);
						break;
					}
					case 3: {
						engine.appendImage((byte)(pictureBase + dataInputStream.readByte()));
						break;
					}
					case 4: {
						engine.appendPosition(dataInputStream);
						dataInputStream.skip(1L);
						readExpression(dataInputStream);
						dataInputStream.skip(4L);
						break;
					}
					case 5: {
						engine.appendPosition(dataInputStream);
						dataInputStream.skipBytes(dataInputStream.readUnsignedByte() * 2);
						dataInputStream.skip(7L);
						if (dataInputStream.readShort() >= 0) {
							readExpression(dataInputStream);
						}
						break;
					}
					case 6: {
						setVariable(dataInputStream.readByte(), readExpression(dataInputStream));
						break;
					}
					case 7: {
						addStat(dataInputStream.readByte(), readExpression(dataInputStream));
						break;
					}
					case 8: {
						// A false condition, or any if met while already skipping, deepens
						// ifDepth; only setVariable checks it, and the other opcodes run either
						// way.
						if (readExpression(dataInputStream) == 0 || ifDepth > 0) {
							++ifDepth;
						}
						break;
					}
					case 9: {
						// An else toggles only between 0 and 1, so inside a nested skipped block
						// (depth 2 or more) it has no effect. For example: false if gives 1, else
						// gives 0, endif stays 0.
						if (ifDepth == 0 || ifDepth == 1) {
							ifDepth = (byte)(ifDepth ^ 1);
						}
						break;
					}
					case 10: {
						if (ifDepth > 0) {
							--ifDepth;
						}
						break;
					}
					case 11: {
						engine.appendNumber(false, readExpression(dataInputStream));
						break;
					}
					case 12: {
						addPoints(dataInputStream.readShort());
						break;
					}
					case 13: {
						// foundItems holds 10 entries and is emptied only when the script ends.
						foundItems[foundCount++] = dataInputStream.readByte();
						break;
					}
					case 14: {
						writeSave();
						break;
					}
					case 15: {
						engine.appendPosition(dataInputStream);
						break;
					}
					case 19: {
						engine.appendPosition(dataInputStream);
						break;
					}
				}
			} while (true);
		}
		catch (Exception ex) {}
		// Any exception while parsing still counts as a loaded level.
		return true;
	}

	void showAlert(final String title, final String text) {
		final Alert alert = new Alert(title, text, null, null);
		alert.setTimeout(Alert.FOREVER);
		// Shows the alert over the canvas and blocks the worker thread until a command wakes it.
		display.setCurrent(alert, canvas);
		waitForUser();
	}

	String stripExtension(final String s) {
		// Throws StringIndexOutOfBoundsException when the name has no '.'.
		return s.substring(0, s.indexOf('.'));
	}

	public DataInputStream openResource(final String s) {
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(strings[111] + s);
		// A missing resource shows an alert and ends the application; callers check for the null
		// result.
		if (resourceAsStream == null) {
			showAlert(strings[112], s + strings[113]);
			exitGame();
			return null;
		}
		return new DataInputStream(resourceAsStream);
	}

	public void pauseBetweenFrames() {
		// Flag 11 chooses a half-second pause instead of two seconds.
		if (isFlagSet(11)) {
			sleepHalfSecond();
		}
		else {
			try {
				Thread.sleep(2000L);
			}
			catch (InterruptedException ex) {}
		}
	}

	public void sleepHalfSecond() {
		try {
			Thread.sleep(500L);
		}
		catch (InterruptedException ex) {}
	}

	public void addPoints(final short n) {
		// Points raise both the running total, which sets the level through computeStat, and the
		// unspent amount.
		totalPoints += n;
		freePoints += n;
	}

	int rollDie6() {
		return nextRandom(6) + 1;
	}

	int rollDie20() {
		return nextRandom(20) + 1;
	}

	void setLevel(final short n) {
		currentLevel = n;
	}

	byte ratio(final int sum, final int divisor) {
		// Rounds sum / divisor to the nearest integer: 12 / 5 gives 4 + 1 = 5, cleared to 4,
		// halved to 2; 13 / 5 gives 5 + 1 = 6, halved to 3.
		return (byte)((sum * 2 / divisor + 1 & 0xFFFFFFFE) >> 1);
	}

	void addItem(final byte b) {
		// Fills the first empty slot; with all 20 slots full the item is dropped.
		int n = 0;
		while (n < 20) {
			if (inventory[n] < 0) {
				inventory[n] = b;
				break;
			}
			++n;
		}
	}

	void runScript(final short n) {
		try {
			canvas.removeCommand(canvas.cmdCancel);
			DataInputStream dataInputStream = null;
			short opcode;
			// A non-negative n is an offset to an opcode byte in the current script; a negative n
			// is used as the opcode itself, with -1 opening the main menu.
			if (n >= 0) {
				dataInputStream = new DataInputStream(new ByteArrayInputStream(scriptBytes, 0, scriptLength));
				dataInputStream.skip(n);
				opcode = dataInputStream.readByte();
			}
			else {
				opcode = n;
			}
			switch (opcode) {
				case -1: {
					canvas.runMainMenu();
					break;
				}
				case 2: {
					setLevel(dataInputStream.readShort());
					break;
				}
				case 4: {
					canvas.runCheck(dataInputStream.readByte(), readExpression(dataInputStream), dataInputStream.readShort(), dataInputStream.readShort());
					break;
				}
				case 5: {
					canvas.loadBattle(dataInputStream);
					break;
				}
				case 17: {
					startNewGame(dataInputStream.readShort());
					break;
				}
				case 18: {
					downloadCharacter(dataInputStream.readShort());
					break;
				}
				case 19: {
					uploadCharacter();
					break;
				}
				case 15: {
					restoreFromStore();
					break;
				}
			}
			if (dataInputStream != null) {
				dataInputStream.close();
				dataInputStream = null;
			}
		}
		catch (Exception ex) {}
	}

	// Offset of entry n inside its chunk; the first entry of a chunk starts at 0.
	short lookupOffset(final short[] chunks, final short[] ends, final short n) {
		// The first entry of a chunk starts at 0; any other entry starts where the previous one
		// ends. For example, with chunks {0, 2}, entry 3 starts at ends[2].
		for (int i = 0; i < chunks.length; ++i) {
			if (chunks[i] == n) {
				return 0;
			}
		}
		return ends[n - 1];
	}

	public synchronized void commandAction(final Command command, final Displayable displayable) {
		// Any command on the form, the name box or the other screens wakes the thread blocked in
		// waitForUser.
		this.notify();
	}

	public GameMidlet() {
		// A clock-based seed gives each run different rolls until a backup save replaces it.
		seed = System.currentTimeMillis();
		levelCosts = new short[160];
		skillGroups = new byte[36];
		serverMessages = new String[] { strings[1], strings[94], strings[95], strings[96] };
	}

}
