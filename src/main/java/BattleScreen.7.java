public final class BattleScreen implements BaseGameModule {

    public GameApp app;

    public int scrollY;

    public int flags;

    public int cursorX;

    public int frameCount;

    public int cursorY;

    public byte menuCursor;

    public byte commandIndex;

    public byte[][] actionTable2 = {{0, 2, 3, 4}, {0, 1, 2, 3, 4}, {3, 4}, {1, 3, 4}};
    public String[] actionNames2 = {"Move", "Attack", "Tricks", "Wait", "Status"};
    public byte[] activeOptions = actionTable2[0];

    public int lastKey;

    public byte[][] cachedMap;

    public int mapOffsetX;

    public int enemyTotal;

    public byte[][] layerOne;

    public byte[][] attackMap;

    public int deathFrame;

    public byte[][] frameData;

    public byte[][] attackRange;

    /* Unit class base stats */
    public int[][] unitStats;

    public byte[][] terrainMap;

    public PlayerData[] actorsB;

    public PlayerData[] actorsC;

    public final void fillReach(int[] grid, byte searchSize, byte mode, byte world) {
        byte texCount = 0;
        byte[][] subA = (world == 1 ? layerOne : attackMap);

        switch (mode) {
            case 1:
            case 2:
                texCount = searchSize;
                break;

            case 3:
            case 4:
                switch (searchSize) {
                    case 0:
                        texCount = 1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        texCount = 2;
                        break;
                    case 4:
                    case 5:
                        texCount = 3;
                        break;
                    case 6:
                    case 7:
                        texCount = 4;
                        break;
                    case 8:
                        texCount = 5;
                        break;
                    case 9:
                        texCount = 6;
                        break;
                    default:
                        break;
                }
                break;

            case 5:
                if (searchSize == 10) {
                    texCount = 5;
                }
                break;

            default:
                break;
        }


        // 줍색 -6 0 6 x 6  ==> 13 x 13 배열 필요.
        mapOffsetX = grid[0] - texCount;
        enemyTotal = grid[1] - texCount;
        // The window is texCount cells on each side of the start, so texCount 6 gives 6+1+6 = 13
        // cells per axis before clipping.
        int sizeX = texCount * 2 + 1;
        int sizeY = texCount * 2 + 1;

        // 맵 경계에 맞게 잘라낸다.
        if (mapOffsetX < 0) {
            sizeX += mapOffsetX;
            mapOffsetX = 0;
        }
        if (enemyTotal < 0) {
            sizeY += enemyTotal;
            enemyTotal = 0;
        }
        // Example: width 10, mapOffsetX 7, sizeX 5 gives 7+5-10 = 2 cells trimmed, leaving 3.
        if (mapOffsetX + sizeX > terrainMap[0].length) {
            sizeX -= mapOffsetX + sizeX - terrainMap[0].length;
        }
        if (enemyTotal + sizeY > terrainMap.length) {
            sizeY -= enemyTotal + sizeY - terrainMap.length;
        }
        cachedMap = new byte[sizeY][];
        for (int j = 0; j < cachedMap.length; j++) {
            cachedMap[j] = new byte[sizeX];

            for (int i = 0; i < cachedMap[j].length; i++) {
                // -100 marks a cell as unreached; any reached cell holds a remaining budget of 0
                // or more, so -100 can never be mistaken for a real budget.
                cachedMap[j][i] = -100;  // no-path(unreached) ; -1 ;range 바깥
            }
        }

        // 좌,우,위 아래 이동 가능 시.
        // move by a grid.
        if (grid[0] > 0) {
            int[] pos = new int[]{grid[0] - 1, grid[1]};
            // In mode 1 the first step goes only onto cells with a negative occupancy value; other
            // modes ignore occupants and spread through them.
            if (subA[pos[1]][pos[0]] < 0 || mode != 1) {  // 적-0,1,2,3,4
                fillCost(pos, texCount, mode, world);
            }
        }

        if (grid[0] < terrainMap[0].length - 1) {
            int[] pos = new int[]{grid[0] + 1, grid[1]};
            if (subA[pos[1]][pos[0]] < 0 || mode != 1) {  //적
                fillCost(pos, texCount, mode, world);
            }
        }
        if (grid[1] > 0) {
            int[] pos = new int[]{grid[0], grid[1] - 1};
            if (subA[pos[1]][pos[0]] < 0 || mode != 1) {  //적
                fillCost(pos, texCount, mode, world);
            }
        }
        if (grid[1] < terrainMap.length - 1) {
            int[] pos = new int[]{grid[0], grid[1] + 1};
            if (subA[pos[1]][pos[0]] < 0 || mode != 1) {  //적
                fillCost(pos, texCount, mode, world);
            }
        }

        // 시작 칸 표시.
        switch (mode) {
            case 1:
            case 4:
            case 5:
                cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX] = (byte) texCount;
                break;
            case 2:
            case 3:
                cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX] = -100; // noway
                break;//
            default:
                break;
        }


        // 대쉬, 원거리 공격: 사거리 안쪽 칸 제외
        switch (mode) {
            case 3:
            case 4:
                switch (searchSize) {
                    case 1:
                        if (grid[1] - enemyTotal - 2 >= 0) {
                            cachedMap[grid[1] - enemyTotal - 2][grid[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (grid[1] - enemyTotal + 2 < cachedMap.length) {
                            cachedMap[grid[1] - enemyTotal + 2][grid[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (grid[0] - mapOffsetX - 2 >= 0) {
                            cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX - 2] = -100; //공격제외
                        }
                        if (grid[0] - mapOffsetX + 2 < cachedMap[0].length) {
                            cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX + 2] = -100; //공격제외
                        }
                        // Returning here skips the shared neighbour removal below, which only
                        // cases 2, 5 and 6 reach.
                        return;
                    case 2:
                        if (grid[1] - enemyTotal - 1 >= 0) {
                            if (grid[0] - mapOffsetX - 1 >= 0) {
                                cachedMap[grid[1] - enemyTotal - 1][grid[0] - mapOffsetX - 1] = -100; //공격제외
                            }
                            if (grid[0] - mapOffsetX + 1 < cachedMap[0].length) {
                                cachedMap[grid[1] - enemyTotal - 1][grid[0] - mapOffsetX + 1] = -100; //공격제외
                            }
                        }
                        if (grid[1] - enemyTotal + 1 < cachedMap.length) {
                            if (grid[0] - mapOffsetX - 1 >= 0) {
                                cachedMap[grid[1] - enemyTotal + 1][grid[0] - mapOffsetX - 1] = -100; //공격제외
                            }
                            if (grid[0] - mapOffsetX + 1 < cachedMap[0].length) {
                                cachedMap[grid[1] - enemyTotal + 1][grid[0] - mapOffsetX + 1] = -100; //공격제외
                            }
                        }
                        break;
                    case 5:
                    case 6:
                        // Cases 5 and 6 still fall through to remove the four direct neighbours
                        // below.
                        break;
                    case 7:
                    case 8:
                    case 9:
                        if (grid[1] - enemyTotal - 1 >= 0) {
                            cachedMap[grid[1] - enemyTotal - 1][grid[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (grid[1] - enemyTotal + 1 < cachedMap.length) {
                            cachedMap[grid[1] - enemyTotal + 1][grid[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (grid[0] - mapOffsetX - 1 >= 0) {
                            cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX - 1] = -100; //공격제외
                        }
                        if (grid[0] - mapOffsetX + 1 < cachedMap[0].length) {
                            cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX + 1] = -100; //공격제외
                        }
                        if (grid[1] - enemyTotal - 1 >= 0) {
                            if (grid[0] - mapOffsetX - 1 >= 0) {
                                cachedMap[grid[1] - enemyTotal - 1][grid[0] - mapOffsetX - 1] = -100; //공격제외
                            }
                            if (grid[0] - mapOffsetX + 1 < cachedMap[0].length) {
                                cachedMap[grid[1] - enemyTotal - 1][grid[0] - mapOffsetX + 1] = -100; //공격제외
                            }
                        }
                        if (grid[1] - enemyTotal + 1 < cachedMap.length) {
                            if (grid[0] - mapOffsetX - 1 >= 0) {
                                cachedMap[grid[1] - enemyTotal + 1][grid[0] - mapOffsetX - 1] = -100; //공격제외
                            }
                            if (grid[0] - mapOffsetX + 1 < cachedMap[0].length) {
                                cachedMap[grid[1] - enemyTotal + 1][grid[0] - mapOffsetX + 1] = -100; //공격제외
                            }
                        }
                        if (grid[1] - enemyTotal - 2 >= 0) {
                            cachedMap[grid[1] - enemyTotal - 2][grid[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (grid[1] - enemyTotal + 2 < cachedMap.length) {
                            cachedMap[grid[1] - enemyTotal + 2][grid[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (grid[0] - mapOffsetX - 2 >= 0) {
                            cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX - 2] = -100; //공격제외
                        }
                        if (grid[0] - mapOffsetX + 2 < cachedMap[0].length) {
                            cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX + 2] = -100; //공격제외
                        }
                        return;
                    default:
                        return;
                }
                if (grid[1] - enemyTotal - 1 >= 0) {
                    cachedMap[grid[1] - enemyTotal - 1][grid[0] - mapOffsetX] = -100; //공격제외
                }
                if (grid[1] - enemyTotal + 1 < cachedMap.length) {
                    cachedMap[grid[1] - enemyTotal + 1][grid[0] - mapOffsetX] = -100; //공격제외
                }
                if (grid[0] - mapOffsetX - 1 >= 0) {
                    cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX - 1] = -100; //공격제외
                }
                if (grid[0] - mapOffsetX + 1 < cachedMap[0].length) {
                    cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX + 1] = -100; //공격제외
                }
                return;
            case 5:
                // Only the four in-line cells exactly five steps away are removed; the rest of the
                // radius-5 area stays.
                if (searchSize == 10) {
                    if (grid[1] - enemyTotal - 5 >= 0) {
                        cachedMap[grid[1] - enemyTotal - 5][grid[0] - mapOffsetX] = -100; //공격제외
                    }
                    if (grid[1] - enemyTotal + 5 < cachedMap.length) {
                        cachedMap[grid[1] - enemyTotal + 5][grid[0] - mapOffsetX] = -100; //공격제외
                    }
                    if (grid[0] - mapOffsetX - 5 >= 0) {
                        cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX - 5] = -100; //공격제외
                    }
                    if (grid[0] - mapOffsetX + 5 < cachedMap[0].length) {
                        cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX + 5] = -100; //공격제외
                    }
                }
                break;
            default:
                break;
        }

    }

    // 한 지점에서 얼마만큼 이동가능한가를 분석.
    public final void fillCost(int[] grid, int distance, int mode, byte world) { // 재귀호출.
        byte[][] subA = (world == 1 ? layerOne : attackMap);
        byte decrement = 0;

        switch (mode) {
            case 1:
                // In mode 1 the entry cost depends on the terrain type through frameData column 0;
                // every other mode costs 1 per step.
                decrement = frameData[terrainMap[grid[1]][grid[0]]][0]; // terrain
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                decrement = 1;
                break;
            default:
                break;
        }

        distance -= decrement;

        if (distance < 0) { // 이동력 부족.
            return;
        }

        // Entering a cell next to any occupied cell uses up all remaining movement, so the unit
        // may stop there but cannot pass through.
        if (mode == 1) { // 적이 있다면 추가이동 불가능.
            // 좌우에 유닛이 있다.
            if (grid[0] > 0) {
                if (subA[grid[1]][grid[0] - 1] >= 0) {
                    distance = 0;
                }
            }
            if (grid[0] < terrainMap[0].length - 1) {
                if (subA[grid[1]][grid[0] + 1] >= 0) {
                    distance = 0;
                }
            }
            if (grid[1] > 0) {
                if (subA[grid[1] - 1][grid[0]] >= 0) {
                    distance = 0;
                }
            }
            if (grid[1] < terrainMap.length - 1) {
                if (subA[grid[1] + 1][grid[0]] >= 0) { // 적 유닛이라면.
                    distance = 0;
                }
            }
        }
        //  아니면 현재 작업중 좌표에는 표시는 할 수 있지만 현재칸을 기점으로 작업을 할 수는 없음.
        // 적 유닛인 경우 아군유닛은 더이상 이동이 불가능하다.
        if ((cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX] == -100) // 지나간 경로가 없다면.
                || (distance > cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX])) {  // 지나간 경로가 남았다면. 그 놈 보다 큰 경우.
            cachedMap[grid[1] - enemyTotal][grid[0] - mapOffsetX] = (byte) distance; // 남은 이동력으로 바꾼다.
        }
        // The zero budget is stored above before returning, so cells reached with nothing left
        // still count as reachable.
        if (distance == 0) {
            return;
        }

        // 좌,우,위 아래 이동 가능 시.
        if (grid[0] > 0) {
            int[] nextGrid = new int[]{grid[0] - 1, grid[1]};
            if (subA[nextGrid[1]][nextGrid[0]] < 0 || mode != 1) {  // 적-0,1,2,3,4
                fillCost(nextGrid, distance, mode, world);
            }
        }
        if (grid[0] < terrainMap[0].length - 1) {
            int[] nextGrid = new int[]{grid[0] + 1, grid[1]};
            if (subA[nextGrid[1]][nextGrid[0]] < 0 || mode != 1) {  //적
                fillCost(nextGrid, distance, mode, world);
            }
        }
        if (grid[1] > 0) {
            int[] nextGrid = new int[]{grid[0], grid[1] - 1};
            if (subA[nextGrid[1]][nextGrid[0]] < 0 || mode != 1) {  //적
                fillCost(nextGrid, distance, mode, world);
            }
        }
        if (grid[1] < terrainMap.length - 1) {
            int[] nextGrid = new int[]{grid[0], grid[1] + 1};
            if (subA[nextGrid[1]][nextGrid[0]] < 0 || mode != 1) {  //적
                fillCost(nextGrid, distance, mode, world);
            }
        }
    }

    // 레벨에 따라 클래스 기본 능력치를 늘린다 (레벨당 +20%).
    public final short[] scaledStats(int unitIndex, int level) {
        int[] classRow = unitStats[attackRange[unitIndex][0]];
        int factor = (level - 1) * 2 + 10;
        short[] stats = new short[5];
        stats[0] = (short) ((classRow[0] * factor) / 10);
        stats[1] = (short) ((classRow[1] * factor) / 10);
        stats[2] = (short) ((classRow[2] * factor) / 10);
        stats[3] = (short) ((classRow[3] * factor) / 10);
        stats[4] = (short) (classRow[4]);
        return stats;
    }

    // 유닛 점유 맵과 각 유닛의 통과 맵 갱신.
    public final void updateOccupancy(PlayerData unit) {
        int fnd = 0;
        byte[][] src = layerOne;
        byte cell = unit.slot;
        switch (unit.side) {
            case 1:
                src = attackMap;
                break;
            case 2:
                cell += 16;
                break;
        }
        // 이전 위치 지우기.
        for (int j = 0; j < src.length; j++) {
            for (int i = 0; i < src[0].length; i++) {
                if (src[j][i] == cell) {
                    src[j][i] = -1;
                    fnd = 1;
                    break;
                }
            }
            if (fnd != 0) {
                break;
            }
        }

        // Units in state 3 or 4, or with targetId -1 or -2, are taken off the layer and leave the
        // pass maps unchanged.
        if (unit.state != 3 && unit.state != 4 && unit.targetId != -2 && unit.targetId != -1) {
            // Positions are in pixels on a 24-pixel grid, so x 50 maps to column 2.
            src[unit.y / 24][unit.x / 24] = cell;
        } else {
            return;
        }
        // 이동칸 수 안에 있으면 추가.

        for (int j = 0; j < actorsB.length; j++) {
            byte[] DM = null;
            if (actorsB[j].state == 3 || actorsB[j].state == 4) {
                continue;       //무시.
            }
            switch (unit.side) {
                case 0:
                    DM = actorsB[j].friendMap;
                    break;
                case 1:
                    DM = actorsB[j].foeMap;
                    break;
                case 2:
                    DM = actorsB[j].friendMap;
                    break;
            }
            // The entry is cleared before the range test, so a unit that moves out of range loses
            // its earlier mark.
            DM[cell] = -1;             // reset
            int junit = Math.abs(unit.x - actorsB[j].x) + Math.abs(unit.y - actorsB[j].y);
            // Distance is Manhattan pixels divided by 24 with truncation, so 47 pixels counts as 1
            // cell.
            if ((actorsB[j].moveRange >= junit / 24)) { // toggle. 통과가능
                DM[cell] = cell;
            }
        }

        for (int j = 0; j < actorsC.length; j++) {
            byte[] DM = null;
            if (actorsC[j].state == 3 || actorsC[j].state == 4) {
                continue;
            }
            switch (unit.side) {
                case 0:
                    DM = actorsC[j].foeMap;
                    break;
                case 1:
                    DM = actorsC[j].friendMap;
                    break;
                case 2:
                    DM = actorsC[j].foeMap;
                    break;
            }
            int junit = Math.abs(unit.x - actorsC[j].x) + Math.abs(unit.y - actorsC[j].y);
            DM[cell] = -1;             // reset
            if ((actorsC[j].moveRange >= junit / 24)) { // toggle
                DM[cell] = cell;
            }
        }

    }

    // unit: 맞는 쪽, tar: 공격하는 쪽. 음수 대미지를 돌려준다.
    public final int computeDamage(PlayerData unit, PlayerData tar, int def) {
        int at = 0;

        // Damage applies only when unit targets nothing or targets tar itself; otherwise the
        // result is 0.
        if (unit.targetId < 0 || unit.targetId >= 0 && unit.targetId == tar.id) {
            //재질 + 지형 반영.
            int ratio = (100 + frameData[terrainMap[tar.y / 24][tar.x / 24]][1]);
            int atk = tar.stats[2] * (ratio) / 100;
            ratio = (100 + frameData[terrainMap[unit.y / 24][unit.x / 24]][1]);
            int gap = atk - unit.stats[3] * (ratio) / 100;
            // A negative gap lowers the damage below atk, so the floor check below stops it at the
            // attacker's level.
            at = atk + gap * 2;

            if (unitStats[attackRange[unit.id][0]][5] ==
                    attackRange[tar.id][0]) {
                def += 20; // 상성 보너스.
            }

            // 최소 대미지는 공격자 레벨.
            if (at < tar.exp / 100) {
                at = tar.exp / 100;
            }

            at = (at * (100 + def)) / 100;
            // The random part is added after scaling, so the type-matchup bonus does not multiply
            // it.
            at = at + GameLoop.nextRandom(5);        //임의 증폭.
        }

        return -at;
    }

    /*
     * 스킬 효과 계산. update 가 true 면 실제로 적용한다.
     */
    public final int applySkill(PlayerData unit, PlayerData tar, byte[] skill, boolean update) {
        int at = 0;

        switch (skill[2]) {
            case 0:
                // In damage skills tar.mp is used directly as the damage amount.
                at = -tar.mp;        //대미지
                if (update) {
                    if ((unit.targetId < 0 || unit.targetId >= 0 && unit.targetId == tar.id)) {
                        unit.hp += at;
                        if (unit.hp <= 0) {
                            unit.hp = 0;
                            unit.state = 3;

                            SoundManager.vibrate();
                            unit.dead = true;
                            // The layers must be refreshed after state becomes 3, so that
                            // updateOccupancy removes the body and then returns early.
                            BattleScreen.this.updateOccupancy(unit);                        //시체 맵 반영.
                            deathFrame = frameCount;
                        } else { // 생존 시
                            if (unit.side != 1) {
                                // Dividing by unit.stats[0] requires max HP to be nonzero.
                                unit.addProgress(10, (-at) * 100 / unit.stats[0], 0, tar.exp / 100);
                            }
                        }
                    }
                    if (tar.side != 1) {
                        // Here unit.hp has already been clamped to 0, so a kill adds the 10 bonus.
                        tar.addProgress(40, (-at) * 100 / unit.stats[0], unit.hp <= 0 ? 10 : 0, unit.exp / 100);
                    }
                }
                break;

            case 1:  // HP % 회복
                at = (unit.stats[0] * skill[0]) / 100;
                if (update) {
                    unit.hp += at;
                    if (unit.hp > unit.stats[0]) {
                        unit.hp = unit.stats[0];
                    }
                    if (tar.side != 1) {
                        tar.addProgress(50, (at) * 100 / unit.stats[0], 0, unit.exp / 100);
                    }
                }
                break;

            case 2:  //Heal 1/4 of max HP
                at = unit.stats[0] / 4;
                if (update) {
                    unit.hp += at;
                    if (unit.hp > unit.stats[0]) {
                        unit.hp = unit.stats[0];
                    }
                    if (tar.side != 1) {
                        tar.addProgress(50, (at) * 100 / unit.stats[0], 0, unit.exp / 100);
                    }
                }
                break;

            case 3:    // Full HP heal
                at = unit.stats[0];
                if (update) {
                    // A full heal reports the whole maximum HP, even when the unit was nearly
                    // full.
                    unit.hp = at;
                    if (tar.side != 1) {
                        tar.addProgress(50, (at) * 100 / unit.stats[0], 0, unit.exp / 100);
                    }
                }
                break;

            case 4:   // 에너지 회복시키기
                at = (unit.stats[1] * skill[0]) / 100;
                if (update) {
                    unit.mp += at;
                    if (unit.mp > unit.stats[1]) {
                        unit.mp = unit.stats[1];
                    }
                    if (tar.side != 1) {
                        tar.addProgress(50, (at) * 100 / unit.stats[1], 0, unit.exp / 100);
                    }
                }
                break;

            case 5: // 턴 종료
                if (update) {
                    unit.actions = 0; // 행동 종료
                    if (unit.side == tar.side) {
                        unit.state = 2;
                    }
                    if (tar.side != 1) {
                        tar.addProgress(0, 0, 20, unit.exp / 100);
                    }
                }
                break;

            case 6: // 행동 수 증가
                if (update) {
                    if ((unit.targetId < 0 || unit.targetId >= 0 && unit.targetId == tar.id)) {
                        unit.actions = 3; // 행동수 늘어남
                    }
                    if (tar.side != 1) {
                        tar.addProgress(0, 0, 20, unit.exp / 100);
                    }
                }
                break;
            case 7:    //  공격력 증가
                if (update) {
                    // The buff is recalculated from the base scaled value, so casting it again
                    // refreshes the turns without stacking.
                    unit.stats[2] = (short) (scaledStats(unit.id, unit.exp / 100)
                            [2] * 120 / 100);
                    unit.buffTurns = 5;
                    if (tar.side != 1) {
                        tar.addProgress(0, 0, 20, unit.exp / 100);
                    }
                }
                break;
            case 8:    //  방어력 증가
                if (update) {
                    unit.stats[3] = (short) (scaledStats(unit.id, unit.exp / 100)
                            [3] * 120 / 100);
                    unit.buffTurns = 5;
                    if (tar.side != 1) {
                        tar.addProgress(0, 0, 20, unit.exp / 100);
                    }
                }
                break;
            case 9: // 흡혈 공격: 준 대미지만큼 tar 회복
                at = -tar.mp; //damage
                if (update) {
                    if ((unit.targetId < 0 || unit.targetId >= 0 && unit.targetId == tar.id)) {
                        unit.hp += at;
                        // tar gains exactly the HP that unit loses, even when unit.hp is clamped
                        // to 0 afterwards.
                        tar.hp -= at; //damage
                        if (unit.hp <= 0) {
                            unit.hp = 0;
                            unit.state = 3;

                            SoundManager.vibrate();
                            unit.dead = true;
                            BattleScreen.this.updateOccupancy(unit);                        //시체 맵 반영.
                            deathFrame = frameCount;
                        } else {
                            if (unit.side != 1) {
                                unit.addProgress(10, (-at) * 100 / unit.stats[0], 0, unit.exp / 100);
                            }
                        }
                        if (tar.hp > tar.stats[0]) {
                            tar.hp = tar.stats[0];
                        }
                    }
                    if (tar.side != 1) {
                        tar.addProgress(40, (-at) * 100 / unit.stats[0], unit.hp <= 0 ? 10 : 0, unit.exp / 100);
                    }
                }
                break;
        }

        // Whatever the effect, the returned value is 0 when unit's target is someone other than
        // tar, so previews show no effect.
        if (!(unit.targetId < 0 || unit.targetId >= 0 && unit.targetId == tar.id)) {
            at = 0; // reset
        }

        return at;
    }

}
