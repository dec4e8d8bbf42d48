/*
 * Keeps a tree of image categories, each holding file paths with a per-file enabled flag, and
 * turns it into a flat play list. CreateFromSystem fills the top level from the device's
 * MediaStore image index, grouped by bucket name. SynchroniseLocalFiles rebuilds that list while
 * keeping earlier enabled flags and network-share categories. Each Category saves and loads its
 * files and subcategories recursively under string keys in a Bundle or SharedPreferences, and the
 * list-level methods write the category count first. ExtractIntoFileList then copies every enabled
 * file, depth first, into a FlatFileList.
 */
package nils.com.slideshowtoolkit5000;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class CategorizedPlayList {

	/**
	 * One image path plus whether it is selected; m_Enabled is a boxed Boolean that the counting
	 * and extraction code unboxes, so it must be set before those run.
	 */
	public static class EnabledFile
	{
		public String m_FileName;		
		public Boolean m_Enabled;		
	}
	
	/**
	 * A named node with files and optional child categories; m_SubCategories stays null for a leaf
	 * and every recursive method checks for that, while m_Files is read without a null check.
	 */
	public static class Category
	{
		private final static String TAG = "SlideshowToolkit5000";
		
		/**
		 * When true, m_NetworkShareInfo must be set, since saving reads its fields and extraction
		 * hands it to each file entry.
		 */
		public Boolean m_bNetworkShare = false;
		public String m_CategoryName;
		public ArrayList<EnabledFile> m_Files;
		public ArrayList<Category> m_SubCategories = null;
		public NetworkShareInfo m_NetworkShareInfo = null;
		
		public enum SynchronisationStatus
		{
			eUnsynchronised,
			eLogginIn,
			eSynchronising,
			eSynchronised,
		}
		public SynchronisationStatus m_SyncStatus = SynchronisationStatus.eUnsynchronised;
		
		

	
		/**
		 * Counts enabled files in this category and, recursively, in all its subcategories.
		 */
		public int GetNumSelectedImages()
		{
			int num = 0;
			
			for (int i = 0; i < m_Files.size(); i++)
			{
				if (m_Files.get(i).m_Enabled)
					num++;
			}
			
			//check children
			if (m_SubCategories != null)
			{
				for (int i = 0; i < m_SubCategories.size(); i++)
				{
					num += m_SubCategories.get(i).GetNumSelectedImages();
				}
			}
			
			return num;
		}
		
		/**
		 * Sets every file in the whole subtree to the same flag.
		 */
		public void SetAllEnabled(boolean bEnabled)
		{
			//Set our own entry
			for (int j = 0; j < m_Files.size(); j++)
			{
				m_Files.get(j).m_Enabled = bEnabled;
			}

			//Check sub categories
			if (m_SubCategories != null)
			{
				for (int i = 0; i < m_SubCategories.size(); i++)
					m_SubCategories.get(i).SetAllEnabled(bEnabled);					
			}					
		}
	
	
		
		public void SaveToBundle(String saveName, int categoryId, Bundle bundle)
		{
			// Keys are prefixed with saveName and the index: saveName "list" and categoryId 2 give
			// "list_2_catName", "list_2_numFiles", "list_2_fileName_0" and so on.
			String saveStart = new String(saveName + "_" + Integer.toString(categoryId) + "_" );
			bundle.putString(saveStart + "catName", m_CategoryName);
			
			//files
			bundle.putInt(saveStart + "numFiles", m_Files.size());
			for (int i = 0; i < m_Files.size(); i++)
			{
				bundle.putString(saveStart + "fileName_" + Integer.toString(i), m_Files.get(i).m_FileName);
				bundle.putBoolean(saveStart + "fileEnabled_" + Integer.toString(i), m_Files.get(i).m_Enabled);
			}
			
			//Network mount
			bundle.putBoolean(saveStart + "isNetworkShare", m_bNetworkShare);
			// Host and user are stored as given; the password goes through the application's
			// string encryption helper, and the loaders decrypt it.
			if (m_bNetworkShare)
			{
				bundle.putString(saveStart + "ipAddress", m_NetworkShareInfo.m_ipAddress);
				bundle.putString(saveStart + "userName", m_NetworkShareInfo.m_Username);
				bundle.putString(saveStart + "pwd", SlideShowBaseApplication.m_StringEncryptionHelper.Encrypt(m_NetworkShareInfo.m_Password));
			}
			
			//subcategories
			if (m_SubCategories != null)
			{
				bundle.putInt(saveStart + "numSubCategories", m_SubCategories.size());
				for (int i = 0; i < m_SubCategories.size(); i++)
				{
					// A child's prefix is this prefix, "_sub_" and the same index, followed by the
					// child's own index: the first child of "list_2_" is stored under
					// "list_2__sub_2_0_". The loaders build the prefix the same way, so both sides
					// must change together.
					m_SubCategories.get(i).SaveToBundle(saveStart + "_sub_" + Integer.toString(categoryId), i, bundle);
				}
			}
			else
			{
				// Writing zero explicitly lets the loaders leave m_SubCategories null for leaves.
				bundle.putInt(saveStart + "numSubCategories", 0);
			}
		}
		
		/**
		 * Reverses SaveToBundle with the same key scheme. A share object passed in from the parent
		 * is reused instead of this category's own saved host, user and password, so a subtree
		 * under a network share ends up sharing one object.
		 */
		public void LoadFromBundle(String saveName, int categoryId, Bundle bundle, NetworkShareInfo existingNetworkShareInfo)
		{
			String saveStart = new String(saveName + "_" + Integer.toString(categoryId) + "_" );
			m_CategoryName = bundle.getString(saveStart + "catName");
			// With no saved name nothing else is read: the category gets a placeholder name and
			// its other fields keep their defaults, so m_Files stays null.
			if (m_CategoryName != null)
			{				
				//files
				int numFiles = bundle.getInt(saveStart + "numFiles", 0);				
				m_Files = new ArrayList<EnabledFile>();
				for (int i = 0; i < numFiles; i++)
				{
					EnabledFile file = new EnabledFile();					
					file.m_FileName = bundle.getString(saveStart + "fileName_" + Integer.toString(i));
					// A missing file name becomes a placeholder rather than staying null.
					if (file.m_FileName == null)
						file.m_FileName = new String("Error reading file name");
					file.m_Enabled = bundle.getBoolean(saveStart + "fileEnabled_" + Integer.toString(i), false);
					m_Files.add(file);
				}
				
				//Network mount
				m_bNetworkShare = bundle.getBoolean(saveStart + "isNetworkShare", false);
				if (m_bNetworkShare)
				{					
					if (existingNetworkShareInfo != null)
					{
						//Someone has already read in some settings which we can use
						m_NetworkShareInfo = existingNetworkShareInfo;
					}
					else
					{
						m_NetworkShareInfo = new NetworkShareInfo();
						m_NetworkShareInfo.m_ipAddress = bundle.getString(saveStart + "ipAddress");
						m_NetworkShareInfo.m_Username = bundle.getString(saveStart + "userName");
						m_NetworkShareInfo.m_Password = SlideShowBaseApplication.m_StringEncryptionHelper.Decrypt(bundle.getString(saveStart + "pwd"));
					}
				}
				
				//subcategories
				int numSubCategories = bundle.getInt(saveStart + "numSubCategories", 0);
				// A count of zero leaves m_SubCategories null, matching how SaveToBundle marks a
				// leaf.
				if (numSubCategories != 0)
				{
					m_SubCategories = new ArrayList<Category>();
					
					for (int i = 0; i < numSubCategories; i++)
					{
						Category subCategory = new Category();
						// Passes down this category's share info, which is null unless this
						// category is a network share.
						subCategory.LoadFromBundle(saveStart + "_sub_" + Integer.toString(categoryId), i, bundle, m_NetworkShareInfo);
						m_SubCategories.add(subCategory);					
					}
				}				
			}
			else
			{
				m_CategoryName = new String("Error reading category name");
			}
		}
		
		/**
		 * Same keys and layout as SaveToBundle, written into a SharedPreferences editor; nothing
		 * is committed here, so the caller must apply or commit the editor.
		 */
		public void SaveToPreferences(String saveName, int categoryId, SharedPreferences.Editor editor)
		{
			String saveStart = new String(saveName + "_" + Integer.toString(categoryId) + "_" );
			editor.putString(saveStart + "catName", m_CategoryName);
			
			//files
			editor.putInt(saveStart + "numFiles", m_Files.size());
			for (int i = 0; i < m_Files.size(); i++)
			{
				editor.putString(saveStart + "fileName_" + Integer.toString(i), m_Files.get(i).m_FileName);
				editor.putBoolean(saveStart + "fileEnabled_" + Integer.toString(i), m_Files.get(i).m_Enabled);
			}
									
			//NetworkMount
			editor.putBoolean(saveStart + "isNetworkShare", m_bNetworkShare);
			if (m_bNetworkShare)
			{
				editor.putString(saveStart + "ipAddress", m_NetworkShareInfo.m_ipAddress);
				editor.putString(saveStart + "userName", m_NetworkShareInfo.m_Username);
				editor.putString(saveStart + "pwd", SlideShowBaseApplication.m_StringEncryptionHelper.Encrypt(m_NetworkShareInfo.m_Password));				
			}
			
			//subcategories
			if (m_SubCategories != null)
			{				
				editor.putInt(saveStart + "numSubCategories", m_SubCategories.size());
				for (int i = 0; i < m_SubCategories.size(); i++)
				{
					m_SubCategories.get(i).SaveToPreferences(saveStart + "_sub_" + Integer.toString(categoryId), i, editor);
				}
			}
			else
			{
				editor.putInt(saveStart + "numSubCategories", 0);	
			}
		}
		
		/**
		 * Unlike LoadFromBundle, missing values fall back to defaults instead of stopping: a
		 * missing name becomes a placeholder and the files, share data and children are still
		 * read, with zero counts when absent.
		 */
		public void LoadFromSettings(String saveName, int categoryId, SharedPreferences settings, NetworkShareInfo existingNetworkShareInfo)
		{
			String saveStart = new String(saveName + "_" + Integer.toString(categoryId) + "_" );
			m_CategoryName = settings.getString(saveStart + "catName", new String("Error reading category name"));
			
			//files
			int numFiles = settings.getInt(saveStart + "numFiles", 0);			
			m_Files = new ArrayList<EnabledFile>();
			for (int i = 0; i < numFiles; i++)
			{
				EnabledFile file = new EnabledFile();
				file.m_FileName = settings.getString(saveStart + "fileName_" + Integer.toString(i), new String("Error reading file name"));
				file.m_Enabled = settings.getBoolean(saveStart + "fileEnabled_" + Integer.toString(i), false);
				m_Files.add(file);
			}
			
			//Network share
			m_bNetworkShare = settings.getBoolean(saveStart + "isNetworkShare", false);
			if (m_bNetworkShare)
			{
				if (existingNetworkShareInfo != null)
				{
					m_NetworkShareInfo = existingNetworkShareInfo;
				}
				else
				{
					m_NetworkShareInfo = new NetworkShareInfo();
					m_NetworkShareInfo.m_ipAddress = settings.getString(saveStart + "ipAddress", "");
					m_NetworkShareInfo.m_Username = settings.getString(saveStart + "userName", "");
					m_NetworkShareInfo.m_Password = SlideShowBaseApplication.m_StringEncryptionHelper.Decrypt(settings.getString(saveStart + "pwd", ""));
				}
			}
			
			//subcategories
			int numSubCategories = settings.getInt(saveStart + "numSubCategories", 0);
			if (numSubCategories != 0)
			{
				m_SubCategories = new ArrayList<Category>();
				
				for (int i = 0; i < numSubCategories; i++)
				{
					Category subCategory = new Category();
					subCategory.LoadFromSettings(saveStart + "_sub_" + Integer.toString(categoryId), i, settings, m_NetworkShareInfo);
					m_SubCategories.add(subCategory);					
				}
			}
		}
		
		
		/**
		 * Appends, without clearing, one FlatFileList entry per enabled file here, then recurses
		 * into subcategories, so a category's own files come before its children's. Network
		 * entries all reference this category's share object rather than a copy.
		 */
		public void ExtractIntoFileList(FlatFileList fileList)
		{
			for (int i = 0; i < m_Files.size(); i++)
			{
				if (m_Files.get(i).m_Enabled)
				{
					FlatFileList.FileEntry newEntry = new FlatFileList.FileEntry();
					newEntry.m_FileName = m_Files.get(i).m_FileName;
					newEntry.m_NetworkedFile = m_bNetworkShare;
					if (m_bNetworkShare)
					{
						newEntry.m_NetworkShareInfo = m_NetworkShareInfo;
					}
					fileList.m_TheList.add(newEntry);
				}
			}
			
			if (m_SubCategories != null)
			{
				for (int i = 0; i < m_SubCategories.size(); i++)
				{
					m_SubCategories.get(i).ExtractIntoFileList(fileList);
				}
			}
			
		}
		
		/**
		 * Depth-first search: this category's files first, then each child subtree in order;
		 * returns the first file with an equal name, or null.
		 */
		public EnabledFile findFile(String fileName)
		{
			for (int i = 0; i < m_Files.size(); i++)
			{
				if (fileName.equals(m_Files.get(i).m_FileName))
					return m_Files.get(i);				
			}
			
			//try children
			if (m_SubCategories != null)
			{
				for (int i = 0; i < m_SubCategories.size(); i++)
				{
					EnabledFile file = m_SubCategories.get(i).findFile(fileName);
					if (file != null)
						return file;
				}
			}
			
			
			return null;
		}
		
		/**
		 * Counts every file in the subtree, enabled or not.
		 */
		public int GetFileCount()
		{
			int num = m_Files.size();
						
			if (m_SubCategories != null)
			{
				for (int i = 0; i < m_SubCategories.size(); i++)
				{
					num += m_SubCategories.get(i).GetFileCount();
				}
			}
			return num;
		}
		
		// copy the "Enabled" status of all files which exist in both lists
		public void SyncEnabledFiles(Category sourceCat)
		{
			// Each of our files is looked up anywhere in the source subtree, since findFile
			// recurses, so a match can come from a source subcategory; files with no match keep
			// their flag.
			for (int i = 0; i < m_Files.size(); i++)
			{
				EnabledFile file = sourceCat.findFile(m_Files.get(i).m_FileName);
				if (file != null)
				{
					m_Files.get(i).m_Enabled = file.m_Enabled;
				}
			}
			
			if (m_SubCategories != null)
			{
				for (int i = 0; i < m_SubCategories.size(); i++)
				{
					// Children are paired only with a direct source child of the same name;
					// unmatched children are left as they are.
					Category subCategory = sourceCat.findSubCategory(m_SubCategories.get(i).m_CategoryName);
					if (subCategory != null)
					{
						m_SubCategories.get(i).SyncEnabledFiles(subCategory);
					}
				}
				
			}
		}
		
		/**
		 * Looks only at direct children and returns the first whose name equals catName; null for
		 * a leaf or no match.
		 */
		private Category findSubCategory(String catName)
		{			
			if (m_SubCategories != null)
			{
				for (int i = 0; i < m_SubCategories.size(); i++)
				{
					if (m_SubCategories.get(i).m_CategoryName.equals(catName))
						return m_SubCategories.get(i);
				}				
			}
			
			return null;
		}
		
	}
	
	/**
	 * Top-level categories; null until CreateFromSystem or a load method assigns a new list.
	 */
	public ArrayList<Category> m_TheList;   
	
	
	/**
	 * Replaces the list with one category per MediaStore bucket, each file starting with
	 * defaultEnabledStatus. Rows arrive sorted by bucket name, but AddItem looks categories up by
	 * name, so grouping does not depend on that order. Categories built here have no subcategories
	 * and are never network shares.
	 */
	public void CreateFromSystem(Context context, Boolean defaultEnabledStatus)
	{
		m_TheList = new ArrayList<Category>();
		
		String[] proj = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};	
		Cursor imagecursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	   		 proj, null,
	   		  null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		
		// A null cursor leaves the list empty.
		if (imagecursor != null)
		{
			int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);			
			int count = imagecursor.getCount();
			for (int i = 0; i < count; i++) 
			{
				imagecursor.moveToPosition(i);
				imagecursor.getInt(image_column_index);
				int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
				String strFileName = imagecursor.getString(dataColumnIndex);
				
				
				int categoryColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				String strCategoryName = imagecursor.getString(categoryColumnIndex);
				// a file in the storage root has no bucket name: its category is named after its folder
				if (strCategoryName == null)
					strCategoryName = new File(strFileName).getParentFile().getName();
				AddItem(strCategoryName, strFileName, defaultEnabledStatus);
				
			}
			imagecursor.close();
		}		
	
	}
	
	/**
	 * Adds the file to the first category with this name, creating and appending the category when
	 * none exists; a path listed twice is added twice.
	 */
	private void AddItem(String category, String filename, Boolean defaultEnabledStatus)
	{
		//do we have it already
		Category theCategory = FindCategory(category);
		if (theCategory == null)
		{
			theCategory = new Category();		
			theCategory.m_CategoryName = new String(category);
			theCategory.m_Files = new ArrayList<EnabledFile>();
			
			m_TheList.add(theCategory);
		}
		
		//don't worry about duplicate filenames
		EnabledFile newFile = new EnabledFile();
		newFile.m_FileName = new String(filename);
		newFile.m_Enabled = defaultEnabledStatus;
				
		theCategory.m_Files.add(newFile);				
	}
	
	/**
	 * Linear search of the top-level categories only, by exact name; first match or null.
	 */
	public Category FindCategory(String category)
	{
		for (int i = 0; i < m_TheList.size(); i++)
		{
			if (m_TheList.get(i).m_CategoryName.equals(category))
			{
				return m_TheList.get(i); 
			}			
		}
		
		return null;
	}

	
	
	/**
	 * Writes the count under saveName + "_numCategories", then each category under its index, and
	 * logs the time taken in seconds.
	 */
	public void SaveToBundle(String saveName, Bundle bundle)
	{
		long startTime = System.currentTimeMillis();
		bundle.putInt(saveName + "_numCategories", m_TheList.size());
		for (int i = 0; i < m_TheList.size(); i++)
		{
			m_TheList.get(i).SaveToBundle(saveName, i, bundle);			
		}
		long endTime = System.currentTimeMillis();
		double timeTakenSecs = (double)(endTime -startTime)/(double)1000;
		Log.i("SlideshowToolkit5000", "Saving categorised list to bundle took: " + Double.toString(timeTakenSecs));
	}
	
	/**
	 * Discards the current list and rebuilds it from the count and per-index keys that
	 * SaveToBundle writes; top-level categories start with no inherited share info.
	 */
	public void LoadFromBundle(String saveName, Bundle bundle)
	{
		long startTime = System.currentTimeMillis();
		
		m_TheList = new ArrayList<Category>();
		
		int numCategories = bundle.getInt(saveName + "_numCategories", 0);
		for (int i = 0; i < numCategories; i++)
		{
			Category cat = new Category();
			cat.LoadFromBundle(saveName, i, bundle, null);
			m_TheList.add(cat);
		}
		
		long endTime = System.currentTimeMillis();
		double timeTakenSecs = (double)(endTime -startTime)/(double)1000;
		Log.i("SlideshowToolkit5000", "Loading categorised list from bundle took: " + Double.toString(timeTakenSecs));
	}
	
	
	/**
	 * Preferences counterpart of SaveToBundle, using the same key layout.
	 */
	public void SaveToPreferences(String saveName, SharedPreferences.Editor editor)
	{
		long startTime = System.currentTimeMillis();
		
		editor.putInt(saveName + "_numCategories", m_TheList.size());
		
		for (int i = 0; i < m_TheList.size(); i++)
		{
			m_TheList.get(i).SaveToPreferences(saveName, i, editor);
		}
		
		long endTime = System.currentTimeMillis();
		double timeTakenSecs = (double)(endTime -startTime)/(double)1000;
		Log.i("SlideshowToolkit5000", "Saving categorised list to preferences took: " + Double.toString(timeTakenSecs));
	}
	
	/**
	 * Preferences counterpart of LoadFromBundle; unlike it, each category is still read when its
	 * keys are missing.
	 */
	public void LoadFromPreferences(String saveName, SharedPreferences settings)
	{
		long startTime = System.currentTimeMillis();
		
		m_TheList = new ArrayList<Category>();
		
		int numCategories = settings.getInt(saveName + "_numCategories", 0);
		for (int i = 0; i < numCategories; i++)
		{
			Category cat = new Category();
			cat.LoadFromSettings(saveName, i, settings, null);
			m_TheList.add(cat);
		}
		
		long endTime = System.currentTimeMillis();
		double timeTakenSecs = (double)(endTime -startTime)/(double)1000;
		Log.i("SlideshowToolkit5000", "Loading categorised list from prefs took: " + Double.toString(timeTakenSecs));
	}
	
	
	
	//will pick up on any new files, or remove any which have been removed 
	public void SynchroniseLocalFiles(Context context)
	{
		// Builds a fresh list from MediaStore with every file disabled, then, for each category
		// also found by name in the current list, gives files found in the old subtree their old
		// flag; new files stay disabled. Local categories and files no longer on the device are
		// dropped, because the fresh list replaces the old one.
		CategorizedPlayList tmpList = new CategorizedPlayList();
		tmpList.CreateFromSystem(context, false);
		
		//Now merge "tmpList" with our main list.
		for (int i = 0; i < tmpList.m_TheList.size(); i++)
		{
			//try to find the "old" version of this category
			Category cat = FindCategory(tmpList.m_TheList.get(i).m_CategoryName);
			if (cat != null)
			{
				Category newcat = tmpList.m_TheList.get(i);
				
				//now check all the files in this category
				for (int j = 0; j < newcat.m_Files.size(); j++)
				{
					EnabledFile newEnabledFile = newcat.m_Files.get(j);
					EnabledFile oldEnabledFile = cat.findFile(newEnabledFile.m_FileName);
					//failing that OK, this is a new file
					if (oldEnabledFile != null)
					{
						//keep the same enabled status
						newEnabledFile.m_Enabled = oldEnabledFile.m_Enabled;	
					}			
				}
			}
		}
		
		//Go through our old list, and copy across any network share categories (these will not have been handled above)
		for (int i = 0; i < m_TheList.size(); i++)
		{
			// Network-share categories never come from MediaStore, so the old objects are appended
			// unchanged after all local categories.
			Category cat = m_TheList.get(i);
			if (cat.m_bNetworkShare)
			{
				tmpList.m_TheList.add(cat);
			}
		}
		
		
		
		
		//make our main list the "new" one
		m_TheList = tmpList.m_TheList;
	}


	public void ExtractIntoFileList(FlatFileList fileList)
	{
		// Clears the target first, then fills it category by category in list order.
		fileList.m_TheList.clear();
		
		for (int i = 0; i < m_TheList.size(); i++)
		{
			m_TheList.get(i).ExtractIntoFileList(fileList);
		}	
	}
	
	/**
	 * Walks a path of names: the first is a top-level category and each later one is a direct
	 * child of the previous. An empty list, or a name that is not found, gives null.
	 */
	public Category FindCategory(ArrayList<String> aLabelList)
	{
		Category currentNode = null;
		
		if (aLabelList.size() == 0)
			return null;
		
		currentNode = FindCategory(aLabelList.get(0));
		for (int i = 1; i < aLabelList.size() && currentNode != null; i++)
		{
			currentNode = currentNode.findSubCategory(aLabelList.get(i));
		}
		
		return currentNode;
	}
	
}
