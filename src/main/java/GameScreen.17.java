import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that drives the game from its own thread. activeCount is the current screen state; both
 * the loop in run and keyPressed branch on it.
 */
public final class GameScreen extends Canvas implements Runnable {

    public final void run() {
        // timed loop that runs until endTime, then hands over to the game
        if(cursor < 1) {
            // keyOffset and cursor are static, so they outlive this screen instance. keyOffset
            // only advances on ticks where the screen is shown, so time spent hidden does not
            // count toward endTime.
            while(keyOffset < endTime)
                if(isShown()) {
                    long l0 = System.currentTimeMillis();
                    noop();
                    repaint();
                    serviceRepaints();
                    int i = (int)(System.currentTimeMillis() - l0);
                    // Tops each frame up to frameStep. For example, with frameStep 50 and a 20 ms
                    // frame, it sleeps 30 ms. A frame longer than frameStep is not made up later.
                    if(i < frameStep)
                        try {
                            Thread.sleep(frameStep - i);
                        }
                        catch(Exception exception) {
                        }
                    keyOffset += frameStep;
                }
            incrementDepth();
            try {
                startGame();
            }
            catch(Exception exception1) {
            }
            return;
        }
        try {
            while(!loaded)  {
                // Wraps to 0 after 30240, so the counter never overflows an int.
                frame = frame < 30240 ? frame + 1 : 0;
                startTime = System.currentTimeMillis();
                // Music is left alone while in state 45 (pressing the soft key there goes back to
                // pausedState) and while musicOff is nonzero.
                if(activeCount != 45 && musicOff == 0) {
                    if(exiting) {
                        // fade out the running player, or start a new one
                        if(musicPlayer != null && volumeControl != null) {
                            // The level is set before it is lowered, so level 0 is never written.
                            // For example, fadeVolume 60 with fadeStep 20 writes 60, 40 and 20,
                            // then stops the player on the third tick.
                            volumeControl.setLevel(fadeVolume);
                            fadeVolume = Math.max(0, fadeVolume - fadeStep);
                            if(fadeVolume == 0)
                                stopMusicPlayer();
                        } else {
                            // Runs when there is no player or no volume control.
                            try {
                                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/mid/" + currentMusic + ".mid"), "audio/midi");
                                musicPlayer.realize();
                                musicPlayer.prefetch();
                                volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
                                // A loop count of -1 repeats the MIDI until it is stopped.
                                musicPlayer.setLoopCount(-1);
                                // healthBars is kept in 0..5, so this gives 0..100, the range
                                // VolumeControl takes.
                                setVolume(healthBars * 20);
                                musicPlayer.start();
                                setVolume(healthBars * 20);
                                // The next fade starts from the level the track began at.
                                fadeVolume = healthBars * 20;
                                // Cleared only after a successful start. If anything throws,
                                // exiting stays true and the next tick tries again.
                                exiting = false;
                            }
                            catch(Exception exception2) {
                                exception2.printStackTrace();
                            }
                        }
                    }
                }
                // While a dialog is open the state machine pauses, but repainting and timing go
                // on.
                if(!dialogOpen)
                    switch(activeCount) {
                    // Ends the loop, which leads to the shutdown below.
                    case 60:
                        loaded = true;
                        break;

                    case 5:
                        // Waits 16 ticks before loading. fadeLevel2 then counts ticks: at 1 it
                        // loads the intro assets, at 8 the text offsets, and once it passes 15 it
                        // opens the music dialog.
                        if(cursorMode < 16)
                            cursorMode++;
                        else {
                            if(fadeLevel2 <= 1) {
                                if(fadeLevel2 == 1) {
                                    GfxUtil.images = new Image[42];
                                    GfxUtil.animations = new AnimationData[44];
                                    GfxUtil.altImages = new Image[42];
                                    frameImages = new Image[9];
                                    for(int j = 0; j < frameImages.length; j++)
                                        frameImages[j] = GfxUtil.loadImage("/t/t" + (j + 0) + ".png");
                                    icons = new Image[4];
                                    // Only slot 3 of icons is filled here.
                                    icons[3] = GfxUtil.loadImage("/s3.png");
                                    loadAnimation(0);
                                    loadAnimation(1);
                                    introSprite = createSprite(new short[] {
                                        0, 5, 0, 0, 0, 0
                                    });
                                    focusSprite = createSprite(new short[] {
                                        1, 5, 0, 88, 240, 0
                                    });
                                    introStep = 0;
                                    introCounter = 0;
                                    bgOffset = 0;
                                    bannerX = 170;
                                    bgOffset2 = 1;
                                    camX = 3;
                                }
                            } else if(fadeLevel2 == 8)
                                loadTextOffsets();
                            fadeLevel2++;
                            if(fadeLevel2 > 15) {
                                // MUSIC ASKING
                                openDialog(5, "Music", "\u0414\u0430", "\u041d\u0435\u0442");
                            }
                        }
                        break;

                    case 15:
                        advanceState();
                        break;

                    // Frees every intro asset before loadImages, so the two sets are never held at
                    // the same time.
                    case 20:
                        GfxUtil.clearExcept(frameImages, null);
                        frameImages = null;
                        GfxUtil.clearExcept(icons, null);
                        icons = null;
                        GfxUtil.clearExcept(GfxUtil.images, null);
                        GfxUtil.clearExcept(GfxUtil.animations, null);
                        unloadAnimation(0);
                        unloadAnimation(1);
                        introSprite = null;
                        focusSprite = null;
                        loadImages();
                        selectMenuItem(0, 0);
                        break;

                    case 17:
                        if(ActionMenu.current != null) {
                            ActionMenu actionmenu;
                            // State 10 moves to 15 and updates once. States 30 and 35 close the
                            // menu. params[0] decides whether the owner returns to savedMode: 3
                            // does, and with state 35 also queues state 120; 1 does; 2 leaves the
                            // owner's state as it is.
                            if((actionmenu = ActionMenu.current).state == 10) {
                                actionmenu.state = 15;
                                actionmenu.update();
                            } else
                            if(actionmenu.state == 30 || actionmenu.state == 35) {
                                switch(actionmenu.params[0]) {
                                case 3:
                                    if(actionmenu.state == 35)
                                        actionmenu.owner.setPendingState(120);
                                    actionmenu.owner.activeCount = actionmenu.savedMode;
                                    break;

                                case 1:
                                    actionmenu.owner.activeCount = actionmenu.savedMode;
                                    break;

                                case 2:
                                default:
                                    break;
                                }
                                // The menu drops its arrays and ActionMenu.current is cleared, so
                                // this branch runs only once per menu.
                                actionmenu.labels = null;
                                actionmenu.state = 0;
                                ActionMenu.current = null;
                                actionmenu.items = null;
                                actionmenu.choices = null;
                                System.gc();
                                System.gc();
                            }
                        }
                        break;
                    }
                repaint();
                serviceRepaints();
                lastTick = System.currentTimeMillis() - startTime;
                // wait(timeout) rather than sleep, so a notify on this object can end the pause
                // early. The lastTick < tick guard keeps the argument above zero, since wait(0)
                // would block until notified. For example, with tick 60 and a 25 ms frame, it
                // waits 35 ms.
                synchronized(this) {
                    if(lastTick < (long)tick)
                        wait((long)tick - lastTick);
                }
            }
        }
        catch(Exception exception3) {
            System.out.println(exception3);
        }
        // Shutdown order: the player is stopped only when music is on, then the thread reference
        // is cleared, then game.destroyApp(true) is called.
        volumeControl = null;
        if(musicOff == 0)
            stopMusicPlayer();
        gameThread = null;
        game.destroyApp(true);
    }

    protected final void keyRepeated(int keyCode) {
        // A held key repeats its full press action.
        keyPressed(keyCode);
    }

    private void resetKeyStates() {
        // cycleHeld, hashPressed and the digit flags are not cleared here. They keep their value
        // until the next key press overwrites them.
        cancelPressed = false;
        confirmHeld = false;
        selectPressed = false;
        softKeyPressed = false;
        fireHeld = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        isKeyDown = false;
    }

    private void updateKeyStates(int keyCode) {
        // abs folds negative key codes onto the same flags, so -6 and 6 both set fireHeld. 42, 35
        // and 48 to 57 are the MIDP codes for '*', '#' and '0' to '9'. The 2, 4, 6, 8 and 5 digits
        // double as up, left, right, down and select.
        int act = Math.abs(keyCode);
        upPressed = act == 1 || act == 50;
        downPressed = act == 2 || act == 56;
        leftPressed = act == 3 || act == 52;
        rightPressed = act == 4 || act == 54;
        fireHeld = act == 6;
        softKeyPressed = act == 7;
        isKeyDown = act == 11;
        selectPressed = act == 5 || act == 53;
        // confirmHeld covers fire and select. cancelPressed covers codes 7 and 11.
        confirmHeld = fireHeld || act == 5 || act == 53;
        cancelPressed = softKeyPressed || isKeyDown;
        cycleHeld = act == 42;
        hashPressed = act == 35;
        zeroPressed = act == 48;
        onePressed = act == 49;
        threePressed = act == 51;
        sevenPressed = act == 55;
        downAlt = act == 57;
    }

    protected final void keyPressed(int keyCode) {
        updateKeyStates(keyCode);
        try {
            // While a confirm dialog is pending, only confirm and cancel do anything. Every other
            // key is ignored.
            if(dialogOpen && confirmPending)
                if(confirmHeld)
                    handleAction(true);
                else
                if(cancelPressed)
                    handleAction(false);
                else
                    return;
            else
            switch(activeCount) {
            case 10:
                if(confirmReady)
                    activeCount = 20;
                break;

            case 17:
                if(ActionMenu.current != null)
                    ActionMenu.current.handleKey(keyCode);
                break;

            case 45:
                if(softKeyPressed) {
                    activeCount = pausedState;
                    requestMusic(currentMusic, 3, true);
                }
                break;

            case 13:
                confirmReady = true;
                if(confirmReady) {
                    if(fireHeld) {
                        musicOff = 0;
                        requestMusic(0, 3, true);
                        activeCount = 10;
                    }
                    if(softKeyPressed) {
                        musicOff = (byte)1;
                        healthBars = 0;
                        activeCount = 10;
                    }
                }
                break;

            case 25:
                // Computed before the cursor moves, so confirm acts on the row that was
                // highlighted when the key arrived. byteRow remembers the chosen row for each
                // group, so selectMenuItem can restore it later.
                boolean flag0 = confirmHeld && menuEnabled[currentGroup][cooldown] == 1;
                if(flag0)
                    byteRow[currentGroup] = cooldown;
                // Skips rows whose menuEnabled entry is 0. The group needs at least one enabled
                // row, or this loop never ends.
                do
                    moveCursor(upPressed, downPressed, actionLabels[currentGroup].length);
                while(menuEnabled[currentGroup][cooldown] == 0);
                if(currentGroup == 0) {
                    if(flag0)
                        switch(cooldown) {
                        case 0:
                            difficulty = 1;
                            setPendingState(1);
                            break;

                        case 1:
                            setPendingState(2);
                            break;

                        case 2:
                            difficulty2 = currentGroup;
                            activeCount = 28;
                            break;

                        case 3:
                            difficulty2 = currentGroup;
                            scrollOffset = 126;
                            activeCount = 35;
                            break;

                        case 4:
                            difficulty2 = currentGroup;
                            scrollOffset = 126;
                            activeCount = 40;
                            break;

                        case 5:
                            try {
                                game.platformRequest("http://forum.example/index.php?showtopic=2181");
                            }
                            catch(Exception exception) {
                            }
                            break;

                        case 6:
                            difficulty2 = currentGroup;
                            activeCount = 60;
                            break;
                        }
                    break;
                }
                if(currentGroup == pauseGroup) {
                    if(flag0)
                        switch(cooldown) {
                        case 3:
                            difficulty2 = currentGroup;
                            activeCount = 28;
                            break;

                        case 1:
                            cooldown = 0;
                            scrollOffset2 = 0;
                            ammo3 = 1;
                            animLimit = 3;
                            // combo3 records the state state 16 was entered from. Leaving state 16
                            // uses it to decide where to return.
                            combo3 = activeCount;
                            activeCount = 16;
                            break;

                        case 2:
                            difficulty2 = currentGroup;
                            scrollOffset = 126;
                            activeCount = 35;
                            break;

                        case 0:
                            activeCount = 15;
                            break;

                        case 4:
                            setPendingState(110);
                            break;
                        }
                    else
                    if(cancelPressed)
                        activeCount = 15;
                    break;
                }
                if(currentGroup == actionCount) {
                    if(flag0) {
                        break;
                    }
                    if(cancelPressed)
                        selectMenuItem(difficulty2, byteRow[difficulty2]);
                    break;
                }
                if(currentGroup != actualResult)
                    break;
                if(flag0) {
                    difficulty = cooldown;
                    setPendingState(1);
                    break;
                }
                if(cancelPressed)
                    selectMenuItem(difficulty2, byteRow[difficulty2]);
                break;

            case 35:
            case 40:
                if(upPressed)
                    scrollOffset -= 18;
                else
                if(downPressed)
                    scrollOffset += 18;
                else
                if(cancelPressed) {
                    selectMenuItem(difficulty2, byteRow[difficulty2]);
                    labels = null;
                }
                break;

            case 28:
                if(rightPressed) {
                    healthBars++;
                    if(healthBars > 5)
                        healthBars = 5;
                    // Raising the volume while muted turns music back on and restarts the track.
                    if(musicOff == 1) {
                        musicOff = 0;
                        requestMusic(currentMusic, 3, true);
                    }
                    setVolume(healthBars * 20);
                    break;
                }
                if(leftPressed) {
                    healthBars--;
                    if(healthBars < 0)
                        healthBars = 0;
                    if(musicOff == 1) {
                        musicOff = 0;
                        requestMusic(currentMusic, 3, true);
                    }
                    setVolume(healthBars * 20);
                    break;
                }
                if(cancelPressed) {
                    // Leaving this screen at volume 0 stops the player and marks music off, so the
                    // loop will not start a new one.
                    if(healthBars == 0) {
                        stopMusicPlayer();
                        musicOff = (byte)1;
                    }
                    currentGroup = difficulty2;
                    activeCount = 25;
                }
                break;

            case 15:
                if(counter == 0) {
                    if(cycleHeld)
                        setPendingState(100);
                } else
                if(counter > 2 && counter != 125 && counter != 126 && counter != 124 && (counter != 100 || player.type != 18) && !dialogOpen && tick <= 100) {
                    if(counter == 120) {
                        if(fireHeld && phase == 0) {
                            setPendingState(110);
                            GfxUtil.currentImage = null;
                        }
                    } else
                    if(counter != 101 && softKeyPressed && !bgmPlaying)
                        selectMenuItem(pauseGroup, 0);
                    else
                        updateScreen(keyCode);
                }
                break;

            case 16:
                if(zeroPressed) {
                    cooldown = 0;
                    scrollOffset2 = 0;
                    // The zero key toggles between the two lists and resets the cursor. There are
                    // 4 tabs when ammo3 is set and 3 otherwise.
                    ammo3 = (byte)(ammo3 != 0 ? 0 : 1);
                    animLimit = (byte)(ammo3 != 0 ? 3 : 0);
                }
                if(upPressed || downPressed)
                    scrollOffset = 0;
                if(shopPanel != null) {
                    int j0 = ammo3 != 0 ? 4 : 3;
                    if(leftPressed) {
                        animLimit--;
                        // Wraps around. For example, with ammo3 set, moving left from tab 0 goes
                        // to tab 3.
                        if(animLimit < 0)
                            animLimit = (byte)(j0 - 1);
                        cooldown = 0;
                        scrollOffset2 = 0;
                    } else
                    if(rightPressed) {
                        animLimit++;
                        if(animLimit > j0 - 1)
                            animLimit = 0;
                        cooldown = 0;
                        scrollOffset2 = 0;
                    }
                    shopPanel.setFrame(animLimit);
                }
                moveCursor(upPressed, downPressed, ammo3 != 0 ? altItemLists[animLimit].size() : spriteLists[animLimit].size());
                if(softKeyPressed) {
                    // Returns to the pause menu, at its remembered row, if state 16 was entered
                    // from state 25. Otherwise it returns to the saved state. Either way the shop
                    // animation is released.
                    if(combo3 == 25)
                        selectMenuItem(pauseGroup, byteRow[pauseGroup]);
                    else
                        activeCount = combo3;
                    if(shopPanel != null) {
                        unloadAnimation(4);
                        shopPanel = null;
                    }
                    background = null;
                }
                // No selection is acted on while soundOn is true.
                if(confirmHeld && !soundOn) {
                    int k0 = ammo3 != 0 ? altItemLists[animLimit].size() : spriteLists[animLimit].size();
                    if(k0 > 0)
                        if(ammo3 == 0) {
                            // Guards against a cursor outside the list before reading the entry.
                            if(cooldown >= 0 && cooldown <= spriteLists[animLimit].size() - 1)
                                useItem(animLimit, ((short[])spriteLists[animLimit].elementAt(cooldown))[0]);
                        } else
                        if(ammo3 == 1) {
                            if(animLimit != 3) {
                                purchaseItem = (byte)((short[])altItemLists[animLimit].elementAt(cooldown))[0];
                                purchaseMode = (byte)1;
                                itemPrice = ((short[])altItemLists[animLimit].elementAt(cooldown))[1];
                                if(debuffLevel > 0 && purchaseItem != 33) {
                                    // Each debuffLevel step cuts the price to 70%, rounded down,
                                    // with a floor of 5. Item 33 is exempt. For example, 200 at
                                    // level 2 becomes 140 and then 98; 6 becomes 5.
                                    for(int l0 = 0; l0 < debuffLevel; l0++)
                                        itemPrice = (short)Math.max(5, (itemPrice * 70) / 100);
                                }
                                int flag2 = 0;
                                // items of the first two groups can only be owned once
                                if(animLimit < 2) {
                                    for(int l2 = 0; l2 < spriteLists[animLimit].size(); l2++) {
                                        short aword1[] = (short[])spriteLists[animLimit].elementAt(l2);
                                        if(purchaseItem == aword1[0]) {
                                            flag2 = 1;
                                            break;
                                        }
                                    }

                                }
                                if(flag2 == 0) {
                                    openDialog(4, "Buy " + ItemNames.names[purchaseItem] + "?", "\u0414\u0430", "\u041d\u0435\u0442"); //"Buy %item%?", "Yes", "No"
                                } else
                                    showTypedText(new String[] {
                                        "Have "
                                    }, 15, 88, 92);
                                break;
                            }
                            // Row 0 is skipped once ammo2 is 98, row 1 once bonusStrength reaches
                            // 6, and row 2 once bestScore reaches 3.
                            if(!(cooldown == 0 && ammo2 == 98 || cooldown == 1 && bonusStrength >= 6 || cooldown == 2 && bestScore >= 3)) {
                                ActionMenu actionmenu = new ActionMenu(game, this);
                                byte byte0 = activeCount;
                                short[] aword = new short[2];
                                aword[0] = 1;
                                aword[1] = (short)cooldown;
                                actionmenu.open(byte0, aword);
                            }
                        }
                }
                break;
            }
            return;
        }
        catch(Exception exception1) {
            System.out.println((new StringBuffer("method keyPressed error : ")).append(exception1).toString());
        }
    }

    protected final void keyReleased(int keyCode) {
        if(activeCount == 15) {
            heldAction = -1;
            // In state 15, releasing a key in situation 100 with a type-1 player sets action 0 if
            // idleSince is under 1000 ms ago, and action 12 otherwise.
            if(counter != -1) {
                switch(counter) {
                case 100:
                    if(player.type == 1) {
                        long l2 = currentMillis() - idleSince;
                        player.setAction(l2 < 1000L ? 0 : 12);
                    }
                    break;
                }
            }
        }
        resetKeyStates();
    }

    private void loadTextOffsets() {
        try {
        	
            dataStream = GfxUtil.openResource("/textOffset.bin");
      
            // The first byte is the count, then that many big-endian shorts follow. A read at end
            // of stream returns -1, so the array allocation throws and pageItems stays null. Any
            // failure returns silently.
            short word0 = (short)(dataStream.read() + 0);
            pageItems = null;
            pageItems = new short[word0];
            for(int i = 0; i < word0; i++)
                pageItems[i] = dataStream.readShort();
            dataStream.close();
            dataStream = null;
        }
        catch(Exception exception) {
            return;
        }
    }

    // draws scrollable text; lines starting with '$' use a wider character cell
    final void drawTextPanel(Graphics graphics, String[] astring, int i, int j, int k, int l, Image image) {
        buyConfirmed = true;
        // The viewport is k pixels tall and its bottom sits at y 184. For example, k = 90 puts its
        // top at 94.
        int i3 = (220 - k) - 36;
        int j3 = 0;
        graphics.setClip(j3, i3, 176, k);
        int k0 = 0;
        int l0 = 0;
        int i1 = 0;
        int[] ai = new int[astring.length];
        for(int j1 = 0; j1 < astring.length; j1++) {
            int k2;
            int k1;
            if(astring[j1].charAt(0) == '$') {
                k1 = j / 3;
                k2 = astring[j1].length() - 1;
            } else {
                k1 = j / 18;
                k2 = astring[j1].length();
            }
            // Rows per line by ceiling division. For example, j 144 gives 8 characters per row, so
            // a 20-character line takes 3 rows.
            ai[j1] = k2 % k1 != 0 ? (k2 / k1) + 1 : k2 / k1;
            i1 += ai[j1];
        }

        // scrollOffset is clamped to [k, total rows × 18]. buyConfirmed ends up true only when the
        // text was already scrolled to its end on entry. A down arrow is drawn when more text lies
        // below.
        if(scrollOffset >= i1 * 18)
            scrollOffset = (short)(i1 * 18);
        else {
            if(image == null) {
                graphics.setColor(0xffff00);
                for(int i4 = 0; i4 < 2; i4++) {
                    graphics.drawLine((i + j) + 3, 177, ((i + j) + 3) + (i4 != 0 ? -2 : 2), 174);
                }

            } else {
                drawMenuArrow(graphics, 6, 160, 172);
            }
            buyConfirmed = false;
        }
        // An up arrow is drawn when the text has scrolled past the first screen.
        if(scrollOffset <= k)
            scrollOffset = (short)k;
        else
        if(image == null) {
            graphics.setColor(0xffff00);
            for(int jj1 = 0; jj1 < 2; jj1++) {
                graphics.drawLine((i + j) + 3, (184 - k) + 0, ((i + j) + 3) + (jj1 != 0 ? -2 : 2), ((184 - k) + 0) + 3);
            }

        } else {
            drawMenuArrow(graphics, 1, 160, ((184 - k) + 0) + 2);
        }
        graphics.setColor(0xffffff);
        for(int k1 = 0; k1 < astring.length; k1++) {
            int l1 = 0;
            if(k1 > 0) {
                for(int k2 = 0; k2 < k1; k2++)
                    l1 += ai[k2] * 18;

            }
            String s0 = astring[k1];
            // k3 is how far scrolling has passed this line's top. A negative value means the line
            // is not reached yet.
            int k3 = scrollOffset - l1;
            int l3 = 36;
            int i4 = k;
            int j4 = j;
            int k4 = i;
            String s1 = s0;
            Graphics g = graphics;
            if(k3 >= 0) {
                int j5 = 0;
                int k5 = i4 / 18;
                int c0;
                int l2;
                if(s1.charAt(j5) == '$') {
                    s1 = s1.substring(1, s1.length());
                    c0 = j4 / 3;
                    l2 = s1.length() - 1;
                } else {
                    c0 = j4 / 18;
                    l2 = s1.length();
                }
                int c1 = l2 % c0 != 0 ? (l2 / c0) + 1 : l2 / c0;
                int l4;
                int k6;
                int i7;
                // While a line is still entering, it draws the rows that have scrolled in,
                // bottom-anchored. For example, k3 50 draws rows 0 to 2 starting at y 134. Once
                // the line reaches the top, the rows above the viewport are skipped and y is
                // shifted by the remainder.
                if(k3 < i4) {
                    j5 = 0;
                    l4 = Math.min((k3 / 18) + 1, c1);
                    i7 = (220 - l3) - k3;
                } else {
                    j5 = Math.max(0, (k3 - i4) / 18);
                    l4 = Math.min((j5 + k5) + 1, c1);
                    i7 = ((220 - l3) - i4) - (k3 - i4) % 18;
                }
                for(int i6 = j5; i6 < l4; i6++)
                    if(k4 > 0) {
                        k6 = Math.min(i6 * c0 + c0, s1.length());
                        g.drawString(stripMarker(s1.substring(i6 * c0, k6)), k4, (i7 + ((i6 - j5) * 18)), 20);
                    } else {
                        k6 = Math.min(i6 * c0 + c0, s1.length());
                        g.drawString(stripMarker(s1.substring(i6 * c0, k6)), 88, (i7 + ((i6 - j5) * 18)), 17);
                    }
            }


        }

    }

    private int tick;
    short scrollOffset;
    private byte screenMode;
    private String[] messages;
    private String[] labels;
    private byte phase;
    private boolean soundOn;
    private Game game;
    private Thread gameThread;
    private int frame;
    private long startTime;
    private long lastTick;
    private boolean loaded;
    byte activeCount;
    private byte difficulty2;
    private byte combo3;
    private byte counter;
    private byte ammo3;
    private byte animLimit;
    private Image background;
    private Vector[] spriteLists;
    private Vector[] altItemLists;
    private Image[] frameImages;
    private Actor introSprite;
    private Actor focusSprite;
    private byte introStep;
    private short introCounter;
    private short bgOffset;
    private short bannerX;
    private short bgOffset2;
    private short camX;
    Image[] icons;
    private byte menuDepth;
    private byte currentGroup;
    private byte pauseGroup;
    private byte actionCount;
    private byte actualResult;
    private String[][] actionLabels;
    private byte[][] menuEnabled;
    private byte cooldown;
    private byte[] byteRow;
    private byte scrollOffset2;
    private byte fadeLevel2;
    private byte cursorMode;
    private byte difficulty;
    Actor player;
    private byte lastAction;
    private long idleSince;
    private byte nextAction;
    private byte queuedAction;
    private byte heldAction;
    private boolean bgmPlaying;
    private Actor shopPanel;
    private VolumeControl volumeControl;
    private int healthBars;
    private int fadeVolume;
    private int fadeStep;
    private Player musicPlayer;
    private byte currentMusic;
    private byte musicOff;
    private DataInputStream dataStream;
    private byte pausedState;
    private boolean confirmReady;
    private int debuffLevel;
    int bonusStrength;
    int bestScore;
    byte ammo2;
    private boolean dialogOpen;
    private byte purchaseMode;
    private byte purchaseItem;
    private short itemPrice;
    private boolean confirmPending;
    private boolean isKeyDown;
    boolean upPressed;
    boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean fireHeld;
    private boolean softKeyPressed;
    private boolean selectPressed;
    private boolean confirmHeld;
    private boolean cancelPressed;
    private boolean cycleHeld;
    private boolean hashPressed;
    private boolean zeroPressed;
    private boolean onePressed;
    private boolean threePressed;
    private boolean sevenPressed;
    private boolean downAlt;
    private short[] pageItems;
    boolean buyConfirmed;
    private boolean exiting;
    private int frameStep;
    private long endTime;
    private static long keyOffset;
    private byte demoLevel = 2;
    private int extraCount;
    private int extraIndex;
    private int extraValue;
    private static int cursor;
}
