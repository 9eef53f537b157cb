/*
 * Runs a tile board game in which the cursor cell starts a selection of connected tiles that match
 * it (tiles holding 8 or 9 also join), scores that selection and refills the board; it also runs
 * dialog scripts, achievements and a high score menu. Moving the cursor calls revealRegion, which
 * fills board, revealed, markGrid and the counts that handleInput reads when 5 is pressed to add
 * score and lives and set state 12. updateFrame then drops and spawns tiles, waits in state 13 and
 * returns to state 1 with a new selection. All state is static and shared, and allocateBoard must
 * size the grids before any selection, load or save. Dialog lines come from appendScript and
 * advance through handleScriptInput, while high scores live in the record "hs" and are shown
 * through handleMenu once initMenu has built its pages.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

public final class MinesweeperGame extends GameBase {

    /**
     * Sum of the life bonuses computeBonus has granted since the last reset; it is saved and
     * restored with the game.
     */
    private static int points;
    /**
     * Counts scored selections that had hasSpecialCell set.
     */
    private static int extraCount;
    /**
     * Keeps the code 1 message at two lives from showing more than once per game; resetGame clears
     * it and saveState stores it.
     */
    private static boolean introShown;

    /**
     * Row-major snapshot board[row][col] of GameState.cellGrid, which is indexed [col][row];
     * revealRegion refreshes it on every call.
     */
    private static int[][] board;
    /**
     * Per-cell result of revealRegion: 0 untouched, 1 selected, 2 enclosed by the selection, and 3
     * a selected cell chosen as an edge marker when the selection spans the board; the target
     * check also accepts 4.
     */
    private static int[][] revealed;
    /**
     * Breadth-first queue of (x, y) pairs. rows*cols slots suffice because a cell is marked in
     * revealed before it is queued, so no cell can enter the queue twice.
     */
    private static int[][] floodQueue;
    /**
     * Selected cells counted during the fill; cells holding 9 that are reached as neighbours are
     * marked but not counted.
     */
    private static int openedCount;
    /**
     * Interior cells surrounded by the selection, set by revealRegion and used for scoring, lives
     * and cursor placement.
     */
    private static int enclosedCount;
    /**
     * Enclosed cells holding 9, each worth 1000 points and 4 lives when the selection is scored.
     */
    private static int mineHits;
    /**
     * Scratch grid for the border reachability pass: 0 not reached, 1 reached but not yet
     * expanded, 2 done.
     */
    private static int[][] markGrid;
    private static boolean spansHeight;
    private static boolean spansWidth;
    /**
     * True when the placed cursor target (cursor[2] == 1) lies in the enclosed area.
     */
    private static boolean hasSpecialCell;
    /**
     * cursor[0] is the column and cursor[1] the row of a target cell; cursor[2] is 1 while a
     * target is placed and 0 otherwise.
     */
    private static int[] cursor = new int[3];

    /**
     * Label codes of the running dialog sequence; scriptIndex points at the line on screen.
     */
    private static int[] script;
    private static int scriptIndex;
    private static int[] dialogBox = new int[4];
    private static int[][] menuLayout = GameState.newIntGrid(1, 4);
    private static boolean scriptRunning;
    /**
     * Set by showScriptLine for codes 25 to 35, while badges takes codes 13 to 18.
     */
    private static boolean[] achievements = new boolean[11];
    private static boolean[] badges = new boolean[6];
    private static Object[] uiState = GameState.newObjectArray();
    private static String[][] levelNames;
    /**
     * Indexed [level][rank][value]; six rank slots are allocated, but only five are read, written
     * and shown.
     */
    public static int[][][] highScores;
    /**
     * [0] number of levels, [1] values per rank, [2] level shown on the score page, [3] current
     * menu page (0 level list, 1 scores, -7 leave).
     */
    public static int[] highScoreDims;

    /**
     * Reallocates the four grids only when they are missing or the board size has changed;
     * revealRegion, loadState and saveState index these arrays without checks, so this must run
     * first.
     */
    public static final void allocateBoard() {
        if (board == null || board.length != GameState.rows || board[0].length != GameState.cols) {
            board = new int[GameState.rows][GameState.cols];
            revealed = new int[GameState.rows][GameState.cols];
            floodQueue = new int[GameState.cols * GameState.rows][2];
            markGrid = new int[GameState.rows][GameState.cols];
        }
    }

    /**
     * Starts a new game through initGame and then resets the counters; threshold 1 lets a one-cell
     * selection be scored, and the cursor returns to (0, 0) with no target placed.
     */
    public static void resetGame() {
        initGame(GameState.level, GameState.mode);
        allowBonusA = true;
        allowBonusB = true;
        dragging = false;
        GameState.threshold = 1;
        GameState.lives = 10;
        GameState.moveCount = 0;
        cursor = new int[] { 0, 0, 0 };
        points = 0;
        extraCount = 0;
        introShown = false;
    }

    /**
     * Code 1 shows label 69 once when lives stand at exactly 2, and code 14 ends the round through
     * endRound; all other codes do nothing.
     */
    protected static void onMessage(int code) {
        switch (code) {
        case 1:
            if (GameState.lives == 2 && !introShown) {
                GameState.showMessage(wrapString(GameState.getLabel(69)), 100);
                introShown = true;
                return;
            }
            if (!GameState.hasMoreLevels) {
                return;
            }
            break;
        case 14:
            endRound();
            break;
        default:
            break;
        }
    }

    /**
     * Type 0 is a press and type 2 a repeat. Key 5 scores the current selection only on a press,
     * while the four direction keys also act on repeats.
     */
    public static void handleInput(int type, int key) {
        boolean pressed = type == 0;
        boolean repeated = type == 2;
        boolean fire = pressed && key == Canvas.KEY_NUM5;
        boolean dir = (pressed || repeated)
                && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8);

        if (fire) {
            // Scoring needs no busy or locked state, state 1, and at least threshold selected
            // cells in openCount, which revealRegion fills.
            boolean idle = !isBusy() && !GameState.isLocked()
                    && GameState.getState() == 1;
            if (idle && GameState.openCount >= GameState.threshold) {
                clearFlags(GameState.revealedFlags);
                // Because of the pre-increment, the level rises on the 10th and the 48th scored
                // move, capped by levelLimits for the current levelIndex.
                if (++GameState.moveCount == 10 || GameState.moveCount == 48) {
                    if (GameState.level < GameState.levelLimits[GameState.levelIndex]) {
                        GameState.level++;
                    }
                }
                // With no target placed, enclosing any cell places one. With a target, enclosing
                // it clears it back to (0, 0), and selecting it directly moves it to a new random
                // cell.
                if (cursor[2] == 0 && enclosedCount > 0) {
                    placeCursorRandomly();
                } else if (cursor[2] == 1) {
                    if (hasSpecialCell) {
                        cursor[0] = 0;
                        cursor[1] = 0;
                        cursor[2] = 0;
                        GameState.selectCell(0, 0, false);
                    } else if (revealed[cursor[1]][cursor[0]] == 1) {
                        placeCursorRandomly();
                    }
                }
                // After revealRegion openedCount is at least 1, since the start cell lies in its
                // own 3x3 scan or is counted up front when it holds 9, so the index never falls
                // below 0; large selections clamp to the last table entry. For example,
                // openedCount 3 with 2 mine hits gives 100 * bonusTable[2] + 2000.
                int scoreDelta = 100
                        * GameState.bonusTable[GameState.min(
                                GameState.bonusTable.length - 1, openedCount - 1)]
                        + mineHits * 1000;
                if (hasSpecialCell) {
                    scoreDelta += 5000;
                }
                // Enclosed cells use timeBonusTable in the same way: index enclosedCount - 1,
                // clamped to the end of the table.
                if (enclosedCount > 0) {
                    scoreDelta += 200 * GameState.timeBonusTable[GameState.min(
                            GameState.timeBonusTable.length - 1, enclosedCount - 1)];
                }
                if (spansWidth) {
                    scoreDelta += 300;
                }
                if (spansHeight) {
                    scoreDelta += 300;
                }
                GameState.score += scoreDelta;
                // A positive bonus adds lives; with no bonus a life is lost unless the selection
                // spans the board in either direction.
                int bonus = computeBonus();
                if (bonus > 0) {
                    GameState.lives += bonus;
                } else if (!spansWidth && !spansHeight) {
                    GameState.lives--;
                }
                points += bonus;
                if (hasSpecialCell) {
                    extraCount++;
                }
                // Tier 2 goes to a target hit or to enough enclosed cells; otherwise the highest
                // threshold met picks the rank, and no rank is awarded when none is met.
                int tier = -1;
                if (hasSpecialCell || enclosedCount >= GameState.thresholds[2]) {
                    tier = 2;
                } else if (enclosedCount >= GameState.thresholds[1]) {
                    tier = 1;
                } else if (enclosedCount >= GameState.thresholds[0]) {
                    tier = 0;
                }
                if (tier >= 0) {
                    awardRank(tier);
                }
                // State 12 makes updateFrame refill the board on a later frame.
                GameState.setState(12);
            }
        } else if (dir) {
            // moveBy leaves the cursor delta in tilePos, and nothing changes unless the cursor
            // actually moved. Outside state 1 the selection is cleared instead of rebuilt.
            moveBy(tilePos, type, key);
            GameState.cursorPos[0] += tilePos[0];
            GameState.cursorPos[1] += tilePos[1];
            if (tilePos[0] != 0 || tilePos[1] != 0) {
                if (GameState.getState() == 1) {
                    revealRegion(GameState.cursorPos[0], GameState.cursorPos[1]);
                } else {
                    GameState.clearArray(GameState.revealedFlags, 0, GameState.revealedFlags.length);
                    for (int row = 0; row < GameState.rows; row++) {
                        for (int col = 0; col < GameState.cols; col++) {
                            revealed[row][col] = 0;
                        }
                    }
                }
                // Only the new column is passed to moveCursor.
                GameState.moveCursor(GameState.cursorPos[0]);
            }
        }
    }

    /**
     * State 12 refills emptied cells and moves to 13. State 13 waits for the animations, then
     * returns to 1 with a fresh selection at the cursor, or ends the game as state 14 once lives
     * reach zero.
     */
    public static void updateFrame() {
        switch (GameState.getState()) {
        case 1:
            break;
        case 13:
            if (!GameState.isAnimating()) {
                GameState.setState(1);
                revealRegion(GameState.cursorPos[0], GameState.cursorPos[1]);
                if (GameState.lives <= 0) {
                    GameState.setState(14);
                }
            }
            break;
        case 12:
            // While isBusy holds, the state stays at 12 and the refill waits for a later frame.
            if (isBusy()) {
                break;
            }
            // With no empty cell the refill is skipped, but state 13 still follows.
            int emptyCells = countEmptyCells();
            if (emptyCells != 0) {
            int baseY = GameState.boardOrigin[1] - GameState.tileHeight;
            // bonusA needs more than one opened cell and a roll below 15 + moveCount / 2, for
            // example 25 at moveCount 20. The limit for bonusB, 30 + moveCount / 100, stays at 30
            // until moveCount reaches 100 because of integer division.
            boolean bonusA = allowBonusA && openedCount > 1
                    && GameState.random(100) < 15 + GameState.moveCount / 2;
            boolean bonusB = allowBonusB
                    && GameState.random(100) < 30 + GameState.moveCount / 100;
            int bonusTileA = -1;
            int bonusTileB = -1;
            if (bonusA || bonusB) {
                // Both indexes count spawned tiles in the order the loops below create them: left
                // column first, bottom up within each column. When the two indexes coincide, tile
                // 9 wins.
                bonusTileA = GameState.random(emptyCells);
                bonusTileB = GameState.random(emptyCells);
            }
            int tileCounter = 0;
            for (int col = 0; col < GameState.cols; col++) {
                // shift counts tiles already animated in this column, so each starts 70 later than
                // the one before; spawned tiles continue the sequence after the moved ones.
                int shift = 0;
                // Let tiles fall into empty cells below them
                for (int row = GameState.rows - 1; row >= 0; row--) {
                    // cellGrid is [col][row]. Working from the bottom, each empty cell takes the
                    // nearest non-empty tile above it, which gathers the empty cells at the top of
                    // the column.
                    if (GameState.cellGrid[col][row] == 0) {
                        for (int y = row - 1; y >= 0; y--) {
                            if (GameState.cellGrid[col][y] != 0) {
                                GameState.animateMove(GameState.cellGrid[col][y], col, y, col, row,
                                        shift * 70);
                                GameState.cellGrid[col][row] = GameState.cellGrid[col][y];
                                GameState.cellGrid[col][y] = 0;
                                shift++;
                                break;
                            }
                        }
                    }
                }
                // Spawn new tiles above the board for the remaining empty cells
                int newTiles = 0;
                for (int y = GameState.rows - 1; y >= 0; y--) {
                    if (GameState.cellGrid[col][y] == 0) {
                        int tileType;
                        if (tileCounter == bonusTileA) {
                            tileType = 9;
                        } else if (tileCounter == bonusTileB) {
                            tileType = 8;
                        } else {
                            tileType = pickTile(GameState.level, GameState.mode);
                        }
                        int delay = shift * 70;
                        // Minus binds tighter than >>, so this is (tileWidth - 15) / 2, for
                        // example 5 for a tileWidth of 25; offY does the same with 21 and the tile
                        // height.
                        int offX = GameState.tileWidth - 15 >> 1;
                        int offY = GameState.tileHeight - 21 >> 1;
                        GameState.cellBounds(GameState.tileSet, tileSize, col, y);
                        tilePos[0] = tileSize[0] + offX;
                        // Spawned tiles start one row above the board (baseY) and stack one tile
                        // height higher for each tile already spawned in this column, so they
                        // arrive in order.
                        tilePos[1] = baseY + offY - newTiles * GameState.tileHeight;
                        tileBounds[0] = tileSize[0] + offX;
                        tileBounds[1] = tileSize[1] + offY;
                        tileIndex[0] = col;
                        tileIndex[1] = y;
                        GameState.animateDrop(tileType, tilePos, tileBounds, tileIndex,
                                delay);
                        // The grid holds the new tile at once; only its animation is still
                        // running.
                        GameState.cellGrid[col][y] = tileType;
                        newTiles++;
                        tileCounter++;
                        shift++;
                    }
                }
            }
            }
            GameState.setState(13);
            return;
        default:
            return;
        }
    }

    /**
     * Enters the refill step rather than state 1, so the board is compacted and refilled before
     * play resumes through state 13.
     */
    public static void returnToPlay() {
        GameState.setState(12);
    }

    /**
     * Reads the flag that revealRegion wrote for (x, y); outside state 1 no cell counts as open.
     */
    public static boolean isCellOpen(int x, int y) {
        if (GameState.getState() == 1) {
            return GameState.revealedFlags[y * GameState.cols + x];
        }
        return false;
    }

    protected static void moveCursorTo(int x, int y) {
        revealRegion(x, y);
    }

    /**
     * Copies the grid and flood-fills the 8-connected cells that equal the start value or hold 8
     * or 9. It then notes whether the selection touches opposite edges, finds the interior cells
     * the selection encloses, and publishes the result to GameState.revealedFlags and openCount.
     */
    private static void revealRegion(int x, int y) {
        for (int row = 0; row < GameState.rows; row++) {
            for (int col = 0; col < GameState.cols; col++) {
                board[row][col] = GameState.cellGrid[col][row];
            }
        }
        for (int row = 0; row < GameState.rows; row++) {
            for (int col = 0; col < GameState.cols; col++) {
                revealed[row][col] = 0;
            }
        }
        openedCount = 0;
        int head = 0;
        int tail = 0;
        int touchLeft = 0;
        int touchRight = 0;
        int touchTop = 0;
        int touchBottom = 0;
        spansWidth = false;
        spansHeight = false;
        // The start cell's value is the match target. A start cell holding 9 is counted up front,
        // because the scan below skips cells that are already marked.
        int target = board[y][x];
        floodQueue[0][0] = x;
        floodQueue[0][1] = y;
        tail++;
        if (board[y][x] == 9) {
            revealed[y][x] = 1;
            openedCount++;
        }
        // Flood fill over matching, wildcard (8) and special (9) neighbours
        for (; head != tail; head++) {
            int cx = floodQueue[head][0];
            int cy = floodQueue[head][1];
            for (int ny = cy - 1; ny <= cy + 1; ny++) {
                for (int nx = cx - 1; nx <= cx + 1; nx++) {
                    if (ny < 0 || ny >= GameState.rows || nx < 0 || nx >= GameState.cols) {
                        continue;
                    }
                    if (revealed[ny][nx] != 0) {
                        continue;
                    }
                    if (board[ny][nx] != target && board[ny][nx] != 8
                            && board[ny][nx] != 9) {
                        continue;
                    }
                    // Cells holding 9 join the selection but neither set the edge flags nor get
                    // queued, so the fill never spreads through them.
                    if (board[ny][nx] != 9) {
                        if (ny == 0) {
                            touchTop = 1;
                        }
                        if (ny == GameState.rows - 1) {
                            touchBottom = 1;
                        }
                        if (nx == 0) {
                            touchLeft = 1;
                        }
                        if (nx == GameState.cols - 1) {
                            touchRight = 1;
                        }
                    }
                    if (board[ny][nx] == 9) {
                        revealed[ny][nx] = 1;
                        continue;
                    }
                    revealed[ny][nx] = 1;
                    openedCount++;
                    floodQueue[tail][0] = nx;
                    floodQueue[tail][1] = ny;
                    tail++;
                }
            }
        }
        // When the selection reaches both side edges, the topmost selected cell in column 0 and in
        // the last column becomes a marker (3); the step cols - 1 visits exactly those two
        // columns. Rows are handled in the same way below, using the leftmost selected cell in the
        // first and last row.
        if (touchLeft != 0 && touchRight != 0) {
            spansWidth = true;
            for (int col = 0; col < GameState.cols; col += GameState.cols - 1) {
                for (int row = 0; row < GameState.rows; row++) {
                    if (revealed[row][col] == 1) {
                        revealed[row][col] = 3;
                        break;
                    }
                }
            }
        }
        if (touchTop != 0 && touchBottom != 0) {
            for (int row = 0; row < GameState.rows; row += GameState.rows - 1) {
                for (int col = 0; col < GameState.cols; col++) {
                    if (revealed[row][col] == 1) {
                        revealed[row][col] = 3;
                        break;
                    }
                }
            }
            spansHeight = true;
        }
        for (int col = 0; col < GameState.cols; col++) {
            for (int row = 0; row < GameState.rows; row++) {
                markGrid[row][col] = 0;
            }
        }
        // Mark every cell reachable from the border without crossing the selection
        boolean changed;
        // Full passes repeat until nothing new is reached. Selected cells are closed off, and each
        // border cell or cell marked 1 spreads to its unselected, unmarked 4-neighbours. Spreading
        // is only orthogonal, so a diagonal chain of selected cells still encloses an area.
        do {
            changed = false;
            for (int col = 0; col < GameState.cols; col++) {
                for (int row = 0; row < GameState.rows; row++) {
                    if (revealed[row][col] == 1 || revealed[row][col] == 3) {
                        markGrid[row][col] = 2;
                        continue;
                    }
                    if (markGrid[row][col] == 1 || row == 0 || row == GameState.rows - 1
                            || col == 0 || col == GameState.cols - 1) {
                        markGrid[row][col] = 2;
                        changed = isReachable(col + 1, row,
                                isReachable(col - 1, row,
                                        isReachable(col, row + 1,
                                                isReachable(col, row - 1,
                                                        changed))));
                    }
                }
            }
        } while (changed);
        // Unmarked interior cells are enclosed by the selection
        enclosedCount = 0;
        mineHits = 0;
        // Only interior cells are checked, since every border cell ends at 2. Enclosed cells
        // holding 9 become selected (1) and count as mine hits; the others become 2.
        for (int col = 1; col < GameState.cols - 1; col++) {
            for (int row = 1; row < GameState.rows - 1; row++) {
                if (markGrid[row][col] == 0) {
                    if (board[row][col] == 9) {
                        revealed[row][col] = 1;
                        mineHits++;
                    } else {
                        revealed[row][col] = 2;
                    }
                    enclosedCount++;
                }
            }
        }
        // Cells at 1 or 3 count as open, and this now includes enclosed cells holding 9.
        GameState.openCount = 0;
        for (int row = 0; row < GameState.rows; row++) {
            for (int col = 0; col < GameState.cols; col++) {
                int state = revealed[row][col];
                if (state == 1 || state == 3) {
                    GameState.revealedFlags[row * GameState.cols + col] = true;
                    GameState.openCount++;
                } else {
                    GameState.revealedFlags[row * GameState.cols + col] = false;
                }
            }
        }
        hasSpecialCell = false;
        // A target hit means the cursor target lies in the enclosed area (2) or holds 4.
        if (cursor[2] == 1 && (revealed[cursor[1]][cursor[0]] == 2
                || revealed[cursor[1]][cursor[0]] == 4)) {
            hasSpecialCell = true;
        }
        GameState.refreshStatus(hasSpecialCell);
    }

    public static final boolean isCellMarked(int x, int y) {
        // True only for enclosed cells that do not hold 9.
        if (revealed[y][x] == 2) {
            return true;
        }
        return false;
    }

    public static boolean isSpansWidth() {
        return spansWidth;
    }

    public static boolean isSpansHeight() {
        return spansHeight;
    }

    public static int[] getCursor() {
        // This is the live array, so a caller that changes it moves the cursor.
        return cursor;
    }

    public static int getPoints() {
        return points;
    }

    /**
     * Lives for the current selection: 7 for a target hit, lifeBonusTable[min(enclosedCount,
     * length) - 1] for enclosed cells, and 4 per mine hit (the shift by 2). For example, 3
     * enclosed cells including 1 mine hit, with a table of length 5, give lifeBonusTable[2] + 4.
     */
    public static int computeBonus() {
        int bonus = 0;
        if (hasSpecialCell) {
            bonus += 7;
        }
        if (enclosedCount > 0) {
            bonus += GameState.lifeBonusTable[GameState.min(enclosedCount, GameState.lifeBonusTable.length)
                    - 1];
        }
        if (mineHits > 0) {
            bonus += mineHits << 2;
        }
        return bonus;
    }

    private static void placeCursorRandomly() {
        // Draws interior cells until one neither holds 9 nor equals cursorPos, then makes it the
        // target.
        do {
            cursor[0] = 1 + GameState.random(GameState.cols - 2);
            cursor[1] = 1 + GameState.random(GameState.rows - 2);
            cursor[2] = 1;
        } while (GameState.cellGrid[cursor[0]][cursor[1]] == 9 || (cursor[0] == GameState.cursorPos[0]
                && cursor[1] == GameState.cursorPos[1]));
        GameState.selectCell(cursor[0], cursor[1], cursor[2] == 1);
    }

    /**
     * Marks (x, y) as reached and returns true when the cell is on the board, not selected (1) and
     * not yet marked; otherwise it returns flag, so the nested calls in revealRegion OR their
     * results into changed.
     */
    private static boolean isReachable(int x, int y, boolean flag) {
        if (y >= 0 && y < GameState.rows && x >= 0 && x < GameState.cols
                && revealed[y][x] != 1 && markGrid[y][x] == 0) {
            markGrid[y][x] = 1;
            return true;
        }
        return flag;
    }

    /**
     * Reads fields in the exact order saveState writes them, so a change to one needs the same
     * change in the other. The closing revealRegion call rebuilds board, revealed, markGrid, the
     * counts and the span and target flags from cellGrid, replacing the values read for them; they
     * must still be read to stay in step with the stream.
     */
    public static void loadState(Object[] state) {
        points = GameState.readInt(state);
        extraCount = GameState.readInt(state);
        for (int row = 0; row < GameState.rows; row++) {
            for (int col = 0; col < GameState.cols; col++) {
                board[row][col] = GameState.readByte(state);
            }
        }
        for (int row = 0; row < GameState.rows; row++) {
            for (int col = 0; col < GameState.cols; col++) {
                revealed[row][col] = GameState.readByte(state);
            }
        }
        for (int i = 0; i < GameState.cols * GameState.rows; i++) {
            floodQueue[i][0] = GameState.readInt(state);
            floodQueue[i][1] = GameState.readInt(state);
        }
        openedCount = GameState.readInt(state);
        enclosedCount = GameState.readInt(state);
        mineHits = GameState.readInt(state);
        for (int row = 0; row < GameState.rows; row++) {
            for (int col = 0; col < GameState.cols; col++) {
                markGrid[row][col] = GameState.readByte(state);
            }
        }
        spansHeight = GameState.readByte(state) != 0;
        spansWidth = GameState.readByte(state) != 0;
        hasSpecialCell = GameState.readByte(state) != 0;
        for (int i = 0; i < cursor.length; i++) {
            cursor[i] = GameState.readInt(state);
        }
        introShown = GameState.readByte(state) != 0;
        revealRegion(GameState.cursorPos[0], GameState.cursorPos[1]);
    }

    /**
     * Grid cells go out as single bytes, and the flood queue as ints for all rows*cols slots
     * whether used or not.
     */
    public static void saveState(Object[] state) {
        GameState.writeInt(state, points);
        GameState.writeInt(state, extraCount);
        for (int row = 0; row < GameState.rows; row++) {
            for (int col = 0; col < GameState.cols; col++) {
                GameState.writeByte(state, board[row][col]);
            }
        }
        for (int row = 0; row < GameState.rows; row++) {
            for (int col = 0; col < GameState.cols; col++) {
                GameState.writeByte(state, revealed[row][col]);
            }
        }
        for (int i = 0; i < GameState.cols * GameState.rows; i++) {
            GameState.writeInt(state, floodQueue[i][0]);
            GameState.writeInt(state, floodQueue[i][1]);
        }
        GameState.writeInt(state, openedCount);
        GameState.writeInt(state, enclosedCount);
        GameState.writeInt(state, mineHits);
        for (int row = 0; row < GameState.rows; row++) {
            for (int col = 0; col < GameState.cols; col++) {
                GameState.writeByte(state, markGrid[row][col]);
            }
        }
        GameState.writeByte(state, spansHeight ? 1 : 0);
        GameState.writeByte(state, spansWidth ? 1 : 0);
        GameState.writeByte(state, hasSpecialCell ? 1 : 0);
        for (int i = 0; i < cursor.length; i++) {
            GameState.writeInt(state, cursor[i]);
        }
        GameState.writeByte(state, introShown ? 1 : 0);
    }

    public static void clearScript() {
        script = null;
        scriptIndex = 0;
        scriptRunning = false;
    }

    public static void startScript() {
        appendScript(new int[] { 77 });
    }

    /**
     * Codes are copied up to the first 0, and a list that is empty or starts with 0 is ignored.
     * While a script runs, the codes are appended behind it; otherwise they start a new script and
     * its first line is shown. For example, {44, 45, 0, 9} yields a two-line script.
     */
    public static void appendScript(int[] codes) {
        if (codes.length > 0 && codes[0] != 0) {
            int length;
            for (length = 0; length < codes.length && codes[length] != 0; length++) {
            }
            if (scriptRunning) {
                int[] merged = new int[script.length + length];
                GameState.copyArray(script, 0, merged, 0, script.length);
                GameState.copyArray(codes, 0, merged, script.length, length);
                script = merged;
            } else {
                script = new int[length];
                GameState.copyArray(codes, 0, script, 0, length);
                scriptIndex = 0;
                showScriptLine(script[0]);
            }
            scriptRunning = true;
        }
    }

    /**
     * Shows a label as the dialog text. The layout is built before the text is set and again
     * afterwards, before setMenuState reads dialogBox. Showing a code from 25 to 35 or from 13 to
     * 18 records the matching achievement or badge.
     */
    private static void showScriptLine(int code) {
        String text = GameState.getLabel(code);
        String wrapped = wrapString(text);
        layoutMenu();
        GameState.setLayoutValues(menuLayout, dialogBox, 0, 1);
        GameState.setMenuText(uiState, wrapped, dialogBox);
        if (code >= 25 && code < 36) {
            achievements[code - 25] = true;
        }
        if (code >= 13 && code < 19) {
            badges[code - 13] = true;
        }
        layoutMenu();
        GameState.setLayoutValues(menuLayout, dialogBox, 0, 1);
        GameState.setMenuState(uiState, dialogBox);
        dispatchScriptCode(code);
    }

    public static void runCurrentScriptStep() {
        dispatchScriptCode(script[scriptIndex]);
    }

    /**
     * Codes 54, 55 and 77 get soft keys 2 and 7, which handleScriptInput reads as accept and
     * decline; every other code gets soft key 1 only.
     */
    private static void dispatchScriptCode(int code) {
        GameState.clearSoftKeys();
        switch (code) {
        case 54:
        case 55:
        case 77:
            GameState.setSoftKey(2, 0);
            GameState.setSoftKey(7, 0);
            return;
        default:
            GameState.setSoftKey(1, 0);
            return;
        }
    }

    public static boolean isScriptRunning() {
        return scriptRunning;
    }

    private static void advanceScript() {
        // Past the last line the script stops and the dialog closes; callers check scriptRunning
        // to see which of the two happened.
        if (++scriptIndex < script.length) {
            showScriptLine(script[scriptIndex]);
            return;
        }
        scriptRunning = false;
        GameState.closeMenu();
    }

    private static void layoutMenu() {
        // The width leaves padding on both sides, and the box is centred by offsetting it by half
        // the spare width; the row height is the screen height minus the text height.
        int width = GameState.screenWidth - (GameState.padding << 1);
        int tileHeight = GameState.screenHeight
                - GameState.textHeight(
                        GameState.getLayoutHeight(),
                        GameState.lineHeight);
        GameState.setLayoutCell(menuLayout, 0, 0, width);
        GameState.setLayoutCell(menuLayout, 1, 0, 0);
        GameState.setLayoutCell(menuLayout, 1, 1, 0);
        GameState.setLayoutCell(menuLayout, 1, 2, 0);
        GameState.setLayoutCell(menuLayout, 1, 3, 0);
        GameState.setLayoutRow(menuLayout, 1,
                new int[] { 3, 9, 3, 0 }, tileHeight);
        GameState.setLayoutOffset(menuLayout,
                GameState.screenWidth - width >> 1, 0);
        GameState.finishLayout(menuLayout);
    }

    public static void handleScriptInput(int type, int key) {
        if (scriptRunning) {
            // Every event goes to the menu first, and then the code on screen decides. A press of
            // 5, or a type 3 event with key 1, 2, 0 or 19, accepts; type 3 with key 7 is back.
            boolean isSelect = type == 0 && key == Canvas.KEY_NUM5;
            boolean isNav = type == 3
                    && (key == 1 || key == 2 || key == 0 || key == 19);
            boolean isBack = type == 3 && key == 7;
            boolean isAccept = isSelect || isNav;
            GameState.handleMenuKey(uiState, type, key);
            switch (script[scriptIndex]) {
            // Code 18 closes the dialog and opens the main menu.
            case 18:
                if (isAccept) {
                    scriptRunning = false;
                    GameState.closeMenu();
                    GameState.openScreen(PuzzleMidlet.MENU, true);
                    return;
                }
                break;
            case 44:
            case 45:
            case 46:
            case 50:
            case 52:
            case 53:
                if (isAccept) {
                    advanceScript();
                    // If advancing ran past the end, showNext follows instead of another line.
                    if (!scriptRunning) {
                        GameState.showNext();
                        return;
                    }
                }
                break;
            case 54:
            case 55:
                // For codes 54 and 55, a type 3 event acts only with key 2 (accept) or key 7
                // (decline), and other type 3 keys do nothing; a press of 5 also accepts.
                if (type == 3) {
                    if (key == 2) {
                        finishScript(true);
                        return;
                    }
                    if (key == 7) {
                        finishScript(false);
                        return;
                    }
                    break;
                }
                if (isAccept) {
                    finishScript(true);
                    return;
                }
                break;
            case 77:
                // Accepting 77 starts screen 3 when more levels remain; otherwise it clears
                // resumable, resets GameState and reopens the game screen. Back only closes the
                // dialog.
                if (isAccept) {
                    scriptRunning = false;
                    GameState.closeMenu();
                    if (GameState.hasMoreLevels) {
                        GameState.startScreen(3);
                        return;
                    }
                    GameState.resumable = false;
                    GameState.reset();
                    GameState.openScreen(PuzzleMidlet.GAME, false);
                    return;
                }
                if (isBack) {
                    scriptRunning = false;
                    GameState.closeMenu();
                    return;
                }
                break;
            default:
                if (isAccept) {
                    advanceScript();
                }
                break;
            }
        }
    }

    private static void finishScript(boolean accepted) {
        scriptRunning = false;
        GameState.closeMenu();
        // Accepting schedules screen 12, and declining moves on with showNext.
        if (accepted) {
            GameState.setScreenDelayed(12);
        } else {
            GameState.showNext();
        }
    }

    public static void renderUi() {
        GameState.renderMenu(uiState);
    }

    public static void renderScriptUi() {
        if (scriptRunning) {
            GameState.drawMenu(uiState);
        }
    }

    public static void clearAchievements() {
        GameState.clearArray(achievements, 0, achievements.length);
        GameState.clearArray(badges, 0, badges.length);
    }

    public static void loadAchievements(Object[] state) {
        // Reads 11 achievement bytes and then 6 badge bytes, the order saveAchievements writes.
        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = GameState.readByte(state) != 0;
        }
        for (int i = 0; i < badges.length; i++) {
            badges[i] = GameState.readByte(state) != 0;
        }
    }

    public static void saveAchievements(Object[] state) {
        for (int i = 0; i < achievements.length; i++) {
            GameState.writeByte(state, achievements[i] ? 1 : 0);
        }
        for (int i = 0; i < badges.length; i++) {
            GameState.writeByte(state, badges[i] ? 1 : 0);
        }
    }

    public static void loadHighScores(Object[] state) {
        // state[2] holds the flag that onMenuSelect sets. The "hs" record holds levels * 5 * 1
        // ints in level, rank, value order. When the record is missing the table stays at 0, and
        // any exception while reading is swallowed, leaving entries not yet read at 0.
        state[2] = new boolean[1];
        highScoreDims = new int[5];
        String[][] names = GameMidlet.instance.getMenuItems();
        highScoreDims[0] = names.length;
        highScoreDims[1] = 1;
        highScores = new int[highScoreDims[0]][6][highScoreDims[1]];
        try {
            byte[] data = GameState.loadRecord("hs");
            if (data != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(bytes);
                for (int i = 0; i < highScoreDims[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < highScoreDims[1]; k++) {
                            highScores[i][j][k] = input.readInt();
                        }
                    }
                }
                input.close();
                bytes.close();
            }
        } catch (Exception ex) {
        }
    }

    public static final boolean onMenuSelect(Object[] state, int action) {
        ((boolean[]) state[2])[0] = action == 1;
        if (highScoreDims[0] != 1 && !((boolean[]) state[2])[0]) {
            highScoreDims[3] = 0;
        } else {
            highScoreDims[3] = 1;
        }
        if (action == 2 || action == 1) {
            return false;
        }
        return true;
    }

    public static final int handleMenu(Object[] state, int action) {
        GameMidlet.skipFrame = true;
        int result = 0;
        // initMenu runs when state[1] is empty. If state[3] is not the page chosen by
        // highScoreDims[3], that page is switched to and, when it is the score page, rebuilt;
        // otherwise the event scrolls the current page. The result is 1 only when the menu is
        // left.
        if (state[1] == null) {
            initMenu(state);
        }
        if (state[3] != ((Object[][]) state[1])[highScoreDims[3]]) {
            state[3] = ((Object[][]) state[1])[highScoreDims[3]];
            String text;
            int line;
            if (highScoreDims[3] == 1) {
                // state[0][1] is where back leads from the score page: the level list (0) when it
                // exists and the flag is off, otherwise -7.
                if (!((boolean[]) state[2])[0] && highScoreDims[0] > 1) {
                    ((int[]) state[0])[1] = 0;
                } else {
                    ((int[]) state[0])[1] = -7;
                }
                GemBoardView.setTitle((Object[]) state[3],
                        levelNames[highScoreDims[2]][0], null, 1);
                text = "";
                // Five rank lines are joined by the two characters backslash and n, not by a
                // newline character.
                for (line = 1; line <= 5; line++) {
                    text += buildScoreLine(highScoreDims[2], line);
                    if (line < 5) {
                        text += "\\n";
                    }
                }
                GemBoardView.setItem((Object[]) state[3], 0, 1, text, -1);
                GemBoardView.layoutItems((Object[]) state[3], GameState.getScreenWidth(),
                        GameState.getScreenHeight(), false);
            }
            GemBoardView.resetScroll((Object[]) state[3]);
        } else {
            int[] values = GemBoardView.updateScroll((Object[]) state[3], action);
            if (values != null) {
                result = 0;
                // values[0] 0 with values[1] 5 follows the page's back target, and -7 returns 1
                // and drops the pages so that the next call rebuilds them. values[0] 1 on the list
                // picks level values[1] and opens its scores.
                if (values[0] == 0) {
                    if (values[1] == 5) {
                        highScoreDims[3] = ((int[]) state[0])[highScoreDims[3]];
                        if (highScoreDims[3] == -7) {
                            result = 1;
                            state[3] = null;
                            state[1] = null;
                        }
                    }
                } else if (values[0] == 1 && highScoreDims[3] == 0) {
                    highScoreDims[2] = values[1];
                    highScoreDims[3] = 1;
                }
            }
        }
        return result;
    }

    private static String buildScoreLine(int level, int rank) {
        // Builds "rank. " plus the text for the single stored value at rank - 1 for the level in
        // highScoreDims[2], followed by a space; rank runs from 1 to 5, so rank 1 gives "1. ",
        // then that text and a space.
        String text = rank + ". ";
        for (int k = 0; k < 1; k++) {
            text += GameMidlet.instance.getText(highScores[highScoreDims[2]][rank - 1][k]);
            if (rank != 0) {
                text += " ";
            }
        }
        return text;
    }

    public static void saveHighScores() {
        // Writes the same level, rank, value layout that loadHighScores reads; any exception is
        // swallowed.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < highScoreDims[0]; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < highScoreDims[1]; k++) {
                        output.writeInt(highScores[i][j][k]);
                    }
                }
            }
            GameState.storeRecord("hs", bytes.toByteArray());
            output.close();
            bytes.close();
        } catch (Exception ex) {
        }
    }

    public static final void initMenu(Object[] state) {
        // Page 0, the level list, exists only when there is more than one level: one item per
        // level with its index as id, and -7 as the back target. Page 1 is always created empty,
        // and handleMenu fills it when it is shown. levelNames is loaded here and used by
        // handleMenu for titles.
        levelNames = GameMidlet.instance.getMenuItems();
        state[1] = new Object[2][];
        state[0] = new int[2];
        if (highScoreDims[0] != 1) {
            Object[][] pages = (Object[][]) state[1];
            Object[] page = new Object[23];
            GemBoardView.initSaveSlots(page);
            pages[0] = page;
            ((int[]) state[0])[0] = -7;
            GemBoardView.initRenderState(page, 0,
                    highScoreDims[0], 0);
            GemBoardView.setTitle(page,
                    GameState.getLabel(42), null, 1);
            for (int i = 0; i < highScoreDims[0]; i++) {
                GemBoardView.setItem(page, i, 0,
                        levelNames[i][0], i);
            }
            ((int[]) page[1])[0] = 0;
            ((int[]) page[1])[1] = 5;
            GemBoardView.layoutItems(page,
                    GameState.getScreenWidth(),
                    GameState.getScreenHeight(), false);
        }
        Object[][] pages = (Object[][]) state[1];
        Object[] page = new Object[23];
        GemBoardView.initSaveSlots(page);
        pages[1] = page;
        GemBoardView.initRenderState(page, 1, 1, 0);
        ((int[]) page[1])[1] = 5;
    }
}
