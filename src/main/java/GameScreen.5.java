import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay screen.
 */
public final class GameScreen extends Canvas implements Runnable {
	static final int SCREEN_WIDTH = 176;
	static final int SCREEN_HEIGHT = 220;
	static final int MID_Y = 110;

	private int auxState;
	short scrollOffset;
	private byte menuState;
	private String[] messages;
	private String[] labels;
	private boolean paused;
	private byte phase;
	private byte subState;
	private Game game;
	private Thread thread;
	private int frame;
	private long startTime;
	private long lastTick;
	private byte menuIndex;
	private byte menuCount;
	private byte counter;
	private byte mode;
	private byte animLimit;
	private Image background;
	private Vector[] spriteLists;
	private Vector[] altItemLists;
	private Image[] frameImages;
	private byte flagO;
	private short introCounter;
	private short bgOffset;
	private short bannerX;
	private short bgOffset2;
	private short scrollSpeed;
	Image[] icons;
	private byte flagP;
	private byte cooldown;
	private byte exitMode;
	private byte scrollOffset2;
	private Image[] pageImages;
	private Image[] bulletImages;
	Sprite player;
	private byte defenseLevel;
	private byte combo;
	private boolean stateFlag;
	private boolean auxFlag;
	private short tileWidth;
	private short tileHeight;
	private boolean bgmPlaying;
	private short savedX;
	private short savedY;
	private Sprite panelJ;
	private Font font;
	private int auxCounter;
	private int auxTimer;
	private boolean cleared;
	private short fadeAlpha;
	private short fadeTarget;
	private int combo3;
	private int difficulty2;
	int bonusStrength;
	int bestScore;
	byte ammo2;
	private int cgId;
	private Vector entities;
	private short[][] animD;
	private short[][] animE;
	private short ballX;
	int animFrame;
	private int charCount;
	private short boardCols;
	private short boardRows;
	private byte[][] activeLayer;
	private byte[][] backLayer;
	private Image backgroundImage;
	private Image[] digits;
	public static int cameraX2;
	public static int cameraY2;
	private int countT;

	private void paintScene(Graphics graphics) {
		switch (this.counter) {
		case 0: // intro screen with text
			drawFrame(graphics);
			if (this.messages == null) {
				return;
			}
			graphics.setColor(16777215);
			graphics.setClip(0, 35, 176, 220 - 35 - 35);
			drawWrappedText(graphics, this.messages, 88, 144, 150, 35);

			graphics.setColor((this.frame % 2 == 0) ? 16776960 : 16777215);
			graphics.setClip(0, 0, 176, 220);

			graphics.drawString(" * - \u043f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c",
					SCREEN_WIDTH >> 1, 218, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		case 100: { // gameplay map
			if (this.bgmPlaying) {
				drawPortalScreen(graphics, 0);
				return;
			}

			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			GfxUtil.fillColorRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT,
					0x241717);
			drawTileMap(graphics, this.backLayer, this.digits);

			// When ballX is 48, objects go under the active tile layer. Otherwise they go over it,
			// at the later check, so paintObjects runs once per frame either way.
			if (this.ballX == 48) {
				paintObjects(graphics);
			}

			if (this.activeLayer != null && this.backgroundImage != null) {
				byte[][] mapToUse = this.activeLayer;

				// visible tile window around the camera, clamped to the board
				final int visibleCols = (1 + 176 / this.tileWidth);
				final int visibleRows = (1 + 176 / this.tileHeight);
				// The start column is clamped to 0..boardCols-visibleCols. With 40 columns,
				// tileWidth 16 and cameraX2 600, 600/16=37 becomes 28. On a board narrower than
				// the window the result is 0.
				int col = Math.max(
						0,
						Math.min(cameraX2 / this.tileWidth,
								this.boardCols - visibleCols));
				int row = Math.max(
						0,
						Math.min(cameraY2 / this.tileHeight,
								this.boardRows - visibleRows));

				// The loops also stop at the layer's own size, so a layer smaller than
				// boardRows/boardCols is not overrun.
				for (int i = row; i < Math.min(row + visibleRows,
						mapToUse.length); i++) {
					for (int j = col; j < Math.min(col + visibleCols,
							mapToUse[i].length); j++) {
						// Zero or negative tile values leave the cell empty.
						if (mapToUse[i][j] <= 0)
							continue;

						byte tile = mapToUse[i][j];
						// Values 1..countT pick strip cell tile-1 and draw it directly. Larger
						// values reuse the same strip through drawTransformed, counted from the
						// far end. With countT 10, tile 3 uses cell 2 and tile 13 uses cell
						// 10-1-2=7.
						int tileId = tile <= this.countT ? tile - 1
								: tile - this.countT - 1;
						int flag = tile <= this.countT ? 20 : 0;
						// The clip is one tile cell, so only the chosen cell of the strip, shifted
						// left by tileId tiles, shows.
						graphics.setClip(j * this.tileWidth - cameraX2, i
								* this.tileHeight - cameraY2, this.tileWidth,
								this.tileHeight);

						if (flag == 20)
							graphics.drawImage(this.backgroundImage, j
									* this.tileWidth - cameraX2 - tileId * this.tileWidth,
									i * this.tileHeight - cameraY2, 20);
						else if (flag == 0) {
							GfxUtil.drawTransformed(graphics, this.backgroundImage,
									j * this.tileWidth - cameraX2
											- (this.countT - 1 - tileId)
											* this.tileWidth, i * this.tileHeight
											- cameraY2, 20, 0);
						}
					}
				}
			}

			graphics.setClip(0, 0, 176, 220);

			paintSprites(graphics);

			if (this.ballX != 48) {
				paintObjects(graphics);
			}

			updateMonsters(graphics);

			// the player blinks while combo3 is active
			boolean ok = true;
			if (this.combo3 > 0 && this.frame % 3 == 0) {
				ok = false;
			}

			if (ok)
				this.player.setPosition(cameraX2, cameraY2);

			if (this.cgId >= 0 && this.entities != null
					&& this.entities.size() > 0) {
				for (int i = 0; i < this.entities.size(); ++i) {
					Sprite sprite = (Sprite) this.entities.elementAt(i);
					sprite.setPosition(cameraX2, cameraY2);
				}
			}

			updateSprites();
			refreshSprites();
			updateEffects();

			drawHud(graphics);
			paintPage(graphics);

			spawnEffects();

			GfxUtil.drawTransition(graphics);

			if (this.cleared) {
				graphics.drawImage(this.icons[6], this.player.posX
						- cameraX2, this.player.posY - this.player.height
						/ 2 - this.fadeAlpha - cameraY2,
						Graphics.TOP | Graphics.HCENTER);
				// The icon rises by fadeTarget, which drops by 2 each frame, so the rise slows.
				// Starting at 6 it moves 6, 4 and 2 pixels, then holds. It is hidden once
				// fadeTarget passes -8, eight frames after the start.
				int rise = Math.max(0, this.fadeTarget);
				this.fadeAlpha = (short) (this.fadeAlpha + rise);
				this.fadeTarget = (short) (this.fadeTarget - 2);
				if (this.fadeTarget < -8) {
					this.cleared = false;
				}
			}

			if (this.icons[2] != null && !this.paused) {
				graphics.setClip(0, 0, 176, 220);

				GfxUtil.drawTransformed(graphics, this.bulletImages[20], 1, 218
						+ (this.frame % 6 == 0 ? 1 : 0),
						Graphics.BOTTOM | Graphics.LEFT, 20);

				GfxUtil.drawTransformed(graphics, this.icons[2], 175, 219
						+ (this.frame % 6 == 0 ? 1 : 0),
						Graphics.BOTTOM | Graphics.RIGHT, 2);
				return;
			}
			break;
		}
		case 101:
			drawPortalScreen(graphics, 1);
			return;
		case 120:
			GfxUtil.fillColorRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x0);

			if (!GfxUtil.active) {
				// The window opens symmetrically about MID_Y by 10 pixels a frame, from 0 to 110
				// in 11 frames. Red 4-pixel bars mark its top and bottom edges.
				graphics.setClip(0, MID_Y - this.animFrame, SCREEN_WIDTH,
						2 * this.animFrame);
				GfxUtil.drawTransformed(graphics, this.pageImages[3],
						(SCREEN_WIDTH - this.pageImages[1].getWidth()) / 2, 20, 20,
						0);
				int xx2 = (SCREEN_WIDTH - 8 * font.charWidth('\u5bbd')) / 2;
				drawPagedText(graphics, this.messages[0], 100, 8, xx2,
						20 + this.pageImages[1].getHeight() + 8, 20,
						0x807f7f, 0xffffff, true);

				GfxUtil.fillColorRect(graphics, 0, MID_Y - this.animFrame,
						SCREEN_WIDTH, 4, 0xff0000);
				GfxUtil.fillColorRect(graphics, 0,
						MID_Y + this.animFrame - 4, SCREEN_WIDTH, 4,
						0xff0000);

				// charCount is reset every frame until the window is fully open, so the paged text
				// only advances after that.
				if (this.animFrame != MID_Y) {
					this.charCount = 0;
				}
				this.animFrame = Math.min(this.animFrame + 10, MID_Y);
			}

			GfxUtil.drawTransition(graphics);
			if (this.phase == 0) {
				drawSoftKeys(graphics, "\u041e\u041a", null, -1);
			}
			break;
		case 124: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
			graphics.setClip(0, 0, 176, 220);
			// The top image scrolls up one pixel per frame but never by more than 55.
			int dy_0 = Math.max((-1 * this.introCounter), -55);
			GfxUtil.drawTransformed(graphics, this.frameImages[7], 0,
					dy_0, Graphics.LEFT | Graphics.TOP, 20);
			graphics.drawImage(this.frameImages[3], 88,
					-(int) this.introCounter / 2, Graphics.TOP
							| Graphics.HCENTER);
			// This image moves down 2 pixels a frame. On alternate frame pairs it jitters 2 or 4
			// pixels further, and it is capped at the screen bottom.
			int dy_1 = (this.frame / 2) % 2 == 0 ? (2 * this.introCounter)
					: (2 * (this.introCounter
							+ ((this.frame % 2 == 0) ? 1 : 2)));
			dy_1 = Math.min(dy_1, 220);
			graphics.drawImage(this.frameImages[2], 88, dy_1, Graphics.TOP
					| Graphics.HCENTER);
			this.introCounter++;
			// Because of the cap, any overshoot also lands on exactly 220, so flagO is set once
			// the image reaches the bottom.
			if (dy_1 == 220) {
				this.flagO = 1;
			}

			int hh = 29;

			// banner strips: top, source offset, height
			int[][] imgTop = {
					{ this.bannerX - 30 - 10 - 8 - 6 - 10, 16, hh },
					{ this.bannerX - 30 - 10 - 8 - 6, 0, 16 },
					{ this.bannerX - 30 - 10 - 8, 0, 16 },
					{ this.bannerX - 30 - 10, 16, hh },
					{ this.bannerX - 30, 45, 51 } };
			// Each row draws frameImages[6] twice, one screen width apart. Even rows slide one way
			// and odd rows the other, which gives a seamless loop.
			for (int i = 0; i < 5; i += 1) {
				int v6 = this.bgOffset * ((i % 2 == 0) ? 1 : -1);
				int v7 = (this.bgOffset + SCREEN_WIDTH) * ((i % 2 == 0) ? 1 : -1);

				int dx_0 = imgTop[i][0];
				// The image top is placed at the row top minus v8, so rows v8..v8+v9 of the source
				// fill the band.
				int v8 = imgTop[i][1];
				int v9 = imgTop[i][2];
				graphics.setClip(v6, dx_0, SCREEN_WIDTH, v9);
				GfxUtil.drawTransformed(graphics, this.frameImages[6],
						v6, dx_0 - v8,
						Graphics.LEFT | Graphics.TOP, 20);

				graphics.setClip(v7, dx_0, SCREEN_WIDTH, v9);
				GfxUtil.drawTransformed(graphics,
						this.frameImages[6], v7, dx_0
								- v8, Graphics.LEFT
								| Graphics.TOP, 20);
			}

			this.bgOffset -= this.bgOffset2;
			// Past one full screen width the offset wraps to 0. The second copy sits exactly where
			// the first started, so the wrap is invisible.
			if (this.bgOffset < -SCREEN_WIDTH) {
				this.bgOffset = 0;
			}
			// All rows are positioned relative to bannerX, so the whole banner slides down one
			// pixel per frame.
			this.bannerX++;
			return;
		}
		case 125:
		case 126:
			GfxUtil.fillColorRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x0);
			graphics.setClip(0, MID_Y - this.animFrame, SCREEN_WIDTH,
					2 * this.animFrame);
			GfxUtil.fillColorRect(graphics, 0, MID_Y - this.animFrame,
					SCREEN_WIDTH, 4, 0xff0000);
			GfxUtil.fillColorRect(graphics, 0,
					MID_Y + this.animFrame - 4, SCREEN_WIDTH, 4, 0xff0000);
			// The text clip excludes the 4-pixel bars at both edges.
			graphics.setClip(0, MID_Y - this.animFrame + 4, SCREEN_WIDTH,
					2 * this.animFrame - 2 * 4);
			// With no messages the window closes 12 pixels a frame. With messages it opens 10 a
			// frame up to 38.
			if (this.messages == null) {
				this.animFrame = Math.max(0, this.animFrame - 12);
				return;
			}

			this.animFrame = Math.min(this.animFrame + 10, 38);
			if (this.animFrame == 38) {
				graphics.setColor(16777215);
				drawWrappedText(graphics, this.messages, 88, 144, 76, 72);

				// When scrollOffset is 0 the text is dropped after one full frame, so later frames
				// close the window.
				if (this.scrollOffset == 0) {
					this.messages = null;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	private void paintInventory(Graphics graphics) {
		Vector items = null;

		drawFrame(graphics);

		{
			// Panel and background are loaded lazily, so the panel rectangles are only filled from
			// the second call on.
			if (this.panelJ == null) {
				loadAnimation(4);
				this.panelJ = createSprite(new short[] { 4, 5, 0, 0, 0, 0 });
				this.background = GfxUtil.loadImage("/item/itm20.png");
			} else {
				graphics.setColor((this.mode == 0) ? 3036248 : 10379008);
				graphics.fillRect(this.panelJ.posX + this.panelJ.hitX,
						this.panelJ.posY + this.panelJ.hitY, this.panelJ.hitW,
						this.panelJ.hitH);
				graphics.fillRect(this.panelJ.posX + this.panelJ.attackX,
						this.panelJ.posY + this.panelJ.attackY,
						this.panelJ.attackW, this.panelJ.attackH);
				this.panelJ.setPosition(0, 0);
				this.panelJ.setAnimation(this.animLimit);
			}
			items = (this.mode == 0) ? this.spriteLists[this.animLimit]
					: this.altItemLists[this.animLimit];
		}

		GfxUtil.drawColorString(
				graphics,
				(this.mode == 0) ? "\u0418\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c"
						: "\u041c\u0430\u0433\u0430\u0437\u0438\u043d", 61, 2,
				Graphics.TOP | Graphics.HCENTER, 0xffffff);
		GfxUtil.drawColorString(graphics, (this.mode == 0) ? "(0 - \u043c\u0430\u0433\u0430\u0437\u0438\u043d)"
						: "(0 - \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c)",
				124, 2, Graphics.TOP | Graphics.HCENTER,
				(this.frame % 2 == 0) ? 0xffffff
						: 0xffff00);
		graphics.drawImage(background, 70, 214,
				Graphics.LEFT | Graphics.BOTTOM);
		GfxUtil.drawColorString(graphics, String.valueOf(this.player.gold), 88, 215,
				Graphics.LEFT | Graphics.BOTTOM, 0xffff00);

		StringBuffer header = new StringBuffer();

		int characterWidth = this.font.charWidth('\u5bbd');
		// defenseLevel holds the id equipped in tab 0 and combo the id in tab 1, as the equipped
		// check below shows. Ids 7..23 map to entries 0..16 and ids 24..29 map to 5..10. An id of
		// 30 or more gives no bonus. Tab 1 indexes ids below 27 directly and maps ids 27..29 to
		// 5..7.
		int equipBonus1 = (this.defenseLevel < 30) ? this.animE[0][(this.defenseLevel < 24) ? (this.defenseLevel - 7)
				: (this.defenseLevel - 24 + 5)] : 0;
		int equipBonus2 = (this.combo < 30) ? this.animE[1][(this.combo < 27) ? (this.combo)
				: (this.combo - 27 + 5)] : 0;
		graphics.drawImage(this.pageImages[0], 16, 177,
				Graphics.LEFT | Graphics.BOTTOM);
		graphics.setColor(16777215);

		if (this.animLimit == 3) {
			graphics.setClip(0, MID_Y + 12, SCREEN_WIDTH, 54);
			drawWrappedText(graphics,
					ItemNames.descriptions[this.cooldown], 107,
					MID_Y - 28, 54, 44);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		} else {
			header.delete(0, header.length());
			header.append("\u0423\u0440\u043e\u0432\u0435\u043d\u044c: ");
			header.append(this.player.level + 1);
			graphics.drawString(header.toString(), 64, MID_Y + 10,
					Graphics.TOP | Graphics.LEFT);

			if (this.animLimit == 2) {
				header.delete(0, header.length());
				header.append("\u0417\u0434\u043e\u0440\u043e\u0432\u044c\u0435: ");
				header.append(this.player.health);
				graphics.drawString(header.toString(), 64, MID_Y + 30,
						Graphics.TOP | Graphics.LEFT);
				header.delete(0, header.length());
				header.append("\u041c\u0430\u0433\u0438\u044f: ");
				header.append(this.player.mana);
				graphics.drawString(header.toString(), 64, MID_Y + 50,
						Graphics.TOP | Graphics.LEFT);
			} else {
				header.delete(0, header.length());
				header.append("\u0410\u0442\u0430\u043a\u0430: ");
				// Beyond level 9 attack grows by 2 per level and defense by 1 per level. At level
				// 12 attack is animD[1][9]+6.
				header.append((this.player.level <= 9) ? animD[1][this.player.level]
						: (animD[1][9] + ((this.player.level - 9) << 1)));
				header.append("[+");
				header.append(equipBonus1);
				header.append("]");
				graphics.drawString(header.toString(), 64, MID_Y
						+ 30, Graphics.TOP | Graphics.LEFT);
				header.delete(0, header.length());
				header.append("\u0417\u0430\u0449\u0438\u0442\u0430: ");
				header.append((this.player.level <= 9) ? animD[2][this.player.level]
						: (animD[2][9] + (this.player.level - 9)));
				header.append("[+");
				header.append(equipBonus2);
				header.append("]");
				graphics.drawString(header.toString(), 64, MID_Y
						+ 50, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setColor(16777215);

		int columnStart = 0;
		if (this.animLimit == 3)
			++columnStart;
		for (int columnIndex = columnStart; columnIndex < (columnStart + 3); ++columnIndex) {
			graphics.drawString(
					ItemNames.columnTitles[columnIndex], 31
							+ (columnIndex - columnStart) * 42, 26, 20);
		}

		graphics.setColor(13353907);
		graphics.drawString(
				"\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", 26,
				48, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(
				(this.mode == 0) ? ((this.animLimit == 2) ? "\u041a\u043e\u043b-\u0432\u043e"
						: "\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
						: "\u0426\u0435\u043d\u0430", 152, 48,
				Graphics.TOP | Graphics.RIGHT);

		// An empty list leaves exitMode and the selection untouched and shows only the right soft
		// key.
		if (items.size() == 0) {
			drawSoftKeys(graphics, null, "\u0412 \u0438\u0433\u0440\u0443",
					-1);
			return;
		}

		// exitMode is the number of visible rows: up to 2 on tab 3, otherwise 1.
		this.exitMode = (byte) Math.min(items.size(), (this.animLimit == 3) ? 2
				: 1);

		// cooldown is the selected index into items and must be clamped before it is used for the
		// highlight and elementAt.
		clampSelection(items.size());
		graphics.setColor((this.mode == 0) ? 4490630 : 0);
		graphics.fillRect(23, 68 + (this.cooldown - this.scrollOffset2)
				* 20 + 1, 131, 19);

		if (this.scrollOffset2 > 0) {
			drawMenuArrow(graphics, 1, 150, 68);
		}
		if ((this.scrollOffset2 + this.exitMode - 1) < (items.size() - 1)) {
			drawMenuArrow(graphics, 6, 150, 68 + this.exitMode * 20 - 8);
		}

		for (int visibleIndex = this.scrollOffset2; visibleIndex < Math.min(
				this.scrollOffset2 + this.exitMode, items.size()); ++visibleIndex) {
			short[] item = (short[]) items.elementAt(visibleIndex);
			String itemName = ItemNames.itemNames[item[0]];
			short displayPrice = item[1];
			boolean equipped = false;

			// each discount level takes 30% off the shop price, down to 5
			if ((this.mode == 1) && (this.animLimit < 3)
					&& (this.difficulty2 > 0) && (item[0] != 33)) {
				// Integer division truncates. With difficulty2 of 2, a price of 100 gives 70 and
				// then 49, and a price of 6 becomes 5. Item 33 and tab 3 keep their price.
				for (int discountStep = 0; discountStep < this.difficulty2; ++discountStep) {
					displayPrice = (short) Math.max(5, (displayPrice * 70)
							/ 100);
				}
			}
			if ((this.mode == 1) && (this.animLimit == 3) && (item[0] == 36)) {
				displayPrice = 1;
			}

			if (((this.animLimit == 0) && (this.defenseLevel == item[0]))
					|| ((this.animLimit == 1) && (this.combo == item[0]))) {
				graphics.setColor(16711680);
				equipped = true;
			} else if (((this.mode == 1) && (this.player.gold < displayPrice))
					|| ((this.animLimit == 3) && (this.ammo2 == 98) && (item[0] == 34))) {
				graphics.setColor(13353907);
			} else {
				graphics.setColor(16777215);
			}

			if (this.animLimit == 3) {
				if (((visibleIndex == 0) && (this.ammo2 == 98))
						|| ((visibleIndex == 1) && (this.bonusStrength >= 6))
						|| ((visibleIndex == 2) && (this.bestScore >= 3))) {
					graphics.setColor(13353907);
				}
			}

			graphics.drawString(itemName, 26, 68
					+ (visibleIndex - this.scrollOffset2) * 20 + 2,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString((this.mode == 0) ? ((this.animLimit == 2) ? String
					.valueOf(item[1]) : (equipped ? ("\u042d\u043a\u0438\u043f\u0438\u0440\u043e\u0432\u0430\u043d ")
					: ""))
					: String.valueOf(displayPrice), 152, 68
					+ (visibleIndex - this.scrollOffset2) * 20 + 2, Graphics.TOP
					| Graphics.RIGHT);
		}

		short[] selectedItem = (short[]) items
				.elementAt(this.cooldown);

		graphics.setColor((this.frame % 2 == 0) ? 16777215 : 65280);
		header.delete(0, header.length());

		int equipBonusDelta1 = 0;
		int equipBonusDelta2 = 0;
		// Ids 30..33 show a name instead of a stat change, so header stays empty and no change
		// line is drawn.
		if ((selectedItem[0] >= 30) && ((selectedItem[0] <= 33))) {
			graphics.setClip(0, 94, SCREEN_WIDTH, 18);

			drawWrappedText(
					graphics,
					new String[] { ItemNames.specialNames[selectedItem[0] - 30] }, 88, 80,
					18, 108);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		} else if (this.animLimit == 0) {
			equipBonusDelta1 = this.animE[0][(selectedItem[0] < 24) ? (selectedItem[0] - 7)
					: (selectedItem[0] - 24 + 5)];
			header.append("\u0410\u0442\u0430\u043a\u0430 + ");
			header.append(equipBonusDelta1);
		} else if (this.animLimit == 1) {
			equipBonusDelta2 = this.animE[1][(selectedItem[0] < 27) ? (selectedItem[0])
					: (selectedItem[0] - 27 + 5)];
			header.append("\u0417\u0430\u0449\u0438\u0442\u0430 + ");
			header.append(equipBonusDelta2);
		} else if (this.animLimit == 2) {
			if (selectedItem[0] == 23) {
				header.append("\u041c\u0430\u0433\u0438\u044f + 10");
			} else if (selectedItem[0] <= 17) {
				header.append(
						(selectedItem[0] % 2 == 0) ? "\u0417\u0434\u043e\u0440\u043e\u0432\u044c\u0435 + 30"
								: "\u041c\u0430\u0433\u0438\u044f + 30");
			} else {
				header.append("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c ");
				header.append((selectedItem[0] % 2 == 0) ? " \u0436\u0438\u0437\u043d\u044c"
						: " \u043c\u0430\u0433\u0438\u044e");
			}
		}

		if (!header.toString().equals("")) {
			graphics.drawString(header.toString(), 88, 94,
					Graphics.TOP | Graphics.HCENTER);
		}

		// up/down arrow next to the stat that the selected item would change
		if (this.animLimit == 0) {
			// The 9x12 clip shows one cell of icons[7]. It is the left cell when the selected
			// bonus beats the equipped one, the right cell otherwise.
			if (equipBonusDelta1 != equipBonus1) {
				graphics.setClip(
						64 + characterWidth * 3 + characterWidth * 3 + 9,
						MID_Y + 30, 9, 12);
				graphics.drawImage(this.icons[7], 64 + characterWidth * 3
						+ characterWidth * 3 + 9
						+ (((equipBonusDelta1 > equipBonus1) ? 0 : -9)),
						MID_Y + 30 + 2, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (this.animLimit == 1) {
			if (equipBonusDelta2 != equipBonus2) {
				graphics.setClip(
						64 + characterWidth * 3 + characterWidth * 3 + 9,
						MID_Y + 50, 9, 12);
				graphics.drawImage(this.icons[7], 64 + characterWidth * 3
						+ characterWidth * 3 + 9
						+ (((equipBonusDelta2 > equipBonus2) ? 0 : -9)),
						MID_Y + 50 + 2, Graphics.LEFT | Graphics.TOP);
			}
		}
		drawSoftKeys(graphics, (this.mode == 0) ? "Use "
				: "Buy ", "\u0412 \u0438\u0433\u0440\u0443",
				-1);
	}

	final void drawSoftKeys(Graphics graphics, String softLeft,
			String softRight, int color) {
		// A negative color draws the key images in the corners, and then only whether each label
		// is null matters. Otherwise the labels are drawn as text in that color.
		if (color < 0) {
			if (softLeft != null) {
				graphics.setClip(0, SCREEN_HEIGHT - 18, 57, 18);
				graphics.drawImage(this.icons[4], 0,
						SCREEN_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
			}
			if (softRight != null) {
				graphics.setClip(SCREEN_WIDTH - 57, SCREEN_HEIGHT - 18, 57,
						18);
				graphics.drawImage(this.icons[4], SCREEN_WIDTH,
						SCREEN_HEIGHT, Graphics.RIGHT | Graphics.BOTTOM);
			}
		} else {
			graphics.setColor(color);
			if (softLeft != null) {
				graphics.drawString(softLeft, 11 + 3, SCREEN_HEIGHT - 10,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			if (softRight != null) {
				graphics.drawString(softRight, SCREEN_WIDTH
						- 12 - 2, SCREEN_HEIGHT - 10,
						Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

}
