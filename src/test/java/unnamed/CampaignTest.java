/*
 * Plays the campaign end to end through the booted game, using Harness to press keys and to read
 * storage records and fields. The tests share one emulator and one in-memory store, so each one
 * begins where the last one left the screen and the records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is required because each test depends on the state the previous one left. For
 * example, b_ leaves 1 in slot 0 of record 1 and c_ then expects 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

   @BeforeClass
   public static void boot() throws Exception {
      Harness.boot();
   }

   // A full counter after a match of four
   private static void clearLevel() throws Exception {
      // Column 3 holds 2,0,0,0 from the top down and column 5 holds 1,0. Throwing 5's lowest 0
      // onto column 3 makes four of a kind, worth 40 points and 4 energy.
      field(new int[][] {{}, {}, {}, {2, 0, 0, 0}, {}, {1, 0}});
      // Set 4 below the maximum, so the 4 energy from the match fills the counter.
      world.energy = world.maxEnergy - 4;
      grabAndThrow(5, 3);
   }

   @Test
   public void a_theFirstGameShowsItsHintOnce() throws Exception {
      mainMenu(0);
      waitState(17, 2000);
      keys(53);
      waitState(3, 2000);
      Thread.sleep(500);
      assertEquals(0, world.levelTime);
      // Slot 0 of record 5 becomes 1 once the first game's hint has shown.
      assertEquals(1, GameStorage.readInt(5, 0, 0));
      keys(48);
      Thread.sleep(500);
      assertTrue(world.levelTime > 0);
      // Sets slots 2 to 11 as slot 0 became, then expects the level time to run straight after
      // start.
      for (int i = 2; i < 12; i++) {
         GameStorage.writeInt(5, i, 0, 1);
      }
      start(0, 1, 0, 0);
      Thread.sleep(500);
      assertTrue(world.levelTime > 0);
   }

   @Test
   public void b_aStationLeadsToABonusRoundAndTheNextLevel() throws Exception {
      start(0, 4, 0, 0);
      clearLevel();
      waitState(21, 2000);
      assertEquals(1, GameStorage.readInt(1, 0, 0));
      assertEquals(40, GameStorage.readInt(1, 0, 1));
      keys(53);
      waitState(6, 2000);
      keys(53);
      waitState(3, 2000);
      int pieces = 0;
      for (int c = 0; c < 10; c++) {
         pieces += world.columnCounts[c];
      }
      // The bonus round deals 80 pieces across the ten columns.
      assertEquals(80, pieces);
      keys(42);
      waitState(7, 2000);
      assertEquals(200, world.bonusValue);
      assertEquals(80, world.bonusPiecesLeft);
      // 40 from the cleared level, plus and minus a bonusValue of 200, so the score is expected
      // back at 40.
      assertEquals(40 + 200 - 200, world.score);
      keys(53);
      waitState(6, 2000);
      keys(53);
      waitState(3, 2000);
      assertEquals(5, world.classicLevel);
      assertEquals(5, GameStorage.readInt(2, 0, 0));
   }

   @Test
   public void c_theSecondStationUnlocksTheSecondGunner() throws Exception {
      start(0, 8, 1, 0);
      clearLevel();
      waitState(21, 2000);
      assertEquals(2, GameStorage.readInt(1, 0, 0));
      assertNotNull(GameScreen.resultTitle);
      leaveFromAnyScreen();
      mainMenu(0);
      waitState(18, 2000);
      // Right then FIRE, given the same pair that play uses to get past state 18.
      keys(54, 53);
      waitState(17, 2000);
      keys(54, 54, 53);
      assertEquals(17, screen.state);
      keys(52, 53);
      waitState(3, 2000);
      assertEquals(1, world.gunner);
   }

   @Test
   public void d_aLeftGameResumesAndWarnsBeforeItsLastTry() throws Exception {
      start(0, 3, 0, 500);
      world.chargeMissing = world.chargeNeeded / 2;
      leave();
      assertEquals(50, GameStorage.readInt(2, 0, 4));
      mainMenu(0);
      waitState(18, 2000);
      keys(52, 53);
      waitState(3, 2000);
      assertEquals(3, world.classicLevel);
      assertEquals(500, world.score);
      assertEquals(world.chargeNeeded / 2, world.chargeMissing);
      // Two losses in a row. Slot 3 of record 2 counts them, and after the second resume the game
      // stops at state 11 instead of play.
      for (int lost = 1; lost <= 2; lost++) {
         keys(48);
         overflow(0);
         waitState(8, 6000);
         assertEquals(lost, GameStorage.readInt(2, 0, 3));
         keys(54, 53);
         waitState(2, 2000);
         mainMenu(0);
         waitState(18, 2000);
         keys(53);
      }
      waitState(11, 2000);
   }

   @Test
   public void e_aSurvivalTimeShowsOnTheGunnerPick() throws Exception {
      leaveFromAnyScreen();
      mainMenu(1);
      waitState(17, 2000);
      keys(52, 52, 53);
      waitState(3, 2000);
      Thread.sleep(1500);
      overflow(0);
      waitState(10, 6000);
      keys(-6);
      waitState(9, 2000);
      int time = GameStorage.readInt(1, 0, 2);
      assertTrue(time >= 1000);
      // The stored survival time is in milliseconds, and the gunner pick shows it divided by 1000.
      assertEquals(world.playTime, time);
      keys(54, 53);
      waitState(2, 2000);
      mainMenu(1);
      waitState(17, 2000);
      assertEquals(time / 1000, GameScreen.levelTimes[0]);
   }

   /**
    * Skips the leave when already at state 2, which leave itself ends on.
    */
   private static void leaveFromAnyScreen() throws Exception {
      if (screen.state != 2) {
         toPlay();
         leave();
      }
   }
}
