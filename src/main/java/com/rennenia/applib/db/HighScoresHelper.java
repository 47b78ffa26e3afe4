/*
 * Keeps a fixed-size high score table in the SQLite table HiScores, whose rows are read in _id
 * order, with _id values expected to run 0, 1, 2 and so on in step with cursor positions. One
 * shared instance wraps the given SQLiteOpenHelper. getScores and addTopScore open the database
 * themselves and close the helper when done, while getTopScoresCursor and getScorePosition need it
 * already open. addTopScore ranks a new score by counting lower-or-equal rows, then shifts the
 * rows below that rank down by one with UPDATE statements, growing the table by one INSERT until
 * the row limit is reached, after which the last row is dropped.
 */
package com.rennenia.applib.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
   A first record will be index 0, a second index 1 and so on.
   Every added record puts in his good place in table top scores.
   Despite few records adding every of them in different activity/time single instance of this object
*/

public class HighScoresHelper implements TableTopScores {

	private SQLiteOpenHelper repo;
	private SQLiteDatabase database;
	private static HighScoresHelper instance;
	/**
	 * Row limit; a score whose rank reaches it is not stored.
	 */
	private int hscores_max_rows = 10;
	
	private HighScoresHelper(SQLiteOpenHelper _repo)
	{
		repo = _repo;
	}
	
	
	/**
	 * Only the first helper passed in is kept; later arguments are ignored.
	 */
	public static HighScoresHelper getInstance(SQLiteOpenHelper _repo)
	{
		HighScoresHelper inst = instance;
		if(inst == null)
		{
			inst = new HighScoresHelper(_repo);
			instance = inst;
		}
		return inst;
	}
	
	
	public void open()
	{
		database = repo.getWritableDatabase();
	}
	
	
	public void close()
	{
		repo.close();
	}
	

	public Cursor getTopScoresCursor()
	{
		//Cursor position is Zero-based
		return database.rawQuery("SELECT * FROM HiScores", null);
	}
	
	
	public int getScorePosition(int score)
	{
		// Rank is the count of rows with Score at or below the new one, so ties go after equal
		// scores: with 10, 20, 30 stored, 20 gets rank 2.
		Cursor c = database.rawQuery("SELECT * FROM HiScores WHERE Score <= " + score, null);
		int newScorePosition = c.getCount();
		c.close();
		return newScorePosition;
	}
	

	public Score[] getScores()
	{
		open();
		Cursor topScores = getTopScoresCursor();
		int numEntries = topScores.getCount();
		Score[] scores = new Score[numEntries];
		topScores.moveToFirst();
		for(int i = 0; i < numEntries; i++)
		{
			// Columns 1 and 2 are Score and Player; the row index is passed as the first argument.
			scores[i] = new Score(i, topScores.getInt(1), topScores.getString(2));
			topScores.moveToNext();
		}
		topScores.close();
		close();

		return scores;
	}


	public void addTopScore(int score, String Player)
	{
		open();
		Cursor topScores = getTopScoresCursor();
		int numEntries = topScores.getCount();
		int newScorePosition = getScorePosition(score);

		if(newScorePosition < hscores_max_rows)
		{
			if(numEntries < hscores_max_rows)
			{
				if(numEntries <= newScorePosition)
				{
					//new score is too low, it is last
					database.execSQL("INSERT INTO HiScores VALUES (" + newScorePosition + ", " + score + ", " + toSqlString(Player) + ");");
				}
				else
				{
					// Worked case with 4 rows and rank 1: tmp is 3, rows 1 and 2 are copied to _id
					// 2 and 3, the cursor ends on row 3, which is inserted as _id 4, and _id 1
					// takes the new score; slot tmp-1 stays null and is skipped.
					int tmp = numEntries - newScorePosition;
					
					String[] statements = new String[tmp + 2];
					int id_tmp;
					
					topScores.moveToPosition(newScorePosition);
					for(int i = 0; i < tmp - 1 && !topScores.isAfterLast(); i++)
					{
						id_tmp = (newScorePosition + i) + 1;
						statements[i] = "UPDATE HiScores SET Score=" + topScores.getInt(1) + ", Player=" + toSqlString(topScores.getString(2)) + " WHERE _id=" + id_tmp + ";";
						topScores.moveToNext();
					}
					
					statements[tmp + 1] = "UPDATE HiScores SET Score=" + score + ", Player=" + toSqlString(Player) + " WHERE _id=" + newScorePosition + ";";
					//the row under the cursor is copied into a new row at the end of the table
					statements[tmp] = "INSERT INTO HiScores VALUES (" + numEntries + ", " + topScores.getInt(1) + ", " + toSqlString(topScores.getString(2)) + ");";
					
					for(String sql : statements)
						if(sql != null) database.execSQL(sql);
				}
			}
			else
			{
				insertTopScore(newScorePosition, score, Player);
			}
		}
		
		topScores.close();
		close();
	}
	
	
	private void insertTopScore(int newScorePosition, int score, String Player)
	{
		Cursor topScores = getTopScoresCursor();
		int numEntries = topScores.getCount();
		// The table is full, so the last row is overwritten rather than copied: with 10 rows and
		// rank 7, rows 7 and 8 move to _id 8 and 9 and _id 7 takes the new score.
		int tmp = numEntries - newScorePosition;
		
		String[] statements = new String[tmp + 1];
		int id_tmp;
		
		topScores.moveToPosition(newScorePosition);
		for(int i = 0; i < tmp - 1 && !topScores.isAfterLast(); i++)
		{
			id_tmp = (newScorePosition + i) + 1;
			statements[i] = "UPDATE HiScores SET Score=" + topScores.getInt(1) + ", Player=" + toSqlString(topScores.getString(2)) + " WHERE _id=" + id_tmp + ";";
			topScores.moveToNext();
		}
		
		statements[tmp] = "UPDATE HiScores SET Score=" + score + ", Player=" + toSqlString(Player) + " WHERE _id=" + newScorePosition + ";";
		
		for(String sql : statements)
			if(sql != null) database.execSQL(sql);
		
		topScores.close();
	}
	
	
	//quoted and escaped SQL string literal, null is stored as the text "null"
	private static String toSqlString(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	
	public void setMaxScores(int max_rows)
	{
		hscores_max_rows = max_rows;
	}
	
	public int getMaxScores()
	{
		return hscores_max_rows;
	}
}
