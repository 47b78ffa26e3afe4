/*
 * Shows the five stored high scores. The constructor sets up a transparent dialog with no title,
 * then initHiScores reads names and scores from the "SCORES1" preferences and writes each pair
 * into two text views, formatting the times with UnitFormatter.
 */
package com.rennenia.shakingsoda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.rennenia.shakingsoda.R;
import com.rennenia.shakingsoda.UnitFormatter;

public class HiScoresDialog extends Dialog{
	public HiScoresDialog(Context context) {
        super(context);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.score_dialog);
        setCancelable(true);
	    // initHiScores runs after setContentView, because it looks up views from that layout.
	    initHiScores(context);
	}
	
	
	private void initHiScores(Context c){
		
	    TextView t1 = (TextView)findViewById(R.id.score_1);
		TextView t2 = (TextView)findViewById(R.id.score_2);
		TextView t3 = (TextView)findViewById(R.id.score_3);
		TextView t4 = (TextView)findViewById(R.id.score_4);
		TextView t5 = (TextView)findViewById(R.id.score_5);
 
		TextView ts1 = (TextView)findViewById(R.id.acualscore_1);
		TextView ts2 = (TextView)findViewById(R.id.acualscore_2);
		TextView ts3 = (TextView)findViewById(R.id.acualscore_3);
		TextView ts4 = (TextView)findViewById(R.id.acualscore_4);
		TextView ts5 = (TextView)findViewById(R.id.acualscore_5);
		
		// Entries use one-based keys, player1 to player5 and score1 to score5; a missing entry
		// reads as an empty name and a zero score.
		SharedPreferences source = c.getSharedPreferences("SCORES1", Context.MODE_PRIVATE);

		String[] players = new String[5];
		float[] scores = new float[5];
		
		for(int i=0;i<5;i++){
			players[i] = source.getString("player"+(i+1), "");
			scores[i] = source.getFloat("score"+(i+1), 0);
		}
		
		// The switch maps index i to its rank view and score view; each case repeats the same
		// logic, using rank i+1 as the prefix.
		for(int i=0;i<5;i++){
			switch (i) {
				case 0:
					// The rank prefix is always shown, even when the name is empty; for example,
					// an unfilled third slot reads "3.".
					t1.setText("1."+players[i]);
					// The stored float is cut to an int of hundredths before formatting, so any
					// fraction is dropped.
					// Zero means no score; formatScoreToString would also return "" here.
					if(scores[i] == 0.0f){
						ts1.setText("");
					} else {
						// Example: a stored 6123.7 becomes 6123 and shows as "01:01:23".
						ts1.setText(UnitFormatter.formatScoreToString((int)scores[i]));
					}
					break;
					
				case 1:
					t2.setText("2."+players[i]);
					if(scores[i] == 0.0f){
						ts2.setText("");
					} else {
						ts2.setText(UnitFormatter.formatScoreToString((int)scores[i]));
					}
					break;
					
				case 2:
					t3.setText("3."+players[i]);
					if(scores[i] == 0.0f){
						ts3.setText("");
					} else {
						ts3.setText(UnitFormatter.formatScoreToString((int)scores[i]));
					}
					break;
					
				case 3:
					t4.setText("4."+players[i]);
					if(scores[i] == 0.0f){
						ts4.setText("");
					} else {
						ts4.setText(UnitFormatter.formatScoreToString((int)scores[i]));
					}
					break;
					
				case 4:
					t5.setText("5."+players[i]);
					if(scores[i] == 0.0f){
						ts5.setText("");
					} else {
						ts5.setText(UnitFormatter.formatScoreToString((int)scores[i]));
					}
					break;
			}
		}
	}
	
	
}
