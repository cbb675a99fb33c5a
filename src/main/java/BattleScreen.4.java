public final class BattleScreen implements BattleUnitBase {
	public GameState app;
	public GameLoop game;
	public int scrollX;
	public int scrollY;
	public int flags;
	public int height;
	public int frameCount;
	public int cursorX;
	public int cursorY;
	public byte actionPhase;
	public byte menuCursor;
	public byte optionCursor;
	public byte[][] actionTable2 = { { 0, 2, 3, 4 }, { 0, 1, 2, 3, 4 }, { 3, 4 }, { 1, 3, 4 } };
	public String[] actionNames2 = { "Move", "Attack", "Tricks", "Wait", "Status" };
	public byte[] activeOptions = actionTable2[0];
	public String[] menuItems = { "Resume game", "Mini-map", "Mission", "Retreat", "Save", "End turn" };
	public int actionCursor;
	public int hoverTicks;
	public int effectStartFrame;
	public int idleStartFrame;
	public int activeUnitIndex;
	public int[] damageValues;
	public byte[][] cachedMap;
	public byte[][] movePath;
	public boolean effectDone;
	public byte[] targetIndices;
	public byte[] targetSides;
	public byte[][] layerOne;
	public byte[][] attackMap;
	public byte phase;
	public int lastActionFrame;
	public int phaseStartFrame;
	public int animFrame;
	public int[] trickQueue;
	public int[] cellSize;
	public int[] sizeY;
	public String[] paletteNames;
	public byte[][] frameData;
	public int[][] frameIndices;
	public byte[][] effectFrames;
	public byte[][] attackRange;
	public int[][] classData;
	public byte[][] trickData;
	public byte[][] terrainMap;
	public short[][][] effectPositions;
	public PlayerData[] playerUnits;
	public PlayerData[] actorsB;
	public PlayerData[] actorsC;

	public final void render(ImageCache g) {
		PlayerData[] playerData = this.playerUnits;
		if (this.app.mode == 1) {
			this.frameCount++;
		}

		this.game.getScreen().layoutView(false, 0);

		// tiled backdrop, drawn in half-height strips
		for (int strip = 0; strip < (this.height / g.imageHeight(2) + 1) * 2; strip++) {
			// Each strip is clipped to half an image height and draws the image starting one
			// half-strip higher, so strip n shows the lower half of one row of tiles, then the
			// upper half of the next. Two strips per image height, plus one spare pair, cover a
			// view whose height is not a multiple of the image height.
			g.setClipRect(0, strip * g.imageHeight(2) / 2, this.flags, g.imageHeight(2) / 2);
			for (int col = 0; col < this.flags / g.imageWidth(2) + 1; col++) {
				g.drawImage(2, col * g.imageWidth(2), (strip - 1) * g.imageHeight(2) / 2);
			}
		}

		g.setClipRect(0, 0, this.flags, this.height);
		switch (this.phase) {
			case 0:
				return;
			case 1:
			case 2:
				g.drawImageAligned(38, (this.flags - 29) / 2 + 22, (this.height - 21) / 2 + 8, 29, 21,
						-29 * (this.animFrame % 4), -21 * (this.animFrame % 8 / 4));
				g.setClipRect(0, 0, this.flags, this.height);
				g.drawImage(39, (this.flags - g.imageWidth(39)) / 2, this.height / 2 + 5);
				this.animFrame++;
				return;
			default: {
				// The last visible row is one past the row under the bottom screen edge, capped at
				// the map height. With a scrollY of 48 and a height of 200, (48 + 200) / 24 = 10,
				// so rows up to 10 are drawn if the map has more than 11 rows.
				int lastRow = this.terrainMap.length - 1 > (this.scrollY + this.height) / 24
						? (this.scrollY + this.height) / 24 + 1 : this.terrainMap.length;
				int lastCol = this.terrainMap[0].length - 1 > (this.scrollX + this.flags) / 24
						? (this.scrollX + this.flags) / 24 + 1 : this.terrainMap[0].length;

				// A negative scrollX gives a start column of zero or less, so columns below 0 are
				// skipped here and not indexed into terrainMap.
				for (int col = this.scrollX / 24; col < lastCol; col++) {
					if (col >= 0) {
						// Clipping to one 24-pixel column lets image 28 act as a tile sheet. The
						// image is shifted left by 24 times the tile index, so only that tile
						// shows through the column.
						g.setClipRect(col * 24 - this.scrollX, 0, 24, this.height);

						for (int row = this.scrollY / 24; row < lastRow; row++) {
							if (row >= 0) {
								// Tiles whose frameData[...][2] is 3 are swapped for tile 4 on
								// about half the frames through nextRandom, which makes them
								// flicker. The tile index is reduced modulo sizeY[0], so only the
								// first row of the sheet is reached here.
								g.drawImage(28, col * 24 - this.scrollX - 24
										* ((this.frameData[this.terrainMap[row][col]][2] == 3 && GameLoop.nextRandom(2) == 0
												? (byte) 4
												: this.frameData[this.terrainMap[row][col]][2]) % this.sizeY[0]),
										row * 24 - this.scrollY);
							}
						}
					}
				}

				// clip rectangles {width, height, offsetX, offsetY} for terrain edge pieces
				int[][] edgeClips = new int[][] { { 24, 6, 0, -6 }, { 6, 24, -12, -12 }, { 24, 6, 0, 0 },
						{ 6, 24, -18, -12 }, { 6, 12, 0, -12 }, { 6, 12, -6, -12 }, { 6, 12, -6, -24 },
						{ 6, 12, 0, -24 } };

				// Edge pass over frameIndices entries of {terrain id, neighbour id or -1, image,
				// mode}. Mode 0 draws top, bottom, side and corner pieces, mode 2 only top and
				// mode 1 only bottom. A neighbour of -1 means any terrain different from this
				// cell's own.
				for (int row = this.scrollY / 24; row < lastRow; row++) {
					if (row >= 0) {
						for (int col = this.scrollX / 24; col < lastCol; col++) {
							if (col >= 0) {
								for (int edge = 0; edge < this.frameIndices.length; edge++) {
									if (this.terrainMap[row][col] == this.frameIndices[edge][0]) {
										// Top edge. The full 24x6 strip (clip 0) is drawn when the
										// cell above matches the neighbour rule; otherwise mode 0
										// may still draw inner corners where the same terrain
										// continues sideways.
										if ((this.frameIndices[edge][3] == 0 || this.frameIndices[edge][3] == 2) && row > 0) {
											if (this.terrainMap[row - 1][col] != this.frameIndices[edge][1]
													&& (-1 != this.frameIndices[edge][1]
															|| this.terrainMap[row - 1][col] == this.terrainMap[row][col])) {
												if (this.frameIndices[edge][3] == 0) {
													boolean sameLeft = false;
													if (col > 0) {
														if (this.terrainMap[row][col - 1] == this.terrainMap[row][col]) {
															sameLeft = true;
														}

														if (sameLeft && (this.terrainMap[row - 1][col - 1] == this.frameIndices[edge][1]
																|| -1 == this.frameIndices[edge][1]
																&& this.terrainMap[row - 1][col - 1] != this.terrainMap[row][col])) {
															g.drawImageAligned(this.frameIndices[edge][2], col * 24 - this.scrollX,
																	row * 24 - this.scrollY, edgeClips[4][0], edgeClips[4][1],
																	edgeClips[4][2], edgeClips[4][3]);
														}
													}

													boolean sameRight = false;
													if (col < this.terrainMap[0].length - 1) {
														if (this.terrainMap[row][col + 1] == this.terrainMap[row][col]) {
															sameRight = true;
														}

														if (sameRight && (this.terrainMap[row - 1][col + 1] == this.frameIndices[edge][1]
																|| -1 == this.frameIndices[edge][1]
																&& this.terrainMap[row - 1][col + 1] != this.terrainMap[row][col])) {
															g.drawImageAligned(this.frameIndices[edge][2],
																	(col + 1) * 24 - edgeClips[5][0] - this.scrollX,
																	row * 24 - this.scrollY, edgeClips[5][0], edgeClips[5][1],
																	edgeClips[5][2], edgeClips[5][3]);
														}
													}
												}
											} else {
												g.drawImageAligned(this.frameIndices[edge][2], col * 24 - this.scrollX,
														row * 24 - this.scrollY, edgeClips[0][0], edgeClips[0][1],
														edgeClips[0][2], edgeClips[0][3]);
											}
										}

										// Bottom edge, mirroring the top. Offsets by
										// edgeClips[1][1] (24) minus the piece height put the
										// corner pieces at the bottom of the cell.
										if ((this.frameIndices[edge][3] == 0 || this.frameIndices[edge][3] == 1)
												&& row < this.terrainMap.length - 1) {
											if (this.terrainMap[row + 1][col] != this.frameIndices[edge][1]
													&& (-1 != this.frameIndices[edge][1]
															|| this.terrainMap[row + 1][col] == this.terrainMap[row][col])) {
												if (this.frameIndices[edge][3] == 0) {
													boolean sameLeft = false;
													if (col > 0) {
														if (this.terrainMap[row][col - 1] == this.terrainMap[row][col]) {
															sameLeft = true;
														}

														if (sameLeft && (this.terrainMap[row + 1][col - 1] == this.frameIndices[edge][1]
																|| -1 == this.frameIndices[edge][1]
																&& this.terrainMap[row + 1][col - 1] != this.terrainMap[row][col])) {
															g.drawImageAligned(this.frameIndices[edge][2], col * 24 - this.scrollX,
																	row * 24 + edgeClips[1][1] - edgeClips[7][1] - this.scrollY,
																	edgeClips[7][0], edgeClips[7][1], edgeClips[7][2],
																	edgeClips[7][3]);
														}
													}

													boolean sameRight = false;
													if (col < this.terrainMap[0].length - 1) {
														if (this.terrainMap[row][col + 1] == this.terrainMap[row][col]) {
															sameRight = true;
														}

														if (sameRight && (this.terrainMap[row + 1][col + 1] == this.frameIndices[edge][1]
																|| -1 == this.frameIndices[edge][1]
																&& this.terrainMap[row + 1][col + 1] != this.terrainMap[row][col])) {
															g.drawImageAligned(this.frameIndices[edge][2],
																	(col + 1) * 24 - edgeClips[6][0] - this.scrollX,
																	row * 24 + edgeClips[1][1] - edgeClips[6][1] - this.scrollY,
																	edgeClips[6][0], edgeClips[6][1], edgeClips[6][2],
																	edgeClips[6][3]);
														}
													}
												}
											} else {
												g.drawImageAligned(this.frameIndices[edge][2], col * 24 - this.scrollX,
														(row + 1) * 24 - edgeClips[2][1] - this.scrollY, edgeClips[2][0],
														edgeClips[2][1], edgeClips[2][2], edgeClips[2][3]);
											}
										}

										// Left and right side strips use clips 3 and 1. For the -1
										// rule, outer corners are added wherever both the side and
										// the vertical neighbour differ.
										if (this.frameIndices[edge][3] == 0) {
											if (col > 0 && (this.terrainMap[row][col - 1] == this.frameIndices[edge][1]
													|| -1 == this.frameIndices[edge][1]
													&& this.terrainMap[row][col - 1] != this.terrainMap[row][col])) {
												g.drawImageAligned(this.frameIndices[edge][2], col * 24 - this.scrollX,
														row * 24 - this.scrollY, edgeClips[3][0], edgeClips[3][1],
														edgeClips[3][2], edgeClips[3][3]);
											}

											if (col < this.terrainMap[0].length - 1
													&& (this.terrainMap[row][col + 1] == this.frameIndices[edge][1]
															|| -1 == this.frameIndices[edge][1]
															&& this.terrainMap[row][col + 1] != this.terrainMap[row][col])) {
												g.drawImageAligned(this.frameIndices[edge][2],
														(col + 1) * 24 - edgeClips[1][0] - this.scrollX, row * 24 - this.scrollY,
														edgeClips[1][0], edgeClips[1][1], edgeClips[1][2], edgeClips[1][3]);
											}

											if (-1 == this.frameIndices[edge][1]) {
												if (row > 0) {
													if (col > 0 && this.terrainMap[row][col - 1] != this.terrainMap[row][col]
															&& this.terrainMap[row - 1][col] != this.terrainMap[row][col]) {
														g.drawImageAligned(this.frameIndices[edge][2],
																col * 24 - this.scrollX, row * 24 - this.scrollY, edgeClips[4][0],
																edgeClips[4][1], edgeClips[4][2], edgeClips[4][3]);
													}

													if (col < this.terrainMap[0].length - 1
															&& this.terrainMap[row][col + 1] != this.terrainMap[row][col]
															&& this.terrainMap[row - 1][col] != this.terrainMap[row][col]) {
														g.drawImageAligned(this.frameIndices[edge][2],
																(col + 1) * 24 - edgeClips[5][0] - this.scrollX,
																row * 24 - this.scrollY, edgeClips[5][0], edgeClips[5][1],
																edgeClips[5][2], edgeClips[5][3]);
													}
												}

												if (row < this.terrainMap.length - 1) {
													if (col > 0 && this.terrainMap[row][col - 1] != this.terrainMap[row][col]
															&& this.terrainMap[row + 1][col] != this.terrainMap[row][col]) {
														g.drawImageAligned(this.frameIndices[edge][2],
																col * 24 - this.scrollX,
																row * 24 + edgeClips[1][1] - edgeClips[7][1] - this.scrollY,
																edgeClips[7][0], edgeClips[7][1], edgeClips[7][2],
																edgeClips[7][3]);
													}

													if (col < this.terrainMap[0].length - 1
															&& this.terrainMap[row][col + 1] != this.terrainMap[row][col]
															&& this.terrainMap[row + 1][col] != this.terrainMap[row][col]) {
														g.drawImageAligned(this.frameIndices[edge][2],
																(col + 1) * 24 - edgeClips[6][0] - this.scrollX,
																row * 24 + edgeClips[1][1] - edgeClips[6][1] - this.scrollY,
																edgeClips[6][0], edgeClips[6][1], edgeClips[6][2],
																edgeClips[6][3]);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

				// Effect sprites are clipped from image 40 using effectFrames[group] = {offsetX,
				// offsetY, width, height}, each placed at absolute map coordinates.
				for (int group = 0; group < this.effectPositions.length; group++) {
					for (int pos = 0; pos < this.effectPositions[group].length; pos++) {
						g.drawImageAligned(40, this.effectPositions[group][pos][0] - this.scrollX,
								this.effectPositions[group][pos][1] - this.scrollY, this.effectFrames[group][2],
								this.effectFrames[group][3], this.effectFrames[group][0], this.effectFrames[group][1]);
					}
				}

				switch (this.phase) {
					case 6:
					case 9:
					case 12:
						switch (this.actionPhase) {
							case 4:
								this.drawField(g, (byte) 1);
								break;
							case 7:
							case 11:
								this.drawField(g, (byte) 3);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}

				// Unit sprite cell size follows from image 4 being a grid of cellSize[0] by
				// cellSize[1] frames.
				int spriteWidth = g.imageWidth(4) / this.cellSize[0];
				int spriteHeight = g.imageHeight(4) / this.cellSize[1];

				for (int group = 0; group < 3; group++) {
					// the side whose turn it is blinks faster
					int blinkPeriod = 1980;
					switch (group) {
						case 0:
							playerData = this.playerUnits;
							if (this.phase == 6) {
								blinkPeriod = 1000;
							}
							break;
						case 1:
							playerData = this.actorsB;
							if (this.phase == 12) {
								blinkPeriod = 1000;
							}
							break;
						case 2:
							playerData = this.actorsC;
							if (this.phase == 9) {
								blinkPeriod = 1000;
							}
							break;
						default:
							break;
					}

					for (int unit = 0; unit < playerData.length; unit++) {
						// A unit in buffC state 3 becomes state 4 and is marked saved after 10
						// frames from phaseStartFrame, or at once in phase 7. State 4 units are no
						// longer drawn.
						if (playerData[unit].buffC == 3
								&& (this.phase == 7 || this.frameCount - this.phaseStartFrame > 10)) {
							playerData[unit].buffC = 4;
							playerData[unit].saved = true;
						}

						// Draw only if the 24-pixel sprite overlaps the view, the unit is not in
						// buffC 4 or state -1/-2, and a unit in buffC 3 is shown on odd frames
						// only, so it blinks.
						if (playerData[unit].x - this.scrollX + 24 > 0 && playerData[unit].y - this.scrollY + 24 > 0
								&& playerData[unit].x - this.scrollX < this.flags
								&& playerData[unit].y - this.scrollY < this.height
								&& playerData[unit].buffC != 4 && playerData[unit].state != -2
								&& playerData[unit].state != -1
								&& (playerData[unit].buffC != 3 || this.frameCount % 2 != 0)) {
							int shake = 0;
							// During hit phases (actionPhase 8 or 12), a struck unit jitters for 6
							// frames. (f / 2) % 2 * 2 gives offsets 0, 0, 2, 2, 0, 0.
							if ((this.actionPhase == 8 || this.actionPhase == 12) && this.targetSides != null) {
								for (int target = 0; target < this.targetSides.length; target++) {
									if (this.targetSides[target] == playerData[unit].level
											&& unit == this.targetIndices[target]
											&& this.frameCount - this.effectStartFrame < 6) {
										shake = (this.frameCount - this.effectStartFrame) / 2 % 2 * 2;
										break;
									}
								}
							}

							g.setClipRect(0, 0, this.flags, this.height);
							g.drawImage(41, playerData[unit].x - this.scrollX + shake, playerData[unit].y - this.scrollY);
							byte frame = this.attackRange[playerData[unit].kind][1];
							// Images 4 and 5 alternate by wall-clock time, with the lower image
							// also dropped by one pixel. The period is 1000 ms for the side whose
							// phase it is and 1980 ms for the others.
							g.drawImageAligned(System.currentTimeMillis() % blinkPeriod > blinkPeriod / 2 ? 4 : 5,
									playerData[unit].x - this.scrollX + shake,
									playerData[unit].y - this.scrollY
											+ (System.currentTimeMillis() % blinkPeriod > blinkPeriod / 2 ? 0 : 1),
									spriteWidth, spriteHeight, -(frame % this.cellSize[0]) * spriteWidth,
									-(frame / this.cellSize[0]) * spriteHeight);
							// Terrain with an overlay image (frameData[...][3] not -1) is drawn
							// over the unit and bottom-aligned to the tile, hiding the unit's
							// feet.
							if (this.frameData[this.terrainMap[playerData[unit].y / 24][playerData[unit].x / 24]][3] != -1) {
								g.setClipRect(0, 0, this.flags, this.height);
								g.drawImage(this.frameData[this.terrainMap[playerData[unit].y / 24][playerData[unit].x / 24]][3],
										playerData[unit].x - this.scrollX,
										playerData[unit].y - this.scrollY + (24 - g.imageHeight(
												this.frameData[this.terrainMap[playerData[unit].y / 24][playerData[unit].x / 24]][3]) + 1));
							}

							if (playerData[unit].buffC == 2) {
								g.drawImage(7, playerData[unit].x - this.scrollX + 19, playerData[unit].y - this.scrollY + 16);
							}

							if (playerData[unit].buffA > 0) {
								g.drawImageAligned(23, playerData[unit].x - this.scrollX + 17, playerData[unit].y - this.scrollY,
										10, 13, 0, 0);
							} else if (playerData[unit].buffB > 0) {
								// Buff arrows appear only while the current stat exceeds the base
								// stat for the unit's kind at level value / 100. Index 3 and index
								// 2 use different icon frames.
								if (playerData[unit].stats[3] > this.scaledStats(playerData[unit].kind, playerData[unit].value / 100)[3]) {
									g.drawImageAligned(23, playerData[unit].x - this.scrollX + 17,
											playerData[unit].y - this.scrollY, 10, 13, -10, 0);
								}

								if (playerData[unit].stats[2] > this.scaledStats(playerData[unit].kind, playerData[unit].value / 100)[2]) {
									g.drawImageAligned(23, playerData[unit].x - this.scrollX + 17,
											playerData[unit].y - this.scrollY, 8, 13, -20, 0);
								}
							}
						}
					}

					for (int unit = 0; unit < playerData.length; unit++) {
						if (playerData[unit].buffC == 3) {
							// The buffC 3 marker slides up over its first 4 frames. With an image
							// height of 20, the offsets are 0, 5, 10, 15 and then 20.
							g.drawImageAligned(22, playerData[unit].x - this.scrollX + (24 - g.imageWidth(22) / 2) / 2,
									playerData[unit].y - this.scrollY - (this.frameCount - this.phaseStartFrame < 4
											? g.imageHeight(22) * (this.frameCount - this.phaseStartFrame) / 4
											: g.imageHeight(22)),
									g.imageWidth(22) / 2, g.imageHeight(22), -15 * (this.frameCount % 2), 0);
						}
					}
				}

				// The field overlay is hidden while moving, during hit effects and in mode 6.
				if (this.actionPhase != 5 && this.actionPhase != 8 && this.actionPhase != 12 && this.app.mode != 6) {
					this.drawField(g, (byte) 0);
				}

				PlayerData[] otherUnits = this.actorsB;
				switch (this.phase) {
					case 6:
						playerData = this.playerUnits;
						break;
					case 9:
						playerData = this.actorsC;
						break;
					case 12:
						playerData = this.actorsB;
						otherUnits = this.playerUnits;
						break;
					default:
						break;
				}

				g.setClipRect(0, 0, this.flags, this.height);
				drawOverlays: {
					switch (this.phase) {
						case 3:
						case 18:
							(new OverlayPainter()).drawOverlay(g, (byte) 0, this);
							break drawOverlays;
						case 4:
						case 5:
						case 6:
						case 9:
						case 12: {
							byte layerUnit = -1;
							byte attackUnit = -1;
							// layerOne holds player or third-side indexes, with values of 16 and
							// up belonging to actorsC. attackMap holds actorsB indexes, and -1
							// marks an empty cell.
							if (this.layerOne[this.cursorY / 24][this.cursorX / 24] > -1) {
								layerUnit = this.layerOne[this.cursorY / 24][this.cursorX / 24];
							}

							if (this.attackMap[this.cursorY / 24][this.cursorX / 24] > -1) {
								attackUnit = this.attackMap[this.cursorY / 24][this.cursorX / 24];
							}

							switch (this.actionPhase) {
								case 0:
									if (this.actionPhase != 14) {
										if (layerUnit <= -1 && attackUnit <= -1) {
											// After the cursor rests on an empty cell for more
											// than 25 frames, a terrain panel shows the tile and
											// its bonus as a signed percent, with zero written as
											// "@0".
											if (this.frameCount > this.idleStartFrame + 25 && this.app.mode != 6) {
												byte terrainBonus = this.frameData[this.terrainMap[this.cursorY / 24][this.cursorX / 24]][1];
												g.setClipRect(0, 0, this.flags, this.height);
												(new UiPainter()).drawPanel(g, 0, this.height - 42, 82, 42);
												g.drawImageAligned(28, 9, this.height - 42 + 9, 24, 24,
														-24 * (this.frameData[this.terrainMap[this.cursorY / 24][this.cursorX / 24]][2] % this.sizeY[0]),
														-24 * (this.frameData[this.terrainMap[this.cursorY / 24][this.cursorX / 24]][2] / this.sizeY[0]));
												this.app.font.drawText(g, 36, this.height - 42 + 11,
														this.paletteNames[this.terrainMap[this.cursorY / 24][this.cursorX / 24]]);
												this.app.font.drawText(g, 36, this.height - 42 + 20,
														new StringBuffer()
																.append(terrainBonus == 0 ? "@0"
																		: terrainBonus > 0
																				? new StringBuffer().append("+").append(terrainBonus).toString()
																				: new StringBuffer().append("").append(terrainBonus).toString())
																.append("%").toString());
												break;
											}

											if (this.app.hint == 1 && this.phase == 6 && this.app.mode != 6) {
												g.setClipRect(0, 0, this.flags, this.height);
												(new UiPainter()).drawPanel(g, 0, this.height - 31, 70, 31);
												this.app.font.drawText(g, 9, this.height - 31 + 9, "#:Confirm");
												this.app.font.drawText(g, 9, this.height - 31 + 16, "*:Menu");
											}
											break;
										}

										int index = 0;
										if (attackUnit > -1) {
											otherUnits = this.actorsB;
											index = attackUnit;
										} else if (layerUnit > -1) {
											if (layerUnit >= 16) {
												otherUnits = this.actorsC;
												index = layerUnit - 16;
											} else {
												otherUnits = this.playerUnits;
												index = layerUnit;
											}
										}

										// The range preview of a hovered unit is built once when
										// hoverTicks reaches 48. It stays cached in cachedMap
										// until that map is cleared.
										if (this.hoverTicks == 48) {
											if (this.cachedMap == null) {
												this.fillSpan(new int[] { this.cursorX / 24, this.cursorY / 24 },
														(byte) otherUnits[index].stats[4], (byte) 1, otherUnits[index].level);
											}

											this.drawField(g, (byte) 1);
										}

										this.drawStatusPanels(g, layerUnit, layerUnit >= 16 ? (byte) 2 : (byte) 0, attackUnit,
												(byte) 1);
									}
									break;
								case 3:
								case 6:
									if (layerUnit > -1 || attackUnit > -1) {
										this.drawStatusPanels(g, layerUnit, layerUnit >= 16 ? (byte) 2 : (byte) 0, attackUnit,
												(byte) 1);
									}

									if (this.phase != 6) {
										break;
									}

									(new OverlayPainter()).drawOverlay(g, (byte) 12, this);
									break;
								case 4:
									if (this.app.hint == 1 && this.phase == 6 && this.app.mode != 6) {
										g.setClipRect(0, 0, this.flags, this.height);
										(new UiPainter()).drawPanel(g, 0, this.height - 31, 70, 31);
										this.app.font.drawText(g, 9, this.height - 31 + 9, "#:Confirm");
										this.app.font.drawText(g, 9, this.height - 31 + 16, "0:Back");
									}
									break;
								case 5: {
									// walk the active unit along its path, one tile per frame
									int step = this.frameCount - this.effectStartFrame;
									// The path index is step - 1, so the first frame after
									// effectStartFrame shows movePath[0]. Frames past the end
									// leave the unit on its last tile.
									if (step - 1 >= 0 && step - 1 < this.movePath.length) {
										playerData[this.activeUnitIndex].x = this.movePath[step - 1][0] * 24;
										playerData[this.activeUnitIndex].y = this.movePath[step - 1][1] * 24;
										this.scrollTo(new int[] { playerData[this.activeUnitIndex].x,
												playerData[this.activeUnitIndex].y });
									}
									break;
								}
								case 7:
								case 11: {
									byte target = -1;
									int targetSide = 0;
									// For side 1, the panel order is reversed: the target is on
									// the left and the acting unit on the right. Indexes of 16 and
									// up select actorsC.
									if (playerData[this.activeUnitIndex].level == 1) {
										if (this.layerOne[this.cursorY / 24][this.cursorX / 24] != -1) {
											target = this.layerOne[this.cursorY / 24][this.cursorX / 24];
											targetSide = target >= 16 ? 2 : 0;
										}

										if (this.actionPhase == 11 && this.attackMap[this.cursorY / 24][this.cursorX / 24] != -1) {
											target = this.attackMap[this.cursorY / 24][this.cursorX / 24];
											targetSide = 1;
										}

										this.drawStatusPanels(g, target, (byte) targetSide, this.activeUnitIndex,
												playerData[this.activeUnitIndex].level);
										break;
									}

									if (this.attackMap[this.cursorY / 24][this.cursorX / 24] > -1) {
										target = this.attackMap[this.cursorY / 24][this.cursorX / 24];
										targetSide = 1;
									}

									if (this.actionPhase == 11 && this.layerOne[this.cursorY / 24][this.cursorX / 24] > -1) {
										target = this.layerOne[this.cursorY / 24][this.cursorX / 24];
										targetSide = target >= 16 ? 2 : 0;
									}

									this.drawStatusPanels(g,
											this.activeUnitIndex + (playerData[this.activeUnitIndex].level == 2 ? 16 : 0),
											playerData[this.activeUnitIndex].level, target, (byte) targetSide);
									break;
								}
								case 8:
								case 12: {
									int effectId = 0;
									if (this.actionPhase == 8) {
										effectId = this.classData[this.attackRange[playerData[this.activeUnitIndex].kind][0]][6];
									} else if (this.trickQueue != null) {
										// animFrame doubles as the index into trickQueue while a
										// trick plays.
										effectId = this.trickData[this.trickQueue[this.animFrame]][3];
									}

									for (int hit = 0; hit < this.targetSides.length; hit++) {
										switch (this.targetSides[hit]) {
											case 0:
												otherUnits = this.playerUnits;
												break;
											case 1:
												otherUnits = this.actorsB;
												break;
											case 2:
												otherUnits = this.actorsC;
												break;
											default:
												break;
										}

										int delay = this.drawHitEffect(g, effectId, otherUnits[this.targetIndices[hit]].x,
												otherUnits[this.targetIndices[hit]].y);
										// Each damage number appears 2 frames after its effect
										// delay and rises one pixel per frame. It ends the effect
										// after 7 frames, or at once for a zero-value trick.
										if (this.frameCount - this.effectStartFrame > delay + 1) {
											String text = this.damageValues[hit] > 0
													? new StringBuffer().append("+").append(this.damageValues[hit]).toString()
													: this.damageValues[hit] < 0
															? new StringBuffer().append("").append(this.damageValues[hit]).toString()
															: "@0";
											if (this.actionPhase != 12 || this.damageValues[hit] != 0) {
												// rising damage number
												g.setClipRect(otherUnits[this.targetIndices[hit]].x - this.scrollX + 12 - 1
														- this.app.font.textWidth(text) / 2,
														otherUnits[this.targetIndices[hit]].y - this.scrollY
																- (this.frameCount - this.effectStartFrame - delay) - 1,
														this.app.font.textWidth(text) + 2, this.app.font.lineHeight() + 2);
												g.setColor(-2);
												g.fillRect(otherUnits[this.targetIndices[hit]].x - this.scrollX + 12 - 1
														- this.app.font.textWidth(text) / 2,
														otherUnits[this.targetIndices[hit]].y - this.scrollY
																- (this.frameCount - this.effectStartFrame - delay) - 1,
														this.app.font.textWidth(text) + 2, 7);
												this.app.font.drawAligned(g, otherUnits[this.targetIndices[hit]].x - this.scrollX + 12,
														otherUnits[this.targetIndices[hit]].y - this.scrollY
																- (this.frameCount - this.effectStartFrame - delay),
														text, (byte) 1);
											}

											if (this.frameCount - this.effectStartFrame >= delay + 7
													|| this.actionPhase == 12 && this.damageValues[hit] == 0) {
												this.scrollTo(new int[] { playerData[this.activeUnitIndex].x,
														playerData[this.activeUnitIndex].y });
												this.effectDone = true;
												// Only the first finished hit sets effectDone; the
												// loop stops there.
												break;
											}
										}
									}

									if (playerData[this.activeUnitIndex].level == 1) {
										this.drawStatusPanels(g, this.targetIndices[0] + (this.targetSides[0] == 2 ? 16 : 0),
												this.targetSides[0], this.activeUnitIndex, playerData[this.activeUnitIndex].level);
										break;
									}

									this.drawStatusPanels(g,
											this.activeUnitIndex + (playerData[this.activeUnitIndex].level == 2 ? 16 : 0),
											playerData[this.activeUnitIndex].level,
											this.targetIndices[0] + (this.targetSides[0] == 2 ? 16 : 0), this.targetSides[0]);
									break;
								}
								case 9:
									(new OverlayPainter()).drawOverlay(g, (byte) 1, this);
									break;
								case 10:
									(new OverlayPainter()).drawOverlay(g, (byte) 2, this);
									break;
								case 13:
									this.drawUnitStatus(g);
									if (this.app.mode != 6) {
										g.setClipRect(0, 0, this.flags, this.height);
										(new UiPainter()).drawPanel(g, (this.flags - 70) / 2, (208 + this.height) / 2 - 21, 70, 21);
										this.app.font.drawAligned(g, this.flags / 2, (208 + this.height) / 2 - 21 + 8, "0:Back",
												(byte) 1);
									}
									break;
								case 14:
									(new UiPainter()).drawPanel(g, 0, this.height - 77, 84, 77);

									for (int item = 0; item < this.menuItems.length; item++) {
										this.app.font.drawText(g, 10, this.height - 77 + 10 + 10 * item, this.menuItems[item]);
									}

									g.drawImageAligned(1, 3, this.height - 77 + 10 + 10 * this.menuCursor - 3, 6, 10, 0, 0);
									break;
								case 15:
									(new OverlayPainter()).drawOverlay(g, (byte) 3, this);
									break;
								case 17:
									(new OverlayPainter()).drawOverlay(g, (byte) 4, this);
									break;
								case 18:
									(new OverlayPainter()).drawOverlay(g, (byte) 5, this);
									break;
								case 19:
								case 20:
									(new OverlayPainter()).drawOverlay(g, (byte) 6, this);
									break;
								default:
									break;
							}

							// Phases 4 and 5 skip the overlay 7 check that follows, while phases
							// 6, 9 and 12 reach it.
							if (this.phase != 5 && this.phase != 4) {
								break;
							}

							break drawOverlays;
						}
						case 7:
						case 10:
						case 13:
							(new OverlayPainter()).drawOverlay(g, (byte) 11, this);
							break drawOverlays;
						case 8:
						case 11:
						case 14:
							break;
						case 15:
						case 16:
						case 17:
							(new OverlayPainter()).drawOverlay(g, (byte) 8, this);
							break drawOverlays;
						case 19:
							(new OverlayPainter()).drawOverlay(g, (byte) 9, this);
							break drawOverlays;
						case 21:
							(new OverlayPainter()).drawOverlay(g, (byte) 13, this);
							break drawOverlays;
						default:
							break drawOverlays;
					}

					// Overlay 7 stays for 7 frames after lastActionFrame, and always in phases 8,
					// 11 and 14.
					if (this.frameCount - this.lastActionFrame <= 7 || this.phase == 8 || this.phase == 14 || this.phase == 11) {
						(new OverlayPainter()).drawOverlay(g, (byte) 7, this);
					}
				}

				if (this.app.mode == 6) {
					(new OverlayPainter()).drawOverlay(g, (byte) 10, this);
				}

				// Cursor input is handled after drawing, and only on the player's phase while
				// selecting or targeting.
				switch (this.phase) {
					case 6:
						switch (this.actionPhase) {
							case 0:
							case 4:
							case 7:
							case 11:
								this.moveCursor();
								return;
							default:
								return;
						}
					default:
						break;
				}
				return;
			}
		}
	}
}
