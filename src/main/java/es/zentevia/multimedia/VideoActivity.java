/*
 * Plays a video file whose path arrives as the "path" intent extra, driven by play, pause and stop
 * action-bar items, with a seek bar and two time labels. onCreate binds the views and gives the
 * VideoView its path. The menu is built later in onCreateOptionsMenu and kept in m, and the play,
 * pause and stop methods use it to show and hide items. While playing, mUpdateTimeTask reposts
 * itself on mHandler every 100 ms to refresh the labels and the bar. Touching the bar suspends
 * that loop, releasing it seeks and restarts it, and onDestroy removes it.
 */
package es.zentevia.multimedia;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import es.zentevia.enquestaudit.R;
import es.zentevia.fragments.Flujo;
import es.zentevia.utilidades.Utilidades;

public class VideoActivity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener{
	private static final String tag=Flujo.class.getName();
	protected Menu m;
	protected VideoView mVideoView; 
	protected String path;
	protected SeekBar songProgressBar;
	protected Handler mHandler=new  Handler();
	/**
	 * True only after stopVideo; playVideo checks it because a VideoView released by stopPlayback
	 * must be given its path again before start.
	 */
	protected boolean stopped=false;
	protected TextView songTotalDurationLabel,songCurrentDurationLabel;
	protected Utilidades ut=new  Utilidades();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multimedia_video);
		path = getIntent().getStringExtra("path");
		Log.i(tag,"path "+path);
		ActionBar ab=getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		mVideoView = (VideoView)findViewById(R.id.surface_view);
		mVideoView.setVideoPath(path);
		songProgressBar=(SeekBar)findViewById(R.id.songProgressBar);
		songCurrentDurationLabel=(TextView)findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel=(TextView)findViewById(R.id.songTotalDurationLabel);
		songProgressBar.setProgress(0);
		// The bar runs from 0 to 100, so its progress is a percentage of the duration, not a
		// position in milliseconds.
		songProgressBar.setMax(100);	
		songProgressBar.setOnSeekBarChangeListener(this);	
	}

	protected void playVideo() {
		try {
			// m is only set in onCreateOptionsMenu; if it is still null the exception lands in the
			// catch below, which stops playback. Item 0 is hidden, and items 1 and 2 are shown and
			// enabled again after onOptionsItemSelected disabled the chosen item.
			m.getItem(0).setVisible(false);
			m.getItem(1).setVisible(true);
			m.getItem(1).setEnabled(true);
			m.getItem(2).setVisible(true);
			m.getItem(2).setEnabled(true);

			if (stopped) {
				mVideoView.setVideoPath(path);
			}
			stopped = false;
			mVideoView.start();
			mVideoView.requestFocus();
			// Starts the 100 ms refresh loop; the task keeps reposting itself until it is removed.
			this.updateProgressBar();
		} catch (Exception e) {
			Log.e(tag, "Play error: " + e.getMessage(), e);
			if (mVideoView != null) {
				mVideoView.stopPlayback();
			}
		}
	}
	
	protected void pauseVideo() {
		try {
			if (mVideoView!=null) {
				m.getItem(0).setVisible(true);
				m.getItem(0).setEnabled(true);
				m.getItem(1).setVisible(false);
				stopped = false;
				mVideoView.pause();
			} 
		} catch (Exception e) {
			Log.e(tag, "Pause error: " + e.getMessage(), e);
			if (mVideoView != null) {
				mVideoView.stopPlayback();
			}
		}
	}
	
	protected void stopVideo() {
		try {
			if (mVideoView !=null) {
				m.getItem(0).setVisible(true);
				m.getItem(0).setEnabled(true);
				m.getItem(1).setVisible(false);
				m.getItem(2).setVisible(false);
				// Marks the view as released, so the next playVideo reloads path before starting.
				stopped = true;
				mVideoView.stopPlayback();
				
			} 
		} catch (Exception e) {
			Log.e(tag, "Pause error: " + e.getMessage(), e);
			if (mVideoView != null) {
				mVideoView.stopPlayback();
			}
		}
	}
	
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	/**
	 * Runs on the thread that created mHandler, the activity's main thread, so it may touch the
	 * views directly.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		   @Override
		   public void run() {
		    	   long totalDuration = mVideoView.getDuration();
		    	   long currentDuration = mVideoView.getCurrentPosition();

		    	   // Displaying Total Duration time
		    	   songTotalDurationLabel.setText(""+ut.milliSecondsToTimer(totalDuration));
		    	   // Displaying time completed playing
		    	   songCurrentDurationLabel.setText(""+ut.milliSecondsToTimer(currentDuration));
		    	   
		    	   // Updating progress bar
		    	   int progress = (int)(ut.getProgressPercentage(currentDuration, totalDuration));
		    	   songProgressBar.setProgress(progress);
		    	   
		    	   
		    	   // Running this thread after 100 milliseconds
		    	   mHandler.postDelayed(this, 100);
		   }
		};

	
	/**
	 * Left empty because the position changes only when the user lets go, in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromTouch) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.i(tag,"onStartTrackingTouch");
		// remove message Handler from updating progress bar
		   mHandler.removeCallbacks(mUpdateTimeTask);
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.i(tag,"onStopTrackingTouch");
		// Stops the loop again before seeking, so it cannot overwrite the bar with the old
		// position in between.
		mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = mVideoView.getDuration();
		  int currentPosition = ut.progressToTimer(seekBar.getProgress(), totalDuration);
		  // forward or backward to certain seconds
		  mVideoView.seekTo(currentPosition);
		// update timer progress again
		updateProgressBar();
		
	}

	@Override
	protected void onDestroy() {
		// Removing the task keeps it from touching the views after the activity is gone.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}

	//**************************************MENU*****************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.video, menu);
		m=menu;
		// Only the first item shows at first; the other two appear once playVideo runs.
		m.getItem(1).setVisible(false);
		m.getItem(2).setVisible(false);
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every chosen item is disabled first, Up included; the play, pause and stop handlers
		// enable the items that apply next.
		item.setEnabled(false);
		if (item.getItemId()== android.R.id.home) {
			onBackPressed();
		}
		else if (item.getItemId() == R.id.playvideo) {
			playVideo();
		}
		else if (item.getItemId() == R.id.pausevideo) {
			pauseVideo();
		}
		else if (item.getItemId() == R.id.stopvideo) {
			stopVideo();
		}
		return super.onOptionsItemSelected(item);
	}
}
