package com.rennenia.applib.db;

import android.database.Cursor;

/**
 * A top-scores table kept in the HiScores table of the caller's database: rows from the best
 * score down, at most getMaxScores() of them.
 */
public interface TableTopScores {

    void open();

    void close();

    Cursor getTopScoresCursor();

    int getScorePosition(int score);

    Score[] getScores();

    /**
     * A score below the best getMaxScores() rows is not kept.
     */
    void addTopScore(int score, String player);

    void setMaxScores(int maxRows);

    int getMaxScores();
}
