// Plain stand-in for the Nokia Sound API interface com.nokia.mid.sound.SoundListener,
// a device API that no package registry serves.
package com.nokia.mid.sound;

public interface SoundListener
{
   void soundStateChanged(Sound sound, int event);
}
