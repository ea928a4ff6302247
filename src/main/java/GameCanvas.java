/*
 * Draws every game screen into an off-screen image and runs the blocking, menu-driven flows for
 * building a character, managing equipment, loading saves, resolving stat checks and fighting
 * turn-based battles. Game data and rules are read and changed through the shared `model`, and
 * each list screen is built on `menu` in the same order: clear, add keys, text and marks, then
 * show. Drawing methods write to `buffer` through `bufferGraphics`, and `paint` copies that
 * buffer, or the splash image when one is set, to the screen after each repaint. Key presses and
 * soft commands arrive on the event thread, which stores `pendingKey` and calls notify to wake the
 * game thread waiting in `waitKey` or `sleep`. All visible text comes from a string table read
 * from a resource when the class is first initialized.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final public class GameCanvas extends Canvas implements CommandListener 
{

    /**
     * Anchor passed to drawImage whenever the x and y given are the image's top-left corner.
     */
    final static int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    final static int NO_FLAGS = 0;
    
    final static int COLOR_WHITE = 0xFFFFFF;
    
    /**
     * Size in bytes of one combatant row in the combat arrays: byte 0 is a name index, byte 2 is
     * the initiative base, byte 6 is shown and reduced as the row's remaining value by runCombat,
     * byte 9 carries a bonus into the next attack, and bytes 10 and 11 are flags set during a
     * round.
     */
    final static int RECORD_SIZE = 12;
    
    /**
     * These equal the pendingKey values commandAction stores for the stop and back commands.
     */
    final static int ACTION_NONE = -1;
    final static int ACTION_BACK = -2;

    /**
     * Shared game state; the constructor also stores this canvas in model.canvas so the model can
     * reach back to it.
     */
    GameState      model;
    MenuRenderer   menu;

    short  tickStep;
    
    /**
     * Size of the drawable area inside the margins, and therefore the size of the off-screen
     * buffer.
     */
    int    innerWidth;
    int    innerHeight;
    int    marginX;
    int    marginY;
    
    /**
     * Number of whole text rows that fit in the canvas height.
     */
    int    rowCount;
    
    Image  buffer;
    Image  splash;
    Graphics bufferGraphics;
    
    /**
     * Field initializers run after the Canvas super-constructor, so getWidth and getHeight are
     * already available here.
     */
    int    canvasWidth = getWidth();
    int    canvasHeight = getHeight();
    
    /**
     * Written by keyPressed and commandAction on the event thread and read or cleared by the game
     * thread. It holds a Canvas game action, -1 or -2 from the soft commands, or 0 once cleared.
     */
    int    pendingKey;
    
    /**
     * Number of glyph cells in one row of the glyph sheet; a glyph index n sits at column n %
     * iconsPerRow and row n / iconsPerRow.
     */
    int    iconsPerRow;
    /**
     * Height of a text row and width of one glyph cell in pixels; most layout in this class is a
     * multiple of it.
     */
    int    cellSize;
    /**
     * X position of the right-hand value counters in list and event screens, 1.5 cells from the
     * right edge.
     */
    int    menuX;
    int    menuWidth;

    /**
     * Left edges of the four right-aligned stat columns in the combat table, one and a half cells
     * apart. With innerWidth 176 they are 130, 142, 154 and 166.
     */
    int[]  columnX;

    /**
     * Also used as the label of the back command and as the text of the back entry in submenus.
     */
    final String title = strings[0];

    final Command CMD_OK   = new Command(strings[ 1], Command.OK,     1);
    final Command CMD_BACK = new Command(strings[ 0], Command.BACK,   1);
    final Command CMD_STOP = new Command(strings[ 2], Command.SCREEN, 1);

    /**
     * Number of completed status-and-menu rounds in the current battle, reset at the start of
     * loadGame.
     */
    int saveCount;

    /**
     * The position of each entry is the case number that runMain switches on.
     */
    String[] mainItems = { strings[17], strings[18], strings[19], strings[20], strings[21],
                           strings[22], strings[23], strings[24], strings[25] };
    /**
     * Entry positions are the page numbers runMenu switches on.
     */
    String[] gameItems = { strings[26], strings[27], strings[28], strings[29] };
    /**
     * Entry positions are the page numbers runCardMenu switches on; pages 0 to 2 also show the
     * detail header first.
     */
    String[] cardItems = { strings[30], strings[31], strings[32], strings[33], strings[34] };
    /**
     * Entry 0 is always offered in resolveTurn; entry k is offered only when model flag k-1 is set
     * and its amount range is not empty.
     */
    String[] toolItems = { strings[61], strings[62], strings[63], strings[64] };

    // String tables
    
    static final String[] strings = loadStrings();

    /**
     * Reads the string table resource: the first line holds the entry count and each following
     * line is one entry, in index order. If reading throws an IOException, the method returns
     * null.
     */
    public static String[] loadStrings()    {
        try {
            Object loader = new Object();
            java.io.InputStream input = loader.getClass().getResourceAsStream( "/strings.txt" );
            int count = Integer.parseInt( readLine( input ) );
            System.gc();
            String[] map = new String[count];
            for ( int i = 0; i < count; i++ )    {
                map[i] = readLine( input );
            }
            input.close();
            input = null;
            System.gc();
            return map;
        }
        catch ( java.io.IOException ignored )    {
        }
        return null;
    }
    
    /**
     * Reads bytes up to a newline or the end of the stream, dropping carriage returns, so files
     * with either line ending give the same strings. Each byte becomes one char, so only
     * single-byte text maps directly. At end of stream it returns an empty string.
     */
    public static String readLine( java.io.InputStream input ) throws java.io.IOException   {
        StringBuffer buffer = new StringBuffer();
        int c;
        while ( ( c = input.read()) != -1 )    {
            if ( c == '\n' )    {
                break;
            }
            if ( c != '\r' )    {
                buffer.append( (char) c );
            }
        }
        System.gc();
        String result = buffer.toString();
        buffer = null;
        System.gc();
        return result;
    }

    /**
     * Links the model back to this canvas, creates the menu renderer, loads the glyph sheet and
     * works out all layout values from the canvas size. For a 176 by 208 canvas with 8-pixel
     * cells: rowCount 26, innerWidth 176, innerHeight 208, menuX 164, menuWidth 168. Any exception
     * is swallowed, which leaves the buffer unset.
     */
    public GameCanvas( final GameState model )
    {
        this.model = model;
        model.canvas = this;
        
        System.gc();
        menu = new MenuRenderer( model, this, GameState.menuStyle );
        System.gc();
        
        try
        {
            model.glyphImage = model.loadImage( 0 );

            tickStep = 2;
            cellSize = 8;
            // The glyph sheet is read as a grid of 8-pixel cells, so its width decides how many
            // glyphs sit on one row.
            iconsPerRow = model.glyphImage.getWidth() / cellSize;
            
            marginX = 0;
            marginY = 0;
            // Rounds the height down to whole text rows, so innerHeight can be up to cellSize - 1
            // pixels shorter than the canvas.
            rowCount = ( canvasHeight - 2 * marginY ) / cellSize;
            innerWidth = canvasWidth - 2 * marginX;
            innerHeight = rowCount * cellSize;
            menuX = innerWidth - cellSize * 3 / 2;
            menuWidth = innerWidth - cellSize;
            final int span = cellSize * 3 / 2;
            columnX = new int[4];
            for( int i = 0; i < columnX.length; i++ )
            {
                // Places the columns from the right edge: the last column starts one span plus two
                // pixels left of it... i.e. innerWidth + 2 - span.
                columnX[i] = innerWidth + 2 - span * ( columnX.length - i );
            }
            
            buffer = Image.createImage( innerWidth, innerHeight );
            bufferGraphics = buffer.getGraphics();
            
            pendingKey = 0;
            System.gc();
        }
        catch ( Exception ignored )
        {
        }
    }
    
    /**
     * Fills the whole buffer with white. fillArea leaves the clip set to the filled rectangle, so
     * any later drawing that needs the full area must call setClip again.
     */
    void clearBuffer()
    {
        setClip();
        drawTile( 0, 0, innerWidth, innerHeight, COLOR_WHITE );
    }
    
    public void setClip()
    {
        bufferGraphics.setClip( 0, 0, innerWidth, innerHeight );
    }
    
    /**
     * Horizontal advance of glyph n. A negative n is a blank of 1 - n pixels, so -3 advances 4. A
     * known glyph advances its stored width plus a one-pixel gap, and any other index advances a
     * full cell.
     */
    int glyphWidth( int n )
    {
        return n < 0 ? 1 - n : ( n >= 0 && n < model.glyphCount ? model.glyphWidths[n] + 1 : cellSize );
    }

    /**
     * Draws glyph n with its top-left at x,y and returns the x for the next glyph. The clip is
     * narrowed to the glyph's width and one cell, and the whole sheet is drawn shifted so that the
     * glyph's cell lands under the clip. With 16 glyphs per row and n 18, the sheet is drawn at x
     * - 16, y - 8. A negative n draws nothing but still advances.
     */
    int drawGlyph( int x, final int y, final boolean xOffset, final int n )
    {
        if ( n >= 0 )
        {
            bufferGraphics.setClip( x, y, model.glyphWidths[n], cellSize );
            if ( model.glyphImage != null )
            {
                // When xOffset is true the sheet moves half a cell further left, so the right half
                // of the glyph's cell shows through the clip.
                bufferGraphics.drawImage( model.glyphImage, x - ( n % iconsPerRow ) * cellSize - ( xOffset ? cellSize / 2 : 0 ), y - ( n / iconsPerRow ) * cellSize, ANCHOR_TOP_LEFT );
            }
        }
        return x + glyphWidth( n );
    }

    /**
     * Uses the same glyphWidth advance as drawText, so the measured width matches what is drawn;
     * drawCentered depends on that.
     */
    int textWidth( final String str )
    {
        int result = 0;
        for ( int i = 0; i < str.length(); i++ )
        {
            result += glyphWidth( GameState.glyphIndex( str.charAt( i )));
        }
        return result;
    }

    void drawCentered( final int value, final String str )
    {
        drawText(( innerWidth - textWidth( str )) / 2, value, str );
    }

    /**
     * Returns the x after the last glyph, so callers can chain counters and text on one line.
     */
    int drawText( int x, final int y, final String str )
    {
        for ( int i = 0; i < str.length(); i++ )
        {
            x = drawGlyph( x, y, false, GameState.glyphIndex( str.charAt( i )));
        }
        return x;
    }
    
    /**
     * Each byte holds a glyph index in its low seven bits; a set high bit adds a two-pixel gap
     * before that glyph.
     */
    void drawBytes( int x, final int y, final byte[] data )
    {
        for ( int i = 0; i < data.length; i++ )
        {
            final byte c = data[i];
            if (( c & 0x0080 ) != 0 )
            {
                x += 2;
            }
            x = drawGlyph( x, y, false, (byte)( c & 0x007F ));
        }
    }

    /**
     * Glyph indices of the sign characters; digits use glyph indices 0 to 9 directly.
     */
    final static int DIGIT_PLUS = 10;
    final static int DIGIT_MINUS = 11;
    
    /**
     * Draws a number as an optional sign and at most two digits, each half a cell wide, over a box
     * filled black when highlighted and white otherwise. The tens digit appears only from 10
     * upward, and hundreds are dropped by the % 10. For a signed -7 at x 10 with 8-pixel cells,
     * the minus is at 10, the 7 at 18, and the return value is 23.
     */
    int drawCounter( int x, final int y, final boolean highlight, final boolean signed, int n )
    {
        setClip();
        drawTile( x - 1, y, cellSize * ( signed ? 3 : 2 ) / 2 + 1, cellSize, highlight ? 0 : COLOR_WHITE );
        if ( signed )
        {
            if ( n < 0 )
            {
                drawGlyph( x, y, highlight, DIGIT_MINUS );
            }
            if ( n >= 0 )
            {
                drawGlyph( x, y, highlight, DIGIT_PLUS );
            }
            x += cellSize / 2;
        }
        // The sign glyph has already shown the sign, so only the magnitude is drawn.
        n = Math.abs( n );
        if ( n >= 10 )
        {
            drawGlyph( x, y, highlight, ( n / 10 ) % 10 );
        }
        drawGlyph( x + cellSize / 2, y, highlight, n % 10 );
        return x + cellSize + 1;
    }
    
    /**
     * Draws a one-cell selection arrow, as white on black when selected and black on white
     * otherwise. The stroke coordinates are fixed pixel offsets that fit an 8-pixel cell.
     */
    public void drawArrow( final int x, final int y, final boolean selected )
    {
        final int color = selected ? 0 : COLOR_WHITE;
        bufferGraphics.setColor( color );
        drawTile( x, y, cellSize, cellSize - 1, color );
        // ~color flips the low 24 bits that setColor uses, so the arrow always contrasts with the
        // tile behind it.
        bufferGraphics.setColor( ~color );
        bufferGraphics.drawLine( x + 1, y + 3, x + 6, y + 3 );
        bufferGraphics.drawLine( x + 6, y + 3, x + 4, y + 1 );
        bufferGraphics.drawLine( x + 6, y + 3, x + 4, y + 5 );
    }

    /**
     * A square pip of cellSize / 4 - 1 pixels, which is 1 pixel when cells are 8 pixels.
     */
    public void drawDot( final int x, final int y )
    {
        final int cell = cellSize / 4 - 1;
        drawTile( x, y, cell, cell, 0 );
    }
    
    /**
     * Draws a die face as a black square with a white inside, leaving a one-pixel border. Pips sit
     * at offsets 2, cellSize / 2 and cellSize - 2. Values of 4 and up add two opposite corners, 2
     * and up add the other two corners, 6 adds the middle pair and odd values add the centre, so 5
     * gives four corners and a centre. Values outside 1 to 6 leave the face blank.
     */
    public void drawDie( final int x, final int y, final int value )
    {
        final int cell  = cellSize / 2;
        final int cell2 = cellSize - 2;
        drawTile( x, y, cellSize + 1, cellSize + 1, 0 );
        drawTile( x + 1, y + 1, cellSize - 1, cellSize - 1, COLOR_WHITE );
        if ( value >= 1 && value <= 6 )
        {
            if ( value >= 4 )
            {
                drawDot( x + 2,          y + 2 );
            }
            if ( value >= 2 )
            {
                drawDot( x + cell2,      y + 2 );
            }
            if ( value == 6 )
            {
                drawDot( x + 2,          y + cell );
            }
            if ( value % 2 == 1 )
            {
                drawDot( x + cell,       y + cell );
            }
            if ( value == 6 )
            {
                drawDot( x + cell2,      y + cell );
            }
            if ( value >= 2 )
            {
                drawDot( x + 2,          y + cell2 );
            }
            if ( value >= 4 )
            {
                drawDot( x + cell2,      y + cell2 );
            }
        }
    }
    
    /**
     * Animates a die roll at x,y and returns one value from model.rollDie, which is taken before
     * the animation starts. Each frame shows a throwaway roll and waits speed milliseconds. Speed
     * grows by 100 only on frames where FIRE is pending or instant is set, and the loop ends once
     * speed reaches 500. With instant set, three random faces show and then the kept result at
     * speed 500. Without instant, the die keeps rolling until FIRE is pressed.
     */
    int animateValue( final int x, final int y, final int value, final boolean instant )
    {
        int speed = 100;
        final int inputValue = model.rollDie();
        // model.seed is captured right after the kept roll and written back after the animation,
        // so the display rolls leave it unchanged.
        long tick = model.seed;
        // Clears any FIRE left over from an earlier screen so that it cannot skip this roll.
        pendingKey = 0;
        int result = inputValue;
        do
        {
            if ( pendingKey == Canvas.FIRE || instant )
            {
                speed += 100;
            }
            drawDie( x, y, speed < 500 ? model.rollDie() : result );
            repaint();
            sleep( speed );
        }
        while( speed < 500 );
        model.seed = tick;
        pendingKey = 0;
        return result;
    }
    
    /**
     * Draws the counter frame image and a two-digit value inset six pixels from its corner.
     */
    public void drawSprite( final int x, final int y, int speed, final int attack )
    {
        bufferGraphics.setClip( x, y, model.counterFrame.getWidth(), model.counterFrame.getHeight());
        bufferGraphics.setColor( COLOR_WHITE );
        bufferGraphics.drawImage( model.counterFrame, x, y, ANCHOR_TOP_LEFT );
        drawCounter( x + 6, y + 6, false, false, attack );
    }
    
    /**
     * Uses the same timing, FIRE skipping and seed restore as animateValue, but takes its values
     * from model.rollValue and shows them in the sprite frame.
     */
    int animateSprite( final int x, final int y, final int value, final boolean instant )
    {
        int speed = 100;
        final int inputAttack = model.rollValue();
        long tick = model.seed;
        pendingKey = 0;
        int result = inputAttack;
        do
        {
            if ( pendingKey == Canvas.FIRE || instant )
            {
                speed += 100;
            }
            drawSprite( x, y, speed, speed < 500 ? model.rollValue() : result );
            repaint();
            sleep( speed );
        }
        while( speed < 500 );
        model.seed = tick;
        pendingKey = 0;
        return result;
    }
    
    /**
     * Pauses the game thread for up to value milliseconds. Because key presses call notify, wait
     * can return early; the loop waits again until the time is used up. It stops at once when
     * pendingKey is FIRE, which is how a press speeds up the roll animations.
     */
    public synchronized void sleep( int value )
    {
        long start = System.currentTimeMillis();
        do
        {
            try
            {
                wait( value );
            }
            catch ( InterruptedException ignored )
            {
            }
        }
        while( pendingKey != Canvas.FIRE && System.currentTimeMillis() - start < value );
    }

    /**
     * Returns true for the six stat keys listed. fillRecord uses it to leave the bonus item out of
     * the record when the weapon's stat is one of them.
     */
    boolean isActionKey( final int key )
    {
        switch ( key )
        {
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
     * Returns the column of costTable used for a key; each cost row has eight columns. Keys 0 to 9
     * use column 7, keys 34 and up use 1, the keys listed use 4, key 23 uses 2 and all other keys
     * from 10 up use 3.
     */
    byte keyCategory( final int key )
    {
        if ( key > 9 )
        {
            if ( key >= 34 )
            {
                return 1;
            }
            switch ( key )
            {
                case 10:
                case 11:
                case 13:
                case 18:
                case 22:
                    return 4;
                case 23:
                    return 2;
                default:
                    return 3;
            }
        }
        return 7;
    }
    
    /**
     * For keys 11 to 23, returns true only when the stat's low five bits are zero and the key is
     * the head of a group in skillGroups, which are stored four entries per group. For other keys,
     * returns true when the stat byte is negative, that is, when its high bit is set.
     */
    boolean isUsable( int key )
    {
        byte data = model.getStat( key );
        if ( key >= 11 && key < 24 )
        {
            if ( lowBits( data ) != 0 )
            {
                return false;
            }
            for ( int i = 0; i < model.skillGroups.length; i += 4 )
            {
                if ( key == model.skillGroups[i] )
                {
                    return true;
                }
            }
        }
        else if ( data < 0 )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Price of the next step for a key, or -1 when it is already at maxOf. A usable key is priced
     * on the row given by stat 51. Otherwise the next level is the current level plus one: low
     * five bits of the stat, or the raw bonus for keys 9 and 10. The row is capped at 31. Key 12
     * at level 4 uses row 5, column 3: costTable[43].
     */
    int costOf( int key )
    {
        final byte category = keyCategory( key );
        if ( isUsable( key ))
        {
            final byte equipment = model.getStat( 51 );
            return model.costTable[equipment * 8 + category];
        }
        final int level;
        if (( key != 9 ) && ( key != 10 ))
        {
            level = lowBits( model.getStat( key )) + 1;
        }
        else
        {
            level = model.statBonus[1][key] + 1;
        }
        if ( level > maxOf( key ))
        {
            return -1;
        }
        return model.costTable[( level >= 32 ? 31 : level ) * 8 + category];
    }
    
    /**
     * Upper limit for a key's level. Base stats allow one and a half times their base value,
     * capped at 21, so base 10 gives 15 and base 16 gives 21. Key 9 allows half of stat 6 rounded
     * up, key 10 allows twice stat 6, and keys 11 to 23 allow the larger of stats 5 and 7. Keys
     * from 24 use the highest of the three stats listed for them in skillAttributes.
     */
    int maxOf( int key )
    {
        if ( key < 9 )
        {
            return Math.min( model.baseStat( key ) * 3 / 2, 21 );
        }
        else if ( key == 9 )
        {
            final int player = model.getStat(  6 );
            return ( player + 1 ) / 2;
        }
        else if ( key == 10 )
        {
            final int monster = model.getStat(  6 );
            return monster * 2;
        }
        else if ( key < 9 + 2 + 13 )
        {
            return Math.max( model.getStat( 5 ), model.getStat( 7 ));
        }
        else
        {
            int result = 0;
            int index = ( key - ( 9 + 2 + 13 )) * 3;
            for ( int i = 0; i < 3; i++ )
            {
                result = Math.max( model.getStat( model.skillAttributes[index + i] ), result );
            }
            return result;
        }
    }
    
    /**
     * Applies one chosen purchase code. Codes below 11 or from 23 to 47 raise the key's bonus by
     * one. Codes 11 to 22 raise the row part of a packed stat, and code plus 48 raises the column
     * part. Codes from 96 buy ability num % 48 at its stored price. Each branch charges costOf
     * before the change, because the price depends on the current level.
     */
    void applyAction( final short num )
    {
        if ( num < 9 + 2 || ( num >= 9 + 2 + 12 && num < 48 ))
        {
            model.points -= costOf( num );
            model.statBonus[1][num]++;
        }
        else if ( num < 96 )
        {
            // delta is 0 for codes below 48 and 1 for codes 48 to 95, so exactly one of the row or
            // column parts grows by one.
            final byte delta = (byte)( num / 48 );
            final byte otherDelta = (byte)( 1 - delta );
            final short key;
            final byte data = model.getStat( key = (short)( num % 48 ));
            final byte newRow = (byte)( otherDelta + rowOf( data ));
            final byte newCol = (byte)( delta + colOf( data ));
            model.points -= costOf( key );
            // Stores the new packed value as a difference from baseStat, so the stat read back by
            // getStat equals that packed value.
            model.statBonus[1][key] = (byte)( packPair( newRow, newCol ) - model.baseStat( key ));
        }
        else
        {
            final short key = (short)( num % 48 );
            model.points -= readShortAt( key );
            model.setFlag( key, true );
        }
    }
    
    /**
     * Lists keys 9 and 10, then (on the read-only screen only) keys 48 to 51, then base keys 0 to
     * 8, with mark 127 between groups.
     */
    void buildStatusScreen( final boolean active )
    {
        menu.addRange( 9, 2, false, active );
        menu.addMark((byte) 127 );
        if ( !active )
        {
            menu.addRange( 48, 4, false, false );
            menu.addMark((byte) 127 );
        }
        menu.addRange( 0, 9, false, active );
    }

    /**
     * Builds one line per key 11 to 23 with its name, then the price when buying or the current
     * level when viewing, then its parts. For keys up to 22 the row and column parts each get a
     * buy key, and a part is offered only while it is less than the other part plus five. So row 6
     * with column 1 cannot grow further, and the two parts never drift more than five apart
     * through buying.
     */
    void buildCardList( final boolean active )
    {
        for ( short key = 11; key < 24; key++ )
        {
            int cost;
            // costOf returns -1 at the level cap, so cost >= 0 keeps capped keys from being
            // offered.
            final boolean canPay = ( cost = costOf( key )) <= model.points && cost >= 0;
            menu.addText( model.names[key] );
            menu.addMark((byte)-1 );
            menu.addMark((byte)-1 );
            final byte data = model.getStat( key );
            if ( active )
            {
                menu.addNumber( false, cost );
            }
            else
            {
                menu.addNumber( true, lowBits( data ));
            }
            menu.addMark((byte)-1 );
            menu.addMark((byte)-2 );
            menu.addMark((byte)-1 );
            // Key 23 has no split parts; it shows one level, and its code falls in applyAction's
            // plain increment range.
            if ( key < 23 )
            {
                final byte row = rowOf( data );
                final byte col = colOf( data );
                if ( active && ( canPay && row < col + 5 ))
                {
                    menu.addKey( key );
                }
                menu.addText( strings[3] + row );
                menu.addMark((byte)-1 );
                if ( active && ( canPay && col < row + 5 ))
                {
                    menu.addKey(( short )( key + 48 ));
                }
                menu.addText( strings[4] + col );
            }
            else
            {
                if ( active && canPay )
                {
                    menu.addKey( key );
                }
                menu.addText( strings[3] + lowBits( data ));
            }
            menu.addMark((byte)-1 );
            menu.addMark((byte)-3 );
        }
    }

    /**
     * Lists keys 24 to 47; the true flag is passed through to addRange.
     */
    void buildTable( final boolean active )
    {
        menu.addRange( 9 + 2 + 13, 24, true, active );
    }

    /**
     * Shows keys 52 to 55 read-only and waits in menu.show before returning.
     */
    void buildFooter( final byte input )
    {
        menu.clear();
        menu.addRange( 52, 4, false, false );
        menu.show( 0, null, input );
    }

    /**
     * Checks the two requirement pairs of ability key, stored at bytes 3-4 and 5-6 of its
     * seven-byte record. A negative first byte means the second byte names another ability that
     * must be owned, and a negative second byte there means no requirement. Otherwise the first
     * byte is a stat that must reach the second. With text false, it stops at the first unmet
     * pair. With text true, it first checks silently, adds a header only when something is unmet,
     * and then lists each unmet pair.
     */
    boolean buildSlotList( final short key, final boolean text )
    {
        boolean canUse = true;
        final int index = key * 7;
        if ( text && !buildSlotList( key, false ))
        {
            menu.addText( strings[5] );
            menu.addMark((byte) 127 );
        }
        for ( int i = 3; i < 7; i += 2 )
        {
            final byte var = model.abilityData[index + i];
            final byte value = model.abilityData[index + i + 1];
            if ( var < 0 )
            {
                if ( value >= 0 && !model.hasFlag( value ))
                {
                    canUse = false;
                    if ( text )
                    {
                        menu.addMark((byte)-8 );
                        menu.addText( model.names[model.abilityData[value * 7] & 0xFF] );
                        menu.addMark((byte) 127 );
                    }
                    else
                    {
                        break;
                    }
                }
            }
            else if ( model.getStat( var ) < value )
            {
                canUse = false;
                if ( text )
                {
                    menu.addMark((byte)-8 );
                    menu.addText( model.names[var & 0xFF] );
                    menu.addMark((byte)-1 );
                    menu.addNumber( false, value );
                    menu.addMark((byte) 127 );
                }
                else
                {
                    break;
                }
            }
        }
        if ( text )
        {
            menu.addMark((byte) 127 );
        }
        return canUse;
    }

    /**
     * Reads bytes 1 and 2 of an ability's seven-byte record as a big-endian signed 16-bit price,
     * so 0x01 and 0x2C give 300.
     */
    public short readShortAt( final short key )
    {
        return ( short ) ( model.abilityData[key * 7 + 1] << 8 | model.abilityData[key * 7 + 2] & 0xFF );
    }
    
    /**
     * Among the first nine abilities, lists the unowned ones when action is true and the owned
     * ones when it is false; the XOR picks them. An unowned ability gets buy code key + 96 only
     * when its requirements are met and its price fits the points, but it is listed with price and
     * missing requirements either way.
     */
    void buildHandList( final boolean action )
    {
        short result = 0;
        final int abilityCount = 9;
        for ( short key = 0; key < abilityCount; key++ )
        {
            if ( action ^ model.hasFlag( key ))
            {
                if ( action )
                {
                    result = readShortAt( key );
                    if ( buildSlotList( key, false ) && result <= model.points )
                    {
                        menu.addKey(( short )( key + 96 ));
                        menu.addMark((byte)-1 );
                    }
                }
                menu.addText( model.names[model.abilityData[key * 7] & 0xFF] );
                if ( action )
                {
                    menu.addMark((byte)-1 );
                    menu.addNumber( false, result );
                    menu.addMark((byte)-1 );
                    menu.addMark((byte)-2 );
                    buildSlotList( key, true );
                }
                else
                {
                    menu.addMark((byte) 127 );
                }
            }
        }
    }
    
    /**
     * Scratch combat row refilled by fillRecord each time the detail header is built.
     */
    final byte[] header = new byte[12];

    /**
     * Fills the header from the current equipment and shows its numbers as two text lines in the
     * message area. Byte 5 is shown split into its top three bits and low five bits, so 0x47 shows
     * as 2 and 7. The value returned by show becomes the starting row of the list shown after it.
     */
    byte buildDetail( final byte input )
    {
        menu.clear();
        fillRecord( header );
        final byte artifact = header[5];
        final int element = ( artifact >>> 5 ) & 0x07;
        final int bonus = artifact & 0x1F;
        menu.addText( strings[ 6] + header [3] + strings[ 7] + header [4] + strings[ 8] + header [2] + strings[ 9]);
        menu.addMark((byte) -3 );
        menu.addText( strings[10] + element     + strings[11] + bonus         + strings[12] + header [7] + strings[13] + costBonus( model.items[model.inventory[model.weaponSlot]][8] ) + strings[ 9] );
        menu.addMark((byte) -3 );
        return ( byte ) menu.show( 2, null, input );
    }

    /**
     * Lists the 20 inventory slots whose item kind, byte 0, equals action, using the slot number
     * as the key. When selecting, the slot equal to key gets the strings[14] prefix and all others
     * get strings[15]. For kind 4, the bonusItems pairs of count index and name index are also
     * listed whenever their count is not zero, without keys.
     */
    public void buildActionList( int key, final int action, final boolean enabled, final boolean selecting )
    {
        for ( int i = 0; i < 20; i++ )
        {
            byte index = model.inventory[i];
            if ( index >= 0 )
            {
                byte[] card = model.items[index];
                if ( card[0] == action )
                {
                    if ( enabled )
                    {
                        menu.addKey(( short ) i );
                    }
                    if ( selecting )
                    {
                        menu.addText( i == key ? strings[14] : strings[15] );
                    }
                    menu.addText( model.names[card[1] & 0xFF] );
                    menu.addMark((byte) 127 );
                }
            }
        }
        if ( action == 4 )
        {
            for ( int i = 0; i < model.bonusItems.length; i += 2 )
            {
                if ( model.itemCounts[model.bonusItems[i]] != 0 )
                {
                    menu.addText( model.names[model.bonusItems[i + 1] & 0xFF] );
                    menu.addMark((byte) 127 );
                }
            }
        }
    }

    /**
     * Makes the player drop count items, one menu pick per loop pass. Inventory slots use keys 0
     * to 19 and backpack slots use 20 plus their index. The list is rebuilt each pass so that
     * dropped items disappear.
     */
    void runCommands( final int count )
    {
        short result = -1;
        final byte input = menu.findTitle( strings[16] );
        int key = 0;
        while ( key < count )
        {
            // Counts inventory items of kind 0. When there is exactly one, the slot in weaponSlot
            // is left off the list, so that item cannot be dropped.
            int kit = 0;
            for ( int i = 0; i < 20; i++ )
            {
                if (( model.inventory[i] >= 0 ) && ( model.items[model.inventory[i]][0] == 0 ))
                {
                    kit++;
                }
            }
            menu.clear();
            for ( int i = 0; i < 20; i++ )
            {
                if (( model.inventory[i] >= 0 ) && ( kit != 1 || i != model.weaponSlot ))
                {
                    menu.addKey(( short ) i );
                    menu.addMark((byte)-1 );
                    menu.addText( model.names[model.items[model.inventory[i]][1] & 0xFF] );
                    menu.addMark((byte) 127 );
                }
            }
            menu.addMark((byte) 127 );
            for ( int i = 0; i < model.backpackSize; i++ )
            {
                if ( model.backpack[i] >= 0 )
                {
                    menu.addKey(( short )( 20 + i ));
                    menu.addMark((byte)-1 );
                    menu.addText( model.names[model.items[model.backpack[i]][1] & 0xFF] );
                    menu.addMark((byte) 127 );
                }
            }
            result = menu.show( 1, null, input );
            // Cancelling does not count; the loop repeats until enough items are dropped
            if ( result >= 0 )
            {
                if ( result < 20 )
                {
                    model.inventory[result] = -1;
                    // If the weapon slot was dropped, weaponSlot moves to the first remaining
                    // kind-0 item. Armor and bonus slots are simply cleared when dropped.
                    if ( result == model.weaponSlot )
                    {
                        for ( int i = 0; i < 20; i++ )
                        {
                            if (( model.inventory[i] >= 0 ) && ( model.items[model.inventory[i]][0] == 0 ))
                            {
                                model.weaponSlot = (byte) i;
                                break;
                            }
                        }
                    }
                    if ( result == model.armorSlot )
                    {
                        model.armorSlot = -1;
                    }
                    if ( result == model.bonusSlot )
                    {
                        model.bonusSlot = -1;
                    }
                }
                else
                {
                    model.backpack[result - 20] = -1;
                }
                key++;
            }
        }
    }

    /**
     * Runs the gameItems pages until the page chooser returns a negative key. Each page is rebuilt
     * after every pick, so levels, prices and available keys always reflect the last purchase.
     * When accessible is true, the page shows the point total first and offers buy keys; otherwise
     * it is read-only.
     */
    public void runMenu( final String prefix, final boolean accessible )
    {
        final byte[] lengthBuf = new byte[2];
        final byte[] homeBuf = new byte[2];
        short key;
        while ( ( key = menu.choose( prefix, gameItems, lengthBuf, title )) >= 0 )
        {
            final byte startItem = menu.findTitle( gameItems[key] );
            // homeBuf is zeroed when a page is entered and then passed to every show on that page.
            homeBuf[0] = 0;
            homeBuf[1] = 0;
            short result;
            do
            {
                byte item = startItem;
                if ( accessible )
                {
                    menu.clear();
                    menu.addText( strings[35] );
                    menu.addMark((byte)-1 );
                    menu.addNumber( false, model.points );
                    menu.addMark((byte)-1 );
                    menu.addMark((byte)-2 );
                    item = ( byte ) menu.show( 2, null, startItem );
                }
                menu.clear();
                if ( accessible )
                {
                    // The back entry's key is -2. If show returns it, the negative result ends
                    // this page's loop.
                    menu.addEntry(( short )-2, title );
                }
                switch ( key )
                {
                    case 0:
                        buildStatusScreen( accessible );
                        break;
                    case 1:
                        buildCardList( accessible );
                        break;
                    case 2:
                        buildTable( accessible );
                        break;
                    case 3:
                        buildHandList( accessible );
                        break;
                }
                result = menu.show( 1, homeBuf, item );
                if ( result >= 0 )
                {
                    applyAction( result );
                }
            }
            while ( result >= 0 );
        }
    }

    /**
     * Runs the cardItems equipment pages until the chooser returns a negative key. Picking on page
     * 0 always sets the weapon. On pages 1 and 2, picking the equipped slot again takes it off and
     * picking any other slot equips it. Page 3 uses an item, and page 4 only lists items.
     */
    public void runCardMenu( final String prefix )
    {
        final byte[] lengthBuf = new byte[2];
        final byte[] homeBuf = new byte[2];
        short key;
        while ( ( key = menu.choose( prefix, cardItems, lengthBuf, title )) >= 0 )
        {
            final byte startItem = menu.findTitle( cardItems[key] );
            homeBuf[0] = 0;
            homeBuf[1] = 0;
            short result;
            do
            {
                final byte item = key <= 2 ? buildDetail( startItem ): startItem ;
                menu.clear();
                menu.addEntry(( short )-2, title );
                switch ( key )
                {
                    case 0:
                        buildActionList( model.weaponSlot, 0, true, true );
                        break;
                    case 1:
                        buildActionList( model.armorSlot, 1, true, true );
                        break;
                    case 2:
                        buildActionList( model.bonusSlot, 2, true, true );
                        break;
                    case 3:
                        buildActionList( -1, 3, true, false );
                        break;
                    case 4:
                        buildActionList( -1, 4, false, false );
                        break;
                }
                result = menu.show( 1, homeBuf, item );
                if ( result >= 0 )
                {
                    switch ( key )
                    {
                        case 0:
                            model.weaponSlot = (byte) result;
                            break;
                        case 1:
                            if ( result == model.armorSlot )
                            {
                                model.armorSlot = -1;
                            }
                            else
                            {
                                model.armorSlot = (byte) result;
                            }
                            break;
                        case 2:
                            if ( result == model.bonusSlot )
                            {
                                model.bonusSlot = -1;
                            }
                            else
                            {
                                model.bonusSlot = (byte) result;
                            }
                            break;
                        case 3:
                                // Uses the item's byte 2 as the amount for adjustStat on stat 9.
                                // The item is removed only if stat 9 changed, so it is kept when
                                // the adjustment has no effect.
                                final byte lastCardId = model.getStat( 9 );
                                model.adjustStat( 0, 9, model.items[model.inventory[result]][2] );
                                if ( lastCardId != model.getStat( 9 ))
                                {
                                    model.inventory[result] = -1;
                                }
                        break;
                    }
                }
            }
            while ( result >= 0 );
        }
    }

    /**
     * Toggles model flag 11, which makes combat checks roll instantly and skips the counter
     * animations in animateMove. The entry's prefix shows the flag's current state.
     */
    void runToggle( final byte input )
    {
        final byte[] buf = new byte[2];
        short result;
        do
        {
            menu.clear();
            menu.addEntry(( short ) 0, ( model.hasFlag( 11 ) ? strings[14] : strings[15] ) + strings[36] );
            menu.addEntry(( short )-2, title );
            if (( result = menu.show( 1, buf, input )) >= 0 )
            {
                switch( result )
                {
                    case 0:
                        model.setFlag( 11, !model.hasFlag( 11 ));
                        break;
                }
            }
        }
        while ( result >= 0 );
    }

    /**
     * Main game menu loop; the cases follow the order of mainItems. Loading a save (when pickSave
     * succeeds) or ending the game sets key to -1, which ends the loop. The back command exists
     * only while this loop runs.
     */
    void runMain()
    {
        try
        {
            final byte[] buf = new byte[2];
            addCommand( CMD_BACK );
            short key;
            do
            {
                if (( key = menu.choose( strings[37], mainItems, buf, strings[38] )) >= 0 )
                {
                    switch ( key )
                    {
                        case 0:
                            model.showStats( menu, menu.findTitle( mainItems[key] ));
                            break;
                        case 1:
                        case 4:
                            runMenu( mainItems[key], key == 4 );
                            break;
                        case 2:
                            runCardMenu( mainItems[key] );
                            break;
                        case 3:
                            buildFooter( menu.findTitle( mainItems[key] ));
                            break;
                        case 5:
                            runToggle( menu.findTitle( mainItems[key] ));
                            break;
                        case 6:
                            if ( pickSave())
                            {
                                key = -1;
                            }
                            break;
                        case 7:
                            model.endGame();
                            key = -1;
                            break;
                        case 8:
                            model.showInfo();
                            break;
                    }
                }
            }
            while ( key >= 0 );
            removeCommand( CMD_BACK );
        }
        catch ( Exception ignored )
        {
        }
    }
    
    /**
     * Lists the records of the save store, creating the store if needed, in the order given by
     * model, which serves as the RecordComparator. Record id 1 is never listed. The chosen record
     * is loaded into the model. Returns true only when a record was picked and nothing threw.
     */
    boolean pickSave()
    {
        int key = -1;
        final byte input = menu.findTitle( strings[39] );
        try
        {
            RecordStore save = RecordStore.openRecordStore( strings[40], true );
            RecordEnumeration enumeration = save.enumerateRecords( null, model, false );
            menu.clear();
            while ( enumeration.hasNextElement() )
            {
                key = enumeration.nextRecordId();
                if ( key != 1 )
                {
                    menu.addKey( (short) key );
                    menu.addMark( (byte) -1 );
                    menu.addText( model.recordTitle( save.getRecord( key )));
                    menu.addMark( (byte) 127 );
                }
            }
            enumeration.destroy();
            key = menu.show( 1, null, input );
            if ( key >= 0 )
            {
                model.loadRecord( save.getRecord( key ), false );
            }
            save.closeRecordStore();
            System.gc();
        }
        catch ( Exception ignored )
        {
            key = -1;
        }
        return key >= 0;
    }

    /**
     * Lets the player pick a class from classData, which holds one 72-byte record per class: a
     * four-byte big-endian class code, 48 further bytes, then the 20 starting inventory bytes. It
     * then resets progress, item counts and both bonus rows, and equips the first item of each
     * kind.
     */
    void loadState()
    {
        try
        {
            // Flag 9 is set by confirmNewGame before this runs; it is read here and written back
            // after classCode has been rebuilt.
            final boolean previousGameState = model.hasFlag( 9 );
            final byte input = menu.findTitle( strings[41] );
            menu.clear();
            menu.selectable = false;
            final int slotCount = model.classData.length / 72;
            for ( short key = 0; key < slotCount; key++ )
            {
                menu.addKey( key );
                menu.addMark((byte) -1 );
                model.describeClass( menu, key );
                menu.addMark((byte) 127 );
            }
            model.selectedClass = (byte) menu.show( 1, null, input );
            model.classCode = 0;
            for ( int i = 0; i < 4; i++ )
            {
                model.classCode = model.classCode << 8 | model.classData[model.selectedClass * 72 + i] & 0xFF;
            }
            model.setFlag( 9, previousGameState );
            System.arraycopy( model.classData, model.selectedClass * 72 + 4 + 48, model.inventory, 0, 20 );
            for ( int i = 0; i < model.progress.length; i++ )
            {
                model.progress[i] = 0;
            }
            for ( int i = 0; i < model.itemCounts.length; i++ )
            {
                model.itemCounts[i] = 0;
            }
            for ( int i = 0; i < model.statBonus[0].length; i++ )
            {
                model.statBonus[0][i] = 0;
                model.statBonus[1][i] = 0;
            }
            model.weaponSlot = -1;
            model.armorSlot = -1;
            model.bonusSlot = -1;
            byte key = 20;
            // Scans slots from 19 down to 0, so the lowest slot holding each item kind ends up
            // equipped.
            while ( key > 0 )
            {
                key--;
                final byte index = model.inventory[key];
                if ( index >= 0 )
                {
                    if ( model.items[index][0] == 0 )
                    {
                        model.weaponSlot = key;
                    }
                    if ( model.items[index][0] == 1 )
                    {
                        model.armorSlot = key;
                    }
                    if ( model.items[index][0] == 2 )
                    {
                        model.bonusSlot = key;
                    }
                }
            }
            model.startPoints = 0;
            model.points = model.startPoints;
            final byte cube = model.getStat( 8 );
            int divisor = cube * cube * cube;
            // adjustStat takes a byte, so the cube of stat 8 is added to stat 54 in steps of at
            // most 100. Stat 8 at 5 gives 125, added as 100 and then 25.
            while ( divisor > 0 )
            {
                final int step = divisor > 100 ? 100 : divisor;
                model.adjustStat( 1, 54, (byte) step );
                divisor -= step;
            }
        }
        catch ( Exception ignored )
        {
        }
    }

    /**
     * Sets flag 9 to true only when the first of the two options is chosen.
     */
    void confirmNewGame()
    {
        final boolean option;
        final byte input = menu.findTitle( strings[42] );
        menu.clear();
        menu.addEntry(( short ) 0, strings[43] );
        menu.addEntry(( short ) 1, strings[44] );
        option = menu.show( 1, null, input ) == 0;
        model.setFlag( 9, option );
    }
    
    /**
     * Runs the new-game steps in order: the flag choice, class selection and reset, the model's
     * own setup, then the stats screen. nextScene is set to slot even when one of the steps
     * throws.
     */
    void startGame( final short slot )
    {
        try
        {
            confirmNewGame();
            loadState();
            model.initGame();
            model.showStats( menu, (byte) 0 );
        }
        catch ( Exception e )
        {
        }
        model.nextScene = slot;
    }
    
    /**
     * Low five bits of a stat, a level from 0 to 31.
     */
    byte lowBits( final byte num )
    {
        return (byte)((num) & 0x1F );
    }
    
    // Packs a sum into the low five bits and its split into the upper three bits
    byte packPair( final byte a, final byte b )
    {
        // Round trip: a 5 and b 3 give low 8, high 5 - 2 = 3, packed 104; rowOf(104) is 2 + 3 = 5
        // and colOf is 8 - 5 = 3. It holds while a + b fits in five bits and the high part fits in
        // three.
        final int low = a + b;
        return (byte)(( low | (byte)( a - Math.max(( low - 4 ) / 2, 0 )) << 5 ) & 0xFF );
    }
    
    /**
     * Recovers the first part of a packPair value: half of (sum - 4), floored at 0, plus the value
     * in the top three bits.
     */
    byte rowOf( final byte num )
    {
        return (byte)( Math.max((( lowBits( num ) - 4 ) / 2 ), 0 ) + (( num >> 5 ) & 0x07 ));
    }
    
    /**
     * The second part is the rest of the five-bit sum.
     */
    byte colOf( final byte num )
    {
        return (byte)( lowBits( num ) - rowOf( num ));
    }
    
    /**
     * Builds the player's combat row from stats and equipment. Byte 0 is -1 because drawColumn
     * names row 0 by playerName. Byte 1 is the weapon name, byte 2 the initiative base, bytes 3
     * and 4 the two check values, byte 5 the packed attack roll, byte 6 stat 9 and byte 7 the
     * armor value. Any exception stops filling, and the bytes written so far stay.
     */
    void fillRecord( final byte[] data )
    {
        try
        {
            data[0] = -1;
            data[1] = -1;
            data[2] = model.getStat( 50 );
            byte row = model.getStat( 48 );
            byte col = model.getStat( 49 );
            data[5] = 0;
            data[6] = model.getStat( 9 );
            data[7] = 0;
            byte[] card = model.items[model.inventory[model.weaponSlot]];
            data[1] = card[1];
            byte target = card[8];
            // If the weapon's own skill has no level, the group with that skill at its head is
            // used instead, with 2 taken off the row value and 3 off the column value, and the
            // highest-levelled member of the group becomes the target.
            if ( lowBits( model.getStat( target )) == 0 )
            {
                for ( int i = 0; i < 9; i++ )
                {
                    if ( model.skillGroups[i * 4] == target )
                    {
                        row -= 2;
                        col -= 3;
                        for ( int j = 1; j < 4; j++ )
                        {
                            if ( lowBits( model.getStat( model.skillGroups[i * 4 + j] )) > lowBits( model.getStat( target )))
                            {
                                target = model.skillGroups[i * 4 + j];
                            }
                        }
                    }
                }
            }
            // Adds the target skill's two packed parts, then the weapon's own row and column
            // bonuses from bytes 5 and 6.
            row += rowOf( model.getStat( target ));
            col += colOf( model.getStat( target ));
            row += card[5];
            col += card[6];
            
            data[2] += card[7];
            data[5]  = card[2];
            // Each full card[4] points of stat 7 above card[3] add one to byte 5. Stat 7 at 14
            // with 10 and 2 adds 2; results of zero or less add nothing, and integer division
            // truncates toward zero.
            int divider = ( model.getStat( 7 ) - card[3] ) / card[4];
            if ( divider > 0 )
            {
                data[5] += divider;
            }
    
            if ( model.armorSlot >= 0 )
            {
                card = model.items[model.inventory[model.armorSlot]];
                data[2] -= bonusValue();
                data[7] += card[2];
            }
    
            // A bonus item is ignored when the target is one of isActionKey's stats. Otherwise it
            // replaces the column value with stat 49 plus its byte 3, plus one if the column had
            // reached 15, plus 1, 2 and 2 for flags 3, 7 and 8.
            if ( model.bonusSlot >= 0 && !isActionKey( target ))
            {
                card = model.items[model.inventory[model.bonusSlot]];
                data[2] += card[4];
                final int bonusParity = col >= 15 ? 1 : 0;
                row += card[2];
                col = (byte)( bonusParity + ( model.getStat( 49 ) + card[3] ));
                if ( model.hasFlag( 3 ))
                {
                    col += 1;
                }
                if ( model.hasFlag( 7 ))
                {
                    col += 2;
                }
                if ( model.hasFlag( 8 ))
                {
                    col += 2;
                }
            }
    
            final byte cost = costBonus( target );
    
            // The skill's cost bonus is split between the two values: the row loses cost / 2
            // rounded down and the column loses the rest, so a cost of 3 takes 1 and 2.
            data[3] = (byte)( row - cost / 2 );
            data[4] = (byte)( col - ( cost + 1 ) / 2 );
        }
        catch ( Exception ignored )
        {
        }
    }
    
    /**
     * Value of the equipped armor, from its byte 3, or 0 with no armor. It drops by one when flag
     * 4 is set without flag 5 and the armor is the first armor in the class's starting inventory,
     * by one for flag 5 and by one for flag 6, never going below 0.
     */
    public byte bonusValue()
    {
        byte currentTier = 0;
        if ( model.armorSlot >= 0 )
        {
            currentTier = model.items[model.inventory[model.armorSlot]][3];

            if ( model.hasFlag( 4 ) && ! model.hasFlag( 5 ))
            {
                final byte slotIndex = model.armorSlot;
                byte cardIndex = -1;
                for ( int i = 0; i < 20; i++ )
                {
                    byte index = model.classData[model.selectedClass * 72 + 4 + 48 + i];
                    if (( index >= 0 ) && ( model.items[index][0] == 1 ))
                    {
                        cardIndex = index;
                        break;
                    }
                }
                
                if ( cardIndex == model.inventory[slotIndex] )
                {
                    currentTier -= 1;
                }
            }
    
            if ( model.hasFlag( 5 ))
            {
                currentTier -= 1;
            }
            if ( model.hasFlag( 6 ))
            {
                currentTier -= 1;
            }
            
            if ( currentTier < 0 )
            {
                currentTier = 0;
            }
        }
        return currentTier;
    }

    /**
     * Cost bonus for keys 11 to 38, from skillModifiers: a negative modifier is added to
     * bonusValue, and any other is multiplied by it. The result is floored at 0, so armor value 2
     * with -1 gives 1, and with 3 gives 6. Other keys give 0.
     */
    public byte costBonus( final byte key )
    {
        byte discount = 0;
        if ( key >= 9 + 2 && key < 9 + 2 + 28 )
        {
            final byte part = model.skillModifiers[key - ( 9 + 2 )];
            final byte buffValue = bonusValue();
            if ( part < 0 )
            {
                discount = (byte)( buffValue + part );
            }
            else
            {
                discount = (byte)( buffValue * part );
            }
            if ( discount < 0 )
            {
                discount = 0;
            }
        }
        return discount;
    }

    void drawAllColumns( final int y )
    {
        drawText( columnX[0], y, strings[45] );
        drawText( columnX[1], y, strings[46] );
        drawText( columnX[2], y, strings[47] );
        drawText( columnX[3], y, strings[48] );
    }
    
    /**
     * Draws one combat row: the name starts at x, and bytes 3, 4, 7 and 6 go under the four column
     * headings. Row 0 shows playerName, and other rows look up their name through byte 0.
     */
    void drawColumn( final int x, final int y, final byte[] data, final int index )
    {
        final int offset = index * RECORD_SIZE;
        if ( index == 0 )
        {
            drawText( x, y, model.playerName );
        }
        else
        {
            drawText( x, y, model.names[data[offset + 0] & 0xFF] );
        }
        drawCounter( columnX[0], y, false, false, data[offset + 3] );
        drawCounter( columnX[1], y, false, false, data[offset + 4] );
        drawCounter( columnX[2], y, false, false, data[offset + 7] );
        drawCounter( columnX[3], y, false, false, data[offset + 6] );
    }

    /**
     * Shows two counters, then steps each one unit toward its target per frame, pausing between
     * the erase and the redraw. The loop stops when both arrive, or when an unsigned counter (a or
     * b false) reaches zero, so a value running down never shows below zero. With flag 11 set,
     * only the starting values are shown. Going from 10 to 4 takes six steps.
     */
    void animateMove( final boolean a, int fromA, final int toA, 
                      final int drawFrameX, final int drawFrameY, 
                      final boolean b, int fromB, final int toB, 
                      final int rebalanceX, final int rebalanceY )
    {
        drawCounter ( drawFrameX, drawFrameY, false, a, fromA );
        drawCounter ( rebalanceX, rebalanceY, false, b, fromB );
        repaint();
        serviceRepaints();
        model.shortPause();
        if ( model.hasFlag( 11 ))
        {
            return;
        }
        while (( fromA != toA || fromB != toB ) && ( fromA > 0 || a ) && ( fromB > 0 || b ))
        {
            setClip();
            bufferGraphics.setColor( COLOR_WHITE );
            if ( fromA != toA )
            {
                drawTile( drawFrameX, drawFrameY, a ? cellSize * 3 / 2 : cellSize, cellSize, COLOR_WHITE );
            }
            if ( fromB != toB )
            {
                drawTile( rebalanceX, rebalanceY, b ? cellSize * 3 / 2 : cellSize, cellSize, COLOR_WHITE );
            }
            repaint();
            serviceRepaints();
            model.shortPause();
            if ( fromA > toA )
            {
                fromA--;
            }
            if ( fromA < toA )
            {
                fromA++;
            }
            if ( fromB > toB )
            {
                fromB--;
            }
            if ( fromB < toB )
            {
                fromB++;
            }
            drawCounter ( drawFrameX, drawFrameY, false, a, fromA );
            drawCounter ( rebalanceX, rebalanceY, false, b, fromB );
            repaint();
            serviceRepaints();
            model.shortPause();
        }
    }
    
    /**
     * Highlights total - cost in column 0, then rolls in the left sprite frame. The check passes
     * when roll + cost is at most total, so total 12 with cost 3 passes on a roll of 9 or less.
     */
    boolean canAfford( final int total, final int cost, boolean instant )
    {
        drawCounter( columnX[0], cellSize, true, false, total - cost );
        return animateSprite( 0, cellSize * 3 + 2, 0, instant ) + cost <= total;
    }

    /**
     * Same check as canAfford, but for the defender: the remainder goes in column 1 on row 2,
     * floored at 0, and the roll shows in the right-hand frame.
     */
    boolean canPayTotal( final int total, final int cost, boolean instant )
    {
        drawCounter( columnX[1], cellSize * 2, true, false, Math.max( total - cost, 0 ));
        return animateSprite( innerWidth - model.counterFrame.getWidth(), cellSize * 3 + 2, 0, instant ) + cost <= total;
    }

    /**
     * Rolls the attack and applies it to health, writing the sum out as one line at y. The top
     * three bits of tempo give the number of dice and the low five bits a flat bonus, so 0x43
     * rolls two dice and adds 3. The damage bonus is added, the total is tripled when debuff is
     * set, and defense is subtracted with a floor of 0. Rolls 7, flat 3 and defense 4 give 6,
     * taking health from 20 to 14.
     */
    byte runCombat( final byte tempo, final byte damage, final byte defense, final byte health, final int y, final boolean debuff )
        throws InterruptedException
    {
        int   rolls = 0;
        final int count = tempo >>> 5 & 0x07;
        final int flat = tempo & 0x1F;
        // Clears the strip between the two sprite frames, where the dice are drawn.
        drawTile( model.counterFrame.getWidth(), cellSize * 3, innerWidth - model.counterFrame.getWidth() * 2, cellSize * 2, COLOR_WHITE );
        drawCentered( cellSize * 3, strings[49] );
        for ( int i = 0; i < count; i++ )
        {
            // Spreads count dice evenly across the width, each centred on position (i + 1) /
            // (count + 1).
            rolls += animateValue( ( innerWidth  * ( i + 1 ) / ( count + 1 )) - cellSize / 2, cellSize * 4, 0, true );
        }
        repaint();
        int offset = drawCounter( 1, y, true, false, rolls );
             offset = drawCounter( offset, y, false, true, flat );
        int result = rolls + flat;
        if ( damage != 0 )
        {
            offset = drawCounter( offset, y, false, true, damage );
            result += damage;
        }
                            offset = drawText( offset, y, strings[50] );
             offset = drawCounter( offset, y, false, false, result );
        if ( debuff )
        {
                            offset = drawText( offset, y, strings[51] );
             final int number = 3;
             offset = drawCounter( offset, y, false, false, number );
                            offset = drawText( offset, y, strings[50] );
             result *= number;
             offset = drawCounter( offset, y, false, false, result );
        }
                            offset = drawText( offset, y, strings[52] );
        if ( defense > 0 )
        {
            offset = drawCounter( offset, y, false, true, -defense );
                            offset = drawText( offset, y, strings[53] );
            result -= defense;
            if ( result < 0 )
            {
                result = 0;
            }
        }
                            offset = drawText( offset, y, strings[50] );
        // Remembered so that animateMove can show this result while health counts down.
        final int resultX = offset;
             offset = drawCounter( offset, y, false, false, result );
                            drawText( offset, y, strings[54]);
        repaint();
        model.pause();
        if ( result > 0 )
        {
            animateMove( false, result, result, resultX, y, false, health, health - result, columnX[3], cellSize * 2 );
            return (byte)( health - result );
        }
        return health;
    }

    /**
     * Smallest amount allowed for each tool: tools 1 and 2 start at 1, tool 3 at 8, and any other
     * key gives 0.
     */
    int widthFor( final short key )
    {
        switch( key )
        {
            case 1:
            case 2:
                return 1;
            case 3:
                return 8;
        }
        return 0;
    }
    
    /**
     * Largest amount allowed for each tool. Tool 1 is capped by both max and limit, tool 2 by max
     * only, and tool 3 by both only under flag 0; otherwise tool 3 is fixed at 8, equal to its
     * minimum.
     */
    int clampFor( final short key, final int max, final int limit )
    {
        switch( key )
        {
            case 1:
                return Math.min( max, limit );
            case 2:
                return max;
            case 3:
                if ( model.hasFlag( 0 ))
                {
                    return Math.min( max, limit );
                }
                return 8;
        }
        return 0;
    }
    
    /**
     * Plays one attack from row turnA against row turnB in data. On the player's turn a tool and
     * an amount may be chosen. The attacker must pass canAfford against its byte 3; the defender
     * then gets canPayTotal against its byte 4 unless skip is set or it was already marked this
     * round. If the defender fails, runCombat updates its byte 6; if it succeeds, the tool amount
     * may carry over and a second check may mark the defender's byte 10.
     */
    void resolveTurn( final byte[] data, final int turnA, final int turnB, final boolean skip ) 
        throws InterruptedException 
    {
        final int a = turnA * RECORD_SIZE;
        final int b = turnB * RECORD_SIZE;
        short key = 0;
        byte forceA = 0;
        byte forceB = 0;
        byte forceC = 0;
        int item = 0;
        clearBuffer();
        drawAllColumns( 0 );
        drawColumn( 0,           cellSize, data, turnA );
        drawColumn( 0, 2 *       cellSize, data, turnB );
        // max is always read from the player's record; the tool limits are only used on the
        // player's turn.
        final int max = data[3] - 1;
        // Level of the stat named by the weapon's byte 8; it caps the amount for tools 1 and 3.
        final byte   boost = lowBits( model.getStat( model.items[model.inventory[model.weaponSlot]][8] ));
        if ( turnA == 0 )
        {
            menu.clear();
            for ( key = 0; key < toolItems.length; key++ )
            {
                if (( key == 0 || ( model.hasFlag( key - 1 ) && widthFor( key ) <= clampFor( key, max, boost ))))
                {
                    menu.addEntry( key, toolItems[key] );
                }
            }
            key = menu.show( 1, null, (byte) 3 );
            menu.clear();
            menu.show( 2, null, (byte) 3 );
            if ( key > 0 )
            {
                item = pickNumber( toolItems[key], (byte) 3, widthFor( key ), clampFor( key, max, boost ));
                menu.show( 2, null, (byte) 3 );
            }
        }
        // Tool 1 adds the amount to the attacker's cost and to damage, tool 2 to both sides'
        // costs, and tool 3 to the attacker's cost while setting damage to amount - 8 and tripling
        // the result in runCombat.
        switch ( key )
        {
            case 1:
                forceA += item;
                forceC += item;
                break;
            case 2:
                forceA += item;
                forceB += item;
                break;
            case 3:
                forceA += item;
                forceC  = (byte)( item - 8 );
                break;
        }
        // Adds and clears the bonus each side carried in byte 9 from an earlier blocked attack.
        final byte total1 = (byte)( forceA + data[a + 9] );
        data[a + 9] = 0;
        final byte total2 = (byte)( forceB + data[b + 9] );
        data[b + 9] = 0;
        if ( key > 0 )
        {
            drawCentered( cellSize * 3, toolItems[key] + strings[55] + item );
        }
        if ( canAfford( data[a + 3], total1, model.hasFlag( 11 )))
        {
            if ( skip || ( data[b + 11] != 0 ) || !canPayTotal( data[b +  4], total2, model.hasFlag( 11 )))
            {
                data[b + 6] = runCombat( data[a + 5], forceC, data[b + 7], data[b + 6], 6 * cellSize, key == 3 );
                if ( turnB != 0 && !isOccupied( data, turnB ))
                {
                    menu.clear();
                    menu.addMark((byte)-1 );
                    menu.addText( model.names[data[b + 0] & 0xFF] );
                    menu.addText( strings[60]);
                    menu.addMark((byte)-1 );
                    menu.addMark((byte)-3 );
                    menu.show( 2, null, (byte) 6 );
                }
            }
            else
            {
                drawCentered( cellSize * 4, strings[56] );
                switch ( key )
                {
                    case 1:
                    case 2:
                        // After a blocked attack with tools 1 or 2, the amount is kept in the
                        // attacker's byte 9 and added to its cost on its next attack.
                        data[a + 9] = (byte) item;
                        break;
                }
                // When the attacker's byte 8 has both low bits set and the defender is not yet
                // marked, a second roll against byte 8 >> 2 can set the defender's byte 10. For
                // row 0, loadGame takes byte 10 off byte 6 every round.
                if ( (( data[a + 8] & 3 ) == 3 ) && ( data[b + 10] == 0 ))
                {
                    repaint();
                    model.pause();
                    drawTile( 0, cellSize * 3, innerWidth, innerHeight, COLOR_WHITE );
                    drawCentered( cellSize * 3, strings[57] );
                    if ( canAfford( data[a + 8] >> 2, 0, model.hasFlag( 11 )))
                    {
                        drawCentered( cellSize * 4, strings[58] );
                        data[b + 10] = 1;
                    }
                    else
                    {
                        drawText( model.counterFrame.getWidth() + 2, cellSize * 4, strings[59] );
                    }
                }
            }        
            // Marks the defender as attacked this round, so later attacks on it this round skip
            // its defense roll; loadGame clears byte 11 for every row after each round.
            data[b + 11] = 1;
        }
        else
        {
            drawText( model.counterFrame.getWidth() + 2, cellSize * 4, strings[59] );
            if ( key == 3 )
            {
                // A missed attack with tool 3 marks the attacker's own byte 11, so it gets no
                // defense roll for the rest of the round.
                data[a + 11] = 1;
            }
        }
        repaint();
        model.pause();
    }
    
    /**
     * Draws the combat table, with the player on row 1 and each occupied opponent, in order, on
     * the rows below. In read mode it returns the row under the last line drawn; with player and
     * two opponents that is 24 / 8 + 1 = 4. Otherwise each opponent gets an arrow, the arrow keys
     * move the choice and FIRE confirms, and the chosen opponent's row index is returned. With no
     * opponents, indexCache[0] is still 0, so 0 comes back.
     */
    int findChoice( final byte[] data, final byte[] order, final boolean read )
    {
        int key = 0;
        int offset = 0;
        int offsetX = read ? 0 : cellSize + 1;
        int choice = 0;
        final int[] valueCache = new int[order.length];
        final byte[] indexCache = new byte[order.length];
        clearBuffer();
        drawAllColumns( offset );
        if ( isOccupied( data, 0 ))
        {
            offset += cellSize;
        }
        for ( int i = 0; i < order.length; i++ )
        {
            if ( isOccupied( data, order[i] ))
            {
                if ( order[i] != 0 )
                {
                    offset += cellSize;
                    valueCache[choice] = offset;
                    indexCache[choice] = order[i];
                    if ( !read )
                    {
                        drawArrow( 0, offset, false );
                    }
                    drawColumn( offsetX, offset, data, order[i] );
                    choice++;
                }
                else
                {
                    drawColumn( offsetX, cellSize, data, order[i] );
                }
            }
        }
        if ( choice > 1 && !read )
        {
            while( true )
            {
                offset = valueCache[key];
                drawArrow( 0, offset, true );
                repaint();
                waitKey();
                drawArrow( 0, offset, false );
                switch ( pendingKey )
                {
                    case Canvas.UP:
                    case Canvas.LEFT:
                        if ( key > 0 )
                        {
                            key--;
                        }
                        break;
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        if ( key < choice - 1 )
                        {
                            key++;
                        }
                        break;
                }
                if ( pendingKey == Canvas.FIRE )
                {
                    break;
                }
            }
        }
        if ( read )
        {
            return offset / cellSize + 1;
        }
        return indexCache[key];
    }
    
    /**
     * Lets the player set a signed number between min and max with up and down, shown at menuX on
     * row select; FIRE confirms. Only two digits are shown, so values beyond 99 in size are drawn
     * incompletely.
     */
    int pickNumber( final String input, final byte select, final int min, final int max )
    {
        int result = min;
        drawText( 0, select * cellSize, input );
        do
        {
            drawCounter( menuX, select * cellSize, false, true, result );
            repaint();
            waitKey();
            switch ( pendingKey )
            {
                case Canvas.UP:
                    if ( result < max )
                    {
                        result++;
                    }
                    break;
                case Canvas.DOWN:
                    if ( result > min )
                    {
                        result--;
                    }
                    break;
            }
            if ( pendingKey == Canvas.FIRE )
            {
                break;
            }
        }
        while( true );
        return result;
    }
        
    /**
     * Blocks until the next notify from keyPressed or commandAction, then returns the stored key.
     * Both sides synchronize on this canvas, which wait and notify require.
     */
    public synchronized int waitKey()
    {
        try
        {
            wait();
        }
        catch ( InterruptedException ignored )
        {
        }
        return pendingKey;
    }
    
    /**
     * A row counts as still in the fight when its byte 6 is positive and either its byte 8 is
     * nonzero or byte 6 is at least 5. Byte 6 of 3 with byte 8 of 0 is out.
     */
    boolean isOccupied( final byte[] data, final int index )
    {
        int i = index * 12;
        return data[i + 6] > 0 && ( data[i + 8] != 0 || data[i + 6] >= 5 );
    }

    /**
     * Reads one battle from the stream and runs it until a menu choice gives a scene. Row 0 is the
     * player, filled by fillRecord. Each opponent row gets a name byte and eight stat bytes copied
     * from monsterStats. A delay byte follows, then four scene numbers and a condition. The turn
     * order comes from byte 2 plus one die roll per row, sorted from highest down. At the end, the
     * player's loss in byte 6 is taken from the bonus of stat 9.
     */
    void loadGame( java.io.DataInputStream input ) throws java.io.IOException
    {
        try
        {
            saveCount = 0;
            final int ROWS = 1 + input.readUnsignedByte();
            final byte[] data = new byte[12 * ROWS];
            final byte[] order = new byte[ROWS];
            fillRecord( data );
            for( int i = 1; i < ROWS; i++ )
            {
                final byte monsterId = input.readByte();
                data[i * 12 + 0] = input.readByte();
                System.arraycopy( model.monsterStats, monsterId * 8, data, i * 12 + 1, 8 );
            }
            byte delay = input.readByte();

            for( int i = 0; i < ROWS; i++ )
            {
                data[i * 12 + 2] += model.rollDie();
                order[i] = (byte) i;
            }
            // Swaps rows into order by descending initiative; rows with equal initiative keep no
            // guaranteed order.
            for( int i = 0; i < ROWS; i++ )
            {
                for( int j = i + 1; j < ROWS; j++ )
                {
                    if( data[order[i] * 12 + 2] < data[order[j] * 12 + 2] )
                    {
                        final byte k = order[i];
                        order[i] = order[j];
                        order[j] = k;
                    }
                }
            }

            short victoryString = input.readShort();
            short defeatString = input.readShort();
            short battleString = input.readShort();
            short retryString = input.readShort();
            
            // The condition that follows is read again after every round
            input.mark( 0 );
    
            byte key;
            int state = 0;
            do
            {
                // The status menu appears only when delay is 0. While delay is positive only the
                // player acts and opponents get no defense roll; while it is negative only
                // opponents act and the player gets no defense roll. Delay moves one step toward 0
                // after each round.
                if ( delay == 0 )
                {
                    key = (byte) findChoice( data, order, true );
                    // The player's byte 10, set by a successful second roll in resolveTurn, is
                    // taken off byte 6 at the start of every round.
                    if ( data[10] > 0 )
                    {
                        drawCentered( key * cellSize, strings[65] );
                        repaint();
                        model.pause();
                        data[6] -= data[10];
                        drawColumn( 0, cellSize, data, 0 );
                        repaint();
                        model.pause();
                    }
                    menu.clear();
                    int mode;
                    if ( isOccupied( data, 0 ))
                    {
                        byte alive = 0;
                        for( int i = 1; i < ROWS; i++ )
                        {
                            if( isOccupied( data, i ))
                            {
                                alive++;
                            }
                        }
                        if ( alive == 0 )
                        {
                            menu.addEntry( victoryString, strings[66] );
                        }
                        else
                        {
                            // Rewinds to the condition marked above so that it is read afresh each
                            // round.
                            input.reset();
                            if ( retryString >= 0 && model.evaluateCondition( input ) != 0 )
                            {
                                menu.addEntry( retryString, strings[69] );
                            }
                            else
                            { 
                                menu.addEntry((short) -1, strings[67] );
                                if ( battleString >= 0 )
                                {
                                    menu.addEntry( battleString, strings[68] );
                                }
                            }
                        }
                        mode = 1;
                    } 
                    else
                    {
                        // The player is out: state 1 or 2 comes from a turn where the player's
                        // byte 6 fell below 5 while still positive, depending on the acting row's
                        // byte 8, and state 3 from byte 6 reaching 0 or less. The default branch
                        // also zeroes byte 6, so the defeat scene is chosen.
                        switch ( state )
                        {
                            case 1:
                                menu.addText( strings[70] );
                                break;
                            case 2:
                                menu.addText( strings[71] );
                                break;
                            default:
                                menu.addText( strings[72] );
                                data[6] = 0;
                                break;
                        }
                        menu.addChar( ' ' );
                        if ( data[6] <= 0 )
                        {
                            menu.addKey( defeatString );
                        }
                        else
                        {
                            menu.addKey( battleString );
                        }
                        menu.addMark((byte) 127 );
                        mode = 0;
                    }
                    // A negative choice continues the fight; any other value is the next scene and
                    // ends the loop.
                    model.nextScene = menu.show( mode, null, key );
                    for( int i = 0; i < ROWS; i++ )
                    {
                        data[i * 12 + 11] = 0;
                    }
                    saveCount++;
                }
                else
                {
                    model.nextScene = -1;
                }
                if ( model.nextScene < 0 )
                {
                    for ( int i = 0; i < ROWS; i++ )
                    {
                        key = order[i];

                        if ( isOccupied( data, key ))
                        {
                            if ( key == 0 )
                            {
                                if ( delay >= 0 )
                                {
                                    int result = findChoice( data, order, false );
                                    // With every opponent down there is nobody left to attack.
                                    if ( result != 0 )
                                    {
                                        resolveTurn( data, key, result, delay > 0 );
                                    }
                                }
                            }
                            else if ( delay <= 0 )
                            {
                                resolveTurn( data, key, 0, delay < 0 );
                            }
                            // After each turn, the player's byte 6 falling below 5 ends the round
                            // at once with a state for the next status screen; state 2 also zeroes
                            // it.
                            if ( data[6] < 5 )
                            {
                                if ( data[6] > 0 )
                                {
                                    if ( data[key * 12 + 8] == 0 )
                                    {
                                        state = 1;
                                        break;
                                    }
                                    else
                                    {
                                        state = 2;
                                        data[6] = 0;
                                        break;
                                    }
                                }
                                else
                                {
                                    state = 3;
                                    break;
                                }
                            }
                        }
                    }
                    if ( delay > 0 )
                    {
                        delay--;
                    }
                    else if ( delay < 0 )
                    {
                        delay++;
                    }
                }
            }
            while ( model.nextScene < 0 );

            // Takes stat 9 minus the final byte 6 off the stat 9 bonus, so stat 9 at 20 with 14
            // left lowers the bonus by 6.
            model.statBonus[0][9] -= model.getStat( 9 ) - data[6];
        }
        catch ( Exception ignored )
        {
        }
    }

    /**
     * Runs one stat check row: marks the row, rolls in the sprite frame and shows the roll at
     * menuWidth. The margin is the stat minus the roll, and a negative margin means the roll was
     * higher. The bonus shown on bonusRow is moved into the roll when exactly one of margin < 0
     * and bonus > 0 holds. When poolRow is set, up to -margin points are animated out of the pool
     * into the row. The margin is returned.
     */
    int layoutRow( final byte stat, final int row, final int bonus, 
                   final int bonusRow, final int pool, final int poolRow )
    {
        final int height = cellSize + 1;
        final int width = menuWidth;
        final int y = row * cellSize;
        
        drawTile( width - 1, y, height, cellSize, 0 );
        repaint();

        int current = animateSprite( innerWidth - cellSize * 9 / 2, 6 * cellSize - 5, 0, false );

        drawCounter( width, y, false, false, current );
        repaint();

        int commandsToSend = model.getStat( stat ) - current;
        
        if ( bonusRow >= 0 )
        {
            if (( commandsToSend < 0 ) ^ ( bonus > 0 ))
            {
                animateMove( true, bonus, 0, menuX, bonusRow * cellSize, false, current, current + bonus, width, y );
                current       += bonus;
                commandsToSend -= bonus;
            }
        }
            
        if ( poolRow >= 0 )
        {
            int commandsForNextRow = Math.min( Math.max( -commandsToSend, 0 ), pool );
            if (( commandsToSend < 0 ) ^ ( commandsForNextRow < 0 ))
            {
                animateMove( false, current, current - commandsForNextRow, width, y, true, pool, pool - commandsForNextRow, menuX, poolRow * cellSize );
                if ( commandsForNextRow < 0 )
                {
                    drawCounter ( menuX, poolRow * cellSize, false, true, pool );
                    commandsToSend += commandsForNextRow;
                }
            }
        }
        
        return commandsToSend;
    }

    /**
     * Draws a stat's name at the left and its current value three cells from the right on the
     * given pixel row.
     */
    void drawItemRow( final byte key, final int row )
    {
        drawText      (                           0, row, model.names[key & 0xFF] );
        drawCounter( innerWidth - cellSize * 3, row, false, false, model.getStat( key ));
    }
    
    /**
     * Single-stat event: shows the direction text and value, then the stat on row 3, and checks it
     * with value as the bonus and no pool. A negative return means the check failed.
     */
    int runEvent( final byte index, final byte value )
    {
        clearBuffer();
        final String arrow = strings[73];
        drawText( 0, 0, arrow );
        String direction;
        if ( value < 0 )
        {
            direction = strings[74];
        }
        else if ( value > 0 )
        {
            direction = strings[75];
        }
        else
        {
            direction = strings[76];
        }
        drawText( 0, cellSize, direction );
        drawCounter (   menuX, cellSize, false, true,  value );
        drawItemRow( index, 3 * cellSize );
        return layoutRow( index, 3, value, 1, 0, -1 );
    }
    
    /**
     * Skill event: the pool starts at the skill's stat minus value, less any cost bonus, and the
     * skill's three attributes from skillAttributes are each checked against it on rows 2 to 4.
     * Negative margins are taken from the pool, and the method returns as soon as the pool goes
     * below 0. Stat 6 with value 2 and discount 1 leaves 3; margins -2 and -2 then return -1.
     */
    int runEventB( final byte index, final byte value )
    {
        final int rows = 3;
        final int baseIndex = ( index - ( 9 + 2 + 13 )) * rows;
        final byte itemsToSelect = model.getStat( index );
        final String title = strings[77];
        int remaining = itemsToSelect;
        
        clearBuffer();

        String item;
        if ( value < 0 )
        {
            item = title + strings[74];
        }
        else if ( value > 0 )
        {
            item = title + strings[75];
        }
        else
        {
            item = title + strings[76];
        }
        drawText( 0, 0, item );
        drawCounter (   menuX, 0, false, true,  value );
        item = model.names[index & 0xFF];
        drawText( 0, cellSize, item );
        drawCounter (   menuX, cellSize, false, true,  itemsToSelect );
        
        for ( int i = 0; i < rows; i++ )
        {
            drawItemRow( model.skillAttributes[baseIndex + i], ( i + 2 ) * cellSize );
        }
        
        remaining -= value;

        drawText      (                           0, 5 * cellSize,  strings[78] );
        drawCounter( menuX, 5 * cellSize, false, true,  remaining );

        final byte discount = costBonus(index);
        if( discount > 0 )
        {
            drawText      (                           0, 6 * cellSize,  strings[79]   );
            drawCounter( menuWidth, 6 * cellSize, false, false, discount );
            repaint();
            model.pause();
            animateMove( false, discount, 0, menuWidth, 6 * cellSize, true, remaining, remaining - discount, menuX, 5 * cellSize);
            remaining -= discount;
            menu.clear();
            menu.show( 2, null, (byte) 6 );
        }
        
        for ( int i = 0; i < rows; i++ )
        {
            int shortfall = layoutRow( model.skillAttributes[baseIndex + i], 
                i + 2, 0, -1, remaining, 5 );
            if( shortfall < 0 )
            {
                remaining += shortfall;
                if ( remaining < 0 )
                {
                    return remaining;
                }
            }
        }
        
        return Math.max( 0, remaining );
    }

    /**
     * Fills a rectangle of the buffer, leaving its clip set to that rectangle.
     */
    public void drawTile( final int x, final int y, final int width, final int height, final int color )
    {
        fillArea( this.bufferGraphics, x, y, width, height, color );
    }
    
    public void fillArea( Graphics g, final int x, final int y, final int width, final int height, final int color )
    {
        g.setColor( color );
        g.setClip( x, y, width, height );
        g.fillRect( x, y, width, height );
    }
    
    /**
     * Calls model.loadImage for key and then draws model.iconImage at x,y.
     */
    public void drawIcon( final short key, final int x, final int y )
    {
        model.loadImage(key);
        bufferGraphics.drawImage(model.iconImage, x, y, ANCHOR_TOP_LEFT);
    }
    
    /**
     * Runs the check that matches the key: 0 to 9 use runEvent, 24 to 48 use runEventB, and any
     * other key succeeds without a check. A result of zero or more sets nextScene to the success
     * scene and anything negative to the failure scene; the outcome text is then shown and paused
     * on.
     */
    void showResult( final byte key, final byte result, final short stringIfAccomplished, final short stringIfFailed )
    {
        boolean eventAccomplished = true;
        if ( key >= 0 && key <= 9 )
        {
            eventAccomplished = runEvent( key, result ) >= 0;
        }
        else if ( key >= ( 9 + 2 + 13 ) && key <= 48 )
        {
            eventAccomplished = runEventB(key, result ) >= 0;
        }
        menu.clear(); 
        String string;
        if ( eventAccomplished )
        {
            string = strings[80];
            model.nextScene = stringIfAccomplished;
        }
        else
        {
            string = strings[81];
            model.nextScene = stringIfFailed;
        }
        menu.show( 2, null, (byte) 5 );
        drawCentered( 5 * cellSize, string );
        repaint();
        model.pause();
    }

    /**************************************************************************/
    // Progress bar

    int lastWidth;
    /**
     * Width in pixels of the progress bar along the top row, and the width last drawn, so the bar
     * is repainted only when it changes.
     */
    int targetWidth;
    
    void setWidthRatio( final int numerator, final int denominator )
    {
        // innerWidth 176 at 3 of 4 gives 132 pixels.
        targetWidth = innerWidth * numerator / denominator;
        if ( targetWidth != lastWidth )
        {
            drawTile(0, 0, targetWidth, cellSize, 0);
            repaint();
            // serviceRepaints makes the bar appear right away instead of waiting for the event
            // thread.
            serviceRepaints();
            lastWidth = targetWidth;
        }
    }
    
    /**************************************************************************/
    // Input

//  Maps the soft commands to pending key codes.
    public synchronized void commandAction( final Command c, final Displayable d )
    {
        // The stored codes match ACTION_NONE and ACTION_BACK. notify wakes a game thread blocked
        // in waitKey or sleep.
        if ( c == CMD_STOP )
        {
            pendingKey = -1;
        }
        if ( c == CMD_BACK )
        {
            pendingKey = -2;
        }
        notify();
    }

//  Records the game action of a pressed key.
    public synchronized void keyPressed( final int keyCode )
    {
        // Stores the game action, such as UP, DOWN or FIRE; keys with no game action store 0.
        pendingKey = getGameAction( keyCode );
        notify();
    }
    
//  Draws the splash image or the off-screen buffer.
     public void paint( final Graphics g )
     {
         // The splash image, while set, takes the place of the buffer; when model.hidden is set
         // and there is no splash, nothing is drawn.
         g.setClip( 0, 0, canvasWidth, canvasHeight );
         if ( splash != null )
         {
             g.drawImage( splash, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
         } 
         else if ( !model.hidden )
         {
             g.drawImage( buffer, 0, 0, ANCHOR_TOP_LEFT );
         }
     }

}
