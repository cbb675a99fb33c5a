/**
 * A scene of the game: GameLoop hands it the keys, the update ticks and the paints while it is
 * the current one.
 */
public interface Scene
{
   /**
    * GameLoop drives a scene only through these six calls.
    */
   public void onEnter();

   public void suspend();

   public void paint(ImageCache g);

   public void onKeyPressed(int keyCode);

   public void onKeyReleased(int keyCode);

   public void update();
}
