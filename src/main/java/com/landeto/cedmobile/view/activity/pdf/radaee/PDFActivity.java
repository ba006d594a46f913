/*
 * Displays a PDF with the Radaee library in a swipeable pager, with a thumbnail strip that a
 * single tap shows or hides. onCreate reads the launch params from the intent extra, opens the
 * document, jumps to the requested page and wires listeners that keep the strip on the pager's
 * page; a failed open closes the document and finishes the activity. Thumbnail clicks and
 * onDestroy pass the page to the observer carried in the params. onDestroy then closes the pager
 * and document and removes the library's temporary files.
 */
package com.landeto.cedmobile.view.activity.pdf.radaee;

import com.landeto.PdfLaunchParams;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFViewPager;
import com.radaee.view.PDFViewThumb;

public class PDFActivity extends AppCompatActivity implements PDFViewThumb.PDFThumbListener
{
    private static final String TAG = "MhePDFPagerAct";
    /**
     * Static, so the counter is shared across instances in the process and each opened document
     * gets its own cache file name.
     */
    private static int m_tmp_index = 0;
    private RelativeLayout m_layout;
    private PDFViewPager m_pager;
    private RelativeLayout m_mask;
    /**
     * Null before a path is opened and after onFail or onDestroy closes it.
     */
    private Document m_doc;
    private PDFThumbView m_thumb = null;
    private String pdf_path;
    /**
     * Pager index shown after opening; stays 0 when no params arrive.
     */
    private int pdf_launch_page = 0;
    private PdfLaunchParams launchParams;

    private PdfLaunchParams getlaunchParamsFromIntent() {
        // Bundle.getSerializable returns null when the extra is absent, which onCreate checks.
        PdfLaunchParams pdfLaunchParams = (PdfLaunchParams) getIntent().getExtras().getSerializable(PdfLaunchParams.EXTRA_PDF_LAUNCH_PARAMS);
        return pdfLaunchParams;
    }

    /**
     * Only reached after m_doc was created; setting it to null is the signal onCreate uses to stop
     * setup.
     */
    private void onFail(String msg)
    {
        m_doc.Close();
        m_doc = null;
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * Zero from Document.Open means success; any other code ends the activity with the library's
     * not-openable message.
     */
    private final void ProcessOpenResult(int ret)
    {
        switch( ret )
        {
            case 0://succeeded
                m_pager.PDFOpen(m_doc, 1);
                // destPage is used directly as the pager's item index.
                m_pager.setCurrentItem(pdf_launch_page);
                break;
            default://error
                onFail(getResources().getString(com.radaee.viewlib.R.string.radaee_not_openable));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called before the layout's Radaee views are inflated and before Global.tmp_path is read.
        Global.Init(this);
        m_layout = (RelativeLayout)LayoutInflater.from(this).inflate(com.radaee.viewlib.R.layout.pdf_fragment, null);
        m_pager = (PDFViewPager)m_layout.findViewById(com.radaee.viewlib.R.id.pdf_pager);
        m_thumb = (PDFThumbView)m_layout.findViewById( com.radaee.viewlib.R.id.thumb_view);
        m_mask = (RelativeLayout)m_layout.findViewById( com.radaee.viewlib.R.id.mask);
        launchParams = getlaunchParamsFromIntent();
        if (launchParams != null) {
            pdf_path = launchParams.path;
            pdf_launch_page = launchParams.destPage;
        }


        // Without a path the pager stays empty, but the toolbar below is still set up.
        if( pdf_path != null )
        {
            m_doc = new Document();
            // Opened with an empty password.
            int ret = m_doc.Open(pdf_path, "");
            // %08x pads the counter to eight hex digits, so index 26 gives temp0000001a.dat under
            // Global.tmp_path.
            m_doc.SetCache(String.format("%s/temp%08x.dat", Global.tmp_path, m_tmp_index));
            m_tmp_index++;
            ProcessOpenResult(ret);
            // After a failed open onFail has already closed m_doc, set it to null and finished.
            if( m_doc == null ) return;
            // Passing this as the listener routes thumbnail clicks back to OnPageClicked.
            m_thumb.thumbOpen(m_doc, this, false);
            // The strip starts hidden until the first single tap.
            m_thumb.setVisibility(View.INVISIBLE);
            final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(this, new TapGestureListener());
            m_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int currentPage, float positionOffset, int positionOffsetPixels) {
                    Log.d(TAG, "onPageScrolled - currentPage:" + currentPage);

                }

                @Override
                public void onPageSelected(int newPage) {
                    Log.d(TAG, "onPageSelected - newPage:" + newPage);
                    m_thumb.thumbGotoPage(newPage);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // Touches on the mask are forwarded both to the pager for swiping and to the tap
            // detector; returning false leaves the mask's own handling to run.
            m_mask.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    m_pager.onTouchEvent(motionEvent);
                    tapGestureDetector.onTouchEvent(motionEvent);
                    return false;
                }
            });

            // Setting any click listener makes the mask clickable, so it keeps receiving the rest
            // of each touch sequence after the down event.
            m_mask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        this.setContentView(m_layout);
        Toolbar toolbar = (Toolbar) m_layout.findViewById(com.radaee.viewlib.R.id.tool_bar);
        toolbar.bringToFront();
        //custom option settings
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setIcon(com.radaee.viewlib.R.drawable.logo_connected_new_2x); //custom logo

        getSupportActionBar().setDisplayHomeAsUpEnabled(false); //disable backlogo on toolbar


        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //enable back button on action bar

    }

    @Override
    protected void onDestroy()
    {
        // Must run before PDFClose, while the pager still holds its current item.
        OnPageChanged(m_pager.getCurrentItem()); //when view destroyed persist page id
        m_pager.PDFClose();
        if( m_doc != null )
        {
            m_doc.Close();
            m_doc = null;
        }
        // Also removes the cache files named in onCreate.
        Global.RemoveTmp();
        super.onDestroy();
    }

    @Override
    public void OnPageClicked(int pageno)
    {
        m_pager.setCurrentItem(pageno);
        OnPageChanged(pageno);
    }

    /**
     * Shared by thumbnail clicks and onDestroy; the observer is skipped when the params or their
     * observer are absent, but the strip is still moved.
     */
    public void OnPageChanged(int pageno) {
        if(launchParams!=null && launchParams.pdfEventObserver!=null ){
            Log.d("@@@@","PDF page to persist "+pageno);
            launchParams.pdfEventObserver.onPageChange(pageno);
        }
        m_thumb.thumbGotoPage(pageno);
    }

    /**
     * GestureListener for single tap: toggles the thumbnail strip
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

            if( m_thumb.getVisibility() == View.VISIBLE )
                m_thumb.setVisibility(View.INVISIBLE);
            else {
                m_thumb.setVisibility(View.VISIBLE);
                // Re-syncs the strip with the pager each time it is shown.
                m_thumb.thumbGotoPage(m_pager.getCurrentItem());
            }
            // Returning true consumes the confirmed tap.
            return true;
        }
    }
}
