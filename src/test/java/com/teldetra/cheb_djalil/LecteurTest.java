/*
 * Tests Lecteur under Robolectric against a two-song feed served from a local HTTP server. Before
 * each test, serveFeed makes async tasks run inline, gives every data source a length of 245000 ms
 * and starts the server on a free port. Tests drive the screen through start, click and idleFor,
 * each of which also runs the main looper's pending work. They then read back the player's data
 * source, the row highlight, button drawables, timer texts, toasts and the "Ads" log. stopServer
 * closes the server after each test, and some tests stop it earlier.
 */
package com.teldetra.cheb_djalil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LecteurTest {

	/**
	 * These addresses are never fetched; the media player shadow only compares them as data
	 * sources.
	 */
	static final String UN = "http://127.0.0.1/un.mp3";
	static final String DEUX = "http://127.0.0.1/deux.mp3";
	// The second song is nested deeper and gives its url before its titre.
	static final String FEED = "<chansons><chanson><titre> Un </titre><url>" + UN + "</url></chanson>"
			+ "<album><chanson><url>" + DEUX + "</url><titre>Deux</titre></chanson></album></chansons>";
	/**
	 * 245000 ms is 4 min 5 s, which the end timer shows as "04.05".
	 */
	static final int LENGTH = 245000;

	HttpServer server;
	String feedUrl;
	ActivityController<Lecteur> controller;
	Lecteur lecteur;

	@Before
	public void serveFeed() throws Exception {
		// Work handed to an async task's executor runs at once on the calling thread, so the feed
		// is fetched and parsed during start.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		// Port 0 lets the system pick a free port, which is read back for feedUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/chansons.xml", exchange -> {
			byte[] body = FEED.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/chansons.xml";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	Lecteur start(String url) {
		// setup takes the activity through create, start and resume; the following idle runs
		// messages they posted.
		controller = Robolectric.buildActivity(Lecteur.class, new Intent().putExtra("monurl", url)).setup();
		lecteur = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return lecteur;
	}

	void click(int id) {
		lecteur.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Counts changes of the elapsed-time text over the given span; the watcher stays attached, so
	 * a second call in one test would count through both watchers.
	 */
	int timeUpdatesIn(int millis) {
		int[] updates = {0};
		((TextView) lecteur.findViewById(R.id.xstarttimer)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			public void onTextChanged(CharSequence text, int start, int before, int count) {}
			public void afterTextChanged(Editable text) {
				// An array element, since the anonymous class cannot assign a local variable.
				updates[0]++;
			}
		});
		idleFor(millis);
		return updates[0];
	}

	void assertPlays(String url) {
		assertTrue(lecteur.sdrPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(url), shadowOf(lecteur.sdrPlayer).getDataSource());
	}

	boolean highlighted(int row) {
		View view = ((ListView) lecteur.findViewById(R.id.mobile_list)).getChildAt(row);
		// Only the exact colour 0x40000000 counts, so a row with any other or no background is not
		// highlighted.
		return view.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) view.getBackground()).getColor() == 0x40000000;
	}

	int image(int id) {
		// Compares by the resource id the drawable was created from, not by image content.
		return shadowOf(((ImageView) lecteur.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	String text(int id) {
		return ((TextView) lecteur.findViewById(id)).getText().toString();
	}

	@Test
	public void feedIsListedAndTheFirstSongPlays() {
		start(feedUrl);
		idleFor(1000);

		ListView list = lecteur.findViewById(R.id.mobile_list);
		// The second song is found even though it is nested in an album with its url first, and "
		// Un " is shown trimmed.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Un", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Deux", ((TextView) list.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, lecteur.findViewById(R.id.simo).getVisibility());
		assertEquals(View.VISIBLE, lecteur.findViewById(R.id.seekbar).getVisibility());
		assertEquals(View.GONE, lecteur.findViewById(R.id.progress).getVisibility());
		assertPlays(UN);
		assertTrue(highlighted(0));
		assertFalse(highlighted(1));
	}

	@Test
	public void unreachableFeedLeavesTheProgressShowing() {
		// With the server stopped before start, the feed request fails, so the spinner stays and
		// the list and controls stay hidden.
		server.stop(0);
		start(feedUrl);

		assertEquals(View.VISIBLE, lecteur.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, lecteur.findViewById(R.id.mobile_list).getVisibility());
		assertEquals(View.GONE, lecteur.findViewById(R.id.simo).getVisibility());
	}

	@Test
	public void mainActivityButtonOpensLecteurOnTheSetting() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.ecouter).performClick();

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Lecteur.class.getName(), intent.getComponent().getClassName());
		assertEquals(main.getString(R.string.monurl), intent.getStringExtra("monurl"));
	}

	@Test
	public void playPauseTogglesPlaybackImageAndBlink() {
		start(feedUrl);
		click(R.id.imgbtnplypause);

		assertFalse(lecteur.sdrPlayer.isPlaying());
		assertEquals(R.drawable.play_btn, image(R.id.imgbtnplypause));
		// Pausing shows the pause toast and a play image, and starts a blink animation on the
		// elapsed timer, which resuming clears.
		assertEquals("إيقاف", ShadowToast.getTextOfLatestToast());
		assertEquals("04.05", text(R.id.xendtimer));
		assertNotNull(lecteur.findViewById(R.id.xstarttimer).getAnimation());

		click(R.id.imgbtnplypause);
		assertTrue(lecteur.sdrPlayer.isPlaying());
		assertEquals(R.drawable.pause_btn, image(R.id.imgbtnplypause));
		assertEquals("تشغيل", ShadowToast.getTextOfLatestToast());
		assertNull(lecteur.findViewById(R.id.xstarttimer).getAnimation());
	}

	@Test
	public void progressFollowsPlaybackAndTheNextSongStartsAtTheEnd() {
		start(feedUrl);
		// At 65000 of 245000 ms the share is 26.5%, shown as 26, and the elapsed timer reads 1 min
		// 5 s.
		idleFor(65000);

		SeekBar seekBar = lecteur.findViewById(R.id.seekBar1);
		assertEquals(26, seekBar.getProgress());
		assertEquals("01.05", text(R.id.xstarttimer));

		// The remaining 180000 ms reach the end of the first song, which must start the second and
		// announce "next".
		idleFor(LENGTH - 65000);
		assertPlays(DEUX);
		assertEquals("التالي", ShadowToast.getTextOfLatestToast());
		// Exactly one timer update in one second shows the song change left a single running
		// update loop.
		assertEquals(1, timeUpdatesIn(1000));

		MediaPlayer.OnBufferingUpdateListener buffering =
				ReflectionHelpers.getField(lecteur.sdrPlayer, "mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(lecteur.sdrPlayer, 40);
		assertEquals(40, seekBar.getSecondaryProgress());
	}

	@Test
	public void aSongChangeKeepsOneTimeUpdatePerSecond() {
		start(feedUrl);
		idleFor(500);
		// A manual song change half a second in must also leave one update per second, not two.
		click(R.id.nextBtn);

		assertEquals(1, timeUpdatesIn(1000));
	}

	@Test
	public void anUnreachableSongIsNotStarted() {
		// Preparing the first song throws, so the player must stay IDLE, neither prepared nor
		// started.
		ShadowMediaPlayer.addException(DataSource.toDataSource(UN), new IOException("unreachable"));
		start(feedUrl);

		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(lecteur.sdrPlayer).getState());
	}

	@Test
	public void destroyReleasesThePlayerTheFocusAndTheTimeUpdates() {
		start(feedUrl);
		MediaPlayer player = lecteur.sdrPlayer;
		AudioManager audioManager = (AudioManager) lecteur.getSystemService(Context.AUDIO_SERVICE);
		// After the full teardown, the player is released, the activity's focus listener is
		// abandoned, and no timer ticks over 3 s.
		controller.pause().stop().destroy();

		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(lecteur, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
		assertEquals(0, timeUpdatesIn(3000));

		// A feed that arrives after the screen is gone starts nothing.
		Lecteur gone = Robolectric.buildActivity(Lecteur.class, new Intent().putExtra("monurl", feedUrl)).create().destroy().get();
		// Lets anything posted during that short life run; the player must still be released.
		idleFor(1000);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(gone.sdrPlayer).getState());
	}

	@Test
	public void audioFocusPausesResumesAndDucks() {
		start(feedUrl);
		AudioManager audioManager = (AudioManager) lecteur.getSystemService(Context.AUDIO_SERVICE);
		// The listener is the one passed with the last focus request, that of the activity under
		// test.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(lecteur.sdrPlayer.isPlaying());
		assertEquals(R.drawable.play_btn, image(R.id.imgbtnplypause));

		// Regaining focus after a full loss and then ducking sets volume 0.1; the next gain must
		// restore 1 and playback.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(lecteur.sdrPlayer).getLeftVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(lecteur.sdrPlayer.isPlaying());
		assertEquals(1f, shadowOf(lecteur.sdrPlayer).getLeftVolume(), 0f);

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(lecteur.sdrPlayer.isPlaying());
	}

	@Test
	public void tappingARowPlaysItAndHighlightsIt() {
		start(feedUrl);
		ListView list = lecteur.findViewById(R.id.mobile_list);
		// Position 1 and id 1 select the second song.
		list.performItemClick(list.getChildAt(1), 1, 1);

		assertPlays(DEUX);
		assertTrue(highlighted(1));
		assertFalse(highlighted(0));
	}

	@Test
	public void previousAndNextWrapAround() {
		start(feedUrl);
		// Previous from the first song wraps to the last, and next from the last wraps back to the
		// first.
		click(R.id.prevBtn);
		assertPlays(DEUX);
		assertEquals("السابق", ShadowToast.getTextOfLatestToast());

		click(R.id.nextBtn);
		assertPlays(UN);
		assertEquals("التالي", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shufflePlaysASongOfTheList() {
		start(feedUrl);
		click(R.id.aleatoirBtn);

		assertTrue(lecteur.sdrPlayer.isPlaying());
		DataSource source = shadowOf(lecteur.sdrPlayer).getDataSource();
		// The choice is random, so either song of the two is accepted.
		assertTrue(source.equals(DataSource.toDataSource(UN)) || source.equals(DataSource.toDataSource(DEUX)));
		assertEquals("تشغيل عشوائي", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void touchingTheSeekBarSeeksToItsShare() {
		start(feedUrl);
		SeekBar seekBar = lecteur.findViewById(R.id.seekBar1);
		// The seek happens on touch and uses the bar's progress at that moment: 245000 / 100 × 40
		// = 98000 ms, with integer division done first.
		seekBar.setProgress(40);
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(LENGTH / 100 * 40, lecteur.sdrPlayer.getCurrentPosition());
	}

	@Test
	public void homeButtonAndBackKeyStopTheMusicAndLeaveForMainActivity() {
		// Each way of leaving runs on a fresh start, which reassigns lecteur.
		for (Runnable leave : new Runnable[] {() -> click(R.id.homeBtn),
				() -> lecteur.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))}) {
			start(feedUrl);
			leave.run();
			assertFalse(lecteur.sdrPlayer.isPlaying());
			assertTrue(lecteur.isFinishing());
			assertEquals(MainActivity.class.getName(), shadowOf(lecteur).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void bannerAtStartAndInterstitialAfterFourSongChanges() {
		start(feedUrl);
		assertTrue(logged("banner requested"));

		// Three song changes must not show the interstitial; the fourth shows it with the
		// "myInter" unit id.
		for (int change = 0; change < 3; change++) {
			click(R.id.nextBtn);
		}
		assertFalse(logged("interstitial shown"));
		// click's idle runs the interstitial's posted load, so it is loaded by the time it is
		// shown.
		click(R.id.nextBtn);
		assertTrue(logged("interstitial shown: " + lecteur.getString(R.string.myInter)));
	}

	boolean logged(String message) {
		// A message must match exactly, under tag "Ads".
		return ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals(message));
	}
}
