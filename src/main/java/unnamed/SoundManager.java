/*
 * Plays one note at a time from the tables given to setNotes, indexed by note number, while
 * enabled is set. One tone Player is created lazily, reused for every note and released only by
 * stopAll. Any failure is printed and the note is skipped, so sound never stops the game.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;

/**
 * Plays single notes through the tone device. Where the host has no tone Player (MicroEmulator's
 * createPlayer returns null) Manager.playTone is used instead; such a tone cannot be stopped.
 */
public final class SoundManager {

   /**
    * False by default, so nothing plays until it is set.
    */
   public boolean enabled;
   // MIDI note numbers
   private int[]  notes;
   // Durations in 10 ms steps
   private int[]  durations;
   private Player player;


   public SoundManager(MIDlet midlet) {
   }

   public final void setNotes(int[] notes, int[] durations) {
      this.notes = notes;
      this.durations = durations;
   }

   public final void play(int note) {
      if (!this.enabled) {
         return ;
      }
      try {
         // The previous note is stopped so notes never overlap.
         this.stop();
         if (this.player == null) {
            this.player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
         }
         if (this.player == null) {
            Manager.playTone(this.notes[note], this.durations[note] * 10, 100);
            return ;
         }
         // A sequence can only be set on a REALIZED Player; TEMPO 50 (200 bpm) with RESOLUTION 120
         // makes one duration unit 10 ms.
         this.player.deallocate();
         this.player.realize();
         ((ToneControl)this.player.getControl("ToneControl")).setSequence(new byte[] {
            ToneControl.VERSION, 1, ToneControl.TEMPO, 50, ToneControl.RESOLUTION, 120,
            (byte)this.notes[note], (byte)this.durations[note] });
         this.player.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void stop() {
      if (this.player != null) {
         try {
            this.player.stop();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public final void stopAll() {
      if (this.player != null) {
         // Closing frees the tone device; the next play creates a new Player.
         this.player.close();
         this.player = null;
      }
   }
}
