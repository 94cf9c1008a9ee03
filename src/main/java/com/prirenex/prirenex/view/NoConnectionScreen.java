/*
 * Shows the noconnectionscreen layout and nothing else; it holds no state and no further logic.
 */
package com.prirenex.prirenex.view;

import android.os.Bundle;

import com.prirenex.prirenex.R;

public class NoConnectionScreen  extends ActivityBase {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.noconnectionscreen);
	}
}
