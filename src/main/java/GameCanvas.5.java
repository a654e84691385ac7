/*
 * Draws the inventory/shop panel and the in-game status HUD onto a 240x320 canvas. paintPanel
 * picks one list from itemLists or shopLists by shopMode and panelTab and draws the header, gold,
 * level and stats. It then draws a scrolling table with a cursor, discounted prices, greyed or
 * equipped rows and a description of the highlighted item, and finishes with drawSoftKeys.
 * paintStatusBars reads the player's mana, level and health and blinks each value on even frames
 * until its cached shown value catches up. Both painters depend on frame parity, and the blink
 * timers carry state from one paint to the next.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{

  private byte mode;
  private String[] infoText;                                   //для окна информации
  private String[] infoButtons;

  private boolean paused;

  private Game game;
  private Thread gameThread;
  private int frame;
  private long lastFrame;
  private long frameDelay;
  private byte spawnState;
  private byte shopMode;                                       //0 - инвентарь, 1 - магазин
  private byte panelTab;                                       //вкладка панели
  private Image goldIcon;
  /**
   * Indexed by panelTab. Each element is a short[] whose [0] indexes GameData.itemNames and whose
   * [1] is shown as a count on inventory tab 2 and as the base price in the shop.
   */
  private Vector[] itemLists;
  private Vector[] shopLists;
  private short CLOUDX;
  private short HBHIGHT;
  private short FLAGX;
  Image[] frameImages;
  private byte HPIU;
  private byte cursorRow;                                      //выделенная строка
  private byte visibleRows;                                    //количество видимых строк
  private byte topRow;                                         //первая видимая строка
  private Image[] hudIcons;
  private Image[] hudImages;
  Sprite player;
  private byte weaponId;                                       //экипированное оружие
  private byte armorId;                                        //экипированная броня
  private byte selectedSlot;
  /**
   * One entry per HUD slot 0 to 3. A value above zero lets the slot's icon be drawn and picks its
   * 16-pixel column in hudIcons[1].
   */
  private byte[] resourceLevels;
  private short X22;
  private short SFY;
  private short FLAGG;
  private short HBWDTH;
  private short Y22;
  private Sprite cursor2;
  private Sprite inventoryPanel;
  private Font font;
  private int TIM6;
  private int TIMR;
  private int shownHealth;                                     //показанное здоровье
  private int shownMana;                                       //показанная мана
  private int shownLevel;                                      //показанный уровень
  /**
   * Each timer counts even frames left before its shown value snaps to the real one. Health, mana
   * and level reset to 2, 3 and 4.
   */
  private int healthBlinkTimer;
  private int manaBlinkTimer;
  private int levelBlinkTimer;
  /**
   * Index of the HUD slot that blinks, or -1 once its blink has run out.
   */
  private byte levelUpFrame;
  private byte slotBlinkTimer;
  private int discountCount;                                   //число скидок в магазине
  int spawnShots;
  int setBoostTime;
  byte UPCNT;
  private int selectedRow;

  /**
   * Rows 1 and 2 hold attack and defence for levels 0 to 9. Higher levels grow from entry 9.
   */
  private short[][] baseStats;
  /**
   * Row 0 holds weapon bonuses and row 1 armour bonuses, indexed through the id mapping used in
   * paintPanel.
   */
  private short[][] statBonusTables;

  private void paintPanel(Graphics g) {

    this.drawSplash(g);

    if (inventoryPanel != null) {
      // Background is one colour in inventory mode and another in shop mode. Both hitbox
      // rectangles of the panel sprite are filled before the sprite's frame is set to the current
      // tab.
      g.setColor(shopMode == 0 ? 0x2E5458 : 0x9E5F00);
      g.fillRect(inventoryPanel.x + inventoryPanel.hitboxX, inventoryPanel.y + inventoryPanel.hitboxY, inventoryPanel.hitW, inventoryPanel.hitH);
      g.fillRect(inventoryPanel.x + inventoryPanel.hit2X, inventoryPanel.y + inventoryPanel.hit2Y,
              inventoryPanel.hit2W, inventoryPanel.hit2H);

      inventoryPanel.setOrigin(0, 0);
      inventoryPanel.setFrame(panelTab);
    } else {
      // On the first paint the panel sprite and gold icon are created here instead, so that paint
      // skips the background rectangles.
      loadAnimation(4);
      inventoryPanel = createSprite(new short[]{4, 5, 0, 0, 0, 0});
      goldIcon = ImageUtil.loadImage("/item/itm20.png");
    }

    // Текст в шапке.
    Vector list = (shopMode == 0 ? itemLists[panelTab] : shopLists[panelTab]);
    ImageUtil.drawText(g,
            (shopMode == 0 ? "\u0418\u043D\u0432\u0435\u043D\u0442\u0430\u0440\u044C" : "\u041C\u0430\u0433\u0430\u0437\u0438\u043D"),
            93, 6, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);

    ImageUtil.drawText(g,
            (shopMode == 0 ? "(0 - \u043C\u0430\u0433\u0430\u0437\u0438\u043D)" : "(0 - \u0438\u043D\u0432\u0435\u043D\u0442\u0430\u0440\u044C)"),
            161, 6, Graphics.TOP | Graphics.HCENTER, frame % 2 == 0 ? 0xFFFFFF : 0xFFFF00);

    // Золото игрока.
    g.drawImage(goldIcon, 102, 312, Graphics.BOTTOM | Graphics.LEFT);
    ImageUtil.drawText(g, String.valueOf(player.gold), 120, 315, Graphics.BOTTOM | Graphics.LEFT, 0xFFFF00);

    StringBuffer dlgBuffer = new StringBuffer();
    // Ширина символа шрифта.
    int width = font.charWidth('\u5BBD');

    // Weapon ids below 24 map to index id-7 and ids 24 to 29 to id-19, so id 10 reads entry 3 and
    // id 25 entry 6. Ids of 30 or more give no bonus.
    short attackBonus = (weaponId < 30 ? statBonusTables[0][weaponId < 24 ? weaponId - 7 : weaponId - 24 + 5] : 0);
    // Armour ids below 27 index directly, and ids 27 to 29 map to id-22, so id 28 reads entry 6.
    short defenseBonus = (armorId < 30 ? statBonusTables[1][armorId < 27 ? armorId : armorId - 27 + 5] : 0);

    g.drawImage(hudImages[0], 26, 293, Graphics.BOTTOM | Graphics.LEFT);
    g.setColor(0xFFFFFF);

    // Tab 3 shows scrolling help for the cursor row in a clipped strip instead of the level and
    // stats. The clip is reset to the full screen afterwards.
    if (panelTab == 3) {
      g.setClip(0, 230, 240, 54);
      drawScrollLines(g, GameData.helpTexts[cursorRow], 160, 114, 54, 36);
      g.setClip(0, 0, 240, 320);
    } else {
      dlgBuffer.delete(0, dlgBuffer.length());
      dlgBuffer.append("Уровень: ").
              append(player.level + 1);
      g.drawString(dlgBuffer.toString(), 90, 226, Graphics.TOP | Graphics.LEFT);

      // Характеристики игрока.
      if (panelTab == 2) {
        dlgBuffer.delete(0, dlgBuffer.length());
        dlgBuffer.append("Здоровье: ").
                append(player.health);
        g.drawString(dlgBuffer.toString(), 90, 246, Graphics.TOP | Graphics.LEFT);

        dlgBuffer.delete(0, dlgBuffer.length());
        dlgBuffer.append("Магия: ").
                append(player.mana);
        g.drawString(dlgBuffer.toString(), 90, 266, Graphics.TOP | Graphics.LEFT);
      } else {
        dlgBuffer.delete(0, dlgBuffer.length());
        // Past level 9, attack grows by 2 per level, so level 12 shows baseStats[1][9]+6 followed
        // by the equipped weapon bonus in brackets.
        dlgBuffer.append("Атака: ").
                append(player.level <= 9 ? baseStats[1][player.level] : baseStats[1][9] + (player.level - 9 << 1)).
                append("[+").
                append(attackBonus).
                append("]");
        g.drawString(dlgBuffer.toString(), 90, 246, Graphics.TOP | Graphics.LEFT);

        dlgBuffer.delete(0, dlgBuffer.length());
        // Past level 9, defence grows by 1 per level, so level 12 shows baseStats[2][9]+3.
        dlgBuffer.append("Защита: ").
                append(player.level <= 9 ? baseStats[2][player.level] : baseStats[2][9] + (player.level - 9)).
                append("[+").
                append(defenseBonus).
                append("]");
        g.drawString(dlgBuffer.toString(), 90, 266, Graphics.TOP | Graphics.LEFT);
      }


    }

    // Заголовок таблицы.
    g.setColor(0xFFFFFF);

    // Three column labels 48 pixels apart. Tab 3 shows labels 1 to 3 and every other tab shows 0
    // to 2.
    int firstLabel = 0;
    if (panelTab == 3) {
      firstLabel = 1;
    }
    for (int i = firstLabel;
            i < firstLabel + 3; i++) {
      g.drawString(GameData.slotLabels[i], 53 + (i - firstLabel) * 48, 32,
              Graphics.TOP | Graphics.LEFT);
    }

    g.setColor(0xCBC3B3);
    g.drawString("Название", 48, 62, Graphics.TOP | Graphics.LEFT);
    // Right header reads count on inventory tab 2, state on other inventory tabs, and price in the
    // shop.
    g.drawString(shopMode == 0 ? panelTab == 2 ? "Кол-во" : "Состояние" : "Цена", 193, 62, Graphics.TOP | Graphics.RIGHT);

    // Пустой список.
    if (list.size() == 0) {
      // This return must come before the cursor and description code, which read
      // list.elementAt(cursorRow) and would fail on an empty list.
      drawSoftKeys(g, null, "Back ", -1);
      return;
    }

    // Количество отображаемых строк.
    visibleRows = (byte) Math.min(list.size(), panelTab == 3 ? 6 : 4);
    // Рисуем курсор.
    clampScroll(list.size());
    g.setColor(shopMode == 0 ? 0x448586 : 0);

    // Cursor bar sits at the cursor's offset from topRow, 20 pixels per row, so cursorRow 5 with
    // topRow 3 fills from y 123.
    g.fillRect(45, 82 + (cursorRow - topRow) * 20 + 1, 150, 19);
    if (topRow > 0) {
      drawArrows(g, 1, 192, 82);
    }
    // The down arrow shows only while the last visible row is not the last item (e.g. 10 items,
    // first 3, visibleRows 4: row 6 < 9).
    if (topRow + visibleRows - 1 < list.size() - 1) {
      drawArrows(g, 6, 192, 82 + visibleRows * 20 - 18);
    }

    // Список доступных элементов.
    for (int i = topRow; i < Math.min(topRow + visibleRows, list.size()); i++) {
      short[] item = (short[]) list.elementAt(i);
      String name = GameData.itemNames[item[0]];
      // In shop tabs 0 to 2, every item except 33 is cut to 70% once per discount but never below
      // 5. A price of 100 with two discounts becomes 70, then 49. Item 36 on shop tab 3 always
      // costs 1.
      short price = item[1];

      // Цена с учетом скидки.
      if (shopMode == 1 && panelTab < 3 && discountCount > 0 && item[0] != 33)
        for (int j = 0; j < discountCount; j++)
          price = (short) Math.max(5, price * 70 / 100);
      if (shopMode == 1 && panelTab == 3 && item[0] == 36)
        price = 1;

      // Экипированный предмет - красным, недоступный - серым.
      boolean selected = false;
      // Red marks the equipped weapon or armour. Grey marks a shop row the player's gold cannot
      // cover at its discounted price, or item 34 on tab 3 while UPCNT is 98.
      if ((panelTab == 0) && weaponId == item[0] || (panelTab == 1) && armorId == item[0]) {
        g.setColor(0xFF0000);
        selected = true;
      } else if ((shopMode == 1 && player.gold < price) || (panelTab == 3 && UPCNT == 98 && item[0] == 34)) {
        g.setColor(0xCBC3B3);
      } else {
        g.setColor(0xFFFFFF);
      }

      // Недоступные особые предметы.
      if (panelTab == 3 &&
              ((i == 0 && UPCNT == 98) ||
                      (i == 1 && spawnShots >= 6) ||
                      (i == 2 && setBoostTime >= 3))) {
        // These tab 3 rows are greyed by position, not item id. Row 0 greys while UPCNT is 98, row
        // 1 once spawnShots reaches 6, and row 2 once setBoostTime reaches 3.
        g.setColor(0xCBC3B3);
      }

      g.drawString(name, 48, 82 + (i - topRow) * 20 + 2, Graphics.TOP | Graphics.LEFT);

      // Inventory tab 2 prints item[1] as a count. Other inventory tabs print the equipped label
      // only for the equipped row. The shop prints the discounted price.
      g.drawString(shopMode == 0 ? panelTab == 2 ? String.valueOf(item[1]) : selected ? "Экипирован " : "" : String.valueOf(
              price), 193, 82 + (i - topRow) * 20 + 2, Graphics.TOP | Graphics.RIGHT);
    }


    // Выделенный элемент.
    short[] item = (short[]) list.elementAt(cursorRow);
    g.setColor(frame % 2 == 0 ? 0xFFFFFF : 0x00FF00);
    dlgBuffer.delete(0, dlgBuffer.length());

    short newAttackBonus = 0;
    short newDefenseBonus = 0;

    // Описание выделенного предмета.
    if (item[0] >= 30 && item[0] <= 33) {
      // Items 30 to 33 show their special text in a one-line scroll strip instead of a stat line,
      // so both new bonuses stay 0.
      g.setClip(0, 182, 240, 18);
      drawScrollLines(g, new String[] { GameData.specialTexts[item[0] - 30] }, 120, 144, 18, 120);
      g.setClip(0, 0, 240, 320);
    } else if (panelTab == 0) {
      // Оружие.
      newAttackBonus = statBonusTables[0][item[0] < 24 ? item[0] - 7 : item[0] - 24 + 5];
      dlgBuffer.append("Атака + ").
              append(newAttackBonus);
    } else if (panelTab == 1) {
      // Броня.
      newDefenseBonus = statBonusTables[1][item[0] < 27 ? item[0] : item[0] - 27 + 5];
      dlgBuffer.append("Защита + ").
              append(newDefenseBonus);
    } else if (panelTab == 2) {
      // Зелья.
      if (item[0] == 23) {
        dlgBuffer.append("Магия + 10");
      } else if (item[0] <= 17) {
        // For ids up to 17, even ids give health and odd ids give mana. Higher ids use the same
        // parity to choose what is restored.
        dlgBuffer.append(item[0] % 2 == 0 ? "Здоровье + 30" : "Магия + 30");
      } else {
        dlgBuffer.append("Восстановить ").
                append(item[0] % 2 == 0 ? " жизнь" : " магию");
      }
    }
    // Nothing is drawn when no branch above added text.
    if (!dlgBuffer.toString().equals("")) {
      g.drawString(dlgBuffer.toString(), 120, 182,
              Graphics.TOP | Graphics.HCENTER);
    }

    // Стрелка сравнения с экипированным предметом.
    if (panelTab == 0 && newAttackBonus != attackBonus) {
      // A 9-pixel clip placed six character widths right of x 90 shows one half of frameImages[7].
      // Shifting the image 9 pixels left when the new bonus is lower shows the other half.
      g.setClip(90 + width * 3 + width * 3 + 6, 246, 9, 12);
      g.drawImage(frameImages[7],
              90 + width * 3 + width * 3 + 6 + (newAttackBonus > attackBonus ? 0 : -9),
              248, Graphics.TOP | Graphics.LEFT);
    }
    if (panelTab == 1 && newDefenseBonus != defenseBonus) {
      g.setClip(90 + width * 3 + width * 3 + 6, 266, 9, 12);
      g.drawImage(frameImages[7],
              90 + width * 3 + width * 3 + 6 + (newDefenseBonus > defenseBonus ? 0 : -9),
              268, Graphics.TOP | Graphics.LEFT);
    }

    drawSoftKeys(g, shopMode == 0 ? "Use " : "Buy ", "Back ", -1);
  }

  /**
   * With a negative color, each non-null label gets a piece of frameImages[4] rather than text.
   * Otherwise the labels are drawn as text in that color.
   */
  final void drawSoftKeys(Graphics g, String left, String right, int color) {
    if (color < 0) {
      if (left != null) {
        g.setClip(0, 302, 57, 18);
        // The same image is anchored to opposite bottom corners, so the left and right 57x18 clips
        // show its two ends.
        g.drawImage(frameImages[4], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (right != null) {
        g.setClip(183, 302, 57, 18);
        g.drawImage(frameImages[4], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
      }
    } else {
      g.setColor(color);
      if (left != null) {
        g.drawString(left, 14, 310, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (right != null) {
        g.drawString(right, 226, 310, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }

  /***********************************************************************
   * Панель состояния игрока (мана, уровень, полоса здоровья, слоты)
   ***********************************************************************/
  private void paintStatusBars(Graphics g) {
    // Nothing is drawn while paused or while selectedRow is 0 or more.
    if (paused) return;
    cursor2.setOrigin(0, 0);
    if (selectedRow >= 0) {
      return;
    }

    // Мана мигает, пока показанное значение не догонит текущее.
    boolean showMana = true;
    // While shown mana lags, it is hidden on even frames and manaBlinkTimer counts down. At zero it resets
    // to 3 and snaps to the real value.
    if (shownMana != player.mana)
    {
      if (frame % 2 == 0) {
        showMana = false;
        manaBlinkTimer--;
      }
      // With manaBlinkTimer at 3 and the value changed, mana hides on three even frames. The check
      // follows the decrement, so on the third it snaps and the timer resets within the same
      // paint.
      if (manaBlinkTimer <= 0) {
        manaBlinkTimer = 3;
        shownMana = player.mana;
      }
    }
    if (showMana) {
      ImageUtil.drawDigits(g, hudIcons[3], player.mana, 80, 265, 4, 6, 1);
    }

    // Уровень мигает так же.
    boolean showLevel = true;
    // Level uses the same scheme over four even frames and draws level+1.
    if (shownLevel != player.level) {
      if (frame % 2 == 0) {
        showLevel = false;
        levelBlinkTimer--;
      }
      if (levelBlinkTimer <= 0) {
        levelBlinkTimer = 4;
        shownLevel = player.level;
      }
    }
    if (showLevel) {
      ImageUtil.drawDigits(g, hudIcons[2], player.level + 1, 145, 294, 11, 16, 1);
    }

    // Полоса здоровья плавно растет до текущего значения.
    boolean showHealth = true;
    if (shownHealth != player.health) {
      if (frame % 2 == 0) {
        showHealth = false;
        healthBlinkTimer--;
      }
      if (healthBlinkTimer <= 0) {
        healthBlinkTimer = 2;
        shownHealth = player.health;
      }
    }
    // While health is rising the bar stays visible during the blink, so only a drop makes it
    // flicker. The drawn amount climbs 3 per paint toward the real health.
    if (showHealth || shownHealth < player.health) {
      if (player.displayedHealth < player.health) {
        player.displayedHealth = (short) Math.min(player.health, player.displayedHealth + 3);
      } else {
        player.displayedHealth = player.health;
      }

      // Bar width is the drawn share of 140 pixels, so 50 of 100 health shows 70 pixels.
      g.setClip(12, 258, player.displayedHealth * 140 / player.maxHealth, 80);
      ImageUtil.drawImageRect(g, hudIcons[0], 12, 258, 20, 20);
    }
    g.setClip(0, 0, 240, 320);

    // Мигает при смене ступени уровня.
    boolean showTier = true;
    // Tier is level/3 capped at 2, so levels 0-2, 3-5 and 6 up give 0, 1 and 2. The badge blinks
    // on even frames while the shown and real tiers differ.
    if (Math.min(2, shownLevel / 3) != Math.min(2, player.level / 3) && frame % 2 == 0)
    {
      showTier = false;
    }
    if (showTier) {
      ImageUtil.drawImageRect(g, hudImages[0], 240, 320, 40, 0);
    }
    // Slots run right to left at x 78-i*19, from slot 3 at x 21 to slot 0 at x 78. The selected
    // slot is filled highlighted only when its level is above zero.
    for (int i = 3; i >= 0; i--) {
      ImageUtil.drawBox(g, 78 - i * 19, 294, 18, 18, 0x464934);
      ImageUtil.drawBox(g, 78 - i * 19 + 1, 295, 16, 16,
              i == selectedSlot && resourceLevels[selectedSlot] > 0 ? 0xE63160 : 0x1A1E22);

      // No slot icons are drawn while the selected slot's level is zero.
      if (resourceLevels[selectedSlot] > 0 && resourceLevels[i] > 0) {

        boolean showSlot = true;
        if (i == levelUpFrame) {
          if (frame % 2 == 0) {
            showSlot = false;
            slotBlinkTimer--;
          }
          if (slotBlinkTimer <= 0) {
            slotBlinkTimer = 8;
            // After slotBlinkTimer even frames the blink stops. Resetting to 8 and -1 readies the next one.
            levelUpFrame = -1;
          }
        }

        if (showSlot) {
          g.setClip(78 - i * 19 + 1, 295, 16, 16);
          // The icon sheet is shifted left 16 pixels per level above 1, so level 2 shows the
          // second column through the 16x16 clip.
          ImageUtil.drawImageRect(g, hudIcons[1], 78 - i * 19 + 1 - ((resourceLevels[i] - 1) << 4), 295, 20, 20);
          g.setClip(0, 0, 240, 320);
        }
      }
    }
  }


}
