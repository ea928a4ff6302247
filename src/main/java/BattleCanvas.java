import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every battle and menu screen into the off-screen board image and blocks the game thread
 * for input. keyPressed and commandAction store lastKey and notify the waits in pause and waitKey.
 */
public final class BattleCanvas extends Canvas implements CommandListener {

	final String[] texts = GameMidlet.strings;
	// Stat codes: 0..8 attributes, 9 life, 10 stamina, 11..23 weapon skills, 24..47 talents.
	static final int STAT_STRENGTH	= 7;
	static final int STAT_LIFE	  = 9;
	static final int STAT_STAMINA	= 10;
	static final int FIRST_SKILL	= 11;
	static final int FIRST_TALENT	= 24;
	// The sign glyphs that drawCounter puts before a number.
	static final int GLYPH_PLUS	 = 10;
	static final int GLYPH_MINUS	= 11;
	static final int SEL_NONE	   = -1;
	static final int SEL_BACK	   = -2;

	final String backLabel = texts[0];
	int boardWidth, boardHeight;
	int offsetX, offsetY, rowCount;
	short firstScene;
	Image boardImg, splash;
	int screenWidth = getWidth();
	int screenHeight = getHeight();

	final GameMidlet game;
	Graphics g;
	TextLayoutWriter writer;
	int iconsPerRow, cell;
	int lastKey, signedX, unsignedX;
	int[] cols;
	final Command cmdSelect = new Command(texts[1], Command.OK, 1);
	final Command cmdBack = new Command(texts[0], Command.BACK, 1);
	final Command cmdCancel = new Command(texts[2], Command.SCREEN, 1);

	static final int SLOT_COUNT   = 20;
	static final int COLOR_WHITE  = 0xffffff;
	// bytes per combatant record
	static final int RECORD_SIZE  = 12;

	final byte[] statBytes = new byte[RECORD_SIZE];
	Image imgIcons, imgDie20;

	String[] menuItems = {
		texts[17], texts[18], texts[19], texts[20],
		texts[21], texts[22], texts[23], texts[24], texts[25]
	};
	String[] sheetItems = {
		texts[26], texts[27], texts[28], texts[29]
	};
	String[] equipItems = {
		texts[30], texts[31], texts[32], texts[33], texts[34]
	};
	String[] battleItems = {
		texts[55], texts[56], texts[57], texts[58]
	};

	int turnCount, lastProgress, progress;

	/**
	 * Wakes one thread waiting on the game object's monitor once this canvas is shown.
	 */
	public final void showNotify() {
		synchronized(game) {
			game.notify();
		}
	}

	public BattleCanvas(final GameMidlet game) {
		this.game = game;
		this.game.canvas = this;
		game.display.setCurrent(this);
		System.gc();
		writer = new TextLayoutWriter(game, this, 500);
		System.gc();

		try {
			firstScene = 2;
			// A cell is 8 pixels, and the fixed pixel offsets in drawSelector assume that size.
			this.cell = 8;
			this.offsetX = 0;
			this.offsetY = 0;
			// The board height is rounded down to whole cells, and paint fills the strip below it.
			// Example: a 128x150 screen gives 18 rows, a 144-pixel board and a 6-pixel strip.
			this.rowCount = (screenHeight - 2 * offsetY) / cell;
			this.boardWidth = (screenWidth - 2 * offsetX);
			this.boardHeight = rowCount * cell;

			boardImg = Image.createImage(boardWidth, boardHeight);
			g = boardImg.getGraphics();
			imgIcons = game.loadImage(0);
			imgDie20 = game.loadImage(1);
			iconsPerRow = imgIcons.getWidth() / cell;

			// Counters end at the right edge: with or without a sign glyph they start at signedX or
			// unsignedX. For a 128-pixel board signedX is 116, unsignedX is 120 and cols are 82, 94,
			// 106 and 118, each 12 pixels apart.
			signedX = boardWidth - cell * 3 / 2;
			unsignedX = boardWidth - cell;
			final int colStep = cell * 3 / 2;
			cols = new int[4];
			for(int ii = 0; ii < cols.length; ii++)
				cols[ii] = (boardWidth + 2) - ((4 - ii) * colStep);
			lastKey = 0;
			System.gc();
		}
		catch(final Exception e) {
		}
	}

	final void drawBoardFrame() {
		setBoardClip();
		fillArea(0, 0, boardWidth, boardHeight, COLOR_WHITE);
	}

	public final void setBoardClip() {
		g.setClip(0, 0, boardWidth, boardHeight);
	}

	/**
	 * A negative index is a blank spacer of -idx + 1 pixels. An index below game.glyphCount is a
	 * glyph of game.glyphWidths[idx] pixels plus one of spacing. Anything else takes a full cell.
	 */
	int tileWidth(final int idx) {
		return idx < 0 ? -idx + 1 : (idx >= 0 && idx < game.glyphCount ? game
				.glyphWidths[idx] + 1 : cell);
	}

	/**
	 * Clips to the glyph width and offsets the sheet so glyph idx (column idx % iconsPerRow, row
	 * idx / iconsPerRow) lands at x0. With highlight the sheet moves half a cell further left. The
	 * clip stays set afterwards, so full-board drawing must call setBoardClip first.
	 */
	int drawTileAt(final int x0, final int y0, final boolean highlight, final int idx) {
		int xx = x0;
		if(idx >= 0) {
			final int tx = game.glyphWidths[idx];
			g.setClip(xx, y0, tx, cell);
			if(imgIcons != null) {
				final int ix = idx % iconsPerRow, iy = idx / iconsPerRow;
				g.drawImage(imgIcons, xx - ix * cell - (highlight ? cell / 2 : 0), y0 - iy
						* cell, Graphics.TOP | Graphics.LEFT);
			}
		}

		return xx + tileWidth(idx);
	}

	int textWidth(final String txt) {
		int tw = 0;
		for(int ii = 0; ii < txt.length(); ii++) {
			int ci = GameMidlet.charToCode(txt.charAt(ii));
			tw += tileWidth(ci);
		}

		return tw;
	}

	void drawCenteredText(final int y, final String s) {
		final int x = (boardWidth - textWidth(s)) / 2;
		drawText(x, y, s);
	}

	int drawText(final int x0, final int y0, final String txt) {
		int xx = x0;
		for(int ii = 0; ii < txt.length(); ii++) {
			final int ci = GameMidlet.charToCode(txt.charAt(ii));
			xx = drawTileAt(xx, y0, false, ci);
		}

		return xx;
	}

	void drawBytes(final int x0, final int y0, final byte[] msg) {
		int xx = x0;
		for(int ii = 0; ii < msg.length; ii++) {
			// Bytes are read unsigned, and codes at or above game.glyphCount advance as a 2-pixel
			// space.
			final int ci = (msg[ii]) & 0xff;
			if(ci < game.glyphCount) {
				xx = drawTileAt(xx, y0, false, ci);
			}
			else {
				xx += 2;
			}
		}
	}

	/**
	 * Tiles 0 to 9 are digit glyphs. Only the last two digits show, so 123 prints as 23, and the
	 * tens slot stays blank below 10. With signed a sign glyph comes first: tile 11 for negative
	 * values, tile 10 otherwise. With highlight the background is black instead of white. Returns
	 * the x after the counter plus one pixel.
	 */
	int drawCounter(final int x0, final int y0, final boolean highlight,
			final boolean signed, final int val) {
		setBoardClip();
		fillArea(x0 - 1, y0, ((signed ? 3 : 2) * cell / 2) + 1, cell, highlight ? 0
				: COLOR_WHITE);
		int idx, xx = x0;
		if(signed) {
			if(val < 0) {
				idx = GLYPH_MINUS;
				drawTileAt(xx, y0, highlight, idx);
			}
			if(val >= 0) {
				idx = GLYPH_PLUS;
				drawTileAt(xx, y0, highlight, idx);
			}
			xx += cell / 2;
		}

		final int abs = Math.abs(val), tensDigit = (abs / 10) % 10, lastDigit = abs % 10;
		if(abs >= 10)
			drawTileAt(xx, y0, highlight, tensDigit);
		drawTileAt(xx + cell / 2, y0, highlight, lastDigit);
		return xx + cell + 1;
	}

	public final void drawSelector(final int x0, final int y0, boolean selected) {
		final int color = selected ? 0 : COLOR_WHITE;
		g.setColor(color);
		fillArea(x0, y0, cell, cell - 1, color);
		// ~0 is 0xFFFFFFFF and ~0xffffff is 0xFF000000. Only the low 24 bits count as a color, so
		// the arrow is always the opposite of its background.
		g.setColor(~color);
		g.drawLine(x0 + 1, y0 + 3, x0 + 6, y0 + 3);
		g.drawLine(x0 + 6, y0 + 3, x0 + 4, y0 + 1);
		g.drawLine(x0 + 6, y0 + 3, x0 + 4, y0 + 5);
	}

	public final void drawDot(final int x, final int y) {
		final int ds = cell / 4 - 1;
		fillArea(x, y, ds, ds, 0);
	}

	/**
	 * With an 8-pixel cell the face is 9x9 and the dots are 1 pixel, placed at offsets 2, 4 and 6.
	 * Values outside 1..6 leave the face blank, and odd values add the center dot.
	 */
	public final void drawDie(final int x, final int y, final int val) {
		final int h = cell / 2;
		final int w = cell - 2;
		final int s = cell + 1;
		fillArea(x, y, s, s, 0);
		fillArea(x + 1, y + 1, s - 2, s - 2, COLOR_WHITE);
		if (val < 1 || val > 6) return;
		if (val >= 4) drawDot(x + 2, y + 2);
		if (val >= 2) drawDot(x + w, y + 2);
		if (val == 6) drawDot(x + 2, y + h);
		if (val % 2 == 1) drawDot(x + h, y + h);
		if (val == 6) drawDot(x + w, y + h);
		if (val >= 2) drawDot(x + 2, y + w);
		if (val >= 4) drawDot(x + w, y + w);
	}

	/**
	 * The real roll is taken first and the seed saved after it. The throwaway rolls of the
	 * animation are then undone, so the random sequence advances by one roll only. Without
	 * skipping the delay stays at 100 ms until FIRE is pressed. After that each frame adds 100 ms
	 * up to 500, and the frame at 500 shows the real value.
	 */
	int animateDie6(final int x, final int y, final int target, final boolean skipping) {
		int time = 100;
		final int dieVal6 = game.rollDie6();
		final long tempSeed = game.seed;
		lastKey = 0;
		do {
			if(lastKey == Canvas.FIRE || skipping) {
				time += 100;
			}
			final int val = time < 500 ? game.rollDie6() : dieVal6;
			drawDie(x, y, val);
			repaint();
			pause(time);
		} while(time < 500);
		game.seed = tempSeed;
		lastKey = 0;
		return dieVal6;
	}

	/**
	 * Same scheme as animateDie6, with a d20 drawn through drawDie20.
	 */
	int animateDie20(final int x, final int y, final int target, final boolean skipping) {
		int time = 100;
		final int dieVal20 = game.rollDie20();
		final long savedSeed = game.seed;
		lastKey = 0;
		do {
			if(lastKey == Canvas.FIRE || skipping)
				time += 100;
			final int val = time < 500 ? game.rollDie20() : dieVal20;
			drawDie20(x, y, time, val);
			repaint();
			pause(time);
		} while (time < 500);
		game.seed = savedSeed;
		lastKey = 0;
		return dieVal20;
	}

	/**
	 * Returns early on FIRE. Other keys wake the wait, but it resumes until the time has passed.
	 */
	public synchronized void pause(final int time) {
		final long timer = System.currentTimeMillis();
		do {
			try {
				this.wait(time);
			}
			catch(final InterruptedException e) {
			}
		} while (lastKey != Canvas.FIRE && (System.currentTimeMillis() - timer) < time);
	}

	boolean ignoresShield(final int idx) {
		switch (idx) {
			case 11:
			case 15:
			case 19:
			case 20:
			case 21:
			case 22:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns a column 0..4 into the 5-wide rows of game.levelCosts that costOf reads.
	 */
	byte categoryOf(final int idx) {
		if(idx <= STAT_LIFE) {
			return 4;
		}
		if(idx >= 34) {
			return 0;
		}
		else {
			switch (idx) {
				case 10:
				case 11:
				case 13:
				case 18:
				case 22:
					return 3;
				case 23:
					return 1;
				default:
					return 2;
			}
		}
	}

	/**
	 * Flags 11 to 23 count only while their level bits are zero and the flag heads a 4-byte group
	 * of game.skillGroups. Other flags count when their stat byte is negative.
	 */
	boolean costsByLevel(final int flag) {
		final byte lvl = game.computeStat(flag);
		if(flag >= FIRST_SKILL && flag < FIRST_TALENT) {
			if((lvl & 0x1f) == 0) {
				for(int ii = 0; ii < game.skillGroups.length; ii += 4) {
					if(flag == game.skillGroups[ii])
						return true;
				}
			}
			return false;
		}
		if(lvl < 0)
			return true;
		return false;
	}

	/**
	 * Price of one more level is levelCosts[level * 5 + category]. Example: level bits 3 with
	 * category 2 read entry 4 * 5 + 2 = 22. When costsByLevel holds, the row is stat 51 instead.
	 * Returns -1 when the next level passes maxLevel, and levels above 31 use row 31.
	 */
	int costOf(final int key) {
		final byte category = categoryOf(key);
		if(costsByLevel(key)) {
			final int level = game.computeStat(51);
			return game.levelCosts[level * 5 + category];
		}
		int lvl;
		if(key == STAT_LIFE || key == STAT_STAMINA) {
			lvl = game.stats[1][key] + 1;
		}
		else {
			lvl = (game.computeStat(key) & 0x1f) + 1;
		}

		if(lvl > maxLevel(key))
			return -1;
		if(lvl >= 32)
			lvl = 31;
		return game.levelCosts[lvl * 5 + category];
	}

	/**
	 * Below STAT_LIFE the cap is base * 3 / 2: base 10 allows 15, while base 16 would allow 24
	 * and is capped at 21. Keys 11 to 23 take the higher of stats 5 and 7. Keys from 24 take the
	 * highest of three stats listed in game.talentAttributes at (key - 24) * 3.
	 */
	int maxLevel(final int key) {
		int reqAttr, reqLvl;
		if(key < STAT_LIFE)
			return Math.min((game.getStat(key) * 3) / 2, 21);
		if(key == STAT_LIFE)
			return (game.computeStat(6) + 1) / 2;
		if(key == STAT_STAMINA)
			return game.computeStat(6) * 2;
		if(key < FIRST_TALENT)
			return Math.max(game.computeStat(5), game.computeStat(7));

		int idx = (key - FIRST_TALENT) * 3, maxLvl = 0;
		for(int rr = 0; rr < 3; rr++) {
			reqAttr = game.talentAttributes[idx + rr];
			reqLvl = game.computeStat(reqAttr);
			maxLvl = Math.max(reqLvl, maxLvl);
		}
		return maxLvl;
	}

	/**
	 * Action codes: below 11 or 23 to 47 raise stats[1][idx] by one. 11 to 22 grow the attack part
	 * and 48 to 95 (flag idx - 48) the parry part of a packed byte. 96 and up learn ability idx -
	 * 96. The price is always taken from game.freePoints; the list builders only mark entries they
	 * found affordable.
	 */
	void applyAction(final short idx) {
		if(idx < FIRST_SKILL || (idx >= FIRST_TALENT - 1 && idx < 48)) {
			final int price = costOf(idx);
			game.freePoints -= price;
			game.stats[1][idx]++;
		}
		else {
			if(idx < 96) {
				// parryStep and attackStep are 0 and 1 in opposite order, so exactly one of attack
				// and parry grows by one.
				final byte parryStep = (byte) (idx / 48);
				final byte attackStep = (byte) (1 - parryStep);
				final short flag = (short) (idx % 48);
				final byte lvl = game.computeStat(flag);
				final byte attack = (byte) (attackStep + extractAttack(lvl));
				final byte parry = (byte) (parryStep + extractParry(lvl));
				final int price = costOf(flag);
				game.freePoints -= price;
				// stats[1] holds the packed value minus game.getStat(flag).
				game.stats[1][flag] = (byte) (packStat(attack, parry) - game.getStat(flag));
			}
			else {
				final short ability = (short) (idx % 48);
				final int price = getAbilityCost(ability);
				game.freePoints -= price;
				game.setFlag(ability, true);
			}
		}
	}

	void listAttributes(final boolean improving) {
		writer.appendStatRange(STAT_LIFE, 2, false, improving);
		writer.appendCode(TextLayoutWriter.CMD_BEGIN);
		if(!improving) {
			writer.appendStatRange(48, 4, false, false);
			writer.appendCode(TextLayoutWriter.CMD_BEGIN);
		}
		writer.appendStatRange(0, 9, false, improving);
	}

	/**
	 * Writes one line per flag 11..23: name, price or level, then attack and parry entries. Each
	 * part is offered only while it is below the other part plus 5, which keeps the two within 5
	 * of each other. The parry entry is marked as idx + 48 for applyAction. Flag 23 has a single
	 * entry showing its level.
	 */
	void listWeaponSkills(final boolean improving) {
		byte idx, lvl;
		int price;
		boolean affordable;
		byte attack, parry;
		for(idx = FIRST_SKILL; idx < FIRST_TALENT; idx++) {
			price = costOf(idx);
			affordable = price <= game.freePoints && price >= 0;
			writer.appendName(idx);
			writer.appendCode(TextLayoutWriter.CMD_BREAK);
			writer.appendCode(TextLayoutWriter.CMD_BREAK);
			lvl = game.computeStat(idx);
			if(improving)
				writer.appendNumber(false, price);
			else
				writer.appendNumber(true, (lvl & 0x1f));
			writer.appendCode(TextLayoutWriter.CMD_BREAK);
			writer.appendCode(TextLayoutWriter.CMD_SPLIT);
			writer.appendCode(TextLayoutWriter.CMD_BREAK);
			if(idx < 23) {
				attack = extractAttack(lvl);
				parry = extractParry(lvl);
				if(improving && affordable && attack < (parry + 5))
					writer.markItem(idx);
				writer.appendString(texts[3] + attack);
				writer.appendCode(TextLayoutWriter.CMD_BREAK);
				if(improving && affordable && parry < (attack + 5))
					writer.markItem((short) (idx + 48));
				writer.appendString(texts[4] + parry);
			}
			else {
				if(improving && affordable)
					writer.markItem(idx);
				writer.appendString(texts[3] + (lvl & 0x1f));
			}
			writer.appendCode(TextLayoutWriter.CMD_BREAK);
			writer.appendCode(TextLayoutWriter.CMD_END);
		}
	}

	void listTalents(final boolean improving) {
		writer.appendStatRange(FIRST_TALENT, 24, true, improving);
	}

	void showPurse(final byte anchor) {
		writer.reset();
		writer.appendStatRange(52, 4, false, false);
		writer.runSelection(TextLayoutWriter.MODE_PLAIN, null, anchor);
	}

	/**
	 * abilities entries are 7 bytes: the name code at 0, a big-endian cost at 1..2, then the pairs.
	 * check >= 0 needs that stat at level or more. check < 0 needs ability level learned, and a
	 * negative level means no requirement. With write, a first silent pass decides whether the
	 * header goes before the list of unmet entries. Without write, the first failure ends the
	 * loop.
	 */
	boolean checkRequirements(final short i, final boolean write) {
		int entry = i * 7;
		boolean met = true;
		if(write && !checkRequirements(i, false)) {
			writer.appendString(texts[5]);
			writer.appendCode(TextLayoutWriter.CMD_BEGIN);
		}
		// two (requirement, level) pairs at offsets 3 and 5 of each 7-byte entry
		for(int ii = 3; ii < 7; ii += 2) {
			byte check = game.abilities[entry + ii];
			byte level = game.abilities[entry + ii + 1];
			if(check >= 0) {
				if(game.computeStat(check) < level) {
					met = false;
					if(write) {
						writer.appendCode(TextLayoutWriter.CMD_NEWLINE);
						writer.appendName(check);
						writer.appendCode(TextLayoutWriter.CMD_BREAK);
						writer.appendNumber(false, level);
						writer.appendCode(TextLayoutWriter.CMD_BEGIN);
					}
					else {
						break;
					}
				}
			}
			else {
				if(level < 0)
					continue;
				if(!game.isFlagSet(level)) {
					met = false;
					if(write) {
						writer.appendCode(TextLayoutWriter.CMD_NEWLINE);
						writer.appendName(game.abilities[level * 7]);
						writer.appendCode(TextLayoutWriter.CMD_BEGIN);
					}
					else {
						break;
					}
				}
			}
		}
		if(write)
			writer.appendCode(TextLayoutWriter.CMD_BEGIN);
		return met;
	}

	/**
	 * Example: bytes 0x01 and 0x2C give 300.
	 */
	public short getAbilityCost(final short i) {
		int index = 1 + i * 7;
		final int high = game.abilities[index++] & 0xFF;
		final int low = game.abilities[index++] & 0xFF;
		return (short) ((high << 8) | low);
	}

	/**
	 * learning XOR the flag lists unlearned abilities when learning and learned ones otherwise.
	 * Learnable entries are marked as ability + 96, so applyAction takes its learning branch.
	 */
	void listAbilities(final boolean learning) {
		boolean listed;
		short cost = 0, ability;
		for(ability = 0; ability < 9; ability++) {
			listed = learning ^ game.isFlagSet(ability);
			if(listed) {
				if(learning) {
					cost = getAbilityCost(ability);
					if(checkRequirements(ability, false) && cost <= game.freePoints) {
						writer.markItem((short) (ability + 2 * 48));
						writer.appendCode(TextLayoutWriter.CMD_BREAK);
					}
				}
				writer.appendName(game.abilities[ability * 7]);
				if(learning) {
					writer.appendCode(TextLayoutWriter.CMD_BREAK);
					writer.appendNumber(false, cost);
					writer.appendCode(TextLayoutWriter.CMD_BREAK);
					writer.appendCode(TextLayoutWriter.CMD_SPLIT);
					checkRequirements(ability, true);
				}
				else {
					writer.appendCode(TextLayoutWriter.CMD_BEGIN);
				}
			}
		}
	}

	/**
	 * Byte 5 of the record packs a dice count in bits 5..7 and a flat bonus in bits 0..4, so 0x43
	 * means 2 dice plus 3. rollDamage decodes dice the same way.
	 */
	byte showCombatValues(final byte anchor) {
		writer.reset();
		byte packed;
		fillPlayerRecord(statBytes);
		packed = statBytes[5];
		final byte dice = (byte) ((packed >>> 5) & 7);
		final byte bonus = (byte) (packed & 31);

		writer.appendString(texts[6]
				+ statBytes[3] + texts[7] + statBytes[4]
				+ texts[8] + statBytes[2] + texts[9]);
		writer.appendCode(TextLayoutWriter.CMD_END);
		writer.appendString(texts[10] + dice + texts[11] + bonus
				+ texts[12] + statBytes[7]
				+ texts[13] + getEncumbrance(game.getItem(game.weaponSlot)[8]) + texts[9]);

		writer.appendCode(TextLayoutWriter.CMD_END);
		return (byte) writer.runSelection(TextLayoutWriter.MODE_FIT, null, anchor);
	}

	/**
	 * Lists only items whose type byte equals type. selectable marks the slot index as selectable,
	 * and equip prefixes the marker for the current one. For type 4 the pairs in
	 * game.namedVariables add the names of nonzero variables.
	 */
	public void listItems(final int current, final int type, final boolean selectable, final boolean equip) {
		byte[] item;
		for(byte ii = 0; ii < SLOT_COUNT; ii++) {
			item = game.getItem(ii);
			if(item == null || item[0] != type)
				continue;
			if(selectable) {
				writer.markItem(ii);
			}
			if(equip) {
				writer.appendString(ii == current ? texts[14] : texts[15]);
			}
			writer.appendName(item[1]);
			writer.appendCode(TextLayoutWriter.CMD_BEGIN);
		}
		if(type == 4) {
			for(int ii = 0; ii < game.namedVariables.length; ii += 2) {
				if(game.variables[game.namedVariables[ii]] != 0) {
					writer.appendName(game.namedVariables[ii + 1]);
					writer.appendCode(TextLayoutWriter.CMD_BEGIN);
				}
			}
		}
	}

	/**
	 * Repeats until size entries are removed; a cancelled selection removes nothing and the list
	 * shows again. When only one weapon remains, the one in weaponSlot is not offered, so that
	 * one always stays. Results below 20 are inventory slots; 20 and up are found items offset by
	 * 20.
	 */
	void freeSpace(final int size) {
		byte prompt = writer.formatText(texts[16]);
		for(int dropped = 0; dropped < size;) {
			int weapons = 0;
			for(byte ii = 0; ii < SLOT_COUNT; ii++) {
				final byte[] item = game.getItem(ii);
				if(item == null || item[0] != 0)
					continue;
				weapons++;
			}

			writer.reset();
			for(byte ii = 0; ii < SLOT_COUNT; ii++) {
				if(game.inventory[ii] < 0)
					continue;
				if(weapons == 1 && ii == game.weaponSlot)
					continue;
				writer.markItem(ii);
				writer.appendCode(TextLayoutWriter.CMD_BREAK);
				writer.appendName(game.getItem(ii)[1]);
				writer.appendCode(TextLayoutWriter.CMD_BEGIN);
			}

			writer.appendCode(TextLayoutWriter.CMD_BEGIN);
			for(byte ii = 0; ii < game.foundCount; ii++) {
				if(game.foundItems[ii] < 0)
					continue;
				writer.markItem((short) (ii + 20));
				writer.appendCode(TextLayoutWriter.CMD_BREAK);
				writer.appendName(game.items[game.foundItems[ii]][1]);
				writer.appendCode(TextLayoutWriter.CMD_BEGIN);
			}
			final int index = writer.runSelection(TextLayoutWriter.MODE_LIST, null, prompt);
			if(index >= 0) {
				if(index < 20) {
					game.inventory[index] = -1;
					if(index == game.weaponSlot) {
						// weaponSlot moves to the first remaining weapon, while armourSlot and
						// shieldSlot are simply cleared.
						for(byte ii = 0; ii < SLOT_COUNT; ii++) {
							if(game.inventory[ii] >= 0 && game.items[game.inventory[ii]][0] == 0) {
								game.weaponSlot = ii;
								break;
							}
						}
					}
					if(index == game.armourSlot)
						game.armourSlot = -1;
					if(index == game.shieldSlot)
						game.shieldSlot = -1;
				}
				else {
					game.foundItems[index - 20] = -1;
				}
				dropped++;
			}
		}
	}

	/**
	 * The outer loop shows the section menu until back. The inner loop redraws one section after
	 * each applied action until runSelection returns negative. position is cleared on entering a
	 * section and kept across its redraws. In learning mode the points to spend are shown first,
	 * and their line count becomes the cursor for the list.
	 */
	public void runSheet(final String prompt, final boolean learning) {
		final byte[] selected = new byte[2];
		final byte[] position = new byte[2];
		short sel;
		while ((sel = writer.buildSelectList(prompt, sheetItems,
				selected, backLabel)) >= 0) {
			final byte anchor = writer.formatText(sheetItems[sel]);
			position[0] = 0;
			position[1] = 0;
			short choice;

			do {
				byte cursor = anchor;
				if(learning) {
					writer.reset();
					writer.appendString(texts[35]);
					writer.appendCode(TextLayoutWriter.CMD_BREAK);

					writer.appendNumber(false, game.freePoints);
					writer.appendCode(TextLayoutWriter.CMD_BREAK);
					writer.appendCode(TextLayoutWriter.CMD_SPLIT);
					cursor = (byte) writer.runSelection(TextLayoutWriter.MODE_FIT, null, anchor);
				}

				writer.reset();
				if(learning)
					writer.appendField((short) SEL_BACK, backLabel);
				switch (sel) {
					case 0:
						listAttributes(learning);
						break;
					case 1:
						listWeaponSkills(learning);
						break;
					case 2:
						listTalents(learning);
						break;
					case 3:
						listAbilities(learning);
						break;
				}
				choice = writer.runSelection(TextLayoutWriter.MODE_LIST, position, cursor);
				if(choice >= 0) {
					applyAction(choice);
				}
			} while (choice >= 0);
		}
	}

	/**
	 * Sections 0 to 2 show the showCombatValues summary above the list. The weapon is always
	 * replaced, while picking the current armour or shield takes it off.
	 */
	public void runEquipment(final String prompt) {
		final byte[] selected = new byte[2];
		final byte[] position = new byte[2];
		short sel;
		while ((sel = writer.buildSelectList(prompt, equipItems,
				selected, backLabel)) >= 0) {
			final byte cursor = writer.formatText(equipItems[sel]);
			position[0] = 0;
			position[1] = 0;
			short choice;
			do {
				final byte anchor = sel <= 2 ? showCombatValues(cursor) : cursor;
				writer.reset();
				writer.appendField((short) SEL_BACK, backLabel);
				switch (sel) {
					case 0:
						listItems(game.weaponSlot, 0, true, true);
						break;
					case 1:
						listItems(game.armourSlot, 1, true, true);
						break;
					case 2:
						listItems(game.shieldSlot, 2, true, true);
						break;
					case 3:
						listItems(-1, 3, true, false);
						break;
					case 4:
						listItems(-1, 4, false, false);
						break;
				}
				choice = writer.runSelection(TextLayoutWriter.MODE_LIST, position, anchor);
				if(choice >= 0) {
					switch (sel) {
						case 0:
							game.weaponSlot = (byte) choice;
							break;
						case 1:
							if(choice == game.armourSlot)
								game.armourSlot = -1;
							else
								game.armourSlot = (byte) choice;
							break;
						case 2:
							if(choice == game.shieldSlot)
								game.shieldSlot = -1;
							else
								game.shieldSlot = (byte) choice;
							break;
						case 3: {
							// The item is kept when addToStat leaves stat 9 unchanged.
							byte lifeBefore = game.computeStat(STAT_LIFE);
							game.addToStat(0, STAT_LIFE, game.items[game.inventory[choice]][2]);
							if(lifeBefore != game.computeStat(STAT_LIFE)) {
								game.inventory[choice] = -1;
							}
							break;
						}
					}
				}
			} while (choice >= 0);
		}
	}

	/**
	 * Flag 11 also makes animateCounters stop after its first frame and lets the d20 rolls of
	 * rollAttack and rollParry run without waiting for FIRE.
	 */
	void toggleOption(final byte cursor) {
		final byte[] selected = new byte[2];
		short sel;
		do {
			writer.reset();
			String label = game.isFlagSet(11) ? texts[14] : texts[15];
			label += texts[36];
			writer.appendField((short) 0, label);
			writer.appendField((short) SEL_BACK, backLabel);
			sel = writer.runSelection(TextLayoutWriter.MODE_LIST, selected, cursor);
			if(sel >= 0) {
				switch (sel) {
					case 0:
						game.setFlag(11, !game.isFlagSet(11));
						break;
				}
			}
		} while (sel >= 0);
	}

	void runMainMenu() {
		try {
			short sel;
			final byte[] selected = new byte[2];
			addCommand(cmdBack);
			do {
				if((sel = writer.buildSelectList(texts[37],
						menuItems, selected, texts[38])) >= 0) {
					switch (sel) {
						case 0:
							game.writeStatus(writer, writer.formatText(menuItems[sel]));
							break;

						case 1:
						case 4:
							runSheet(menuItems[sel], sel == 4);
							break;

						case 2:
							runEquipment(menuItems[sel]);
							break;
						case 3:
							showPurse(writer.formatText(menuItems[sel]));
							break;
						case 5:
							toggleOption(writer.formatText(menuItems[sel]));
							break;
						// A successful restore and a reset both leave the menu.
						case 6:
							if(game.restoreFromStore())
								sel = -1;
							break;
						case 7:
							game.resetSave();
							sel = -1;
							break;
						case 8:
							game.exitGame();
							break;
					}
				}
			} while (sel >= 0);
			removeCommand(cmdBack);
		}
		catch(final Exception e) {
		}
	}

	/**
	 * Steps each counter by one toward its goal every half second. Stops once both reach their
	 * goals, or once a counter without a sign glyph reaches 0 or below. The signed flags also widen
	 * the erased area to three half-cells for the sign glyph.
	 */
	void animateCounters(final boolean signed1, int val1, final int val1Goal, final int x1, final int y1,
			final boolean signed2, int val2, final int val2Goal, final int x2, final int y2) {
		drawCounter(x1, y1, false, signed1, val1);
		drawCounter(x2, y2, false, signed2, val2);
		repaint();
		serviceRepaints();
		game.sleepHalfSecond();
		if(game.isFlagSet(11))
			return;
		while (!(val1 == val1Goal && val2 == val2Goal)
				&& (val1 > 0 || signed1)
				&& (val2 > 0 || signed2)) {
			setBoardClip();
			g.setColor(COLOR_WHITE);
			if(val1 != val1Goal)
				fillArea(x1, y1, signed1 ? 3 * cell / 2 : cell, cell, COLOR_WHITE);
			if(val2 != val2Goal)
				fillArea(x2, y2, signed2 ? 3 * cell / 2 : cell, cell, COLOR_WHITE);
			repaint();
			serviceRepaints();
			game.sleepHalfSecond();
			if(val1 > val1Goal)
				val1--;
			if(val1 < val1Goal)
				val1++;
			if(val2 > val2Goal)
				val2--;
			if(val2 < val2Goal)
				val2++;
			drawCounter(x1, y1, false, signed1, val1);
			drawCounter(x2, y2, false, signed2, val2);
			repaint();
			serviceRepaints();
			game.sleepHalfSecond();
		}
	}

	/**
	 * Starts from byte 3 of the armour and removes one each for flags 5 and 6. Flag 4 without 5
	 * also removes one when it is the first armour among the 20 starting items at
	 * game.classTable[characterClass * 72 + 52]. Never below 0, and 0 without armour.
	 */
	public byte getArmourEncumbrance() {
		byte encumbrance = 0;
		if(game.armourSlot >= 0) {
			encumbrance = game.getItem(game.armourSlot)[3];
			if(game.isFlagSet(4) && !game.isFlagSet(5)) {
				byte first = -1;
				for(int ii = 0; ii < 20; ii++) {
					final byte item = game.classTable[game.characterClass * 72 + 4 + 48 + ii];
					if(item >= 0 && game.items[item][0] == 1) {
						first = item;
						break;
					}
				}
				if(first == game.inventory[game.armourSlot])
					encumbrance--;
			}
			if(game.isFlagSet(5))
				encumbrance--;
			if(game.isFlagSet(6))
				encumbrance--;
			if(encumbrance < 0)
				encumbrance = 0;
		}

		return encumbrance;
	}

	/**
	 * Only codes 11 to 38 have an entry. A negative entry is added to the armour's encumbrance and
	 * a non-negative one multiplies it: 2 gives 6 with entry 3 and 1 with entry -1. The result is
	 * floored at 0.
	 */
	public byte getEncumbrance(final byte skill) {
		byte encumbrance = 0;
		if(skill >= FIRST_SKILL
				&& skill < FIRST_SKILL + 28) {
			final byte modifier = game.encumbranceModifiers[skill - FIRST_SKILL];
			final byte armour = getArmourEncumbrance();
			if(modifier < 0)
				encumbrance = (byte) (armour + modifier);
			else
				encumbrance = (byte) (armour * modifier);
			if(encumbrance < 0)
				encumbrance = 0;
		}
		return encumbrance;
	}

	/**
	 * Fills the player's record in the combat record layout. Byte 1 is the weapon's name, 2
	 * initiative, 3 and 4 the limits for rollAttack and rollParry, 5 packed dice, 6 stat 9, 7 the
	 * armour's protection. An exception leaves later bytes as they were.
	 */
	void fillPlayerRecord(final byte[] result) {
		try {
			result[0] = -1;
			result[1] = -1;
			result[2] = game.computeStat(50);
			byte attack = game.computeStat(48);
			byte parry = game.computeStat(49);
			result[5] = 0;
			result[6] = game.computeStat(STAT_LIFE);
			result[7] = 0;
			final byte[] weapon = game.items[game.inventory[game.weaponSlot]];
			result[1] = weapon[1];
			byte skill = weapon[8];

			// With no level in the weapon's skill, -2 and -3 apply and the best-levelled skill of
			// the same skill group is used instead.
			if(extractLevel(game.computeStat(skill)) == 0) {
				for(int ii = 0; ii < 9; ii++) {
					if(game.skillGroups[ii * 4] == skill) {
						attack -= 2;
						parry -= 3;
						for(int member = 1; member < 4; member++)
							if(extractLevel(game.computeStat(game.skillGroups[ii * 4 + member]))
									> extractLevel(game.computeStat(skill)))
								skill = game.skillGroups[ii * 4 + member];
					}
				}
			}
			attack += extractAttack(game.computeStat(skill));
			parry += extractParry(game.computeStat(skill));

			attack += weapon[5];
			parry += weapon[6];
			result[2] += weapon[7];
			result[5] = weapon[2];
			// One extra point per weapon[4] points of stat 7 above weapon[3]: stat 12 with 6 and 3
			// adds 2. A weapon[4] of 0 throws and ends filling here.
			final int bonus = (game.computeStat(STAT_STRENGTH) - weapon[3]) / weapon[4];
			if(bonus > 0)
				result[5] += bonus;
			if(game.armourSlot >= 0) {
				final byte[] armour = game.items[game.inventory[game.armourSlot]];
				result[2] -= getArmourEncumbrance();
				result[7] += armour[2];
			}
			if(game.shieldSlot >= 0 && !ignoresShield(skill)) {
				final byte[] shield = game.items[game.inventory[game.shieldSlot]];
				result[2] += shield[4];
				// The shield replaces the computed parry with stat 49 plus shield[3], plus 1 if
				// parry had reached 15, plus the flag bonuses. Earlier parry modifiers are dropped.
				final byte extra = parry >= 15 ? (byte) 1 : (byte) 0;
				attack += shield[2];
				parry = (byte) (extra + (game.computeStat(49) + shield[3]));
				if(game.isFlagSet(3))
					parry++;
				if(game.isFlagSet(7))
					parry += 2;
				if(game.isFlagSet(8))
					parry += 2;
			}
			final byte encumbrance = getEncumbrance(skill);
			// Encumbrance is split with the odd point to parry: 5 takes 2 from attack and 3 from
			// parry.
			attack -= encumbrance / 2;
			parry -= (encumbrance + 1) / 2;
			result[3] = attack;
			result[4] = parry;
		}
		catch(final Exception e) {
		}
	}

	byte extractLevel(final byte lvl) {
		return (byte) (lvl & 0x1f);
	}

	// low 5 bits hold the sum, the top 3 bits the part above the split of extractAttack
	byte packStat(final byte attack, final byte parry) {
		// Example: packStat(5, 3) has total 8 and split (8 - 4) / 2 = 2, so 3 goes to the top
		// bits: 8 | 96 = 104. extractAttack(104) = 2 + 3 = 5 and extractParry(104) = 3. The sum
		// must stay within 0..31 and the top part within 0..7.
		final int total = attack + parry;
		return (byte) ((total | attack - Math.max((total - 4) / 2, 0) << 5) & 0xff);
	}

	/**
	 * Below level 4 the split clamps to 0 (level 1 gives -1), so the range comes only from the top
	 * bits.
	 */
	byte extractAttack(final byte stat) {
		final int a = extractLevel(stat);
		final int b = ((a - 4) / 2);
		final int c = Math.max(b, 0) + ((stat >> 5) & 7);
		return (byte) c;
	}

	byte extractParry(final byte stat) {
		final int a = extractLevel(stat);
		final int b = extractAttack(stat);
		return (byte) (a - b);
	}

	void drawColumns(final int y0) {
		int x = 0;
		drawText(cols[x++], y0, texts[39]);
		drawText(cols[x++], y0, texts[40]);
		drawText(cols[x++], y0, texts[41]);
		drawText(cols[x++], y0, texts[42]);
	}

	/**
	 * Row 0 is the player, named from game.playerName. The columns show bytes 3, 4, 7 and 6.
	 */
	void drawRow(final int x0, final int y0, final byte[] records, final int i) {
		final int ofs = i * RECORD_SIZE;
		if(i == 0) {
			drawBytes(x0, y0, game.playerName);
		}
		else {
			drawBytes(x0, y0, game.getName(records[ofs + 0]));
		}
		drawCounter(cols[0], y0, false, false, records[ofs + 3]);
		drawCounter(cols[1], y0, false, false, records[ofs + 4]);
		drawCounter(cols[2], y0, false, false, records[ofs + 7]);
		drawCounter(cols[3], y0, false, false, records[ofs + 6]);
	}

	/**
	 * Succeeds when a d20 plus cost does not exceed allowed, so allowed 12 with cost 3 passes on
	 * rolls up to 9.
	 */
	boolean rollAttack(final int allowed, final int cost, final boolean fast) {
		drawCounter(cols[0], cell, true, false, allowed - cost);
		final int rolled = animateDie20(0, cell * 3 + 2, 0, fast);
		return rolled + cost <= allowed;
	}

	boolean rollParry(final int allowed, final int cost, final boolean fast) {
		drawCounter(cols[1], cell * 2, true, false,
				Math.max(allowed - cost, 0));
		final int rolled = animateDie20(boardWidth - imgDie20
				.getWidth(), cell * 3 + 2, 0, fast);
		return rolled + cost <= allowed;
	}

	/**
	 * Sums the packed dice, their flat part and bonus, triples that when tripled, then subtracts
	 * armour without going below 0. The rest comes off life, which may go negative. Die i is
	 * centered at (i + 1) * width / (count + 1).
	 */
	byte rollDamage(final byte dice, final byte bonus, final byte armour,
			byte life, final int row, final boolean tripled) throws InterruptedException {
		final int count = (dice >>> 5) & 7;
		final int flat = dice & 31;
		fillArea(imgDie20.getWidth(), 3 * cell, boardWidth - 2 * imgDie20
				.getWidth(), 2 * cell, COLOR_WHITE);
		drawCenteredText(3 * cell, texts[43]);
		int xx, value = 0;
		for(int ii = 0; ii < count; ii++) {
			value += animateDie6(((ii + 1) * boardWidth) / (count + 1) - (cell / 2), 4 * cell, 0, true);
		}
		repaint();
		xx = drawCounter(1, row, true, false, value);
		xx = drawCounter(xx, row, false, true, flat);
		value += flat;
		if(bonus != 0) {
			xx = drawCounter(xx, row, false, true, bonus);
			value += bonus;
		}
		xx = drawText(xx, row, texts[44]);
		xx = drawCounter(xx, row, false, false, value);
		if(tripled) {
			final int mult = 3;
			xx = drawText(xx, row, texts[45]);
			xx = drawCounter(xx, row, false, false, mult);
			value *= mult;
			xx = drawText(xx, row, texts[44]);
			xx = drawCounter(xx, row, false, false, value);
		}
		xx = drawText(xx, row, texts[46]);
		if(armour > 0) {
			xx = drawCounter(xx, row, false, true, -armour);
			xx = drawText(xx, row, texts[47]);
			value -= armour;
			if(value < 0)
				value = 0;
		}
		final int totalX = drawText(xx, row, texts[44]);
		xx = drawCounter(totalX, row, false, false, value);
		drawText(xx, row, texts[48]);
		repaint();
		game.pauseBetweenFrames();
		if(value > 0) {
			animateCounters(false, value, value, totalX, row, false, life,
					life - value, cols[3], 2 * cell);
			life -= value;
		}
		return life;
	}

	/**
	 * Each of the three listed checks that falls short lowers points by the shortfall. Going
	 * below 0 returns that negative value at once, which runCheck treats as failure.
	 */
	int runTalentCheck(final byte talent, final byte modifier) {
		final int ofs = (talent - FIRST_TALENT) * 3;
		int points;
		final byte value = game.computeStat(talent);
		String text = texts[71];
		drawBoardFrame();
		if(modifier < 0)
			text += texts[68];
		else if(modifier > 0)
			text += texts[69];
		else
			text += texts[70];
		drawText(0, 0 * cell, text);
		drawCounter(signedX, 0 * cell, false, true, modifier);
		drawBytes(0, 1 * cell, game.getName(talent));
		drawCounter(signedX, 1 * cell, false, true, value);
		for(int i = 0; i < 3; i++)
			drawItemRow(game.talentAttributes[ofs + i], (2 + i) * cell);
		points = value - modifier;
		text = texts[72];
		drawText(0, 5 * cell, text);
		drawCounter(signedX, 5 * cell, false, true, points);
		final byte encumbrance = getEncumbrance(talent);
		if(encumbrance > 0) {
			text = texts[73];
			drawText(0, 6 * cell, text);
			drawCounter(unsignedX, 6 * cell, false, false, encumbrance);
			repaint();
			game.pauseBetweenFrames();
			animateCounters(false, encumbrance, 0, unsignedX, 6 * cell, true, points, points - encumbrance, signedX, 5 * cell);
			points -= encumbrance;
			writer.reset();
			writer.runSelection(TextLayoutWriter.MODE_FIT, null, (byte) 6);
		}

		for(int i = 0; i < 3; i++) {
			final int result = rollCheck(game.talentAttributes[ofs + i], (i + 2), 0, -1, points, 5);
			if(result < 0) {
				points += result;
				if(points < 0)
					return points;
			}
		}
		return Math.max(0, points);
	}

	/**
	 * Rolls a d20 against computeStat(stat) and returns the stat minus the roll, negative on
	 * failure. The modifier applies only when margin < 0 and modifier > 0 differ.
	 */
	int rollCheck(final byte stat, final int row, final int modifier, final int modifierRow, int points, final int pointsRow) {
		int used;
		int roll;
		final int w = cell + 1, h = cell, xx = unsignedX - 1, y0 = row * cell;
		fillArea(xx, y0, w, h, 0);
		repaint();
		roll = animateDie20(boardWidth - cell * 9 / 2, 6 * cell - 5, 0, false);
		drawCounter(unsignedX, y0, false, false, roll);
		repaint();
		int margin = game.computeStat(stat) - roll;
		if(modifierRow >= 0 && (margin < 0 ^ modifier > 0)) {
			animateCounters(true, modifier, 0, signedX, modifierRow * cell, false, roll, roll + modifier, unsignedX, y0);
			roll += modifier;
			margin -= modifier;
		}
		if(pointsRow >= 0) {
			used = Math.min(Math.max(-margin, 0), points);
			if((margin < 0) ^ (used < 0)) {
				animateCounters(false, roll, roll - used, unsignedX, y0, true, points, points - used, signedX, pointsRow * cell);
				if(used < 0) {
					drawCounter(signedX, pointsRow * cell, false, true, points);
					margin += used;
				}
			}
		}
		return margin;
	}

	void drawItemRow(final byte idx, final int i) {
		drawBytes(0, i, game.getName(idx));
		drawCounter(boardWidth - cell * 3, i, false, false, game.computeStat(idx));
	}

	int runAttributeCheck(final byte attribute, final byte modifier) {
		String text;
		drawBoardFrame();
		text = texts[67];
		drawText(0, 0 * cell, text);
		if(modifier < 0)
			text = texts[68];
		else if(modifier > 0)
			text = texts[69];
		else
			text = texts[70];
		drawText(0, 1 * cell, text);
		drawCounter(signedX, 1 * cell, false, true, modifier);
		drawItemRow(attribute, 3 * cell);
		return rollCheck(attribute, 3, modifier, 1, 0, -1);
	}

	/**
	 * Codes 0..9 use one check and 24..48 use three; any other code counts as success. A result
	 * of 0 or more picks successLevel.
	 */
	void runCheck(final byte code, final byte modifier, final short successLevel, final short failureLevel) {
		int result = 0;
		if(code >= 0 && code <= STAT_LIFE) {
			result = runAttributeCheck(code, modifier);
		}
		else if(code >= FIRST_TALENT && code <= 48) {
			result = runTalentCheck(code, modifier);
		}
		writer.reset();
		String text;
		if(result >= 0) {
			text = texts[74];
			game.currentLevel = successLevel;
		}
		else {
			text = texts[75];
			game.currentLevel = failureLevel;
		}
		writer.runSelection(TextLayoutWriter.MODE_FIT, null, (byte) 5);
		drawCenteredText(5 * cell, text);
		repaint();
		game.pauseBetweenFrames();
	}

	public void drawDie20(final int x, final int y, final int time, final int value) {
		setBoardClip();
		g.setColor(COLOR_WHITE);
		g.drawImage(imgDie20, x, y, Graphics.TOP | Graphics.LEFT);
		drawCounter(x + 6, y + 6, false, false, value);
	}

	public final void fillArea(final int x, final int y, final int w, final int h, final int color) {
		fillAreaOn(g, x, y, w, h, color);
	}

	public final void fillAreaOn(final Graphics gg, final int x, final int y, final int w, final int h, final int color) {
		gg.setColor(color);
		gg.setClip(x, y, w, h);
		gg.fillRect(x, y, w, h);
	}

	public final void drawImageAt(final Image img, final int x, final int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawPicture(final short id, final int x, final int y) {
		final Image img = game.loadImage(id);
		drawImageAt(img, x, y);
	}

	void setProgress(final int val, final int max) {
		// max must be nonzero. Redraws only when the bar's pixel width changes.
		progress = (boardWidth * val) / max;
		if(progress == lastProgress)
			return;
		fillArea(0, 0, progress, cell, 0);
		repaint();
		serviceRepaints();
		lastProgress = progress;
	}

	public final synchronized void commandAction(final Command c, final Displayable s) {
		if(c == cmdCancel) {
			lastKey = SEL_NONE;
		}
		if(c == cmdBack) {
			lastKey = SEL_BACK;
		}
		this.notify();
	}

	public final synchronized void keyPressed(final int key) {
		lastKey = getGameAction(key);
		this.notify();
	}

	/**
	 * A set splash replaces the board, and while game.starting nothing else is drawn.
	 */
	public void paint(final Graphics gg) {
		gg.setClip(0, 0, screenWidth, screenHeight);
		if(splash != null) {
			gg.drawImage(splash, screenWidth / 2, screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		}
		else {
			if(!game.starting) {
				gg.setColor(COLOR_WHITE);
				gg.fillRect(0, boardHeight, screenWidth, screenHeight - boardHeight);
				gg.drawImage(boardImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * A combatant can act while byte 6 is positive and either byte 8 is nonzero or byte 6 is at
	 * least 5.
	 */
	boolean canAct(final byte[] records, final int ii) {
		return (records[ii * RECORD_SIZE + 6] > 0 &&
				(records[ii * RECORD_SIZE + 8] != 0 ||
				records[ii * RECORD_SIZE + 6] >= 5));
	}

	/**
	 * With drawOnly the list is only drawn, and the first free text row (y / cell + 1) is returned.
	 * Otherwise the player picks an opponent with arrows and FIRE. A single candidate returns
	 * without input; with none the result is 0, the player's own record.
	 */
	int pickOpponent(final byte[] records, final byte[] order, final boolean drawOnly) {
		int ii = 0;
		final int nameX = drawOnly ? 0 : (cell + 1);
		int y = 0, count = 0;
		final int[] rows = new int[order.length];
		final byte[] candidates = new byte[order.length];
		drawBoardFrame();
		drawColumns(y);
		if(canAct(records, 0))
			y += cell;
		for(int k = 0; k < order.length; k++) {
			if(!canAct(records, order[k]))
				continue;
			if(order[k] == 0) {
				drawRow(nameX, cell, records, order[k]);
				continue;
			}
			y += cell;
			rows[count] = y;
			candidates[count] = order[k];
			if(!drawOnly)
				drawSelector(0, y, false);
			drawRow(nameX, y, records, order[k]);
			count++;
		}

		if(count > 1 && !drawOnly) {
			do {
				drawSelector(0, y = rows[ii], true);
				repaint();
				waitKey();
				drawSelector(0, y, false);
				switch (lastKey) {
					case Canvas.UP:
					case Canvas.LEFT:
						if(ii > 0)
							ii--;
						break;
					case Canvas.RIGHT:
					case Canvas.DOWN:
						if(ii < count - 1)
							ii++;
						break;
				}
			} while (lastKey != Canvas.FIRE);
		}
		if(drawOnly)
			return y / cell + 1;
		return candidates[ii];
	}

	/**
	 * attacker attacks defender. Player option 0 is always offered. Options 1 to 3 need flag
	 * sel - 1 and a minimum not above their limit. Any chosen value is added to the attacker's
	 * check cost.
	 */
	void playTurn(final byte[] records, final int attacker, final int defender, final boolean surprise) throws InterruptedException {
		byte attackCost = 0;
		byte parryCost = 0;
		byte damageBonus = 0;
		final int attackerOfs = attacker * RECORD_SIZE, defenderOfs = defender * RECORD_SIZE;
		drawBoardFrame();
		drawColumns(0);
		drawRow(0, cell, records, attacker);
		drawRow(0, 2 * cell, records, defender);
		int value = 0;
		short sel;
		final int max = records[3] - 1;
		final byte skillLevel = extractLevel(game.computeStat(game.items[game.inventory[game.weaponSlot]][8]));
		sel = 0;
		if(attacker == 0) {
			writer.reset();
			for(sel = 0; sel < battleItems.length; sel++) {
				if(sel == 0 || (game.isFlagSet(sel - 1) && minimumFor(sel) <= limitFor(sel, max, skillLevel))) {
					writer.appendField(sel, battleItems[sel]);
				}
			}

			sel = writer.runSelection(TextLayoutWriter.MODE_LIST, null, (byte) 3);
			writer.reset();
			writer.runSelection(TextLayoutWriter.MODE_FIT, null, (byte) 3);
			if(sel > 0) {
				value = chooseNumber(battleItems[sel], (byte) 3, minimumFor(sel), limitFor(sel, max, skillLevel));
				writer.runSelection(TextLayoutWriter.MODE_FIT, null, (byte) 3);
			}
		}

		switch (sel) {
			case 1:
				attackCost += value;
				damageBonus += value;
				break;
			case 2:
				attackCost += value;
				parryCost += value;
				break;
			case 3:
				attackCost += value;
				damageBonus = (byte) (value - 8);
				break;
		}
		// The value carried in byte 9 is used once and cleared.
		final byte attackModifier = (byte) (attackCost + records[attackerOfs + 9]);
		records[attackerOfs + 9] = 0;

		final byte parryModifier = (byte) (parryCost + records[defenderOfs + 9]);
		records[defenderOfs + 9] = 0;
		if(sel > 0)
			drawCenteredText(3 * cell, battleItems[sel] + texts[49] + value);

		if(rollAttack(records[attackerOfs + 3], attackModifier, game.isFlagSet(11))) {
			// The defender may check only when surprise is off and it has not defended this round
			// (byte 11). A successful defense against option 1 or 2 stores the value in the
			// attacker's byte 9 for its next check.
			if(!surprise && records[defenderOfs + 11] == 0 && rollParry(records[defenderOfs + 4], parryModifier, game.isFlagSet(11))) {
				drawCenteredText(4 * cell, texts[50]);
				switch (sel) {
					case 1:
					case 2:
						records[attackerOfs + 9] = (byte) value;
						break;
				}

				// When both low bits of the attacker's byte 8 are set and the defender's byte 10
				// is 0, a further check against byte 8 >> 2 sets byte 10. loadBattle takes the
				// player's byte 10 from its byte 6 each round.
				if((records[attackerOfs + 8] & 3) == 3
						&& records[defenderOfs + 10] == 0) {
					repaint();
					game.pauseBetweenFrames();
					fillArea(0, 3 * cell, boardWidth, boardHeight, COLOR_WHITE);
					drawCenteredText(3 * cell, texts[51]);
					if(rollAttack(records[attackerOfs + 8] >> 2, 0, game.isFlagSet(11)))
					{
						drawCenteredText(4 * cell, texts[52]);
						records[defenderOfs + 10] = 1;
					}
					else {
						drawText(imgDie20.getWidth() + 2, 4 * cell, texts[53]);
					}
				}
			}
			else {
				records[defenderOfs + 6] = rollDamage(records[attackerOfs + 5], damageBonus, records[defenderOfs + 7], records[defenderOfs + 6], 6 * cell, sel == 3);
				if(defender != 0) {
					if(!canAct(records, defender)) {
						writer.reset();
						writer.appendCode(TextLayoutWriter.CMD_BREAK);
						writer.appendName(records[defenderOfs + 0]);
						writer.appendString(texts[54]);
						writer.appendCode(TextLayoutWriter.CMD_BREAK);
						writer.appendCode(TextLayoutWriter.CMD_END);
						writer.runSelection(TextLayoutWriter.MODE_FIT, null, (byte) 6);
					}
				}
			}
			// Any attack that passes its own check uses up the defender's defense for the round.
			records[defenderOfs + 11] = 1;
		}
		else {
			drawText(imgDie20.getWidth() + 2, 4 * cell, texts[53]);
			// A failed option 3 also uses up the attacker's own defense.
			if(sel == 3)
				records[attackerOfs + 11] = 1;
		}
		repaint();
		game.pauseBetweenFrames();
	}

	int minimumFor(final short action) {
		switch (action) {
			case 1:
			case 2:
				return 1;
			case 3:
				return 8;
		}
		return 0;
	}

	int limitFor(final short action, final int max, final int limit) {
		switch (action) {
			case 1:
				return Math.min(max, limit);
			case 2:
				return max;
			case 3:
				if(!game.isFlagSet(0))
					return 8;
				else
					return Math.min(max, limit);
		}
		return 0;
	}

	/**
	 * UP and DOWN keep the value within min..max, and FIRE confirms it.
	 */
	int chooseNumber(final String prompt, final byte y0, final int min, final int max) {
		int value = min;
		drawText(0, y0 * cell, prompt);
		do {
			drawCounter(signedX, y0 * cell, false, true, value);
			repaint();
			waitKey();
			switch (lastKey) {
				case Canvas.UP:
					value = value < max ? value + 1 : value;
					break;
				case Canvas.DOWN:
					value = value > min ? value - 1 : value;
					break;
			}
		} while (lastKey != Canvas.FIRE);
		return value;
	}

	public synchronized int waitKey() {
		try {
			this.wait();
		}
		catch(final InterruptedException e) {
		}
		return lastKey;
	}

	/**
	 * Stream layout: enemy count, then per enemy a rule index and a name byte, then cooldown. Next
	 * come the victory, defeat, retreat and special level shorts, then the special expression. The
	 * 8 bytes at game.enemyRules[index * 8] fill bytes 1..8. Record 0 is the player. All
	 * exceptions, including IOException, are swallowed.
	 */
	void loadBattle(final DataInputStream in) throws IOException {
		try {
			turnCount = 0;
			final int enemies = 1 + in.readUnsignedByte();
			final byte[] records = new byte[RECORD_SIZE * enemies];
			final byte[] ordered = new byte[enemies];

			fillPlayerRecord(records);
			for(int ii = 1; ii < enemies; ii++) {
				final byte ruleIndex = in.readByte();
				records[ii * RECORD_SIZE] = in.readByte();
				System.arraycopy(game.enemyRules, ruleIndex * 8, records, ii
						* RECORD_SIZE + 1, 8);
			}
			byte cooldown = in.readByte();
			for(int i = 0; i < enemies; i++) {
				// Every combatant, the player included, adds a d6 to byte 2 before ordering.
				records[i * RECORD_SIZE + 2] += game.rollDie6();
				ordered[i] = (byte) i;
			}
			// order combatants by initiative, highest first
			for(int i = 0; i < enemies; i++)
				for(int entry = i + 1; entry < enemies; entry++)
					if(records[ordered[i] * RECORD_SIZE + 2]
							< records[ordered[entry] * RECORD_SIZE + 2]) {
						final byte id = ordered[i];
						ordered[i] = ordered[entry];
						ordered[entry] = id;
					}
			final short victoryLevel = in.readShort();
			final short defeatLevel = in.readShort();
			final short retreatLevel = in.readShort();
			final short specialLevel = in.readShort();
			// The special expression is read again from here every round via reset.
			in.mark(0);
			int downCase = 0;
			do {
				// Cooldown above 0 gives the player that many turns in which enemies neither act
				// nor defend. Below 0 it gives enemies that many turns. While it is nonzero no
				// menu shows and rounds run on.
				if(cooldown == 0) {
					final byte id = (byte) pickOpponent(records, ordered, true);
					if(records[10] > 0) {
						drawCenteredText(id * cell, texts[59]);
						repaint();
						game.pauseBetweenFrames();
						records[6] -= records[10];
						drawRow(0, cell, records, 0);
						repaint();
						game.pauseBetweenFrames();
					}

					writer.reset();
					int selectMode;
					if(canAct(records, 0)) {
						byte alive = 0;
						for(int i = 1; i < enemies; i++) {
							if(canAct(records, i))
								alive++;
						}
						if(alive == 0)
							writer.appendField(victoryLevel, texts[60]);
						else {
							in.reset();
							if(specialLevel >= 0 && game.readExpression(in) != 0)
								writer.appendField(specialLevel, texts[63]);
							else {
								writer.appendField((short) SEL_NONE, texts[61]);
								if(retreatLevel >= 0)
									writer.appendField(retreatLevel, texts[62]);
							}
						}
						selectMode = 1;
					}
					else {
						switch (downCase) {
							case 1:
								writer.appendString(texts[64]);
								break;
							case 2:
								writer.appendString(texts[65]);
								break;
							default:
								writer.appendString(texts[66]);
								records[6] = 0;
								break;
						}
						writer.appendChar(' ');
						if(records[6] <= 0)
							writer.markItem(defeatLevel);
						else
							writer.markItem(retreatLevel);
						writer.appendCode(TextLayoutWriter.CMD_BEGIN);
						selectMode = 0;
					}
					game.currentLevel = writer.runSelection(selectMode, null, id);
					// Clears every byte 11 so each combatant can defend again next round.
					for(int i = 0; i < enemies; i++)
						records[i * RECORD_SIZE + 11] = 0;

					turnCount++;
				}
				else
					game.currentLevel = -1;
				if(game.currentLevel < 0) {
					for(int i = 0; i < enemies; i++) {
						final byte selectedId = ordered[i];
						if(!canAct(records, selectedId))
							continue;

						if(selectedId == 0) {
							if(cooldown >= 0) {
								// With every enemy down there is nobody left to attack.
								final int target = pickOpponent(records, ordered, false);
								if(target != 0)
									playTurn(records, selectedId, target, cooldown > 0);
							}
						}
						else if(cooldown <= 0) {
							playTurn(records, selectedId, 0, cooldown < 0);
						}

						// The round ends once the player's byte 6 drops below 5. downCase 1
						// keeps the value when the acting combatant's byte 8 is 0; 2 zeroes it; 3
						// means it is already 0 or less.
						if(records[6] < 5) {
							if(records[6] > 0) {
								if(records[selectedId * RECORD_SIZE + 8] == 0) {
									downCase = 1;
									break;
								}
								downCase = 2;
								records[6] = 0;
								break;
							}
							downCase = 3;
							break;
						}
					}
					if(cooldown > 0)
						cooldown--;
					else if(cooldown < 0)
						cooldown++;
				}
			} while (game.currentLevel < 0);
			// Writes the loss back: stat 9 at 20 with 7 left lowers stats[0][9] by 13.
			game.stats[0][STAT_LIFE] -= game.computeStat(STAT_LIFE) - records[6];
		}
		catch(final Exception e) {
		}
	}

}
