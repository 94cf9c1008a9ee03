/*
 * Feeds a list of video projects into an Android list, choosing a row layout and view holder by
 * each project's status and wiring row clicks to the hosting ProjectListNew activity. getView
 * reads a project, inflates or recycles a row whose tag holds its holder, and fills the row
 * through setFromProject. It then attaches listeners that open the scene editor or history screen,
 * show a rating box, or send upload commands to the transfer service. Content changes arrive
 * through updateContent, setData, addItem and progressReported, and each ends in
 * notifyDataSetChanged. The observer registered in the constructor clears the update markers on
 * every such change.
 */
package com.prirenex.prirenex.logic;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirenex.prirenex.R;
import com.prirenex.prirenex.logic.tasks.BitmapLoaderTask;
import com.prirenex.prirenex.service.TransferService;
import com.prirenex.prirenex.service.VideoUpload;
import com.prirenex.prirenex.view.ProjectHistory;
import com.prirenex.prirenex.view.ProjectListNew;
import com.prirenex.prirenex.view.SceneEditor;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class ProjectAdapterNew extends BaseAdapter {
	/**
	 * Backing list read by getCount, getItem and getView; the constructor and setData store the
	 * caller's list itself, so later updateContent and addItem calls change that same caller-owned
	 * object.
	 */
	private ArrayList<VideoProject> data = new ArrayList<VideoProject>();
	/**
	 * Filled with the display's metrics in the constructor; only its density is read, to scale
	 * thumbnails.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();	
	/**
	 * ID of the project last flagged for redraw by updateVideoProject; 0 means none, and it is
	 * reset on every data change and by setData.
	 */
	private int updatingVideoProjectId= 0;
	/**
	 * Raised by progressReported before it asks for a redraw, and cleared again by the change
	 * observer.
	 */
	private boolean updatingProgress = false;
	
	//services
	private LayoutInflater inflater;
	private ProjectListNew activity;
	
	//Logger
	private final Logger log  = Logger.getLogger(ProjectAdapterNew.class);
		
	/**
	 * Inflater and metrics are only set up when an activity is given; getView inflates rows
	 * through that inflater and reads resources from the activity, so rows can only be built with
	 * a non-null activity.
	 */
	public ProjectAdapterNew(ArrayList<VideoProject> data, ProjectListNew activity)
	{
		this.activity = activity;
		if (this.activity != null)	
		{
			inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		this.data = data;
		
		if (this.activity != null)	  
		{
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		}
					
		// notifyDataSetChanged calls onChanged on registered observers, so every update path in
		// this adapter ends with both markers back at their defaults.
		this.registerDataSetObserver(new DataSetObserver(){
				   @Override
				   public void onChanged() 
				   {
					   log.debug("onChanged");
					   updatingVideoProjectId = 0;
					   updatingProgress = false;
				       super.onChanged();
				   }
				});	
	}
	
	/**
	 * Copies the projects into the existing backing list rather than swapping the reference, then
	 * redraws.
	 */
	public void updateContent(ArrayList<VideoProject> projects)
	{
		data.clear();
		data.addAll(projects);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Redraws only if a project with this getID is present; an id of 0 or an unknown id changes
	 * nothing and sends no notification. When IDs repeat, the first match is the one flagged.
	 */
	public void updateVideoProject(int videoid)
	{
		log.debug("updateVideoProject " + videoid);
		boolean found = false;
		if (videoid!=0)
		{
			for (VideoProject project: data)
			{
				if (project.getID()==videoid)
				{
					log.debug("Found project to update");
					log.debug("VideoProject.state: " + project.getStatus());
					this.updatingVideoProjectId = videoid;
					found = true;
					break;
				}
			}
		}
		if (found) this.notifyDataSetChanged();
	}
	
	public void addItem(final VideoProject item)
	{
		data.add(item);
		this.notifyDataSetChanged();
	}
	
	/**
	 * The status doubles as the view type, so Android hands getView only recycled rows built for
	 * the same status; statuses must lie from 0 to TYPES_MAX minus 1, as the Adapter contract
	 * requires.
	 */
	@Override
	public int getItemViewType(int position) 
	{   
	    return getItem(position).getStatus();    
	}

	@Override
	public int getViewTypeCount() 
	{       
	    return VideoProject.TYPES_MAX;    
	}
	
	@Override
	public int getCount() 
	{
		return this.data.size();
	}

	@Override
	public VideoProject getItem(int position) 
	{
		return this.data.get(position);
	}

	/**
	 * Uses the position as the id, so ids are not stable when items are inserted or reordered.
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
	    // Final because the click listeners below capture it, together with position.
	    final VideoProject currentProject = getItem(position);
	    int type = currentProject.getStatus();
		
	    // Several statuses share project_row_default, but each status is its own view type, so a
	    // recycled row's tag always holds the holder class its branch expects.
	    switch(type)
	    {
	    case VideoProject.LOCAL:
	    	ViewHolderLocal holderLocal = null;	    	

		    if (convertView == null) 
		    {		    	
		        // inflate the layout and cache the view
		    	convertView = inflater.inflate(R.layout.project_row_local, null);
		        // The holder constructor stores itself as the row's tag, which the recycle branch
		        // reads back.
		        holderLocal = new ViewHolderLocal(convertView);
		    }
		    else
		    {
		    	// recycle the already inflated view 
		    	holderLocal = (ViewHolderLocal) convertView.getTag();		    	
		    }
		     
		    	holderLocal.setFromProject(currentProject);		    	
		    	// Opens the scene editor for this project's getID under the extra
		    	// "video_project_id" and finishes the list activity.
		    	holderLocal.setCompleteListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity.getApplicationContext(), SceneEditor.class);
					    		intent.putExtra("video_project_id", currentProject.getID());	
					    		activity.startActivity(intent);
					    		activity.finish();	
					}
				});
	    	break;	    
	    	
	    case VideoProject.UPLOADING:
	    	ViewHolderUploading holderUploading = null;	    	

		    if (convertView == null) 
		    {		    	
		        // inflate the layout and cache the view
		    	convertView = inflater.inflate(R.layout.project_row_uploading, null);		        		        
		    	holderUploading = new ViewHolderUploading(convertView);
		    }
		    else
		    {
		    	// recycle the already inflated view 
		    	holderUploading = (ViewHolderUploading) convertView.getTag();		    	
		    }
		    
		    // Runs before the substate switch so that the switch's status text and visibility
		    // override the label set by setStatus.
		    holderUploading.setFromProject(currentProject);
		    
		    if (currentProject!=null && holderUploading != null){
		    
			    // The substate decides which of the status text, progress bar, paused-action box
			    // and upload-action box is shown; an unlisted substate leaves the recycled row's
			    // previous visibility in place.
			    int substate = currentProject.getUploadingSubstate();
			    
			    switch(substate)
	    		{
	    		case VideoUpload.STATE_STOPPED:
	    		case VideoUpload.STATE_PAUSED:
		    		holderUploading.setStatusVisibility(View.GONE);
		    		holderUploading.progress.setVisibility(View.GONE);
		    		
		    		holderUploading.boxPausedActions.setVisibility(View.VISIBLE);
		    		holderUploading.boxUploadActions.setVisibility(View.GONE);
		    		break;
	    		case VideoUpload.STATE_INITIALIZING:
	    			holderUploading.setStatusText(activity.getResources().getString(R.string.txt_uploading));
	    			holderUploading.setStatusVisibility(View.VISIBLE);
		    		holderUploading.progress.setVisibility(View.GONE);
		    		
		    		holderUploading.boxPausedActions.setVisibility(View.GONE);
		    		holderUploading.boxUploadActions.setVisibility(View.GONE);
		    		break;
	    		case VideoUpload.STATE_RUNNING:
	    			holderUploading.setStatusVisibility(View.GONE);
	    			// Progress is shown as a percentage: a stored progress of 42 fills 42 of 100.
	    			holderUploading.progress.setMax(100);
	    			holderUploading.progress.setIndeterminate(false);
	    			holderUploading.progress.setVisibility(View.VISIBLE);
	    			holderUploading.progress.setProgress((int)currentProject.getProgress());	    			
	    			
	    			holderUploading.boxPausedActions.setVisibility(View.GONE);
	    			holderUploading.boxUploadActions.setVisibility(View.VISIBLE);
	    			break;
	    		case VideoUpload.STATE_FINALIZING:
	    			holderUploading.setStatusText(activity.getResources().getString(R.string.txt_uploading));
	    			holderUploading.setStatusVisibility(View.VISIBLE);
		    		holderUploading.progress.setVisibility(View.GONE);
		    		
		    		holderUploading.boxPausedActions.setVisibility(View.GONE);
		    		holderUploading.boxUploadActions.setVisibility(View.GONE);
		    		break;
	    		case VideoUpload.STATE_DELETING:
	    			holderUploading.setStatusText(activity.getResources().getString(R.string.txt_deleting));
	    			holderUploading.setStatusVisibility(View.VISIBLE);
		    		holderUploading.progress.setVisibility(View.GONE);
		    		
		    		holderUploading.boxPausedActions.setVisibility(View.GONE);
		    		holderUploading.boxUploadActions.setVisibility(View.GONE);
		    		break;
	    		case VideoUpload.STATE_WAITING:
	    			holderUploading.setStatusVisibility(View.GONE);
		    		holderUploading.progress.setVisibility(View.GONE);
		    		
		    		holderUploading.boxPausedActions.setVisibility(View.VISIBLE);
		    		holderUploading.boxUploadActions.setVisibility(View.GONE);
		    		break;
	    		default:
	    			break;
	    		}
		    
		    	
		    	// Listeners are reassigned on every bind because the row may have been recycled
		    	// from another project.
		    	holderUploading.resumeUpload.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						//unpause current upload
						activity.sendToService(currentProject.getID(), TransferService.MSG_START_UPLOAD);
					}
				});
		    	
		    	holderUploading.stopUpload.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						// Cancellation goes through the activity's confirmation step instead of
						// straight to the service.
						activity.confirmCancelation(currentProject.getID());
					}
				});
		    	
		    	holderUploading.pauseUpload.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						activity.sendToService(currentProject.getID(), TransferService.MSG_PAUSE_UPLOAD);
					}
				});
		    }
	    	break;
	    	
	    // These statuses only show project details; a click opens the history screen for the
	    // project's getProjectID.
	    case VideoProject.NEW:
	    case VideoProject.REJECTED_WARNED:
	    case VideoProject.ACCEPTED:
	    case VideoProject.DECLINED:
	    case VideoProject.PUBLISHED_WARNED:
	    case VideoProject.UNDEFINED_REMOTE:
	    	ViewHolderBasic holderDefCreated = null;

		    if (convertView == null) 
		    {		    	
		        // inflate the layout and cache the view
		    	convertView = inflater.inflate(R.layout.project_row_default, null);
		    	holderDefCreated = new ViewHolderBasic(convertView);
		    }
		    else
		    {
		    	// recycle the already inflated view 
		    	holderDefCreated = (ViewHolderBasic) convertView.getTag();
		    }
		      
		    	holderDefCreated.setFromProject(currentProject);   	
		    
		    if (holderDefCreated != null)
		    {
		    	holderDefCreated.setHistoryCompleteListener(currentProject.getProjectID());		    	
		    }
	    	break;
	    	
	    case VideoProject.REJECTED_UNWARNED:
	    	ViewHolderBasic holderRejected = null;	    	
		    
	    	if (convertView == null) 
		    {		    	
	    		convertView = inflater.inflate(R.layout.project_row_default, null);
	    		holderRejected = new ViewHolderBasic(convertView);
		    }
		    else
		    {
		    	// recycle the already inflated view 
		    	holderRejected = (ViewHolderBasic) convertView.getTag();
		    }
	    	
	    	holderRejected.setFromProject(currentProject);	    	
	    	
	    	if (holderRejected != null){
		    	holderRejected.setCompleteListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens a rating box with the rejected icon, colour and descriptions, the
						// topic description as title and "0" as value text.
						activity.displayRatingBox(position, currentProject.getTopicDescription(), 
								currentProject.getProjectID(), true, false, true, false, R.drawable.cf_icon_lightnings, 
									R.color.rating_box_status_line_rejected, "0", 
										activity.getString(R.string.txt_rating_desc_rejected_big),
											activity.getString(R.string.txt_rating_desc_rejected_normal));
					}
				});
	    	}
	    	break;
	    	
	    case VideoProject.OFFERED:
	    	ViewHolderBasic holderOffered = null;

		    if (convertView == null) 
		    {	    	
		        // inflate the layout and cache the view
		    	convertView = inflater.inflate(R.layout.project_row_default, null);
		    	holderOffered = new ViewHolderBasic(convertView);
		    }
		    else
		    {
		    	// recycle the already inflated view 
		    	holderOffered = (ViewHolderBasic) convertView.getTag();
		    }
	    	
	    	holderOffered.setFromProject(currentProject);	    	
	    	
	    	if (holderOffered != null){
	    		holderOffered.setCompleteListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Offered rows pass the offered value, formatted with a comma separator
						// and with " Euro" appended, as the value text.
						activity.displayRatingBox(position, currentProject.getTopicDescription(), 
								currentProject.getProjectID(), false, true, true, false, R.drawable.cf_icon_paperplane, 
									R.color.rating_box_status_line_offered, PrireNexUtils.getCurrencyString(currentProject.getOfferedValue(),",")+" Euro", 
										activity.getString(R.string.txt_rating_desc_offer_big),
											activity.getString(R.string.txt_rating_desc_offer_normal));
					}
				});
	    	}
	    	
	    	break;
	    	
	    case VideoProject.PUBLISHED_UNWARNED:
	    	ViewHolderBasic holderPublished = null;	   
	    	
		    if (convertView == null) 
		    {		    	
		        // inflate the layout and cache the view
		    	convertView = inflater.inflate(R.layout.project_row_default, null);					
		    	holderPublished = new ViewHolderBasic(convertView);		        
		    }
		    else
		    {
		    	// recycle the already inflated view 
		    	holderPublished = (ViewHolderBasic) convertView.getTag();
		    }
	    		
		    holderPublished.setFromProject(currentProject);
		    
		    if (holderPublished != null){
	    		holderPublished.setCompleteListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Published rows use a fixed published title instead of the topic
						// description.
						activity.displayRatingBox(position, 
								activity.getString(R.string.txt_rating_title_published), 
								currentProject.getProjectID(), false, false, false, true, R.drawable.cf_icon_stars, 
									R.color.rating_box_status_line_published, "0", 
										activity.getString(R.string.txt_rating_desc_published_big),
											activity.getString(R.string.txt_rating_desc_published_normal));
					}
				});
	    	}	    	
	    	break;
	    	// Unknown statuses get the default layout with an empty holder tag and no data or
	    	// listeners bound.
	    	default:
	    		ViewHolderUndefined holderUndef = null;
	    		if (convertView == null) 
			    {
		    		convertView = inflater.inflate(R.layout.project_row_default, null);
		    		holderUndef = new ViewHolderUndefined();		    		
			        convertView.setTag(holderUndef);
			    }
	    		else
	    		{
	    			// recycle the already inflated view 
	    			holderUndef = (ViewHolderUndefined) convertView.getTag();
	    		}
	    		break;
	    }
	    
	    return convertView;	    
	}
	
	/**
	 * Stores the percent on the project matched by getID only, since passing 0 turns off the
	 * project-id match, then requests a redraw; unknown ids are ignored.
	 */
	public void progressReported(int videoProjectId, int progress) 
	{
		VideoProject vProject = this.getProjectByIds(videoProjectId, 0, data);
		if (vProject!=null)
		{
			vProject.setProgress(progress);
			vProject.setProgressMax(100);
			
			this.updatingProgress = true;
			updateVideoProject(videoProjectId);
		}
		
	}

	/**
	 * Returns the first project whose getID equals topicId or whose getProjectID equals projectId;
	 * a zero argument turns off that match, and null comes back when nothing matches.
	 */
	private VideoProject getProjectByIds(int topicId, int projectId,ArrayList<VideoProject> projectList) 
	{
		for (VideoProject project: projectList)
		{
			if ((topicId != 0) && (project.getID()==topicId))
			{
				return project;
			}
			else if ((projectId != 0) && (project.getProjectID()==projectId))
			{
				return project;
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces the list reference instead of copying, unlike updateContent; it is the only
	 * synchronized method here.
	 */
	public synchronized void setData(ArrayList<VideoProject> projects)
	{
		this.data = projects;
		this.updatingVideoProjectId = 0;
		notifyDataSetChanged();
	}
	
	
	//############################ views holder ############################################
	/*
	 * views holder class for extra efficiency
	 */
	class ViewHolderBasic
	{
		protected TextView category;
		protected TextView topic;
		protected TextView status;
		protected ImageView thumbnail;
		protected RelativeLayout complete;
		protected ImageView warningImage;
		/**
		 * getID of the project whose thumbnail was last requested for this row; 0 before the first
		 * bind.
		 */
		protected int lastTopicId;
		
		public ViewHolderBasic(View convertView)
		{
			thumbnail = (ImageView) convertView.findViewById(R.id.project_row_image);
			category = (TextView) convertView.findViewById(R.id.project_row_category_description);
			topic = (TextView) convertView.findViewById(R.id.project_row_topic_description);
			status = (TextView) convertView.findViewById(R.id.project_row_status_description);
			complete = (RelativeLayout) convertView.findViewById(R.id.project_row_default_complete);
			warningImage = (ImageView) convertView.findViewById(R.id.project_row_history_button);			
			// Tagging the row with its holder lets getView recover it when Android recycles the
			// view.
			convertView.setTag(this);
		}	
		
		public void setFromProject(VideoProject project)
		{
			if (project!=null)
			{
				// The thumbnail is requested again only when the row now shows a different
				// project, so re-binding the same project starts no new BitmapLoaderTask.
				if ((this.lastTopicId == 0) || (this.lastTopicId != project.getID())){
					String thumbnailPath = project.getSceneThumbPath(0, activity);
					if (this.thumbnail!=null && thumbnailPath != null)
					{
						// Starts a loader for scene 0's thumbnail path, passing 100, 80 and the
						// screen density.
						BitmapLoaderTask bitmapTask = new BitmapLoaderTask(this.thumbnail, 100, 80, metrics.density, thumbnailPath);
						bitmapTask.executeMultithreaded();
					}else{
						// Without a thumbnail path the row shows the no-picture drawable instead.
						this.setThumbnailResource(R.drawable.cf_list_no_picture);
					}
					
					this.lastTopicId = project.getID(); 
				}
					
				// The partner name wins unless it is empty, null, or the literal text "null";
				// otherwise the category description is shown.
				if (!TextUtils.isEmpty(project.getPartnerName()) && project.getPartnerName().equals("null")==false)
				{
					this.setCategory(project.getPartnerName());
				}
            	else
            	{
            		this.setCategory(project.getCategoryDescription());
            	}
	                
	            this.setTopic(project.getTopicDescription());
	            this.setStatus(project.getStatus());
			}
		}
		
		public void setThumbnailResource(int resid)
		{
			if(this.thumbnail != null) 
			{
				this.thumbnail.setImageResource(resid);
			}
		}
		
		public void setThumbnailBitmap(Bitmap bitmap)
		{
			if(this.thumbnail != null) 
			{
				this.thumbnail.setImageBitmap(bitmap);
			}
		}
		
		public void setCategory (CharSequence category)
		{
			if(this.category != null) 
			{
				this.category.setText(category);
			}
		}
		
		public void setTopic (CharSequence topic)
		{
			if(this.topic != null) 
			{
				this.topic.setText(topic);
			}
		}
		
		/**
		 * Maps each status to a label and background; REJECTED_UNWARNED, OFFERED and
		 * PUBLISHED_UNWARNED also switch warningImage to the info icon, and unlisted values leave
		 * the view as it was.
		 */
		public void setStatus (int status)
		{
			if(this.status != null) 
			{
				if(this.status != null) 
				{
					switch (status) {
					case VideoProject.LOCAL:
					case VideoProject.NEW:
					case VideoProject.UNDEFINED_REMOTE:
						this.status.setText(activity.getString(R.string.workflow_state_new));
						this.status.setBackgroundResource(R.drawable.orange_rounded_rectangle);
						break;
					case VideoProject.UPLOADING:
						this.status.setText(activity.getString(R.string.workflow_state_uploading));
						this.status.setBackgroundResource(R.drawable.declined_rounded_rectangle);
						break;
					case VideoProject.REJECTED_UNWARNED:
						this.status.setText(activity.getString(R.string.workflow_state_rejected));
						this.status.setBackgroundResource(R.drawable.rejected_rounded_rectangle);
						warningImage.setImageResource(R.drawable.cf_icon_status_info);
						break;
					case VideoProject.REJECTED_WARNED:
						this.status.setText(activity.getString(R.string.workflow_state_rejected));
						this.status.setBackgroundResource(R.drawable.rejected_rounded_rectangle);
						break;
					case VideoProject.OFFERED:
						this.status.setText(activity.getString(R.string.workflow_state_offered));
						this.status.setBackgroundResource(R.drawable.offered_rounded_rectangle);
						warningImage.setImageResource(R.drawable.cf_icon_status_info);
						break;
					case VideoProject.ACCEPTED:
						this.status.setText(activity.getString(R.string.workflow_state_accepted));
						this.status.setBackgroundResource(R.drawable.accepted_rounded_rectangle);
						break;
					case VideoProject.DECLINED:
						this.status.setText(activity.getString(R.string.workflow_state_declined));
						this.status.setBackgroundResource(R.drawable.declined_rounded_rectangle);
						break;
					case VideoProject.PUBLISHED_UNWARNED:
						this.status.setText(activity.getString(R.string.workflow_state_published));
						this.status.setBackgroundResource(R.drawable.published_rounded_rectangle);
						warningImage.setImageResource(R.drawable.cf_icon_status_info);
						break;
					case VideoProject.PUBLISHED_WARNED:
						this.status.setText(activity.getString(R.string.workflow_state_published));
						this.status.setBackgroundResource(R.drawable.published_rounded_rectangle);
						break;
					default:
						break;
					}					
				}
			}
		}
		
		public void setStatusVisibility(int visibility)
		{
			if (status!=null)
			{
				status.setVisibility(visibility);
			}
		}
		
		public void setStatusText(String text)
		{
			if (status!=null)
			{
				status.setText(text);
			}
		}
		
		public void setCompleteListener(View.OnClickListener listener)
		{
			if (complete!=null)
			{
				complete.setOnClickListener(listener);
			}
		}
		
		/**
		 * Unlike the local row, this listener leaves the list activity running while the history
		 * screen opens; the id travels as the extra "video_id".
		 */
		public void setHistoryCompleteListener(final int videoId)
		{
			this.setCompleteListener(new View.OnClickListener() {
		        public void onClick(View view)
		        {
		            Intent intent = new Intent(activity.getApplicationContext(), ProjectHistory.class);
					intent.putExtra("video_id", videoId);	
					activity.startActivity(intent);
		        }
	    });
		}
		
		public void setCompleteBackgroundResource(int resid)
		{
			if (complete!=null)
			{
				complete.setBackgroundResource(resid);
			}
		}
	}
	
	class ViewHolderLocal extends ViewHolderBasic
	{
		private TextView hoursLeft;
		private TextView topicValue;		
		private RelativeLayout backgroundDeadline;
		private RelativeLayout backgroundValue;
		
		ViewHolderLocal (View convertView)
		{
			super(convertView);
			hoursLeft = (TextView) convertView.findViewById(R.id.project_local_deadline);
			topicValue = (TextView) convertView.findViewById(R.id.project_local_topic_value);
		
			backgroundDeadline = (RelativeLayout) convertView.findViewById(R.id.project_row_local_deadline_box);
			backgroundValue = (RelativeLayout) convertView.findViewById(R.id.project_row_local_value_box);
		}
		
		@Override
		public void setFromProject(VideoProject project)
		{
			super.setFromProject(project);
			
			if (project!=null)
			{
				// Time left is expiry minus now in milliseconds, and it is negative once the
				// project has expired.
				long currentDateMillisec = new Date().getTime();
				long millisecTillDeadline = project.getExpiresAt() - currentDateMillisec;
			
				Boolean dontWarn = false;
				if (millisecTillDeadline > (2 * 24 * 3600 * 1000)){
					dontWarn = true;
				}
				
				// Integer division truncates toward zero: 5,400,000 ms (1.5 h) gives 1, and
				// -5,400,000 ms gives -1.
				int hLeft = (int) (millisecTillDeadline/(3600*1000));
				
				// Appends a space and the euro sign to the topic value.
				this.setTopicValue(project.getTopicValue() + " \u20AC");
				
				// use String representation of left time
				this.setHoursLeft(PrireNexUtils.getDurationString(hLeft,activity));
			}
		}		
		
		public void setHoursLeft (CharSequence hours)
		{
			if(this.hoursLeft != null) 
			{
				this.hoursLeft.setText(hours);
			}
		}
		
		public void setTopicValue (CharSequence value)
		{
			if(this.topicValue != null) 
			{
				this.topicValue.setText(value);
			}
		}		
		
		public void setDeadlineBackgroundVisibility(int visibility)
		{
			if (backgroundDeadline!=null)
			{
				backgroundDeadline.setVisibility(visibility);
			}
		}
		
		public void setDeadlineBackgroundResource(int resid)
		{
			if (backgroundDeadline!=null)
			{
				backgroundDeadline.setBackgroundResource(resid);
			}
		}
		
		public void setValueBackgroundResource(int resid)
		{
			if (backgroundValue!=null)
			{
				backgroundValue.setBackgroundResource(resid);
			}
		}
	}
	
	class ViewHolderUploading extends ViewHolderBasic
	{
		public ProgressBar progress;
		RelativeLayout boxUploadActions;
		RelativeLayout boxPausedActions;
		ImageButton stopUpload;
		ImageButton pauseUpload;
		ImageButton resumeUpload;
		LinearLayout valueTimeBox;
		
		ViewHolderUploading(View convertView)
		{
			super(convertView);
			progress = (ProgressBar) convertView.findViewById(R.id.project_row_upload_progress);
			boxUploadActions = (RelativeLayout) convertView.findViewById(R.id.project_row_upload_actions_box);
			boxPausedActions = (RelativeLayout) convertView.findViewById(R.id.project_row_paused_actions_box);
			stopUpload = (ImageButton) convertView.findViewById(R.id.stop_upload);
			pauseUpload = (ImageButton) convertView.findViewById(R.id.pause_upload);
			resumeUpload = (ImageButton) convertView.findViewById(R.id.restart_upload);
			valueTimeBox = (LinearLayout) convertView.findViewById(R.id.project_row_right_layout);
		}
		
		@Override
		public void setFromProject(VideoProject project)
		{
			super.setFromProject(project);
			
			if (project!=null){
				if (project.getUploadingSubstate()==VideoUpload.STATE_WAITING){
					// Replaces the status label with a fixed "WAITING"; getView then hides the
					// status view for this substate.
					this.status.setText("WAITING");
				}
			}	
		}
	}
	
	/**
	 * Tag placeholder for rows with an unknown status; it holds no views.
	 */
	class ViewHolderUndefined
	{		
		ViewHolderUndefined()
		{
			
		}
	}
}
