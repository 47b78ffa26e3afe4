/*
 * Checks the score table that the helper keeps in a database the caller owns. Entries are listed
 * by ascending score with positions counted from zero, a lookup places a tie after the equal
 * entry, and the table is capped at its maximum size. GameDatabase creates the HiScores table that
 * the helper reads and writes, and table() prints each Score as position:score followed by the
 * player.
 */
package com.rennenia.applib.db;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HighScoresHelperTest {

    /** The caller's database holds the HiScores table the helper works on. */
    private static class GameDatabase extends SQLiteOpenHelper {
        GameDatabase() {
            super(RuntimeEnvironment.getApplication(), "game.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE HiScores (_id INTEGER PRIMARY KEY, Score INTEGER, Player TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static String table(TableTopScores scores) {
        StringBuilder sb = new StringBuilder();
        for (Score s : scores.getScores()) {
            sb.append(s.position).append(':').append(s.score).append(s.player).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void ranksListsAndLimitsScores() {
        TableTopScores scores = HighScoresHelper.getInstance(new GameDatabase());
        scores.setMaxScores(4);
        scores.addTopScore(30, "c");
        scores.addTopScore(10, "a");
        scores.addTopScore(20, "b");
        assertEquals("0:10a 1:20b 2:30c", table(scores));

        // With 10, 20 and 30 stored, a score of 20 comes out at position 2, after the stored 20 at
        // position 1. The lookup runs between open and close.
        scores.open();
        assertEquals("a tie goes after the equal score", 2, scores.getScorePosition(20));
        scores.close();

        scores.addTopScore(40, "d");
        scores.addTopScore(15, "e");
        // Adding 40 and 15 to 10, 20 and 30 makes five entries. The cap of 4 keeps the four
        // lowest, so 40 is dropped, and 50 is dropped the same way next.
        assertEquals("the table keeps its 4 best", "0:10a 1:15e 2:20b 3:30c", table(scores));
        scores.addTopScore(50, "f");
        assertEquals("0:10a 1:15e 2:20b 3:30c", table(scores));
        assertEquals(4, scores.getMaxScores());
    }
}
