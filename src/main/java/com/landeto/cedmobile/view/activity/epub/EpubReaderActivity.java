/*
 * Runs an epub reader screen. On a fresh start it takes the pending book arguments, adds a reader
 * fragment with font, MathJax, glossary, image, media, footnote and chapter-link modules, and then
 * acts as that fragment's data source. getNextSectionPath and getPreviousSectionPath step through
 * the linear spine of the current book. At either end they switch to the neighbouring chapter's
 * book, or show a download dialog when that chapter is not downloaded. A broadcast receiver and
 * Otto bus handlers, live only between onResume and onPause, finish the waiting move when a
 * download succeeds, and also cache per-section UGC, open images and external pages, block touches
 * while MathJax loads, and forward analytics. The text zoom step lives in fontFactor, is applied
 * through a static list of font modules, and is saved to AppConfig on pause.
 */
package com.landeto.cedmobile.view.activity.epub;

import analytics.Analytics;
import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.model.dao.ugc.UGCManager;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.view.activity.BookNavUtil;
import com.landeto.cedmobile.view.activity.epub.module.chapterlink.ChapterLinkModule;
import com.landeto.cedmobile.view.activity.epub.module.chapterlink.MHEChapterLinkListener;
import com.landeto.cedmobile.view.fragment.bookbag.BookDetailFragment;
import com.landeto.cedmobile.view.fragment.bookbag.DownloadDialogFragment;
import com.landeto.clo.browser.BrowserFragment;
import com.landeto.clo.exception.DataImportException;
import com.landeto.clo.exception.TOCReferenceNotFoundException;
import com.landeto.clo.player.api.module.EPubModuleDataSource;
import com.landeto.clo.player.api.module.feature.font.FontModule;
import com.landeto.clo.player.api.module.feature.font.IFontModule;
import com.landeto.clo.player.api.module.feature.footnote.FootnoteModuleImpl;
import com.landeto.clo.player.api.module.feature.glossary.GlossaryModuleImpl;
import com.landeto.clo.player.api.module.feature.imageviewer.ImageFragment;
import com.landeto.clo.player.api.module.feature.imageviewer.ImageViewModuleImpl;
import com.landeto.clo.player.api.module.feature.mathjax.BlockUIFragment;
import com.landeto.clo.player.api.module.feature.mathjax.MathJaxLoadStatus;
import com.landeto.clo.player.api.module.feature.mathjax.MathJaxModuleImpl;
import com.landeto.clo.player.api.module.feature.media.MediaModuleImpl;
import com.landeto.clo.player.fragment.AbstractEpubReaderFragment;
import com.landeto.clo.player.fragment.datasource.MHEEPubReaderInfiniteScrollDataSource;
import com.landeto.clo.utils.BackButtonEnabled;
import com.landeto.clo.utils.debug.Config;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.otto.event.ICLOPlayerEvents;
import com.landeto.otto.event.ImageClickEvent;
import com.landeto.otto.event.LoadExternalUrlEvent;
import com.landeto.otto.event.MathJaxLoadEvent;
import com.landeto.otto.event.PavRelayoutRequest;
import com.landeto.otto.event.UGCCacheEvent;
import com.landeto.otto.event.UGCLoadRequestEvent;
import com.landeto.otto.event.UGCResultEvent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import oauth.signpost.exception.OAuthException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages multiple simultaneous instances of an epub reader.
 */
public class EpubReaderActivity extends AppCompatActivity implements
		ICLOPlayerEvents, MHEEPubReaderInfiniteScrollDataSource,
		DownloadDialogFragment.DownloadDialogListener {
	/**
	 * Holds this activity, set in onCreate. The UGC cache calls, the MathJax fragment transactions
	 * and the download calls inside anonymous classes use it as their Context or activity.
	 */
	private EpubReaderActivity context;

	private static Logger log = LoggerFactory.getLogger(EpubReaderActivity.class);

	/**
	 * Static, so every instance of this activity shares one list, and each onCreate replaces it
	 * with an empty list. addEpubReaderFragment appends one font module per reader, and
	 * setTextZoom reads the list.
	 */
	private static List<IFontModule> fontModules;
	/**
	 * Bounds fontFactor to -5..5 and also serves as the offset into zoomPercent, so factor 0 reads
	 * index 5, which is 100 percent.
	 */
	private static int MAX_FONT_CHANGES = 5;
	/**
	 * Holds eleven zoom steps, one for each fontFactor value from -5 to 5. For example, factor 2
	 * reads index 2+5=7, giving 144 percent, and factor -5 reads index 0, giving 33 percent.
	 */
	private static int[] zoomPercent = {33, 41, 51, 64, 80, 100, 120, 144, 173,
			208, 250};
	/**
	 * Current zoom step. onResume loads it from AppConfig and onPause writes it back. The menu
	 * handlers only change it while it stays within plus or minus MAX_FONT_CHANGES, which keeps
	 * setTextZoom's array index within 0..10.
	 */
	private int fontFactor = 0;

	/**
	 * Set each time a reader is added. The download receiver calls it again to replay a chapter
	 * link once that link's chapter has finished downloading.
	 */
	private MHEChapterLinkListener chapterLinkListener;
	/**
	 * Link that is waiting for a chapter download. The chapter-link listener sets it, and the
	 * receiver's NONE branch uses it and then clears it, so it is null when nothing is waiting.
	 */
	private ChapterLinkData chapterLinkData;

	/**
	 * Cached navigator for the book last passed to nav(Book). It is set to null wherever the open
	 * book may change, so the next nav call builds a fresh one.
	 */
	BookNavUtil nav;

	/**
	 * Most recently created download dialog. The receiver reads its relative position to decide
	 * whether to move next, move previous or replay a link, and the cancel button uses it to close
	 * the dialog.
	 */
	private DownloadDialogFragment downloadDialogFragment;

	/**
	 * Sets up the toolbar and resets the shared font-module list. Book arguments are only taken
	 * when savedInstanceState is null, so a recreated activity does not add a second reader on top
	 * of the fragments the fragment manager restores.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail);
		Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayUseLogoEnabled( true );
		getSupportActionBar().setIcon(R.drawable.logo_connected_new_2x);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		context = this;
		fontModules = new ArrayList<IFontModule>();
		if(savedInstanceState == null) {
			// The book arguments arrive through LargeTransactionArgs rather than intent extras.
			// When this returns null, no reader is added and the container stays empty.
			LargeTransactionArgs largeTransactionArgs = LargeTransactionArgs.popTempLargeTransactionArgs();

			if (largeTransactionArgs != null) {
				addEpubReaderFragment(largeTransactionArgs);
			}
		}
	}

	/**
	 * Adds a reader fragment for the given book arguments, together with its feature modules.
	 *
	 * @param largeTransactionArgs the book, section and chapters to open
	 */
	public void addEpubReaderFragment(final LargeTransactionArgs largeTransactionArgs){
		final CEPEPubReaderFragment playerFragment = new CEPEPubReaderFragment();

		Bundle args = new Bundle();
		// Only the destination string goes into the Bundle, under a fixed key. The full arguments
		// object is passed to the fragment through a setter on the next lines.
		args.putString("com.landeto.clo.player2.fragment.MheEpubReaderFragment.ARGSDESTINATION", largeTransactionArgs.destinationForBook());
		playerFragment.setArguments(args);

		playerFragment.setLargeTransactionArgs(largeTransactionArgs);
		// Registers this activity as the fragment's data source, so the peek-view and section-path
		// methods below run for this fragment.
		playerFragment.setDataSource(this);

		// Module setup and the fragment transaction run on the UI thread. If a module constructor
		// throws IOException, the modules after it are skipped and a toast is shown, but the
		// fragment is still added below.
		EpubReaderActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					FontModule fonts = new FontModule(EpubReaderActivity.this);
					// Adds the module to the static list so that setTextZoom reaches it. Only the
					// first entry in that list receives the zoom value.
					EpubReaderActivity.fontModules.add(fonts);
					playerFragment.addModule(fonts);
					playerFragment.addModule(new MathJaxModuleImpl(EpubReaderActivity.this));
					playerFragment.addModule(new GlossaryModuleImpl(EpubReaderActivity.this));
					playerFragment.addModule(new ImageViewModuleImpl(EpubReaderActivity.this));
					playerFragment.addModule(new MediaModuleImpl(EpubReaderActivity.this));
					playerFragment.addModule(new FootnoteModuleImpl(EpubReaderActivity.this));
					// Checks the target chapter before following a link. Sequence is 1-based, so
					// sequence 3 reads chapters.get(2).
					chapterLinkListener = new MHEChapterLinkListener(EpubReaderActivity.this, largeTransactionArgs.chapters){

						@Override
						public void chapterLinkReceived(int sequence, String href,
														EPubModuleDataSource dataSource) {
							// Drops the cached navigator, because following the link may switch to
							// another chapter's book.
							nav = null;

							AssetDetailWrapper currentWrapper = largeTransactionArgs.chapters.get(sequence-1);
							// A null entry or a downloaded chapter follows the link at once.
							// Otherwise the link is stored and the dialog opens with position
							// NONE, which tells the receiver to replay the link after the download
							// succeeds.
							if( currentWrapper == null || currentWrapper.isDownloaded() ) {
								super.chapterLinkReceived(sequence, href, dataSource);
							} else {
								// remember the link and ask for the chapter to be downloaded first
								chapterLinkData = new ChapterLinkData(sequence, href, dataSource);
								showDownloadChapterView(currentWrapper, DownloadDialogFragment.DownloadRelativePosition.NONE);
							}
						}

						@Override
						public CEPBookVO getCurrentCourse() {
							// Returns the course captured in the arguments when this reader was
							// added, not the arguments the fragment holds later.
							return largeTransactionArgs.course;
						}

					};
					playerFragment.addModule(new ChapterLinkModule(EpubReaderActivity.this, chapterLinkListener ));
				} catch (IOException e) {
					e.printStackTrace();
					Config.showExceptionToast(EpubReaderActivity.this, e);
				}

				// Open readerFragment
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// The tag lets onBackPressed find the reader. Adding it to the back stack makes it
				// count in the entry total that onBackPressed checks before leaving the activity.
				fragmentTransaction.add(R.id.book_detail_container, playerFragment, "MHEEPubReaderFragment");
				fragmentTransaction.addToBackStack("MHEEPubReaderFragment");
				// The commit is asynchronous, so the fragment is not yet in the manager when this
				// Runnable returns.
				fragmentTransaction.commit();
			}
		});
	}
	
	/**
	 * Starts bus and broadcast delivery, both undone in onPause. It then reloads the saved zoom
	 * step and applies it to the font modules that are registered now.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		BusProvider.getInstance().getBus().register(this);
	
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.INTENT_ASSET_DOWNLOAD_SUCCESS");
		filter.addAction("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.INTENT_ASSET_DOWNLOAD_FAILED");
		filter.addAction("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.INTENT_ASSET_DOWNLOAD_UNZIPPING");
		// Three actions are registered. Only success and failure have branches in the receiver, so
		// an unzipping broadcast only leads to the relayout request.
		registerReceiver(downloadEventReceiver, filter);
		// The saved value indexes zoomPercent in setTextZoom, so it must stay within -5..5.
		fontFactor = AppConfig.getTextSize();
		setTextZoom();
		// Track screen view
		Analytics.trackScreenView(this, AnalyticsEnums.AnalyticsView.EPUB_READER, AppConfig.getAuthenticationType().getValue());

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reader_main, menu);
		// Runs menu preparation again after each back stack change, so the font group hides or
		// reappears as image and browser fragments come and go.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				onPrepareOptionsMenu(menu);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().getBus().unregister(this);
		try {
			// Ignores the IllegalArgumentException thrown when the receiver is not currently
			// registered.
			unregisterReceiver(downloadEventReceiver);
		} catch (IllegalArgumentException ex) {
			// Unregister receiver with no records of receiver.
		}
		
		// setup text size for next time we open another reader
		AppConfig.setTextSize(fontFactor);

		super.onPause();
	}
	
	/**
	 * Asks the visible reader, then any browser fragment, then any image fragment to handle back,
	 * and each later check replaces the earlier result. The last step inverts the value. With an
	 * image fragment present, the flag is the inverse of its return. Without one, the flag is the
	 * inverse of the reader or browser result. The stack is popped only when the flag ends up
	 * true.
	 */
	@Override
	public void onBackPressed() {
		boolean viewHandledOnBack;
		final String POPUP_TAG = "ImageFragment";
		Fragment readerFragment = getSupportFragmentManager().findFragmentByTag("MHEEPubReaderFragment");
		if( readerFragment != null && readerFragment instanceof BackButtonEnabled
				&& readerFragment.isVisible()) {
			viewHandledOnBack = ((BackButtonEnabled)readerFragment).onBackPressed();
		} else {
			viewHandledOnBack = false;
		}
		
		// check if there is a browser to be closed
		Fragment browserFragment = getSupportFragmentManager().findFragmentByTag("BrowserFragment");
		// When a browser fragment exists, its return value replaces the reader's result.
		viewHandledOnBack = browserFragment != null?((BackButtonEnabled)browserFragment).onBackPressed():viewHandledOnBack;
		
		// check if there is a fragment to be closed
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(POPUP_TAG);
		viewHandledOnBack = currentFragment != null?!((BackButtonEnabled)currentFragment).onBackPressed():!viewHandledOnBack;
		
		if(viewHandledOnBack) {
			// The count is read before popping. With a count of 1 or 0, the activity's default
			// back handling also runs after the pop.
			int backStackEntriCount = getSupportFragmentManager().getBackStackEntryCount();
			getSupportFragmentManager().popBackStack();
			// Drops the cached navigator, since the pop may leave a different book showing.
			nav = null;
			if(backStackEntriCount<=1) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Builds the cache id from the top reader's arguments and the requested spine index. On a hit
	 * it delivers the result through onUGCResultEvent. On a miss nothing is posted back. This
	 * throws if no reader fragment exists.
	 */
	@Override
	@Subscribe
	public void onUGCLoadRequestEvent(UGCLoadRequestEvent ugcRequestEvent) {
		log.debug("onLoadUGCEvent");
		final String uniqueId = getTopReaderFragment().getLargeTransactionArgs().generateUgcUniqueId(ugcRequestEvent.spineIndex);
		String ugc = UGCManager.getInstance().lookupUGCInCache(context, uniqueId);
		log.debug("cached ugc: " + ugc);
		if(ugc != null){
			UGCResultEvent resultEvent = new UGCResultEvent(ugcRequestEvent.requester, ugc);
			onUGCResultEvent(resultEvent);
		}
	}

	/**
	 * Posts the event on the bus 500 ms later. new Handler() binds the delivery to the looper of
	 * the thread that calls this method.
	 */
	@Override
	public void onUGCResultEvent(final UGCResultEvent event) {
		// Deliver the result on the bus after a short delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				BusProvider.getInstance().getBus().post(event);
			}
		}, 500);
	}

	/**
	 * Null JSON is not cached. Otherwise the JSON is stored under the id for the top reader and
	 * the event's spine index.
	 */
	@Override
	@Subscribe
	public void onUGCCacheEvent(UGCCacheEvent ugcCacheEvent) {
		log.debug("onStoreUGCEvent " + ugcCacheEvent.ugcJson);
		String ugc = ugcCacheEvent.ugcJson;
		if(ugc != null){
			final String uniqueId = getTopReaderFragment().getLargeTransactionArgs().generateUgcUniqueId(ugcCacheEvent.spineIndex);
			// escape double quotes before caching
			ugc = ugc.replaceAll("\"", "\\\\\"");
			UGCManager.getInstance().addUGCToCache(context, uniqueId, ugc);
		}
	}

	/**
	 * Replaces the container's content with a browser fragment that receives the event serialized
	 * in its arguments. The tag is what onBackPressed and onPrepareOptionsMenu look for, and the
	 * back stack entry lets back restore the reader.
	 */
	@Override
	@Subscribe
	public void onLoadExternalUrlEvent(LoadExternalUrlEvent event) {
		log.debug("onLoadExternalUrlEvent()");
		BrowserFragment browserFrag = new BrowserFragment();
		Bundle args = new Bundle();
		args.putSerializable("ARG_LOAD_EXTERNAL_URL_EVENT", event);
		browserFrag.setArguments(args);
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.book_detail_container, browserFrag, "BrowserFragment")
		.addToBackStack(null)
		.commit();

	}

	/**
	 * Returns null when there is no reader fragment or the reader has no arguments; otherwise
	 * returns the book in those arguments.
	 */
	@Override
	public Book getBook() {
		return getTopReaderFragment() != null?
				getTopReaderFragment().getLargeTransactionArgs() != null?
						getTopReaderFragment().getLargeTransactionArgs().bookToOpen:null:null;
	}

	/**
	 * Unlike getBook, this has no null checks, so it throws NullPointerException when no reader
	 * fragment exists.
	 */
	@Override
	public File getUnzipRoot() {
		return getTopReaderFragment().getLargeTransactionArgs().unzipRoot;
	}

	/**
	 * Adds the image fragment over the reader instead of replacing it, so the reader stays in
	 * place under it. The tag is what back handling, menu preparation and the Up handler check.
	 */
	@Override
	@Subscribe
	public void onImageClickEvent(ImageClickEvent event) {
		// open new dialog fragment with image view
		ImageFragment imageFrag = new ImageFragment();
		Bundle args = new Bundle();
		args.putSerializable("ARG_IMAGE_PATH", event);
		imageFrag.setArguments(args);
		getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.slide_in_up, 0)
		.add(R.id.book_detail_container, imageFrag, "ImageFragment")
		.addToBackStack(null)
		.commit();

		String imageSource = event.source;
		// Keeps only the part after the last slash, so "img/fig1.png" becomes "fig1.png". With no
		// slash, lastIndexOf returns -1 and the whole string is kept.
		imageSource = imageSource.substring( imageSource.lastIndexOf( "/" ) + 1 );

		onAnalyticsDispatchEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.SECTION_IMAGE_LINK, imageSource, null));

	}

	/**
	 * LOADING pushes a touch-blocking fragment onto the back stack. LOAD_COMPLETE pops the top
	 * entry at once, whatever it is. Any other status does nothing.
	 */
	@Override
	@Subscribe
	public void onMathJaxLoadEvent(MathJaxLoadEvent mathJaxEvent) {

		log.debug("blocking UI touch events while MathJax loads");
		if (mathJaxEvent.getStatus().equals(MathJaxLoadStatus.LOADING)) {

			Fragment blockUIFragment = new BlockUIFragment();

			context.getSupportFragmentManager().beginTransaction()
					.add(R.id.book_detail_container, blockUIFragment, "BlockUIFragment")
					.addToBackStack("BlockUIFragment")
					.commit();

		} else if (mathJaxEvent.getStatus().equals(MathJaxLoadStatus.LOAD_COMPLETE)) {
			context.getSupportFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * Hides the font-size group while an image or browser fragment exists and shows it otherwise.
	 * The back stack listener calls this again on every change.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final String IMAGE_TAG = "ImageFragment";
		final String BROWSER_TAG = "BrowserFragment";

		final Fragment imageFragment = getSupportFragmentManager().findFragmentByTag(IMAGE_TAG);
		final Fragment browserFragment = getSupportFragmentManager().findFragmentByTag(BROWSER_TAG);

		if (imageFragment != null) {
			menu.setGroupVisible(R.id.font_change_group, false);
		} else if (browserFragment != null) {
			menu.setGroupVisible(R.id.font_change_group, false);
		} else {
			menu.setGroupVisible(R.id.font_change_group, true);
		}

		// Returning true lets the menu be shown.
		return true;
	}

	/**
	 * Returns the navigator for the top reader's book. It shares its lock with nav(Book).
	 */
	synchronized BookNavUtil nav() {
		return nav(getBook());
	}

	/**
	 * Reuses the cached navigator only if it was built for this exact Book instance, compared by
	 * reference. Otherwise it builds a new navigator and caches it.
	 */
	synchronized BookNavUtil nav(Book book) {
		if(nav == null || nav.getBook() != book){
			nav = new BookNavUtil(this, book);
		}
		return nav;
	}

	/**
	 * Returns the first reader fragment in the manager's list, or null if there is none. With
	 * several readers, list order decides which one counts as the top.
	 */
	private CEPEPubReaderFragment getTopReaderFragment() {
		List<Fragment> list = getSupportFragmentManager().getFragments();
		for(Fragment f: list){
			if(f instanceof com.landeto.cedmobile.view.activity.epub.CEPEPubReaderFragment){
				return ((com.landeto.cedmobile.view.activity.epub.CEPEPubReaderFragment)f);
			}
		}
		return null;
	}

	/**
	 * Puts the dialog row into the in-progress state with a Cancel button. Cancel stops the
	 * download, marks the wrapper as not downloaded, records it in DownloadProgress as canceling,
	 * and closes the dialog if it is open.
	 */
	@Override
	public void onAllowStopping(final AssetDetailWrapper wrapper,
								final ProgressBar downloadProgress, final Button downloadButton,
								TextView sectionStatus) {
		sectionStatus.setText(R.string.dl_in_prog);
		downloadButton.setText(R.string.misc_cancel);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookDetailFragment.cancelDownload(wrapper);
				wrapper.markNotDownloaded();
				DownloadProgress.getInstance().addCancelingWrapper(wrapper);
				// Close the dialog
				if(downloadDialogFragment != null && downloadDialogFragment.getDialog() != null){
					downloadDialogFragment.getDialog().dismiss();
				}
			}
		});
	}

	/**
	 * Shows the unzipping state. The button is hidden and disabled, so the user cannot start or
	 * cancel anything until the next state replaces it.
	 */
	@Override
	public void onShowBusy(ProgressBar downloadProgress,
						   Button downloadButton, TextView sectionStatus) {
		sectionStatus.setText(R.string.dl_installing);

		downloadButton.setVisibility(View.INVISIBLE);
		downloadButton.setEnabled(false);

		downloadProgress.setIndeterminate( true );
		downloadProgress.setProgress(100);
		downloadButton.setText(R.string.toast_unzipping_chill);
	}

	/**
	 * Shows the not-downloaded state. Progress resets to 0 and the button is wired to start the
	 * download.
	 */
	@Override
	public void onPromptDownload(final AssetDetailWrapper wrapper,
								 final ProgressBar downloadProgress, final Button downloadButton, TextView sectionStatus) {
		sectionStatus.setText(R.string.not_dl);
		downloadButton.setText(R.string.pav_btn_dl);

		downloadProgress.setIndeterminate(false);
		downloadProgress.setProgress(0);

		downloadButton.setOnClickListener(buildDownloadClickListener(wrapper, downloadProgress, downloadButton, sectionStatus));
	}

	/**
	 * The click shows indeterminate progress, starts the download, and then switches the same
	 * button to Cancel through onAllowStopping. The cancel listener replaces this one only after
	 * the download has started.
	 */
	private View.OnClickListener buildDownloadClickListener(final AssetDetailWrapper wrapper,
													   final ProgressBar downloadProgress, final Button downloadButton, final TextView sectionStatus) {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadProgress.setIndeterminate( true );
				downloadProgress.setProgress(100);

				EpubReaderActivity.this.initiateDownload(wrapper, downloadProgress, downloadButton, sectionStatus);

				EpubReaderActivity.this.onAllowStopping(wrapper, downloadProgress, downloadButton, sectionStatus);
			}
		};
		return onClickListener;
	}

	/**
	 * Shows the failed state. The button is enabled and shown again with the same download
	 * listener, so Retry runs the same path as the first attempt.
	 */
	@Override
	public void onPromptUserRetry(final AssetDetailWrapper wrapper,
								  final ProgressBar downloadProgress, final Button downloadButton, TextView sectionStatus) {
		sectionStatus.setText(R.string.dl_failed);

		downloadProgress.setProgress(0);
		downloadButton.setEnabled(true);
		downloadButton.setVisibility(View.VISIBLE);
		downloadButton.setText(R.string.misc_retry);
		downloadButton.setOnClickListener(buildDownloadClickListener(wrapper, downloadProgress, downloadButton, sectionStatus));
	}

	/**
	 * Up while an image fragment is open closes it through back handling and shows the reader's
	 * menu again. Up with a reader present goes back. The font items change fontFactor by one step
	 * and return true only while the new value stays within range.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			log.debug("Up pressed.");
			String IMAGE_TAG = "ImageFragment";
			if(getSupportFragmentManager().findFragmentByTag(IMAGE_TAG) != null){
				onBackPressed();
				final Fragment readerFragment = getTopReaderFragment();
				if(readerFragment != null){
					readerFragment.setMenuVisibility(true);
				}
				return true;
			}else if(getTopReaderFragment() != null){
				onBackPressed();
			}
			break;
		case R.id.increase_font:
			// At factor 5 the increase does nothing and falls through to the superclass handling,
			// so the index can never pass 10.
			if(fontFactor < MAX_FONT_CHANGES){
				this.fontFactor++;
				setTextZoom();
				return true;
			}
			break;
		case R.id.decrease_font:
			if(fontFactor > -(MAX_FONT_CHANGES)){
				this.fontFactor--;
				setTextZoom();
				return true;
			}
			break;
		default:
			break;
		}

		// The result is true only when the superclass also reports the item as handled.
		if(!super.onOptionsItemSelected(item)){
			return false;
		}

		return handled;
	}

	/**
	 * Applies the zoom percent for the current <strong>fontFactor</strong> to the font modules.
	 */
	private void setTextZoom() {
		for (IFontModule fontm : fontModules) {
			// Only the first registered module receives the new percent, but every module's
			// applyFontZoom runs. For example, factor -1 gives index 4, which is 80 percent.
			if(fontm == fontModules.get(0)) {
				fontm.setFontZoom(zoomPercent[fontFactor+MAX_FONT_CHANGES]);
				log.debug("zoom "+zoomPercent[fontFactor+MAX_FONT_CHANGES]);
			}
			fontm.applyFontZoom();
		}
	}

	/**
	 * Reports the orientation of the new configuration to analytics as "Landscape" or "Portrait".
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// the configuration has changed..check the orienation
		super.onConfigurationChanged(newConfig);
		String orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait";
		onAnalyticsDispatchEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.ORIENTATION_CHANGED, orientation, null));


	}

	/**
	 * Triggers call to track analytics event
	 *
	 * @param event the content to be tracked
	 */
	@Subscribe
	@Override
	public void onAnalyticsDispatchEvent(AnalyticsDispatchEvent event) {
		Analytics.trackEvent(event);
	}

	/**
	 * Marks the wrapper as downloading and adds it to DownloadProgress's updating list before the
	 * session check. The receiver and cancel paths later take it back out of that state.
	 */
	private void initiateDownload(final AssetDetailWrapper targetWrapper,
								  final ProgressBar downloadProgress, final Button downloadButton,
								  final TextView sectionStatus) {
		targetWrapper.markDownloading();

		DownloadProgress.getInstance().addUpdatingWrapper(targetWrapper);

		BookDetailFragment.verifySessionAndDownloadAsync(targetWrapper,
				new BookDetailFragment.SessionVerifyDlCallback() {

					@Override
					public void download(AssetDetailWrapper wrapper) {
						try {
							CEPAssetManager.downloadAsset(wrapper, context);
						} catch (Exception e) {
							// These five exception types move the row to the retry state. Any
							// other exception is wrapped and rethrown unchecked.
							if (e instanceof IllegalArgumentException
									|| e instanceof OAuthException
									|| e instanceof NoRegisteredUserException
									|| e instanceof IOException
									|| e instanceof URISyntaxException) {
								onPromptUserRetry(targetWrapper, downloadProgress,
										downloadButton, sectionStatus);
							} else {
								throw new RuntimeException(e);
							}
						}
					}

					@Override
					public void downloadFailed(AssetDetailWrapper wrapper,
											   String userMessage) {
						// On failure, the wrapper's assets are deleted through a one-element
						// Vector. Nothing in this method changes the dialog row.
						Vector<AssetDetailWrapper> wrappers = new Vector<AssetDetailWrapper>();
						wrappers.add(wrapper);
						CEPAssetManager.deleteAssets(wrappers, null);
					}
				}, context);
	}

	@Override
	public void onDownloadDialogDismissed() {
		// not implemented yet
	}

	/**
	 * Builds the top peek view with the title of the previous linear spine item. If there is none,
	 * it uses the previous chapter's asset name. It returns null when nothing precedes, or when
	 * the title lookup throws.
	 */
	@Override
	public View previousPeekAView( AbstractEpubReaderFragment fragment ) {
		CEPEPubReaderFragment currFragment = (CEPEPubReaderFragment) fragment;
		View rv = null;
		final LargeTransactionArgs args = currFragment.getLargeTransactionArgs();
		String path = fragment.getCurrentLocation();
		boolean hasPrevious = hasPrevious(path, args);
		if( hasPrevious ) {
			BookNavUtil nav = new BookNavUtil(this, currFragment.getLargeTransactionArgs().bookToOpen);

			// Spine index of the page now shown. The previous linear item is searched for from
			// this index.
			int currIndex = nav.getSpineIndexForPath(path);

			SpineReference prevSpine = nav.getPreviousLinearSpineReference( currIndex );
			if(prevSpine!=null) {
				String title;
				try {
					TOCReference prevTocRef = nav( currFragment.getLargeTransactionArgs().bookToOpen).convert(prevSpine);
					title = prevTocRef.getTitle();
					rv = getLayoutInflater().inflate(R.layout.top_peek_a_view, null);
					TextView textView = (TextView) rv.findViewById(R.id.t_section_name);
					String label = title;
					textView.setText(label);
				} catch (TOCReferenceNotFoundException e) {
					e.printStackTrace();
				}

			} else {
				int chapterIndex = currFragment.getLargeTransactionArgs().chapterIndex;

				// Chapter index 0 is the first chapter, so it gets no peek view.
				if( chapterIndex > 0 ) {
					AssetDetailWrapper wrapper = currFragment.getLargeTransactionArgs().chapters.get(chapterIndex - 1);
					rv = getLayoutInflater().inflate(R.layout.top_peek_a_view, null);
					TextView textView = (TextView) rv.findViewById(R.id.t_section_name);
					String label = wrapper.asset.getiAtlasAsset().getAssetName();
					textView.setText(label);
				}
			}
		}
		return rv;
	}

	/**
	 * Mirrors previousPeekAView for the bottom view, using the next linear spine item or the next
	 * chapter's asset name.
	 */
	@Override
	public View nextPeekAView( AbstractEpubReaderFragment fragment ) {
		CEPEPubReaderFragment currFragment = (CEPEPubReaderFragment) fragment;
		View rv = null;
		final LargeTransactionArgs args = currFragment.getLargeTransactionArgs();
		String path = fragment.getCurrentLocation();
		boolean hasNext = hasNext(path, args);
		if( hasNext ) {
			BookNavUtil nav = new BookNavUtil(this, args.bookToOpen);
			int currIndex = nav.getSpineIndexForPath(path);

			SpineReference nextSpine = nav.getNextLinearSpineReference( currIndex );
			if(nextSpine!=null) {
				String title;
				try {
					TOCReference nextRef = nav(args.bookToOpen).convert(nextSpine);
					title = nextRef.getTitle();
					rv = getLayoutInflater().inflate(R.layout.bottom_peek_a_view, null);
					TextView textView = (TextView) rv.findViewById(R.id.t_section_name);
					String label = title;
					textView.setText(label);
				} catch (TOCReferenceNotFoundException e) {
					e.printStackTrace();
				}

			} else {
				int chapterIndex = args.chapterIndex;

				// For example, with 4 chapters, index 3 is the last one and gets no peek view.
				if( chapterIndex < args.chapters.size() - 1) {
					AssetDetailWrapper wrapper = args.chapters.get(chapterIndex + 1);
					rv = getLayoutInflater().inflate(R.layout.bottom_peek_a_view, null);
					TextView textView = (TextView) rv.findViewById(R.id.t_section_name);
					String label = wrapper.asset.getiAtlasAsset().getAssetName();
					textView.setText(label);
				}
			}
		}
		return rv;
	}

	/**
	 * Returns the path to open next, and updates the fragment's arguments to point at it. Inside
	 * the book it uses the next linear spine item and keeps the chapter index. Past the book's end
	 * it opens the next chapter if it is downloaded. Otherwise it shows the download dialog and
	 * returns null.
	 */
	@Override
	public String getNextSectionPath( AbstractEpubReaderFragment fragment ) {
		CEPEPubReaderFragment currFragment = (CEPEPubReaderFragment) fragment;
		LargeTransactionArgs args = currFragment.getLargeTransactionArgs();
		String path = fragment.getCurrentLocation();
		BookNavUtil nav = new BookNavUtil(this, currFragment.getLargeTransactionArgs().bookToOpen);

		String rv = null;
		boolean hasNext = hasNext(path, args);
		if( hasNext ) {
			int currIndex = nav.getSpineIndexForPath(path);

			SpineReference nextSpine = nav.getNextLinearSpineReference( currIndex );
			if( nextSpine != null ) {
				try {
					TOCReference nextRef = nav(args.bookToOpen).convert(nextSpine);
					// The arguments are replaced before destinationForBook is read, so the
					// returned path reflects the new TOC reference.
					currFragment.setLargeTransactionArgs(new LargeTransactionArgs(args.chapters, args.bookToOpen, nextRef, args.unzipRoot, args.course, args.chapterIndex));
					rv = currFragment.getLargeTransactionArgs().destinationForBook();

				} catch (TOCReferenceNotFoundException e) {
					e.printStackTrace();
				}

			} else {
				int chapterIndex = args.chapterIndex;

				if( chapterIndex < args.chapters.size() - 1 ) {
					AssetDetailWrapper chap = args.chapters.get( chapterIndex + 1 );
					if( chap.getStatus() == AssetDetailWrapper.Status.DOWNLOADED) {
						try {
							Book nextChapBook = chap.getAssetFileData().getBook();
							SpineReference nextRef = null;
							// The next chapter opens at its first linear spine item, and
							// non-linear items are skipped. If the chapter has none, nothing
							// changes and null is returned.
							for( SpineReference spineRef : nextChapBook.getSpine().getSpineReferences() ) {
								if( spineRef.isLinear() ) {
									nextRef = spineRef;
									break;
								}
							}
							if( nextRef != null ) {
								BookNavUtil navUtil = new BookNavUtil(this, nextChapBook);
								TOCReference nextTocRef = navUtil.convert(nextRef);
								// The chapter's unpacked files are expected in a folder named
								// after its asset id with "_exploded" appended, under the asset
								// directory.
								String unpackedUri = chap.getAssetDir() + "/" + chap.asset.getiAtlasAsset().getAssetID() + "_exploded";
								File extractedRoot = new File(unpackedUri);

								currFragment.setLargeTransactionArgs(new LargeTransactionArgs(args.chapters, nextChapBook, nextTocRef, extractedRoot, args.course, chapterIndex + 1));
								rv = currFragment.getLargeTransactionArgs().destinationForBook();

								// Drops the cached navigator, because the open book is now the
								// next chapter's book.
								this.nav = null;
							}
						} catch (TOCReferenceNotFoundException e) {
							e.printStackTrace();
						} catch (DataImportException e) {
							e.printStackTrace();
						}
					} else {
						// After the download succeeds, the receiver sees NEXT and calls
						// onNavigateNext, which comes back here.
						showDownloadChapterView(chap, DownloadDialogFragment.DownloadRelativePosition.NEXT);
					}
				}
			}
		}
		return rv;
	}

	/**
	 * Returns the previous path and updates the fragment's arguments, falling back to the last
	 * linear item of the previous chapter. Null means nothing was opened, which covers a missing
	 * TOC entry and a chapter that is not downloaded.
	 */
	@Override
	public String getPreviousSectionPath( AbstractEpubReaderFragment fragment ) {
		CEPEPubReaderFragment currFragment = (CEPEPubReaderFragment) fragment;
		LargeTransactionArgs args = currFragment.getLargeTransactionArgs();
		String path = fragment.getCurrentLocation();
		BookNavUtil nav = new BookNavUtil(this, currFragment.getLargeTransactionArgs().bookToOpen);
		int currIndex = nav.getSpineIndexForPath(path);

		TOCReference prevRef = null;
		// Index 0, or -1 for a path not found in the spine, skips the spine search and goes
		// straight to the previous chapter.
		if( currIndex > 0 ) {
			SpineReference prevSpine = nav.getPreviousLinearSpineReference( currIndex);
			if(prevSpine != null) {
				try {
					prevRef = new BookNavUtil(currFragment.getActivity(), args.bookToOpen).convert(prevSpine);
				} catch (TOCReferenceNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		String pathToOpen = null;
		if(prevRef!=null) {
			currFragment.setLargeTransactionArgs(new LargeTransactionArgs(args.chapters, args.bookToOpen, prevRef, args.unzipRoot, args.course, args.chapterIndex));
			pathToOpen = currFragment.getLargeTransactionArgs().destinationForBook();

		} else {
			int chapterIndex = args.chapterIndex;

			if( args.chapterIndex > 0 ) {
				AssetDetailWrapper chap = args.chapters.get( chapterIndex - 1);
				if( chap.getStatus() == AssetDetailWrapper.Status.DOWNLOADED) {
					try {
						Book prevChapBook = chap.getAssetFileData().getBook();
						prevRef = null;
						List<SpineReference> spine = prevChapBook.getSpine().getSpineReferences();
						// The previous chapter opens at its last linear spine item, searching
						// backwards from the end. If it has no linear item, nothing changes.
						int spineIndex = spine.size()-1;
						BookNavUtil tempNav = new BookNavUtil(currFragment.getActivity(), prevChapBook);
						while( spineIndex >= 0 ) {
							if( spine.get(spineIndex).isLinear()) {
								prevRef = tempNav.convert(spine.get(spineIndex));
								break;
							}
							spineIndex--;
						}
						if( prevRef != null ) {
						String unpackedUri = chap.getAssetDir() + "/" + chap.asset.getiAtlasAsset().getAssetID() + "_exploded";
						File extractedRoot = new File( unpackedUri );
						// Decrements the chapter index together with the book, so later moves
						// count from the chapter that is now open.
						currFragment.setLargeTransactionArgs(new LargeTransactionArgs(args.chapters, prevChapBook, prevRef, extractedRoot, args.course, args.chapterIndex - 1));
						pathToOpen = currFragment.getLargeTransactionArgs().destinationForBook();

						// Drops the cached navigator, because the book has changed.
						this.nav = null;
						}
					} catch (TOCReferenceNotFoundException e) {
						e.printStackTrace();
					} catch (DataImportException e) {
						e.printStackTrace();
					}
				} else {
					// After the download succeeds, the receiver sees PREVIOUS and calls
					// onNavigatePrevious.
					showDownloadChapterView(chap, DownloadDialogFragment.DownloadRelativePosition.PREVIOUS);
				}
			}
		}

		return pathToOpen;
	}

	/**
	 * Keeps the dialog in a field so the receiver and the cancel button can reach it. The position
	 * is stored by enum name and the wrapper is serialized. Showing always runs through
	 * runOnUiThread.
	 */
	private void showDownloadChapterView(AssetDetailWrapper chap, DownloadDialogFragment.DownloadRelativePosition position) {

		downloadDialogFragment = new DownloadDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("relativePosition",position.name());
		bundle.putSerializable("selectedWrapper",chap);
		downloadDialogFragment = new DownloadDialogFragment();
		downloadDialogFragment.setArguments(bundle);

		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				downloadDialogFragment.show( getSupportFragmentManager(), "DownloadDialogFragment" );
			}
		} );

	}

	/**
	 * Acts only while the download dialog is showing. Otherwise a success or failure broadcast
	 * leads only to the relayout request.
	 */
	private final BroadcastReceiver downloadEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log.info("onReceive(context={}, intent={})", context, intent);
			if (intent.getAction()
					.equals("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.INTENT_ASSET_DOWNLOAD_SUCCESS")) {
				if(downloadDialogFragment != null && downloadDialogFragment.getDialog() != null && downloadDialogFragment.getDialog().isShowing()) {
					//is Available -> open correct chapter and close the dialog
					if(getTopReaderFragment() != null) {

						// Repeats the move that was waiting on the download, chosen by the
						// position the dialog was opened with.
						switch ( downloadDialogFragment.getRelativePosition()) {
							case NEXT:
								getTopReaderFragment().onNavigateNext(null);
								break;
							case PREVIOUS:
								getTopReaderFragment().onNavigatePrevious(null);
								break;
							case NONE:
								if(chapterLinkData != null) {
									// Sequence is 1-based, as in the listener. The chapter is
									// marked downloaded and removed from the updating list before
									// the link is replayed, so the listener's check now follows
									// the link instead of showing the dialog again.
									AssetDetailWrapper wrapper = getTopReaderFragment().getLargeTransactionArgs().chapters.get( chapterLinkData.getSequence()-1);
									DownloadProgress.getInstance().removeWrapperFromUpdatingList(wrapper);
									wrapper.markDownloaded();
									chapterLinkListener.chapterLinkReceived(chapterLinkData.getSequence(), chapterLinkData.getHref(), chapterLinkData.getDataSource());

									chapterLinkData = null;
								}
								break;
						}

						// The dismiss is reached only when a reader exists. With no reader, the
						// dialog stays open.
						downloadDialogFragment.dismiss();
					}

				}
			} else if (intent.getAction()
					.equals("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.INTENT_ASSET_DOWNLOAD_FAILED")) {
				// Failure only closes the dialog and leaves any stored chapter link in place.
				if(downloadDialogFragment != null && downloadDialogFragment.getDialog() != null && downloadDialogFragment.getDialog().isShowing()) {
					downloadDialogFragment.getDialog().dismiss();
				}
			}
			// Request a relayout
			BusProvider.getInstance().getBus().post(new PavRelayoutRequest());
		}
	};

	/**
	 * True when the chapter is not the first one, or when the path is found in the spine (index 0
	 * or more). For example, chapter 0 with a path that is not found gives false.
	 */
	private boolean hasPrevious(String path, LargeTransactionArgs args) {
		boolean hasPrevious;
		BookNavUtil nav = new BookNavUtil(this, args.bookToOpen);
		int currIndex = nav.getSpineIndexForPath(path);
		hasPrevious = args.chapterIndex > 0 || currIndex>=0;
		return hasPrevious;
	}

	/**
	 * True when the chapter index is below the course's asset count, or when the spine index is
	 * below the spine size. A path that is not found gives -1, which is below the size, so the
	 * result is true.
	 */
	private boolean hasNext(String path, LargeTransactionArgs args) {
		BookNavUtil nav = new BookNavUtil(this, args.bookToOpen);
		int currIndex = nav.getSpineIndexForPath(path);
		boolean hasNext;
		int size = args.bookToOpen.getSpine().getSpineReferences().size();
		int chapters = Bookbag.getAssets(args.course).size();
		hasNext = args.chapterIndex < chapters || currIndex<size;
		return hasNext;
	}

	/**
	 * Holds a chapter link that is waiting for its chapter to download. The setters are private,
	 * so the values are fixed once the object is constructed.
	 */
	private class ChapterLinkData{
		private int sequence;
		private String href;
		private EPubModuleDataSource dataSourse;
		public ChapterLinkData(int sequence, String href, EPubModuleDataSource dataSource){
			setSequence(sequence);
			setHref(href);
			setDataSource(dataSource);
		}
		public int getSequence() {
			return sequence;
		}
		private void setSequence(int sequence) {
			this.sequence = sequence;
		}
		public String getHref() {
			return href;
		}
		private void setHref(String href) {
			this.href = href;
		}
		public EPubModuleDataSource getDataSource() {
			return dataSourse;
		}
		private void setDataSource(EPubModuleDataSource dataSource) {
			this.dataSourse = dataSource;
		}
	}
}
