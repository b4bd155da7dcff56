/*
 * moveit-engine: the sliding-block puzzle engine behind MoveItGridView.
 *
 * The board is W x H cells (at most 7 a side, all the view fits). A piece is a 5x5 pattern of
 * MoveItGridView.KShapeList placed by the 1-based column/row of the pattern's top-left corner.
 * Block id 1 is the main piece (the 2x2 block); the puzzle is solved when it stands on the 2x2
 * target. A move is one cell: +1 right, -1 left, +13 down, -13 up. The history holds single
 * steps with a cursor (the position shown) and a total; a player's "move" is a run of
 * consecutive steps of one block, and the par is the least number of such moves.
 *
 * Puzzles are not stored: each (difficulty, level) seeds a small deterministic generator, and a
 * breadth-first solver over whole-block moves checks it, gives its par and stored solution, and
 * gives hints from any position.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define KMaxBoard 7
#define KMaxPieces 24
#define KStepY 13
#define KMaxHistory 1000
#define KNumShapes 71
#define KMainShape 45
#define KEmptyCell 0x25
#define KSearchCap 400000
#define KGenerateCap 20000

#define TEST_CONTINUES 0
#define TEST_LIMITHIT 1
#define TEST_SOLUTIONFOUND 2

typedef struct { int id, step; } Move;

typedef struct {
    int w, h, n;
    int shape[KMaxPieces];
    signed char x[KMaxPieces], y[KMaxPieces];   /* start origins */
    int goalX, goalY;
    int par;
    int solutionLength;
    Move solution[KMaxHistory];
} Puzzle;

typedef struct {
    signed char x[KMaxPieces], y[KMaxPieces];   /* origins at the cursor */
    Move history[KMaxHistory];
    int cursor, total;
} Game;

static int shapesLoaded;
static int cellCount[KNumShapes];
static signed char cellX[KNumShapes][25], cellY[KNumShapes][25];

static Puzzle puzzle = { 1, 1, 0 };
static int puzzleGenre = -1, puzzleLevel = -1;
static Game game, backup;
static int haveBackup;
static Move legal[KMaxPieces * 4];
static int legalCount;
static Move expected;
static int expectedDir;
static int reward;

static const int KSteps[4] = { 1, KStepY, -1, -KStepY };   /* right, down, left, up */

static int stepDX(int step) { return step == 1 ? 1 : step == -1 ? -1 : 0; }
static int stepDY(int step) { return step == KStepY ? 1 : step == -KStepY ? -1 : 0; }
static int isStep(int step) { return step == 1 || step == -1 || step == KStepY || step == -KStepY; }

/* ---------------------------------------------------------------- board */

static void fillGrid(int *grid, const signed char *x, const signed char *y, int n)
{
    int i, c;
    for (i = 0; i < KMaxBoard * KMaxBoard; i++) grid[i] = -1;
    for (i = 0; i < n; i++) {
        int s = puzzle.shape[i];
        for (c = 0; c < cellCount[s]; c++)
            grid[(y[i] - 1 + cellY[s][c]) * KMaxBoard + (x[i] - 1 + cellX[s][c])] = i;
    }
}

/* can piece i stand with its origin at (ox, oy)? cells of piece i itself count as free */
static int fits(const int *grid, int i, int ox, int oy)
{
    int c, s = puzzle.shape[i];
    for (c = 0; c < cellCount[s]; c++) {
        int cx = ox - 1 + cellX[s][c], cy = oy - 1 + cellY[s][c];
        if (cx < 0 || cy < 0 || cx >= puzzle.w || cy >= puzzle.h) return 0;
        if (grid[cy * KMaxBoard + cx] != -1 && grid[cy * KMaxBoard + cx] != i) return 0;
    }
    return 1;
}

static int isSolved(const signed char *x, const signed char *y)
{
    return puzzle.n > 0 && x[0] == puzzle.goalX && y[0] == puzzle.goalY;
}

static int moveIsLegal(const Game *g, int id, int step)
{
    int grid[KMaxBoard * KMaxBoard];
    if (id < 1 || id > puzzle.n || !isStep(step)) return 0;
    fillGrid(grid, g->x, g->y, puzzle.n);
    return fits(grid, id - 1, g->x[id - 1] + stepDX(step), g->y[id - 1] + stepDY(step));
}

static int pieceCanMove(const Game *g, int id)
{
    int d;
    for (d = 0; d < 4; d++)
        if (moveIsLegal(g, id, KSteps[d])) return 1;
    return 0;
}

/* the board after history[0..n) */
static void reposition(Game *g, int n)
{
    int i;
    if (n < 0) n = 0;
    if (n > g->total) n = g->total;
    memcpy(g->x, puzzle.x, sizeof g->x);
    memcpy(g->y, puzzle.y, sizeof g->y);
    for (i = 0; i < n; i++) {
        g->x[g->history[i].id - 1] += stepDX(g->history[i].step);
        g->y[g->history[i].id - 1] += stepDY(g->history[i].step);
    }
    g->cursor = n;
}

/* ---------------------------------------------------------------- solver */

/* A state is one byte per piece: the origin's column and row, each offset by 4, in a nibble. */
static unsigned char *states;
static int *parents, *table;
static signed char *movedPiece;
static int stateCount, stateN;
static unsigned int tableMask;

static unsigned int hashKey(const unsigned char *key)
{
    unsigned int h = 2166136261u;
    int i;
    for (i = 0; i < stateN; i++) h = (h ^ key[i]) * 16777619u;
    return h & tableMask;
}

/* adds a state unless known; returns its index, or -1 when known or past the cap */
static int addState(const unsigned char *key, int parent, int piece, int cap)
{
    unsigned int h = hashKey(key);
    while (table[h] != -1) {
        if (memcmp(states + (size_t) table[h] * stateN, key, stateN) == 0) return -1;
        h = (h + 1) & tableMask;
    }
    if (stateCount >= cap) return -1;
    table[h] = stateCount;
    memcpy(states + (size_t) stateCount * stateN, key, stateN);
    parents[stateCount] = parent;
    movedPiece[stateCount] = (signed char) piece;
    return stateCount++;
}

static void decode(const unsigned char *key, signed char *x, signed char *y)
{
    int i;
    for (i = 0; i < stateN; i++) {
        x[i] = (signed char) ((key[i] >> 4) - 4);
        y[i] = (signed char) ((key[i] & 15) - 4);
    }
}

#define ORIGIN(ox, oy) (((ox) + 4) * 16 + ((oy) + 4))

/* every origin piece i can slide to from (fx, fy) on the grid, in breadth-first order;
   from[] (when given) gets the origin each one was reached from */
static int reachable(const int *grid, int i, int fx, int fy, int *queue, int *from)
{
    static unsigned int seen[256], stamp;
    int head = 0, tail = 0, d;
    if (++stamp == 0) {
        memset(seen, 0, sizeof seen);
        stamp = 1;
    }
    seen[ORIGIN(fx, fy)] = stamp;
    queue[tail++] = ORIGIN(fx, fy);
    while (head < tail) {
        int cur = queue[head++], ox = cur / 16 - 4, oy = cur % 16 - 4;
        for (d = 0; d < 4; d++) {
            int nx = ox + stepDX(KSteps[d]), ny = oy + stepDY(KSteps[d]);
            if (nx < -4 || ny < -4 || nx > 11 || ny > 11 || seen[ORIGIN(nx, ny)] == stamp) continue;
            if (!fits(grid, i, nx, ny)) continue;
            seen[ORIGIN(nx, ny)] = stamp;
            if (from) from[ORIGIN(nx, ny)] = cur;
            queue[tail++] = ORIGIN(nx, ny);
        }
    }
    return tail;
}

/* the single steps, fewest first, that slide piece i from (fx, fy) to (tx, ty); writes at most
   max of them to out and returns how many it wrote */
static int slide(const int *grid, int i, int fx, int fy, int tx, int ty, Move *out, int max)
{
    int queue[256], from[256], n = 0, o;
    Move path[256];
    reachable(grid, i, fx, fy, queue, from);
    for (o = ORIGIN(tx, ty); o != ORIGIN(fx, fy) && n < 256; o = from[o]) {
        int p = from[o], dx = o / 16 - p / 16, dy = o % 16 - p % 16;
        path[n].id = i + 1;
        path[n++].step = dx == 1 ? 1 : dx == -1 ? -1 : dy == 1 ? KStepY : -KStepY;
    }
    for (o = 0; o < n && o < max; o++) out[o] = path[n - 1 - o];
    return o;
}

/*
 * Breadth-first search over whole-block moves (a block slid any way as far as it goes counts
 * as one move) from the given origins, over at most cap states: the index of the first state
 * with the main piece on the goal, or -1.
 */
static int explore(const signed char *x, const signed char *y, int cap)
{
    unsigned char key[KMaxPieces];
    signed char cx[KMaxPieces], cy[KMaxPieces];
    int grid[KMaxBoard * KMaxBoard], i, head;

    if (!states) {
        states = malloc((size_t) KSearchCap * KMaxPieces);
        parents = malloc(sizeof(int) * KSearchCap);
        movedPiece = malloc(KSearchCap);
        table = malloc(sizeof(int) * 4 * KSearchCap);
        if (!states || !parents || !movedPiece || !table) return -1;
    }
    for (tableMask = 1; tableMask < 2u * cap; tableMask <<= 1);
    tableMask--;
    memset(table, -1, sizeof(int) * (tableMask + 1));
    stateN = puzzle.n;
    stateCount = 0;
    for (i = 0; i < stateN; i++) key[i] = (unsigned char) (((x[i] + 4) << 4) | (y[i] + 4));
    addState(key, -1, -1, cap);

    for (head = 0; head < stateCount; head++) {
        decode(states + (size_t) head * stateN, cx, cy);
        fillGrid(grid, cx, cy, stateN);
        for (i = 0; i < stateN; i++) {
            int queue[256], count = reachable(grid, i, cx[i], cy[i], queue, NULL), q;
            memcpy(key, states + (size_t) head * stateN, stateN);
            for (q = 1; q < count; q++) {
                int added, o = queue[q];
                key[i] = (unsigned char) o;
                added = addState(key, head, i, cap);
                if (added >= 0 && i == 0 && o / 16 - 4 == puzzle.goalX && o % 16 - 4 == puzzle.goalY)
                    return added;
            }
        }
    }
    return -1;
}


/*
 * The least number of whole-block moves from the given origins to the goal, or -1 when it is
 * out of reach within cap states. The way is written to out as single steps (at most max of
 * them), their number to *length.
 */
static int solve(const signed char *x, const signed char *y, int cap, Move *out, int max, int *length)
{
    signed char cx[KMaxPieces], cy[KMaxPieces], nx[KMaxPieces], ny[KMaxPieces];
    int grid[KMaxBoard * KMaxBoard], i, goal, moves = 0, chain[KMaxHistory];

    *length = 0;
    if (isSolved(x, y)) return 0;
    goal = explore(x, y, cap);
    if (goal < 0) return -1;
    for (i = goal; parents[i] >= 0 && moves < KMaxHistory; i = parents[i]) chain[moves++] = i;
    for (i = moves - 1; i >= 0; i--) {
        int s = chain[i], p = parents[s], piece = movedPiece[s];
        decode(states + (size_t) p * stateN, cx, cy);
        decode(states + (size_t) s * stateN, nx, ny);
        fillGrid(grid, cx, cy, stateN);
        *length += slide(grid, piece, cx[piece], cy[piece], nx[piece], ny[piece], out + *length, max - *length);
    }
    return moves;
}

/* ---------------------------------------------------------------- puzzles */

static unsigned int seed;

static int random_(int n)
{
    seed ^= seed << 13;
    seed ^= seed >> 17;
    seed ^= seed << 5;
    return (int) (seed % (unsigned int) n);
}

/* shapes that may be dealt, easiest first: bars and dominoes, then tetrominoes and small Ls,
   then pentominoes and split pieces; 45 is the main piece's, 69 and 70 are never drawn */
static const int KEasyShapes[] = { 50, 51, 62, 63, 68, 2, 3 };
static const int KMediumShapes[] = { 52, 53, 54, 55, 33, 34, 35, 36, 37, 38, 39, 40, 46, 47, 48, 49, 17, 18, 19, 20 };
static const int KHardShapes[] = { 0, 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 21, 22, 23, 24, 25, 26, 27, 28,
                                   29, 30, 31, 32, 41, 42, 43, 44, 56, 57, 58, 59, 60, 61, 64, 65, 66, 67 };

static int dealShape(int difficulty)
{
    int easy = sizeof KEasyShapes / sizeof(int), medium = sizeof KMediumShapes / sizeof(int);
    int hard = sizeof KHardShapes / sizeof(int), pool = easy;
    int r;
    if (difficulty >= 3) pool += medium;
    if (difficulty >= 5) pool += hard;
    r = random_(pool);
    if (r < easy) return KEasyShapes[r];
    if (r < easy + medium) return KMediumShapes[r - easy];
    return KHardShapes[r - easy - medium];
}

/* one random deal: the main piece on the left, the target on the right, other pieces at random */
static void deal(int difficulty, int fillPercent)
{
    int grid[KMaxBoard * KMaxBoard], filled = 4, tries;
    puzzle.n = 1;
    puzzle.shape[0] = KMainShape;
    puzzle.x[0] = 1;
    puzzle.y[0] = (signed char) (1 + random_(puzzle.h - 1));
    puzzle.goalX = puzzle.w - 1;
    puzzle.goalY = 1 + random_(puzzle.h - 1);
    for (tries = 0; tries < 200 && puzzle.n < KMaxPieces && filled * 100 < fillPercent * puzzle.w * puzzle.h; tries++) {
        int i = puzzle.n, s = dealShape(difficulty);
        puzzle.shape[i] = s;
        puzzle.x[i] = (signed char) (1 - cellX[s][0] + random_(puzzle.w));
        puzzle.y[i] = (signed char) (1 - cellY[s][0] + random_(puzzle.h));
        fillGrid(grid, puzzle.x, puzzle.y, puzzle.n);
        if (!fits(grid, i, puzzle.x[i], puzzle.y[i])) continue;
        puzzle.n++;
        filled += cellCount[s];
    }
}

/*
 * Difficulty 1..6 (0 for the demo levels) sets the board size, the shapes dealt, how full the
 * board is (a little less after each deal that fails) and how many solvable deals are tried;
 * the deal with the longest par is kept.
 */
static void generate(int difficulty, int level)
{
    static const int KWidth[7] = { 5, 5, 6, 6, 6, 7, 7 }, KHeight[7] = { 5, 5, 5, 6, 6, 6, 6 };
    static const int KFill[7] = { 45, 45, 50, 55, 60, 62, 66 }, KDeals[7] = { 2, 2, 3, 3, 4, 4, 5 };
    static Puzzle best;
    int d = difficulty < 0 ? 0 : difficulty > 6 ? 6 : difficulty, attempt, found, par, length;

    seed = 2654435761u * (unsigned int) (d * 1000 + level) + 12345u;
    if (!seed) seed = 1;
    best.par = -1;
    puzzle.w = KWidth[d];
    puzzle.h = KHeight[d];
    for (attempt = found = 0; attempt < 40 && found < KDeals[d]; attempt++) {
        deal(d, KFill[d] - attempt);
        par = solve(puzzle.x, puzzle.y, KGenerateCap, puzzle.solution, KMaxHistory, &length);
        if (par < 2) continue;
        found++;
        if (par > best.par) {
            best = puzzle;
            best.par = par;
            best.solutionLength = length;
        }
    }
    if (best.par < 0) {
        /* no deal could be solved: the main piece alone */
        deal(d, 0);
        best = puzzle;
        best.par = solve(puzzle.x, puzzle.y, KGenerateCap, best.solution, KMaxHistory, &best.solutionLength);
    }
    puzzle = best;
}

/* ---------------------------------------------------------------- JNI */

static int loadShapes(JNIEnv *env, jobject thiz)
{
    jclass cls;
    jfieldID fid;
    jobjectArray list;
    int s, p;
    if (shapesLoaded) return 1;
    cls = (*env)->GetObjectClass(env, thiz);
    fid = (*env)->GetStaticFieldID(env, cls, "KShapeList", "[[B");
    if (!fid) return 0;
    list = (jobjectArray) (*env)->GetStaticObjectField(env, cls, fid);
    for (s = 0; s < KNumShapes && s < (*env)->GetArrayLength(env, list); s++) {
        jbyteArray row = (jbyteArray) (*env)->GetObjectArrayElement(env, list, s);
        jbyte cells[25];
        (*env)->GetByteArrayRegion(env, row, 0, 25, cells);
        cellCount[s] = 0;
        for (p = 0; p < 25; p++) {
            if (cells[p] == KEmptyCell) continue;
            cellX[s][cellCount[s]] = (signed char) (p % 5);
            cellY[s][cellCount[s]++] = (signed char) (p / 5);
        }
        (*env)->DeleteLocalRef(env, row);
    }
    shapesLoaded = 1;
    return 1;
}

static jintArray intArray(JNIEnv *env, const jint *values, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, values);
    return a;
}

static jintArray moveArray(JNIEnv *env, Move m)
{
    jint v[2];
    v[0] = m.id;
    v[1] = m.step;
    return intArray(env, v, 2);
}

static Move readMove(JNIEnv *env, jintArray a)
{
    jint v[2] = { 0, 0 };
    Move m;
    if (a && (*env)->GetArrayLength(env, a) >= 2) (*env)->GetIntArrayRegion(env, a, 0, 2, v);
    m.id = v[0];
    m.step = v[1];
    return m;
}

static int uniqueMoves(void)
{
    int i, runs = 0;
    for (i = 0; i < game.cursor; i++)
        if (i == 0 || game.history[i].id != game.history[i - 1].id) runs++;
    return runs;
}

#define ENGINE(type, name) JNIEXPORT type JNICALL Java_uk_co_zalnovik_moveit_MoveItGridView_eng_1##name

ENGINE(jint, getMaxX)(JNIEnv *env, jobject thiz) { return puzzle.w; }

ENGINE(jint, getMaxY)(JNIEnv *env, jobject thiz) { return puzzle.h; }

ENGINE(jint, getCurrentMovesInHistory)(JNIEnv *env, jobject thiz) { return game.cursor; }

ENGINE(jint, getMaxMovesInHistory)(JNIEnv *env, jobject thiz) { return KMaxHistory; }

ENGINE(jint, getTotalMovesInHistory)(JNIEnv *env, jobject thiz) { return game.total; }

ENGINE(jint, getUniqueMovesInHistory)(JNIEnv *env, jobject thiz) { return uniqueMoves(); }

ENGINE(jint, getSolutionLength)(JNIEnv *env, jobject thiz) { return puzzle.par; }

ENGINE(jint, getNumShapes)(JNIEnv *env, jobject thiz) { return puzzle.n; }

/* the reward: the move just played freed the main piece, which could not move before it */
ENGINE(jboolean, getNeedToPlayReward)(JNIEnv *env, jobject thiz) { return reward ? JNI_TRUE : JNI_FALSE; }

ENGINE(jboolean, initNewGame)(JNIEnv *env, jobject thiz, jint genreType, jint levelIndex, jboolean isRules)
{
    if (!loadShapes(env, thiz)) return JNI_FALSE;
    if (genreType != puzzleGenre || levelIndex != puzzleLevel) {
        generate(genreType, levelIndex);
        puzzleGenre = genreType;
        puzzleLevel = levelIndex;
    }
    game.total = 0;
    if (isRules) {
        memcpy(game.history, puzzle.solution, sizeof(Move) * puzzle.solutionLength);
        game.total = puzzle.solutionLength;
    }
    reposition(&game, 0);
    legalCount = 0;
    expected.id = expected.step = 0;
    reward = 0;
    return JNI_TRUE;
}

ENGINE(jboolean, isMoveLegal)(JNIEnv *env, jobject thiz, jintArray moveData)
{
    Move m = readMove(env, moveData);
    return moveIsLegal(&game, m.id, m.step) ? JNI_TRUE : JNI_FALSE;
}

ENGINE(jboolean, playUserMove)(JNIEnv *env, jobject thiz, jintArray moveData)
{
    Move m = readMove(env, moveData);
    int mainWasStuck;
    if (game.cursor >= KMaxHistory || !moveIsLegal(&game, m.id, m.step)) return JNI_FALSE;
    mainWasStuck = !pieceCanMove(&game, 1);
    game.history[game.cursor++] = m;
    game.total = game.cursor;
    game.x[m.id - 1] += stepDX(m.step);
    game.y[m.id - 1] += stepDY(m.step);
    reward = m.id != 1 && mainWasStuck && pieceCanMove(&game, 1);
    return JNI_TRUE;
}

ENGINE(jboolean, repositionGame)(JNIEnv *env, jobject thiz, jint n)
{
    reposition(&game, n);
    return JNI_TRUE;
}

/* undo takes back the player's last move: the whole last run of steps of one block */
ENGINE(void, rewindSingleMove)(JNIEnv *env, jobject thiz)
{
    int n = game.cursor;
    if (n == 0) return;
    while (n > 0 && game.history[n - 1].id == game.history[game.cursor - 1].id) n--;
    reposition(&game, n);
    game.total = n;
}

ENGINE(jint, testGameState)(JNIEnv *env, jobject thiz)
{
    if (isSolved(game.x, game.y)) return TEST_SOLUTIONFOUND;
    if (game.cursor >= KMaxHistory) return TEST_LIMITHIT;
    return TEST_CONTINUES;
}

ENGINE(jintArray, getShape)(JNIEnv *env, jobject thiz, jint idx)
{
    jint v[7] = { 0, 70, 0, 0, 0, -1, 0 };
    if (idx >= 1 && idx <= puzzle.n) {
        v[0] = idx;
        v[1] = puzzle.shape[idx - 1];
        v[3] = game.x[idx - 1];
        v[4] = game.y[idx - 1];
        v[5] = idx <= 10 ? idx % 10 : -1;
        v[6] = 1 + (idx - 2) % 7;
    }
    return intArray(env, v, 7);
}

ENGINE(jintArray, getSolutionShape)(JNIEnv *env, jobject thiz)
{
    jint v[7] = { 1, KMainShape, 0, 0, 0, -1, 0 };
    v[3] = puzzle.goalX;
    v[4] = puzzle.goalY;
    return intArray(env, v, 7);
}

ENGINE(jint, generateLegalMoves)(JNIEnv *env, jobject thiz)
{
    int id, d;
    legalCount = 0;
    for (id = 1; id <= puzzle.n; id++)
        for (d = 0; d < 4; d++)
            if (moveIsLegal(&game, id, KSteps[d])) {
                legal[legalCount].id = id;
                legal[legalCount++].step = KSteps[d];
            }
    return legalCount;
}

ENGINE(jintArray, getMoveData)(JNIEnv *env, jobject thiz, jint idx)
{
    Move none = { 0, 0 };
    if (idx == -1) return moveArray(env, expected);
    return moveArray(env, idx >= 0 && idx < legalCount ? legal[idx] : none);
}

ENGINE(jintArray, getMoveDataFromHistory)(JNIEnv *env, jobject thiz, jint idx)
{
    Move none = { 0, 0 };
    return moveArray(env, idx >= 0 && idx < game.total ? game.history[idx] : none);
}

/*
 * The end of a gesture: in the last run of steps of one block, a step that undoes the step
 * before it is dropped with it, so a drag there and back leaves no move behind.
 */
ENGINE(void, collapseGameHistory)(JNIEnv *env, jobject thiz)
{
    int start = game.cursor, top, i;
    if (start == 0) return;
    while (start > 0 && game.history[start - 1].id == game.history[game.cursor - 1].id) start--;
    top = start;
    for (i = start; i < game.cursor; i++) {
        if (top > start && game.history[top - 1].step == -game.history[i].step) top--;
        else game.history[top++] = game.history[i];
    }
    game.cursor = game.total = top;
}

/*
 * Keeps the game as it is for eng_restoreSavedGameStates, then leaves the history as the
 * player's moves followed by the solver's way on to the goal from there, with the cursor back
 * at the start; returns the number of steps added.
 */
ENGINE(jint, prepareSolutionMode)(JNIEnv *env, jobject thiz)
{
    int length = 0;
    backup = game;
    haveBackup = 1;
    if (solve(game.x, game.y, KSearchCap, game.history + game.cursor, KMaxHistory - game.cursor, &length) < 0)
        length = 0;
    game.total = game.cursor + length;
    reposition(&game, 0);
    return length;
}

ENGINE(void, restoreSavedGameStates)(JNIEnv *env, jobject thiz)
{
    if (haveBackup) game = backup;
}

/*
 * The digit keys: with clear set, forgets the expected move and says (1) whether the block can
 * move at all; without, the block keeps its last direction while it can and else turns to the
 * next free one (right, down, left, up), for eng_getMoveData(-1).
 */
ENGINE(jint, setExpectedMove)(JNIEnv *env, jobject thiz, jint id, jboolean clear)
{
    int k;
    if (clear) {
        expected.id = id;
        expected.step = 0;
        expectedDir = 0;
        return pieceCanMove(&game, id) ? 1 : 0;
    }
    if (expected.id != id) expectedDir = 0;
    expected.id = id;
    expected.step = 0;
    for (k = 0; k < 4; k++) {
        int d = (expectedDir + k) % 4;
        if (moveIsLegal(&game, id, KSteps[d])) {
            expected.step = KSteps[d];
            expectedDir = d;
            return 1;
        }
    }
    return 0;
}
