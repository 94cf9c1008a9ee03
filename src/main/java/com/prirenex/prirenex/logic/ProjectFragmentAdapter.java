/*
 * Pages between two project lists in a FragmentPagerAdapter, with page 0 showing local projects
 * and page 1 remote ones. instantiateItem keeps a reference to each fragment it returns, and the
 * update and lookup methods pass cursor data or requests to those references. They only take
 * effect once the matching page has been instantiated.
 */
package com.prirenex.prirenex.logic;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.prirenex.prirenex.view.ProjectListFragment;

import java.util.ArrayList;

/**
 * Adapter for projects fragments
 *
 */
public class ProjectFragmentAdapter extends FragmentPagerAdapter{
	public static final String TAG = "ProjectFragmentAdapter";
	/**
	 * Static, so every instance shares the tab titles and the most recent constructor's titles
	 * apply.
	 */
	protected static  String[] CONTENT ;
	ProjectListFragment localProjects;
	ProjectListFragment remoteProjects;
	

	public ProjectFragmentAdapter(FragmentManager fm, String localTab, String remoteTab) {
		super(fm);
		CONTENT = new String[]{localTab, remoteTab};
	}

	@Override
	public Fragment getItem(int position) {
		// Position 0 builds the local list fragment; any other position builds the remote one.
		return ProjectListFragment.newInstance(position == 0);
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		// The superclass may return an already existing fragment, so the references are refreshed
		// here rather than in getItem.
		Object fragment = super.instantiateItem(container, position);
		if (position == 0)
			localProjects = (ProjectListFragment) fragment;
		else 
			remoteProjects = (ProjectListFragment) fragment;
		return fragment;
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}
	
	@Override
	  public CharSequence getPageTitle(int position) {
	    // Titles are upper-cased in the default locale; the modulo keeps any position within the
	    // two titles.
	    return CONTENT[position % CONTENT.length].toUpperCase();
	  }
	
	public void updateLocalProjects(Cursor cursor){
		if (this.localProjects != null){
			ArrayList<VideoProject> projects = VideoProject.getProjectsFromCursor(cursor);
			// An empty result hides the list and shows the no-projects layout instead of updating
			// the list.
			if (projects.size() > 0){
				localProjects.setListVisibility(View.VISIBLE);
				localProjects.setNoProjectsLayoutVisibility(View.GONE);
				localProjects.updateProjects(projects);
			}else{
				localProjects.setListVisibility(View.GONE);
				localProjects.setNoProjectsLayoutVisibility(View.VISIBLE);
			}
		}
	}
	
	public void updateRemoteProjects(Cursor cursor){
		if (this.remoteProjects != null){
			this.remoteProjects.updateProjects(VideoProject.getProjectsFromCursor(cursor));
		}
	}
	
	public VideoProject getRemoteProject(int position){
		// Needs the remote page to have been instantiated, because remoteProjects is null before
		// then.
		return remoteProjects.getProject(position);
	}

}
