/*
 * Lists first-aid categories downloaded from the server and opens the items of a tapped category.
 * onCreate restores or receives the active-tabs result, installs an empty adapter, starts the
 * download and sets up the banner. A background thread stores the map of category name to items in
 * results and posts the outcome to handler, which closes the progress dialog and, on success,
 * gives the map's keys to the adapter. A tap looks up the tapped key in the same map and passes
 * its items, together with the active-tabs result, to FirstAidListActivity.
 */
package gr.xo.medical.firstaid;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.xo.medical.GlobalApp;
import gr.xo.medical.R;
import gr.xo.medical.io.MedicalClient;
import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.FirstAid;
import gr.xo.medical.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Display list of categories
 * 
 */
public class FirstAidCategoriesActivity extends ListActivity {

	private ActiveTabsResult	mActiveTabsResult;

	private FirstAidCategoriesAdapter	mAdapter;
	private ProgressDialog				progressDialog;
	/**
	 * Maps each category name to its items; it is written by the download thread before handler is
	 * notified and stays null until the download returns.
	 */
	private Map<String, ArrayList<FirstAid>> results;
	private WebView						mBanner;

	/**
	 * Every message closes the progress dialog first; NO_RESULTS has no case of its own, so it
	 * does only that and the list keeps showing its empty text.
	 */
	final Handler						handler	= new Handler() {
														@Override
														public void handleMessage(Message msg) {
															progressDialog.dismiss();
															switch (msg.what) {
															case MedicalClient.FAILURE:
																Toast.makeText(FirstAidCategoriesActivity.this, R.string.connection_failure, Toast.LENGTH_SHORT)
																		.show();
																break;
															
															case MedicalClient.SUCCESS:
																((GlobalApp) getApplicationContext()).trackEvent("firstAid", "refresh", "refresh");
																
																// Category order follows the map's key-set order,
																// and adapter positions index this array, which lets
																// the click handler find the same key again.
																String[] categories = results.keySet().toArray(new String[0]); 
																mAdapter.changeData(categories);
																break;
															}
														}
													};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("activeTabs", mActiveTabsResult);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Language is applied to the application, activity and base contexts before any layout is
		// inflated or any text is set.
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
		Utils.setAppLanguage(getBaseContext(), false);

		// Saved state wins over the intent; results itself is not saved, so a recreated screen
		// downloads again.
		if (savedInstanceState != null) {
			mActiveTabsResult = (ActiveTabsResult) savedInstanceState.getSerializable("activeTabs");
		}
		else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
			}
		}

		if (mActiveTabsResult == null) {
			mActiveTabsResult = new ActiveTabsResult();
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
		mAdapter = new FirstAidCategoriesAdapter(this, null);
		// The adapter starts with an empty array and is filled through changeData once the
		// download succeeds.
		setListAdapter(mAdapter);

		// Called after the adapter exists, because a successful download hands its data to
		// mAdapter.
		loadFirstAid();

		/*
		 * Banner
		 */
		mBanner = (WebView) findViewById(R.id.banner);
		// Banner visibility follows the flag in the active-tabs result, which is a fresh
		// ActiveTabsResult when none was passed in.
		Utils.initBanner(this, mBanner, mActiveTabsResult.isBannerActive);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the download may still be running: its handler then finds the dialog already closed
		progressDialog.dismiss();
	}

	/**
	 * Holds a row's views in its tag so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView	title;
		public ImageView	photo;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		((GlobalApp) getApplicationContext()).trackEvent("firstAid", "select", "category");

		// getItem returns the category name, which serves as the key into results; the matching
		// item list is sent whole as the "items" extra.
		ArrayList<FirstAid> items = results.get(mAdapter.getItem(position)); 
		// Display details of item
		Intent i = new Intent(FirstAidCategoriesActivity.this, FirstAidListActivity.class);
		i.putExtra("items", items);
		i.putExtra("activeTabs", mActiveTabsResult);
		startActivity(i);
	}

	/**
	 * Download a list of items from server
	 */
	private void loadFirstAid() {
		// The dialog is shown on the main thread before the thread starts, so handler always has a
		// dialog to dismiss.
		progressDialog = ProgressDialog.show(FirstAidCategoriesActivity.this, null, getString(R.string.waiting));
		Window window = progressDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);

		Thread thread = new Thread() {
			@Override
			public void run() {
				MedicalClient client = new MedicalClient();
				// A null map means failure and an empty one means no results; only a non-empty map
				// counts as success.
				results = client.getFirstAids(getApplicationContext());

				if (results == null) {
					handler.sendEmptyMessage(MedicalClient.FAILURE);
				}
				else if (results.size() == 0) {
					handler.sendEmptyMessage(MedicalClient.NO_RESULTS);
				}
				else {
					handler.sendEmptyMessage(MedicalClient.SUCCESS);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Backs the list with a plain array of category names, where the position is both the item id
	 * and the index into that array.
	 */
	public class FirstAidCategoriesAdapter extends BaseAdapter {
		private String[]		items;
		private LayoutInflater	inflater	= null;

		public FirstAidCategoriesAdapter(Activity a, String[] categories) {
			inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (categories != null) {
				items = categories;
			}
			else {
				items = new String[0];
			}
		}

		/**
		 * A null argument keeps the current array but still tells the list to redraw.
		 */
		public void changeData(String[] categories) {
			if (categories != null) {
				items = categories;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Create a holder Item for the ListView
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View viewRow = convertView;

			// A recycled row already carries its holder; a new row is inflated and gets the
			// default icon once, since categories never change it.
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
			String current = items[position];
			holder.title.setText(current);
			
			return viewRow;
		}
	}
}
