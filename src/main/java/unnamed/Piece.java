/*
 * Represents one piece of the board grid with its timers, and carries out chain reactions between
 * pieces. Pieces reach each other through the static board: neighbor maps the column in index and
 * the row position / 9 into a 17-cell ring per column, and trigger, spread, applyInput and
 * applyEffect call one another across neighbors, with state 1 stopping repeats. update, tickTimer
 * and the move methods advance with elapsed milliseconds and set changed when the drawn frame
 * changes, some also marking the column in board.dirtyCells. board must be assigned before any
 * method that reads it runs.
 */
package unnamed;

import com.ixvovio.game.GameMIDletAST;

public final class Piece {

   public byte   kind;
   /**
    * Vertical offset of 9 units per row, so row = position / 9; the move methods change it by
    * elapsed time.
    */
   public short  position;
   /**
    * Column of the piece, 0 to 9, also used as the index into board.dirtyCells.
    */
   public byte   index;
   public short  countdown;
   public short  savedPosition;
   public byte   selection;
   /**
    * 0 to 5 are basic, 6 to 11 power-ups and 12 to 23 special; 14 is also the type a piece takes
    * when its infectTimer runs out.
    */
   public byte   type;
   public byte   effectType;
   public short  animTimer;
   public short  bombTimer;
   public short  infectTimer;
   /**
    * -1 after construction, 0 after reset, 1 once triggered, 2 when settled, 3 when moveDownTo
    * reaches its target and 4 when selected.
    */
   public byte   state;
   public byte   pairType;
   /**
    * Links the pieces found by countConnected into a ring that starts and ends at the first piece.
    */
   public Piece  chain;
   public boolean visited;
   public static Board board;
   public boolean changed;
   public boolean fixed;
   /**
    * Drawing frame; the odd or even offset from 4 carries the highlighted flag of reset, and the
    * parity terms in update keep it.
    */
   public byte   frame;


   public Piece (byte kind) {
      this.kind = kind;
      this.resetState();
   }

   /**
    * Frame starts at 4, or 12 when fixed, plus 1 when highlighted, so a fixed highlighted piece
    * gets 13; type 6 starts its 1200 ms frame cycle.
    */
   public final void reset(byte newType, byte newIndex, short newPosition, boolean isFixed, boolean highlighted) {
      this.type = newType;
      this.index = newIndex;
      this.position = newPosition;
      this.fixed = isFixed;
      this.state = 0;
      this.visited = false;

      this.chain = null;

      this.pairType = -1;
      this.infectTimer = -1;
      this.countdown = -1;
      this.animTimer = 0;
      this.bombTimer = -1;

      this.effectType = this.type;

      this.frame = 4;

      if(this.type == 6) this.bombTimer = 1200;
      if(this.fixed) this.frame = 12;
      if(highlighted) ++this.frame;
   }

   public final void advance() {
      this.frame -= 1;
      this.changed = true;
      this.position = 0;

      // At level 20 the countdown is (12 + 5) * 1000 = 17000; level 79 gives 31000 and higher
      // levels 32000, which still fit in a short.
      if (this.type == 6) {
         // Countdown in milliseconds grows with the level up to a cap
         this.countdown = (short)((board.level < 80 ? 12 + board.level / 4 : 32) * 1000);

         return ;
      }

      if (this.type == 14) {
         this.infectTimer = board.spreadInterval;
      }
   }

   public final void resetState() {
      this.state = -1;
   }

   /**
    * Stops a type 6 countdown or resets the frame of another power-up, cancels a running infection
    * countdown and stores position in savedPosition.
    */
   public final void settle() {
      if (isPowerUp(this.type)) {
         if (this.type == 6) {
            this.countdown = -1;
         } else {
            this.frame = 0;
         }
      }

      if (this.infectTimer > 0) {
         this.infectTimer = -1;
      }
      this.state = 2;
      this.savedPosition = this.position;
   }

   /**
    * A primary selection sets selection 1 and saves the position; a secondary one sets 2 and keeps
    * the old savedPosition.
    */
   public final void markSelected(boolean primary) {
      this.state = 4;
      this.selection = primary ? (byte)1 : (byte)2;
      if(primary) this.savedPosition = this.position;
      board.dirtyCells[this.index] = true;
   }

   // Links all connected pieces of the same type into the chain and returns their number;
   // cameFrom is the direction that leads back to the caller, -1 for the first piece
   public final int countConnected(int cameFrom) {
      this.visited = true;
      if (cameFrom == -1) {
         this.chain = this;
      }

      int connected = 1;
      for (int direction = 0; direction < 4; direction++) {
         Piece next;
         // direction ^ 3 swaps 0 with 3 and 1 with 2, giving the way back to this piece. Each new
         // piece is spliced right after this one, so the chain stays one closed ring; three equal
         // pieces in a row return 3. visited is not cleared here, only by reset, so it must be
         // cleared before the next search.
         if (direction != cameFrom && (next = this.neighbor(direction)) != null && next.type == this.type && !next.visited) {
            Piece previous = this.chain;
            this.chain = next;
            next.chain = previous;
            connected += next.countConnected(direction ^ 3);
         }
      }

      return connected;
   }

   /**
    * Triggers this piece, then passes input to each neighbor not yet triggered; applyInput decides
    * by the neighbor's type whether it triggers too.
    */
   public final void spread(byte input) {
      this.activate();
      int direction = 0;
      while (direction < 4) {
         Piece next = this.neighbor(direction);
         if (next != null) {
            if (next.state != 1) {
               next.applyInput(input);
            }
         }

         ++direction;
      }
   }

   public final void activate() {
      this.trigger(this.type);
   }

   /**
    * Returns at once for a triggered piece, which ends the recursion between neighbors. Otherwise
    * it cancels infection and starts the 405 ms animation from frame 1; the piece's own type
    * decides the effect, while cause is only stored in effectType.
    */
   private void trigger(byte cause) {
      if (this.state == 1) {
         return;
      }
      this.infectTimer = -1;
      this.effectType = cause;
      this.changed = true;
      board.dirtyCells[this.index] = true;
      this.state = 1;
      this.frame = 1;
      this.animTimer = 405;
      // A basic piece that is not fixed spreads to its neighbors only while its type timer runs;
      // otherwise it just animates.
      if (isBasic(this.type)) {
         if (this.fixed) {
            GameMIDletAST.playNote(18);
            // A fixed piece clears every piece of its type on the board
            for (int column = 0; column < 10; column++) {
               Piece[] cells = board.grid[column];
               for (int row = 0; row < board.columnCounts[column]; row++) {
                  // Rows of a column are read from columnBases onward, wrapping at 17.
                  Piece other = cells[(board.columnBases[column] + row) % 17];
                  if (other.type == this.type) {
                     other.spread((byte) -1);
                  }
               }
            }
         } else if (board.typeTimers[this.type] > 0) {
            GameMIDletAST.playNote(10);
            for (int direction = 0; direction < 4; direction++) {
               Piece next = this.neighbor(direction);
               if (next != null) {
                  next.spread((byte) -1);
               }
            }
         }
      } else if (isPowerUp(this.type)) {
         this.applyEffect();
      }
   }

   private void applyEffect() {
      int row = this.position / 9;
      switch (this.type) {
         case 6: {
            GameMIDletAST.playNote(15);
            // With maxEnergy 1000, 150 is added, then the result is clamped at 1000.
            board.energy += board.maxEnergy*15/100;
            if (board.energy > board.maxEnergy) {
               board.energy = board.maxEnergy;
            }
            board.energyBoosted = true;

            return ;
         }
         case 7: {
            GameMIDletAST.playNote(11);
            for (int kindIndex = 0; kindIndex < board.typeCount; kindIndex++) {
               board.typeTimers[kindIndex] = 0;
            }
            // The type of the piece in direction 1 wins, otherwise a random one
            Piece next;
            int chosen = (next = this.neighbor(1)) != null && isBasic(next.type) ? next.type : GameMIDletAST.randomInt(board.typeCount);
            board.typeTimers[chosen] = 15000;

            return ;
         }
         case 8: {
            board.freeze();

            return ;
         }
         case 9: {
            GameMIDletAST.playNote(12);
            // Besides the four neighbors, the direction-0 and direction-3 neighbors of the
            // direction-1 neighbor and the direction-2 neighbors of the direction-0 and
            // direction-3 neighbors are hit, so four cells two steps away are reached too.
            for (int direction = 0; direction < 4; direction++) {
               Piece next = this.neighbor(direction);
               if (next != null) {
                  next.trigger((byte)9);
               }

               if (next != null) {
                  if (direction == 1) {
                     Piece first = next.neighbor(0);
                     if (first != null) {
                        first.trigger((byte)9);
                     }

                     Piece second = next.neighbor(3);
                     if (second != null) {
                        second.trigger((byte)9);
                     }
                  }
                  Piece first;
                  if (direction == 0 && (first = next.neighbor(2)) != null) {
                     first.trigger((byte)9);
                  }
                  Piece second;
                  if (direction == 3 && (second = next.neighbor(2)) != null) {
                     second.trigger((byte)9);
                  }
               }
            }

            return ;
         }
         case 10: {
            GameMIDletAST.playNote(17);
            // Hits the pieces in the same row of all other columns
            for (int column = 0; column < 10; column++) {
               // The own column is skipped, and a column with no more than row pieces has no piece
               // at that row.
               if (row < board.columnCounts[column] && column != this.index) {
                  Piece target = board.grid[column][(board.columnTops[column] - 1 - row + 17) % 17];
                  target.trigger((byte)10);
               }
            }

            return ;
         }
         case 11: {
            GameMIDletAST.playNote(16);
            // Hits every piece in its own column
            for (int cell = 0; cell < board.columnCounts[this.index]; cell++) {
               // This piece is also in the loop, but trigger returns at once for it because it is
               // already in state 1.
               Piece target = board.grid[this.index][(board.columnBases[this.index] + cell + 17) % 17];
               target.trigger((byte)11);
            }

            return ;
         }
         default:
            return ;
      }
   }

   public final Piece neighbor(int direction) {
      // Row 0 is the cell just before columnTops: with columnTops 3, row 5 maps to (3 - 1 - 5 +
      // 17) % 17 = 14. Columns outside 0 to 9 or rows at or past columnCounts give null.
      int row = this.position / 9 + Board.rowDeltas[direction];
      int column = this.index + Board.columnDeltas[direction];

      if (column >= 0 && column < 10 && row >= 0 && row < board.columnCounts[column]) {
         // Each column is a ring buffer of 17 cells
         return board.grid[column][(board.columnTops[column] - 1 - row + 17) % 17];
      }

      return null;
   }

   /**
    * Power-ups 6 to 11, type 12 and type 14 trigger whatever the input; basic pieces and types
    * above 14 ignore it. Type 13 triggers on input -1; otherwise the first input is stored, a
    * different second input clears it and triggers, and a repeat of the stored input does nothing.
    */
   private void applyInput(byte input) {
      switch (this.type) {
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
            break;
         case 13: {
            if (input == -1) {
               this.activate();
               return;
            }
            if (this.pairType != input) {
               if (this.pairType == -1) {
                  GameMIDletAST.playNote(13);
                  this.pairType = input;
                  return ;
               }

               this.pairType = -1;
               this.activate();
            }
            return ;
         }
         case 14: {
            GameMIDletAST.playNote(14);
            break;
         }
         default:
            return ;
      }

      this.activate();
   }

   /**
    * Starts the 3000 ms timer after which update turns the piece into type 14; refused for
    * triggered pieces, for types 6 and 14 and while a timer already runs. Returns whether it
    * started.
    */
   public final boolean startCountdown() {
      if (this.state != 1 && this.type != 6 && this.type != 14 && this.infectTimer <= 0) {
         this.infectTimer = 3000;
         this.changed = true;
         return true;
      }

      return false;
   }

   /**
    * Runs update first, so timers advance while falling. Normal mode moves by elapsed; fast mode
    * moves by 1 + elapsed / speedFactor in integer steps, e.g. speedFactor 2 and elapsed 40 give
    * (20 + 400) / 20 = 21. Reaching or passing target snaps to it, sets state 3 and returns true.
    */
   public final boolean moveDownTo(int elapsed, short target) {
      this.update(elapsed);

      if (GameMIDletAST.fastMode) {
         this.position += (10*board.speedFactor+elapsed*10)/(10*board.speedFactor);
      } else {
         this.position += elapsed*10/10;
      }

      if (this.position >= target) {
         this.position = target;
         this.state = 3;
         return true;
      }

      return false;
   }

   /**
    * Same step as moveDownTo but upward, with no update and no state change.
    */
   public final boolean moveUpTo(int elapsed, short target) {
      if (GameMIDletAST.fastMode) {
         this.position -= (10 * board.speedFactor + elapsed * 10) / (10 * board.speedFactor);
      } else {
         this.position -= elapsed * 10 / 10;
      }

      if (this.position <= target) {
         this.position = target;
         return true;
      }

      return false;
   }

   /**
    * Advances the 405 ms trigger animation in three 135 ms steps, adding one to frame per step
    * crossed: from 405 with elapsed 150 the step goes from 0 to 1. Returns false on the tick the
    * timer runs out, setting frame to -1, and true on every later call.
    */
   public final boolean tickTimer(int elapsed) {
      if (this.animTimer == -1) {
         return true;
      }

      if (GameMIDletAST.fastMode) {
         elapsed /= board.speedFactor;
      }

      int oldStep = (405 - this.animTimer) / 135;
      if ((this.animTimer -= elapsed) <= 0) {
         this.animTimer = -1;
         this.frame = -1;
         this.changed = true;
         board.dirtyCells[this.index] = true;

         return false;
      }

      int newStep = (405 - this.animTimer) / 135;
      if (newStep != oldStep) {
         this.frame += newStep - oldStep;
         this.changed = true;
         board.dirtyCells[this.index] = true;
      }

      return false;
   }

   public final boolean update(int elapsed) {
      if (this.type != 14 && this.infectTimer > 0) {
         // The phase changes every 600 ms of the 3000 ms countdown, which only marks the piece
         // changed.
         int oldPhase = (3000 - this.infectTimer) / 600 % 4;
         if ((this.infectTimer -= elapsed) <= 0) {
            GameMIDletAST.playNote(19);
            this.type = 14;
            this.infectTimer = board.spreadInterval;
            this.frame = 4;
            this.changed = true;
         } else {
            int newPhase = (3000 - this.infectTimer) / 600 % 4;
            if (newPhase != oldPhase) {
               this.changed = true;
            }
         }
      }

      if (isBasic(this.type)) {
         if (!this.fixed) {
            byte oldFrame = this.frame;
            int parity = (oldFrame - 4) % 2;
            // While the type timer runs, frames 6, 8 and 10 plus parity cycle every 700 ms: at
            // typeTimers 13500, (1500 / 700) % 3 = 2 gives frame 10 plus parity. An active type
            // timer also cancels a pending infection.
            if (board.typeTimers[this.type] > 0) {
               if (this.infectTimer > 0) {
                  this.infectTimer = -1;
               }
               this.frame = (byte)(6 + parity + 2 * ((15000 - board.typeTimers[this.type]) / 700 % 3));
            } else {
               this.frame = (byte)(4 + parity);
            }
            if (this.frame != oldFrame) {
               this.changed = true;
            }
         }
      } else if (this.type == 13) {
         // A type 13 piece holding a stored input becomes type 12 at its next update.
         if (this.pairType != -1) {
            this.pairType = -1;
            this.type = 12;
            this.changed = true;
         }
      } else if (this.type == 6) {
         int parity = (this.frame - 4) % 2;
         // bombTimer cycles through four 300 ms steps showing frames 4, 6, 8 and 10 plus parity,
         // and restarts at 1200 after the fourth.
         int oldStep = (1200 - this.bombTimer) / 300;
         this.bombTimer -= elapsed;
         int newStep;
         if ((newStep = (1200 - this.bombTimer) / 300) >= 4) {
            this.bombTimer = 1200;
            newStep = 0;
         }
         if (newStep != oldStep) {
            this.frame = (byte)(newStep * 2 + 4 + parity);
            this.changed = true;
         }
         // Only while board.countdownEnabled, the countdown set by advance turns the piece into a
         // random type below typeCount when it runs out.
         if (board.countdownEnabled && this.countdown != -1 && (this.countdown -= elapsed) <= 0) {
            GameMIDletAST.playNote(21);
            this.countdown = -1;
            this.type = (byte)GameMIDletAST.randomInt(board.typeCount);
            this.frame = 4;
            this.changed = true;
         }
      } else if (this.type == 14) {
         // When its timer runs out, a type 14 piece calls poisonNeighbours and then waits twice
         // spreadInterval for the next call; a timer of -1 stops this.
         if (this.infectTimer != -1 && (this.infectTimer -= elapsed) <= 0) {
            board.poisonNeighbours(this);
            this.infectTimer = (short)(2 * board.spreadInterval);
         }
         byte oldFrame = this.frame;
         // The frame follows board.animationTime in 1000 ms steps over four frames, keeping the
         // parity.
         this.frame = (byte)(4 + (oldFrame - 4) % 2 + 2 * ((4000 - board.animationTime) / 1000 % 4));
         if (this.frame != oldFrame) {
            this.changed = true;
         }
      }

      // This class sets changed but never clears it, so the result stays true once any change
      // happened.
      return this.changed;
   }

   // Types 0 to 5
   public static boolean isBasic(byte type) {
      if (type >= 0 && type < 6) {
         return true;
      }
      return false;
   }

   // Types 12 to 23
   public static boolean isSpecial(byte type) {
      if (type >= 12 && type < 24) {
         return true;
      }
      return false;
   }

   // Types 6 to 11
   public static boolean isPowerUp(byte type) {
      if (type >= 6 && type < 12) {
         return true;
      }
      return false;
   }

   // Types 9 to 11
   public static boolean isAreaEffect(byte type) {
      if (type >= 9 && type <= 11) {
         return true;
      }
      return false;
   }

   /**
    * Equal types match except special ones from 12 to 23, so two type 13 pieces are not the same
    * kind.
    */
   public static boolean sameKind(byte first, byte second) {
      if (first == second && !isSpecial(first) && !isSpecial(second)) {
         return true;
      }
      return false;
   }
}
