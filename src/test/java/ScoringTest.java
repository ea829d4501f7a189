/*
 * Runs in name order on one friendly match, which @Before starts once and pauses back to 0-0
 * before each test. Points go straight to finishPoint, so games and sets follow only the tallies.
 * Four unanswered points win a game, and a deuce needs two more in a row. A set ends at 6-0 or
 * 6-4, while 6-6 starts a tie-break that is still open at 6-5 and ends at 7-5. A third set won by
 * the player ends the match on screen 24.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scoring rules of a friendly match, point by point through the canvas's own finishPoint,
 * with the match paused so that its loop plays no point meanwhile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoringTest extends GameHarness {
    @Before
    public void pausedFriendlyMatch() throws Exception {
        // A match is started only when none exists, so later tests reuse the one the first test
        // built.
        if (canvas == null || canvas.manager == null)
            startFriendlyMatch();
        pausedMatch();
    }

    static String summary() throws Exception {
        // Element 0 of buildScoreStrings is the point summary these tests compare.
        return ((String[]) call("buildScoreStrings"))[0];
    }

    @Test
    public void a_deuceAdvantageAndGame() throws Exception {
        // Three points each reach 40-40, shown as DEUCE.
        for (int i = 0; i < 3; i++) {
            point(PLAYER);
            point(CPU);
        }
        assertEquals("DEUCE", summary());
        point(PLAYER);
        // The serving side's score is shown first, so the player's advantage reads "AD - 40" only
        // when the human side (team 1) serves.
        assertEquals(canvas.manager.servingTeam == 1 ? "AD - 40" : "40 - AD", summary());
        point(CPU);
        assertEquals("DEUCE", summary());
        // From deuce the computer needs advantage and then game, so the games go 0-1 and the
        // points reset to zero.
        point(CPU);
        point(CPU);
        assertEquals("game to the computer", 1, canvas.setScores[1][0]);
        assertEquals(0, canvas.setScores[0][0]);
        assertEquals(0, canvas.playerPoints + canvas.cpuPoints);
    }

    @Test
    public void b_tieBreakAtSixAll() throws Exception {
        // Five games each make 5-5; 6-5 does not close the set, and 6-6 starts the tie-break.
        for (int i = 0; i < 5; i++) {
            game(PLAYER);
            game(CPU);
        }
        game(PLAYER);
        assertEquals("6-5 goes on", 0, canvas.setIndex);
        game(CPU);
        assertTrue("tie-break at 6-6", canvas.tiebreak);
        // Five points each and one more make 6-5 in the tie-break, still open; the next point
        // makes 7-5, the set goes 7-6 and setIndex moves to 1.
        for (int i = 0; i < 5; i++) {
            point(PLAYER);
            point(CPU);
        }
        point(PLAYER);
        assertEquals("6 - 5", summary());
        assertEquals("6-5 in the tie-break goes on", 0, canvas.setIndex);
        point(PLAYER);
        assertFalse(canvas.tiebreak);
        assertEquals("next set", 1, canvas.setIndex);
        assertEquals(7, canvas.setScores[0][0]);
        assertEquals(6, canvas.setScores[1][0]);
    }

    @Test
    public void c_bestOfThreeEndsOnTheFriendlyScreen() throws Exception {
        for (int i = 0; i < 6; i++)
            game(PLAYER);
        assertEquals("6-0 ends the set", 1, canvas.setIndex);
        // 4-4 and two computer games give 4-6, leaving one set each.
        for (int i = 0; i < 4; i++) {
            game(PLAYER);
            game(CPU);
        }
        game(CPU);
        game(CPU);
        assertEquals("4-6 ends the set", 2, canvas.setIndex);
        assertEquals(1, canvas.gamesWonByPlayer);
        assertEquals(1, canvas.gamesWonByCpu);
        // At 5-0 in the third set the match stays paused, with nextState 1; the sixth game ends it
        // and brings up the friendly result screen 24.
        for (int i = 0; i < 5; i++)
            game(PLAYER);
        assertEquals("5-0 goes on", 1, PadelCanvas.nextState);
        game(PLAYER);
        assertEquals(2, canvas.gamesWonByPlayer);
        waitScreen(24);
        press(FIRE);
        waitScreen(1);
    }
}
