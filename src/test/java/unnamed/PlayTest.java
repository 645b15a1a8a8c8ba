/*
 * Checks play rules on a fresh level. Each test lays out columns with field, moves with
 * grabAndThrow and then reads the Board's counts, types and score. Keys and board writes both run
 * on the game thread through Harness, so each assertion follows a finished pass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

   @BeforeClass
   public static void boot() throws Exception {
      Harness.boot();
   }

   @Before
   public void newGame() throws Exception {
      // Runs before each test, so no field or score carries over.
      start(0, 1, 0, 0);
   }

   @Test
   public void fourOfAColourClearAndScore() throws Exception {
      // Column 5's lowest 0 lands under column 3's 0,0,0. The four clear, leaving 2 in column 3
      // and 1 in column 5.
      field(new int[][] {{}, {}, {}, {2, 0, 0, 0}, {}, {1, 0}});
      grabAndThrow(5, 3);
      assertEquals(1, world.columnCounts[3]);
      assertEquals(2, type(3, 0));
      assertEquals(1, world.columnCounts[5]);
      assertEquals(40, world.score);
      assertEquals(4, world.energy);
   }

   @Test
   public void aGroupOfThreeStaysBesideAShorterColumn() throws Exception {
      // Column 4's cells below its one piece still hold red pieces that are not in the column
      field(new int[][] {{}, {}, {}, {2, 0, 0}, {1, 0, 0, 0, 0}, {1, 0}});
      onGame(new Runnable() {
         public void run() {
            world.columnCounts[4] = 1;
            world.columnBases[4] = (byte)((world.columnTops[4] + 16) % 17);
         }
      });
      // The thrown 0 makes three in column 3; the stale cells of column 4 must not join them.
      grabAndThrow(5, 3);
      assertEquals(1, world.columnCounts[4]);
      assertEquals(4, world.columnCounts[3]);
      assertEquals(0, world.score);
   }

   @Test
   public void aGroupFormedWhenTheGapClosesClearsAsAChain() throws Exception {
      // The first group clears for 40, and the group formed as the gap closes adds 80 and one
      // combo.
      field(new int[][] {{}, {}, {3, 3, 0}, {1, 1, 0, 0, 1}, {3, 3, 1}, {3, 0}});
      grabAndThrow(5, 2);
      assertEquals(0, world.columnCounts[3]);
      assertEquals(2, world.columnCounts[4]);
      assertEquals(2, world.columnCounts[2]);
      assertEquals(1, world.levelCombos);
      assertEquals(1, world.gameCombos);
      assertEquals(40 + 80, world.score);
   }

   @Test
   public void aColourBombClearsItsColourEverywhere() throws Exception {
      // -1 puts a bomb of type 0 in column 3. Clearing it removes the 0s of other columns, so
      // column 8 keeps only its 1.
      field(new int[][] {{}, {}, {3, 3, 0}, {1, 1, -1, 0}, {}, {3, 0}, {}, {}, {1, 0}});
      grabAndThrow(5, 2);
      assertEquals(2, world.columnCounts[3]);
      assertEquals(1, world.columnCounts[8]);
      assertEquals(1, type(8, 0));
   }

   @Test
   public void metalTakesTwoHits() throws Exception {
      // Type 13 drops to 12 after one match beside it; the second match, with the column kept,
      // removes it.
      field(new int[][] {{}, {}, {13}, {0, 0, 0}, {}, {3, 0}});
      grabAndThrow(5, 3);
      assertEquals(1, world.columnCounts[2]);
      assertEquals(12, type(2, 0));
      field(new int[][] {null, null, null, {0, 0, 0}, {}, {3, 0}});
      grabAndThrow(5, 3);
      assertEquals(0, world.columnCounts[2]);
   }

   @Test
   public void poisonSpreadsToItsNeighbours() throws Exception {
      // (top+16)%17 is row 0 of column 3. A timer of 1 lets the 14 spread in the next 4 s to row 0
      // of column 4, while row 1 keeps its 1.
      field(new int[][] {{}, {}, {}, {14}, {0, 1}});
      onGame(new Runnable() {
         public void run() {
            world.grid[3][(world.columnTops[3] + 16) % 17].infectTimer = 1;
         }
      });
      Thread.sleep(4000);
      assertEquals(14, type(4, 0));
      assertEquals(1, type(4, 1));
   }

   @Test
   public void aFullCounterEndsTheLevelAndTheNextOneFollows() throws Exception {
      field(new int[][] {{}, {}, {}, {2, 0, 0, 0}, {}, {1, 0}});
      // 4 below the maximum, so this match fills the counter.
      world.energy = world.maxEnergy - 4;
      grabAndThrow(5, 3);
      waitState(6, 2000);
      assertEquals("40", GameScreen.statScore);
      keys(53);
      waitState(3, 2000);
      assertEquals(2, world.classicLevel);
      assertEquals(40, world.score);
   }

   @Test
   public void aPieceMovesDownAsFarAsTheTimeThatPassed() throws Exception {
      field(new int[][] {{0, 1}});
      final int[] position = new int[1];
      onGame(new Runnable() {
         public void run() {
            // (top+15)%17 is row 1, the lower of the two pieces.
            Piece piece = world.grid[0][(world.columnTops[0] + 15) % 17];
            piece.position = 0;
            // From position 0 the piece moves 4 and stops there, not at 9.
            piece.moveDownTo(4, (short)9);
            position[0] = piece.position;
         }
      });
      assertEquals(4, position[0]);
   }

   @Test
   public void eachGunnersSuperWeaponFiresOnceCharged() throws Exception {
      field(new int[][] {{}, {}, {}, {}, {0, 1, 2, 3}, {1}});
      world.chargeMissing = 0;
      // Key * fires the charged weapon and refills chargeMissing to chargeNeeded.
      keys(42);
      assertEquals(world.chargeNeeded, world.chargeMissing);
      assertEquals(4, world.columnCounts[4]);
      keys(56);
      waitIdle();
      assertEquals(0, world.columnCounts[4]);
      assertEquals(1, world.columnCounts[5]);

      start(1, 1, 0, 0);
      // Gunner 1 clears column 7 and leaves the 0 in column 2.
      field(new int[][] {{}, {}, {0}, {}, {}, {}, {}, {0, 1, 2, 3, 0, 1}});
      world.chargeMissing = 0;
      keys(42);
      waitIdle();
      assertEquals(0, world.columnCounts[7]);
      assertEquals(1, world.columnCounts[2]);

      start(2, 1, 0, 0);
      // Gunner 2 removes types 12, 13 and 14 and leaves the 0 at row 0.
      field(new int[][] {{}, {}, {}, {12, 13, 14, 0}, {}, {1}});
      world.chargeMissing = 0;
      keys(42);
      waitIdle();
      assertEquals(1, world.columnCounts[3]);
      assertEquals(0, type(3, 0));
   }

   @Test
   public void aSoftKeyPausesAndContinueGoesOn() throws Exception {
      field(new int[][] {{}, {}, {}, {2, 0, 0, 0}, {}, {1, 0}});
      grabAndThrow(5, 3);
      keys(-6);
      waitState(4, 2000);
      keys(56);
      assertEquals(1, GameScreen.menuPause.selected);
      keys(50, 53);
      waitState(3, 2000);
      assertEquals(40, world.score);
      assertEquals(1, world.columnCounts[3]);
      onGame(new Runnable() {
         public void run() {
            // Losing focus must open the pause menu by itself.
            screen.hideNotify();
         }
      });
      waitState(4, 2000);
   }

   @Test
   public void aFilledColumnEndsTheGameAndANewRecordTakesItsName() throws Exception {
      overflow(1234);
      waitState(10, 6000);
      keys(50, 50);
      // The wait exceeds TextInput's PAUSE, so the B made by two presses of key 2 is committed
      // before D is typed.
      Thread.sleep(1200);
      keys(51, 52, -7, -6);
      waitState(8, 2000);
      // Ten bytes, the name padded with spaces as TextInput.getBytes does.
      assertEquals("BD        ", new String(GameStorage.readBytes(3, 0, 0)));
      assertEquals(1234, GameStorage.readInt(3, 0, 1));
      // Slot 3 of record 2 now counts one loss.
      assertEquals(1, GameStorage.readInt(2, 0, 3));
      assertTrue(world.gameOver);
   }
}
