/*
 * A balloon view: a FrameLayout whose only child is a LinearLayout inflated from the balloon
 * layout, holding a title, a subtitle and a close image. The close image hides just that inner
 * layout, and setText or setData show it again, so one instance can be reused across taps.
 */
package gr.xo.medical.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.xo.medical.R;

public class BalloonLayout extends FrameLayout {

	private final LinearLayout layout;
	private final TextView title;
	private final TextView subtitle;

	public BalloonLayout(Context context, int balloonBottomOffset) {
		super(context);
		// The bottom padding is the caller's marker or pin height, which lifts the content above
		// the point the balloon is anchored to.
		this.setPadding(10, 0, 10, balloonBottomOffset);

		this.layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		LayoutInflater inflater = 
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// When a root is given, inflate attaches the views to layout and returns layout, so the
		// lookups below search inside it.
		View v  = inflater.inflate(R.layout.balloon, layout);

		title     = (TextView) v.findViewById(R.id.balloon_item_title);
		subtitle  = (TextView) v.findViewById(R.id.balloon_item_snippet);

		ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
		close.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				layout.setVisibility(GONE);
			}
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                              ViewGroup.LayoutParams.WRAP_CONTENT, 
                                              ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		
		addView(layout, params);
	}
	
	public void setText(String titleText) {
		layout.setVisibility(VISIBLE);

		// Only null hides the title here, so an empty string still leaves a blank title line; the
		// subtitle is left as it was.
		if (titleText != null) {
			title.setVisibility(VISIBLE);
			title.setText(titleText);
		} else {
			title.setVisibility(GONE);
		}
	}

	public void setData(String titleText, String subtitleText) {
		layout.setVisibility(VISIBLE);

		// Null or empty text hides its TextView, so a missing title leaves only the subtitle line.
		if (titleText != null && !titleText.equalsIgnoreCase("")) {
			title.setVisibility(VISIBLE);
			title.setText(titleText);
		} else {
			title.setVisibility(GONE);
		}

		if (subtitleText != null && !subtitleText.equalsIgnoreCase("")) {
			subtitle.setVisibility(VISIBLE);
			subtitle.setText(subtitleText);
		} else {
			subtitle.setVisibility(GONE);
		}
	}
}
