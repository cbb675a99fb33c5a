import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing: it only lets MicroEmulator set up its headless device for the tests. */
public final class IdleMidlet extends MIDlet
{
   /**
    * The bodies stay empty because the tests build GameMidlet themselves.
    */
   protected void startApp()
   {
   }

   protected void pauseApp()
   {
   }

   protected void destroyApp(boolean unconditional)
   {
   }
}
