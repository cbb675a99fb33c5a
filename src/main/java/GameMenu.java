/*
 * Drives every menu and text screen by switching on the game's current scene number: sound prompt
 * (0), splash image (1), title (2), "Press any key" (3), the main menu and its sub-screens (4),
 * settings (5), instructions and about text (6, 7), and the scrolling story and ending texts (8,
 * 9). onEnter builds the labels and item lists for the scene just entered. onKeyPressed records
 * the key and routes it to onFireKey, onLeftSoftKey or cursor moves. update acts on held keys and
 * on timeouts counted in painted frames, and paint draws the scene and advances auto-scroll. Text
 * screens share one scroll state: setScrollItems resets it, paintScroll measures and draws it, and
 * scrollBy and isScrollAtEnd depend on those measurements.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

public final class GameMenu implements Scene
{

	/**
	 * Caches the screen size once, so later layout math assumes the screen does not change size
	 * while this scene object lives.
	 */
	public GameMenu(GameLoop gameloop, GameState gamestate)
	{
		lastKeyCode = 0;
		scrollDrawn = false;
		scrollClamped = false;
		difficultyNames = (new String[] {
			"Easy", "Normal", "Hard", "Super hard"
		});
		// Holds 45 symbols, so each password digit is an index from 0 to 44; update wraps digits
		// inside that range.
		passwordAlphabet = (new char[] {
			'.', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 
			'J', 'K', 'L', 'O', 'P', 'R', 'T', 'U', 'V', 'X', 
			'Y', '0', '1', '2', '3', '4', '5', '6', '7', '8', 
			'9', ',', '!', ':', '\'', '-', '?', '+', '/', '@', 
			'#', '*', '%', '(', ')'
		});
		game = gameloop;
		gameState = gamestate;
		screenWidth = gameloop.getScreen().getWidth();
		screenHeight = gameloop.getScreen().getHeight();
		gameloop.getScreen().layoutView(false, 0);
	}

	public final void onEnter()
	{
		// scroll areas: x, top, scroll bar x, bottom, line height
		int areas[][] = {
			{
				(screenWidth - 176) / 2 + 20, (screenHeight - 208) / 2 + 10, (screenWidth - 176) / 2 + 170, (screenHeight - 208) / 2 + 175, 9
			}, {
				(screenWidth - 176) / 2 + 12, (screenHeight - 208) / 2 + 142, (screenWidth - 176) / 2 + 164, (screenHeight - 208) / 2 + 175, 9
			}, {
				(screenWidth - 176) / 2 + 14, 35, (screenWidth - 176) / 2 + 168, screenHeight - 30, 9
			}
		};
		paintCount = 0;
		// Restores the last menu position kept in the shared game state, so returning to the main
		// menu lands on the item chosen before.
		selectedIndex = gameState.lastSelection;
		subIndex = 0;
		screenMode = 0;
		leftLabel = "";
		rightLabel = "";
		game.getScreen().layoutView(false, 0);
		switch (game.getScene())
		{
		case 0:
			leftLabel = "Yes";
			rightLabel = "No";
			// The stage list is filled here, on the first scene, so the free-battle picker in
			// scene 4 can index gameState.stageNames later.
			loadStoryList();
			return;

		case 2:
		case 3:
			break;

		case 4:
			screenMode = 0;
			leftLabel = "Select";
			rightLabel = "Exit";
			// A positive saveStage offers loading; otherwise the first row is a "---" placeholder
			// that onFireKey matches to no action.
			if(gameState.saveStage > 0)
				legendItems = (new String[] {
					new StringBuffer().append("Load game: Stage ").append(Math.abs(gameState.saveStage)).toString(), "Legend mode", "Free battles", "Erase save"
				});
			else
				legendItems = (new String[] {
					"---", "Legend mode", "Free battles", "Erase save"
				});
			// State 7 adds "Resume game" at the top, shifting every other item down by one;
			// onFireKey matches items by text, not by position, so the shift is harmless there.
			if(gameState.state == 7)
				menuItems = (new String[] {
					"Resume game", "Start game", "Password", "Settings", "Instructions", "About"
				});
			else
				menuItems = (new String[] {
					"Start game", "Password", "Settings", "Instructions", "About"
				});
			break;

		case 5:
			menuItems = (new String[] {
				difficultyNames[gameState.difficulty], SoundManager.isSoundOn() ? "On" : "Off"
			});
			// The wrap width leaves a margin equal to the left inset of area 2 on both sides.
			textLines = gameState.font.wrapLines("Select difficulty before you start game.".toCharArray(), screenWidth - areas[2][0] * 2);
			leftLabel = "Select";
			rightLabel = "Confirm";
			return;

		case 6:
		case 7:
			// Both texts go into the clamped scroll area 2, so the user scrolls them with up and
			// down and they stop at the last line.
			menuItems = gameState.font.wrapLines((game.getScene() != 7 ? "There are 12 battles. Different classes of warriors exhibit various talents and trick points.\n\nThe Level will be upgraded after a winning hand of a battle. The size of active sphere for attacks will be enlarged when level up is archieved. \n\nStrengthen your attack by encircling an enemy.  Stand next to your comrades to help lessen the injury level from the enemies. \n\nYou can attain extra difficulty settings if you have completed all stages.\n\nHP: Hit Point\nTP: Trick Point\nLV: Level\nEXP: Experience\nSTR: Strength\nDEF: Defense\n\nKeys:\n2/Up   : Up\n8/Down : Down\n4/Left : Left\n6/Right: Right\n#/5/Fire : Confirm\n0      : Cancel\n*      : Browse game menu in battle\n9      : Next warrior\nLeft soft key: Main menu\nRight soft key: Pause menu" : "Sample Studio\nLegend Of 3 Empires\nV.1.0.0\n\nProgram by Sample Studio.\n(C)Sample Studio 2005.\nAll rights reserved.").toCharArray(), screenWidth - areas[2][0] * 2);
			setScrollItems(menuItems, true, areas[2]);
			rightLabel = "Back";
			return;

		case 9:
			// The ending scene silences any playing sound before sharing the story-text setup
			// below.
			SoundManager.stopAll();
			// fall through to the story text
		case 8:
			menuItems = gameState.font.wrapLines((game.getScene() != 8 ? "\n\n\n\n\nThe Sun army was defeated. It marked the significance of the rise of Liu Bei and it stimulated the phenomena of 3 empires in ancient China." : "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n          --- STORY ---\n\nThe rise of warlords in late Han dynasty became a blow to the legitimacy.\n\nCao Cao and Sun Quan developed their spheres of influence. The legitimate ruler, Liu Bei started to retrieve legitimacy with his wise director, Zhuge Liang...").toCharArray(), screenWidth - areas[0][0] * 2);
			// Both story texts use unclamped scrolling, so the offset can pass scrollMin until the
			// whole text has left the area, which is what isScrollAtEnd waits for.
			setScrollItems(menuItems, false, game.getScene() != 8 ? areas[1] : areas[0]);
			leftLabel = game.getScene() == 8 ? "Start" : "Finish";
			return;

		default:
			return;
		}
		// Only scenes 2, 3 and 4 break out of the switch and reach this check; every other case
		// returns first.
		if(game.getScene() == 2 || ((Game)game).scene == 10)
			SoundManager.playSound(0, true);
	}

	/**
	 * Runs once per game tick, so a held key repeats its effect every tick until onKeyReleased
	 * clears lastKeyCode.
	 */
	public final void update()
	{
		switch(game.getScene())
		{
		case 4:
			if(screenMode != 5)
				break;
			switch(lastKeyCode)
			{
			case -2:
			case 56:
				// Down raises the digit under the cursor and wraps 44 to 0; up lowers it and wraps
				// 0 to 44, matching the 45-symbol alphabet.
				passwordDigits[selectedIndex]++;
				if(passwordDigits[selectedIndex] > 44)
					passwordDigits[selectedIndex] = 0;
				break;

			case -1:
			case 50:
				passwordDigits[selectedIndex]--;
				if(passwordDigits[selectedIndex] < 0)
					passwordDigits[selectedIndex] = 44;
				break;

			default:
				break;
			}
			break;

		case 2:
			// paintCount grows in paint, so these timeouts count drawn frames: 25 frames of title
			// before the "Press any key" screen, and 50 frames of splash before the title.
			if(paintCount > 25)
			{
				game.switchScene((byte)3);
				return;
			}
			break;

		case 1:
			if(paintCount > 50)
			{
				game.switchScene((byte)2);
				return;
			}
			break;

		case 6:
			switch(lastKeyCode)
			{
			case -1:
			case 50:
				// Up moves the text down by one 9-pixel line and down moves it up; onKeyPressed
				// also scrolls once on the press itself.
				scrollBy(9);
				break;

			case -2:
			case 56:
				scrollBy(-9);
				break;
			}
			break;

		case 8:
			// The story leaves for scene 10 and the ending for the main menu once the text has
			// scrolled fully out of its area.
			if(isScrollAtEnd())
			{
				game.switchScene((byte)10);
				return;
			}
			break;

		case 9:
			if(isScrollAtEnd())
			{
				game.switchScene((byte)4);
				return;
			}
			break;

		default:
			break;
		}
	}

	public final void suspend()
	{
	}

	public final void onKeyReleased(int keyCode)
	{
		// Clearing the key stops held-key effects in update and the faster story scrolling in
		// paint.
		lastKeyCode = 0;
	}

	public final void onKeyPressed(int keyCode)
	{
		lastKeyCode = keyCode;
		switch(game.getScene())
		{
		default:
			break;

		case 3:
			// Any key at all leaves the "Press any key" screen for the main menu.
			game.switchScene((byte)4);
			break;

		case 0:
			// Key -6 answers "Yes" and -7 answers "No", matching the left and right labels set in
			// onEnter.
			if(keyCode == -6)
			{
				SoundManager.setSoundOn(true);
				game.switchScene((byte)1);
			} else
			if(keyCode == -7)
			{
				SoundManager.setSoundOn(false);
				game.switchScene((byte)1);
			}
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			switch(keyCode)
			{
			// Key -7 and '0' both back out through onLeftSoftKey, while -6, -5, '#' and '5'
			// confirm through onFireKey.
			case -7:
			case 48:
				onLeftSoftKey();
				break;

			case -6:
			case -5:
			case 35:
			case 53:
				onFireKey();
				break;

			case -4:
			case 54:
				// In settings, right acts as confirm: it raises the difficulty on row 0 and
				// toggles sound on row 1.
				if(5 == game.getScene())
					onFireKey();
				// In password editing, left and right move the cursor across the 13 digits, from
				// index 0 to 12.
				if(screenMode == 5 && selectedIndex < 12)
					selectedIndex++;
				break;

			case -3:
			case 52:
				// In settings, left lowers the difficulty down to 0 on row 0, and on row 1 it
				// toggles sound just as right does.
				if(5 == game.getScene())
					if(subIndex == 0)
					{
						if(gameState.difficulty > 0)
						{
							gameState.difficulty--;
							menuItems[0] = difficultyNames[gameState.difficulty];
						}
					} else
					{
						onFireKey();
					}
				if(screenMode == 5 && selectedIndex > 0)
					selectedIndex--;
				break;

			case -2:
			case 56:
				switch(screenMode)
				{
				case 0:
				case 1:
					// The list length bounds both cursors; in settings only subIndex moves, and
					// with two rows it stays at 0 or 1.
					if(5 != game.getScene() && selectedIndex < (screenMode == 1 ? legendItems : menuItems).length - 1)
						selectedIndex++;
					if(subIndex < (screenMode == 1 ? legendItems : menuItems).length - 1)
						subIndex++;
					if(6 == game.getScene())
						scrollBy(-9);
					break;

				case 4:
					// The password choice screen has two rows, so down only moves from 0 to 1.
					if(selectedIndex == 0)
						selectedIndex++;
					break;

				case 2:
					// The free-battle cursor is bounded by the stage list loaded in loadStoryList.
					if(5 != game.getScene() && selectedIndex < gameState.stageNames.length - 1)
						selectedIndex++;
					break;

				case 3:
				default:
					break;
				}
				break;

			case -1:
			case 50:
				switch(screenMode)
				{
				case 1:
				case 2:
				case 0:
				case 4:
					// Mode 3, the erase confirmation, has no cursor, so up and down do nothing
					// there.
					if(5 != game.getScene() && selectedIndex > 0)
						selectedIndex--;
					if(subIndex > 0)
						subIndex--;
					if(6 == game.getScene())
						scrollBy(9);
					break;

				case 3:
				default:
					break;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Each call counts a frame in paintCount; the timeouts in update and the delayed images here
	 * depend on that count.
	 */
	public final void paint(ImageCache gfx)
	{
		int arrowY = 0;
		System.gc();
		game.getScreen().layoutView(false, 0);
		paintCount++;
		switch(game.getScene())
		{
		default:
			break;

		case 0:
			// The sound prompt is drawn from the second frame onward.
			if(paintCount > 1)
			{
				gfx.setArgbColor(0xff714a03);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
				(new UiPainter()).drawPanel(gfx, (screenWidth - 110) / 2, (screenHeight - 24) / 2 - 1, 110, 24);
				gameState.font.drawAligned(gfx, screenWidth / 2, screenHeight / 2 - 3, "Enable sound?", (byte)1);
			}
			break;

		case 1:
			gfx.setArgbColor(-1);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.drawImage(35, (screenWidth - gfx.imageWidth(35)) / 2, (screenHeight - gfx.imageHeight(35)) / 2);
			break;

		case 2:
		case 3:
		case 4:
		case 8:
		case 9:
			// Fills the screen with strips half a tile high, each clipped to the top half of the
			// tile at its own position; with a 40-pixel tile on a 208-pixel screen that is (208 /
			// 40 + 1) * 2 = 12 strips of 20 pixels.
			for(int row = 0; row < (screenHeight / gfx.imageHeight(2) + 1) * 2; row++)
			{
				gfx.setClipRect(0, (row * gfx.imageHeight(2)) / 2, screenWidth, gfx.imageHeight(2) / 2);
				for(int col = 0; col < screenWidth / gfx.imageWidth(2) + 1; col++)
					gfx.drawImage(2, col * gfx.imageWidth(2), (row * gfx.imageHeight(2)) / 2);

			}

			gfx.setClipRect(0, 0, screenWidth, screenHeight);
			gfx.drawImage(6, (screenWidth - 176) / 2, (screenHeight - 208) / 2);
			// On the title scene the image is held back for the first 10 frames; on the other
			// scenes it shows at once.
			if(paintCount > 10 || game.getScene() != 2)
				gfx.drawImage(43, (screenWidth - gfx.imageWidth(43)) / 2, (screenHeight - 208) / 2 + 10);
			switch(game.getScene())
			{
			case 3:
				(new UiPainter()).drawPanel(gfx, (screenWidth - 110) / 2, (screenHeight + 208) / 2 - 35 - 1 - (25 - gameState.font.getHeight()) / 2, 110, 25);
				// Shows the prompt during the second half of each 600 ms period, so it blinks.
				if(System.currentTimeMillis() % 600L > 300L)
					gameState.font.drawAligned(gfx, screenWidth / 2, (screenHeight + 208) / 2 - 35, "Press any key", (byte)1);
				break;

			default:
				break;

			case 8:
				gfx.drawImage(6, (screenWidth - 176) / 2, (screenHeight - 208) / 2);
				(new UiPainter()).drawPanel(gfx, (screenWidth - 176) / 2 + 10, (screenHeight - 208) / 2 + 10, 156, 178);
				paintScroll(gfx);
				// Repaints the frame and panel inside a 20-pixel strip at the top so story lines
				// scrolled up there are covered.
				gfx.setClipRect((screenWidth - 176) / 2, (screenHeight - 208) / 2, screenWidth, 20);
				gfx.drawImageAligned(6, (screenWidth - 176) / 2, (screenHeight - 208) / 2, gfx.imageWidth(6), 20, 0, 0);
				(new UiPainter()).drawPanel(gfx, (screenWidth - 176) / 2 + 10, (screenHeight - 208) / 2 + 10, 156, 178);
				// Auto-scrolls 3 pixels per frame, or 8 while down is held.
				int storyDelta = -3;
				if(lastKeyCode == 56 || lastKeyCode == -2)
					storyDelta -= 5;
				scrollBy(storyDelta);
				break;

			case 9:
				// Same tiling as above, but drawn half a tile higher, so each strip shows the
				// lower half of the tile.
				for(int row = 0; row < (screenHeight / gfx.imageHeight(2) + 1) * 2; row++)
				{
					gfx.setClipRect(0, (row * gfx.imageHeight(2)) / 2, screenWidth, gfx.imageHeight(2) / 2);
					for(int col = 0; col < screenWidth / gfx.imageWidth(2) + 1; col++)
						gfx.drawImage(2, col * gfx.imageWidth(2), ((row - 1) * gfx.imageHeight(2)) / 2);

				}

				gfx.setClipRect(0, 0, screenWidth, screenHeight);
				gfx.drawImage(24, (screenWidth - gfx.imageWidth(24)) / 2, (screenHeight - 208) / 2 + 2);
				// The three images appear one after another at frames 11, 17 and 23.
				if(paintCount > 10)
					gfx.drawImage(25, (screenWidth - 176) / 2 + 67, (screenHeight - 208) / 2 + 45);
				if(paintCount > 16)
					gfx.drawImage(26, (screenWidth - 176) / 2 + 5, (screenHeight - 208) / 2 + 47);
				if(paintCount > 22)
					gfx.drawImage(27, (screenWidth - 176) / 2 + 105, (screenHeight - 208) / 2 + 71);
				(new UiPainter()).drawPanel(gfx, (screenWidth - 176) / 2 + 2, (screenHeight - 208) / 2 + 133, 172, 55);
				paintScroll(gfx);
				// The ending scrolls 1 pixel per frame, or 4 while down is held.
				int endingDelta = -1;
				if(lastKeyCode == 56 || lastKeyCode == -2)
					endingDelta -= 3;
				scrollBy(endingDelta);
				break;

			case 4:
				switch(screenMode)
				{
				case 0:
					(new UiPainter()).drawPanel(gfx, (screenWidth - 110) / 2, (screenHeight + 208) / 2 - 35 - 1 - (25 - gameState.font.getHeight()) / 2, 110, 25);
					gameState.font.drawAligned(gfx, screenWidth / 2, (screenHeight + 208) / 2 - 35, menuItems[selectedIndex], (byte)1);
					// Arrows above and below the single shown item appear only when there are more
					// items in that direction.
					if(selectedIndex > 0)
						gfx.drawImageAnchored(1, (screenWidth - 10) / 2, ((screenHeight + 208) / 2 - 35 - 1 - (25 - gameState.font.getHeight()) / 2) - 7, 10, 6, -6, -2, DirectGraphics.FLIP_VERTICAL);
					if(selectedIndex < menuItems.length - 1)
						gfx.drawImageAligned(1, (screenWidth - 10) / 2, ((screenHeight + 208) / 2 - 35 - 1 + (25 + gameState.font.getHeight()) / 2) + 1, 10, 6, -6, -2);
					break;

				case 1:
				{
					(new UiPainter()).drawPanel(gfx, (screenWidth - 150) / 2, (screenHeight + 208) / 2 - 20 - 49, 150, 49);
					for(int j = 0; j < legendItems.length; j++)
						gameState.font.drawAligned(gfx, screenWidth / 2, ((screenHeight + 208) / 2 - 20 - 49 + 10) + 8 * j, legendItems[j], (byte)1);

					// Rows are 8 pixels apart, so the cursor moves 8 pixels per selected index.
					int cursorY = ((screenHeight + 208) / 2 - 21 - 49 + 8) + 8 * selectedIndex;
					gfx.drawImageAligned(1, screenWidth / 2 - 65, cursorY, 6, 10, 0, 0);
					break;
				}

				case 4:
				{
					(new UiPainter()).drawPanel(gfx, (screenWidth - 150) / 2, (screenHeight + 208) / 2 - 20 - 33, 150, 33);
					gameState.font.drawAligned(gfx, screenWidth / 2, (screenHeight + 208) / 2 - 20 - 33 + 10, "Import team", (byte)1);
					gameState.font.drawAligned(gfx, screenWidth / 2, ((screenHeight + 208) / 2 - 20 - 33 + 10) + 8, "Export team", (byte)1);
					int cursorY = ((screenHeight + 208) / 2 - 21 - 33 + 8) + 8 * selectedIndex;
					gfx.drawImageAligned(1, screenWidth / 2 - 65, cursorY, 6, 10, 0, 0);
					break;
				}

				case 2:
					// A non-positive freeBattles count shows the locked notice instead of the
					// stage picker; onFireKey refuses to start a battle in the same case.
					if(gameState.freeBattles > 0)
					{
						(new UiPainter()).drawPanel(gfx, (screenWidth - 160) / 2, (screenHeight + 208) / 2 - 38 - 1 - (23 - gameState.font.getHeight()) / 2, 160, 23);
						gameState.font.drawText(gfx, (screenWidth - 160) / 2 + 11, (screenHeight + 208) / 2 - 38 - 1, gameState.stageNames[selectedIndex]);
						if(selectedIndex > 0)
							gfx.drawImageAnchored(1, (screenWidth - 10) / 2, ((screenHeight + 208) / 2 - 38 - 1 - (23 - gameState.font.getHeight()) / 2) - 7, 10, 6, -6, -2, DirectGraphics.FLIP_VERTICAL);
						if(selectedIndex < gameState.stageNames.length - 1)
							gfx.drawImageAligned(1, (screenWidth - 10) / 2, ((screenHeight + 208) / 2 - 38 - 1 + (23 + gameState.font.getHeight()) / 2) + 1, 10, 6, -6, -2);
					} else
					{
						(new UiPainter()).drawPanel(gfx, (screenWidth - 150) / 2, (screenHeight + 208) / 2 - 38 - 1 - (33 - gameState.font.getHeight()) / 2, 150, 33);
						gameState.font.drawText(gfx, (screenWidth - 150) / 2 + 13, (screenHeight + 208) / 2 - 42 - 1, "Finish Legend mode");
						gameState.font.drawText(gfx, (screenWidth - 150) / 2 + 13, (screenHeight + 208) / 2 - 34 - 1, "once to unlock this.");
					}
					break;

				case 7:
				case 8:
					(new UiPainter()).drawPanel(gfx, (screenWidth - 150) / 2, (screenHeight + 208) / 2 - 20 - 49, 150, 49);
					gameState.font.drawText(gfx, (screenWidth - 150) / 2 + 12, (screenHeight + 208) / 2 - 20 - 49 + 9, screenMode != 7 ? "Import succeeded." : "Password invalid.");
					gameState.font.drawText(gfx, (screenWidth - 150) / 2 + 12, (screenHeight + 208) / 2 - 20 - 49 + 18, screenMode != 7 ? "Choose Legend mode or" : "Source game must uses");
					gameState.font.drawText(gfx, (screenWidth - 150) / 2 + 12, (screenHeight + 208) / 2 - 20 - 49 + 27, screenMode != 7 ? "Free battle to use" : "same characters. Please");
					gameState.font.drawText(gfx, (screenWidth - 150) / 2 + 12, (screenHeight + 208) / 2 - 20 - 49 + 36, screenMode != 7 ? "this team." : "check and try again.");
					break;

				case 3:
				{
					(new UiPainter()).drawPanel(gfx, (screenWidth - 120) / 2, (screenHeight + 208) / 2 - 20 - 41, 120, 41);
					String lines[] = {
						"This will erase", "saved game,", "are you sure?"
					};
					for(int j = 0; j < lines.length; j++)
						gameState.font.drawAligned(gfx, screenWidth / 2, ((screenHeight + 208) / 2 - 20 - 41 + 10) + 8 * j, lines[j], (byte)1);

					break;
				}

				case 5:
				case 6:
					// Rebuilt from the digits every frame while editing; in export mode the text
					// set by onFireKey is shown as is.
					if(screenMode == 5)
						passwordText = (new StringBuffer().append("").append(passwordAlphabet[passwordDigits[0]]).append(passwordAlphabet[passwordDigits[1]]).append(passwordAlphabet[passwordDigits[2]]).append(passwordAlphabet[passwordDigits[3]]).append(passwordAlphabet[passwordDigits[4]]).append(passwordAlphabet[passwordDigits[5]]).append(passwordAlphabet[passwordDigits[6]]).append(passwordAlphabet[passwordDigits[7]]).append(passwordAlphabet[passwordDigits[8]]).append(passwordAlphabet[passwordDigits[9]]).append(passwordAlphabet[passwordDigits[10]]).append(passwordAlphabet[passwordDigits[11]]).append(passwordAlphabet[passwordDigits[12]]).toString());
					(new UiPainter()).drawPanel(gfx, (screenWidth - 150) / 2, (screenHeight + 208) / 2 - 20 - 33, 150, 33);
					gameState.font.drawAligned(gfx, screenWidth / 2, (screenHeight + 208) / 2 - 20 - 33 + 10, "Password:", (byte)1);
					gameState.font.drawAligned(gfx, screenWidth / 2, ((screenHeight + 208) / 2 - 20 - 33 + 10) + 8, passwordText, (byte)1);
					if(paintCount % 2 == 0 && screenMode == 5)
					{
						// blinking cursor under the digit being edited
						gfx.setArgbColor(0xffff0000);
						// The underline spans from the width of the text before the cursor to the
						// width including the cursor's symbol, offset by the centred start, and
						// shows only on even frames.
						gfx.drawLine(((screenWidth - gameState.font.textWidth(passwordText)) / 2 + gameState.font.textWidth(passwordText.substring(0, selectedIndex)) + 1), (((screenHeight + 208) / 2 - 20 - 33 + 10) + 8 + 6), ((screenWidth - gameState.font.textWidth(passwordText)) / 2 + gameState.font.textWidth(passwordText.substring(0, selectedIndex + 1))), (((screenHeight + 208) / 2 - 20 - 33 + 10) + 8 + 6));
					}
					break;
				}
				break;
			}
			break;

		case 5:
			gfx.drawImage(6, (screenWidth - 176) / 2, (screenHeight - 208) / 2);
			(new UiPainter()).drawWindow(gfx, (screenWidth - 176) / 2, 8, 176, screenHeight - 25);
			gameState.font.drawAligned(gfx, screenWidth / 2, 22, "Settings", (byte)1);
			gameState.font.drawAligned(gfx, screenWidth / 2 - 40, screenHeight / 2 - 34, "Difficulty", (byte)1);
			gameState.font.drawAligned(gfx, screenWidth / 2 + 40, screenHeight / 2 - 34, menuItems[0], (byte)1);
			gameState.font.drawAligned(gfx, screenWidth / 2 - 40, screenHeight / 2 - 21, "Sound", (byte)1);
			gameState.font.drawAligned(gfx, screenWidth / 2 + 40, screenHeight / 2 - 21, menuItems[1], (byte)1);
			// The arrow row follows subIndex, sitting 13 pixels lower for each settings row.
			switch(subIndex)
			{
			case 0:
				arrowY = screenHeight / 2 - 36;
				break;

			case 1:
				arrowY = screenHeight / 2 - 23;
				break;

			case 2:
				arrowY = screenHeight / 2 - 10;
				break;
			}
			gfx.drawImageAnchored(1, screenWidth / 2 + 40 - gameState.font.textWidth(menuItems[subIndex]) / 2 - 8, arrowY, 6, 10, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
			gfx.drawImageAligned(1, screenWidth / 2 + 40 + gameState.font.textWidth(menuItems[subIndex]) / 2 + 3, arrowY, 6, 10, 0, 0);
			// All help lines start at the x that centres the first line.
			for(int j = 0; j < textLines.length; j++)
				gameState.font.drawText(gfx, (screenWidth - gameState.font.textWidth(textLines[0])) / 2, screenHeight / 2 + 10 + j * 8, textLines[j]);

			break;

		case 6:
		case 7:
			// Once paintScroll has drawn the scroll bar, these screens are not redrawn until
			// scrollBy marks the scroll as changed; only the soft keys are repainted.
			if(isScrollDrawn())
				break;
			gfx.drawImage(6, (screenWidth - 176) / 2, (screenHeight - 208) / 2);
			(new UiPainter()).drawWindow(gfx, (screenWidth - 176) / 2, 8, 176, screenHeight - 25);
			paintScroll(gfx);
			gameState.font.drawAligned(gfx, screenWidth / 2, 22, game.getScene() != 6 ? "About" : "Instructions", (byte)1);
			break;
		}
		paintSoftKeys(gfx);
	}

	/**
	 * Draws the two soft-key panels at the bottom corners of the 176-pixel frame.
	 */
	public final void paintSoftKeys(ImageCache gfx)
	{
		int bottomY = screenHeight;
		int frameX = (screenWidth - 176) / 2;
		switch(game.getScene())
		{
		default:
			break;

		case 3:
		case 4:
		case 8:
		case 9:
			// Scenes drawn inside the centred frame put the keys at the frame's bottom edge
			// instead of the screen's.
			bottomY = (screenHeight + 208) / 2;
			break;
		}
		// A label is drawn only when its measured width is non-zero.
		if(gameState.font.textWidth(leftLabel) != 0)
		{
			gfx.setClipRect(0, 0, screenWidth, screenHeight);
			(new UiPainter()).drawPanel(gfx, frameX, bottomY - 21, 60, 21);
			gameState.font.drawAligned(gfx, frameX + 30, (bottomY - 21) + 8, leftLabel, (byte)1);
		}
		if(gameState.font.textWidth(rightLabel) != 0)
		{
			gfx.setClipRect(0, 0, screenWidth, screenHeight);
			(new UiPainter()).drawPanel(gfx, (frameX + 176) - 60, bottomY - 21, 60, 21);
			gameState.font.drawAligned(gfx, (frameX + 176) - 30, (bottomY - 21) + 8, rightLabel, (byte)1);
		}
	}

	/**
	 * Reached from key -7 or '0', it steps back one level: from a sub-screen to the screen that
	 * opened it, or from a settings or text scene to the main menu.
	 */
	public final void onLeftSoftKey()
	{
		switch(game.getScene())
		{
		case 4:
			switch(screenMode)
			{
			default:
				break;

			case 0:
				// Backing out of the top-level menu stops the game loop.
				game.stop();
				break;

			case 1:
			case 4:
				screenMode = 0;
				selectedIndex = 0;
				leftLabel = "Select";
				rightLabel = "Exit";
				break;

			case 2:
			case 3:
				screenMode = 1;
				// Returning to the legend list restores the row that was chosen before entering
				// the stage picker or the erase prompt.
				selectedIndex = gameState.lastSelection;
				leftLabel = "Select";
				rightLabel = "Back";
				break;

			case 5:
			case 6:
			case 8:
				screenMode = 4;
				selectedIndex = 0;
				leftLabel = "Select";
				rightLabel = "Back";
				break;

			case 7:
				// After an invalid password the editor reopens with the entered digits kept.
				screenMode = 5;
				leftLabel = "Confirm";
				rightLabel = "Back";
				break;
			}
			return;

		case 5:
			// State 6 marks settings opened from elsewhere; leaving sets state 4 and goes to scene
			// 10 rather than back to the menu.
			if(gameState.state == 6)
			{
				gameState.state = 4;
				game.switchScene((byte)10);
			} else
			{
				game.switchScene((byte)4);
			}
			return;

		case 6:
		case 7:
			game.switchScene((byte)4);
			return;

		default:
			return;
		}
	}

	public final void onFireKey()
	{
		switch(game.getScene())
		{
		case 4:
			switch(screenMode)
			{
			case 0:
			{
				// Items are matched by their text, so the optional "Resume game" row does not
				// change which action each other row runs.
				String choice = menuItems[selectedIndex];
				gameState.lastSelection = selectedIndex;
				if(choice.equals("Resume game"))
				{
					gameState.state = 5;
					game.switchScene((byte)10);
				} else
				if(choice.equals("Start game"))
				{
					screenMode = 1;
					selectedIndex = 0;
					leftLabel = "Select";
					rightLabel = "Back";
				} else
				if(choice.equals("Password"))
				{
					screenMode = 4;
					selectedIndex = 0;
					leftLabel = "Select";
					rightLabel = "Back";
				} else
				if(choice.equals("Settings"))
					game.switchScene((byte)5);
				else
				if(choice.equals("Instructions"))
					game.switchScene((byte)6);
				else
				if(choice.equals("About"))
					game.switchScene((byte)7);
				break;
			}

			case 1:
			{
				String choice = legendItems[selectedIndex];
				gameState.lastSelection = selectedIndex;
				selectedIndex = 0;
				// The load label is rebuilt the same way as in onEnter, so only that row matches;
				// the "---" placeholder matches nothing.
				if(choice.equals((new StringBuffer()).append("Load game: Stage ").append(Math.abs(gameState.saveStage)).toString()))
				{
					gameState.state = 3;
					gameState.level = gameState.saveStage;
					game.switchScene((byte)10);
				} else
				if(choice.equals("Legend mode"))
				{
					// Legend mode starts at level 1 with the chosen difficulty stored, then plays
					// the story scene before the battle.
					gameState.battleMode = 0;
					gameState.state = 2;
					gameState.savedDifficulty = gameState.difficulty;
					gameState.level = 1;
					gameState.lastSelection = 0;
					game.switchScene((byte)8);
				} else
				if(choice.equals("Erase save"))
				{
					screenMode = 3;
					leftLabel = "Yes";
					rightLabel = "No";
				} else
				if(choice.equals("Free battles"))
				{
					screenMode = 2;
					// Opening the picker while locked clears the confirm label, as there is
					// nothing to confirm.
					if(gameState.freeBattles <= 0)
						leftLabel = "";
				}
				break;
			}

			case 2:
				if(gameState.freeBattles > 0)
				{
					gameState.battleMode = 1;
					gameState.savedDifficulty = gameState.difficulty;
					gameState.state = 2;
					// List index 0 is stage 1, so the level is one more than the cursor.
					gameState.level = (byte)(selectedIndex + 1);
					gameState.lastSelection = 0;
					game.switchScene((byte)10);
				}
				break;

			case 3:
				// Erasing happens only when there is a save; either way the screen returns to the
				// legend list.
				if(gameState.saveStage > 0 || gameState.saveFlag == 1)
				{
					byte emptySave[] = new byte[318];
					gameState.saveFlag = 0;
					gameState.saveStage = 0;
					gameState.level = 1;
					emptySave[0] = gameState.freeBattles;
					emptySave[1] = gameState.saveStage;
					emptySave[2] = gameState.saveFlag;
					emptySave[3] = 1;
					emptySave[4] = 1;
					// Records 1 and 2 are both overwritten with the 318-byte block, which carries
					// over freeBattles in byte 0.
					Storage.setRecord("LoeGame", 1, emptySave);
					Storage.setRecord("LoeGame", 2, emptySave);
					legendItems = (new String[] {
						"---", "Legend mode", "Free battles", "Erase save"
					});
				}
				screenMode = 1;
				selectedIndex = gameState.lastSelection;
				leftLabel = "Select";
				rightLabel = "Back";
				break;

			case 4:
				rightLabel = "Back";
				if(selectedIndex == 0)
				{
					screenMode = 5;
					leftLabel = "Confirm";
					// A fresh all-zero digit array shows the first alphabet symbol in every
					// position.
					passwordDigits = new byte[13];
				} else
				if(selectedIndex == 1)
				{
					screenMode = 6;
					leftLabel = "";
					passwordDigits = new byte[13];
					// pack eleven stored values (divided by 100, base 51) into base-45 digits; the last digit is a checksum
					int values[] = new int[11];
					// Reads eleven 4-byte integers at offset 16 of each 28-byte entry starting at
					// byte 10 of record 2, divided by 100; unpacking on import only restores
					// values up to 50.
					byte saveData[] = Storage.readRecord("LoeGame", 2);
					for(int i = 0; i < 11; i++)
						values[i] = Storage.bytesToInt(saveData[10 + i * 28 + 16], saveData[10 + i * 28 + 17], saveData[10 + i * 28 + 18], saveData[10 + i * 28 + 19]) / 100;

					// For values 3, 2 and then zeros, packed = 3 + 2 * 51 = 105; the base-45 split
					// below gives digits 15, 2 and zeros, a sum of 17, so the last digit becomes
					// 44 - 17 = 27.
					long packed = 0L;
					for(int j = 0; j < values.length; j++)
					{
						long power = 1L;
						for(int k = 0; k < j; k++)
							power *= 51L;

						packed += values[j] * power;
					}

					for(int i = 0; i < passwordDigits.length; i++)
					{
						passwordDigits[i] = (byte)(packed % 45L);
						packed /= 45L;
					}

					long digitSum = 0L;
					for(int i = 0; i < passwordDigits.length; i++)
						digitSum += passwordDigits[i];

					// Chosen so that the sum of all 13 digits is 44 mod 45, the test used on
					// import. The overwritten last digit was already part of digitSum, so the sum equals
					// 44 only when that digit was zero before, which the packed range keeps.
					passwordDigits[passwordDigits.length - 1] = (byte)(44L - digitSum % 45L);
					passwordText = (new StringBuffer().append("").append(passwordAlphabet[passwordDigits[0]]).append(passwordAlphabet[passwordDigits[1]]).append(passwordAlphabet[passwordDigits[2]]).append(passwordAlphabet[passwordDigits[3]]).append(passwordAlphabet[passwordDigits[4]]).append(passwordAlphabet[passwordDigits[5]]).append(passwordAlphabet[passwordDigits[6]]).append(passwordAlphabet[passwordDigits[7]]).append(passwordAlphabet[passwordDigits[8]]).append(passwordAlphabet[passwordDigits[9]]).append(passwordAlphabet[passwordDigits[10]]).append(passwordAlphabet[passwordDigits[11]]).append(passwordAlphabet[passwordDigits[12]]).toString());
				}
				break;

			case 5:
			{
				// The confirm label is cleared because both result screens only offer going back.
				rightLabel = "Back";
				leftLabel = "";
				int digitSum = 0;
				for(int j = 0; j < passwordDigits.length; j++)
					digitSum += passwordDigits[j];

				// a valid password has a digit sum of 44 modulo 45
				if(digitSum % 45 == 44)
				{
					screenMode = 8;
					byte saveData[] = Storage.readRecord("LoeGame", 2);
					long packed = 0L;
					for(int i = 0; i < passwordDigits.length - 1; i++)
					{
						long power = 1L;
						for(int j = 0; j < i; j++)
							power *= 45L;

						// The sum is kept modulo 51^11, which leaves the eleven values unpacked
						// below unchanged; adding power = 45^i < 51^11 one digit step at a time to
						// a sum below 51^11 cannot overflow, as a digit of 6 or more times 45^11 would.
						for(int k = 0; k < passwordDigits[i]; k++)
							packed = (packed + power) % 6071163615208263051L;
					}

					// Continuing the export example, digits 15 and 2 rebuild packed = 15 + 2 * 45
					// = 105, and the base-51 split gives back 105 % 51 = 3 and 105 / 51 = 2.
					byte unpacked[] = new byte[11];
					for(int i = 0; i < unpacked.length; i++)
					{
						unpacked[i] = (byte)(packed % 51L);
						packed /= 51L;
					}

					for(int i = 0; i < unpacked.length; i++)
					{
						// Each value is scaled back by 100 and written to the same offset the
						// export read it from.
						byte valueBytes[] = Storage.intToBytes(unpacked[i] * 100);
						System.arraycopy(valueBytes, 0, saveData, 10 + i * 28 + 16, 4);
					}

					// Only record 2 is written, so the imported values take effect through
					// whatever later reads that record.
					Storage.setRecord("LoeGame", 2, saveData);
				} else
				{
					screenMode = 7;
				}
				break;
			}

			default:
				break;
			}
			return;

		case 5:
			switch(subIndex)
			{
			case 0:
				// The cap is 1 + freeBattles: with freeBattles 0 the highest reachable difficulty
				// is 1, with 1 it is 2, and the check below keeps it at most 3.
				if(gameState.difficulty < difficultyNames.length - 3 + gameState.freeBattles)
				{
					gameState.difficulty++;
					if(gameState.difficulty > 3)
						gameState.difficulty = 3;
					menuItems[0] = difficultyNames[gameState.difficulty];
				}
				break;

			case 1:
				// Turning sound off stops playback first; turning it on restarts sound 0.
				if(SoundManager.isSoundOn())
				{
					menuItems[1] = "Off";
					SoundManager.stopAll();
					SoundManager.setSoundOn(false);
				} else
				{
					menuItems[1] = "On";
					SoundManager.setSoundOn(true);
					SoundManager.playSound(0, true);
				}
				break;
			}
			return;

		case 8:
			// Confirm skips the rest of the story and goes straight to scene 10.
			game.switchScene((byte)10);
			break;

		case 9:
			game.switchScene((byte)4);
			return;

		default:
			break;
		}
	}

	/**
	 * Reads a stage count byte from resource "/#", then the first UTF string of each numbered
	 * resource "/1" to "/count", labelled with a two-digit number such as "01. ".
	 */
	public final void loadStoryList()
	{
		gameState.stageNames = new String[0];
		// Any exception ends loading without a message; entries not yet read stay null, and if the
		// count can't be read the list stays empty.
		try
		{
			DataInputStream stream = Storage.openResource("/#");
			byte count = stream.readByte();
			stream.close();
			stream = null;
			System.gc();
			gameState.stageNames = new String[count];
			for(int stageNumber = 1; stageNumber < count + 1; stageNumber++)
			{
				stream = Storage.openResource((new StringBuffer()).append("/").append(stageNumber).toString());
				gameState.stageNames[stageNumber - 1] = (new StringBuffer()).append(stageNumber >= 10 ? "" : "0").append(stageNumber).append(". ").append(stream.readUTF()).toString();
				stream.close();
				stream = null;
				System.gc();
			}

		}
		catch(Exception exception) { }
	}

	/**
	 * Starts at the top with scrollPageHeight 0 and scrollMin -3; until paintScroll measures real
	 * values, isScrollAtEnd is false and scrollBy does nothing whenever the font is taller than 3
	 * pixels.
	 */
	public final void setScrollItems(String items[], boolean clamped, int area[])
	{
		scrollItems = null;
		scrollDrawn = false;
		scrollItems = items;
		scrollOffset = 0;
		scrollMin = -3;
		scrollPageHeight = 0;
		scrollClamped = clamped;
		scrollX = area[0];
		scrollY = area[1];
		scrollBarX = area[2];
		scrollBottom = area[3];
		scrollLineHeight = area[4];
	}

	/**
	 * True once the offset has moved a full page past scrollMin, that is, once the last line has
	 * left the top of the area; for a 165-pixel page and 40 lines of 9 pixels, scrollMin is 165 -
	 * 360 = -195 and the end comes at offset -360.
	 */
	public final boolean isScrollAtEnd()
	{
		return scrollOffset <= scrollMin - scrollPageHeight;
	}

	public final boolean isScrollDrawn()
	{
		return scrollDrawn;
	}

	public final void scrollBy(int delta)
	{
		if(scrollItems == null)
			return;
		// Skips scrolling while the content overflows the page by less than one font height, which
		// also covers the unmeasured state after setScrollItems.
		if(scrollMin > -gameState.font.getHeight())
			return;
		scrollOffset += delta;
		// Clamped lists stop at scrollMin; unclamped ones can move past it. Every list stops at 0,
		// so text never moves below its starting position.
		if(scrollClamped && scrollOffset < scrollMin)
			scrollOffset = scrollMin;
		if(scrollOffset > 0)
			scrollOffset = 0;
		// Marks the area as changed so paintScroll and the screens that check isScrollDrawn draw
		// it again.
		scrollDrawn = false;
	}

	public final void paintScroll(ImageCache gfx)
	{
		if(scrollItems == null)
			return;
		if(scrollDrawn)
			return;
		// Draws only the lines whose top edge falls between the area's top and bottom.
		for(short line = 0; line < scrollItems.length; line++)
			if(scrollY + scrollLineHeight * line + scrollOffset >= scrollY && scrollY + scrollLineHeight * line + scrollOffset < scrollBottom)
				gameState.font.drawText(gfx, scrollX, scrollY + scrollLineHeight * line + scrollOffset, scrollItems[line]);

		// The measurements are taken after drawing, so the first paint after setScrollItems is
		// what enables scrollBy and isScrollAtEnd.
		scrollPageHeight = (short)(scrollBottom - scrollY);
		short contentHeight = (short)(scrollItems.length * scrollLineHeight);
		scrollMin = (short)(scrollPageHeight - contentHeight);
		// The bar is drawn only for clamped lists that overflow by more than one font height, and
		// only then is scrollDrawn set.
		if(scrollClamped && scrollMin < -gameState.font.getHeight())
		{
			gfx.setClipRect(0, 0, screenWidth, screenHeight);
			gfx.setArgbColor(0xfffffffe);
			gfx.drawLine(scrollBarX - 1, scrollY, scrollBarX - 1, scrollBottom);
			gfx.setArgbColor(0xff703c00);
			// The thumb is page² / content tall and moves with the offset; with a 143-pixel page,
			// 540 pixels of text and offset -100 it is 37 pixels tall at 35 + 26 + 1 = 62 when the
			// area starts at 35.
			gfx.fillRect(scrollBarX - 2, scrollY + -scrollOffset * scrollPageHeight / contentHeight + 1, 2, scrollPageHeight * scrollPageHeight / contentHeight);
			scrollDrawn = true;
		}
	}

	public GameLoop game;
	public GameState gameState;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Frames drawn since the last onEnter.
	 */
	public int paintCount;
	public String menuItems[];
	/**
	 * Cursor in the current list; in password editing, the index of the digit being edited.
	 */
	public byte selectedIndex;
	/**
	 * Settings row (0 difficulty, 1 sound); the list handlers in onKeyPressed also move it.
	 */
	public byte subIndex;
	public String leftLabel;
	public String rightLabel;
	/**
	 * Sub-screen of scene 4: 0 main list, 1 legend list, 2 stage picker, 3 erase prompt, 4
	 * password choice, 5 password editor, 6 export display, 7 invalid password, 8 import done.
	 */
	public byte screenMode;
	/**
	 * Last pressed key, kept until release so update and paint can act on held keys.
	 */
	public int lastKeyCode;
	public String difficultyNames[];
	public String textLines[];
	public String legendItems[];
	public char passwordAlphabet[];
	/**
	 * Thirteen indexes into passwordAlphabet, with the last one acting as the checksum digit.
	 */
	public byte passwordDigits[];
	public String passwordText;
	/**
	 * Set after a frame that drew the scroll bar and cleared by scrollBy and setScrollItems.
	 */
	private boolean scrollDrawn;
	private boolean scrollClamped;
	private String scrollItems[];
	/**
	 * Pixel shift of the text, 0 or below.
	 */
	public int scrollOffset;
	/**
	 * Lowest clamped offset, page height minus content height, measured by paintScroll.
	 */
	private int scrollMin;
	private int scrollPageHeight;
	private int scrollX;
	private int scrollY;
	private int scrollBarX;
	private int scrollBottom;
	private int scrollLineHeight;
}
