import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
   @Test
   public void startAsksForSoundThenShowsLogoTitleAndMainMenu() throws Exception
   {
      GameDriver d = new GameDriver();
      d.step(2);
      assertEquals(0, d.scene());
      assertEquals("Yes", d.menu().leftLabel);
      d.keys(-7);
      assertFalse(SoundManager.isSoundOn());
      assertEquals(0, Storage.readRecord("GameEffect", 1)[0]);
      assertEquals(1, d.scene());
      d.step(52);
      assertEquals(2, d.scene());
      d.step(27);
      assertEquals(3, d.scene());
      d.keys(53);
      assertEquals(4, d.scene());
      assertEquals("Start game", d.menu().menuItems[0]);
   }
}
