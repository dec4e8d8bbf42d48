/*
 * Keeps a list of audio files, each with album, artist and song tags and an enabled flag, and
 * tracks which of them are selected. The list is filled from the device's music entries in the
 * media store, or restored from a Bundle or SharedPreferences. It is saved to either store under
 * the same prefixed, indexed keys, and its enabled paths can be copied into a FlatFileList.
 * Entries in different lists are matched by exact path string, both when copying flags from an old
 * list and when re-syncing stored settings with the device. m_Files stays null until
 * CreateFromSystemAudio or a Load method assigns it, so one of those must run before any other
 * method.
 */
package nils.com.slideshowtoolkit5000;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

public class AudioPlayList {
	/**
	 * One audio entry; m_FileName holds the media store DATA path and is the key used to match
	 * entries across lists.
	 */
	public static class EnabledFile {
		public String m_FileName;
		public String m_AlbumName;
		public String m_ArtistName;
		public String m_SongName;
		public Boolean m_Enabled;
	};
	
	/**
	 * Each Create or Load method assigns a fresh list rather than appending, so calling one
	 * discards the previous contents.
	 */
	public ArrayList<EnabledFile> m_Files;
	
	/**
	 * Counts entries whose flag is true, e.g. flags true, false, true give 2.
	 */
	public int GetNumSelectedImages()
	{
		int total=0;
		for (int i=0;i<m_Files.size();i++)
		{
			if (m_Files.get(i).m_Enabled == true)
			{
				total++;
			}
		}
		
		return total;
		
	}
	
	// Enable or disable every file in the list.
	public void SetAllEnabled(boolean state) {
		for (int i = 0; i < m_Files.size(); i++) {
			m_Files.get(i).m_Enabled = state;
		}
	}
	
	/**
	 * With prefix "audio" this writes "audio_numFiles" and then "audio_fileName_0",
	 * "audio_albumName_0" and so on for each index. LoadFromBundle must be given the same bare
	 * prefix.
	 */
	public void SaveToBundle(String keyPrefix, Bundle savedInstanceState)
	{
		// The underscore is appended here, so callers pass the prefix without it.
		keyPrefix = new String(keyPrefix + "_");
		savedInstanceState.putInt(keyPrefix+"numFiles", m_Files.size());
		for (int i = 0; i < m_Files.size(); i++) {
			savedInstanceState.putString(keyPrefix+"fileName_" + Integer.toString(i), m_Files.get(i).m_FileName);
			savedInstanceState.putString(keyPrefix+"albumName_" + Integer.toString(i), m_Files.get(i).m_AlbumName);
			savedInstanceState.putString(keyPrefix+"artistName_" + Integer.toString(i), m_Files.get(i).m_ArtistName);
			savedInstanceState.putString(keyPrefix+"songName_" + Integer.toString(i), m_Files.get(i).m_SongName);
			savedInstanceState.putBoolean(keyPrefix+"fileEnabled_" + Integer.toString(i), m_Files.get(i).m_Enabled);
		}
	}

	/**
	 * Rebuilds the list from scratch. A missing count gives an empty list, missing strings get
	 * placeholder text and a missing flag reads as false.
	 */
	public void LoadFromBundle(String keyPrefix,
			Bundle savedInstanceState) {
		keyPrefix = new String(keyPrefix + "_");
		int numEntries = savedInstanceState.getInt(keyPrefix + "numFiles", 0);
		
		m_Files = new ArrayList<EnabledFile>();
		
		for (int i = 0; i < numEntries; i++)
		{
			EnabledFile tmpFile = new EnabledFile();
			tmpFile.m_FileName = savedInstanceState.getString(keyPrefix + "fileName_" + Integer.toString(i));
			if (tmpFile.m_FileName == null)
			{
				tmpFile.m_FileName = new String("Error reading file name");
			}
			
			tmpFile.m_AlbumName = savedInstanceState.getString(keyPrefix + "albumName_" + Integer.toString(i));
			if (tmpFile.m_AlbumName == null)
			{
				tmpFile.m_AlbumName = new String("Error reading album name");
			}
			
			tmpFile.m_ArtistName = savedInstanceState.getString(keyPrefix + "artistName_" + Integer.toString(i));
			if (tmpFile.m_ArtistName == null)
			{
				tmpFile.m_ArtistName = new String("Error reading artist name");
			}
			
			tmpFile.m_SongName = savedInstanceState.getString(keyPrefix + "songName_" + Integer.toString(i));
			if (tmpFile.m_SongName == null)
			{
				tmpFile.m_SongName = new String("Error reading song name");
			}
			
			tmpFile.m_Enabled = savedInstanceState.getBoolean(keyPrefix + "fileEnabled_" + Integer.toString(i), false);
			
			m_Files.add(tmpFile);
		}
		
	}

	/**
	 * Uses the same key layout as SaveToBundle. Nothing is committed here, so the caller must
	 * commit or apply the editor. Keys for higher indices left from an earlier, longer save stay
	 * stored, but loading ignores them because it reads only numFiles entries.
	 */
	public void SaveToPreferences(String keyPrefix, SharedPreferences.Editor editor) {
		keyPrefix = new String(keyPrefix + "_");
		editor.putInt(keyPrefix+"numFiles", m_Files.size());
		for (int i = 0; i < m_Files.size(); i++) {
			editor.putString(keyPrefix+"fileName_" + Integer.toString(i), m_Files.get(i).m_FileName);
			editor.putString(keyPrefix+"albumName_" + Integer.toString(i), m_Files.get(i).m_AlbumName);
			editor.putString(keyPrefix+"artistName_" + Integer.toString(i), m_Files.get(i).m_ArtistName);
			editor.putString(keyPrefix+"songName_" + Integer.toString(i), m_Files.get(i).m_SongName);
			editor.putBoolean(keyPrefix+"fileEnabled_" + Integer.toString(i), m_Files.get(i).m_Enabled);
		}
		
	}

	/**
	 * Strings are read with a null default so that the checks below substitute the placeholders.
	 */
	public void LoadFromPreferences(String keyPrefix, SharedPreferences settings) {
		keyPrefix = new String(keyPrefix + "_");
		int numEntries = settings.getInt(keyPrefix + "numFiles", 0);
		
		m_Files = new ArrayList<EnabledFile>();
		
		for (int i = 0; i < numEntries; i++)
		{
			EnabledFile tmpFile = new EnabledFile();
			tmpFile.m_FileName = settings.getString(keyPrefix + "fileName_" + Integer.toString(i), null);
			if (tmpFile.m_FileName == null)
			{
				tmpFile.m_FileName = new String("Error reading file name");
			}
			
			tmpFile.m_AlbumName = settings.getString(keyPrefix + "albumName_" + Integer.toString(i), null);
			if (tmpFile.m_AlbumName == null)
			{
				tmpFile.m_AlbumName = new String("Error reading album name");
			}
			
			tmpFile.m_ArtistName = settings.getString(keyPrefix + "artistName_" + Integer.toString(i), null);
			if (tmpFile.m_ArtistName == null)
			{
				tmpFile.m_ArtistName = new String("Error reading artist name");
			}
			
			tmpFile.m_SongName = settings.getString(keyPrefix + "songName_" + Integer.toString(i), null);
			if (tmpFile.m_SongName == null)
			{
				tmpFile.m_SongName = new String("Error reading song name");
			}
			
			tmpFile.m_Enabled = settings.getBoolean(keyPrefix + "fileEnabled_" + Integer.toString(i), false);
			
			m_Files.add(tmpFile);
		}
		
	}

	/**
	 * The target is cleared first, so afterwards it holds only the enabled paths, in this list's
	 * order.
	 */
	public void ExtractIntoFileList(FlatFileList fileList) {
		fileList.m_TheList.clear();
		for (int i = 0; i < m_Files.size(); i++)
		{
			if (m_Files.get(i).m_Enabled)
			{
				FlatFileList.FileEntry tmpEntry = new FlatFileList.FileEntry();
				tmpEntry.m_FileName = m_Files.get(i).m_FileName;
				fileList.m_TheList.add(tmpEntry);
			}
		}
	}

	// Find the entry in this list which corresponds to the
	// given FileName
	public EnabledFile findFile(String FileName) {

		// Linear scan in which the first matching path wins. FileName must be non-null because
		// equals is called on it.
		for (int i = 0; i < m_Files.size(); i++)
		{
			if (FileName.equals(m_Files.get(i).m_FileName))
			{
				return m_Files.get(i);
			}
		}
		return null;
	}

	public int GetFileCount() {
		return m_Files.size();
	}

	/**
	 * Copies flags from oldFileList for paths present in both lists. Entries not found keep their
	 * current flag, and oldFileList is left unchanged.
	 */
	public void SyncEnabledFiles(AudioPlayList oldFileList) {
		for (int i = 0; i < this.m_Files.size(); i++)
		{
			EnabledFile oldFile = oldFileList.findFile(m_Files.get(i).m_FileName);
			if (oldFile != null)
			{
				m_Files.get(i).m_Enabled = oldFile.m_Enabled; 
			}
		}
	}

	/**
	 * Replaces the list with media store audio whose IS_MUSIC value is non-zero, ordered by
	 * artist, and gives each entry defaultEnabledStatus. If the query returns a null cursor, the
	 * list is left empty.
	 */
	public void CreateFromSystemAudio(Context c, Boolean defaultEnabledStatus) {
		m_Files = new ArrayList<EnabledFile>();
		String[] proj = { MediaStore.Audio.Media.DISPLAY_NAME,
							MediaStore.Audio.Media.DATA,
							MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media.ALBUM,
							MediaStore.Audio.Media.TITLE
	    };
	    
	    Cursor imagecursor = c.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,proj, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.ARTIST);
	    if (imagecursor != null) {
	     int image_column_id = imagecursor.getColumnIndex(MediaStore.Audio.Media._ID);
	     int image_column_data = imagecursor.getColumnIndex(MediaStore.Audio.Media.DATA);
	     int image_column_artist = imagecursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
	     int image_column_album = imagecursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
	     int image_column_title = imagecursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
	     
	     // Rows are visited by absolute position, so the list order follows the cursor's artist
	     // ordering.
	     for (int i=0;i<imagecursor.getCount();i++){

	      imagecursor.moveToPosition(i);
	      String file_data = imagecursor.getString(image_column_data);
	      String file_artist = imagecursor.getString(image_column_artist);
	      String file_album = imagecursor.getString(image_column_album);
	      String file_title = imagecursor.getString(image_column_title);
	      AddItem(file_data, file_album, file_artist, file_title,defaultEnabledStatus);
	     }

	      // The cursor is closed only in the non-null branch, after every row has been copied out.
	      imagecursor.close();
	    }
	}
	
	private void AddItem(String data, String album, String artist, String title, Boolean defaultEnabledStatus)
	{
		EnabledFile tmpFile = new EnabledFile();
		
		// The path must be non-null; album, artist and title may be missing and stay null.
		tmpFile.m_FileName = new String(data);
		// A null tag survives until a save and load round trip. A null value is written for the
		// key, the read then yields null, and the loader replaces it with placeholder text such as
		// "Error reading album name".
		tmpFile.m_AlbumName = album;
		tmpFile.m_ArtistName = artist;
		tmpFile.m_SongName = title;
		tmpFile.m_Enabled = defaultEnabledStatus;
		
		m_Files.add(tmpFile);
	}

	// We have loaded and populated the list from stored settings.
	// Sync it back up with the local audio store.
	public void SynchroniseLocalFiles(Context c) {
		
		// Create a new list from all the local files.
		// All local audio files are disabled by default
		AudioPlayList newList = new AudioPlayList();
		newList.CreateFromSystemAudio(c, false);
		
		// Now, go through this new list, and if the entries in it
		// appear on the stored list, use the stored "enabled" status.
		// The new list will have everything that is locally stored,
		// and all enabled flags will reflect that which is
		// stored in the saved settings.
		for (int j = 0; j < newList.m_Files.size(); j++)
		{
			EnabledFile newEntry = newList.m_Files.get(j);
			EnabledFile oldEntry = this.findFile(newEntry.m_FileName);
			if (oldEntry != null)
			{
				newEntry.m_Enabled = oldEntry.m_Enabled;
			}
		}
		
		// Adopting the new list drops stored entries whose files are no longer on the device and
		// adds new local files as disabled.
		m_Files = newList.m_Files;
		
	}
}
