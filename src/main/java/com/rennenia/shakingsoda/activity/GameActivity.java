/*
 * Runs a shake game screen where accelerometer readings fill a vertical bar, and the round ends
 * when the bar reaches 400 steps. A background thread posts a message about every 10 ms to a
 * main-thread Handler, which advances the round clock while a round is running. Strong shakes
 * raise the bar one step each, and weak ones drain it one step at a time. When the bar is full,
 * the clock stops and the time is ranked against five stored best times, lowest first, and a score
 * form lets the player save a name, share or restart. Pausing, the back key mid-round, the restart
 * button and the high-score dialog stop the tick thread and snapshot time and bar into savedTime
 * and savedThreshold. Closing their dialogs restores that snapshot and prepares a fresh, unstarted
 * thread that a later strong shake starts.
 */
package com.rennenia.shakingsoda.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.shakingsoda.R;
import com.rennenia.shakingsoda.UnitFormatter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.List;

public class GameActivity extends ParentActivity implements SensorEventListener, DialogInterface.OnDismissListener {

	/**
	 * Fill image of the bar. Its height is replaced on every bar change through new LayoutParams
	 * that reuse the margins captured in onCreate.
	 */
	ImageView progressbar;
	ImageView progressBarWrap;
	int progressBarHeight;
	int progressBarWidth;
	int bottomMargin;
	int rightMargin;
	AnimationDrawable explosion;
	ImageView explosionView;
	View scoreLayout;
	EditText playerName;
	ImageView soda_can;
	SensorManager sensorManager;
	List<Sensor> deviceAccelerometers;
	Animation fadeInAnimation;
	RelativeLayout rl;
	PowerManager powerManager;
	Vibrator vibrator;
	ImageView bubbles;
	Dialog quitDialog;
	TextView score;
	TextView score2;
	TextView score3;
	/**
	 * Previous X and Y readings, starting at 0. They are updated after every sensor event, even
	 * ignored ones.
	 */
	float lastX;
	float lastY;
	float accelX;
	float accelY;
	Thread background;
	/**
	 * Round clock in handler ticks. It is also the round's score, and a lower time ranks higher.
	 */
	float time = 0.0f;
	boolean gameOver = false;
	Button restartButton;
	private View overlay;
	TextView shakeText;
	TextView text;
	/**
	 * Bar fill in steps, from 0 up to 400. Reaching 400 ends the round.
	 */
	int threshold;
	float shakePower;
	float maxShakePower;
	long[] pattern = { 0, 500 };
	
	float deltaTime=0;
	MediaPlayer mediaPlayer;
	/**
	 * Loop flag of the tick thread. It is volatile so that a false written on the main thread is
	 * seen by the thread, which then leaves its loop; stopClock waits for that.
	 */
	volatile boolean running = true;
	Button submit;
	boolean isQuiting = true;
	/**
	 * scoreDialogShown blocks sensor input while the high-score dialog is up.
	 * restartFromScoreDialog tells onSensorChanged to start the thread that was rebuilt after that
	 * dialog closed.
	 */
	boolean scoreDialogShown = false, restartFromScoreDialog = false;
	/**
	 * True while a round waits for its first strong shake. The handler does not advance the clock
	 * meanwhile, and the bar cannot drain.
	 */
	boolean startGame = true;
	/**
	 * Ticks since the bar last drained a step. It gates the drain in onSensorChanged.
	 */
	float tickTime = 0;
	int time2int = 0;
	Button highScore;
	int minutes = 0;
	SharedPreferences scores;
	/**
	 * Bar height in pixels per step, so that 400 steps fill the wrapper's height.
	 */
	double progressTick;
	/**
	 * The Handler is created as a field while the activity is built on the main thread, so its
	 * messages run there and may touch views, even though the tick thread sends them.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message counts one tick, but only between the first strong shake and game over.
			// The text shows the value from before the increment.
			if (!gameOver && !startGame) {
				text.setText(UnitFormatter.formatScoreToString((int) time));
				time++;
				tickTime++;
			}
		}
	};

	/**
	 * Copy of the stored best times and names for places 1 to 5, loaded at game over. A time of 0
	 * marks an empty place.
	 */
	float[] scoreArray = new float[5];
	String[] playerArray = new String[5];
	/**
	 * 1-based place that the finished round took, used as the key suffix for the player's name.
	 */
	int yourPlace = 0;
	Dialog restartFromPause;
	Dialog restartButtonDialog;
	/**
	 * Set by onPause and by a restored instance state. onResume then offers the resume, restart or
	 * quit dialog.
	 */
	boolean gameStoped = false;
	/**
	 * Snapshot of time and threshold. Pause, back, restart and high-score paths fill it, and their
	 * dialogs restore from it.
	 */
	float savedTime;
	int savedThreshold;
	boolean showDialogAfterResume = false;
	boolean dontShowRestartFromPauseDialog = false;
	/**
	 * True while one of this screen's dialogs is up. Sensor input is ignored meanwhile.
	 */
	boolean dialogIsShown = false;
	/**
	 * Set when sharing. onResume then keeps the high-score dialog open, and a restored state
	 * reopens it.
	 */
	boolean showScoreAfterShare = false;
	Dialog restartDialog = null;
	Sensor accelerometer;
	boolean restartDialogIsShown =false;

	/**
	 * Whether the last finished round placed in the top five. It decides whether a name is needed
	 * and whether anything is saved.
	 */
	boolean showScore = true;
	AnimationDrawable explosionAnimation;
	/**
	 * Set when the player confirms quitting, so that onDismiss hides the shake prompt instead of
	 * showing it.
	 */
	Boolean gameQuiting=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so the title removal and
		// full-screen flags come ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_activity);

		// When ads are not blocked, the ad area reserves the banner height ahead of time, so the
		// layout does not jump when the banner loads.
		if (!isAdBlocked()) {
			findViewById(R.id.advert).setMinimumHeight(getBannerHeight());
		}

		explosionView = (ImageView) findViewById(R.id.explosion);
		explosionView.setBackgroundResource(R.drawable.explosion);

		// The explosion AnimationDrawable is the view's background, so it is fetched from the view
		// after the resource is assigned, and started at game over.
		explosionAnimation = (AnimationDrawable) explosionView
				.getBackground();
		restartButton = (Button) findViewById(R.id.restartbutton);
		overlay = findViewById(R.id.overlay);
		shakeText = (TextView) findViewById(R.id.shaketext);
		text = (TextView) findViewById(R.id.text);
		text.setText("00:00:00");
		soda_can = (ImageView) findViewById(R.id.soda_can);
		highScore = (Button) findViewById(R.id.high_score);
		submit = (Button) findViewById(R.id.submit);

		// Hides any soft keyboard at start, since the score form's name field belongs to the same
		// layout.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager
		.hideSoftInputFromWindow(submit.getWindowToken(), 0);

		progressbar = (ImageView) findViewById(R.id.progressbar);
		View progressBarWrap = findViewById(R.id.progressbarback);

		scoreLayout = findViewById(R.id.scorelayout);
		playerName = (EditText) scoreLayout.findViewById(R.id.name);
		score = (TextView) findViewById(R.id.score);
		score2 = (TextView) findViewById(R.id.score2);
		score3 = (TextView) findViewById(R.id.score3);
		RelativeLayout.LayoutParams progWrapParam = (RelativeLayout.LayoutParams) progressBarWrap
				.getLayoutParams();
		// progressTick is pixels per step. For example, a wrapper height of 800 gives 800 / 400 =
		// 2.0, so a bar at step 200 is 400 px high.
		double pbHeight = progWrapParam.height;
		progressTick = pbHeight / 400;

		RelativeLayout.LayoutParams rparam = (RelativeLayout.LayoutParams) progressbar.getLayoutParams();
		bottomMargin = rparam.bottomMargin;
		rightMargin = rparam.rightMargin;
		progressBarWidth = rparam.width;
		progressBarHeight = rparam.height;

		// Integer division happens before Math.ceil. For example, a height of 1000 becomes 1000 /
		// 400 = 2, and the bar's layout height becomes 2 * 400 = 800.
		progressBarHeight = (int) Math.ceil(progressBarHeight / 400);
		rparam.height = progressBarHeight * 400;

		progressbar.setLayoutParams(rparam);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		deviceAccelerometers = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Only the first accelerometer that the sensor manager lists is used. The list itself is
		// not kept.
		accelerometer = deviceAccelerometers.get(0);
		deviceAccelerometers = null;
		// The volume keys adjust the music stream, which the fizz sound plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// One quit dialog is built here and reused on every back press. Its dismissal runs through
		// onDismiss, which restores the snapshot.
		quitDialog = new Dialog(this, android.R.style.Theme_Translucent);
		quitDialog.setOnDismissListener(this);
		quitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		quitDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		quitDialog.setContentView(R.layout.quitdialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sensor input and the fizz player are set up here and released in onPause, so each resume
		// recreates them.
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_GAME);
		mediaPlayer = MediaPlayer.create(this, R.raw.fizz);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);

		// Puts back the snapshot taken in onPause or restored from saved state. On a first start
		// both values are 0, so the bar is empty.
		threshold = savedThreshold;
		time = savedTime;
		RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
				progressBarWidth, (int) (threshold*progressTick));
		newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		newPbParam.bottomMargin = bottomMargin;
		newPbParam.rightMargin = rightMargin;
		progressbar.setLayoutParams(newPbParam);
		// The thread is built but not started, since a Thread can be started only once.
		// onSensorChanged starts it on the next strong shake, and each restart path builds a new
		// one.
		final Runnable r = () -> {
while(running){
				
				try {
					Thread.sleep(10);
					handler.sendMessage(handler.obtainMessage());
				} catch (final InterruptedException e) {
				}
			
			}
		};
		
		background = new Thread(r);
		
		
		// startGame false means a round was under way before the pause. Setting it true freezes
		// the clock until the next strong shake starts the new thread.
		if (!startGame) {

			startGame = true;
			time = savedTime;
			threshold = savedThreshold;
			RelativeLayout.LayoutParams savedPbParam = new RelativeLayout.LayoutParams(
					progressBarWidth, (int) (threshold*progressTick));
			savedPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			savedPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			savedPbParam.bottomMargin = bottomMargin;
			savedPbParam.rightMargin = rightMargin;
			progressbar.setLayoutParams(savedPbParam);
		}

		if (restartButtonDialog != null && restartButtonDialog.isShowing()) {

			restartButtonDialog.dismiss();

		}

		if (quitDialog != null && quitDialog.isShowing()) {
			quitDialog.dismiss();
		}

		// The high-score dialog is closed on return unless the player just came back from sharing.
		if (scoreDialog != null && scoreDialog.isShowing()) {
			if(!showScoreAfterShare){
			scoreDialog.dismiss();
			text.setText("");
		}
		}
		
		// After a pause, the player chooses whether to resume, restart or quit. This is skipped
		// while the end-of-round score form is showing.
		if (gameStoped && scoreLayout.getVisibility() == View.INVISIBLE) {
			
				dialogIsShown = true;
				restartFromPause = new Dialog(this);
				restartFromPause.requestWindowFeature(Window.FEATURE_NO_TITLE);
				Window window = restartFromPause.getWindow();
				// Transparent, undimmed and not focusable, so the game screen stays visible behind
				// the buttons.
				window.setBackgroundDrawableResource(android.R.color.transparent);
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				restartFromPause.setOnDismissListener(this);
				restartFromPause.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				restartFromPause.setContentView(R.layout.restartfrompause);

				Button btnResume = (Button) restartFromPause
						.findViewById(R.id.resume);
				// Resume restores the snapshot and prepares a new tick thread with running set.
				// Closing the dialog also runs onDismiss, which sets startGame so that the clock
				// waits for a shake.
				btnResume.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						explosionView.setVisibility(View.INVISIBLE);
						dialogIsShown = false;
						gameStoped = false;

					
						time = savedTime;
						threshold = savedThreshold;
						RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
								progressBarWidth, (int) (threshold*progressTick));
						newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
						newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
						newPbParam.bottomMargin = bottomMargin;
						newPbParam.rightMargin = rightMargin;
						progressbar.setLayoutParams(newPbParam);
						final Runnable r = () -> {
while(running){
								
								try {
									Thread.sleep(10);
									handler.sendMessage(handler.obtainMessage());
								} catch (final InterruptedException e) {
								}
							
							}
						};
						
						background = new Thread(r);
						
						synchronized (GameActivity.this) {
							running = true;
						}
						
						
						restartFromPause.dismiss();

					}
				});

				Button btnRestart = (Button) restartFromPause
						.findViewById(R.id.restart);
				// Restart drops the snapshot and sets up an empty bar and zero clock. The thread
				// is not rebuilt here; onResume already built an unstarted one.
				btnRestart.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						explosionView.setVisibility(View.INVISIBLE);
						dialogIsShown = false;
						gameStoped = false;

						if (scoreDialog != null && scoreDialog.isShowing()) {
								 scoreDialog.dismiss();
						}
						time = 0;
						text.setText("00:00:00");
						gameOver = false;
						startGame = true;
						threshold = 0;

						RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
								progressBarWidth, (int) (threshold*progressTick));
						newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
						newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
						newPbParam.bottomMargin = bottomMargin;
						newPbParam.rightMargin = rightMargin;
						progressbar.setLayoutParams(newPbParam);
						shakeText.setVisibility(View.VISIBLE);
						scoreLayout.setVisibility(View.INVISIBLE);
						overlay.setVisibility(View.INVISIBLE);
						restartFromPause.dismiss();
					}
				});

				Button btnQuit = (Button) restartFromPause
						.findViewById(R.id.quit);
				// Quit returns to the main screen and finishes this one.
				btnQuit.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {

						explosionView.setVisibility(View.INVISIBLE);
						dialogIsShown = false;
						gameStoped = false;
						restartFromPause.dismiss();
						Intent mainIntent = new Intent(GameActivity.this,
								MainActivity.class);
						startActivity(mainIntent);
						finish();
					}
				});

				restartFromPause.show();
			
		}

	}

	@Override
	public void onPause() {

		super.onPause();
		// Pausing stops sensor input, the clock and the sound that onResume makes again, and
		// snapshots the clock and bar. onResume and the dialogs restore play from savedTime and
		// savedThreshold.
		sensorManager.unregisterListener(this);
		stopClock();
		mediaPlayer.release();
		gameStoped = true;
		savedTime = time;
		savedThreshold = threshold;
		if (restartFromPause != null && restartFromPause.isShowing()) {

			dontShowRestartFromPauseDialog = true;
		}

	}

	@Override
	protected AdRequest createAdMobBannerRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice(
				"F9234F3255EC6A02CFAC67D9CFB01149")
				.addTestDevice(
						"68C648913F2701359FC17565FE144616");

		return builder.build();
	}

	@Override
	protected AdRequest createAdMobInterstitialRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();

		builder.addTestDevice(
				"F9234F3255EC6A02CFAC67D9CFB01149")
				.addTestDevice(
						"68C648913F2701359FC17565FE144616");

		return builder.build();
	}

	@Override
	protected void hideLoader() {
		findViewById(R.id.loader_view).setVisibility(View.GONE);
	}

	@Override
	protected void showLoader() {
		findViewById(R.id.loader_view).setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sensor input is released again on destroy, as in onPause and onStop.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings count only during a live round with no dialog or high-score view up. lastX and
		// lastY are still updated at the end, so the next counted delta starts from the latest
		// reading.
		if (!gameOver && !scoreDialogShown && !dialogIsShown) {
			accelX = event.values[0];
			accelY = event.values[1];
			shakePower = 0f;
			playerName.setText("");

			// add up how far the X reading moved since the last event
			if (accelX > lastX) {

				// Each case adds |accelX - lastX|. For example, lastX -2 and accelX 3 give 3 + 2 =
				// 5. A reading of exactly 0 on either side matches no case and adds nothing, as
				// does the first event, since lastX starts at 0.
				if (accelX > 0 && lastX < 0) {
					shakePower += accelX + Math.abs(lastX);
				}
				if (accelX > 0 && lastX > 0) {
					shakePower += accelX - lastX;
				}

				if (accelX < 0 && lastX < 0) {
					shakePower += Math.abs(lastX - accelX);
				}

			} else if (accelX < lastX) {

				if (accelX < 0 && lastX > 0) {

					shakePower += Math.abs(accelX) + lastX;
				}

				if (accelX > 0 && lastX > 0) {
					shakePower += lastX - accelX;
				}

				if (accelX < 0 && lastX < 0) {
					shakePower += Math.abs(accelX - lastX);
				}
			}

			// same for the Y reading
			if (accelY > lastY) {

				if (accelY > 0 && lastY < 0) {
					shakePower += accelY + Math.abs(lastY);
				}
				if (accelY > 0 && lastY > 0) {
					shakePower += accelY - lastY;
				}
				if (accelY < 0 && lastY < 0) {
					shakePower += Math.abs(lastY - accelY);

				}

			} else if (accelY < lastY) {

				if (accelY < 0 && lastY > 0) {
					shakePower += Math.abs(accelY) + lastY;
				}

				if (accelY > 0 && lastY > 0) {
					shakePower += lastY - accelY;
				}
				if (accelY < 0 && lastY < 0) {
					shakePower += Math.abs(accelY - lastY);
				}

			}

			// For example, X moving from -4 to 5 adds 9 and Y moving from 2 to -4 adds 6, for a
			// total of 15, so the bar rises. A total of exactly 14 neither raises nor drains it.
			if (shakePower > 14f) {
				shakeText.setVisibility(View.INVISIBLE);
				
				
				// The tick thread is started only on a strong shake after it was rebuilt: at a
				// round's first shake, or after the high-score dialog stopped it. startGame false
				// with no restart flag means it is already running.
				if (startGame && restartFromScoreDialog) {
					synchronized(this){
					running =true;}
					background.start();
					startGame = false;
					restartFromScoreDialog = false;
				} else if (startGame) {
					synchronized(this){
					running =true;}
					if(background.getState()!=Thread.State.RUNNABLE)
					background.start();
					startGame = false;
				} else if (restartFromScoreDialog) {

					synchronized(this){
					running =true;}
					background.start();

					restartFromScoreDialog = false;
				
					
				}
				
				// For a non-negative threshold this adds exactly 1. For example, 10 + 1.5 = 11.5,
				// which truncates to 11.
				threshold = (int) (threshold + 1.5);
				
				// The new params pin the bar to the parent's bottom right with the saved margins,
				// so only the height changes and the bar grows upward.
				RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
						progressBarWidth, (int) (threshold*progressTick));
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				newPbParam.bottomMargin = bottomMargin;
				newPbParam.rightMargin = rightMargin;
				progressbar.setLayoutParams(newPbParam);
				vibrator.vibrate(300);

			} else if (shakePower < 14f && tickTime > 1) {

				if (threshold > 0) {
					tickTime = 0;
					threshold--;
					RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
							progressBarWidth,(int) (threshold*progressTick));
					newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
					newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
					newPbParam.bottomMargin = bottomMargin;
					newPbParam.rightMargin = rightMargin;
					progressbar.setLayoutParams(newPbParam);
				}
			}

			// 400 steps is a full bar, since progressTick is the wrapper height divided by 400.
			if (threshold >= 400 && !gameOver) {

				// gameOver is set first so that later sensor events skip all of this block. The
				// round's tick thread is stopped, and a new, unstarted thread is prepared here for
				// the next round.
				gameOver = true;
				scoreTime = time;
				stopClock();
				final Runnable r = () -> {
while(running){
						
						try {
							Thread.sleep(10);
							handler.sendMessage(handler.obtainMessage());
						} catch (final InterruptedException e) {
						}
					
					}
				};
				
				background = new Thread(r);
				// Loads the stored table into scoreArray and playerArray. Missing entries read as
				// time 0 and an empty name.
				scores = getSharedPreferences("SCORES1", MODE_PRIVATE);
				for (int i = 0; i < scoreArray.length; i++) {
					int j = i + 1;
					scoreArray[i] = scores.getFloat("score" + j, 0.0f);
					playerArray[i] = scores.getString("player" + j, "");
				}
				mediaPlayer.start();
				vibrator.cancel();
				explosionView.setVisibility(View.VISIBLE);
				explosionAnimation.start();
				
				
				playerName
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView view,
							int actionId, KeyEvent event) {
						boolean handled = false;
						// The keyboard's Go action only hides the keyboard; saving is left to the
						// submit and share buttons.
						if (actionId == EditorInfo.IME_ACTION_GO) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									playerName.getWindowToken(), 0);
							handled = true;
						}

						return handled;
					}
				});
				// Lower times rank higher. A stored 0 is an empty place, which any time takes.
				scoreTime = time;
				for (int i = 0; i < scoreArray.length; i++) {

					// For example, a stored table of 500, 800, 0, 0, 0 and a time of 600: slot 0
					// holds 500, which is not above 600, so the no-place texts are set. Slot 1
					// holds 800, which is above 600, so the round takes place 2 and the table
					// becomes 500, 600, 800, 0, 0. A time equal to a stored one ranks below it.
					if (!(scoreTime < scoreArray[i]) && scoreArray[i] != 0) {
						showScore=false;
						score.setText(getResources().getString(
								R.string.no_score_text));
						score2.setText(UnitFormatter
								.formatScoreToString((int) scoreTime));
						submit.setText(getString(R.string.restart));
						findViewById(R.id.sharebutton).setVisibility(
								View.INVISIBLE);
						findViewById(R.id.name).setVisibility(View.GONE);
						score3.setVisibility(View.GONE);
					} else { // score
						showScore=true;
						yourPlace = i + 1;
						score.setText(getString(R.string.hi_score_text));
						score2.setText(getString(R.string.place) + " "
								+ yourPlace);
						score3.setVisibility(View.VISIBLE);
						findViewById(R.id.sharebutton).setVisibility(
								View.VISIBLE);

						score3.setText(UnitFormatter
								.formatScoreToString((int) scoreTime));

						// Shifts lower entries down one place, and the fifth entry drops off. The
						// new place keeps the previous occupant's name in playerArray; submitScore
						// writes the typed name under the player key for yourPlace.
						for (int k = scoreArray.length - 1; k > i; k--) {
							scoreArray[k] = scoreArray[k - 1];
							playerArray[k] = playerArray[k - 1];

						}
						scoreArray[i] = scoreTime;
						submit.setText(getString(R.string.subscore));
						findViewById(R.id.name).setVisibility(View.VISIBLE);
						break;
					}

				}
			
					// The overlay appears at once. The interstitial and the score form follow 3500
					// ms later on the main thread.
					overlay.setVisibility(View.VISIBLE);
					
				new Handler().postDelayed(() -> {
					interstitial(2, true,
							new AdListener() {

								@Override
								public void onAdLoaded() {
									super.onAdLoaded();
									// When an interstitial loads, the fizz sound stops.
									mediaPlayer.stop();
								}

								@Override
								public void onAdFailedToLoad(
										int errorCode) {
									super.onAdFailedToLoad(errorCode);
									hideLoader();
								}

								@Override
								public void onAdLeftApplication() {
									super.onAdLeftApplication();
									hideLoader();
								}
                            });
					scoreLayout.setVisibility(View.VISIBLE);

				}, 3500);

			}
		}

		lastX = event.values[0];
		lastY = event.values[1];

	}

	/**
	 * Click handler for the score form's share and submit buttons and for a quit button. scores is
	 * assigned only in the game-over block of onSensorChanged, so a round must have ended first.
	 */
	public void submitScore(View v) {
		if (v.getId() == R.id.sharebutton) {
				showScoreAfterShare = true;
			if (playerName.getText().toString().equals("")) {
				Toast.makeText(this, getString(R.string.enteryourname),
						Toast.LENGTH_LONG).show();
			} else {
				// The clock stopped at game over, so time still holds the finished round's score.
				int data = (int) time;
				text.setText(UnitFormatter.formatScoreToString(data));

				String shareString = getString(R.string.title)
						+ "\n"
						+ getString(R.string.message)
						+ "\n\n"
						+ UnitFormatter.formatScoreToString(data) + " "
						+ getString(R.string.units)
						+ getString(R.string.message1);
				String shareStringEmail = getString(R.string.share_mail_part1)
						+ "\n\n"
						+ UnitFormatter.formatScoreToString(data)
						+ " \n\n"
						+ getString(R.string.share_mail_part2);

				// Writes the whole re-ranked table, then overwrites the name at the round's place
				// with the typed name. commit writes synchronously before the round is reset.
				SharedPreferences.Editor spEditor = scores.edit();

				for (int i = 0; i < scoreArray.length; i++) {

					int j = i + 1;
					spEditor.putString("player" + j, playerArray[i]);
					spEditor.putFloat("score" + j, scoreArray[i]);

				}
				spEditor.putString("player" + yourPlace, playerName.getText()
						.toString());
				spEditor.commit();
				playerName.setText("");
				scoreLayout.setVisibility(View.INVISIBLE);
				overlay.setVisibility(View.INVISIBLE);
				explosionView.setVisibility(View.INVISIBLE);
				explosionAnimation.stop();
				restartDialogIsShown =false;
				// Resets to a new round waiting for its first strong shake: zero clock, empty bar
				// and startGame set.
				time = 0;
				text.setText("00:00:00");
				gameOver = false;
				startGame = true;
				threshold = 0;
				RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
						progressBarWidth, (int) (threshold*progressTick));
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				newPbParam.bottomMargin = bottomMargin;
				newPbParam.rightMargin = rightMargin;
				progressbar.setLayoutParams(newPbParam);
				
				Settings.share(this, getString(R.string.share), shareString,
						getString(R.string.title), shareStringEmail);

			}
		}
		// Same save and reset as sharing, but it then opens the high-score dialog only when this
		// round placed. A round that did not place asks for no name and saves nothing: the button
		// restarts.
		if (v.getId() == R.id.submit) {
			if (showScore && playerName.getText().toString().equals("")) {
				Toast.makeText(this, getString(R.string.enteryourname),
						Toast.LENGTH_LONG).show();
			} else {

				SharedPreferences.Editor spEditor = scores.edit();

				for (int i = 0; i < scoreArray.length; i++) {

					int j = i + 1;
					spEditor.putString("player" + j, playerArray[i]);
					spEditor.putFloat("score" + j, scoreArray[i]);

				}
				spEditor.putString("player" + yourPlace, playerName.getText()
						.toString());
				// The table is persisted only when the round placed. Otherwise the editor's
				// changes are discarded.
				if (showScore) spEditor.commit();
				playerName.setText("");
				scoreLayout.setVisibility(View.INVISIBLE);
				overlay.setVisibility(View.INVISIBLE);
				explosionView.setVisibility(View.INVISIBLE);
				explosionAnimation.stop();
				restartDialogIsShown =false;
				time = 0;
				text.setText("00:00:00");
				gameOver = false;
				startGame = true;
				threshold = 0;
				RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
						progressBarWidth, (int) (threshold*progressTick));
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				newPbParam.bottomMargin = bottomMargin;
				newPbParam.rightMargin = rightMargin;
				progressbar.setLayoutParams(newPbParam);
				isQuiting = false;
				// A placed round opens the high-score dialog. The dialog also stops and rebuilds
				// the tick thread, and closing it lets the next shake start that thread.
				if(showScore){
					showScore(scoreLayout);
				}else{
					shakeText.setVisibility(View.VISIBLE);
				}
			}
		} else if (v.getId() == R.id.quit) {
			restartDialogIsShown =false;
			
						isQuiting = true;
						Intent mainIntent = new Intent(GameActivity.this,
								MainActivity.class);
						startActivity(mainIntent);
						finish();
					}
		
	}

	/**
	 * Builds a restart-or-quit dialog that cannot be cancelled, so only its two buttons close it.
	 * It has no dismiss listener, so onDismiss does not run for it.
	 */
	public void showRestartDialog() {
		restartDialog = new Dialog(this);
		restartDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = restartDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		restartDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		restartDialog.setContentView(R.layout.restart);
		
		restartDialogIsShown =true;
		restartDialog.setCancelable(false);
		Button btnResume = (Button) restartDialog.findViewById(R.id.restart);

		Button btnQuit = (Button) restartDialog.findViewById(R.id.quit);
		btnResume.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {

				restartDialogIsShown =false;

				time = 0;
				// time is 0 here, so the text reads 0.00 in the default locale, rather than the
				// 00:00:00 set on the other reset paths.
				text.setText(String.format("%.2f", time));
				gameOver = false;
				startGame = true;
				threshold = 0;
				RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
						progressBarWidth, (int) (threshold*progressTick));
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				newPbParam.bottomMargin = bottomMargin;
				newPbParam.rightMargin = rightMargin;
				progressbar.setLayoutParams(newPbParam);
				scoreLayout.setVisibility(View.INVISIBLE);
				overlay.setVisibility(View.INVISIBLE);

				shakeText.setVisibility(View.VISIBLE);
				isQuiting = false;
				
				restartDialog.dismiss();
			}
		});

		btnQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartDialogIsShown =false;
				restartDialog.dismiss();
				isQuiting = true;
				// Finishes without starting another screen, unlike the quit paths that open
				// MainActivity first.
				GameActivity.this.finish();
			}
		});

		restartDialog.show();

	}

	@Override
	public void onStop() {
		super.onStop();
		sensorManager.unregisterListener(this);
	}

	/**
	 * Clears the loop flag, then waits for the tick thread to leave its loop, which takes at most
	 * about one 10 ms sleep. Interrupted joins are retried. A thread that was built but never
	 * started is not alive, so the join returns at once.
	 */
	private void stopClock() {
		synchronized(this){
		running = false;}
		while(true){
			try {
				background.join();
				break;
			} catch (InterruptedException e) {}
		}
	}

	Dialog scoreDialog;
	float scoreTime;

	/**
	 * Toggles the high-score dialog. Opening it snapshots the round and stops the tick thread, and
	 * a second call closes it instead.
	 */
	public void showScore(View v) {
		shakeText.setVisibility(View.INVISIBLE);
		if (restartButtonDialog != null && restartButtonDialog.isShowing()) {
			restartButtonDialog.dismiss();
		}

		if (!scoreDialogShown) {
			savedTime = time;
			savedThreshold = threshold;
			scoreDialogShown = true;
			// restartFromScoreDialog makes the next strong shake start the thread that onDismiss
			// builds when this dialog closes.
			restartFromScoreDialog = true;
			scoreDialog = new Dialog(this);
			scoreDialog.setOnDismissListener(this);
			Window window = scoreDialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			scoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			scoreDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			scoreDialog.setContentView(R.layout.score_dialog);
			RelativeLayout layer = (RelativeLayout) scoreDialog
					.findViewById(R.id.scorelayout);

			// A touch anywhere on the dialog closes it. Returning false lets the touch continue to
			// other listeners.
			layer.setOnTouchListener(new View.OnTouchListener() {
				@SuppressWarnings("deprecation")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					scoreDialog.dismiss();
					text.setText("");
					return false;
				}
			});
			TextView first = (TextView) scoreDialog
					.findViewById(R.id.score_1);
			TextView second = (TextView) scoreDialog
					.findViewById(R.id.score_2);
			TextView third = (TextView) scoreDialog
					.findViewById(R.id.score_3);
			TextView fourth = (TextView) scoreDialog
					.findViewById(R.id.score_4);
			TextView fifth = (TextView) scoreDialog
					.findViewById(R.id.score_5);

			TextView firstActualScore = (TextView) scoreDialog
					.findViewById(R.id.acualscore_1);
			TextView secondActualScore = (TextView) scoreDialog
					.findViewById(R.id.acualscore_2);
			TextView thirdActualScore = (TextView) scoreDialog
					.findViewById(R.id.acualscore_3);
			TextView fourthActualScore = (TextView) scoreDialog
					.findViewById(R.id.acualscore_4);
			TextView fifthActualScore = (TextView) scoreDialog
					.findViewById(R.id.acualscore_5);

			SharedPreferences loadPreferences = getSharedPreferences(
					"SCORES1", MODE_PRIVATE);
			// Reads the same player and score keys that submitScore writes, for places 1 to 5.
			for (int i = 0; i < 5; i++) {
				String player = "player" + (i + 1);
				String score = "score" + (i + 1);
				String loadedPlayer = loadPreferences.getString(player, "");
				float loadedScore = loadPreferences.getFloat(score, 0.0f);

				switch (i) {
				case 0:
					first.setText("1." + loadedPlayer);
					// A stored time of 0 is an empty place and shows no time.
					if (loadedScore == 0) {
						firstActualScore.setText("");
					} else {
						firstActualScore.setText(UnitFormatter
								.formatScoreToString((int) loadedScore));
					}

					break;
				case 1:
					second.setText("2." + loadedPlayer);
					if (loadedScore == 0) {
						secondActualScore.setText("");
					} else {
						secondActualScore.setText(UnitFormatter
								.formatScoreToString((int) loadedScore));
					}
					break;
				case 2:

					third.setText("3." + loadedPlayer);
					if (loadedScore == 0) {
						thirdActualScore.setText("");
					} else {
						thirdActualScore.setText(UnitFormatter
								.formatScoreToString((int) loadedScore));
					}
					break;
				case 3:
					fourth.setText("4." + loadedPlayer);
					if (loadedScore == 0) {
						fourthActualScore.setText("");
					} else {
						fourthActualScore.setText(UnitFormatter
								.formatScoreToString((int) loadedScore));
					}
					break;
				case 4:
					fifth.setText("5." + loadedPlayer);
					if (loadedScore == 0) {
						fifthActualScore.setText("");
					} else {
						fifthActualScore.setText(UnitFormatter
								.formatScoreToString((int) loadedScore));
					}
					break;

				}
			}

			highScore.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.button_anim));
			// Stops the tick thread as stopClock does, but also allows for background still being
			// null.
			synchronized(this){
			running = false;}
			while(true){
				try {
					if(background!=null){
					background.join();
					}
					break;
				} catch (InterruptedException e) {}
			}
			
			// While the end-of-round form is visible, the dialog is built and the flags are set,
			// but it is not shown.
			if(scoreLayout.getVisibility()!=View.VISIBLE)
			scoreDialog.show();
		} else {
			// On a second call, closes the dialog, which runs onDismiss and restores the snapshot.
			scoreDialog.dismiss();
			text.setText("00:00:00");
		}

	}

	/**
	 * Shared dismiss listener for the quit, pause, restart-button and high-score dialogs. The
	 * shake prompt is first shown or hidden, then the dismissed dialog decides how the round is
	 * restored.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (scoreLayout.getVisibility() == View.VISIBLE) {
			shakeText.setVisibility(View.INVISIBLE);
		} else if(restartDialogIsShown){
			shakeText.setVisibility(View.INVISIBLE);
		}else {
			shakeText.setVisibility(View.VISIBLE);
		}

	
		// Closing the quit dialog restores the snapshot with startGame set, and prepares a new
		// unstarted thread with running set, so the clock resumes on the next strong shake.
		if (dialog.equals(quitDialog)) {
			
			if (scoreLayout.getVisibility() != View.VISIBLE) {
				if (gameQuiting) {
					shakeText.setVisibility(View.INVISIBLE);
				} else {
					shakeText.setVisibility(View.VISIBLE);
				}

			}

			dialogIsShown = false;
			quitDialog.dismiss();
			startGame = true;
			time = savedTime;
			threshold = savedThreshold;
			RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
					progressBarWidth, (int) (threshold*progressTick));
			newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			newPbParam.bottomMargin = bottomMargin;
			newPbParam.rightMargin = rightMargin;
			progressbar.setLayoutParams(newPbParam);
			final Runnable r = () -> {
while(running){
					
					try {
						Thread.sleep(10);
						handler.sendMessage(handler.obtainMessage());
					} catch (final InterruptedException e) {
					}
				
				}
			};
			
			background = new Thread(r);
			
			synchronized (GameActivity.this) {
				running = true;
			}
			
		}

		// Closing the pause dialog redraws the bar from the current threshold and waits for a
		// shake. The thread was prepared in onResume or by the resume button.
		if (dialog.equals(restartFromPause)) {
			gameStoped = false;
			dialogIsShown = false;
			
			startGame = true;
			RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
					progressBarWidth, (int) (threshold*progressTick));
			newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			newPbParam.bottomMargin = bottomMargin;
			newPbParam.rightMargin = rightMargin;
			progressbar.setLayoutParams(newPbParam);
			
		}

		// The yes and no buttons remove this listener before dismissing, so this branch runs when
		// the dialog closes some other way, such as being cancelled or dismissed in onResume. It
		// restores the snapshot and prepares a fresh thread.
		if (dialog.equals(restartButtonDialog)) {

			if(!gameStoped ){
				dialogIsShown = false;
				gameStoped = false;
				
			}

		
			startGame = true;
			time = savedTime;
			threshold = savedThreshold;
			RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
					progressBarWidth, (int) (threshold*progressTick));
			newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			newPbParam.bottomMargin = bottomMargin;
			newPbParam.rightMargin = rightMargin;
			progressbar.setLayoutParams(newPbParam);
			final Runnable r = new Runnable() {
				public void run() {
while(running){
						
						try {
							Thread.sleep(10);
							handler.sendMessage(handler.obtainMessage());
						} catch (final InterruptedException e) {
						}
					
					}
				}
			};
			background = new Thread(r);
			synchronized (GameActivity.this) {
				running = true;
			}
		}else  if (scoreDialogShown && !dialogIsShown) {
			if (dialogIsShown && !gameStoped) {
				
				dialogIsShown = false;
				gameStoped = false;
			
			}

			scoreDialogShown = false;
			showScore=true;
			time = savedTime;
			threshold = savedThreshold;
			RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
					progressBarWidth, (int) (threshold*progressTick));
			newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			newPbParam.bottomMargin = bottomMargin;
			newPbParam.rightMargin = rightMargin;
			progressbar.setLayoutParams(newPbParam);
			final Runnable r = () -> {
while(running){
					
					try {
						Thread.sleep(10);
						handler.sendMessage(handler.obtainMessage());
					} catch (final InterruptedException e) {
					}
				
				}
			};
			background = new Thread(r);
			synchronized (GameActivity.this) {
				running = true;
			}
		} else if (scoreDialogShown && dialogIsShown) {

			// When another dialog is also marked as shown, only the high-score dialog's own
			// dismissal restores the round here.
			if (dialog.equals(scoreDialog)) {

		
				
				if (dialogIsShown && !gameStoped) {
					
					gameStoped = false;
				
				}

				scoreDialogShown = false;
			
				time = savedTime;
				threshold = savedThreshold;
				RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
						progressBarWidth, (int) (threshold*progressTick));
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				newPbParam.bottomMargin = bottomMargin;
				newPbParam.rightMargin = rightMargin;
				progressbar.setLayoutParams(newPbParam);
				final Runnable r = new Runnable() {
					public void run() {
while(running){
							
							try {
								Thread.sleep(10);
								handler.sendMessage(handler.obtainMessage());
							} catch (final InterruptedException e) {
							}
						
						}
					}
				};
				background = new Thread(r);
				synchronized (GameActivity.this) {
					running = true;
				}

			}

		}

	}

	@Override
	public void onBackPressed() {
		// When no round is under way, the tick thread is not running, so the quit dialog opens
		// without a snapshot. No restores savedTime and savedThreshold as they stand.
		if (startGame) {
			dialogIsShown = true;
			Button yes = (Button) quitDialog.findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					dialogIsShown = false;
					quitDialog.dismiss();
					// gameQuiting is set before finish, so the dismiss callback keeps the shake
					// prompt hidden.
					gameQuiting = true;
					finish();
				}
			});

			Button no = (Button) quitDialog.findViewById(R.id.no);
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (scoreLayout.getVisibility() != View.VISIBLE) {
						shakeText.setVisibility(View.VISIBLE);
					}
					dialogIsShown = false;
					quitDialog.dismiss();
					startGame = true;
					time = savedTime;
					threshold = savedThreshold;
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							progressBarWidth, (int) (threshold*progressTick));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
					params.bottomMargin = bottomMargin;
					params.rightMargin = rightMargin;
					progressbar.setLayoutParams(params);
					final Runnable r = new Runnable() {
						public void run() {
while(running){
								
								try {
									Thread.sleep(10);
									handler.sendMessage(handler.obtainMessage());
								} catch (final InterruptedException e) {
								}
							
							}
						}
					};
					background = new Thread(r);
					synchronized (GameActivity.this) {
						running = true;
					}
					
				
				}
			});

			quitDialog.show();

		} else {

			// Mid-round, the state is snapshotted and the tick thread stopped first so that "no"
			// can put the clock and bar back. Back is ignored while the score form is shown.
			if (scoreLayout.getVisibility() != View.VISIBLE) {
				savedTime = time;
				savedThreshold = threshold;
				stopClock();

				Button yes = (Button) quitDialog.findViewById(R.id.yes);
				yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dialogIsShown = false;

						quitDialog.dismiss();
						gameQuiting = true;
						finish();

					}
				});

				Button no = (Button) quitDialog.findViewById(R.id.no);
				no.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (scoreLayout.getVisibility() != View.VISIBLE) {
							shakeText.setVisibility(View.VISIBLE);
						}
						dialogIsShown = false;

						quitDialog.dismiss();

						startGame = true;
						time = savedTime;
						threshold = savedThreshold;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								progressBarWidth, (int) (threshold*progressTick));
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
						params.bottomMargin = bottomMargin;
						params.rightMargin = rightMargin;
						progressbar.setLayoutParams(params);
						final Runnable r = new Runnable() {
							public void run() {
while(running){
									
								
									try {
										Thread.sleep(10);
										handler.sendMessage(handler.obtainMessage());
									} catch (final InterruptedException e) {
									}
								
								}
							}
						};
						background = new Thread(r);
						synchronized (GameActivity.this) {
							running = true;
						}
					}
				});
				dialogIsShown = true;
				quitDialog.show();

			}
		
		}
	}

	/**
	 * Click handler for the on-screen restart button. It closes any open high-score dialog, then
	 * asks for confirmation unless another dialog or the score form is up.
	 */
	public void restartButton(View v) {

		restartButton.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.button_anim));
		shakeText.setVisibility(View.INVISIBLE);
		if (scoreDialog != null && scoreDialog.isShowing()) {
			scoreDialog.dismiss();
			text.setText("");
		}
		if (!dialogIsShown && scoreLayout.getVisibility() != View.VISIBLE) {


			restartButtonDialog = new Dialog(this);
			restartButtonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			restartButtonDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Window window = restartButtonDialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			restartButtonDialog.setContentView(R.layout.restartbuttondialog);
			restartButtonDialog.setOnDismissListener(this);
			dialogIsShown = true;
			// Snapshots the round and stops the tick thread before the dialog opens, so that "no"
			// can continue the same round.
			savedTime = time;
			savedThreshold = threshold;

			synchronized (GameActivity.this) {
				running = false;
			}
			while (true) {
				try {
					background.join();
					break;
				} catch (InterruptedException e) {
				}
			}

			Button yes = (Button) restartButtonDialog
					.findViewById(R.id.yes);
			yes.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					// Yes starts a new round from zero with a fresh thread that the first strong
					// shake starts. The listener is removed before dismissing, so onDismiss cannot
					// put the old snapshot back over this reset.
					gameOver = false;
					explosionView.setVisibility(View.INVISIBLE);
					dialogIsShown = false;

					time = 0;
					text.setText("00:00:00");
					startGame = true;
					threshold = 0;
					RelativeLayout.LayoutParams newPbParam = new RelativeLayout.LayoutParams(
							progressBarWidth, (int) (threshold*progressTick));
					newPbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
					newPbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
					newPbParam.bottomMargin = bottomMargin;
					newPbParam.rightMargin = rightMargin;
					progressbar.setLayoutParams(newPbParam);
					shakeText.setText(getText(R.string.shake));
					shakeText.setVisibility(View.VISIBLE);
					scoreLayout.setVisibility(View.INVISIBLE);
					overlay.setVisibility(View.INVISIBLE);
					
					isQuiting = false;
					final Runnable r = new Runnable() {
						public void run() {
							while(running){
								
								try {
									Thread.sleep(10);
									handler.sendMessage(handler.obtainMessage());
								} catch (final InterruptedException e) {
								}
							
							}
						}
					};
					
					background = new Thread(r);
					synchronized (GameActivity.this) {
						running = true;
					}
					restartButtonDialog.setOnDismissListener(null);
					restartButtonDialog.dismiss();
				}
			});

			Button no = (Button) restartButtonDialog
					.findViewById(R.id.no);
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No restores the snapshot and prepares a fresh thread, also with the listener
					// removed, so onDismiss does not repeat the restore.
					if (scoreLayout.getVisibility() != View.VISIBLE) {
						shakeText.setVisibility(View.VISIBLE);
					}
					dialogIsShown = false;

					startGame = true;
					time = savedTime;
					threshold = savedThreshold;
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							progressBarWidth, (int) (threshold*progressTick));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
					params.bottomMargin = bottomMargin;
					params.rightMargin = rightMargin;
					progressbar.setLayoutParams(params);
					restartButtonDialog.setOnDismissListener(null);
					final Runnable r = new Runnable() {
						public void run() {
							while(running){
								
								try {
									Thread.sleep(10);
									handler.sendMessage(handler.obtainMessage());
								} catch (final InterruptedException e) {
								}
							
							}
						}
					};
					background = new Thread(r);
					synchronized (GameActivity.this) {
						running = true;
					}
					
					restartButtonDialog.dismiss();

				}
			});

			restartButtonDialog.show();

		}
		
	}

	@Override
	protected boolean showBackPressAgainMessage() {
		return true;
	}

	@Override
	protected boolean hideBannerOffline() {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// gameStoped is always saved as true, so a recreated screen offers the pause dialog in
		// onResume, which runs after the restore.
		savedInstanceState.putBoolean("gameStoped", true);
		savedInstanceState.putInt("savedThreshold", savedThreshold);
		savedInstanceState.putFloat("savedTime", savedTime);
		// The share flag is saved under the key showScore, and onRestoreInstanceState reads it
		// back from that key.
		savedInstanceState.putBoolean("showScore", showScoreAfterShare);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("ON RESUME iNSTANCE", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		// Only the time and bar are restored here, into the snapshot that onResume puts back.
		gameStoped = savedInstanceState.getBoolean("gameStoped");
		savedTime = savedInstanceState.getFloat("savedTime", 0);
		savedThreshold = savedInstanceState.getInt("savedThreshold", 0);
		showScoreAfterShare = savedInstanceState.getBoolean("showScore");
		// Reopens the high-score dialog if the player had shared before the screen was recreated.
		if (showScoreAfterShare) {
			showScore(scoreLayout);
		}
		shakeText.setVisibility(View.VISIBLE);

	}

	/**
	 * Accuracy changes are ignored; only the readings in onSensorChanged matter.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Chooses the banner height from the screen height in dp: 90 dp above 720, 50 dp from 400 to
	 * 720, and 32 dp below 400. It returns pixels. For example, 1920 px at density 3 is 640 dp,
	 * which gives 50 dp, or 150 px.
	 */
	private int getBannerHeight() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int height = Math.round(metrics.heightPixels / metrics.density);
		int bannerDp = 32;

		if (height > 720) {
			bannerDp = 90;
		} else if (height >= 400) {
			bannerDp = 50;
		}

		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				bannerDp, metrics));
	}

}
