package com.teldetra.cheb_djalil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen: its one button opens the player on the feed address of the "monurl" setting.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.ecouter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, Lecteur.class);
				intent.putExtra("monurl", getString(R.string.monurl));
				startActivity(intent);
			}
		});
	}
}
