/*
 * Builds the game's data file, image chunk files and script chunk files in the directory named by
 * the first argument. main first builds the image entries through images and png, then the level
 * scripts through pages. pages assembles each script with the Page builder, whose text goes
 * through encode and glyph. main then writes data.bin field by field and packs the images and
 * scripts into numbered chunk files through writeChunks. The order of writes in main is the file
 * layout, so a table that is added or moved must move at the same point in the reader.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

// Writes the game data file, the image chunks and the script chunks into the build output, in the
// layout that GameMidlet.loadGameData, readChunks, lookupOffset and enterLevel read.
// Run by the build: java src/build/GameData.java target/classes
public final class GameData {

	// Resource names: strings[90], strings[79] + chunk + strings[110], strings[78] + chunk + strings[110].
	static final String DATA_NAME = "data.bin", IMAGE_PREFIX = "i", SCRIPT_PREFIX = "s", EXTENSION = ".bin";
	// Chunk size (GameMidlet.chunkSize): entries are packed into chunks of at most this many bytes.
	static final short CHUNK_SIZE = 2048;
	/**
	 * Glyph codes from glyph run 0 to 73, all below FLAG_COUNT. encode numbers text table words
	 * from FLAG_COUNT up, so "{You}" becomes 74 and "{Back to}" 80. glyphWidths and the glyph
	 * sheet height in images are also sized by this count.
	 */
	static final int FLAG_COUNT = 74;

	// Names (GameMidlet.names). Stats 0..55 come first, as the menus name stat n by entry n.
	static final String[] NAMES = {
		// 0..8 attributes, 9 life, 10 stamina
		"Courage", "Wisdom", "Intuition", "Charm", "Dexterity", "Agility", "Constitution", "Strength", "Status",
		"Life", "Stamina",
		// 11..23 weapon skills (23 has a single level)
		"Daggers", "Swords", "Axes", "Maces", "Polearms", "Sabres", "Fencing", "Clubs", "Greatswords",
		"Staves", "Spears", "Brawling", "Wrestling",
		// 24..47 talents
		"Climbing", "Swimming", "Stealth", "Senses", "Riding", "Tracking", "Herbs", "Healing", "Lore", "Locks",
		"Trade", "Persuasion", "Singing", "Dancing", "Hunting", "Fishing", "Weather", "Cooking", "Carving",
		"Sailing", "Tactics", "Streetwise", "Languages", "Empathy",
		// 48..51 derived, 52..55 purse
		"Attack", "Parry", "Initiative", "Level", "Gold", "Silver", "Copper", "Iron",
		// 56..59 classes in the two variants
		"Swordswoman", "Swordsman", "Huntress", "Hunter",
		// 60..70 items
		"Sword", "Spear", "Leather armour", "Chain shirt", "Round shield", "Buckler", "Healing herbs", "Rope",
		"Torch", "Dagger", "Wolf pelt",
		// 71..72 enemies
		"Wolf", "Bandit",
		// 73..81 abilities
		"Power blow", "Feint", "Deadly blow", "Shield skill", "Armour habit", "Armour skill", "Armour master",
		"Parry master", "Shield master",
		// 82 named variable, 83..84 the two text variants
		"Room key", "she", "he"
	};
	/**
	 * Base indices into NAMES. In main, class c takes the pair CLASS_NAME + 2c and CLASS_NAME + 2c
	 * + 1, so class 1 gets 58 Huntress and 59 Hunter. Ability a is written as ABILITY_NAME + a.
	 * SHE and SHE + 1 are the "she"/"he" pair given to Page.variant.
	 */
	static final int CLASS_NAME = 56, ENEMY_NAME = 71, ABILITY_NAME = 73, KEY_NAME = 82, SHE = 83;

	// Text table words, written in page text as {word}.
	static final String[] WORDS = { "You", "the", "The", "inn", "forest", "gate", "Back to" };

	// Items (GameMidlet.items): type, then 8/3/4/2/1 bytes by type.
	static final int[][] ITEMS = {
		// type 0 weapon: name, dice (count << 5 | bonus), strength threshold, divisor, attack, parry, initiative, skill
		{ 0, 60, 1 << 5 | 4, 14, 3, 0, 0, 0, 12 },
		{ 0, 61, 1 << 5 | 3, 15, 3, 0, -1, 0, 21 },
		// type 1 armour: name, protection, encumbrance
		{ 1, 62, 2, 1 },
		{ 1, 63, 4, 3 },
		// type 2 shield: name, attack, parry, initiative
		{ 2, 64, -1, 2, -1 },
		{ 2, 65, 0, 1, 0 },
		// type 3 healing: name, life healed
		{ 3, 66, 5 },
		// type 4 other: name
		{ 4, 67 }, { 4, 68 },
		{ 0, 69, 1 << 5 | 1, 12, 5, 0, -1, 0, 11 },
		{ 4, 70 }
	};
	/**
	 * Row positions in ITEMS. CLASS_ITEMS and Page.found write these numbers, so reordering ITEMS
	 * changes what each of them refers to.
	 */
	static final int SWORD = 0, SPEAR = 1, LEATHER = 2, CHAIN = 3, ROUND_SHIELD = 4, BUCKLER = 5, HERBS = 6,
			ROPE = 7, TORCH = 8, DAGGER = 9, PELT = 10;

	// Enemy rules: weapon name, initiative, attack, parry, dice, life, armour, special attack
	// (check value << 2 | 3, or 0).
	static final int[][] ENEMIES = {
		{ 60, 8, 9, 4, 1 << 5 | 1, 6, 1, 0 },
		{ 60, 10, 10, 6, 1 << 5 | 3, 10, 2, 8 << 2 | 3 }
	};

	// Abilities (GameMidlet.abilities): cost, then two (check, level) pairs. check >= 0 needs stat
	// check at level; check < 0 needs ability level learned; level < 0 needs nothing.
	static final int[][] ABILITIES = {
		{ 20, 7, 12, -1, -1 },
		{ 20, 4, 12, -1, -1 },
		{ 40, -1, 0, 0, 13 },
		{ 15, 4, 10, -1, -1 },
		{ 10, -1, -1, -1, -1 },
		{ 20, -1, 4, -1, -1 },
		{ 30, -1, 5, -1, -1 },
		{ 40, 5, 14, -1, -1 },
		{ 40, -1, 3, -1, -1 }
	};

	// Classes: starting flags, 48 base stats, starting inventory.
	static final int[][] CLASS_STATS = {
		{ 13, 10, 11, 10, 11, 12, 12, 13, 5, 10, 10,
			pack(2, 1), pack(4, 3), pack(2, 2), 0, 0, pack(2, 1), 0, pack(1, 1), 0, 0, pack(2, 1), pack(2, 2), 3,
			5, 2, 1, 3, 2, 1, 0, 2, 1, 0, 2, 2, 1, 1, 0, 0, 1, 1, 0, 0, 2, 1, 0, 1 },
		{ 11, 11, 13, 10, 13, 13, 11, 11, 5, 10, 10,
			pack(3, 2), pack(2, 1), 0, 0, pack(2, 2), 0, 0, 0, 0, pack(2, 1), pack(4, 3), pack(1, 1), 2,
			4, 3, 4, 5, 2, 5, 3, 2, 1, 1, 1, 1, 0, 1, 5, 3, 3, 2, 1, 0, 1, 0, 1, 3 }
	};
	/**
	 * main writes exactly 20 slots per class: it pads with -1, which the byte write stores as
	 * 0xff, and it drops anything past 20.
	 */
	static final int[][] CLASS_ITEMS = {
		{ SWORD, CHAIN, ROUND_SHIELD, HERBS, ROPE, TORCH, TORCH, DAGGER, ROPE, TORCH, TORCH },
		{ SPEAR, LEATHER, BUCKLER, HERBS, ROPE, TORCH, DAGGER, TORCH, ROPE, TORCH, TORCH }
	};

	// Expressions (GameMidlet.readExpression).
	static byte[] lit(final int v) { return new byte[] { (byte)(v << 1) }; }
	/**
	 * Every byte with the low bit set is a non-literal, and a literal is v shifted left one place,
	 * so only values from -64 to 63 survive the byte cast. neg is operator 1 with a single
	 * operand: neg(lit(2)) gives the bytes 3, 4.
	 */
	static byte[] neg(final byte[] e) { return cat(new byte[] { 1 << 1 | 1 }, e); }
	/**
	 * Prefix form, operator first and then the operands in order. For example, op(EQUAL,
	 * variable(0), lit(1)) gives 17, 31, 0, 2.
	 */
	static byte[] op(final int n, final byte[] a, final byte[] b) { return cat(new byte[] { (byte)(n << 1 | 1) }, a, b); }
	/**
	 * variable, stat and rounds share the low bits 31 and carry a selector from bit 5 up, giving
	 * 31, 63 and 95, followed by one index byte; rounds writes 0 as its index.
	 */
	static byte[] variable(final int i) { return new byte[] { 0 << 5 | 15 << 1 | 1, (byte)i }; }
	static byte[] stat(final int i) { return new byte[] { 1 << 5 | 15 << 1 | 1, (byte)i }; }
	static byte[] rounds() { return new byte[] { 2 << 5 | 15 << 1 | 1, 0 }; }
	/**
	 * d6 and table share the low bits 29 (14 << 1 | 1), and table is followed by one operand
	 * expression, so table(d6()) gives 93, 29.
	 */
	static byte[] d6() { return new byte[] { 0 << 5 | 14 << 1 | 1 }; }
	static byte[] table(final byte[] e) { return cat(new byte[] { (byte)(2 << 5 | 14 << 1 | 1) }, e); }
	static final int EQUAL = 8, GREATER_OR_EQUAL = 10;

	// Item table read by table(e).
	static final byte[] ITEM_TABLE = { 0, 1, 1, 2, 2, 3, 5 };

	// Variables: 0 the inn was visited, 1 the room key (named in the item list).
	static final int VARIABLE_COUNT = 8, VISITED = 0, KEY = 1, TRIGGER_IDS = 4;

	/**
	 * A level number is the position of that page in the list pages returns, so these constants
	 * must follow the order of its add calls. Triggers, choices, checks and battles all name their
	 * targets by these numbers.
	 */
	static final int START = 0, GATE = 1, INN = 2, FOREST = 3, CHEST = 4, SUCCESS = 5, FAILURE = 6, BEATEN = 7,
			TALK = 8, CELLAR = 9;

	static List<byte[]> pages() throws IOException {
		final List<byte[]> pages = new ArrayList<byte[]>();
		// Trigger (GATE, id 0, 10 points). The forest page repeats id 0 toward GATE, and the tests
		// show the 10 points are paid only once. item(15) writes a bare opcode, and the text after
		// it is its label.
		pages.add(new Page().trigger(GATE, 0, 10)
				.picture(0)
				.text("A small adventure.\n")
				.choice(17, GATE, "New game\n")
				.choice(18, GATE, "Download a character\n")
				.item(15).text("Restore a saved game\n").bytes());
		// The gate saves before any text. variant writes name indices 83 and 84, so the chosen
		// variant prints "she" or "he" in the sentence.
		pages.add(new Page().trigger(INN, 1, 5).trigger(FOREST, 2, 5)
				.save()
				.text("{You} stand at {the} town {gate}, ").variant(SHE, SHE + 1).text(" looks around.\n")
				.choice(2, INN, "Enter {the} {inn}\n")
				.choice(2, FOREST, "Walk into {the} {forest}\n").bytes());
		// The two checks use stat 24 (Climbing) with no modifier and stat 7 (Strength) at -2.
		// Setting variable KEY to 1 lists it under KEY_NAME, "Room key", because main names that
		// variable.
		pages.add(new Page()
				.text("{The} innkeeper gives you a room key. Your game is saved.\n")
				.save().set(VISITED, lit(1)).set(KEY, lit(1))
				.check(24, lit(0), SUCCESS, FAILURE, "Climb to {the} roof\n")
				.check(7, neg(lit(2)), SUCCESS, FAILURE, "Lift {the} barrel\n")
				.choice(2, CELLAR, "Search {the} cellar\n")
				.item(15).text("Restore a saved game\n")
				.item(19).text("Upload {the} character\n")
				.choice(2, GATE, "{Back to} {the} {gate}\n").bytes());
		// Each battle takes enemies as {row in ENEMIES, name index}, then a cooldown, the victory,
		// defeat and retreat levels, and a special level with the condition that offers it. Only
		// the wolves have one: TALK once rounds reaches 3. Ambush passes cooldown 3, while resting
		// passes -1.
		pages.add(new Page().trigger(GATE, 0, 10).trigger(GATE, 3, 5)
				.text("{The} {forest} is dark.\n")
				.when(op(EQUAL, variable(VISITED), lit(1))).text("{The} innkeeper warned you of wolves.\n")
				.otherwise().text("You hear howling.\n").end()
				.stat(9, 0, neg(lit(2))).text("Thorns cost you 2 life. Life: ").number(stat(9)).text("\n")
				.text("Lucky number: ").number(table(d6())).text("\n")
				.points(3)
				.battle(new int[][] { { 0, ENEMY_NAME }, { 0, ENEMY_NAME } }, 0, CHEST, BEATEN, GATE, TALK,
						op(GREATER_OR_EQUAL, rounds(), lit(3)), "Fight {the} wolves\n")
				.battle(new int[][] { { 1, ENEMY_NAME + 1 } }, 0, CHEST, BEATEN, GATE, -1, null,
						"Fight {the} bandit\n")
				.choice(2, GATE, "{Back to} {the} {gate}\n")
				.battle(new int[][] { { 0, ENEMY_NAME } }, 3, CHEST, BEATEN, GATE, -1, null, "Ambush a wolf\n")
				.battle(new int[][] { { 0, ENEMY_NAME }, { 0, ENEMY_NAME } }, -1, CHEST, BEATEN, GATE, -1, null,
						"Rest under {the} trees\n").bytes());
		// Stat 54 is Copper in NAMES, so stat(54, 1, lit(20)) is the 20 copper the text promises.
		pages.add(new Page()
				.text("{You} win and find a wolf pelt and 20 copper.\n")
				.found(PELT).stat(54, 1, lit(20)).points(20)
				.choice(2, GATE, "{Back to} {the} {gate}\n").bytes());
		pages.add(new Page().text("{You} made it.\n").points(2)
				.choice(2, INN, "{Back to} {the} {inn}\n").bytes());
		pages.add(new Page().text("{You} failed.\n")
				.choice(2, INN, "{Back to} {the} {inn}\n").bytes());
		pages.add(new Page().text("{You} were beaten and wake up at {the} {gate}.\n")
				.choice(2, GATE, "Get up\n").bytes());
		pages.add(new Page().text("{The} wolves back off when you talk to them.\n")
				.choice(2, GATE, "{Back to} {the} {gate}\n").bytes());
		// Ten found items. The tests use this page to overflow the 20 inventory slots.
		pages.add(new Page().text("{The} cellar is full of old things. {You} take them.\n")
				.found(PELT).found(TORCH).found(ROPE).found(HERBS).found(DAGGER)
				.found(TORCH).found(ROPE).found(PELT).found(TORCH).found(BUCKLER).points(60)
				.choice(2, INN, "{Back to} {the} {inn}\n").bytes());
		return pages;
	}

	// One level script: trigger count and triggers, then opcodes.
	static final class Page {
		/**
		 * Triggers and opcodes go to separate buffers, because bytes must put the trigger count
		 * and the triggers before all code even when trigger is called later in the chain.
		 */
		final ByteArrayOutputStream triggers = new ByteArrayOutputStream();
		final ByteArrayOutputStream code = new ByteArrayOutputStream();
		int triggerCount;

		/**
		 * Six bytes per trigger: level, id and points, each with its high byte first.
		 * ByteArrayOutputStream.write keeps only the low 8 bits, which is what splits v >> 8, v
		 * into two bytes. A 256th trigger would wrap the single count byte to 0.
		 */
		Page trigger(final int level, final int id, final int points) {
			triggerCount++;
			put(triggers, level >> 8, level, id >> 8, id, points >> 8, points);
			return this;
		}
		/**
		 * One opcode byte, then one byte per operand, each cut to its low 8 bits.
		 */
		Page op(final int opcode, final int... operands) { code.write(opcode); put(code, operands); return this; }
		Page expr(final byte[] e) { code.write(e, 0, e.length); return this; }
		/**
		 * Opcode 0, a two-byte length, then the encoded bytes. The length counts encoded bytes,
		 * not characters: "A small adventure.\n" gives 19, while "{Back to} {the} {gate}\n" gives
		 * only 6.
		 */
		Page text(final String s) { final byte[] t = encode(s); return op(0, t.length >> 8, t.length).expr(t); }
		Page variant(final int first, final int second) { return op(1, first, second); }
		/**
		 * The target level takes two bytes, and the label follows as a separate text op with its
		 * own opcode 0. The pages use opcode 2 here, and page 0 also uses 17 and 18.
		 */
		Page choice(final int opcode, final int level, final String label) { return op(opcode, level >> 8, level).text(label); }
		Page picture(final int n) { return op(3, n); }
		Page item(final int opcode) { return op(opcode); }
		/**
		 * The parameter code hides the field, which is why the put below names this.code.
		 */
		Page check(final int code, final byte[] modifier, final int success, final int failure, final String label) {
			op(4, code).expr(modifier);
			put(this.code, success >> 8, success, failure >> 8, failure);
			return text(label);
		}
		Page battle(final int[][] enemies, final int cooldown, final int victory, final int defeat, final int retreat,
				final int special, final byte[] condition, final String label) {
			// The enemy count is one byte, followed by two bytes per enemy.
			op(5, enemies.length);
			for (int[] e : enemies) {
				put(code, e[0], e[1]);
			}
			put(code, cooldown, victory >> 8, victory, defeat >> 8, defeat, retreat >> 8, retreat, special >> 8, special);
			// A negative special writes 0xff 0xff and no expression, so condition may be null only
			// in that case.
			if (special >= 0) {
				expr(condition);
			}
			return text(label);
		}
		Page set(final int variable, final byte[] e) { return op(6, variable).expr(e); }
		/**
		 * The stat number and the one-bit which share one byte, so stat numbers above 127 would
		 * lose their top bit.
		 */
		Page stat(final int stat, final int which, final byte[] e) { return op(7, stat << 1 | which).expr(e); }
		Page when(final byte[] e) { return op(8).expr(e); }
		Page otherwise() { return op(9); }
		Page end() { return op(10); }
		Page number(final byte[] e) { return op(11).expr(e); }
		/**
		 * Two bytes, so a single award tops out at 65535.
		 */
		Page points(final int n) { return op(12, n >> 8, n); }
		Page found(final int item) { return op(13, item); }
		Page save() { return op(14); }

		/**
		 * Layout of the finished script: count byte, then the triggers, then the code. Nothing
		 * here resets the buffers.
		 */
		byte[] bytes() {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(triggerCount);
			out.write(triggers.toByteArray(), 0, triggers.size());
			out.write(code.toByteArray(), 0, code.size());
			return out.toByteArray();
		}
	}

	/**
	 * Each value is written as its low 8 bits, so -1 becomes 0xff and 256 becomes 0.
	 */
	static void put(final ByteArrayOutputStream out, final int... values) {
		for (int v : values) {
			out.write(v);
		}
	}

	static byte[] cat(final byte[]... parts) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	static int pack(final int attack, final int parry) {
		// BattleCanvas.packStat: the sum in the low 5 bits, the attack part above the split in the top 3.
		final int total = attack + parry;
		// Shift binds tighter than | but looser than -, so this is (attack - max) << 5, OR total.
		// pack(4, 3): total 7, (7 - 4) / 2 = 1, 4 - 1 = 3, 3 << 5 | 7 = 103. pack(2, 1): total 3,
		// (3 - 4) / 2 truncates to 0, so 2 << 5 | 3 = 67. total must stay below 32 to keep out of
		// the top bits.
		return (total | attack - Math.max((total - 4) / 2, 0) << 5) & 0xff;
	}

	// GameMidlet.charToCode, with a space as a break (254), a new line as 255 and {word} as a text table entry.
	static byte[] encode(final String s) {
		// Each character becomes one byte, and a whole "{word}" also becomes one byte.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '{') {
				// A '{' with no later '}' makes indexOf return -1, and the substring call then
				// throws.
				final int close = s.indexOf('}', i);
				out.write(FLAG_COUNT + Arrays.asList(WORDS).indexOf(s.substring(i + 1, close)));
				i = close;
			}
			else if (c == ' ') {
				out.write(254);
			}
			else if (c == '\n') {
				out.write(255);
			}
			else {
				out.write(glyph(c));
			}
		}
		return out.toByteArray();
	}

	/**
	 * Digits map to 0..9, 'A'..'Z' to 12..37 and 'a'..'z' to 41..66. The table below fills the
	 * remaining codes: '+' and '-' become 10 and 11, the upper-case umlauts 38..40, the lower-case
	 * umlauts and ß 67..70, and ':' ',' '.' 71..73. Any other character, '!' for one, throws.
	 */
	static int glyph(final char c) {
		final String others = ":,.+-\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df";
		final int[] codes = { 71, 72, 73, 10, 11, 38, 39, 40, 67, 68, 69, 70 };
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'A' && c <= 'Z') {
			return c - 'A' + 12;
		}
		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 41;
		}
		if (others.indexOf(c) < 0) {
			throw new IllegalArgumentException("no glyph for " + c);
		}
		return codes[others.indexOf(c)];
	}

	// Pixel width of each glyph code (GameMidlet.glyphWidths).
	static byte[] glyphWidths() {
		final byte[] widths = new byte[FLAG_COUNT];
		for (int i = 0; i < FLAG_COUNT; i++) {
			widths[i] = 4;
		}
		for (int i = 0; i < 12; i++) {
			widths[i] = 3;
		}
		widths[glyph('M')] = widths[glyph('W')] = widths[glyph('m')] = widths[glyph('w')] = 5;
		widths[glyph('i')] = widths[glyph('l')] = widths[glyph('I')] = 1;
		widths[71] = widths[72] = widths[73] = 1;
		return widths;
	}

	static byte[] png(final int width, final int height, final boolean transparent) throws IOException {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, transparent ? 0 : 0xffffffff);
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// Images: 0 the glyph sheet (8-pixel cells, 16 a row), 1 the d20 frame, 2..3 the splash scenes,
	// then the pictures of the pages.
	static final int SCENE_COUNT = 2, OPCODE_BASE = 2 + SCENE_COUNT;

	static List<byte[]> images() throws IOException {
		final List<byte[]> images = new ArrayList<byte[]>();
		// The glyph sheet is 16 cells of 8 pixels across, with just enough rows for FLAG_COUNT
		// codes: (74 + 15) / 16 = 5 rows, so it is 40 pixels high.
		images.add(png(16 * 8, (FLAG_COUNT + 15) / 16 * 8, true));
		images.add(png(22, 22, false));
		for (int i = 0; i < SCENE_COUNT; i++) {
			images.add(png(176, 176, false));
		}
		// The only page picture. It lands at image index 4, which is OPCODE_BASE, after the sheet,
		// the frame and the two scenes.
		images.add(png(176, 48, false));
		return images;
	}

	// Writes the chunks as readChunks groups them and returns the chunk count.
	static int writeChunks(final File dir, final String prefix, final List<byte[]> entries) throws IOException {
		// Packs entries greedily and never splits one. With sizes 1500, 600 and 400, the 600 would
		// make 2100 > 2048, so it opens chunk 1 and the 400 joins it: two files, prefix0 and
		// prefix1. An entry larger than CHUNK_SIZE gets a chunk of its own that exceeds the size.
		// With no entries, out is still null at the final write, so both lists must hold at least
		// one entry.
		int chunk = -1, used = 0;
		ByteArrayOutputStream out = null;
		for (int j = 0; j < entries.size(); j++) {
			final byte[] entry = entries.get(j);
			if (j == 0 || used + entry.length > CHUNK_SIZE) {
				if (out != null) {
					write(new File(dir, prefix + chunk + EXTENSION), out.toByteArray());
				}
				out = new ByteArrayOutputStream();
				chunk++;
				used = 0;
			}
			out.write(entry, 0, entry.length);
			used += entry.length;
		}
		write(new File(dir, prefix + chunk + EXTENSION), out.toByteArray());
		return chunk + 1;
	}

	static void write(final File file, final byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	/**
	 * One count byte, then a length byte and the encoded bytes for each entry, so a table may hold
	 * at most 255 entries of at most 255 encoded bytes each.
	 */
	static void table(final DataOutputStream out, final String[] entries) throws IOException {
		out.write(entries.length);
		for (String e : entries) {
			final byte[] b = encode(e);
			out.write(b.length);
			out.write(b);
		}
	}

	public static void main(final String[] args) throws IOException {
		final File dir = new File(args[0]);
		// The output directory is created if needed; writes that fail later throw IOException out
		// of main.
		dir.mkdirs();
		final List<byte[]> images = images();
		final List<byte[]> pages = pages();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Both put(bytes, ...) and out.write land in bytes in call order, since DataOutputStream
		// passes each write straight to its stream. This is why the two can interleave.
		final DataOutputStream out = new DataOutputStream(bytes);
		out.write(1);
		out.write(SCENE_COUNT);
		out.write(VARIABLE_COUNT);
		// One named variable follows, as the pair (KEY, KEY_NAME).
		out.write(1);
		put(bytes, KEY, KEY_NAME);
		out.write(TRIGGER_IDS);
		out.write(CLASS_STATS.length);
		for (int c = 0; c < CLASS_STATS.length; c++) {
			// Each class writes two name indices, an int of 0 for its starting flags, 48 stat
			// bytes and 20 inventory slots.
			put(bytes, CLASS_NAME + c * 2, CLASS_NAME + c * 2 + 1);
			out.writeInt(0);
			for (int s : CLASS_STATS[c]) {
				out.write(s);
			}
			for (int i = 0; i < 20; i++) {
				out.write(i < CLASS_ITEMS[c].length ? CLASS_ITEMS[c][i] : -1);
			}
		}
		out.write(ENEMIES.length);
		for (int[] e : ENEMIES) {
			put(bytes, e);
		}
		out.write(ITEMS.length);
		for (int[] item : ITEMS) {
			put(bytes, item);
		}
		for (int a = 0; a < ABILITIES.length; a++) {
			final int[] ability = ABILITIES[a];
			// The ability's name index, then its cost as two bytes, then the two (check, level)
			// pairs; a -1 is written as 0xff.
			put(bytes, ABILITY_NAME + a, ability[0] >> 8, ability[0], ability[1], ability[2], ability[3], ability[4]);
		}
		table(out, NAMES);
		table(out, WORDS);
		out.write(FLAG_COUNT);
		out.write(glyphWidths());
		// From here the reader locates resources: chunk size, image base, chunk count, then one
		// two-byte size per image. The same follows for the scripts, with the page count also
		// taking two bytes, so every entry must stay within 65535 bytes.
		out.writeShort(CHUNK_SIZE);
		out.write(OPCODE_BASE);
		out.write(writeChunks(dir, IMAGE_PREFIX, images));
		out.write(images.size());
		for (byte[] image : images) {
			out.writeShort(image.length);
		}
		out.write(writeChunks(dir, SCRIPT_PREFIX, pages));
		out.writeShort(pages.size());
		for (byte[] page : pages) {
			out.writeShort(page.length);
		}
		// Talents: the three attributes of each check.
		final int[] talentAttributes = {
			0, 4, 5, 0, 5, 7, 0, 2, 5, 1, 2, 2, 2, 4, 5, 1, 2, 2, 1, 2, 4, 1, 3, 4, 1, 1, 2, 4, 4, 2,
			1, 2, 3, 0, 2, 3, 2, 3, 3, 3, 4, 5, 1, 2, 5, 2, 4, 5, 1, 2, 2, 2, 4, 4, 4, 4, 7, 4, 5, 7,
			1, 1, 2, 1, 2, 3, 1, 1, 3, 2, 3, 3 };
		// 72 bytes: three attribute numbers for each of the 24 talents, 24 to 47.
		put(bytes, talentAttributes);
		// Encumbrance modifiers of codes 11..38: below 0 added to the encumbrance, else its factor.
		put(bytes, -1, -2, -2, -3, -4, -2, -1, -2, -4, -2, -3, 0, -1, -2, 2, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		// Skill groups: a skill, then three whose best level stands in for it.
		put(bytes, 11, 17, 12, 16, 12, 16, 17, 19, 13, 14, 18, 19, 14, 13, 18, 12, 15, 21, 20, 19, 16, 12, 17, 11,
				17, 16, 12, 11, 18, 14, 13, 20, 19, 12, 13, 15);
		// Cost of the next level: 32 levels x 5 categories.
		for (int level = 0; level < 32; level++) {
			for (int category = 0; category < 5; category++) {
				// Five two-byte costs per level. For level 6 and category 2 the cost is 6 * 3 / 3
				// + 1 = 7, and every level 0 costs 1.
				out.writeShort(level * (category + 1) / 3 + 1);
			}
		}
		out.write(ITEM_TABLE.length);
		out.write(ITEM_TABLE);
		// data.bin is written only at the end, after every chunk file has been written.
		write(new File(dir, DATA_NAME), bytes.toByteArray());
	}
}
