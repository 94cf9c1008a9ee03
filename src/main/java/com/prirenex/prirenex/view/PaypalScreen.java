/*
 * Lets the logged-in user view and change their PayPal e-mail. onCreate fills the e-mail field
 * from the user's row in the content provider. The action-bar submit item and the save button both
 * start an UpdateProfileTask with the field's current text. They share the updateProfileTask
 * field, so neither starts a new task while one is still running. The up arrow returns to the
 * start screen.
 */
package com.prirenex.prirenex.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirenex.prirenex.R;
import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.logic.tasks.profile.UpdateProfileTask;

/** is activated to set the Paypal E-Mail of the logged in user **/
public class PaypalScreen extends FragmentActivityBase
{
	/**
	 * Holds the last started task so its status can block a second submit while it runs.
	 */
	private UpdateProfileTask updateProfileTask;
	private EditText edtMail;
	private MenuItem submitItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// menu item
		submitItem = menu.add( R.string.btn_submit );
		submitItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected( int id, MenuItem item )
	{
		// Matched by reference because the item was added without an id.
		if( item == submitItem )
		{
			// run update task to update paypal e-mail
			if( ( updateProfileTask == null || updateProfileTask.getStatus() != AsyncTask.Status.RUNNING ) && edtMail != null )
			{
				updateProfileTask = new UpdateProfileTask( getPrireNexApplication(), edtMail.getText().toString(), this );
				updateProfileTask.executeMultithreaded();
			}
		}
		else if( item.getItemId() == android.R.id.home )
        {
        	// back to start screen
        	Intent i = new Intent( this, StartScreenNew.class );
        	// CLEAR_TOP reuses a start screen already in the task and finishes the activities
        	// above it rather than stacking a new one.
        	i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        	startActivity( i );
        }
		
		// Returns true for every item, so every selection counts as handled.
		return true;
	}
	
	@Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.paypalscreen );
        
        // get needed components
        getSupportActionBar().setTitle( R.string.txt_account_title );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        
        edtMail = ( EditText ) findViewById( R.id.edt_mail );
        Button btnUpdateProfile = ( Button ) findViewById( R.id.btn_save );
        // set on click listeners
        btnUpdateProfile.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// run update task to update paypal e-mail
				if( ( updateProfileTask == null || updateProfileTask.getStatus() != AsyncTask.Status.RUNNING ) && edtMail != null )
				{
					updateProfileTask = new UpdateProfileTask( getPrireNexApplication(), edtMail.getText().toString(), PaypalScreen.this );
					updateProfileTask.executeMultithreaded();
				}
			}
		});

		String[] projection = new String[1];
		projection[ 0 ] = "paypalMail";
		final String selection = "userId = '" + getPrireNexApplication().getLoggedInUserId() + "'";
		Cursor query = this.getContentResolver().query( VideoContentProvider.USER_URI , projection, selection, null, null );
		
		query.moveToFirst();
		// The body ends with break, so it runs at most once: the field is filled only if the query
		// returned a row, and otherwise keeps its layout text.
		while( !query.isAfterLast() )
		{
			edtMail.setText( query.getString( 0 ) );
			break;
		}
		
		query.close();
    }
}
