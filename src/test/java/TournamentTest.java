/*
 * Plays one tournament in name order, the tests sharing the running game and the Bracket state. It
 * starts a new tournament at difficulty 2 with team 3, wins a match through winMatch and checks
 * the save, scrolls the bracket view across rounds, then loses a match, which clears the save.
 * saved() reads record 1 of the "partida" store, where the asserts show byte 0 as the
 * running-tournament flag and byte 3 as the round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One tournament: begun, a round won, the bracket viewed, a round lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest extends GameHarness {
    static final int TEAM = 3;

    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("partida", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a_newTournamentPutsYourTeamInSlotZero() throws Exception {
        newTournament(2, TEAM);
        assertEquals(2, Bracket.difficulty);
        assertEquals(0, Bracket.level);
        assertEquals(TEAM, Bracket.values[0][0]);
        // Every slot must hold a distinct team number below 16; any repeat trips the seen check.
        boolean[] seen = new boolean[16];
        for (int slot = 0; slot < 16; slot++) {
            assertFalse("teams differ", seen[Bracket.values[0][slot]]);
            seen[Bracket.values[0][slot]] = true;
        }
    }

    @Test
    public void b_aWonMatchAdvancesTheBracketAndSavesIt() throws Exception {
        // FIRE on the tournament menu opens screen 21, and a second FIRE starts the match, which
        // winMatch ends 6-0 6-0.
        press(FIRE);
        waitScreen(21);
        press(FIRE);
        winMatch(PLAYER);
        waitScreen(22);
        assertEquals(1, Bracket.level);
        // The player's pair is slots 0 and 1 of round 0, recorded as 2 and 0.
        assertEquals(2, Bracket.scores[0][0]);
        assertEquals(0, Bracket.scores[0][1]);
        assertEquals(TEAM, Bracket.values[1][0]);
        byte[] data = saved();
        assertEquals("a tournament is saved", 1, data[0]);
        assertEquals("at round 1", 1, data[3]);
        assertEquals(TEAM, data[6 + 32]);
        press(FIRE);
        waitScreen(12);
    }

    @Test
    public void c_theBracketViewScrollsAndMovesBetweenRounds() throws Exception {
        // The second row opens the bracket view at the current round, level 1, with its eight
        // slots as rows.
        press(DOWN);
        press(FIRE);
        waitScreen(14);
        assertEquals(1, Bracket.currentLevel);
        assertEquals(8, canvas.totalRows);
        // RIGHT stops at the current round; LEFT goes back to round 0 with its sixteen rows, where
        // one DOWN scrolls by two rows and UP returns to the top.
        press(RIGHT);
        assertEquals("not past the current round", 1, Bracket.currentLevel);
        press(LEFT);
        assertEquals(0, Bracket.currentLevel);
        assertEquals(16, canvas.totalRows);
        press(DOWN);
        assertEquals(2, canvas.scrollPos);
        press(UP);
        assertEquals(0, canvas.scrollPos);
        press(FIRE);
        waitScreen(12);
    }

    @Test
    public void d_aLostMatchEndsTheTournament() throws Exception {
        // UP returns to the first row, which leads to the next match; winMatch(CPU) has the
        // computer win it 6-0 6-0.
        press(UP);
        press(FIRE);
        waitScreen(21);
        press(FIRE);
        winMatch(CPU);
        waitScreen(25);
        press(FIRE);
        waitScreen(1);
        // After the loss screen 25 and the return to the main menu, byte 0 is 0, and the main
        // menu's second row opens the difficulty screen 11 for a new tournament.
        assertEquals("no tournament saved", 0, saved()[0]);
        press(DOWN);
        press(FIRE);
        waitScreen(11);
    }
}
