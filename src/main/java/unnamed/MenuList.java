/*
 * A menu that holds an items array, a selected index and a layout, and moves the selection with
 * keys. Callers set items before calling draw or handleKey.
 */
package unnamed;

import com.ixvovio.game.GameMIDletAST;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu of rows one under another (a list, UP/DOWN) or of choices side by side (a choice,
 * LEFT/RIGHT). The selection stops at the ends.
 */
public final class MenuList {

   public String[] items;
   public byte     selected;
   private boolean horizontal;
   private short   width;
   private Font    font;


   private MenuList(boolean horizontal, short width, Font font) {
      this.horizontal = horizontal;
      this.width = width;
      this.font = font;
   }

   public static MenuList createList(short width, Font font) {
      return new MenuList(false, width, font);
   }

   public static MenuList createChoice(short width, Font font) {
      return new MenuList(true, width, font);
   }

   /**
    * Returns "" when the selection moved, the selected item itself on FIRE, else null.
    */
   public final String handleKey(int key) {
      int step = 0;

      if (key == Canvas.FIRE) {
         return this.items[this.selected];
      }
      if (this.horizontal) {
         if ((key == Canvas.LEFT) || (key == Canvas.KEY_NUM4)) step = -1;
         else if ((key == Canvas.RIGHT) || (key == Canvas.KEY_NUM6)) step = 1;
      } else {
         if ((key == Canvas.UP) || (key == Canvas.KEY_NUM2)) step = -1;
         else if ((key == Canvas.DOWN) || (key == Canvas.KEY_NUM8)) step = 1;
      }
      int target = this.selected + step;
      // Other keys give step 0, and moves past either end are ignored silently.
      if ((step == 0) || (target < 0) || (target >= this.items.length)) {
         return null;
      }
      this.selected = (byte)target;
      GameMIDletAST.playNote(2);
      return "";
   }

   private int rowHeight() {
      return this.font.getHeight() + 4;
   }

   // A choice is one row high, so this does not need items yet
   public final int getHeight() {
      return this.horizontal ? this.rowHeight() : this.items.length * this.rowHeight();
   }

   public final void draw(Graphics g, int y) {
      int rowHeight = this.rowHeight();
      int count = this.items.length;
      // A choice splits the width evenly, for example 176 over 3 items gives 58 pixels per cell.
      int cellWidth = this.horizontal ? this.width / count : this.width;

      g.setFont(this.font);
      for (int i = 0; i < count; i++) {
         int cellX = this.horizontal ? i * cellWidth : 0;
         int cellY = this.horizontal ? y : y + i * rowHeight;
         if (i == this.selected) {
            g.setColor(0x0080FF);
            // The highlight is inset 4 pixels on each side of the cell.
            g.fillRoundRect(cellX + 4, cellY, cellWidth - 8, rowHeight, 6, 6);
            g.setColor(0xFFFF00);
         } else {
            g.setColor(0xFFFFFF);
         }
         g.drawString(this.items[i], cellX + cellWidth / 2, cellY + 2, Graphics.HCENTER | Graphics.TOP);
      }
   }
}
