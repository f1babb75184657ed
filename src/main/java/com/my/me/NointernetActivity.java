/*
 * Shows the no-internet layout, and when its button is tapped, starts MainActivity again and
 * finishes itself, so this screen is not left behind on the back stack.
 */
package com.my.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class NointernetActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nointernet);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NointernetActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
