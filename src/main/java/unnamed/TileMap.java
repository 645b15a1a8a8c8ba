/*
 * Loads a table of rectangles from a binary resource: a short header with an origin, a first index
 * and counts, then x, y, width and height per entry, then a list of entries to mark as absent.
 * load opens the resource, hands it to parse and closes it afterwards. Any error ends loading
 * quietly and leaves the fields filled only as far as parsing got.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TileMap {

   private int[] yPositions;
   private int[] xPositions;
   private int  firstIndex;
   private int[] heights;
   public int   rowCount;
   private int[] widths;
   private int   originX;
   private int   originY;
   private int   count;
   private int   removedCount;

   public final void load(String path) {
      InputStream stream;

      stream = null;
      try {
         stream = this.getClass().getResourceAsStream(path);
         this.parse(stream);
      }
      catch(Exception e)
      {
         return;
      }
      finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }
      }
   }

   /**
    * Values are unsigned bytes except firstIndex, rowCount and the two counts, which are 4-byte
    * big-endian ints; x and y are offset by the origin, so originX 8 and a stored x of 5 give 13.
    */
   private void parse(InputStream input) {
      try {
         DataInputStream data = new DataInputStream(input);
         // The first four header bytes are not used
         data.readUnsignedByte();
         data.readUnsignedByte();
         data.readUnsignedByte();
         data.readUnsignedByte();
         this.originX = data.readUnsignedByte();
         this.originY = data.readUnsignedByte();
         data.readUnsignedByte();
         data.readUnsignedByte();
         this.firstIndex = data.readInt();
         this.rowCount = data.readInt();
         this.count = data.readInt();
         // All four arrays get count entries, one per record read below.
         this.yPositions = new int[this.count];
         this.xPositions = new int[this.count];
         this.widths = new int[this.count];
         this.heights = new int[this.count];
         int entry = 0;
         while (entry < this.count) {
            this.xPositions[entry] = this.originX + data.readUnsignedByte();
            this.yPositions[entry] = this.originY + data.readUnsignedByte();
            this.widths[entry] = data.readUnsignedByte();
            this.heights[entry] = data.readUnsignedByte();
            ++entry;
         }

         // Entries listed here are marked as absent
         this.removedCount = data.readInt();
         int removed = 0;
         // Each removed record is two bytes and only the second is used, as an index counted from
         // firstIndex: with firstIndex 10, a value of 12 marks entry 2 by setting its x to -1.
         while (removed < this.removedCount) {
            data.readUnsignedByte();
            int removedIndex = data.readUnsignedByte();
            this.xPositions[removedIndex - this.firstIndex] = -1;
            ++removed;
         }
      }
      catch(Exception e)
      {
          return;
      }
   }

   public final int validate(String text) {
      return this.scan(text, 0, text.length());
   }

   private int scan(String text, int start, int length) {
       if (text != null) {
           int end = start + length;
           for (int position = start; position < end; ++position) {
               try {
                   text.charAt(position);
               } catch (ArrayIndexOutOfBoundsException e) {
               }
           }
       }

       return 0;
   }
}
