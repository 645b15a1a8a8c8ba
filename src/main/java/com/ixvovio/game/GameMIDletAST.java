/*
 * Starts the game, holds static state shared with Piece, and offers drawing and text helpers.
 * startApp loads the icon images, the texts, the record stores and the note table, then creates
 * the GameScreen, starts it and makes it current; pauseApp silences sound and hides the screen.
 * The static fields canvas, sound, images, midiNotes and midiDurations are what the static helpers
 * read, so playNote and setSound depend on loadMidi having built the SoundManager, and drawLines
 * reads canvas.state. Text is drawn by splitting it into words, wrapping them to a width and
 * drawing the lines inside the clip.
 */
package com.ixvovio.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameStorage;
import unnamed.SoundManager;

/**
 * Entry point. Setup runs once, guarded by firstStart, and the screen is built only while the
 * static canvas is still null.
 */
public class GameMIDletAST extends MIDlet {

   /**
    * Cleared after the first startApp, so a resume after pauseApp does not repeat setup.
    */
   public boolean firstStart = true;
   public static int softKeyLayout = 0;
   public static byte menuItemCount = 8;
   public String version = "1.0";
   private static boolean muted = false;
   private static Random random = new Random(System.currentTimeMillis());
   public static GameScreen canvas;
   public static SoundManager sound;
   /**
    * When true, Piece scales its fall step and animation time by the board's speedFactor instead
    * of using elapsed time directly.
    */
   public static boolean fastMode = false;
   public Display display;
   /**
    * One entry per note id 0 to 32, filled from pairs of bytes in /midiDat.dat; a value of -1
    * marks a note that playNote skips.
    */
   public static int[] midiNotes = new int[33];
   public static int[] midiDurations = new int[33];
   /**
    * Icons loaded from /50.png to /59.png; drawLines picks one by the digit after '#'.
    */
   public static Image[] images = new Image[10];

   public void startApp() {
      if (this.firstStart) {
         try {
            for (int imageIndex = 0; imageIndex < 10; imageIndex++) {
               // Index 0 loads /50.png and index 9 loads /59.png; a failure stops the loop and
               // leaves the later entries null, and setup still continues.
               GameMIDletAST.images[imageIndex] = Image.createImage(new StringBuffer("/5").append(imageIndex).append(".png").toString());
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         this.display = Display.getDisplay(this);
         this.firstStart = false;
         // The static canvas outlives this instance while the class stays loaded, so an existing
         // screen is not rebuilt.
         if (canvas == null) {
            this.initData();
            // initStorage must run before loadMidi: on first run it stores the value 1 that loadMidi
            // reads to decide whether sound starts enabled.
            initStorage();
            this.loadMidi();
            canvas = new GameScreen(this);
            // The splash starts before the screen is shown: showNotify in state 0 would start it
            // again on the emulator's thread while the display has no current screen yet.
            canvas.startGame();
            this.display.setCurrent(canvas);
         }
      }
   }

   /**
    * createRecordStores reports whether the stores were newly made, and only then is slot (0,0,0)
    * written, so a value saved on earlier runs is left as it is.
    */
   private static void initStorage() {
      boolean created;

      created = GameStorage.createRecordStores();
      if (created) {
         GameStorage.writeInt(0,0,0,1);
      }
   }

   /**
    * Loads the text table and rewrites entry 57 with the version filled in and two line breaks
    * appended; any exception ends the method quietly, so entry 57 may stay as loaded.
    */
   private void initData() {
      try {
         GameStorage.loadTexts();

         GameStorage.texts[57] = new StringBuffer().append(GameStorage.formatTextWithArg(57, this.version)).append("\n\n").toString();
      }
      catch(Exception e)
      {
         return;
      }
   }

   /**
    * Stops every playing sound and passes the hide event to the screen; the null checks cover a
    * pause that arrives before setup created them.
    */
   public final void pauseApp() {
      if (sound != null) {
         sound.stopAll();
      }
      if (canvas != null) {
         canvas.hideNotify();
      }
   }

   public final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   /**
    * Reads 33 note and duration byte pairs, then builds the SoundManager with them and with the
    * enabled flag read from storage. Each read is cast to byte, so a stored 255 and the
    * end-of-stream value both become -1. An IOException while reading skips creating the
    * SoundManager.
    */
   public final void loadMidi() {
      InputStream stream;

      stream = this.getClass().getResourceAsStream("/midiDat.dat");
      try {
         for (int noteIndex = 0; noteIndex < 33; noteIndex++) {
            GameMIDletAST.midiNotes[noteIndex] = (byte) stream.read();
            GameMIDletAST.midiDurations[noteIndex] = (byte) stream.read();
         }
         boolean enabled = GameStorage.readInt(0,0,0) == 1;
         GameMIDletAST.sound = new SoundManager(this);
         GameMIDletAST.sound.setNotes(GameMIDletAST.midiNotes, GameMIDletAST.midiDurations);
         GameMIDletAST.sound.enabled = enabled;
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * Note 0 plays even when muted, while other notes are dropped then. Notes whose table entry is
    * -1 are not sent on, and any exception, such as an id outside 0 to 32, is printed and ignored.
    */
   public static void playNote(int note) {
      try {
        if (GameMIDletAST.muted && note != 0)
           return;
        if (GameMIDletAST.midiNotes[note] != -1) {
            GameMIDletAST.sound.play(note);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
        return;
      }
    }

   /**
    * Turning sound off also stops whatever is playing; turning it on only allows later notes.
    */
   public static void setSound(boolean enabled) {
      GameMIDletAST.sound.enabled = enabled;
      if (!enabled) {
         GameMIDletAST.sound.stopAll();
      }
   }

   // Formats a number of seconds as m:ss
   public static String formatTime(int seconds) {
      // Seconds below 10 get a leading zero: 125 gives minutes 2 and remainder 5, so the result is
      // 2:05, and 600 gives 10:00.
      String secondsText;
      String minutesText = Integer.toString(seconds / 60);
      int remainder = seconds % 60;
      if (remainder < 10) {
         secondsText = Integer.toString(remainder);
         secondsText = new StringBuffer("0").append(secondsText).toString();
      } else {
         secondsText = Integer.toString(remainder);
      }

      return new StringBuffer(minutesText).append(":").append(secondsText).toString();
   }

   /**
    * Loads /<id>.png, for example id 7 gives /7.png; returns null when the resource cannot be
    * read, so callers must check the result.
    */
   public static Image loadImage(int id) {
      Image image;
      String path = new StringBuffer("/").append(Integer.toString(id)).append(".png").toString();
      try {
         image = Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         image = null;
      }

      return image;
   }

   /**
    * Takes the absolute value of a random int modulo bound; a bound of 0 makes the remainder throw
    * ArithmeticException.
    */
   public static int randomInt(int bound) {
      return Math.abs(random.nextInt())%bound;
   }

   // Draws a gradient as a series of one-pixel lines running from startColor to endColor (0xRRGGBB).
   // Each line is shifted by inset pixels per step; taper 0 shortens it on both ends, 1 only on the start.
   public static void fillGradient(Graphics graphics,
                                   boolean horizontal,
                                   int x,
                                   int y,
                                   int width,
                                   int height,
                                   int startColor,
                                   int endColor,
                                   int inset,
                                   int lineStep,
                                   int taper) {

      int startRed, startGreen, startBlue;  //components of the start color
      int endRed, endGreen, endBlue;  //components of the end color

      // Shifting left drops the higher bytes and the unsigned shift by 24 keeps one byte: for
      // 0x336699, red is 0x33, green 0x66 and blue 0x99.
      startRed = startColor << 8 >>> 24;
      startGreen = startColor << 16 >>> 24;
      startBlue = startColor << 24 >>> 24;
      endRed = endColor << 8 >>> 24;
      endGreen = endColor << 16 >>> 24;
      endBlue = endColor << 24 >>> 24;

      // Horizontal gradients draw one row per pixel of height, vertical ones one column per pixel
      // of width.
      int lineCount = horizontal ? height : width;
      int lineLength = horizontal ? width : height;
      if (lineCount <= 0) {
         return;
      }
      for (int line = 0; line < lineCount; line++) {
         int red = startRed;
         int green = startGreen;
         int blue = startBlue;
         if (lineCount != 1) {
            red += (line * (endRed - startRed)) / (lineCount - 1);
            green += (line * (endGreen - startGreen)) / (lineCount - 1);
            blue += (line * (endBlue - startBlue)) / (lineCount - 1);
         }

         graphics.setColor((red << 16) | (green << 8) | blue);

         int offset = inset * line;
         int length = lineLength - (1 - taper) * 2 * offset;
         if (horizontal) {
            // lineStep spaces the lines apart, so a value above 1 leaves gaps between them.
            graphics.fillRect(x + offset, y + lineStep * line, length, 1);
         } else {
            graphics.fillRect(x + lineStep * line, y + offset, 1, length);
         }
      }
   }

   /**
    * Draws lines one below the other with a one-pixel gap, skipping lines above the clip and
    * stopping at the first that would end below it, then restores the previous font. The returned
    * y is where the text would end if every line were drawn: 3 lines at y 20 in a 12-pixel font
    * return 20 + 13 * 3 = 59, even when clipping stopped early.
    */
   public static short drawLines(Graphics graphics, String[] lines, int x, int y, Font font) {
      Font previousFont = graphics.getFont();
      graphics.setFont(font);
      int clipY = graphics.getClipY();
      int clipHeight = graphics.getClipHeight();
      int startY = y;

      int line = 0;

      while (line < lines.length) {
         if (y + font.getHeight() > clipY + clipHeight) {
            break;
         }
         if (y >= clipY) {
            drawn:
            {
               // Icon lines are recognised only while the screen is in state 13; in any other
               // state a leading # is printed as text.
               if (GameMIDletAST.canvas.state == 13) {
                  // A line "#<digit>text" is drawn with the icon of that digit in front of the text
                  if (lines[line].startsWith("#")) {
                     // For "#3 Gold" the icon comes from images[3], drawn 5 pixels below y, and
                     // the trimmed text "Gold" starts 16 pixels right of x.
                     graphics.drawImage(GameMIDletAST.images[Integer.parseInt(lines[line].substring(1, 2))], x, y + 5, 0);
                     graphics.drawString(lines[line].substring(2).trim(), x + 16, y, 0);
                     break drawn;
                  }
               }

               graphics.drawString(lines[line].trim(), x, y, 0);
            }
         }

         // y also advances for lines skipped above the clip, so visible lines keep their places.
         y += font.getHeight() + 1;
         line += 1;
      }

      graphics.setFont(previousFont);
      return (short)(startY + (font.getHeight() + 1) * lines.length);
   }

   /**
    * Wraps with a 2-pixel margin, so the text fits in width - 2, and draws it through drawLines,
    * returning the same end y.
    */
   public static short drawWrappedText(Graphics graphics, String text, int x, int y, int width, Font
           font) {
      String[] lines;

      lines = wrapText(font, text, width, 2);
      return drawLines(graphics, lines, x, y, font);
   }

   // Breaks text into lines that fit into width minus margin; "\n" forces an empty line
   public static String[] wrapText(Font font, String text, int width, int margin) {

      int maxWidth = width - margin;
      String[] words = splitWords(text);
      int lineWidth = 0;
      Vector lines = new Vector();
      StringBuffer current = new StringBuffer();
      int i = 0;

      while (i < words.length) {
         String word = words[i];
         // A newline word closes the current line and adds an empty one: the words a, newline, b
         // give the lines "a", "" and "b".
         if (word.equals("\n")) {
            if (current.length() > 0) {
               lines.addElement(current.toString());
               current.delete(0,current.length());
            }
            lines.addElement("");
            lineWidth = 0;
         } else {

            int wordWidth = font.stringWidth(word);
            if (lineWidth + wordWidth <= maxWidth) {
               if (current.length() > 0) {
                   current.append(' ');
               }
               current.append(word);
               // lineWidth counts a space after each word, so a word fits only if it fits after
               // that space: in a 60-pixel area with 10-pixel spaces, words of 20 and 30 pixels
               // give 30 + 30 = 60 and share a line.
               lineWidth += wordWidth + font.charWidth(' ');
            } else {
               // A word that does not fit closes the line and becomes the first word of the next
               // one.
               lines.addElement(current.toString());
               current.delete(0,current.length());
               current.append(word);
               lineWidth = wordWidth + font.charWidth(' ');
            }
         }

         i += 1;
      }

      if (current.length() > 0) {
         lines.addElement(current.toString());
      }

      String[] result = new String[lines.size()];
      int lineIndex = 0;
      while (lineIndex < lines.size()) {

         result[lineIndex] = ((String)lines.elementAt(lineIndex));

         lineIndex += 1;
      }

      return result;
   }

   // Splits text at spaces; each "\n" becomes a word of its own
   public static String[] splitWords(String text) {
      Vector words = new Vector();
      StringBuffer current = new StringBuffer();

      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         if(ch != ' ') {

            // A newline first ends any pending word, so it never sticks to the text before it.
            if(ch == '\n' && current.length() > 0) {

               words.addElement(current.toString());
               current.delete(0,current.length());

            }

            current.append(ch);
            if (ch == '\n') {
               words.addElement(current.toString());
               current.delete(0, current.length());
               continue;
            }
         }

         if ((ch == ' ' || i == text.length() - 1) && current.length() > 0) {
            words.addElement(current.toString());
            current.delete(0,current.length());
         }
      }

      String[] result = new String[words.size()];

      for(int wordIndex=0; wordIndex<words.size();wordIndex++) {
         result[wordIndex] = ((String)words.elementAt(wordIndex));
      }

      return result;
   }
}
