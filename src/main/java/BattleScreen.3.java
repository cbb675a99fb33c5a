public final class BattleScreen implements BattleUnitBase {
	public byte phase, actionPhase, counterByte;
	public int animFrame;
	public int lastActionFrame, commandStartTick, frameCount;
	public byte dirtyFlag;
	public int dragX, bonusValue;
	public PlayerData[] playerUnits, actorsB, actorsC;
	public int[] animSequence;

	public byte mapLoaded, enemyCount, colCount;

	public int flags;

	public byte commandIndex, prevSubState;
	public byte menuCursor;

	// bases de menu e comandos
	public byte[][] actionTable2 = { { 0, 2, 3, 4 }, { 0, 1, 2, 3, 4 }, { 3, 4 }, { 1, 3, 4 } };

	public byte[] activeOptions = actionTable2[0];

	public String[] menuItems = { "Resume game", "Mini-map", "Mission", "Retreat", "Save", "End turn" };

	public int lastKey;
	public int lastInput;

	public byte actionCounter;
	public int activeUnitIndex;

	public byte[][] cachedMap;

	public int effectStartFrame, idleStartFrame;

	public byte[] targetIndices, targetSides;
	public byte[][] layerOne;

	public GameLoop canvas;
	public GameState board;

	public int scrollX, scrollY;
	public int cursorY, cursorX;

	public final void resetState(int modifier) {
		lastInput = 0;
		if (actionPhase == 0) {
			cachedMap = (byte[][]) null;
		}
	}

	public final void handleKeyEvent(int keyCode) {
		if (phase != 19 && phase != 17 && phase != 15 && phase != 16) {
			switch (keyCode) {
			// Soft key -7 opens the pause overlay while the game is running (state 1); if the
			// overlay is already open it acts like key '0' and closes it.
			case -7:
				if (phase == 6) {
					if (board.state == 1) {
						if (actionPhase == 14) {
							actionPhase = 0;
						}

						board.state = 6;
						SoundManager.stopAll();

						colCount = 0;
					} else if (board.state == 6) {
						handleKeyEvent(48);
					}
				}
				break;
			// Soft key -6 leaves the battle straight to scene 4 from the running game; with the
			// overlay open it acts like '#' and confirms the highlighted entry.
			case -6:
				if (phase == 6) {
					if (board.state == 1) {
						if (actionPhase == 14) {
							actionPhase = 0;
						}

						board.state = 7;
						board.turnIndex = 0;
						// colCount keeps the current phase so the scene switched to can tell where
						// it was left from; the overlay reuses the same field as its cursor.
						colCount = phase;
						SoundManager.stopAll();

						canvas.switchScene((byte) 4);
					} else if (board.state == 6) {
						handleKeyEvent(35);
					}
				}
				break;

			case '0':
				if (board.state == 6) {
					board.state = 1;
					// Closing the overlay restarts music: track 1 for phases 6 and 9, track 2 for
					// phase 12, none otherwise.
					if (phase != 6 && phase != 9) {
						if (phase == 12) {
							SoundManager.playSound(2, true);
						}

						return;
					}

					SoundManager.playSound(1, true);
					return;
				}
				break;
			case -1:
			case '2':
				if (board.state == 6) {
					// The overlay cursor is clamped to 0..2 with no wraparound: 0 resumes, 1 opens
					// scene 5, 2 exits to scene 4.
					if (colCount > 0) {
						colCount--;
					}
					return;
				}
				break;
			case -2:
			case '8':
				if (board.state == 6) {
					if (colCount < 2) {
						colCount++;
					}
					return;
				}
				break;
			case -5:
			case '5':
			case '#':
				if (board.state == 6) {

					switch (colCount) {
					case 0:

						board.state = 1;
						if (phase != 6 && phase != 9) {
							if (phase == 12) {
								SoundManager.playSound(2, true);
							}

							return;
						}

						SoundManager.playSound(1, true);
						return;

					case 1:
						colCount = phase;
						canvas.switchScene((byte) 5);
						return;
					case 2:
						board.state = 7;
						board.turnIndex = 0;
						colCount = phase;

						canvas.switchScene((byte) 4);
						break;
					}

					return;
				}
				break;
			default:
				if (board.state == 6) {
					return;
				}
				break;
			}
		}

		PlayerData[] units;

		// Phases 12 and 9 act on the alternate unit lists actorsB and actorsC; every other phase
		// uses playerUnits.
		if (phase != 9 && phase != 12 && phase != 13) {
			units = playerUnits;
		} else {

			switch (phase) {
			case 12:
				units = actorsB;
				break;
			case 9:
				units = actorsC;
				break;
			default:
				units = playerUnits;
				break;
			}
		}

		// Any key outside animation or scripted phases restarts the idle timers; effectStartFrame
		// only resets when no scroll command is pending.
		if (actionPhase != 5 && actionPhase != 8 && actionPhase != 12 && phase != 13 && phase != 7 && phase != 10) {

			idleStartFrame = frameCount;
			if (commandIndex == 0) {
				effectStartFrame = frameCount;
			}
		}

		int dx = 0;

		switch (phase) {

		case 3:
			switch (keyCode) {
			case '5':
			case '#':
			case -5:

				phase = 4;
				actionPhase = 15;
				break;
			}

			return;

		case 4:
			phase = 5;
			actionPhase = 17;
			break;
		case 5:
			actionPhase = 0;
			lastActionFrame = frameCount;

			if (board.mode == 0 && board.level == 1 && actionCounter <= helpTexts.length) {
				phase = 21;
			} else {
				phase = 6;
			}

			return;
		case 6:
			// Keys within 7 frames of the last phase change are dropped, so a key still held from
			// the previous screen does not fire again.
			if (frameCount - lastActionFrame <= 7) { // isso desabilita mantencao de tecla de acima
				return;
			}

			switch (actionPhase) {

			case 7:
				// mandando dados em relacao a tecla pressionada

				lastKey = keyCode;

				lastInput = keyCode;
				switch (keyCode) {
				case '5':
				case '#':
				case -5:
					runStep((byte) 4);
					break;
				case 48: // botao 0
					actionPhase = prevSubState;
					moveCursor(new int[] { units[activeUnitIndex].x, units[activeUnitIndex].y });
					menuCursor = 0;
					break;
				}
				break;

			case 11:
				// mandando dados em relacao a tecla pressionada
				lastKey = keyCode;
				lastInput = keyCode;

				switch (keyCode) {
				case 48: // botao 0
					actionPhase = 10;
					moveCursor(new int[] { units[activeUnitIndex].x, units[activeUnitIndex].y });
					menuCursor = 0;
					break;
				case '5':
				case '#':
				case -5:

					runStep((byte) 3);
					break;
				}
				break;

			case 0:
				lastKey = keyCode;
				lastInput = keyCode;
				moveCursor();

				prevSubState = actionPhase;

				switch (keyCode) {
				case -5:
				case '#':
				case '5':
			
					commandIndex = 0;
					// Selection is only accepted when the cursor rests exactly on a 24-pixel tile,
					// not in the middle of a scroll.
					if (cursorX % 24 == 0 && cursorY % 24 == 0) {
						runStep((byte) 0);
					}

					break;
				case 42:
					actionPhase = 14;
					menuCursor = 0;
					break;
				case 57:
					dx = 0;

					// layerOne holds -1 for an empty tile; values below 16 are used as the index
					// of the unit there, so cycling starts after it.
					if (layerOne[cursorY / 24][cursorX / 24] != -1 && layerOne[cursorY / 24][cursorX / 24] < 16) {
						dx = layerOne[cursorY / 24][cursorX / 24];
					}

					// avanca ate a proxima unidade selecionavel
					do {
						// Steps to the next unit, wrapping to 0, skipping units whose buffC is 2,
						// 3 or 4 or whose state is -1 or -2. If every unit is skipped this loop
						// never ends.
						dx++;

						if (dx == units.length) {
							dx = 0;
						}

					} while (
		 			units[dx].buffC == 2 ||
		 					units[dx].buffC == 4 ||
					 	 	units[dx].buffC == 3 || 
					 	 	units[dx].state == -2 ||
					 	 	units[dx].state == -1);

					moveCursor(new int[] { units[dx].x, units[dx].y });
					break;
				}

				break;

			case 3:
			case 6:

				switch (keyCode) {
				case -4:
				case 54:
					// A left/right command is only latched when none is pending; it is cleared
					// again after confirm.
					if (commandIndex == 0) {
						commandIndex = -4;
					}
					break;
				case -3:
				case 52:
					if (commandIndex == 0) {
						commandIndex = -3;
					}
					break;
				case '5':
				case '#':
				case -5:

					runStep((byte) 1);
					commandIndex = 0;

					break;

				case 48:
					if (actionPhase == 6) {

						// Going back from phase 6 restores the position saved in dragX/bonusValue,
						// rebuilds the reach map and occupancy, then returns to sub-state 4.
						units[activeUnitIndex].x = dragX;
						units[activeUnitIndex].y = bonusValue;
						fillReach(
								new int[] { units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24 },
								(byte) units[activeUnitIndex].stats[4],
								(byte) 1,
								units[activeUnitIndex].level);
						updateOccupancy(units[activeUnitIndex]);
						moveCursor(new int[] { units[activeUnitIndex].x, units[activeUnitIndex].y });

						menuCursor = 0;
						actionPhase = 4;
					} else {
						actionPhase = 0;
					}

					break;
				}

				break;

			case 4:
				lastKey = keyCode;
				lastInput = keyCode;
				moveCursor();

				switch (keyCode) {
				case -5:
				case '#':
				case '5':
					// pressionando A/5 para selecionar opcao
					
					runStep((byte) 2);

					break;
				case 48:
					moveCursor(new int[] { units[activeUnitIndex].x, units[activeUnitIndex].y });

					// The action menu gets the extra entry from actionTable2[1] only when a target
					// is in reach.
					if (hasReachableTarget(units[activeUnitIndex])) {
						activeOptions = actionTable2[1];
					} else {
						activeOptions = actionTable2[0];
					}

					menuCursor = 0;
					actionPhase = 3;
					break;
				}
				break;

			case 13:
				switch (keyCode) {
				case -5:
				case 35:
				case 48:
				case 53:
					actionPhase = prevSubState;
					targetIndices = null;
					targetSides = null;
					menuCursor = 0;
					break;
				case -4:
				case 54:
					// Pages hold 6 entries: with 13 enemies, (13-1)/6 = 2, so pages 0..2.
					if (animFrame < (enemyCount - 1) / 6) {
						animFrame++;
					}
					break;
				case -3:
				case 52:
					if (animFrame > 0) {
						animFrame--;
					}
					break;
				}

				break;

			case 10:
				dirtyFlag = -1;

				switch (keyCode) {
				case -2:
				case 56:
					if (animFrame < (enemyCount - 1)) {
						animFrame++;
					}
					// mapLoaded is the visible row inside a 6-row window and stops at the last
					// entry; animFrame is the absolute list index.
					if (mapLoaded < 5) {
						if (mapLoaded < enemyCount - 1) {
							mapLoaded++;
						}
					}
					break;
				case -1:
				case 50:

					if (animFrame > 0) {
						animFrame--;
					}
					if (mapLoaded > 0) {
						mapLoaded--;
					}

					break;
				case '5':
				case '#':
				case -5:
					// pressionando A/5 para selecionar opcao

					runStep((byte) 5);

					break;
				case 48:
					menuCursor = 0;
					actionPhase = 3;
					animSequence = null;

					break;
				}

				break;

			case 14: // PAUSE_MENU_INIT
				switch (keyCode) {
				case -5:
				case 35:
				case 53:
					commandIndex = 0;
					runStep((byte) 6);
					break;

				case 48:
					actionPhase = 0;
					menuCursor = 0;
					break;
				case 50: // 2 botao
				case -1:
					// The pause menu cursor wraps around in both directions over menuItems.
					menuCursor--;
					if (menuCursor < 0) {
						menuCursor = (byte) (menuItems.length - 1);
					}
					break;
				case 56: // 8  botao
				case -2:
					menuCursor++;
					if (menuCursor > menuItems.length - 1) {
						menuCursor = 0;
					}
					break;
				}

				break;

			case 20:
			case 15:
			case 17:
				switch (keyCode) {
				case -5:
				case 35:
				case 48:
				case 53:
					// retorna ao menu de pausa
					actionPhase = 14;
					menuCursor = 0;
					break;
				}
				break;
			case 18:
				switch (keyCode) {
				case -5:
				case '5':
				case '#':
					phase = 15;
					lastActionFrame = frameCount;
					break;
				case 48:
					actionPhase = 14;
					menuCursor = 0;
					break;
				}
				break;
			}

			break;
		case 21:
			switch (keyCode) {
			case -5:
			case '5':
			case '#':
				lastActionFrame = frameCount;
				phase = 6;
				break;
			}
			break;

		case 18:

			switch (keyCode) {
			case -5:
			case '5':
			case '#':

				saveState((byte) 1);

				if (board.mode == 0) {
					// In mode 0 the next level starts while level is below counterByte; past the
					// last level retries increments, the state is saved again and scene 9 opens.
					if (board.level < counterByte) {
						board.level += 1;
						actionPhase = 0;
						phase = 0;

						lastActionFrame = frameCount;
						commandStartTick = -1;
						return;
					} else {
						board.state = 0;
						board.retries++;
						saveState((byte) 1);

						canvas.switchScene((byte) 9);
						return;
					}

				} else {
					board.state = 0;
					canvas.switchScene((byte) 4);
					return;
				}

			}

			break;

		case 19:

			switch (keyCode) {
			case -5:
			case '5':
			case '#':
				animFrame = 0;
				phase = 1;
				return;

			case 48:
				board.turnIndex = 0;
				canvas.switchScene((byte) 4);
				return;
			}
			break;
		}
	}
}
