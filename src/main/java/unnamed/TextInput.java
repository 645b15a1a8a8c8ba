/*
 * Keeps a name typed by multi-tap. create loads the stored name bytes, and handleKey either cycles
 * the pending letter or commits it and starts a new one. tick commits a letter after PAUSE
 * milliseconds and toggles the cursor. getBytes pads the result for storage, and draw paints it.
 * All methods share text and the pendingKey, pendingIndex and pendingTime fields, where pendingKey
 * -1 means no letter is waiting.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Name entry by multi-tap on the digit keys. A pending letter is committed by a pause, by another
 * key or by finish().
 */
public final class TextInput {

   /**
    * Indexed by digit. Key 0 has one character, so it is appended at once; key 1 is empty and
    * handleKey rejects it before indexing.
    */
   private static final String[] KEY_LETTERS = { " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
   private static final int   PAUSE = 1000;
   private static final int   BLINK = 500;
   public Font   font;
   public long   lastBlinkTime;
   private StringBuffer text;
   private int   maxLength;
   // Digit key (0-9) of the pending letter, -1 when none
   private int   pendingKey;
   /**
    * Index into KEY_LETTERS[pendingKey]. It is only meaningful while pendingKey >= 0.
    */
   private int   pendingIndex;
   private long  pendingTime;
   private boolean cursorOn;


   public static TextInput create(Font font, int maxLength, int width) {
      TextInput input = new TextInput();
      // Each byte becomes a char through & 0xFF. Trailing spaces and zero bytes are dropped below,
      // so a name saved as "AB" plus eight spaces loads as "AB".
      byte[] stored = GameStorage.readBytes(6, 0, 0);
      int length = Math.min(stored.length, maxLength);

      while ((length > 0) && ((stored[length - 1] == ' ') || (stored[length - 1] == 0))) {
         length--;
      }
      input.font = font;
      input.maxLength = maxLength;
      input.text = new StringBuffer();
      for (int i = 0; i < length; i++) {
         input.text.append((char)(stored[i] & 0xFF));
      }
      input.pendingKey = -1;
      input.cursorOn = true;
      return input;
   }

   /**
    * Returns "" when the text changed, else null.
    */
   public final String handleKey(int key) {
      // KEY_NUM0 is 48, so '0' to '9' map to 0 to 9. Soft keys and other negative codes fall
      // outside and are ignored.
      int digit = key - Canvas.KEY_NUM0;
      long now = System.currentTimeMillis();

      if ((digit < 0) || (digit > 9) || (digit == 1)) {
         return null;
      }
      String letters = KEY_LETTERS[digit];
      // The same key within PAUSE advances the letter. For key 2 pressed four times, the index
      // goes 0, 1, 2 and then (2+1)%3 = 0, so it wraps back to A. No length check is needed here
      // because the pending letter is already counted.
      if ((digit == this.pendingKey) && (now - this.pendingTime < PAUSE)) {
         this.pendingIndex = (this.pendingIndex + 1) % letters.length();
      } else if (this.text.length() + (this.pendingKey < 0 ? 0 : 1) >= this.maxLength) {
         return null;
      } else {
         // The previous pending letter must be committed before pendingKey is overwritten, or it
         // would be lost.
         this.finish();
         if (letters.length() == 1) {
            this.text.append(letters.charAt(0));
         } else {
            this.pendingKey = digit;
            this.pendingIndex = 0;
         }
      }
      // This is also stamped for the space key, though it only matters while a letter is pending.
      this.pendingTime = now;
      return "";
   }

   /**
    * Returns true when a redraw is due.
    */
   public final boolean tick() {
      long now = System.currentTimeMillis();
      boolean redraw = false;

      // A pending letter left alone for PAUSE ms is committed here, as the game calls tick.
      if ((this.pendingKey >= 0) && (now - this.pendingTime >= PAUSE)) {
         this.finish();
         redraw = true;
      }
      if (now - this.lastBlinkTime >= BLINK) {
         this.cursorOn = !this.cursorOn;
         this.lastBlinkTime = now;
         redraw = true;
      }
      return redraw;
   }

   public final void finish() {
      if (this.pendingKey >= 0) {
         this.text.append(KEY_LETTERS[this.pendingKey].charAt(this.pendingIndex));
         this.pendingKey = -1;
      }
   }

   /**
    * Removes the pending letter first, and only then the last committed character.
    */
   public final void erase() {
      if (this.pendingKey >= 0) {
         this.pendingKey = -1;
      } else if (this.text.length() > 0) {
         this.text.setLength(this.text.length() - 1);
      }
   }

   // Exactly maxLength bytes, padded with spaces
   public final byte[] getBytes() {
      byte[] bytes = new byte[this.maxLength];

      for (int i = 0; i < bytes.length; i++) {
         // Each char is narrowed to its low 8 bits, which mirrors the & 0xFF used on load.
         bytes[i] = (byte)(i < this.text.length() ? this.text.charAt(i) : ' ');
      }
      return bytes;
   }

   // The pending letter is yellow and underlined; the cursor is a bar after the text
   public final void draw(Graphics g, int x, int y) {
      String committed = this.text.toString();
      int height = this.font.getHeight();

      g.setFont(this.font);
      g.setColor(0xFFFFFF);
      g.drawString(committed, x, y, Graphics.LEFT | Graphics.TOP);
      x += this.font.stringWidth(committed);
      if (this.pendingKey >= 0) {
         char pending = KEY_LETTERS[this.pendingKey].charAt(this.pendingIndex);
         int charWidth = this.font.charWidth(pending);
         g.setColor(0xFFFF00);
         g.drawChar(pending, x, y, Graphics.LEFT | Graphics.TOP);
         // Underline on the bottom pixel row of the font, as wide as the letter.
         g.drawLine(x, y + height - 1, x + charWidth - 1, y + height - 1);
         x += charWidth;
      }
      if (this.cursorOn) {
         g.setColor(0xFFFFFF);
         // A 2-pixel bar, one pixel past the text and any pending letter.
         g.fillRect(x + 1, y, 2, height);
      }
   }
}
