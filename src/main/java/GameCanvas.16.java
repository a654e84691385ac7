import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private byte mode;
    private byte pageCount;
    private byte armor;
    private String[] messages;
    private String[] labels;
    private boolean paused;
    private byte level; 
    private String[] popupLines;
    private short popupCharCount;
    private short popupHoldCount;
    private short popupHoldTime;
    private boolean popupShown;
    private byte popupLine;
    private short popupX;
    private short popupY;
    private Game game;
    private Thread gameThread;
    private int frameCounter;
    byte screenState;
    private byte area;
    private boolean timerRunning;
    private byte ammo;
    private byte difficulty3;
    private byte shopMode;
    private byte panelTab;
    private Image backgroundImage;
    Image[] frameImages;
    private byte menuIndex2;
    private byte saveSlot;
    private byte backAvailable;
    private byte menuRow;
    private byte menuTopRow;
    private byte alertLevel;
    private Image[] backgroundImages;
    Sprite player;
    private byte armorLevel;
    private byte enemies;
    private Sprite boss;
    private Sprite coin;
    private boolean paused3;
    private Sprite cursor2;
    private int baseVolume;
    private byte menuIndex;
    private Font font;
    static Graphics graphics;
    private IntroScreen introScreen;
    private int pendingAction;
    private String dialogText2;
    private boolean dialogOpen;
    private byte dialogType;
    private byte hasSelection;
    private byte pendingIndex;
    private short bossX;
    private short bossY;
    private short bossSpeed;
    private short longTextWidth;
    private boolean confirmReady;
    private int messageStartState;
    private Timer timer;
    int animFrame;
    private short[] charTable;
    private int frameIndex;
    private boolean flashActive;
    private int charsPerLine;
    private int flashTimer;
    private int flashDirection;
    private int flashColor;
    private int decodeCount = 0;
    private Image splashImage;
    private int checksum;
    private long decodeKey;
    private static int cursor;
    private static byte[] keyBytes;
    private static int checkKey10 = -73442286;
    private static long checkKey19 = 1779230842;

   

    /**
     * Each call slides the box edge bossY left by bossSpeed until it reaches 120 - longTextWidth /
     * 2, which centres the box on x = 120. For example, with longTextWidth 100 it stops at 70.
     * Until then only the caps and a plain fill are drawn.
     */
    private void drawDialogSlide(Graphics g) {
        if (dialogOpen) {
            if (dialogType == 5) {
                ImageUtil.fillRect(g,0, 0, 240, 320, 0x448586);
                ImageUtil.fillRect(g,5, 5, 230, 310, 0);
            }
            bossY = (short) Math.max(120 - longTextWidth / 2, bossY - bossSpeed);
            
            int h = 60;
            int ministart = 90;
            g.setClip(bossY - 20, ministart, 20, h);
            ImageUtil.drawImageRegion(g,frameImages[3], bossY - 20, ministart, 20, 20);
            g.setClip(0, 0, 240, 320);
            if (bossY > 120 - longTextWidth / 2) {
                // The shift binds looser than the minus, so the width is (120 - bossY) * 2. That
                // spans from the left edge to the mirrored right edge at 240 - bossY.
                ImageUtil.fillRect(g,bossY, ministart + 7, 120 - bossY << 1, 46, 0x448586);
            } else {
                // This is set only once the slide has finished, so a confirm cannot act on a
                // half-open box.
                confirmReady = true;

                // The middle is tiled in 10 px steps, with longTextWidth / 10 + 1 tiles so the
                // last partial step is covered. For example, 95 gives 10 tiles.
                for (int j = 0; j < (longTextWidth / 10) + 1; j++) {
                    g.setClip(bossY + j * 10, ministart, 10, h);
                    ImageUtil.drawImageRegion(g,frameImages[3], bossY + j * 10 - 20, ministart, 20, 20);
                }

                g.setClip(0, 0, 240, 320);

                drawPagedText(g,dialogText2, 2, 5, 120, ministart + 15, 17, 0x807F7F, 0xFFFFFF, false);

            }
            
            // The right cap mirrors the left one about x = 120.
            g.setClip(240 - bossY, ministart, 20, h);
            ImageUtil.drawImageRegion(g,frameImages[3], 240 - bossY-40, ministart, 20, 20);
       
        }
    }

    /**
     * f is true for the confirm choice and false for the cancel choice. Whichever branch runs, the
     * dialog closes at the end.
     */
    private void onDialogAction(boolean f) {
        // integrity check against the decoded string table
        if(checkKey19 != (long)hashString(encodedStrings[19]) - keyOffset)return;
        if (f) {
               if (dialogType == 5) {
                menuIndex = 0;
                GameCanvas.this.setMusicTrack(0, 3, false);
                screenState = 10;
            }
            else if (dialogType == 0) {
                player.setAnim(18);
                launchEffect(coin, 0, player.posX, player.posY - player.height, 5);
            } else if (dialogType == 1) {
                changeScene(101);
            } else if (dialogType == 2) {
                launchEffect(boss, 1, player.posX, player.posY, 5);
                player.setAnim(16);
                difficulty3 = 100;
            } else if (dialogType == 3) {
                menuRow = 0;
                menuTopRow = 0;
                shopMode = 1;
                panelTab = 0;
                ammo = 15;

                screenState = 16;

            } else if (dialogType == 4) {
                // For dialogType 4, bossX holds the price. For example, with gold 250 and a price
                // of 200, 50 is left. If gold is short, nothing is deducted and a message is shown
                // instead.
                if (player.gold >= bossX) {
                    player.gold -= bossX;

                    grantReward(pendingIndex, hasSelection,1);
                } else {
                    showMessages(new String[]{"Нет денег"}, 15, 120, 142);
                }
            }
        } else if (dialogType == 5) {
            menuIndex = 1;
            this.baseVolume = 0;
            screenState = 10;
        } else if (dialogType == 0) {
            addHealth(player.health);
        }
        // A return from the check above skips this, so dialogOpen and confirmReady keep their
        // values.
        dialogOpen = false;
        confirmReady = false;

    }


    private void showMessages( String[] lines, int x, int y, int boxY) {
        popupLines = null;
        popupLines = lines;
        popupCharCount = 0;
        popupShown = true;
        popupLine = 0;
        popupHoldTime = 15;
        popupX = 120;
        popupY = (short) boxY;
        // The current screen is recorded so that drawMessage drops the message once screenState
        // changes.
        messageStartState = screenState;
    }

    private void drawMessage(Graphics g) {
        // The message is cleared rather than drawn if it is missing, stopped, stale for this
        // screen, over screen 25, or paused3 is set.
        if ((popupLines == null) || (!popupShown) || (messageStartState != screenState) || (screenState == 25) || paused3) {
            popupLines = null;
            popupShown = false;
            popupLine = 0;
           
        } else {
            g.setClip(0, 0, 240, 320);
            String szLine = popupLines[popupLine];
            String text = szLine.substring(0, popupCharCount);
            int fillWidth = 8;
            int fillHeight = 24;
            // The box is centred on popupX: (2 * popupX - w) / 2 - 4 equals popupX - w / 2 -
            // 4. For example, with popupX 120 and w 60, the box starts at 86 and is 68 wide. The
            // box grows as the revealed text grows.
            ImageUtil.fillRect(g,(2 * popupX - font.stringWidth(text)) / 2 - (fillWidth / 2), popupY - 3, font.stringWidth(text) + fillWidth, fillHeight, 0);
            ImageUtil.drawRect(g,(2 * popupX - font.stringWidth(text)) / 2 - (fillWidth / 2), popupY - 3, font.stringWidth(text) + fillWidth , fillHeight , 0xFFFFFF);
            g.setColor(0xFFFFFF);
            g.drawString(text, popupX, popupY, 17);
            // This is a typewriter effect: one more character is shown each paint, capped at the
            // line length.
            popupCharCount = (short) Math.min(szLine.length(), popupCharCount + 1);
            if (popupCharCount == szLine.length()) {
                // Once the line is complete, it is held while popupHoldCount counts past popupHoldTime.
                // Because the increment is a post-increment, a popupHoldTime of 15 holds for 17
                // paints before the next line starts.
                if (popupHoldCount++ > popupHoldTime) {
                    popupHoldCount = 0;
                    popupLine = (byte) (popupLine + 1);
                    popupCharCount = 0;

                    // After the last line, everything is reset so the next paint clears nothing
                    // stale.
                    if (popupLine > popupLines.length - 1) {
                        popupLines = null;
                        popupShown = false;
                        popupLine = 0;
                    }
                }
            }
        }
    }

    
    private void setTextLines(final String[] lines) {
        level = 1;
        messages = null;
        messages = lines;
        armor = 0;
        mode = 0;
        paused = true;
        frameIndex = 0;
    }
        


    /**
     * This reads lines start to end of /t.txt through charTable and resets paging to the first
     * message, like setTextLines.
     */
    private void loadText(final int start, final int end) {
        // integrity check against the decoded string table
        if (checkKey10 != (long)hashString(encodedStrings[10]) - keyOffset) return;
        messages = null;
        messages = ImageUtil.loadTextLines("/t.txt", start, end, charTable);
        armor = 0;
        mode = 0;
        paused = true;
        level = 1;
        frameIndex = 0;
    }

    private void drawTextBox(final Graphics g) {
        // With no open text box, the cursor sprite shows frame 0 when pendingAction is negative
        // and frame 3 otherwise.
        if (messages == null || !paused) {
            if (cursor2 == null) return;
            cursor2.setFrame(pendingAction < 0 ? 0 : 3);
            return;
        }
        if (cursor2 == null) return;
        cursor2.setFrame(1);
        cursor2.setPos(0, 0);
        g.setClip(0, 0, 240, 320);

        final String msg = messages[armor];
        // Each message starts with one digit that selects the portrait. A non-digit first
        // character makes parseInt throw. Digits 9 and 5 mean no portrait and a text start of x =
        // 50.
        final int portrait = Integer.parseInt(msg.substring(0, 1));
        final String text = msg.substring(1, msg.length());
       
        if (portrait != 9 && portrait != 5) {
            ImageUtil.drawImageRegion(g,backgroundImages[portrait], (portrait == 0) ? 240 : 0, 320, (portrait == 0) ? 40 : 36, 0);
        }
        final int pageIdx = mode;
        // This is eight times the width of a wide glyph, and it is used to centre the page arrow
        // under the text.
        final int charSpacing = font.charWidth('\u5bbd') << 3;
        final int textX = (portrait == 9 || portrait == 5) ? 50 : ((portrait == 0) ? 30 : 85);
        final int lineSpacing = 8;
        final int interval = 20;
        drawPagedText(g,text, 3, lineSpacing, textX, 253, interval, 0x807F7F, 0xFFFFFF, true);
        // The arrow is drawn only while more pages remain. frameCounter % 4 moves it between y 309
        // and 307 every two frames.
        if (pageIdx < pageCount) {
            ImageUtil.drawImageRegion(g,frameImages[2], textX + charSpacing / 2 - 6, 308 + ((frameCounter % 4 < 2) ? 1 : -1), 20, 1);
        }
    }

    /**
     * The Timer is made only once and requests a repaint every 100 ms. The immediate repaint and
     * serviceRepaints put the first loading frame on screen before the caller goes on.
     */
    private void startTimer() {
        if (timerRunning) return;
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new RepaintTask(this), 0L, 100L);
        }
        animFrame = 0;
        timerRunning = true;
        this.repaint();
        this.serviceRepaints();
    }

    private void stopTimer() {
        timerRunning = false;

        if (timer != null) {
            // A cancelled java.util.Timer cannot be scheduled again. Clearing the reference makes
            // startTimer build a new one.
            timer.cancel();
            timer = null;
        }
    }
    protected final void paint(final Graphics screen) {

       // One table entry is decoded per paint, so all 20 entries take 20 paints. Only the splash
       // is drawn until cursor reaches 1.
       if (cursor < 1){
            if(decodeCount < 20) {
                encodedStrings[decodeCount] = decodeString(encodedStrings[decodeCount]);
                decodeCount++;
            }

            screen.setColor(0);
            screen.fillRect(0,0, getWidth(), getHeight());

            screen.setColor(0xFFFFFF);
            if (splashImage != null) {
                screen.drawImage( splashImage, getWidth() / 2, getHeight() / 2,Graphics.VCENTER | Graphics.HCENTER);
            }

            DrawEffect(screen, new String(keyBytes), 2, 2);
            return;
        }
        graphics = screen;
        screen.setFont(font);

        if (timerRunning) {
            final String[][] arrows = new String[][] {
                { "", ">", ">>", ">>>", ">>>>" },
                { "", "<", "<<", "<<<", "<<<<" }
            };
            
            final int animPadding = 5;
            // The overlay grows by 6 px in height and its top moves up 3 px per frame, so it opens
            // evenly around one line. Height is capped at font height + 10. fh/2 - fh/2 cancels,
            // so the top never goes above y 155. For example, with font height 16 at frame 4, the
            // top is at 156 and the height is 24.
            final int progress = Math.min(6 * animFrame, 2 * ((font.getHeight() / 2) + animPadding));
            final int startY = Math.max(320 / 2 + font.getHeight() / 2 - font.getHeight() / 2 - animPadding, 320 / 2 + font.getHeight() / 2 - 3 * animFrame);
            screen.setClip(0, startY, 240, progress + 1);
            ImageUtil.fillRect(screen,0, startY, 240, progress, 0);
            ImageUtil.drawRect(screen,1, startY, 240 - 2, progress, 0xFFFFFF);
            screen.setColor(0xFFFFFF);
            // animFrame % 5 cycles through 0 to 4 chevrons on each side of the label.
            screen.drawString(arrows[1][animFrame % 5] + " " + "Загрузка" + " " + arrows[0][animFrame % 5], 120 + 3, 160, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        switch (screenState) {
            case 0:
                if (introScreen.update(screen)) {
                    introScreen = null;
                    screenState = 5;
                }
            break;
            case 5:
            {
                screen.setColor(0x000000);
                screen.fillRect( 0,0,240, 320);
                
                int x = 119, y = 105;
                
                screen.setColor(0xAA9900);
                screen.drawString("Загрузка...", x, y, Graphics.TOP | Graphics.HCENTER);
                screen.drawString("Загрузка...", x, y + 2, Graphics.TOP | Graphics.HCENTER);
                screen.drawString("Загрузка...", x + 2, y, Graphics.TOP | Graphics.HCENTER);
                screen.drawString("Загрузка...", x + 2, y + 2, Graphics.TOP | Graphics.HCENTER);
                
                screen.setColor(0xFFFF11);
                screen.drawString("Загрузка...", x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                
                int pb_x = 69, pb_y = 305, pb_w = 101, pb_h = 6;
                
                screen.setColor(0xE4DC04);
                screen.drawRoundRect(pb_x, pb_y, pb_w, pb_h, 4, 4);
               
                // There are (alertLevel * 33) / 15 segments on a 3 px pitch, so alertLevel 15
                // gives 33 segments ending at x + 100 inside the 101 px frame. Over that range the
                // colour fades from orange toward green, and each channel stays within 0 to 255.
                for (int i = 0; i < (alertLevel * 33) / 15; i++) {
                    screen.setColor(250 - i * 7, 150 + i * 3, 0 + i * 3);
                    screen.fillRect( pb_x + i * 3 + 2, pb_y + 2, 2, pb_h - 3);
                }
                break;
            }
            case 10:
            this.drawIntro(screen);
            break;
            case 15:
                paintScene(screen);
            break;
            case 16:
                paintPanel(screen);
            break;
           case 17:
                if (ItemEffect.current != null) {
                    ItemEffect effect = ItemEffect.current;
                    switch (effect.state) {
                        case 5:
                            effect.canvas.drawSplash(screen);
                            screen.setColor(0xFFFFFF);
                            effect.canvas.drawScrollText(screen, effect.prompt == null ? new String[]{"Buy? "} : effect.prompt, -120, 210, 216, 36, effect.canvas.frameImages[2]);
                            screen.setClip(0, 0, 240, 320);
                            effect.canvas.drawSoftKeys(screen, "Да", "Нет", 0xFFFFFF);
                            break;
                        case 15:
                            effect.canvas.drawSplash(screen);
                            screen.setColor(0xFFFFFF);
                            screen.drawString("Взлом...", 120, 80, 17);
                            screen.drawString("Загрузка...", 120, 101, 17);
                            break;
                        case 20:
                            effect.canvas.drawSplash(screen);
                            screen.setColor(0xFFFFFF);
                            screen.drawString("Успешная покупка!", 120, 40, 17);
                            switch (effect.purchase[0]) {
                                case 1: {
                                    String[] rewards = null;
                                    if (effect.purchase[1] == 0) {
                                        rewards = new String[]{"Макс. уровень = 99 ",
                                                "400 Золотых",
                                                "Два больших зелья жизни"};
                                    } else if (effect.purchase[1] == 1) {
                                        rewards = new String[]{"Двойной опыт",
                                                "500 Золотых",
                                                "Два малых зелья жизни"};
                                    } else if (effect.purchase[1] == 2) {
                                        rewards = new String[]{"Эффект Часы +400%; Потребление магии -20%",
                                                "Атака Крест +300%; Потребление магии -20%",
                                                "Атака Секира +200%; Потребление магии -15%",
                                                "500 Золотых",
                                                "Два больших зелья жизни"};
                                    } else if (effect.purchase[1] == 3) {
                                        rewards = new String[]{"3000 золотых"};
                                    }
                                    effect.canvas.drawScrollText(screen, rewards, -120, 220, 216, 36, effect.canvas.frameImages[2]);
                                    break;
                                }
                                case 3:
                                    effect.canvas.drawScrollText(screen, new String[]{"Поздравляю тебя с воскрешением читер!"}, -120, 96, 216, 36, effect.canvas.frameImages[2]);
                                    break;
                                default:
                                    break;
                            }
                            screen.setClip(0, 0, 240, 320);
                            effect.canvas.drawSoftKeys(screen, "\u041e\u041a", null, 0xFFFFFF);
                            break;
                        case 25:
                            effect.canvas.drawSplash(screen);
                            screen.setColor(0xFFFFFF);
                            screen.drawString("Неудачный взлом!", 120, 80, 17);
                            screen.drawString("Retry? ", 120, 101, 17);
                            effect.canvas.drawSoftKeys(screen, "Retry ", "Abandoned ", 0xFFFFFF);
                            break;
                        default:
                            break;
                    }
                }
            break;
           
            case 25:
            this.drawSplash(screen);
            this.drawMenu(screen);
            this.drawSoftKeys(screen,"\u041e\u041a", (menuIndex2 == backAvailable) ? "Back " : null, -1);
            break;
            
           
            
            case 28:
            this.drawSplash(screen);
            ImageUtil.drawCenteredText(screen,"Громкость", 240 / 2, 40, 17, 13101043);
            screen.drawImage(frameImages[5], 51, 106, 20);
            
            if (baseVolume > 0) {
                // One bar is drawn per volume step on an 18 px pitch, as an outer fill and a 2 px
                // inset fill.
                for (int i = 0; i < baseVolume; ++i) {
                    ImageUtil.fillRect(screen, 76 + i * 18, 114, 15, 24, 13439744);
                    ImageUtil.fillRect(screen, 76 + i * 18 + 2, 114 + 2, 15 - 4, 24 - 4, 16544000);
                }
            }
            screen.setClip(0, 0, 240, 320);
            this.drawSoftKeys(screen, null, "Back ", -1);
            break;
            


            case 35:
            this.drawSplash(screen);
            ImageUtil.drawCenteredText(screen,"Помощь", 104 + 16, 20, 17, 13101043);
            
            // labels is shared with state 40 and loaded only when null. The lines appear from the
            // paint after loading.
            if (labels == null) {
                labels = ImageUtil.loadTextLines("/t.txt", 0, 29, charTable);
                
            } else {
                drawScrollText(screen,labels, 24, 192, 216, 54, frameImages[2]);
            }
            
            screen.setClip(0, 0, 240, 320);
            this.drawSoftKeys(screen, null, "Back ", -1);
            break;
            case 40:
            this.drawSplash(screen);
            ImageUtil.drawCenteredText(screen,"Castlevania Vampire Castle ", 104 + 16, 20, 17, 13101043);
            
            if (labels == null) {
                labels = ImageUtil.loadTextLines("/t.txt", 30, 38, charTable);
                
            } else {
                drawScrollText(screen,labels, 15, 215, 216, 54, frameImages[2]);
            }
            
            screen.setClip(0, 0, 240, 320);
            this.drawSoftKeys(screen, null, "Back ", -1);
            break;
            case 45:
            this.drawSplash(screen);
            ImageUtil.drawCenteredText(screen,"Пауза", 240 / 2, 80 + 44, 17, 16777215);
            ImageUtil.drawCenteredText(screen,"прав. софт - назад", 240 / 2, 142, 17, 16777215);
            break;
           
            
            case 13:
            int scr_background_color = 0x000000;
            ImageUtil.fillRect(screen,0, 0, 240, 320, scr_background_color);
            break;


            
               
        
        }
        int[] border_X = {0, 240, 240, 0};
        int[] border_Y = {0, 0, 320, 320};
        if (flashActive) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(screen);
            screen.setClip(0, 0, 240, 320);
            // flashDirection 0 fades the overlay's alpha down and 1 fades it up. Any other value
            // keeps the alpha of flashColor unchanged.
            int alpha_dir = 0;
            if (flashDirection == 0) {
                alpha_dir = -1;
            } else if (flashDirection == 1) {
                alpha_dir = 1;
            }
            
            // charsPerLine must be above zero. For example, with charsPerLine 20 at flashTimer 10,
            // delta is 127, and the flash ends after 10 paints since flashTimer rises by 2.
            int delta = alpha_dir * (flashTimer * 255 / charsPerLine);
            int alpha = (flashColor >>> 24) + delta;
            int red = (flashColor >> 16) & 0xFF;
            int green = (flashColor >> 8) & 0xFF;
            int blue = flashColor & 0xFF;
            alpha = Math.max(0, Math.min(255, alpha));
            int spriteColor = (alpha << 24) | (red << 16) | (green << 8) | blue;
            dg.fillPolygon(border_X, 0, border_Y, 0, border_X.length, spriteColor);
            flashTimer += 2;
            if (flashTimer >= charsPerLine) {
                flashActive = false;
            }
        }

        // The message and dialog are drawn last so they sit above the scene and the flash.
        // graphics is valid only during paint.
        this.drawMessage(screen);
        this.drawDialogSlide(screen);
        graphics = null;
        
    }

    private static String[] encodedStrings;
    private static long keyOffset;


}
