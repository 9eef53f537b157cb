/*
 * Runs a match-three board and a separate list-menu widget, both as static helpers. The board side
 * fills GameState.grid with no ready-made lines and searches a copy of the grid for any swap that
 * would match. It turns key presses into cursor moves and swaps, and steps a numbered state
 * machine through swap, clear, refill and cascade, keeping a per-cell cleared mask and chain
 * counters in static fields. resetBoard must run before fillGrid, the move search, and save or
 * restore, because they use the arrays it allocates. The menu side keeps its state in a
 * caller-owned Object[]: initSaveSlots and initRenderState allocate it, setFonts and setBounds lay
 * it out, handleInput and updateScroll drive selection, scrolling and results, and paintMenu draws
 * it with the outlined-font helpers at the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GemBoardView extends GameBase{

    /**
     * Cell picked in state 5, as {first index, second index} into GameState.grid; state 6 swaps it
     * back with targetCell when no line forms.
     */
    private static int[] selectedCell = new int[2];
    /**
     * Neighbour the selection was swapped with, computed as the cursor plus the move step; state 8
     * places any special tile here.
     */
    private static int[] targetCell = new int[2];
    /**
     * One flag per board cell at row * gridWidth + col, as isCleared and markCleared index it;
     * resetBoard sizes it and saveBoard persists it.
     */
    private static boolean[] cleared;
    /**
     * Number of true entries in cleared. markCleared only increments it on a cell's first mark, so
     * it equals gridWidth * gridHeight exactly when every cell has been marked.
     */
    private static int clearedCount = 0;
    /**
     * Cells newly marked since the current clearing step began; states 6 and 11 reset it, and
     * addDropBonus scales its bonus by it.
     */
    private static int matchCount;

    /**
     * Tiles cleared over the whole chain: a player swap sets it, each cascade adds to it, line
     * effects add one per cell, and state 11 ranks it against rankThresholds.
     */
    private static int pendingMatches;
    /**
     * Scratch copy of the grid for the move search and hasMatchAt, so trial swaps never touch
     * GameState.grid.
     */
    private static int[][] trialGrid;

    /**
     * False for a clear caused by the player's swap and true for one found after a refill; only
     * the former may spawn a special tile.
     */
    private static boolean cascadeMode;
    /**
     * Whether a tile of value 9 or 10 was on the board when the current clear began; a true value
     * blocks spawning another one in state 8.
     */
    private static boolean hasSpecial;
    /**
     * Must be set before paintMenu draws a list taller than its window, because the arrow drawing
     * measures and draws this image.
     */
    public static Image scrollArrow;
    /**
     * Extra space added above the items when layoutItems reserves room for the up arrow; it is
     * also taken off scrollHeight.
     */
    public static int gap;
    /**
     * Space kept below the items for the down arrow; it is taken off scrollHeight, and half of it
     * sets the down arrow's y.
     */
    public static int padding;
    /**
     * Font arrays in the layout initFont builds, which initRenderState passes to setFonts as
     * title, menu body and label fonts.
     */
    public static Object[] titleFont;
    public static Object[] menuFont;
    public static Object[] labelFont;
    /**
     * Font that wrapText measures with. layoutItems sets it just before each call and wrapText
     * sets it back to null on return, so any other caller must set it first.
     */
    public static Object[] wrapFont;
    /**
     * Allocates cleared and trialGrid at the current grid size and empties the mask; it must run
     * again whenever gridWidth or gridHeight change, because every index into these arrays uses
     * the current sizes.
     */
    public static final void resetBoard() {
        cleared = new boolean[GameState.gridWidth * GameState.gridHeight];
        GameState.clearArray(cleared, 0, cleared.length);
        clearedCount = 0;
        trialGrid = new int[GameState.gridWidth][GameState.gridHeight];
    }


    /**
     * Empties the mask without reallocating, so the grid size must be the same as at the last
     * resetBoard.
     */
    public static final void resetCleared() {
        GameState.clearArray(cleared, 0, cleared.length);
        clearedCount = 0;
    }

    /**
     * Fills every cell with a random non-zero value from tileTypes, refusing any value that would
     * complete three in a row with the two cells before it along either index. It then re-enables
     * the four- and five-tile specials and resets the chain counters and the cleared mask.
     */
    public static void fillGrid() {
        int typeCount = GameState.tileTypeCount;
        int[] types = GameState.tileTypes;
        int leftColor = 0;
        int upColor = 0;
        for (int r = 0; r < GameState.gridWidth; r++) {
            for (int c = 0; c < GameState.gridHeight; c++) {
                // upColor is the value forbidden along the first index. It is set only when the
                // two previous cells there are equal; otherwise it stays 0 from the reset at the
                // end of the previous cell.
                if (r >= 2) {
                    if (GameState.grid[r - 1][c] == GameState.grid[r - 2][c]) {
                        upColor = GameState.grid[r - 1][c];
                    }
                } else {
                    upColor = 0;
                }
                if (c >= 2) {
                    if (GameState.grid[r][c - 1] == GameState.grid[r][c - 2]) {
                        leftColor = GameState.grid[r][c - 1];
                    }
                } else {
                    leftColor = 0;
                }
                // pick a tile that does not complete a line of three
                int color;
                // Rejection sampling: values are redrawn until one is non-zero and differs from
                // both forbidden values. For example, with grid[r-1][c] = grid[r-2][c] = 3 and
                // unequal cells before it along the second index, only 0 and 3 are refused. With
                // fewer than three distinct non-zero values among the first typeCount entries,
                // every candidate can be refused and the loop never ends.
                while (true) {
                    color = types[GameState.random(typeCount)];
                    if (color != 0 && color != upColor && color != leftColor) break;
                }
                GameState.grid[r][c] = color;
                // Reset so the next cell only inherits a forbidden value when its own two previous
                // neighbours set one.
                upColor = 0;
                leftColor = 0;
            }
        }
        // spawnSpecial checks these flags before writing a 9 or 10 tile.
        specialFourEnabled = true;
        extraSpecialEnabled = false;
        specialFiveEnabled = true;
        GameState.newBoardCounter = 3;
        clearedCount = 0;
        matchCount = 0;
        // Uses cleared, so resetBoard must already have run.
        GameState.clearArray(cleared, 0, cleared.length);
        pendingMatches = 0;
    }
    /**
     * Command 1 runs the move search below, command 0x0E ends the round through GameBase, and any
     * other value does nothing.
     */
    protected static void handleCommand(int command) {
        switch (command) {
            case 0x01: {
                // look for any single swap that would produce a match
                for (int r = 0; r < GameState.gridWidth; r++)
                    for (int c = 0; c < GameState.gridHeight; c++)
                        trialGrid[r][c] = GameState.grid[r][c];
                boolean found = false;
                // Each cell tries swapping with each of its four neighbours in turn and undoes the
                // swap when no line forms. hasMatchAt only checks where the cell's own tile
                // landed, but every pair is also tried from the neighbour's side, so both moved
                // tiles get examined. The first hit leaves its swap in trialGrid, and the copy
                // above overwrites it on the next call.
                search: for (int r = 0; r < GameState.gridWidth; r++)
                    for (int c = 0; c < GameState.gridHeight; c++) {
                        int temp = trialGrid[r][c];
                        if (c > 0) {
                            trialGrid[r][c] = trialGrid[r][c - 1];
                            trialGrid[r][c - 1] = temp;
                            if (hasMatchAt(r, c - 1)) {
                                found = true;
                                break search;
                            }
                            trialGrid[r][c - 1] = trialGrid[r][c];
                            trialGrid[r][c] = temp;
                        }
                        if (c < GameState.gridHeight - 1) {
                            trialGrid[r][c] = trialGrid[r][c + 1];
                            trialGrid[r][c + 1] = temp;
                            if (hasMatchAt(r, c + 1)) {
                                found = true;
                                break search;
                            }
                            trialGrid[r][c + 1] = trialGrid[r][c];
                            trialGrid[r][c] = temp;
                        }
                        if (r > 0) {
                            trialGrid[r][c] = trialGrid[r - 1][c];
                            trialGrid[r - 1][c] = temp;
                            if (hasMatchAt(r - 1, c)) { found = true; break search; }
                            trialGrid[r - 1][c] = trialGrid[r][c];
                            trialGrid[r][c] = temp;
                        }
                        if (r < GameState.gridWidth - 1) {
                            trialGrid[r][c] = trialGrid[r + 1][c];
                            trialGrid[r + 1][c] = temp;
                            if (hasMatchAt(r + 1, c)) {
                                found = true;
                                break search;
                            }
                            trialGrid[r + 1][c] = trialGrid[r][c];
                            trialGrid[r][c] = temp;
                        }
                    }
                // No swap matches anywhere: GameBase reshuffles when canReshuffle allows it and
                // getReshuffleCount is at least 3; otherwise the game moves to state 14.
                if (!found) {
                    if (canReshuffle() && getReshuffleCount() >= 3) {
                        GameBase.reshuffleBoard();
                        return;
                    }
                    GameState.setState(14);
                }
                return;
            }
            case 0x0E: GameBase.endRound(); break;
        }
    }

    /**
     * Advances the board by at most one state per call. A successful swap runs 6 to 8 (clear), 9
     * (refill), 10 (compact) and 11 (look for a cascade), which loops back to 8 or settles in 1. A
     * failed swap runs 6, 7, 1. Most states first wait for animations, isBusy or the lock, so the
     * caller has to keep calling this until the state settles.
     */
    public static void updateState() {
        switch (GameState.getState()) {
            case 11:
                if (GameState.isAnimating()) return;
                countMatches();
                // Fewer than 3 matched tiles ends the chain. pendingMatches is ranked against
                // rankThresholds, highest tier first: with thresholds 10, 20, 30, a chain of 25
                // awards tier 1 and a chain of 9 awards nothing.
                if (GameState.matchedTiles < 3) {
                    int tier = -1;
                    if (pendingMatches >= GameState.rankThresholds[2]) tier = 2;
                    else if (pendingMatches >= GameState.rankThresholds[1]) tier = 1;
                    else if (pendingMatches >= GameState.rankThresholds[0]) tier = 0;
                    if (tier >= 0) {
                        GameBase.awardRank(tier);
                    }
                    GameState.setState(1);
                } else {
                    // hasSpecial is read before this clear, so a special tile already on the board
                    // blocks a new one in state 8.
                    hasSpecial = hasSpecialTile();
                    matchCount = 0;
                    GameBase.clearFlags(GameState.matchedFlags);
                    if (GameState.boardComplete) {
                        // Once the board is complete, every clear scores 200 times the multiplier
                        // picked by the tile count, as computeBonus derives it.
                        GameState.score += computeBonus(0, GameState.matchedTiles, true);
                    }
                    // A cascade adds to the chain total, whereas a player swap in state 6 replaces
                    // it.
                    pendingMatches += GameState.matchedTiles;
                    cascadeMode = true;
                    GameState.setState(8);
                }
                return;
            case 6:
                if (GameState.isAnimating()) return;
                countMatches();
                // The player's swap formed a line, so a new chain starts from this count with
                // cascadeMode false, which lets state 8 spawn a special tile.
                if (GameState.matchedTiles >= 3) {
                    hasSpecial = hasSpecialTile();
                    matchCount = 0;
                    GameBase.clearFlags(GameState.matchedFlags);
                    if (GameState.boardComplete) {
                        GameState.score += computeBonus(0, GameState.matchedTiles, true);
                    }
                    pendingMatches = GameState.matchedTiles;
                    cascadeMode = false;
                    GameState.setState(8);
                } else {
                    // Swapping back succeeds because targetCell now holds the selected tile, and
                    // swapCells needs its first cell to be non-empty; state 7 then waits for that
                    // animation.
                    swapCells(targetCell, selectedCell);
                    GameState.setState(7);
                }
                // Runs for both outcomes, so the selection ends whether or not the swap stuck.
                GameState.onSelectionCleared();
                return;
            case 8:
                if (isBusy()) return;
                // The first time every cell is cleared, GameBase.onBoardCleared runs once, and
                // boardComplete stays true from then on. Both branches spawn a special only for a
                // player swap with none already present, at targetCell, using matchedTiles as the
                // size.
                if (GameState.boardComplete || isBoardFull()) {
                    if (!GameState.boardComplete) {
                        GameBase.onBoardCleared();
                    }
                    GameState.boardComplete = true;
                    if (!cascadeMode && !hasSpecial) {
                        spawnSpecial(GameState.matchedTiles, targetCell[0], targetCell[1]);
                    }
                    GameState.setState(9);
                } else {
                    if (!cascadeMode && !hasSpecial) {
                        spawnSpecial(GameState.matchedTiles, targetCell[0], targetCell[1]);
                    }
                    GameState.setState(9);
                }
                return;
            case 10:
                if (!GameState.isAnimating()) {
                    if (GameState.boardComplete) {
                        // With the board complete, rows are compacted toward the highest first
                        // index. For each row whose cell 0 is empty, the nearest earlier row with
                        // a non-empty cell 0 moves into it, cell by cell up to its first empty
                        // cell. Only cell 0 decides whether a row counts as empty.
                        int rowOffset = 0;
                        for (int r = GameState.gridWidth - 1; r > 0; r--) {
                            if (GameState.grid[r][0] == 0) {
                                for (int above = r - 1; above >= 0; above--) {
                                    if (GameState.grid[above][0] != 0) {
                                        // The delay grows by 70 per row examined from the end. For
                                        // example, a row landing at gridWidth - 3 starts 140 after
                                        // one landing at gridWidth - 1.
                                        int delay = rowOffset * 70;
                                        for (int c = 0; c < GameState.gridHeight; c++) {
                                            if (GameState.grid[above][c] != 0) {
                                                GameState.animateMove(GameState.grid[above][c], above, c, r, c, delay);
                                                GameState.grid[r][c] = GameState.grid[above][c];
                                                GameState.grid[above][c] = 0;
                                            } else break;
                                        }
                                        break;
                                    }
                                }
                            }
                            rowOffset++;
                        }
                    }
                    // State 11 follows even when no row moved, so the settled board is always
                    // tested for new lines.
                    GameState.setState(11);
                }
                return;
            case 1:
                return;
            case 7:
                // Input is accepted again only after the swap-back animation ends.
                if (GameState.isAnimating()) return;
                GameState.setState(1);
                return;
            case 9:
                // Waits for the lock. Before the board is complete the refill adds new tiles; once
                // it is complete the refill only slides existing tiles.
                if (!GameState.isLocked()) {
                    if (GameState.boardComplete) {
                        fillEmptyCells(false);
                    } else {
                        // This branch catches a board whose last cell was marked after state 8
                        // checked it; the board is marked complete here and refilled without new
                        // tiles.
                        if (!isBoardFull()) {
                            fillEmptyCells(true);
                        } else {
                            GameBase.onBoardCleared();
                            GameState.boardComplete = true;
                            fillEmptyCells(false);
                        }
                    }
                    GameState.setState(10);
                }
                return;
        }
        return;
    }


    /**
     * Re-enters the clear step directly and reuses whatever matchedTiles, cascadeMode and
     * hasSpecial the last step left.
     */
    public static void restartAnimation() {
        GameState.setState(8);
    }
    /**
     * type is the key event (0 pressed, 2 repeated) and key is a key code. Select counts only
     * when type is 0.
     */
    public static void handleKey(int type, int key) {
        boolean pressed = type == 0;
        boolean repeated = type == 2;
        boolean select = pressed && key == Canvas.KEY_NUM5;
        // Moves also count on key repeat, so holding a direction keeps the cursor moving, while
        // select never repeats.
        boolean move = (pressed || repeated )
                && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6
                || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8);
        switch (GameState.getState()) {
            case 1:
                // select and move test different keys, so after a selection the fall-through below
                // moves nothing. A select on an empty cell is ignored.
                if (select && !GameState.isLocked()
                        && GameState.getState() == 1)
                    if (GameState.grid[GameState.cursor[0]][GameState.cursor[1]] != 0) {
                        selectedCell[0] = GameState.cursor[0];
                        selectedCell[1] = GameState.cursor[1];
                        GameState.setState(5);
                        GameState.onCellSelected();
                    }
                // falls through to cursor movement
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:

                if ( move) {
                    // moveBy writes the step into tempPoint. The cursor moves by that step, and
                    // GameState.moveCursor is told only when the step is non-zero.
                    moveBy(tempPoint, type, key);
                    GameState.cursor[0] += tempPoint[0];
                    GameState.cursor[1] += tempPoint[1];
                    if (tempPoint[0] != 0 || tempPoint[1] != 0) {
                        GameState.moveCursor( GameState.cursor[0]);
                    }
                }
                return;
            case 5:
                // Moves in this state never change the cursor, so it still sits on selectedCell,
                // and cursor plus step is the neighbour to swap with. A swap that swapCells
                // refuses leaves the state at 5.
                if ( move) {
                    moveBy(tempPoint, type, key);
                    if (tempPoint[0] != 0 || tempPoint[1] != 0) {
                        targetCell[0] = tempPoint[0] + GameState.cursor[0];
                        targetCell[1] = tempPoint[1] + GameState.cursor[1];
                        if ( swapCells(selectedCell, targetCell)) {
                            GameState.setState(6);
                            return;
                        }
                    }
                    return;
                }
                // Pressing select again cancels the selection and returns to state 1.
                if (select) {
                    GameState.setState(1);
                    GameState.onSelectionCleared();
                }
                return;
        }
    }


    /**
     * Scores from the multiplier table. With pending set it uses total, otherwise linePos, as a
     * 1-based index clamped to the last entry, times 200 or 100 respectively. A count of 0 or less
     * scores nothing. For example, total 2 gives 200 * bonusMultipliers[1], and total 50 with a
     * four-entry table gives 200 * bonusMultipliers[3].
     */
    private static int computeBonus(int linePos, int total, boolean pending) {
        int bonus = 0;
        if (pending) {
            if (total > 0)
                bonus = 200 * GameState.bonusMultipliers[GameState.min(GameState.bonusMultipliers.length - 1, total - 1)];
        } else {
            if (linePos > 0)
                bonus = 100 * GameState.bonusMultipliers[GameState.min(GameState.bonusMultipliers.length - 1, linePos - 1)];
        }
        return bonus;
    }
    // checks the lines within two cells of the given cell on the trial grid
    private static final boolean hasMatchAt(final int r, final int c) {
        // The window is clamped to the grid, so r = 0 scans only first indexes 0 to 2. Any three
        // in a row inside a window of at most five cells centred on the cell must cover that cell,
        // so only runs through it are found.
        final int yStart = GameState.max(0, GameState.min(GameState.gridWidth - 1, r - 2));
        final int yEnd = GameState.max(0, GameState.min(GameState.gridWidth - 1, r + 2));
        final int xStart = GameState.max(0, GameState.min(GameState.gridHeight - 1, c - 2));
        final int xEnd = GameState.max(0, GameState.min(GameState.gridHeight - 1, c + 2));
        // scanColumn walks the first index at fixed second index c, and scanRow walks the second
        // index at fixed r. Passing null flags leaves matchedFlags untouched.
        final int v = GameState.max(scanColumn(trialGrid, c, yStart, yEnd - yStart + 1, null), scanRow(trialGrid, r, xStart, xEnd - xStart + 1, null));
        return v >= 3;
    }

    /**
     * Swaps two grid cells and starts a move animation for each tile, but only when the first cell
     * is non-empty; it returns whether it swapped. The second cell may be empty.
     */
    private static final boolean swapCells(int[] pA, int[] pB) {
        final int va = GameState.grid[pA[0]][pA[1]];
        final int vb = GameState.grid[pB[0]][pB[1]];
        boolean result = false;
        if (va != 0) {
            GameState.animateMove(vb, pB[0], pB[1], pA[0], pA[1], 0);
            GameState.animateMove(va, pA[0], pA[1], pB[0], pB[1], 0);
            GameState.grid[pA[0]][pA[1]] = vb;
            GameState.grid[pB[0]][pB[1]] = va;
            result = true;
        }
        return result;
    }

    /**
     * Refill pass. For each first index, tiles slide toward second index 0 into empty cells. With
     * needNew set, the cells left empty at the far end get random tiles that animate in from below
     * the board area. When getRefillMode returns 0, the whole pass is skipped.
     */
    private static final void fillEmptyCells(final boolean needNew) {
        final int newTypes = getRefillMode();
        if (newTypes == 0) return;
        for (int r = 0; r < GameState.gridWidth; r++) {
            // emptyCount counts the empty cells met so far on this line and spaces the slide
            // animations 70 apart: the first gap's tile starts at 0, the third at 140.
            int emptyCount = 0;
            for (int c = 0; c < GameState.gridHeight; c++) {
                if (GameState.grid[r][c] == 0) {
                    // Pulls the nearest later non-empty tile into the gap. When none is left, the
                    // gap stays empty and is still counted.
                    for (int n = c + 1; n < GameState.gridHeight; n++) {
                        if (GameState.grid[r][n] != 0) {
                            GameState.animateMove(GameState.grid[r][n], r, n, r, c, emptyCount * 70);
                            GameState.grid[r][c] = GameState.grid[r][n];
                            GameState.grid[r][n] = 0;
                            break;
                        }
                    }
                    emptyCount++;
                }
            }
            if (needNew) {
                int addCount = 0;
                for (int c = 0; c < GameState.gridHeight; c++) {
                    if (GameState.grid[r][c] == 0) {
                        int val = randomTile(GameState.tileTypeCount, GameState.tileTypes);
                        // New tiles continue the stagger after the slides: new tile k, counting
                        // from 0, waits (emptyCount + k) * 70.
                        final int t = (emptyCount + addCount) * 70;
                        // w and h are half of what remains of the cell after taking 15 and 21
                        // away; a 25-wide cell gives w = 5, and the tile is placed at that inset
                        // from the cell's corner.
                        final int w = (GameState.cellWidth - 15) >> 1;
                        final int h = (GameState.cellHeight - 21) >> 1;
                        GameState.cellBounds(GameState.boardLayout, tempRect, r, c);
                        tempPoint[0] = tempRect[0] + w;
                        // Start points stack one cellHeight apart below the bottom edge of
                        // boardArea, so several new tiles on one line arrive in order.
                        tempPoint[1] = GameState.boardArea[1] + GameState.boardArea[3] + h + addCount * GameState.cellHeight;
                        tempTarget[0] = tempRect[0] + w;
                        tempTarget[1] = tempRect[1] + h;
                        tempCell[0] = r;
                        tempCell[1] = c;
                        GameState.animateDrop(val, tempPoint, tempTarget, tempCell, t);
                        GameState.grid[r][c] = val;
                        addCount++;
                    }
                }
            }
        }
    }


    /**
     * Recomputes matchedTiles and matchedFlags from scratch over the whole grid: every line along
     * the first index, then every line along the second. A cell in runs both ways is counted twice
     * but flagged once, so an L of two three-runs sharing a corner gives 6 tiles and 5 flags.
     */
    protected static void countMatches() {
        GameState.matchedTiles = 0;
        GameState.clearArray(GameState.matchedFlags, 0, GameState.matchedFlags.length);
        for (int x = 0; x < GameState.gridHeight; x ++) {
            GameState.matchedTiles += scanColumn(GameState.grid, x, 0, GameState.gridWidth, GameState.matchedFlags);
        }
        for (int y = 0; y < GameState.gridWidth; y++) {
            GameState.matchedTiles += scanRow(GameState.grid, y, 0, GameState.gridHeight, GameState.matchedFlags);
        }
    }
    /**
     * Walks grid[y][x] for y from y up to y + length and sums the lengths of all runs of three or
     * more equal tiles. A wildcard joins any run, and leading wildcards take the colour of the first
     * ordinary tile after them. A short run hands back its trailing wildcards so they can start
     * the next run. For A W B B, the run A W stops at 2 and drops W, then W B B scores 3. When
     * flags is given, each cell of a counted run is flagged at x * gridWidth + y.
     */
    private static int scanColumn(int[][] grid, final int x, int y, final int length, final boolean[] flags) {
        final int yEnd = y + length;
        int result = 0;
        while (y < yEnd) {
            if (grid[y][x] != 0) {
                int v = grid[y][x];
                int s = 0;
                // Leading wildcards: s counts them, and v takes the first ordinary tile after
                // them. If they reach an empty cell or the end, v stays the wildcard value and the
                // run is s long.
                if (isWildcard(grid[y][x])) {
                    for (int a = 0; y + a < yEnd && grid[y + a][x] != 0; a++) {
                        if (!isWildcard(grid[y + a][x])) {
                            v = grid[y + a][x];
                            break;
                        }
                        s++;
                    }
                }
                // f is the run length. It starts at 1 for an ordinary tile, or at s after
                // wildcards, then grows over cells equal to v or wild and stops at an empty cell
                // or yEnd.
                int f = GameState.max(s, 1);
                for (int a = f; y + a < yEnd && (grid[y + a][x] == v || isWildcard(grid[y + a][x])); a++) {
                    f++;
                }
                // Runs of three or more are counted. A shorter run drops its trailing wildcards so
                // they can open the next run, but always keeps at least one cell, so the scan
                // advances.
                if (f >= 3) {
                    result += f;
                    if (flags != null) { for (int a = 0; a < f; a++) { flags[x * GameState.gridWidth + (y + a)] = true; } }
                } else {
                    while (GameState.max(f, 1) > 1 && isWildcard(grid[y + GameState.max(f, 0) - 1][x])) f--;
                }
                // Jumps to the last cell of the run, and the y++ below moves past it; a run of 4
                // starting at y = 2 resumes at 6.
                y += GameState.max(GameState.max(f, 0) - 1, 0);
            }
            y++;
        }
        return result;
    }

    /**
     * Same scan as scanColumn, but along the second index at fixed first index y. Flags go to (x +
     * a) * gridWidth + y, the same cell layout scanColumn uses.
     */
    private static int scanRow(int[][] grid, final int y, int x, final int length, final boolean[] flags) {
        final int xEnd = x + length;
        int result = 0;
        while (x < xEnd) {
            if (grid[y][x] != 0) {
                int v = grid[y][x];
                int s = 0;
                if (isWildcard(grid[y][x])) {
                    for (int a = 0; x + a < xEnd && grid[y][x + a] != 0; a++) {
                        if (!isWildcard(grid[y][x + a])) {
                            v = grid[y][x + a];
                            break;
                        }
                        s++;
                    }
                }
                int f = GameState.max(s, 1);
                for (int a = f; x + a < xEnd && (grid[y][x + a] == v || isWildcard(grid[y][x + a])); a++) {
                    f++;
                }
                if (f >= 3) {
                    result += f;
                    if (flags != null) { for (int a = 0; a < f; a++) { flags[(x + a) * GameState.gridWidth + y] = true; } }
                } else {
                    while (GameState.max(f, 1) > 1 && isWildcard(grid[y][x + GameState.max(f, 0) - 1])) f--;
                }
                x += GameState.max(GameState.max(f, 0) - 1, 0);
            }
            x++;
        }
        return result;
    }

    public static boolean isCleared(int col, int row) {
        return cleared[row * GameState.gridWidth + col];
    }

    /**
     * Marks a cell once. Only the first call for a cell increments clearedCount and matchCount, so
     * marking an already cleared cell neither moves the board toward complete nor raises the drop
     * bonus.
     */
    public static void markCleared(int col, int row) {
        boolean counted = false;
        if (!cleared[row * GameState.gridWidth + col]) {
            cleared[row * GameState.gridWidth + col] = true;
            clearedCount++;
            counted = true;
        }
        if (counted) {
            matchCount++;
        }
    }

    /**
     * Before the board is complete, adds 100 times the multiplier indexed by matchCount, the cells
     * newly cleared in this step; 3 new cells give 100 * bonusMultipliers[2]. Each call adds
     * again, using the count so far.
     */
    public static void addDropBonus() {
        if (!GameState.boardComplete) {
            GameState.score += computeBonus(matchCount, 0, false);
        }
    }

    /**
     * True once every cell has been marked at least once; this, rather than an empty grid, is what
     * makes the board complete.
     */
    private static boolean isBoardFull() {
        return clearedCount == GameState.gridWidth * GameState.gridHeight;
    }
    public static boolean isCursorAt(int c, int r) {
        if (c == GameState.cursor[0] && r == GameState.cursor[1]) return true;
        return false;
    }

    /**
     * Reward for a player swap, chosen by matches. matches is matchedTiles, so crossing cells
     * count twice, and an L of two three-runs already reaches 6. Six or more starts a cell effect
     * along every first index at second index c. Five writes 10 and four writes 9 into the target
     * cell when enabled. Both of those also leave the target cell's bounds in tempRect, with the
     * first two entries moved back by half a cell and the last two grown by half a cell.
     */
    private static void spawnSpecial(int matches, int r, int c) {
        if (matches >= 6) {
            // six or more: run an effect along the whole line, starting from the nearer edge
            if (GameState.random(100) < 100) {
                final boolean top = r < GameState.gridWidth >> 1;
                // The 1500 is shared between the cells: gridWidth 8 gives 187 per step. step also
                // advances over empty cells, so each effect's timing follows its position, and
                // each non-empty cell adds one to pendingMatches.
                final int delay = 1500 / GameState.gridWidth;
                int a = top ? 0 : GameState.gridWidth - 1;
                final int b = top ? GameState.gridWidth : -1;
                int step = 0;
                while (a != b) {
                    if (GameState.grid[a][c] != 0) {
                        startCellEffect(a, c, GameBase.effectBaseDelay + step * delay);
                        pendingMatches++;
                    }
                    step++;
                    if (a < b) a++;
                    else a--;
                }
            }
        } else if (specialFiveEnabled && matches >= 5) {
            if (GameState.random(100) < 100) {
                GameState.grid[r][c] = 10;
                GameState.cellBounds(GameState.boardLayout, tempRect, r, c);
                tempRect[0] -= GameState.cellWidth >> 1;
                tempRect[1] -= GameState.cellHeight >> 1;
                tempRect[2] += GameState.cellWidth >> 1;
                tempRect[3] += GameState.cellHeight >> 1;
            }
        } else if (specialFourEnabled && matches >= 4) {
            if (GameState.random(100) < 100) {
                GameState.grid[r][c] = 9;
                GameState.cellBounds(GameState.boardLayout, tempRect, r, c);
                tempRect[0] -= GameState.cellWidth >> 1;
                tempRect[1] -= GameState.cellHeight >> 1;
                tempRect[2] += GameState.cellWidth >> 1;
                tempRect[3] += GameState.cellHeight >> 1;
            }
        }
    }

    /**
     * True when any cell holds 9 or 10, the values spawnSpecial writes.
     */
    private static final boolean hasSpecialTile() {
        boolean r = false;
        for (int i = 0; i < GameState.gridWidth; i++) {
            for (int j = 0; j < GameState.gridHeight; j++) {
                if (GameState.grid[i][j] == 9 || GameState.grid[i][j] == 10) { r = true; break; }
            }
        }
        return r;
    }
    /**
     * Reads back saveBoard's sequence, one byte per cell and then the count, in the same order.
     * cleared must already be sized for the saved board, so resetBoard runs first.
     */
    public static void restoreBoard(Object[] s) {
        for (int i = 0; i < cleared.length; i++) {
            cleared[i] = GameState.readByte(s) != 0;
        }
        clearedCount = GameState.readInt(s);
    }

    /**
     * Writes the mask as one byte per cell, 1 for cleared and 0 otherwise, followed by
     * clearedCount.
     */
    public static void saveBoard(Object[] s) {
        for (int i = 0; i < cleared.length; i++) {
            GameState.writeByte(s, cleared[i] ? 1 : 0);
        }
        GameState.writeInt(s, clearedCount);
    }



    /**
     * Allocates the fixed slots of a menu data array: 13 holds eight flags, 14 holds 49 int
     * settings, 0 holds the [kind, value] result that handleInput fills, and 1 holds two soft key
     * codes. It must run before initRenderState, which writes into slots 1, 13 and 14. The array
     * needs at least 23 slots, because fonts go in 20 to 22.
     */
    public static void initSaveSlots(Object[] d) {
        d[13] = new boolean[8];
        d[14] = new int[49];
        d[0] = new int[2];
        d[1] = new int[2];

    }

    /**
     * Items start at type -1, which setItem and clearItem treat as empty. mode 0
     * lays out one-line rows, 1 lays out wrapped text. The fonts must be set beforehand, because
     * setFonts skips nulls and would leave the line heights at 0.
     */
    public static final void initRenderState(final Object[] data,
                                      final int mode,
                                      final int itemsCount,
                                      final int halign) {
        ((int[]) data[14])[25] = mode;
        ((int[]) data[14])[43] = -1;
        ((int[]) data[14])[1] = 0;
        ((int[]) data[14])[0] = 0;
        ((int[]) data[14])[42] = halign;
        ((int[]) data[14])[2] = 0;
        ((int[]) data[14])[31] = halign;

        // Per-item arrays: 2 holds types, 18 raw strings, 15 wrapped lines, 8 the command reported
        // with a result, and 7 a value where 1 blocks activation and hides the first soft key.
        data[2] = new int[itemsCount];
        for (int i = 0; i < itemsCount; i++) {
            ((int[]) data[2])[i] = -1;
        }
        data[18] = new String[itemsCount];
        data[15] = new String[itemsCount][];
        data[8] = new int[itemsCount];
        data[7] = new int[itemsCount];

        ((int[]) data[14])[30] = itemsCount;
        ((int[]) data[14])[33] = 1;
        ((boolean[]) data[13])[6] = false;
        ((int[]) data[14])[47] = 1;

        ((int[]) data[1])[0] = -1;
        ((int[]) data[1])[1] = -1;

        setFonts(data, titleFont, menuFont, labelFont);

        // Theme 2 sets the fill flags, highlight colour and margins before any layout runs;
        // applyTheme can change them later.
        applyTheme(data, 2);

        ((int[]) data[14])[22] = GameState.getScreenWidth();

        ((int[]) data[14])[23] = GameState.getScreenHeight();

        ((int[]) data[14])[24] = GameState.getSoftKeyBarHeight();
    }
    /**
     * Sets the fill, border and title flags and colours for themes 1 to 5. An unknown theme
     * changes none of those, but still sets the margins from flag 1 and records the theme in
     * data[14][14]. Flag 1, set only by themes 4 and 5, draws a border and uses margins of 1 and
     * 1; otherwise the margins are 4 and 6.
     */
    public static final void applyTheme(final Object[] data, final int theme) {
        switch (theme) {
            case 0x01:
                ((boolean[]) data[13])[0] = true;
                ((int[]) data[14])[15] = 0xFFFFFF;
                ((int[]) data[14])[16] = 0xFFFFFF;
                ((boolean[]) data[13])[2] = false;
                ((boolean[]) data[13])[3] = false;
                ((int[]) data[14])[19] = 0x90C0D6;
                ((boolean[]) data[13])[1] = false;
                ((boolean[]) data[13])[4] = true;
                break;

            case 0x03:
                ((boolean[]) data[13])[0] = true;
                ((int[]) data[14])[15] = 0xCCFFCC;
                ((int[]) data[14])[16] = 0x99FF99;
                ((boolean[]) data[13])[2] = false;
                ((boolean[]) data[13])[3] = true;
                ((int[]) data[14])[17] = 0xCCCCFF;
                ((int[]) data[14])[18] = 0x9999FF;
                ((int[]) data[14])[19] = 0xFFFF00;
                ((boolean[]) data[13])[1] = false;
                ((boolean[]) data[13])[4] = true;
                break;
            case 0x04:
                ((boolean[]) data[13])[0] = true;
                ((int[]) data[14])[15] = 0xCCFFCC;
                ((int[]) data[14])[16] = 0x99FF99;
                ((boolean[]) data[13])[2] = true;
                ((boolean[]) data[13])[3] = true;
                ((int[]) data[14])[17] = 0xCCCCFF;
                ((int[]) data[14])[18] = 0x9999FF;
                ((int[]) data[14])[19] = 0xFFFF00;
                ((boolean[]) data[13])[1] = true;
                ((boolean[]) data[13])[4] = false;
                break;

            case 0x05:
                ((boolean[]) data[13])[0] = true;
                ((int[]) data[14])[15] = 0xCCFFCC;
                ((int[]) data[14])[16] = 0x99FF99;
                ((boolean[]) data[13])[2] = false;
                ((boolean[]) data[13])[3] = true;
                ((int[]) data[14])[19] = 0xFFFF00;
                ((boolean[]) data[13])[1] = true;
                ((boolean[]) data[13])[4] = false;
                break;
            case 0x02:
                ((boolean[]) data[13])[0] = false;
                ((boolean[]) data[13])[2] = true;
                ((int[]) data[14])[19] = 0xFFFF00;
                ((boolean[]) data[13])[1] = false;
                ((boolean[]) data[13])[4] = true;
                break;
        }
        if (((boolean[]) data[13])[1]) {
            ((int[]) data[14])[20] = 1;
            ((int[]) data[14])[21] = 1;
        } else {
            ((int[]) data[14])[20] = 4;
            ((int[]) data[14])[21] = 6;
        }
        ((int[]) data[14])[14] = theme;
    }

    /**
     * Turns the title on when either a string or an image is given, but only the string is stored;
     * layoutItems turns it into the title lines in slot 17.
     */
    public static final void setTitle(final Object[] data,
                                      final String s, final Image image, final int halign) {
        ((boolean[]) data[13])[6] = s != null || image != null;
        data[19] = s;
        ((int[]) data[14])[31] = halign;
    }

    /**
     * An occupied slot is cleared first, which also moves the selection off it. The new body goes
     * into slot 18 and is only turned into lines in slot 15 by the next layoutItems.
     */
    public static final void setItem(final Object[] data, final int index,
                                     final int type, final String body,
                                     final int command) {
        if (((int[]) data[2])[index] != -1) {
            clearItem(data, index);
        }
        ((int[]) data[2])[index] = type;
        ((int[]) data[8])[index] = command;
        ((String[]) data[18])[index] = body;

    }

    /**
     * When the selection is on this item, it moves to the next selectable item, or to the previous
     * one if the next would wrap to a lower index. The search runs while this item still has its
     * type, so it returns this same index when nothing else is selectable.
     */
    private static void clearItem(final Object[] data, final int index) {
        if (((int[]) data[2])[index] != -1) {
            if (((int[]) data[14])[43] == index) {
                ((int[]) data[14])[43] = findNextSelectable(data, index);
                if (((int[]) data[14])[43] < index) {
                    ((int[]) data[14])[43] = findPrevSelectable(data, index);
                }
            }
        }
        ((String[]) data[18])[index] = null;
        ((String[][]) data[15])[index] = null;
        ((int[]) data[2])[index] = -1;
        if (data[16] != null)  ((String[][]) data[16])[index] = null;
    }

    /**
     * Stores each non-null font and its line height: title in slot 20 and data[14][11], menu body
     * in 21 and [12], labels in 22 and [13].
     */
    public static final void setFonts(final Object[] data,
                                      final Object[] ft,
                                      final Object[] fm,
                                      final Object[] fb) {
        if (ft != null) {
            data[20] = ft;
            ((int[]) data[14])[11] = getLineHeight(ft);
        }

        if (fm != null) {
            data[21] = fm;
            ((int[]) data[14])[12] = getLineHeight(fm);
        }

        if (fb != null) {
            data[22] = fb;
            ((int[]) data[14])[13] = getLineHeight(fb);
        }

    }

    /**
     * Computes the geometry that paintMenu, selectItem and updateScroll read: the title bar, the
     * content box, four ints per item in slot 3 (x, y, width, height), the total height in
     * data[14][3], and in mode 0 the rows that fit. Mode 0 makes one label-font line per item;
     * mode 1 wraps each body with the menu font. With purge false, raw strings are dropped after
     * use and the selection is recomputed; with purge true, the strings are kept so layout can run
     * again.
     */
    public static final void layoutItems(final Object[] data,
                                         int width, int height,
                                         final boolean purge) {
        boolean b;

        // A border takes 4 pixels on each side, and paintMenu adds them back to x and y.
        if (((boolean[]) data[13])[1]) {
            width -= 8;
            height -= 8;
        }
        ((int[]) data[14])[28] = width;
        ((int[]) data[14])[29] = height;

        ((int[]) data[14])[38] = ((int[]) data[14])[20];
        ((int[]) data[14])[40] = width - (((int[]) data[14])[20]) * 2;


        int top = 0;


        // The title bar is the title line height plus 6 tall. The title is measured against the
        // screen width when flag 2 is set, otherwise the menu width, and is capped 6 short of
        // that.
        if (((boolean[]) data[13])[6]) {
            ((int[]) data[14])[36] = Math.max(((int[]) data[14])[11], 0) + 6;
            top = 0;


            final int max = (((boolean[]) data[13])[2] ? ((int[]) data[14])[22] : ((int[]) data[14])[28]);

            int titleWidth = 0;
            boolean hasTitle = false;
            if (data[19] != null) data[17] = new String[]{(String) data[19]};
            if (data[17] != null) {
                for (int i = 0; i < ((String[]) data[17]).length; i++) {
                    final String t = ((String[]) data[17])[i];
                    titleWidth = Math.max(titleWidth, stringWidth((Object[]) data[20], t));
                }
                hasTitle = true;
                // Without purge, the title string is consumed, so a later layout keeps reusing the
                // lines already in slot 17.
                if (!purge) data[19] = null;
            }



            if (hasTitle) {
                titleWidth = Math.min(titleWidth, max - 6 );
                ((int[]) data[14])[37] = titleWidth + 6;
                top = ((int[]) data[14])[37];
            } else {
                ((int[]) data[14])[37] = 0;
            }


            ((int[]) data[14])[35] = 0;
            // Bit 1 of the title alignment centres the title in the space its width leaves.
            if ((((int[]) data[14])[31] & 1) != 0) {
                ((int[]) data[14])[35] = max - top >> 1;
            }
        } else {
            ((int[]) data[14])[36] = 0;
        }


        // Items start below the title bar, plus the vertical margin only when the title spans the
        // screen; without a title they start at the margin.
        int menuTop = ((boolean[]) data[13])[6]  ? ((int[]) data[14])[36] + (((boolean[]) data[13])[2] ? ((int[]) data[14])[21] : 0) : ((int[]) data[14])[21];

        ((int[]) data[14])[39] = menuTop;


        // The visible height is the screen minus the soft key bar. height is reassigned here to y
        // plus height, the menu's bottom edge on screen, so items fill down to the nearer of that
        // edge or the screen bottom. scrollHeight is the room left once the arrows' gap and
        // padding are taken out.
        final int visibleHeight = ((int[]) data[14])[23] - ((int[]) data[14])[24];
        int visibleItemsHeight = Math.min((height = ((int[]) data[14])[27] + ((int[]) data[14])[29]) - ((int[]) data[14])[39] - ((int[]) data[14])[21], visibleHeight - ((int[]) data[14])[39]);
        int scrollHeight = Math.min(height - ((int[]) data[14])[21] - padding, visibleHeight) - ((int[]) data[14])[39] - gap;


        // Value columns in slots 9 and 10 are only allocated in mode 0 when some item is of type 4
        // or 5.
        b = false;
        if (((int[]) data[14])[25] == 0) {
            for (int i = 0; i < ((int[]) data[14])[30]; i++) {
                b |= ((int[]) data[2])[i] == 4 || ((int[]) data[2])[i] == 5;
            }
        }
        data[3] = new int[((int[]) data[14])[30] << 2];
        data[6] = new int[((int[]) data[14])[30]];
        data[5] = new int[((int[]) data[14])[30]];

        if (((int[]) data[14])[25] == 1) {

            data[4] = new int[((int[]) data[14])[30]];

        }

        if (b) {
            data[10] = new int[((int[]) data[14])[30]];
            data[9] = new int[((int[]) data[14])[30]];
        }


        if (((int[]) data[14])[25] == 0) {
            ((int[]) data[14])[45] = Math.max(0, ((int[]) data[14])[13] + 6);
        }


        for (int i = 0; i < ((int[]) data[14])[30]; i++) {

            ((int[]) data[6])[i] = 0;
            int xOffset = 0;
            int w, h = 0;
            // Type 5 reserves a value column as wide as its widest label in data[16][i] plus 6, so
            // data[16] must be set for these items.
            if (((int[]) data[2])[i] == 5) {
                ((int[]) data[10])[i] = 0;
                w = 0;


                if (((String[][]) data[16])[i] != null) {
                    for (int j = 0; j < ((String[][]) data[16])[i].length; j++) {
                        final String s = ((String[][]) data[16])[i][j];
                        if (s != null) {
                            w = Math.max(w, stringWidth((Object[]) data[22], s));
                        }
                    }
                    w += 6;
                }

                ((int[]) data[9])[i] = w;
                xOffset += w;
            }


            if (((int[]) data[2])[i] == 4) {
                // Type 4 reserves room for count - 1 bars, each 4 wide and 5 apart, plus edges: 5
                // values give 4 + 3 * 5 + 6 = 25. data[12] must hold the value count for these
                // items.
                w = 4 + (((int[]) data[12])[i] - 2) * 5 + 6;
                ((int[]) data[10])[i] = w;
                ((int[]) data[9])[i] = 0;
                xOffset += w;
            }


            if (((int[]) data[14])[25] == 1) {

                ((int[]) data[4])[i] = 0;

            }

            String[] lns = ((String[][]) data[15])[i];
            final String str = ((String[]) data[18])[i];
            int maxTextWidth;
            // Mode 0 shows the body as a single line. Mode 1 wraps it to the content width minus
            // the value columns and 6, with the menu font placed in wrapFont for this call.
            if (str != null) {
                if (((int[]) data[14])[25] == 0) {
                    lns = new String[]{str};
                } else {
                    final int preferredTextWidth = ((int[]) data[14])[40] - 6 - xOffset;
                    wrapFont = (((int[]) data[14])[25] == 0) ? (Object[]) data[22] : (Object[]) data[21];
                    lns = wrapText(str, preferredTextWidth, 0, 0, true);
                }
            }
            if (lns != null) {

                int texWidth = 0;

                for (int j = 0; j < lns.length; j++) {
                    final String s = lns[j];
                    int lineWidth;

                    if (((int[]) data[14])[25] == 0) {
                        lineWidth = stringWidth((Object[]) data[22], s);
                    } else {
                        lineWidth = stringWidth((Object[]) data[21], s);
                    }
                    texWidth = Math.max(texWidth, lineWidth);
                }
                // Text width is the widest line, capped to the room left, plus 6 for the 3-pixel
                // inset on each side that paintItemText uses.
                texWidth = Math.min(texWidth, ((int[]) data[14])[40] - xOffset - 6);
                ((int[]) data[5])[i] = texWidth + 6;

                xOffset += ((int[]) data[5])[i];
                maxTextWidth = 0;
                // Item height is the label line plus 6 in mode 0, and in mode 1 the menu line plus
                // 3 for each wrapped line; 3 lines at height 12 give 45.
                if (((int[]) data[14])[25] == 0) {
                    maxTextWidth = ((int[]) data[14])[13] + 6;
                } else {
                    maxTextWidth = ((int[]) data[14])[12] * lns.length + 3 * lns.length;
                }
                maxTextWidth = Math.max(0, maxTextWidth);

                if (!purge) ((String[]) data[18])[i] = null;
                ((String[][]) data[15])[i] = lns;
            } else {
                maxTextWidth = 0;
            }

            // Without purge, value items span the whole content width, so their value column,
            // drawn from the right end, lines up at the right edge.
            if (!purge) {
                if (((int[]) data[2])[i] == 5 || ((int[]) data[2])[i] == 4) {
                    xOffset = ((int[]) data[14])[40];
                }
            }

            // In mode 0, every item with text gets the same row height, data[14][45].
            if (((int[]) data[14])[25] == 0) {

                if (maxTextWidth > 0) {
                    maxTextWidth = ((int[]) data[14])[45];
                }

            }

            ((int[]) data[3])[(i << 2) + 2] = xOffset;
            ((int[]) data[3])[(i << 2) + 3] = maxTextWidth;

        }


        // Bit 1 of the item alignment centres each item horizontally within the content width.
        for (int i = 0; i < ((int[]) data[14])[30]; i++) {
            if ((((int[]) data[14])[42] & 1) != 0) {
                ((int[]) data[3])[(i << 2)] = ((int[]) data[14])[40] - ((int[]) data[3])[(i << 2) + 2] >> 1;
            }
        }

        boolean repeat = false;

        // a second pass reserves room for the scroll arrows when the items do not fit
        do {
            // The second pass moves the top down by gap, limits the window to scrollHeight, and
            // places both arrows at half the width: the up arrow centred in the gap, the down
            // arrow half the padding below the window.
            if (repeat) {
                menuTop += gap;
                ((int[]) data[14])[39] = menuTop;

                ((int[]) data[14])[41] = scrollHeight;

                ((int[]) data[14])[4] = ((int[]) data[14])[28] >> 1;

                ((int[]) data[14])[5] = ((int[]) data[14])[39] - gap + (gap >> 1);

                ((int[]) data[14])[6] = ((int[]) data[14])[39] + ((int[]) data[14])[41] + (padding >> 1);
            } else {
                ((int[]) data[14])[41] = visibleItemsHeight;
            }


            // Mode 1 insets the window by 3 at the top and bottom, then trims it to whole lines of
            // menu height plus 3 and adds half the remainder to the top. For example, 100 pixels
            // with 15-pixel lines becomes 90, with 5 added to the top.
            if (((int[]) data[14])[25] == 1) {
                ((int[]) data[14])[39] += 3;
                ((int[]) data[14])[41] -= 6;
                if (!purge) {
                    int bH = ((int[]) data[14])[12] + 3;
                    ((int[]) data[14])[39] += (((int[]) data[14])[41] % bH >> 1);
                    ((int[]) data[14])[41] = ((int[]) data[14])[41] / bH * bH;
                }
            }


            int yOffset = 0;
            // Items stack from 0. In mode 1, each running total is rounded up to a whole line, so
            // the next item starts on a line boundary; with 15-pixel lines, 31 becomes 45.
            for (int i = 0; i < ((int[]) data[14])[30]; i++) {
                ((int[]) data[3])[(i << 2) + 1] = yOffset;
                yOffset += ((int[]) data[3])[(i << 2) + 3];

                if (((int[]) data[14])[25] == 1) {
                    if (yOffset != 0) {
                        int bH = ((int[]) data[14])[12] + 3;
                        yOffset = ((yOffset - 1) / bH + 1) * bH;
                    }
                }
            }

            if (((int[]) data[14])[30] > 0) ((int[]) data[14])[3] =

                    ((int[]) data[3])[((((int[]) data[14])[30] - 1) << 2) + 1] +
                            ((int[]) data[3])[((((int[]) data[14])[30] - 1) << 2) + 3];

            // The loop runs at most twice. A second pass happens when the content overflows the
            // window, or without purge when flag 4 is set and at least three rows would fit in
            // scrollHeight. The second pass always clears repeat.
            if (repeat) {
                repeat = false;
            } else if (((int[]) data[14])[3] > ((int[]) data[14])[41]) {
                repeat = true;
            } else if (!purge && ((boolean[]) data[13])[4]) {
                if (((int[]) data[14])[25] == 0) {
                    repeat = (scrollHeight / ((int[]) data[14])[45]) >= 3;
                } else if (((int[]) data[14])[25] == 1) {
                    repeat = (scrollHeight / (((int[]) data[14])[12] + 3)) >= 3;
                }
            }
        } while (repeat);


        if (purge) return;

        // Rows visible in mode 0. When the list overflows, the spare pixels are split to centre
        // those rows: a 100-pixel window of 30-pixel rows shows 3, with 5 added to the top.
        if (((int[]) data[14])[25] == 0) {
            ((int[]) data[14])[44] = ((int[]) data[14])[41] / ((int[]) data[14])[45];
            if (((int[]) data[14])[41] < ((int[]) data[14])[3]) {
                ((int[]) data[14])[39] += (((int[]) data[14])[41] - ((int[]) data[14])[44] * ((int[]) data[14])[45]) >> 1;
            }
        }


        // Brings the selection onto a selectable item. -1 first takes the first selectable item.
        // Then next followed by previous lands back on the same item when it is selectable, and on
        // the nearest earlier selectable item otherwise.
        if (((int[]) data[14])[43] == -1) {
            ((int[]) data[14])[43] = findNextSelectable(data, -1);
        }
        ((int[]) data[14])[43] = findNextSelectable(data, ((int[]) data[14])[43]);
        if (((int[]) data[14])[43] != -1) {
            ((int[]) data[14])[43] = findPrevSelectable(data, ((int[]) data[14])[43]);
        }
        ((int[]) data[14])[1] = 0;
        if (((int[]) data[14])[43] != -1) {
            selectItem(data, ((int[]) data[14])[43]);
        }

    }

    /**
     * Stores the position that paint uses, then lays out: layout reads y for the bottom edge.
     */
    public static final void setBounds(final Object[] data,
                                       final int x, final int y,
                                       final int width, final int height) {
        ((int[]) data[14])[26] = x;
        ((int[]) data[14])[27] = y;
        layoutItems(data, width, height, false);
    }

    /**
     * Rebuilds the soft keys for the current item, then stops any held scroll and resets the title
     * marquee timer.
     */
    public static final void resetScroll(final Object[] data) {
        refreshSelection(data);
        ((int[]) data[14])[0] = 0;

        ((int[]) data[14])[34] = 0;

    }

    /**
     * Per-tick update, given the elapsed ticks: scrolls wrapped text while a direction key is
     * held, advances the title and selected-item marquees, and returns the pending [kind, value]
     * result once.
     */
    public static final int[] updateScroll(final Object[] data, final int ticks) {
        if (((int[]) data[14])[0] != 0 && ((int[]) data[14])[3] > ((int[]) data[14])[41]) {
            ((int[]) data[14])[2] += ticks;

            // One line of menu height plus 3 scrolls per 300 ticks, and the unused remainder is
            // kept. With 15-pixel lines, 100 ticks move 5 pixels, while 17 ticks move 0 and stay
            // in the accumulator. The offset is then clamped between 0 and the content height
            // minus the window.
            int s = ((int[]) data[14])[2] * (((int[]) data[14])[12] + 3) / 300;
            ((int[]) data[14])[2] -= s * 300 / (((int[]) data[14])[12] + 3);
            if (((int[]) data[14])[0] == 2) {
                ((int[]) data[14])[1] -= s;
            } else if (((int[]) data[14])[0] == 1) {
                ((int[]) data[14])[1] += s;
            }
            // A release seen before this tick (state 2) stops scrolling now. Otherwise the state
            // becomes 1, so that handleInput stops it on release, and a quick tap still scrolls
            // for one tick.
            if (((int[]) data[14])[7] == 2) {
                ((int[]) data[14])[0] = 0;
            } else {
                ((int[]) data[14])[7] = 1;
            }
            ((int[]) data[14])[1] = Math.max(((int[]) data[14])[1], 0);
            ((int[]) data[14])[1] = Math.min(((int[]) data[14])[1], ((int[]) data[14])[3] - ((int[]) data[14])[41]);
        }
        if (((boolean[]) data[13])[6]) {
            final String[] str = (String[]) data[17];

            // scrollText works on the shared slots 8 to 10, so the title's own position, direction
            // and timer in 32 to 34 are copied in and back out; the selected item does the same
            // with 46 to 48.
            if (str != null) {
                ((int[]) data[14])[10] = ((int[]) data[14])[34];
                ((int[]) data[14])[8] = ((int[]) data[14])[32];
                ((int[]) data[14])[9] = ((int[]) data[14])[33];

                scrollText(data, ticks, stringWidth((Object[]) data[20], str[0]), ((int[]) data[14])[37] - 6);

                ((int[]) data[14])[32] = ((int[]) data[14])[8];
                ((int[]) data[14])[33] = ((int[]) data[14])[9];
                ((int[]) data[14])[34] = ((int[]) data[14])[10];
            }
        }
        for (int i = 0; i < ((int[]) data[14])[30]; ++i) {

            if (i == ((int[]) data[14])[43]) {
                if (((String[][]) data[15])[i] != null) {
                    ((int[]) data[14])[10] = ((int[]) data[14])[48];
                    final String[] str = ((String[][]) data[15])[i];
                    if (str != null) {
                        ((int[]) data[14])[8] = ((int[]) data[14])[46];
                        ((int[]) data[14])[9] = ((int[]) data[14])[47];


                        scrollText(data, ticks, stringWidth((Object[]) data[22], str[0]), ((int[]) data[5])[i] - 6);

                        ((int[]) data[14])[46] = ((int[]) data[14])[8];
                        ((int[]) data[14])[47] = ((int[]) data[14])[9];
                    }
                    ((int[]) data[14])[48] = ((int[]) data[14])[10];
                }
            }
        }

        // handleInput raises flag 5 with each result. Returning data[0] here clears the flag, so
        // each result is seen once and input is accepted again.
        if (((boolean[]) data[13])[5]) {
            ((boolean[]) data[13])[5] = false;
            return (int[]) data[0];
        }
        return null;
    }

    public static final void paint(final Object[] data, final Graphics g) {
        paintMenu(data, g, ((int[]) data[14])[26], ((int[]) data[14])[27]);
    }

    /**
     * Turns key events into results. Event 3 compares the key with the two codes in data[1]: the
     * second gives kind 0, and the first gives kind 1 on an item whose data[7] value is not 1.
     * Event 1 ends a held scroll. Event 0 moves the selection, changes a value, or activates an
     * item. Any result goes into data[0] as [kind, value] with flag 5 set, and all input is
     * ignored until updateScroll returns it.
     */
    public static final void handleInput(final Object[] data, int key, final int event) {

        int result = -1;
        if (!((boolean[]) data[13])[5]) {
            switch (event) {
                case 3:
                    if (((int[]) data[14])[25] == 0) {
                        if (key == ((int[]) data[1])[1]) {
                            result = 0;
                        }
                        if (((int[]) data[14])[43] != -1) {
                            if (((int[]) data[7])[((int[]) data[14])[43]] != 1) {

                                if (key == ((int[]) data[1])[0]) {
                                    // On a type 4 or 5 item, that code also steps the value,
                                    // wrapping to 0 after the last one.
                                    if (((int[]) data[2])[((int[]) data[14])[43]] == 4 || ((int[]) data[2])[((int[]) data[14])[43]] == 5) {
                                        ((int[]) data[11])[((int[]) data[14])[43]] = (((int[]) data[11])[((int[]) data[14])[43]] + 1) % ((int[]) data[12])[((int[]) data[14])[43]];
                                    }
                                    result = 1;
                                }
                            }
                        }
                    } else {
                        // In mode 1, any key of this event gives kind 0.
                        result = 0;
                    }
                    break;
                case 1:
                    if (((int[]) data[14])[7] == 1) {
                        ((int[]) data[14])[0] = 0;
                    } else {
                        ((int[]) data[14])[7] = 2;
                    }
                    break;
                case 0:
                    key = GameState.toGameKey(key);
                    if (((int[]) data[14])[25] == 0) {

                        if (((int[]) data[14])[43] != -1) {
                            if (((int[]) data[2])[((int[]) data[14])[43]] == 4 || ((int[]) data[2])[((int[]) data[14])[43]] == 5) {
                                if (((int[]) data[7])[((int[]) data[14])[43]] != 1) {

                                    // Left and right change the value: type 4 clamps it to 0 ..
                                    // count - 1, and type 5 wraps, so with 3 values a left from 0
                                    // gives (-1 + 3) % 3 = 2. Only an actual change produces a
                                    // result.
                                    final int prevValue = ((int[]) data[11])[((int[]) data[14])[43]];
                                    if (key == Canvas.KEY_NUM4) {
                                        ((int[]) data[11])[((int[]) data[14])[43]]--;
                                    } else if (key == Canvas.KEY_NUM6) {
                                        ((int[]) data[11])[((int[]) data[14])[43]]++;
                                    }
                                    if (((int[]) data[2])[((int[]) data[14])[43]] == 4) {

                                        ((int[]) data[11])[((int[]) data[14])[43]] = Math.max(Math.min(((int[]) data[11])[((int[]) data[14])[43]], ((int[]) data[12])[((int[]) data[14])[43]] - 1), 0);
                                    } else {
                                        ((int[]) data[11])[((int[]) data[14])[43]] = (((int[]) data[11])[((int[]) data[14])[43]] + ((int[]) data[12])[((int[]) data[14])[43]]) % ((int[]) data[12])[((int[]) data[14])[43]];
                                    }
                                    if (((int[]) data[11])[((int[]) data[14])[43]] != prevValue) {
                                        result = 1;
                                    }
                                }
                            }
                        }
                        // Select activates type 0 items and steps type 4 or 5 values with
                        // wrap-around, producing a result in both cases; types 3 and 7 produce
                        // nothing here.
                        if (key == Canvas.KEY_NUM5) {
                            if (((int[]) data[14])[43] != -1) {
                                if (((int[]) data[7])[((int[]) data[14])[43]] != 1) {
                                    if (((int[]) data[2])[((int[]) data[14])[43]] == 0) {
                                        result = 1;
                                    } else if (((int[]) data[2])[((int[]) data[14])[43]] == 5 || ((int[]) data[2])[((int[]) data[14])[43]] == 4) {
                                        ((int[]) data[11])[((int[]) data[14])[43]] = (((int[]) data[11])[((int[]) data[14])[43]] + 1) % ((int[]) data[12])[((int[]) data[14])[43]];
                                        result = 1;
                                    }
                                }
                            }
                        } else if (key == Canvas.KEY_NUM2) {

                            // Up and down move to the previous or next selectable item, wrapping
                            // around the list, and then rebuild the soft keys.
                            int i = findPrevSelectable(data, ((int[]) data[14])[43]);
                            if (i != -1) {

                                selectItem(data, i);

                                refreshSelection(data);
                            }
                        } else if (key == Canvas.KEY_NUM8) {

                            int j = findNextSelectable(data, ((int[]) data[14])[43]);
                            if (j != -1) {

                                selectItem(data, j);

                                refreshSelection(data);
                            }
                        }
                    } else {
                        // In mode 1, select reports kind 0 with the first code in data[1] as its
                        // value, and up or down start a held scroll with the key state reset to
                        // pressed.
                        if (key == Canvas.KEY_NUM5) {
                            result = 0;
                            key = ((int[]) data[1])[0];
                        } else if (key == Canvas.KEY_NUM2) {
                            if (((int[]) data[14])[25] == 1) {
                                ((int[]) data[14])[0] = 2;
                                ((int[]) data[14])[7] = 0;
                            }
                        } else if (key == Canvas.KEY_NUM8) {
                            if (((int[]) data[14])[25] == 1) {
                                ((int[]) data[14])[0] = 1;
                                ((int[]) data[14])[7] = 0;
                            }
                        }
                    }
                    break;

            }
        }
        if (result == -1) {
            return;
        }
        ((boolean[]) data[13])[5] = true;
        ((int[]) data[0])[0] = result;
        if (result == 1) {
            ((int[]) data[0])[1] = ((int[]) data[8])[((int[]) data[14])[43]];
        } else {
            ((int[]) data[0])[1] = key;
        }

    }

    /**
     * Selects the first selectable item at or after index, wrapping around. If none exists, the
     * selection becomes -1 and the scroll is left alone. It also resets the item marquee and sets
     * flag 7, so the next refreshSelection keeps the marquee timer.
     */
    public static final void selectItem(final Object[] data, final int index) {
        ((int[]) data[14])[43] = findNextSelectable(data, index - 1);
        if (((int[]) data[14])[43] == -1) {
            return;
        }
        ((boolean[]) data[13])[7] = true;

        ((int[]) data[14])[48] = 0;
        ((int[]) data[14])[46] = 0;
        ((int[]) data[14])[47] = 0;
        if (((int[]) data[14])[3] > ((int[]) data[14])[41]) {


            // Works in rows of data[14][45] with a window of data[14][44] rows, clamped to 0 and
            // to the last full window. For example, with 10 rows, a 4-row window, top row 0 and
            // row 6 chosen: max(0, 6 - 2) = 4, min(4, 6 - 1) = 4, and the clamp to 10 - 4 leaves
            // 4, so rows 4 to 7 show.
            final int top = ((int[]) data[14])[1] / ((int[]) data[14])[45];
            final int bottom = ((int[]) data[14])[3] / ((int[]) data[14])[45];

            final int y = ((int[]) data[3])[(index << 2) + 1] / ((int[]) data[14])[45];
            // keep the selected row inside the visible window
            ((int[]) data[14])[1] = Math.min(Math.max(Math.min(Math.max(top, y - (((int[]) data[14])[44] >> 1)),
                    y - (((int[]) data[14])[44] - 1 >> 1)), 0), bottom - ((int[]) data[14])[44])
                    * ((int[]) data[14])[45];
        } else {
            ((int[]) data[14])[1] = 0;
        }

        ((int[]) data[14])[47] = 0;
        ((int[]) data[14])[46] = 0;
    }
    /**
     * Fills a box with a vertical gradient in bands of step pixels. Each band is coloured by its
     * top row's position between the two colours, and the last band is cut to fit. Equal colours
     * give one plain fill. For example, from 0x000000 to 0x0000FF over 5 rows, row 2 gets blue 2 *
     * 255 / 4 = 127.
     */
    private static void drawFillBox(final Graphics g, final int x, final int y, final int width, final int height, final int colorFrom, final int colorTo, final int step) {


        if (colorFrom != colorTo) {


            final int rFrom = ((colorFrom >> 16) & 0xFF), gFrom = ((colorFrom >> 8) & 0xFF), bFrom = (colorFrom & 0xFF);
            final int rTo = ((colorTo >> 16) & 0xFF), gTo = ((colorTo >> 8) & 0xFF), bTo = (colorTo & 0xFF);
            final int rStep = rTo - rFrom, gStep = gTo - gFrom, bStep = bTo - bFrom;


            int p;
            for (int i = 0; i < height; i += p) {
                p = step;

                if (i + p > height) {
                    p = height - i;
                }

                g.setColor(rFrom + i * rStep / (height - 1), gFrom + i * gStep / (height - 1), bFrom + i * bStep / (height - 1));
                g.fillRect(x, y + i, width, p);
            }

        } else {
            g.setColor(colorFrom);
            g.fillRect(x, y, width, height);
        }
    }
    /**
     * Marquee for text wider than its box, using slots 8 (offset), 9 (direction, 1 forward) and 10
     * (timer). Every 40 ticks, from 1000 / 25, the offset moves 1 pixel and bounces between -25
     * and the overflow plus 25. paintItemText only shifts by 0 .. overflow, so the text holds
     * still for 25 steps at each end; 120-pixel text in a 100-pixel box runs from -25 to 45. Text
     * that fits pins the offset to 0.
     */
    private static void scrollText(final Object[] data, final int ticks, final int tw, final int sw) {
        if (tw - sw <= 0) {
            ((int[]) data[14])[8] = 0;
            return;/*the text fits, nothing to scroll*/
        }

        // This local gap hides the static gap field inside this method.
        final int gap = 25;
        final int maxScroll = (tw - sw) + gap;
        ((int[]) data[14])[10] -= ticks;
        while (((int[]) data[14])[10] < 0) {
            if (((int[]) data[14])[9] == 1) {
                ((int[]) data[14])[8]++;
            } else {
                ((int[]) data[14])[8]--;
            }
            if (((int[]) data[14])[8] > maxScroll) {
                ((int[]) data[14])[8] = maxScroll;
                ((int[]) data[14])[9] = 0;
            } else if (((int[]) data[14])[8] < -gap) {
                ((int[]) data[14])[8] = -gap;
                ((int[]) data[14])[9] = 1;
            }
            ((int[]) data[14])[10] += 1000 / 25;
        }

    }


    /**
     * Draws the title bar fill, body fill, optional border, title text, the items inside the
     * window and the scroll arrows, then restores the caller's clip. Each part sets its own clip,
     * and the fills come before the text drawn over them.
     */
    public static final void paintMenu(final Object[] data, final Graphics g, int x, int y) {

        // Matches the 4-pixel inset that layoutItems took off for the border.
        if (((boolean[]) data[13])[1]) {
            x += 4;
            y += 4;
        }


        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        int wX = 0, wY = 0, wWidth = 0, wHeight = 0;
        int vX = x, vY = y, vWidth = ((int[]) data[14])[28], vHeight = ((int[]) data[14])[29];


        if (((boolean[]) data[13])[6]) {
            if (((boolean[]) data[13])[2]) {
                wX = 0;
                wY = 0;
                wWidth = ((int[]) data[14])[22];
            } else {
                wX = x;
                wY = y;
                wWidth = ((int[]) data[14])[28];
            }
            wHeight = ((int[]) data[14])[36];
        }

        // A filled title bar takes its height off the body fill, so the body gradient starts below
        // it.
        if (((boolean[]) data[13])[6] && ((boolean[]) data[13])[3]) {
            g.setClip(wX, wY, wWidth, wHeight);
            drawFillBox(g, wX, wY, wWidth, wHeight, ((int[]) data[14])[17], ((int[]) data[14])[18], 2);
            vY += wHeight;
            vHeight -= wHeight;
        }

        if (((boolean[]) data[13])[0]) {
            g.setClip(vX, vY, vWidth, vHeight);
            drawFillBox(g, vX, vY, vWidth, vHeight, ((int[]) data[14])[15], ((int[]) data[14])[16], 3);
        }

        // The border surrounds the whole box including the inset, so the box grows back by 4 on
        // each side, and the title bar height is added back when the title is not full width.
        // Rings 0, 1 and 3 from the outside are drawn in 0xFF, with ring 2 in the body's first
        // colour.
        if (((boolean[]) data[13])[1]) {
            if (!((boolean[]) data[13])[2]) {
                if (((boolean[]) data[13])[3]) {
                    vY -= wHeight;
                    vHeight += wHeight;
                }
            }
            vX -= 4;
            vY -= 4;
            vWidth += 8;
            vHeight += 8;
            final int cX = g.getClipX();
            final int cY = g.getClipY();
            final int cWidth = g.getClipWidth();
            final int cHeight = g.getClipHeight();
            g.setClip(vX, vY, vWidth, vHeight);
            g.setColor(0xFF);
            g.drawRect(vX, vY, vWidth - 1, vHeight - 1);

            g.drawRect(vX + 1, vY + 1, vWidth - 3, vHeight - 3);

            g.drawRect(vX + 3, vY + 3, vWidth - 7, vHeight - 7);

            g.setColor(((int[]) data[14])[15]);

            g.drawRect(vX + 2, vY + 2, vWidth - 5, vHeight - 5);

            g.setClip(cX, cY, cWidth, cHeight);
        }

        int vAccum = y;


        if (((boolean[]) data[13])[6]) {
            final int tX = (wX + ((int[]) data[14])[35]);
            g.setClip(tX, wY, wWidth, wHeight = ((int[]) data[14])[36]);
            paintItemText(data, g, -2, tX, wY, ((int[]) data[14])[37], wHeight);
            vAccum += wHeight;
        }
        g.setClip(x, vAccum, ((int[]) data[14])[28], ((int[]) data[14])[29] - ((int[]) data[14])[36]);


        // Bit 2 of the item alignment centres a list shorter than the window vertically.
        if ((((int[]) data[14])[42] & 2) != 0) {
            if (((int[]) data[14])[3] < ((int[]) data[14])[41]) {
                y += ((int[]) data[14])[41] - ((int[]) data[14])[3] >> 1;
            }
        }


        if (((int[]) data[14])[25] == 0) {

            for (int i = 0; i < ((int[]) data[14])[30]; ++i) {

                int ix, iy, iw, ih;

                ix = x + ((int[]) data[14])[38] + ((int[]) data[3])[i << 2];
                iw = ((int[]) data[3])[(i << 2) + 2];

                iy = ((int[]) data[3])[(i << 2) + 1] - ((int[]) data[14])[1];
                ih = ((int[]) data[3])[(i << 2) + 3];

                // Mode 0 draws only rows wholly inside the window. Mode 1, below, draws any item
                // that overlaps the window and leaves the clip and paintItemText to cut its lines.
                if (iy >= 0 && iy + ih <= ((int[]) data[14])[41]) {
                    iy += y + ((int[]) data[14])[39];

                    g.setClip(x + ((int[]) data[14])[38], y + ((int[]) data[14])[39], ((int[]) data[14])[40], ((int[]) data[14])[41]);
                    paintItem(data, g, i, ix, iy, iw, ih, x);
                }

            }

        } else if (((int[]) data[14])[25] == 1) {

            for (int i = 0; i < ((int[]) data[14])[30]; ++i) {

                int ix, iy, iw, ih;

                ix = ((int[]) data[14])[38] + ((int[]) data[3])[i << 2];
                iw = ((int[]) data[3])[(i << 2) + 2];

                iy = ((int[]) data[14])[39] + ((int[]) data[3])[(i << 2) + 1] - ((int[]) data[14])[1];
                ih = ((int[]) data[3])[(i << 2) + 3];

                if (iy + ih < ((int[]) data[14])[39]) {
                    continue;
                }/*ABOVE CLIP*/
                if (iy >= ((int[]) data[14])[39] + ((int[]) data[14])[41]) {
                    continue;
                }/*BELOW CLIP*/


                g.setClip(x + ((int[]) data[14])[38], y + ((int[]) data[14])[39], ((int[]) data[14])[40], ((int[]) data[14])[41]);
                paintItem(data, g, i, x + ix, y + iy, iw, ih, x);

            }

        }

        // Each arrow shows when content lies beyond the window on its side.
        final boolean upArrow = ((int[]) data[14])[1] > 0;
        final boolean downArrow = ((int[]) data[14])[1] + ((int[]) data[14])[41] < ((int[]) data[14])[3];

        if (upArrow) {


            final int dX = x + ((int[]) data[14])[4];
            final int dY = y + ((int[]) data[14])[5];


            // scrollArrow holds the up arrow in its top half and the down arrow in its bottom
            // half. Each is clipped to half the image, and the down arrow is drawn half an image
            // higher.
            final int arrowX = dX - (scrollArrow.getWidth() >> 1);
            final int arrowY = dY - (scrollArrow.getHeight() >> 2);
            g.setClip(arrowX, arrowY, scrollArrow.getWidth(), scrollArrow.getHeight() >> 1);
            g.drawImage(scrollArrow, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
        }
        if (downArrow) {


            final int dX = x + ((int[]) data[14])[4];
            final int dY = y + ((int[]) data[14])[6];


            final int arrowX = dX - (scrollArrow.getWidth() >> 1);
            final int arrowY = (dY - (scrollArrow.getHeight() >> 2));
            g.setClip(arrowX, arrowY, scrollArrow.getWidth(), scrollArrow.getHeight() >> 1);
            g.drawImage(scrollArrow, arrowX, (arrowY - (scrollArrow.getHeight() >> 1)), Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills the selected row with the highlight colour in mode 0, then draws the text shifted by
     * the item's text offset, which mode 1 drops when the item has a text width. It then draws the
     * value for type 5 or type 4.
     */
    private static void paintItem(final Object[] data, final Graphics g, final int index, int ix, int iy, int iw, int ih, final int ax) {
        final int overflow = ((int[]) data[5])[index];
        int offset = ((int[]) data[6])[index];

        if (((int[]) data[14])[25] == 1) {
            if (overflow > 0) {
                offset = 0;
            }
        }

        if (index == ((int[]) data[14])[43]) {
            if (((int[]) data[14])[25] == 0) {
                g.setColor(((int[]) data[14])[19]);
                g.fillRect(ax + ((int[]) data[14])[38], iy, ((int[]) data[14])[40], ih);
            }
        }

        paintItemText(data, g, index, ix + offset, iy, overflow, ih);


        if (((int[]) data[2])[index] == 5) {
            paintItemCheckbox(data, g, ix, iy, iw, ih, index);
        }


        if (((int[]) data[2])[index] == 4) {
            paintItemSpin(data, g, ix, iy, iw, ih, index);
        }
    }

    /**
     * Draws the label for the current value, data[16][index][value], 3 pixels right of the icon
     * column at the item's right end, vertically centred on the label line height.
     */
    private static void paintItemCheckbox(final Object[] data, final Graphics g, final int x, final int y, final int width, final int height, final int index) {
        int valueWidth, iconWidth;

        valueWidth = ((int[]) data[9])[index];
        iconWidth = ((int[]) data[10])[index];

        final int value = ((int[]) data[11])[index];


        int iX = (x + width - valueWidth - iconWidth);

        if (((String[][]) data[16])[index] != null) {
            String s = ((String[][]) data[16])[index][value];
            if (s != null) {
                /*DRAW THE VALUE*/
                int vX = (iX + iconWidth + 3);
                int vY = y + (height - ((int[]) data[14])[13] >> 1);
                drawText((Object[]) data[22], g, s, vX, vY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws count - 1 bars, 5 pixels apart, at the item's right, with their bottoms half a label
     * line below the centre. Bar i is i / (count - 1) of the line height tall: with 5 values and
     * 12-pixel lines, bar 2 is 6 tall. Bars up to the value are red and the rest black, so value 0
     * shows them all black.
     */
    private static void paintItemSpin(final Object[] data, final Graphics g, final int x, final int y, final int width, final int height, final int index) {
        int valueWidth, iconWidth;
        valueWidth = ((int[]) data[9])[index];

        iconWidth = ((int[]) data[10])[index];


        final int left = x + (width - valueWidth - iconWidth);


        final int indicatorsCount = ((int[]) data[12])[index] - 1;

        final int spinIndicatorsCount = ((int[]) data[11])[index];

        // rising bars, filled up to the current value
        for (int i = 1; i <= indicatorsCount; i++) {
            final int iX = (left + (i - 1) * 5 + 3);
            final int iY = y + (height + ((int[]) data[14])[13] >> 1);
            final int iH = ((int[]) data[14])[13] * i / indicatorsCount;
            if (spinIndicatorsCount >= i) {

                g.setColor(0xFF0000);
            } else {
                g.setColor(0x0);
            }

            g.fillRect(iX, iY - iH, 4, iH);

        }
    }

    /**
     * Index -2 draws the title from slot 17 with the title font. Other indexes draw an item's
     * lines, with the label font in mode 0 or the menu font in mode 1.
     */
    private static void paintItemText(final Object[] data, final Graphics g, final int index, int x, int y, final int width, final int height) {

        final String[] lines;

        if (index == -2) {
            lines = (String[]) data[17];
        } else {
            lines = ((String[][]) data[15])[index];
        }

        if (lines != null) {

            x += 3;

            final int linesHeight, textWidth;
            final Object[] font;
            if (index == -2) {
                textWidth = width;
                linesHeight = ((int[]) data[14])[11];
                font = (Object[]) data[20];
            } else {


                if (((int[]) data[14])[25] == 0) {
                    textWidth = width;
                    linesHeight = ((int[]) data[14])[13];
                    font = (Object[]) data[22];
                } else {
                    textWidth = width;
                    linesHeight = ((int[]) data[14])[12];
                    font = (Object[]) data[21];
                }
            }

            if (index != -2 && ((int[]) data[14])[25] == 1) {

                final int spc = 3;
                final int h = linesHeight + spc;

                final int clipY = g.getClipY();
                final int clipH = g.getClipHeight();

                // only the lines inside the current clip are drawn
                int offset = 0;
                if (y < clipY) {
                    offset = (clipY - y) / h;
                }

                int limit = (clipY + clipH) - (y + offset * h);
                if (limit != 0) {
                    limit = ((limit - 1) / h) + 1;
                }
                limit += offset;


                limit = Math.min(limit,
                        ((String[][]) data[15])[index].length);


                final int textOffset;
                final int lineCut;
                if (((int[]) data[14])[25] == 1) {
                    textOffset = ((int[]) data[6])[index];
                    lineCut = ((int[]) data[4])[index];
                } else {
                    textOffset = 0;
                    lineCut = 0;
                }

                for (int k = offset; k < limit; ++k) {

                    final String str = ((String[][]) data[15])[index][k];
                    int tx, ty;

                    tx = x;


                    ty = y + h * k;
                    // Lines before lineCut take the item's text offset; the rest are centred when
                    // bit 1 of the item alignment is set.
                    if (k < lineCut) {
                        tx += textOffset;
                    } else if ((((int[]) data[14])[42] & 1) != 0) {
                        tx += ((textWidth - stringWidth(font, str)) >> 1) - 3;
                    }

                    drawText(font, g, str, tx, ty, Graphics.TOP | Graphics.LEFT);

                }
            } else {

                // A single line, centred vertically in the box. Text narrower than the box minus 6
                // is drawn as is. Wider text is clipped to the box and shifted left by the marquee
                // position, which is capped at the overflow and ignored while negative; only the
                // title and the selected item shift.
                final int ly = y + (height - linesHeight >> 1);

                final int tw = stringWidth(font, lines[0]);
                final boolean clip = tw <= textWidth - 6;


                final int clipX = g.getClipX();
                final int clipY = g.getClipY();
                final int clipWidth = g.getClipWidth();
                final int clipHeight = g.getClipHeight();

                // text wider than the item: clip it and shift it by the scroll position
                if (!clip) {
                    final int right = clipX + clipWidth;
                    final int bottom = clipY + clipHeight;

                    final int nX = Math.max(clipX, x);
                    final int nY = Math.max(clipY, y);
                    final int nWidth = Math.max(nX, Math.min(right, x + (textWidth - 6))) - nX;
                    final int nHeight = Math.max(nY, Math.min(bottom, y + height)) - nY;
                    g.setClip(nX, nY, nWidth, nHeight);

                    if (index == -2) {
                        if (((int[]) data[14])[32] >= 0) {
                            x -= Math.min(tw - (((int[]) data[14])[37] - 6), ((int[]) data[14])[32]);
                        }
                    } else {
                        if (index == ((int[]) data[14])[43]) {
                            if (((int[]) data[14])[46] >= 0) {
                                x -= Math.min(tw - (((int[]) data[5])[index] - 6), ((int[]) data[14])[46]);
                            }
                        }
                    }
                }

                drawText(font, g, lines[0], x, ly, Graphics.TOP | Graphics.LEFT);

                g.setClip(clipX, clipY, clipWidth, clipHeight);

            }
        }

    }

    /**
     * Rebuilds the soft keys: the first code is shown unless the selected item's data[7] value is
     * 1, and the second whenever it is set. Mode 1 also scrolls back to the top. Flag 7, set by
     * selectItem, spares the item marquee timer once; otherwise the timer restarts.
     */
    private static void refreshSelection(final Object[] data) {


        GameState.clearSoftKeys();

        int nfc = 0;
        if (data[7] != null) {
            if (((int[]) data[14])[43] < ((int[]) data[7]).length) {
                if (((int[]) data[14])[43] != -1) {

                    nfc = ((int[]) data[7])[((int[]) data[14])[43]];
                }
            }
        }

        if (((int[]) data[1])[0] != -1) {
            if (nfc != 1) {
                GameState.setSoftKey(((int[]) data[1])[0], 0);
            }
        }
        if (((int[]) data[1])[1] != -1) {

            GameState.setSoftKey(((int[]) data[1])[1], 0);
        }

        if (((int[]) data[14])[25] == 1) {
            ((int[]) data[14])[1] = 0;
        }


        if (((boolean[]) data[13])[7]) {
            ((boolean[]) data[13])[7] = false;
        } else {
            ((int[]) data[14])[48] = 0;
        }

    }

    /**
     * Searches forward from index + 1, wrapping, and checks each item at most once, so the start
     * index itself is checked last. -1 starts at item 0. An empty list, or one with nothing
     * selectable, gives -1.
     */
    private static int findNextSelectable(final Object[] data, int index) {

        int left = 0;
        if (((int[]) data[14])[30] == 0) {
            return -1;
        }
        left = ((int[]) data[14])[30];
        while (left-- > 0) {
            index = (index + 1) % ((int[]) data[14])[30];
            if (isSelectable(data, index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Searches backward from index - 1, wrapping. -1 is treated as 0, so the search then begins at
     * the last item.
     */
    private static int findPrevSelectable(final Object[] data, int index) {

        int left = 0;
        if (((int[]) data[14])[30] == 0) {
            return -1;
        }
        if (index == -1) {
            index = 0;
        }
        left = ((int[]) data[14])[30];
        while (left-- > 0) {
            index = (index + ((int[]) data[14])[30] - 1) % ((int[]) data[14])[30];
            if (isSelectable(data, index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Types 0, 3, 4, 5 and 7 can hold the selection; -1 and every other type cannot.
     */
    private static boolean isSelectable(final Object[] data, final int index) {

        return !(((int[]) data[2])[index] != 0 && ((int[]) data[2])[index] != 3 && ((int[]) data[2])[index] != 4 && ((int[]) data[2])[index] != 5 && ((int[]) data[2])[index] != 7);
    }
    /**
     * Splits str into lines no wider than tw, measured in wrapFont. A line breaks at its last
     * space, else after its last '.' or '/', else mid-word. The two-character marker of a
     * backslash and an n forces a break.
     */
    public static String[] wrapText(final String str, final int tw, final int startIdx, final int endIdx, final boolean trim) {


        final char[] lookupSet = {'.', '/'};


        final Object[] fontData = wrapFont;


        // Outlined fonts measure 2 wider per string, matching stringWidth.
        int letterSpace = 0;
        if (((boolean[]) fontData[0])[0]) {
            letterSpace = 2;
        }


        int wrapW = tw - letterSpace, wrapS = 0, wrapE = 0, len = str.length();


        final Vector lines = new Vector();
        // An empty string gives one empty line, and the loop below never runs for it.
        if (str.length() == 0) {
            lines.addElement(str);
        }
        while (wrapE < len) {

            // The marker is a backslash followed by n, two characters, not a newline character.
            wrapE = str.indexOf("\\n", wrapS);
            if (wrapE == -1) {
                wrapE = len;
            }


            boolean isComplete = false;
            while (!isComplete) {

                int i = wrapS;
                int total = 0;
                int emptyEnd = -1;
                // Adds characters while the total is within the width. i ends one past the
                // character that overflowed, and emptyEnd one past the last space seen.
                while (total <= wrapW && i < wrapE) {
                    final char c = str.charAt(i);
                    total += charWidth(wrapFont, c);
                    i++;
                    if (c == ' ') {
                        emptyEnd = i;
                    }
                }

                // The whole segment fit. Otherwise the line ends just before its last space, and
                // that space is skipped below.
                if (i == wrapE && total <= wrapW) {
                    isComplete = true;
                } else if (emptyEnd != -1) {
                    i = emptyEnd - 1;
                } else {
                    // no space on the line: break after the last '.' or '/'
                    i--;
                    boolean activated = false;
                    // Without such a character, the line is cut just before the overflow point: if
                    // the 9th character of a long word overflows, the line holds the first 8.
                    for (int k = i - 1; k > wrapS && !activated; k--) {
                        final char c = str.charAt(k);
                        for (int z = lookupSet.length; --z >= 0 && !activated; ) {
                            if (c == lookupSet[z]) {
                                i = k + 1;
                                activated = true;
                            }
                        }
                    }
                }


                lines.addElement(str.substring(wrapS, i));


                // After a complete segment, the marker is skipped. At the end of the string, i
                // equals len, which ends the outer loop.
                if (isComplete && i < len) {
                    /*skip the two-character line break marker*/
                    i += 2;
                } else if (emptyEnd != -1) {
                    /*skip the space*/
                    i++;
                }


                wrapS = i;
            }
        }


        final String[] ln = new String[lines.size()];
        for (int i = 0; i < ln.length; i++) {
            ln[i] = (String) lines.elementAt(i);
        }
        wrapFont = null;
        return ln;
    }

    /**
     * Empties every item slot through clearItem, which also moves the selection; the item count
     * and arrays stay allocated.
     */
    public static final void clearAllItems(final Object[] data) {

        if (data[2] != null) {
            for (int i = 0; i < ((int[]) data[14])[30]; i++) {
                clearItem(data, i);
            }
        }
    }
    /**
     * Builds a font array: slot 0 holds the outline flag, set when the outline colour oc is not
     * -1; slot 1 holds the fill and outline colours; slot 2 holds the Font.
     */
    public static void initFont(final Object[] s, final Font f, final int c, final int oc) {
        s[0] = new boolean[1];
        s[1] = new int[2];
        s[2] = f;
        ((int[]) s[1])[0] = c;
        ((int[]) s[1])[1] = oc;

        ((boolean[]) s[0])[0] = (oc != -1);
    }




    /**
     * The outline adds a pixel on each side, so width and height grow by 2. charWidth does not
     * add it; wrapText allows for it once per line instead.
     */
    public static final int stringWidth(final Object[] d, final String s) {
        return ((Font) d[2]).stringWidth(s) + (((boolean[]) d[0])[0] ? 2 : 0);

    }

    public static final int charWidth(final Object[] d, final char ch) {
        return ((Font) d[2]).charWidth(ch);

    }

    public static final int getLineHeight(final Object[] d) {
        return ((Font) d[2]).getHeight() + (((boolean[]) d[0])[0] ? 2 : 0);

    }


    /**
     * The outline is drawn as four copies offset by one pixel in the outline colour, with the fill
     * on top. The anchor nudge moves the text one pixel inward (LEFT 4, RIGHT 8, TOP 16, BOTTOM
     * 32) so the outline stays inside the box stringWidth measures. The caller's colour is
     * restored.
     */
    public static final void drawText(final Object[] d, final Graphics g, final String s, int x, int y, final int anchor) {
        g.setFont((Font) d[2]);
        final int c = g.getColor();


        // outlined text: draw the outline colour around the text first
        if (((boolean[]) d[0])[0]) {
            {
                if ((anchor & Graphics.LEFT) != 0) {
                    x++;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x--;
                }
            }
            {
                if ((anchor & Graphics.TOP) != 0) {
                    y++;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y--;
                }
            }


            g.setColor(((int[]) d[1])[1]);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
        }


        g.setColor(((int[]) d[1])[0]);
        g.drawString(s, x, y, anchor);


        g.setColor(c);

    }
}
