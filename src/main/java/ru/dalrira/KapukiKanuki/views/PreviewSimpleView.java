/*
 * Builds one thumbnail tile for the video at itemIndex in the playlist at groupIndex, loading its
 * cover through a shared image loader that rounds the corners. The corner radius, error bitmap,
 * loader and options are static and initialised by the first instance. A successful load reveals
 * the tile, and for the item at itemCount - 1 it also tells the callback that the last image has
 * loaded; a failed load shows the error image instead. A click notifies the preview callback and
 * then passes the given position to the selection listener, while select and deselect toggle the
 * layout's selected state.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.billing.Playlist;
import app.billing.PlaylistManager;
import app.billing.Video;

import app.support.AppUtils;

import java.io.File;

import ru.dalrira.KapukiKanuki.R;

public class PreviewSimpleView extends FrameLayout {
	
	private static float cornerRadius;
	private static Bitmap emptyBitmap;
	Activity activity;
	View rootView;
	RelativeLayout layout;
	ImageView imageView;
	private static com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private static com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	/**
	 * On failure the rounded error image is shown and the cover is hidden; on success the root
	 * view is shown, and onLastImageLoaded fires only when itemIndex equals itemCount - 1.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
			rootView.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
			imageView.setVisibility(View.INVISIBLE);
			
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			rootView.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
			rootView.setVisibility(View.VISIBLE);
			if (callback != null && itemIndex == itemCount - 1)
				callback.onLastImageLoaded();
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	};
	
	PreviewCallback callback;
	PositionListener selectListener;
	
	int groupIndex;
	int itemIndex;
	int itemCount;
	Video item;
	int position;
	
	public interface PreviewCallback {
		public void onPreviewClick();
		public void onLastImageLoaded();
	}
	
	public interface PositionListener {
		public void onPositionSelected(int pos);
	}
	
	/**
	 * Uses cornerRadius set by the first constructor, which is 0 before then.
	 */
	static Bitmap roundCorners(Bitmap bmp) {
		return AppUtils.roundCorners(bmp, cornerRadius);
	}
	
	public static class RoundCornerProcessor implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {

		@Override
		public void display(Bitmap bmp, com.nostra13.universalimageloader.core.imageaware.ImageAware s, com.nostra13.universalimageloader.core.assist.LoadedFrom source) {
			Bitmap cornered = roundCorners(bmp);
			s.setImageBitmap(cornered);
		}
	}
	
	public PreviewSimpleView(Activity activity, PreviewCallback callback, PositionListener selectListener, int groupIndex, int itemIndex, int position, int itemCount) {
		super(activity);
		
		this.activity = activity;
		this.groupIndex = groupIndex;
		this.itemIndex = itemIndex;
		this.position = position;
		this.itemCount = itemCount;
		
		Playlist playlist = null;
		// A NullPointerException means the catalog is unavailable, so the activity is finished,
		// the app is restarted and the view is left empty.
		try {
			playlist = PlaylistManager.getInstance().getCatalog().getPlaylists().get(groupIndex);
		} catch (NullPointerException e) {
			activity.finish();
			AppUtils.restartApp(activity);
			return;
		}
		
		item = playlist.getVideos().get(itemIndex);
		
		this.callback = callback;
		this.selectListener = selectListener;
		
		rootView = activity.getLayoutInflater().inflate(R.layout.view_preview_simple, null);
		layout = rootView.findViewById(R.id.layout);
		imageView = rootView.findViewById(R.id.preview_image);
		
		if (imageLoader == null) {
			// Converts 3 dp to pixels, so a density of 2.0 gives a radius of 6; it must be set
			// before roundCorners is applied to the error bitmap two lines later.
			cornerRadius = (float) (3.0f * activity.getResources().getDisplayMetrics().density);
			emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_error);
			emptyBitmap = roundCorners(emptyBitmap);
			
			displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
									       	 .bitmapConfig(Bitmap.Config.ARGB_8888)
									       	 .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
									       	 .displayer(new RoundCornerProcessor())
									       	 .build();
			imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		}
		
		ImageView emptyImage = rootView.findViewById(R.id.preview_error);
		emptyImage.setImageBitmap(emptyBitmap);
		// prefer a locally stored cover when one exists
		if (!AppUtils.isStreamingMode(activity)) {
			String imagePath;
			// Book covers live at bookPath/<id>/cover.jpg and other items at
			// videoPath/ID_<id>.jpg; if the file is missing, or in streaming mode, the remote
			// thumbnail is loaded.
			if (item.getType() != Playlist.PlaylistType.BOOK) 
				imagePath = SplashActivity.videoPath + File.separator + "ID_" + item.getId() + ".jpg";
			else
				imagePath = SplashActivity.bookPath + File.separator + item.getId() + File.separator + "cover.jpg";	
			
			if (new File(imagePath).exists()) {
				String imageUri = "file://" + imagePath;
				imageLoader.displayImage(imageUri, imageView, displayOptions, imageListener);
			}
			else {
				imageLoader.displayImage(item.getThumbnail(), imageView, displayOptions, imageListener);
			}
		}
		else
			imageLoader.displayImage(item.getThumbnail(), imageView, displayOptions, imageListener);
		
		// The callback is notified before the listener receives the position passed to the
		// constructor.
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PreviewSimpleView.this.getContext();
				if (PreviewSimpleView.this.callback != null)
					PreviewSimpleView.this.callback.onPreviewClick();
				if (PreviewSimpleView.this.selectListener != null)
				    selectListener.onPositionSelected(position);
			}
		});
		
		addView(rootView);
	}
	
	/**
	 * Selection exists only as the inner layout's view state; the tile keeps no selected flag of
	 * its own.
	 */
	public void deselect() {
		layout.setSelected(false);
	}
	
	public void select() {
		layout.setSelected(true);
	}
}
