/*
 * Handles item pickups, item drawing and switching of world objects on the game canvas.
 * collectItem sends each item id to a message or dialog, a flag, a weapon slot, gold or an
 * inventory category, then merges it into Vectors of short[]{id, value} pairs. drawItems draws the
 * current room's items and the dropped items in screen space by subtracting the static
 * cameraX/cameraY, and bobs them with frameCounter. activateGroup, triggerObject and setTimeSlowed
 * change the state or speed of Sprites in objects and objectGroups, and updateObjects steps those
 * same collections after an integrity comparison.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private int effectCode;
    private byte dialogType;                 // тип диалога/меню
    private String[] hintLines;
    private String[] messageLines;
    private byte subState;
    private Thread thread;
    private int frameCounter;
    private byte modeIndex;
    /**
     * collectItem adds each entry as short[]{item id, value}.
     */
    private Vector[] inventory;              // 0, 1 — уникальные предметы, 2 — расходуемые с количеством
    private Image[] itemImages;
    Sprite player;
    private boolean hasDoubleJump;
    private boolean hasSlide;
    private byte selectedSlot;
    private byte secondaryWeapon;
    /**
     * A zero byte marks a free slot; otherwise the slot holds the secondary weapon number, which
     * is the item id minus 11, so item 12 is stored as 1 and item 15 as 4.
     */
    private byte[] weaponSlots;
    private byte freezeCounter;
    private short tileWidth;
    private short tileHeight;
    /**
     * Index of the slot most recently filled by collectItem; a value above 0 means slot 0 was
     * already occupied at that pickup.
     */
    private byte lastWeaponSlot;
    private int invulnerableTime;
    private int xCardCount;
    private boolean timeSlowed;
    private short currentRoom;
    private short switchState;
    /**
     * Indexed by room, then by item; each row is read by drawItems as {id, visibility flag, x, y}
     * in world pixels, and a negative flag hides ordinary items.
     */
    private short[][][] roomItems;
    private Vector droppedItems;
    private Vector objects;
    private Vector objectGroups;
    private short mapColumns;
    /**
     * World-pixel offset that drawItems subtracts from every item position to get screen
     * coordinates; cameraY is used the same way vertically.
     */
    public static int cameraX;
    public static int cameraY;
    private static String[] checkKeys;
    private static long checkOffset;
    private int checkValue;
    /**
     * updateObjects compares this against the hash of checkKeys[4] minus checkOffset and skips all
     * object updates when they differ.
     */
    private static int checkHash = -1571181280;

    /**
     * amount is used only for category 2 items, and a source of 99 suppresses the pickup message
     * for ids 16 to 19; category stays -1 for items that only set a flag, add gold or change
     * state, so those never enter the inventory.
     */
    final void collectItem(int item, int amount, int source) {
        int category = -1;
        switch (item) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
                // Ids 0 to 4 and 27 to 29 show a pickup message with the item's name and are
                // stored in category 1.
                showMessage(new String[]{new StringBuffer().append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d ")
                        .append(Items.names[item]).toString()}, 15, 120, 5);
                category = 1;
                break;
            case 5:
                // Item 5 only sets the double-jump flag and shows a dialog, with no inventory
                // entry.
                hasDoubleJump = true;
                showDialog(new String[]{"1 \u0421\u0430\u043f\u043e\u0433\u0438 \u0434\u0432\u043e\u0439\u043d\u043e\u0433\u043e \u043f\u0440\u044b\u0436\u043a\u0430  ",
                        "1 \u0421 \u0438\u0445 \u043f\u043e\u043c\u043e\u0449\u044c\u044e \u0442\u044b \u043c\u043e\u0436\u0435\u0448\u044c \u0434\u043e\u0441\u0442\u0438\u0447\u044c \u0440\u0430\u043d\u0435\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0445 \u043c\u0435\u0441\u0442. "});
                break;
            case 6:
                hasSlide = true;
                showDialog(new String[]{"1 \u041d\u043e\u0441\u043a\u0438 \u0421\u043a\u043e\u043b\u044c\u0436\u0435\u043d\u0438\u044f ",
                        "1 \u041c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0430\u0440\u0442\u0435\u0444\u0430\u043a\u0442 \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u044e\u0449\u0438\u0439 \u0442\u0435\u0431\u0435 \u043f\u0440\u043e\u043d\u0438\u043a\u0430\u0442\u044c \u0432 \u0443\u0437\u043a\u0438\u0435 \u043f\u0440\u043e\u0445\u043e\u0434\u044b "});
                // Also shows a key hint for key code 55, the MIDP code for the 7 key.
                showKeyHint(new int[]{55}, 17);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 24:
            case 25:
            case 26:
                showMessage(new String[]{new StringBuffer().append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d ")
                        .append(Items.names[item]).toString()}, 15, 120, 5);
                category = 0;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // Ids 12 to 15 are secondary weapons; each shows its own dialog, then takes a
                // weapon slot instead of an inventory entry.
                if (item == 12) {
                    showDialog(new String[]{new StringBuffer().append("1 \u0422\u044b \u043d\u0430\u0448\u0435\u043b ")
                            .append(Items.names[item]).toString(),
                            "1 \u0421 \u0438\u0445 \u043f\u043e\u043c\u043e\u0449\u044c\u044e \u0442\u044b \u043c\u043e\u0436\u0435\u0448\u044c \u0437\u0430\u043c\u0435\u0434\u043b\u044f\u0442\u044c \u0432\u0440\u0435\u043c\u044f \u0434\u043b\u044f \u043d\u0435\u043a\u043e\u0442\u043e\u0440\u044b\u0445 \u043e\u0431\u044a\u0435\u043a\u0442\u043e\u0432 \u0444\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u043c\u0438\u0440\u0430."});
                }
                if (item == 13) {
                    showDialog(new String[]{new StringBuffer().append("1 \u0422\u044b \u043d\u0430\u0448\u0435\u043b ")
                            .append(Items.names[item]).toString(),
                            "1 \u042d\u0442\u043e \u0432\u043e\u043b\u0448\u0435\u0431\u043d\u043e\u0435 \u043c\u0435\u0442\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u043e\u0440\u0443\u0436\u0438\u0435 "});
                }
                if (item == 14) {
                    showDialog(new String[]{new StringBuffer().append("1 \u0422\u044b \u043d\u0430\u0448\u0435\u043b ")
                            .append(Items.names[item]).toString(),
                            "1 \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439 \u0435\u0451 \u043f\u0440\u043e\u0442\u0438\u0432 \u0432\u043e\u0441\u0441\u0442\u0430\u0432\u0448\u0435\u0439 \u043d\u0435\u0436\u0438\u0442\u0438 "});
                }
                if (item == 15) {
                    showDialog(new String[]{new StringBuffer().append("1 \u0422\u044b \u043d\u0430\u0448\u0435\u043b ")
                            .append(Items.names[item]).toString(),
                            "1 \u041e\u043d \u0441\u043e\u0437\u0434\u0430\u0435\u0442 \u0437\u0430\u0449\u0438\u0442\u043d\u044b\u0439 \u0431\u0430\u0440\u044c\u0435\u0440 \u0438\u0437 \u0447\u0435\u0442\u044b\u0440\u0435\u0445 \u0432\u0440\u0430\u0449\u0430\u044e\u0449\u0438\u0445\u0441\u044f \u043e\u0441\u0442\u0440\u043e\u0437\u0430\u0442\u043e\u0447\u0435\u043d\u043d\u044b\u0445 \u043a\u0440\u0435\u0441\u0442\u043e\u0432 "});
                }
                // кладём вторичное оружие в первый свободный слот
                for (int slot = 0; slot < weaponSlots.length; slot++) {
                    // Takes the first free slot; if every slot is filled, the loop ends without
                    // storing and lastWeaponSlot keeps its previous value.
                    if (weaponSlots[slot] == 0) {
                        weaponSlots[slot] = (byte) (item - 12 + 1);
                        lastWeaponSlot = (byte) slot;
                        break;
                    }
                }
                // Reads the active weapon back from the selected slot, so a weapon that lands in
                // the selected, previously empty slot is equipped at once.
                secondaryWeapon = weaponSlots[selectedSlot];
                // When the weapon went beyond slot 0 the player holds more than one, so the switch
                // hint is appended to the last hint line and a hint for key code 42, the star key,
                // is shown.
                if (lastWeaponSlot > 0) {
                    int last = hintLines.length - 1;
                    hintLines[last] = new StringBuffer().append(hintLines[last])
                            .append(" * - \u043f\u043e\u043c\u0435\u043d\u044f\u0442\u044c \u0432\u0442\u043e\u0440\u0438\u0447\u043d\u043e\u0435 \u043e\u0440\u0443\u0436\u0438\u0435")
                            .toString();
                    showKeyHint(new int[]{42}, 11);
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                // With source 99 the item is still counted, only the message is skipped.
                if (source != 99) {
                    showMessage(new String[]{new StringBuffer().append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d ")
                            .append(Items.names[item]).toString()}, 15, 120, 5);
                }
                category = 2;
                break;
            case 20:
                // Gold pickups add 1 or 5 through addGold and are not stored in the inventory.
                addGold(1);
                showMessage(new String[]{"\u0417\u043e\u043b\u043e\u0442\u043e\u0439"}, 15, 120, 5);
                break;
            case 21:
                addGold(5);
                showMessage(new String[]{"5 \u0417\u043e\u043b\u043e\u0442\u044b\u0445"}, 15, 120, 5);
                break;
            case 22:
                // Item 22 resets the player sprite to state 0 and frame 0, places it at the centre
                // of tile column 2 and row 15, faces it in direction 2, then asks question 3 with
                // two options.
                player.setState(0);
                player.setFrame(0);
                player.setPosition(2 * tileWidth + tileWidth / 2, 15 * tileHeight);
                player.setDirection(2);
                showQuestion(3, "Need to buy props? ", "\u0414\u0430", "\u041d\u0435\u0442");
                break;
            case 23:
                changeState(5);
                break;
            case 30:
                category = 1;
                showMessage(new String[]{"\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u0411\u0440\u043e\u043d\u044f \u0416\u0438\u0437\u043d\u0438"},
                        15, 120, 5);
                break;
            case 31:
                category = 0;
                showMessage(new String[]{"\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u041a\u043d\u0443\u0442 \u0412\u0430\u043c\u043f\u0438\u0440\u0430"},
                        15, 120, 5);
                break;
            case 32:
                // Sets the invulnerability timer to 100 without touching the inventory.
                invulnerableTime = 100;
                showMessage(new String[]{"Use the Invulnerability Potion "}, 15, 120, 5);
                break;
            case 33:
                // X cards are counted in their own field rather than in the inventory.
                xCardCount++;
                showMessage(new String[]{"\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 X Card"}, 15, 120, 142);
                break;
            default:
                break;
        }
        if (category >= 0) {
            // категории 0 и 1 хранят флаг наличия, категория 2 — количество
            if (inventory[category].size() == 0) {
                inventory[category].addElement(new short[]{(short) item, category < 2 ? (short) 1 : (short) amount});
                return;
            }
            int index = 0;
            // Linear search for an entry with the same id; for example category 2 holding {17, 3}
            // becomes {17, 5} when item 17 arrives with amount 2, while categories 0 and 1 just
            // keep the value at 1.
            while (index < inventory[category].size()) {
                short[] entry = (short[]) inventory[category].elementAt(index);
                if (item != entry[0]) {
                    index++;
                    continue;
                }
                if (category == 2) {
                    entry[1] += amount;
                } else {
                    entry[1] = 1;
                }
                break;
            }
            // The search index reaching the size means no entry matched, so a new one is appended.
            if (index == inventory[category].size()) {
                inventory[category].addElement(new short[]{(short) item, category < 2 ? (short) 1 : (short) amount});
            }
        }
    }

    /**
     * Draws the current room's items first, then the dropped items, all offset by the camera.
     */
    private void drawItems(Graphics graphics) {
        if (roomItems != null && roomItems[currentRoom] != null && roomItems[currentRoom].length > 0) {
            short[][] items = roomItems[currentRoom];
            for (int i1 = 0; i1 < items.length; i1++) {
                // Item 24 is drawn without the visibility test and moves one pixel left per call;
                // past -50 it wraps to mapColumns * tileWidth, e.g. 40 columns of 16 pixels put it
                // back at x = 640.
                if (items[i1][0] == 24) {
                    // движущийся предмет: смещается влево и возвращается в конец карты
                    ImageUtil.drawImage(graphics, itemImages[items[i1][0]], items[i1][2] - cameraX, items[i1][3] - cameraY, 20, 20);
                    items[i1][2]--;
                    if (items[i1][2] < -50) {
                        items[i1][2] = (short) (mapColumns * tileWidth);
                    }
                } else if (items[i1][0] == 25) {
                    // Item 25 is always drawn at its fixed position.
                    ImageUtil.drawImage(graphics, itemImages[items[i1][0]], items[i1][2] - cameraX, items[i1][3] - cameraY, 20, 20);
                } else if (items[i1][1] >= 0 && ImageUtil.isVisible(items[i1][2], items[i1][3], 20, 50) && itemImages != null && itemImages[items[i1][0]] != null) {
                    // The bob offset is evaluated left to right as (3 * sign * frameCounter) % 8,
                    // so frameCounter 2 gives -6 and draws the item 6 pixels lower, while
                    // frameCounter 5 gives 7 and draws it 7 pixels higher.
                    ImageUtil.drawImage(graphics, itemImages[items[i1][0]], items[i1][2] - cameraX,
                            items[i1][3] - cameraY - 3 * (frameCounter % 8 < 4 ? -1 : 1) * frameCounter % 8, 33, 20);
                }
            }
        }
        if (droppedItems != null && droppedItems.size() > 0) {
            for (int i1 = 0; i1 < droppedItems.size(); i1++) {
                short[] drop;
                // Dropped items use the same row layout but have no visibility flag, so only the
                // visibility test and image check apply.
                if (ImageUtil.isVisible((drop = (short[]) droppedItems.elementAt(i1))[2], drop[3], 20, 50) && itemImages != null && itemImages[drop[0]] != null) {
                    ImageUtil.drawImage(graphics, itemImages[drop[0]], drop[2] - cameraX, drop[3] - cameraY - 3 * (frameCounter % 8 < 4 ? -1 : 1) * frameCounter % 8, 33, 20);
                }
            }
        }
    }

    /**
     * Acts only on the group at groupIndex when objectGroups is not empty; only type 5 sprites
     * change, state 0 going to 2 and state 1 going to 3, with other states left as they are.
     */
    private void activateGroup(int type, int groupIndex) {
        if (objectGroups != null && objectGroups.size() > 0) {
            Vector vector = (Vector) objectGroups.elementAt(groupIndex);
            if (vector != null && vector.size() > 0) {
                for (int i3 = 0; i3 < vector.size(); i3++) {
                    Sprite sprite;
                    if ((sprite = (Sprite) vector.elementAt(i3)).type == 5) {
                        if (sprite.type == 0) {
                            if (sprite.state == 0) {
                                sprite.setState(1);
                            }
                        } else if (sprite.type == 5) {
                            if (sprite.state == 0) {
                                sprite.setState(2);
                            } else if (sprite.state == 1) {
                                sprite.setState(3);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The caller's type must match the sprite's own type or nothing happens. A type 2 object goes
     * from state 2 to 3 only while switchState is 0, and a type 19 object goes from 0 to 1 or from
     * 3 to 2.
     */
    private void triggerObject(int type, int index) {
        Sprite sprite = (Sprite) objects.elementAt(index);
        if (type != sprite.type) {
            return;
        }
        switch (type) {
            case 2:
                if (switchState == 0 && sprite.state == 2) {
                    sprite.setState(3);
                }
                break;
            case 19:
                if (sprite.state == 0) {
                    sprite.setState(1);
                    return;
                }
                if (sprite.state == 3) {
                    sprite.setState(2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies or removes slow time across all loose and grouped objects; type 8 sets freezeCounter
     * to 15 only when slowing, and type 15 has its speed recomputed from baseSpeed, so repeating a
     * call has no further effect.
     */
    private void setTimeSlowed(boolean timeSlowed) {
        this.timeSlowed = timeSlowed;
        if (objects != null && objects.size() > 0) {
            for (int i1 = 0; i1 < objects.size(); i1++) {
                Sprite sprite;
                if ((sprite = (Sprite) objects.elementAt(i1)).type == 8) {
                    if (timeSlowed) {
                        freezeCounter = 15;
                    }
                } else if (sprite.type == 15) {
                    sprite.speed = (byte) (timeSlowed ? sprite.baseSpeed / 8 : sprite.baseSpeed);
                } else if (sprite.type == 12 || sprite.type == 13) {
                    // Types 12 and 13 change baseSpeed in place, dividing it by 4 and multiplying
                    // it back by 4, so calls must alternate; 8 becomes 2 and then 8 again.
                    if (timeSlowed) {
                        sprite.baseSpeed /= 4;
                    } else {
                        sprite.baseSpeed <<= 2;
                    }
                }
            }
        }
        if (objectGroups != null && objectGroups.size() > 0) {
            for (int i1 = 0; i1 < objectGroups.size(); i1++) {
                Vector vector = (Vector) objectGroups.elementAt(i1);
                for (int i2 = 0; i2 < vector.size(); i2++) {
                    Sprite sprite;
                    if ((sprite = (Sprite) vector.elementAt(i2)).type == 0 || sprite.type == 1) {
                        // For group types 0 and 1, delayStep moves by 20 and the delay grows
                        // toward the front of the group; with 4 sprites and delayStep 30, slowing
                        // gives 50 and delays of 150, 100, 50 and 0.
                        sprite.delayStep += timeSlowed ? 20 : -20;
                        sprite.delay = (short) (sprite.delayStep * (vector.size() - 1 - i2));
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the integrity comparison matches. In each collection, stepping stops at
     * the first sprite for which updateObject returns true, so the remaining sprites of that
     * collection are skipped for this call.
     */
    private void updateObjects() {
        // проверка целостности
        if (checkHash != hashOf(checkKeys[4]) - checkOffset) {
            return;
        }
        if (objects != null && objects.size() > 0) {
            // updateObject gets the index and the owning Vector, so it can act on the collection
            // it came from.
            for (int i1 = 0; i1 < objects.size() && !updateObject((Sprite) objects.elementAt(i1), i1, objects); i1++) {}
        }
        if (objectGroups != null && objectGroups.size() > 0) {
            for (int i1 = 0; i1 < objectGroups.size(); i1++) {
                Vector vector = (Vector) objectGroups.elementAt(i1);
                for (int i2 = 0; i2 < vector.size() && !updateObject((Sprite) vector.elementAt(i2), i2, vector); i2++) {}
            }
        }
    }
}
