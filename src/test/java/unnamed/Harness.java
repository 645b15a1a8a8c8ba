/*
 * Starts the game once in a headless emulator and drives it as a player would. keys hands each
 * press to the game thread through onGame, and waitState polls the public screen state. The
 * set-ups (start, field, overflow) write straight into the Board on that same thread, so a pass
 * never sees half a change. Grid rows are counted from the top piece down, using one index formula
 * shared by field and type.
 */
package unnamed;

import com.ixvovio.game.GameMIDletAST;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Boots the MIDlet in MicroEmulator without a window, as a player's phone would start it, and
 * drives its screen with key presses. The game loop runs on the emulator's thread; set-ups run
 * there too, between two passes.
 */
final class Harness {

   static GameScreen screen;
   static Board world;

   static void boot() throws Exception {
      // canvas stays set after the first boot, so every test class in the JVM shares one emulator
      // and one in-memory record store.
      if (GameMIDletAST.canvas == null) {
         System.setProperty("java.awt.headless", "true");
         // The system class loader is needed so the test classes see the same static fields as the
         // game.
         org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.ixvovio.game.GameMIDletAST"});
      }
      screen = GameMIDletAST.canvas;
      world = screen.world;
      // The splash may take a while; this waits up to 20 s for the main menu.
      waitState(2, 20000);
   }

   static void onGame(final Runnable task) throws Exception {
      final CountDownLatch done = new CountDownLatch(1);
      // callSerially runs the task on the game's thread between passes. The latch is released in
      // finally so a throwing task still frees the waiting test.
      screen.midlet.display.callSerially(new Runnable() {
         public void run() {
            try {
               task.run();
            } finally {
               done.countDown();
            }
         }
      });
      if (!done.await(10, TimeUnit.SECONDS)) {
         throw new AssertionError("the game loop did not run the task");
      }
   }

   // Presses keys one at a time and lets the loop handle each
   static void keys(int... codes) throws Exception {
      for (final int code : codes) {
         onGame(new Runnable() {
            public void run() {
               screen.keyPressed(code);
            }
         });
         // 80 ms gives the loop a pass to react before the next key.
         Thread.sleep(80);
      }
   }

   static void waitState(int state, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      // Polls every 20 ms and reports the state it saw on timeout.
      while (screen.state != state) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("state " + screen.state + " instead of " + state);
         }
         Thread.sleep(20);
      }
   }

   static void waitIdle() throws Exception {
      // A fixed wait for throws and clears to play out.
      Thread.sleep(1600);
   }

   // From the main menu: the row at that index, picked with FIRE
   static void mainMenu(int row) throws Exception {
      while (GameScreen.cursorIndex > row) keys(50);
      while (GameScreen.cursorIndex < row) keys(56);
      // Codes 50 and 56 are keys 2 and 8, moving the cursor up and down until it reaches the row;
      // 53 (key 5) is FIRE.
      keys(53);
   }

   // Classic (0) or Survival (1) with the first gunner from its first level, past a hint
   static void play(int mode) throws Exception {
      mainMenu(mode);
      if (screen.state == 18) {
         keys(54, 53);
      }
      waitState(17, 3000);
      keys(53);
      if (screen.state == 19) {
         keys(53);
      }
      waitState(3, 3000);
      // Key 0, which CampaignTest shows starts the level time after a hint.
      keys(48);
   }

   // From any screen back into a game, as a player would go on
   static void toPlay() throws Exception {
      // Up to 20 steps: the main menu starts a game, state 10 needs the left soft key (-6) and any
      // other state takes FIRE.
      for (int i = 0; i < 20 && screen.state != 3; i++) {
         if (screen.state == 2) {
            play(0);
         } else {
            keys(screen.state == 10 ? -6 : 53);
         }
      }
      waitState(3, 1000);
   }

   static void start(final int gunner, final int level, final int stationsReached, final int score) throws Exception {
      toPlay();
      onGame(new Runnable() {
         public void run() {
            // Runs on the game thread so the level is never rebuilt mid-pass.
            world.startLevel((byte)gunner, (short)level, (byte)stationsReached, score, 0);
         }
      });
      keys(48);
   }

   // From play to the main menu through the pause menu
   static void leave() throws Exception {
      keys(-6);
      waitState(4, 2000);
      // Three downs then FIRE picks the pause menu's fourth row.
      keys(56, 56, 56, 53);
      waitState(20, 2000);
      keys(52, 53);
      waitState(2, 2000);
   }

   // The column under the player reaches it when the next row comes in
   static void overflow(final int score) throws Exception {
      // Alternating types 0 and 1 never make a group, so the 15 pieces just stand until the next
      // row overflows them.
      int[] full = new int[15];
      for (int row = 0; row < 15; row++) {
         full[row] = row % 2;
      }
      field(new int[][] {full});
      onGame(new Runnable() {
         public void run() {
            world.score = score;
            // Zeroing both makes the next row arrive on the following pass.
            world.tickDelay = 0;
            world.rowTimer = 0;
         }
      });
   }

   /**
    * Fills the columns with the types given from the top row down (-1 - t: a colour bomb of
    * colour t); null leaves a column as it is. No new rows come meanwhile.
    */
   static void field(final int[][] columns) throws Exception {
      onGame(new Runnable() {
         public void run() {
            // Rows wait ten minutes, which keeps them out of any test.
            world.tickDelay = 600000;
            for (int c = 0; c < 10; c++) {
               // Columns past the array's end are emptied; only null entries keep their pieces.
               int[] types = c < columns.length ? columns[c] : new int[0];
               if (types == null) {
                  continue;
               }
               for (int row = 0; row < types.length; row++) {
                  // -1 - t maps back to t with the bomb flag set, so -1 becomes a bomb of type 0.
                  int type = types[row] < 0 ? -types[row] - 1 : types[row];
                  // Each column is a ring of 17 cells whose row 0 sits at columnTops-1. Adding 34
                  // keeps the index positive: with top 0, row 0 is (0-1-0+34)%17 = 16.
                  world.grid[c][(world.columnTops[c] - 1 - row + 34) % 17].reset((byte)type, (byte)c, (short)(row * 9), types[row] < 0, false);
               }
               world.columnCounts[c] = (byte)types.length;
               // The base lies count cells below the top, so top 3 and five pieces give
               // (3-5+17)%17 = 15.
               world.columnBases[c] = (byte)((world.columnTops[c] - types.length + 17) % 17);
            }
         }
      });
   }

   static int type(int column, int row) {
      return world.grid[column][(world.columnTops[column] - 1 - row + 34) % 17].type;
   }

   // Grabs the lowest run of one column and throws it up another
   static void grabAndThrow(int fromColumn, int toColumn) throws Exception {
      // Nine presses of key 4 reach column 0 from anywhere, then key 6 moves right. Key 8 grabs
      // and key 2 throws.
      for (int c = 0; c < 9; c++) keys(52);
      for (int c = 0; c < fromColumn; c++) keys(54);
      keys(56);
      for (int c = fromColumn; c > toColumn; c--) keys(52);
      for (int c = fromColumn; c < toColumn; c++) keys(54);
      keys(50);
      waitIdle();
   }
}
