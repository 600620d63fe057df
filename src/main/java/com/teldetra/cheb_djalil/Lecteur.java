/*
 * Streams a playlist whose XML address arrives in the launching Intent under "monurl", shows it as
 * a list, and plays one song at a time. onCreate hides the list behind a progress view and starts
 * BackgroundAsyncTask, which downloads and parses title/url pairs off the main thread. Its
 * onPostExecute then fills the list and calls startPlaying. startPlaying prepares the shared
 * MediaPlayer for the current index, and primarySeekBarProgressUpdater then reposts itself every
 * second to move the seek bar, show elapsed time and advance when a song ends. Buttons and list
 * taps share sdrPlayer, actuelPosition (read modulo the list size) and the aleatoir shuffle flag,
 * and a song-change counter shows an interstitial ad on every fourth counted change.
 */
package com.teldetra.cheb_djalil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.teldetra.cheb_djalil.adapters.ListAdapter;
import com.teldetra.cheb_djalil.myModels.Chanson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Registers itself as the audio-focus listener in onCreate and gives focus back in onDestroy.
 */
public class Lecteur extends Activity implements AudioManager.OnAudioFocusChangeListener  {

	/**
	 * Stays empty until onPostExecute replaces it with the parsed songs.
	 */
	List<Chanson> mobileArray = new ArrayList<Chanson>();

	ListAdapter adapter;

	ListView listView;
	
	int albumId;
	
	/**
	 * Index of the current song. Next and auto-advance only increment it, so readers take it
	 * modulo the list size: with 10 songs, 10 maps to row 0.
	 */
	int actuelPosition;
	
	ImageView imgNext, imgPrev, imgplay, imgHome, imgAleatoir;

	private final Handler handler = new Handler();
	
	private int selectionColor;

	MediaPlayer sdrPlayer;
	

Uri myUri ;
private AudioManager mAudioManager;
String xmlPath;
TextView txtstarttime, txtendtime;
SeekBar seekbar;

/**
 * Duration of the prepared song, refreshed in startPlaying, the play button and focus changes;
 * both the seek touch handler and the progress computation divide by it.
 */
private int mediaFileLengthInMilliseconds;
/**
 * Shuffle flag: set by the shuffle button and cleared by list taps, next and previous. While set,
 * each startPlaying, including the automatic one at a song's end, picks a random index.
 */
boolean aleatoir;
View selectedView ;
/**
 * The single pending progress update posted on handler; onDestroy removes it.
 */
Runnable notification;
MediaPlayer.OnBufferingUpdateListener buffering;

protected XmlPullParser parser;
protected XmlPullParserFactory xmlPullParserFactory;

InterstitialAd mInterstitialAd;
private AdView mAdView;
/**
 * Counts song changes for afficher; starts at 1 and is reset to 1 when an ad is requested.
 */
int nombredechanson;


@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_lecteur);

	Intent intent = getIntent();
	xmlPath =  intent.getStringExtra("monurl");

	System.out.println("11111111111111111111111111111111111111111" + xmlPath);

	// The list, controls and seek bar stay hidden behind the progress view until onPostExecute
	// swaps them.
	findViewById(R.id.mobile_list).setVisibility(View.GONE);
	findViewById(R.id.simo).setVisibility(View.GONE);
	findViewById(R.id.seekbar).setVisibility(View.GONE);
	findViewById(R.id.progress).setVisibility(View.VISIBLE);
	
	nombredechanson = 1;
	selectionColor = Color.parseColor("#40000000");
	
	txtstarttime = findViewById(R.id.xstarttimer);
	txtendtime = findViewById(R.id.xendtimer);
	seekbar = findViewById(R.id.seekBar1);

	imgplay = this.findViewById(R.id.imgbtnplypause);
	imgNext = this.findViewById(R.id.nextBtn);
	imgPrev = this.findViewById(R.id.prevBtn);
	imgAleatoir = this.findViewById(R.id.aleatoirBtn);
	imgHome = this.findViewById(R.id.homeBtn);


	mAdView = findViewById(R.id.banner1);
	AdRequest adRequest = new AdRequest.Builder().build();
	mAdView.loadAd(adRequest);

	// Only configured here; afficher loads it later.
	mInterstitialAd = new InterstitialAd(this);
	mInterstitialAd.setAdUnitId(getString(R.string.myInter));


	mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	// Focus changes are delivered to onAudioFocusChange.
	mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
	        AudioManager.AUDIOFOCUS_GAIN);

	try {
		xmlPullParserFactory = XmlPullParserFactory.newInstance();
		xmlPullParserFactory.setNamespaceAware(false);
		
		parser = xmlPullParserFactory.newPullParser() ;
	} catch (XmlPullParserException e) {
		e.printStackTrace();
	}

	// Initial player; each song change stops, releases and replaces it.
	sdrPlayer = new MediaPlayer();

	listView = findViewById(R.id.mobile_list);
	
	
	BackgroundAsyncTask backgroundAsyncTask = new BackgroundAsyncTask();
	// Passes this activity as the Context for the adapter, then the playlist URL; the list fills
	// in onPostExecute.
	backgroundAsyncTask.execute(this, xmlPath);

	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			aleatoir = false;
			
			System.out.println("==========================POSITION DU LECTEUR====================" + position);

			// Counts the change toward the ad shown by afficher.
			nombredechanson++;
			afficher();

			// setDataSource in startPlaying needs a player with no source yet, and startPlaying
			// itself only replaces a player that is still playing.
			sdrPlayer.stop();
			sdrPlayer.release();
			sdrPlayer = new MediaPlayer();	

			selectedView =  getViewByPosition( position,  listView);
			selectedView.setBackgroundColor(selectionColor);

			actuelPosition = position;
			
			startPlaying();
		}
	});
	
		
	seekbar.setOnTouchListener(new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(sdrPlayer.isPlaying()){
			SeekBar sb = (SeekBar) v;
			// Progress is a percent: for a 245000 ms song with the thumb at 40, (245000 / 100) *
			// 40 = 98000 ms. Integer division drops up to 99 ms of the length.
			int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();		
			sdrPlayer.seekTo(playPositionInMillisecconds);
			}
			// Returning false lets the SeekBar still handle the touch and move its thumb.
			return false;
		}
		
	});
	
	
	// startPlaying hands this listener on to every player that plays.
	buffering = new MediaPlayer.OnBufferingUpdateListener(){

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Percent buffered, on the same 0 to 100 scale as the primary progress.
			seekbar.setSecondaryProgress(percent);
		}
		
	};


	imgNext.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			aleatoir = false;
			
			sdrPlayer.stop();
			sdrPlayer.release();
			sdrPlayer = new MediaPlayer();

			// Left unbounded; readers wrap it modulo the list size.
			actuelPosition++;
			nombredechanson++;
			afficher();

			Toast.makeText(getBaseContext(), "التالي", Toast.LENGTH_SHORT).show();
			startPlaying();
		}
	});

	imgPrev.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			aleatoir = false;
			sdrPlayer.stop();
			sdrPlayer.release();
			sdrPlayer = new MediaPlayer();

			// Wraps from the first song to the last.
			if(actuelPosition == 0)
				actuelPosition = mobileArray.size()-1 ;
			else 
				actuelPosition--;

			nombredechanson++;
			afficher();

			Toast.makeText(getBaseContext(), "السابق", Toast.LENGTH_SHORT).show();
			startPlaying();
		}
	});

	imgAleatoir.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			sdrPlayer.stop();
			sdrPlayer.release();
			sdrPlayer = new MediaPlayer();
			// Stays set after this song, so automatic advances keep shuffling until next, previous
			// or a list tap clears it.
			aleatoir = true;
			Toast.makeText(getBaseContext(), "تشغيل عشوائي", Toast.LENGTH_SHORT).show();
			startPlaying();
		}
	});

	imgHome.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent Revenir = new Intent(Lecteur.this, MainActivity.class);
			// The player is released later in onDestroy.
			sdrPlayer.stop();
			startActivity(Revenir);
			finish();

		}
	});

	imgplay.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {

			// Refreshes the end-time label before toggling play and pause.
			mediaFileLengthInMilliseconds = sdrPlayer.getDuration(); // gets the song length in milliseconds from URL
			int seconds = (mediaFileLengthInMilliseconds/1000) % 60;
			int minutes = (mediaFileLengthInMilliseconds/(60*1000)) % 60;

			// For example, 245000 ms gives 4 min 5 s, shown as "04.05". Minutes are taken modulo
			// 60, so hours are dropped.
			String time = pad(minutes) + "." + pad(seconds);

			txtendtime.setText(time);

			if(!sdrPlayer.isPlaying()){
				sdrPlayer.start();
				imgplay.setImageResource(R.drawable.pause_btn);
				Toast.makeText(getBaseContext(), "تشغيل", Toast.LENGTH_SHORT).show();

				// remove animation
				txtstarttime.clearAnimation();

			}else {
				sdrPlayer.pause();
				// add animation
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				// Blinks the elapsed time while paused: fades in over 100 ms after a 20 ms offset,
				// repeating until the play branch clears it.
				anim.setDuration(100);
				anim.setStartOffset(20);
				anim.setRepeatCount(Animation.INFINITE);
				txtstarttime.startAnimation(anim);

				imgplay.setImageResource(R.drawable.play_btn);
				Toast.makeText(getBaseContext(), "إيقاف", Toast.LENGTH_SHORT).show();

			}

			// When paused this redraws once only, since the update loop reposts itself only while
			// playing.
			primarySeekBarProgressUpdater();

		}
	});

}


/**
 * Downloads and parses the playlist off the main thread; params are the Context, then the URL
 * string.
 */
private class BackgroundAsyncTask extends AsyncTask< Object , Void , List<Chanson>> {    

	Context context;
	

	@Override       
	protected List<Chanson> doInBackground( Object... params ) {
		
		context = (Context) params[0];
		
		URL url = null;
		// An IO or parse failure leaves this empty, and onPostExecute then leaves the loading view
		// up.
		List<Chanson> returnedResult = new ArrayList<Chanson>();
		try {
			url = new URL((String) params[1]);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		System.out.println(params[1] + "3333333333333333333333333333333333333333333" + url  );
		try{
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Gives up after 20 s connecting or 10 s without data.
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(20000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true); 
			conn.connect(); 
            InputStream is = conn.getInputStream();



			try {
				// Reuses the parser built in onCreate; a null encoding lets the parser detect it.
				parser.setInput(is, null);
				// parse xml
				returnedResult = getLoadedXmlValues(parser);
			} finally {
				// Closes the stream and connection whether or not parsing succeeded.
				is.close();
				conn.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
			

		} catch (XmlPullParserException e) {
			e.printStackTrace();

		}   

		return returnedResult;       
	}

	@Override
	protected void onPostExecute( List<Chanson> maList ) 
	{       
		super.onPostExecute(maList);
		// Skips empty results and an activity already destroyed, whose views must not be touched.
		if(!maList.isEmpty() && !isDestroyed()){
			
		mobileArray = new ArrayList<Chanson>();
		mobileArray.addAll(maList);
		adapter = new ListAdapter(context, R.layout.activity_listview, mobileArray);	
		listView.setAdapter(adapter);
		
		findViewById(R.id.mobile_list).setVisibility(View.VISIBLE);
		findViewById(R.id.simo).setVisibility(View.VISIBLE);
		findViewById(R.id.seekbar).setVisibility(View.VISIBLE);
		findViewById(R.id.progress).setVisibility(View.GONE);
		
		// actuelPosition is still 0 unless a control changed it, so the first song is highlighted
		// and played.
		selectedView = getViewByPosition( actuelPosition % mobileArray.size() ,  listView);
		selectedView.setBackgroundColor(selectionColor);
		
		
		startPlaying();
		}


	}

	/**
	 * 
	 * Reads the song title/url pairs from the XML feed
	 * 
	 */

	private List<Chanson>  getLoadedXmlValues(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		int eventType = parser.getEventType();
		
		List<Chanson>  chansons = new ArrayList<Chanson>();
		// Filled across events: title and url may come in either order, and once both are set the
		// song is stored and a new one begun. A repeated tag before its partner overwrites the
		// earlier value, and a trailing incomplete song is dropped.
		Chanson chanson = new Chanson();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("titre")) {
					// nextText leaves the parser on the matching end tag, so the next() below
					// moves past it.
					String title = parser.nextText();
					chanson.setTitre(title.trim());
				} else if (name.equals("url")) {
					String url = parser.nextText();
					chanson.setUrl(url.trim());
				}
			}
			if(chanson.getTitre()!= null && chanson.getUrl()!= null){
				chansons.add(chanson);
				chanson = new Chanson();
			}
			
			eventType = parser.next();
			
		}
		
		return chansons;

	} 



} 

@Override
public void onDestroy() {
	super.onDestroy();
	// Removes the pending update first so it cannot run against the released player.
	handler.removeCallbacks(notification);
	sdrPlayer.release();
	mAudioManager.abandonAudioFocus(this);

}


/* Method ==>  Start Playing  */
private void startPlaying()
{ 
	
	// Random index in [0, size), replacing the one set by next or previous.
	if(aleatoir){
		Random r = new Random();
		actuelPosition = r.nextInt(mobileArray.size());
	}
	
	
	// The modulo wraps the unbounded index: with 10 songs, 12 plays row 2.
	myUri = Uri.parse(mobileArray.get(actuelPosition % mobileArray.size()).getUrl()) ;
	
	       
	// A player still playing is replaced here; paused ones are replaced by the callers.
	if(sdrPlayer.isPlaying())
	{
		sdrPlayer.stop();
		sdrPlayer.release();
		sdrPlayer = new MediaPlayer();
	}
		try {
		

			sdrPlayer.setOnBufferingUpdateListener(buffering);
			sdrPlayer.setDataSource(this, myUri);
			sdrPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepare is synchronous, so this returns once the stream is ready or throws.
			sdrPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// An unprepared player cannot start.
			return;
		}

	
		// Clears every row's highlight before marking the current one.
		for (int j = 0; j < mobileArray.size(); j++) {
		selectedView = getViewByPosition( j,  listView);
		selectedView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	selectedView = getViewByPosition( actuelPosition % mobileArray.size(),  listView);
	selectedView.setBackgroundColor(selectionColor);
	
	mediaFileLengthInMilliseconds = sdrPlayer.getDuration(); // gets the song length in milliseconds from URL
	int seconds = (mediaFileLengthInMilliseconds/1000) % 60;
	int minutes = (mediaFileLengthInMilliseconds/(60*1000)) % 60;

	String time = pad(minutes) + "." + pad(seconds);

	txtendtime.setText(time);
	sdrPlayer.start();
	imgplay.setImageResource(R.drawable.pause_btn);
	txtstarttime.clearAnimation();
	// Starts the update loop for the new song.
	primarySeekBarProgressUpdater();   
}

 @Override
 public void onBackPressed() {
     super.onBackPressed();
     startActivity(new Intent(this, MainActivity.class));
     finish();
 }

 

 @Override
 public boolean onKeyDown(int keycode, KeyEvent e) {
     switch(keycode) {
         case KeyEvent.KEYCODE_BACK:
        		Intent Revenir = new Intent(Lecteur.this, MainActivity.class);
        		sdrPlayer.stop();
     			startActivity(Revenir);
     			finish();
     			return true;
     	default:
     		return super.onKeyDown(keycode, e);
     }

}

/**
 * Returns the on-screen child for a visible row; for any other row it asks the adapter for a new
 * view not attached to the list. Example: with rows 3 to 8 visible, pos 5 gives child 2.
 */
public View getViewByPosition(int pos, ListView listView) {
	final int firstListItemPosition = listView.getFirstVisiblePosition();
	final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	if (pos < firstListItemPosition || pos > lastListItemPosition ) {
		return listView.getAdapter().getView(pos, null, listView);
	} else {
		final int childIndex = pos - firstListItemPosition;
		return listView.getChildAt(childIndex);
	}
}

@Override
public void onAudioFocusChange(int focusChange) {
	

	// Refreshes the end-time label before handling the change.
	mediaFileLengthInMilliseconds = sdrPlayer.getDuration(); // gets the song length in milliseconds from URL
	int seconds = (mediaFileLengthInMilliseconds/1000) % 60;
	int minutes = (mediaFileLengthInMilliseconds/(60*1000)) % 60;

	String time = pad(minutes) + "." + pad(seconds);

	txtendtime.setText(time);

	
	switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// resume playback at full volume, also after ducking
			sdrPlayer.setVolume(1.0f, 1.0f);
			sdrPlayer.start();
			imgplay.setImageResource(R.drawable.pause_btn);
			// remove animation
			txtstarttime.clearAnimation();
			primarySeekBarProgressUpdater();
		break;
	
		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time:
			// pause playback
			sdrPlayer.pause();
			// add animation
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(100);
			anim.setStartOffset(20);
			anim.setRepeatCount(Animation.INFINITE);
			txtstarttime.startAnimation(anim);

			imgplay.setImageResource(R.drawable.play_btn);

			primarySeekBarProgressUpdater();
			break;
	
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus for a short time, but we have to stop
			// playback. We don't release the media sdrPlayer because playback
			// is likely to resume
			if (sdrPlayer.isPlaying()) {
				sdrPlayer.pause();}
			break;
	
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time, but it's ok to keep playing
			// at an attenuated level
			if (sdrPlayer.isPlaying()){ 
				// Lowered to 10 percent; the GAIN case restores full volume.
				sdrPlayer.setVolume(0.1f, 0.1f);}
			break;
	}
}

/**
 * Shows only an ad that has finished loading.
 */
private void showInterstitial() {
	if (mInterstitialAd.isLoaded()) {
		mInterstitialAd.show();
	}
}

/**
 * Called after each counted song change. The counter starts at 1 and rises by one per change, so
 * the fourth change brings it to 5, requests an ad and resets it to 1; the ad is shown from
 * onAdLoaded.
 */
private void afficher(){
	if(nombredechanson == 5){
 		AdRequest adRequest1 = new AdRequest.Builder().build();
 		mInterstitialAd.loadAd(adRequest1);
 		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				showInterstitial();
			}
		});
 		nombredechanson=1;
	}
	
}

/**
 * Method which updates the SeekBar primary progress by current song playing
 * position
 */
private void primarySeekBarProgressUpdater() {

	selectedView = getViewByPosition( actuelPosition % mobileArray.size() ,  listView);
	selectedView.setBackgroundColor(selectionColor);
	
	
	// For 98000 ms played of 245000, 0.4 * 100 gives 40.
	seekbar.setProgress((int)(((float)sdrPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100)); // This math construction give a percentage of "was playing"/"song length"
	// Treats the last second as the end: counts the change, advances and starts the next song,
	// which re-enters this method for that song.
	if (sdrPlayer.getCurrentPosition() + 1000 >= mediaFileLengthInMilliseconds) {

		nombredechanson++;
		afficher();
		
		actuelPosition++;

		Toast.makeText(getBaseContext(), "التالي", Toast.LENGTH_SHORT).show();
		startPlaying();

	}
	if (sdrPlayer.isPlaying()) {
		// Only one update stays pending: a song change or a new song at the end replaces it.
		handler.removeCallbacks(notification);
		notification = new Runnable() {
			@Override
			public void run() 
			{
			primarySeekBarProgressUpdater();
			
			// Elapsed time is read after the progress call, which may already have moved on to the
			// next song.
			int elapsed = sdrPlayer.getCurrentPosition();
			int elapsedSeconds = (elapsed/1000) % 60;
			int elapsedMinutes = (elapsed/(60*1000)) % 60;
			

			// Minutes and seconds are padded to two digits. For example, 65000 ms shows "01.05".
			String elapsedTime = pad(elapsedMinutes) + "." + pad(elapsedSeconds);

			txtstarttime.setText(elapsedTime);
			}
		};
		handler.postDelayed(notification, 1000);
	}
}
/**
 * Pads to two digits: 5 gives "05" and 12 gives "12".
 */
private String pad(int number) {
	
	if (number >= 10) {
		return String.valueOf(number);
	}
	return "0"+String.valueOf(number);
	
}


}
