import com.nokia.mid.ui.DirectGraphics;

/**
 * The battle's overlays, drawn by BattleScreen.paint on top of the field. Keeps no state: what
 * persists lives in BattleScreen. Modes 11 and 12 also move the battle on (see there).
 */
public final class OverlayPainter
{
	/**
	 * Draws the overlay for mode; modes 11 and 12 also change BattleScreen fields, so call it once
	 * per paint.
	 */
	public final void drawOverlay(ImageCache g, byte mode, BattleScreen s)
	{
		BitmapFont f = s.gameState.font;
		int w = s.screenWidth;
		int h = s.screenHeight;
		switch (mode)
		{
		case 0:
			// story before the stage (phase 3), epilogue after a win (phase 18)
			page(g, s, null, s.levelName, "#:Confirm");
			break;

		case 1:
		{
			// level-up marks, rising over the units for the 10 frames of actionPhase 9
			if (s.levelUpFlags == null)
				break;
			// Entries 0 to 3 follow targetIndices and targetSides, entry 4 is the acting unit;
			// later entries are never read.
			for (int i = 0; i < s.levelUpFlags.length && i <= 4; i++)
			{
				if (s.levelUpFlags[i] != 1)
					continue;
				PlayerData u;
				if (i == 4)
					u = actingGroup(s)[s.activeUnitIndex];
				else if (s.targetIndices != null && s.targetSides != null && i < s.targetIndices.length && i < s.targetSides.length)
					u = (s.targetSides[i] == 1 ? s.enemyUnits : s.targetSides[i] == 2 ? s.allyUnits : s.playerUnits)[s.targetIndices[i]];
				else
					continue;
				// The level is exp / 100, so 250 EXP shows "LV:2".
				String t = "LV:" + u.exp / 100;
				int x = u.x - s.scrollX + 12;
				// The mark rises one pixel per frame since hitTick.
				int y = u.y - s.scrollY - (s.frameCount - s.hitTick);
				g.setClipRect(0, 0, w, h);
				g.setColor(-2);
				// The box is one pixel wider than the text on each side, centred on x.
				g.fillRect(x - 1 - f.textWidth(t) / 2, y - 1, f.textWidth(t) + 2, f.getHeight() + 2);
				f.drawAligned(g, x, y, t, (byte) 1);
			}
			break;
		}

		case 2:
		{
			// trick list: a 6-row window, cursor on row trickRow, animFrame the absolute index
			int[] seq = s.trickList;
			// Capped by the array length so a larger trickCount never reads past the list.
			int n = seq == null ? 0 : Math.min(s.trickCount, seq.length);
			// First visible index: animFrame 8 with the cursor on row 3 shows entries 5 to 10.
			int top = s.animFrame - s.trickRow;
			if (top < 0)
				top = 0;
			int py = h - 85;
			panel(g, s, 0, py, w, 77);
			if (n == 0)
				f.drawText(g, 14, py + 10, "---");
			PlayerData u = actingGroup(s)[s.activeUnitIndex];
			for (int r = 0; r < 6 && top + r < n; r++)
			{
				int id = seq[top + r];
				f.drawText(g, 14, py + 10 + 10 * r, s.trickNames[id]);
				// The cost shown is trickData[id][0] percent of stats[1]: 40 and 25 show "TP:10".
				f.drawAligned(g, w - 12, py + 10 + 10 * r, "TP:" + u.stats[1] * s.trickData[id][0] / 100, (byte) 2);
			}
			if (n > 0)
				g.drawImageAligned(1, 5, py + 10 + 10 * s.trickRow - 3, 6, 10, 0, 0);
			// Arrows appear only when entries lie above or below the six-row window.
			if (top > 0)
				g.drawImageAnchored(1, (w - 10) / 2, py - 7, 10, 6, -6, -2, DirectGraphics.FLIP_VERTICAL);
			if (top + 6 < n)
				g.drawImageAligned(1, (w - 10) / 2, py + 78, 10, 6, -6, -2);
			// what the highlighted trick does, or why it was refused
			String d = s.unaffordableTrick >= 0 ? "Not enough TP" : n > 0 && s.animFrame < n ? s.trickTexts[seq[s.animFrame]] : null;
			if (d != null)
			{
				String[] lines = f.wrapLines(d.toCharArray(), w - 28);
				// The panel grows 9 pixels per wrapped line.
				panel(g, s, 0, 0, w, 18 + 9 * lines.length);
				for (int i = 0; i < lines.length; i++)
					f.drawText(g, 14, 10 + 9 * i, lines[i]);
			}
			break;
		}

		case 3:
		{
			// mini-map: the terrain as the centre of each tile, units as dots, the view as a frame
			int x0 = (w - 176) / 2;
			g.setClipRect(0, 0, w, h);
			(new UiPainter()).drawWindow(g, x0, 8, 176, h - 25);
			f.drawAligned(g, w / 2, 22, s.menuItems[1], (byte) 1);
			int rows = s.terrainMap.length;
			int cols = s.terrainMap[0].length;
			// Tile size: the largest up to 8 that fits the map into 148 by h - 66 pixels, never
			// below 1; 10 columns and 8 rows with h 208 give min(8, 14, 17) = 8.
			int k = Math.min(8, Math.min(148 / cols, (h - 66) / rows));
			if (k < 1)
				k = 1;
			int mx = (w - cols * k) / 2;
			int my = 33 + (h - 66 - rows * k) / 2;
			for (int r = 0; r < rows; r++)
			{
				for (int c = 0; c < cols; c++)
				{
					int t = s.terrainData[s.terrainMap[r][c]][2];
					// Picks tile t from a sheet of 24-pixel tiles, tileGrid[0] to a row, and
					// shifts it so the k-pixel cell shows the tile's centre.
					g.drawImageAligned(28, mx + c * k, my + r * k, k, k, -24 * (t % s.tileGrid[0]) - (24 - k) / 2, -24 * (t / s.tileGrid[0]) - (24 - k) / 2);
				}
			}
			// Dots and the view frame are clipped to the map area.
			g.setClipRect(mx, my, cols * k, rows * k);
			for (int side = 0; side < 3; side++)
			{
				PlayerData[] units = side == 0 ? s.playerUnits : side == 1 ? s.enemyUnits : s.allyUnits;
				g.setArgbColor(side == 0 ? 0xFF2040FF : side == 1 ? 0xFFFF2020 : 0xFF20C020);
				for (int i = 0; i < units.length; i++)
				{
					// Units with turnState 4 or state -1 or -2 get no dot.
					if (units[i].turnState != 4 && units[i].state != -1 && units[i].state != -2)
						g.fillRect(mx + units[i].x / 24 * k, my + units[i].y / 24 * k, k, k);
				}
			}
			g.setArgbColor(0xFFFFFFFE);
			// The view is scaled by k / 24: a 240-pixel wide screen at k 8 draws an outline 79
			// pixels wide.
			g.drawOutline(mx + s.scrollX * k / 24, my + s.scrollY * k / 24, w * k / 24 - 1, h * k / 24 - 1);
			break;
		}

		case 4:
			page(g, s, s.menuItems[2], s.endingText, null);
			break;

		case 5:
			dialog(g, s, s.menuItems[3] + "?", "#:Confirm", "0:Back");
			break;

		case 6:
			if (s.actionPhase == 20)
				dialog(g, s, "Game saved", "0:Back", null);
			else
				banner(g, s, "Saving...");
			break;

		case 7:
			// the side whose turn starts (phases 8, 11 and 14 hand over to the next side)
			if (s.phase == 6 || s.phase == 14)
				banner(g, s, "Player turn");
			else if (s.phase == 9 || s.phase == 8 && s.allyUnits.length > 0)
				banner(g, s, "Ally turn");
			else
				banner(g, s, "Enemy turn");
			break;

		case 8:
			banner(g, s, s.phase == 16 ? "Victory" : "Defeat");
			break;

		case 9:
			dialog(g, s, "Retry?", "#:Confirm", "0:Main menu");
			break;

		case 10:
		{
			// pause menu, cursor colCount: resume, Settings (scene 5), main menu (scene 4)
			String[] items = { s.menuItems[0], "Settings", "Main menu" };
			int top = (h - 41) / 2;
			panel(g, s, (w - 150) / 2, top, 150, 41);
			for (int i = 0; i < 3; i++)
				f.drawAligned(g, w / 2, top + 10 + 8 * i, items[i], (byte) 1);
			// The cursor sits 8 pixels lower per row of colCount.
			g.drawImageAligned(1, w / 2 - 65, top + 7 + 8 * s.colCount, 6, 10, 0, 0);
			break;
		}

		case 11:
			// End of a side's turn. Nothing else leaves phases 7, 10 and 13: after 8 running
			// frames (trickRow is 0 on entry) they go on to the handoff phases 8, 11 and 14.
			banner(g, s, s.menuItems[5]);
			// Counts only while the run is in state 1, so a paused battle stays put; trickRow is
			// borrowed as the frame counter and reset for the next use.
			if (s.gameState.state == 1 && ++s.trickRow > 7 && (s.phase == 7 || s.phase == 10 || s.phase == 13))
			{
				s.trickRow = 0;
				s.phase++;
			}
			break;

		case 12:
		{
			// the unit's command menu; a left/right key only latches commandIndex, applied here
			int n = s.activeOptions.length;
			if (s.commandIndex != 0 && n > 0)
			{
				// commandIndex -4 steps forward, any other nonzero value back; adding n - 1
				// instead of subtracting 1 keeps the result non-negative: cursor 0 of 3 goes to 2.
				s.menuCursor = (byte) ((s.menuCursor + (s.commandIndex == -4 ? 1 : n - 1)) % n);
				s.commandIndex = 0;
			}
			String t = s.commandNames[s.activeOptions[s.menuCursor]];
			int py = h - 86;
			int ty = py + 1 + (25 - f.getHeight()) / 2;
			panel(g, s, (w - 110) / 2, py, 110, 25);
			f.drawAligned(g, w / 2, ty, t, (byte) 1);
			// Side arrows only when there is more than one command to step to.
			if (n > 1)
			{
				g.drawImageAnchored(1, w / 2 - f.textWidth(t) / 2 - 8, ty - 2, 6, 10, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
				g.drawImageAligned(1, w / 2 + f.textWidth(t) / 2 + 3, ty - 2, 6, 10, 0, 0);
			}
			break;
		}

		case 13:
			// stage 1 help, one text per round
			page(g, s, null, s.helpTexts[s.turnNumber - 1], "#:Confirm");
			break;

		default:
			break;
		}
	}

	/** The side acting in the current phase, as paint picks it. */
	private static PlayerData[] actingGroup(BattleScreen s)
	{
		// Phase 9 is the allies' turn, 12 the enemies', any other the player's.
		return s.phase == 9 ? s.allyUnits : s.phase == 12 ? s.enemyUnits : s.playerUnits;
	}

	private static void panel(ImageCache g, BattleScreen s, int x, int y, int w, int h)
	{
		// Resets the clip first, since the mini-map leaves it narrowed to the map.
		g.setClipRect(0, 0, s.screenWidth, s.screenHeight);
		(new UiPainter()).drawPanel(g, x, y, w, h);
	}

	/** A full-screen text page like GameMenu's Instructions: a titled window, or a plain panel. */
	private static void page(ImageCache g, BattleScreen s, String title, String text, String hint)
	{
		BitmapFont f = s.gameState.font;
		int x0 = (s.screenWidth - 176) / 2;
		int bottom = s.screenHeight - 17;
		g.setClipRect(0, 0, s.screenWidth, s.screenHeight);
		if (title != null)
		{
			(new UiPainter()).drawWindow(g, x0, 8, 176, s.screenHeight - 25);
			f.drawAligned(g, s.screenWidth / 2, 22, title, (byte) 1);
		}
		else
		{
			(new UiPainter()).drawPanel(g, x0, 8, 176, s.screenHeight - 25);
		}
		String[] lines = f.wrapLines((text == null ? "" : text).toCharArray(), 148);
		// The last text line stops 15 pixels above the bottom, or 25 to leave room for the hint.
		int last = bottom - (hint == null ? 15 : 25);
		// Titled pages start at 35 to clear the title; lines past last are dropped.
		for (int i = 0, y = title == null ? 20 : 35; i < lines.length && y <= last; i++, y += 9)
			f.drawText(g, x0 + 14, y, lines[i]);
		if (hint != null)
			f.drawAligned(g, s.screenWidth / 2, bottom - 15, hint, (byte) 1);
	}

	/** A centred one-line panel. */
	private static void banner(ImageCache g, BattleScreen s, String text)
	{
		int top = (s.screenHeight - 25) / 2;
		panel(g, s, (s.screenWidth - 110) / 2, top, 110, 25);
		s.gameState.font.drawAligned(g, s.screenWidth / 2, top + 1 + (25 - s.gameState.font.getHeight()) / 2, text, (byte) 1);
	}

	/** A centred panel of up to three lines, as GameMenu's erase-save question. */
	private static void dialog(ImageCache g, BattleScreen s, String a, String b, String c)
	{
		// 8 pixels per text line: 33 for two lines, 41 for three.
		int ph = c == null ? 33 : 41;
		int top = (s.screenHeight - ph) / 2;
		panel(g, s, (s.screenWidth - 120) / 2, top, 120, ph);
		s.gameState.font.drawAligned(g, s.screenWidth / 2, top + 10, a, (byte) 1);
		s.gameState.font.drawAligned(g, s.screenWidth / 2, top + 18, b, (byte) 1);
		if (c != null)
			s.gameState.font.drawAligned(g, s.screenWidth / 2, top + 26, c, (byte) 1);
	}
}
