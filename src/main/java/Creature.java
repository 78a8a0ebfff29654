/**
 * Holds one creature as a 22-byte stat array, five short stats and a one-row move table. The main
 * constructor rolls these from the species row in state.speciesStats plus GameCanvas.nextRandom,
 * updates the catch flags and highestLevel, and setMode later rewrites the mode byte.
 */
public final class Creature {

    public byte[] stats;
    public short[] shortStats;
    public byte[][] moves;

    public Creature(GameState state, int speciesId, int level, int variant) {
        this.shortStats = new short[5];
        this.stats = new byte[22];
        this.stats[0] = (byte) speciesId;
        this.stats[2] = (byte) level;
        byte[] info = state.speciesStats[speciesId];
        // Growth is in tenths and integer division truncates, so growth 15 at level 7 adds 105 /
        // 10 = 10 before the random amount is taken off.
        this.stats[3] = (byte) (info[2] + info[9] * level / 10 - (2 + GameCanvas.nextRandom(3)));
        this.stats[4] = (byte) (info[3] + info[10] * level / 10 - (4 + GameCanvas.nextRandom(4)));
        this.stats[5] = (byte) (info[4] + info[11] * level / 10 - (5 + GameCanvas.nextRandom(4)));
        this.stats[6] = info[6];
        this.stats[7] = info[5];
        this.stats[8] = -1;
        // stats[9] is 100 for every variant; only even variants get a nonzero stats[10].
        if (variant % 2 == 0) {
            this.stats[10] = (byte) (5 + GameCanvas.nextRandom(2));
            this.stats[9] = 100;
        } else {
            this.stats[10] = 0;
            this.stats[9] = 100;
        }
        this.stats[11] = 0;
        this.stats[12] = (byte) variant;
        state.setupCreature(this, 0);
        this.stats[19] = (byte) (info[15] + 52);
        this.stats[20] = 0;
        this.stats[21] = (byte) level;
        // Slots 2 and 3 are rolled, then copied into 0 and 1, so each pair starts out equal.
        this.shortStats[2] = (short) (info[0] + info[7] * level / 10 + GameCanvas.nextRandom(11));
        this.shortStats[3] = (short) (info[1] + info[8] * level / 10 + GameCanvas.nextRandom(11));
        this.shortStats[1] = this.shortStats[3];
        this.shortStats[0] = this.shortStats[2];
        this.shortStats[4] = 0;

        // A species adds to saveBytes[16] only the first time caughtFlags marks it.
        if (state.caughtFlags[speciesId] == 0) {
            state.caughtFlags[speciesId] = 1;
            state.hero.saveBytes[16]++;
        }

        this.moves = new byte[1][3];
        this.moves[0][0] = 6;

        // Raises highestLevel by at most one per creature; e.g. level 5 with stats[7] 1 gives a
        // limit of 5 + 14 + 14 = 33.
        if (state.highestLevel <= level + this.stats[7] * 14 + 14) {
            state.highestLevel++;
        }
    }

    /**
     * Leaves stats, shortStats and moves null.
     */
    public Creature() {
    }

    /**
     * Also resets stats[21] to the current level held in stats[2].
     */
    public static void setMode(Creature creature, int mode) {
        creature.stats[12] = (byte) mode;
        creature.stats[21] = creature.stats[2];
    }
}
