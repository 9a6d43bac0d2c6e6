/*
 * Shows a list of emergency phone numbers that a background thread downloads while a progress
 * dialog is showing, and lets the user call one by tapping its row. The worker thread stores the
 * downloaded list in the results field and posts a status code to the handler, which runs on the
 * UI thread and passes the list to the adapter. The adapter must exist before loadSosPhones
 * starts, because the handler calls it. The ActiveTabsResult object comes from saved state or the
 * launching intent, is saved again on rotation, and controls the banner.
 */
package gr.xo.medical.sos;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import gr.xo.medical.model.SosPhone;
import gr.xo.medical.utils.Utils;

import java.util.ArrayList;

public class SosPhonesActivity extends ListActivity {
	private WebView mBanner;
	/**
	 * Never null once onCreate has run, because the fallback creates a default object; its
	 * isBannerActive flag is passed to the banner setup.
	 */
	private ActiveTabsResult mActiveTabsResult;

	private ProgressDialog progressDialog;

	/**
	 * Set only by the worker thread: null means the download failed, and an empty list means the
	 * server returned no numbers.
	 */
	private ArrayList<SosPhone> results;

	private SosPhonesAdapter mAdapter;

	/**
	 * Created on the thread that runs onCreate, so handleMessage runs on the UI thread and may
	 * touch the adapter. Every message dismisses the dialog from loadSosPhones: FAILURE shows a
	 * toast, SUCCESS loads results, and NO_RESULTS leaves the adapter empty so the list shows its
	 * empty view.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case MedicalClient.FAILURE:
				Toast.makeText(SosPhonesActivity.this, R.string.connection_failure, Toast.LENGTH_SHORT).show();
				break;
			case MedicalClient.SUCCESS:
				mAdapter.changeData(results);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the app language to both the application and the activity context again, as
		// onCreate does.
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one onCreate reads from the saved bundle and from the intent
		// extra.
		outState.putSerializable("activeTabs", mActiveTabsResult);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
		Utils.setAppLanguage(getBaseContext(), false);

		// Saved state wins over the intent, so a recreated activity gets back the object it saved
		// rather than the intent's original extra.
		if (savedInstanceState != null) {
			mActiveTabsResult = (ActiveTabsResult) savedInstanceState.getSerializable("activeTabs");
		} else {
			mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
		}
		
		if (mActiveTabsResult == null) {
			// Fall back to a default object
			mActiveTabsResult = new ActiveTabsResult();
		}

		setContentView(R.layout.activity_list);
		TextView tEmpty = (TextView) findViewById(android.R.id.empty);
		tEmpty.setText(R.string.no_data_available);
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.title_sos_phones2);

		// Passing null gives an empty adapter, so the list shows its empty view until changeData
		// supplies rows.
		mAdapter = new SosPhonesAdapter(this, null);
		setListAdapter(mAdapter);

		// Called only after the adapter is set, because a fast SUCCESS message would otherwise
		// call changeData on a null adapter.
		loadSosPhones();

		// Banner Init
		mBanner = (WebView) findViewById(R.id.banner);
		Utils.initBanner(this, mBanner, mActiveTabsResult.isBannerActive);

		// Analytics
		GlobalApp application = (GlobalApp) getApplicationContext();
		application.trackEvent("sosPhones", "refresh", "refresh");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the download may still be running: its handler then finds the dialog already closed
		progressDialog.dismiss();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.CALL_PHONE);
		// Without the CALL_PHONE permission, the user is only asked to grant it; no call is made
		// and no analytics event is sent.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			Utils.askPhoneGrantFromSettings(this);
		} else {
			// The position indexes the adapter's current list directly, matching getItemId, which
			// returns the position.
			SosPhone phone = mAdapter.getItem(position);

			// Analytics
			GlobalApp application = (GlobalApp) getApplicationContext();
			application.trackEvent("sosPhones", "call", "call");

			Utils.handleContact(this, 1, phone.phone);
		}
	}

	private void loadSosPhones() {
		progressDialog = ProgressDialog.show(SosPhonesActivity.this, null,
				getString(R.string.waiting));
		// Places the dialog at the bottom of the screen.
		progressDialog.getWindow().setGravity(Gravity.BOTTOM);
		Thread t = new Thread() {
			@Override
			public void run() {
				MedicalClient client = new MedicalClient();
				// The field is written on the worker thread and read in the handler only after the
				// message below is posted, so the handler sees the new list.
				results = client.getSosPhones(getApplicationContext());
				// Maps the three outcomes to message codes: null to FAILURE, size 0 to NO_RESULTS,
				// and anything else to SUCCESS.
				if (results == null) {
					handler.sendEmptyMessage(MedicalClient.FAILURE);
				} else if(results.size() == 0) {
					handler.sendEmptyMessage(MedicalClient.NO_RESULTS);
				} else {
					handler.sendEmptyMessage(MedicalClient.SUCCESS);
				}
			}
		};
		t.start();
	}

	public class SosPhonesAdapter extends BaseAdapter {

		private ArrayList<SosPhone> items;
		private LayoutInflater inflater = null;

		public SosPhonesAdapter(Activity activity, ArrayList<SosPhone> phones) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null list becomes an empty one, so getCount returns 0 and does not throw.
			if (phones != null) {
				items = phones;
			} else {
				items = new ArrayList<SosPhone>();
			}
		}

		public void changeData(ArrayList<SosPhone> phones) {
			// A null argument keeps the current rows, but the adapter still notifies the list so
			// it redraws.
			if (phones != null) {
				items = phones;
			}
			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public SosPhone getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag. Only new rows are inflated and
			// given the icon, since every row shows the same icon.
			if (convertView != null) {
				holder = (ViewHolder) vi.getTag();
			} else {
				holder = new ViewHolder();
				vi = inflater.inflate(R.layout.list_row_sos_phone, null);

				holder.title = (TextView) vi.findViewById(R.id.title);
				holder.subtitle = (TextView) vi.findViewById(R.id.subtitle);
				holder.photo = (ImageView) vi.findViewById(R.id.photo);
				holder.photo.setImageResource(R.drawable.ic_sos);
				vi.setTag(holder);
			}

			// Only the name and number change for each position; for example, row 2 shows the
			// third item's name as the title and its number as the subtitle.
			SosPhone phone = items.get(position);

			holder.title.setText(phone.name);
			holder.subtitle.setText(phone.phone);
			return vi;
		}
	}

	/**
	 * Caches a row's three views so getView avoids calling findViewById again when a row is
	 * recycled.
	 */
	public static class ViewHolder {
		public TextView title;
		public TextView subtitle;
		public ImageView photo;
	}

}
