package nils.slideshow5000;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that the renderer reads when its surface is created.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
