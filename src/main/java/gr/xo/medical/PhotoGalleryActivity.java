/*
 * Shows a list of Photo items in a horizontal Gallery where each item holds the image, its caption
 * and an "(n/total)" label, and a tap switches to a single large image. The photo list and an
 * ActiveTabsResult come from saved state or the launching intent and default to empty. Images come
 * from one LoadImagesQueueSoftRef that either returns a cached bitmap at once or later calls a
 * listener, and both paths are handled for gallery items and for the large image. fillData
 * installs the adapter and listeners, and runs again after configuration changes while the gallery
 * is showing.
 */
package gr.xo.medical;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.Photo;
import gr.xo.medical.utils.LoadImagesQueueSoftRef;
import gr.xo.medical.utils.LoadImagesQueueSoftRef.ImageLoadedListener;
import gr.xo.medical.utils.Utils;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class PhotoGalleryActivity extends Activity {

	// Data
	private ArrayList<Photo> photoAlbum;
	/**
	 * Shared by the adapter and the click handler, so a bitmap loaded for a gallery item can come
	 * back from the queue at once when the same photo is tapped.
	 */
	private LoadImagesQueueSoftRef imageQueue;
	private Gallery gallery;
	/**
	 * False while the title and gallery show, true while only mainPhoto shows; viewPhotoFull flips
	 * it and onConfigurationChanged only resizes when it is false.
	 */
	private boolean fullView = false;
	private ImageView mainPhoto;
	private ImageView left_arrow;
    private ImageView right_arrow;
    private LinearLayout layout;
    private FrameLayout gallery_layout;
    private TextView title;
    /**
     * Pixel size given to every gallery image, computed in onCreate and recomputed in
     * onConfigurationChanged.
     */
    private int screenWidth;
    private int screenHeight;
    private float screenDensity;
	
	private ActiveTabsResult mActiveTabsResult;

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("activeTabs", mActiveTabsResult);
		outState.putSerializable("photos", photoAlbum);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// The cast is unchecked; a missing entry yields null, which is replaced by an empty
			// list below.
			photoAlbum = (ArrayList<Photo>) savedInstanceState.getSerializable("photos");
			
			mActiveTabsResult = (ActiveTabsResult) savedInstanceState.getSerializable("activeTabs");
		}
		else {			
			photoAlbum = (ArrayList<Photo>) getIntent().getSerializableExtra("photos");
			
			mActiveTabsResult = (ActiveTabsResult) getIntent().getSerializableExtra("activeTabs");
		}
		
		if (photoAlbum == null)
			photoAlbum = new ArrayList<Photo>();
		
		if (mActiveTabsResult == null)
			mActiveTabsResult = new ActiveTabsResult();
		
		setContentView(R.layout.activity_photo_gallery);
		
		imageQueue = new LoadImagesQueueSoftRef();
		
		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.photos));
		
		Display display = getWindowManager().getDefaultDisplay();
		// Images take 90% of the display width, e.g. 720 px gives 648 px.
		screenWidth = (int) (display.getWidth() * 0.90);
		
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		screenDensity = metrics.density;
		
		// Height left after reserving 220 dp, converted to pixels with the density: at density 2.0
		// a 1280 px display gives 1280 - 440 = 840 px.
		screenHeight = display.getHeight() - (int) (220 * screenDensity);
		
		layout = (LinearLayout) findViewById(R.id.album_layout);
	    gallery_layout = (FrameLayout) findViewById(R.id.gallery_layout);
		title = (TextView) findViewById(R.id.title);
		gallery = (Gallery) findViewById(R.id.gallery);
		mainPhoto = (ImageView) findViewById(R.id.mainPhoto);
	    left_arrow = (ImageView) findViewById(R.id.left_arrow);
	    right_arrow = (ImageView) findViewById(R.id.right_arrow);
	    
	    // Needs the gallery, arrows and size fields set above before it runs.
	    fillData();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Check for timed out session
		GlobalApp global = (GlobalApp) getApplicationContext();
		// An expired session restarts the app on tab 0.
		if (!global.getSession().extend())
			Utils.restartApp(this, 0, mActiveTabsResult);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Utils.setAppLanguage(getApplicationContext(), false);
		Utils.setAppLanguage(this, false);
		
		// Sizes follow the new display only while the gallery shows, reusing the density read in
		// onCreate; in full view nothing is resized.
		if (!fullView) {
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = (int) (display.getWidth() * 0.90);
			
			screenHeight = display.getHeight() - (int) (220 * screenDensity);
			
			// Installs a fresh adapter so getView rebuilds each item with the new size.
			fillData();
			gallery.requestLayout();
		    gallery.invalidate();
		}
	}
	
	public void fillData() {
		TextView title = (TextView) findViewById(R.id.title);
		
		int count = photoAlbum.size();
		// The count is both the quantity that picks the plural form and the format argument.
		String indication = getResources().getQuantityString(R.plurals.photos, count, count);
		title.setText(indication);
		
		gallery.setAdapter(new AlbumListAdapter(this));
		
		gallery.setOnItemClickListener(new OnItemClickListener() {
	          public void onItemClick(AdapterView<?> parent, View v,
	                  int position, long id) {
	        	  Bitmap cachedImage=null;
				
	        	  try {
	        		  // Either the returned cached bitmap or the later listener call puts the
	        		  // image in mainPhoto; a malformed URL is swallowed, leaving mainPhoto with
	        		  // whatever image it had.
	        		  cachedImage = imageQueue.loadImage(false, photoAlbum.get(position).photo, new ImageLoadedListener() {
				          public void imageLoaded(Bitmap imageBitmap) {
				        	  mainPhoto.setImageBitmap(imageBitmap);
				          }
					  });
				  }
				  catch (MalformedURLException e) {};
	          	  
	        	  if (cachedImage != null) {
	        		  mainPhoto.setImageBitmap(cachedImage);
	        	  }
	          	
	        	  // Switches view right away, so the large view shows even if its bitmap has not
	        	  // arrived yet.
	        	  viewPhotoFull(v);
	        }
	    });
		
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Arrows hide at each end; with a single photo both are hidden because position 0
				// is also the last.
				if (position == 0)
					left_arrow.setVisibility(View.INVISIBLE);
				else
					left_arrow.setVisibility(View.VISIBLE);
				
				if (position == photoAlbum.size() - 1)
					right_arrow.setVisibility(View.INVISIBLE);
				else
					right_arrow.setVisibility(View.VISIBLE);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	public void viewPhotoFull(View v) {
        // Each call flips the state, so a second call returns to the gallery view.
        fullView = !fullView;
        title.setVisibility(fullView ? View.GONE : View.VISIBLE);
        gallery_layout.setVisibility(fullView ? View.GONE : View.VISIBLE);
        mainPhoto.setVisibility(fullView ? View.VISIBLE : View.GONE);
        layout.invalidate();
        layout.requestLayout();
    }
	
	public class AlbumListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AlbumListAdapter(Context ctx) {
            inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return photoAlbum.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the Photo.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	
            // A new item view is inflated on each call.
            View vi = inflater.inflate(R.layout.photo_gallery_item, null);
            
            final ImageView photo = (ImageView)vi.findViewById(R.id.photo);
            
            TextView text = (TextView)vi.findViewById(R.id.caption);
            TextView photoIndication = (TextView)vi.findViewById(R.id.photo_ind);
            text.setText(photoAlbum.get(position).caption);
            // One-based label, e.g. position 0 of 5 photos shows (1/5).
            String indication = "(" + Integer.toString(position+1) + "/" + Integer.toString(photoAlbum.size()) + ")";
			photoIndication.setText(indication);
            
            // Size is set before the image loads so an empty item already takes its final space.
            photo.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
            
			Bitmap cachedImage = null;
			
			try {
				// The listener captures this item's ImageView; a bitmap arriving later is set
				// there with the same size and a relayout.
				cachedImage = imageQueue.loadImage(false, photoAlbum.get(position).photo, new ImageLoadedListener() {
					public void imageLoaded(Bitmap imageBitmap) {
						photo.setImageBitmap(imageBitmap);
						photo.setLayoutParams(new LinearLayout.LayoutParams(
								screenWidth, screenHeight));
						
						photo.requestLayout();
		        		photo.invalidate();
					}
				});
			}
			catch (MalformedURLException e) {};
			
			// A cached bitmap is shown at once with the same sizing as the listener path.
			if (cachedImage != null) {
				photo.setImageBitmap(cachedImage);
				photo.setLayoutParams(new LinearLayout.LayoutParams(
						screenWidth, screenHeight));
        		
			    photo.requestLayout();
        		photo.invalidate();
			}
            
            return vi;
        }
    }
}
