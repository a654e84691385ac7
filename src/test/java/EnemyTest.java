import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Enemies move, hurt and die; items drop and are picked up; gold and experience add up; level up. */
public class EnemyTest {

    @Test
    public void fightingThroughAreaZero() {
        Emulator.newGame();
        GameScreen screen = Emulator.screen();
        Vector enemies = (Vector) Emulator.get("enemies");
        assertEquals(2, enemies.size());
        assertEquals(0, screen.player.experience);
        assertEquals(0, screen.player.level);
        short startX = ((Sprite) enemies.elementAt(0)).x;
        int[] lowestHp = {screen.player.hp};
        boolean[] enemyActed = {false};
        Emulator.fightRightUntil("both enemies dead", () -> {
            lowestHp[0] = Math.min(lowestHp[0], screen.player.hp);
            for (Object o : enemies) {
                Sprite enemy = (Sprite) o;
                enemyActed[0] |= enemy.state != 0 || enemy.x != startX && enemies.indexOf(o) == 0;
            }
            return enemies.isEmpty();
        }, 90000);
        assertTrue("an enemy woke up and acted", enemyActed[0]);
        assertTrue("enemies hurt the player", lowestHp[0] < screen.player.maxHp);
        assertEquals(0, Emulator.getInt("currentArea"));
        // items on the floor and the enemies' drops were picked up: the sub-weapon and gold
        byte[] slots = (byte[]) Emulator.get("slots");
        assertTrue("a sub-weapon slot", slots != null && slots[0] > 0);
        assertTrue("gold " + screen.player.coins, screen.player.coins >= 5);
        // experience: each kill gives the enemy's experience (enemyStats[6] = 10) times bonusStrength, once
        assertEquals(2 * 10 * Emulator.getInt("bonusStrength"), screen.player.experience);
        assertTrue("level up", screen.player.level >= 1);
        // the level is the first index whose threshold (levelTable[0]) is above the experience
        short[][] levelTable = (short[][]) Emulator.get("levelStats");
        int level = 0;
        while (level < Emulator.getInt("ammo2") && screen.player.experience >= levelTable[0][level]) {
            level++;
        }
        assertEquals(level, screen.player.level);
        // the attack follows the level (equipWeapon after every kill)
        short[][] bonusTable = (short[][]) Emulator.get("bonusStats");
        assertEquals(levelTable[1][level] + bonusTable[0][Emulator.getInt("weaponId") - 7], screen.player.attack);
    }
}
