/*
 * Shows a list of first-aid items handed over by the categories screen, each with a title and an
 * icon, and opens a tapped item's details page in WebViewActivity. On first start the items and
 * the active-tabs result come from the intent; after recreation they come from saved state, and
 * they are saved back under the same keys. Row icons come from the shared image queue in
 * GlobalApp. A bitmap returned straight away is shown at once; otherwise the default icon stays
 * until the listener receives the image.
 */
package gr.xo.medical.firstaid;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gr.xo.medical.GlobalApp;
import gr.xo.medical.MainTabActivity;
import gr.xo.medical.R;
import gr.xo.medical.WebViewActivity;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.FirstAid;
import gr.xo.medical.utils.LoadImagesQueue;
import gr.xo.medical.utils.Utils;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Display a list of items downloaded from server
 * 
 */
public class FirstAidListActivity extends ListActivity {

	private ActiveTabsResult	mActiveTabsResult;

	private FirstAidListAdapter	mAdapter;
	/**
	 * Filled only from the intent or saved state, with no download here; it is saved so that
	 * recreation keeps the same list.
	 */
	private ArrayList<FirstAid>	results;
	private WebView				mBanner;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("items", results);
		outState.putSerializable("activeTabs", mActiveTabsResult);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
		Utils.setAppLanguage(getBaseContext(), false);

		if (savedInstanceState != null) {
			results = (ArrayList<FirstAid>) savedInstanceState.getSerializable("items");
			mActiveTabsResult = (ActiveTabsResult) savedInstanceState.getSerializable("activeTabs");
		}
		else {
			results = (ArrayList<FirstAid>) getIntent().getSerializableExtra("items");
			mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
		}

		if (mActiveTabsResult == null) {
			mActiveTabsResult = new ActiveTabsResult();
		}

		// Without items the activity asks to finish; the adapter below still accepts null and
		// shows an empty list.
		if (results == null) {
			finish();
		}

		setContentView(R.layout.activity_list);

		/*
		 * Title
		 */
		TextView emptyText = (TextView) this.findViewById(android.R.id.empty);
		emptyText.setText(R.string.no_first_aid_available);

		TextView mTitleText = (TextView) findViewById(R.id.title_text);
		mTitleText.setText(R.string.title_first_aid2);

		/*
		 * List
		 */
		mAdapter = new FirstAidListAdapter(this, results);
		setListAdapter(mAdapter);

		/*
		 * Banner
		 */
		mBanner = (WebView) findViewById(R.id.banner);
		Utils.initBanner(this, mBanner, mActiveTabsResult.isBannerActive);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		((GlobalApp) getApplicationContext()).trackEvent("firstAid", "select", "item");

		// The adapter is read back from the ListView, and the position indexes the same list it
		// was given at creation.
		Object object = ((FirstAidListAdapter) l.getAdapter()).getItem(position);
		if (object instanceof FirstAid) {
			FirstAid firstAid = (FirstAid) object;

			Intent i = new Intent(FirstAidListActivity.this, WebViewActivity.class);
			i.putExtra("title", firstAid.title);
			// The item's details field is sent as the page URL, so WebViewActivity loads it
			// instead of a body.
			i.putExtra("url", firstAid.details);
			// Inside a tab host, the parent's current active-tabs result is forwarded; when run on
			// its own, the screen passes on the result it received.
			if (getParent() != null) {
				i.putExtra("activeTabs", ((MainTabActivity) getParent()).getActiveTabs());
			}
			else {
				i.putExtra("activeTabs", mActiveTabsResult);
			}
			startActivity(i);
		}
	}

	/*
	 * Listview custom adapter
	 */
	public static class ViewHolder {
		public TextView title;
		public ImageView photo;
	}

	/**
	 * Backs the list with the FirstAid list itself, turning a null list into an empty one.
	 */
	public class FirstAidListAdapter extends BaseAdapter {
		private ArrayList<FirstAid>	items;
		private LayoutInflater		inflater	= null;

		public FirstAidListAdapter(Activity a, ArrayList<FirstAid> firstAid) {
			inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (firstAid != null) {
				items = firstAid;
			}
			else {
				items = new ArrayList<FirstAid>();
			}
		}

		public void changeData(ArrayList<FirstAid> firstAid) {
			if (firstAid != null) {
				items = firstAid;
			}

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

		// Create a holder Item for the ListView
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View viewRow = convertView;

			if (viewRow != null) {
				holder = (ViewHolder) viewRow.getTag();
			}
			else {
				holder = new ViewHolder();
				viewRow = inflater.inflate(R.layout.image_text_row, null);
				holder.title = (TextView) viewRow.findViewById(R.id.title);

				holder.photo = (ImageView) viewRow.findViewById(R.id.photo);
				holder.photo.setImageResource(R.drawable.ic_firstaid_default);

				viewRow.setTag(holder);
			}

			// Setting all values in listview
			final FirstAid firstAidCurrent = items.get(position);
			holder.title.setText(firstAidCurrent.title);

			// Only items with a non-empty image address start a load; other rows clear the tag, so
			// a pending callback for an earlier item never matches and cannot paint this row.
			if (firstAidCurrent.image != null && firstAidCurrent.image.length() != 0) {
				GlobalApp global = (GlobalApp) getApplicationContext();
				LoadImagesQueue imageQueue = global.getImagesQueue();

				Bitmap bitmapFirstAid = null;
				try {
					final ImageView imageView = holder.photo;
					// Set before loadImage, so that a listener firing for the previous item of
					// this recycled row sees a different tag and does nothing.
					imageView.setTag(firstAidCurrent.image);
					// A MalformedURLException is swallowed and leaves bitmapFirstAid null, so the
					// row falls back to the default icon.
					bitmapFirstAid = imageQueue.loadImage(false, firstAidCurrent.image, new LoadImagesQueue.ImageLoadedListener() {
						public void imageLoaded(Bitmap imageBitmap) {
							// a recycled row shows its current item's image only
							if (firstAidCurrent.image.equals(imageView.getTag()))
								imageView.setImageBitmap(imageBitmap);
						}
					});
				}
				catch (MalformedURLException e) {
				}

				// The default icon is set again here because a recycled row may still show the
				// previous item's bitmap.
				if (bitmapFirstAid != null) {
					holder.photo.setImageBitmap(bitmapFirstAid);
				}
				else {
					holder.photo.setImageResource(R.drawable.ic_firstaid_default);
				}
			}
			else {
				holder.photo.setTag(null);
				holder.photo.setImageResource(R.drawable.ic_firstaid_default);
			}
			
			return viewRow;
		}
	}
}
