/*
 * Main screen that builds the playlist catalog into pages of previews in a ViewPager, filtered by
 * category, favorites and sort order, with favorites and sorting open only when the purchased flag
 * is set. On creation it picks a billing handler or the shop path, and their access callbacks
 * update stored preferences and the purchased flag, rebuild the pages and advance the startup
 * chain. The chain runs the purchase offer, the update check and the rating prompt in order
 * through runNextStartupStep. Each step either calls the next one directly or leaves it to a
 * dialog's dismissal. onStart recomputes purchased, rebuilds the pages and registers for payment
 * status, and onStop undoes the binding and registration.
 */
package ru.dalrira.KapukiKanuki.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.billing.NetworkSettings;
import billing.SoundPreferences;
import app.billing.PaymentManager;
import app.billing.Playlist;
import app.billing.PlaylistCatalog;
import app.billing.PlaylistManager;

import app.dialogs.BaseDialog;
import app.dialogs.NewVersionDialog;
import app.dialogs.PlayListPagerAdapter;
import app.dialogs.PlaylistSortDialog;
import app.dialogs.RatingDialog;

import app.support.AppUtils;
import app.support.BaseActivity;
import app.support.ConnectivityMonitor;
import app.support.CrossPromoManager;
import app.support.MainApplication;
import app.support.PlayServicesChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalrira.KapukiKanuki.R;
import ru.dalrira.KapukiKanuki.utils.GooglePlayBilling;
import ru.dalrira.KapukiKanuki.utils.MusicService;
import ru.dalrira.KapukiKanuki.utils.PurchaseHandler;
import ru.dalrira.KapukiKanuki.utils.Xsolla;

public class MainActivity extends BaseActivity implements PlayListPreview.PlayListCallback, PinCodeDialog.UnlockListener, PaymentManager.StatusListener {
	/**
	 * Connection dialog created in onCreate; its listener rebuilds the pages with the new online
	 * state, and onStart shows it when the device is offline.
	 */
	ConnectionDialog playlistDialog = null;
	ToastDialog infoDialog = null;
	/**
	 * Gates the favorites filter, the sort dialog and the filter state in loadPlaylists; every
	 * path that sets it forces true in ads-only mode.
	 */
	boolean purchased;
	ImageView sortButton;
	ImageView favoriteButton;
	ViewPager viewPager;
	PageIndicatorView pageIndicator;
	/**
	 * Set in onCreate to the full catalog size, then overwritten by loadPlaylists with the count
	 * of filtered indices, taken before offline previews are skipped.
	 */
	int playlistCount;
	Button cartoonButton;
	Button songButton;
	Button videoButton;
	Button bookButton;
	ImageView cartoonMark;
	ImageView songMark;
	ImageView videoMark;
	ImageView bookMark;
	boolean showOnlyFavorites = false;
	PlaylistCatalog.SortOrder sortType = PlaylistCatalog.SortOrder.playlistSortNone;
	Playlist.PlaylistType categoryFilter = Playlist.PlaylistType.ANY;
	/**
	 * Index of the last page from the previous build; loadPlaylists restores savedPage only if
	 * this is not greater than the new last page index, otherwise it shows page 0.
	 */
	int lastPageIndex = 0;
	int savedPage = 0;
	SharedPreferences settings;
	private boolean firstLaunch;
	private boolean discountOffered;
	private Dialog progressDialog;

	// Индекс текущего этапа цепочки запуска.
	private static int startupStepIndex = 0;
	/**
	 * One preview per placed playlist, with its page and slot set; replaced on every rebuild and
	 * handed to the pager adapter.
	 */
	List<PlayListPreview> previews;
	/**
	 * When true, the next onStart skips the connection dialog; onStart always clears it again.
	 */
	public static boolean skipRefresh;
	/**
	 * Shared dismissal hook: a startup step that shows a dialog waits here, and closing the dialog
	 * runs the next step.
	 */
	private final DialogInterface.OnDismissListener dismissListener = dialog -> onPurchaseDialogDismissed(dialog);

	/**
	 * Listener for the GooglePlayBilling handler, also called from checkPurchaseFlow when Play
	 * Services are available. Losing access clears one stored key and may show a blocking dialog;
	 * gaining access stores a value and, when online, fetches a token from a server.
	 */
	PurchaseHandler.PurchaseListener primaryBillingListener = new PurchaseHandler.PurchaseListener() {
		@Override
		public void onAccessChanged(boolean hasAccess, String sku) {
			Dialog dialog = null;
			if (!hasAccess) {
				PaymentManager.reportEvent(AppUtils.decode("wntLI8CeOud/Kw0esoQ/o4X6/k2TI9"));
				SharedPreferences share = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
				// Read before the editor below clears a key, so the comparison uses the value
				// stored before this callback.
				String code = AppUtils.decode(share.getString(AppUtils.decode("AjX7A1PLRxdZA2E"), ""));
				SharedPreferences.Editor editor = share.edit();
				editor.putString(AppUtils.decode("oNtRrb1h6fnzrY+"), "");
				editor.commit();
				try {
					// Static method looked up and invoked by reflection with the content resolver
					// and a key; any failure, including a null result, goes to the catch, leaving
					// dialog null so the chain moves on.
					String value = (String) Class.forName(AppUtils.decode("NhiWvwUK65VLKRST50EK7V1JCZyT5YFJUpnH3hhaOAWA")).getMethod(AppUtils.decode("wecI3Gp1hT68FO"), ContentResolver.class, String.class).invoke(null, getContentResolver(), AppUtils.decode("ETV8M2BuFwcXkHG"));
					if (value.equals(code)) {
						if (MainActivity.this.ratingDialog != null) {
							MainActivity.this.ratingDialog.dismiss();
							MainActivity.this.ratingDialog = null;
						}
						// Built by reflection with the integer argument 3; when it exists, the
						// chain waits for its dismissal instead of advancing at once.
						dialog = (MessageDialog) Class.forName(AppUtils.decode("ADltEOPpyQ1shcZwmAjhSQq81LOVwKfxiX3EVJGNSSmQFJK8XD")).getConstructor(Context.class, int.class).newInstance(MainActivity.this, 3);
					}

				} catch (Throwable error) {
					AppUtils.logError(error);
				}
			} else {
				PaymentManager.reportEvent(AppUtils.decode("FbbxgOMoVba+c6eg1b44R68oW/r03Wct"));
				SharedPreferences share = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = share.edit();
				String res = "";
				try {
					String value = (String) Class.forName(AppUtils.decode("r4EPJpyTcgzSsI0KftiTdMTQkAUKfBjQywBeR4HDoZwZ")).getMethod(AppUtils.decode("AaPEGC65QXpw0K"), ContentResolver.class, String.class).invoke(null, getContentResolver(), AppUtils.decode("ABddIkJPBiU2gVO"));
					// If the reflective call fails, res stays empty and an empty string is stored
					// below.
					res = AppUtils.encode(value);
				} catch (Throwable ignored) {
				}
				editor.putString(AppUtils.decode("UxeeUnGuFjU8UkN"), res);
				if (AppUtils.isOnline(MainActivity.this)) {
					String token = "";
					// Up to five attempts. An empty reply or meta code -100 sleeps (i+1)*200 ms,
					// which is 200, 400, 600, 800 and 1000 ms, up to 3000 ms in total, and the
					// sleeps block the calling thread. Code 200 reads the token and purchase
					// option and sets i to 5 to leave the loop. Other codes and JSON errors retry
					// at once, and any throwable from the request ends the loop.
					for (int i = 0; i < 5; i++) {
						try {
							String data = AppUtils.sendRequest(AppUtils.decode("gfnpjI7FmOi+HNtY/L0/i99CCv3qm9qCTK0zaNvTHa0//o7Hi6h96svK7r1"), sku);
							if (data.isEmpty()) {
								SystemClock.sleep((i + 1) * 200);
							} else {
								try {
									JSONObject response = new JSONObject(data);
									JSONObject meta = response.getJSONObject(AppUtils.decode("SePhqXY9GOek"));
									int code = meta.getInt(AppUtils.decode("AITZiUzcEN"));
									switch (code) {
										case -100:
											SystemClock.sleep((i + 1) * 200);
											break;
										case 200:
											token = meta.optString(AppUtils.decode("gguL46/utse/by"));
											int purchaseType = meta.optInt(AppUtils.decode("QVwQUJRJgdY0HEphAe"));
											PaymentManager.setPurchaseOption(purchaseType);
											i = 5;
											break;
									}
								} catch (JSONException e) {
									AppUtils.logError(e);
								}
							}
						} catch (Throwable thr) {
							break;
						}
					}
					// The token is encoded and stored even when no attempt succeeded, together
					// with the current purchase option under "s".
					token = AppUtils.encode(token);
					editor.putString(AppUtils.decode("Qn8jY6NKdsfba1"), token);
					editor.putInt("s", PaymentManager.getPurchaseOption());
				}
				// This commit also covers the offline case, where only the encoded value above is
				// written.
				editor.commit();
			}
			// Rebuilds the pages only when access actually changes; ads-only mode still forces
			// purchased to true afterwards.
			if (purchased != hasAccess) {
				purchased = hasAccess;
				if (PaymentManager.isAdsOnlyMode()) {
					purchased = true;
				}
				refreshPlaylists();
			}
			if (billing != null) {
				billing.onEvent(MainActivity.this, AppUtils.decode("Ni+iiDJ4"), 0);
			}
			// If a dialog was built, the chain continues when it is dismissed; otherwise the next
			// startup step runs here.
			if (dialog != null) {
				dialog.setOnDismissListener(dismissListener);
			} else {
				runNextStartupStep();
			}
		}

		@Override
		public void onSubscriptionChanged(boolean hasSubscription, String subscriptionId) {
		}

		@Override
		public void onPriceChanged(String price) {
		}
	};

	/**
	 * Handler chosen in onCreate; it stays null in shop mode and when Play Services are neither
	 * skipped nor available, so every use checks for null.
	 */
	PurchaseHandler billing;
	/**
	 * Listener for the MainApplication handler, used when Play Services are skipped. It matches
	 * primaryBillingListener except that gaining access only stores the encoded value and makes no
	 * token request.
	 */
	PurchaseHandler.PurchaseListener secondaryBillingListener = new PurchaseHandler.PurchaseListener() {
		@Override
		public void onAccessChanged(boolean hasAccess, String sku) {
			Dialog dialog = null;
			if (!hasAccess) {
				PaymentManager.reportEvent(AppUtils.decode("wntLI8CeOud/Kw0esoQ/o4X6/k2TI9"));
				SharedPreferences share = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
				String code = AppUtils.decode(share.getString(AppUtils.decode("AjX7A1PLRxdZA2E"), ""));
				SharedPreferences.Editor editor = share.edit();
				editor.putString(AppUtils.decode("oNtRrb1h6fnzrY+"), "");
				editor.commit();
				try {
					String value = (String) Class.forName(AppUtils.decode("NhiWvwUK65VLKRST50EK7V1JCZyT5YFJUpnH3hhaOAWA")).getMethod(AppUtils.decode("wecI3Gp1hT68FO"), ContentResolver.class, String.class).invoke(null, getContentResolver(), AppUtils.decode("ETV8M2BuFwcXkHG"));
					if (value.equals(code)) {
						if (MainActivity.this.ratingDialog != null) {
							MainActivity.this.ratingDialog.dismiss();
							MainActivity.this.ratingDialog = null;
						}
						dialog = (MessageDialog) Class.forName(AppUtils.decode("ADltEOPpyQ1shcZwmAjhSQq81LOVwKfxiX3EVJGNSSmQFJK8XD")).getConstructor(Context.class, int.class).newInstance(MainActivity.this, 3);
					}

				} catch (Throwable error) {
					AppUtils.logError(error);
				}
			} else {
				PaymentManager.reportEvent(AppUtils.decode("FbbxgOMoVba+c6eg1b44R68oW/r03Wct"));
				SharedPreferences share = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = share.edit();
				String res = "";
				try {
					String value = (String) Class.forName(AppUtils.decode("r4EPJpyTcgzSsI0KftiTdMTQkAUKfBjQywBeR4HDoZwZ")).getMethod(AppUtils.decode("AaPEGC65QXpw0K"), ContentResolver.class, String.class).invoke(null, getContentResolver(), AppUtils.decode("ABddIkJPBiU2gVO"));
					res = AppUtils.encode(value);
				} catch (Throwable ignored) {
				}
				editor.putString(AppUtils.decode("UxeeUnGuFjU8UkN"), res);
				editor.commit();
			}

			if (purchased != hasAccess) {
				purchased = hasAccess;
				if (PaymentManager.isAdsOnlyMode()) {
					purchased = true;
				}
				refreshPlaylists();
			}
			if (billing != null) {
				billing.onEvent(MainActivity.this, AppUtils.decode("Ni+iiDJ4"), 0);
			}
			if (dialog != null) {
				dialog.setOnDismissListener(dismissListener);
			} else {
				runNextStartupStep();
			}
		}

		@Override
		public void onSubscriptionChanged(boolean hasSubscription, String subscriptionId) {
		}

		@Override
		public void onPriceChanged(String price) {
		}
	};

	// Этапы, выполняемые по очереди при запуске
	private final StartupStep[] startupSteps = new StartupStep[]{
			() -> checkPurchaseFlow(),
			() -> checkAppUpdate(),
			() -> checkRatingPrompt()
	};

	/**
	 * Серьёзное обновление завершает цепочку; для небольшого обновления показывается окно обновления.
	 */
	private void checkAppUpdate() {
		// The status is read again in loadPlaylists, which shows its own blocking dialog on a
		// major update.
		CrossPromoManager.UpdateStatus status = CrossPromoManager.checkUpdateStatus();
		if (status == CrossPromoManager.UpdateStatus.MAJOR_UPDATE) {
			// Setting the index past the array length makes the check in runNextStartupStep fail
			// on every later call, so no further step runs until resetStartupStep.
			startupStepIndex = startupSteps.length + 1;
		} else if (status == CrossPromoManager.UpdateStatus.MINOR_UPDATE) {
			NewVersionDialog dialog = new NewVersionDialog(this, false);
			dialog.setOnDismissListener(dismissListener);
		} else {
			runNextStartupStep();
		}
	}

	// Переносит файлы из старой папки загрузок в текущую; недокачанные (.tmp) удаляются.
	private void moveDownloadedFiles() {
		// Each early return leaves the old directory as it is; without storage access nothing is
		// read.
		if (!AppUtils.hasStorageAccess(this)) {
			return;
		}
		if (TextUtils.isEmpty(SplashActivity.rootPath)) {
			return;
		}
		File oldDir = new File(SplashActivity.rootPath);
		if (!oldDir.exists()) {
			return;
		}
		String[] names = oldDir.list();
		if (names == null) {
			return;
		}
		// An empty old directory is simply removed.
		if (names.length == 0) {
			oldDir.delete();
			return;
		}
		// Wait dialog built with argument 0; it is dismissed after the loop.
		MessageDialog waitDialog = new MessageDialog(this, 0);
		for (String name : names) {
			if (name.endsWith(".tmp")) {
				new File(oldDir, name).delete();
			} else {
				// Results of delete and renameTo are ignored. A file that cannot be renamed stays
				// behind, and the delete below then leaves the directory in place, because
				// File.delete only removes empty directories.
				new File(oldDir, name).renameTo(new File(SplashActivity.videoPath, name));
			}
		}
		oldDir.delete();
		waitDialog.dismiss();
	}

	/**
	 * Rebuilds every page and preview from scratch. It first syncs the filter and sort buttons
	 * with the purchased flag, then places the sorted indices into pages and restores the page.
	 */
	private void loadPlaylists(boolean inetConnected) {
		PlaylistCatalog catalog = PlaylistManager.getInstance().getCatalog();
		// Without a purchase, favorites and sort are reset in memory and the buttons dimmed; the
		// stored choices are kept and come back once purchased.
		if (!purchased) {
			showOnlyFavorites = false;
			sortType = PlaylistCatalog.SortOrder.playlistSortNone;
			setFavoriteButtonState(false);
			sortButton.setColorFilter(new LightingColorFilter(0x77777777, 0x77777777));
			sortButton.setImageResource(R.drawable.ic_tune_black_24dp);
		} else {
			showOnlyFavorites = settings.getBoolean("ShowOnlyFavorites", false);
			boolean currentShowFavoriteState = true;
			// The favorites filter can only be active while the catalog has new episodes;
			// otherwise it is switched off and that choice is persisted.
			if (!catalog.hasNewEpisodes()) {
				showOnlyFavorites = false;
				settings.edit().putBoolean("ShowOnlyFavorites", false).apply();
				currentShowFavoriteState = false;
			}
			// синхронизируем состояние кнопки избранного
			setFavoriteButtonState(currentShowFavoriteState);
			// The stored index defaults to 0; any order without its own case keeps the neutral
			// tune icon.
			sortType = PlaylistCatalog.SortOrder.fromIndex(settings.getInt("PlaylistsSortType", 0));
			sortButton.setColorFilter(null);
			if (favoriteButton != null) {
				if (showOnlyFavorites) {
					favoriteButton.setImageResource(R.drawable.ic_favorite_yellow_200dp);
				} else {
					favoriteButton.setImageResource(R.drawable.ic_favorite_border);
				}
			}
			switch (sortType) {
				default:
					sortButton.setImageResource(R.drawable.ic_tune_black_24dp);
					break;
				case playlistSortAlphaAsc:
					sortButton.setImageResource(R.drawable.ic_sort_by_alpha_up);
					break;
				case playlistSortAlphaDesc:
					sortButton.setImageResource(R.drawable.ic_sort_by_alpha_down);
					break;
				case playlistSortDateAsc:
					sortButton.setImageResource(R.drawable.ic_access_time_up);
					break;
				case playlistSortDateDesc:
					sortButton.setImageResource(R.drawable.ic_access_time_down);
					break;
			}
		}
		// A major update shows a blocking dialog and returns before any pages are built, so the
		// previous adapter stays in place.
		if (CrossPromoManager.checkUpdateStatus() == CrossPromoManager.UpdateStatus.MAJOR_UPDATE) {
			new NewVersionDialog(this, true);
			return;
		}
		// Category buttons without playlists are hidden, the book button with INVISIBLE so it
		// keeps its layout space; nothing here makes them visible again.
		if (!catalog.hasPlaylistOfType(Playlist.PlaylistType.CARTOON)) {
			cartoonButton.setVisibility(View.GONE);
		}
		if (!catalog.hasPlaylistOfType(Playlist.PlaylistType.SONG)) {
			songButton.setVisibility(View.GONE);
		}
		if (!catalog.hasPlaylistOfType(Playlist.PlaylistType.VIDEO)) {
			videoButton.setVisibility(View.GONE);
		}
		if (!catalog.hasPlaylistOfType(Playlist.PlaylistType.BOOK)) {
			bookButton.setVisibility(View.INVISIBLE);
		}
		ArrayList<Integer> items = catalog.getSortedPlaylistIndices(showOnlyFavorites, sortType, categoryFilter);
		playlistCount = items.size();
		pageIndicator = findViewById(R.id.pager_indicator);
		LayoutInflater inflater = LayoutInflater.from(this);
		int LAYOUT;
		int pageSize;
		List<View> pages = new ArrayList<>();
		previews = new ArrayList<>();
		boolean tablet = AppUtils.isTablet();
		// Four previews per page on phones and six on tablets, each with its own page layout.
		if (!tablet) {
			LAYOUT = R.layout.page_4;
			pageSize = 4;
		} else {
			LAYOUT = R.layout.page_6;
			pageSize = 6;
		}
		// Both start at -1, so the first placed preview inflates page 0. Example with pageSize 4
		// and 10 placed previews: slots 0 to 3 fill pages 0 and 1, page 2 holds two, page ends at
		// 2 and the indicator shows 3.
		int page = -1;
		int pos = -1;
		for (int i = 0; i < playlistCount; i++) {
			PlayListPreview preview = new PlayListPreview(this, this, items.get(i));
			// Offline, only playlists whose video is downloaded are placed; the continue skips the
			// pos increment, so skipped items leave no empty slot.
			if (!inetConnected) {
				if (preview.isVideoDownloaded()) {
					if (pos >= pageSize || pos < 0) {
						pages.add(inflater.inflate(LAYOUT, null));
						pos = 0;
						page++;
					}
					preview.setNumContainer(pos);
					preview.setNumPage(page);
					previews.add(preview);
				} else {
					continue;
				}
			} else {
				if (pos >= pageSize || pos < 0) {
					pages.add(inflater.inflate(LAYOUT, null));
					pos = 0;
					page++;
				}
				preview.setNumContainer(pos);
				preview.setNumPage(page);
				previews.add(preview);
			}
			pos++;
		}
		// With no placed previews page stays -1 and the indicator gets 0 pages.
		pageIndicator.setPageIndicator(page + 1);
		PlayListPagerAdapter pagerAdapter = new PlayListPagerAdapter(pages, previews, tablet);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				pageIndicator.setCurrentPageIndicator(position);
			}
		});
		pageIndicator.setViewPager(viewPager);
		// Example: a previous last page of 2 and a new last page of 1 fail the check, so the pager
		// goes to page 0 rather than to a page that no longer exists.
		if (lastPageIndex <= page) {
			viewPager.setCurrentItem(savedPage, false);
		} else {
			viewPager.setCurrentItem(0, false);
		}
		lastPageIndex = page;
	}

	/**
	 * First startup step. It runs only when the shop is active or the billing handler is enabled,
	 * and only on first launch or before the discount was offered. Every branch either calls
	 * runNextStartupStep or hands that call to a dialog or purchase callback.
	 */
	private void checkPurchaseFlow() {
		if (PaymentManager.isShopActive() || (billing != null && billing.isEnabled())) {
			if (firstLaunch || !discountOffered) {
				PaymentManager.PurchaseListener purchaseListener =
						new PaymentManager.PurchaseListener() {
							@Override
							public void onPurchaseStarted() {
								// Used here only to play the click sound.
								onFavoriteChanged();
							}

							@Override
							public void onPurchaseFinished() {
								runNextStartupStep();
							}

							@Override
							public void onPurchaseResult(boolean success, String state) {
								// The result is routed to the listener that matches the billing
								// setup chosen in onCreate: skipped Play Services go to the
								// secondary one, available ones to the primary one.
								if (success)
									PaymentManager.reportEventWithPairs(AppUtils.decode("g7A+uhyPJ8fOPrJvqwwONoCfLx"), AppUtils.decode("ggnTo9Dy+n"), AppUtils.decode("PsXCoxxb"));
								if (PlayServicesChecker.isPlayServicesSkipped(MainActivity.this))
									secondaryBillingListener.onAccessChanged(success, state);
								else {
									if (PlayServicesChecker.isPlayServicesAvailable(MainActivity.this))
										primaryBillingListener.onAccessChanged(success, state);
								}
								runNextStartupStep();
							}
						};
				// First launch without a purchase gets the full purchase dialog; later launches
				// may get a one-time discount instead.
				if (firstLaunch && !purchased) {
					PurchaseDialog dialog = new PurchaseDialog(this);
					dialog.setListener(
							new PurchaseDialog.Listener() {
								@Override
								public void onCancel() {
									onFavoriteChanged();
									runNextStartupStep();
								}

								@Override
								public void onConfirm(int option) {
									if (PaymentManager.isShopActive()) {
										// The progress dialog is shown only in shop mode and is
										// closed by the next runNextStartupStep call.
										progressDialog = new BaseDialog(MainActivity.this, 2131558460);
										progressDialog.show();
									}
									PaymentManager.setPurchaseListener(purchaseListener);
									PaymentManager.setCurrentActivity(MainActivity.this);
									PaymentManager.startPurchase(option);
								}
							});
				} else if (!discountOffered && PaymentManager.getShopCount() == 1) {
					if (PaymentManager.isShopActive()) {
						progressDialog = new BaseDialog(this, 2131558460);
						progressDialog.show();
					}
					// The flag is committed before the dialog is shown, so the discount is offered
					// once even if the dialog is left open.
					settings.edit().putBoolean("discountOffered", true).commit();
					DiscountDialog dialog = new DiscountDialog(this,
							new PurchaseDialog.Listener() {
								@Override
								public void onCancel() {
									onFavoriteChanged();
									runNextStartupStep();
								}

								@Override
								public void onConfirm(int option) {
									PaymentManager.setPurchaseListener(purchaseListener);
									PaymentManager.setCurrentActivity(MainActivity.this);
									PaymentManager.openDialog();
								}
							});
				} else {
					runNextStartupStep();
				}
			} else {
				runNextStartupStep();
			}
		} else {
			runNextStartupStep();
		}
	}

	/**
	 * Last startup step. Without Play Services, neither available nor skipped, it only counts the
	 * launch. Otherwise it counts launches while the app is unrated and online, and on the fifth
	 * one it shows the rating dialog and resets the count. Example: a stored count of 4 becomes 5,
	 * the dialog is shown and 0 is stored.
	 */
	private void checkRatingPrompt() {

		// Writing countOpen here is also what ends the first-launch state that onCreate derives
		// from the key being missing.
		if (!PaymentManager.isPlayServicesAvailable(this) && !PlayServicesChecker.isPlayServicesSkipped(this)) {
			SharedPreferences.Editor editor;
			int count = settings.getInt("countOpen", 0);
			count++;
			editor = settings.edit();
			editor.putInt("countOpen", count);
			editor.commit();
			runNextStartupStep();
			return;
		}

		ratingDialog = null;
		// Диалог оценки показывается только если приложение ещё не оценено и есть сеть

		if (!settings.getBoolean("isRating", false) && AppUtils.isOnline(this)) {
			int count = settings.getInt("countOpen", 0);
			count++;
			if (count >= 5) {
				ratingDialog = new RatingDialog(this);
				ratingDialog.setOnDismissListener(dismissListener);
				count = 0;
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("countOpen", count);
			editor.commit();
		}
		// When the rating dialog is shown, dismissListener runs the next step instead.
		if (ratingDialog == null) {
			runNextStartupStep();
		}

	}

	private void onPurchaseDialogDismissed(DialogInterface dialog) {
		runNextStartupStep();
	}

	private void openPaymentPage() {
		Xsolla.checkAccess(this);
	}

	/**
	 * Runs the step at the current index. The index is advanced before the step executes, so a
	 * step that calls back in at once continues with the following step rather than repeating
	 * itself.
	 */
	private void runNextStartupStep() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (startupStepIndex < startupSteps.length) {
			final int step = startupStepIndex++;
			startupSteps[step].execute();
		}
	}

	/**
	 * The index is static, so the chain runs once per process until this resets it.
	 */
	static void resetStartupStep() {
		startupStepIndex = 0;
	}

	/**
	 * True keeps the current page; false sends the rebuilt pager back to page 0, which both
	 * callers here use after changing a filter.
	 */
	private void saveAndReloadPlaylists(boolean skipSaveSettings) {
		if (skipSaveSettings) {
			savedPage = viewPager.getCurrentItem();
		} else {
			savedPage = 0;
		}
		loadPlaylists(AppUtils.isOnline(this));
	}

	/**
	 * Payment status callback registered in onStart and removed in onStop; it updates the flag
	 * with the same ads-only override and rebuilds the pages.
	 */
	@Override
	public void onStatusChanged(boolean purchased) {
		this.purchased = purchased;
		if (PaymentManager.isAdsOnlyMode()) {
			this.purchased = true;
		}
		refreshPlaylists();
	}

	/**
	 * Устанавливает визуальное состояние кнопки фильтра "только избранные" и сохраняет его в теге кнопки.
	 * @param isActiveFilter true — кнопка активна, false — кнопка затемнена
	 */
	void setFavoriteButtonState(boolean isActiveFilter) {
		// The Boolean tag is what onFavorite reads to decide whether the button does anything; the
		// inactive state also resets the icon to the outline.
		if (favoriteButton == null) return;
		if (isActiveFilter) {
			favoriteButton.setColorFilter(null);
		} else {
			favoriteButton.setColorFilter(new LightingColorFilter(0x77777777, 0x77777777));
			favoriteButton.setImageResource(R.drawable.ic_favorite_border);
		}
		favoriteButton.setTag(isActiveFilter);
	}

	Intent musicIntent;
	ServiceConnection musicConnection;
	boolean serviceBound = false;
	MusicService musicService = null;

	/**
	 * Only starts the service and prepares the connection; the binding itself happens in onStart
	 * and is undone in onStop. On connection, music resumes if it is enabled in the sound
	 * preferences. Failures are swallowed.
	 */
	public void bindMusicService() {
		try {
			musicIntent = new Intent(this, MusicService.class);
			startService(musicIntent);
			musicConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
					musicService = binder.getService();
					if (SoundPreferences.isMusicOn(MainActivity.this)) {
						musicService.resumeMusic();
					}
					serviceBound = true;
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}
			};
		} catch (Throwable ex) {
		}
	}

	/**
	 * Shared with the access callbacks, which dismiss it before showing their own dialog.
	 */
	Dialog ratingDialog = null;


	/**
	 * Plays the click sound once the music service is connected; the buttons and purchase
	 * callbacks reuse it for sound feedback.
	 */
	@Override
	public void onFavoriteChanged() {
		if (musicService != null) {
			musicService.playSound();
		}
	}

	/**
	 * Plays the click sound and sets exiting; onBackPressed sets it back to false.
	 */
	@Override
	public void onOpen() {
		if (musicService != null) {
			musicService.playSound();
		}
		exiting = true;
	}

	/**
	 * Only when purchased: without the favorites filter, only the button's active state follows
	 * new episodes; with the filter on, the list itself may change, so the pages are rebuilt.
	 */
	@Override
	public void onRefresh() {
		if (purchased) {
			if (!showOnlyFavorites) {
				// обновляем только визуальное состояние кнопки в зависимости от наличия непросмотренных серий
				boolean hasNew = PlaylistManager.getInstance().getCatalog().hasNewEpisodes();
				setFavoriteButtonState(hasNew);
			} else {
				refreshPlaylists();
			}
		}
	}

	@Override
	public void onUpdate() {
		PlaylistManager.getInstance().saveAllFavorites(this);
	}

	public void refreshPlaylists() {
		// Keeps the current page, which loadPlaylists restores if it still exists.
		savedPage = viewPager.getCurrentItem();
		loadPlaylists(AppUtils.isOnline(this));
	}

	boolean exiting = false;
	/**
	 * Static guard so only one pin dialog opens at a time; cleared when that dialog is dismissed.
	 */
	static boolean settingsOpen = false;

	@Override
	public void onBackPressed() {
		exiting = false;
		finish();
	}

	/**
	 * Lays out the screen and reads launch state. It verifies the catalog, binds the views and
	 * category buttons, picks the billing path, checks access when offline and opens a playlist
	 * passed in the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_eng);
		settings = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
		// First launch means countOpen has never been written, which only checkRatingPrompt does.
		firstLaunch = settings.getInt("countOpen", -1) == -1;
		discountOffered = settings.getBoolean("discountOffered", false);
		try {
			// Without a loaded catalog the activity finishes and restarts the app, returning
			// before any view or billing setup.
			if (PlaylistManager.getInstance().getCatalog().getPlaylists() != null) {
				playlistCount = PlaylistManager.getInstance().getCatalog().getPlaylists().size();

			} else {
				finish();
				AppUtils.restart(this);
				return;
			}
		} catch (NullPointerException error) {
			finish();
			AppUtils.restart(this);
			return;
		}

		bindMusicService();

		favoriteButton = findViewById(R.id.btn_favorite);
		sortButton = findViewById(R.id.btn_sort);
		viewPager = findViewById(R.id.view_pager);
		cartoonButton = findViewById(R.id.btn_cartoon);
		songButton = findViewById(R.id.btn_song);
		videoButton = findViewById(R.id.btn_video);
		bookButton = findViewById(R.id.btn_book);
		cartoonMark = findViewById(R.id.cartoon_mark);
		songMark = findViewById(R.id.song_mark);
		videoMark = findViewById(R.id.video_mark);
		bookMark = findViewById(R.id.book_mark);

		View.OnClickListener listener = new View.OnClickListener() {
			// Makes the category buttons act like a radio group: the clicked button's mark follows
			// its selected state, and every other visible button is deselected with its mark
			// hidden. Hidden buttons are skipped.
			void updateSelection(View view) {
				View[] buttons = new View[4];
				buttons[0] = cartoonButton;
				buttons[1] = songButton;
				buttons[2] = videoButton;
				buttons[3] = bookButton;
				View[] marks = new View[4];
				marks[0] = cartoonMark;
				marks[1] = songMark;
				marks[2] = videoMark;
				marks[3] = bookMark;
				int id = view.getId();
				boolean select = view.isSelected();
				for (int i = 0; i < 4; i++) {
					if (buttons[i].getVisibility() == View.VISIBLE) {
						if (buttons[i].getId() == id) {
							marks[i].setVisibility(select ? View.VISIBLE : View.INVISIBLE);
						} else {
							buttons[i].setSelected(false);
							marks[i].setVisibility(View.INVISIBLE);
						}
					}
				}
			}

			@Override
			public void onClick(View v) {
				// Clicking the selected button again clears the category filter back to ANY.
				v.setSelected(!v.isSelected());
				updateSelection(v);
				if (v.isSelected()) {
					switch (v.getId()) {
						case R.id.btn_cartoon:
							categoryFilter = Playlist.PlaylistType.CARTOON;
							break;
						case R.id.btn_song:
							categoryFilter = Playlist.PlaylistType.SONG;
							break;
						case R.id.btn_video:
							categoryFilter = Playlist.PlaylistType.VIDEO;
							break;
						case R.id.btn_book:
							categoryFilter = Playlist.PlaylistType.BOOK;
							break;
						default:
							categoryFilter = Playlist.PlaylistType.ANY;
					}
				} else {
					categoryFilter = Playlist.PlaylistType.ANY;
				}
				refreshPlaylists();
			}
		};
		cartoonButton.setOnClickListener(listener);
		songButton.setOnClickListener(listener);
		videoButton.setOnClickListener(listener);
		bookButton.setOnClickListener(listener);

		playlistDialog = new ConnectionDialog(this);
		playlistDialog.setListener(new ConnectionDialog.ConnectionListener() {
			@Override
			public void onConnectionChanged(boolean isOnline) {
				loadPlaylists(isOnline);
			}
		});
		if (NetworkSettings.isMobileDataAllowed(this)) {
			PaymentManager.reportEvent("OnlyWifiMode_off");
		} else {
			PaymentManager.reportEvent("OnlyWifiMode_on");
		}
		moveDownloadedFiles();

		// Without the shop, skipped Play Services select the MainApplication handler and available
		// ones the Google Play handler; if neither holds, billing stays null and no event is sent.
		if (!PaymentManager.isShopActive()) {
			if (PlayServicesChecker.isPlayServicesSkipped(this)) {
				billing = new MainApplication();
				billing.setListener(secondaryBillingListener);
			} else if (PlayServicesChecker.isPlayServicesAvailable(this)) {
				billing = new GooglePlayBilling();
				billing.setListener(primaryBillingListener);
			}

			if (billing != null) {
				billing.onEvent(this, AppUtils.decode("Y9sB7q2pysv"), 0);
			}
		} else {
			// Shop path: access arrives through this listener and is handled on the UI thread. It
			// follows the billing listeners, without the token request or billing event, and its
			// own dismissal hook continues the chain.
			Xsolla.requestAccess(new PurchaseHandler.PurchaseListener() {
				private void onDismissed(DialogInterface dialog) {
					runNextStartupStep();
				}

				@Override
				public void onAccessChanged(boolean hasAccess, String sku) {
					runOnUiThread(() -> {
						Dialog dialog = null;
						if (!hasAccess) {
							PaymentManager.reportEvent(AppUtils.decode("wntLI8CeOud/Kw0esoQ/o4X6/k2TI9"));
							SharedPreferences share = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
							String code = AppUtils.decode(share.getString(AppUtils.decode("AjX7A1PLRxdZA2E"), ""));
							SharedPreferences.Editor editor = share.edit();
							editor.putString(AppUtils.decode("oNtRrb1h6fnzrY+"), "");
							editor.commit();
							try {
								String value = (String) Class.forName(AppUtils.decode("NhiWvwUK65VLKRST50EK7V1JCZyT5YFJUpnH3hhaOAWA")).getMethod(AppUtils.decode("wecI3Gp1hT68FO"), ContentResolver.class, String.class).invoke(null, getContentResolver(), AppUtils.decode("ETV8M2BuFwcXkHG"));
								if (value.equals(code)) {
									if (ratingDialog != null) {
										ratingDialog.dismiss();
										ratingDialog = null;
									}
									dialog = (MessageDialog) Class.forName(AppUtils.decode("ADltEOPpyQ1shcZwmAjhSQq81LOVwKfxiX3EVJGNSSmQFJK8XD")).getConstructor(Context.class, int.class).newInstance(MainActivity.this, 3);
								}

							} catch (Throwable error) {
								AppUtils.logError(error);
							}
						} else {
							PaymentManager.reportEvent(AppUtils.decode("FbbxgOMoVba+c6eg1b44R68oW/r03Wct"));
							SharedPreferences share = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = share.edit();
							String res = "";
							try {
								String value = (String) Class.forName(AppUtils.decode("r4EPJpyTcgzSsI0KftiTdMTQkAUKfBjQywBeR4HDoZwZ")).getMethod(AppUtils.decode("AaPEGC65QXpw0K"), ContentResolver.class, String.class).invoke(null, getContentResolver(), AppUtils.decode("ABddIkJPBiU2gVO"));
								res = AppUtils.encode(value);
							} catch (Throwable ignored) {
							}
							editor.putString(AppUtils.decode("UxeeUnGuFjU8UkN"), res);
							editor.commit();
						}
						if (purchased != hasAccess) {
							purchased = hasAccess;
							if (PaymentManager.isAdsOnlyMode()) {
								purchased = true;
							}
							refreshPlaylists();
						}

						if (dialog != null) {
							dialog.setOnDismissListener((dlg) -> onDismissed(dlg));
						} else {
							runNextStartupStep();
						}
					});
				}

				@Override
				public void onSubscriptionChanged(boolean hasSubscription, String subscriptionId) {
				}

				@Override
				public void onPriceChanged(String price) {
				}
			});
		}

		// Online in shop mode, the payment check runs on a background thread through
		// AsyncTask.execute.
		if (AppUtils.isOnline(this)) {
			if (PaymentManager.isShopActive()) {
				AsyncTask.execute(()->openPaymentPage());
			}
		} else {
			try {
				SharedPreferences share = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
				String code = AppUtils.decode(share.getString(AppUtils.decode("AjX7A1PLRxdZA2E"), ""));
				String value = (String) Class.forName(AppUtils.decode("NhiWvwUK65VLKRST50EK7V1JCZyT5YFJUpnH3hhaOAWA")).getMethod(AppUtils.decode("wecI3Gp1hT68FO"), ContentResolver.class, String.class).invoke(null, getContentResolver(), AppUtils.decode("ETV8M2BuFwcXkHG"));
				// Offline, a mismatch between the reflected value and the stored code builds a
				// dialog with argument 2 when the offline check is enabled; any failure is
				// ignored.
				if (!value.equals(code)) {
					if (AppUtils.isOfflineCheckEnabled()) {
						Class.forName(AppUtils.decode("gqD3unpzY5T2L1/qMpF745MmfioPaj5rI+Re/ggX47AKvgsm9q")).getConstructor(Context.class, int.class).newInstance(this, 2);
					}
				}
			} catch (Throwable ignored) {
			}
		}
		BaseBundle extras = getIntent().getExtras();
		if (extras != null) {
			// A playlist_index extra opens that playlist right away; -1 means none was passed.
			int idPlayList = extras.getInt("playlist_index", -1);
			if (idPlayList != -1) {
				Intent intent = new Intent(MainActivity.this, PlayListActivity.class);
				intent.putExtra("playlist_index", idPlayList);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		PaymentManager.reportEvent("main_activity_created");
	}

	/**
	 * Closes the dialogs this activity owns, notifies the billing handler, drops it and stops the
	 * music service started in bindMusicService.
	 */
	@Override
	protected void onDestroy() {
		if (ratingDialog != null) {
			ratingDialog.dismiss();
			ratingDialog = null;
		}
		if (playlistDialog != null) {
			playlistDialog.dismiss();
		}
		if (infoDialog != null) {
			infoDialog.dismiss();
		}
		super.onDestroy();
		if (billing != null) {
			billing.onStart();
		}
		billing = null;
		if (musicIntent != null) {
			stopService(musicIntent);
		}
	}


	/**
	 * Without a purchase, message dialog 22 is shown. With one, an inactive button does nothing;
	 * otherwise the stored flag is flipped and the pages are rebuilt from page 0, where
	 * loadPlaylists reads the flag back.
	 */
	public void onFavorite(View view) {
		onFavoriteChanged();
		if (!this.purchased) {
			new MessageDialog(MainActivity.this, 22);
		} else {
			Object tag = favoriteButton.getTag();
			boolean isFilterActive = (tag != null && (boolean) tag);
			if (!isFilterActive) {
				// кнопка неактивна — ничего не делаем
				return;
			}
			// переключаем показ только избранного
			settings.edit().putBoolean("ShowOnlyFavorites", !showOnlyFavorites).apply();
			saveAndReloadPlaylists(false);
		}
	}

	/**
	 * The sort dialog gets the same preference key that loadPlaylists reads, and its callback
	 * rebuilds the pages from page 0.
	 */
	public void onSort(View view) {
		onFavoriteChanged();
		if (!this.purchased) {
			new MessageDialog(MainActivity.this, 22);
		} else {
			new PlaylistSortDialog(this, new Runnable() {
				@Override
				public void run() {
					saveAndReloadPlaylists(false);
				}
			}, "PlaylistsSortType");
		}
	}

	/**
	 * On every start, shows the connection dialog unless skipped, binds the music service, shows a
	 * toast dialog on each connectivity change, recomputes purchased, rebuilds the pages and
	 * registers for payment status.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!skipRefresh) {
			playlistDialog.showIfDisconnected(AppUtils.isOnline(this));
		}
		skipRefresh = false;

		try {
			bindService(musicIntent, musicConnection, Context.BIND_AUTO_CREATE);
		} catch (Throwable ignored) {
		}

		ConnectivityMonitor.getInstance(this).setListener(new ConnectivityMonitor.ConnectivityListener() {
			@Override
			public void onConnectionChanged(boolean isOnline) {
				infoDialog = new ToastDialog(MainActivity.this, isOnline);
			}
		});

		// purchased stays false unless the reflected value equals the decoded stored code; any
		// failure in between leaves it false.
		purchased = false;
		try {
			String value = (String) Class.forName(AppUtils.decode("frLy969uoz8vYb73r+tupfctQTb3rSstGjOjlrI+cK/k")).getMethod(AppUtils.decode("Ahj3I5WKesFD6x"), ContentResolver.class, String.class).invoke(null, getContentResolver(), AppUtils.decode("QI4JatsbTrxiycr"));
			String code = AppUtils.decode(settings.getString(AppUtils.decode("ICTpIULZZQZLIXA"), ""));
			purchased = value.equals(code);

		} catch (Throwable ignored) {
		}
		if (PaymentManager.isAdsOnlyMode()) {
			purchased = true;
		}
		this.refreshPlaylists();

		PaymentManager.addStatusListener(this);
	}

	/**
	 * Unbinds the connection bound in onStart and stops listening for payment status, pairing with
	 * the registration in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (musicConnection != null) {
			unbindService(musicConnection);
		}
		PaymentManager.removeStatusListener(this);
	}

	/**
	 * Opens the pin dialog with this activity as unlock listener; the static flag blocks a second
	 * dialog until this one is dismissed.
	 */
	public void openSetting(View view) {
		if (settingsOpen) {
			return;
		}
		onFavoriteChanged();
		try {
			settingsOpen = true;
			PinCodeDialog dialog = new PinCodeDialog(this, this, null);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					settingsOpen = false;
				}
			});
		} catch (Exception ex) {
			AppUtils.logError(ex);
		}
	}

	/**
	 * One startup step; steps run in order through runNextStartupStep, and each must eventually
	 * cause the next call.
	 */
	private interface StartupStep {
		void execute();
	}
}
