import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Text layout engine. Converts text, numbers, images and control codes into
// a code buffer that is broken into lines fitting the display width, then
// paints those lines and runs a scrolling selection list over them.
public final class TextLayoutWriter {

	// Output buffer. Grows on demand; `writePos` is the next free byte.
	byte[] buffer;

	// Byte coordinate of the end of each line. Negative values mark image
	// rows: the negated end offset of a two-byte (image, row offset) record.
	final short[] segmentEnds = new short[1000];

	// For each selectable item recorded by `markItem`, the segment (line)
	// index where it starts, and a caller-supplied identifier.
	final short[] itemOffsets = new short[50];
	final short[] itemValues = new short[50];

	// Buffer grows in steps of this many bytes.
	static final int growStep = 500;
	// Modes for `runSelection`.
	static final int MODE_PLAIN = 0;
	static final int MODE_LIST = 1;
	static final int MODE_FIT = 2;

	// Stream being read while building; used to report loading progress.
	InputStream source;
	GameMidlet game;
	BattleCanvas canvas;

	// Pixel widths: `lineOffset` is the width already used on the current
	// line; `pendingWidth` is the width accumulated since the last break.
	int lineOffset, pendingWidth;
	// When set, spare width on a finished line is distributed over its
	// break codes.
	public boolean wordWrap;

	static final byte CMD_BEGIN = 127, CMD_BREAK = -1, CMD_SPLIT = -2, CMD_END = -3;
	static final byte CMD_NEWLINE = -8;
	static final short NO_SEGMENT = -1, NO_VALUE = -2;

	// `lastBreak` is the byte index of the most recent wrap point; `writePos`
	// is the next free byte. `segmentCount` counts recorded segments;
	// `itemCount` counts recorded selectable items.
	short lastBreak, writePos;
	int segmentCount, itemCount;

	TextLayoutWriter(GameMidlet game, BattleCanvas canvas, int bufferSize) {
		this.game = game;
		this.canvas = canvas;
		buffer = new byte[bufferSize];
		reset();
	}

	public void reset() {
		writePos = 0;
		segmentCount = 0;
		itemCount = 0;
		lastBreak = -1;
		lineOffset = pendingWidth = 0;
		wordWrap = true;
	}

	// Reusable scratch holders so we can render dates without allocating.
	static Date timestamp = new Date();
	static Calendar calendar = Calendar.getInstance();

	// Append one byte to `buffer`, growing it as needed.
	void appendByte(byte value) {
		boolean fail = true;
		while (fail) {
			fail = false;
			try {
				buffer[writePos] = value;
				writePos++;
			} catch (ArrayIndexOutOfBoundsException e) {
				// Running off the end grows the buffer by growStep and retries the same write.
				System.gc();
				byte[] grown = new byte[buffer.length + growStep];
				System.arraycopy(buffer, 0, grown, 0, buffer.length);
				buffer = grown;
				System.gc();
				fail = true;
			}
		}
	}

	// Main append primitive: handles plain bytes, images, and control codes;
	// tracks line width and writes break records.
	void appendCode(int code) {
		try {
			if (source != null)
				canvas.setProgress(game.scriptLength - source.available(), game.scriptLength);
			// While ifDepth is nonzero nothing is written. markItem skips its record too, so items
			// and codes stay aligned.
			if (game.ifDepth != 0)
				return;
			if (code == CMD_BREAK || code == CMD_NEWLINE) {
				lineOffset += pendingWidth;
				pendingWidth = canvas.tileWidth(code);
				appendByte((byte) code);
				lastBreak = writePos;
			} else if (code == CMD_BEGIN) {
				lineOffset = pendingWidth = 0;
				// Writes no byte and only closes a segment at writePos.
				segmentEnds[segmentCount++] = lastBreak = writePos;
			} else if (code >= game.glyphCount) {
				pendingWidth += canvas.tileWidth(code);
				appendByte((byte) code);
			} else if (code >= 0) {
				pendingWidth += canvas.tileWidth(code);
				appendByte((byte) code);
			}
			// Nothing more is done until the line overflows or a split or end code arrives.
			if (lineOffset + pendingWidth <= canvas.boardWidth && code != CMD_SPLIT && code != CMD_END)
				return;
			if (wordWrap) {
				int segments = 0;
				int totalWidth = canvas.boardWidth - lineOffset;
				// lastBreak points just past the break that ended the line, so stepping back
				// leaves that break out of the count. An end code keeps it in. Restored below.
				if (code != CMD_END)
					lastBreak--;
				for (int i = getLineStart(segmentCount); i < lastBreak; i++) {
					if (buffer[i] == CMD_BREAK)
						segments++;
				}
				if (segments > 0) {
					int split = 0;
					for (int i = getLineStart(segmentCount); i < lastBreak; i++) {
						if (buffer[i] == CMD_BREAK) {
							split++;
							if (code == CMD_SPLIT) {
								if (split == segments)
									buffer[i] = (byte) (-totalWidth);
							} else
								buffer[i] = (byte) (totalWidth * (split - 1) / segments - totalWidth * split / segments - 1);
						}
					}
				}
				if (code != CMD_END)
					lastBreak++;
			}
			segmentEnds[segmentCount++] = lastBreak;
			// Text written since the last break moves to the new line, so its width starts that
			// line.
			lineOffset = pendingWidth - 2;
			pendingWidth = 0;
		} catch (Exception e) {
		}
	}

	byte formatText(String string) {
		reset();
		appendCode(CMD_BREAK);
		appendString(string);
		appendCode(CMD_BREAK);
		appendCode(CMD_END);
		appendCode(CMD_BEGIN);
		return (byte) runSelection(MODE_FIT, null, (byte) 0);
	}

	void appendField(short value, String label) {
		markItem(value);
		appendCode(CMD_BREAK);
		appendString(label);
		appendCode(CMD_BEGIN);
	}

	short buildSelectList(String header, String[] strings, byte[] selection, String footer) {
		// The header's row count becomes the top offset for the list.
		byte headerRows = formatText(header);
		reset();
		for (short i = 0; i < strings.length; i++)
			appendField(i, strings[i]);
		// The footer is selectable and returns NO_VALUE.
		appendField(NO_VALUE, footer);
		return runSelection(MODE_LIST, selection, headerRows);
	}

	void appendStatRange(int from, int count, boolean signed, boolean improving) {
		int value, cost = 0;
		for (byte code = (byte) from; code < from + count; code++) {
			if (improving && code == 8)
				continue;
			if (improving && (cost = canvas.costOf(code)) <= game.freePoints && cost >= 0) {
				markItem(code);
				appendCode(CMD_BREAK);
			}
			appendName(code);
			appendCode(CMD_BREAK);
			appendCode(CMD_BREAK);
			if (improving) {
				appendNumber(false, cost);
			} else {
				value = game.computeStat(code);
				// For codes 52 to 55 only the low byte is kept.
				if (code >= 52 && code < 56)
					value &= 255;
				appendNumber(signed, value);
			}
			appendCode(CMD_BREAK);
			appendCode(CMD_SPLIT);
		}
	}

	// Resolve a script byte: 255 ends the line, 254 is a break, values below
	// the control-code count are appended directly, others select a string
	// from the text table.
	void appendValue(int value) {
		if (value == 255)
			appendCode(CMD_BEGIN);
		else if (value == 254)
			appendCode(CMD_BREAK);
		else if (value < game.glyphCount)
			appendCode(value);
		else
			appendBytes(game.textTable[value - game.glyphCount]);
	}

	// Encode a Java char into our internal glyph code via GameMidlet's table.
	void appendChar(char ch) {
		appendCode(GameMidlet.charToCode(ch));
	}

	void appendString(String string) {
		for (int i = 0; i < string.length(); i++)
			appendChar(string.charAt(i));
	}

	void appendBytes(byte[] data) {
		for (int i = 0; i < data.length; i++)
			appendValue(0xFF & data[i]);
	}

	void appendName(byte character) {
		appendBytes(game.getName(character));
	}

	void appendStream(DataInputStream source, int length) throws IOException {
		for (int i = 0; i < length; i++)
			appendValue(source.readUnsignedByte());
	}

	void appendDigit(int digit) {
		// Taking % 10 lets callers pass a whole value. appendTwoDigits(7) writes 0 then 7.
		appendCode(digit % 10);
	}

	void appendNumber(boolean needsSign, int number) {
		if (number < 0) {
			appendChar('-');
			number = -number;
		} else if (needsSign) {
			appendChar('+');
		}
		if (number >= 10) {
			// Recursing first writes the most significant digit first.
			appendNumber(false, number / 10);
		}
		appendDigit(number);
	}

	int getLineStart(int i) {
		// Image rows are stored negated, so abs gives the byte end.
		return i == 0 ? 0 : Math.abs(segmentEnds[i - 1]);
	}

	// Record a selectable item at the current segment with `id`. The marker
	// code written for it is `game.glyphCount + itemCount + 1`, which
	// `paintLine` draws as the item's selector.
	void markItem(short id) {
		// paintLine reads this byte as a selector for item value - glyphCount - 1. That holds only
		// while glyphCount + itemCount + 1 stays at or below 127.
		appendCode((byte) (game.glyphCount + itemCount + 1));
		if (game.ifDepth != 0)
			return;
		itemOffsets[itemCount] = (short) segmentCount;
		itemValues[itemCount] = id;
		itemCount++;
	}

	void appendTwoDigits(int value) {
		appendDigit(value / 10);
		appendDigit(value);
	}

	void appendDate(long time) {
		timestamp.setTime(time);
		calendar.setTime(timestamp);
		appendTwoDigits(calendar.get(Calendar.DATE));
		appendChar('-');
		appendTwoDigits(calendar.get(Calendar.MONTH) + 1);
		appendChar('-');
		appendTwoDigits(calendar.get(Calendar.YEAR));
		appendChar(' ');
		appendTwoDigits(calendar.get(Calendar.HOUR_OF_DAY));
		appendChar(':');
		appendTwoDigits(calendar.get(Calendar.MINUTE));
		appendChar(':');
		appendTwoDigits(calendar.get(Calendar.SECOND));
	}

	// Record the stream's current offset in the script as a selectable item.
	void appendPosition(DataInputStream stream) throws IOException {
		// The number of bytes consumed minus one is the offset of the byte just read.
		markItem((short) (game.scriptLength - stream.available() - 1));
	}

	void appendImage(byte index) {
		if (game.loadImage(index) == null)
			return;
		// Rounds up: a height of 33 with a cell of 16 gives 3 rows.
		int rowCount = (game.image.getHeight() - 1) / canvas.cell + 1;
		appendCode(CMD_BEGIN);
		for (int i = 0; i < rowCount; i++) {
			appendByte(index);
			appendByte((byte) (i * canvas.cell));
			segmentEnds[segmentCount++] = (short) -writePos;
		}
	}

	// Render the line at `index` from the source buffer onto the screen
	// buffer. Resolves images and item-marked cells; the selector of the
	// item whose index equals `selected` is drawn as selected.
	void paintLine(int y, int index, int selected) {
		int x = 0;
		short value;
		canvas.fillArea(x, y, canvas.boardWidth, canvas.cell, BattleCanvas.COLOR_WHITE);
		if (index < segmentCount) {
			if (segmentEnds[index] < 0) {
				int start = getLineStart(index);
				// Shifting up by the row offset makes this row's slice of the image land at y.
				canvas.drawPicture(buffer[start], 0, y - buffer[start + 1]);
			} else {
				for (int i = getLineStart(index); i < segmentEnds[index]; i++) {
					value = buffer[i];
					if (value < 0) {
						// negative codes only take up space
					} else if (value >= game.glyphCount) {
						canvas.drawSelector(x, y, selected == value - game.glyphCount - 1);
					} else {
						canvas.drawTileAt(x, y, false, value);
					}
					x += canvas.tileWidth(value);
				}
			}
		}
	}

	void paintRow(int destY, int srcY) {
		canvas.g.setClip(0, destY * canvas.cell, canvas.boardWidth, canvas.cell);
		canvas.g.drawImage(canvas.boardImg, 0, srcY * canvas.cell, Graphics.TOP | Graphics.LEFT);
	}

	short runSelection(int mode, byte[] selection, byte top) {
		short result = 0;
		int firstLine = 0;
		int maxItem = itemCount - 1;
		int lastLine = segmentCount - 1;
		int rows = canvas.rowCount - top;
		boolean done = false;
		// Fit mode starts at the last page so the final lines show.
		if (mode == MODE_FIT)
			firstLine = Math.max(lastLine - rows + 1, 0);
		int currentItem = 0;
		int drawn = 0;
		int scrollOffset = firstLine;
		if (selection != null) {
			// selection holds the item and scroll offset relative to firstLine. They are written
			// back at the end so the list can reopen in the same place.
			currentItem += selection[0];
			scrollOffset += selection[1];
		}
		int drawnOffset = -1;
		while (!done) {
			if (scrollOffset != drawnOffset || currentItem != drawn) {
				if (currentItem != drawn) {
					// Keeps the current item's line within the visible rows.
					if (scrollOffset > itemOffsets[currentItem])
						scrollOffset = itemOffsets[currentItem];
					if (scrollOffset < itemOffsets[currentItem] - rows + 1)
						scrollOffset = itemOffsets[currentItem] - rows + 1;
				}
				if (drawnOffset >= 0) {
					if (drawnOffset <= scrollOffset) {
						for (int i = 0; i < rows; i++)
							paintRow(i + top, drawnOffset - scrollOffset);
					} else {
						for (int i = rows - 1; i >= 0; i--)
							paintRow(i + top, drawnOffset - scrollOffset);
					}
				}
				for (int i = 0; i < rows; i++) {
					// Only rows newly exposed by the scroll, or holding the old or new selected
					// item, are repainted. The rest were shifted just above.
					if (drawnOffset < 0 || i + scrollOffset < drawnOffset
							|| i + scrollOffset >= drawnOffset + rows
							|| currentItem != drawn && (drawn >= 0 && i + scrollOffset == itemOffsets[drawn]
									|| i + scrollOffset == itemOffsets[currentItem]))
						paintLine((i + top) * canvas.cell, i + scrollOffset, currentItem);
				}
				drawn = currentItem;
				drawnOffset = scrollOffset;
				canvas.repaint();
				canvas.serviceRepaints();
			}
			// Fit mode draws once and returns without waiting for a key.
			if (mode == MODE_FIT) {
				// The number of visible lines plus top, used by buildSelectList as the header
				// height.
				result = (short) (top + lastLine - firstLine + 1);
				break;
			}
			int inputKey = canvas.waitKey();
			if (inputKey < 0) {
				result = (short) inputKey;
				done = true;
			}
			if (mode == MODE_LIST) {
				// In list mode, scrolling by line is turned into moving by item when the
				// neighbouring item's line is about to come into view.
				if (inputKey == Canvas.UP && drawn > 0 && drawnOffset - 1 <= itemOffsets[drawn - 1])
					inputKey = Canvas.LEFT;
				if (inputKey == Canvas.DOWN && drawn < maxItem && drawnOffset + 1 >= itemOffsets[drawn + 1] - rows
						+ 1)
					inputKey = Canvas.RIGHT;
			}
			switch (inputKey) {
			case Canvas.UP:
				if (drawnOffset > firstLine)
					scrollOffset = drawnOffset - 1;
				break;
			case Canvas.RIGHT:
				if (drawn < maxItem)
					currentItem = drawn + 1;
				break;
			case Canvas.DOWN:
				if (drawnOffset < lastLine - rows + 1)
					scrollOffset = drawnOffset + 1;
				break;
			case Canvas.LEFT:
				if (drawn > 0)
					currentItem = drawn - 1;
				break;
			case Canvas.FIRE:
				if (drawn < itemCount) {
					if (scrollOffset > itemOffsets[currentItem]
							|| scrollOffset < itemOffsets[currentItem] - rows + 1) {
						// selected item is off screen: force a redraw that scrolls to it
						drawn = -1;
						break;
					}
					result = itemValues[drawn];
				} else
					result = NO_VALUE;
				done = true;
			}
		}
		if (selection != null) {
			selection[0] = (byte) drawn;
			selection[1] = (byte) (drawnOffset - firstLine);
		}
		return result;
	}

}
