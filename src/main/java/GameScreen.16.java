import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    private byte mode;

    private byte lineCount;

    private byte pageIndex;

    private String[] messages;

    private String[] labels;

    private boolean paused;

    private byte phase;

    private String[] dialogLines;

    private short typedChars;

    private short lineTimer;

    private short lineDelay;

    private boolean bubbleVisible;

    private byte bubbleLine;

    private short bubbleX;

    private short bubbleY;

    private Game game;

    private Thread gameThread;

    private int frame;

    byte activeCount;

    private byte subState;

    private boolean running;

    private byte combo3;

    private byte counter;

    private byte ammo3;

    private byte animLimit;

    private Image background;

    Image[] icons;

    private byte currentGroup;

    private byte menuSelection;

    private byte actualResult;

    private byte cooldown;

    private byte scrollOffset2;

    private byte loadProgress;

    private Image[] pageImages;

    Sprite player;

    private byte stageIndex;

    private byte levelIndex;

    private Sprite boss;

    private Sprite bossTarget;

    private boolean suppressBubble;

    private Sprite cgSprite;

    private int healthBars;

    private byte soundMode;

    private Font font;

    static Graphics currentGraphics;

    private SplashScreen dialog;

    private int cgId;

    private String dialogText;

    private boolean dialogOpen;

    private byte dialogResult;

    private byte shopItemId;

    private byte shopItemType;

    private short itemPrice;

    private short dialogTimer;

    private short menuW;

    private short labelWidth;

    private boolean confirmPending;

    private int bubbleState;

    private Timer timer;

    int animFrame;

    private short[] pageItems;

    boolean purchaseAllowed;

    private int charCount;

    private boolean flashing;

    private int flashLimit;

    private int flashTimer;

    private static String[] strings;

    private int cursor = 0;

    private static long keyOffset;

    private Image splashImage;

    private int checkValue;

    private long checkTime;

    private static int splashStage;

    private static byte[] splashText;

    private static long checkA = 19526;

    private static long checkB = 1362454174;

    /**
     * Nothing is drawn unless checkA matches the decoded strings[13] minus keyOffset, so this
     * relies on the splash stage having decoded that entry first.
     */
    private void paintSlideText(Graphics graphics) {
        // integrity check against the decoded string table
        if (checkA != decodeString(strings[13]) - keyOffset) {
            return;
        }
        if (dialogOpen) {
            if (dialogResult == 5) {
                GfxUtil.fillColorRect(graphics, 0, 0, 176, 220, 0x448586);
                GfxUtil.fillColorRect(graphics, 5, 5, 166, 220 - 10, 0x000000);
            }
            // Both edges close in by menuW pixels per frame and stop at the centred label edge, 88
            // - labelWidth/2; with labelWidth 60 that is x 58.
            dialogTimer = (short) Math.max(176 / 2 - labelWidth / 2, dialogTimer - menuW);
            graphics.setClip(dialogTimer - 20, 58, 20, 60);
            GfxUtil.drawTransformed(graphics, icons[3], dialogTimer - 20, 58, 20, 20);
            graphics.setClip(0, 0, 176, 220);
            // While still sliding, a band 2 * (88 - dialogTimer) wide is filled, centred on x 88,
            // between the two edge icons.
            if (dialogTimer > 176 / 2 - labelWidth / 2) {
                GfxUtil.fillColorRect(graphics, dialogTimer, 65, 2 * (176 / 2 - dialogTimer), 46, 0x448586);
            } else {
                // Once fully open the dialog counts as pending and only now shows its text.
                confirmPending = true;
                // Tiles the 10px middle slice of the 20px icon across the label, one extra column
                // to cover the remainder of labelWidth / 10.
                for (int i = 0;
                        i < labelWidth / 10 + 1;
                        i++) {
                    graphics.setClip(dialogTimer + i * 10, 58, 10, 60);
                    GfxUtil.drawTransformed(graphics, icons[3], dialogTimer + i * 10 - 20, 58, 20, 20);
                }
                graphics.setClip(0, 0, 176, 220);
                drawPagedText(graphics, dialogText, 2, 5, 176 / 2, 73, 17, 0x807F7F, 0xFFFFFF, false);
            }
            // The right edge mirrors the left one about the screen width of 176.
            graphics.setClip(176 - dialogTimer, 58, 20, 60);
            GfxUtil.drawTransformed(graphics, icons[3], 176 - dialogTimer - 40, 58, 20, 20);
        }
    }
    private void setPageText(String[] lines) {
        phase = 1;
        messages = null;
        messages = lines;
        pageIndex = 0;
        mode = 0;
        paused = true;
        charCount = 0;
    }
    /**
     * Lines startLine to endLine of /t.txt become the pages, starting again from the first page.
     */
    private void loadText(int startLine, int endLine) {
        messages = null;
        messages = GfxUtil.readStrings("/t.txt", startLine, endLine, pageItems);
        pageIndex = 0;
        mode = 0;
        paused = true;
        phase = 1;
        charCount = 0;
    }
    /**
     * Nothing is drawn unless checkB matches the decoded strings[19] minus keyOffset.
     */
    private void paintPage(Graphics graphics) {
        // integrity check against the decoded string table
        if (checkB != decodeString(strings[19]) - keyOffset) {
            return;
        }
        if (messages != null && paused) {
            // Without a cg sprite no page is drawn, even if messages are waiting.
            if (cgSprite == null) {
                return;
            }
            cgSprite.setMode(1);
            cgSprite.setPosition(0, 0);
            graphics.setClip(0, 0, 176, 220);
            // the first character of each line selects the portrait
            int page = Integer.parseInt(messages[pageIndex].substring(0, 1));
            String line = messages[pageIndex].substring(1, messages[pageIndex].length());
            // Portraits 5 and 9 have no image; their text starts at x 20, portrait 0 at x 4 and
            // all others at x 49.
            if (page != 9 && page != 5) {
                GfxUtil.drawTransformed(graphics, pageImages[page], page == 0 ? 176 : 0, 220, page == 0 ? 40 : 36, 0);
            }
            drawPagedText(graphics, line, 2, 7, page != 9 && page != 5 ? (page == 0 ? 4 : 49) : 20, 180, 20, 8421247, 16777215, true);
            // The continue marker shows only while more lines remain, bobbing one pixel up or down
            // every two frames.
            if (mode < lineCount) {
                GfxUtil.drawTransformed(graphics, icons[2],
                        (page != 9 && page != 5 ? (page == 0 ? 4 : 49) : 20) + font.charWidth('宽') * 7 + 2,
                        208 + (frame % 4 < 2 ? 1 : -1), 20, 1);
            }
        } else if (cgSprite != null) {
            cgSprite.setMode(cgId < 0 ? 0 : 3);
        }
    }
    /**
     * The dialog is closed whatever the answer; confirm selects the first action set, otherwise
     * only results 5 and 0 do anything.
     */
    private void handleAction(boolean confirm) {
        if (confirm) {
            if (dialogResult == 5) {
                soundMode = 0;
                requestMusic(0, 3, false);
                activeCount = 10;
            } else if (dialogResult == 0) {
                player.setAction(18);
                spawnEffect(bossTarget, 0, player.x, player.y - player.height, 5);
            } else if (dialogResult == 1) {
                setPendingState(101);
            } else if (dialogResult == 2) {
                spawnEffect(boss, 1, player.x, player.y, 5);
                player.setAction(16);
                counter = 100;
            } else if (dialogResult == 3) {
                cooldown = 0;
                scrollOffset2 = 0;
                ammo3 = 1;
                animLimit = 0;
                combo3 = 15;
                activeCount = 16;
            } else if (dialogResult == 4) {
                // Gold is taken only when it covers the price; otherwise nothing is bought and a
                // message is typed out instead.
                if (player.gold >= itemPrice) {
                    player.gold -= itemPrice;
                    pickupItem(shopItemType, shopItemId, 1);
                } else {
                    showTypedText(new String[]{"Нет денег"}, 15, 176 / 2, 92);
                }
            }
        } else if (dialogResult == 5) {
            soundMode = 1;
            healthBars = 0;
            activeCount = 10;
        } else if (dialogResult == 0) {
            adjustHealth(player.itemSlot);
        }
        dialogOpen = false;
        confirmPending = false;
    }
    private void showTypedText(String[] lines, int delay, int x, int y) {
        dialogLines = null;
        dialogLines = lines;
        typedChars = 0;
        bubbleVisible = true;
        bubbleLine = 0;
        lineDelay = 15;
        bubbleX = 88;
        bubbleY = (short) y;
        // the bubble only stays while this state is shown
        bubbleState = activeCount;
    }
    private void startAnimation() {
        if (!running) {
            // The Timer is created once and repaints every 100 ms until stopAnimation cancels it.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new RepaintTask(this), 0L, 100L);
            }
            animFrame = 0;
            running = true;
            // serviceRepaints forces the first loading frame out right away instead of waiting for
            // the next tick.
            repaint();
            serviceRepaints();
        }
    }
    private void stopAnimation() {
        running = false;
        // A cancelled java.util.Timer cannot schedule again, so it is dropped and the next start
        // makes a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    protected final void paint(Graphics g) {
        if (splashStage < 1) {
            // decode one entry of the string table per frame
            if (cursor < 20) {
                strings[cursor] = unscrambleString(strings[cursor]);
                cursor++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            DrawEffect(g, new String(splashText), 2, 2);
            return;
        }
        // currentGraphics is only set for the length of this call and is cleared at the end.
        currentGraphics = g;
        g.setFont(font);
        if (running) {
            String[][] arrows = {{"", ">", ">>", ">>>", ">>>>"}, {"", "<", "<<", "<<<", "<<<<"}};
            // The loading band opens from the middle: 6px taller and 3px higher per frame, until
            // it is 2 * (fontHeight / 2 + 5) tall and its top reaches y 105; with a 14px font that
            // is 24px by frame 4.
            int height = Math.min(6 * animFrame, 2 * (font.getHeight() / 2 + 5));
            int top = Math.max(110 + font.getHeight() / 2 - font.getHeight() / 2 - 5,
                    110 + font.getHeight() / 2 - 3 * animFrame);
            g.setClip(0, top, 176, height + 1);
            GfxUtil.fillColorRect(g, 0, top, 176, height, 0);
            GfxUtil.strokeRect(g, 1, top, 174, height, 16777215);
            g.setColor(16777215);
            // The arrows grow on both sides and repeat every five frames.
            g.drawString(arrows[1][animFrame % 5] + " Загрузка " + arrows[0][animFrame % 5], 91, 110, 17);
            return;
        }
        switch (activeCount) {
            case 0:
                // drawFrame returns true once the splash dialog is done; it is then released and
                // the loading state follows.
                if (dialog.drawFrame(g)) {
                    dialog = null;
                    activeCount = 5;
                    break;
                }
                break;
            case 17:
                if (ShopScreen.current != null) {
                    ShopScreen shop = ShopScreen.current;
                    switch (shop.state) {
                        case 5: {
                            drawFrame(g);
                            g.setColor(16777215);
                            String[] prompt = shop.prompt == null ? new String[]{"Buy? "} : shop.prompt;
                            shop.owner.drawTextPanel(g, prompt, -88, 146, 127, 36, shop.owner.icons[2]);
                            g.setClip(0, 0, 176, 220);
                            shop.owner.drawSoftKeys(g, shop.owner.purchaseAllowed ? "Да" : null, "Нет", 16777215);
                            break;
                        }
                        case 15: {
                            drawFrame(g);
                            g.setColor(16777215);
                            g.drawString("Взлом...", 88, 58, 17);
                            g.drawString("Загрузка...", 88, 79, 17);
                            break;
                        }
                        case 20: {
                            drawFrame(g);
                            g.setColor(16777215);
                            g.drawString("Успешная покупка!", 88, 29, 17);
                            switch (shop.order[0]) {
                                case 1: {
                                    String[] lines = null;
                                    if (shop.order[1] == 0) {
                                        lines = new String[]{"Макс. уровень = 99 ",
                                                "400 Золотых",
                                                "Два больших зелья жизни"};
                                    } else if (shop.order[1] == 1) {
                                        lines = new String[]{"Двойной опыт",
                                                "500 Золотых",
                                                "Два малых зелья жизни"};
                                    } else if (shop.order[1] == 2) {
                                        lines = new String[]{"Эффект Часы +400%; Потребление магии -20%",
                                                "Атака Крест +300%; Потребление магии -20%",
                                                "Атака Секира +200%; Потребление магии -15%",
                                                "500 Золотых",
                                                "Два больших зелья жизни"};
                                    } else if (shop.order[1] == 3) {
                                        lines = new String[]{"3000 золотых"};
                                    }
                                    shop.owner.drawTextPanel(g, lines, -88, 156, 126, 36, shop.owner.icons[2]);
                                    break;
                                }
                                case 3: {
                                    String[] lines = {"Поздравляю тебя с воскрешением читер!"};
                                    shop.owner.drawTextPanel(g, lines, -88, 80, 126, 36, shop.owner.icons[2]);
                                    break;
                                }
                                default:
                                    break;
                            }
                            g.setClip(0, 0, 176, 220);
                            shop.owner.drawSoftKeys(g, "\u041e\u041a", null, 16777215);
                            break;
                        }
                        case 25: {
                            drawFrame(g);
                            g.setColor(16777215);
                            g.drawString("Неудачный взлом!", 88, 58, 17);
                            g.drawString("Retry? ", 88, 79, 17);
                            shop.owner.drawSoftKeys(g, "Retry ", "Abandoned ", 16777215);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 35:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Помощь", 176 / 2, 25, 17, 13101043);
                // The help lines are read on the first frame and drawn only from the next one on.
                if (labels == null) {
                    labels = GfxUtil.readStrings("/t.txt", 0, 29, pageItems);
                } else {
                    drawTextPanel(g, labels, 6, 180 - 14, 126, 36, icons[2]);
                }
                g.setClip(0, 0, 176, 220);
                drawSoftKeys(g, null, "В игру", -1);
                break;
            case 5: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                String loading = "Загрузка...";
                // outline first, then the text on top
                g.setColor(11180288);
                g.drawString(loading, 87, 72, 17);
                g.drawString(loading, 87, 74, 17);
                g.drawString(loading, 89, 72, 17);
                g.drawString(loading, 89, 74, 17);
                g.setColor(16776977);
                g.drawString(loading, 88, 73, 17);
                g.setColor(14998532);
                g.drawRoundRect(37, 205, 101, 6, 4, 4);
                // Each 3px step is one bar segment; loadProgress 15 gives 33 segments, 99px,
                // inside the 101px outline, while the colour shifts from red toward green.
                for (int i = 0; i < loadProgress * 33 / 15; i++) {
                    g.setColor(250 - i * 7, 150 + i * 3, i * 3);
                    g.fillRect(37 + i * 3 + 2, 207, 2, 3);
                }
                break;
            }
            case 40:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Castlevania Vampire Castle ", 176 / 2, 20, 17, 13101043);
                // The title lines are read on the first frame and drawn only from the next one on.
                if (labels == null) {
                    labels = GfxUtil.readStrings("/t.txt", 30, 38, pageItems);
                } else {
                    drawTextPanel(g, labels, 6, 180 - 24, 126, 36, icons[2]);
                }
                g.setClip(0, 0, 176, 220);
                drawSoftKeys(g, null, "В игру", -1);
                break;
            case 45:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Пауза", 176 / 2, 91, 17, 16777215);
                GfxUtil.drawColorString(g, "прав. софт - назад", 176 / 2, 109, 17, 16777215);
                break;
            case 10:
                drawIntro(g);
                break;
            case 28:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Громкость", 176 / 2, 40, 17, 13101043);
                g.drawImage(icons[5], 38, 73, 20);
                if (healthBars > 0) {
                    // Volume bars are 12px wide on a 13px step, starting at x 56.
                    for (int i = 0;
                            i < healthBars;
                            i++) {
                        GfxUtil.fillColorRect(g, 56 + i * 13, 78, 12, 18, 13439744);
                        GfxUtil.fillColorRect(g, 56 + i * 13 + 2, 80, 8, 14, 16544000);
                    }
                }
                g.setClip(0, 0, 176, 220);
                drawSoftKeys(g, null, "В игру", -1);
                break;
            case 25:
                drawFrame(g);
                drawMenu(g);
                // The right soft key appears only while the highlighted group is the actual one.
                drawSoftKeys(g, "\u041e\u041a", currentGroup == actualResult ? "В игру" : null, -1);
                break;
            case 16:
                paintInventory(g);
                break;
            case 13:
                GfxUtil.fillColorRect(g, 0, 0, 176, 220, 0);
                break;
            case 15:
                paintScene(g);
                break;
        }
        // flashTimer runs by 2 per frame; flashing stops once it reaches flashLimit.
        if ((flashTimer += 2) >= flashLimit) {
            flashing = false;
        }
        // speech bubble typed out one character per frame
        if (dialogLines != null && bubbleVisible && bubbleState == activeCount && activeCount != 25 && !suppressBubble) {
            g.setClip(0, 0, 176, 220);
            String line = dialogLines[bubbleLine];
            String shown = line.substring(0, typedChars);
            // The box is centred on bubbleX around the part typed so far, with 4px padding on each
            // side.
            GfxUtil.fillColorRect(g, (2 * bubbleX - font.stringWidth(shown)) / 2 - 4, bubbleY - 3,
                    font.stringWidth(shown) + 8, 24, 0);
            GfxUtil.strokeRect(g, (2 * bubbleX - font.stringWidth(shown)) / 2 - 4, bubbleY - 3,
                    font.stringWidth(shown) + 8, 24, 16777215);
            g.setColor(16777215);
            g.drawString(shown, bubbleX, bubbleY, 17);
            typedChars = (short) Math.min(line.length(), typedChars + 1);
            // After a line is fully typed it stays for more than lineDelay frames, then the next
            // line starts from its first character.
            if (typedChars == line.length() && lineTimer++ > lineDelay) {
                lineTimer = 0;
                bubbleLine++;
                typedChars = 0;
                // After the last line the bubble is cleared for good.
                if (bubbleLine > dialogLines.length - 1) {
                    dialogLines = null;
                    bubbleVisible = false;
                    bubbleLine = 0;
                }
            }
        } else {
            dialogLines = null;
            bubbleVisible = false;
            bubbleLine = 0;
        }
        // The slide-in dialog is painted last so it sits above every state's screen.
        paintSlideText(g);
        currentGraphics = null;
    }
}
