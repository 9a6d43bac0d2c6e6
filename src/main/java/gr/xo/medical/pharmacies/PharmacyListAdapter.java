/*
 * List adapter that draws one row per pharmacy. Every element of its MedicalInfo list must be a
 * Pharmacy, because getView casts each item. A null list is replaced by an empty one in the
 * constructor and ignored in changeData, which still triggers a redraw. Rows are recycled through
 * a ViewHolder stored as the view tag, so getView must reset every view it sets for each position.
 */
package gr.xo.medical.pharmacies;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.xo.medical.R;
import gr.xo.medical.model.MedicalInfo;
import gr.xo.medical.model.Pharmacy;
import gr.xo.medical.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PharmacyListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private List<MedicalInfo> items; 
	private Activity mActivity;

	public PharmacyListAdapter(Activity activity, List<MedicalInfo> pharmacies) {
		mActivity = activity;
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (pharmacies != null) {
			// The list is kept by reference, so outside changes to it appear after the next
			// notifyDataSetChanged.
			items = pharmacies;
		} else {
			items = new ArrayList<MedicalInfo>();
		}
	}

	/**
	 * Update list with new data.
	 */
	public void changeData(List<MedicalInfo> pharmacies) {
		// change the data only if there is a valid list
		if (pharmacies != null) {
			items = pharmacies;
		} 
		
		// refresh adapter
		this.notifyDataSetChanged();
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
		// Positions serve as ids, so an id does not stay with the same pharmacy when the data
		// changes.
		return position;
	}
	
    static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView distance;
        public TextView subtitle;
        public ImageView closingSoon;
        public TextView duty;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (vi != null) {
        	// recycle the view
        	holder = (ViewHolder) vi.getTag();
        } else {
            holder = new ViewHolder();
            // Inflating with a null parent drops the layout_ attributes of the row's root element.
            vi = inflater.inflate(R.layout.list_row_pharmacy, null);
            holder.icon = (ImageView) vi.findViewById(R.id.icon);
            holder.distance = (TextView) vi.findViewById(R.id.distance);
            holder.title = (TextView) vi.findViewById(R.id.title);
            holder.subtitle = (TextView) vi.findViewById(R.id.subtitle);
            holder.duty = (TextView) vi.findViewById(R.id.duty_text);
            holder.closingSoon = (ImageView) vi.findViewById(R.id.closing_soon_indicator);
            // Keeping the holder as the tag lets recycled views skip the findViewById lookups.
            vi.setTag(holder);
        }

		// get the Pharmacy details
		Pharmacy p = (Pharmacy) items.get(position);
		
		// update background
		if (!p.paid) {
			vi.setBackgroundResource(R.drawable.cell_background);
		} else {
			vi.setBackgroundResource(R.drawable.cell_paid_background);
		}
		
		holder.distance.setText(Utils.getProperDistance(mActivity, p.distance));
		
		// The address goes in the title and the name goes in the subtitle.
		holder.title.setText(p.address);
		
		holder.subtitle.setText(p.name);
		
		// The indicator is shown when either flag is set. Closing soon takes priority over duty
		// for the image, and when neither flag is set the recycled row's old image remains but is
		// hidden.
		if (p.closingSoon || p.onDuty) {
			holder.closingSoon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so row text stays aligned.
			holder.closingSoon.setVisibility(View.INVISIBLE);
		}
		
		// indicate visually the Pharmacy status
		if (p.closingSoon) {
			holder.closingSoon.setImageResource(R.drawable.ic_alert);
		} else if (p.onDuty) {
			holder.closingSoon.setImageResource(R.drawable.ic_duty);
		}

		// set the proper pharmacy duty text info
		if (p.onDuty) {
			holder.duty.setText(p.onDutyTxt);
		} else {
			// Cleared explicitly because a recycled row may still hold another pharmacy's duty
			// text.
			holder.duty.setText("");
		}

		return vi;
	}
	
}
