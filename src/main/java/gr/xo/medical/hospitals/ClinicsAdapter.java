/*
 * Supplies a spinner with clinic names. The closed spinner shows each ClinicInfo's name in the
 * platform's simple spinner item, and the open list uses the app's own dropdown row layout. Both
 * views read from the list given to the constructor. Both reuse recycled rows through a ViewHolder
 * kept in the view tag.
 */
package gr.xo.medical.hospitals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.xo.medical.R;
import gr.xo.medical.model.ClinicInfo;

import java.util.List;

public class ClinicsAdapter extends ArrayAdapter<ClinicInfo> {

	private LayoutInflater inflater = null;

	/**
	 * Same list that is handed to the superclass, so count and lookups here read the caller's list
	 * directly rather than a copy held by ArrayAdapter.
	 */
	private List<ClinicInfo> items;
    
    public ClinicsAdapter(Activity activity, List<ClinicInfo> clinics) {
        super(activity, R.layout.spinner_dropdown_item, clinics);
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = clinics;
    }

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public ClinicInfo getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View vi = view;
		ViewHolder holder;
        // A recycled view is expected to come from this method, so its tag already holds a
        // ViewHolder.
        if (vi != null)
        	holder = (ViewHolder) vi.getTag();
        else {
            holder = new ViewHolder();
            vi = inflater.inflate(android.R.layout.simple_spinner_item, null);
            holder.name = (TextView) vi.findViewById(android.R.id.text1);
            vi.setTag(holder);
        }
        ClinicInfo ci = items.get(position);
        holder.name.setText(ci.name);
        return vi;
	}
	
	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
        if (view != null)
        	holder = (ViewHolder) view.getTag();
        else {
            holder = new ViewHolder();
            // The app's dropdown layout must contain a TextView with the platform id text1, or
            // holder.name is null and setText fails.
            view = inflater.inflate(R.layout.spinner_dropdown_item, null);
            holder.name = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(holder);
        }
        ClinicInfo ci = items.get(position);
        holder.name.setText(ci.name);
        return view;
	}

    /**
     * Caches the row's TextView so findViewById runs once per inflated row instead of on every
     * bind.
     */
    static class ViewHolder {
    	public TextView name;
    }

}
