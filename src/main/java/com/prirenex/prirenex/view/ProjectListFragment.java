package com.prirenex.prirenex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.ProjectAdapterNew;
import com.prirenex.prirenex.logic.VideoProject;

import java.util.ArrayList;

/**
 * The project list fragment shows a list of projects.
 */
public class ProjectListFragment extends Fragment 
{
	/**
	 * The same key is used for fragment arguments and for saved instance state.
	 */
	public static final String LOCAL_BUNDLE_KEY = "local";
	
	public static final String TAG = "ProjectListFragment"; 
	
	ListView list;
	RelativeLayout noProjectsLayout;
	Button btnNewProject;
	
	boolean localView = true;
	
	/**
	 * Creates new ProjectListFragment with specified local flag.
	 * 
	 * @param local flag if only mine list fragment is created
	 * @return new fragment instance
	 */
	public static ProjectListFragment newInstance( boolean local )
	{
		ProjectListFragment plf = new ProjectListFragment();
		
		Bundle args = new Bundle();
        args.putBoolean( LOCAL_BUNDLE_KEY, local );
		plf.setArguments( args );
		
		return plf;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// restore state if possible
        if ( savedInstanceState != null && savedInstanceState.containsKey( LOCAL_BUNDLE_KEY ) ) 
        {
        	localView = savedInstanceState.getBoolean( LOCAL_BUNDLE_KEY );
        } 
        else if ( getArguments() != null ) 
        {
            // set arguments if exist
            localView = getArguments().getBoolean( LOCAL_BUNDLE_KEY );
        }
	}
	
	@Override
    public void onSaveInstanceState( Bundle outState ) 
	{
		// Writes the current flag so that onCreate can restore it after recreation.
		outState.putBoolean( LOCAL_BUNDLE_KEY, localView );

		super.onSaveInstanceState( outState );
    }

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Inflated without a parent, so layout params from the container are not applied to the
		// root view.
		View v = inflater.inflate( R.layout.projectlistfragment, null );
		
		noProjectsLayout = ( RelativeLayout ) v.findViewById( R.id.layout_no_projects );
		btnNewProject = ( Button ) v.findViewById( R.id.projectlist_btn_new_project );
		btnNewProject.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Intent i = new Intent( getActivity(), ChooseCategoryScreen.class );
				startActivity( i );
			}
		} );
		
		list = ( ListView ) v.findViewById( R.id.projectlist_list );
		
		// hide button if it is not the local videos view
		if( !localView )
		{
			// Only the local list offers creating a new project. setButtonVisibility can later
			// show the button again.
			btnNewProject.setVisibility( View.GONE );
		}
		
		return v;
	}
	
	/**
	 * Updates the project list.
	 * 
	 * @param projectList project list may be empty but not null
	 */
	public void updateProjects( ArrayList< VideoProject > projectList )
	{
		// Calls made before onCreateView are dropped because list is still null, and the data is
		// not kept.
		if( list != null )
		{
			// existing adapter
			ProjectAdapterNew adapter = ( ProjectAdapterNew ) list.getAdapter();
			if( adapter != null )
			{ 
				// Updates the existing adapter in place instead of replacing it.
				adapter.updateContent( projectList );
			}
			// set new adapter
			else
			{
				// The hosting activity must be a ProjectListNew, or this cast fails.
				list.setAdapter( new ProjectAdapterNew( projectList, ( ProjectListNew ) getActivity() ) );
			}
		}
	}
	
	/**
	 * Returns the video project based on the specified position.
	 * 
	 * @param position item position
	 * @return video project from the list
	 */
	public VideoProject getProject( int position )
	{
		// Must be called after onCreateView, since list is dereferenced without a null check.
		// Returns null while no adapter is set.
		ProjectAdapterNew adapter = ( ProjectAdapterNew ) list.getAdapter();
		
		return adapter != null ? adapter.getItem( position ) : null;
	}
	
	/**
	 * Updates the visibility of the project list.
	 * 
	 * @param visibility list visibility
	 */
	public void setListVisibility( int visibility )
	{
		if( list != null )
		{
			list.setVisibility( visibility );
		}
	}
	
	/**
	 * Updates the visibility of the no projects layout.
	 * 
	 * @param visibility layout visibility
	 */
	public void setNoProjectsLayoutVisibility( int visibility )
	{
		if( noProjectsLayout != null )
		{
			noProjectsLayout.setVisibility( visibility );
		}
	}
	
	public void setButtonVisibility( int visibility )
	{
		if( btnNewProject != null )
		{
			btnNewProject.setVisibility( visibility );
		}
	}
}
