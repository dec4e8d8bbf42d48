/*
 * Keeps an int setting on a slider inside the preference dialog. The constructor reads android:max
 * from the XML attributes, with 100 when it is absent. A new slider is made each time the dialog
 * opens, starting at the current value, and its position is saved only when the dialog closes with
 * the positive button.
 */
package nils.slideshow5000;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * An int setting from 0 to android:max, chosen on a slider and stored as an int.
 */
public class SeekBarPreference extends DialogPreference
{
	protected int     m_Max;
	protected int     m_Value = 0;
	protected SeekBar m_SeekBar = null;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_Max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// A restored value is read back with the field's current value as the fallback; otherwise
		// the default goes through SetValue so that it is persisted too.
		if (restorePersistedValue)
			m_Value = getPersistedInt(m_Value);
		else
			SetValue((Integer) defaultValue);
	}

	@Override
	protected View onCreateDialogView()
	{
		m_SeekBar = new SeekBar(getContext());
		m_SeekBar.setMax(m_Max);
		m_SeekBar.setProgress(m_Value);
		return m_SeekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
			SetValue(m_SeekBar.getProgress());
	}

	public void SetValue(int value)
	{
		// A rejecting change listener leaves both the field and the stored int unchanged.
		if (callChangeListener(value))
		{
			m_Value = value;
			persistInt(value);
		}
	}
}
