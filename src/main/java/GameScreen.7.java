import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private int gameState;
    private byte gameMode;
    private String[] helpLines;
    private String[] textLines;
    private byte menuIndex;
    private byte subMenuIndex;
    private Thread gameThread;
    private int frame;
    // inventory lists: 0 weapons, 1 armor, 2 consumables (entries are {itemId, count})
    private Vector[] spriteLists;
    private Image[] bulletImages;
    Entity player;
    private boolean bridgeOpened;
    private boolean bossAlive;
    private byte attackSlot;
    private byte defenseLevel;
    private byte slotIndex;
    private byte currentItem;
    private byte[] slots;
    private byte slowDelay;
    private short tileWidth;
    private short tileHeight;
    private byte newWeaponSlot;
    private int energy;
    private int debuffLevel;
    private boolean dying;
    private short areaIndex;
    private short ballX;
    private short[][][] frameTilesA;
    private Vector bullets;
    private Vector allies;
    private Vector bullets2;
    private short mapCols;
    public static int cameraX2;
    public static int cameraY2;
    private static String[] strings;
    private static long keyOffset;
    private int integrityValue;
    private static long expectedChecksum = 19526;

    /**
     * Applies the effect of an owned item, then updates its entry in list listIndex. An id that
     * has no entry in that list still takes effect, and the list stays unchanged.
     */
    private void collectLoot(int listIndex, int itemId) {
        switch (itemId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
                setDefenseLevel(itemId);
                showTypedText(new String[]{new StringBuffer().append("Экипирован ").append(ItemData.names[itemId]).append(" ").toString()},15,88,92);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 24:
            case 25:
            case 26:
                setSpeedLevel(itemId);
                showTypedText(new String[]{new StringBuffer().append("Экипирован ").append(ItemData.names[itemId]).append(" ").toString()},15,88,92);
                break;
            case 16:
                adjustHealth(30);
                showTypedText(new String[]{"Исп. Мал. Зелье Жизни"},15,88,92);
                break;
            case 17:
                adjustMana(30);
                showTypedText(new String[]{"Исп. "},15,88,92);
                break;
            case 18:
                adjustHealth(player.maxHealth);
                showTypedText(new String[]{"Исп. Бол. Зелье Жизни"},15,88,92);
                break;
            case 19:
                adjustMana(player.maxMana);
                showTypedText(new String[]{"Исп. "},15,88,92);
                break;
            case 30:
                defenseLevel=(byte)itemId;
                showTypedText(new String[]{"Экипирована Броня Жизни"},15,88,92);
                break;
            case 31:
                attackSlot=(byte)itemId;
                showTypedText(new String[]{"Экипирован Кнут Вампира"},15,88,92);
                break;
            case 32:
                energy=100;
                showTypedText(new String[]{"Исп. Неуязвимость"},15,88,92);
                break;
            case 33:
                debuffLevel++;
                showTypedText(new String[]{"Исп. X Card"},15,88,92);
                break;
            default:
        }
        // Each branch returns right after a removeElementAt, so the shifted indices are never
        // walked past.
        if(spriteLists[listIndex].size()>0) {
            for(int k=0;k<spriteLists[listIndex].size();k++) {
                short[] entry=(short[]) spriteLists[listIndex].elementAt(k);
                if(itemId==entry[0]) {
                    // consumables lose one use, other items stay owned
                    if(listIndex==2) {
                        entry[1]--;
                        if(entry[1]<=0) {
                            spriteLists[listIndex].removeElementAt(k);
                        }
                        return;
                    }
                    // Equipment entries never go above a count of 1, however often they are used.
                    entry[1]=1;
                    return;
                }
            }
        }
    }

    /**
     * v selects the inventory list: 0 weapons, 1 armor, 2 consumables. It stays -1 for pickups
     * that only act once and are not stored.
     */
    final void pickupItem(int type, int nr, int searchType) {
        String tr="";
        int v= -1;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
                tr = new StringBuffer().append("Получен ").append(ItemData.names[type]).toString();
                showTypedText(new String[]{tr},15,88,5);
                v=1;
                break;
	        case 5:
                bridgeOpened=true;
                showInfoDialog(new String[]{"1 Сапоги двойного прыжка  ","1 С их помощью ты можешь достичь ранее недоступных мест. "});
                break;
            case 6:
                bossAlive=true;
                showInfoDialog(new String[]{"1 Носки Скольжения ","1 Магический артефакт позволяющий тебе проникать в узкие проходы "});
                scheduleEffect(new int[]{55},17);
                break;

            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 24:
            case 25:
            case 26:
                tr = new StringBuffer().append("Получен ").append(ItemData.names[type]).toString();
                showTypedText(new String[]{tr},15,88,5);
                v=0;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                if(type==12) {
                    showInfoDialog(new String[]{new StringBuffer().append("1 Ты нашел ").append(ItemData.names[type]).toString(),"1 С их помощью ты можешь замедлять время для некоторых объектов физического мира."});
                }
                if(type==13) {
                    showInfoDialog(new String[]{new StringBuffer().append("1 Ты нашел ").append(ItemData.names[type]).toString(),"1 Это волшебное метательное оружие "});
                }
                if(type==14) {
                    showInfoDialog(new String[]{new StringBuffer().append("1 Ты нашел ").append(ItemData.names[type]).toString(),"1 Используй её против восставшей нежити "});
                }
                if(type==15) {
                    showInfoDialog(new String[]{new StringBuffer().append("1 Ты нашел ").append(ItemData.names[type]).toString(),"1 Он создает защитный барьер из четырех вращающихся острозаточенных крестов "});
                }
                // Takes the first empty slot (0 means empty) and stores type-11, so ids 12..15
                // become codes 1..4. With no empty slot nothing is stored, and newWeaponSlot keeps
                // its previous value.
                for(int l=0;l<slots.length;l++) {
                    if(slots[l]==0) {
                        slots[l]=(byte)(type-12+1);
                        newWeaponSlot=(byte)l;
                        break;
                    }
                }
                currentItem=slots[slotIndex];
                // This runs only when the weapon landed beyond slot 0, that is, when there is more
                // than one secondary weapon to swap between.
                if(newWeaponSlot>0) {
                    helpLines[helpLines.length-1]=new StringBuffer().append(helpLines[helpLines.length-1]).append(" * - поменять вторичное оружие").toString();
                    scheduleEffect(new int[]{42},11);
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                // searchType 99 skips the pickup message for consumables, but they are still added
                // to the list.
                if(searchType!=99) {
                    tr = new StringBuffer().append("Получен ").append(ItemData.names[type]).toString();
                    showTypedText(new String[]{tr},15,88,5);
                }
                v=2;
                break;
            case 20:
                addCoins(1);
                showTypedText(new String[]{"Золотой"},15,88,5);
                break;
            case 21:
                addCoins(5);
                showTypedText(new String[]{"5 Золотых"},15,88,5);
                break;
            case 22:
                player.setState(0);
                player.setDirection(0);
                // Places the player at 2.5 tiles across and 15 tiles down. For example, with
                // 16-pixel tiles that is x=40, y=240.
                player.setPosition(2 * tileWidth + tileWidth / 2, 15 * tileHeight);
                player.setMode(2);
                openDialog(3, "Need to buy props? ", "Да", "Нет");
                break;
            case 23:
                adjustMana(5);
                break;
	        case 30:
                v=1;
                showTypedText(new String[]{"Получена Броня Жизни"},15,88,5);
                break;
            case 31:
                v=0;
                showTypedText(new String[]{"Получен Кнут Вампира"},15,88,5);
                break;
            case 32:
                energy=100;
                showTypedText(new String[]{"Use the Invulnerability Potion "},15,88,5);
                break;
            case 33:
                debuffLevel++;
                showTypedText(new String[]{"Получена X Card"},15,88,92);
                break;
            default:
        }
        if(v>=0) {
            if(spriteLists[v].size()==0) {
                // Only consumables keep the picked-up quantity nr. Equipment is always stored with
                // a count of 1.
                short[] vaNr = new short[] { (short)type, v<2 ? (short)1: (short)nr };
                spriteLists[v].addElement(vaNr);
                return;
            }
            short[] rFound=null;
            int k;
            for(k=0;k<spriteLists[v].size();k++) {
                rFound= (short[]) spriteLists[v].elementAt(k);
                if(type==rFound[0]) {
                    // Repeated consumables stack their counts. Equipment that is already owned
                    // stays at 1.
                    if(v==2) rFound[1]+=nr;
                    else rFound[1]=1;
                    break;
                }
            }
            // k reaches size only when the loop ends without a break, meaning no entry had this
            // id.
            if(k==spriteLists[v].size()) {
                short[] vaNr = new short[] { (short)type, v<2 ? (short)1: (short)nr };
                spriteLists[v].addElement(vaNr);
            }
        }
    }

    private void paintObjects(Graphics g) {
        // An area can have no object table or an empty one. In that case only the bullets are
        // drawn.
        if(frameTilesA!=null&&frameTilesA[areaIndex]!=null&&frameTilesA[areaIndex].length>0) {
            short[][] ren=frameTilesA[areaIndex];
            for (int i=0;i<ren.length;i++) {
                if(ren[i][0]==24) {
                    GfxUtil.drawTransformed(g,bulletImages[ren[i][0]], ren[i][2]-cameraX2, ren[i][3]-cameraY2,20,20);
                    // Type 24 objects drift left one pixel per paint. Past x=-50 they wrap to the
                    // right edge of the map, for example 40 columns of 16 pixels gives x=640.
                    ren[i][2]--;
                    if(ren[i][2]<-50) ren[i][2]=(short)(mapCols*tileWidth);
                } else if(ren[i][0]==25) {
                    GfxUtil.drawTransformed(g,bulletImages[ren[i][0]], ren[i][2]-cameraX2, ren[i][3]-cameraY2,20,20);
                } else if( ren[i][1]>=0 && GfxUtil.isOnScreen(ren[i][2],ren[i][3], 20, 50)
                        && bulletImages!=null && bulletImages[ren[i][0]]!=null) {
                    GfxUtil.drawTransformed(g,bulletImages[ren[i][0]], ren[i][2]-cameraX2,
                            ren[i][3]-cameraY2-3*(frame%8<4?-1:1)*frame%8, 33,20);
                }
            }
        }
        if(bullets!=null&&bullets.size()>0) {
            short[] arow=null;
            for(int k=0;k<bullets.size();k++) {
                arow= (short[]) bullets.elementAt(k);
                if(GfxUtil.isOnScreen(arow[2], arow[3], 20, 50)) {
                    if(bulletImages!=null&& bulletImages[arow[0]]!=null)
                        GfxUtil.drawTransformed(g,bulletImages[arow[0]], arow[2]-cameraX2,
                                arow[3]-cameraY2-3*(frame%8<4?-1:1)*frame%8, 33,20);
                }
            }
        }
    }

    private void activateLane(final int ID,int direction) {
        if(bullets2!=null&&bullets2.size()>0) {
            Vector enemies=(Vector)bullets2.elementAt(direction);
            Entity als=null;
            if(enemies!=null&&enemies.size()>0) for(int l=0;l<enemies.size();l++) {
                als=(Entity)enemies.elementAt(l);
                if(als.type==5) {
                    if(als.type==0) {
                        if(als.stage==0) als.setState(1);
                    } else if(als.type==5) {
                        if(als.stage==0) als.setState(2);
                        else if(als.stage==1) als.setState(3);
                    }
                }
            }

        }
    }

    private void handleMonsterEvent(int MSG, int wNr) {
        // skip unless the decoded key matches the expected value
        if( expectedChecksum != decodeString(strings[13])-keyOffset) {
            return;
        }
        // wNr is an index into allies, and the event is ignored unless MSG equals that entity's
        // type.
        Entity lol=(Entity)allies.elementAt(wNr);
        if(MSG!=lol.type) {
            return;
        }
        switch (MSG) {
            case 19:
                // For type 19, stage 0 goes to state 1 and stage 3 goes to state 2. Any other
                // stage is left alone.
                if(lol.stage==0) {
                    lol.setState(1);
                } else if(lol.stage==3)  {
                    lol.setState(2);
                    return;
                }
                break;
            case 2:
                // A type 2 entity only advances from stage 2 while ballX is 0.
                if(ballX==0&&lol.stage==2) lol.setState(3);
                break;
            default:
        }
    }

    /**
     * Calls with true and false are expected in pairs, because most of the changes below are
     * relative rather than absolute.
     */
    private void setSlowMotion(final boolean set) {
        dying=set;
        Entity als;
        if(allies!=null&&allies.size()>0) for(int i=0;i<allies.size();i++) {
            als=(Entity)allies.elementAt(i);
            if(als.type==8) {
                if(set) slowDelay=15;
            } else if(als.type==15) {
                // While the flag is set, width is an eighth of scale, for example scale 40 gives
                // width 5. Clearing the flag restores width to the full scale.
                als.width=(byte) (set?als.scale/8:als.scale);
            } else if(als.type==12||als.type==13) {
                // Dividing by 4 and then shifting left by 2 returns the same value only for
                // multiples of 4. For example, 7 becomes 1 and then 4.
                if(set) { als.scale/=4;
                } else { als.scale<<=2;
                }
            }
        }
        Entity les;
        if(bullets2!=null&&bullets2.size()>0) for(int i=0;i<bullets2.size();i++) {
            Vector wal=(Vector)bullets2.elementAt(i);
            for(int j=0;j<wal.size();j++) {
                les=(Entity)wal.elementAt(j);
                if(les.type==0||les.type==1) {
                    if(set) les.offset+=20;
                    else les.offset-=20;
                    // Each entity is spaced by offset times the number of entities after it in its
                    // list. With offset 30 and 4 entities, the first gets 90 and the last gets 0.
                    les.spacing=(short) (les.offset*(wal.size()-1-j));
                }
            }
        }
    }

    /**
     * When stepBehavior returns true, the remaining entities of that list are skipped for this
     * update, but every later list is still stepped.
     */
    private void updateObjects() {
        if(allies!=null&&allies.size()>0) for(int i=0;i<allies.size();i++) {
            if(stepBehavior((Entity)allies.elementAt(i),i,allies)) {
                break;
            }
        }
        if(bullets2!=null&&bullets2.size()>0) for(int i=0;i<bullets2.size();i++) {
            Vector wal=(Vector)bullets2.elementAt(i);
            for(int j=0;j<wal.size();j++) {
                if(stepBehavior((Entity)wal.elementAt(j),j,wal)) {
                    break;
                }
            }
        }
    }
}
