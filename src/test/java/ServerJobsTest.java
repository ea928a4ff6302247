/*
 * Plays whole games through the menus against a local HTTP game server on port 8765. A new server
 * starts before each test and stops after it. The upload helper takes a new character to the inn,
 * raises its Life once and uploads it. The tests then check field by field what the server stored,
 * that a later download restores the character, and that refused or failed requests leave the save
 * and the character in memory as they were.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Download (opcode 18) and upload (opcode 19) against the server stand-in of stubs/.
public class ServerJobsTest {

	/**
	 * Page and menu indices for page() and choose(). DOWNLOAD and GATE are both 1 but index
	 * different lists.
	 */
	static final int START = 0, GATE = 1, INN = 2, UPLOAD = 4, DOWNLOAD = 1, NEW_START = 7;
	GameServer server;

	@Before
	public void startServer() throws IOException {
		// A fresh server per test means no uploaded character carries over. The port is freed
		// again in the after-method.
		server = new GameServer(8765);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// Plays a new character to the inn, improves its Life once and uploads it as hal with the password given.
	static Player upload(final String password) {
		final Player player = Player.start(true).newGame(1, 0, "Hal");
		player.fire().choose(0);
		assertEquals(INN, player.page());
		player.menu().pick(player.canvas.writer, 4).pick(player.canvas.writer, 0).pickValue(player.canvas.writer, 9);
		player.back().back().back().choose(UPLOAD);
		player.type("", "");
		player.type("hal", password);
		player.awaitInput();
		return player;
	}

	@Test
	public void uploadSendsTheCharacterDeletesTheSavesAndEndsTheGame() throws IOException {
		final Player player = upload("secret");
		final GameMidlet game = player.game;
		assertTrue(Player.shows(player.canvas.writer, "part") && Player.shows(player.canvas.writer, "done"));
		player.fire();
		assertTrue(player.ends());
		assertNull(game.readSave());
		// The server keys characters by name decoded as ISO-8859-1, so the lookup decodes the same
		// way.
		final GameServer.Character character = server.characters.get(new String(game.userName, "ISO-8859-1"));
		final DataInputStream fields = new DataInputStream(new ByteArrayInputStream(character.fields));
		assertArrayEquals(game.toGlyphCodes("Hal"), GameServer.field(fields));
		// Each field comes after its length: 1 for the class, 4 for the status bits, then 2 for
		// each points count. These are the lengths the server checks.
		assertArrayEquals(new byte[] { 1, game.characterClass, 4 }, new byte[] { fields.readByte(), fields.readByte(), fields.readByte() });
		assertEquals(game.statusBits, fields.readInt());
		assertEquals(2, fields.readByte());
		assertEquals(game.freePoints, fields.readShort());
		assertEquals(2, fields.readByte());
		assertEquals(game.totalPoints, fields.readShort());
		for (int block = 0; block < 3; block++) {
			final ByteArrayOutputStream changed = new ByteArrayOutputStream();
			// Stats are sent as three blocks of 20 indices, the last block ending at 55. Each
			// block holds only the non-zero changes, as index/value pairs.
			for (int i = block * 20; i < Math.min(block * 20 + 20, 56); i++) {
				if (game.stats[1][i] != 0) {
					changed.write(i);
					changed.write(game.stats[1][i]);
				}
			}
			assertArrayEquals(changed.toByteArray(), character.stats[block]);
		}
		assertEquals(1, game.stats[1][9]);
		// Only the first 11 inventory bytes are uploaded.
		assertArrayEquals(java.util.Arrays.copyOf(game.inventory, 11), character.items);
	}

	@Test
	public void downloadContinuesWithTheUploadedCharacter() {
		final Player uploaded = upload("secret").fire();
		assertTrue(uploaded.ends());
		final GameMidlet before = uploaded.game;
		// A new game process that does not start a new character, so it reaches the character only
		// through the download menu.
		final Player player = Player.start(true);
		final GameMidlet game = player.game;
		player.fire().choose(DOWNLOAD).type("hal", "secret").fire();
		assertEquals(GATE, player.page());
		assertArrayEquals(before.toGlyphCodes("Hal"), game.playerName);
		assertEquals(before.characterClass, game.characterClass);
		// and the points of page 0's trigger, as the visited triggers stay on the phone
		assertEquals(before.freePoints + 10, game.freePoints);
		assertArrayEquals(before.stats[1], game.stats[1]);
		assertArrayEquals(before.inventory, game.inventory);
		player.menu().pick(player.canvas.writer, 0);
		player.awaitInput();
		final TextLayoutWriter list = player.canvas.writer;
		// Every listed word comes from the downloaded name, class or items.
		assertTrue(Player.shows(list, "Hal") && Player.shows(list, "Swordsman") && Player.shows(list, "Sword")
				&& Player.shows(list, "Chain") && Player.shows(list, "Round"));
	}

	@Test
	public void serverErrorsShowTheirMessagesAndLeaveTheGameWhereItWas() throws IOException {
		// The first upload stores hal with secret, so the second one, with a wrong password, is
		// refused.
		upload("secret").fire();
		final Player failed = upload("wrong");
		assertTrue(Player.shows(failed.canvas.writer, "Wrong"));
		assertFalse(Player.shows(failed.canvas.writer, "done"));
		assertEquals(INN, failed.fire().page());
		// The refused upload leaves the game at the inn with its save still in place.
		assertNotNull(failed.game.readSave());
		// after a new start, a refused download leaves the last character in memory as it was
		final Player player = failed.menu().pick(failed.canvas.writer, NEW_START);
		final byte[] items = player.game.inventory.clone();
		final byte[] changed = player.game.stats[1].clone();
		// Wrong password, unknown name, and finally no server at all, each with the start of the
		// message expected.
		final String[][] tries = { { "hal", "wrong", "Wrong" }, { "nobody", "secret", "Unknown" }, { "hal", "secret", "Connect" } };
		for (String[] attempt : tries) {
			if (attempt[2].equals("Connect")) {
				server.stop();
			}
			player.choose(DOWNLOAD).type(attempt[0], attempt[1]);
			player.awaitInput();
			// On failure, the dump of the shown text becomes the assertion message.
			assertTrue(Player.dump(player.canvas.writer), Player.shows(player.canvas.writer, attempt[2]));
			assertEquals(START, player.fire().page());
			assertArrayEquals(items, player.game.inventory);
			assertArrayEquals(changed, player.game.stats[1]);
		}
		// Restarted so that the after-method has a running server to stop.
		server = new GameServer(8765);
	}
}
