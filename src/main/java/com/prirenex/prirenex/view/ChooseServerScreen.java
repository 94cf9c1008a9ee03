/*
 * Lets the user choose the live or the staging server. Either button records the choice on the
 * application object, opens the registration choice screen and finishes this one, so Back does not
 * return here.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.prirenex.prirenex.R;

public class ChooseServerScreen extends ActivityBase
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chooseserverscreen);

		// live
		Button btn_live = (Button) this.findViewById(R.id.btn_live);
		btn_live.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// true selects the live server; the staging button passes false.
				getPrireNexApplication().setUseLiveServer(true);

				Intent i = new Intent(getApplicationContext(), ChooseRegisterScreen.class);
				ChooseServerScreen.this.startActivity(i);

				finish();
			}
		});

		// staging
		Button btn_staging = (Button) this.findViewById(R.id.btn_staging);
		btn_staging.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getPrireNexApplication().setUseLiveServer(false);

				Intent i = new Intent(getApplicationContext(), ChooseRegisterScreen.class);
				ChooseServerScreen.this.startActivity(i);

				finish();
			}
		});
	}
}
