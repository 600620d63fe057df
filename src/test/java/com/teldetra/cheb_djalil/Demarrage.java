/*
 * Runs the whole app once under Robolectric and prints what the player screen ends up showing. A
 * local HTTP server answers each request path with the file of that path under stubs/, and it
 * listens on the port of the "monurl" setting, so that setting must carry an explicit port. After
 * the button's intent opens the player, the run waits in real time for the feed, then advances the
 * main looper's clock. Finally it prints the feed address, each row with a marker on the playing
 * one, and the elapsed and total times.
 */
package com.teldetra.cheb_djalil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric stands in for the device. This serves stubs/ at the address of the "monurl"
 * setting, makes the songs known to the media player, opens MainActivity, taps its button, opens
 * the player it asks for and prints what the player screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

	@Test
	public void demarrer() throws Exception {
		// Every data source reports a length of 185000 ms, so the printed times fall within that
		// length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(185000, 0));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		HttpServer server = HttpServer.create(
				new InetSocketAddress("127.0.0.1", Uri.parse(main.getString(R.string.monurl)).getPort()), 0);
		server.createContext("/", exchange -> {
			Path file = Paths.get("stubs", exchange.getRequestURI().getPath());
			// A missing file and an empty file both get a 404; a length of -1 sends headers with
			// no body.
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			main.findViewById(R.id.ecouter).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			Lecteur lecteur = Robolectric.buildActivity(Lecteur.class, intent).setup().get();
			// Waits at most 200 × 50 ms, about 10 s of real time, while the spinner shows; the
			// sleep lets the real HTTP exchange progress and idle runs whatever it posted back.
			for (int wait = 0; wait < 200 && lecteur.findViewById(R.id.progress).getVisibility() == View.VISIBLE; wait++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Advances the simulated clock 3 s so that playback-driven timer updates take place
			// before printing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

			ListView list = lecteur.findViewById(R.id.mobile_list);
			System.out.println("== " + intent.getStringExtra("monurl"));
			for (int row = 0; row < list.getChildCount(); row++) {
				TextView view = (TextView) list.getChildAt(row);
				// A row counts as playing when its background is a ColorDrawable of any non-zero
				// colour.
				boolean playing = view.getBackground() instanceof ColorDrawable
						&& ((ColorDrawable) view.getBackground()).getColor() != 0;
				System.out.println((playing ? " > " : "   ") + view.getText());
			}
			System.out.println("== " + ((TextView) lecteur.findViewById(R.id.xstarttimer)).getText()
					+ " / " + ((TextView) lecteur.findViewById(R.id.xendtimer)).getText());
		} finally {
			// Stopping in finally frees the port even when a step above throws.
			server.stop(0);
		}
	}
}
