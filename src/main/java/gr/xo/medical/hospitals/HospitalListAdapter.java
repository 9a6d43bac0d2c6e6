/*
 * Backs a list of hospitals and clinics, all held as MedicalInfo, with one row per entry. Each row
 * shows the distance, name, address, a duty line and a status icon. changeData swaps the backing
 * list and asks the list view to redraw. getView reuses recycled rows through a ViewHolder in the
 * view tag. It then branches on the entry's concrete type, and paid entries get a different
 * background.
 */
package gr.xo.medical.hospitals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.xo.medical.R;
import gr.xo.medical.model.Clinic;
import gr.xo.medical.model.Hospital;
import gr.xo.medical.model.MedicalInfo;
import gr.xo.medical.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HospitalListAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater inflater = null;
	/**
	 * Never null: the constructor substitutes an empty list and changeData ignores null.
	 */
	private List<MedicalInfo> items;
	
    public HospitalListAdapter(Activity activity, List<MedicalInfo> hospitals) {
    	mActivity = activity;
    	inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	if (hospitals != null)
    		items = hospitals;
    	else
    		items = new ArrayList<MedicalInfo>();
    }

	/**
	 * A null argument keeps the current list but still calls notifyDataSetChanged, so the view
	 * simply redraws the same data.
	 */
	public void changeData(List<MedicalInfo> hospitals) {
		if (hospitals != null)
			items = hospitals;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View vi=view;
		ViewHolder holder;
        // A non-null view is a recycled row built below, so its tag is the ViewHolder set there.
        if (vi != null)
        {
        	holder=(ViewHolder)vi.getTag();
        }
        else
        {
            holder=new ViewHolder();
            vi = inflater.inflate(R.layout.list_row_hospital, null);
            holder.icon = (ImageView) vi.findViewById(R.id.icon);
            holder.distance = (TextView) vi.findViewById(R.id.distance);
            holder.title = (TextView) vi.findViewById(R.id.title);
            holder.subtitle = (TextView) vi.findViewById(R.id.subtitle);
            holder.duty = (TextView) vi.findViewById(R.id.duty_text);
            holder.closingSoon = (ImageView) vi.findViewById(R.id.closing_soon_indicator);
            vi.setTag(holder);
        }
        // Rows for any other MedicalInfo subtype are left as inflated or as last bound.
        if (items.get(position) instanceof Hospital) {
			Hospital h = (Hospital) items.get(position);
			// The background is set in both cases because a recycled row may last have shown an
			// entry with the other paid state.
			if (!h.paid)
				vi.setBackgroundResource(R.drawable.cell_background);
			else
				vi.setBackgroundResource(R.drawable.cell_hospital_paid_background);

			holder.distance.setText(Utils.getProperDistance(mActivity, h.distance));
			holder.title.setText(h.name);
			holder.subtitle.setText(h.address);
	        holder.duty.setText(h.getClinicsDescription());
	        // Hospitals never show the status icon. INVISIBLE keeps its space, so text columns
	        // stay aligned with clinic rows.
	        holder.closingSoon.setVisibility(View.INVISIBLE);
	        
		} else if (items.get(position) instanceof Clinic) {
			Clinic c = (Clinic) items.get(position);
			if (!c.paid)
				vi.setBackgroundResource(R.drawable.cell_background);
			else
				vi.setBackgroundResource(R.drawable.cell_hospital_paid_background);

			holder.distance.setText(Utils.getProperDistance(mActivity, c.distance));
			holder.title.setText(c.name);
			holder.subtitle.setText(c.address);
	        // The closing-soon alert takes precedence: a clinic that is both closing soon and on
	        // duty shows ic_alert, not the duty icon.
	        if (c.closingSoon || c.onDuty) {
	        	holder.closingSoon.setVisibility(View.VISIBLE);
	        	if (c.closingSoon)
	        		holder.closingSoon.setImageResource(R.drawable.ic_alert);
	        	else
	        		holder.closingSoon.setImageResource(R.drawable.ic_duty2);
	        } else {
	        	holder.closingSoon.setVisibility(View.INVISIBLE);
	        }
	        // The duty text is cleared when the clinic is not on duty, so a recycled row does not
	        // keep the previous clinic's text.
	        if (c.onDuty)
	        	holder.duty.setText(c.onDutyTxt);
	        else
	        	holder.duty.setText("");
		}
        
        return vi;
	}

    static class ViewHolder {
    	public ImageView icon;
    	public TextView distance;
    	public TextView title;
    	public TextView subtitle;
    	public TextView duty;
    	public ImageView closingSoon;
    }

}
