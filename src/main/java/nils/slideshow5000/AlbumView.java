/*
 * Turns the categorised playlist into list rows, one per album, each with a thumbnail, the album
 * name, a "Selected: n/total" count and three buttons. Plus enables and minus disables every image
 * of the album in the shared playlist, then the list redraws. Select opens
 * IndividualImageSelectionActivity for that album through the owning activity. Thumbnails are
 * fetched once in the constructor and indexed by row position, so the adaptor has to be rebuilt
 * whenever the playlist's categories change.
 */
package nils.slideshow5000;

import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AlbumView extends BaseAdapter {
	
	private Boolean m_DebugLog = false;
	private AlbumSelectionActivity m_Activity;
	private LayoutInflater mInflater;
	private Context m_Context;
	private CategorizedPlayList m_CategorizedPlaylist;
	/**
	 * Holds one thumbnail per category, in the same order and with the same length that m_TheList
	 * had at construction.
	 */
	private Bitmap [] m_ThumbNails;	
	
	public AlbumView(Context context, CategorizedPlayList playList, AlbumSelectionActivity theActivity) {
		super();
		this.m_Activity = theActivity;
		this.mInflater = LayoutInflater.from(context);
		this.m_Context = context;
		this.m_CategorizedPlaylist = playList;
		this.m_ThumbNails = new Bitmap[this.m_CategorizedPlaylist.m_TheList.size()];
		
		// This bundled placeholder is shared by every row whose album is empty or whose first file
		// has no media-store id.
		Bitmap badpic = BitmapFactory.decodeResource(this.m_Activity.getResources(), R.raw.badpic);

		for (int i = 0; i < this.m_CategorizedPlaylist.m_TheList.size(); i++) {
			this.m_ThumbNails[i] = badpic;

			CategorizedPlayList.Category cat = this.m_CategorizedPlaylist.m_TheList.get(i);
			if (cat != null)
			{
				if (cat.m_Files.size() > 0) {
					// Only the album's first file is looked up, and its media-store id feeds the
					// MICRO_KIND thumbnail query.
					int id = GetIdFromFilename(cat.m_Files.get(0).m_FileName, cat.m_CategoryName);
					if (id != -1) {
						this.m_ThumbNails[i] = MediaStore.Images.Thumbnails.getThumbnail(
								this.m_Activity.getApplicationContext().getContentResolver(),
								id,
								MediaStore.Images.Thumbnails.MICRO_KIND,
								null);   
					}
				}
			}
		}
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public Object getItem(int position){
		return 0; 
	}	
    public int getCount() {
        return this.m_CategorizedPlaylist.m_TheList.size();
    }
	
	/**
	 * Sets the text, the count and the thumbnail on every call, whether the row view is new or
	 * recycled, so a recycled row never shows the previous album's data.
	 */
	public View getView(final int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		
		if (m_DebugLog)
			Log.d("Slideshow5000", String.format("getView called, position = %d", position));
		
		if (convertView == null) {
			if (m_DebugLog)
				Log.d("Slideshow5000", "getView: convertView was null, creating entry");
			convertView = this.mInflater.inflate(R.layout.album_adaptor_content, null);

			holder = new ViewHolder();
			holder.buttonMinus = (Button) convertView.findViewById(R.id.itemMinusButton);
			holder.buttonPlus = (Button) convertView.findViewById(R.id.itemPlusButton);
			holder.buttonSelect = (Button) convertView.findViewById(R.id.itemSelectButton);
			holder.albumName = (TextView) convertView.findViewById(R.id.itemName);
			holder.numSelected = (TextView) convertView.findViewById(R.id.numSelected);
			holder.listPosition = position;
			holder.albumThumb = (ImageView) convertView.findViewById(R.id.albumthumb);
			convertView.setTag(holder);

			UpdateOnClickListeners(position, convertView, holder);
		} else {
			if (m_DebugLog)
				Log.d("Slideshow5000", "getView: convertView is null, reusing entry (but not updating fields or anything!)");

			holder = (ViewHolder) convertView.getTag();
			holder.listPosition = position;

			// The listeners capture the position as a final value, so they are bound again on
			// every call. Otherwise a recycled row would act on the album it first showed.
			UpdateOnClickListeners(position, convertView, holder);
		}

		holder.albumName.setText(String.format("%s",this.m_CategorizedPlaylist.m_TheList.get(position).m_CategoryName));
		// GetNumSelectedImages counts the enabled files. For example, 3 enabled out of 10 gives
		// "Selected: 3/10".
		holder.numSelected.setText(String.format("Selected: %d/%d",
				this.m_CategorizedPlaylist.m_TheList.get(position).GetNumSelectedImages(),
				this.m_CategorizedPlaylist.m_TheList.get(position).m_Files.size()));

		holder.albumThumb.setImageBitmap(this.m_ThumbNails[position]);

		return convertView;
	}
	
	protected void UpdateOnClickListeners(final int aPosition, View convertView, ViewHolder holder) {
		holder.buttonPlus.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	                if (m_DebugLog)
	                        Log.d("Slideshow5000", "Plus-" + String.valueOf(aPosition));

	                m_CategorizedPlaylist.m_TheList.get(aPosition).SetAllEnabled(true);

	                // Redraws the visible rows so the selected count shows the change.
	                notifyDataSetChanged();
	        }
	    });
		holder.buttonMinus.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	                if (m_DebugLog)
	                        Log.d("Slideshow5000", "Minus-" + String.valueOf(aPosition));

	                m_CategorizedPlaylist.m_TheList.get(aPosition).SetAllEnabled(false);

	                notifyDataSetChanged();
	        }
	    });
		holder.buttonSelect.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	                if (m_DebugLog)
	                        Log.d("Slideshow5000", "Select-" + String.valueOf(aPosition));

	                Intent myIntent = new Intent(m_Context, IndividualImageSelectionActivity.class);
	                Bundle bundle = new Bundle();
	                bundle.putString("albumName", AlbumView.this.m_CategorizedPlaylist.m_TheList.get(aPosition).m_CategoryName);
	                myIntent.putExtras(bundle);
	                // Starting from the activity rather than the context delivers the result to
	                // AlbumSelectionActivity, with request code 1.
	                m_Activity.startActivityForResult(myIntent, 1);
	        }
	    });
	}

	static class ViewHolder {
		Button buttonMinus;
		Button buttonPlus;
		Button buttonSelect;
		TextView albumName;
		TextView numSelected;
		ImageView albumThumb;
		int listPosition;
	}

	/**
	 * Looks up the media-store _ID of an image by its full path and its album (bucket) name. Both
	 * are quoted with sqlEscapeString so that quotes in names cannot break the where clause.
	 * Returns the first match's id, or -1 when no row matches.
	 */
	private int GetIdFromFilename(String fileName, String albumName) {
		String [] columns = {MediaStore.Images.ImageColumns._ID};
		String whereClause = new String("_data" +
				" = " + DatabaseUtils.sqlEscapeString(fileName) +
				" AND bucket_display_name"+
				" = " + DatabaseUtils.sqlEscapeString(albumName));

		if (m_DebugLog)
			Log.i("Slideshow5000", String.format("AlbumView:getIdFromFilename: where '%s'", whereClause));

		Cursor imagecursor = m_Activity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				columns,
				whereClause,
				null,
				null);

		int image_column_index = imagecursor
			.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		int count = imagecursor.getCount();

		int id = -1;

		if (count == 0) {
			imagecursor.close();

			if (m_DebugLog)
				Log.i("Slideshow5000", "AlbumView:getIdFromFilename: count was 0");
		}
		else {
			// When several rows match, only the first row's id is used.
			imagecursor.moveToPosition(0);
			id = imagecursor.getInt(image_column_index);

			imagecursor.close();

			if (m_DebugLog)
				Log.i("Slideshow5000", String.format("AlbumView:getIdFromFilename: id = %d", id));
		}
		return id;
	}
}
