/*
 * Shows the background list in its own dialog built on BackgroundArrayAdaptor, which gets the
 * entry values, the index of the stored value and this preference; a pick comes back through
 * SetResult, which stores it only if the change listener accepts, then closes the dialog.
 */
package nils.slideshow5000;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The table background setting: its dialog shows the backgrounds through BackgroundArrayAdaptor,
 * which reports the chosen one here.
 */
public class BackgroundSelector extends ListPreference
{
	public BackgroundSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		BackgroundArrayAdaptor adaptor = new BackgroundArrayAdaptor(getContext(), R.layout.preferences_image_list_entry,
				getEntryValues(), findIndexOfValue(getValue()), this);
		builder.setAdapter(adaptor, null);
		// With no OK button, tapping an entry is the only way to choose.
		builder.setPositiveButton(null, null);
	}

	public void SetResult(int background)
	{
		String value = Integer.toString(background);
		if (callChangeListener(value))
			setValue(value);
		getDialog().dismiss();
	}
}
