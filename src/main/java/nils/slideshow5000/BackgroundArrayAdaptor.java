/*
 * Shows the selectable background themes as list rows, each with a name, a preview image and a
 * radio button that marks the current choice. Each row's view id is parsed from the item's text,
 * and a click on a row passes that id to the BackgroundSelector through SetResult. The name and
 * preview are chosen by row position, not by item text, so the items array must be ordered to
 * match.
 */
package nils.slideshow5000;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class BackgroundArrayAdaptor extends ArrayAdapter<CharSequence> implements View.OnClickListener
{
	/**
	 * Position of the row whose radio button starts checked.
	 */
	int index;
	BackgroundSelector ts;

	public BackgroundArrayAdaptor( Context context, int textViewResourceId, CharSequence [] objects , int selected, BackgroundSelector ts) 
	{
		super(context, textViewResourceId, objects);
		index = selected;
		this.ts = ts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		CharSequence themeId = getItem(position);

		View row = null;

		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        // A new row is inflated on every call, so each row starts with the layout's default radio
        // state and only the matching position gets checked below.
        row = inflater.inflate(R.layout.preferences_image_list_entry, parent, false);
        // The item text must be a decimal integer, or parseInt throws NumberFormatException. For
        // example, the item "5" gives the row the id 5, which onClick later hands to SetResult.
        row.setId(Integer.parseInt(themeId.toString()));
        row.setOnClickListener(this);		
		TextView tv = (TextView) row.findViewById(R.id.themename);
		ImageView iv = (ImageView) row.findViewById(R.id.imageThumb);
		// Positions 0 to 17 map to fixed names and previews. Any other position, for example 18,
		// falls through to the solid black entry.
		if (position == 0)
		{
			tv.setText("Old wood");
			iv.setImageResource(R.raw.oldfence_thumb);
		}
		else if (position == 1)
		{
			tv.setText("Autumn leaves");
			iv.setImageResource(R.raw.background_autumn_thumb);
		}
		else if (position == 2)
		{
			tv.setText("Checkerboard");
			iv.setImageResource(R.raw.background_checkerboard_thumb);
		}
		else if (position == 3)
		{
			tv.setText("Tartan");
			iv.setImageResource(R.raw.background_cloth_tartan_thumb);
		}
		else if (position == 4)
		{
			tv.setText("Computer");
			iv.setImageResource(R.raw.background_computer_thumb);
		}
		else if (position == 5)
		{
			tv.setText("Concrete");
			iv.setImageResource(R.raw.background_concrete_thumb);
		}
		else if (position == 6)
		{
			tv.setText("Tiles");
			iv.setImageResource(R.raw.background_floortiles_thumb);
		}
		else if (position == 7)
		{
			tv.setText("Grass");
			iv.setImageResource(R.raw.background_grass_thumb);
		}
		else if (position == 8)
		{
			tv.setText("Kitchen table");
			iv.setImageResource(R.raw.background_kitchen_thumb);
		}
		else if (position == 9)
		{
			tv.setText("Metal");
			iv.setImageResource(R.raw.background_metal_thumb);
		}
		else if (position == 10)
		{
			tv.setText("Roses");
			iv.setImageResource(R.raw.background_romantic_thumb);
		}
		else if (position == 11)
		{
			tv.setText("Rusty metal");
			iv.setImageResource(R.raw.background_rustymetal_thumb);
		}
		else if (position == 12)
		{
			tv.setText("Sand");
			iv.setImageResource(R.raw.background_sand_thumb);
		}
		else if (position == 13)
		{
			tv.setText("Cloth");
			iv.setImageResource(R.raw.background_tablecloth1_thumb);
		}
		else if (position == 14)
		{
			tv.setText("White cloth");
			iv.setImageResource(R.raw.background_tablecloth_white_thumb);
		}
		else if (position == 15)
		{
			tv.setText("Marble 1");
			iv.setImageResource(R.raw.background_whitemarble_thumb);
		}
		else if (position == 16)
		{
			tv.setText("Marble 2");
			iv.setImageResource(R.raw.background_whitemarble2_thumb);
		}
		else if (position == 17)
		{
			tv.setText("New wood");
			iv.setImageResource(R.raw.background_woodenboards_thumb);
		}
		else
		{
			tv.setText("Solid Black");
			iv.setImageResource(R.raw.background_black_thumb);
		}
		RadioButton tb = (RadioButton)row.findViewById(R.id.ckbox);
		if (position==index)
			tb.setChecked(true);
		// Let clicks on the radio button fall through to the row's listener.
	    tb.setClickable(false);
		return row;
	}

	/**
	 * v is the clicked row, and its id was set from its item text in getView.
	 */
	public void onClick(View v)
	{
		ts.SetResult(v.getId());
	}
}
