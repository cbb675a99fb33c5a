/**
 * Concrete game loop holding one GameState shared by every scene and an 11-slot scene table. The
 * constructor enters the initial scene, sets a 300 ms update delay and a 40 ms repaint delay, and
 * preloads images 38 and 2. Slots 4 and 10 are built only once, in the constructor.
 */
public final class Game extends GameLoop
{
	private GameState gameState;
	public byte       scene = 0;

	public Game(GameMidlet midlet, byte initialScene, short imageCount, short soundCount)
	{
		super(midlet, imageCount, soundCount);
		this.gameState = new GameState();
		this.scenes = new Scene[11];
		this.switchScene(initialScene);
		this.getScreen().layoutView(false, 0);
		this.setFrameDelay(300);
		this.getScreen().setFrameDelay(0x28);
        this.getRenderer().loadImage(38);
        this.getRenderer().loadImage(2);
        this.scenes[4] = new GameMenu(this, this.gameState);
        this.scenes[10] = new BattleScreen(this, this.gameState);
	}

	public final synchronized void switchScene(byte sceneIndex)
	{
		// remember the scene being left
		this.scene = this.sceneIndex;
		// Unless the state is 4 or 5, entering any slot other than 4 or 10 builds a fresh GameMenu
		// and discards the previous one.
		if ((this.gameState.state != 4) && (this.gameState.state != 5))
		{
			switch (sceneIndex)
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
	               this.scenes[sceneIndex] = new GameMenu(this, this.gameState);
				break;
			}
		}
		this.sceneIndex = sceneIndex;
		this.scenes[sceneIndex].onEnter();
	}
}
