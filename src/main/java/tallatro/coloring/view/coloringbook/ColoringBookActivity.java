/*
 * Shows the pages of one coloring book, taken from the launching intent, as a thumbnail grid, and
 * opens a tapped page in the painter. Views and the adapter are rebuilt on every start and their
 * bitmaps are released on every stop. For an enabled store book that isn't downloaded yet, it
 * shows a progress dialog and binds to the download service. The service starts the download
 * unless one is already running for this book, and the dialog closes when that book's download
 * completes. Taps on such a book only show a message, and taps on a disabled store book do
 * nothing.
 */
package tallatro.coloring.view.coloringbook;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tallatro.coloring.BaseActivity;
import tallatro.coloring.Utils;
import tallatro.coloring.dao.CollectionsData;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.partner.edition.R;
import tallatro.coloring.tools.ImageViewOnTouchListener;
import tallatro.coloring.view.painting.PainterActivity;
import tallatro.coloring.view.store.DownloadService;
import tallatro.coloring.view.store.OnDownloadListener;

public class ColoringBookActivity extends BaseActivity {

	private ColoringBookAdapter adapter;

	private ArrayList<ColoringPage> mPages;
	private GridView gvColoringBook;

	private TextView ivTitle;

	/**
	 * Read once in onCreate from the "coloringBook" extra; its title fields may later be filled
	 * with the default string.
	 */
	private ColoringBook mColoringBook;

	private ProgressDialog mDialog;
	/**
	 * Non-null only from downloadPages until the next onStop, which uses it to decide whether a
	 * dialog and binding must be torn down.
	 */
	private ServiceConnection mConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get coloring book params
		this.mColoringBook = (ColoringBook) getIntent().getExtras().getSerializable("coloringBook");

	}

	@Override
	protected void onStart() {
		super.onStart();
		// initViews calls setContentView, so the layout is recreated on each start; it must run
		// before loadPages, which needs gvColoringBook.
		initViews();
		loadPages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume runs after onStart, so this replaces the title set in initViews with the
		// Spanish one when needed; a null title in either language gets the default string, stored
		// on the book.
		if (Utils.inSpanish()) {
			if (mColoringBook.getTitleSpanish() == null)
				mColoringBook.setTitleSpanish(getResources().getString(R.string.coloring_book_title));
			ivTitle.setText(mColoringBook.getTitleSpanish());
		} else {
			if (mColoringBook.getTitle() == null)
				mColoringBook.setTitle(getResources().getString(R.string.coloring_book_title));
			ivTitle.setText(mColoringBook.getTitle());
		}
	
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Frees every thumbnail; this works because loadPages builds a fresh adapter on each
		// start.
		adapter.recycle();
		unbindDrawables(findViewById(R.id.rootView));
		System.gc();

		// A download still missing is asked for again, with its own dialog and binding, on the next
		// start.
		if (mConnection != null) {
			mDialog.dismiss();
			unbindService(mConnection);
			mConnection = null;
		}
	}

	private void loadPages() {
		CollectionsData data = new CollectionsData(getApplicationContext());
		mPages = data.getColoringPages(mColoringBook);
		// This flag drives both the adapter's lock icons and whether a download is attempted.
		boolean enabled = mMySharedPref.isColoringBookEnabled(mColoringBook.getId());		
		adapter = new ColoringBookAdapter(getApplicationContext(), mColoringBook, mPages, enabled);
		gvColoringBook.setAdapter(adapter);
		
		// download pages if is available but not downloaded yet
		if (enabled) {			
			if (mColoringBook.isFromStore()){
				boolean isDownloaded = mMySharedPref.isColoringBookDownloaded(mColoringBook.getId());
				if (!isDownloaded){
					downloadPages();
				}
			}
		}
	}


	private void downloadPages() {
			
		// show a progress dialog while the pages are being downloaded
		mDialog = ProgressDialog.show(this, "", mActivity.getString(R.string.downloading_coloring_pages), true, true);
		
		
		// The listener reacts only to completions for this book's id. The download starts only if
		// the service isn't already fetching this book, so binding again after a stop and start
		// doesn't start it twice.
		mConnection = new ServiceConnection() {
				
			private DownloadService mDownloadService;
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
		        mDownloadService = ((DownloadService.LocalBinder)service).getService();		
		        
		        mDownloadService.setOnDownloadListener(new OnDownloadListener(){
	
					@Override
					public void downloadComplete(ColoringBook book) {
						if (book.getId().equals(mColoringBook.getId())){
							// Posting through runOnUiThread runs the dismissal on the UI thread,
							// whatever thread the service calls back on.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mDialog.dismiss();	
								}
							});
							
						}
					}
					
		        });
		        
		        if (!mDownloadService.isDownloading(mColoringBook)){
					mDownloadService.downloadBookPages(mColoringBook);	        
		        }
		        
		    }
	
			@Override
		    public void onServiceDisconnected(ComponentName className) {
		        // This is called when the connection with the service has been
		        // unexpectedly disconnected -- that is, its process crashed.
		    }
		};
			
		Intent intent = new Intent(this, DownloadService.class);
		// BIND_AUTO_CREATE creates the service if it isn't running; onServiceConnected runs later,
		// not inside this call.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);	
			
	}

	
	/**
	 * Store books open a page only when both enabled and downloaded; other books always open it.
	 */
	private void gvColoringBookOnItemSelected(AdapterView<?> parent, View view, int position, long id) {

		String cbId = mColoringBook.getId();
		boolean enabled = mMySharedPref.isColoringBookEnabled(cbId);
		boolean downloaded = mMySharedPref.isColoringBookDownloaded(cbId);
		boolean fromStore = mColoringBook.isFromStore();
		
		// The adapter's getItem returns the ColoringPage at that position.
		ColoringPage selectedPage  = (ColoringPage) parent.getItemAtPosition(position);
		
		if (fromStore) {			
			if (enabled) {			
				if (!downloaded){
					Toast.makeText(this, getResources().getString(R.string.downloading_book_no_internet_connection), Toast.LENGTH_SHORT).show();			
				} else {
					goToColoringPage(selectedPage, cbId);
				}
			}
		} else {
			goToColoringPage(selectedPage, cbId);
		}
	}

	private void goToColoringPage(ColoringPage selectedPage, String cbId) {
		
		// The id is compared ignoring case, so "FunBackgrounds" also sets mode 3 before the page
		// is handed on.
		if (cbId.equalsIgnoreCase("funbackgrounds")){
			selectedPage.setMode(3);
		}
		Intent intent = new Intent(getApplicationContext(), PainterActivity.class);
		intent.putExtra("page", selectedPage);
		// If a PainterActivity is already in the task, the activities above it are finished and it
		// is reused.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void initViews() {
		setContentView(R.layout.activity_coloring_book);

		// Back
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnTouchListener(new ImageViewOnTouchListener(ivBack) {

			@Override
			public void onImageButtonClick(View v) {
				// Finishing ends this screen; onStop then frees the bitmaps and any pending
				// download binding.
				finish();
			}
		});

		// Coloring book title
		ivTitle = (TextView) findViewById(R.id.ivTitle);
		// The font is loaded from assets again on every start, because initViews runs in onStart.
		Typeface titleTypeface = Typeface.createFromAsset(getAssets(), "archerbold.otf");
		ivTitle.setTypeface(titleTypeface);
		if (mColoringBook.getTitle() == null) mColoringBook.setTitle(getResources().getString(R.string.coloring_book_title));

		ivTitle.setText(mColoringBook.getTitle());

		gvColoringBook = (GridView) findViewById(R.id.gvColoringBook);

		gvColoringBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				gvColoringBookOnItemSelected(parent, v, position, id);
			}
		});

	}
}
