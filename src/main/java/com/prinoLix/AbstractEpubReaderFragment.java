/*
 * Hosts a continuous-scroll EPUB reader: it inflates the layout, binds an EPubView and registers
 * itself as that view's data source, delegate and page-load listener. A next or previous request
 * from the view goes to doNavigation, which asks an infinite-scroll data source for the
 * neighbouring section, covers the view with a screenshot, blocks input and loads the new file.
 * onPageStartedLoading then slides the new content in, and when the slide ends the screenshot is
 * removed, the peek-a-view containers are shown again and input is unblocked.
 * onPageFinishedLoading refreshes the peek-a-views, may record a seekbar history entry and, after
 * a backward move, scrolls to the bottom. currentNavigationAction is set by doNavigation, read by
 * these callbacks, and reset to NONE only when the slide ends.
 */
package com.prinoLix;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.prinoLix.datasource.MHEEPubReaderDataSource;
import com.prinoLix.datasource.MHEEPubReaderInfiniteScrollDataSource;
import com.prinoLix.events.OnPageFinishedLoading;
import com.prinoLix.view.EPubView;
import com.prinoLix.view.EPubViewDataSource;
import com.prinoLix.view.EPubViewDelegate;
import com.example.readerlib.R;
import com.landeto.ePubReader.android.audioSync.core.MediaSyncManager;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.downloadLink.utils.DefaultOnLinkResolvedListener;
import com.landeto.ePubReader.android.downloadLink.utils.LinkResolver;
import com.landeto.ePubReader.android.events.ChapterChangeEvent;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.TransactionStateUIListener;
import com.landeto.ePubReader.android.models.SeekBarEntry;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.Constants;
import com.landeto.ePubReader.android.utils.FullScreenViewToggler;
import com.landeto.ePubReader.android.viewRenderer.utils.SeekbarHistoryMgr;
import com.landeto.ePubReader.android.viewRenderer.utils.WebViewClientEvtListener;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Base class for EPUB reader view for 'continuous view mode'. This class contains all the
 * UI updates done to create the seamless scrolling experience along with peek-a-view.
 */

public abstract class AbstractEpubReaderFragment extends BaseSDKFragment
		implements EPubViewDataSource, EPubViewDelegate, TransactionStateUIListener, WebViewClientEvtListener {

	private static final String TAG = AbstractEpubReaderFragment.class.getSimpleName();
	/**
	 * Only an MHEEPubReaderInfiniteScrollDataSource enables section navigation, peek-a-views and
	 * readyForInput forwarding; any other data source makes those paths do nothing.
	 */
	protected MHEEPubReaderDataSource dataSource;
	protected MediaSyncManager mediaSyncManager;
	protected String filePath;
	protected Views views = new Views();
	/**
	 * Byte length of the section file being loaded, set in doNavigation's posted runnable; 0 when
	 * the path cannot be turned into a URI.
	 */
	private long loadingFileSize = 0;
	/**
	 * URL passed to the latest onPageStartedLoading; rememberLinkClick compares it with the URL
	 * that finished loading.
	 */
	private String currentURl;
	private View rootView;
	/**
	 * Set by doNavigation even when the navigation is refused; PREV and NEXT choose the slide
	 * direction, and only the end of that slide resets it to NONE.
	 */
	protected NavigationAction currentNavigationAction = NavigationAction.NONE;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.epub_fragment, container, false);
		// Must follow inflation because it writes to rootView; if the book has no cover file, the
		// background is left unchanged.
		setCoverBackground();
		return views.initialize(rootView);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The hosting activity must implement FullScreenViewToggler, or this cast throws
		// ClassCastException.
		views.ePubView.setFullScreenViewToggler((FullScreenViewToggler) getActivity());
		// Runs after onInitializeWebViewSettings, which is called from Views.initialize during
		// onCreateView, so JavaScript ends up enabled whatever the subclass set.
		views.ePubView.getSettings().setJavaScriptEnabled(true);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Nulling the field after destroy keeps a repeated onDestroy from destroying the manager
		// twice.
		if (mediaSyncManager != null) {
			mediaSyncManager.destroy();
			mediaSyncManager = null;
		}
	}

	/**
	 * Called once at the end of Views.initialize, after the EPubView is bound and wired, so
	 * subclasses get a fully set-up view's settings.
	 */
	protected abstract void onInitializeWebViewSettings(WebSettings settings);

	public void setCoverBackground() {
		File file = ReaderCore.getInstance().getBook().getBookCoverFile();

		if (file != null && rootView != null) {
			final Drawable background = Drawable.createFromPath(file.getPath());
			rootView.setBackground(background);
		}

	}

	public void setBlankBackground() {
		if (rootView != null) {
			rootView.setBackgroundResource(R.color.White);
		}
	}

	/**
	 * return the data source.
	 *
	 * @return the data source for this book.
	 */
	public MHEEPubReaderDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(MHEEPubReaderDataSource dataSource) {
		this.dataSource = dataSource;

	}

	//Update peek A view if there is a data source
	protected void updatePeekAViews() {
		//top peek a view
		views.topPeekAViewContainer.removeAllViews();
		View prevPeekAView = null;
		if (getDataSource() instanceof MHEEPubReaderInfiniteScrollDataSource) {
			prevPeekAView = ((MHEEPubReaderInfiniteScrollDataSource) getDataSource()).
					previousPeekAView(this);
		}
		if (prevPeekAView != null) {
			views.topPeekAViewContainer.addView(prevPeekAView);
		} else {
			// A hidden container becomes visible again only when the slide animation in
			// animateEPubView ends.
			views.topPeekAViewContainer.setVisibility(View.INVISIBLE);
		}

		//bottom peek a view
		views.bottomPeekAViewContainer.removeAllViews();
		View nextPeekAView = null;
		if (getDataSource() instanceof MHEEPubReaderInfiniteScrollDataSource) {
			nextPeekAView = ((MHEEPubReaderInfiniteScrollDataSource) getDataSource()).
					nextPeekAView(this);
		}
		if (nextPeekAView != null) {
			views.bottomPeekAViewContainer.addView(nextPeekAView);
		} else {
			views.bottomPeekAViewContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Animates the EpubView when loading new content.
	 */
	private void animateEPubView() {
		// CLICK and NONE skip all animation, so for them currentNavigationAction is not reset
		// here.
		if (currentNavigationAction == NavigationAction.NEXT || currentNavigationAction == NavigationAction.PREV) {
			Animation animation = null;
			if (currentNavigationAction == NavigationAction.PREV) {
				// PREV slides the new section in from above and NEXT from below, matching the
				// direction the reader moved.
				animation = AnimationUtils.loadAnimation(ReaderCore.getInstance().getApplicationContext(), R.anim.slide_down_from_above);
			} else if (currentNavigationAction == NavigationAction.NEXT) {
				animation = AnimationUtils.loadAnimation(ReaderCore.getInstance().getApplicationContext(), R.anim.slide_up_from_below);
			}

			final AnimationSet finalAnimationSet = new AnimationSet(true);
			finalAnimationSet.addAnimation(animation);
			finalAnimationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// update the peek-a-views once the animation starts.
					updatePeekAViews();
					// The screenshot overlay was added on top in showScreenShot; bringing the web
					// view forward lets the sliding new page draw over the old image.
					views.ePubContainer.bringChildToFront(views.ePubView);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Resetting here keeps later page loads that doNavigation did not start from
					// animating or scrolling.
					currentNavigationAction = NavigationAction.NONE;
					views.bottomPeekAViewContainer.setVisibility(View.VISIBLE);
					views.topPeekAViewContainer.setVisibility(View.VISIBLE);
					// Removes the overlay and lifts the input block that doNavigation set before
					// loading.
					views.ePubContainer.removeView(views.screenShotView);
					views.ePubView.setShouldBlockUserInteraction(false);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			long calculateFileSize = 0;
			if (currentNavigationAction == NavigationAction.PREV) {
				long min = 100;
				long speed = loadingFileSize / 300;
				long max = Math.max(min, speed);
				long ms = Math.min(max, 3000);
				calculateFileSize = ms;
			}

			// First moves the view back to y = 0 over 500 ms, then starts the slide set from this
			// listener, so the two run one after the other.
			views.ePubView.animate().y(0).setDuration(500).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					//hide progressDialog if needed
					ProgressDialog progressDialog = null;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					views.ePubView.startAnimation(finalAnimationSet);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			}).start();
		}
	}

	//The ImageView here is brought up in front of the webView. Once the animation of the new
	// page ends, the ImageView is removed.
	protected void showScreenShot() {
		// Removing first lets the single reused ImageView be added again, since addView fails for
		// a view that already has a parent.
		views.ePubContainer.removeView(views.screenShotView);
		views.ePubView.setDrawingCacheEnabled(true);
		// The cache is copied into a new bitmap before the drawing cache is disabled, so the image
		// stays usable after the cache is released.
		Bitmap webviewBitmap = Bitmap.createBitmap(views.ePubView.getDrawingCache());

		views.ePubView.setDrawingCacheEnabled(false);

		// The overlay ImageView is created once, sized to fill the container, and reused for later
		// navigations.
		if (views.screenShotView == null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			views.screenShotView = new ImageView(ReaderCore.getInstance().getApplicationContext());
			views.screenShotView.setLayoutParams(layoutParams);
		}
		views.screenShotView.setImageBitmap(webviewBitmap);
		// Added as the last child, so it covers the web view until the slide animation starts.
		views.ePubContainer.addView(views.screenShotView);
	}

	//perform show the next or previous chapter
	protected boolean doNavigation(NavigationAction navigationAction) {
		currentNavigationAction = navigationAction;

		// Navigation is refused when there is no current href or the book has no chapters.
		if (TextUtils.isEmpty(EpubNavigationHelper.getInstance().getCurrentRelativeHref()))
			return false;

		if (!ReaderCore.getInstance().getBook().isAnyChapterAvailable())
			return false;

		if (getDataSource() instanceof MHEEPubReaderInfiniteScrollDataSource) {
			if (navigationAction == NavigationAction.NEXT) {
				filePath = ((MHEEPubReaderInfiniteScrollDataSource) getDataSource()).getNextSectionPath(this);
			} else {
				filePath = ((MHEEPubReaderInfiniteScrollDataSource) getDataSource()).getPreviousSectionPath(this);

			}

			// A path is used only if it is non-empty and does not contain the text "null".
			if (!TextUtils.isEmpty(filePath) && !filePath.contains("null")) {

				// Posting runs the work on the view's UI thread after the current callback
				// returns, so doNavigation can report success right away.
				views.ePubView.post(new Runnable() {
					@Override
					public void run() {

						try {
							loadingFileSize = getFileSize(filePath);
						} catch (URISyntaxException e) {
							loadingFileSize = 0;
							e.printStackTrace();
						}

						// The screenshot goes up before loadUrl so the old content stays on screen
						// while the new file loads; input stays blocked until the slide animation
						// ends.
						showScreenShot();
						views.ePubView.setShouldBlockUserInteraction(true);
						views.ePubView.loadUrl(filePath, false);

						//record a seekbar history entry
						SeekbarHistoryMgr.getInstance().addSeekBarEntry();
					}
				});

				// true means a load was queued; false covers refusals and data sources without
				// infinite scroll.
				return true;
			}

		}
		return false;
	}

	@Override
	public boolean onNavigateNext(EPubView ePubView) {
		return doNavigation(NavigationAction.NEXT);
	}

	@Override
	public boolean onNavigatePrevious(EPubView ePubView) {
		return doNavigation(NavigationAction.PREV);
	}

	@Override
	public void readyForInput(EPubView ePubView, boolean isReady) {
		if (getDataSource() instanceof MHEEPubReaderInfiniteScrollDataSource) {
			((MHEEPubReaderInfiniteScrollDataSource) getDataSource()).readyForInput(this, isReady);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public String getCurrentLocation() {
		// Returns the URL currently shown in the EPubView.
		return views.ePubView.getUrl();

	}

	private long getFileSize(String inputFilepath) throws URISyntaxException {
		// Taking the Uri's path drops any query or fragment; File.length returns 0 when the file
		// does not exist.
		Uri myUri = Uri.parse(inputFilepath);
		URI uri = new URI("file:///" + myUri.getPath()); // Sketchy but it works. ¯\_(ツ)_/¯
		File file = new File(uri);
		return file.length();
	}

	/**
	 * Splits each URL at "#data". For example, current "a.xhtml#data1" and clicked "a.xhtml#data2"
	 * share the href but differ in data set, so an entry for the current URL is recorded. If
	 * neither URL contains the tag, both parts are null and equal, so nothing is recorded.
	 */
	private void rememberLinkClick(String linkClicked) {
		String currentDataSet = null;
		String currentHrefIgnoringDataSet = null;

		if (currentURl != null && currentURl.contains(DATA_TAG)) {
			currentHrefIgnoringDataSet = currentURl.substring(0, currentURl.indexOf(DATA_TAG));
			currentDataSet = currentURl.substring(currentURl.indexOf(DATA_TAG), currentURl.length());
		}

		String linkClickedDataSet = null;
		String linkClickedHrefIgnoringDataSet = null;

		if (linkClicked != null && linkClicked.contains(DATA_TAG)) {
			linkClickedHrefIgnoringDataSet = linkClicked.substring(0, linkClicked.indexOf(DATA_TAG));
			linkClickedDataSet = linkClicked.substring(linkClicked.indexOf(DATA_TAG), linkClicked.length());
		}

		if (!TextUtils.equals(currentDataSet, linkClickedDataSet)) {
			if (TextUtils.equals(currentHrefIgnoringDataSet, linkClickedHrefIgnoringDataSet)) {

				// The history entry stores the CFI that NativeGlue gives for the current URL,
				// along with the book's current data source.
				long cfi = NativeGlue.getCFIFromPath(ReaderCore.getInstance().getContainerRef(), currentURl);
				SeekBarEntry seekBarEntry = new SeekBarEntry(
						ReaderCore.getInstance().getBook().getCurrentDataSource(),
						cfi,
						currentURl);
				SeekbarHistoryMgr.getInstance().addSeekBarEntry(seekBarEntry);
			}
		}
	}

	public enum NavigationAction {
		/**
		 * PREV and NEXT pick the animation and the ChapterChangeEvent direction; NONE means no
		 * navigation is in progress.
		 */
		PREV, NEXT, CLICK, NONE
	}

	private static final String DATA_TAG = "#data";

	@Override

	public void onPageStartedLoading(WebView view, String url) {

		// Replaces the transparent background set in Views.initialize, so the cover no longer
		// shows through once a page starts.
		view.setBackgroundColor(ContextCompat.getColor(ReaderCore.getInstance().getApplicationContext(), R.color.White));
		currentURl = url;

        views.progressBar.setVisibility(View.VISIBLE);

		// Starting the slide at page start, rather than at finish, lets the animation overlap the
		// load.
		animateEPubView();

		//notify chapter change event.
		BusProvider.post(new ChapterChangeEvent(currentNavigationAction == NavigationAction.NEXT));


		WebViewLayoutReporter.setWebViewHeight(view.getHeight());
		WebViewLayoutReporter.setWebViewWidth(view.getWidth());
	}

	@Override
	public void onPageFinishedLoading(WebView view, String url) {
		// Runs before the peek-a-views are rebuilt, using currentURl as set when this page started
		// loading.
		rememberLinkClick(url);
		view.post(new Runnable() {
			@Override
			public void run() {
				updatePeekAViews();
			}
		});

		// The 200 ms delay gives the page time to lay out before scrolling, so after moving back
		// the reader lands at the end of the previous section.
		if (currentNavigationAction == NavigationAction.PREV) {
			//return to the bottom of page when returning to the previous segment.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					views.ePubView.scrollToBottom();
				}
			}, 200);
		}
        views.progressBar.setVisibility(View.INVISIBLE);

		BusProvider.post(new OnPageFinishedLoading());
	}

	@Override
	public boolean onOverrideUrl(WebView view, String url) {

		// Returning false for an empty URL lets the WebView handle it itself; true means the
		// WebView does not load the URL.
		if (!TextUtils.isEmpty(url)){
			// Local-server URLs and the mheepub scheme are resolved inside the reader; every other
			// non-empty URL is handed to an external app.
			if ((url.startsWith(Constants.getLocalHostWithPort())) || url.startsWith("mheepub")) {
				LinkResolver.processLinkClick(url, new DefaultOnLinkResolvedListener(view, getContext()));
			}else{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Clearing the component and selector leaves the choice of a browsable app to the
				// system resolver.
				intent.setComponent(null);
				// startActivity throws if no installed app can handle the URL; that case is
				// caught and the link is ignored.
				intent.setSelector(null);
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Holds references to the layout's views, filled once by initialize during onCreateView.
	 */
	class Views {
		RelativeLayout ePubContainer;
		EPubView ePubView;
		LinearLayout mediaSyncBottomControlPanel;
		ViewGroup topPeekAViewContainer;
		ViewGroup bottomPeekAViewContainer;
		ImageView screenShotView;
		LinearLayout mediaOverlayContainer;
		Button mediaOverlayToggleViewButton;
		ImageView mediaOverLayPlayPauseButton;
		ImageView mediaOverLayStopButton;
		ProgressBar progressBar;

		public View initialize(View rootView) {

			ePubContainer = (RelativeLayout) rootView.findViewById(R.id.epub_container);
			ePubView = (EPubView) rootView.findViewById(R.id.epubview);
			ePubView.setDataSource(AbstractEpubReaderFragment.this);
			ePubView.setDelegate(AbstractEpubReaderFragment.this);
			ePubView.setWebViewClientEvtListener(AbstractEpubReaderFragment.this);
			// A transparent web view lets the cover background set on rootView show through until
			// a page starts loading.
			ePubView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
			// Keeps WebViewLayoutReporter's size current whenever the view is laid out again, for
			// example after rotation.
			ePubView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					WebViewLayoutReporter.setWebViewHeight(ePubView.getHeight());
					WebViewLayoutReporter.setWebViewWidth(ePubView.getWidth());
				}
			});

			// Remote WebView debugging is switched on only on KitKat or later and only when the
			// app is built debuggable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					&& (rootView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}

			topPeekAViewContainer = (ViewGroup) rootView.findViewById(R.id.top_peek_a_view);
			bottomPeekAViewContainer = (ViewGroup) rootView.findViewById(R.id.bottom_peek_a_view);

			mediaOverlayContainer = (LinearLayout) rootView.findViewById(R.id.media_overlay_button_holder);
			mediaOverlayToggleViewButton = (Button)rootView.findViewById(R.id.media_overlay_button);

			// bottom control panel for media playback
			mediaSyncBottomControlPanel = (LinearLayout) rootView.findViewById(R.id.media_sync_bottom_control_panel);
			mediaOverLayPlayPauseButton = (ImageView)rootView.findViewById(R.id.play_pause_button);
			mediaOverLayStopButton = (ImageView)rootView.findViewById(R.id.stop_button);
			// Created in code rather than looked up in the layout.
			progressBar = new ProgressBar(getContext());

			onInitializeWebViewSettings(ePubView.getSettings());

			return rootView;
		}
	}
}
