/*
 * Builds a full-screen Nokia canvas whose resources come from an encrypted static blob. The
 * constructor calls loadResources, which decrypts the blob through loadPayload and decrypt. It
 * then turns the leading ints into decimal strings in the shared static table and builds the logo
 * image from the rest. Any failure there ends the MIDlet through the static midLet reference. The
 * static check methods compare hashes of chosen table entries with stored constants, so they need
 * the table filled first.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    private byte state;
    private byte mode;

    /** String table filled from the decrypted payload. */
    private static String[] encodedStrings;

    /** Encrypted payload blob. */
    private static byte[] data;
    private int tickInterval;
    private long frameBudget;
    private static long keyOffset;

    /** Application MIDlet. */
    private static MIDlet midLet;

    /** Image taken from the decrypted payload. */
    private Image logo;

    /** Version byte expected at the start of the payload. */
    private byte magic = 2;
    private final byte[] rc4State = new byte[256];
    private int frameIndex;
    private int lastChecksum;
    private int lastBrightness;
    private long lastTime;
    private int checksum;
    private byte[] buffer;
    private int[] pixels;
    private static int checkA = 19526;
    private static int checkB = 1259352572;
    private static long checkC = 19526;

    /**
     * Decrypts and verifies the payload envelope: byte[0] = magic, [1..8) header
     * used with the key to derive the cipher key, [8..n) encrypted body whose
     * last 20 bytes are a digest over the header and the decrypted body.
     */
    private byte[] decrypt(byte[] key, byte[] cipherText) {
        int ctLen = cipherText.length;
        // 36 is the smallest envelope: 8 header bytes, 8 bytes of length and marker, and the
        // 20-byte digest.
        if (ctLen < 36 || cipherText[0] != magic) {
            throw new IllegalArgumentException();
        }
        initSha1State();
        sha1Update(cipherText, 1, 7);
        sha1Update(key, 0, key.length);
        byte[] payloadHdrKey = sha1Digest();
        // The cipher is keyed with the digest of header bytes 1..7 followed by the caller's key.
        initRc4Key(payloadHdrKey);
        byte[] payload = new byte[ctLen - 8];
        rc4Crypt(cipherText, 8, payload, 0, ctLen - 8);
        initSha1State();
        sha1Update(cipherText, 0, 8);
        // The check digest covers all eight header bytes and the decrypted body minus its last 20
        // bytes, which must equal those 20 bytes exactly.
        sha1Update(payload, 0, payload.length - 20);
        byte[] expectedHash = sha1Digest();
        for (int i = 0; i < 20; i++) {
            if (expectedHash[i] != payload[payload.length - 20 + i]) {
                throw new IllegalArgumentException();
            }
        }
        int originalLen = readIntBigEndian(payload, 0);
        int marker = readIntBigEndian(payload, 4);
        byte[] result = new byte[originalLen];
        if (marker == -1) {
            // Only marker -1 is accepted. For a 100-byte input the payload is 92 bytes and 64
            // bytes are copied from offset 8. An originalLen below 64 makes arraycopy throw, a
            // larger one leaves trailing zero bytes, and a negative one throws
            // NegativeArraySizeException.
            System.arraycopy(payload, 8, result, 0, payload.length - 28);
            return result;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Decrypts the payload with a key pieced together at runtime; returns null
     * on any failure.
     */
    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            // Each half of the 16-byte key is the first eight bytes of a decoded string; any
            // exception, including a failed check in decrypt, yields null.
            System.arraycopy(decodeString("eha1888d").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("83525455").getBytes(), 0, key, 8, 8);
            return decrypt(key, data);
        } catch (Exception ex) {
            return null;
        }
    }

    // ---------- lifecycle hooks ----------
    private void loadResources() {
        try {
            // A null result makes the next read throw, which reaches the catch below and destroys
            // the MIDlet.
            data = loadPayload();
            int pos = 0;
            for (int i = 0; i < encodedStrings.length; i++) {
                // Each entry is four big-endian bytes read as a signed int and stored as decimal
                // text, e.g. bytes 00 00 01 02 give "258".
                encodedStrings[i] = ((data[pos] & 0xFF) << 24
                        | (data[pos + 1] & 0xFF) << 16
                        | (data[pos + 2] & 0xFF) << 8
                        | data[pos + 3] & 0xFF) + "";
                pos += 4;
            }
            // The image bytes run from offset 80 to the end of the decrypted data.
            logo = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (logo == null) {
                midLet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midLet.notifyDestroyed();
        }
    }

    /** Draws the text in white with a one-pixel black outline. */
    private static final void DrawEffect(Graphics graphics, String s, int x, int y) {
        // Four black copies offset one pixel up, left, right and down are drawn before the white
        // copy on top; anchor 20 is TOP|LEFT.
        graphics.setColor(0);
        graphics.drawString(s, x, y - 1, 20);
        graphics.drawString(s, x - 1, y, 20);
        graphics.drawString(s, x + 1, y, 20);
        graphics.drawString(s, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y, 20);
    }

    /**
     * The MIDlet passed to the constructor must be a Game, or the cast throws ClassCastException;
     * prepareGame runs before launchGame.
     */
    public void initGame() throws Exception {
        ((Game) midLet).prepareGame();
        ((Game) midLet).launchGame();
    }

    private void onHook() {
    }

    // ---------- constructor / thread start ----------
    public GameCanvas(MIDlet midlet, int ms) {
        tickInterval = 64;
        frameBudget = 2048L;
        // keyOffset is static and reset here, so each check compares the raw hash with its
        // constant.
        keyOffset = 0L;
        midLet = midlet;
        // midLet must be set first because the failure path in loadResources calls notifyDestroyed
        // on it.
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midLet).setCurrent(this);
    }

    public void startThread() {
        // Each call starts another thread running this canvas's run method.
        new Thread(this).start();
    }

    public static boolean isCheckCFailed() {
        // Needs at least 16 filled table entries; true when the hash minus keyOffset differs from
        // checkC.
        return checkC != ((long) hashString(encodedStrings[15]) - keyOffset);
    }

    public static boolean isCheckAFailed() {
        return checkA != ((long) hashString(encodedStrings[0]) - keyOffset);
    }

    public static boolean isCheckBFailed() {
        return checkB != ((long) hashString(encodedStrings[14]) - keyOffset);
    }

    /**
     * T is erased, so the cast is unchecked at runtime and any Throwable, checked or not, escapes
     * undeclared; the return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
