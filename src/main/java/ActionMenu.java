/**
 * The special offers of screen 17: shop tab 3 (order {1, row}) and the resurrection offered after
 * death (order {3}). The screen paints it from state and order and passes keys to handleKey; its
 * run loop moves 10 to 15 (calling update) and closes the menu in 30 or 35, where 35 after a
 * resurrection offer means game over.
 */
public final class ActionMenu {

    static ActionMenu current;

    // States: 5 offer, 10 paying, 15 processing, 20 success, 25 failure, 30 closed, 35 closed
    // unpaid
    int state;
    GameScreen owner;
    String[] prompt;
    short[] order;
    byte savedMode;
    String[] labels;
    short[] items;
    String[] choices;

    private Game game;

    public ActionMenu(Game game, GameScreen owner) {
        this.game = game;
        this.owner = owner;
    }

    /** Opens the offer over screen state mode, which the screen restores on closing. */
    void show(int mode, short[] params) {
        savedMode = (byte) mode;
        order = params;
        if (params[0] == 3) {
            prompt = new String[] {"Воскреснуть и продолжить игру?"};
        } else if (params[0] == 1 && params[1] >= 0 && params[1] < ItemNames.descriptions.length) {
            prompt = ItemNames.descriptions[params[1]];
        } else {
            prompt = null;
        }
        owner.scrollOffset = 0;
        state = 5;
        current = this;
        owner.activeCount = 17;
    }

    /**
     * Left soft key or fire accepts, right soft key declines; up and down (2, 8) scroll the offer,
     * which can be accepted once its end shows.
     */
    void handleKey(int keyCode) {
        boolean yes = keyCode == -6 || keyCode == -5 || keyCode == 53;
        boolean no = keyCode == -7;
        int scroll = keyCode == -1 || keyCode == 50 ? -18 : keyCode == -2 || keyCode == 56 ? 18 : 0;
        switch (state) {
        case 5:
            if (scroll != 0) {
                owner.scrollOffset += scroll;
            } else if (yes && owner.buyConfirmed) {
                state = 10;
            } else if (no) {
                state = 35;
            }
            break;
        case 20:
            if (yes) {
                state = 30;
            }
            break;
        case 25:
            if (yes) {
                state = 10;
            } else if (no) {
                state = 35;
            }
            break;
        default:
            break;
        }
    }

    /** The payment step: only a paid answer from the billing service grants the offer. */
    void update() {
        if (Billing.pay(order[0] == 1 ? order[1] : order[0])) {
            grant();
            state = 20;
        } else {
            state = 25;
        }
    }

    private void grant() {
        Sprite player = owner.player;
        if (player == null) {
            return;
        }
        if (order[0] == 3) {
            player.hp = player.maxHp;
            player.setStatus(0);
        } else if (order[0] == 1) {
            // Rows 0-2 raise what the offers tab greys them by (level cap 99, experience multiplier,
            // secondary weapons' strength); the purchases' store keeps them for every new game.
            switch (order[1]) {
            case 0:
                owner.ammo2 = 98;
                break;
            case 1:
                owner.bonusStrength++;
                break;
            case 2:
                owner.bestScore++;
                break;
            case 3:
                player.coins += 3000;
                break;
            default:
                break;
            }
            owner.saveGame();
        }
    }
}
