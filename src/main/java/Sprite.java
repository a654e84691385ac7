import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor: player, enemy, boss, projectile, effect or scenery object. It plays one sequence of
 * its animation (GfxUtil.animations[kind]) and draws it with GfxUtil.drawModule. Directions are 2
 * (left) and 5 (right); a sprite facing left is drawn mirrored.
 */
public final class Sprite {

    // Position in map pixels; y is the foot line
    short x;
    short y;
    short homeX;
    short homeY;
    short originX;
    short originY;
    short baseY;
    short spawnX;
    short spawnY;
    short targetX;
    short targetY;
    int anchorX;
    int offsetX;
    int offsetY;
    int offX;
    int offY;
    short prevX;

    // Size: width and height are set by the code (stats, saves, traps)
    short width;
    short height;
    int halfWidth;
    int halfHeight;
    int gap;
    int reach;
    int bodyHeight;
    int headOffset;
    int topOffset;
    int boxTop;
    int boxHeight;

    // Body box and attack box of the current frame, relative to (x, y)
    int hitX;
    int hitY;
    short hitWidth;
    short hitHeight;
    int attackX;
    int attackY;
    int attackW;
    int attackH;

    // Identity and state
    byte kind;
    byte type;
    int subtype;
    int variant;
    byte state;
    int nextStatus;
    short mode;
    int phase;
    int stance;
    int guard;
    int layer;
    int lane;
    byte direction;
    int facing;
    byte moveDirection;
    int pushDirection;
    int lastInput;
    int triggerMode;
    int renderMode;
    int driftMode;
    int animationMode;
    int soundFlag;
    int frameFlag;
    int effectId;
    int areaRef;
    short orientation;
    short trapValue;
    boolean playedOnce;

    // Stats
    short hp;
    short maxHp;
    short savedHp;
    int shownHealth;
    int checkpoint;
    int mana;
    int maxMana;
    short level;
    short maxLevel;
    short energy;
    short maxEnergy;
    short attack;
    short defense;
    short armor;
    short points;
    int coins;
    int score;
    short stars;
    int experience;
    int damage;
    int power;
    byte attNum;
    int fireFrame;
    int fireOffsetX;
    int fireOffsetY;
    int effectX;
    int effectY;
    short range;

    // Motion: every actor starts at the walking pace; enemies and shots set their own
    short speed = 6;
    int vx;
    int vy;
    byte verticalSpeed;
    short angle;
    byte angularSpeed;
    short orbitRadius;
    byte orbitIndex;
    int param;
    short spacing;
    int scale;
    int offset;
    short span;
    int progress;
    int shiftLimit;
    int bounces;
    short groupTime;
    short groupOffset;

    // Timers
    short delay;
    int timer;
    int tick;
    int ticks;
    int age;
    int counter;
    int lifetime;
    int stateTimer;
    int phaseTimer;
    int timeLeft;
    int waitTicks;
    int sfxCounter;

    // Animation playback
    AnimationData animation;
    Image image;
    int action = -1;
    short frame;
    int frameCount;
    int frameTick;
    int loopCount;
    boolean actionFinished;

    private int behavior;
    // Ticks each frame is shown, and passes to play, for the running play call
    private int frameDelay = 1;
    private int loops = 1;
    private int firstFrame;
    private int lastFrame = -1;
    private boolean hold;
    // Set by a play call; the next setCamera then does not step the frame again
    private boolean stepped;
    private boolean restartNext;
    private int[] queue;
    private int queueIndex;

    public Sprite() {
    }

    /** kind is the animation index (GfxUtil.animations) and also the type id. */
    public Sprite(int kind, int mode) {
        this.kind = (byte) kind;
        this.type = (byte) kind;
        this.mode = (short) mode;
    }

    /** The next play or setAnimation call starts its sequence again, even the running one. */
    void setStatus(int newState) {
        state = (byte) newState;
        restartNext = true;
    }

    void setDirection(int dir) {
        direction = (byte) dir;
    }

    void setMoveDirection(int dir) {
        moveDirection = (byte) dir;
    }

    void setMode(int newMode) {
        mode = (short) newMode;
    }

    void setPhase(int newPhase) {
        phase = newPhase;
    }

    void setBehavior(int id) {
        behavior = id;
    }

    void trigger(int newState) {
        state = (byte) newState;
        timer = 0;
    }

    void setTarget(int tx, int ty) {
        targetX = (short) tx;
        targetY = (short) ty;
    }

    void moveTo(int px, int py) {
        x = (short) px;
        y = (short) py;
    }

    /** Loops sequence seq; a call with the running sequence changes nothing. */
    void setAnimation(int seq) {
        start(seq, false);
    }

    /** Plays sequence seq once and stays on its last frame. */
    void holdAction(int seq) {
        start(seq, true);
    }

    private void start(int seq, boolean holdLast) {
        hold = holdLast;
        frameDelay = 1;
        loops = 1;
        if (seq == action && queue == null && !restartNext) {
            return;
        }
        queue = null;
        restart(seq);
    }

    private void restart(int seq) {
        if (animation == null && kind >= 0 && GfxUtil.animations != null && kind < GfxUtil.animations.length) {
            animation = GfxUtil.animations[kind];
        }
        restartNext = false;
        action = seq;
        frame = 0;
        frameTick = 0;
        loopCount = 0;
        actionFinished = false;
        playedOnce = false;
        firstFrame = 0;
        lastFrame = -1;
        frameCount = 0;
        if (animation != null && animation.sequences != null && seq >= 0 && seq < animation.sequences.length
                && animation.sequences[seq] != null) {
            frameCount = animation.sequences[seq].length;
        }
    }

    /**
     * Plays sequence seq, each frame for delay ticks, times passes (at least one of each). True
     * once the passes are done; it then stays on the last frame.
     */
    boolean playAction(int seq, int delay, int times) {
        if (seq != action || queue != null || restartNext) {
            queue = null;
            restart(seq);
        }
        hold = true;
        frameDelay = Math.max(1, delay);
        loops = Math.max(1, times);
        step();
        stepped = true;
        return actionFinished;
    }

    /** Plays frames first..last of sequence seq once, each for delay ticks. */
    boolean playFrames(int seq, int first, int last, int delay) {
        if (seq != action || queue != null || restartNext) {
            queue = null;
            restart(seq);
            frame = (short) Math.max(0, first);
        }
        firstFrame = Math.max(0, first);
        lastFrame = last;
        hold = true;
        frameDelay = Math.max(1, delay);
        loops = 1;
        step();
        stepped = true;
        return actionFinished;
    }

    /** Plays the sequences one after another, once each. True when the last one is done. */
    boolean playActions(int[] seqs) {
        if (queue == null || queue.length != seqs.length || queue[0] != seqs[0] || restartNext) {
            restart(seqs[0]);
            queue = seqs;
            queueIndex = 0;
        }
        hold = true;
        frameDelay = 1;
        loops = 1;
        step();
        stepped = true;
        if (actionFinished && queueIndex < queue.length - 1) {
            int next = queueIndex + 1;
            restart(queue[next]);
            queueIndex = next;
        }
        return actionFinished && queueIndex == queue.length - 1;
    }

    // One tick of playback: advances the frame, counts passes and sets actionFinished.
    private void step() {
        int end = frameCount - 1;
        if (lastFrame >= 0) {
            end = Math.min(end, lastFrame);
        }
        if (end < 0) {
            // No frames: the sequence counts as played at once
            actionFinished = true;
            return;
        }
        if (actionFinished) {
            return;
        }
        if (++frameTick < frameDelay) {
            return;
        }
        frameTick = 0;
        if (frame < end) {
            frame++;
            return;
        }
        loopCount++;
        // One full pass of the sequence is done: a one-shot effect is over
        playedOnce = true;
        if (hold && loopCount >= loops) {
            actionFinished = true;
        } else {
            frame = (short) firstFrame;
        }
    }

    /**
     * Called once a tick: steps the animation unless a play call did, updates the boxes from the
     * frame and draws the sprite at (x - camX, y - camY).
     */
    void setCamera(int camX, int camY) {
        if (!stepped) {
            step();
        }
        stepped = false;
        if (animation == null && kind >= 0 && GfxUtil.animations != null && kind < GfxUtil.animations.length) {
            animation = GfxUtil.animations[kind];
            if (animation != null && action >= 0) {
                restart(action);
            }
        }
        int screenX = x - camX;
        int screenY = y - camY;
        boolean flip = direction == 2;
        int frameIndex = currentFrameIndex();
        if (frameIndex < 0) {
            if (image != null && GameScreen.graphics != null) {
                GameScreen.graphics.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
                GameScreen.graphics.drawImage(image, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        updateBoxes(frameIndex, flip);
        short[] parts = animation.frameParts[frameIndex];
        if (parts == null || GameScreen.graphics == null) {
            return;
        }
        for (int i = 0; i + 3 < parts.length; i += 4) {
            int moduleBase = parts[i] * 5;
            if (moduleBase < 0 || moduleBase + 4 >= animation.modules.length) {
                continue;
            }
            GfxUtil.drawModule(screenX, screenY, parts[i + 1], parts[i + 2], animation.modules[moduleBase + 1], animation.modules[moduleBase + 2],
                    animation.modules[moduleBase + 3], animation.modules[moduleBase + 4], parts[i + 3], animation.modules[moduleBase], flip,
                    true);
        }
    }

    // Index into frameParts of the frame shown, or -1 when there is none
    private int currentFrameIndex() {
        if (animation == null || animation.sequences == null || action < 0 || action >= animation.sequences.length) {
            return -1;
        }
        short[] seq = animation.sequences[action];
        if (seq == null || seq.length == 0) {
            return -1;
        }
        int frameIndex = seq[Math.max(0, Math.min(frame, seq.length - 1))];
        if (animation.frameParts == null || frameIndex < 0 || frameIndex >= animation.frameParts.length) {
            return -1;
        }
        return frameIndex;
    }

    // The first box of a frame is the body, the second the attack; mirrored when flipped
    private void updateBoxes(int frameIndex, boolean flip) {
        short[] body = animation.bodyBoxes == null ? null : animation.bodyBoxes[frameIndex];
        if (body != null && body.length >= 4) {
            hitX = flip ? -(body[0] + body[2]) : body[0];
            hitY = body[1];
            hitWidth = body[2];
            hitHeight = body[3];
        }
        short[] attackBox = animation.attackBoxes == null ? null : animation.attackBoxes[frameIndex];
        if (attackBox != null && attackBox.length >= 4) {
            attackX = flip ? -(attackBox[0] + attackBox[2]) : attackBox[0];
            attackY = attackBox[1];
            attackW = attackBox[2];
            attackH = attackBox[3];
        } else {
            attackW = 0;
            attackH = 0;
        }
    }
}
