/*
 * Lets the user choose which images of one album are enabled, in a grid of thumbnails that each
 * have a checkbox. onResume finds the album's category in the application's playlist and fills a
 * thumbnail array with a shared placeholder. It then starts a background thread that takes grid
 * positions queued by the adapter, looks up each file's media-store ID, fetches a micro thumbnail
 * and asks the UI thread to refresh the grid. Clicks write the file's m_Enabled flag straight into
 * the shared playlist, which onPause saves after stopping the loader. The adapter now and then
 * resets offscreen thumbnails to the placeholder, so they are queued again when scrolled back into
 * view.
 */
package nils.slideshow5000;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

public class IndividualImageSelectionActivity extends Activity
{
	/**
	 * Gates every Log.i call in this class; with false nothing is logged.
	 */
	private Boolean 					 m_DebugLog                 = false;
	
	private CategorizedPlayList 		 m_Playlist 				= null;
	private CategorizedPlayList.Category m_Category 				= null;
	private CheckBox 		   			 m_CheckBoxList[]    		= null;
	private Bitmap                       m_PlaceholderPicture       = null;
	private ImageAdapter                 imageAdapter               = null;
	/**
	 * One entry per file of m_Category, indexed like m_Category.m_Files; an entry that is the very
	 * same object as m_PlaceholderPicture (compared by reference) means not loaded yet.
	 */
	private Bitmap[]               		 thumbnails					= null;
	private String						 m_AlbumName				= null;
	/**
	 * Read by the loader thread only at the top of each loop pass, so a thread blocked in the
	 * queue or in sleep also needs the interrupt sent in onPause.
	 */
	private Boolean						 m_bAbortThumbnailLoading   = false;
	private Thread						 m_BackgroundThumbnailLoader= null;
	/**
	 * getView on the UI thread adds positions still showing the placeholder, and the loader thread
	 * blocks taking them out, so this is the only hand-off between the two threads.
	 */
	private ThreadSafeBlockingThumbList  m_QueuedThumbs				= new ThreadSafeBlockingThumbList();
	private GridView					 m_Imagegrid				= null;
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {        
    	if (m_DebugLog)
			Log.i("Slideshow5000", "IndividualImageSelectionActivity:onCreate");
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageselect);

        // The starting intent must carry an "albumName" extra; it is used both to find the
        // category and to restrict the media-store query.
        m_AlbumName = getIntent().getExtras().getString("albumName");
    }

    @Override
    public void onDestroy()
    {
    	if (m_DebugLog)
			Log.i("Slideshow5000", "IndividualImageSelectionActivity:onDestroy");
    	super.onDestroy();

    	m_bAbortThumbnailLoading = true;
    }

    // finds the on-device ID of the file
    private int GetIdFromFilename(String fileName)
    {    	
		String[] projection = {MediaStore.Images.ImageColumns._ID};
		
        // sqlEscapeString quotes both values, so a file name containing an apostrophe still forms
        // a valid where clause.
        String whereClause = new String(MediaStore.Images.ImageColumns.DATA+" = "+DatabaseUtils.sqlEscapeString(fileName)+" AND "+MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME+" = "+ DatabaseUtils.sqlEscapeString(m_AlbumName));
        if (m_DebugLog)
        	Log.i("Slideshow5000", String.format("IndividualImageSelectionActivity:getIdFromFilename: where '%s'", whereClause));
        
        Cursor imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, whereClause, null, null);
		int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		int count = imagecursor.getCount();
		
		int id = -1;
		if (count == 0)
        {
			imagecursor.close();
        	if (m_DebugLog)
        		Log.i("Slideshow5000", "IndividualImageSelectionActivity:getIdFromFilename: count was 0");        	
        }            	
		else
		{
			// When several rows match, only the first one's ID is used.
			imagecursor.moveToPosition(0);

			id = imagecursor.getInt(image_column_index);
			imagecursor.close();
        	if (m_DebugLog)
        		Log.i("Slideshow5000", String.format("IndividualImageSelectionActivity:getIdFromFilename: id = %d", id));        	
		}

        return id;
    }

    @Override
    public void onPause()
    {    
    	if (m_DebugLog)
			Log.i("Slideshow5000", "IndividualImageSelectionActivity:onPause");
    	// Setting the flag and interrupting together stop the loader either between items or while
    	// it waits in BlockingGetFromBack or Thread.sleep.
    	m_bAbortThumbnailLoading = true;
    	if (m_BackgroundThumbnailLoader != null)
    		m_BackgroundThumbnailLoader.interrupt();

        ((Slideshow5000Application)this.getApplication()).SavePlaylist();    	
        super.onPause();
    }

    @Override
    public void onResume()
    {
    	if (m_DebugLog)
			Log.i("Slideshow5000", "IndividualImageSelectionActivity:onResume");
        super.onResume();

        m_Playlist = ((Slideshow5000Application)this.getApplication()).m_PlayList;

    	if (m_DebugLog)
			Log.i("Slideshow5000", "IndividualImageSelectionActivity:onResume, synchronising playlist");
        m_Playlist.Synchronise(this);
        
        m_Category = m_Playlist.FindCategory(m_AlbumName);
        if (m_Category != null)
        {
            // Both arrays are sized to the file count, and getView indexes them by grid position.
            m_CheckBoxList  = new CheckBox[m_Category.m_Files.size()];    
			thumbnails 		= new Bitmap[m_Category.m_Files.size()];
			m_PlaceholderPicture  =  BitmapFactory.decodeResource(this.getResources(),  R.raw.loading);

            for (int i=0; i<m_Category.m_Files.size(); i++)
            {
            	// start every entry with the placeholder image
            	thumbnails[i] = m_PlaceholderPicture;
            }
    
            // find the gridview of the layout
            m_Imagegrid   = (GridView) findViewById(R.id.PhoneImageGrid);
    
            // tell the gridview to use my ImageAdapter class to populate the grid with thumbnails and checkboxes
            imageAdapter = new ImageAdapter();
            m_Imagegrid.setAdapter(imageAdapter);

            // Drops positions left over from an earlier resume; the new adapter queues the visible
            // ones again as it binds views.
            m_QueuedThumbs.Clear();

        	m_bAbortThumbnailLoading = false;
        	// Loader loop: it blocks for a queued position, fills thumbnails[i], and ends on the
        	// abort flag or an InterruptedException.
        	m_BackgroundThumbnailLoader = new Thread(new Runnable()
        	{
				public void run() 
		    	{
        			int numAdded = 0;
					try
					{
						while (!m_bAbortThumbnailLoading)
						{
					    	// get the index of the next thumbnail to load
							int i = m_QueuedThumbs.BlockingGetFromBack();
							int id = GetIdFromFilename(m_Category.m_Files.get(i).m_FileName);
							// With no media-store row the entry keeps the placeholder and no
							// refresh is counted.
							if (id != -1)
				        	{
				                thumbnails[i] = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				                
				                if (thumbnails[i] == null)
				                {
				                	// no thumbnail available; show the placeholder and pause briefly
				                	thumbnails[i] = m_PlaceholderPicture;
				                	Thread.sleep(10);
				                }
				                else
				                	numAdded++;
							}
				                
			                // Batches redraws: with 20 queued positions that all load, refreshes
			                // happen after the 8th and 16th thumbnails and again when the queue
			                // empties at the 20th.
			                if (m_QueuedThumbs.GetCount() == 0 || numAdded >= 8)
			                {
			                	// update
			                	numAdded = 0;
			    	    		// notifyDataSetChanged must run on the UI thread; it makes the
			    	    		// grid call getView again for the visible cells.
			    	    		runOnUiThread(new Runnable() {
			    					@Override
			    					public void run() {
				    	    	    	imageAdapter.notifyDataSetChanged();
			    					}
			    				});	                	
			                }
						}
					}
					catch(InterruptedException e)
					{
						// thread request to stop
						if (m_DebugLog)
							Log.i("Slideshow5000", "IndividualImageSelectionActivity:thread stopped by InterrupedException");
					}
	        	}
        	});
        	m_BackgroundThumbnailLoader.start();
        }
        else
        {
        	(new AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle("ERROR")
        	.setMessage("Albumname passed that does not exist!")
        	.setPositiveButton("Close", new DialogInterface.OnClickListener() 
        	{    			
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			finish();
        		}
        	}).show();
        	
            // find the gridview of the layout
            GridView  imagegrid   = (GridView) findViewById(R.id.PhoneImageGrid);
    
            // tell the gridview to use my ImageAdapter class to populate the grid with thumbnails and checkboxes
            imageAdapter = new ImageAdapter();
            imagegrid.setAdapter(imageAdapter);    
        }
    }
    
    public void onDoneClicked(View v)
    {
    	// the result goes to the caller at finish, so it is set before
    	Intent intent = new Intent();
    	setResult(Activity.RESULT_OK, intent);
    	finish();
    }
    
    // Our custom grid-adapter class to populate the grid-View
    public class ImageAdapter extends BaseAdapter
    {
    	private LayoutInflater mInflater;
    	/**
    	 * Number of getView calls since the last cleanup pass.
    	 */
    	private int            m_NumViewsUpdated = 0;
    	/**
    	 * Largest child count the grid has reported so far, used as the size of the window to
    	 * keep.
    	 */
    	private int            m_MaxVisibleViews = 0;
    	public ImageAdapter() 
		{
    		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() 
		{
			return (m_Category != null ? m_Category.m_Files.size() : 0);
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		/**
		 * Reuses a recycled cell through the ViewHolder stored in its tag, inflating a new cell
		 * only when none is given.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{			
			ViewHolder holder;
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.selectableimage_adaptor_content, null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
				convertView.setTag(holder);
			} 
			else 
				holder = (ViewHolder) convertView.getTag();
			
			// The position is stored as the view ID, so the click listeners can recover the file
			// index; m_CheckBoxList lets a click on the image reach the checkbox of the same cell.
			holder.checkbox.setId(position);
			m_CheckBoxList[position] = holder.checkbox;
			holder.imageview.setId(position);
			
			// Sets the checkbox to the inverted m_Enabled value, so the visible state always
			// follows the playlist flag rather than the checkbox's own toggle.
			holder.checkbox.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					if (m_Category.m_Files.get(id).m_Enabled)
					{
						cb.setChecked(false);
						m_Category.m_Files.get(id).m_Enabled = false;
					}
					else
					{
						cb.setChecked(true);
						m_Category.m_Files.get(id).m_Enabled = true;
					}
				}
			});
			
			holder.imageview.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					int id = v.getId();
					CheckBox cb = m_CheckBoxList[id];
					if (m_Category.m_Files.get(id).m_Enabled)
					{
						cb.setChecked(false);
						m_Category.m_Files.get(id).m_Enabled = false;
					}
					else
					{
						cb.setChecked(true);
						m_Category.m_Files.get(id).m_Enabled = true;
					}
				}
			});						

			// show the current thumbnail; placeholders are queued for loading
			holder.imageview.setImageBitmap(thumbnails[position]);
			
			if (thumbnails[position] == m_PlaceholderPicture)
				m_QueuedThumbs.AddToBack(position);
			
			// A recycled cell takes its checked state from the playlist, not from the cell's
			// previous position.
			holder.checkbox.setChecked(m_Category.m_Files.get(position).m_Enabled);
			holder.id = position;
			
			m_NumViewsUpdated++;
			int numVisibleChildren = m_Imagegrid.getChildCount();
			if (numVisibleChildren > m_MaxVisibleViews)
			 m_MaxVisibleViews = numVisibleChildren;


			// only want to cleanup, on larger lists, every now and again...
			// cleanup runs once more than 10 times the max visible views have been updated: e.g. with 250 max visible view-holders, processing occurs every 2500th view
			if (m_NumViewsUpdated > 10 * m_MaxVisibleViews)
			{
				m_NumViewsUpdated = 0;
				int firstVisiblePosition = m_Imagegrid.getFirstVisiblePosition();
				boolean recycledOne = false;
				// scan through the images, and "recycle" ones safely before our first visible position, and after our last visible position
				for (int i = 0; i < firstVisiblePosition; i++)
				{
					if (thumbnails[i] != m_PlaceholderPicture)
					{
						thumbnails[i] = m_PlaceholderPicture;
						recycledOne = true;
					}
				}
				// Keeps one position beyond the visible count after the first visible one.
				for (int i = firstVisiblePosition + m_MaxVisibleViews + 1; i < thumbnails.length; i++)
				{
					if (thumbnails[i] != m_PlaceholderPicture)
					{
						thumbnails[i] = m_PlaceholderPicture;
						recycledOne = true;
					}					
				}
				
				// The collection is requested only if at least one loaded thumbnail was dropped.
				if (recycledOne)
					// explicitly request a garbage collection after dropping thumbnails
					System.gc();
			}
			return convertView;
		}
    }

    /**
     * Caches a cell's image and checkbox views in its tag so getView does not look them up again
     * on each bind.
     */
    class ViewHolder 
    {
		ImageView imageview;
		CheckBox  checkbox;
		int       id;
	}    
}
