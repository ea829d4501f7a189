/*
 * Checks the Bracket's static tournament state directly rather than through the menus.
 * resetBracket seeds the player's team into slot 0 of round 0. fillLevel takes the player's and
 * the opponent's score, with 2 as a win, and settles the other pairs. save and load carry the
 * whole state through the record store. Each test calls start() first because the record store
 * needs the game running, and each resets the bracket before relying on it because the Bracket
 * fields are static and shared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bracket's rules; the game is started for its record store. */
public class BracketTest extends GameHarness {
    @Test
    public void eachPairHasOneWinnerWhoMovesOn() throws Exception {
        start();
        Bracket.playerTeam = 7;
        Bracket.resetBracket();
        // Sixteen teams halve over four rounds: 16, 8, 4, 2.
        assertEquals(4, Bracket.roundCount);
        assertEquals(7, Bracket.values[0][0]);
        // A 2-1 result wins the player's pair, so the level goes from 0 to 1 and team 7 is copied
        // into slot 0 of round 1.
        Bracket.fillLevel(2, 1);
        assertEquals(1, Bracket.level);
        assertEquals(7, Bracket.values[1][0]);
        // Pairs 1 to 7 are the computer's matches. Pair p fills slots 2p and 2p+1 of round 0, and
        // its winner, the side scored 2, goes to slot p of round 1; for example, pair 3 uses slots
        // 6 and 7.
        for (int pair = 1; pair < 8; pair++) {
            int a = Bracket.scores[0][2 * pair], b = Bracket.scores[0][2 * pair + 1];
            // Comparing the two booleans rules out both sides or neither side having 2.
            assertTrue("one winner", (a == 2) != (b == 2));
            assertEquals(Bracket.values[0][a == 2 ? 2 * pair : 2 * pair + 1], Bracket.values[1][pair]);
        }
    }

    @Test
    public void aLostRoundDoesNotMoveOnAndTheFinalEndsIt() throws Exception {
        start();
        Bracket.resetBracket();
        Bracket.fillLevel(0, 2);
        assertEquals(0, Bracket.level);
        // Level 3 is the final; winning it moves the level to 4, one past the last round.
        Bracket.level = 3;
        Bracket.fillLevel(2, 0);
        assertEquals(4, Bracket.level);
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        start();
        Bracket.playerTeam = 9;
        Bracket.resetBracket();
        Bracket.fillLevel(2, 0);
        Bracket.tournamentActive = true;
        Bracket.lastMatchWon = false;
        Bracket.difficulty = 3;
        Bracket.musicOff = 1;
        // The copies keep the saved values for comparison after load, whatever load does to the
        // arrays.
        int[] round1 = Bracket.values[1].clone();
        int[] scores0 = Bracket.scores[0].clone();
        Bracket.save();

        // These fields are changed after saving, so the asserts below pass only if load restores
        // them.
        Bracket.tournamentActive = false;
        Bracket.difficulty = 0;
        Bracket.musicOff = 0;
        Bracket.load();
        assertTrue(Bracket.tournamentActive);
        assertFalse(Bracket.lastMatchWon);
        assertEquals(1, Bracket.level);
        assertEquals(3, Bracket.difficulty);
        assertEquals(1, Bracket.musicOff);
        assertEquals(9, Bracket.values[0][0]);
        for (int i = 0; i < 8; i++)
            assertEquals(round1[i], Bracket.values[1][i]);
        for (int i = 0; i < 16; i++)
            assertEquals(scores0[i], Bracket.scores[0][i]);
    }
}
