import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for loading packed resources and drawing on a 176x220 screen. Resources are read
 * through the shared stream field, so load calls must not overlap.
 */
public final class GfxUtil {
	
	/**
	 * Each loader opens this, reads, then closes and nulls it before returning.
	 */
	private static DataInputStream stream;
	static Image[] images;
	static Image[] altImages;
	static AnimationData[] animations;
	
	// PNG signature (first 8 bytes) and IEND chunk (last 12 bytes)
	private static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private static byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	static DataInputStream openResource(String path) {
		return new DataInputStream(GfxUtil.class.getResourceAsStream(path));
	}
	/**
	 * The resource holds a length int and then the PNG body without its 8-byte signature and
	 * 12-byte IEND chunk. Both are added back here. For a length of 1000, the body fills bytes
	 * 8..987 and the trailer fills 988..999. Any exception, including a filename with no dot,
	 * yields null.
	 */
	static Image loadImage(String filename) {
		try {
			// Strip extension: the resource is stored under its bare name
			String key = filename.substring(0, filename.lastIndexOf('.'));
			
			stream = openResource(key);
			
			byte data[] = null;
			if (stream != null) {
				// First 4 bytes = total PNG length
				data = new byte[stream.readInt()];
				
				// Copy PNG header
				System.arraycopy(pngHeader, 0, data, 0, 8);
				
				// Read body bytes between header and trailer
				stream.readFully(data, 8, data.length - 20);
				
				// Copy PNG trailer (IEND chunk)
				System.arraycopy(pngTrailer, 0, data, data.length - 12, 12);
			}
			
			stream.close();
			stream = null;
			return Image.createImage(data,0,data.length);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("").append(e.getMessage()).toString());
			stream = null;
		}
		return null;
	}
	
	/**
	 * Nulls every element whose index is not listed in except. A null except clears all. Because
	 * the indices are bytes, only indices up to 127 can be kept.
	 */
	static void clearExcept(Object objs[], byte except[]) {
		if (objs == null)
			return;
		for (int i = 0; i < objs.length; i++)
				if (except == null) {
					objs[i] = null;
				} else {
					int j = 0;
					for (; j < except.length; j++)
						if (i == except[j])
							break;
					
					if (j >= except.length)
						objs[i] = null;
				}
		
		
	}
	
	/**
	 * Anchor 20 is TOP|LEFT. When anchor and flipMode are both 20, a plain drawImage is used.
	 * Otherwise flipMode maps to a Sprite transform: 0 is MIRROR, 1 is MIRROR_ROT180, 2 is ROT180,
	 * 3 is ROT270 and 4 is ROT90. Any other value draws untransformed.
	 */
	static void drawTransformed(Graphics g, Image img, int x, int y, int anchor, int flipMode) {
		if (anchor == 20 && flipMode == 20) {
			g.drawImage(img, x, y, anchor);
			return;
		}
		int transform = 0;
		switch (flipMode) {
		case 0:
			transform = 2;
			break;
		case 2:
			transform = 3;
			break;
		case 4:
			transform = 5;
			break;
		case 3:
			transform = 6;
			break;
		case 1:
			transform = 1;
			break;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
	static Image currentImage = null;
	private static int startAmplitude;
	static boolean active = false;
	private static int visibleWidth = 0;
	private static int offsetX;
	private static int offsetY;
	private static int wavelength;
	private static int amplitude;
	private static int phase;
	static int phaseState = 0;
	private static int shrinkSpeed;
	private static int repeats = 0;
	
	// Quarter-wave sine table scaled to 255, used by the wave transition
	private static short[] waveTable = { 0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91,
			95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173,
			177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229,
			231, 232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254,
			254, 254, 254, 254, 255 };
	
	/**
	 * A null image leaves the current transition running. The amplitude starts at width and sets the
	 * initial wave amplitude. startAmplitude later limits how far it can grow back.
	 */
	static void startTransition(Image img, int startWidth, int waveAmplitude, int wavelen, int phaseVal, int xOff, int yOff, int reps, int spd) {
		if (img == null) return;
		currentImage = img;
		active = true;
		visibleWidth = startWidth;
		amplitude = waveAmplitude;
		startAmplitude = waveAmplitude;
		wavelength = wavelen;
		offsetX = xOff;
		offsetY = yOff;
		phase = 0;
		phaseState = 0;
		repeats = reps;
		shrinkSpeed = spd;
	}
	
	static void drawTransition(Graphics g) {
		if (!active) return;
		if (currentImage == null) return;
		Image img = currentImage;
		int oX = offsetX;
		int oY = offsetY;
		int wWidth = visibleWidth;
		int w = amplitude;
		int w2 = wavelength;
		int wPhase = phase;
		
		// Horizontal wave distortion: draws each row of the image shifted by a
		// sine-based x-displacement whose amplitude is the current amplitude.
		int sourceX = (img.getWidth() - wWidth) >> 1;
		for (int y = 0; y < img.getHeight(); y++) {
			// Degrees along the wave for this row. With y=30, phase 0 and wavelength 120, this is
			// 90. The wavelength must be nonzero.
			int angle = (y - wPhase) * 360 / w2;
			int wave;
			if (angle < 0) {
				// sin is scaled to 1024 and waveTable to 255; sin(-a) is -sin(a)
				wave = -(sin(-angle) >> 2);
			} else {
				int deg = (angle + 360) % 360;
				if (deg < 90)
					wave = waveTable[deg];
				else if (deg < 180)
					wave = waveTable[180 - deg];
				else if (deg < 270)
					wave = -waveTable[deg - 180];
				else
					wave = -waveTable[360 - deg];
			}
			// Shift is amplitude*wave/256. A amplitude of 40 at the wave peak of 255 gives 39 px.
			int rowX = oX + sourceX + (w * wave >> 8);
			// Each row is drawn as a one-pixel-high strip.
			g.drawRegion(img, sourceX, y, wWidth, 1, 0, rowX, oY + y, Graphics.TOP | Graphics.LEFT);
		}
		
		// Phase state machine for transition animation:
		// phaseState 0 = expanding (wave effect growing)
		// phaseState 1 = fading out (contracting)
		if (phaseState == 0) {
			phase += 10;
			if (visibleWidth < currentImage.getWidth())
				visibleWidth++;
			
			amplitude = Math.max(0, amplitude - 1);
			if (amplitude == 0) {
				visibleWidth = currentImage.getWidth();
				// The test uses the value before the decrement. After the amplitude reaches zero, the
				// switch to phase 1 happens on the (repeats+2)th frame.
				if (repeats-- < 0)
					phaseState = 1;
			}
		} else if (phaseState == 1) {
			phase -= 10;
			// Shrinks by shrinkSpeed px per frame. The transition ends only once this drops below zero,
			// so speed must be positive.
			visibleWidth -= shrinkSpeed;
			if (visibleWidth < 0) {
				currentImage = null;
				phaseState = 0;
				active = false;
			}
			// During fade-out the amplitude regrows by 1 per frame, up to half the starting width.
			amplitude = Math.min(amplitude + 1, startAmplitude / 2);
		}
	}
	
	public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	
	public static void drawColorRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}
	
	public static void drawColorString(Graphics g, String str, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}
	
	/**
	 * Range is inclusive: endIndex-startIndex+1 strings, taken from offsets[startIndex..endIndex].
	 * The resource is reopened for every line.
	 */
	static String[] readStrings(String file, int startIndex, int endIndex, short offsets[]) {
		String lines[] = new String[endIndex - startIndex + 1];
		for (int i = 0; i < lines.length; i++)
			lines[i] = readLine(file, offsets[i + startIndex]);
		
		return lines;
	}
	
	/**
	 * offset is a byte offset. Characters are read as 2-byte big-endian UTF-16 until CR or LF. On end
	 * of stream or any error, the text read so far is returned.
	 */
	private static String readLine(String file, int offset) {
		// All text lines are read from this single resource
		StringBuffer line = new StringBuffer();
		try {
			stream = openResource("/p0_3");
			stream.skip(offset);
			for (char c;(c = stream.readChar()) != '\r' && c != '\n';)
				line.append(c);
			
			stream.close();
			stream = null;
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception closeError) {
			}
			stream = null;
			return line.toString();
		}
		return line.toString();
	}
	
	/**
	 * Format is a row count, a column count, then the values row by row. A row count of zero or
	 * less returns null after consuming only that one short.
	 */
	static short[][] readShortMatrix(DataInputStream input) throws IOException {
		short rows = input.readShort();
		if (rows <= 0)
			return null;
		short cols = input.readShort();
		short matrix[][] = new short[rows][cols];
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				matrix[i][j] = input.readShort();
		
		
		return matrix;
	}
	
	/**
	 * Each row carries its own length. Rows of length zero or less stay null.
	 */
	static short[][] readJaggedShortMatrix(DataInputStream input) throws IOException {
		short rows = input.readShort();
		if (rows <= 0)
			return null;
		short matrix[][] = new short[rows][];
		for (int i = 0; i < rows; i++) {
			short rowLength = input.readShort();
			if (rowLength <= 0) {
				matrix[i] = null;
			} else {
				matrix[i] = new short[rowLength];
				for (int j = 0; j < rowLength; j++)
					matrix[i][j] = input.readShort();
				
			}
		}
		
		return matrix;
	}
	
	/**
	 * img is a strip of w-wide glyphs, where digit d sits at d*w and the minus sign at 10*w. Cells
	 * are spaced w+1 apart. For 407, place runs 100, 10, 1 and selects 4, 0, 7. The minus sign goes
	 * one cell left of x. The clip is reset to the full screen afterwards.
	 */
	static void drawNumber(Graphics g, Image img, int value, int x, int y, int w, int h, int padding) {
		int magnitude = Math.abs(value);
		int digitCount = String.valueOf(magnitude).length();
		int v = magnitude;
		for (int i = 0; i < digitCount; i++) {
			int place = 1;
			for (int j = i; j < digitCount - 1; j++)
				place *= 10;
			
			g.setClip(x + i * (w + 1), y, w, h);
			g.drawImage(img, x + i * (w + 1) - v / place * w, y, Graphics.TOP | Graphics.LEFT);
			v %= place;
		}
		
		if (value < 0) {
			g.setClip(x - (w + 1), y, w, h);
			g.drawImage(img, x - (w + 1) - w * 10, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
	}
	
	static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
		// Edges are inclusive.
		if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh)
			return true;
		else
			return false;
	}
	
	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Rectangles that only touch edges still count as overlapping.
		return x1 <= x2 + w2 && x1 + w1 >= x2 && y1 <= y2 + h2 && y1 + h1 >= y2;
	}
	
	static boolean isOnScreen(int x, int y, int w, int h) {
		// The bottom 44 px of the view are excluded from the vertical range.
		return x + w > GameScreen.cameraX && x - w < GameScreen.cameraX + 176 &&
								y > GameScreen.cameraY && y - h < (GameScreen.cameraY + 220) - 44;
	}

	/**
	 * Integer-based sine function via a quarter-wave lookup table.
	 * Returns sin(angle degrees) * 1024 as an integer in range [-1024, 1024].
	 */
	public static int sin(int angle) {
		int a = angle % 360;
		if (a < 0) {
			a += 360;
		}
		// Quadrant mirrors: only the first quadrant (0-90 deg) is stored in sineTable
		if (a < 90) {
			return sineTable[a];
		} else if (a < 180) {
			return sineTable[180 - a];
		} else if (a < 270) {
			return -sineTable[a - 180];
		} else {
			return -sineTable[360 - a];
		}
	}

	/**
	 * Uses cos(a) = sin(90-a) on the same table. cos(120) gives -sineTable[30], which is -512.
	 */
	public static int cos(int angle) {
		int a = angle % 360;
		if (a < 0) {
			a += 360;
		}
		if (a < 90) {
			return sineTable[90 - a];
		} else if (a < 180) {
			return -sineTable[90 - (180 - a)];
		} else if (a < 270) {
			return -sineTable[90 - (a - 180)];
		} else {
			return sineTable[90 - (360 - a)];
		}
	}

	/**
	 * Quarter-sine lookup table, sin(degrees) * 1024, indexed by angle 0-90.
	 */
	private static short[] sineTable = new short[] { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};

	/**
	 * The animations array must already be allocated. The three box counts keep only the last
	 * frame's value. On failure the entry stays partly filled.
	 */
	public static void loadAnimation(String path, int index) {
		try {
			stream = openResource(path);
			animations[index] = new AnimationData();
			AnimationData anim = animations[index];
			DataInputStream input = stream;
			// Modules: 5 shorts each
			anim.moduleCount = input.readShort();
			anim.modules = new short[anim.moduleCount * 5];
			for (int i = 0; i < anim.moduleCount; i++) {
				anim.modules[i * 5] = input.readShort();
				anim.modules[i * 5 + 1] = input.readShort();
				anim.modules[i * 5 + 2] = input.readShort();
				anim.modules[i * 5 + 3] = input.readShort();
				anim.modules[i * 5 + 4] = input.readShort();
			}
			// Frames: parts plus three rectangle lists, 4 shorts per entry
			anim.frameCount = input.readShort();
			anim.frameParts = new short[anim.frameCount][];
			anim.bodyBoxes = new short[anim.frameCount][];
			anim.attackBoxes = new short[anim.frameCount][];
			anim.thirdBoxes = new short[anim.frameCount][];
			for (int i = 0; i < anim.frameCount; i++) {
				short partCount = input.readShort();
				anim.frameParts[i] = new short[partCount << 2];
				for (int j = 0; j < partCount; j++) {
					anim.frameParts[i][j << 2] = input.readShort();
					anim.frameParts[i][(j << 2) + 1] = input.readShort();
					anim.frameParts[i][(j << 2) + 2] = input.readShort();
					anim.frameParts[i][(j << 2) + 3] = input.readShort();
				}
				anim.bodyBoxCount = input.readShort();
				// An empty box list gets a one-element array, so the per-frame box arrays are
				// never zero length.
				anim.bodyBoxes[i] = anim.bodyBoxCount == 0 ? new short[1] : new short[anim.bodyBoxCount << 2];
				for (int j = 0; j < anim.bodyBoxCount; j++) {
					for (int k = 0; k < 4; k++) {
						anim.bodyBoxes[i][(j << 2) + k] = input.readShort();
					}
				}
				anim.attackBoxCount = input.readShort();
				anim.attackBoxes[i] = anim.attackBoxCount == 0 ? new short[1] : new short[anim.attackBoxCount << 2];
				for (int j = 0; j < anim.attackBoxCount; j++) {
					for (int k = 0; k < 4; k++) {
						anim.attackBoxes[i][(j << 2) + k] = input.readShort();
					}
				}
				anim.thirdBoxCount = input.readShort();
				anim.thirdBoxes[i] = anim.thirdBoxCount == 0 ? new short[1] : new short[anim.thirdBoxCount << 2];
				for (int j = 0; j < anim.thirdBoxCount; j++) {
					for (int k = 0; k < 4; k++) {
						anim.thirdBoxes[i][(j << 2) + k] = input.readShort();
					}
				}
			}
			// Sequences of frame indices
			anim.sequenceCount = input.readShort();
			anim.sequences = new short[anim.sequenceCount][];
			// This byte is read and discarded to stay aligned with the sequence data.
			input.readBoolean();
			for (int i = 0; i < anim.sequenceCount; i++) {
				short length = input.readShort();
				anim.sequences[i] = new short[length];
				for (int j = 0; j < length; j++) {
					anim.sequences[i][j] = input.readShort();
				}
			}
			stream.close();
			stream = null;
		} catch (Exception e) {
			System.out.println("error:loadAnimations");
			e.printStackTrace();
		}
	}

	/**
	 * Flag bit 1 mirrors. Bits 4, 8 and 0x10 rotate by 90, 180 and 270. flip toggles the mirror
	 * and swaps 90 with 270. A missing alternate image falls back to images.
	 */
	static void drawModule(int x, int y, int dx, int dy, int srcX, int srcY, int w, int h, int flags, int imageIndex,
			boolean flip, boolean primary) {
		try {
			int transform = 0;
			boolean mirrored = (flags & 1) != 0;
			int drawWidth = w;
			Image img = primary ? images[imageIndex] : altImages[imageIndex];
			if (img == null) {
				img = images[imageIndex];
			}
			if (flip) {
				mirrored = !mirrored;
			}
			if (mirrored) {
				transform = 2;
			}
			// The values map to Sprite constants: 5/7 are ROT90 and MIRROR_ROT90, 3/1 are ROT180
			// and MIRROR_ROT180, 6/4 are ROT270 and MIRROR_ROT270.
			int rotation = (flags & 4) != 0 ? (flip ? 270 : 90)
					: (flags & 8) != 0 ? 180 : (flags & 0x10) != 0 ? (flip ? 90 : 270) : 0;
			if (rotation != 0) {
				switch (rotation) {
				case 90:
					// At a quarter turn the drawn width becomes h.
					drawWidth = h;
					transform = transform == 2 ? 7 : 5;
					break;
				case 180:
					transform = transform == 2 ? 1 : 3;
					break;
				case 270:
					drawWidth = h;
					transform = transform == 2 ? 4 : 6;
					break;
				default:
					break;
				}
			}
			int drawX;
			if (flip) {
				// When flipped, the offset is measured leftward from x, so the module's right edge
				// lands at x-dx.
				drawX = x - (dx + drawWidth);
			} else {
				drawX = x + dx;
			}
			int drawY = y + dy;
			GameScreen.graphics.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
			// Without a transform, clipping and offsetting the whole image replaces drawRegion.
			if (transform == 0) {
				GameScreen.graphics.clipRect(drawX, drawY, w, h);
				GameScreen.graphics.drawImage(img, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
			} else {
				GameScreen.graphics.drawRegion(img, srcX, srcY, w, h, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
			GameScreen.graphics.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
		} catch (Exception e) {
			// The clip is restored even when drawing throws.
			GameScreen.graphics.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
		}
	}
}
