/*
 * Shows the user guide PDF inside the settings page. onCreateView inflates a layout with a loading
 * indicator and posts a message delayed by one second. LoadHandler then, on the main thread,
 * builds a PDFView, adds it to the content view, loads the document and hides the indicator. The
 * document is the uri field when it is set, otherwise the bundled guide asset. Page changes store
 * the page in pageNumber, which is the first page for the next load, and put the page and page
 * count in the toolbar title.
 */
package fourier.milabx.settings.general;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fourier.libpdf.DefaultLinkHandler;
import fourier.libpdf.PDFView;
import fourier.libpdf.listener.OnLoadCompleteListener;
import fourier.libpdf.listener.OnPageChangeListener;
import fourier.libpdf.scroll.DefaultScrollHandle;
import fourier.milabx.MiLABXApplication;
import fourier.milabx.R;
import fourier.milabx.framework.MiLABXNavigationActivity;
import fourier.milabx.settings.SettingsContentFragment;

/**
 * Settings Help
 * Shows the user guide PDF document.
 */
public class HelpFragment extends SettingsContentFragment implements OnPageChangeListener,
        OnLoadCompleteListener {

    /**-------------------------------------------------------------------------------------------*/
    /** Member Variables                                                                           */
    /**-------------------------------------------------------------------------------------------*/
    static final String TAG = "[ MiLABX ]" + HelpFragment.class.getName();
    public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    private PDFView pdfView;

    /**
     * Zero-based current page; onPageChanged updates it and both display methods open at it.
     */
    Integer pageNumber = 0;
    /**
     * When non-null, afterViews loads this document instead of the asset.
     */
    Uri uri;

    /**
     * Name of the document last loaded: the asset name, or the name returned by getFileName.
     */
    String pdfFileName;

    /**
     * Holds the delayed load, so that a view destroyed before it fires takes it away.
     */
    LoadHandler handler;

    /**-------------------------------------------------------------------------------------------*/
    /** Factory                                                                                  */
    /**-------------------------------------------------------------------------------------------*/

    /**
     * Create new instance of this fragment
     */
    public static HelpFragment newInstance(String param1, String param2) {
        final HelpFragment fragment = new HelpFragment();
        return fragment;
    }


    /**
     * Required empty public constructor
     */
    public HelpFragment() {
    }

    /**
     * on create
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.fragment_help, container, false);
        contentView.setBackgroundColor(Color.WHITE);
        // Assigned here because this onCreateView builds its own view and never calls the
        // superclass version.
        mActivity = (MiLABXNavigationActivity)getActivity();

        /* Late Views Loading */
        handler = new LoadHandler();
        // The load waits one second; the handler is kept in a field so onDestroyView can cancel
        // it.
        handler.sendMessageDelayed(new Message(), 1000);

        /* Show details header back button and title */
        final Toolbar detailsToolbar = mActivity.getDetailsToolbar();

        detailsToolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
        detailsToolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);

        /* Set the title to the details fragment tool bar */
        mActivity.setTitleForDetailsToolbar(getString(R.string.help));

        return contentView;

    }

    /**
     * on Destroy View: a load still pending is dropped, as it would fill a view that is gone
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message on this handler, so no PDF view
        // gets added to a destroyed layout.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * on Attach to an activity
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * on Detach from activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Handler class to load all pdf required views during initializations
     */
    class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            MiLABXApplication.sharedInstance().getApplicationContext();
            /* Execute in main thread */
            MiLABXApplication.sharedInstance().getAppExecutors().mainThread().execute(new Runnable() {
                @Override
                public void run() {

                    // Create the PDF view and attach it to the content
                    pdfView = new PDFView(mActivity.getApplicationContext(), null);
                    if (null != pdfView) {

                        // A fresh link handler bound to this view is made before loading; both
                        // display methods pass it to the builder.
                        linkHandler = new LinkHandler(pdfView);

                        ((LinearLayout)contentView).addView(pdfView ,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) );
                        // Runs after the view is in the layout and linkHandler is set, as both
                        // display methods need them.
                        afterViews();
                    }

                    // The indicator is hidden once the view is added, whether or not the document
                    // has finished loading.
                    View loadingProgress = contentView.findViewById(R.id.loadingProgress);
                    loadingProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Show guide.pdf document
     */
    void afterViews() {
        pdfView.setBackgroundColor(Color.LTGRAY);
        if (uri != null) {
            displayFromUri(uri);
        } else {
            displayFromAsset(GUIDE_FILE);
        }
    }

    private void displayFromAsset(String assetFileName) {
        // Loading starts at pageNumber, with this fragment as page-change and load listener and 10
        // dp between pages.
        pdfFileName = assetFileName;
        pdfView.fromAsset(GUIDE_FILE)
                .defaultPage(pageNumber)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(getActivity().getApplicationContext()))
                .spacing(10) // in dp
                .linkHandler(linkHandler)
                .load();
    }

    private void displayFromUri(Uri uri) {
        // Same builder settings as the asset path; only the source and the recorded name differ.
        pdfFileName = getFileName(uri);
        pdfView.fromUri(uri)
                .defaultPage(pageNumber)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(getActivity().getApplicationContext()))
                .spacing(10) // in dp
                .linkHandler(linkHandler)
                .load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // page is zero-based, so page 2 of 10 puts "( 3 / 10 )" after the help title.
        pageNumber = page;
        ((MiLABXNavigationActivity) getActivity()).setTitleForDetailsToolbar(String.format("%s ( %s / %s )", getActivity().getApplicationContext().getString(R.string.help), page + 1, pageCount));
    }

    @Override
    public void loadComplete(int nbPages) {
    }

    public String getFileName(Uri uri) {
        String result = null;
        // Only content URIs are queried, reading OpenableColumns.DISPLAY_NAME from the first row;
        // the cursor is closed in finally even if reading throws.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Other schemes, or a query with no row, fall back to the last path segment; a path ending
        // in "/docs/guide.pdf" gives "guide.pdf".
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    /**
     * Keeps all behaviour of DefaultLinkHandler and adds only its own TAG.
     */
    static class LinkHandler  extends DefaultLinkHandler {
        private static final String TAG = DefaultLinkHandler.class.getSimpleName();

        public LinkHandler(PDFView pdfView) {

            super(pdfView);
        }
    }

    LinkHandler linkHandler;
    /**
     * Asset name loaded when uri is null.
     */
    public static final String GUIDE_FILE = "guide.pdf";
}
