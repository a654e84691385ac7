/*
 * Runs the per-frame game logic on a full-screen canvas in three passes. One pass updates enemies:
 * contact damage to the player, death animations, boss handling and item drops. Another moves each
 * projectile by its kind and drops it when it hits something or leaves its bounds. A third shifts
 * projectiles into camera coordinates. The passes share the enemies, projectiles, actors and
 * bulletList vectors, the camera origin cameraX3/cameraY3 and the map size in tiles.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Set to 300 when an enemy of kind above 21 (other than 25) starts dying, and to 90 when a
	 * kind of 20 or more finishes dying.
	 */
	private int calmClock;
	private byte mode;
	private byte takenBranch;
	private String[] messages;
	private String[] labels;
	private byte level;
	private String[] captions;
	private short cameraRow;
	private short cameraCol;
	private short bossCountdown;
	private byte armor;
	private short popupX;
	private short popupY;
	private Thread gameThread;
	private long frameTime;
	private long lastFrameTime;
	private boolean running;
	private byte proximityZone;
	private byte ammo2;
	private byte ammo3;
	private byte ammo4;
	private byte shopMode;
	private byte panelTab;
	private Vector[] itemLists;
	private byte introStage;
	private short triggerTimer;
	Image[] frameImages;
	private byte frameImageCount;
	private byte hintPage;
	private byte backAvailable;
	private byte difficulty;
	Sprite player;
	private boolean viewportApplied;
	private Vector projectiles;
	private short tileWidth;
	private short tileHeight;
	private int hurtTimer;
	private int elapsedTicks;
	private boolean busy;
	private int cameraY;
	private int pendingAction;
	private short currentLevel;
	private Vector enemies;
	/**
	 * Item drops, each a short array of type, zero, x, and y one tile above the dying enemy.
	 */
	private Vector bulletList;
	private Vector actors;
	private short mapCols;
	private short mapRows;
	/**
	 * Camera origin in world pixels; several projectiles are dropped once outside the 240-by-240
	 * square starting here.
	 */
	public static int cameraX3;
	public static int cameraY3;

	// Updates enemies: movement, contact damage to the player and death handling (with item drops).
	private void updateBullets() {
		if (busy) return;
		if (enemies != null && enemies.size() > 0) {
			Sprite sB = null;
			for (int i = 0; i < enemies.size(); i++) {
				// Enemies below kind 20, other than kinds 10, 14 and 15, are skipped this frame
				// when isVisibleX or isVisibleY reports true.
				if ((isVisibleX(sB = (Sprite) enemies.elementAt(i)) || isVisibleY(sB)) && sB.kind < 20 && sB.kind != 10 && sB.kind != 14 && sB.kind != 15) continue;
				updateEnemy(sB);
				if (sB.state == 1) {
					sB.setAnimation(1);
					checkHit(sB, sB.flip, sB.vSpeed);
				}
				chasePlayer(sB);
				if (sB.state != 4 && sB.kind != 22 && (sB.kind != 25 || sB.state != 13)) {
					// In player states 0, 1 and 12 only the top two thirds of the player count:
					// with halfHeight 30 the box starts at y-20 and is 20 pixels tall, tested
					// against the enemy's upper half.
					if ((player.state == 1 || player.state == 12 || player.state == 0) && ImageUtil.intersects(player.x - (player).halfWidth, player.y - (2 * (player).halfHeight) / 3, 2 * (player).halfWidth, ((player).halfHeight * 2) / 3, sB.x - sB.halfWidth, sB.y - sB.halfHeight, 2 * sB.halfWidth, sB.halfHeight)) {
						short n = 6;
						int n2 = player.damage;
						int directionBetween = directionBetween(sB.x, player.x);
						hurtPlayer(n, n2, directionBetween, false);
					}
					// In states 2 and 3 the player is pushed 1.5 times its vSpeed away from the
					// enemy unless checkHit handles it, then is damaged.
					if ((player.state == 3 || player.state == 2) && ImageUtil.intersects(player.x - player.halfWidth, player.y - player.halfHeight, 2 * (player).halfWidth, (player).halfHeight, sB.x - sB.halfWidth, sB.y - sB.halfHeight, 2 * sB.halfWidth, sB.halfHeight)) {
						if (!checkHit(player, true, player.x >= sB.x ? 5 : 2)) {
							moveSprite(player, player.x >= sB.x ? 5 : 2, player.vSpeed + player.vSpeed / 2);
						}
						hurtPlayer(6, player.damage, directionBetween(sB.x, player.x), false);
					}
				}
				// Only dying enemies pass: state 4, or kind 25 in state 13.
				if (sB.state != 4 && (sB.kind != 25 || sB.state != 13)) continue;
				if (sB.kind > 21 && sB.kind != 25) {
					calmClock = 300;
				}
				// Kind 20 plays frames 4 then 10, and health is restored when it is removed. The
				// method returns after this enemy, so later enemies wait a frame, and the removal
				// needs no index step-back.
				if (sB.kind == 20) {
					if (sB.playSequence(new int[]{4, 10})) {
						enemies.removeElementAt(i);
						addHealth(player.health);
					} else if (sB.frame == 0) {
						playMusic(currentLevel, 2);
					}
					sB.timer = 2;
					// On its first frame, variant 10 spawns a copy three tiles to its left,
					// launched toward the map's horizontal middle.
					if (sB.variant == 10) {
						if (sB.frame == 0) {
							new Sprite();
							Sprite sprite = createSprite(new short[]{(short) sB.kind, 2, 8, (short) (sB.x - 3 * tileWidth), (short) sB.y, 0});
							sprite.timer = 2;
							launchEffect(sprite, 8, mapCols * tileWidth / 2, sB.y + tileHeight, sB.facing);
						} else if (sB.frame == sB.frameCount - 3) {
							sB.hits = 4;
						}
					}
					return;
				}
				// Kind 21's death puts every actor of kind 19 into state 3.
				if (sB.kind == 21) {
					for (int n = 0; n < actors.size(); n++) {
						Sprite sD = (Sprite) actors.elementAt(n);
						if (sD.kind == 19) {
							sD.setState(3);
						}
					}
				}
				// Kind 24 falls 6 pixels per frame until it touches an object.
				if (sB.kind == 24 && !collideObjects(sB)) {
					sB.y += 6;
				}
				if (sB.playAnimation(sB.kind == 25 ? 17 : 4, 1, 1)) {
					if (sB.kind >= 20) {
						calmClock = 90;
						addHealth(player.health);
					}
					// These kinds drop an item chosen by randomBelow(10): 0-3 gives type 20, 4-6
					// type 21 and 7-9 type 23.
					if (sB.kind == 9 || sB.kind == 11 || sB.kind == 12 || sB.kind == 13 || sB.kind == 17 || sB.kind == 18 || sB.kind == 19) {
						int rand = randomBelow(10);
						bulletList.addElement(new short[]{(short) (rand < 4 ? 20 : rand < 7 ? 21 : 23), 0, (short) sB.x, (short) (sB.y - tileHeight)});
					}
					// The post-decrement keeps i on the element that slid into this slot.
					enemies.removeElementAt(i--);
				} else if (sB.kind >= 20 && sB.frame == 0) {
					playMusic(currentLevel, 3);
				}
			}
		}
	}

	// Moves every projectile by its kind and removes those that hit something or leave the area.
	private void updateActors() {
		if (projectiles == null || projectiles.size() == 0) return;
		Sprite sB = null;
		for (int i = 0; i < projectiles.size(); i++) {
			sB = (Sprite) projectiles.elementAt(i);
			switch (sB.kind) {
				case 20: {
					// The check happens before the decrement, so delay 4 waits five frames and the
					// sprite starts on the sixth; applyViewport skips it for the same span.
					if (sB.delay-- < 0) {
						chasePlayer(sB);
						if (sB.playAnimation(3, 1, 1)) {
							projectiles.removeElementAt(i--);
						}
					}
					break;
				}
				case 0: {
					// Arc: hSpeed drops by 4 per frame to -20, so starting at 12 it goes 12, 8, 4,
					// 0, -4 and the rise turns into a fall.
					moveSprite(sB, sB.facing, 5);
					moveSprite(sB, 1, sB.hSpeed);
					sB.hSpeed = (byte) Math.max(sB.hSpeed - 4, -20);
					// Removed on a hit, when either visibility check is true, or past half a tile
					// above the bottom of the map-height area below cameraY3.
					if (!chasePlayer(sB) && !isVisibleX(sB) && sB.y <= cameraY3 + mapRows * tileHeight - tileHeight / 2 && !isVisibleY(sB)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 11: {
					chasePlayer(sB);
					// On difficulty 0, timer is 2 only during the first third of the frames.
					if (difficulty == 0) {
						sB.timer = sB.frame <= sB.frameCount / 3 ? 2 : 0;
					}
					if (sB.playAnimation(6, 1, 1)) {
						projectiles.removeElementAt(i--);
					}
					break;
				}
				case 12: {
					sB.setAnimation(7);
					moveSprite(sB, sB.facing, 5);
					// subState 0 also climbs 12 pixels per frame and subState 2 descends; any
					// other subState stays level.
					if (sB.subState == 0) {
						moveSprite(sB, 1, 12);
					} else if (sB.subState == 2) {
						moveSprite(sB, 6, 12);
					}
					if (ImageUtil.contains(sB.x, sB.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight) && !chasePlayer(sB)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 19: {
					if (sB.state != 0) break;
					chasePlayer(sB);
					sB.setAnimation(0);
					moveSprite(sB, sB.facing, sB.vSpeed);
					moveSprite(sB, 6, sB.hSpeed);
					sB.hSpeed = (byte) Math.min(sB.hSpeed + 4, 20);
					// On leaving the camera square or touching an object, the sprite becomes five
					// kind-20 fire sprites 20 pixels apart along its facing (leftward for facing
					// 2), with delays 0, 4, 8, 12 and 16 so they ignite in turn.
					if (!ImageUtil.contains(sB.x, sB.y, cameraX3, cameraY3, 240, 240) || collideObjects(sB)) {
						// Burst into a row of five delayed fire sprites
						short sC = sB.x;
						byte b2 = sB.facing;
						for (int j = 0; j < 5; ++j) {
							short sD = sB.y;
							(sB = createSprite(new short[]{5, 5, 3, (short) (sC + (b2 == 2 ? -1 : 1) * j * 20), (short) sD, 8})).delay = (short) (j << 2);
							sB.image = GameData.table[20];
							sB.kind = 20;
							projectiles.addElement(sB);
							// A fire sprite not on an object drops a full tile, or two thirds of
							// one for the facing/cameraY pairs 2/2 and 5/1.
							if (!collideObjects(sB)) {
								if (b2 == 2 && cameraY == 2 || b2 == 5 && cameraY == 1) {
									sB.y += tileHeight * 2 / 3;
								} else {
									sB.y += tileHeight;
								}
							}
						}
						// Returning ends the pass, so projectiles after this one are not moved
						// this frame.
						projectiles.removeElementAt(i);
						return;
					}
					break;
				}
				case 1: {
					moveSprite(sB, sB.facing, 12);
					if (!chasePlayer(sB) && !isVisibleX(sB) && !isVisibleY(sB)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 2: {
					boolean b = chasePlayer(sB);
					sB.setAnimation(4);
					moveSprite(sB, sB.facing, sB.vSpeed);
					// vSpeed falls by 6 per frame to -25, so the shot slows and comes back:
					// starting at 20 it goes 14, 8, 2, -4, and at -4 it enters state 1.
					sB.vSpeed = (byte) Math.max(sB.vSpeed - 6, -25);
					if (sB.state == 0) {
						if (sB.vSpeed < 0) {
							sB.setState(1);
						}
						// On the way out it dies only on a hit; on the way back it also dies
						// outside the camera square.
						if (!b) break;
						projectiles.removeElementAt(i--);
						break;
					}
					if (sB.state != 1) break;
					if (!ImageUtil.contains(sB.x, sB.y, cameraX3, cameraY3, 240, 240) || b) {
						projectiles.removeElementAt(i--);
					}
					break;
				}
				case 15:
				case 16: {
					sB.setAnimation(sB.kind == 15 ? 4 : 5);
					// Kinds 15 and 16 travel against their facing.
					moveSprite(sB, oppositeDirection(sB.facing), difficulty == 0 ? 7 : 10);
					if (ImageUtil.contains(sB.x, sB.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight) && !chasePlayer(sB)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 17: {
					sB.setAnimation(6);
					moveSprite(sB, sB.facing, 8);
					moveSprite(sB, 6, 8);
					chasePlayer(sB);
					// It may go four tiles past any map edge before it is removed.
					if (ImageUtil.contains(sB.x, sB.y, -4 * tileWidth, -4 * tileHeight, mapCols * tileWidth + 8 * tileWidth, mapRows * tileHeight + 8 * tileHeight)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 18: {
					sB.setAnimation(7);
					moveSprite(sB, sB.facing, 8);
					// When count reaches delay, the sprite snaps to its lane: baseY plus 15 pixels
					// per index.
					if (sB.count == sB.delay) {
						sB.y = (short) (sB.baseY + sB.index * 15);
					}
					++sB.count;
					if (ImageUtil.contains(sB.x, sB.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight) && !chasePlayer(sB)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 14: {
					if (sB.state == 0) {
						sB.setAnimation(9);
						// homeX serves as a vertical anchor: the sprite steers back to within half
						// a tile of it.
						if (sB.y > (sB).homeX + tileHeight / 2) {
							moveSprite(sB, 1, 6);
						} else if (sB.y < (sB).homeX - tileHeight / 2) {
							moveSprite(sB, 6, 6);
						}
						if (collidesWithHero(sB)) {
							sB.state = 1;
						}
						moveSprite(sB, sB.facing, 5);
					} else if (sB.state == 1 && sB.playAnimation(10, 1, 1)) {
						turnAround(sB);
						sB.state = 0;
					}
					chasePlayer(sB);
					if (ImageUtil.contains(sB.x, sB.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 4: {
					sB.setAnimation(6);
					moveSprite(sB, sB.facing, sB.vSpeed);
					chasePlayer(sB);
					if (ImageUtil.contains(sB.x, sB.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 13: {
					if (sB.state == 0) {
						chasePlayer(sB);
						// Touching the hero reflects it: it enters state 1 and reverses direction.
						if (collidesWithHero(sB)) {
							sB.state = 1;
							sB.setDirection(oppositeDirection(sB.facing));
						}
					} else if (sB.state == 1 && enemies.size() > 0) {
						// The first enemy is the only one this reflected sprite can hit.
						Sprite sD = (Sprite) enemies.elementAt(0);
						if (overlaps(sB, sD)) {
							// It hits on every frame it overlaps and is not removed.
							applyHit(sD, 30, sD.damage, 0);
						}
					}
					sB.setAnimation(8);
					moveSprite(sB, sB.facing, difficulty == 0 ? 9 : 15);
					if (ImageUtil.contains(sB.x, sB.y, -tileWidth, -tileHeight, mapCols * tileWidth + 2 * tileWidth, mapRows * tileHeight + 2 * tileHeight)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 10: {
					sB.setAnimation(5);
					moveSprite(sB, sB.facing, 10);
					if (ImageUtil.contains(sB.x, sB.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight) && !chasePlayer(sB)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 6:
				case 7:
				case 8: {
					// Kind 7 also drifts up and kind 8 down, at the forward speed; kind 6 flies
					// straight.
					if (sB.kind != 6) {
						moveSprite(sB, sB.kind == 7 ? 1 : 6, difficulty == 0 ? 6 : 12);
						sB.setAnimation(sB.kind == 7 ? 6 : 7);
					} else {
						sB.setAnimation(5);
					}
					moveSprite(sB, sB.facing, difficulty == 0 ? 6 : 12);
					if (ImageUtil.contains(sB.x, sB.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight) && !chasePlayer(sB)) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 3: {
					sB.setAnimation(2);
					moveSprite(sB, sB.facing, sB.vSpeed);
					moveSprite(sB, 1, sB.hSpeed);
					sB.hSpeed = (byte) Math.max(sB.hSpeed - 8, -24);
					// Removed on a hit, an impact, or once it is 240 pixels below cameraY3.
					if (!chasePlayer(sB) && !checkImpact(sB) && sB.y < cameraY3 + 320 - 80) break;
					projectiles.removeElementAt(i--);
					break;
				}
				case 5: {
					if (sB.state == 0) {
						moveSprite(sB, sB.facing, 12);
						moveSprite(sB, 1, sB.hSpeed);
						sB.hSpeed = (byte) Math.max(sB.hSpeed - 8, -20);
						// Object collision counts only once hSpeed is -16 or less; starting at 8
						// that is the fourth frame (8, 0, -8, -16). State 1 plays animation 6,
						// then the sprite is removed.
						if (!chasePlayer(sB) && (sB.hSpeed > -16 || !collideObjects(sB)) && !isVisibleX(sB) && !isVisibleY(sB)) break;
						sB.setState(1);
						break;
					}
					if (sB.state == 1) {
						chasePlayer(sB);
						if (sB.playAnimation(6, 1, 1)) {
							projectiles.removeElementAt(i--);
						}
					}
					break;
				}
				default:
					break;
			}
		}
	}

	// Positions projectiles relative to the camera; fire sprites still waiting to start are skipped.
	private void applyViewport() {
		// While pendingAction is zero or more, projectile offsets are left unchanged.
		if (pendingAction >= 0) return;
		if (projectiles == null || projectiles.size() == 0) return;
		Sprite sB = null;
		for (int i = 0; i < projectiles.size(); i++) {
			if ((sB = (Sprite) projectiles.elementAt(i)).kind == 20 && sB.delay >= 0) continue;
			sB.setViewOffset(cameraX3, cameraY3);
		}
	}
}
