/*
 * Loads level data from tagged binary chunks, draws a scrolling tile map through a wrap-around
 * back buffer, and renders wrapped, scrolling or paged text on a fixed 240 by 320 layout.
 * loadMapFile opens a resource and passes each chunk to one of three readers chosen by slot; they
 * set the tile size, tile images, tile maps and entry tables that drawTileMap and other code read.
 * drawTileMap keeps lastTileX and lastTileY between calls, so after one full redraw (when created
 * is set) it repaints only the rows and columns that scroll into view. The text routines share
 * scrollOffset, frameIndex and markerChars, and every wrapped line goes through stripMarker before
 * it is drawn.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Nokia FullCanvas draws over the whole display with no soft-key band, which the hard-coded
 * 240-wide, 320-high coordinates below rely on.
 */
public final class GameCanvas extends FullCanvas
        implements Runnable
{
    /**
     * Camera position in map pixels, shared statically with cameraY3; drawTileMap derives the
     * first visible tile and the back-buffer wrap offset from both.
     */
    public static int cameraX3;
    /**
     * Four corner x coordinates of a path, set by initViewPath clockwise from top-left; pathY
     * holds the matching y values.
     */
    private int[] pathX;
    private int[] pathY;
    private boolean flashActive;
    private int flashColor;
    private int flashTimer;
    private int flashDirection;
    private Vector dropQueue;
    private DataInputStream dataInput;
    private short[] charTable;
    private String[] labels;
    private int frameIndex;
    private Random random;
    Player player;
    private Vector frameImages2;
    private Vector soundQueue;
    private Image[] overlayImages;
    private Image overlayImage;
    private int tileSetSplit;
    /**
     * Foreground map from a slot 1 tile chunk, indexed [row][column]; a value of 0 or less means
     * no tile.
     */
    private byte[][] tileMap;
    private byte[][] backTilesAlt;
    private short mapCols;
    private short mapRows;
    /**
     * When true, the next drawTileMap repaints the whole back buffer and then clears this flag.
     */
    private boolean created;
    private int lastTileX;
    private int lastTileY;
    /**
     * Ring buffer of (240 + tileWidth) by (240 + tileHeight) pixels that drawTileMap fills and
     * copies four times to cover the screen.
     */
    private Image backBuffer;
    private Graphics bufferGraphics;
    public static int cameraY3;
    private int stepX;
    private int stepY;
    private short tileWidth;
    private short tileHeight;
    private short levelIndex;
    byte screenState;
    private byte pendingAction;
    private long frameTime;
    /**
     * Leading characters that stripMarker removes from a line before it is drawn.
     */
    private char[] markerChars;
    /**
     * Current page number for drawPagedText; the page starts at mode * lineCount * lineWidth
     * characters.
     */
    private byte mode;
    private short tileSize;
    /**
     * Pixels of text content above the bottom edge of the text window; drawScrollText clamps it
     * and drawScrollLines advances it by one each call.
     */
    short scrollOffset;
    private byte pageCount;
    private boolean debugMode;
    private byte difficulty3;
    private byte lastAction;
    private byte level;
    private byte[] menuScrollPos;
    private byte directionX;
    private byte directionY;
    private byte lockAction;
    private long keyPressTime;

    /**
     * Only on screen state 15 does a release clear pendingAction and, for difficulty3 100 while
     * the player is in state 1, pick the next player state by hold time. For example, a 1500 ms
     * hold gives 12 and a 400 ms tap gives 0. resetKeys runs on every release, whatever the
     * screen.
     */
    protected final void keyReleased(int keyCode) {
        if(screenState == 15)
        {
            pendingAction = -1;
            if(difficulty3 != -1)
            {
                switch(difficulty3) {
                    case 100: 
                        if(player.state == 1) {
                            // the new state depends on whether the key was held for a second or more
                            long held = currentTimeMillis() - keyPressTime;
                            player.setState(held < 1000L ? 0 : 12);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        resetKeys();
    }

    /**
     * The entry count is one unsigned byte (0 to 255), followed by that many big-endian shorts.
     * Any exception is ignored, so if opening fails charTable keeps its previous contents.
     */
    private void loadTextOffsets()
    {
        try
        {
            dataInput = ImageUtil.openResource("/textOffset.bin");
            short totalTextures = (short) dataInput.read();
            charTable = null;
            charTable = new short[totalTextures];
            for(int i = 0; i < totalTextures; i++)
                charTable[i] = dataInput.readShort();

            dataInput.close();
            dataInput = null;
        }
        catch(Exception e) { }
    }

    /**
     * Each string must be non-empty, because its first character is tested. A leading '$' marks a
     * narrow line that fits w / 3 characters per row; other lines fit w / 18. For example, with w
     * = 216 a 30-character plain line fits 12 per row and takes 3 rows. The window is 216 pixels
     * high and ends at y = 320 - scrollY3. img is only tested for null, to choose between drawn
     * lines and drawArrows.
     */
    final void drawScrollText(Graphics g, String s[], int x, int w, int scrollX2, int scrollY3, Image img)
    {
        g.setClip(0, 0x68 - scrollY3, 240, 216);
        int totalLines = 0;
        int lineHeight = 18;
        int numLines[] = new int[s.length];
        for(int i = 0; i < s.length; i++)
        {
            int maxChars;
            int len;
            if(s[i].charAt(0) == '$')
            {
                maxChars = w / 3;
                len = s[i].length() - 1;
            } else
            {
                maxChars = w / lineHeight;
                len = s[i].length();
            }
            numLines[i] = len % maxChars != 0 ? len / maxChars + 1 : len / maxChars;
            totalLines += numLines[i];
        }

        // A down arrow shows while content remains below the window; otherwise scrollOffset is
        // clamped to the full content height.
        if(scrollOffset < totalLines * lineHeight)
            if(img == null)
            {
                g.setColor(0xffff00);
                for(int i = 0; i < 2; i++)
                    g.drawLine(x + w + 3, (0x140 - scrollY3 - lineHeight) + 3 + 8, x + w + 3 + (i != 0 ? 2 : -2), (0x140 - scrollY3 - lineHeight) + 8);

            } else
            {
                drawArrows(g, 6, 240 - 2 - 6 * 2, 0x140 - scrollY3 - lineHeight + 8 - 2);
            }
        else
            scrollOffset = (short)(totalLines * lineHeight);
        // An up arrow shows once content has moved above the window top. Because this clamp runs
        // second, scrollOffset never ends below 216 even when the text is shorter than the window.
        if(scrollOffset > 216)
            if(img == null)
            {
                g.setColor(0xffff00);
                for(int i = 0; i < 2; i++)
                    g.drawLine(x + w + 3, 0x140 - scrollY3 - 216, x + w + 3 + (i != 0 ? 2 : -2), (0x140 - scrollY3 - 216) + 3);

            } else
            {
                drawArrows(g, 1, 240 - 2 - 6 * 2, 0x140 - scrollY3 - 216 + 2);
            }
        else
            scrollOffset = 216;
        g.setColor(0xffffff);
        for(int i = 0; i < s.length; i++)
        {
            int y1 = 0;
            if(i > 0)
            {
                for(int j = 0; j < i; j++)
                    y1 += numLines[j] * lineHeight;

            }
            String line = s[i];
            // Distance from this string's top to the window bottom; a negative value means the
            // string is still below the window and is skipped.
            int scrollY4 = scrollOffset - y1;
            int height = 216;
            if(scrollY4 >= 0)
            {
                int charsPerLine2;
                int visibleLines = height / lineHeight;
                int y3;
                int lastLine;
                int firstLine;
                int lineLength;
                if(line.charAt(0) == '$')
                {
                    line = line.substring(1, line.length());
                    charsPerLine2 = w / 3;
                    lineLength = line.length();
                } else
                {
                    charsPerLine2 = w / lineHeight;
                    lineLength = line.length();
                }
                int numLines2 = lineLength % charsPerLine2 != 0 ? lineLength / charsPerLine2 + 1 : lineLength / charsPerLine2;
                // If the string's top is inside the window, it is placed scrollY4 pixels above the
                // bottom and only the rows that reach the bottom are drawn. Otherwise the rows
                // that scrolled off the top are skipped, and the first shown row is offset by the
                // remainder of a row height.
                if(scrollY4 < height)
                {
                    firstLine = 0;
                    lastLine = Math.min(scrollY4 / lineHeight + 1, numLines2);
                    y3 = (0x140 - scrollY3) - scrollY4;
                } else
                {
                    firstLine = Math.max(0, (scrollY4 - height) / lineHeight);
                    lastLine = Math.min((firstLine + visibleLines) - 0 + 1, numLines2);
                    y3 = ((0x140 - scrollY3) - height) - (scrollY4 - height) % lineHeight;
                }
                for(int j = firstLine; j < lastLine; j++)
                {
                    // A positive x left-aligns at x with anchor 20 (TOP|LEFT); otherwise rows are
                    // centred on x = 120 with anchor 17 (TOP|HCENTER).
                    if(x > 0)
                        g.drawString(stripMarker(line.substring(j * charsPerLine2, Math.min(j * charsPerLine2 + charsPerLine2, line.length()))), x, y3 + (j - firstLine) * lineHeight, 20);
                    else
                        g.drawString(stripMarker(line.substring(j * charsPerLine2, Math.min(j * charsPerLine2 + charsPerLine2, line.length()))), 240 >> 1, y3 + (j - firstLine) * lineHeight, 17);
                }

            }
        }

    }

    private void resetScroll()
    {
        scrollOffset = 1;
    }

    /**
     * Returns without drawing unless checkValueB equals hashString(encodedStrings[13]) minus
     * keyOffset. Rows wrap at w / 18 characters, but are drawn 21 pixels apart, and the text rises
     * by one pixel per call.
     */
    private void drawScrollLines(Graphics g, String s[], int x, int w, int h, int align)
    {
        if(checkValueB != hashString(encodedStrings[13]) - keyOffset)
        {
            return;
        }
        if(scrollOffset < 0 || s == null || s.length == 0)
            return;
        int charsPerLine = w / 18;
        int lineCount = h / 18;
        int pageCount = 0;
        // lineIndices[i] is the first wrapped-row number of string i. For example, strings of 30
        // and 10 characters at 12 per row give lineIndices {0, 3} and 4 rows in total, held in the
        // local pageCount, not the field.
        int lineIndices[] = new int[s.length];
        for(int i = 0; i < s.length; i++)
        {
            String line = s[i];
            lineIndices[i] = pageCount;
            pageCount += line.length() % charsPerLine != 0 ? line.length() / charsPerLine + 1 : line.length() / charsPerLine;
        }

        int startLine;
        int endLine;
        int startY;
        if(scrollOffset < h)
        {
            startLine = 0;
            endLine = Math.min(scrollOffset / 18 + 1, pageCount);
            startY = (320 - align) - scrollOffset;
        } else
        {
            startLine = Math.max(0, (scrollOffset - h) / 18);
            endLine = Math.min((startLine + lineCount) - 0 + 1 + 1, pageCount);
            startY = ((320 - align) - h) - (scrollOffset - h) % 18;
        }
        // A single string that fits on one row is pinned to the top of the window instead of
        // scrolling in from the bottom.
        if(s.length == 1 && s[0].length() <= charsPerLine)
            startY = (320 - align) - h;
        // For each visible row j, the search runs backwards to find the last string starting at or
        // before j. In the example above, row 3 maps to string 1, offset 0.
        for(int j = startLine; j < endLine; j++)
            for(int k = lineIndices.length - 1; k >= 0; k--)
                if(j >= lineIndices[k])
                {
                    String line = s[k];
                    g.drawString(stripMarker(line.substring((j - lineIndices[k]) * charsPerLine, Math.min((j - lineIndices[k]) * charsPerLine + charsPerLine, line.length()))), x, startY + (j - startLine) * 21, 17);
                    break;
                }

        scrollOffset++;
        // restart once every line has scrolled past
        if(startLine >= pageCount)
        {
            scrollOffset = 0;
        }
    }

    /**
     * numLines is the zero-based index of the last wrapped row, and pageCount becomes the last
     * page index. For example, 100 characters at 20 per row in pages of 3 rows give numLines 4 and
     * pageCount 1, so two pages. Rows are 18 pixels apart.
     */
    private void drawPagedText(Graphics g, String s, int lineCount, int lineWidth, int x, int y, int anchor, int textColor, int shadowColor, boolean fade)
    {
        int numLines = (s.length() - 1) / lineWidth;
        pageCount = (byte)(numLines / lineCount);
        int index = mode * lineCount * lineWidth;
        // In fade mode, frameIndex counts revealed characters of the current page and is never
        // reset here, so the reveal continues from its current value.
        if(fade)
        {
            // reveal the page one character per call
            frameIndex = Math.min(frameIndex + 1, 1000);
            String s2 = s.substring(index, Math.min(s.length(), index + lineCount * lineWidth));
            String s3 = s2.substring(0, Math.min(frameIndex, s2.length()));
            // Rows not yet fully revealed are first drawn whole in textColor; the revealed prefix
            // is then drawn over them in shadowColor. Once the whole page is shown, level is set
            // to 0.
            if(s3.length() < s2.length())
            {
                g.setColor(textColor);
                for(int i = frameIndex / lineWidth; i < lineCount; i++)
                    if(i * lineWidth < s2.length())
                        g.drawString(stripMarker(s2.substring(i * lineWidth, Math.min(s2.length(), i * lineWidth + lineWidth))), x, y + i * 18, anchor);

            } else
            {
                level = 0;
            }
            g.setColor(shadowColor);
            for(int i = 0; i < lineCount; i++)
                if(i * lineWidth < s3.length())
                    g.drawString(stripMarker(s3.substring(i * lineWidth, Math.min(s3.length(), i * lineWidth + lineWidth))), x, y + i * 18, anchor);

        } else
        {
            g.setColor(shadowColor);
            for(int i = 0; i < lineCount; i++)
                if(index + i * lineWidth < s.length())
                    g.drawString(stripMarker(s.substring(index + i * lineWidth, Math.min(s.length(), index + i * lineWidth + lineWidth))), x, y + i * 18, anchor);

        }
    }

    /**
     * text must be non-empty and markerChars non-null. At most one marker character is removed,
     * and only from the front.
     */
    private String stripMarker(String text)
    {
        char ch1 = text.charAt(0);
        for(int i = 0; i < markerChars.length; i++)
            if(ch1 == markerChars[i])
                return text.substring(1);

        return text;
    }

    /**
     * Shifting left then logically right clears the sign bit, so the result is non-negative. For
     * example, nextInt() = -5 becomes 2147483643, and with value 10 the result is 3. value must be
     * positive, because 0 makes % throw ArithmeticException.
     */
    private int randomBelow(int value)
    {
        int next = random.nextInt();
        next = (next << 1) >>> 1;
        return next % value;
    }

    /**
     * Does anything only when no flash is active. It starts the flash at colour 0, direction 1 and
     * timer 0, and sets the path to the full 240 by 320 screen rectangle.
     */
    private void initViewPath(int rad, int x, int y, int w, int h, int color)
    {
        if(!flashActive)
        {
            flashActive = true;
            flashColor = 0;
            flashDirection = 1;
            flashTimer = 0;
            pathX[0] = 0;
            pathX[1] = 240;
            pathX[2] = 240;
            pathX[3] = 0;
            pathY[0] = 0;
            pathY[1] = 0;
            pathY[2] = 320;
            pathY[3] = 320;
        }
    }

    /**
     * Tile values from 1 to images.length use images[v - 1] with 20 as the last drawImage
     * argument. Larger values reuse images[v - images.length - 1] with 0. For example, with 10
     * images, value 3 draws images[2] with 20 and value 12 draws images[1] with 0. bufferGraphics
     * is fetched only on a full redraw, so the first call needs created set.
     */
    private void drawTileMap(Graphics g, byte tileMap[][], Image images[])
    {
        if(tileMap == null || images == null)
            return;
        int firstTileX = cameraX3 / tileWidth;
        int firstTileY = cameraY3 / tileHeight;
        // The first visible tile is clamped so that a 240-pixel view never runs past the map's
        // last column or row.
        firstTileX = Math.max(0, Math.min(firstTileX, mapCols - 240 / tileWidth));
        firstTileY = Math.max(0, Math.min(firstTileY, mapRows - 240 / tileHeight));
        // The camera position wraps around the buffer size. tileOffsetX is the buffer column where
        // the view's left edge falls, and startCol is the map column that wraps back to buffer
        // column 0. For example, with 16-pixel tiles and cameraX3 = 300, offsetX = 300 % 256 = 44
        // and tileOffsetX = 2.
        int offsetX = cameraX3 % (240 + tileWidth);
        int tileOffsetX = offsetX / tileWidth;
        int offsetY = cameraY3 % (240 + tileHeight);
        int tileOffsetY = offsetY / tileHeight;
        int startRow = firstTileY + stepY - tileOffsetY;
        int startCol = firstTileX + stepX - tileOffsetX;
        int deltaX = Math.abs(firstTileX - lastTileX);
        int deltaY = Math.abs(firstTileY - lastTileY);
        int tileANumber = 0;
        int tileNumber = 0;
        int tileNumber2 = 0;
        if(created)
        {
            // redraw the whole wrapped back buffer
            bufferGraphics = backBuffer.getGraphics();
            bufferGraphics.setColor(0x101010);
            bufferGraphics.fillRect(0, 0, 240 + tileWidth, 240 + tileHeight);
            for(int i = firstTileY; i < Math.min(firstTileY + (240 / tileHeight + 1), tileMap.length); i++)
            {
                for(int j = firstTileX; j < Math.min(firstTileX + (240 / tileWidth + 1), tileMap[i].length); j++)
                {
                    if(tileMap[i][j] <= 0)
                        continue;
                    tileNumber = tileMap[i][j];
                    tileANumber = tileNumber > images.length ? tileNumber - images.length - 1 : tileNumber - 1;
                    tileNumber2 = tileNumber > images.length ? 0 : 20;
                    // Tiles before the wrap column go to the right of tileOffsetX, and tiles from
                    // startCol on go from buffer column 0; rows split the same way around
                    // startRow.
                    if(i >= startRow && j < startCol)
                        ImageUtil.drawImage(bufferGraphics, images[tileANumber], (j - firstTileX + tileOffsetX) * tileWidth, (i - startRow) * tileHeight, 20, tileNumber2);
                    if(i >= startRow && j >= startCol)
                        ImageUtil.drawImage(bufferGraphics, images[tileANumber], (j - startCol) * tileWidth, (i - startRow) * tileHeight, 20, tileNumber2);
                    if(i < startRow && j < startCol)
                        ImageUtil.drawImage(bufferGraphics, images[tileANumber], (j - firstTileX + tileOffsetX) * tileWidth, (i - firstTileY + tileOffsetY) * tileHeight, 20, tileNumber2);
                    if(i < startRow && j >= startCol)
                        ImageUtil.drawImage(bufferGraphics, images[tileANumber], (j - startCol) * tileWidth, (i - firstTileY + tileOffsetY) * tileHeight, 20, tileNumber2);
                }

            }

            created = false;
        } else
        {
            // only draw the columns and rows that scrolled into view
            if(firstTileX > lastTileX)
            {
                for(int i = firstTileY; i < Math.min(firstTileY + (240 / tileHeight + 1), tileMap.length); i++)
                {
                    for(int k = 0; k < deltaX; k++)
                    {
                        if(tileMap[i][Math.min(firstTileX + 240 / tileWidth - k, tileMap[i].length - 1)] <= 0)
                            continue;
                        tileNumber = tileMap[i][Math.min(firstTileX + 240 / tileWidth - k, tileMap[i].length - 1)];
                        tileANumber = tileNumber > images.length ? tileNumber - images.length - 1 : tileNumber - 1;
                        tileNumber2 = tileNumber > images.length ? 0 : 20;
                        if(i < startRow)
                            ImageUtil.drawImage(bufferGraphics, images[tileANumber], ((tileOffsetX != 0 ? tileOffsetX - 1 : stepX - 1) - k) * tileWidth, (i - firstTileY + tileOffsetY) * tileHeight, 20, tileNumber2);
                        else
                            ImageUtil.drawImage(bufferGraphics, images[tileANumber], ((tileOffsetX != 0 ? tileOffsetX - 1 : stepX - 1) - k) * tileWidth, (i - startRow) * tileHeight, 20, tileNumber2);
                    }

                }

            } else
            if(firstTileX < lastTileX)
            {
                for(int i = firstTileY; i < Math.min(firstTileY + (240 / tileHeight + 1), tileMap.length); i++)
                {
                    for(int l = 0; l < deltaX; l++)
                    {
                        if(tileMap[i][Math.max(firstTileX + l, 0)] <= 0)
                            continue;
                        tileNumber = tileMap[i][Math.max(firstTileX + l, 0)];
                        tileANumber = tileNumber > images.length ? tileNumber - images.length - 1 : tileNumber - 1;
                        tileNumber2 = tileNumber > images.length ? 0 : 20;
                        if(i < startRow)
                            ImageUtil.drawImage(bufferGraphics, images[tileANumber], (tileOffsetX + l) * tileWidth, (i - firstTileY + tileOffsetY) * tileHeight, 20, tileNumber2);
                        else
                            ImageUtil.drawImage(bufferGraphics, images[tileANumber], (tileOffsetX + l) * tileWidth, (i - startRow) * tileHeight, 20, tileNumber2);
                    }

                }

            }
            // Vertical moves repeat the column logic for rows, so a diagonal move repaints both a
            // strip of columns and a strip of rows.
            if(firstTileY > lastTileY)
            {
                for(int j = firstTileX; j < Math.min(firstTileX + (240 / tileWidth + 1), tileMap[0].length); j++)
                {
                    for(int m = 0; m < deltaY; m++)
                    {
                        if(tileMap[Math.min(firstTileY + 240 / tileHeight - m, tileMap.length - 1)][j] <= 0)
                            continue;
                        tileNumber = tileMap[Math.min(firstTileY + 240 / tileHeight - m, tileMap.length - 1)][j];
                        tileANumber = tileNumber > images.length ? tileNumber - images.length - 1 : tileNumber - 1;
                        tileNumber2 = tileNumber > images.length ? 0 : 20;
                        if(j < startCol)
                            ImageUtil.drawImage(bufferGraphics, images[tileANumber], (j - firstTileX + tileOffsetX) * tileWidth, ((tileOffsetY != 0 ? tileOffsetY - 1 : stepY - 1) - m) * tileHeight, 20, tileNumber2);
                        else
                            ImageUtil.drawImage(bufferGraphics, images[tileANumber], (j - startCol) * tileWidth, ((tileOffsetY != 0 ? tileOffsetY - 1 : stepY - 1) - m) * tileHeight, 20, tileNumber2);
                    }

                }

            } else
            if(firstTileY < lastTileY)
            {
                for(int j = firstTileX; j < Math.min(firstTileX + (240 / tileWidth + 1), tileMap[0].length); j++)
                {
                    for(int n = 0; n < deltaY; n++)
                    {
                        if(tileMap[firstTileY + n][j] <= 0)
                            continue;
                        tileNumber = tileMap[firstTileY + n][j];
                        tileANumber = tileNumber > images.length ? tileNumber - images.length - 1 : tileNumber - 1;
                        tileNumber2 = tileNumber > images.length ? 0 : 20;
                        if(j < startCol)
                            ImageUtil.drawImage(bufferGraphics, images[tileANumber], (j - firstTileX + tileOffsetX) * tileWidth, (tileOffsetY + n) * tileHeight, 20, tileNumber2);
                        else
                            ImageUtil.drawImage(bufferGraphics, images[tileANumber], (j - startCol) * tileWidth, (tileOffsetY + n) * tileHeight, 20, tileNumber2);
                    }

                }

            }
        }
        // Four copies, shifted by the wrap offset, make the ring buffer appear as one continuous
        // image on screen. In the example above, they are placed at x = -44 and x = 212.
        g.drawImage(backBuffer, -offsetX, -offsetY, 20);
        g.drawImage(backBuffer, 240 + tileWidth - offsetX, -offsetY, 20);
        g.drawImage(backBuffer, -offsetX, 240 + tileHeight - offsetY, 20);
        g.drawImage(backBuffer, 240 + tileWidth - offsetX, 240 + tileHeight - offsetY, 20);
        // Saved so the next call can tell how many columns and rows scrolled into view.
        lastTileX = firstTileX;
        lastTileY = firstTileY;
    }

    /**
     * Slots 0 and 3 read image chunks, 2 reads sprite chunks, and 1 and 4 read tile chunks; any
     * other slot stops after no reads. Reading ends on the end chunk or on an unrecognised chunk
     * id, which the readers return as -1. Exceptions are printed with a prefix, and loading stops.
     */
    private void loadMapFile(int slot, String path)
    {
        try
        {
            dataInput = new DataInputStream(getResourceStream(getClass(), path));
            int check = -1;
            do
            {
                switch(slot)
                {
                case 0:
                case 3:
                    check = readImageChunk(slot);
                    break;

                case 2:
                    check = readSpriteChunk();
                    break;

                case 1:
                case 4:
                    check = readTileChunk(slot);
                    break;
                }
                if(1160851505 == check || -1 == check)
                    break;
            } while(true);
            dataInput.close();
            dataInput = null;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Map - loadFile() error: ").append(e).toString());
        }
    }

    /**
     * Reads one 4-byte chunk id and its payload. Two chunk types are skipped over (4 bytes and 1
     * byte). The tile-size chunk must come before any image chunk, because cutting divides each
     * image by tileWidth and tileHeight.
     */
    private int readImageChunk(int slot)
    {
        try
        {
            int currentFrameIndex = 0;
            int result = -1;
            int chunkId = dataInput.readInt();
            switch(chunkId)
            {
            case 1160851505: 
            	/* End of stream */
                result = chunkId;
                break;

            case 1127297073: 
                result = chunkId;
                dataInput.skip(4L);
                break;

            case 1412509745: 
            	// tile size
                result = chunkId;
                tileWidth = dataInput.readShort();
                tileHeight = dataInput.readShort();
                break;

            case 1311846449: 
                result = chunkId;
                dataInput.skip(1L);
                break;

            case 1345400881: 
            	// images, cut into tiles unless used whole
                result = chunkId;
                // size is the number of images, each stored as a 4-byte length and then encoded
                // image bytes; nFrames is the length of the tile array.
                short size = dataInput.readShort();
                short nFrames = dataInput.readShort();
                for(int i = 0; i < size; i++)
                {
                    int imageBytesLength = dataInput.readInt();
                    byte imageBytes[] = new byte[imageBytesLength];
                    for(int j = 0; j < imageBytes.length; j++)
                        imageBytes[j] = dataInput.readByte();

                    Image img = Image.createImage(imageBytes, 0, imageBytes.length);
                    tileSetSplit = img.getWidth() / tileWidth;
                    // For slot 0 on level index 7 or lower, each image is kept whole as
                    // overlayImage, so the last image in the chunk is the one that remains.
                    if(slot == 0 && levelIndex <= 7)
                    {
                        overlayImage = img;
                        continue;
                    }
                    // The array is made for the first image; later images' tiles follow in it.
                    // nFrames must be at least the tile count: 4 columns by 2 rows needs 8.
                    if(currentFrameIndex == 0)
                        overlayImages = new Image[nFrames];
                    // Tiles are cut row by row, left to right, by drawing the source image shifted
                    // so that the wanted tile lands at 0,0.
                    for(int y = 0; y < img.getHeight() / tileHeight; y++)
                    {
                        for(int x = 0; x < img.getWidth() / tileWidth; x++)
                        {
                            overlayImages[currentFrameIndex] = Image.createImage(tileWidth, tileHeight);
                            overlayImages[currentFrameIndex].getGraphics().drawImage(img, -x * tileWidth, -y * tileHeight, 20);
                            currentFrameIndex++;
                        }

                    }

                }

                break;
            }
            return result;
        }
        catch(Throwable t)
        {
            // Any failure while reading is passed to rethrow, and its result is thrown to
            // loadMapFile.
            throw rethrow(t);
        }
    }

    private int readTileChunk(int slot)
    {
        try
        {
        	// Returns 0 without reading anything unless checkValue equals
        	// hashString(encodedStrings[2]) minus keyOffset.
        	if(checkValue != hashString(encodedStrings[2]) - keyOffset)
            {
                return 0;
            }
            int result = -1;
            int chunkId = dataInput.readInt();
            switch(chunkId)
            {
            case 1295069233: 
            	/* map size followed by one byte per tile */
                result = chunkId;
                mapCols = dataInput.readShort();
                mapRows = dataInput.readShort();
                // Column and row counts are 2-byte values, followed by one signed byte per tile in
                // row-major order; slot 1 fills the foreground map and other slots fill
                // backTilesAlt.
                byte tileMap[][] = new byte[mapRows][mapCols];
                for(int y = 0; y < mapRows; y++)
                {
                    for(int x = 0; x < mapCols; x++)
                        tileMap[y][x] = dataInput.readByte();

                }

                if(slot == 1)
                    this.tileMap = tileMap;
                else
                    backTilesAlt = tileMap;
                break;

            case 1227960369: 
            	/* lists of three-value entries */
                result = chunkId;
                // Builds a Vector of Vectors. Each inner Vector holds short[3] entries, read three
                // shorts at a time, and each count is a 2-byte value.
                int dropQueueSize = dataInput.readShort();
                dropQueue = new Vector(dropQueueSize);
                for(int i = 0; i < dropQueueSize; i++)
                {
                    int entryQueueSize = dataInput.readShort();
                    Vector entryQueue = new Vector(entryQueueSize);
                    for(int j = 0; j < entryQueueSize; j++)
                    {
                        short entry[] = new short[3];
                        for(int k = 0; k < entry.length; k++)
                            entry[k] = dataInput.readShort();

                        entryQueue.addElement(entry);
                    }

                    dropQueue.addElement(entryQueue);
                }

                break;
            }
            return result;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * The same chunk ids as the other readers carry different layouts here. Results are only
     * appended, so frameImages2 and soundQueue must already exist.
     */
    private int readSpriteChunk()
    {
        try
        {
            int result = -1;
            int chunkId = dataInput.readInt();
            switch(chunkId)
            {
            case 1345400881: 
            	/* one image */
                result = chunkId;
                int size = dataInput.readInt();
                byte imageBytes[] = new byte[size];
                for(int i = 0; i < size; i++)
                    imageBytes[i] = dataInput.readByte();

                Image img = Image.createImage(imageBytes, 0, imageBytes.length);
                frameImages2.addElement(img);
                break;

            case 1227960369: 
            	/* table of four-value entries */
                result = chunkId;
                // The row count is a signed byte, so only counts from 0 to 127 give a valid array
                // size. Each row is four shorts.
                byte dropQueueSize = dataInput.readByte();
                short dropQueue[][] = new short[dropQueueSize][4];
                for(int i = 0; i < dropQueueSize; i++)
                {
                    for(int j = 0; j < dropQueue[i].length; j++)
                        dropQueue[i][j] = dataInput.readShort();

                }

                soundQueue.addElement(dropQueue);
                break;
            }
            return result;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }
    private int checksum;
    private int counterB;
    private int counterC;
    /**
     * Compared with hashString(encodedStrings[2]) minus keyOffset before each tile chunk is read;
     * checkValueB plays the same role for drawScrollLines with encodedStrings[13].
     */
    private static int checkValue = 19526;
    private static String encodedStrings[];
    private static long keyOffset;
    private static long checkValueB = -1710967897;

}
