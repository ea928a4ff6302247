import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// Stand-in for the game's server, which is not rebuilt: a small HTTP server on this machine that
// keeps the characters players upload and sends them back on download. Requests are
// GET strings[80] + hex(bytes) in the layouts that GameMidlet.uploadSave, sendRequest and
// downloadSave write and read; an answer is raw bytes, the first a reply code: 0 success,
// 1 unknown name, 2 wrong password, 3 malformed request.
// Start: java stubs/GameServer.java [port], 8765 by default (strings[80]).
public final class GameServer {

	static final int UPLOAD = 0, DOWNLOAD = 1, STATS = 4, ITEMS = 7;
	static final int OK = 0, UNKNOWN_NAME = 1, WRONG_PASSWORD = 2, MALFORMED = 3;

	// What a player uploaded: the character's fields as uploadSave sends them, the changed stats
	// in three blocks of index/value pairs, and the item list.
	static final class Character {
		byte[] password;
		byte[] fields;
		final byte[][] stats = { {}, {}, {} };
		byte[] items = {};
	}

	final Map<String, Character> characters = new HashMap<String, Character>();
	final HttpServer server;

	GameServer(final int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	void handle(final HttpExchange exchange) throws IOException {
		byte[] answer;
		try {
			answer = answer(hex(exchange.getRequestURI().getPath().substring(1)));
		}
		catch (RuntimeException | IOException e) {
			answer = new byte[] { MALFORMED };
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	static byte[] hex(final String text) {
		final byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	static byte[] field(final DataInputStream in) throws IOException {
		final byte[] bytes = new byte[in.readUnsignedByte()];
		in.readFully(bytes);
		return bytes;
	}

	synchronized byte[] answer(final byte[] request) throws IOException {
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		final int type = in.readUnsignedByte();
		final String name = new String(field(in), "ISO-8859-1");
		final Character character = characters.get(name);
		if (type == UPLOAD || type == DOWNLOAD) {
			final byte[] password = field(in);
			if (in.readUnsignedByte() != 2 || in.readUnsignedByte() != 1 || in.readUnsignedByte() != 1) {
				return new byte[] { MALFORMED };
			}
			if (character != null && !Arrays.equals(character.password, password)) {
				return new byte[] { WRONG_PASSWORD };
			}
			if (type == DOWNLOAD) {
				return character == null ? new byte[] { UNKNOWN_NAME } : download(character);
			}
			final Character uploaded = new Character();
			uploaded.password = password;
			uploaded.fields = in.readAllBytes();
			// Name code, class, flags, points to spend, all points: each behind its length.
			final DataInputStream fields = new DataInputStream(new ByteArrayInputStream(uploaded.fields));
			field(fields);
			for (int length : new int[] { 1, 4, 2, 2 }) {
				if (fields.readUnsignedByte() != length || fields.skipBytes(length) != length) {
					return new byte[] { MALFORMED };
				}
			}
			characters.put(name, uploaded);
			return new byte[] { OK };
		}
		if (type < STATS || type > ITEMS || in.available() == 0) {
			return new byte[] { MALFORMED };
		}
		final byte[] data = field(in);
		if (character == null) {
			return new byte[] { UNKNOWN_NAME };
		}
		if (type == ITEMS) {
			character.items = data;
		}
		else if (data.length % 2 == 0) {
			character.stats[type - STATS] = data;
		}
		else {
			return new byte[] { MALFORMED };
		}
		return new byte[] { OK };
	}

	static byte[] download(final Character character) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(OK);
		out.writeBytes(character.fields);
		for (byte[] block : character.stats) {
			out.write(block.length);
			out.writeBytes(block);
		}
		out.write(character.items.length);
		out.writeBytes(character.items);
		return out.toByteArray();
	}

	public static void main(final String[] args) throws IOException {
		new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
	}
}
