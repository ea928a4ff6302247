/*
 * Runs the game's rule methods directly on one game, started once for the whole class: stat
 * derivation, packed skill bytes, training costs, the expression reader, the combat record, save
 * round trips, resource chunks and text layout. The class setup starts a new game, waits for input
 * and keeps the game and its battle canvas in static fields. Before each test the stat rows,
 * status bits and points are zeroed and the first items equipped again. Fields that this reset
 * does not touch, such as variables, the turn count or the seed, keep whatever an earlier test
 * left in them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, called directly on a running game with a new Swordsman (class 0):
// Courage 13, Agility 12, Constitution 12, Strength 13, Swords packed 4/3, sword, chain shirt
// and round shield (src/build/GameData.java).
public class RulesTest {

	static Player player;
	static GameMidlet game;
	static BattleCanvas canvas;

	@BeforeClass
	public static void startGame() {
		player = Player.start(true).newGame(1, 0, "Hal");
		// Waits until the game asks for input, so the game and canvas read below belong to the
		// started game.
		player.awaitInput();
		game = player.game;
		canvas = player.canvas;
	}

	@Before
	public void resetCharacter() {
		// Both rows hold 56 stats. Zeroing them leaves only the base values, which the worked
		// numbers in the tests rely on.
		for (int i = 0; i < 56; i++) {
			game.stats[0][i] = game.stats[1][i] = 0;
		}
		game.statusBits = 0;
		game.totalPoints = 0;
		// Needed because a test empties the armour and shield slots, and the later tests expect
		// the starting equipment.
		game.equipFirstItems();
	}

	@Test
	public void statsAddTheirBonusesAndChangesAndDeriveTheRest() {
		// Integer division: 10 + 38 / 2 = 29. This matches the life byte in the combat record
		// test.
		assertEquals(10 + (12 * 2 + 13 + 1) / 2, game.computeStat(9));
		assertEquals(10 + (13 + 12 + 12 + 1) / 2, game.computeStat(10));
		// rounded halves up: 38 / 5 = 7.6, 36 / 5 = 7.2, 49 / 5 = 9.8
		assertArrayEquals(new byte[] { 8, 7, 10 }, new byte[] { game.computeStat(48), game.computeStat(49), game.computeStat(50) });
		// 15 / 2 = 7.5 rounds up to 8, the same half-up rule as the derived stats above.
		assertEquals(8, game.ratio(15, 2));
		// Level boundaries sit exactly at 100 and 300 points: 99 is still level 1 and 299 still
		// level 2.
		final short[] scores = { 0, 99, 100, 299, 300 };
		final byte[] levels = { 1, 1, 2, 2, 3 };
		for (int i = 0; i < scores.length; i++) {
			game.totalPoints = scores[i];
			assertEquals(levels[i], game.computeStat(51));
		}
		game.addToStat(1, 7, (byte)2);
		game.addToStat(0, 7, (byte)-1);
		// Both rows add into the computed value: base 13 + 2 - 1 = 14.
		assertEquals(14, game.computeStat(7));
		game.addToStat(1, 5, (byte)3);
		// Three more in stat 5 lift stat 49 from 36 / 5 to 39 / 5 = 7.8, which rounds to 8.
		assertEquals(8, game.computeStat(49));
		// Life lost can be healed, never above the maximum.
		game.addStat((byte)(9 << 1), (byte)-5);
		game.addToStat(0, 9, (byte)3);
		// Row 0 went to -5, so healing 3 leaves -2. The next 3 would give 1 but stops at 0.
		assertEquals(-2, game.stats[0][9]);
		game.addToStat(0, 9, (byte)3);
		assertEquals(0, game.stats[0][9]);
		// 100 of a coin are 10 of the next.
		game.addToStat(1, 55, (byte)60);
		game.addToStat(1, 55, (byte)45);
		// 60 + 45 = 105: the 100 carry as 10 into stat 54 and 5 remain.
		assertArrayEquals(new byte[] { 10, 5 }, new byte[] { game.stats[1][54], game.stats[1][55] });
	}

	@Test
	public void skillPartsPackIntoOneByte() {
		final int[][] parts = { { 4, 3 }, { 2, 1 }, { 1, 1 }, { 0, 0 }, { 5, 4 }, { 12, 10 } };
		for (int[] p : parts) {
			final byte packed = canvas.packStat((byte)p[0], (byte)p[1]);
			// The packed byte keeps both parts, and the level is their sum, for each pair up to 12
			// and 10.
			assertEquals(p[0] + p[1], canvas.extractLevel(packed));
			assertEquals(p[0], canvas.extractAttack(packed));
			assertEquals(p[1], canvas.extractParry(packed));
		}
		// Row 1 holds the difference from the base, so the computed stat comes out as exactly the
		// packed pair.
		game.stats[1][12] = (byte)(canvas.packStat((byte)5, (byte)3) - game.getStat(12));
		assertEquals(5, canvas.extractAttack(game.computeStat(12)));
	}

	@Test
	public void costsFollowLevelAndCategoryUntilTheLevelCap() {
		// The table is indexed as row * 5 + category, so there are five cost columns per row.
		final short[] table = game.levelCosts;
		assertEquals(table[14 * 5 + 4], canvas.costOf(0));
		assertEquals(19, canvas.maxLevel(0));
		game.stats[1][0] = 5;
		// Raising stat 0 by 5 moves it from row 14 to row 19, which is its cap and still has a
		// cost.
		assertEquals(table[19 * 5 + 4], canvas.costOf(0));
		game.stats[1][0] = 6;
		// One step more passes the cap of 19, and the cost is -1.
		assertEquals(-1, canvas.costOf(0));
		game.stats[1][0] = 0;
		assertEquals(table[1 * 5 + 4], canvas.costOf(9));
		assertEquals(6, canvas.maxLevel(9));
		game.stats[1][9] = 6;
		// 1 + 6 = 7 passes the cap of 6, so the cost is -1.
		assertEquals(-1, canvas.costOf(9));
		assertEquals(24, canvas.maxLevel(10));
		assertEquals(table[8 * 5 + 2], canvas.costOf(12));
		assertEquals(table[4 * 5 + 3], canvas.costOf(11));
		// An untrained skill that heads a skill group costs by the character's level.
		assertTrue(canvas.costsByLevel(14));
		// With 0 points the character is level 1, hence row 1.
		assertEquals(table[1 * 5 + 2], canvas.costOf(14));
		assertEquals(13, canvas.maxLevel(24));
		assertEquals(table[6 * 5 + 2], canvas.costOf(24));
		assertEquals(table[2 * 5 + 0], canvas.costOf(40));
		// Abilities: the cost is bytes 1..2 of the entry; requirements are a stat level or another ability.
		assertEquals(10, canvas.getAbilityCost((short)4));
		assertTrue(canvas.checkRequirements((short)0, false));
		game.stats[1][7] = -2;
		// Stat 7 now computes to 13 - 2 = 11, too low for ability 0.
		assertFalse(canvas.checkRequirements((short)0, false));
		assertFalse(canvas.checkRequirements((short)5, false));
		game.setFlag(4, true);
		// Setting flag 4 is what lets ability 5's requirement pass.
		assertTrue(canvas.checkRequirements((short)5, false));
	}

	/**
	 * Each int is cut to a byte, and the bytes are parsed as one expression from a stream.
	 */
	static byte expression(final int... bytes) throws IOException {
		final byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte)bytes[i];
		}
		return game.readExpression(new DataInputStream(new ByteArrayInputStream(b)));
	}

	static int op(final int n) {
		return n << 1 | 1;
	}

	@Test
	public void expressionsReadLiteralsOperatorsSourcesAndValues() throws IOException {
		assertEquals(100, expression(200));
		assertEquals(-5, expression(op(1), 10));
		// Byte 14 is the literal 7, so operator 0 gives 1 on 0 and 0 on 7.
		assertArrayEquals(new byte[] { 1, 0 }, new byte[] { expression(op(0), 0), expression(op(0), 14) });
		final int[] operators = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
		final byte[] sevenAndTwo = { 14, 3, 9, 5, 0, 1, 0, 0, 1, 1, 1, 1 };
		for (int i = 0; i < operators.length; i++) {
			// Each operator reads its two operands as further expressions. Bytes 14 and 4 are 7
			// and 2, and the table holds each operator's result on them.
			assertEquals("operator " + operators[i], sevenAndTwo[i], expression(op(operators[i]), 14, 4));
		}
		assertEquals(0, expression(op(12), 14, 0));
		// Operator 9 gives 1 on the equal operands 2 and 2, but 0 on 7 and 2.
		assertEquals(1, expression(op(9), 4, 4));
		game.variables[3] = 9;
		// Bits from 5 upward pick the source for operator 15: variables, computed stats, then the
		// turn count.
		assertEquals(9, expression(0 << 5 | op(15), 3));
		assertEquals(game.computeStat(7), expression(1 << 5 | op(15), 7));
		canvas.turnCount = 4;
		assertEquals(4, expression(2 << 5 | op(15), 0));
		// The index is itself a literal expression, so byte 6 selects entry 3.
		assertEquals(game.valueTable[3], expression(2 << 5 | op(14), 6));
		for (int i = 0; i < 50; i++) {
			// These two sources take no operand bytes. Fifty rolls check that each result stays
			// within 1..6 and 1..20.
			final byte d6 = expression(0 << 5 | op(14)), d20 = expression(1 << 5 | op(14));
			assertTrue(d6 >= 1 && d6 <= 6 && d20 >= 1 && d20 <= 20);
		}
		// nested: (2 + 3) * -(1)
		assertEquals(-5, expression(op(2), op(4), 4, 6, op(1), 2));
	}

	@Test
	public void theCombatRecordTakesWeaponArmourShieldAndEncumbrance() {
		final byte[] record = new byte[BattleCanvas.RECORD_SIZE];
		canvas.fillPlayerRecord(record);
		// initiative 10 - encumbrance 3 - 1 shield; attack 8 + 4 - 1 shield; parry 7 + 2 shield - 1 encumbrance;
		// 1 die + 4; life 29; armour 4
		assertArrayEquals(new byte[] { -1, 60, 6, 11, 8, 1 << 5 | 4, 29, 4, 0, 0, 0, 0 }, record);
		assertEquals(3, canvas.getArmourEncumbrance());
		// 25 gives twice the armour's 3. 12 gives 1.
		assertEquals(3 * 2, canvas.getEncumbrance((byte)25));
		assertEquals(1, canvas.getEncumbrance((byte)12));
		game.setFlag(5, true);
		game.setFlag(6, true);
		assertEquals(1, canvas.getArmourEncumbrance());
		// Flags 5 and 6 lower armour encumbrance to 1, and the carried encumbrance at 12 drops to
		// 0.
		assertEquals(0, canvas.getEncumbrance((byte)12));
		// A slot of -1 leaves nothing worn. Flags 5 and 6 are still set for this record, and only
		// its first 8 bytes are compared.
		game.armourSlot = -1;
		game.shieldSlot = -1;
		canvas.fillPlayerRecord(record);
		assertArrayEquals(new byte[] { -1, 60, 10, 12, 10, 1 << 5 | 4, 29, 0 }, java.util.Arrays.copyOf(record, 8));
	}

	@Test
	public void theSavedStateComesBackAndSavesSortNewestFirst() throws IOException {
		game.currentLevel = 3;
		game.stats[1][12] = 5;
		game.variables[2] = 7;
		game.seed = 1234;
		final byte[] saved = game.serializeState();
		game.currentLevel = 0;
		game.stats[1][12] = 0;
		game.variables[2] = 0;
		game.inventory[4] = -1;
		game.seed = 99;
		// Loading with false restores the level, stats, variables and inventory, but keeps the
		// current seed of 99.
		game.loadState(saved, false);
		assertEquals(3, game.currentLevel);
		assertEquals(5, game.stats[1][12]);
		assertEquals(7, game.variables[2]);
		assertEquals(7, game.inventory[4]);
		assertEquals(99, game.seed);
		// Only loading with true brings the saved seed back.
		game.loadState(saved, true);
		assertEquals(1234, game.seed);
		assertTrue(game.matches(saved));
		// The later save header is a short 1 and then a time one second ahead. The two unbuffered
		// streams write in order into the same buffer.
		final ByteArrayOutputStream later = new ByteArrayOutputStream();
		new DataOutputStream(later).writeShort(1);
		new DataOutputStream(later).writeLong(System.currentTimeMillis() + 1000);
		// The older save compares as greater, so sorting puts the newest save first.
		assertEquals(1, game.compare(saved, later.toByteArray()));
		assertEquals(-1, game.compare(later.toByteArray(), saved));
	}

	@Test
	public void resourceChunksPackEntriesUpToTheChunkSize() throws IOException {
		final ByteArrayOutputStream sizes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(sizes);
		for (int size : new int[] { 3, 4, 5, 2, 8 }) {
			out.writeShort(size);
		}
		final short[] chunks = new short[3], ends = new short[5];
		// Entries fill a chunk while they fit in 8: 3 + 4 = 7, then 5 starts chunk 2, 5 + 2 = 7,
		// and 8 fills chunk 3 alone.
		assertEquals(8, game.readChunks(chunks, ends, new DataInputStream(new ByteArrayInputStream(sizes.toByteArray())), (short)8));
		assertArrayEquals(new short[] { 0, 2, 4 }, chunks);
		assertArrayEquals(new short[] { 3, 7, 5, 7, 8 }, ends);
		// The offset of an entry is where it starts inside its chunk, so entry 1 is at 3 and entry
		// 3 is at 5.
		assertArrayEquals(new short[] { 0, 3, 0, 5, 0 }, new short[] { game.lookupOffset(chunks, ends, (short)0),
				game.lookupOffset(chunks, ends, (short)1), game.lookupOffset(chunks, ends, (short)2),
				game.lookupOffset(chunks, ends, (short)3), game.lookupOffset(chunks, ends, (short)4) });
		// The chunk number of the entry goes into the file name: entries 1, 3 and 4 lie in chunks
		// 0, 1 and 2.
		assertEquals("s0.bin", game.buildResourceName("s", chunks, (short)1));
		assertEquals("s1.bin", game.buildResourceName("s", chunks, (short)3));
		assertEquals("s2.bin", game.buildResourceName("s", chunks, (short)4));
	}

	@Test
	public void textLayoutWritesNumbersTableWordsAndItems() {
		final TextLayoutWriter list = new TextLayoutWriter(game, canvas, 4);
		list.appendNumber(true, 5);
		list.appendNumber(false, -12);
		list.appendValue(game.glyphCount);
		list.markItem((short)42);
		list.appendValue(255);
		final byte[] you = game.textTable[0];
		assertArrayEquals(new byte[] { 10, 5, 11, 1, 2, you[0], you[1], you[2], (byte)(game.glyphCount + 1) },
				java.util.Arrays.copyOf(list.buffer, list.writePos));
		assertArrayEquals(new short[] { 1, 42, 0 }, new short[] { (short)list.itemCount, list.itemValues[0], list.itemOffsets[0] });
		assertEquals(1, list.segmentCount);
		assertTrue(Player.shows(list, "You"));
	}
}
