/*
 * Shows the files returned by LoadMedia in a grid of square cells, loading each thumbnail on its
 * own background thread and handing it back to the UI thread through uiHandler. Loaded thumbnails
 * live in three parallel lists that share indices and are guarded by thumbnailLock. Each entry is
 * keyed by grid position and by whether it was drawn selected, so a selection change forces a
 * reload with or without the check mark. A long press enters selection mode, after which taps
 * toggle positions in selectedIndex and the delete and share buttons act on them; outside
 * selection mode a tap opens the file in another app. Leaving the screen goes to CalneLix when
 * DataReceiver reports a device, otherwise to WaitingForConnection.
 */
package com.calnelix.ircam;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.VectorDrawable;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnelix.core.DataReceiver;
import com.calnelix.dialogs.ConfirmDeleteDialogFragment;
import com.calnelix.dialogs.NoticeDialogListener;
import com.calnelix.mediautils.LoadMedia;

import java.io.File;
import java.util.ArrayList;

public class Gallery extends Activity {
	
	/**
	 * The what code loader threads send to uiHandler once a thumbnail has been stored in the
	 * cache.
	 */
	private final static int UPDATE_IMAGE = 1001;
	private static String TAG = "Gallery";
	
	/* Variables for adjusting for display */
	private Display display;
	private float dp;
	private int orientation;
	private OrientationEventListener orientationEventListener;
	private WindowManager mWindowManager;
	private String selectedText = "";
	
	private VectorDrawable playButtonDrawable = null;
	private VectorDrawable checkSelectedDrawable = null;
	
	/**
	 * Filled when the activity instance is built, before onCreate. Grid positions index this
	 * array, and it is reloaded after a delete.
	 */
	private File files[] = LoadMedia.getMediaDirectoryFiles();

	/**
	 * Entry i of thumbnails, thumbnailPositions and thumbnailSelected describes one cached cell.
	 * Each add and remove must touch all three lists together, under thumbnailLock, so the indices
	 * stay aligned.
	 */
	private ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
	private ArrayList<Integer> thumbnailPositions = new ArrayList<Integer>();
	private ArrayList<Boolean> thumbnailSelected = new ArrayList<Boolean>();
	/**
	 * Guards the three cache lists, which loader threads append to while the UI thread reads and
	 * removes entries.
	 */
	private Object thumbnailLock = new Object();
	
	private GridView mGalleryGridView;
	private ImageAdapter galleryAdaptor = null;
	
	private RelativeLayout mCancelButtonContainer;
	private TextView mLibraryTextView;
	private TextView mSelectedTextView;
	
	ConfirmDeleteDialogFragment confirmDelete = null;
	private RelativeLayout mDeleteButtonContainer;
	
	private RelativeLayout mShareButtonContainer;
	
	private boolean startSelection = false;
	/**
	 * Grid positions currently selected, in the order they were picked. Callers check contains
	 * first, so no position appears twice.
	 */
	private ArrayList<Integer> selectedIndex = new ArrayList<Integer>();
	
	private Paint whitePaint = null;
	
	/**
	 * Cache cap. When a save finds 250 entries, the oldest 50 are dropped before the new one is
	 * appended, so the lists never exceed 250.
	 */
	private final int maxBufferSize = 250;
	private final int deleteBatch = 50;
	
	/**
	 * Bound to the main looper so that views are only touched on the UI thread, even though
	 * messages come from loader threads.
	 */
	Handler uiHandler = new Handler( Looper.getMainLooper() ) {
		public void handleMessage( Message msg ) {
			switch (msg.what) {
				case UPDATE_IMAGE:
					// check make sure the image is still in view
					int position = msg.arg1;
					// Grid cells are recycled while scrolling, so by the time the thread finishes
					// this view may show another position. The bitmap is applied only while the
					// position is still on screen and the view is still bound to it.
					if (position >= mGalleryGridView.getFirstVisiblePosition() &&
							position <= mGalleryGridView.getLastVisiblePosition() &&
							Integer.valueOf(position).equals(((GridViewItem) msg.obj).getTag())) {
						GridViewItem imageView = (GridViewItem) msg.obj;
						Bitmap thumbnail;
						synchronized( thumbnailLock ) {
							// Each save appends, so one position can have several entries;
							// lastIndexOf takes the newest.
							int index = thumbnailPositions.lastIndexOf(position);
							// A selection change or a delete may have dropped the entry since;
							// the load that follows it posts again.
							if (index == -1)
								break;
							thumbnail = thumbnails.get(index);
						}
			
						// A null bitmap is cached when loading failed, and it shows as the warning
						// icon.
						if (thumbnail == null) {
					        imageView.setImageResource(R.drawable.ic_warning_white);
						} else {
							imageView.setImageBitmap(thumbnail);
						}
					}
					break;
				default:
					break;
			}
		}
	};
	
	/* Activity Lifecycle Events */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
		
		Intent intent = getIntent();
		/* Set up dp */
		dp = intent.getFloatExtra( "dp", 1 );
		
		mWindowManager = getWindowManager();
		display = mWindowManager.getDefaultDisplay();
		
		/* Set up paint variables */
		whitePaint = new Paint();
		whitePaint.setARGB(255, 255, 255, 255);
		
		// The cast throws ClassCastException if the resource does not inflate to a VectorDrawable.
		playButtonDrawable = (VectorDrawable) getResources().getDrawable( R.drawable.play_button, getApplicationContext().getTheme() );
		checkSelectedDrawable = (VectorDrawable) getResources().getDrawable( R.drawable.check_selected, getApplicationContext().getTheme() );
		confirmDelete = new ConfirmDeleteDialogFragment();
		
		/* Set the content layout */
		this.setContentView( R.layout.gallery );
		
		galleryAdaptor = new ImageAdapter( this );
		
		/* Retrieve references to all associated UI elements */
		mCancelButtonContainer = (RelativeLayout) findViewById( R.id.cancelButtonContainer );
		mCancelButtonContainer.setOnClickListener( new Gallery.CancelOnClickListener() );
		
		mGalleryGridView = (GridView) findViewById( R.id.galleryGridView );
		mGalleryGridView.setAdapter( galleryAdaptor );
		mGalleryGridView.setOnItemClickListener( new Gallery.GridViewOnItemClickListener() );
		mGalleryGridView.setOnItemLongClickListener( new Gallery.GridViewOnItemLongClickListener() );
		
		mDeleteButtonContainer = (RelativeLayout) findViewById( R.id.deleteButtonContainer );
		// initialize this to be invisible
		mDeleteButtonContainer.setVisibility( View.INVISIBLE );
		mDeleteButtonContainer.setOnClickListener( new Gallery.DeleteOnClickListener() );
		
		mShareButtonContainer = (RelativeLayout) findViewById( R.id.shareButtonContainer );
		// initialize this to be invisible
		mShareButtonContainer.setVisibility( View.INVISIBLE );
		mShareButtonContainer.setOnClickListener( new Gallery.ShareOnClickListener() );
		
		mLibraryTextView = (TextView) findViewById( R.id.libraryTextView );
		mSelectedTextView = (TextView) findViewById( R.id.selectedTextView );
		mSelectedTextView.setVisibility( View.INVISIBLE );
		// The layout's initial text is kept as a suffix, so the header reads for example "3 "
		// followed by that text.
		selectedText = mSelectedTextView.getText().toString();
		
		// The starting rotation is recorded so the listener reacts only when the rotation actually
		// changes.
		orientation = display.getRotation();
		
		/* Re-layout the grid whenever the display rotation changes */
		orientationEventListener =
						new OrientationEventListener( this, SensorManager.SENSOR_DELAY_FASTEST ) {
			
			/* Orientation callback events */
			@Override
			public void onOrientationChanged( int arg0 ) {
				
				// The sensor callback fires for every small angle change. Only a change in the
				// display's rotation value re-lays out the grid, and the raw angle is ignored.
				int newOrientation = display.getRotation();
				
				if ( newOrientation != orientation ) {
					
					orientation = newOrientation;
					
					resetRotation();
				}
			}
		};
		
		// Without an orientation sensor no listener runs, and the column count set by the call
		// below stays fixed.
		if ( orientationEventListener.canDetectOrientation() ) {
			
			orientationEventListener.enable();
			
		}
		resetRotation();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the sensor callbacks that the listener registered in onCreate.
		orientationEventListener.disable();
	}
	
	@Override
	public void onBackPressed() {
		cancelActivity();
	}
	
	private void cancelActivity() {
		// While selecting, back or cancel only leaves selection mode; a second press leaves the
		// screen.
		if (startSelection) {
			cancelSelection();
		} else {
			changeScreen();	
		}
	}
	
	private void changeToCalneLix() {
		Intent intent = new Intent( this, CalneLix.class );
		intent.putExtra( "started", true );
		changeToNextScreen( intent );
	} 
	
	private void changeToWaitingForConnection() {
		Intent intent = new Intent( this, WaitingForConnection.class );
		WaitingForConnection.started = true;
		changeToNextScreen( intent );
	}
	
	/**
	 * Finishing right after starting the next activity keeps the gallery off the back stack. The
	 * override, called after startActivity, swaps in the fade animations.
	 */
	private void changeToNextScreen( Intent intent ) {
		startActivity( intent );
		overridePendingTransition( R.anim.fade_out, R.anim.fade_in );
		finish();
	}
	
	private void changeScreen() {
		// A null result means no device, so the user is sent to the waiting screen instead of
		// CalneLix.
		UsbDevice device = DataReceiver.getCalneLix( this );
		if ( device == null ) {
			changeToWaitingForConnection();
		} else {
			changeToCalneLix();
		}
	}
	
	/* Adjusts the number of grid columns to the current orientation */
	private void resetRotation() {
		
		// Rotation values 0 and 2 are the display's natural orientation and its upside-down form,
		// while 1 and 3 are turned a quarter. Parity therefore picks the column count.
		if ( (orientation % 2) == 0 ) {
			// 4 columns in portrait
			mGalleryGridView.setNumColumns(4);
		} else {
			// 7 columns in landscape
			mGalleryGridView.setNumColumns(7);
		}
	}
	
	/* Callback for the click listener, when we add a selection to the gallery */
	private void addSelection(int position, View view) {
		// The first selected item reveals the delete and share buttons, and deleteSelection hides
		// them again when the list empties.
		if (selectedIndex.size() == 0) {
			mDeleteButtonContainer.setVisibility( View.VISIBLE );
			mShareButtonContainer.setVisibility( View.VISIBLE );
		}
		selectedIndex.add( Integer.valueOf(position) );
		mSelectedTextView.setText( Integer.toString(selectedIndex.size()) + " " + selectedText );
		GridViewItem imageView = (GridViewItem) view;
		// The cache entry for this position was stored unselected, so renderThumbnail drops it and
		// reloads with a check mark.
		renderThumbnail( position, imageView, true );
	}
	
	/* Callback for the click listener, when we deselect an item in the gallery */
	private void deleteSelection(int position, View view) {
		// The list index is looked up first because remove(int) removes by index. Passing the
		// position itself would remove the wrong entry. The only caller reaches this after
		// contains(position) was true, so indexOf never returns -1 here.
		selectedIndex.remove( selectedIndex.indexOf( Integer.valueOf(position) ) );
		mSelectedTextView.setText( Integer.toString(selectedIndex.size()) + " " + selectedText );
		GridViewItem imageView = (GridViewItem) view;
		renderThumbnail( position, imageView, false );
		if ( selectedIndex.size() == 0) {
			mDeleteButtonContainer.setVisibility( View.INVISIBLE );
			mShareButtonContainer.setVisibility( View.INVISIBLE );
		}
	}
	
	private void cancelSelection() {
		mLibraryTextView.setVisibility( View.VISIBLE );
		mSelectedTextView.setVisibility( View.INVISIBLE );
		mDeleteButtonContainer.setVisibility( View.INVISIBLE );
		mShareButtonContainer.setVisibility( View.INVISIBLE );
		startSelection = false;
		// The grid redraws on a later layout pass, after the clear below. Every cell is then
		// rendered as unselected, and its cached checked bitmap is replaced.
		galleryAdaptor.notifyDataSetChanged();
		selectedIndex.clear();
	}
	
	private class CancelOnClickListener implements View.OnClickListener {
		@Override
		public void onClick( View view ) {
			cancelActivity();
		}
	}
	
	private class GridViewOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
			if (startSelection) {
				// The int is boxed to an Integer, so contains compares values, not list indices.
				if (selectedIndex.contains(position)) {
					deleteSelection(position, view);
				} else {
					addSelection( position, view );
				}
			} else {
				int fileType = LoadMedia.getType(files[position]);
				// -1 marks a file of unknown type
				if (fileType != -1) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Intent chooser = Intent.createChooser(intent, getString( R.string.select_application ) );
					
					File targetFile = files[position];
					
					Uri targetUri;
		
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						targetUri = FileProvider.getUriForFile(Gallery.this,
								Gallery.this.getApplicationContext().getPackageName() + ".provider",
								targetFile);
					} else {
						targetUri = Uri.fromFile(targetFile);
					}
					
					if (fileType == LoadMedia.TYPE_IMAGE) {
						intent.setDataAndType(targetUri, "image/*");
					} else if (fileType == LoadMedia.TYPE_VIDEO) {
						intent.setDataAndType(targetUri, "video/*");
					}
					
					// This grants the receiving app read access to the content Uri; setFlags
					// replaces any flags already on the intent.
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					startActivity(chooser);
				}
			}
		}
	}
	
	private class GridViewOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {
			// The first long press switches the header and buttons into selection mode. Later long
			// presses only add positions.
			if (!startSelection) {
				startSelection = true;
				mLibraryTextView.setVisibility( View.INVISIBLE );
				mSelectedTextView.setText("1 " + selectedText);
				mSelectedTextView.setVisibility( View.VISIBLE );
				mDeleteButtonContainer.setVisibility( View.VISIBLE );
				mShareButtonContainer.setVisibility( View.VISIBLE );
			}
			
			/* This condition should ensure that we can't deselect here */
			if (!selectedIndex.contains(position)) {
				addSelection( position, view );
			}
			
			return true;
		}
	}
	
	private class DeleteOnClickListener implements View.OnClickListener {
		@Override
		public void onClick( View view ) {
			// The buttons are hidden outside selection mode, but the guard also ignores a click
			// with nothing selected.
			if (!startSelection || !(selectedIndex.size() > 0)) {
				return;
			}
			// The dialog is reused, so its count and listener are set again before each show.
			confirmDelete.setSize( selectedIndex.size() );
			confirmDelete.setListener(new ConfirmDeleteNoticeDialogListener());
			confirmDelete.show( getFragmentManager(), TAG );
		}
	}
	
	private class ConfirmDeleteNoticeDialogListener implements NoticeDialogListener {
			@Override
			public void onDialogPositiveClick(DialogFragment dialog) {
				// A file whose delete() returns false stays on disk and shows up again in the
				// reload below.
				for (int i = 0; i < selectedIndex.size(); i++) {
					files[selectedIndex.get(i)].delete();
				}
				// The list is reloaded after deleting, so grid positions map onto the remaining
				// files. The thumbnail cache is keyed by position, so it is emptied too.
				// cancelSelection then clears the now-stale indices and refreshes the grid.
				files = LoadMedia.getMediaDirectoryFiles();
				synchronized( thumbnailLock ) {
					thumbnailPositions.clear();
					thumbnails.clear();
					thumbnailSelected.clear();
				}
				cancelSelection();
			}
			

			@Override
			public void onDialogNegativeClick(DialogFragment dialog) {
			}
	}

	private class ShareOnClickListener implements View.OnClickListener {
		@Override
		public void onClick( View view ) {
			if (!startSelection || !(selectedIndex.size() > 0)) {
				return;
			}
			
			ArrayList<Uri> mediaUris = new ArrayList<Uri>();
			// image/* or video/* when every item has that type, */* for a mix of both
			String mimeType = null;
			
			for (int i = 0; i < selectedIndex.size(); i++) {
				
				File targetFile = files[selectedIndex.get(i)];
				String fileMimeType = (LoadMedia.getType(targetFile) == LoadMedia.TYPE_VIDEO) ? "video/*" : "image/*";
				mimeType = (mimeType == null || mimeType.equals(fileMimeType)) ? fileMimeType : "*/*";

				Uri targetUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					targetUri = FileProvider.getUriForFile(Gallery.this,
							Gallery.this.getApplicationContext().getPackageName() + ".provider",
							targetFile);
				} else {
					targetUri = Uri.fromFile(targetFile);
				}
				mediaUris.add( targetUri );
			}
			
			Intent intent = new Intent();
			intent.setAction( Intent.ACTION_SEND_MULTIPLE );

			Intent chooser = Intent.createChooser(intent, getString( R.string.select_application ) );
			intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, mediaUris );
			intent.setType(mimeType);

			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity( chooser );
		}
	}
	
	/**
	 * Cells are addressed only by position, so getItem and getItemId return fixed values and
	 * getView does all the work.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter( Context c ) {
			mContext = c;
			playButtonDrawable = (VectorDrawable) getResources().getDrawable( R.drawable.play_button, getApplicationContext().getTheme() );
		}

		@Override
		public int getCount() {
			// A null listing yields an empty grid.
			return (files == null) ? 0 : files.length;
		}

		@Override
		public Object getItem( int position ) {
			return null;
		}

		@Override
		public long getItemId( int position ) {
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			GridViewItem imageView;
			// A recycled view keeps its earlier setup; only new cells get full-size layout params
			// and center-crop scaling.
			if (convertView == null) {  // if it's not recycled, initialize some attributes
				imageView = new GridViewItem( mContext );
				imageView.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT ));
				imageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
			} else {
				imageView = (GridViewItem) convertView;
			}

			return renderThumbnail( position, imageView, false );
		}
	}
	
	/**
	 * Serves a cell from the cache when an entry exists and its selected flag matches the
	 * position's current state. Otherwise it drops any stale entry, shows a placeholder and starts
	 * a loader thread. Example: an entry for position 5 drawn unselected, with 5 now in
	 * selectedIndex, is removed and reloaded with a check mark.
	 */
	private ImageView renderThumbnail( int position, GridViewItem imageView, boolean selected ) {
		// The tag binds the view to this position; uiHandler compares it to the message position
		// before applying a bitmap.
		imageView.setTag( position );
		// This reads the oldest entry for the position, outside the lock.
		int index = thumbnailPositions.indexOf( position );
		if (index != -1) {
			if (thumbnailSelected.get(index) == selectedIndex.contains(position)) {
				if (thumbnails.get(index) == null) {
					imageView.setImageResource(R.drawable.ic_warning_white);
				} else {
					imageView.setImageBitmap(thumbnails.get(index));
				}
				return imageView;
			} else {
				synchronized( thumbnailLock ) {
					// Looked up again under the lock, as a load may have evicted entries since.
					index = thumbnailPositions.indexOf( position );
					if (index != -1) {
						thumbnailPositions.remove(index);
						thumbnails.remove(index);
						thumbnailSelected.remove(index);
					}
				}
			}
		} else {
			// The photo icon stands in until the loader's message arrives.
			imageView.setImageResource(R.drawable.ic_photo_white);
		}
		
		// A new thread is started for every miss, with the selection state sampled now on the UI
		// thread.
		DynamicLoadThumbnail dynamicLoadThumbnail =
				new DynamicLoadThumbnail( new LoadThumbnailInfo( position, selectedIndex.contains(position), imageView ));
		dynamicLoadThumbnail.start();
		
		return imageView;
	}
	
	/**
	 * Everything a loader thread needs, captured on the UI thread so the thread does not read the
	 * shared files array or selectedIndex.
	 */
	private class LoadThumbnailInfo {
		public int position;
		public boolean selected;
		public GridViewItem imageView;
		public File file;
		
		public LoadThumbnailInfo(int position, boolean selected, GridViewItem imageView) {
			this.position = position;
			// Taken on the UI thread, as a delete can replace files before the load runs.
			this.file = files[position];
			this.selected = selected;
			this.imageView = imageView;
		}
	}
			
	private class DynamicLoadThumbnail extends Thread {
		
		private LoadThumbnailInfo info;
		
		public DynamicLoadThumbnail( LoadThumbnailInfo info ) {
			this.info = info;
		}
		
		/**
		 * Eviction takes the 50 oldest entries from the front of all three lists. Example: at 250
		 * entries the lists drop to 200 and then grow to 201.
		 */
		private void saveThumbnail( int position, Bitmap thumbnail, boolean selected ) {
			synchronized( thumbnailLock ) {
				if (thumbnails.size() >= maxBufferSize) {
					for (int i = 0; i < deleteBatch; i++) {
						thumbnailPositions.remove(0);
						thumbnails.remove(0);
						thumbnailSelected.remove(0);
					}
				}
				thumbnailPositions.add(position);
				thumbnails.add(thumbnail);
				thumbnailSelected.add(selected);
			}
		}
		
		private void loadThumbnail( ) {
			/* Load the thumbnail, draw the duration on videos
			 * and the check mark on selected items
			 */
			int position = info.position;
			boolean selected = info.selected;
			GridViewItem imageView = info.imageView;
			File file = info.file;
			
		    // The message is sent only after saveThumbnail has stored the bitmap, because the
		    // handler reads it from the cache, not from the message.
		    Message msg = uiHandler.obtainMessage(UPDATE_IMAGE);
		    msg.obj = imageView;
		    msg.arg1 = position;
			
			Bitmap thumbnail = LoadMedia.loadThumbnail( Gallery.this, file );
			
			// A failed load is cached as null, so the cell shows a warning until its entry is
			// evicted or replaced.
			if (thumbnail == null) {
				saveThumbnail( position, thumbnail, selected );
				uiHandler.sendMessage( msg );
			} else {
				int type = LoadMedia.getType( file );
				// Plain unselected images are cached as loaded. Videos and selected items are
				// copied onto a new bitmap so that text or a check mark can be drawn over them.
				if (type == LoadMedia.TYPE_IMAGE && !selected) {
					saveThumbnail( position, thumbnail, selected );
					uiHandler.sendMessage( msg );
				} else {
					Bitmap bmOverlay = Bitmap.createBitmap( thumbnail.getWidth(), thumbnail.getHeight(), thumbnail.getConfig() );
					Canvas canvas = new Canvas( bmOverlay );
					// An identity Matrix draws the thumbnail unscaled at the origin, filling the
					// copy of the same size and config.
					canvas.drawBitmap( thumbnail, new Matrix(), null );
					if (type == LoadMedia.TYPE_VIDEO) {
						String duration = LoadMedia.parseDuration( LoadMedia.getDuration(file));
						// Longer duration strings start further left. For a 200 by 100 thumbnail
						// the text starts at x 80 instead of 120, with its baseline at y 90.
						if (duration.length() > 5) {
							canvas.drawText(duration, thumbnail.getWidth() * 4 / 10, thumbnail.getHeight() * 9 / 10, whitePaint);
						} else {
							canvas.drawText(duration, thumbnail.getWidth() * 6 / 10, thumbnail.getHeight() * 9 / 10, whitePaint);
						}
					}
					if (selected) {
						// The check mark spans from one twentieth to one third of each side, for
						// example pixels 10 to 66 on a 200-pixel wide thumbnail.
						checkSelectedDrawable.setBounds(thumbnail.getWidth() / 20, thumbnail.getHeight() / 20, thumbnail.getWidth() / 3, thumbnail.getHeight() / 3);
						checkSelectedDrawable.draw(canvas);
					}
					saveThumbnail( position, bmOverlay, selected );
					uiHandler.sendMessage( msg );
				}
			}
		}
		
		@Override
		public void run() {
			loadThumbnail();
		}
	}
	
	/**
	 * Grid cell view; handing the width spec to both dimensions makes each cell as tall as it is
	 * wide.
	 */
	public class GridViewItem extends ImageView {
	    public GridViewItem(Context context) {
	        super(context);
	    }
	    public GridViewItem(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	    public GridViewItem(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	    @Override
	    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
	        super.onMeasure( widthMeasureSpec, widthMeasureSpec );
	    }
	}
}
