// Plain stand-in for the Nokia Sound API class com.nokia.mid.sound.Sound, a device API
// that no package registry serves. There is no audio device here: it plays nothing, only keeps
// its state and tells its listener when play() or stop() changes it.
package com.nokia.mid.sound;

public class Sound
{
   public static final int SOUND_PLAYING = 0;
   public static final int SOUND_STOPPED = 1;
   public static final int SOUND_UNINITIALIZED = 3;

   private int state = SOUND_UNINITIALIZED;
   private SoundListener listener;

   public Sound(byte[] data, int type)
   {
      init(data, type);
   }

   public void init(byte[] data, int type)
   {
      state = SOUND_STOPPED;
   }

   public void setSoundListener(SoundListener l)
   {
      listener = l;
   }

   public void play(int loop)
   {
      // The loop count is ignored: unlike a device Sound, it never stops by itself.
      setState(SOUND_PLAYING);
   }

   public void stop()
   {
      setState(SOUND_STOPPED);
   }

   // Tells the listener only on a change, so a listener that answers "stopped" with play() cannot loop.
   private void setState(int s)
   {
      if (state != s)
      {
         state = s;
         if (listener != null)
         {
            listener.soundStateChanged(this, s);
         }
      }
   }
}
