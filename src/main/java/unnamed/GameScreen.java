/*
 * Runs a full-screen canvas as a state machine of numbered screens: splash (1), main menu (2),
 * play (3), and the pause, options, result, name-entry, ranking, help, about, reset, exit and
 * campaign prompts (4 to 21). Each pass of run is re-queued through Display.callSerially. A pass
 * feeds at most one queued key to handleKey, lets updateTimers return a state for time-driven
 * screens, then asks for a repaint. Every change of screen goes through changeState, which empties
 * the key queue, swaps the two soft-key commands taken from commandTable and calls updateLabels to
 * prepare that screen's text and images. Painting is steered by the shared static flags repaintAll
 * and repaintPart, and scores, rankings, progress and options live in GameStorage, addressed by
 * store, row and field numbers.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.ixvovio.game.GameMIDletAST;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas draws its own soft keys. addCommand and removeCommand only record the left and right
 * command, keyPressed turns soft-key presses into direct commandAction calls, and
 * setCommandListener does nothing.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener
{
  /**
   * Used to reschedule run through display.callSerially and to end the application from the exit
   * screen.
   */
  public GameMIDletAST midlet;
  /**
   * While true, the gunner-selection screen (17) draws nothing; entering the main menu sets it to
   * false once its images are loaded.
   */
  public boolean loading;
  /**
   * Loaded from the resource file in the static block; its rowCount sets rowHeight, and drawTitle
   * asks it for a horizontal offset.
   */
  public static TileMap resources;
  /**
   * Height of a main-menu row and of the title band; drawTitle returns 6 + rowHeight + 6 as the
   * first content line.
   */
  public static final int rowHeight;
  public static Font font;
  public static Font largeFont;
  public static Font titleFont;
  /**
   * Height of the small plain system font; the text rows on every result screen step down by this
   * amount.
   */
  public static final int lineHeight;
  /**
   * One less than lineHeight; it is the divisor when the number of scroll steps for help, about
   * and reset is worked out.
   */
  public static final byte lineGap;
  /**
   * Commands currently shown on the left (priority 1) and right (priority 2) soft key, or null
   * when that side is empty.
   */
  private Command leftCommand;
  private Command rightCommand;
  /**
   * Equals lineHeight; used as the height of the optional gradient behind a soft-key label.
   */
  public static final short topBarHeight;
  /**
   * Y of the soft-key labels, one font height above the 208 px bottom edge.
   */
  public static final short bottomBarY;
  // ring buffer of pending key codes and soft-key signals
  private int[] keyQueue;
  /**
   * Index of the next key for handleKey. The queue is empty when it equals queueTail; both wrap
   * modulo 6.
   */
  private byte queueHead;
  /**
   * Index where enqueueKey writes next; one slot is always left free, so at most 5 keys wait.
   */
  private byte queueTail;
  /**
   * Shared soft-key commands. Their priorities, and so their sides, depend on
   * GameMIDletAST.softKeyLayout, as set in the static block.
   */
  public static final Command cmdPause;
  public static final Command cmdBack;
  public static final Command cmdNext;
  public static final Command cmdDelete;
  /**
   * A one-space command with priority 1 that fills the left key, so that under softKeyLayout 1
   * Next sits alone on the right.
   */
  public static final Command cmdBlank;
  /**
   * Current screen number. It indexes the first dimension of commandTable and selects the branch
   * in handleKey, updateLabels, updateTimers and drawScreen; 0 means the splash has not started or
   * was interrupted.
   */
  public byte state;
  /**
   * Game board created by the constructor; it handles input and frames in state 3 and supplies the
   * score, time and progress values shown on the result screens.
   */
  public Board world;
  /**
   * Set after every state change and by handlers that need the whole screen redrawn. paint clears
   * both flags after drawing, except in state 3.
   */
  public static boolean repaintAll;
  public static boolean repaintPart;
  /**
   * Y where a screen's fixed content ends. It is saved during a full redraw so that partial
   * redraws can re-centre the menu below it without redrawing the text above.
   */
  public static short contentBottom;
  // left and right soft-key command for each state
  public static final Command[][] commandTable;
  /**
   * Splash logo on show; loaded as image logoIndex and released when the menu opens.
   */
  public static Image logoImage;
  /**
   * Starts at -1, before any logo, and counts up to 2 during the splash.
   */
  public static int logoIndex;
  /**
   * Milliseconds left for the current logo. It starts at 0, so the first splash passes go straight
   * to the image-advance branch.
   */
  public static int logoTimer;
  public static long lastTickTime;
  /**
   * Background colour for each logoIndex 0 to 2, filled behind the centred logo.
   */
  public static int[] logoColors;
  /**
   * Counts the first 10 splash passes, during which only splashImage is drawn.
   */
  public int splashTicks = 0;
  public Image splashImage = null;
  /**
   * True until the first key press. That press is swallowed when it is a soft key, the select key
   * or 5.
   */
  public boolean firstInput = true;
  /**
   * Set by the first key press; from then on the splash draws the text screen instead of the logo.
   */
  public boolean inputSeen = false;
  /**
   * Selected main-menu row, from 0 to menuItemCount - 1.
   */
  public static byte cursorIndex;
  /**
   * Milliseconds of cursor animation left. It is set to 200 on each move and counted down by
   * updateTimers in state 2.
   */
  public static short flashTimer;
  public static long lastUpdateTime;
  /**
   * Main-menu images, loaded on first entry to state 2 and kept for later visits.
   */
  public Image menuBackground;
  public Image[] iconImages = new Image[3];
  public Image[] bannerImages = new Image[3];
  public Image selectorImage;
  /**
   * One flag per main-menu row. On a partial repaint only flagged rows are cleared and redrawn,
   * and drawing clears the flag.
   */
  public static boolean[] dirtyRows;
  public static MenuList menuPause;
  public static String[] pauseItems;
  /**
   * Screen that Back returns to from options: 2 or 4, or -1 when none has been set.
   */
  public static byte optionsReturnScreen;
  public static MenuList menuOptions;
  public static String[] optionLabels;
  public static MenuList menuLevelEnd;
  /**
   * Level-end statistics as text, filled by prepareLevelEnd.
   */
  public static String statScore;
  public static String statCombos;
  public static String statTime;
  /**
   * First menu choice on the level-end screen; prepareLevelEnd computes it.
   */
  public static short nextLevel;
  /**
   * Level for the second level-end choice; it is only meaningful when that choice was added.
   */
  public static short skipLevel;
  public static MenuList menuBonusEnd;
  /**
   * Texts for the bonus screen (7), built by updateLabels. penaltyText and piecesLeftText are set
   * only when pieces remain, and totalText only when none do.
   */
  public static String bonusValueText;
  public static String piecesLeftText;
  public static String penaltyText;
  public static String totalText;
  public static String finalScoreText;
  public static MenuList menuClassicOver;
  public static String classicLevelText;
  public static String classicScoreText;
  public static String classicCombosText;
  public static String classicTimeText;
  public static MenuList menuSurvivalOver;
  public static String survivalTimeText;
  public static String survivalScoreText;
  public static String survivalCombosText;
  /**
   * Game-over screen (8 classic, 9 survival) that name entry returns to; it also picks the
   * name-entry header.
   */
  public static byte resultScreen;
  /**
   * Ranking row, 0 to 7, that a new entry takes in state 10.
   */
  public static byte rankRow;
  public static TextInput textInput;
  public static MenuList menuLastChance;
  /**
   * Rankings page: 0 shows the classic table, 1 the survival table.
   */
  public static byte rankingPage;
  /**
   * Eight-row text cache of both ranking tables, rebuilt on entry to state 12 when rankingsDirty
   * is set.
   */
  public static String[] classicNames;
  public static String[] classicScores;
  public static String[] survivalNames;
  public static String[] survivalTimes;
  /**
   * True at start and after each ranking write or data reset, so the cache is read again from
   * storage.
   */
  public static boolean rankingsDirty;
  /**
   * Screen that help returns to: 2 from the main menu or 4 from pause.
   */
  public static byte helpReturnScreen;
  /**
   * Visible height of the scrolling help text, in pixels.
   */
  public static short helpViewHeight;
  public static String[] helpLines;
  public static short helpHeight;
  /**
   * Number of scroll positions for help; helpScroll runs from 0 to helpMaxScroll - 1.
   */
  public static short helpMaxScroll;
  /**
   * Current help scroll step. Each step moves the text up lineHeight + 1 pixels.
   */
  public static short helpScroll;
  /**
   * Visible height of the about and reset text areas, fixed at 166.
   */
  public static short viewHeight;
  public static String[] aboutLines;
  public static short aboutHeight;
  public static short aboutMaxScroll;
  public static short aboutScroll;
  public static MenuList menuReset;
  public static String[] resetLines;
  public static short resetHeight;
  public static short resetMaxScroll;
  /**
   * Number of scroll positions on the reset screen, always at least 1.
   */
  public static short resetPageCount;
  public static short resetScroll;
  public static MenuList menuExit;
  /**
   * 1 after the first main-menu entry (texts[0]) and 0 after the second; -2 before either is
   * picked.
   */
  public static byte gameMode;
  /**
   * Progress of each of the three gunners, read from store 1, field 0, each time a game mode is
   * chosen. It unlocks gunners 1 and 2 and sets the later start points.
   */
  public static byte[] levelProgress;
  /**
   * Best time per gunner in seconds: store 1, field 2, divided by 1000.
   */
  public static int[] levelTimes;
  /**
   * Gunner shown on the selection screen, 0 to 2.
   */
  public static byte selectedGunner;
  public static MenuList menuResume;
  /**
   * Saved level and gunner from store 2, row 0, fields 0 and 1, used by the resume and last-chance
   * screens.
   */
  public static short savedLevel;
  public static byte savedGunner;
  public static MenuList menuStartPoint;
  /**
   * Gunner picked in mode 1, kept for the start-point screen (19); -1 until then.
   */
  public static byte chosenGunner;
  public static MenuList menuQuit;
  public static MenuList menuResult;
  /**
   * Texts for state 21 built by updateLabels. A null title or detail is not drawn.
   */
  public static String resultTitle;
  public static String resultDetail;
  public static String resultSummary;

  /**
   * Creates the board and starts it, sets up the six-slot key queue and leaves the screen in state
   * 0 until startGame or showNotify moves it to the splash.
   */
  public GameScreen(GameMIDletAST midlet)
  {
    try { this.splashImage = Image.createImage("/cmcc.png"); } catch (Exception ignored) { }
    this.midlet = midlet;
    this.world = new Board(this);
    this.world.start();
    // Six slots give room for five pending keys, because enqueueKey keeps one slot free.
    this.keyQueue = new int[6];
    this.queueHead = 0;
    this.queueTail = 0;
    // State 0 has no commands in commandTable, so the first changeState removes nothing.
    this.state = 0;
  }

  /**
   * Starts the frame loop and opens the splash; any exception is ignored.
   */
  public final void startGame()
  {
    try {
      // Only schedules run on the display's event thread; the first pass happens after changeState
      // below has finished.
      this.midlet.display.callSerially(this);
      changeState((byte)1);
    } catch (Exception ignored) {
    }
  }

  /**
   * One frame. Keys are handled first, so a key that changes the screen is applied before that
   * screen's timers run.
   */
  public final void run() {
    processKeys();

    applyPendingState();

    // Gives other threads, such as the board's, a chance to run between frames.
    Thread.yield();

    repaint();

    // Re-queues itself, so each frame keeps scheduling the next one.
    this.midlet.display.callSerially(this);
  }

  /**
   * In state 3 the new state comes from the board's frame step; on the splash it comes from the
   * logo timing.
   */
  private void applyPendingState()
  {
    byte newState;
    if ((newState = updateTimers()) != this.state)
      changeState(newState);
  }

  /**
   * Keeps three things in step: the key queue, the soft-key commands and the screen-specific text.
   * Any new state must have a row in commandTable, which holds 26.
   */
  private void changeState(byte newState)
  {
    // Drops keys pressed for the old screen so they cannot act on the new one.
    this.queueHead = 0;
    this.queueTail = 0;

    // The old commands are removed while state still holds the old number, because they are looked
    // up by state.
    for (int i = 0; i < 2; ++i) {
      removeCommand(commandTable[this.state][i]);
    }
    this.state = newState;
    for (int i = 0; i < 2; ++i)
    {
      Command cmd;
      // A null slot leaves that soft key empty.
      if ((cmd = commandTable[this.state][i]) != null) {
        addCommand(cmd);
      }
    }
    // Builds the texts and loads the images the new screen draws, before any paint of it.
    updateLabels();

    // Makes any pending paint finish before repaintAll is set, so the next paint draws the new
    // screen in full.
    serviceRepaints();
    repaintAll = true;
  }

  /**
   * Handles at most one key per frame. If handleKey returns -1, the key stays at the head and is
   * offered again on the next pass.
   */
  private void processKeys()
  {
    if (this.queueHead != this.queueTail)
    {
      byte newState;
      // The key is consumed for any result other than -1, even when the state does not change.
      if ((newState = handleKey(this.keyQueue[this.queueHead])) != -1)
      {
        this.queueHead = (byte)((this.queueHead + 1) % 6);
        if (newState != this.state)
          changeState(newState);
      }
    }
  }

  /**
   * Stops sound when the canvas is hidden. An interrupted splash goes back to state 0 without
   * changeState, so showNotify restarts it, and a running game is paused.
   */
  public final void hideNotify()
  {
    if (GameMIDletAST.sound != null)
      GameMIDletAST.sound.stop();
    // Setting the field directly keeps the splash commands; the later changeState to 1 removes row
    // 0's commands, and there are none.
    if (this.state == 1) {
      this.state = 0;
    }
    // Only the play state pauses the board; other screens keep their state.
    if ((this.state == 3) && (this.world != null))
      this.world.paused = true;
  }

  /**
   * Restarts the splash if it was interrupted and forces a full redraw, since the screen contents
   * may have been lost.
   */
  public final void showNotify()
  {
    if (this.state == 0) {
      changeState((byte)1);
    }
    repaintAll = true;
  }

  /**
   * Only priorities 1 and 2 are shown: 1 takes the left soft key, 2 the right, and others are
   * ignored. The static block gives Next/Continue and Back/Options opposite priorities depending
   * on GameMIDletAST.softKeyLayout, which swaps their sides.
   */
  public final void addCommand(Command cmd) {
    if (cmd != null) {
      int priority;
      if ((priority = cmd.getPriority()) == 1)
        this.leftCommand = cmd;
      else if (priority == 2) {
        this.rightCommand = cmd;
      }
      // Asks for a repaint so the command bar shows the change.
      repaint();
    }
  }

  /**
   * Commands are compared by identity, and a side is cleared only when it holds this exact
   * command.
   */
  public final void removeCommand(Command cmd) {
    if (this.leftCommand == cmd)
      this.leftCommand = null;
    if (this.rightCommand == cmd) {
      this.rightCommand = null;
    }
    repaint();
  }

  /**
   * Left empty: soft keys never go through a listener, because keyPressed calls commandAction
   * itself.
   */
  public final void setCommandListener(CommandListener l)
  {
  }

  /**
   * Draws the labels without a background, at bottomBarY; paint calls this only when a redraw flag
   * is set and the state is not 3.
   */
  private void drawCommandBar(Graphics g) {
    if (this.leftCommand != null) {
      drawSoftKey(g, true, this.leftCommand.getLabel(), bottomBarY, font.stringWidth(this.leftCommand.getLabel()), false);
    }
    if (this.rightCommand != null)
      drawSoftKey(g, false, this.rightCommand.getLabel(), bottomBarY, font.stringWidth(this.rightCommand.getLabel()), false);
  }

  /**
   * The left widget starts at x 1, and the right one ends 1 px from the 176 px edge, with the text
   * centred in it. A true withBackground draws a gradient behind the text; callers here pass false.
   */
  public static void drawSoftKey(Graphics g, boolean isLeft, String text, int y, int textWidth, boolean withBackground) {
    // The widget is the text plus 2 px. For text 24 px wide, the right widget is 26 px wide at x =
    // 176 - 27 = 149.
    int widgetWidth = textWidth + 2;
    int widgetX = isLeft ? 1 : 176 - (1 + widgetWidth);

    if (withBackground) {
      GameMIDletAST.fillGradient(g, true, widgetX, y, widgetWidth, topBarHeight, 8429823, 255, 0, 1, 0);
    }
    g.setColor(16777215);

    // Anchor 17 is TOP | HCENTER. In the example above the text is centred at 149 + 13 + 2 = 164.
    g.drawString(text, widgetX + widgetWidth / 2 + 2, y, 17);
  }

  public final void commandAction(Command cmd, Displayable d)
  {
    int signal = -1;

    // soft keys are queued as Integer.MIN_VALUE (left) and Integer.MIN_VALUE + 1 (right)
    if (commandTable[this.state][0] == cmd)
      signal = Integer.MIN_VALUE;
    else if (commandTable[this.state][1] == cmd) {
      signal = Integer.MIN_VALUE + 1;
    }
    // Commands that are not in the current state's row are dropped.
    if (signal != -1)
      enqueueKey(signal);
  }

  /**
   * Turns raw key codes into queued signals. Soft keys outside play become commands, and every
   * other key is passed on by its code or game action.
   */
  public final void keyPressed(int key)
  {
    try
    {
      // Only the very first press in the app's life is checked here, and the swallowed keys are
      // -6, -5 and 5.
      if (this.firstInput)
      {
        this.firstInput = false;
        this.inputSeen = true;
        // A first press of these keys is ignored but still sets inputSeen, which switches the
        // splash to its text screen.
        if ((key == -6) || (key == -5) || (key == KEY_NUM5))
          return;
      }
      Command cmd = null;
      // In state 3 no command is looked up, so soft keys reach the board as their raw codes -6 and
      // -7 through the mapping below.
      if (this.state != 3) {
        if ((key != -6) && (key != 6)) {
          if (((key == -7) || (key == 7)) && 
            (this.rightCommand != null)) {
            cmd = this.rightCommand;
          }
        }
        else if (this.leftCommand != null) {
          cmd = this.leftCommand;
        }
      }

      // A soft key that has a command goes only through commandAction, never through the mapping.
      if (cmd != null) {
        commandAction(cmd, this);
        return;
      }

      int mapped;
      // Digits, # and * keep their key codes, and -6, -7 and -11 stay raw; every other key is
      // replaced by getGameAction, and a result of 0 is not queued. The up arrow, for example,
      // becomes UP, while 2 stays KEY_NUM2.
      if ((mapped = (key < KEY_NUM0) || (key > KEY_NUM9) ? ((key != KEY_POUND) && (key != KEY_STAR) ? ((key != -6) && (key != -7) && (key != -11) ? getGameAction(key) : key) : key) : key) != 0)
        enqueueKey(mapped);
      return;
    }
    catch (Throwable ignored)
    {
    }
  }

  /**
   * Appends a signal to the ring buffer, or silently drops it when the buffer is full.
   */
  private void enqueueKey(int signal) {
    // The buffer is full when advancing the tail would meet the head. With head 0 and tail 5, (5 +
    // 1) % 6 = 0, so the key is dropped.
    if ((this.queueTail + 1) % 6 != this.queueHead) {
      this.keyQueue[this.queueTail] = signal;
      this.queueTail = (byte)((this.queueTail + 1) % 6);
    }
  }

  /**
   * Held keys repeat exactly as fresh presses, including the soft-key and menu handling.
   */
  public final void keyRepeated(int keyCode) {
    keyPressed(keyCode);
  }

  /**
   * Draws the current screen, then the soft-key labels, then resets the redraw flags outside play.
   */
  public final void paint(Graphics g)
  {
    g.setFont(font);
    drawScreen(g);
    // Restores the full clip, because the help and about screens leave it narrowed; the labels
    // need the whole screen.
    g.setClip(0, 0, 176, 208);
    // During play the board draws the whole frame and no soft-key labels are drawn.
    if ((this.state != 3) && ((repaintAll) || (repaintPart))) {
      drawCommandBar(g);
    }
    // In state 3 the flags are left as they are.
    if (this.state != 3)
    {
      repaintAll = false;
      repaintPart = false;
    }
  }

  /**
   * Turns a soft-key signal back into the command at that slot for the given state, or returns
   * null for any other signal.
   */
  private static Command findCommand(int signal, byte state)
  {
    if (signal == Integer.MIN_VALUE)
      return commandTable[state][0];
    if (signal == Integer.MIN_VALUE + 1) {
      return commandTable[state][1];
    }
    return null;
  }

  /**
   * Applies one signal to the current screen and returns the state to show next; returning the
   * current state means staying.
   */
  private byte handleKey(int signal)
  {
    String selection = null;

    Command cmd = findCommand(signal, this.state);

    // Next acts as the select key on every screen.
    if (cmd == cmdNext)
      signal = FIRE;
    // Key 5 also selects, except on name entry (10), where it goes to the text input.
    if ((signal == KEY_NUM5) && (this.state != 10)) {
      signal = FIRE;
    }

    switch (this.state)
    {
    // Main menu: up and down move the cursor without wrapping; FIRE picks the label at the cursor.
    case 2:
      int direction = 0;
      // DOWN or 2 moves down unless on the last row, and UP or 8 is the reverse for the first row.
      if (((signal == DOWN) || (signal == KEY_NUM8)) && (cursorIndex != GameMIDletAST.menuItemCount - 1))
        direction = 1;
      else if (((signal == UP) || (signal == KEY_NUM2)) && (cursorIndex != 0)) {
        direction = -1;
      }
      // A move marks both the old and the new row dirty, so a partial repaint redraws just those
      // two rows.
      if (direction != 0) {
        GameMIDletAST.playNote(2);
        dirtyRows[cursorIndex] = true;
        repaintPart = true;
        cursorIndex = (byte)(cursorIndex + direction);
        // Restarts the cursor slide animation that updateTimers counts down.
        flashTimer = 200;
        dirtyRows[cursorIndex] = true;
        repaintPart = true;
        return this.state;
      }
      // The labels are compared by ==, so only the same String objects held in GameStorage.texts
      // match. With no FIRE, selection stays null, nothing matches and the menu stays.
      if (signal == FIRE)
        selection = GameStorage.menuLabels[cursorIndex];
      // Entries other than the two game modes open their screens, resetting that screen's
      // selection or scroll first. Reset and exit start with item 1 selected.
      if ((selection != GameStorage.texts[0]) && (selection != GameStorage.texts[1])){
        if (selection == GameStorage.texts[2]) {
          rankingPage = 0;
          return 12;
        }if (selection == GameStorage.texts[5]) {
          optionsReturnScreen = 2;
          menuOptions.selected = 0;
          return 5;
        }if (selection == GameStorage.texts[6]) {
          helpReturnScreen = 2;
          helpScroll = 0;
          return 13;
        }if (selection == GameStorage.texts[4]) {
          menuReset.selected = 1;
          resetScroll = 0;
          return 15;
        }if (selection == GameStorage.texts[7]) {
          aboutScroll = 0;
          return 14;
        }if (selection == GameStorage.texts[8]) {
          menuExit.selected = 1;
          return 16;
        }return this.state;
      }

      // Progress and best times are read again for all three gunners each time a mode is chosen,
      // so the selection screen shows the stored values.
      for (int i = 0; i < 3; i++) {
        levelProgress[i] = (byte)GameStorage.readInt(1, i, 0);
        levelTimes[i] = (GameStorage.readInt(1, i, 2) / 1000);
      }

      // Mode 1 may offer the resume prompt (18); both modes otherwise go to gunner selection (17).
      if (selection == GameStorage.texts[0]) {
        gameMode = 1;
        // When store 2 field 3 is 3 or more, the saved level is cleared, so no resume prompt
        // appears.
        if (GameStorage.readInt(2, 0, 3) >= 3)
          GameStorage.writeInt(2, 0, 0, 0);
        short reward;
        // A nonzero saved level (store 2 field 0) together with its gunner (field 1) opens the
        // resume prompt.
        if ((reward = (short)GameStorage.readInt(2, 0, 0)) != 0) {
          savedLevel = reward;
          savedGunner = (byte)GameStorage.readInt(2, 0, 1);
          return 18;
        }
      }
      else if (selection == GameStorage.texts[1]) {
        gameMode = 0;
      }

      return 17;
    case 3:
      // During play the board decides the next state; it may return -1, and processKeys then keeps
      // the key.
      return this.world.handleInput(signal);
    case 4:
      // The menu's result is compared by reference: the literal "" asks for a redraw of the menu
      // band, and an item string selects that item.
      if ((selection = menuPause.handleKey(signal)) == "") {
        repaintPart = true;
        return this.state;
      }if (selection == GameStorage.texts[75])
        return 3;
      // Options and help remember pause (4) as their return screen.
      if (selection == GameStorage.texts[5]) {
        optionsReturnScreen = 4;
        menuOptions.selected = 0;
        return 5;
      }if (selection == GameStorage.texts[6]) {
        helpReturnScreen = 4;
        helpScroll = 0;
        return 13;
      }if (selection == GameStorage.texts[69]) {
        menuQuit.selected = 1;
        return 20;
      }return this.state;
    case 5:
      if ((cmd == cmdBack) || (signal == -11)) {
        // optionsReturnScreen is the screen to return to, set to 2 or 4 before entering. When it is
        // -1 the key goes on to the menu instead.
        if (optionsReturnScreen != -1)
          return optionsReturnScreen;
      }
      // Any picked item toggles the option at the selected index, and then only a menu redraw is
      // needed.
      if (((selection = menuOptions.handleKey(signal)) != null) && (selection != "")) {
        toggleOption(menuOptions.selected);
        selection = "";
      }

      if (selection == "") {
        repaintPart = true;
      }
      return this.state;
    case 6:
      // A picked item starts play at the level that prepareLevelEnd stored for it.
      if (((selection = menuLevelEnd.handleKey(signal)) != null) && (selection != "")) {
        byte selectedIdx;
        // Item 1 exists only when prepareLevelEnd added the second entry.
        if ((selectedIdx = menuLevelEnd.selected) == 0) {
          // selectLevel receives the level, and state 3 resumes play.
          this.world.selectLevel(nextLevel);
          return 3;
        }
        if (selectedIdx == 1) {
          this.world.selectLevel(skipLevel);
          return 3;
        }selection = ""; }
      if (selection == "")
      {
        repaintPart = true;
      }
      return this.state;
    case 7:
      // Next, or any non-null result from the single-item menu, moves on to the level-end screen
      // (6).
      if ((cmd == cmdNext) || (menuBonusEnd.handleKey(signal) != null)) {
        return 6;
      }return this.state;
    case 8:
      if ((selection = menuClassicOver.handleKey(signal)) == "") {
        repaintPart = true;
        return this.state;
      }if (selection == GameStorage.texts[74]) {
        // Four levels per step: stationsReached 2 gives target level 9. chargePercent is 100 unless
        // stationsReached is 0.
        short targetLevel = (short)(4 * this.world.stationsReached + 1);
        // The score stored for this gunner in store 1, field 1, is carried into the new run.
        int stationScore = GameStorage.readInt(1, this.world.gunner, 1);
        int chargePercent = (this.world.stationsReached == 0) ? 0 : 100;
        this.world.startLevel(this.world.gunner, targetLevel, this.world.stationsReached, stationScore, chargePercent);
        return 3;
      }
      // The second item returns to the main menu; no other item changes the screen.
      if (selection == GameStorage.texts[69])
        return 2;
      return this.state;
    case 9:
      if ((selection = menuSurvivalOver.handleKey(signal)) == "") {
        repaintPart = true;
        return this.state;
      }if (selection == GameStorage.texts[74]) {
        // A survival retry starts at level 0 with the same stations and zero score and charge.
        this.world.startLevel(this.world.gunner, (short)0, this.world.stationsReached, 0, 0);
        return 3;
      }
      if (selection == GameStorage.texts[69])
        return 2;
      return this.state;
    case 10:
      if ((cmd == cmdNext) || (signal == FIRE)) {
        // A positive classicLevel ranks finalScore in store 3; otherwise playTime (milliseconds)
        // is ranked in store 4. Both tables hold rows 0 to 7.
        int rewardTier = this.world.classicLevel > 0 ? this.world.finalScore : this.world.playTime;
        int slotType = this.world.classicLevel > 0 ? 3 : 4;
        byte[] nameData;
        // shift the lower entries down one row to make room for the new one
        for (int rowId = 6; rowId >= rankRow; rowId--) {
          // Copying from row 6 upward moves each row before it is overwritten. The old row 7 is
          // lost, and rankRow is the row the new entry takes.
          GameStorage.writeInt(slotType, rowId + 1, 1, GameStorage.readInt(slotType, rowId, 1));
          GameStorage.writeBytes(slotType, rowId + 1, 0, GameStorage.readBytes(slotType, rowId, 0));
        }

        // finish is called before getBytes reads the typed name.
        textInput.finish();
        GameStorage.writeInt(slotType, rankRow, 1, rewardTier);
        // The name bytes are written both to the ranking row and to store 6, row 0.
        GameStorage.writeBytes(slotType, rankRow, 0, nameData = textInput.getBytes());
        GameStorage.writeBytes(6, 0, 0, nameData);
        // Makes the rankings screen rebuild its cache on its next entry.
        rankingsDirty = true;
        // Returns to resultScreen. updateLabels builds the header from classicScoreText when it is
        // 8 and from survivalTimeText otherwise.
        return resultScreen;
      }
      // cmdDelete erases the typed text and stays on this screen.
      if (cmd == cmdDelete) {
        textInput.erase();
        repaintPart = true;
      }
      // Every other key goes to the text input; the "" result asks for the input band to be
      // redrawn.
      if ((selection = textInput.handleKey(signal)) == "") {
        repaintPart = true;
      }
      return this.state;
    case 11:
      // Last chance: texts[73] goes back to the menu, and texts[72] resumes the saved level.
      if ((selection = menuLastChance.handleKey(signal)) == "") {
        repaintPart = true;
      }if (selection == GameStorage.texts[73])
        return 2;
      if (selection == GameStorage.texts[72]) {
        int savedScore = GameStorage.readInt(2, 0, 2);
        int savedCharge = GameStorage.readInt(2, 0, 4);
        // The saved score (store 2, field 2) and charge (field 4) carry into the resumed run.
        this.world.startLevel(savedGunner, savedLevel, levelProgress[savedGunner], savedScore, savedCharge);
        return 3;
      }return this.state;
    case 12:
      // Next, Back or -11 all leave the rankings; left and right flip between the two pages, 0 and
      // 1.
      if ((cmd == cmdNext) || (cmd == cmdBack) || (signal == -11)) {
        return 2;
      }if (((signal == RIGHT) || (signal == KEY_NUM6)) && (rankingPage != 1)) {
        // A page change redraws the whole screen, title arrows included.
        rankingPage = (byte)(rankingPage + 1);
        repaintAll = true;
      } else if (((signal == LEFT) || (signal == KEY_NUM4)) && (rankingPage != 0)) {
        rankingPage = (byte)(rankingPage - 1);
        repaintAll = true;
      }return this.state;
    case 13:
      if ((cmd == cmdNext) || (cmd == cmdBack) || (signal == -11)) {
        return helpReturnScreen;
      }if (((signal == DOWN) || (signal == KEY_NUM8)) && (helpScroll != helpMaxScroll - 1)) {
        // Help scrolls one step at a time, within 0 to helpMaxScroll - 1, and redraws only through
        // the partial flag.
        helpScroll = (short)(helpScroll + 1);
        repaintPart = true;
      } else if (((signal == UP) || (signal == KEY_NUM2)) && (helpScroll != 0)) {
        helpScroll = (short)(helpScroll - 1);
        repaintPart = true;
      }return this.state;
    case 14:
      // About works like help but always returns to the main menu.
      if ((cmd == cmdNext) || (cmd == cmdBack) || (signal == -11)) {
        return 2;
      }if (((signal == DOWN) || (signal == KEY_NUM8)) && (aboutScroll != aboutMaxScroll - 1)) {
        aboutScroll = (short)(aboutScroll + 1);
        repaintPart = true;
      } else if (((signal == UP) || (signal == KEY_NUM2)) && (aboutScroll != 0)) {
        aboutScroll = (short)(aboutScroll - 1);
        repaintPart = true;
      }return this.state;
    case 15:
      // Up and down scroll the reset text, within 0 to resetPageCount - 1. Only other keys reach
      // the yes/no menu, so scrolling never changes the selection.
      if (((signal == DOWN) || (signal == KEY_NUM8)) && (resetScroll != resetPageCount - 1)) {
        resetScroll = (short)(resetScroll + 1);
        repaintPart = true;
      } else if (((signal == UP) || (signal == KEY_NUM2)) && (resetScroll != 0)) {
        resetScroll = (short)(resetScroll - 1);
        repaintPart = true;
      }
      else if ((selection = menuReset.handleKey(signal)) == "") {
        repaintPart = true;
      }if (selection == GameStorage.texts[72]) {
        // Confirming clears stores 1 to 6. Store 0, which holds the option flags toggled in state
        // 5, is kept.
        for (int ri = 0; ri < 7; ri++) {
          if (ri != 0)
            GameStorage.resetRecordStore(ri);
        }
        rankingsDirty = true;
        return 2;
      }if (selection == GameStorage.texts[73]) return 2;
      // Back or -11 also cancels the reset.
      if ((cmd == cmdBack) || (signal == -11)) return 2;
      return this.state;
    case 16:
      // Confirming exit calls destroyApp; the method still returns the current state.
      if ((selection = menuExit.handleKey(signal)) == "") {
        repaintPart = true;
      }if (selection == GameStorage.texts[72])
        this.midlet.destroyApp(true);
      else if (selection == GameStorage.texts[73])
        return 2;
      return this.state;
    case 17:
      // Gunner selection: left and right choose gunner 0 to 2, and FIRE starts or refuses.
      if ((cmd == cmdBack) || (signal == -11))
        return 2;
      // Each change redraws the whole screen, because the gunner name, arrows and image all
      // change.
      if (((signal == RIGHT) || (signal == KEY_NUM6)) && (selectedGunner != 2)) {
        selectedGunner = (byte)(selectedGunner + 1);
        repaintAll = true;
      } else if (((signal == LEFT) || (signal == KEY_NUM4)) && (selectedGunner != 0)) {
        selectedGunner = (byte)(selectedGunner - 1);
        repaintAll = true;
      } else if (signal == FIRE) {
        // Gunner 1 needs progress 2 on gunner 0, and gunner 2 needs progress 4 on gunner 1. A
        // locked gunner plays note 1 and the screen stays.
        if (((selectedGunner == 1) && (levelProgress[0] < 2)) || ((selectedGunner == 2) && (levelProgress[1] < 4))) {
          GameMIDletAST.playNote(1);
          return this.state;
        }
        // Mode 1 with no progress starts at level 1 at once; with progress it offers the
        // start-point screen (19).
        if (gameMode == 1) {
          chosenGunner = selectedGunner;
          byte progress;
          if ((progress = levelProgress[chosenGunner]) == 0) {
            this.world.startLevel(selectedGunner, (short)1, (byte)0, 0, 0);
            return 3;
          }
          // Fills the second start-point item with the level progress × 4 + 1, so progress 2
          // offers level 9.
          menuStartPoint.items[1] = GameStorage.formatTextWithArg(83, Integer.toString(progress * 4 + 1));
          return 19;
        }
        // Mode 0 starts at level 0 with the gunner's stored progress.
        this.world.startLevel(selectedGunner, (short)0, levelProgress[selectedGunner], 0, 0);
        return 3;
      }
      return this.state;
    case 18:
      if ((cmd == cmdBack) || (signal == -11))
        return 2;
      // Resume prompt: texts[71] goes to gunner selection, and texts[77] resumes unless the
      // last-chance screen applies.
      if ((selection = menuResume.handleKey(signal)) == "") {
        repaintPart = true;
      }if (selection == GameStorage.texts[71])
        return 17;
      if (selection == GameStorage.texts[77]) {
        int lostGames;
        // When store 2 field 3 is exactly 2, the last-chance screen (11) is shown before resuming.
        if ((lostGames = GameStorage.readInt(2, 0, 3)) == 2)
          return 11;
        int savedScore = GameStorage.readInt(2, 0, 2);
        int savedCharge = GameStorage.readInt(2, 0, 4);
        this.world.startLevel(savedGunner, savedLevel, levelProgress[savedGunner], savedScore, savedCharge);

        return 3;
      }return this.state;
    case 19:
      if ((cmd == cmdBack) || (signal == -11)) {
        return 17;
      }if (((selection = menuStartPoint.handleKey(signal)) != null) && (selection != "")) {
        byte selIdx;
        // Item 0 restarts from level 1 but keeps the stored progress.
        if ((selIdx = menuStartPoint.selected) == 0) {
          this.world.startLevel(chosenGunner, (short)1, levelProgress[chosenGunner], 0, 0);
          return 3;
        }
        else if (selIdx == 1) {
          // Item 1 starts at progress × 4 + 1 with the stored score and full charge; progress 1
          // gives level 5.
          short level = (short)(levelProgress[chosenGunner] * 4 + 1);
          int stationScore = GameStorage.readInt(1, chosenGunner, 1);
          this.world.startLevel(chosenGunner, level, levelProgress[chosenGunner], stationScore, 100);
          return 3;
        }
        selection = "";
      }
      if (selection == "") repaintPart = true;
      return this.state;
    case 20:
      // Quit confirmation: texts[72] saves the charge and returns to the menu, and texts[73] goes
      // back to pause.
      if ((selection = menuQuit.handleKey(signal)) == "") {
        repaintPart = true;
      }
      if (selection == GameStorage.texts[72]) {
        // Stores the remaining share as a percentage: chargeNeeded 200 and chargeMissing 50 store
        // 75. chargeNeeded must be nonzero or the division throws.
        int charge = this.world.chargeNeeded - this.world.chargeMissing;
        GameStorage.writeInt(2, 0, 4, charge * 100 / this.world.chargeNeeded);
        return 2;
      }if (selection == GameStorage.texts[73]) {
        // Returning to pause selects its first item, resume.
        menuPause.selected = 0;
        return 4;
      }return this.state;
    case 21:
      // Like the bonus screen, any menu result or Next leads to the level-end screen (6).
      if ((cmd == cmdNext) || (menuResult.handleKey(signal) != null))
        return 6;
      return this.state;
    default:
      break;
    }
    return this.state;
  }

  /**
   * Prepares the texts and images for the state just entered; changeState calls it after the
   * commands are swapped and before painting.
   */
  private void updateLabels()
  {
    switch (this.state) {
    case 1:
      // Sets the reference time for the splash timing in updateTimers.
      lastTickTime = System.currentTimeMillis();
      break;
    case 2:
      lastUpdateTime = System.currentTimeMillis();
      // Images are loaded only while their slot is still null, so later visits to the menu reuse
      // them.
      if (this.menuBackground == null)
        this.menuBackground = GameMIDletAST.loadImage(3);
      // Icons for gunners 0 to 2 use images 7 to 9.
      for (int i = 0; i < 3; i++) {
        if (this.iconImages[i] == null)
          this.iconImages[i] = GameMIDletAST.loadImage(7 + i);
      }
      // Only slots 1 and 2 of bannerImages are loaded. Slot 0 stays null, and banners are drawn
      // only for selectedGunner 1 or 2.
      for (int j = 0; j < 2; j++)
        if (this.bannerImages[(j + 1)] == null)
          this.bannerImages[(j + 1)] = GameMIDletAST.loadImage(10 + j);
      if (this.selectorImage == null) {
        this.selectorImage = GameMIDletAST.loadImage(15);
      }
      // Lets the gunner-selection screen draw, now that its images exist.
      this.loading = false;
      break;
    case 3:
      // Entering play, whether from pause or a new level, sets the board's tick delay to 2200 and
      // unpauses it.
      this.world.tickDelay = 2200;
      this.world.paused = false;
      // The frame clock starts one millisecond before now.
      this.world.lastFrameTime = (System.currentTimeMillis() - 1L);
      break;
    case 7:
      // Integer division drops the remainder: bonusValue 39 gives 1 per piece, so 3 pieces cost 3.
      bonusValueText = Integer.toString(this.world.bonusValue);
      if (this.world.bonusPiecesLeft > 0) {
        piecesLeftText = GameStorage.formatTextWithArg(95, Integer.toString(this.world.bonusPiecesLeft));
        int maxPenalty;
        // Each piece left costs bonusValue/20 (integer division), capped at bonusValue: 130 and 2
        // pieces left cost 12, leaving 118. With none left the total is doubled, so 130 gives 260.
        if ((maxPenalty = this.world.bonusPiecesLeft * (this.world.bonusValue / 20)) > this.world.bonusValue)
          maxPenalty = this.world.bonusValue;
        penaltyText = "-" + Integer.toString(maxPenalty);
        finalScoreText = Integer.toString(this.world.bonusValue - maxPenalty);
      }
      else {
        totalText = Integer.toString(this.world.bonusValue);
        finalScoreText = Integer.toString(2 * this.world.bonusValue);
      }
      break;
    case 8:
      // Play time is kept in milliseconds and shown in whole seconds.
      classicLevelText = Integer.toString(this.world.classicLevel);
      classicScoreText = Integer.toString(this.world.finalScore);
      classicCombosText = Integer.toString(this.world.gameCombos);
      classicTimeText = GameMIDletAST.formatTime(this.world.playTime / 1000);
      break;
    case 9:
      survivalTimeText = GameMIDletAST.formatTime(this.world.playTime / 1000);
      survivalScoreText = Integer.toString(this.world.finalScore);
      survivalCombosText = Integer.toString(this.world.gameCombos);
      break;
    case 10:
      // Only the value for the game-over screen being returned to is refreshed, since the
      // name-entry header reads just that one.
      if (resultScreen == 8)
        classicScoreText = Integer.toString(this.world.finalScore);
      else
        survivalTimeText = GameMIDletAST.formatTime(this.world.playTime / 1000);
      // Restarts the caret blink timing from now.
      textInput.lastBlinkTime = System.currentTimeMillis();
      break;
    case 12:
      // Reads both ranking tables only when something has changed since the last rebuild.
      if (rankingsDirty) {
        rankingsDirty = false;
        int ri;
        int val;
        String sv = "";

        for (ri = 0; ri < 8; ri++) {
          val = GameStorage.readInt(3, ri, 1);
          // A row whose stored value is 0 or less shows empty name and value strings.
          classicNames[ri] = (val > 0 ? new String(GameStorage.readBytes(3, ri, 0)) : sv);
          classicScores[ri] = (val > 0 ? Integer.toString(val) : sv);

          val = GameStorage.readInt(4, ri, 1);
          survivalNames[ri] = (val > 0 ? new String(GameStorage.readBytes(4, ri, 0)) : sv);
          // Survival values are milliseconds, shown in whole seconds.
          survivalTimes[ri] = (val > 0 ? GameMIDletAST.formatTime(val / 1000) : sv);
        }
      }
      break;
    case 21:
      // The title names the next gunner when this run reached its unlock point: 2 stations with
      // gunner 0, or 4 with gunner 1. These are the same thresholds state 17 applies to
      // levelProgress.
      if ((this.world.gunner == 0) && (this.world.stationsReached == 2)) {
        resultTitle = GameStorage.formatTextWithArg(116, GameStorage.gunnerNames[1]);
      } else if ((this.world.gunner == 1) && (this.world.stationsReached == 4)) {
        resultTitle = GameStorage.formatTextWithArg(116, GameStorage.gunnerNames[2]);
      }
      else {
        resultTitle = null;
      }
      // The detail line depends on gunner and station for stations up to 8; above 8 it is null and
      // is not drawn.
      if (this.world.stationsReached <= 8) {
        String weapon = GameStorage.weaponNames[this.world.gunner];
        switch (this.world.gunner) {
        case 0:
          switch (this.world.stationsReached) { case 1:
            resultDetail = GameStorage.formatTextWithArgs(119, new String[] { weapon, Integer.toString(4) }); break;
          case 2:
            resultDetail = GameStorage.formatTextWithArg(118, weapon); break;
          case 3:
            resultDetail = GameStorage.formatTextWithArg(120, weapon); break;
          case 4:
            resultDetail = GameStorage.formatTextWithArgs(119, new String[] { weapon, Integer.toString(5) }); break;
          case 5:
            resultDetail = GameStorage.formatTextWithArg(120, weapon); break;
          case 6:
            resultDetail = GameStorage.formatTextWithArg(118, weapon); break;
          case 7:
            resultDetail = GameStorage.formatTextWithArg(120, weapon); break;
          case 8:
            resultDetail = GameStorage.formatTextWithArgs(119, new String[] { weapon, Integer.toString(6) });
          }
          break;
        case 1:
          switch (this.world.stationsReached) { case 1:
            resultDetail = GameStorage.formatTextWithArgs(121, new String[] { weapon, Integer.toString(10) }); break;
          case 2:
            resultDetail = GameStorage.formatTextWithArgs(121, new String[] { weapon, Integer.toString(18) }); break;
          case 3:
            resultDetail = GameStorage.formatTextWithArg(118, weapon); break;
          case 4:
            resultDetail = GameStorage.formatTextWithArgs(121, new String[] { weapon, Integer.toString(24) }); break;
          case 5:
            resultDetail = GameStorage.formatTextWithArgs(121, new String[] { weapon, Integer.toString(28) }); break;
          case 6:
            resultDetail = GameStorage.formatTextWithArg(118, weapon); break;
          case 7:
            resultDetail = GameStorage.formatTextWithArgs(121, new String[] { weapon, Integer.toString(31) }); break;
          case 8:
            resultDetail = GameStorage.formatTextWithArgs(121, new String[] { weapon, Integer.toString(35) }); break;
          }
          break;
        case 2:
          switch (this.world.stationsReached) { case 1:
            resultDetail = GameStorage.formatTextWithArg(122, weapon); break;
          case 2:
            resultDetail = GameStorage.formatTextWithArg(123, weapon); break;
          case 3:
            resultDetail = GameStorage.formatTextWithArg(118, weapon); break;
          case 4:
            resultDetail = GameStorage.formatTextWithArg(124, weapon); break;
          case 5:
            resultDetail = GameStorage.formatTextWithArg(118, weapon); break;
          case 6:
            resultDetail = GameStorage.formatTextWithArg(125, weapon); break;
          case 7:
            resultDetail = GameStorage.formatTextWithArg(118, weapon); break;
          case 8:
            resultDetail = GameStorage.formatTextWithArg(118, weapon);
          }
          break;
        }
      }
      else {
        resultDetail = null;
      }
      // The summary always names the gunner and the classic level reached.
      resultSummary = GameStorage.formatTextWithArgs(117, new String[] { GameStorage.gunnerNames[this.world.gunner], Integer.toString(this.world.classicLevel) });

      break;
    default:
      break;
    } }

  /**
   * Runs the time-driven part of the current screen and returns the state to show next.
   */
  private byte updateTimers() { int elapsed;
    long currentTime;
    switch (this.state) {
    case 1:
      // Splash order: the first image shows for 10 passes, then logoIndex steps through images 0,
      // 1 and 2 for 2000 ms each. The last stays (logoTimer held at 0) until world.gameOver is
      // set; then the splash images are dropped and state 2 opens.
      elapsed = (int)((currentTime = System.currentTimeMillis()) - lastTickTime);

      // A logoTimer of 0 is not counted down, so the last logo stays held.
      if (logoTimer != 0) {
        logoTimer -= elapsed;
      }
      if (logoTimer <= 0) {
        if (logoIndex == 2) {
          if (this.world.gameOver) {
            logoImage = null;
            this.splashImage = null;
            this.firstInput = false;
            this.inputSeen = false;
            return 2;
          }
          // While the board has not reported gameOver, the last logo stays, redrawn every pass.
          logoTimer = 0;
          repaintAll = true;
        } else {
          // The first note plays while no logo has been shown yet.
          if (logoIndex == -1) GameMIDletAST.playNote(0);
          if (this.splashTicks < 10) {
            this.splashTicks++;
          } else {
            logoIndex++;
            logoImage = GameMIDletAST.loadImage(logoIndex);
            logoTimer = 2000;
            repaintAll = true;
          }
        }
      }
      lastTickTime = currentTime;
      // Each splash pass sleeps 30 ms, so the 10 opening passes last at least 300 ms.
      try { Thread.sleep(30L); } catch (InterruptedException ignored) {
      }break;
    case 2:
      elapsed = (int)((currentTime = System.currentTimeMillis()) - lastUpdateTime);
      // The cursor row is marked dirty on each pass until the animation timer reaches 0, which is
      // clamped.
      if (flashTimer > 0) {
        dirtyRows[cursorIndex] = true;
        repaintPart = true;
        flashTimer = (short)(flashTimer - elapsed);
        if (flashTimer < 0) flashTimer = 0;
      }
      lastUpdateTime = currentTime;
      break;
    case 3:
      // During play the board advances one frame and chooses the next state.
      return this.world.advanceFrame();
    case 10:
      // A blink change of the input caret only needs a partial redraw.
      if (textInput.tick()) repaintPart = true;
      break;
    }
    return this.state; }

  /**
   * Draws the current screen. Most screens draw fixed content only when repaintAll is set, and
   * redraw just their menu band when repaintPart is set.
   */
  private void drawScreen(Graphics g)
  {
    int y = 0;
    switch (this.state) {
    case 1:
      // During the first 10 passes only the splash image is drawn, centred on the 176 × 208
      // screen.
      if (this.splashTicks < 10) {
        g.drawImage(this.splashImage, (176 - this.splashImage.getWidth()) / 2, (208 - this.splashImage.getHeight()) / 2, 0);
        return;
      }
      // After the first key press the splash shows a fixed text line on black; before any logo
      // (index -1) nothing is drawn.
      if (this.inputSeen) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16777215);
        g.drawString("载入中", 65, 100, 20);
      } else if (logoIndex != -1) {
        // Fills the colour for this logo and centres it; anchor 3 is VCENTER | HCENTER at (88,
        // 104).
        g.setColor(logoColors[logoIndex]);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(logoImage, 88, 104, 3);
      }
      break;
    case 2:
      try
      {
        if (repaintAll) {
          clearBackground(g);
        }
        // Rows are rowHeight + 7 apart, with no gap after the last. With rowHeight 16 and five
        // items the block is 5 × 23 - 7 = 108 px high.
        int totalHeight = GameMIDletAST.menuItemCount * (rowHeight + 7) - 7;
        // Centres the block vertically: (208 - 108) / 2 = 50 in the example above.
        int topY = (208 - totalHeight) / 2;
        for (int row = 0; row < GameMIDletAST.menuItemCount; row++)
        {
          // On a partial repaint, rows that are neither dirty nor being fully redrawn are skipped.
          if ((!dirtyRows[row]) && (!repaintAll)) continue;
          int rowY = row * (rowHeight + 7) + topY;
          // Clears only this row's band, shifted 4 px down to where the selector is drawn.
          if (!repaintAll) clearBand(g, 0, rowY + 4, 176, rowHeight);

          if (row == cursorIndex) {
            int cursorOffset = 0;
            // The selector stays put above 40 ms, moves 1 px left between 21 and 39 ms, and 2 px
            // at 20 ms, then returns. For flashTimer 30, slide = (-170 × -18) / -180 = -17 and 40
            // - 17 = 23, giving offset -1.
            if (flashTimer > 20) {
              int slide = (flashTimer - 200) * -18 / -180;
              if (40 + slide <= 24)
                cursorOffset = 40 + slide - 24;
            }
            else {
              // For flashTimer 10, (10 × 2) / 20 = 1 and the offset is -1; at 0 the offset is back
              // to 0.
              int desired = (20 - flashTimer) * 2 / 20;
              cursorOffset = desired - 2;
            }

            // Anchor 24 is TOP | RIGHT, so the selector's right edge sits at x 19 plus the offset.
            g.drawImage(this.selectorImage, 24 + cursorOffset - 5, rowY + 4, 24);
          }

          g.setColor(16777215);
          // Labels are drawn at x 40, to the right of the selector.
          g.drawString(GameStorage.menuLabels[row], 40, rowY, 0);
          dirtyRows[row] = false;
        }
      } catch (Exception e) {
        // An exception while drawing the menu is printed and the rest of the frame goes on.
        System.out.println("Ex in paint mainmenu: " + e.toString());

        e.printStackTrace();
      }
      break;
    case 3:
      this.world.draw(g);
      break;
    case 4:
      if (repaintAll) {
        clearBackground(g);
        // The title is drawn once on a full redraw; the content below starts at its returned y.
        contentBottom = (short)drawTitle(g, GameStorage.texts[70]);
      }
      if ((repaintAll) || (repaintPart)) {
        // Centres the menu between contentBottom and the 208 px bottom: with contentBottom 28 and
        // a 40 px menu, y = 28 + 70 = 98.
        y = contentBottom + (208 - contentBottom - menuPause.getHeight()) / 2;

        clearBand(g, 0, y, 176, menuPause.getHeight());
        menuPause.draw(g, y);
      }
      break;
    case 5:
      if (repaintAll) {
        clearBackground(g);
        contentBottom = (short)drawTitle(g, GameStorage.texts[5]);
      }
      if ((repaintAll) || (repaintPart)) {
        y = contentBottom + (208 - contentBottom - menuOptions.getHeight()) / 2;

        clearBand(g, 0, y, 176, menuOptions.getHeight());
        menuOptions.draw(g, y);
      }
      break;
    case 6:
      if (repaintAll) {
        clearBackground(g);
        // The statistics come from prepareLevelEnd: labels at x 5, values right-aligned at x 171
        // with anchor 24.
        y = drawTitle(g, GameStorage.texts[90]);
        g.setColor(16777215);
        g.drawString(GameStorage.texts[88], 5, y, 0);
        // Anchor 24 is TOP | RIGHT, so values end 5 px from the right edge.
        g.drawString(statScore, 171, y, 24);
        y += lineHeight;
        g.drawString(GameStorage.texts[86], 5, y, 0);
        g.drawString(statCombos, 171, y, 24);
        y += lineHeight;
        g.drawString(GameStorage.texts[91], 5, y, 0);
        g.drawString(statTime, 171, y, 24);
        y += lineHeight;
        g.drawString(GameStorage.texts[92], 5, y, 0);
        y += lineHeight;
        // The extra line below the statistics is part of the fixed area, so the menu is centred
        // below it.
        contentBottom = (short)y;
      }
      if ((repaintAll) || (repaintPart)) {
        y = contentBottom + (208 - contentBottom - menuLevelEnd.getHeight()) / 2;
        clearBand(g, 0, y, 176, menuLevelEnd.getHeight());
        menuLevelEnd.draw(g, y);
      }

      break;
    case 7:
      if (repaintAll) {
        // The bonus screen stops sound and is drawn only on full redraws; its one-item menu has no
        // partial repaint.
        if (GameMIDletAST.sound != null) GameMIDletAST.sound.stop();
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[93]);
        g.setColor(16777215);
        g.drawString(GameStorage.texts[94], 5, y, 0);
        g.drawString(bonusValueText, 171, y, 24);
        y += lineHeight;
        y += 4;
        // The penalty rows appear only when pieces remain; otherwise texts[98] is shown in green
        // together with the total row.
        if (this.world.bonusPiecesLeft > 0) {
          g.drawString(piecesLeftText, 5, y, 0);
          g.drawString(penaltyText, 171, y, 24);
          y += lineHeight;
          y += 4;
          g.setColor(16777215);
          g.drawString(GameStorage.texts[96], 40, y, 17);
          g.setColor(16777215);
          y += lineHeight;
        } else {
          g.setColor(43008);
          g.drawString(GameStorage.texts[98], 88, y, 17);
          g.setColor(16777215);
          y += lineHeight;
          y += 4;
          g.drawString(GameStorage.texts[99], 5, y, 0);
          g.drawString(totalText, 171, y, 24);
          y += lineHeight;
        }
        y += 4;
        // A 1 px separator line, 146 px wide, sits above the final score.
        g.fillRect(15, y, 146, 1);
        y += 4;
        g.drawString(GameStorage.texts[101], 5, y, 0);
        g.drawString(finalScoreText, 171, y, 24);
        y += lineHeight;
        contentBottom = (short)y;
        // The menu is centred below the final score within the same full redraw.
        y = contentBottom + (208 - contentBottom - menuBonusEnd.getHeight()) / 2;
        menuBonusEnd.draw(g, y);
      }

      break;
    case 8:
      if (repaintAll) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[85]);
        g.setColor(16777215);
        g.drawString(GameStorage.texts[102], 5, y, 0);
        g.drawString(classicLevelText, 171, y, 24);
        y += lineHeight;
        g.drawString(GameStorage.texts[88], 5, y, 0);
        g.drawString(classicScoreText, 171, y, 24);
        y += lineHeight;
        g.drawString(GameStorage.texts[86], 5, y, 0);
        g.drawString(classicCombosText, 171, y, 24);
        y += lineHeight;
        g.drawString(GameStorage.texts[87], 5, y, 0);
        g.drawString(classicTimeText, 171, y, 24);
        y += lineHeight;
        y += 4;
        contentBottom = GameMIDletAST.drawWrappedText(g, " ", 5, y, 166, font);
      }
      if ((repaintAll) || (repaintPart)) {
        // This menu sits 4 px higher than the plain centred position.
        y = contentBottom + (208 - contentBottom - menuClassicOver.getHeight()) / 2 - 4;
        clearBand(g, 0, y, 176, menuClassicOver.getHeight());
        menuClassicOver.draw(g, y);
      }

      break;
    case 9:
      if (repaintAll) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[85]);
        g.setColor(16777215);
        g.drawString(GameStorage.texts[107], 5, y, 0);
        g.drawString(survivalTimeText, 171, y, 24);
        y += lineHeight;
        g.drawString(GameStorage.texts[88], 5, y, 0);
        g.drawString(survivalScoreText, 171, y, 24);
        y += lineHeight;
        g.drawString(GameStorage.texts[86], 5, y, 0);
        g.drawString(survivalCombosText, 171, y, 24);
        y += lineHeight;
        y += 6;
        contentBottom = GameMIDletAST.drawWrappedText(g, " ", 5, y, 166, font);
      }
      if ((repaintAll) || (repaintPart)) {
        y = contentBottom + (208 - contentBottom - menuSurvivalOver.getHeight()) / 2;
        clearBand(g, 0, y, 176, menuSurvivalOver.getHeight());
        menuSurvivalOver.draw(g, y);
      }

      break;
    case 10:
      if (repaintAll) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[111]);
        // State 8 shows the score, and otherwise the survival time, in the prompt's header.
        String headerText = resultScreen == 8 ? GameStorage.formatTextWithArg(112, classicScoreText) : GameStorage.formatTextWithArg(113, survivalTimeText);
        g.setColor(16777215);

        y = GameMIDletAST.drawWrappedText(g, headerText, 5, y, 166, font);

        contentBottom = GameMIDletAST.drawWrappedText(g, GameStorage.texts[114], 5, y, 166, font);
      }

      if ((repaintAll) || (repaintPart)) {
        // The input line is centred as a single line of lineHeight below the fixed text.
        y = contentBottom + (208 - contentBottom - lineHeight) / 2;
        clearBand(g, 0, y, 176, textInput.font.getHeight());

        g.setColor(16777215);
        // The hint includes the number 10, the same length limit passed to TextInput.create.
        g.drawString("最多输入" + 10 + "个字母", 23, 40, 20);

        // The input may change the font, so the default font is set again afterwards.
        textInput.draw(g, 5, y);

        g.setFont(font);
      }
      break;
    case 11:
      if (repaintAll) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[66]);
        g.setColor(16777215);
        contentBottom = GameMIDletAST.drawWrappedText(g, GameStorage.texts[65], 5, y, 166, font);
      }
      if ((repaintAll) || (repaintPart)) {
        y = contentBottom + (208 - contentBottom - menuLastChance.getHeight()) / 2;
        clearBand(g, 0, y, 176, menuLastChance.getHeight());
        menuLastChance.draw(g, y);
      }

      break;
    case 12:
      if (repaintAll) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[2]);
        g.setColor(16777215);
        g.setFont(titleFont);
        // The centred page heading has arrows at x 11 and x 165, hidden on the first and last
        // page.
        g.drawString(rankingPage == 0 ? GameStorage.texts[67] : GameStorage.texts[68], 88, y, 17);
        if (rankingPage != 0) {
          // The gradient arguments ending in -1 and 1 draw the left and right arrows.
          GameMIDletAST.fillGradient(g, false, 11, y, 6, 11, 13619199, 33023, 1, -1, 0);
        }

        if (rankingPage != 1) {
          GameMIDletAST.fillGradient(g, false, 165, y, 6, 11, 13619199, 33023, 1, 1, 0);
        }
        y += titleFont.getHeight();
        y += 3;
        g.setColor(65280);
        String[] labels;
        String[] values;
        int i;
        labels = rankingPage == 0 ? classicNames : survivalNames;
        values = rankingPage == 0 ? classicScores : survivalTimes;
        // Eight rows each, name on the left in the system font and value on the right in the
        // proportional font.
        for (i = 0; i < 8; i++) {
          g.setFont(font);
          g.drawString(labels[i], 5, y, 0);
          g.setFont(largeFont);
          g.drawString(values[i], 171, y, 24);
          y += lineHeight;
        }

        g.setFont(font);
      }
      break;
    case 13:
      if ((repaintAll) || (repaintPart)) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[6]);
        // The up arrow appears only when scrolled, and the down arrow only before the last step.
        if (helpScroll != 0) {
          GameMIDletAST.fillGradient(g, true, 82, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
        }
        y += 16;
        // Places the down arrow under the visible help area.
        int topY = y + helpViewHeight;
        if (helpScroll != helpMaxScroll - 1) {
          GameMIDletAST.fillGradient(g, true, 82, topY + 5, 11, 6, 13619199, 33023, 1, 1, 0);
        }
        topY -= helpViewHeight;
        // Clips to the visible help area; paint restores the full clip afterwards.
        g.setClip(0, topY, 176, helpViewHeight);
        g.setColor(16777215);
        // Shifts the text up by lineHeight + 1 per scroll step, then shifts it back so later
        // drawing is not offset.
        g.translate(0, -(helpScroll * (lineHeight + 1)));
        GameMIDletAST.drawLines(g, helpLines, 5, topY, font);
        g.translate(0, helpScroll * (lineHeight + 1));
      }
      break;
    case 14:
      if ((repaintAll) || (repaintPart)) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[7]);
        if (aboutScroll != 0) {
          GameMIDletAST.fillGradient(g, true, 82, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
        }
        y += 16;
        int topY = y + viewHeight;
        if (aboutScroll != aboutMaxScroll - 1) {
          // The about down arrow sits 15 px higher than the help one.
          GameMIDletAST.fillGradient(g, true, 82, topY + 5 - 15, 11, 6, 13619199, 33023, 1, 1, 0);
        }
        topY -= viewHeight;
        g.setClip(0, topY, 176, viewHeight);
        g.setColor(16777215);
        g.translate(0, -(aboutScroll * (lineHeight + 1)));
        GameMIDletAST.drawLines(g, aboutLines, 5, topY, font);
        g.translate(0, aboutScroll * (lineHeight + 1));
      }
      break;
    case 15:
      if ((repaintAll) || (repaintPart)) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[4]);
        if (resetScroll != 0) {
          GameMIDletAST.fillGradient(g, true, 82, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
        }
        y += 16;
        int topY = y + viewHeight;
        if (resetScroll != resetPageCount - 1) {
          GameMIDletAST.fillGradient(g, true, 82, topY + 5, 11, 6, 13619199, 33023, 1, 1, 0);
        }
        topY -= viewHeight;
        g.setClip(0, topY, 176, viewHeight);
        // The reset text and its menu scroll together inside the clip.
        g.translate(0, -(resetScroll * (lineHeight + 1)));
        g.setColor(16777215);
        // The yes/no menu is drawn 4 px under the wrapped warning text.
        contentBottom = GameMIDletAST.drawWrappedText(g, GameStorage.texts[54], 5, topY, 166, font);
        int renderY = contentBottom + 4;
        menuReset.draw(g, renderY);
        g.translate(0, resetScroll * (lineHeight + 1));
        // Restores the full clip before paint continues.
        g.setClip(0, 0, 176, 208);
      }
      break;
    case 16:
      if (repaintAll) {
        clearBackground(g);
        drawTitle(g, GameStorage.texts[8] + "?");
        g.setColor(16777215);
        contentBottom = GameMIDletAST.drawWrappedText(g, GameStorage.texts[64], 20, 85, 166, font);
      }
      if ((repaintAll) || (repaintPart)) {
        y = contentBottom + (208 - contentBottom - menuExit.getHeight()) / 2;
        clearBand(g, 0, y, 176, menuExit.getHeight());
        menuExit.draw(g, y);
      }

      break;
    case 17:
      // Nothing is drawn until the menu's images are loaded.
      if (this.loading) return;

      if (repaintAll) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[89]) + 10;
        g.setFont(titleFont);
        g.setColor(16777215);
        g.drawString(GameStorage.gunnerNames[selectedGunner], 88, y, 17);
        if (selectedGunner != 0) {
          GameMIDletAST.fillGradient(g, false, 11, y, 6, 11, 13619199, 33023, 1, -1, 0);
        }
        if (selectedGunner != 2) {
          GameMIDletAST.fillGradient(g, false, 165, y, 6, 11, 13619199, 33023, 1, 1, 0);
        }
        g.setColor(16777215);
        g.setFont(font);
        y += titleFont.getHeight() + 10;
        Image activeIcon;
        // a locked campaign shows its banner instead of its icon
        if (selectedGunner == 0)
          activeIcon = this.iconImages[0];
        else {
          activeIcon = (selectedGunner == 1) && (levelProgress[0] >= 2) || (selectedGunner == 2) && (levelProgress[1] >= 4) ? this.iconImages[selectedGunner] : this.bannerImages[selectedGunner];
        }

        g.drawImage(activeIcon, 88, y, 17);
        y += 70;
        // Progress above 8 is shown as 8 of 8.
        int cur = Math.min(levelProgress[selectedGunner], 8);
        g.drawString(GameStorage.weaponNames[selectedGunner] + ": " + cur + "/" + 8 + "里程", 88, y + 10, 17);
        y += lineHeight;

        // Mode 1 shows 4 × progress under texts[108]; mode 0 shows the best time in seconds.
        if (gameMode == 1) {
          g.drawString(GameStorage.texts[108] + ": " + 4 * levelProgress[selectedGunner], 88, y + 10, 17);
        }
        else {
          g.drawString(GameStorage.texts[110] + ": " + GameMIDletAST.formatTime(levelTimes[selectedGunner]), 88, y + 10, 17);
        }
      }
      break;
    case 18:
      if (repaintAll) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[77] + "?");
        g.setColor(16777215);
        y = GameMIDletAST.drawWrappedText(g, GameStorage.texts[58], 5, y, 166, font);
        y += 4;

        // A black box one line high holds the saved gunner on the left and the saved level on the
        // right.
        g.setColor(0);
        g.fillRect(10, y - 1, 156, lineHeight + 2);

        String itemName = GameStorage.gunnerNames[savedGunner];
        g.setColor(255);
        g.setFont(titleFont);
        g.drawString(itemName, 16, y, 0);
        // Template 59 receives the saved level number.
        g.drawString(GameStorage.formatTextWithArg(59, Integer.toString(savedLevel)), 160, y, 24);
        g.setFont(font);
        y += titleFont.getHeight() + 12;
        contentBottom = (short)y;
      }
      if ((repaintAll) || (repaintPart)) {
        // The resume menu starts right under the box instead of being centred.
        y = contentBottom;
        clearBand(g, 0, y, 176, menuResume.getHeight());
        menuResume.draw(g, y);
      }

      break;
    case 19:
      if (repaintAll) {
        clearBackground(g);
        drawTitle(g, GameStorage.texts[62]);
        g.setColor(16777215);
        contentBottom = GameMIDletAST.drawWrappedText(g, GameStorage.texts[61], 35, 85, 166, font);
      }
      if ((repaintAll) || (repaintPart)) {
        y = contentBottom + (208 - contentBottom - menuStartPoint.getHeight()) / 2;
        clearBand(g, 0, y, 176, menuStartPoint.getHeight());
        menuStartPoint.draw(g, y);
      }
      break;
    case 20:
      if (repaintAll) {
        clearBackground(g);
        drawTitle(g, GameStorage.texts[78] + "?");
        g.setColor(16777215);
        // This prompt is wrapped in the bold title font at x 45.
        contentBottom = GameMIDletAST.drawWrappedText(g, GameStorage.texts[63], 45, 85, 166, titleFont);
      }
      if ((repaintAll) || (repaintPart)) {
        y = contentBottom + (208 - contentBottom - menuQuit.getHeight()) / 2;
        clearBand(g, 0, y, 176, menuQuit.getHeight());
        menuQuit.draw(g, y);
      }
      break;
    case 21:
      if (repaintAll) {
        clearBackground(g);
        y = drawTitle(g, GameStorage.texts[115]);
        // Optional lines add their height only when present, so the summary and menu move up when
        // they are missing.
        if (resultTitle != null) {
          g.setColor(16777215);
          g.drawString(resultTitle, 5, y, 0);
          y += lineHeight;
          y += 4;
        }
        if (resultDetail != null) {
          g.setColor(43008);
          y = GameMIDletAST.drawWrappedText(g, resultDetail, 5, y, 166, font);
          y += 4;
        }
        g.setColor(16777215);

        contentBottom = GameMIDletAST.drawWrappedText(g, resultSummary, 5, y, 166, font);

        // The result menu is centred below the summary within the same full redraw.
        y = contentBottom + (208 - contentBottom - menuResult.getHeight()) / 2;
        menuResult.draw(g, y);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Clips the full-screen clear to one band, so only that band shows fresh background, then
   * restores the whole-screen clip.
   */
  private void clearBand(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
    clearBackground(g);
    g.setClip(0, 0, 176, 208);
  }

  /**
   * Black fill with the menu background centred on it, once that image has been loaded.
   */
  private void clearBackground(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    if (this.menuBackground != null)
      g.drawImage(this.menuBackground, 88, 104, 3);
  }

  /**
   * Draws a white title centred at y 6 and returns the y where content begins; with rowHeight 16
   * that is 28.
   */
  private static int drawTitle(Graphics g, String text)
  {
    int startX = resources.validate(text);

    g.setColor(16777215);
    g.drawString(text, startX + 90, 6, 17);
    // The returned y does not depend on the text.
    return 6 + rowHeight + 6;
  }

  /**
   * Fills the level-end screen (6): the statistics come from the board, and the menu holds one or
   * two start choices read back by handleKey.
   */
  public final void prepareLevelEnd() {
    statScore = Integer.toString(this.world.score);
    statCombos = Integer.toString(this.world.levelCombos);
    statTime = GameMIDletAST.formatTime(this.world.levelTime / 1000);
    // A positive classicLevel gives classicLevel + 1; otherwise 4 × -classicLevel is used.
    // classicLevel 3 gives 4, -2 gives 8 and 0 gives 0.
    nextLevel = (short)(1 + (this.world.classicLevel > 0 ? this.world.classicLevel : 4 * -this.world.classicLevel - 1));
    menuLevelEnd.items = new String[] { GameStorage.formatTextWithArg(83, Integer.toString(nextLevel)) };
    // A second choice costing required × 4 appears only when world.stationsReached reaches
    // nextLevel/4 + 1. nextLevel 4 needs stationsReached 2 or more and costs 8.
    int required = nextLevel / 4 + 1;
    menuLevelEnd.selected = 0;
    if (this.world.stationsReached >= required) {
      skipLevel = (short)(required * 4);
      String[] items = { GameStorage.formatTextWithArg(83, Integer.toString(nextLevel)), GameStorage.formatTextWithArg(84, Integer.toString(skipLevel)) };
      menuLevelEnd.items = items;
    }
  }

  /**
   * Flips one stored option between 0 and 1 and updates its label; option 0 also switches the
   * sound.
   */
  private boolean toggleOption(int index) {
    int previous = GameStorage.readInt(0, 0, index);
    // 1 - previous turns 0 into 1 and 1 into 0.
    GameStorage.writeInt(0, 0, index, 1 - previous);
    boolean enabled = previous == 0;
    optionLabels[index] = (enabled ? GameStorage.soundOnLabel[index] : GameStorage.soundOffLabel[index]);
    // Turning sound off stops what is playing before the flag changes; note 32 is then played.
    if (index == 0) {
      if ((!enabled) && (GameMIDletAST.sound != null)) GameMIDletAST.sound.stop();
      GameMIDletAST.setSound(enabled);
      GameMIDletAST.playNote(32);
    }
    return enabled;
  }

  /**
   * Replaces only the first match. "press %U" with "left" gives "press left", and with no match
   * the source comes back as it was.
   */
  private static String replaceSubstring(String source, String search, String replacement) {
    String result = null;

    int index = 0;
    if ((index = source.indexOf(search)) != -1)
      result = source.substring(0, index) + replacement + source.substring(index + search.length());
    else {
      result = source;
    }
    return result;
  }

  static {
    // Order matters here: the resource file sets rowHeight, the fonts set lineHeight, and both
    // feed the layout values worked out further down.
    resources = new TileMap();

    GameMIDletAST.loadImage(5);

    resources.load("/1.dat");

    // All title and row layout derives from this value.
    rowHeight = resources.rowCount;

    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // The derived bar and gap sizes below all follow from this font height.
    lineHeight = font.getHeight();
    lineGap = (byte)(lineHeight - 1);
    topBarHeight = (short)(lineHeight);
    bottomBarY = (short)(208 - (topBarHeight));

    // softKeyLayout 0 gives Pause and Next priority 1 (left) and Back and Delete priority 2
    // (right); layout 1 swaps the sides.
    cmdPause = new Command(GameStorage.texts[70], Command.SCREEN, GameMIDletAST.softKeyLayout + 1);
    cmdBack = new Command(GameStorage.texts[76], Command.SCREEN, GameMIDletAST.softKeyLayout == 0 ? 2 : 1);
    cmdNext = new Command(GameStorage.texts[79], Command.SCREEN, GameMIDletAST.softKeyLayout + 1);
    cmdDelete = new Command(GameStorage.texts[80], Command.SCREEN, GameMIDletAST.softKeyLayout == 0 ? 2 : 1);
    // Always priority 1, so it takes the left key.
    cmdBlank = new Command(" ", Command.SCREEN, 1);

    repaintAll = true;
    repaintPart = true;

    // One row per state number from 0 to 25, with left and right slots; rows left null show no
    // soft keys.
    commandTable = new Command[26][2];

    // -1 means no logo has been shown yet; the splash steps it to 0, 1 and 2.
    logoIndex = -1;

    logoColors = new int[] { 0, 13434880, 0 };

    // Sized to the number of main-menu rows.
    dirtyRows = new boolean[GameMIDletAST.menuItemCount];

    // With softKeyLayout 1, the main action sits in slot 1 behind a blank slot 0; otherwise slot 0
    // holds it and slot 1 stays empty.
    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[2][0] = cmdBlank;
      commandTable[2][1] = cmdNext;
    } else {
      commandTable[2][0] = cmdNext;
    }

    // The play screen uses the opposite test: layout 0 puts Pause on the right behind a blank left
    // key.
    if (GameMIDletAST.softKeyLayout == 0) {
      commandTable[3][0] = cmdBlank;
      commandTable[3][1] = cmdPause;
    } else {
      commandTable[3][0] = cmdPause;
    }

    menuPause = MenuList.createList((short)176, font);

    pauseItems = new String[4];
    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[4][0] = cmdBlank;
      commandTable[4][1] = cmdNext;
    } else {
      commandTable[4][0] = cmdNext;
    }
    pauseItems[0] = GameStorage.texts[75];
    pauseItems[1] = GameStorage.texts[5];
    pauseItems[2] = GameStorage.texts[6];
    pauseItems[3] = GameStorage.texts[69];
    menuPause.items = pauseItems;

    // Until options is entered from a menu, Back there does nothing.
    optionsReturnScreen = -1;
    menuOptions = MenuList.createList((short)176, font);
    optionLabels = new String[1];
    commandTable[5][0] = cmdNext;
    commandTable[5][1] = cmdBack;
    // Sets each option label from its stored flag: 0 gives the off label.
    for (int i = 0; i < 1; i++) {
      optionLabels[i] = (GameStorage.readInt(0, 0, i) == 0 ? GameStorage.soundOffLabel[i] : GameStorage.soundOnLabel[i]);
    }
    menuOptions.items = optionLabels;

    menuLevelEnd = MenuList.createList((short)176, font);

    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[6][0] = cmdBlank;
      commandTable[6][1] = cmdNext;
    } else {
      commandTable[6][0] = cmdNext;
    }

    menuBonusEnd = MenuList.createList((short)176, font);
    menuBonusEnd.items = new String[] { GameStorage.texts[79] };

    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[7][0] = cmdBlank;
      commandTable[7][1] = cmdNext;
    } else {
      commandTable[7][0] = cmdNext;
    }

    menuClassicOver = MenuList.createChoice((short)176, font);

    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[8][0] = cmdBlank;
      commandTable[8][1] = cmdNext;
    } else {
      commandTable[8][0] = cmdNext;
    }
    menuClassicOver.items = new String[] { GameStorage.texts[74], GameStorage.texts[69] };

    menuSurvivalOver = MenuList.createChoice((short)176, font);

    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[9][0] = cmdBlank;
      commandTable[9][1] = cmdNext;
    } else {
      commandTable[9][0] = cmdNext;
    }
    menuSurvivalOver.items = new String[] { GameStorage.texts[74], GameStorage.texts[69] };

    // Name entry uses the bold font, at most 10 characters and 166 px of width.
    textInput = TextInput.create(titleFont, 10, 166);

    commandTable[10][0] = cmdNext;
    commandTable[10][1] = cmdDelete;

    menuLastChance = MenuList.createChoice((short)176, font);

    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[11][0] = cmdBlank;
      commandTable[11][1] = cmdNext;
    } else {
      commandTable[11][0] = cmdNext;
    }
    menuLastChance.items = new String[] { GameStorage.texts[72], GameStorage.texts[73] };

    classicNames = new String[8];
    classicScores = new String[8];
    survivalNames = new String[8];
    survivalTimes = new String[8];

    rankingsDirty = true;

    commandTable[12][0] = cmdNext;
    commandTable[12][1] = cmdBack;

    helpReturnScreen = -1;

    commandTable[13][0] = cmdNext;
    commandTable[13][1] = cmdBack;

    // Subtracts the title band, 32 px of arrows and spacing, and 10 px more. With rowHeight 16
    // this gives 208 - 60 - 10 = 138.
    helpViewHeight = (short)(208 - (6 + rowHeight + 6 + 32) - 10);
    helpLines = null;
    // The help text names the side of the key that confirms, matching where cmdNext goes for each
    // layout.
    if (GameMIDletAST.softKeyLayout == 0)
      helpLines = GameMIDletAST.wrapText(font, replaceSubstring(GameStorage.texts[53], "%U", "left"), 166, 2);
    else {
      helpLines = GameMIDletAST.wrapText(font, replaceSubstring(GameStorage.texts[53], "%U", "right"), 166, 2);
    }

    helpHeight = (short)(helpLines.length * lineHeight);
    // One position plus the overflow divided by lineGap, rounded up. With lineHeight 13, 20 lines
    // make 260 px; (260 - 138 + 11) / 12 = 11, giving 12 positions.
    helpMaxScroll = (short)(1 + (helpHeight - helpViewHeight + (lineGap - 1)) / lineGap);

    commandTable[14][0] = cmdNext;
    commandTable[14][1] = cmdBack;

    // About and reset share this fixed view height.
    viewHeight = 166;
    aboutLines = GameMIDletAST.wrapText(font, GameStorage.texts[57], 166, 2);

    aboutHeight = (short)(aboutLines.length * lineHeight);
    aboutMaxScroll = (short)(1 + (aboutHeight - viewHeight + (lineGap - 1)) / lineGap);

    menuReset = MenuList.createChoice((short)176, font);

    resetLines = GameMIDletAST.wrapText(font, GameStorage.texts[54], 166, 2);

    resetHeight = (short)(resetLines.length * lineHeight + menuReset.getHeight() + rowHeight);
    // No extra position is added here; resetPageCount adds it below.
    resetMaxScroll = (short)((resetHeight - viewHeight + (lineGap - 1)) / lineGap);
    // At least one page, even when the content fits and resetMaxScroll is 0 or less.
    resetPageCount = (short)(1 + (resetMaxScroll > 0 ? resetMaxScroll : 0));

    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[15][0] = cmdBlank;
      commandTable[15][1] = cmdNext;
    } else {
      commandTable[15][0] = cmdNext;
      commandTable[15][1] = cmdBack;
    }
    menuReset.items = new String[] { GameStorage.texts[72], GameStorage.texts[73] };

    menuExit = MenuList.createChoice((short)176, font);

    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[16][0] = cmdBlank;
      commandTable[16][1] = cmdNext;
    } else {
      commandTable[16][0] = cmdNext;
    }
    menuExit.items = new String[] { GameStorage.texts[72], GameStorage.texts[73] };

    commandTable[17][0] = cmdNext;
    commandTable[17][1] = cmdBack;
    // Neither game mode is chosen at start.
    gameMode = -2;
    levelProgress = new byte[3];
    levelTimes = new int[3];
    menuResume = MenuList.createChoice((short)176, font);
    commandTable[18][0] = cmdNext;
    commandTable[18][1] = cmdBack;

    menuResume.items = new String[] { GameStorage.texts[77], GameStorage.texts[71] };
    menuStartPoint = MenuList.createChoice((short)176, font);
    commandTable[19][0] = cmdNext;
    commandTable[19][1] = cmdBack;
    // The second start-point item stays empty until gunner selection fills it in.
    menuStartPoint.items = new String[] { GameStorage.formatTextWithArg(83, "1"), "" };
    // No gunner has been picked for the start-point screen yet.
    chosenGunner = -1;
    menuQuit = MenuList.createChoice((short)176, font);

    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[20][0] = cmdBlank;
      commandTable[20][1] = cmdNext;
    } else {
      commandTable[20][0] = cmdNext;
    }
    menuQuit.items = new String[] { GameStorage.texts[72], GameStorage.texts[73] };

    menuResult = MenuList.createList((short)176, font);
    menuResult.items = new String[] { GameStorage.texts[79] };

    if (GameMIDletAST.softKeyLayout == 1) {
      commandTable[21][0] = cmdBlank;
      commandTable[21][1] = cmdNext;
    } else
      commandTable[21][0] = cmdNext;
  }
}
