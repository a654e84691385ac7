/*
 * Runs the splash sequence as a state machine that advances one step per drawFrame call, with
 * timer counting frames. State 0 shows logo 0, state 2 swaps in logos 3 and 4, state 3 shows them
 * under white bands, state 4 draws pieces of logo 5, and state 5 releases everything. Each state
 * loads the images the next one needs and releases the ones it used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    // Logo images loaded from /logo/sp0..sp5
    private Image[] logoImages = new Image[6];

    private int timer = 0;

    // Source rectangles (x, y, w, h) of the logo pieces
    private int[] pieceRects = {
        0, 0, 133, 47, 133, 11, 6, 11,
        133, 23, 5, 9, 133, 23, 5, 9
    };

    // Screen offsets (x, y) of the logo pieces
    private int[] offsets = {-67, -47, -23, -45, -27, -44, -31, -44};

    // Animation state
    private int state;

    public SplashScreen() {
        // The timer is decremented before the switch, so logo 0 stays up for 12 calls: 11 down to
        // 0.
        timer = 12;
        loadLogo(0);
        state = 0;
    }

    private void loadLogo(int index) {
        try {
            logoImages[index] = GfxUtil.loadImage("/logo/sp" + index + ".png");
        } catch (Exception e) {
            return;
        }
    }

    private void releaseLogo() {
        for (int i = 0; i < 6; i++) {
            if (logoImages[i] != null) {
                logoImages[i] = null;
            }
        }
    }
    
    protected final boolean drawFrame(Graphics g) {
        boolean finished = false;
        // Every state tests the already decremented value.
        if (timer > 0) {
            timer = Math.max(0, timer - 1);
        }

        switch (state) {
            case 0: // Display first logo
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                g.drawImage(logoImages[0], 88, 110, Graphics.HCENTER | Graphics.VCENTER);

                if (timer == 0) {
                    releaseLogo();
                    timer = 12;
                    state = 2;
                }
                break;

            case 2:
                releaseLogo();
                loadLogo(3);
                loadLogo(4);
                // State 3 sees 23 on its first frame, so it lasts 24 frames.
                timer = 24;
                state++;
                break;
            
            case 3:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                g.drawImage(logoImages[4], 88, 120, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(logoImages[3], 88, 50, Graphics.HCENTER | Graphics.TOP);

                // White horizontal bands over the logos, sized by the timer
                for (int i = 0; i < 11; i++) {
                    // Band height runs 7 down to 1 for timer 23 to 17, is 0 for 16 to 8, then
                    // grows from 1 to 8 for 7 to 0. Bands start 8 px apart, so at height 8 they
                    // cover 50 to 138 in solid white.
                    int bandHeight = timer > 16 ? timer - 16 : (timer > 8 ? 0 : 8 - timer);
                    g.fillRect(0, 50 + i * 8, 240, bandHeight);
                }

                if (timer == 0) {
                    releaseLogo();
                    loadLogo(5);
                    timer = 12;
                    state = 4;
                }
                break;
                
            case 4: {
                int pieceCount;

                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                
                int ox = offsets[0];
                int oy = offsets[1];
                // Piece 0 has source origin 0,0, so the image is drawn at the clip corner
                // unshifted.
                g.setClip(88 + ox, 100 + oy, pieceRects[2], pieceRects[3]);
                g.drawImage(logoImages[5], 88 + ox, 100 + oy, Graphics.LEFT | Graphics.TOP);
                // Parsed as ((12 - timer) & 3) + 1. Timer 11 gives 2 pieces, 9 gives 4 and 8 gives
                // 1, so the count cycles every four frames.
                pieceCount = (12 - timer & 3) + 1;
                // draw up to three additional logo pieces, cycling with the timer
                for (int i = 1; i < pieceCount; i++) {
                    ox = offsets[i * 2];
                    oy = offsets[i * 2 + 1];
                    g.setClip(88 + ox, 100 + oy, pieceRects[i * 4 + 2], pieceRects[i * 4 + 3]);
                    // The piece's source x and y are subtracted so that part of the image lines up
                    // with the clip.
                    g.drawImage(logoImages[5], 88 + ox - pieceRects[i * 4], 100 + oy - pieceRects[i * 4 + 1], Graphics.LEFT | Graphics.TOP);
                }

                if (timer == 0) {
                    releaseLogo();
                    timer = 24;
                    state = 5;
                }
                break;
            }

            case 5: // Cleanup and finish
                state++;
                releaseLogo();
                // State becomes 6 and hits default, so any later call draws nothing and returns
                // false.
                logoImages = null;
                finished = true;
                break;

            default:
                break;
        }

        return finished;
    }
}
