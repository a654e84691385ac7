/*
 * Backs a full-screen canvas with music selection and fading through a MIDI player, saves to and
 * loads from two record stores, loads and frees animation images, and provides hashing and
 * stream-cipher helpers. Music requests go through chooseMusic or playMusic into setMusicTrack,
 * which only arms musicActive and fadeSpeed; each later call to updateMusicVolume takes one step
 * of fading out the current player, releasing it and then starting the armed track. Settings and
 * progress are written field by field with DataOutputStream into record 1 of their store and must
 * be read back in the same order. The SHA-1 methods share H0–H4, block, pos, byteCount and W, and
 * need initSha1State, then sha1Update, then sha1Digest, in that order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas
    implements Runnable
{
	private byte mode;
	
	private String help[];
	
	private byte mode2;
	
	private byte menuState;
	
	private byte menuCursor;
	
	private Vector markerLists[];
	
	private Vector eventLists[];
	
	private byte pageIndex;
	
	private byte scrollIndex;
	
	private byte tabIndex;
	
	private byte optionIndex;
	
	private byte chapter;
	
	CMan sCMan;
	
	private boolean primaryFlag;
	
	private boolean secondaryFlag;
	
	private byte eventStage;
	
	private byte eventStep;
	
	private byte blinkTimer;
	
	private byte fadeStep;
	
	private byte menuTimer;
	
	private byte dialogIndex;
	
	private byte dialogLine;
	
	private byte effectTimer;
	
	private byte shakeTimer;
	
	private byte flashTimer;
	
	private byte selectedSlot;
	
	private byte selectedItem;
	
	/**
	 * Per-slot item bytes; saveProgress and loadProgress write and read exactly inventory.length
	 * bytes, so the array length must match between a save and its load.
	 */
	private byte inventory[];
	
	private VolumeControl control;
	
	/**
	 * Player volume step; it is multiplied by 20 before being passed to VolumeControl.setLevel, so
	 * a setting of 4 gives level 80.
	 */
	private int volumeSetting;
	
	/**
	 * Level the fade starts from; updateMusicVolume lowers it by fadeSpeed on each call and stops
	 * the player once it reaches 0.
	 */
	private int currentVolume;
	
	private int fadeSpeed;
	
	private Player player;
	
	private byte musicTrack;
	
	/**
	 * 0 lets music play and change volume; 1 makes setMusicTrack return early and makes stopMusic
	 * do nothing.
	 */
	private byte soundLevel;
	
	/**
	 * Open only between openSmsStore or openDbStore and closeStore, which sets it back to null;
	 * isRecordStoreEmpty treats null as empty.
	 */
	private RecordStore recordStore;
	
	private int score;
	
	int difficulty2;
	
	int bestTime;
	
	byte playerProg;
	
	private int map[];
	
	/**
	 * Row camX2 of this table is read by chooseMusic (column 4), and the whole table is saved as a
	 * row count, a column count, then its cells row by row.
	 */
	private short cave[][];
	
	private short camX2;
	
	private short mapSec[][][];
	
	private short mapAction[][][];
	
	/**
	 * Set when a track is armed and cleared once its player has started; it stays set across
	 * stopMusic, so the next updateMusicVolume call creates the new player.
	 */
	private boolean musicActive;
	
	private static String keyStrings[];
	
	private long timestamp;
	
	/**
	 * Subtracted from hashString(keyStrings[15]) before that value is compared with expectedHash
	 * in updateMusicVolume.
	 */
	private static long checkOffset;
	
	private static MIDlet midlet;
	
	private byte magic = 2;
	
	/**
	 * RC4 permutation of the values 0..255, built by initRc4Key and stepped by rc4Crypt together
	 * with rc4I and rc4J.
	 */
	private final byte rc4State[] = new byte[256];
	
	private int rc4I;
	
	private int rc4J;
	
	private int H0;
	
	private int H1;
	
	private int H2;
	
	private int H3;
	
	private int H4;
	
	/**
	 * Number of message bits already compressed, increased by 512 per block; sha1Finish adds pos *
	 * 8 to this total for the length field.
	 */
	private long byteCount;
	
	/**
	 * Count of bytes waiting in block that have not been compressed yet, always below 64 after
	 * sha1Update returns.
	 */
	private int pos;
	
	private byte block[];
	
	private int W[];
	
	/**
	 * While below 1, getTimeMillis returns 0, getResourceStream returns null and
	 * getCurrentDisplayable returns null; enableTiming raises it.
	 */
	private static int cursor;
	
	private static byte keyBytes[];
	
	private static long expectedHash = 19526;
	
	private void chooseMusic(int i)
	{
		// Three outcomes: these indexes always arm track 0 with fade speed 3; the second group
		// arms track 3 only when column 4 of cave row camX2 is 0; every other index goes to
		// playMusic.
		if(i == 3 || i == 5 || i == 23 || i == 19 || i == 31 || i == 40 || i == 45 || i == 46 || i == 50 || i == 51 || i == 52)
			setMusicTrack(0, 3, false);
		else
		if((i == 7 || i == 24 || i == 32 || i == 41 || i == 49) && cave[camX2][4] == 0)
			setMusicTrack(3, 5, false);
		else
			playMusic(i, 5);
	}

	private void playMusic(int i, int j)
	{
		// Indexes 0..9 and 34..41 get track 1, and 10..33 and 42 and up get track 2; for example
		// 36 picks track 1 and 12 picks track 2.
		if(i > 9 && (i < 34 || i > 41))
		{
			if(i >= 42 || i >= 10 && i <= 33)
			{
				setMusicTrack(2, j, false);
				System.out.println("play music_game2");
			}
		} else
		{
			setMusicTrack(1, j, false);
			System.out.println("play music_game1");
		}
	}

	private void setMusicTrack(int i, int j, boolean flag)
	{
		// Cleared first so that an early return below leaves no track armed.
		musicActive = false;
		byte previousTrack = musicTrack;
		musicTrack = (byte)i;
		// Returns without arming when sound is off, or when sound is on and the same track is
		// asked for again, unless flag forces it; for example, asking for track 2 while track 2 is
		// current returns here.
		if((soundLevel == 0 && i == previousTrack || soundLevel == 1) && !flag)
			return;
		musicActive = true;
		fadeSpeed = j;
	}

	private void updateMusicVolume()
	{
		// runs only while the key string still hashes to the expected value
		if(expectedHash != hashString(keyStrings[15]) - checkOffset)
			return;
		// Two phases: with no player it builds one for the armed track; with a player it lowers
		// the volume by one step and releases the player at zero, so on the next call the first
		// phase starts the new track.
		if(soundLevel == 0 && musicActive)
			if(player == null || control == null)
				try
				{
					// Path is /mid/ plus the track number, so track 2 loads /mid/2.mid.
					player = Manager.createPlayer(getResourceStream(getClass(), (new StringBuffer()).append("/mid/").append(musicTrack).append(".mid").toString()), "audio/midi");
					player.realize();
					player.prefetch();
					player.setMediaTime(0L);
					control = (VolumeControl)player.getControl("VolumeControl");
					// A loop count of -1 makes the track repeat until stopMusic stops it.
					player.setLoopCount(-1);
					setVolume(volumeSetting * 20);
					player.start();
					setVolume(volumeSetting * 20);
					currentVolume = volumeSetting * 20;
					// Clearing the flag keeps later calls from fading the track that has just
					// started.
					musicActive = false;
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
			else
			{
				control.setLevel(currentVolume);
				// Example: starting at 80 with fadeSpeed 5, the level drops by 5 on each call and
				// after 16 calls reaches 0, which stops the player.
				currentVolume = Math.max(0, currentVolume - fadeSpeed);
				if(currentVolume == 0)
					stopMusic();
			}
	}

	private void setVolume(int i)
	{
		if(soundLevel == 0)
			control.setLevel(i);
	}

	private void stopMusic()
	{
		if(soundLevel == 1)
			return;
		try
		{
			if(player != null)
			{
				// Player and control are both set to null so that updateMusicVolume creates a
				// fresh player next time.
				player.stop();
				player.deallocate();
				player = null;
				control = null;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	final void saveSettings()
	{
		try
		{
			openSmsStore();
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			// Record layout: short health, byte progress, int difficulty2, int bestTime, int gold,
			// int experience, short armor; loadSettings reads the fields in this exact order.
			dataoutputstream.writeShort(sCMan.health);
			dataoutputstream.writeByte(playerProg);
			dataoutputstream.writeInt(difficulty2);
			dataoutputstream.writeInt(bestTime);
			dataoutputstream.writeInt(sCMan.gold);
			dataoutputstream.writeInt(sCMan.experience);
			dataoutputstream.writeShort(sCMan.armor);
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			// A fresh store has no records, so addRecord creates the record that RMS numbers 1,
			// and later saves overwrite it with setRecord(1, ...).
			if(isRecordStoreEmpty())
				recordStore.addRecord(abyte0, 0, abyte0.length);
			else
				recordStore.setRecord(1, abyte0, 0, abyte0.length);
			bytearrayoutputstream.close();
			dataoutputstream.close();
			closeStore();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private void openSmsStore() throws RecordStoreException
	{
		recordStore = RecordStore.openRecordStore("ctv_sms", true);
	}

	private void loadSettings()
	{
		try
		{
			openSmsStore();
			if(!isRecordStoreEmpty())
			{
				DataInputStream datainputstream = null;
				ByteArrayInputStream bytearrayinputstream = null;
				byte abyte0[] = recordStore.getRecord(1);
				bytearrayinputstream = new ByteArrayInputStream(abyte0);
				datainputstream = new DataInputStream(bytearrayinputstream);
				// Each stored value is merged with Math.max, so loading can only raise the values
				// already in memory, never lower them.
				sCMan.health = (short)Math.max(sCMan.health, datainputstream.readShort());
				playerProg = (byte)Math.max(playerProg, datainputstream.readByte());
				difficulty2 = Math.max(difficulty2, datainputstream.readInt());
				bestTime = Math.max(bestTime, datainputstream.readInt());
				sCMan.gold = Math.max(sCMan.gold, datainputstream.readInt());
				sCMan.experience = Math.max(sCMan.experience, datainputstream.readInt());
				sCMan.armor = (short)Math.max(sCMan.armor, datainputstream.readShort());
				// Raises maxHealth so that it is at least the loaded health.
				sCMan.maxHealth = (short)Math.max(sCMan.health, sCMan.maxHealth);
				bytearrayinputstream.close();
				datainputstream.close();
			}
			closeStore();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private void saveProgress()
	{
		try
		{
			openDbStore();
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			// Progress layout starts with the scalar fields, then inventory bytes, the cave table,
			// the map shorts, the marker lists, and then the mapSec and mapAction tables;
			// loadProgress must follow the same order.
			dataoutputstream.writeInt(score);
			dataoutputstream.writeByte(chapter);
			dataoutputstream.writeShort(sCMan.health);
			dataoutputstream.writeShort(sCMan.maxArmor);
			dataoutputstream.writeInt(sCMan.experience);
			dataoutputstream.writeShort(sCMan.armor);
			dataoutputstream.writeInt(sCMan.gold);
			dataoutputstream.writeShort(camX2);
			dataoutputstream.writeShort(sCMan.ammo);
			dataoutputstream.writeShort(sCMan.keys);
			dataoutputstream.writeByte(eventStage);
			dataoutputstream.writeByte(eventStep);
			dataoutputstream.writeBoolean(primaryFlag);
			dataoutputstream.writeBoolean(secondaryFlag);
			dataoutputstream.writeByte(selectedSlot);
			for(int i = 0; i < inventory.length; i++)
				dataoutputstream.writeByte(inventory[i]);

			dataoutputstream.writeShort(cave.length);
			dataoutputstream.writeShort(cave[0].length);
			for(int j = 0; j < cave.length; j++)
			{
				for(int k = 0; k < cave[0].length; k++)
					dataoutputstream.writeShort(cave[j][k]);

			}

			for(int l = 0; l < map.length; l++)
				dataoutputstream.writeShort(map[l]);

			for(int i1 = 0; i1 < markerLists.length; i1++)
			{
				// Each list is written as its size followed by every short of every marker;
				// loadProgress reads back two shorts per marker, so stored markers must hold
				// exactly two values for the record to stay aligned.
				dataoutputstream.writeShort(markerLists[i1].size());
				if(markerLists[i1].size() <= 0)
					continue;
				for(int l1 = 0; l1 < markerLists[i1].size(); l1++)
				{
					short marker[] = (short[])markerLists[i1].elementAt(l1);
					for(int j2 = 0; j2 < marker.length; j2++)
						dataoutputstream.writeShort(marker[j2]);

				}

			}

			// Tables are written only when mapSec is non-null, and loadProgress reads them only
			// when its own mapSec is non-null, so both sides must agree or the following bytes
			// shift.
			if(mapSec != null)
			{
				for(int j1 = 0; j1 < mapSec.length; j1++)
				{
					short table[][];
					if((table = mapSec[j1]) != null)
					{
						dataoutputstream.writeShort(table.length);
						dataoutputstream.writeShort(table[0].length);
						for(int k2 = 0; k2 < table.length; k2++)
						{
							for(int i3 = 0; i3 < table[k2].length; i3++)
								dataoutputstream.writeShort(table[k2][i3]);

						}

					} else
					{
						// A null table is written as a single 0 row count with no column count or
						// cells.
						dataoutputstream.writeShort(0);
					}
				}

			}
			if(mapAction != null)
			{
				for(int k1 = 0; k1 < mapAction.length; k1++)
				{
					short table[][];
					if((table = mapAction[k1]) != null)
					{
						dataoutputstream.writeShort(table.length);
						dataoutputstream.writeShort(table[0].length);
						for(int l2 = 0; l2 < table.length; l2++)
						{
							for(int j3 = 0; j3 < table[l2].length; j3++)
								dataoutputstream.writeShort(table[l2][j3]);

						}

					} else
					{
						dataoutputstream.writeShort(0);
					}
				}

			}
			byte record[] = bytearrayoutputstream.toByteArray();
			if(isRecordStoreEmpty())
				recordStore.addRecord(record, 0, record.length);
			else
				recordStore.setRecord(1, record, 0, record.length);
			bytearrayoutputstream.close();
			dataoutputstream.close();
			closeStore();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private void loadProgress()
	{
		try
		{
			openDbStore();
			if(!isRecordStoreEmpty())
			{
				DataInputStream datainputstream = null;
				ByteArrayInputStream bytearrayinputstream = null;
				byte record[] = recordStore.getRecord(1);
				bytearrayinputstream = new ByteArrayInputStream(record);
				datainputstream = new DataInputStream(bytearrayinputstream);
				score = datainputstream.readInt();
				chapter = datainputstream.readByte();
				sCMan.health = datainputstream.readShort();
				sCMan.maxArmor = datainputstream.readShort();
				sCMan.experience = datainputstream.readInt();
				sCMan.armor = datainputstream.readShort();
				sCMan.gold = datainputstream.readInt();
				camX2 = datainputstream.readShort();
				sCMan.ammo = datainputstream.readShort();
				sCMan.keys = datainputstream.readShort();
				eventStage = datainputstream.readByte();
				eventStep = datainputstream.readByte();
				primaryFlag = datainputstream.readBoolean();
				secondaryFlag = datainputstream.readBoolean();
				selectedSlot = datainputstream.readByte();
				for(int i = 0; i < inventory.length; i++)
					inventory[i] = datainputstream.readByte();

				// Depends on the inventory having just been read, and selectedSlot must lie inside
				// the inventory bounds.
				selectedItem = inventory[selectedSlot];
				// The table was written as row count, column count, then cells, and is handed to
				// Resources.readShortTable in that form.
				cave = Resources.readShortTable(datainputstream);
				for(int j = 0; j < map.length; j++)
					map[j] = datainputstream.readShort();

				for(int k = 0; k < markerLists.length; k++)
				{
					short markerCount;
					if((markerCount = datainputstream.readShort()) > 0)
					{
						for(int l = 0; l < markerCount; l++)
						{
							short marker[] = {
								datainputstream.readShort(), datainputstream.readShort()
							};
							// Each marker read here is added at the end of the existing list.
							markerLists[k].addElement(marker);
						}

					}
				}

				if(mapSec != null)
				{
					for(int i1 = 0; i1 < mapSec.length; i1++)
						mapSec[i1] = Resources.readShortTable(datainputstream);

				}
				if(mapAction != null)
				{
					for(int j1 = 0; j1 < mapAction.length; j1++)
						mapAction[j1] = Resources.readShortTable(datainputstream);

				}
				bytearrayinputstream.close();
				datainputstream.close();
			}
			closeStore();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private void openDbStore() throws RecordStoreException
	{
		recordStore = RecordStore.openRecordStore("ctv_db", true);
	}

	private void closeStore() throws RecordStoreException
	{
		if(recordStore != null)
		{
			recordStore.closeRecordStore();
			recordStore = null;
		}
	}

	private boolean isRecordStoreEmpty()
	{
		try
		{
			if(recordStore == null)
				return true;
			// Any error while counting records is also reported as empty, so a failing store makes
			// saves take the addRecord path.
			if(recordStore.getNumRecords() == 0)
				return true;
			else
				return false;
		}
		catch(Exception exception)
		{
			return true;
		}
	}

	private boolean hasNoSavedData()
	{
		boolean flag = false;
		try
		{
			// Opening with create set to true makes the store if it is missing, and any exception
			// is reported as no saved data.
			openDbStore();
			flag = isRecordStoreEmpty();
			closeStore();
		}
		catch(Exception exception)
		{
			flag = true;
		}
		return flag;
	}

	private static void loadAnimation(int i)
	{
		String s = null;
		// Maps an animation index to a path prefix by range; for example 12 becomes /ani/en3 and
		// 22 becomes /ani/boss2.
		if(i < 2)
			s = (new StringBuffer()).append("/ani/t").append(i).toString();
		else
		if(i < 2)
			s = (new StringBuffer()).append("/ani/m").append(i - 2).toString();
		else
		if(i < 3)
			s = (new StringBuffer()).append("/ani/s").append(i - 2).toString();
		else
		if(i < 5)
			s = (new StringBuffer()).append("/ani/in").append(i - 3).toString();
		else
		if(i < 6)
			s = (new StringBuffer()).append("/ani/sw").append(i - 5).toString();
		else
		if(i < 7)
			s = (new StringBuffer()).append("/ani/ca").append(i - 6).toString();
		else
		if(i < 9)
			s = (new StringBuffer()).append("/ani/p").append(i - 7).toString();
		else
		if(i < 20)
			s = (new StringBuffer()).append("/ani/en").append(i - 9).toString();
		else
		if(i < 26)
			s = (new StringBuffer()).append("/ani/boss").append(i - 20).toString();
		else
		if(i < 39)
			s = (new StringBuffer()).append("/ani/jg").append(i - 26).toString();
		else
		if(i < 44)
			s = (new StringBuffer()).append("/ani/effect").append(i - 39).toString();
		if(Resources.animations[i] == null)
			Resources.loadAnimationData((new StringBuffer()).append(s).append(".dat").toString(), i);
		System.out.println((new StringBuffer()).append("file=").append(s).toString());
		// Parts are stored in groups of five shorts, and the first short of each group is the
		// image index that part draws.
		for(int j = 0; j < Resources.animations[i].partCount; j++)
		{
			short imageIndex = Resources.animations[i].parts[j * 5];
			if(Resources.images[imageIndex] == null)
				Resources.images[imageIndex] = i < 2 ? Resources.loadImage((new StringBuffer()).append("/t/t").append(imageIndex).append(".png").toString()) : Resources.loadImage((new StringBuffer()).append("/ani/a").append(imageIndex).append(".png").toString());
			if(Resources.altImages[imageIndex] == null)
				Resources.altImages[imageIndex] = Resources.loadImage((new StringBuffer()).append("/ani/aa").append(imageIndex * 10).append(".png").toString());
		}

	}

	private static void unloadAnimation(int i)
	{
		if(Resources.animations[i] != null)
		{
			for(int j = 0; j < Resources.animations[i].partCount; j++)
			{
				short imageIndex;
				// Image indexes 2 and 37 are skipped, so they stay loaded after any unload.
				if((imageIndex = Resources.animations[i].parts[j * 5]) == 2 || imageIndex == 37)
					continue;
				if(Resources.images[imageIndex] != null)
					Resources.images[imageIndex] = null;
				if(Resources.altImages[imageIndex] != null)
					Resources.altImages[imageIndex] = null;
			}

			Resources.animations[i] = null;
		}
	}

	// RC4 key schedule
	private void initRc4Key(byte abyte0[])
	{
		for(int i = 0; i < 256; i++)
			rc4State[i] = (byte)i;

		int j = 0;
		for(int k = 0; k < 256; k++)
		{
			// The whole sum is masked, so signed key and state bytes still give an index from 0 to
			// 255.
			j = j + rc4State[k] + abyte0[k % abyte0.length] & 0xff;
			byte byte0 = rc4State[k];
			rc4State[k] = rc4State[j];
			rc4State[j] = byte0;
		}

		rc4I = 0;
		rc4J = 0;
	}

	// multiplicative hash over the bytes, last byte first
	private static final int hashString(String s1)
	{
		byte abyte0[] = s1.getBytes();
		int i = 147;
		try
		{
			int j = abyte0.length;
			while(j > 0)
			{
				j--;
				// Bytes are sign-extended before the XOR; for example "A" gives 147 * 147 ^ 65 =
				// 21609 ^ 65 = 21544, and an empty string returns 147.
				i = i * 147 ^ abyte0[j];
			}
			return i;
		}
		catch(Exception exception)
		{
			return i;
		}
	}

	public static long getTimeMillis()
	{
		if(cursor >= 1)
			return System.currentTimeMillis();
		else
			return 0L;
	}

	public static InputStream getResourceStream(Class class1, String s1)
	{
		if(cursor >= 1)
		{
			if(class1 != null)
				return class1.getResourceAsStream(s1);
			if(!s1.startsWith("/"))
				s1 = (new StringBuffer()).append("/").append(s1).toString();
			return ("").getClass().getResourceAsStream(s1);
		} else
		{
			return null;
		}
	}

	private String decodeString(String s1)
	{
		char ac[];
		// Each character has 1 subtracted and is then XORed with its position; for example "bc"
		// becomes "a" then 'b' ^ 1 = 'c', giving "ac".
		s1.getChars(0, (ac = new char[s1.length()]).length, ac, 0);
		char c1 = '\0';
		for(int i = 0; i < ac.length; i++)
		{
			ac[i] = (char)((char)(ac[i] - 1) ^ c1);
			c1++;
		}

		return new String(ac);
	}

	private void rc4Crypt(byte abyte0[], int i, byte abyte1[], int j, int k)
	{
		// Works on local copies of the indexes and stores them back at the end, so successive
		// calls continue one keystream; input and output may be the same array at the same offset.
		int l = rc4I;
		int i1 = rc4J;
		for(int j1 = 0; j1 < k; j1++)
		{
			l = l + 1 & 0xff;
			i1 = i1 + rc4State[l] & 0xff;
			byte byte0 = rc4State[l];
			rc4State[l] = rc4State[i1];
			rc4State[i1] = byte0;
			abyte1[j + j1] = (byte)(abyte0[i + j1] ^ rc4State[rc4State[l] + rc4State[i1] & 0xff]);
		}

		rc4I = l;
		rc4J = i1;
	}

	private final void initSha1State()
	{
		H0 = 0x67452301;
		H1 = 0xefcdab89;
		H2 = 0x98badcfe;
		H3 = 0x10325476;
		// H4 is cleared here and then set again below; block and W are allocated fresh, so this
		// must run before any sha1Update.
		H4 = 0;
		byteCount = 0L;
		pos = 0;
		H4 = 0xc3d2e1f0;
		block = new byte[64];
		W = new int[80];
	}

	// big-endian store of an int
	private static void putInt(byte abyte0[], int i, int j)
	{
		abyte0[i] = (byte)(j >>> 24);
		abyte0[i + 1] = (byte)(j >>> 16);
		abyte0[i + 2] = (byte)(j >>> 8);
		abyte0[i + 3] = (byte)j;
	}

	// SHA-1 compression of one 64-byte block
	private void sha1Block(byte abyte0[], int i)
	{
		int ai[] = W;
		int j = 0;
		while(j < 16)
		{
			// The first byte is not masked because shifting it left by 24 drops its sign-extension
			// bits anyway.
			ai[j] = abyte0[i] << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
			j++;
			i += 4;
		}

		for(int k = 16; k < 80; k++)
		{
			int l = ai[k - 3] ^ ai[k - 8] ^ ai[k - 14] ^ ai[k - 16];
			ai[k] = l << 1 | l >>> 31;
		}

		int i1 = H0;
		int j1 = H1;
		int k1 = H2;
		int l1 = H3;
		int i2 = H4;
		int j2;
		for(j2 = 0; j2 < 20; j2++)
		{
			int k2 = (i1 << 5 | i1 >>> 27) + (j1 & k1 | ~j1 & l1) + i2 + ai[j2] + 1518500249;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = k2;
		}

		for(; j2 < 40; j2++)
		{
			int l2 = (i1 << 5 | i1 >>> 27) + (j1 ^ k1 ^ l1) + i2 + ai[j2] + 1859775393;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = l2;
		}

		for(; j2 < 60; j2++)
		{
			int i3 = (i1 << 5 | i1 >>> 27) + (j1 & k1 | j1 & l1 | k1 & l1) + i2 + ai[j2] - 1894007588;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = i3;
		}

		for(; j2 < 80; j2++)
		{
			int j3 = (i1 << 5 | i1 >>> 27) + (j1 ^ k1 ^ l1) + i2 + ai[j2] - 899497514;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = j3;
		}

		H0 += i1;
		H1 += j1;
		H2 += k1;
		H3 += l1;
		H4 += i2;
		byteCount += 512L;
	}

	// pads the last block once, then writes the 20-byte digest
	private final void sha1Finish(byte abyte0[], int i)
	{
		byte abyte1[] = block;
		if(abyte1 != null)
		{
			int j = pos;
			// Length in bits; for example 3 buffered bytes after one full block gives 512 + 24 =
			// 536.
			long l = byteCount + (long)(j << 3);
			abyte1[j++] = -128;
			// When the 0x80 marker lands past byte 56 there is no room for the 8-byte length, so
			// one extra block is compressed; for example pos 60 makes j 61.
			if(j > 56)
			{
				while(j < 64)
					abyte1[j++] = 0;

				sha1Block(abyte1, 0);
				j = 0;
			}
			while(j < 56)
				abyte1[j++] = 0;

			putInt(abyte1, 56, (int)(l >> 32));
			putInt(abyte1, 60, (int)l);
			sha1Block(abyte1, 0);
			// Clearing block makes a second call skip padding and write the same digest again;
			// sha1Update cannot be used afterwards until initSha1State runs.
			block = null;
			W = null;
		}
		putInt(abyte0, i, H0);
		putInt(abyte0, i + 4, H1);
		putInt(abyte0, i + 8, H2);
		putInt(abyte0, i + 12, H3);
		putInt(abyte0, i + 16, H4);
	}

	private final byte[] sha1Digest()
	{
		byte abyte0[] = new byte[20];
		sha1Finish(abyte0, 0);
		return abyte0;
	}

	private final void sha1Update(byte abyte0[], int i, int j)
	{
		if(pos > 0)
		{
			// Fills the partial block first when enough input arrives; for example pos 60 with 10
			// new bytes copies 4, compresses, and then buffers the remaining 6 at position 0.
			int k = 64 - pos;
			if(j >= k)
			{
				System.arraycopy(abyte0, i, block, pos, k);
				sha1Block(block, 0);
				pos = 0;
				i += k;
				j -= k;
			}
		}
		// Whole 64-byte blocks are compressed straight from the caller's array without being
		// copied.
		for(; j >= 64; j -= 64)
		{
			sha1Block(abyte0, i);
			i += 64;
		}

		System.arraycopy(abyte0, i, block, pos, j);
		pos += j;
	}

	public static Displayable getCurrentDisplayable()
	{
		// Returns null when no screen is current or while cursor is below 1.
		return Display.getDisplay(midlet).getCurrent() == null ? null : cursor < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void enableTiming()
	{
		cursor++;
	}

	private static int getInt(byte abyte0[], int i)
	{
		// Big-endian read that reverses putInt.
		return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
	}

}
