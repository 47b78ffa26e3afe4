package com.rennenia.applib.db;

/**
 * One row of a top-scores table: its place (from 0), the score and the player.
 */
public class Score {

    /**
     * 0 is the best score, since rows run from the best down.
     */
    public final int position;
    public final int score;
    public final String player;

    public Score(int position, int score, String player) {
        this.position = position;
        this.score = score;
        this.player = player;
    }
}
