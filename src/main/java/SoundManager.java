/*
 * Plays sounds from a packed archive and controls vibration, all through static state, with at
 * most one sound tracked as current. Sounds load on first play. The single instance acts as
 * listener and restarts a looping sound when it stops. The sound and vibration switches persist in
 * the GameEffect record store; they are read when the manager is constructed and rewritten on
 * every change.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public final class SoundManager implements SoundListener
{
   private static boolean soundOn = true;
   private static boolean vibraOn = false;
   private static Sound[] sounds;
   /**
    * -1 means nothing is current; stopSound and stopAll reset it to this value.
    */
   private static int currentIndex = -1;
   private static SoundManager instance;
   private static boolean looping;

   protected SoundManager(short count)
   {
      sounds = new Sound[count];
      loadSettings();
      // Must be set before the first playSound, because loaded sounds register it as their
      // listener.
      instance = this;
   }

   // Loads one sound from the packed archive: an entry count, an offset table, then the data.
   private static void loadSound(int index)
   {
      try
      {
         DataInputStream dis = Storage.openResource("/sound.dat");
         // The offset table has one more entry than the count, so entry index+1 bounds the data of
         // index; offsets count from the end of the table. Any failure is swallowed and leaves the
         // slot null.
         int[] offsets = new int[dis.readInt() + 1];
         for (int i = 0; i < offsets.length; i++)
         {
            offsets[i] = dis.readInt();
         }
         byte[] data = new byte[offsets[index + 1] - offsets[index]];
         dis.skip(offsets[index]);
         dis.readFully(data);
         sounds[index] = new Sound(data, 1);
         sounds[index].init(data, 1);
         sounds[index].setSoundListener(instance);
         dis.close();
      }
      catch (Exception e)
      {
      }
   }

   public static final void playSound(int index, boolean loop)
   {
      if (soundOn)
      {
         try
         {
            // Asking to loop the sound that is already current does nothing, so repeated calls do
            // not restart it; a one-shot request always restarts.
            if ((currentIndex != index) || (!loop))
            {
               if (currentIndex != -1)
               {
                  // Stopping first sets looping false, so the listener will not restart the old
                  // sound.
                  stopSound(currentIndex);
               }
               if (sounds[index] == null)
               {
                  loadSound(index);
               }
               looping = loop;
               if (loop)
               {
                  // If the load failed, the null slot throws here and the catch swallows it,
                  // leaving currentIndex at -1.
                  sounds[index].play(0);
               }
               else
               {
                  sounds[index].play(1);
               }
               currentIndex = index;
            }
         }
         catch (Exception e)
         {
         }
      }
   }

   public static final void stopSound(int index)
   {
      // Stops a sound only when the given index is current and loaded, but clears currentIndex in
      // every case.
      if ((index != -1) && (currentIndex == index) && (sounds[index] != null))
      {
         looping = false;
         sounds[index].stop();
      }
      currentIndex = -1;
   }

   public static final void stopAll()
   {
      for (int i = 0; i < sounds.length; i++)
      {
         if (sounds[i] != null)
         {
            looping = false;
            sounds[i].stop();
         }
      }
      currentIndex = -1;
   }

   public static final void vibrate()
   {
      if (vibraOn)
      {
         try
         {
            DeviceControl.startVibra(100, 200L);
         }
         catch (Exception e)
         {
         }
      }
   }

   private static void loadSettings()
   {
      // Record 1 holds the sound switch and record 2 the vibration switch. A first run creates
      // them with sound on and vibration off, matching the field defaults.
      if (Storage.recordStoreExists("GameEffect"))
      {
         byte[] soundSetting = Storage.readRecord("GameEffect", 1);
         byte[] vibraSetting = Storage.readRecord("GameEffect", 2);
         // These setters also rewrite the records with the values just read.
         setSoundOn(soundSetting[0] != 0);
         setVibraOn(vibraSetting[0] != 0);
      }
      else
      {
         Storage.createRecordStore("GameEffect");
         Storage.addRecord("GameEffect", new byte[] { 1 });
         Storage.addRecord("GameEffect", new byte[1]);
      }
   }

   public static final boolean isSoundOn()
   {
      return soundOn;
   }

   public static final void setSoundOn(boolean on)
   {
      Storage.setRecord("GameEffect", 1, new byte[]{ (byte)(on ? 1 : 0) });
      soundOn = on;
      if (!on)
      {
         stopSound(currentIndex);
      }
   }

   public static final void setVibraOn(boolean on)
   {
      Storage.setRecord("GameEffect", 2, new byte[]{ (byte)(on ? 1 : 0) });
      vibraOn = on;
   }

   public final void soundStateChanged(Sound s, int mode)
   {
      // Restarts only the current sound, only while looping and only when it reports stopped;
      // every stop path clears looping first.
      if ((looping) && (mode == Sound.SOUND_STOPPED) && (sounds[currentIndex] != null) && (s.equals(sounds[currentIndex])))
      {
         s.play(0);
      }
   }
}
