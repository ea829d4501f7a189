import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Random tournament bracket generation, with saving and loading of the
 * bracket and the game settings.
 *
 * Each round keeps two parallel int arrays: values[] holds the team in
 * each slot and scores[] the score of that slot.
 */
public final class Bracket
{
    /**
     * Number of rounds in a 16-team bracket, recomputed by resetBracket: halving 16 until it
     * reaches 1 gives 16, 8, 4, 2, so 4.
     */
    static int roundCount = 0;
    static byte level = 0;

    // Round whose size levelLength() reports
    static int currentLevel = 0;

    // For each round: team in each slot
    static int[][] values;
    // For each round: score of each slot
    static int[][] scores;

    static Random random = new Random();

    static boolean tournamentActive = false;
    static boolean lastMatchWon = false;
    static boolean friendlyMatch = false;
    static int team_index_max = 0;

    static String[] labels;
    static int rows = 0;
    static int totalRows = 0;
    static int playerTeam = 0;

    static int musicOff = 0; // the options' music setting: 1 is off
    static int difficulty;

    // The two teams of a friendly match
    static int scratchA = 0;
    static int scratchB = 0;

    /**
     * Rebuilds the bracket from scratch: resets the round counters, allocates one array pair per
     * round and fills round 0 with a random ordering of teams.
     */
    public static void resetBracket()
    {
        roundCount = 0;
        currentLevel = 0;
        level = 0;
        // Counts how many times 16 can be halved before reaching 1; the increment comes before the
        // test so a single-slot round is never counted.
        for (int i = 16;;)
        {
            roundCount++;
            if ((i >>= 1) <= 1)
                break;
        }

        scores = new int[roundCount][];
        values = new int[roundCount][];

        // Round sizes are 16, 8, 4, 2, so rows ends at 30, the slot count that save() uses to size
        // its record.
        int size = 16;
        rows = 0;
        for (int j = 0; j < roundCount; j++)
        {
            values[j] = new int[size];
            scores[j] = new int[size];
            rows += size;
            size >>= 1;
        }

        int[] inputs = new int[16];
        // Slot 0 always holds playerTeam; the remaining 15 slots are drawn from 0..15 without
        // repeats. If playerTeam lies outside 0..15, all sixteen draws can land in those 15 slots
        // and the loop never ends.
        inputs[0] = playerTeam;

        int k = 1;
        while (k < 16)
        {
            int rnd = randomBelow(16);
            boolean dup = false;
            for (int m = 0; m < k; m++)
            {
                if (inputs[m] == rnd)
                {
                    dup = true;
                    break;
                }
            }
            if (!dup)
            {
                inputs[k] = rnd;
                k++;
            }
        }

        // Replaces the array allocated above for round 0, so values[0] and inputs are the same
        // array.
        values[0] = inputs;
    }

    /**
     * Writes the scores for the current round: slots 0 and 1 take the given values, every later
     * pair gets random scores, and then the round advances.
     */
    public static void fillLevel(int round, int count)
    {
        scores[level][0] = round;
        scores[level][1] = count;

        int t = scores[level].length;
        for (int k = 2; k < t; k += 2)
        {
            // Each pair has exactly one slot with score 2 and the other with 0 or 1, so every pair
            // has a clear winner.
            scores[level][k] = randomBelow(3);
            if (scores[level][k] == 2)
            {
                // The other slot of the pair gets 0 or 1
                do
                {
                    scores[level][k + 1] = randomBelow(2);
                }
                while (scores[level][k + 1] == scores[level][k]);
            }
            else
            {
                // The other slot of the pair gets the winning score 2
                scores[level][k + 1] = 2;
            }
        }

        // Only rounds before the last copy winners forward; on the last round level simply moves
        // past roundCount - 1.
        if (level < roundCount - 1)
        {
            setNextLevel();
        }
        else
        {
            level++;
        }
    }

    /**
     * Advances only when slot 0 beat slot 1; otherwise level stays where it is and nothing is
     * copied.
     */
    private static void setNextLevel()
    {
        if (scores[level][0] > scores[level][1])
        {
            byte origin = level;
            level++;

            // The team in slot 0 moves on unchanged. Every other pair, starting at slot 2, sends
            // its higher-scoring team to the next free slot from 1 upward.
            values[level][0] = values[origin][0];

            // Writes q/2 slots into the next round, whose length is exactly q/2, so n never runs
            // past the end.
            int q = values[origin].length;
            int n = 1;
            for (int m = 2; m < q; m += 2)
            {
                if (scores[origin][m] > scores[origin][m + 1])
                {
                    values[level][n] = values[origin][m];
                }
                else
                {
                    values[level][n] = values[origin][m + 1];
                }
                n++;
            }
        }
    }

    public static int levelLength()
    {
        return values[currentLevel].length;
    }

    /**
     * Masking off the sign bit keeps the result in 0..range-1. Math.abs would not do this, because
     * it leaves Integer.MIN_VALUE negative.
     */
    private static int randomBelow(int range)
    {
        return (0x7fffffff & Bracket.random.nextInt()) % range;
    }

    // ── Save / Load ──

    public static void save()
    {
        // Six header bytes, then one value byte and one score byte per slot: 6 + 30*2 = 66 bytes
        // for a 16-team bracket.
        int length = 6 + (rows << 1);
        byte[] data = new byte[length];

        if (Bracket.tournamentActive)
            data[0] = 1;
        else
            data[0] = 0;

        if (Bracket.lastMatchWon)
            data[1] = 1;
        else
            data[1] = 0;

        // Each header field is cast to a byte, so it must fit in -128..127 to read back unchanged.
        data[2] = (byte) roundCount;
        data[3] = level;
        data[4] = (byte) difficulty;
        data[5] = (byte) musicOff;

        int pos = 6;
        int n = scores.length;
        for (int m = 0; m < n; m++)
        {
            int i = scores[m].length;
            for (int k = 0; k < i; k++)
            {
                // Values and scores are interleaved per slot, round by round; load() reads them
                // back in exactly this order.
                data[pos] = (byte) values[m][k];
                pos++;
                data[pos] = (byte) scores[m][k];
                pos++;
            }
        }

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("partida", true);

            // The store keeps a single record; the first save adds it and later saves overwrite
            // record 1.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }

            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // A failed read or write still releases the store.
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception closed) {}
        }
    }

    public static void load()
    {
        // Allocates the arrays first so the loop below has slots to fill. If reading fails, the
        // freshly randomized bracket is what remains.
        resetBracket();

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("partida", false);

            byte[] data = rs.getRecord(1);

            rs.closeRecordStore();

            if (data[0] == 1)
                Bracket.tournamentActive = true;
            else
                Bracket.tournamentActive = false;

            if (data[1] == 1)
                Bracket.lastMatchWon = true;
            else
                Bracket.lastMatchWon = false;

            // roundCount is restored from the record, but the arrays keep the shape resetBracket
            // just allocated, so the read loop follows scores.length.
            roundCount = data[2];
            level = data[3];
            difficulty = data[4];
            musicOff = data[5];

            int pos = 6;
            int n = scores.length;
            for (int m = 0; m < n; m++)
            {
                int i = scores[m].length;
                for (int k = 0; k < i; k++)
                {
                    values[m][k] = data[pos];
                    pos++;
                    scores[m][k] = data[pos];
                    pos++;
                }
            }
        }
        catch (Exception e)
        {
            // A failed read or write still releases the store.
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception closed) {}
        }
    }
}
