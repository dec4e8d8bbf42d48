/*
 * Holds the slideshow's image library as albums, each a list of file paths with an enabled flag,
 * built from the media store's external images. Synchronise rebuilds the list from the media store
 * while keeping the enabled flags of files it already knows. ExtractIntoFileList turns the flags
 * into a flat list of enabled paths. The whole structure can be written to and read back from a
 * Bundle or SharedPreferences, under keys prefixed with a list name in which categories and files
 * are numbered by index.
 */
package nils.slideshow5000;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class CategorizedPlayList {
	public class EnabledFile {
		public String m_FileName;
		public Boolean m_Enabled;
	}
	public class Category {
		public String m_CategoryName;
		public ArrayList<EnabledFile> m_Files;
		
		/**
		 * Returns a boxed Integer. For example, the flags true, false, true give 2.
		 */
		public Object GetNumSelectedImages() {
			int numEnabled = 0;
			int i;
			for (i = 0; i < this.m_Files.size(); i++) {
				if (this.m_Files.get(i).m_Enabled)
					numEnabled++;	
			}
			return numEnabled;
		}

		public void SetAllEnabled(boolean b) {
			for (int i = 0; i < this.m_Files.size(); i++) {
				this.m_Files.get(i).m_Enabled = b;	
			}
		}
	    /**
	     * Each key is listName_categoryId_ followed by a field name. For list "play", category 2
	     * and file 0 that gives play_2_catName, play_2_numFiles, play_2_fileName_0 and
	     * play_2_fileEnabled_0. LoadFromBundle needs the same listName and index to find them.
	     */
	    public void SaveToBundle(String listName, int categoryId, Bundle bundle) {
	        String keyStart = new String(listName + "_" + Integer.toString(categoryId) + "_");
	        bundle.putString(keyStart + "catName", m_CategoryName);
	        bundle.putInt(keyStart + "numFiles", m_Files.size());
	        for (int i = 0; i < m_Files.size(); i++) {
	            bundle.putString(keyStart + "fileName_" + Integer.toString(i), m_Files.get(i).m_FileName);
	            bundle.putBoolean(keyStart + "fileEnabled_" + Integer.toString(i), m_Files.get(i).m_Enabled);
            }
        }

        public void LoadFromBundle(String listName, int categoryId, Bundle bundle) {
            String keyStart = new String(listName + "_" + Integer.toString(categoryId) + "_");
            m_CategoryName = bundle.getString(keyStart + "catName");
            // A missing name key gives a placeholder name. A missing file name gets its own
            // placeholder, and a missing flag reads as disabled.
            if (m_CategoryName == null) {
                m_CategoryName = new String("Error reading category name");
            } else {
                int numFiles = bundle.getInt(keyStart + "numFiles", 0);
                m_Files = new ArrayList<EnabledFile>();
                for (int i = 0; i < numFiles; i++) {
                    EnabledFile file = new EnabledFile();
                    file.m_FileName = bundle.getString(keyStart + "fileName_" + Integer.toString(i));
                    if (file.m_FileName == null) {
                        file.m_FileName = new String("Error reading file name");
                    }
                    file.m_Enabled = bundle.getBoolean(keyStart + "fileEnabled_" + Integer.toString(i), false);
                    m_Files.add(file);
                }
            }
        }

        public void SaveToPreferences(String listName, int categoryId, SharedPreferences.Editor editor) {
            String keyStart = new String(listName + "_" + Integer.toString(categoryId) + "_");
            editor.putString(keyStart + "catName", m_CategoryName);
            editor.putInt(keyStart + "numFiles", m_Files.size());
            for (int i = 0; i < m_Files.size(); i++) {
                editor.putString(keyStart + "fileName_" + Integer.toString(i), m_Files.get(i).m_FileName);
                editor.putBoolean(keyStart + "fileEnabled_" + Integer.toString(i), m_Files.get(i).m_Enabled);
            }
        }

        /**
         * Uses the same key layout as SaveToPreferences. Missing keys fall back to a placeholder
         * name, zero files and disabled flags.
         */
        public void LoadFromSettings(String listName, int categoryId, SharedPreferences settings) {
            String keyStart = new String(listName + "_" + Integer.toString(categoryId) + "_");
            m_CategoryName = settings.getString(keyStart + "catName", new String("Error reading category name"));

            int numFiles = settings.getInt(keyStart + "numFiles", 0);
            m_Files = new ArrayList<EnabledFile>();
            for (int i = 0; i < numFiles; i++) {
                EnabledFile file = new EnabledFile();
                file.m_FileName = settings.getString(keyStart + "fileName_" + Integer.toString(i),
                        new String("Error reading file name"));
                file.m_Enabled = settings.getBoolean(keyStart + "fileEnabled_" + Integer.toString(i), false);
                m_Files.add(file);
            }
        }

		public void ExtractIntoFileList(ArrayList<String> fileList) {
			for (int i = 0; i < m_Files.size(); i++) {
				if (m_Files.get(i).m_Enabled) {
					fileList.add(m_Files.get(i).m_FileName);
				}
			}

		}

		/**
		 * Matches by exact path string and returns the first match, or null when the album has no
		 * such file.
		 */
		public EnabledFile findFile(String fileName) {
			for (int i = 0; i < m_Files.size(); i++) {
				if (fileName.equals(m_Files.get(i).m_FileName)) {
					return m_Files.get(i);
				}
			}
			return null;
		}
	}
	/**
	 * Albums are kept in order of first appearance. FindCategory's linear search relies on names
	 * being unique, which AddItem keeps.
	 */
	public ArrayList<Category> m_TheList;
	
	/**
	 * Replaces the list with every external image in the media store, sorted by bucket name so
	 * that each album's files arrive together. Every file starts with the given enabled flag. If
	 * the query returns no cursor, the list stays empty.
	 */
	public void CreateFromSystem(Context context, Boolean defaultEnabledStatus) {	
		m_TheList = new ArrayList<Category>();
		String [] columns = {MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.ImageColumns._ID};

		int i;
		Cursor imagecursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				columns,
				null,
				null,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

		if (imagecursor == null)
			return;

		try
		{
			int image_column_index = imagecursor
				.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			int count = imagecursor.getCount();

			for (i = 0; i < count; i++) 
			{
				imagecursor.moveToPosition(i);
				imagecursor.getInt(image_column_index);

				int dataColumnIndex = imagecursor
					.getColumnIndex(MediaStore.Images.Media.DATA);

				String path = imagecursor
					.getString(dataColumnIndex);

				int categoryColumnIndex = imagecursor
				.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

				String category = imagecursor
					.getString(categoryColumnIndex);
				// a file in the storage root has no bucket name: its album is named after its folder
				if (category == null)
					category = new File(path).getParentFile().getName();

				// FindCategory makes repeated bucket names join a single album. For example, the
				// rows Camera/a.jpg and Camera/b.jpg give one album of two files.
				AddItem(category, path, defaultEnabledStatus);
			}
		}
		finally
		{
			imagecursor.close();
		}
	}

	private void AddItem (String category, String path, Boolean defaultEnabledStatus) {
		Category categoryPtr = FindCategory(category);

		if (categoryPtr == null) {
			categoryPtr = new Category();
			categoryPtr.m_CategoryName = new String(category);
			categoryPtr.m_Files = new ArrayList<EnabledFile>();
			
			m_TheList.add(categoryPtr);
		}
		EnabledFile enabledFile = new EnabledFile();
		enabledFile.m_FileName = new String(path);
		enabledFile.m_Enabled = defaultEnabledStatus;
		
		categoryPtr.m_Files.add(enabledFile);
	}

	public Category FindCategory(String category) {
		int i;

		for (i = 0; i < m_TheList.size(); i++) {		
			if (m_TheList.get(i).m_CategoryName.equals(category)) {
				return m_TheList.get(i);
			}
		}
		return null;
	}

    public void SaveToBundle(String listName, Bundle bundle) {
        // The count is stored first so that loading knows how many indexed categories to read.
        bundle.putInt(listName + "_numCategories", m_TheList.size());
        for (int i = 0; i < m_TheList.size(); i++) {
            m_TheList.get(i).SaveToBundle(listName, i, bundle);
        }
    }

    public void LoadFromBundle(String listName, Bundle bundle) {
        m_TheList = new ArrayList<Category>();
        int numCategories = bundle.getInt(listName + "_numCategories", 0);
        for (int i = 0; i < numCategories; i++) {
            Category cat = new Category();
            cat.LoadFromBundle(listName, i, bundle);
            m_TheList.add(cat);
        }
    }

	public void SaveToPreferences(String listName, SharedPreferences.Editor editor) {
		editor.putInt(listName + "_numCategories", m_TheList.size());
		for (int i = 0; i < m_TheList.size(); i++) {
			m_TheList.get(i).SaveToPreferences(listName, i, editor);
		}
	}

	public void LoadFromPreferences(String listName, SharedPreferences settings) {
		m_TheList = new ArrayList<Category>();
		int numCategories = settings.getInt(listName + "_numCategories", 0);
		for (int i = 0; i < numCategories; i++) {
			Category cat = new Category();
			cat.LoadFromSettings(listName, i, settings);
			m_TheList.add(cat);
		}
	}

	/**
	 * New images come in disabled, and the flags of known files are copied across by album name
	 * and path. Albums or files that are gone from the media store are dropped. For example, if
	 * the old Camera album has a.jpg enabled and the media store now holds a.jpg and b.jpg, a.jpg
	 * stays enabled and b.jpg is disabled.
	 */
	public void Synchronise(Context context) {
		CategorizedPlayList tmpList = new CategorizedPlayList();

		tmpList.CreateFromSystem(context, false);

		for (int i = 0; i < tmpList.m_TheList.size(); i++) {
			Category cat = FindCategory(tmpList.m_TheList.get(i).m_CategoryName);

			if (cat != null) {
				Category newcat = tmpList.m_TheList.get(i); // new category
				
				for (int j = 0; j < newcat.m_Files.size(); j++) {
					EnabledFile newEnabledFile = newcat.m_Files.get(j);
					EnabledFile oldEnabledFile = cat.findFile(newEnabledFile.m_FileName);

					if (oldEnabledFile != null) {
						newEnabledFile.m_Enabled = oldEnabledFile.m_Enabled;
					}
				}
			}
		}

		// The old list is discarded, and only the flags copied above survive.
		m_TheList = tmpList.m_TheList;
	}

	public void ExtractIntoFileList(ArrayList<String> fileList) {
		// The list is cleared first, so the result holds only the enabled paths, in album order
		// and then file order.
		fileList.clear();
		for (int i = 0; i < m_TheList.size(); i++) {
			m_TheList.get(i).ExtractIntoFileList(fileList);
		}
	}
}
