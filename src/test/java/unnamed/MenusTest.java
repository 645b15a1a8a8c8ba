/*
 * Checks the menus by pressing keys and then reading the public fields and the store that the
 * screens update. Every test starts from the main menu and, except the first, returns to it, so
 * the order of the tests does not matter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import com.ixvovio.game.GameMIDletAST;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

   @BeforeClass
   public static void start() throws Exception {
      boot();
   }

   @Test
   public void splashGivesWayToTheMainMenuWithItsEightRows() throws Exception {
      assertTrue(world.gameOver);
      assertEquals(16, GameScreen.rowHeight);
      assertEquals(8, GameStorage.menuLabels.length);
      assertSame(GameStorage.texts[8], GameStorage.menuLabels[7]);
      while (GameScreen.cursorIndex > 0) keys(50);
      // At row 0, up stays at 0, so two downs give exactly 2.
      keys(50, 56, 56);
      assertEquals(2, GameScreen.cursorIndex);
      // Six downs from row 2 would pass the last row, yet the cursor stops at 7 without wrapping.
      keys(56, 56, 56, 56, 56, 56);
      assertEquals(7, GameScreen.cursorIndex);
   }

   @Test
   public void exitAsksAndNoGoesBack() throws Exception {
      mainMenu(7);
      waitState(16, 2000);
      // No (1) is preselected; up leaves it and left stops at 0.
      assertEquals(1, GameScreen.menuExit.selected);
      keys(50);
      assertEquals(1, GameScreen.menuExit.selected);
      keys(52);
      assertEquals(0, GameScreen.menuExit.selected);
      keys(52);
      assertEquals(0, GameScreen.menuExit.selected);
      // Right returns the choice to 1, so FIRE answers No.
      keys(54, 53);
      waitState(2, 2000);
   }

   @Test
   public void settingsTurnSoundOffAndKeepIt() throws Exception {
      mainMenu(4);
      waitState(5, 2000);
      keys(53);
      // The first FIRE toggles sound off and writes 0 to slot 0 of record 0; the second writes 1
      // back.
      assertFalse(GameMIDletAST.sound.enabled);
      assertEquals(0, GameStorage.readInt(0, 0, 0));
      assertSame(GameStorage.soundOffLabel[0], GameScreen.optionLabels[0]);
      keys(53);
      assertTrue(GameMIDletAST.sound.enabled);
      assertEquals(1, GameStorage.readInt(0, 0, 0));
      keys(-7);
      waitState(2, 2000);
   }

   @Test
   public void resetDataScrollsWithUpDownAndPicksWithLeftRight() throws Exception {
      // A record score of 99, so the reset has something to clear.
      GameStorage.writeInt(3, 0, 1, 99);
      mainMenu(3);
      waitState(15, 2000);
      keys(56);
      // The scroll is clamped, so a single page stays at 0.
      assertEquals(Math.min(1, GameScreen.resetPageCount - 1), GameScreen.resetScroll);
      assertEquals(1, GameScreen.menuReset.selected);
      keys(52, 53);
      waitState(2, 2000);
      assertEquals(0, GameStorage.readInt(3, 0, 1));
   }

   @Test
   public void helpScrollsAndDrawsAnEmptyLine() throws Exception {
      mainMenu(5);
      waitState(13, 2000);
      keys(56);
      assertEquals(1, GameScreen.helpScroll);
      final int[] bottom = new int[1];
      onGame(new Runnable() {
         public void run() {
            // Two text lines are drawn into a 176 by 208 image on the game thread, since the font
            // belongs to the game.
            bottom[0] = GameMIDletAST.drawWrappedText(Image.createImage(176, 208).getGraphics(), "#1 a\n#2 b", 5, 0, 166, GameScreen.font);
         }
      });
      // Three rows of height plus one pixel for two lines, so one extra line is drawn.
      assertEquals(3 * (GameScreen.font.getHeight() + 1), bottom[0]);
      keys(-7);
      waitState(2, 2000);
   }
}
