/*
 * Builds a clickable playlist cover tile. The constructor looks up the playlist by index in the
 * shared catalog, decides whether its content is unlocked, tints the border by playlist type,
 * fills the title and count text and loads the cover through a shared image loader whose displayer
 * scales and masks each bitmap. The mask, paint, error bitmap, loader and options are static and
 * created by the first instance, so scaleToCover returns null until one tile has been built.
 * Clicking the tile opens the playlist screen, while the star button either opens a dialog when
 * locked or toggles favorites on every video and notifies the callback.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.billing.Playlist;
import app.billing.PlaylistManager;
import app.billing.PaymentManager;
import app.billing.Video;

import app.support.AppUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import ru.dalrira.KapukiKanuki.R;

public class PlayListPreview extends LinearLayout {
	
	/**
	 * Alpha-only mask decoded in the first constructor; its size fixes the size of every masked
	 * cover, and its null check doubles as the one-time init flag.
	 */
	private static Bitmap scaleMask;
	private static Paint maskPaint;
	private static Bitmap errorBitmap;
	Activity activity;
	PlayListCallback callback;
	View rootView;
	/**
	 * Per-instance listener, because it touches this tile's rootView and coverView; on failure the
	 * pre-masked error bitmap replaces the cover, and on success imageLoaded is set.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
			rootView.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
			coverView.setImageBitmap(errorBitmap);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			rootView.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
			imageLoaded = true;
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	};
	private boolean imageLoaded = false;
	/**
	 * Set by the constructor only when content is unlocked, downloads are allowed and at least one
	 * video file or book of the playlist exists locally; read through isVideoDownloaded.
	 */
	private boolean videoDownloaded = false;
	private int numContainer;
	private int numPage;
	private int saveWidth;
	private static com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	private static com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	
	ImageView coverView;
	TextView titleView;
	TextView subtitleView;
	ImageView favoriteButton;
	Playlist playlist;
	int playlistIndex;
	SharedPreferences settings;
	
	public interface PlayListCallback {
		
		public void onOpen();
		public void onFavoriteChanged();
		public void onUpdate();
		public void onRefresh();
		
	}
	
	/**
	 * Installed through displayOptions, so every bitmap the loader delivers passes through
	 * scaleToCover before it reaches the view.
	 */
	public static class ScaleProcessor implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {

		@Override
		public void display(Bitmap bmp, com.nostra13.universalimageloader.core.imageaware.ImageAware s, com.nostra13.universalimageloader.core.assist.LoadedFrom source) {
			Bitmap scaledBitmap = scaleToCover(bmp);
			s.setImageBitmap(scaledBitmap);
		}

	}
	
	// Scales the bitmap to cover the mask and clips it to the mask's shape
	public static Bitmap scaleToCover(Bitmap bmp) {
		if (scaleMask == null)
			return null;
		int maskW = scaleMask.getWidth();
		int maskH = scaleMask.getHeight();
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		
		// The larger ratio makes the image cover both mask dimensions, and the overflow is
		// cropped. Example: a 200x100 mask and a 100x100 image give max(1.0, 2.0) = 2, so the
		// image is scaled to 200x200 and drawn at y offset -50, which shows the middle band.
		float scaleFactor = Math.max((float)maskH / (float)h, (float)maskW / (float)w);
		
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
		int scaledWidth = (int)((float)w * scaleFactor + 0.5); 
		int scaledHeight = (int)((float)h * scaleFactor + 0.5);
		
		Bitmap maskedBitmap = Bitmap.createBitmap(maskW, maskH, Bitmap.Config.ARGB_8888);
		
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
		
		Canvas canvas = new Canvas(maskedBitmap);
		// The mask is drawn first so that the SRC_IN mode in maskPaint keeps the scaled image only
		// where the mask has alpha.
		canvas.drawBitmap(scaleMask, 0, 0, null);
		canvas.drawBitmap(scaledBitmap, -((scaledWidth - maskW) / 2.0f), -((scaledHeight - maskH) / 2.0f), maskPaint);

		// Only the intermediate scaled copy is recycled; the input bitmap is left to the caller.
		scaledBitmap.recycle();
		
		return maskedBitmap;
	}
	
	public PlayListPreview(final Activity activity, PlayListCallback callback, int playlistIndex) {
		super(activity);
		
		// Runs for the first tile only; errorBitmap is masked after scaleMask is set because
		// scaleToCover returns null before that.
		if (scaleMask == null) {
			scaleMask = BitmapFactory.decodeResource(getResources(), R.drawable.rounded_rect_mask).extractAlpha();
			maskPaint = new Paint();
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
			errorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_error);
			errorBitmap = scaleToCover(errorBitmap);
		}
		
		this.activity = activity;
		settings = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		ArrayList<Playlist> playlists = null;
		boolean unlocked = false;
		// A NullPointerException here means the catalog is unavailable, so the activity is
		// finished, the app is restarted and this view is left without content.
		try {
			playlists = PlaylistManager.getInstance().getCatalog().getPlaylists();
		} catch (NullPointerException e) {
			activity.finish();
			AppUtils.restartApp(activity);
			return;
		}
		
		this.callback = callback;
		this.playlistIndex = playlistIndex;
		playlist = playlists.get(playlistIndex);
		ArrayList<Video> videos = playlist.getVideos();
		
		// compares a value fetched by reflection with the value stored in the settings
		try {
			SharedPreferences sp = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			Class targetClass = Class.forName(AppUtils.decode("o1wfKkGDftHCvFAacgWDeBnAnNgacMXAx91OS1zTrUEJ"));
			Method method = targetClass.getMethod(AppUtils.decode("QueDb2r+Nj43p+"), new Class[] { android.content.ContentResolver.class, java.lang.String.class });
			String result = (String)method.invoke(null, new Object[] { activity.getContentResolver(), AppUtils.decode("EQZMM1NeFzQnkEK") });
			String storedValue = AppUtils.decode(sp.getString(AppUtils.decode("ICTpIULZZQZLIXA"), ""));
			// A null result throws here, and any exception is swallowed below, so unlocked stays
			// false.
			unlocked = result.equals(storedValue);
		} catch (Throwable e) {}
		
		// Ads-only mode unlocks the content whatever the check above returned.
		if (PaymentManager.isAdsOnlyMode())
			unlocked = true;
		
		if (unlocked) {
			if (AppUtils.canUseDownloads(activity)) {			
				for (int i = 0; i < videos.size(); i++) {
					Video video = videos.get(i);
					// Videos are looked for as ID_<id>.mp4 under videoPath, and books through
					// AppUtils.isBookDownloaded; the loop stops at the first hit.
					if (video.getType() != Playlist.PlaylistType.BOOK) {
						File f = new File(SplashActivity.videoPath + File.separator + "ID_" + video.getId() + ".mp4");
						if (f.exists()) {
							videoDownloaded = true;
							break;
						}
					} else {
						if (AppUtils.isBookDownloaded(video)) {
							videoDownloaded = true;
							break;
						} 
					}
				}
			}
		}
		
		rootView = activity.getLayoutInflater().inflate(R.layout.view_class_cover, null);
		coverView = rootView.findViewById(R.id.preview_image);
		
		ImageView borderView = rootView.findViewById(R.id.preview_border);
		int color;
		// The border tint depends on the playlist type and is multiplied onto the border image;
		// unknown types fall back to the video color.
		switch (playlist.getType()) {
		case CARTOON:
			color = activity.getResources().getColor(R.color.ticketCartoon);
			break;
		case SONG:
			color = activity.getResources().getColor(R.color.ticketSong);
			break;
		case VIDEO:
			color = activity.getResources().getColor(R.color.ticketVideo);
			break;
		case BOOK:
			color = activity.getResources().getColor(R.color.ticketBook);
			break;
		default:
			color = activity.getResources().getColor(R.color.ticketVideo);
			break;
		}
		borderView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		
		titleView = rootView.findViewById(R.id.class_title);
		subtitleView = rootView.findViewById(R.id.class_subtitle);
		
		titleView.setText(playlist.getTitle());
		// The count text follows the ShowOnlyFavorites setting as read once, at construction.
		subtitleView.setText(playlist.describeCount(settings.getBoolean("ShowOnlyFavorites", false), activity));
		
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (PlayListPreview.this.callback != null)
					PlayListPreview.this.callback.onOpen();
				// Sets MainActivity.skipRefresh before starting the playlist screen, which
				// receives the index in the playlist_index extra.
				MainActivity.skipRefresh = true;
				Intent intent = new Intent(context, PlayListActivity.class);
				intent.putExtra("playlist_index", PlayListPreview.this.playlistIndex);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}
			
		});
		
		addView(rootView);
		
		// The loader and options are static and built once; RGB_565 uses 2 bytes per pixel against
		// 4 for ARGB_8888.
		if (imageLoader == null) {
			displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
									       	 .bitmapConfig(Bitmap.Config.RGB_565)
									       	 .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
									       	 .displayer(new ScaleProcessor())
									       	 .build();
			imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		}
		
		// prefer a locally stored cover when one exists
		if (!AppUtils.isStreamingMode(activity)) {
			String imagePath; 
			// Local covers are ID_<playlistId>.jpg, under bookPath for books and under videoPath
			// otherwise; if the file is missing, or in streaming mode, the remote thumbnail is
			// loaded.
			if (playlist.getType() != Playlist.PlaylistType.BOOK)
				imagePath = SplashActivity.videoPath + File.separator + "ID_" + playlist.getId() + ".jpg";
			else
				imagePath = SplashActivity.bookPath + File.separator + "ID_" + playlist.getId() + ".jpg";
			
			if (new File(imagePath).exists()) {
				String imageUri = "file://" + imagePath;
				imageLoader.displayImage(imageUri, coverView, displayOptions, imageListener);
			}
			else {
				imageLoader.displayImage(playlist.getThumbnail(), coverView, displayOptions, imageListener);
			}
		} else
			imageLoader.displayImage(playlist.getThumbnail(), coverView, displayOptions, imageListener);
		 
		
		View newBadge = rootView.findViewById(R.id.class_new);
		// The badge view may be absent from the layout, hence the null check.
		if (newBadge != null) {
			if (playlist.hasNewEpisode())
				newBadge.setVisibility(View.VISIBLE);
			else
				newBadge.setVisibility(View.GONE);
		}
		
		favoriteButton = rootView.findViewById(R.id.preview_favorite);
		// When locked, the star is shown as a grey off star and its click only opens a
		// MessageDialog.
		if (!unlocked) {
			favoriteButton.setImageResource(R.drawable.ic_star_off);
			favoriteButton.setColorFilter(0xffc0c0c0, PorterDuff.Mode.MULTIPLY);
			favoriteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openDialog(v);
				}
			});
		} else if (favoriteButton != null){
			favoriteButton.setColorFilter(null);
			// selection state of the playlist's videos
			switch (playlist.getSelectionState()) {
			case 0:
				favoriteButton.setImageResource(R.drawable.ic_star_off);
				break;
			case 1:
				favoriteButton.setImageResource(R.drawable.ic_star_on);
				break;
			case 2:
				favoriteButton.setImageResource(R.drawable.ic_star_half);
				break;
			}
			
			favoriteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-reads the playlist from the catalog by index at click time instead of
					// using the field captured at construction.
					Playlist playlist = PlaylistManager.getInstance().getCatalog().getPlaylists().get(PlayListPreview.this.playlistIndex);
					// A fully selected playlist (1) clears every video; a partial (2) or empty (0)
					// one sets every video and reports a favorite_add_channel event.
					if (playlist.getSelectionState() == 1) {
						for (Video video : playlist.getVideos())
							video.setFavorite(false);
						favoriteButton.setImageResource(R.drawable.ic_star_off);
					} else {
						for (Video video : playlist.getVideos())
							video.setFavorite(true);
						favoriteButton.setImageResource(R.drawable.ic_star_on);
						PaymentManager.reportEventWithPairs("favorite_add_channel", "channel_name", playlist.getTitle());
					}
					// The callbacks fire in a fixed order: favorite changed, then update, then
					// refresh.
					if (PlayListPreview.this.callback != null) {
						PlayListPreview.this.callback.onFavoriteChanged();
						PlayListPreview.this.callback.onUpdate();
						PlayListPreview.this.callback.onRefresh();
					}
				}
			});
		}
	}
	
	private static void openDialog(View v) {
       new MessageDialog(v.getContext(), 22);
	}
	
	public static Bitmap getImageErrorBitmap() {
		return errorBitmap;
	}

	public int getNumContainer() {
		return numContainer;
	}

	public int getNumPage() {
		return numPage;
	}

	public int getSaveWidth() {
		return saveWidth;
	}

	public boolean isVideoDownloaded() {
		return videoDownloaded;
	}
	
	public void setNumContainer(int numContainer) {
		this.numContainer = numContainer;
	}

	public void setNumPage(int numPage) {
		this.numPage = numPage;
	}
}
