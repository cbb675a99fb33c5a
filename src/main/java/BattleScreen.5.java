public final class BattleScreen implements Scene {
    public GameState board;
    public int scrollX;
    public int scrollY;
    public int flags;
    public int height;
    public int frameCount;
    public int cursorX;
    public int cursorY;
    public byte actionPhase;
    public byte menuCursor;
    public byte[][] actionTable2 = {{0, 2, 3, 4}, {0, 1, 2, 3, 4}, {3, 4}, {1, 3, 4}};
    public int lastKey;
    public int lastInput;
    public int mapHeightTiles;
    public int effectStartFrame;
    public int idleStartFrame;
    public int activeUnitIndex;
    public byte[][] cachedMap;
    public int mapOffsetX;
    public int enemyTotal;
    public byte actionMode;
    public byte[] targetIndices;
    public byte[] targetSides;
    public byte[][] layerOne;
    public byte[][] attackMap;
    public int animFrame;
    public byte enemyCount;
    public int[] animSequence2;
    public int[] cellSize;
    public String[] terrainNames;
    public byte[][] attackRange;
    public String[] effectNames;
    public byte[][] attackTable;
    public byte[][] blockGrid;
    public byte[] codeBytes;
    public byte[] codeMirror;
    public String[] trickNames;
    public byte[][] actionTable;
    public byte[][] terrainMap;
    public PlayerData[] playerUnits;
    public PlayerData[] actorsB;
    public PlayerData[] actorsC;

    // Moves the cursor in half-tile steps for the pressed direction and snaps it back to the grid once idle.
    public final void updateCursorMovement() {
        // Any held or pending direction resets the idle timer. When the pressed key and the stored
        // direction differ, the newer one wins, so the three fields end up holding at most one
        // direction before the switch below reads their OR.
        if ((lastInput | lastKey | mapHeightTiles) != 0) {
            idleStartFrame = frameCount;
            if (lastInput != 0 && lastKey != 0 && lastInput != lastKey) {
                lastInput = lastKey;
            }
            if (lastInput != 0 && mapHeightTiles != 0 && lastInput != mapHeightTiles) {
                mapHeightTiles = lastInput;
            }
            if (mapHeightTiles != 0 && lastKey != 0 && mapHeightTiles != lastKey) {
                mapHeightTiles = lastKey;
            }
        }
        // Two codes map to each direction, a negative one and a digit-key one. Once the cursor is
        // held more than 7 frames and sits on the 24-pixel grid, it jumps a whole tile; otherwise
        // it moves half a tile (12 pixels). scrollX and scrollY change with the cursor so the view
        // follows it.
        switch (lastInput | lastKey | mapHeightTiles) {
            case -4:
            case 54:
                if (frameCount - effectStartFrame > 7 && cursorX % 24 == 0) {
                    cursorX += 24;
                    scrollX += 24;
                } else {
                    cursorX += 12;
                    scrollX += 12;
                }
                if (cursorX > (terrainMap[0].length - 1) * 24) {
                    // Clamps to the last column and pulls the scroll back by the same overshoot.
                    // Example: 30 columns give a maximum of 696, so a cursor at 708 moves both
                    // values back by 12.
                    scrollX -= cursorX - (cursorX = (terrainMap[0].length - 1) * 24);
                    cursorX = (terrainMap[0].length - 1) * 24;
                }
                // A half-step leaves the cursor off the grid, so the direction stays in
                // mapHeightTiles and the next frame finishes the step even if the key is released.
                if (cursorX % 24 == 0) {
                    mapHeightTiles = 0;
                } else {
                    mapHeightTiles = lastInput | lastKey | mapHeightTiles;
                }
                // lastKey is consumed here, so one key event moves at most one step per frame.
                lastKey = 0;
                return;
            case -3:
            case 52:
                if (frameCount - effectStartFrame > 7 && cursorX % 24 == 0) {
                    cursorX -= 24;
                    scrollX -= 24;
                } else {
                    cursorX -= 12;
                    scrollX -= 12;
                }
                if (cursorX < 0) {
                    scrollX -= cursorX;
                    cursorX = 0;
                }
                if (cursorX % 24 == 0) {
                    mapHeightTiles = 0;
                } else {
                    mapHeightTiles = lastInput | lastKey | mapHeightTiles;
                }
                lastKey = 0;
                return;
            case -2:
            case 56:
                if (frameCount - effectStartFrame > 7 && cursorY % 24 == 0) {
                    cursorY += 24;
                    scrollY += 24;
                } else {
                    cursorY += 12;
                    scrollY += 12;
                }
                if (cursorY > (terrainMap.length - 1) * 24) {
                    scrollY -= cursorY - (terrainMap.length - 1) * 24;
                    cursorY = (terrainMap.length - 1) * 24;
                }
                if (cursorY % 24 == 0) {
                    mapHeightTiles = 0;
                } else {
                    mapHeightTiles = lastInput | lastKey | mapHeightTiles;
                }
                lastKey = 0;
                return;
            case -1:
            case 50:
                if (frameCount - effectStartFrame > 7 && cursorY % 24 == 0) {
                    cursorY -= 24;
                    scrollY -= 24;
                } else {
                    cursorY -= 12;
                    scrollY -= 12;
                }
                if (cursorY < 0) {
                    scrollY -= cursorY;
                    cursorY = 0;
                }
                if (cursorY % 24 == 0) {
                    mapHeightTiles = 0;
                } else {
                    mapHeightTiles = lastInput | lastKey | mapHeightTiles;
                }
                lastKey = 0;
                return;
            // After more than 3 idle frames, a cursor stuck between tiles snaps back to the lower
            // tile boundary, and the scroll shifts by the same amount.
            case 0:
                if (frameCount - idleStartFrame > 3) {
                    if (cursorX % 24 != 0) {
                        scrollX -= cursorX % 24;
                        cursorX -= cursorX % 24;
                    }
                    if (cursorY % 24 != 0) {
                        scrollY -= cursorY % 24;
                        cursorY -= cursorY % 24;
                        return;
                    }
                }
                break;
            // A combined code that matches no single direction, for example two directions at
            // once, drops the pending input.
            default:
                lastKey = 0;
                mapHeightTiles = 0;
                break;
        }
    }

    /**
     * Draws the effect animation for code index i at map position (j, k). It returns the effect's
     * length in frames (default 6), or 2 when i is negative. Frames are taken from a horizontal
     * strip: the source is offset by minus one frame width times the frames elapsed since
     * effectStartFrame.
     */
    public final int drawUnit(ImageCache Paint, int i, int j, int k) {
        if (i < 0)
            return 2;
        byte l = codeMirror[i];
        int i1 = Paint.imageWidth(l);
        int j1 = Paint.imageHeight(l);
        int result = 6;
        // actionMode selects the acting side: 1 uses actorsB, 2 uses actorsC, and anything else
        // uses playerUnits.
        PlayerData[] anRI = playerUnits;
        switch (actionMode) {
            case 1:
                anRI = actorsB;
                break;

            case 2:
                anRI = actorsC;
                break;
        }
        switch (codeBytes[i]) {
            case 6:
                // Centres a frame of i1/6 width on the 24-pixel tile and bottom-aligns it with the
                // tile.
                Paint.drawImageAligned(l, (j - scrollX) - (i1 / 6 - 24) / 2, (k - scrollY) - (j1 - 24), i1 / 6, j1, -(i1 / 6) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            case 7:
                result = 7;
                Paint.drawImageAligned(l, (j - scrollX) - (i1 / 7 - 24) / 2, (k - scrollY) - (j1 - 24), i1 / 7, j1, -(i1 / 7) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            case 8:
                result = 9;
                Paint.drawImageAligned(l, (j - scrollX) - (i1 / 9 - 24) / 2, (k - scrollY) - (j1 - 24), i1 / 9, j1, -(i1 / 9) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            case 9:
                result = 9;
                if (frameCount - effectStartFrame > 9)
                    break;
                // The frame runs over 9 ticks in three groups of 3. Each group is drawn at its own
                // offset from the tile, and the frame within the group is the tick modulo 3.
                int k1 = (frameCount - effectStartFrame - 1) / 3;
                Paint.drawImageAligned(l, (j - scrollX) + (k1 != 0 ? k1 != 2 ? -5 : 5 : 5), (k - scrollY) + (k1 != 0 ? k1 != 2 ? -3 : 2 : -8), i1 / 3, j1, -(i1 / 3) * ((frameCount - effectStartFrame - 1) % 3), 0);
                break;

            case 10:
                result = 10;
                Paint.drawImageAligned(l, (j - scrollX) - (i1 / 10 - 24) / 2, (k - scrollY) - (j1 - 24), i1 / 10, j1, -(i1 / 10) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            case 11:
                result = 5;
                Paint.drawImageAligned(l, (j - scrollX) - (i1 / 5 - 24) / 2, (k - scrollY) - (j1 - 24) / 2, i1 / 5, j1, -(i1 / 5) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            case 12:
                result = 9;
                int l1 = j - anRI[activeUnitIndex].x;
                int k2 = k - anRI[activeUnitIndex].y;
                if (frameCount - effectStartFrame > 9)
                    break;
                // For the first 5 ticks the projectile moves linearly from the active unit toward
                // (j, k), with a small vertical hop of 5, 10, 5. After that it plays in place,
                // advancing one frame every 2 ticks.
                if (frameCount - effectStartFrame - 1 < 5) {
                    Paint.drawImageAligned(l, (anRI[activeUnitIndex].x - scrollX) + (l1 * (frameCount - effectStartFrame - 1)) / 5, ((anRI[activeUnitIndex].y - scrollY) + (k2 * (frameCount - effectStartFrame - 1)) / 5) - (j1 - 24) / 2 - (frameCount - effectStartFrame - 1 != 1 && frameCount - effectStartFrame - 1 != 3 ? frameCount - effectStartFrame - 1 != 2 ? 0 : 10 : 5), i1 / 3, j1, 0, 0);
                    break;
                }
                Paint.drawImageAligned(l, (j - scrollX) - (i1 / 3 - 24) / 2, (k - scrollY) - (j1 - 24) / 2, i1 / 3, j1, -(i1 / 3) * ((frameCount - effectStartFrame - 1 - 5) / 2 + 1), 0);
                break;

            case 13:
                result = 12;
                int i2 = j - anRI[activeUnitIndex].x;
                int l2 = k - anRI[activeUnitIndex].y;
                // Picks vertical travel when the vertical distance is larger. Travel downward or
                // to the left uses drawImageAnchored with a flag of 16384 or 8192, where the other
                // directions use drawImageAligned.
                boolean flag2 = Math.abs(l2) > Math.abs(i2);
                if (frameCount - effectStartFrame > 12)
                    break;
                if (flag2 && l2 > 0 || !flag2 && i2 < 0) {
                    if (frameCount - effectStartFrame - 1 < 6) {
                        Paint.drawImageAnchored(l, ((anRI[activeUnitIndex].x - scrollX) + (i2 * (frameCount - effectStartFrame - 1)) / 6) - (i1 / 14 - 24) / 2, ((anRI[activeUnitIndex].y - scrollY) + (l2 * (frameCount - effectStartFrame - 1)) / 6) - (j1 - 24) / 2, i1 / 14, j1, -(i1 / 14) * (flag2 ? 7 : 0), 0, flag2 ? 16384 : 8192);
                    } else {
                        Paint.drawImageAnchored(l, (j - scrollX) - (i1 / 14 - 24) / 2, (k - scrollY) - (j1 - 24) / 2, i1 / 14, j1, -(i1 / 14) * ((frameCount - effectStartFrame - 1 - 6) + (flag2 ? 8 : 1)), 0, flag2 ? 16384 : 8192);
                    }
                } else if (frameCount - effectStartFrame - 1 < 6) {
                    Paint.drawImageAligned(l, ((anRI[activeUnitIndex].x - scrollX) + (i2 * (frameCount - effectStartFrame - 1)) / 6) - (i1 / 14 - 24) / 2, ((anRI[activeUnitIndex].y - scrollY) + (l2 * (frameCount - effectStartFrame - 1)) / 6) - (j1 - 24) / 2, i1 / 14, j1, -(i1 / 14) * (flag2 ? 7 : 0), 0);
                } else {
                    Paint.drawImageAligned(l, (j - scrollX) - (i1 / 14 - 24) / 2, (k - scrollY) - (j1 - 24) / 2, i1 / 14, j1, -(i1 / 14) * ((frameCount - effectStartFrame - 1 - 6) + (flag2 ? 8 : 1)), 0);
                }
                // The cursor follows the moving effect during its 6 flight ticks, then settles on
                // the target.
                if (frameCount - effectStartFrame - 1 < 6) {
                    int cursorTarget[] = {
                            anRI[activeUnitIndex].x + (i2 * (frameCount - effectStartFrame - 1)) / 6, anRI[activeUnitIndex].y + (l2 * (frameCount - effectStartFrame - 1)) / 6 - (j1 - 24) / 2
                    };
                    moveCursor(cursorTarget);
                } else {
                    int finalTarget[] = {
                            j, k
                    };
                    moveCursor(finalTarget);
                }
                break;

            case 14:
                result = 10;
                int j2 = j - anRI[activeUnitIndex].x;
                int i3 = k - anRI[activeUnitIndex].y;
                if (frameCount - effectStartFrame > 10)
                    break;
                // For 5 ticks the effect plays at the target. Then it holds frame 4 and moves back
                // toward the active unit over the next 5 ticks.
                if (frameCount - effectStartFrame - 1 < 5) {
                    Paint.drawImageAligned(l, (j - scrollX) - (i1 / 5 - 24) / 2, (k - scrollY) - (j1 - 24), i1 / 5, j1, -(i1 / 5) * (frameCount - effectStartFrame - 1), 0);
                    break;
                }
                Paint.drawImageAligned(l, (j - scrollX) - (i1 / 5 - 24) / 2 - (j2 * (frameCount - effectStartFrame - 1 - 5)) / 5, (k - scrollY) - (i3 * (frameCount - effectStartFrame - 1 - 5)) / 5 - (j1 - 24), i1 / 5, j1, -(i1 / 5) * 4, 0);
                break;
        }
        return result;
    }

    /**
     * Draws up to two 88x59 status panels at the bottom of the screen, one per index not equal to
     * -1. i goes right of centre and j left of centre. The clip is narrowed to one panel only when
     * both are shown.
     */
    public final void drawStatusPanels(ImageCache Paint, int i, byte byte0, int j, byte byte1) {
        int k = Paint.imageWidth(4) / cellSize[0];
        int l = Paint.imageHeight(4) / cellSize[1];
        int i1 = 0;
        int j1 = 0;
        int k1 = height - 59;
        Object obj = null;
        int l1 = 0;
        if (i > -1) {
            int panelX = flags / 2;
            if (j > -1) {
                Paint.setClipRect(panelX, k1, 88, 59);
            } else {
                Paint.setClipRect(0, 0, flags, height);
            }
            PlayerData[] units;
            int index;
            if (byte0 == 1) {
                units = actorsB;
                index = i;
            } else {
                // Unless the side byte is 1, an index of 16 or more refers to actorsC, offset by
                // 16, and a lower index refers to playerUnits.
                units = i >= 16 ? actorsC : playerUnits;
                index = i >= 16 ? i - 16 : i;
            }
            byte portrait = attackRange[units[index].kind][1];
            new UiPainter().drawPanel(Paint, panelX - 2, k1, 90, 59);
            Paint.drawImageAligned(3, panelX + 7, k1 - 2, 72, 13, -37, 0);
            // The portrait sheet is a grid cellSize[0] wide. Example: with 4 columns, portrait 6
            // is at column 2, row 1.
            Paint.drawImageAligned(4, panelX + 55, k1 + 13, k, l, -(portrait % cellSize[0]) * k, -(portrait / cellSize[0]) * l);
            board.textRenderer.drawText(Paint, panelX + 8, k1 + 14, new StringBuilder().append("LV:").append(units[index].value / 100).toString());
            board.textRenderer.drawText(Paint, panelX + 8, k1 + 23, new StringBuilder().append("HP:").append(units[index].maxHp).toString());
            board.textRenderer.drawText(Paint, panelX + 8, k1 + 32, new StringBuilder().append("TP:").append(units[index].maxMp).toString());
            board.textRenderer.drawTextAligned(Paint, panelX + 78, k1 + 41, terrainNames[units[index].kind], (byte) 2);
        }
        if (j > -1) {
            int panelX = flags / 2 - 88;
            if (i > -1) {
                Paint.setClipRect(panelX, k1, 88, 59);
            } else {
                Paint.setClipRect(0, 0, flags, height);
            }
            PlayerData[] units;
            int index;
            if (byte1 == 1) {
                units = actorsB;
                index = j;
            } else {
                units = j >= 16 ? actorsC : playerUnits;
                index = j >= 16 ? j - 16 : j;
            }
            byte portrait = attackRange[units[index].kind][1];
            new UiPainter().drawPanel(Paint, panelX, k1, 90, 59);
            Paint.drawImageAligned(3, panelX + 8, k1 - 2, 72, 13, -37, -13);
            Paint.drawImageAligned(4, panelX + 55, k1 + 13, k, l, -(portrait % cellSize[0]) * k, -(portrait / cellSize[0]) * l);
            board.textRenderer.drawText(Paint, panelX + 10, k1 + 14, new StringBuilder().append("LV:").append(units[index].value / 100).toString());
            board.textRenderer.drawText(Paint, panelX + 10, k1 + 23, new StringBuilder().append("HP:").append(units[index].maxHp).toString());
            board.textRenderer.drawText(Paint, panelX + 10, k1 + 32, new StringBuilder().append("TP:").append(units[index].maxMp).toString());
            board.textRenderer.drawTextAligned(Paint, panelX + 78, k1 + 41, terrainNames[units[index].kind], (byte) 2);
        }
    }

    public final void drawField(ImageCache Paint, byte byte0) {
        Paint.setClipRect(0, 0, flags, height);
        switch (byte0) {
            case 0: {
                int k6 = 0;
                int j = cursorX - scrollX;
                int k = cursorY - scrollY;
                // Outside phases 7 and 11 this draws the corner-bracket cursor in two colours. In
                // phase 0 it pulses outward by 2 pixels for 300 ms of every 800 ms.
                if (actionPhase != 7 && actionPhase != 11) {
                    if (actionPhase == 0 && System.currentTimeMillis() % 800L < 300L)
                        k6 = 2;
                    Paint.setArgbColor(-2);
                    Paint.drawLine(j + 1 - k6, k + 1 - k6, j + 4 - k6, k + 1 - k6);
                    Paint.drawLine(j + 1 - k6, k + 1 - k6, j + 1 - k6, k + 4 - k6);
                    Paint.drawLine(j + 24 - 5 + k6, k + 1 - k6, j + 24 - 2 + k6, k + 1 - k6);
                    Paint.drawLine(j + 24 - 2 + k6, k + 1 - k6, j + 24 - 2 + k6, k + 4 - k6);
                    Paint.drawLine(j + 1 - k6, k + 24 - 5 + k6, j + 1 - k6, k + 24 - 2 + k6);
                    Paint.drawLine(j + 1 - k6, k + 24 - 2 + k6, j + 4 - k6, k + 24 - 2 + k6);
                    Paint.drawLine(j + 24 - 5 + k6, k + 24 - 2 + k6, j + 24 - 2 + k6, k + 24 - 2 + k6);
                    Paint.drawLine(j + 24 - 2 + k6, k + 24 - 5 + k6, j + 24 - 2 + k6, k + 24 - 2 + k6);
                    Paint.setArgbColor(-16573533);
                    Paint.drawLine(j - k6, k - k6, j + 4 - k6, k - k6);
                    Paint.drawLine(j - k6, k - k6, j - k6, k + 4 - k6);
                    Paint.drawLine(j + 24 - 5 + k6, k - k6, j + 24 - 1 + k6, k - k6);
                    Paint.drawLine(j + 24 - 1 + k6, k - k6, j + 24 - 1 + k6, k + 4 - k6);
                    Paint.drawLine(j - k6, k + 24 - 5 + k6, j - k6, k + 24 - 1 + k6);
                    Paint.drawLine(j - k6, k + 24 - 1 + k6, j + 4 - k6, k + 24 - 1 + k6);
                    Paint.drawLine(j + 24 - 5 + k6, k + 24 - 1 + k6, j + 24 - 1 + k6, k + 24 - 1 + k6);
                    Paint.drawLine(j + 24 - 1 + k6, k + 24 - 5 + k6, j + 24 - 1 + k6, k + 24 - 1 + k6);
                    return;
                }
                // An action whose table entry has 1 in column 1 covers a 2x2 tile area, so the
                // marker is drawn over 48x48 instead of one tile.
                if (animSequence2 != null && actionTable[animSequence2[animFrame]][1] == 1) {
                    Paint.setClipRect(j - 1, k - 1, 50, 50);
                    Paint.setArgbColor(2013233023);
                    Paint.drawOutline(j, k, 48, 48);
                    Paint.setArgbColor(-4521984);
                    Paint.drawOutline(j - 1, k - 1, 49, 49);
                    Paint.setArgbColor(-65536);
                    Paint.drawOutline(j, k, 47, 47);
                    Paint.setClipRect(j, k, 24, 24);
                    Paint.drawImage(37, j, k);
                    Paint.setClipRect(j + 24, k, 24, 24);
                    Paint.drawImage(37, j + 24, k);
                    Paint.setClipRect(j, k + 24, 24, 24);
                    Paint.drawImage(37, j, k + 24);
                    Paint.setClipRect(j + 24, k + 24, 24, 24);
                    Paint.drawImage(37, j + 24, k + 24);
                    return;
                }
                Paint.setClipRect(j, k, 24, 24);
                Paint.drawImage(37, j, k);
                Paint.setArgbColor(-4521984);
                Paint.drawOutline(j - 1, k - 1, 25, 25);
                Paint.setArgbColor(-65536);
                Paint.drawOutline(j, k, 23, 23);
                return;
            }
            case 1:
            case 3:
            case 4:
            case 5:
                if (cachedMap != null) {
                    // Draws the overlay tiles of cachedMap, which is placed at column offset
                    // mapOffsetX and row offset enemyTotal, clipping one column at a time. In mode
                    // 1 it skips cells that are marked in attackMap or layerOne and shifts the
                    // drawing left by one tile.
                    for (int i1 = mapOffsetX; i1 < mapOffsetX + cachedMap[0].length; i1++) {
                        Paint.setClipRect(i1 * 24 - scrollX, 0, 24, height);
                        for (int i4 = enemyTotal; i4 < enemyTotal + cachedMap.length; i4++)
                            if (cachedMap[i4 - enemyTotal][i1 - mapOffsetX] >= 0 && (byte0 != 1 || attackMap[i4][i1] < 0 && layerOne[i4][i1] < 0))
                                Paint.drawImage(37, (i1 * 24 - scrollX) - 24 * (byte0 != 1 ? 0 : 1), i4 * 24 - scrollY);

                    }

                }
                break;
        }
    }

    public final void drawUnitStatus(ImageCache Paint)
    {
        Paint.setArgbColor(-2971039);
        Paint.fillRect(0, 0, flags, height);
        // Centres a 176x208 layout on the screen and shifts it 10 pixels down. Example: with a
        // 240x320 screen the origin moves to (32, 66).
        Paint.translate((flags - 176) / 2, (height - 208) / 2 + 10);
        PlayerData[] playerData = playerUnits;
        
        if (targetSides != null && targetIndices != null) {
            switch (targetSides[0]) {
                case 0:
                    playerData = playerUnits;
                    break;

                case 1:
                    playerData = actorsB;
                    break;

                case 2:
                    playerData = actorsC;
                    break;
            }
            int width = Paint.imageWidth(4) / cellSize[0];
            // This local shadows the field height, so the clip calls below name this.height to get
            // the screen height.
            int height = Paint.imageHeight(5) / cellSize[1];
            Paint.setClipRect(0, 0, flags, this.height);
            new UiPainter().drawWindow(Paint, 0, 0, 176, 208 - 113);
            Paint.setClipRect(0, 0, flags, this.height);
            new UiPainter().drawPanel(Paint, 0, 85, 176, 208 - 115);
            byte byte0 = attackRange[playerData[targetIndices[0]].kind][1];
            Paint.drawImageAligned(4, 16, 14, width, height, -(byte0 % cellSize[0]) * width, -(byte0 / cellSize[0]) * height);
            byte code = attackRange[playerData[targetIndices[0]].kind][0];
            board.textRenderer.drawText(Paint, 47, 14, terrainNames[playerData[targetIndices[0]].kind]);
            
            board.textRenderer.drawText(Paint, 47, 27, effectNames[code]);
            new UiPainter().drawCorner(Paint, (byte) 1, 99, 20);
            Paint.drawImageAligned(0, 99 + 2, 20 + 2, 10, 10, -50, 0);
            // value carries the level in its hundreds and a second figure in its last two digits.
            // Example: 1234 shows 12 and 34.
            board.textRenderer.drawText(Paint, 118, 20 + 5, "" + playerData[targetIndices[0]].value / 100);
            new UiPainter().drawCorner(Paint, (byte) 1, 136, 20);
            Paint.drawImageAligned(0, 138, 22, 10, 10, -60, 0);
            board.textRenderer.drawText(Paint, 138 + 17, 20 + 5, "" + playerData[targetIndices[0]].value % 100);
            board.textRenderer.drawText(Paint, 14, 49, "HP");
            new UiPainter().drawCorner(Paint, (byte) 1, 37, 44);
            Paint.drawImageAligned(0, 39, 46, 10, 10, -70, 0);
            board.textRenderer.drawText(Paint, 56, 49, "" + playerData[targetIndices[0]].maxHp + "/" + (playerData[targetIndices[0]].stats[0]));
            board.textRenderer.drawText(Paint, 103, 49, "STR");
            new UiPainter().drawCorner(Paint, (byte) 1, 127, 44);
            Paint.drawImageAligned(0, 129, 46, 10, 10, -10, 0);
            board.textRenderer.drawText(Paint, 148, 49, "" + playerData[targetIndices[0]].stats[2]);
            board.textRenderer.drawText(Paint, 14, 68, "TP");
            new UiPainter().drawCorner(Paint, (byte) 1, 37, 63);
            Paint.drawImageAligned(0, 39, 65, 10, 10, -20, 0);
            board.textRenderer.drawText(Paint, 56, 68, "" + playerData[targetIndices[0]].maxMp + "/" + (playerData[targetIndices[0]].stats[1]));
            board.textRenderer.drawText(Paint, 103, 68, "DEF");
            new UiPainter().drawCorner(Paint, (byte) 1, 127, 63);
            Paint.drawImageAligned(0, 129, 65, 10, 10, -80, 0);
            board.textRenderer.drawText(Paint, 148, 68, "" + playerData[targetIndices[0]].stats[3]);
            board.textRenderer.drawTextAligned(Paint, 88, 100, "- Tricks -", (byte) 1);
            int tmpFrame = 0;
            // Counts only the tricks whose level threshold the unit's value / 100 reaches, and
            // shows the ones on the current page of six, two per row. Example: with animFrame 1,
            // the 7th qualifying trick goes to column 0 of row 0.
            for (int b = 0; b < blockGrid[code].length; b++) {
                if (playerData[targetIndices[0]].value / 100 >= blockGrid[code][b]) {
                    tmpFrame++;
                    if ((tmpFrame - 1) / 6 == animFrame)
                        board.textRenderer.drawText(Paint, 18 + (75 * ((tmpFrame - 1 - animFrame*6) % 2)), 115 + (20 * ((tmpFrame - 1 - animFrame*6) / 2)), trickNames[attackTable[code][b]]);
                }
            }
            // The right arrow shows only while more pages follow, and the left arrow only past the
            // first page.
            if (animFrame < (enemyCount-1)/6)
                Paint.drawImageAligned(1, 170, 144, 6, 10, 0, 0);
            if (animFrame > 0)
                Paint.drawImageAnchored(1, 0, 144, 6, 10, 0, 0, 8192);
            // The page indicator reads 0/0 when enemyCount is 0, and otherwise current/total with
            // total = (enemyCount - 1) / 6 + 1. Example: 13 gives a total of 3.
            board.textRenderer.drawText(Paint, 136 + 7, 90 + 10, (enemyCount == 0?0:animFrame+1) + "/" + ((enemyCount-1)/6 + (enemyCount == 0 ? 0 : 1)));
        }
        // Undoes the translate from the top of the method; both use the field height, because the
        // local height only lives inside the if block.
        Paint.translate(-(flags - 176) / 2, -(height - 208) / 2 - 10);
        return;
    }
}
