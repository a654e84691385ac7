import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

  private void drawWrappedText(Graphics g, String[] messages, int alignLeft, int offsetP, int offsetQ, int countS2)
  {
      // A negative scrollOffset pauses the scroller and draws nothing.
      if(scrollOffset < 0){
      return;
  }
      if(messages == null || messages.length == 0)
      {
          return;
      }
      // Characters per line, from the width at 18 px per character. Each message takes ceil(length
      // / capacity) lines, e.g. 20 characters at capacity 9 need 3 lines. countQ holds the index
      // of each message's first line.
      int capacity = offsetP / 18;
      int additional = offsetQ / 18;
      int countP = 0;
      int ex = 0;
      int[] countQ = new int[messages.length];
      for(int j2 = 0; j2 < messages.length; j2++)
      {
          countQ[j2] = countP;
          countP += messages[j2].length() % capacity != 0 ? messages[j2].length() / capacity + 1 : messages[j2].length() / capacity;
      }

      int countS;
      int countT = 0;
      // While scrollOffset is below offsetQ the text is still rising into the box. After that,
      // lines scroll off the top and the y start is offset by the pixels of the partly scrolled
      // line.
      if(scrollOffset < offsetQ)
      {
          countS = 0;
          ex = Math.min(scrollOffset / 18 + 1, countP);
          countT = 220 - countS2 - scrollOffset;
      } else
      {
          countS = Math.max(0, (scrollOffset - offsetQ) / 18);
          ex = Math.min(countS + additional + 1 + 1, countP);
          countT = 220 - countS2 - offsetQ - (scrollOffset - offsetQ) % 18;
      }
      // A single message that fits on one line is pinned in place instead of scrolling.
      if(messages.length == 1 && messages[0].length() <= capacity)
      {
          countT = 220 - countS2 - offsetQ;
      }
      for(int l1 = countS; l1 < ex; l1++)
      {
          
          // Search messages from the last one back to find the one whose first line is at or
          // before l1.
          for(int j2 = countQ.length - 1; j2 >= 0; j2--)
          {
              if(l1 < countQ[j2])
              {
                  continue;
              }
              String message = messages[j2];
              g.drawString(stripMarker(message.substring((l1 - countQ[j2]) * capacity, Math.min((l1 - countQ[j2]) * capacity + capacity, message.length()))), alignLeft, countT + (l1 - countS) * 21, 17);
              break;
          }
      }

      // Advances one pixel per call and restarts once the first drawn line passes the total line
      // count.
      scrollOffset++;
      if(countS >= countP)
      {
          scrollOffset = 0;
      }
  }
  private void drawPagedText(Graphics g, String m, int countS, int ex, int offsetP, int countT, int ex_2, int offsetK, int texOffsetQ, boolean countU)
  {
      // A page is countS lines of ex characters, and lineCount is the last page index. Length 100
      // with ex 10 and countS 4 gives (99 / 10) / 4 = 2, so pages 0..2.
      lineCount = (byte)((m.length() - 1) / ex / countS);
      int offsetQ = mode * countS * ex;
      if(countU)
      {
          // Typewriter reveal, one character per call, capped at 1000 so the counter stays bounded
          // on long pauses.
          charCount = Math.min(charCount + 1, 1000);
          String v1 = m.substring(offsetQ, Math.min(m.length(), offsetQ + countS * ex));
          String v2 = v1.substring(0, Math.min(charCount, v1.length()));
          // Lines not yet fully revealed are first drawn in offsetK. The revealed part is then
          // drawn over them in texOffsetQ.
          if(v2.length() < v1.length())
          {
              g.setColor(offsetK);
              for(int k = charCount / ex; k < countS; k++)
              {
                  if(k * ex < v1.length())
                  {
                      g.drawString(stripMarker(v1.substring(k * ex, Math.min(v1.length(), k * ex + ex))), offsetP, countT + k * 18, ex_2);
                  }
              }

          } else
          {
              // phase drops to 0 once the whole page is revealed.
              phase = 0;
          }
          g.setColor(texOffsetQ);
          for(int k = 0; k < countS; k++)
          {
              if(k * ex < v2.length())
              {
                  g.drawString(stripMarker(v2.substring(k * ex, Math.min(v2.length(), k * ex + ex))), offsetP, countT + k * 18, ex_2);
              }
          }

      } else
      {
          g.setColor(texOffsetQ);
          for(int k = 0; k < countS; k++)
          {
              if(offsetQ + k * ex < m.length())
              {
                  g.drawString(stripMarker(m.substring(offsetQ + k * ex, Math.min(m.length(), offsetQ + k * ex + ex))), offsetP, countT + k * 18, ex_2);
              }
          }

      }
  }
  /**
   * v must not be empty. A leading character found in chars is dropped before drawing.
   */
  private String stripMarker(String v)
  {
      char ch = v.charAt(0);
      for(int k = 0; k < chars.length; k++)
      {
          if(ch == chars[k])
          {
              return v.substring(1);
          }
      }

      return v;
  }
  
  private int randomInt(int margin)
  {
      // The shift pair clears the sign bit, so the result lies in 0..margin-1. margin must be
      // positive.
      return (random.nextInt() << 1 >>> 1) % margin;
  }
  private void resetScrollBuffers(int x1, int h2, int w2, int y2, int x3, int h3)
    {
        // Runs only once until flagM3 is cleared. Sets the four corners of the 176 x 220 screen
        // clockwise from the top left.
        if(!flagM3)
        {
            flagM3 = true;
            flashCounter = 0;
            clipX[0] = 0;
            clipX[1] = 176;
            clipX[2] = 176;
            clipX[3] = 0;
            clipY[0] = 0;
            clipY[1] = 0;
            clipY[2] = 220;
            clipY[3] = 220;
        }
    }
  private void drawTileMap(Graphics gp, byte myLayer[][], Image myImages[])
  {
      if(myLayer == null || myImages == null)
      {
          return;
      }
      // Clamp the first visible tile so the view never runs past the map edge. With tileWidth 16
      // the view spans 176 / 16 = 11 columns, so on a 40-column map startCol is held to 0..29.
      int startCol = cameraX1 / tileWidth;
      int startRow = cameraY1 / tileHeight;
      startCol = Math.max(0, Math.min(startCol, mapCols - 176 / tileWidth));
      startRow = Math.max(0, Math.min(startRow, mapRows - 176 / tileHeight));
      // the back buffer wraps around; pixelX / pixelY is the camera position inside it
      int pixelX = cameraX1 % (176 + tileWidth);
      int ex = pixelX / tileWidth;
      int pixelY = cameraY1 % (176 + tileHeight);
      int offsetP = pixelY / tileHeight;
      // First row index that wraps to the top of the back buffer. Tiles from this row on are drawn
      // from buffer row 0 instead of below the camera row.
      int texOffsetQ = startRow + fieldM - offsetP;
      // First column index that wraps to the left edge of the back buffer, the column counterpart
      // of texOffsetQ.
      int texOffsetK = startCol + colsVisible - ex;
      // Number of columns and rows scrolled since the last frame. countP and countQ still hold the
      // previous frame's start column and row here.
      int countR = Math.abs(startCol - countP);
      int countS2 = Math.abs(startRow - countQ);
      int i2;
      int j2;
      if(!bufferReady)
      {
          // only the columns and rows that scrolled into view are drawn into the back buffer
    	  if(startCol > countP)
          {
              for(j2 = startRow; j2 < Math.min(startRow + (176 / tileHeight + 1), myLayer.length); j2++)
              {
                  for(i2 = 0; i2 < countR; i2++)
                  {
                      if(myLayer[j2][Math.min(startCol + 176 / tileWidth - i2, myLayer[j2].length - 1)] > 0)
                      {
                          byte countW2 = myLayer[j2][Math.min(startCol + 176 / tileWidth - i2, myLayer[j2].length - 1)];
                          // Tile values 1..myImages.length use image value-1 with argument 20.
                          // Larger values reuse image value-length-1 with argument 0. With 10
                          // images, value 13 draws image 2. Values of 0 or less are empty cells
                          // and are skipped.
                          int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                          int ex_2 = countW2 <= myImages.length ? 20 : 0;
                          if(j2 < texOffsetQ)
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], ((ex == 0 ? colsVisible - 1 : ex - 1) - i2) * tileWidth, (j2 - startRow + offsetP) * tileHeight, 20, ex_2);
                          } else
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], ((ex == 0 ? colsVisible - 1 : ex - 1) - i2) * tileWidth, (j2 - texOffsetQ) * tileHeight, 20, ex_2);
                          }
                      }
                  }

              }

          } else
          if(startCol < countP)
          {
              for(j2 = startRow; j2 < Math.min(startRow + (176 / tileHeight + 1), myLayer.length); j2++)
              {
                  for(i2 = 0; i2 < countR; i2++)
                  {
                      if(myLayer[j2][Math.max(startCol + i2, 0)] > 0)
                      {
                          byte countW2 = myLayer[j2][Math.max(startCol + i2, 0)];
                          int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                          int ex_2 = countW2 <= myImages.length ? 20 : 0;
                          if(j2 < texOffsetQ)
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (ex + i2) * tileWidth, (j2 - startRow + offsetP) * tileHeight, 20, ex_2);
                          } else
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (ex + i2) * tileWidth, (j2 - texOffsetQ) * tileHeight, 20, ex_2);
                          }
                      }
                  }

              }

          }
          if(startRow > countQ){
              for(j2 = startCol; j2 < Math.min(startCol + (176 / tileWidth + 1), myLayer[0].length); j2++)
              {
                  for(i2 = 0; i2 < countS2; i2++)
                  {
                      if(myLayer[Math.min(startRow + 176 / tileHeight - i2, myLayer.length - 1)][j2] > 0)
                      {
                          byte countW2 = myLayer[Math.min(startRow + 176 / tileHeight - i2, myLayer.length - 1)][j2];
                          int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                          int ex_2 = countW2 <= myImages.length ? 20 : 0;
                          if(j2 < texOffsetK)
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (j2 - startCol + ex) * tileWidth, ((offsetP == 0 ? fieldM - 1 : offsetP - 1) - i2) * tileHeight, 20, ex_2);
                          } else
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (j2 - texOffsetK) * tileWidth, ((offsetP == 0 ? fieldM - 1 : offsetP - 1) - i2) * tileHeight, 20, ex_2);
                          }
                      }
                  }

              }
          } else if(startRow < countQ){
              for(j2 = startCol; j2 < Math.min(startCol + (176 / tileWidth + 1), myLayer[0].length); j2++)
              {
                  for(i2 = 0; i2 < countS2; i2++)
                  {
                      if(myLayer[startRow + i2][j2] > 0){
                      byte countW2 = myLayer[startRow + i2][j2];
                      int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                      int ex_2 = countW2 <= myImages.length ? 20 : 0;
                      if(j2 < texOffsetK)
                      {
                          GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (j2 - startCol + ex) * tileWidth, (offsetP - i2) * tileHeight, 20, ex_2);
                      } else
                      {
                          GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (j2 - texOffsetK) * tileWidth, (offsetP - i2) * tileHeight, 20, ex_2);
                      }
                  }
              }

          }
      }
   
          
      } else
      {
          // A full redraw clears the whole wrapped buffer first, because empty cells are never
          // drawn and would keep stale pixels.
          backBufferGraphics = backBuffer.getGraphics();
          backBufferGraphics.setColor(0x101010);
          backBufferGraphics.fillRect(0, 0, 176 + tileWidth, 176 + tileHeight);
          for(j2 = startRow; j2 < Math.min(startRow + (176 / tileHeight + 1), myLayer.length); j2++)
          {
              for(i2 = startCol; i2 < Math.min(startCol + (176 / tileWidth + 1), myLayer[j2].length); i2++)
              {
                  if(myLayer[j2][i2] <= 0)
                  {
                      continue;
                  }
                  byte countW2 = myLayer[j2][i2];
                  int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                  int n = countW2 <= myImages.length ? 20 : 0;
                  if(j2 < texOffsetQ && i2 < texOffsetK)
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (i2 - startCol + ex) * tileWidth, (j2 - startRow + offsetP) * tileHeight, 20,  n);
                  } else if(j2 >= texOffsetQ && i2 >= texOffsetK)
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (i2 - texOffsetK) * tileWidth, (j2 - texOffsetQ) * tileHeight, 20, n);
                  } else if(j2 < texOffsetQ && i2 >= texOffsetK)
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (i2 - texOffsetK) * tileWidth, (j2 - startRow + offsetP) * tileHeight, 20,n);
                  } else
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (i2 - startCol + ex) * tileWidth, (j2 - texOffsetQ) * tileHeight, 20, n);
                  }
              }

          }

          
          
          // After one full redraw, later frames only paint the edge strips that scrolled into
          // view. This works only while countP and countQ track the buffer contents.
          bufferReady = false;
      }
      // The back buffer is (176 + tileWidth) by (176 + tileHeight) and wraps at the camera offset.
      // Four blits stitch its quadrants back into screen order.
      gp.drawImage(backBuffer, -pixelX, -pixelY, 20);
      gp.drawImage(backBuffer, 176 + tileWidth - pixelX, -pixelY, 20);
      gp.drawImage(backBuffer, -pixelX, 176 + tileHeight - pixelY, 20);
      gp.drawImage(backBuffer, 176 + tileWidth - pixelX, 176 + tileHeight - pixelY, 20);

      // Remember this frame's start tile so the next call can tell how far the view scrolled.
      countP = startCol;
      countQ = startRow;
  }

  private void loadResource(int field, String v)
  {
	  // Nothing is loaded unless checksum equals the value derived from strings[7] minus
	  // keyOffset.
	  if(checksum != GameScreen.decodeString(strings[7]) - GameScreen.keyOffset){
		  return;
	  }
      try
      {
          dataStream = new DataInputStream(openResource(getClass(), v));
          int v2;
          // field picks the chunk reader: 0 and 3 read images, 1 and 4 read maps, 2 reads tiles.
          // Reading stops at the 1160851505 end tag or at any unknown tag, which the readers turn
          // into -1.
          do
          {
              switch(field)
              {
              case 0:
              case 3:
                  v2 = readImageChunk(field);
                  break;

              case 1:
              case 4:
                  v2 = readMapChunk(field);
                  break;

              case 2:
                  v2 = readTileChunk();
                  break;

              default:
                  v2 = -1;
                  break;
              }
          } while(v2 != 1160851505 && v2 != -1);
          dataStream.close();
          dataStream = null;
      }
      catch(Exception exception)
      {
          // A read failure is only logged, so the layers and images filled so far are kept.
          System.out.println("Map - loadFile() error: " + exception);
              }

  }
  private int readImageChunk(int index)
  {
      try
      {
          int j5 = 0;
          int v = dataStream.readInt();
          switch(v)
          {
          case 1160851505:
              break;

          default:
              v = -1;
              break;

          case 1412509745:
              // The size chunk must come before the image chunk, since the sheet is cut using
              // tileWidth and tileHeight.
              tileWidth = dataStream.readShort();
              tileHeight = dataStream.readShort();
              break;
              
          case 1345400881:
              short countV = dataStream.readShort();
              short countW = dataStream.readShort();
              for(int i1 = 0; i1 < countV; i1++)
              {
                  byte buffer[] = new byte[dataStream.readInt()];
                  for(int j4 = 0; j4 < buffer.length; j4++)
                  {
                      buffer[j4] = dataStream.readByte();
                  }

                  Image img = Image.createImage(buffer, 0, buffer.length);
                  countT = img.getWidth() / tileWidth;
                  // For field 0 with dogX up to 7 the whole image is kept as the background.
                  // Otherwise it is cut row by row into countW tiles, so countW must be at least
                  // the number of tiles in the sheet.
                  if(index == 0 && dogX <= 7)
                  {
                      backgroundImage = img;
                  } else
                  {
                      // cut the sheet into single tiles
                      digits = new Image[countW];
                      for(int k5 = 0; k5 < img.getHeight() / tileHeight; k5++)
                      {
                          for(int l5 = 0; l5 < img.getWidth() / tileWidth; l5++)
                          {
                              digits[j5] = Image.createImage(tileWidth, tileHeight);
                              digits[j5].getGraphics().drawImage(img, -l5 * tileWidth, -k5 * tileHeight, 20);
                              j5++;
                          }

                      }

                  }
              }

              break;
              
          case 1127297073:
              // These chunk tags carry fixed payloads of 4 and 1 bytes that are skipped unread.
              dataStream.skip(4L);
              break;
              
          case 1311846449:
              dataStream.skip(1L);
              break;
          }
          return v;
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }

  private int readMapChunk(int index)
  {
      try
      {
          int v = dataStream.readInt();
          switch(v)
          {
          default:
              v = -1;
              break;
              
          case 1295069233:
              mapCols = dataStream.readShort();
              mapRows = dataStream.readShort();
              // The map is stored row-major, mapRows rows of mapCols bytes. field 1 fills
              // activeLayer and field 4 fills backLayer.
              byte myData[][] = new byte[mapRows][mapCols];
              for(int i2 = 0; i2 < mapRows; i2++)
              {
                  for(int j2 = 0; j2 < mapCols; j2++)
                  {
                      myData[i2][j2] = dataStream.readByte();
                  }

              }
              if(index == 1)
              {
                  activeLayer = myData;
              } else
              {
                  backLayer = myData;
              }
             
              break;
              
          case 1227960369:
              short v1 = dataStream.readShort();
              groupLists = new Vector(v1);
              for(int i3 = 0; i3 < v1; i3++)
              {
                  short k3 = dataStream.readShort();
                  Vector v3 = new Vector(k3);
                  for(int i4 = 0; i4 < k3; i4++)
                  {                                        
                      // Each group entry is exactly three shorts.
                      short currentGroup[] = new short[3];
                      for(int i5 = 0; i5 < currentGroup.length; i5++)
                      {
                          currentGroup[i5] = dataStream.readShort();
                      }

                      v3.addElement(currentGroup);
                  }

                  groupLists.addElement(v3);
                 
              }

              break;
          }
          return v;
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }

  private int readTileChunk()
  {
      try
      {
          int offsetQ = dataStream.readInt();
          short rectangles[][];
          int countS2;
          switch(offsetQ)
          {
          default:
              offsetQ = -1;
              break;
              
          case 1345400881:
              // Image bytes are prefixed by an int length and appended to imageList in file order.
              countS2 = dataStream.readInt();
              byte buffer[] = new byte[countS2];
              for(int i1 = 0; i1 < countS2; i1++)
              {
                  buffer[i1] = dataStream.readByte();
              }

              Image img = Image.createImage(buffer, 0, buffer.length);
              imageList.addElement(img);              
              break;
              
          case 1227960369:
              // The rectangle count is a signed byte, so at most 127 rectangles of four shorts
              // each.
              countS2 = dataStream.readByte();// rects length
              rectangles = new short[countS2][4];// [length][4]
              for(int i7 = 0; i7 < countS2; i7++)
              {
                  for(int k7 = 0; k7 < rectangles[i7].length; k7++)
                  {
                      rectangles[i7][k7] = dataStream.readShort();
                  }

              }

              messages2.addElement(rectangles);
              break; 
          }
          return offsetQ;
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }
  private void playMusicForLevel(int i, int j)
  {
	  // Levels up to 9 and 34..41 get track 1. Levels 10..33 and 42 on get track 2.
	  if(i > 9 && (i < 34 || i > 41))
      {
          if(i >= 42 || (i >= 10 && i <= 33))
          {
              requestMusic(2, j, false);
              System.out.println("play music_game2");
          }
      } else
      {
          requestMusic(1, j, false);
          System.out.println("play music_game1");
      }
  }

  private void requestMusic(int m, int i, boolean flag)
  {
	  exiting = false;
      byte back = currentMusic;
      currentMusic = (byte)m;
      // currentMusic is always updated. A change is signalled through exiting only when flag
      // forces it, or when flagAA is 0 and the track differs.
      if((flagAA == 0 && m == back || flagAA == 1) && !flag)
          return;
      exiting = true;
      fadeStep = i;
  }
  private void setVolume(int level)
  {
      // Volume is only touched while flagAA is 0.
      if(flagAA == 0)
          volumeControl.setLevel(level);
  }
  private void stopMusicPlayer()
  {
      // With flagAA at 1 no player is released.
      if(flagAA == 1)
          return;
  
      try
      {
          if(musicPlayer != null)
          {
              musicPlayer.stop();
              musicPlayer.deallocate();
              musicPlayer = null;
              volumeControl = null;
          }
      }
      catch(Exception exception)
      {
          exception.printStackTrace();
      }
  }

  final void saveGame()
  {
      try
      {
          openStore();
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          DataOutputStream stream1 = new DataOutputStream(stream);
          // Field order and widths must match loadGame exactly: short, byte, int, int, int, int,
          // short.
          stream1.writeShort(player.level);
          stream1.writeByte(ammo2);
          stream1.writeInt(bonusStrength);
          stream1.writeInt(bestScore);
          stream1.writeInt(player.score);
          stream1.writeInt(player.coins);
          stream1.writeShort(player.stars);
          byte[] bs = stream.toByteArray();
          // The save always lives in record 1, the first record added to an empty store.
          if(isStoreEmpty())
          {
              recordStore.addRecord(bs, 0, bs.length);
          } else
          {
              recordStore.setRecord(1, bs, 0, bs.length);
          }
          stream.close();
          stream1.close();
          closeStore();
      }
      catch(Exception exception)
      {
          exception.printStackTrace();
      }
  }

  private void openStore()
  {
      try
      {
          recordStore = RecordStore.openRecordStore("ctv_sms", true);
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }

  private void loadGame()
  {
      try
      {
          openStore();
          if(!isStoreEmpty())
          {
              byte[] record = recordStore.getRecord(1);
              ByteArrayInputStream stream = new ByteArrayInputStream(record);
              DataInputStream stream1 = new DataInputStream(stream);
              // stored values only ever raise the current ones
              player.level = (short)Math.max(player.level, stream1.readShort());
              ammo2 = (byte)Math.max(ammo2, stream1.readByte());
              bonusStrength = Math.max(bonusStrength, stream1.readInt());
              bestScore = Math.max(bestScore, stream1.readInt());
              player.score = Math.max(player.score, stream1.readInt());
              player.coins = Math.max(player.coins, stream1.readInt());
              player.stars = (short)Math.max(player.stars, stream1.readShort());
              player.maxLevel = (short)Math.max(player.level, player.maxLevel);
              stream.close();
              stream1.close();
          }
          closeStore();
      }
      catch(Exception exception)
      {
          exception.printStackTrace();
      }
  }

  short scrollOffset;
  private byte mode;
  private byte lineCount;
  private String labels[];
  private byte phase;
  private short charDelay;
  private byte lives;
  private long lastTick;
  private byte animLimit;
  private Sprite focusSprite;
  private byte flagS;
  private byte byteRow[];
  Sprite player;
  private byte flagF;
  private byte flagG;
  private byte flagH;
  private byte flagL;
  private short tileWidth;
  private short tileHeight;
  private VolumeControl volumeControl;
  private int fadeStep;
  private Player musicPlayer;
  private byte currentMusic;
  private byte flagAA;

  private RecordStore recordStore;

    private DataInputStream dataStream;
    private Random random;
    int bonusStrength;
    int bestScore;
    byte ammo2;
    private short dogX;
    private int charCount;
    private char chars[];
    private boolean flagM3;
    private int flashCounter;
    private int clipX[];
    private int clipY[];
    private short mapCols;
    private short mapRows;
    private byte activeLayer[][];
    private byte backLayer[][];
    private Image backgroundImage;
    private Image digits[];
    public static int cameraX1;
    public static int cameraY1;
    private Vector messages2;
    private Vector groupLists;
    private Vector imageList;
    private Image backBuffer;
    private Graphics backBufferGraphics;// must use this to draw background before draw on gp
    private boolean bufferReady;
    private int countP;
    private int countQ;
    private int colsVisible;
    private int fieldM;
    private int countT;
    private boolean exiting;
    
 private static String[] strings;
 private static long keyOffset;
    private int checkResult;
    private int checkState;
 private static long checksum = 1003187502;
}
