/*
 * Holds the flat, ordered play list of image entries built from the category tree, each with a
 * file name and, for network files, the share to read it from. It is saved into and rebuilt from a
 * Bundle under keys prefixed with a caller-chosen name, and share passwords pass through the
 * application's encryption helper.
 */
package nils.com.slideshowtoolkit5000;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

public class FlatFileList {

	public static class FileEntry
	{
		public String m_FileName = null;
		public Boolean m_NetworkedFile = false;
		//Network connection info
		public NetworkShareInfo m_NetworkShareInfo = null;		
	}
	
	public ArrayList<FileEntry> m_TheList = new ArrayList<FileEntry>();
	
	
	
	public void SaveToBundle(String saveName, Bundle bundle)
	{
		bundle.putInt(saveName + "_numEntries", m_TheList.size());
		for (int i = 0; i< m_TheList.size(); i++)
		{
			// Keys look like "name_entry_0_filename"; share fields are written only for networked
			// entries, whose m_NetworkShareInfo must then be set.
			String entryStart = new String(saveName + "_entry_" + Integer.toString(i));
			bundle.putString(entryStart + "_filename", m_TheList.get(i).m_FileName);
			bundle.putBoolean(entryStart + "_networked", m_TheList.get(i).m_NetworkedFile);
			if (m_TheList.get(i).m_NetworkedFile)
			{
				bundle.putString(entryStart + "_ipaddress", m_TheList.get(i).m_NetworkShareInfo.m_ipAddress);
				bundle.putString(entryStart + "_username", m_TheList.get(i).m_NetworkShareInfo.m_Username);
				bundle.putString(entryStart + "_pwd", SlideShowBaseApplication.m_StringEncryptionHelper.Encrypt(m_TheList.get(i).m_NetworkShareInfo.m_Password));
			}
		}		
	}
	
	public void LoadFromBundle(String saveName, Bundle bundle)
	{
		m_TheList.clear();
		// A networked entry shares the previous one's object when its saved host, user and password
		// are the same.
		NetworkShareInfo cachedShareInfo = null;
		String cachedPwd = null;
		
		int numEntries = bundle.getInt(saveName + "_numEntries", 0);
		for (int i = 0; i < numEntries; i++)
		{	
			String entryStart = new String(saveName + "_entry_" + Integer.toString(i));
			FileEntry entry = new FileEntry();
			
			entry.m_FileName = bundle.getString(entryStart + "_filename");
			
			entry.m_NetworkedFile = bundle.getBoolean(entryStart + "_networked", false);
			if (entry.m_NetworkedFile)
			{
				// Compares against the stored, still-encrypted password, so Decrypt runs only when
				// the share differs from the last one built. Only the latest share is cached:
				// entries alternating between two shares each get a new object.
				if (cachedShareInfo != null
					&& TextUtils.equals(cachedShareInfo.m_ipAddress, bundle.getString(entryStart + "_ipaddress"))
					&& TextUtils.equals(cachedShareInfo.m_Username, bundle.getString(entryStart + "_username"))
					&& TextUtils.equals(cachedPwd, bundle.getString(entryStart + "_pwd")))
				{
					//shortcut - same share as the previous networked entry
					entry.m_NetworkShareInfo = cachedShareInfo;
				}
				else 
				{
					entry.m_NetworkShareInfo = new NetworkShareInfo();
					entry.m_NetworkShareInfo.m_ipAddress = bundle.getString(entryStart + "_ipaddress");
					entry.m_NetworkShareInfo.m_Username = bundle.getString(entryStart + "_username");
					entry.m_NetworkShareInfo.m_Password = SlideShowBaseApplication.m_StringEncryptionHelper.Decrypt(bundle.getString(entryStart + "_pwd"));
					cachedShareInfo = entry.m_NetworkShareInfo;
					cachedPwd = bundle.getString(entryStart + "_pwd");
				}
			}
			
			m_TheList.add(entry);
		}
	}
	
}
