/*
 * Runs one game at a time: startLevel or selectLevel set up the field, and the game loop then
 * calls advanceFrame, handleInput and draw repeatedly. advanceFrame first lets pieces fall, fly
 * and explode (movePieces, which compacts columns and scores cleared pieces). Only when nothing
 * moves does resolve look for matches and fired power-ups. After that it counts down to the next
 * entering row. The frame methods return a screen code to the caller: 3 keeps play going, and the
 * codes from finishLevel, endBonus and finishGame switch screens. The grid, the held pieces and
 * the shared group scratch array are owned here, and Piece reaches them through the static
 * Piece.board.
 */
package unnamed;

import com.ixvovio.game.GameMIDletAST;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game world: ten columns of pieces hanging from the ceiling, the player under them and new
 * rows pushing in from the top. Each column is a ring of 17 cells: row r sits at
 * (columnTops - 1 - r) mod 17, and the cell at columnTops holds the next row while it waits.
 */
public final class Board {

   // Directions 0 left, 1 up, 2 down, 3 right; d ^ 3 is the opposite
   public static final byte[] rowDeltas = {0, -1, 1, 0};
   public static final byte[] columnDeltas = {-1, 0, 0, 1};
   // Colours of types 0 to 5, then of the power-ups and obstacles 6 to 14
   private static final int[] typeColors = {0xE02020, 0x20C020, 0x2060FF, 0xF0E000, 0xC040E0, 0x20D0D0,
         0xFFB000, 0x303030, 0xA0E0FF, 0xFF8000, 0xFF60A0, 0x60A0FF, 0x808080, 0xC0C0D0, 0x206020};
   // Hint of each type 6 to 14 among the specials of hintTexts[2..11]; the colour bomb is 8
   private static final byte[] hintOfType = {1, 0, 6, 2, 4, 9, 3, 5, 7};
   // Specials in the order the levels bring them in; -1 is the colour bomb
   private static final byte[] specialOrder = {7, 6, 9, 12, 10, 13, 8, 14, -1, 11};
   private static final int FIELD_X = 4;
   private static final int FIELD_Y = 24;
   // A column that reaches this many rows touches the player
   private static final int MAX_ROWS = 16;

   private GameScreen screen;
   /**
    * Every cell always holds a Piece object, created once in start; grab, throwHeld and compact
    * swap these objects between cells and the held array rather than allocating new ones.
    */
   public Piece[][] grid = new Piece[10][17];
   public byte[] columnTops = new byte[10];
   public byte[] columnBases = new byte[10];
   public byte[] columnCounts = new byte[10];
   /**
    * Set whenever a column's count changes and cleared after the column is drawn.
    */
   public boolean[] dirtyCells = new boolean[10];
   /**
    * Per basic type, milliseconds of boost left; advanceFrame counts these down and drawPiece
    * blinks pieces of a type while its timer is above zero.
    */
   public int[] typeTimers = new int[6];
   public int typeCount;
   public int level;
   public int speedFactor = 1;
   public short spreadInterval = 5000;
   public boolean countdownEnabled = true;
   public int animationTime = 4000;
   public int energy;
   public int maxEnergy;
   public boolean energyBoosted;
   // Charge the super weapon needs, and the part of it still missing
   public int chargeNeeded = 60;
   public int chargeMissing;
   public boolean gameOver;
   public boolean paused;
   public int tickDelay;
   public long lastFrameTime;
   public byte gunner;
   public byte stationsReached;
   public short classicLevel;
   public int score;
   public int levelCombos;
   public int gameCombos;
   public int levelTime;
   public int playTime;
   public int finalScore;
   public int bonusValue;
   public int bonusPiecesLeft;

   private Piece[] held = new Piece[6];
   private int heldCount;
   private int player;
   /**
    * Milliseconds until the waiting row enters; it is only counted down while nothing moves, no
    * freeze runs and tickDelay is spent.
    */
   int rowTimer;
   private int freezeTimer;
   private int flashTimer;
   private int endTimer;
   private int bonusTime;
   /**
    * Number of frames in which resolve found a match since the last throw; it multiplies the score
    * in cleared.
    */
   private int chainLevel;
   private boolean busy;
   private boolean weaponArmed;
   private boolean bonusPending;
   private boolean bonusActive;
   private boolean[] hintsShown = new boolean[12];
   private String hint;
   private String message;
   private int messageTimer;
   /**
    * Scratch array sized 10 * 17 so it can hold every cell; compact and resolve both reuse it.
    */
   private Piece[] group = new Piece[170];

   public Board(GameScreen screen) {
      this.screen = screen;
      Piece.board = this;
   }

   public final void start() {
      for (int column = 0; column < 10; column++) {
         for (int cell = 0; cell < 17; cell++) {
            this.grid[column][cell] = new Piece((byte)column);
         }
      }
      for (int i = 0; i < 6; i++) {
         this.held[i] = new Piece((byte)0);
      }
      // Until startLevel clears this, the flag marks that no game is running.
      this.gameOver = true;
   }

   /**
    * Maps a row to its ring cell; the + 34 keeps the sum non-negative for any top 0 to 16 and row
    * up to 16. For example, with top 0, row 0 gives 33 % 17 = 16, the cell just below the waiting
    * one.
    */
   private int cell(int column, int row) {
      return (this.columnTops[column] - 1 - row + 34) % 17;
   }

   /**
    * The base is the ring cell just past the last row, for example top 3 and count 5 give (3 - 5 +
    * 17) % 17 = 15.
    */
   private void setCount(int column, int count) {
      this.columnCounts[column] = (byte)count;
      this.columnBases[column] = (byte)((this.columnTops[column] - count + 17) % 17);
      this.dirtyCells[column] = true;
   }

   /**
    * Starts a game: level 0 is survival, 1 and up a classic level. chargePercent is the super
    * weapon's charge at the start.
    */
   public final void startLevel(byte gunner, short level, byte stationsReached, int score, int chargePercent) {
      this.gunner = gunner;
      this.stationsReached = stationsReached;
      this.score = score;
      this.gameCombos = 0;
      this.playTime = 0;
      this.bonusPending = false;
      this.hint = null;
      for (int i = 0; i < 12; i++) {
         // Hints already seen in earlier games stay hidden.
         this.hintsShown[i] = GameStorage.readFlag(5, i, 0);
      }
      // A level other than the saved one has no lost games on it yet
      if (level > 0 && GameStorage.readInt(2, 0, 0) != level) {
         GameStorage.writeInt(2, 0, 3, 0);
      }
      // The first hint is queued before the field exists, so play waits for it to be dismissed.
      this.showHint(0);
      this.beginLevel(level, chargePercent);
   }

   // Goes on with a classic level of the same game; after a station a cycle bonus round comes first
   public final void selectLevel(int level) {
      if (this.bonusPending) {
         this.bonusPending = false;
         this.beginBonus();
         return;
      }
      // Carries the charge over as a percentage, for example 15 of 60 missing gives 45 * 100 / 60
      // = 75.
      this.beginLevel(level, (this.chargeNeeded - this.chargeMissing) * 100 / this.chargeNeeded);
   }

   private void beginLevel(int level, int chargePercent) {
      this.bonusActive = false;
      this.classicLevel = (short)level;
      this.level = level > 0 ? level : 1;
      this.levelCombos = 0;
      this.levelTime = 0;
      this.energy = 0;
      // Turns the percentage back into a missing amount, for example 60 - 60 * 75 / 100 = 15.
      this.chargeMissing = this.chargeNeeded - this.chargeNeeded * chargePercent / 100;
      this.maxEnergy = 40 + 10 * this.level;
      // typeCount must be set before resetField fills the columns; level 8 gives 5 colours and
      // level 16 and up gives 6.
      this.typeCount = Math.min(6, 4 + level / 8);
      // Classic levels start with 4 rows, growing to at most 8 from level 16, while survival
      // starts with 5.
      this.resetField(level > 0 ? 4 + Math.min(level / 4, 4) : 5);
      this.rowTimer = this.rowInterval();
      // Must follow resetField, which sets every columnTops to 0, so the waiting row goes into
      // cell 0.
      this.prepareRow();
      if (level > 0) {
         GameStorage.writeInt(2, 0, 0, level);
         GameStorage.writeInt(2, 0, 1, this.gunner);
         GameStorage.writeInt(2, 0, 2, this.score);
         this.showMessage(GameStorage.formatTextWithArg(59, Integer.toString(level)) + " \n " + GameStorage.formatTextWithArg(50, Integer.toString(this.maxEnergy)));
      } else {
         this.showMessage(GameStorage.texts[51]);
      }
   }

   // The field filled, no new rows and a time limit; its value goes to the score at its end
   private void beginBonus() {
      this.bonusActive = true;
      // Level 4 gives 200 and level 8 gives 400; a single minute is given up to level 15.
      this.bonusValue = 200 * (this.classicLevel / 4);
      int minutes = 1 + this.classicLevel / 16;
      this.bonusTime = minutes * 60000;
      this.resetField(8);
      this.showMessage(GameStorage.formatTextWithArg(55, Integer.toString(this.bonusValue)) + " \n " + (minutes == 1 ? GameStorage.texts[47] : GameStorage.formatTextWithArg(48, Integer.toString(minutes))));
   }

   private void resetField(int rows) {
      for (int column = 0; column < 10; column++) {
         for (int cell = 0; cell < 17; cell++) {
            this.grid[column][cell].resetState();
         }
         // The top is zeroed before cell() is used below, so the rows go into cells 16, 15 and so
         // on downwards.
         this.columnTops[column] = 0;
         for (int row = 0; row < rows; row++) {
            this.place(this.grid[column][this.cell(column, row)], (byte)GameMIDletAST.randomInt(this.typeCount), column, row, false, false);
         }
         this.setCount(column, rows);
      }
      for (int i = 0; i < 6; i++) {
         this.typeTimers[i] = 0;
      }
      this.heldCount = 0;
      this.player = 4;
      this.chainLevel = 0;
      this.freezeTimer = 0;
      this.endTimer = 0;
      this.weaponArmed = false;
      this.energyBoosted = false;
      this.gameOver = false;
   }

   private void place(Piece piece, byte type, int column, int row, boolean fixed, boolean highlighted) {
      // Position is in pixels, 9 per row.
      piece.reset(type, (byte)column, (short)(row * 9), fixed, highlighted);
      piece.selection = 0;
   }

   // The next row waits highlighted in the cell above each column's top row
   private void prepareRow() {
      // Level 1 allows only the first entry of specialOrder; from level 18 all ten can appear. The
      // chance is a percentage per column, 4 at level 1 and capped at 12.
      int kinds = Math.min(10, 1 + this.level / 2);
      int chance = Math.min(3 + this.level, 12);
      for (int column = 0; column < 10; column++) {
         byte type = (byte)GameMIDletAST.randomInt(this.typeCount);
         byte special = -2;
         if (GameMIDletAST.randomInt(100) < chance) {
            special = specialOrder[GameMIDletAST.randomInt(kinds)];
            if (special >= 0) {
               type = special;
            }
            // A colour bomb keeps its random basic type and becomes fixed instead; its hint is
            // index 10.
            this.showHint(2 + (special >= 0 ? hintOfType[special - 6] : 8));
         }
         this.place(this.grid[column][this.columnTops[column]], type, column, 0, special == -1, true);
      }
   }

   // The waiting row enters; everything below moves down a row
   private void enterRow() {
      for (int column = 0; column < 10; column++) {
         Piece piece = this.grid[column][this.columnTops[column]];
         // Advancing the top turns the waiting cell into row 0 and gives every other piece a row
         // index one higher. Their targets move down 9 pixels, and movePieces animates them there.
         this.columnTops[column] = (byte)((this.columnTops[column] + 1) % 17);
         this.setCount(column, this.columnCounts[column] + 1);
         piece.advance();
      }
   }

   private int rowInterval() {
      if (this.classicLevel > 0) {
         // For example level 4 waits 7000 ms; from level 22 on, the floor of 2500 ms holds.
         return Math.max(2500, 8000 - 250 * this.level);
      }
      // Survival speeds up with time spent: 6400 ms after one minute, and the floor of 2000 ms is
      // reached after 500 seconds.
      return Math.max(2000, 7000 - this.playTime / 100);
   }

   public final byte advanceFrame() {
      if (this.paused) {
         return 4;
      }
      // The 20 ms sleep caps the frame rate; the step is measured with the real clock, so game
      // speed does not depend on it.
      try { Thread.sleep(20L); } catch (InterruptedException ignored) { }
      long now = System.currentTimeMillis();
      int step = (int)(now - this.lastFrameTime);
      // Updated before the hint check, so time spent reading a hint never reaches the timers.
      this.lastFrameTime = now;
      // Play waits while a hint shows
      if (this.hint != null) {
         return 3;
      }
      if (this.messageTimer > 0) {
         this.messageTimer -= step;
      }
      if (this.endTimer > 0) {
         // The end delay runs out before finishGame picks the result screen.
         return (this.endTimer -= step) <= 0 ? this.finishGame() : 3;
      }
      this.levelTime += step;
      this.playTime += step;
      if (this.classicLevel == 0 && !this.bonusActive) {
         // Survival gets a level every 30 seconds and another colour every two minutes, up to 6.
         this.level = 1 + this.playTime / 30000;
         this.typeCount = Math.min(6, 4 + this.playTime / 120000);
      }
      for (int i = 0; i < this.typeCount; i++) {
         this.typeTimers[i] = Math.max(0, this.typeTimers[i] - step);
      }
      if ((this.animationTime -= step) <= 0) {
         // animationTime cycles through 4000 ms and drives every blink in draw.
         this.animationTime += 4000;
      }
      if (this.energyBoosted) {
         this.energyBoosted = false;
         this.flashTimer = 1000;
      }
      this.flashTimer -= step;
      this.freezeTimer -= step;

      // Matches are only resolved once every piece has come to rest, so a chain of clears happens
      // one frame group after another.
      this.busy = this.movePieces(step);
      if (!this.busy) {
         this.busy = this.resolve();
      }
      if (this.bonusActive) {
         this.bonusTime -= step;
         // The bonus ends on timeout or an empty field, but never while something still moves.
         return !this.busy && (this.bonusTime <= 0 || this.piecesLeft() == 0) ? this.endBonus() : 3;
      }
      if (this.busy) {
         return 3;
      }
      if (this.classicLevel > 0 && this.energy >= this.maxEnergy) {
         return this.finishLevel();
      }
      if (this.tickDelay > 0) {
         this.tickDelay -= step;
      } else if (this.freezeTimer <= 0 && (this.rowTimer -= step) <= 0) {
         this.enterRow();
         for (int column = 0; column < 10; column++) {
            // After a row enters, any column of 16 or more rows ends the game after a 2 second
            // delay.
            if (this.columnCounts[column] >= MAX_ROWS) {
               GameMIDletAST.playNote(8);
               this.showMessage(GameStorage.texts[56]);
               this.endTimer = 2000;
               return 3;
            }
         }
         this.rowTimer = this.rowInterval();
         this.prepareRow();
      }
      return 3;
   }

   // Moves, animates and updates the pieces; true while anything moves or explodes
   private boolean movePieces(int step) {
      boolean moving = false;
      for (int column = 0; column < 10; column++) {
         boolean finished = false;
         for (int row = 0; row < this.columnCounts[column]; row++) {
            Piece piece = this.grid[column][this.cell(column, row)];
            short target = (short)(row * 9);
            if (piece.state == 1) {
               piece.tickTimer(step);
               // A column is compacted once any of its pieces finished exploding this frame.
               finished |= piece.animTimer == -1;
               moving = true;
            } else if (piece.position < target) {
               piece.moveDownTo(step, target);
               moving = true;
            } else if (piece.position > target) {
               if (piece.moveUpTo(step, target)) {
                  // A thrown piece settles; one that closed a gap is checked for a chain
                  if (piece.selection != 0) {
                     piece.settle();
                  } else {
                     piece.state = 2;
                  }
               }
               moving = true;
            } else {
               piece.update(step);
            }
         }
         if (finished) {
            this.cleared(this.compact(column));
         }
      }
      return moving;
   }

   // Takes the pieces that finished exploding out of the column; the pieces below close the gap
   private int compact(int column) {
      Piece[] cells = this.grid[column];
      int count = this.columnCounts[column];
      int kept = 0;
      int removed = 0;
      for (int row = 0; row < count; row++) {
         Piece piece = cells[this.cell(column, row)];
         if (piece.state == 1 && piece.animTimer == -1) {
            this.group[count - 1 - removed++] = piece;
         } else {
            this.group[kept++] = piece;
         }
      }
      for (int row = 0; row < count; row++) {
         cells[this.cell(column, row)] = this.group[row];
         if (row >= kept) {
            this.group[row].resetState();
         }
      }
      this.setCount(column, kept);
      return removed;
   }

   // Landed pieces: a thrown power-up fires, four or more connected of a colour clear
   private boolean resolve() {
      boolean fired = false;
      boolean matched = false;
      for (int column = 0; column < 10; column++) {
         for (int row = 0; row < this.columnCounts[column]; row++) {
            Piece piece = this.grid[column][this.cell(column, row)];
            // Only pieces that just came to rest (state 2) are checked, each once.
            if (piece.state != 2) {
               continue;
            }
            piece.state = 0;
            if (piece.selection != 0 && Piece.isPowerUp(piece.type)) {
               piece.activate();
               fired = true;
            } else if (Piece.isBasic(piece.type)) {
               for (int c = 0; c < 10; c++) {
                  for (int k = 0; k < 17; k++) {
                     // The visited flags from an earlier search would stop countConnected early,
                     // so all 170 are cleared before each search.
                     this.grid[c][k].visited = false;
                  }
               }
               int count = piece.countConnected(-1);
               if (count >= 4) {
                  Piece member = piece;
                  // Group members are collected by following chain links from the start piece.
                  for (int i = 0; i < count; i++) {
                     this.group[i] = member;
                     member = member.chain;
                  }
                  for (int i = 0; i < count; i++) {
                     this.group[i].spread(this.group[i].type);
                  }
                  matched = true;
               }
            }
            piece.selection = 0;
         }
      }
      if (matched) {
         // A second clear from one throw is a super combo
         if (++this.chainLevel == 2) {
            GameMIDletAST.playNote(6);
            this.levelCombos++;
            this.gameCombos++;
            this.showMessage(GameStorage.texts[45]);
         } else {
            GameMIDletAST.playNote(5);
         }
      }
      return fired || matched;
   }

   private void cleared(int count) {
      if (this.bonusActive) {
         return;
      }
      // For example 5 pieces at chain level 2 score 5 * 10 * 2 = 100.
      this.score += count * 10 * Math.max(1, this.chainLevel);
      if (this.classicLevel > 0) {
         this.energy = Math.min(this.maxEnergy, this.energy + count);
      }
      // The weapon is charged only on the step that brings the missing part to 0 or below.
      if (this.chargeMissing > 0 && (this.chargeMissing -= count) <= 0) {
         this.chargeMissing = 0;
         GameMIDletAST.playNote(20);
         this.showMessage(GameStorage.texts[17]);
         this.showHint(1);
      }
   }

   private int piecesLeft() {
      // Held pieces count too, so a bonus is not won while pieces are held.
      int left = this.heldCount;
      for (int column = 0; column < 10; column++) {
         left += this.columnCounts[column];
      }
      return left;
   }

   private byte finishLevel() {
      GameMIDletAST.playNote(7);
      // The next level is saved at once, and its lost-game counter is reset.
      GameStorage.writeInt(2, 0, 0, this.classicLevel + 1);
      GameStorage.writeInt(2, 0, 1, this.gunner);
      GameStorage.writeInt(2, 0, 2, this.score);
      GameStorage.writeInt(2, 0, 3, 0);
      byte next = 6;
      // Every fourth level completes a station
      if (this.classicLevel % 4 == 0) {
         int station = this.classicLevel / 4;
         if (station >= this.stationsReached) {
            this.stationsReached = (byte)station;
            GameStorage.writeInt(1, this.gunner, 0, this.stationsReached);
            GameStorage.writeInt(1, this.gunner, 1, this.score);
         }
         this.bonusPending = true;
         next = 21;
      }
      this.screen.prepareLevelEnd();
      return next;
   }

   private byte endBonus() {
      this.bonusActive = false;
      this.bonusPiecesLeft = this.piecesLeft();
      this.heldCount = 0;
      // For bonus value 200, 6 pieces left give 200 - 6 * 10 = 140, 20 or more give 0, and an
      // empty field gives 400.
      this.score += this.bonusPiecesLeft > 0 ? this.bonusValue - Math.min(this.bonusPiecesLeft * (this.bonusValue / 20), this.bonusValue) : 2 * this.bonusValue;
      return 7;
   }

   // Returns 10 when the result takes a row of its table, else the game over screen
   private byte finishGame() {
      this.gameOver = true;
      this.finalScore = this.score;
      int table = 3;
      int result = this.score;
      if (this.classicLevel > 0) {
         GameScreen.resultScreen = 8;
         // A lost classic level raises the lost-game counter of the saved level.
         GameStorage.writeInt(2, 0, 3, GameStorage.readInt(2, 0, 3) + 1);
      } else {
         GameScreen.resultScreen = 9;
         table = 4;
         result = this.playTime;
         if (result > GameStorage.readInt(1, this.gunner, 2)) {
            GameStorage.writeInt(1, this.gunner, 2, result);
         }
      }
      // Rows 0 to 7 are checked in order, and the first whose stored value the result beats
      // becomes the rank row.
      for (byte row = 0; row < 8; row++) {
         if (result > GameStorage.readInt(table, row, 1)) {
            GameScreen.rankRow = row;
            return 10;
         }
      }
      return GameScreen.resultScreen;
   }

   public final byte handleInput(int key) {
      // Any key first dismisses a showing hint and does nothing else.
      if (this.hint != null) {
         this.hint = null;
         return 3;
      }
      if (key == -6 || key == -7 || key == -11) {
         return 4;
      }
      if (this.endTimer > 0) {
         return 3;
      }
      if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
         this.player = Math.max(0, this.player - 1);
      } else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
         this.player = Math.min(9, this.player + 1);
      } else if (key == Canvas.KEY_STAR) {
         if (this.bonusActive) {
            return this.endBonus();
         }
         this.fireWeapon();
      } else if (key == Canvas.DOWN || key == Canvas.KEY_NUM8 || key == Canvas.FIRE) {
         // Returning -1 ignores grabbing and throwing while pieces move.
         if (this.busy) {
            return -1;
         }
         if (this.weaponArmed) {
            this.weaponArmed = false;
            this.destroyColumn(this.player);
         } else {
            this.grab();
         }
      } else if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
         if (this.busy) {
            return -1;
         }
         this.throwHeld();
      }
      return 3;
   }

   // The lowest piece of the player's column and those straight above it of the same kind
   private void grab() {
      int column = this.player;
      int count = this.columnCounts[column];
      while (this.heldCount < 6 && count > 0) {
         int cell = this.cell(column, count - 1);
         Piece piece = this.grid[column][cell];
         if (!Piece.sameKind(piece.type, this.heldCount > 0 ? this.held[0].type : piece.type)) {
            break;
         }
         piece.markSelected(this.heldCount == 0);
         this.grid[column][cell] = this.held[this.heldCount];
         this.held[this.heldCount++] = piece;
         count--;
      }
      if (count != this.columnCounts[column]) {
         GameMIDletAST.playNote(3);
         this.setCount(column, count);
      }
   }

   // The held pieces fly back up to the bottom of the player's column, in their order
   private void throwHeld() {
      int column = this.player;
      int count = this.columnCounts[column];
      // A throw that would make the column 16 rows or more is refused, and the held pieces stay.
      if (this.heldCount == 0 || count + this.heldCount >= MAX_ROWS) {
         return;
      }
      this.chainLevel = 0;
      // The last held piece goes in first, so held[0] ends lowest, as it was taken. Each starts
      // below the field, for example 3 held give starting rows 16, 17 and 18, and movePieces flies
      // them up.
      for (int i = this.heldCount - 1; i >= 0; i--) {
         int cell = this.cell(column, count);
         Piece piece = this.held[i];
         this.held[i] = this.grid[column][cell];
         this.grid[column][cell] = piece;
         piece.index = (byte)column;
         piece.position = (short)(9 * (MAX_ROWS + this.heldCount - 1 - i));
         count++;
      }
      this.heldCount = 0;
      this.setCount(column, count);
      GameMIDletAST.playNote(4);
   }

   private void fireWeapon() {
      if (this.chargeMissing > 0) {
         return;
      }
      this.chargeMissing = this.chargeNeeded;
      GameMIDletAST.playNote(9);
      this.showMessage(GameStorage.replaceFirst(GameStorage.weaponHints[this.gunner], "%U", GameStorage.gunnerNames[this.gunner]));
      if (this.gunner == 0) {
         this.weaponArmed = true;
      } else if (this.gunner == 1) {
         // Ties keep the leftmost column, since only a strictly larger count replaces it.
         int fullest = 0;
         for (int column = 1; column < 10; column++) {
            if (this.columnCounts[column] > this.columnCounts[fullest]) {
               fullest = column;
            }
         }
         this.destroyColumn(fullest);
      } else {
         this.freeze();
         for (int column = 0; column < 10; column++) {
            for (int row = 0; row < this.columnCounts[column]; row++) {
               Piece piece = this.grid[column][this.cell(column, row)];
               // Gunners other than 0 and 1 freeze new rows and set off every piece of type 12 and
               // up.
               if (piece.type >= 12) {
                  piece.activate();
               }
            }
         }
      }
   }

   private void destroyColumn(int column) {
      for (int row = 0; row < this.columnCounts[column]; row++) {
         this.grid[column][this.cell(column, row)].activate();
      }
   }

   // The freeze: no new rows for a while
   public final void freeze() {
      this.freezeTimer = 8000;
   }

   // A poison piece starts the countdown of its neighbours
   public final void poisonNeighbours(Piece piece) {
      for (int direction = 0; direction < 4; direction++) {
         Piece next = piece.neighbor(direction);
         // The neighbour is null past an edge of the field.
         if (next != null) {
            next.startCountdown();
         }
      }
   }

   private void showHint(int index) {
      // A hint that comes while another shows is dropped without being marked, so it can appear
      // later.
      if (this.hintsShown[index] || this.hint != null) {
         return;
      }
      this.hintsShown[index] = true;
      GameStorage.writeInt(5, index, 0, 1);
      // Indexes 2 and up put the special's name from specialBlockNames[index - 2] in front of its
      // text.
      this.hint = index < 2 ? GameStorage.hintTexts[index] : GameStorage.specialBlockNames[index - 2] + ": " + GameStorage.hintTexts[index];
   }

   private void showMessage(String text) {
      this.message = text;
      this.messageTimer = 2500;
   }

   public final void draw(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setFont(GameScreen.font);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(0x101830);
      // The field is 10 columns of 12 pixels and 16 rows of 9 pixels; each piece is 11 by 8,
      // leaving a gap.
      g.fillRect(FIELD_X, FIELD_Y, 120, 9 * MAX_ROWS);
      g.setColor(0x6080C0);
      g.drawLine(FIELD_X, FIELD_Y - 1, FIELD_X + 119, FIELD_Y - 1);

      for (int column = 0; column < 10; column++) {
         int x = FIELD_X + column * 12;
         if (!this.bonusActive) {
            // The waiting row is drawn above the field line, except in a bonus round, which has
            // none.
            this.drawPiece(g, this.grid[column][this.columnTops[column]], x, FIELD_Y - 10);
            g.setColor(0xFFFFFF);
            g.drawRect(x, FIELD_Y - 10, 10, 7);
         }
         for (int row = 0; row < this.columnCounts[column]; row++) {
            Piece piece = this.grid[column][this.cell(column, row)];
            this.drawPiece(g, piece, x, FIELD_Y + piece.position);
         }
         // The column is marked clean once it has been drawn.
         this.dirtyCells[column] = false;
      }

      // The player under the field, with what it holds below it
      int playerX = FIELD_X + this.player * 12;
      int playerY = FIELD_Y + 9 * MAX_ROWS + 2;
      g.setColor(this.weaponArmed ? 0xFF4040 : 0xE0E0E0);
      g.fillTriangle(playerX, playerY + 8, playerX + 11, playerY + 8, playerX + 5, playerY);
      for (int i = 0; i < this.heldCount; i++) {
         g.setColor(typeColors[this.held[i].type]);
         // Held pieces are stacked 4 pixels apart under the player, in held order.
         g.fillRect(playerX, playerY + 10 + 4 * i, 11, 3);
      }

      // The counter and the charge of the super weapon
      this.drawBar(g, 134, this.classicLevel > 0 ? this.energy : 0, this.maxEnergy, this.flashTimer > 0 ? 0xFFFFFF : 0x40C040);
      // When fully charged the bar blinks white every 250 ms.
      this.drawBar(g, 154, this.chargeNeeded - this.chargeMissing, this.chargeNeeded, this.chargeMissing == 0 && (this.animationTime / 250) % 2 == 0 ? 0xFFFFFF : 0xFF8000);

      g.setColor(0xFFFFFF);
      // Anchor 20 is TOP | LEFT and 24 below is TOP | RIGHT.
      g.drawString(GameStorage.texts[88] + this.score, 2, 0, 20);
      String right;
      if (this.bonusActive) {
         right = GameMIDletAST.formatTime(Math.max(0, this.bonusTime) / 1000);
      } else if (this.classicLevel > 0) {
         right = GameStorage.formatTextWithArg(83, Integer.toString(this.classicLevel));
      } else {
         right = GameMIDletAST.formatTime(this.playTime / 1000);
      }
      g.drawString(right, 174, 0, 24);

      // A hint takes the box before a timed message.
      String text = this.hint != null ? this.hint : (this.messageTimer > 0 ? this.message : null);
      if (text != null) {
         String[] lines = GameMIDletAST.wrapText(GameScreen.font, text, 150, 2);
         int height = lines.length * (GameScreen.font.getHeight() + 1) + 6;
         g.setColor(0);
         g.fillRect(8, 60, 160, height);
         g.setColor(0xFFFFFF);
         g.drawRect(8, 60, 159, height);
         GameMIDletAST.drawLines(g, lines, 13, 63, GameScreen.font);
      }
   }

   private void drawBar(Graphics g, int x, int value, int max, int color) {
      int height = 9 * MAX_ROWS;
      // With max 0 the bar stays empty. For example 45 of 90 fills 144 * 45 / 90 = 72 pixels from
      // the bottom.
      int filled = max > 0 ? height * Math.min(value, max) / max : 0;
      g.setColor(0x202020);
      g.fillRect(x, FIELD_Y, 12, height);
      g.setColor(color);
      g.fillRect(x, FIELD_Y + height - filled, 12, filled);
      g.setColor(0xFFFFFF);
      g.drawRect(x, FIELD_Y, 11, height - 1);
   }

   private void drawPiece(Graphics g, Piece piece, int x, int y) {
      // Exploding pieces shrink through frames 1 to 3
      if (piece.state == 1) {
         // Frame 0 still draws as inset 1; at inset 2 the flash is 7 by 6 pixels.
         int inset = Math.max(1, (int)piece.frame);
         g.setColor(0xFFFFA0);
         g.fillRect(x + inset, y + inset / 2, 11 - 2 * inset, 8 - inset);
         return;
      }
      int type = piece.type;
      g.setColor(typeColors[type]);
      g.fillRect(x, y, 11, 8);
      g.setColor(0xFFFFFF);
      switch (type) {
         case 6:
            g.drawRect(x + 2, y + 2, 6, 3);
            break;
         case 7:
            g.setColor(0xFF2020);
            g.fillArc(x + 2, y + 1, 7, 6, 0, 360);
            break;
         case 8:
            g.drawLine(x + 5, y + 1, x + 5, y + 6);
            g.drawLine(x + 2, y + 4, x + 8, y + 4);
            break;
         case 9:
            g.drawLine(x + 2, y + 1, x + 8, y + 6);
            g.drawLine(x + 8, y + 1, x + 2, y + 6);
            break;
         case 10:
            g.drawLine(x + 1, y + 4, x + 9, y + 4);
            break;
         case 11:
            g.drawLine(x + 5, y + 1, x + 5, y + 6);
            break;
         case 13:
            g.setColor(0x505060);
            g.drawRect(x, y, 10, 7);
            break;
         case 14:
            g.setColor(0xC000FF);
            g.fillRect(x + 4, y + 2, 3, 4);
            break;
         default:
            // Fixed pieces, the colour bombs, get a centre dot.
            if (piece.fixed) {
               g.fillRect(x + 4, y + 3, 3, 2);
            }
      }
      // Boosted colours blink, a piece being poisoned shows it
      if (Piece.isBasic(piece.type) && this.typeTimers[type] > 0 && (this.animationTime / 200) % 2 == 0) {
         g.setColor(0xFFFFFF);
         g.drawRect(x, y, 10, 7);
      } else if (type != 14 && piece.infectTimer > 0) {
         g.setColor(0xC000FF);
         g.drawRect(x, y, 10, 7);
      }
   }
}
