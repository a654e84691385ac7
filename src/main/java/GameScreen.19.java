import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements Runnable {

    private byte mode;
    private byte level;
    private Vector[] spriteLists;
    private Vector[] altItemLists;
    private byte flagO;
    private byte flagP;
    private byte flagS;
    private byte difficulty;
    Sprite player;
    private boolean bridgeOpened;
    private boolean bossAlive;
    private byte attackSlot;
    private byte defenseLevel;
    private byte combo2;
    private byte bonus;
    private byte ammo;
    private byte flagL;
    private byte itemIndex;
    private byte currentItem;
    private byte[] slots;
    private byte aimDir;
    private RecordStore recordStore;

    private int debuffLevel;
    private int[] flags;
    private short[][] areaFlags;
    private short ballX;
    private short[][][] frameTilesA;
    private short[][][] altLayerMaps;

    private static String[] strings;

    private static byte[] data;
    private int fieldA;
    private long endTime;
    private static long keyOffset;

    private static MIDlet midlet;
    private Image fieldE;
    private byte divisor = 2;

    // rc4 state
    private final byte[] keyTable = new byte[256];
    private int fieldH;
    private int drawCount;

    // sha-1 state
    private int fieldJ;
    private int fieldK;
    private int checkResult;
    private int fieldM;
    private int clock;
    private long fieldO;
    private int fieldP;

    // sha-1 buffers
    private byte[] bytesQ;
    private int[] hashWords;

    private static int cursor;
    private static byte[] byteBuffer;

    // expected integrity check values
    private static int check2 = -1757983097;
    private static int check4 = 389218672;
    private static long check9 = 1788025160;
    private static int check10 = -1571181280;

    // Record store persistence
    private void saveState() {
        // Saving happens only when the hash of strings[4], minus keyOffset, equals check4.
        // Otherwise the method returns without opening the store or writing anything.
        if (check4 != decodeString(strings[4]) - keyOffset) {
            return;
        }
        try {
            openStore();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(debuffLevel);
            out.writeByte(difficulty);
            out.writeShort(player.x);
            out.writeShort(player.y);
            out.writeInt(player.vx);
            out.writeShort(player.hp);
            out.writeInt(player.vy);
            out.writeShort(ballX);
            out.writeShort(player.width);
            out.writeShort(player.height);
            out.writeByte(attackSlot);
            out.writeByte(defenseLevel);
            out.writeBoolean(bridgeOpened);
            out.writeBoolean(bossAlive);
            out.writeByte(itemIndex);
            for (int i = 0; i < slots.length; i++) {
                out.writeByte(slots[i]);
            }
            // Both dimensions are written before the cells so the reader can size the matrix.
            // Every row is assumed to be as long as row 0, and an empty areaFlags throws here; the
            // catch below logs it and no record is written.
            out.writeShort(areaFlags.length);
            out.writeShort(areaFlags[0].length);
            for (int i = 0; i < areaFlags.length; i++) {
                for (int j = 0; j < areaFlags[0].length; j++) {
                    out.writeShort(areaFlags[i][j]);
                }
            }
            for (int i = 0; i < flags.length; i++) {
                out.writeShort(flags[i]);
            }
            // Each list is written as its element count followed by every short of every entry. An
            // empty list therefore costs just one zero short.
            for (int i = 0; i < spriteLists.length; i++) {
                out.writeShort((spriteLists[i]).size());
                if ((spriteLists[i]).size() > 0) {
                    for (int j = 0; j < (spriteLists[i]).size(); j++) {
                        short[] entry = (short[]) (spriteLists[i]).elementAt(j);
                        for (int k = 0; k < entry.length; k++) {
                            out.writeShort(entry[k]);
                        }
                    }
                }
            }
            if (frameTilesA != null) {
                for (int i = 0; i < frameTilesA.length; i++) {
                    short[][] matrix;
                    if ((matrix = frameTilesA[i]) != null) {
                        out.writeShort(matrix.length);
                        out.writeShort(matrix[0].length);
                        for (int j = 0; j < matrix.length; j++) {
                            for (int k = 0; k < matrix[j].length; k++) {
                                out.writeShort(matrix[j][k]);
                            }
                        }
                    } else {
                        // A null matrix is written as a single zero short instead of two
                        // dimensions. This keeps the stream aligned for the reads that follow.
                        out.writeShort(0);
                    }
                }
            }
            if (altLayerMaps != null) {
                for (int i = 0; i < altLayerMaps.length; i++) {
                    short[][] matrix;
                    if ((matrix = altLayerMaps[i]) != null) {
                        out.writeShort(matrix.length);
                        out.writeShort(matrix[0].length);
                        for (int j = 0; j < matrix.length; j++) {
                            for (int k = 0; k < matrix[j].length; k++) {
                                out.writeShort(matrix[j][k]);
                            }
                        }
                    } else {
                        out.writeShort(0);
                    }
                }
            }
            byte[] record = buffer.toByteArray();
            // In a freshly created store the first added record gets ID 1. Every later save
            // overwrites that same record.
            if (isStoreEmpty()) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
            buffer.close();
            out.close();
            closeStore();
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        }
    }

    private void loadState() {
        try {
            openStore();
            // The read order must mirror the write order in saveState exactly. Any shift makes
            // every later field decode from the wrong bytes.
            if (!isStoreEmpty()) {
                byte[] record = null;
                record = recordStore.getRecord(1);
                ByteArrayInputStream buffer = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(buffer);
                debuffLevel = in.readInt();
                difficulty = in.readByte();
                player.frame = in.readShort();
                player.y = in.readShort();
                player.vx = in.readInt();
                player.hp = in.readShort();
                player.vy = in.readInt();
                ballX = in.readShort();
                player.width = in.readShort();
                player.height = in.readShort();
                attackSlot = in.readByte();
                defenseLevel = in.readByte();
                bridgeOpened = in.readBoolean();
                bossAlive = in.readBoolean();
                itemIndex = in.readByte();
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = in.readByte();
                }
                // itemIndex must be a valid index into slots. If it is not, the exception is
                // caught below, and the fields read so far stay overwritten while the rest keep
                // their old values.
                currentItem = slots[itemIndex];
                areaFlags = GfxUtil.readShortMatrix(in);
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = in.readShort();
                }
                for (int i = 0; i < spriteLists.length; i++) {
                    short count;
                    if ((count = in.readShort()) > 0) {
                        for (int j = 0; j < count; j++) {
                            spriteLists[i].addElement(new short[] { in.readShort(), in.readShort() });
                        }
                    }
                }
                if (frameTilesA != null) {
                    for (int i = 0; i < frameTilesA.length; i++) {
                        frameTilesA[i] = GfxUtil.readShortMatrix(in);
                    }
                }
                if (altLayerMaps != null) {
                    for (int i = 0; i < altLayerMaps.length; i++) {
                        altLayerMaps[i] = GfxUtil.readShortMatrix(in);
                    }
                }
                buffer.close();
                in.close();
            }
            closeStore();
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        }
    }

    private void openStore() throws RecordStoreException {
        recordStore = RecordStore.openRecordStore("ctv_db", true);
    }

    private void closeStore() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    /**
     * A missing store, zero records or any failure all count as empty. saveState then adds a new
     * record instead of setting record 1.
     */
    private boolean isStoreEmpty() {
        try {
            if (recordStore == null) {
                return true;
            }
            if (recordStore.getNumRecords() == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns true when the store holds no record or cannot be opened at all.
     */
    private boolean probeFirstRun() {
        int index = 0;
        boolean empty;
        try {
            openStore();
            empty = isStoreEmpty();
            closeStore();
        } catch (Exception e) {
            empty = true;
        }
        return empty;
    }

    // Animation management
    private static void loadAnimation(int index) {
        String path = null;
        if (index < 2) {
            path = (new StringBuffer()).append("/ani/t").append(index).toString();
        } else if (index < 2) {
            path = (new StringBuffer()).append("/ani/m").append(index - 2).toString();
        } else if (index < 3) {
            path = (new StringBuffer()).append("/ani/s").append(index - 2).toString();
        } else if (index < 5) {
            path = (new StringBuffer()).append("/ani/in").append(index - 3).toString();
        } else if (index < 6) {
            path = (new StringBuffer()).append("/ani/sw").append(index - 5).toString();
        } else if (index < 7) {
            path = (new StringBuffer()).append("/ani/ca").append(index - 7).toString();
        } else if (index < 9) {
            path = (new StringBuffer()).append("/ani/p").append(index - 7).toString();
        } else if (index < 20) {
            path = (new StringBuffer()).append("/ani/en").append(index - 9).toString();
        } else if (index < 26) {
            path = (new StringBuffer()).append("/ani/boss").append(index - 20).toString();
        } else if (index < 39) {
            path = (new StringBuffer()).append("/ani/jg").append(index - 26).toString();
        } else if (index < 44) {
            path = (new StringBuffer()).append("/ani/effect").append(index - 39).toString();
        }
        // Animation data is loaded only once. Image loading still runs every call, but it skips
        // ids that are already present.
        if (GfxUtil.animations[index] == null) {
            GfxUtil.loadAnimation((new StringBuffer()).append(path).append(".dat").toString(), index);
        }
        System.out.println((new StringBuffer()).append("file=").append(path).toString());
        for (int i = 0; i < GfxUtil.animations[index].count; i++) {
            // Entries come in groups of five shorts, and the first short of each group is the
            // image id.
            short imageId = GfxUtil.animations[index].entries[i * 5];
            if (GfxUtil.images[imageId] == null) {
                // Indices below 2 take their images from the /t folder; all others use /ani.
                GfxUtil.images[imageId] = index < 2
                        ? GfxUtil.loadImage((new StringBuffer()).append("/t/t").append(imageId).append(".png").toString())
                        : GfxUtil.loadImage((new StringBuffer()).append("/ani/a").append(imageId).append(".png").toString());
            }
            if (GfxUtil.altImages[imageId] == null) {
                GfxUtil.altImages[imageId] = GfxUtil.loadImage(
                        (new StringBuffer()).append("/ani/aa").append(imageId * 10).append(".png").toString());
            }
        }
    }

    private static void unloadAnimation(int index) {
        if (GfxUtil.animations[index] != null) {
            for (int i = 0; i < GfxUtil.animations[index].count; i++) {
                short imageId;
                // Image ids 2 and 37 are never released here, so they stay loaded across unloads.
                if ((imageId = GfxUtil.animations[index].entries[i * 5]) != 2
                        && imageId != 37) {
                    if (GfxUtil.images[imageId] != null) {
                        GfxUtil.images[imageId] = null;
                    }
                    if (GfxUtil.altImages[imageId] != null) {
                        GfxUtil.altImages[imageId] = null;
                    }
                }
            }
            GfxUtil.animations[index] = null;
        }
    }

    // Crypto
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            keyTable[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The + operations bind before & 255, so j stays in 0..255 even though the table holds
            // signed bytes. An empty key throws ArithmeticException from the modulo.
            j = j + keyTable[i] + key[i % key.length] & 255;
            byte swap = keyTable[i];
            keyTable[i] = keyTable[j];
            keyTable[j] = swap;
        }
        fieldH = 0;
        drawCount = 0;
    }

    /**
     * Walks the bytes from last to first, multiplying by 147 and then XOR-ing in each signed byte.
     * The int is allowed to overflow.
     */
    private static final int decodeString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int position = bytes.length;
            while (position > 0) {
                --position;
                hash *= 147;
                hash ^= bytes[position];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    // System
    public static long currentMillis() {
        // This gate, like openResource and currentDisplayable, yields 0 or null until
        // incrementDepth has run at least once.
        return cursor >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream openResource(Class owner, String name) {
        if (cursor >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            } else {
                // Class.getResourceAsStream resolves a name without a leading slash relative to
                // the class's package. Through String's class that would be java/lang, so a slash
                // is added.
                if (!name.startsWith("/")) {
                    name = (new StringBuffer()).append("/").append(name).toString();
                }
                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    // Reverses the per-character scrambling of an embedded string
    private String unscrambleString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int shift = (char) 0;
        for (int i = 0; i < chars.length; i++) {
            // The minus binds before the XOR. For example, 'c' (99) at position 2 gives (99 - 1) ^
            // 2 = 96.
            chars[i] = (char) (chars[i] - 1 ^ shift++);
        }
        return new String(chars);
    }

    /**
     * The i and j indices are stored between calls, so two consecutive calls produce the same
     * keystream as one longer call.
     */
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int i = fieldH;
        int j = drawCount;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 255;
            j = j + keyTable[i] & 255;
            byte swap = keyTable[i];
            keyTable[i] = keyTable[j];
            keyTable[j] = swap;
            output[outOffset + n] = (byte) (input[inOffset + n] ^ keyTable[keyTable[i] + keyTable[j] & 255]);
        }
        fieldH = i;
        drawCount = j;
    }

    /**
     * These are the standard SHA-1 initial chaining values. The fifth word ends up as 0xc3d2e1f0.
     */
    private final void resetHash() {
        fieldJ = 0x67452301;
        fieldK = 0xefcdab89;
        checkResult = 0x98badcfe;
        fieldM = 0x10325476;
        clock = 0;
        fieldO = 0L;
        fieldP = 0;
        clock = 0xc3d2e1f0;
        bytesQ = new byte[64];
        hashWords = new int[80];
    }

    private static void writeIntBE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void processBlock(byte[] block, int offset) {
        int[] words = hashWords;
        int i = 0;
        while (i < 16) {
            // The first byte needs no mask because shifting it left by 24 drops any sign-extension
            // bits.
            words[i] = block[offset]
                    << 24 | (block[offset + 1] & 255)
                    << 16 | (block[offset + 2] & 255)
                    << 8 | block[offset + 3] & 255;
            i++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = mixed << 1 | mixed >>> 31;
        }
        int a = fieldJ;
        int b = fieldK;
        int c = checkResult;
        int d = fieldM;
        int e = clock;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[t] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        while (t < 40) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        while (t < 60) {
            // Subtracting 0x70e44324 equals adding 0x8f1bbcdc modulo 2^32, which is the SHA-1
            // constant for rounds 40 to 59.
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t] - 0x70e44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        while (t < 80) {
            // Subtracting 0x359d3e2a equals adding 0xca62c1d6, the constant for rounds 60 to 79.
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] - 0x359d3e2a;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        fieldJ += a;
        fieldK += b;
        checkResult += c;
        fieldM += d;
        clock += e;
        // fieldO counts the message bits already compressed, 512 per full block.
        fieldO += 512L;
    }

    private final void finishHash(byte[] out, int offset) {
        byte[] buffer = bytesQ;
        if (buffer != null) {
            int position = fieldP;
            // Total bit length is the bits of the full blocks plus 8 per buffered byte. For
            // example, 2 blocks and 10 buffered bytes give 1024 + 80 = 1104.
            long bitCount = fieldO + ((position) << 3);
            buffer[position++] = (byte) -128;
            // When the 0x80 byte leaves no room for the 8-byte length, the rest of this block is
            // zero-filled and an extra block is hashed.
            if (position > 56) {
                while (position < 64) {
                    buffer[position++] = (byte) 0;
                }
                processBlock(buffer, 0);
                position = 0;
            }
            while (position < 56) {
                buffer[position++] = (byte) 0;
            }
            writeIntBE(buffer, 56, (int) (bitCount >> 32));
            writeIntBE(buffer, 60, (int) bitCount);
            processBlock(buffer, 0);
            // With the buffers dropped, a second call only rewrites the same digest, and
            // updateHash would fail until resetHash runs again.
            bytesQ = null;
            hashWords = null;
        }
        writeIntBE(out, offset, fieldJ);
        writeIntBE(out, offset + 4, fieldK);
        writeIntBE(out, offset + 8, checkResult);
        writeIntBE(out, offset + 12, fieldM);
        writeIntBE(out, offset + 16, clock);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishHash(result, 0);
        return result;
    }

    private final void updateHash(byte[] input, int offset, int length) {
        // A partly filled buffer is topped up first. If the input cannot fill it, the input is
        // simply appended by the copy below.
        if (fieldP > 0) {
            int free = 64 - fieldP;
            if (length >= free) {
                System.arraycopy(input, offset, bytesQ, fieldP, free);
                processBlock(bytesQ, 0);
                fieldP = 0;
                offset += free;
                length -= free;
            }
        }
        // Full blocks are hashed straight from the input without being copied.
        while (length >= 64) {
            processBlock(input, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(input, offset, bytesQ, fieldP, length);
        fieldP += length;
    }

    // Display
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null
                ? null
                : cursor < 1
                        ? null
                        : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementDepth() {
        cursor++;
    }

    private static int readIntBE(byte[] buffer, int offset) {
        return (buffer[offset] & 255)
                << 24 | (buffer[offset + 1] & 255)
                << 16 | (buffer[offset + 2] & 255)
                << 8 | buffer[offset + 3] & 255;
    }

    // Decrypts the blob with an RC4 key derived by SHA-1 and checks its trailing SHA-1 digest
    private byte[] decryptBlob(byte[] key, byte[] blob) {
        int length;
        // Layout: byte 0 must equal divisor, bytes 1 to 7 are mixed into the RC4 key, and
        // ciphertext starts at byte 8. The plaintext holds a 4-byte size, a 4-byte marker, the
        // payload and a 20-byte digest, so the minimum is 8 + 8 + 20 = 36 bytes.
        if ((length = blob.length) >= 36 && blob[0] == divisor) {
            resetHash();
            updateHash(blob, 1, 7);
            updateHash(key, 0, key.length);
            initRc4(digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(blob, 8, plain, 0, length - 8);
            resetHash();
            updateHash(blob, 0, 8);
            // The digest covers the 8 header bytes plus all plaintext except its last 20 bytes.
            // For a 100-byte blob, plain is 92 bytes, 72 of them are hashed, and the stored digest
            // sits at plain[72..91].
            updateHash(plain, 0, length - 28);
            byte[] check = digest();
            for (int i = 0; i < 20; i++) {
                if (check[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readIntBE(plain, 0);
            int marker = readIntBE(plain, 4);
            // The declared size sets the result length. If it is below length - 36 the copy
            // throws, and if it is above, the tail stays zero.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];
            // Each half must yield at least 8 bytes from getBytes, or the copy throws and null is
            // returned.
            System.arraycopy(unscrambleString("2:df>bh8").getBytes(), 0, key, 0, 8);
            System.arraycopy(unscrambleString("feeg5a8d").getBytes(), 0, key, 8, 8);
            return decryptBlob(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void initResources() {
        try {
            data = loadEncryptedData();
            int offset = 0;
            for (int i = 0; i < strings.length; i++) {
                // Each string becomes the decimal text of one big-endian int taken from the front
                // of the payload.
                strings[i] = (new StringBuffer()).append("")
                        .append((data[offset] & 255)
                                << 24 | (data[offset + 1] & 255)
                                << 16 | (data[offset + 2] & 255)
                                << 8 | data[offset + 3] & 255)
                        .toString();
                offset += 4;
            }
            // The image starts at byte 80. With more than 20 strings, the ints would overlap the
            // image bytes.
            fieldE = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (fieldE == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        // Four black copies offset by one pixel are drawn first, then white on top, giving a
        // one-pixel outline. Reversing the order would cover the white text.
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void startGame() throws Exception {
        ((Game) midlet).prepareGame();
        ((Game) midlet).launchGame();
    }

    private void noop() {
    }

    public GameScreen(MIDlet owner, int option) {
        fieldA = 64;
        endTime = 2048L;
        // keyOffset is reset and midlet is set before initResources. Its failure path calls
        // notifyDestroyed on midlet.
        keyOffset = 0L;
        midlet = owner;
        initResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    public static boolean isCheck2Invalid() {
        // True when the hash of strings[2], minus keyOffset, differs from check2. The two check
        // methods below work the same way with their own index.
        return check2 != decodeString(strings[2]) - keyOffset;
    }

    public static boolean isCheck10Invalid() {
        return check10 != decodeString(strings[10]) - keyOffset;
    }

    public static boolean isCheck9Invalid() {
        return check9 != decodeString(strings[9]) - keyOffset;
    }
}
