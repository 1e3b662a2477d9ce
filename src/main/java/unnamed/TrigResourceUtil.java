/*
 * Provides a fixed-point sine table, random numbers, byte packing, rectangle tests, fill drawing
 * and a reader for packed resource files. The reader keeps one stream in static state:
 * openResource parses the header and block 0's offset table, openEntry switches to the block
 * holding an id, reopening the base name or name.N, and skips forward to the entry, and readEntry
 * copies its bytes. bytePosition counts bytes consumed since the stream was opened, so seeking
 * backward reopens the file and skips from its start. initSineTable must run before sin or cos.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TrigResourceUtil implements Renderable {

   /**
    * 256 entries covering a full turn, read from entry 0 of the packed resource.
    */
   private static int[] sineTable;
   private static String resourceName;
   private static InputStream resourceStream;
   private static int bytePosition;
   private static short entryCount;
   /**
    * File offsets of each entry in the current block plus one extra, so the last entry's length is
    * known too.
    */
   private static int[] entryOffsets;
   private static short blockCount;
   private static short[] blockStarts;
   /**
    * Block whose offset table is in entryOffsets and whose file resourceStream reads.
    */
   private static int currentBlock;
   private static byte[] scratchBuffer;
   private static String[] names = new String[0];
   // black with alpha going from opaque to almost transparent
   static final int[] ALPHA_FADE_OUT = {-16777216, -285212672, -553648128, -822083584, -1090519040, -1358954496, -1627389952,
         -1895825408, 2130706432, 1862270976, 1593835520, 1325400064, 1056964608, 788529152, 520093696, 251658240};
   // black with alpha going from almost transparent to opaque
   static final int[] ALPHA_FADE_IN = {251658240, 520093696, 788529152, 1056964608, 1325400064, 1593835520, 1862270976, 2130706432,
         -1895825408, -1627389952, -1358954496, -1090519040, -822083584, -553648128, -285212672, -16777216};

   /**
    * Closing afterwards keeps resourceName set, so a later openResource with the same name skips
    * the header and openEntry reopens the stream.
    */
   static void initSineTable() {
      openResource("/48");
      openEntry(0);
      sineTable = new int[256];
      for(int i = 0; i < 256; i++)
         sineTable[i] = readInt();
      
      closeResource();
   }

   /**
    * Negative angles are raised by 360 until nonnegative, then degrees scale to the 256-entry
    * index: 90 gives 90*256/360 = 64, and -30 becomes 330, giving 84480/360 = 234.
    */
   public static int sin(int angle) {
      for(; angle < 0; angle += 360)
         ;
      return sineTable[(angle % 360 << 8) / 360];
   }

   public static int cos(int angle) {
      return sin(90 - angle);
   }

   public static int randomPercent() {
      return randomInRange(1, 100);
   }

   /**
    * A nonnegative draw n gives min + n % (max - min): randomPercent with n = 250 returns 1 + 250
    * % 99 = 53. Equal bounds return max without drawing.
    */
   public static int randomInRange(int min, int max) {
      if(max != min) {
         int nextInt;
         if((nextInt = GameScreen2.random.nextInt()) < 0)
            nextInt = -nextInt;
         
         return min + nextInt % (max - min);
      } else
         return max;
   }

   static void fillWithNegOne(int[] array, int offset, int count, int unused) {
      for (int index = 0; index < count; index++)
         array[index + offset] = -1;
   }

   static void fillBytes2D(byte[][] arrays, int unused) {
      for(int row = 0; row < arrays.length; row++)
         for(int column = 0; column < arrays[row].length; column++)
            arrays[row][column] = -1;
   }

   static int writeByte(byte[] buffer, int pos, int value) {
      buffer[pos++] = (byte)value;
      return pos;
   }

   /**
    * Little-endian: 300 is stored as bytes 44 then 1, and readShort rebuilds 44 | 1 << 8 = 300.
    */
   static int writeShort(byte[] buffer, int pos, short value) {
      buffer[pos++] = (byte)value;
      buffer[pos++] = (byte)(value >>> 8);
      return pos;
   }

   static byte readByte(byte[] buffer, int pos) {
      return buffer[pos];
   }

   /**
    * Masking each byte with 255 keeps the low byte's sign from spreading into the high byte.
    */
   static short readShort(byte[] buffer, int pos) {
      return (short)(buffer[pos++] & 255 | (buffer[pos] & 255) << 8);
   }

   /**
    * Header layout as read, all little-endian: entry count, block count, that many block start
    * ids, then block 0's offset table.
    */
   static void openResource(String name) {
      if (resourceName != null && name.compareTo(resourceName) == 0)
    	  return;
      
      if(resourceStream != null)
         closeResource();
      
	  resourceName = name;
	  // The String class serves only as the class through which getResourceAsStream looks up the
	  // name.
	  resourceStream = name.getClass().getResourceAsStream(resourceName);
	  entryCount = (short)readUnsignedShort();
	  blockStarts = new short[blockCount = (short)readUnsignedShort()];
	  for(int i = 0; i < blockCount; i++)
		  blockStarts[i] = (short)readUnsignedShort();
	  
	  currentBlock = 0;
	  loadBlock();
   }

   /**
    * A block's entries run from its start id to the next block's start, or to entryCount for the
    * last block; one more offset than entries is read.
    */
   private static void loadBlock() {
      int size;
      if(currentBlock == blockCount - 1)
         size = entryCount - blockStarts[currentBlock];
      else
         size = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
      
      entryOffsets = new int[size + 1];
      for(int index = 0; index < size + 1; index++)
         entryOffsets[index] = readInt();
      
   }

   static void closeResource() {
      try {
    	  if(resourceStream != null) {
    		  resourceStream.close();
    		  resourceStream = null;
    	  }
    	  bytePosition = 0;
	  } catch (Throwable t) {
		  throw sneakyThrow(t);
	  }
   }

   /**
    * Picks the last block whose start id is not above id: with starts {0, 40}, id 45 selects block
    * 1 and reads offsets from name.1. Reopening block 0 re-reads and drops the header fields so
    * loadBlock lands on the offset table.
    */
   static int openEntry(int id) {
      int blockIndex;
      for(blockIndex = blockCount - 1; blockIndex >= 0 && blockStarts[blockIndex] > id; blockIndex--)
    	  ;
      
      if(currentBlock != blockIndex) {
    	  currentBlock = blockIndex;
          closeResource();
          if(currentBlock == 0) {
        	  resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
        	  readUnsignedShort();
        	  readUnsignedShort();
        	  for(int n = 0; n < blockCount; n++)
        		  readUnsignedShort();
        	  
          } else
        	  resourceStream = resourceName.getClass().getResourceAsStream(
        			  new StringBuffer().append(resourceName).append(".").append(currentBlock).toString());
          
         loadBlock();
      } else if(resourceStream == null)
    	  if(currentBlock == 0)
    		  resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
    	  else
            resourceStream = resourceName.getClass().getResourceAsStream(
            		  new StringBuffer().append(resourceName).append(".").append(currentBlock).toString());
      
      // Offsets count from the file start, hence reopen-and-skip when already past the target and
      // a relative skip when behind. The byte at each offset is read before the data, which is why
      // length subtracts one.
      int entryIndex = id - blockStarts[currentBlock];
      int length = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex] - 1;
      int target = entryOffsets[entryIndex];
      if(bytePosition != target) {
    	  if(bytePosition > target) {
    		  closeResource();
    		  if(currentBlock == 0)
    			  resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
    		  else
    			  resourceStream = resourceName.getClass().getResourceAsStream(
    					  new StringBuffer().append(resourceName).append(".").append(currentBlock).toString());
    	  	   
    	  } else
    		  target -= bytePosition;
    	  
    	skipBytes(target);
      }
      readUnsignedByte();
      return length;
   }

   /**
    * Equal neighbouring offsets give length -1 and a null result; otherwise exactly length bytes
    * are read after the entry's leading byte.
    */
   static byte[] readEntry(int id) {
      int length;
      if((length = openEntry(id)) < 0)
         return null;
      
      byte[] buffer;
      readFully(buffer = new byte[length], 0, buffer.length);
      return buffer;
   }

   /**
    * Discards through a reusable 256-byte buffer so readFully keeps bytePosition in step.
    */
   private static void skipBytes(int count) {
      if(count == 0)
         return;
      
      if(scratchBuffer == null)
         scratchBuffer = new byte[256];
      
      for(; count > 256; count -= 256)
         readFully(scratchBuffer, 0, 256);
      
      if(count > 0)
         readFully(scratchBuffer, 0, count);
      
   }

   /**
    * End of stream returns -1 without moving bytePosition.
    */
   private static int readUnsignedByte() {
      try {
         int read;
         if((read = resourceStream.read()) >= 0)
            bytePosition++;
         return read;
      } catch (Throwable t) {
    	  throw sneakyThrow(t);
	  }
   }

   static int readUnsignedShort() {
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
   }

   private static int readInt() {
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | ((readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24);
   }

   /**
    * read may return fewer bytes than asked, so it loops until length bytes are in place.
    */
   private static int readFully(byte[] buffer, int offset, int length) {
      try {
         int pos = 0;
         int remaining = length;
         while(remaining > 0) {
            int read = resourceStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
         }
         bytePosition += length;
         return length;
      } catch (Throwable t) {
    	  throw sneakyThrow(t);
	  }
   }

   public static void fillRectColor(Graphics graphics, int color, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
      // Restores the full 320x240 clip that the rest of the drawing expects.
      graphics.setClip(0, 0, 320, 240);
   }

   /**
    * Each of the height rows draws the same one-pixel-high image, clipped to the rectangle.
    */
   public static void fillRectRows(Graphics graphics, int color, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      // The cached row is rebuilt only when width or color changes. It is drawn as an image with
      // alpha, which blends translucent colors; MicroEmulator's drawRGB writes them unblended.
      if(scanLine == null || scanLineWidth != width || scanLine[0] != color) {
         scanLine = new int[width];
         scanLineWidth = width;
         for(int index = 0; index < scanLine.length; index++)
            scanLine[index] = color;
         scanImage = Image.createRGBImage(scanLine, width, 1, true);
      }
      for(int index = 0; index < height; index++)
         graphics.drawImage(scanImage, x, y + index, Graphics.TOP | Graphics.LEFT);
      
      graphics.setClip(0, 0, 320, 240);
   }

   public static void drawShadow(Graphics g, int x, int y, int width, int height) {
      // Darkens the whole screen with half-alpha black; the position and size arguments are not
      // used.
      fillRectRows(g, 2130706432, 0, 0, 320, 240);
      g.setClip(0, 0, 320, 240);
   }

   /**
    * Sizes the array by available() and fills it with one read; any exception is printed and gives
    * null.
    */
   static byte[] readAllBytes(String path) {
      try {
         DataInputStream stream;
         byte[] bytes = new byte[(stream = new  DataInputStream(path.getClass().getResourceAsStream(path))).available()];
         stream.read(bytes);
         stream.close();
         return bytes;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   static final Sprite loadData(String path) {
      Sprite sprite;
      (sprite = new Sprite()).load(readAllBytes(path), 0);
      return sprite;
   }

   /**
    * Id -1 yields null without touching the resource.
    */
   public static Sprite loadDataById(int id) {
      if(id == -1) {
    	  return null;
      } else {
    Sprite sprite = new Sprite();
    sprite.load(readEntry(id), 0);
    return sprite;
   }
	}

	// true when the rectangle is not collapsed to a single point
	static boolean isNonEmptyRect(final short[] rect) {
	    if (rect[0] == rect[2] && rect[1] == rect[3])
	    	return false;
	    
	    return true;
   }

   /**
    * Rectangles are {left, top, right, bottom}. Touching edges do not count: {0,0,10,10} and
    * {10,0,20,10} fail at A[2] <= B[0]. A rectangle collapsed to a point never intersects, and an
    * array too short gives false through the catch.
    */
   static boolean rectsIntersect(final short[] RectA, final short[] RectB) {
      if(RectA == null || RectB == null)
         return false;
      
		try {
			if (RectA[0] >= RectB[2])
				return false;
			else if (RectA[2] <= RectB[0])
				return false;
			else if (RectA[1] >= RectB[3])
				return false;
			else if (RectA[3] <= RectB[1])
				return false;
			else if (RectA[0] == RectA[2] && RectA[1] == RectA[3])
				return false;
			else if (RectB[0] == RectB[2] && RectB[1] == RectB[3])
				return false;
			else
				return true;
		} catch (Exception e) {
			return false;
		}
   }

	/**
	 * Unlike rectsIntersect, all four edges are inclusive, so a point on the right or bottom edge
	 * is inside.
	 */
	static boolean pointInRect(final int PX, final int PY, final short[] Rect) {
		if (PX < Rect[0])
			return false;
		else if (PX > Rect[2])
			return false;
		else if (PY < Rect[1])
			return false;
		else if (PY > Rect[3])
			return false;
		else
			return true;
   }

   /**
    * Accepts x from paddleX to paddleX + 30 and y in the fixed band 290 to 320, edges included.
    */
   static boolean isInHitZone(final int PX, final int PY, int paddleX, int paddleY, int paddleW, int paddleH) {
      if(PX < paddleX)
         return false;
      
      if(PX > paddleX + 30)
         return false;
      
      if(PY < 290)
         return false;
      
      if(PY > 320)
         return false;
      
      return true;
   }

	/**
	 * The cached scan line, its width and its image persist across fillRectRows calls.
	 */
	private static int scanLineWidth;
   private static Image scanImage;
   private static int[] scanLine;

/**
 * The unchecked cast to T lets a checked exception leave without a throws clause, and the
 * RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler sees the
 * method end.
 */
@SuppressWarnings( "unchecked" )
   private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T { throw (T)t; }
}
