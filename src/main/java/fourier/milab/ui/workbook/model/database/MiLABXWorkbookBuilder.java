package fourier.milab.ui.workbook.model.database;

import android.content.Context;
import android.content.res.Resources;

import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;

/**
 * Holds one active workbook plus a cached clone taken at load, create or save time, so edits can
 * be detected by comparison and undone by restoring the clone.
 */
public final class MiLABXWorkbookBuilder
{
    private static final String TAG = "MiLABXWorkbookBuilder";

    // when false, the workbook setups are not editable
    public boolean mIsWorkbookEditEnabled = true;

    // current loaded/displayed workbook
    MiLABXDBHandler.Workbook activeWorkBook = null;

    // the clean version of the workbook that was loaded / or saved last time (so that we can bring values back to it if required)
    MiLABXDBHandler.Workbook activeWorkBookCache;

    Resources resources;

    /* Singleton holder - in order to use a single  MiLABXWorkbookBuilder object*/
    private static MiLABXWorkbookBuilder sInstance = null;

    /*  make this class a singleton */
    public static synchronized MiLABXWorkbookBuilder getInstance()
    {
        if (sInstance == null)
            sInstance = new MiLABXWorkbookBuilder();

        return sInstance;
    }



    private MiLABXWorkbookBuilder() { }


    public MiLABXDBHandler.Workbook getActiveWorkbook () {return activeWorkBook; }

    // should save the setups of the workbook
    public boolean shouldSaveSetup ()
    {
        // no workbook is loaded
        if (activeWorkBook == null)
            return false;

        // current active book contains not a single setup
        if (activeWorkBook.setups.size() == 0)
            return false;

        // the cache contains not a single setup
        if (activeWorkBookCache.setups.size() == 0)
            return false;


        // no setups ..nothing to check
        if (activeWorkBook.setups.get(0) == null ||
                activeWorkBookCache.setups.get(0) == null)
            return false;

        // do comparison between values in cache and current values
        if (activeWorkBook.setups.get(0).compare(activeWorkBookCache.setups.get(0)) == true)
            return false;

        return true;
    }


    /* the following methods act as helpful methods and getters,
     working on the current active workbook */

    // get the active setup of the workbook (just the first one)
    // TODO: when we have more than one setup, we need to write here our logic to get the valid setup
    public MiLABXDBHandler.WorkbookSetup getActiveSetup ()
    {
        if (activeWorkBook == null)
            return null;

        MiLABXDBHandler.WorkbookSetup activeSetup = null;

        if (activeWorkBook.setups != null && activeWorkBook.setups.size() != 0)
            activeSetup = activeWorkBook.setups.get(0);

        return  activeSetup;
    }



    // create a new workbook container (so that we can always add setups easily)
    public void createANewWorkbook ()
    {
        // The clone must be taken after construction so the cache starts equal to the new, empty
        // workbook.
        activeWorkBook = new MiLABXDBHandler.Workbook();

        // keep a clean copy of the workbook in the cache
        activeWorkBookCache = activeWorkBook.clone();
    }


    // create a new workbook container (so that we can always add setups easily)
    // workbookName :   the name of the new workbook
    public void createANewWorkbook (String workbookName)
    {
        activeWorkBook = new MiLABXDBHandler.Workbook (workbookName);

        // keep a clean copy of the workbook in the cache
        activeWorkBookCache = activeWorkBook.clone();
    }


    // Add a new setup to the workbook
    // resources : kept for later use by the builder
    public void addSetup (Resources resources, MiLABXDBHandler.WorkbookSetup newSetup)
    {
        // the following runs only if we try to add a setup w/o initializing a new workbook first
        if (activeWorkBook == null)
            createANewWorkbook ();

        // add the setup to the workbook (this is the dirty object that can be modified from the content)
        activeWorkBook.addNewSetup(newSetup);

        // add the setup to the cache too (this object should not be modified or touched at all)
        activeWorkBookCache.addNewSetup(newSetup);

        // update the resources object
        this.resources = resources;
    }



    // set active workbook in the singleton (used when loading a workbook)
    public void setActiveWorkbook (MiLABXDBHandler.Workbook activeWorkbook)
    {
        // clear any workbook resources of the current
        // workbook (if exists)
        if (this.activeWorkBook != null && this.activeWorkBook != activeWorkbook)
            this.activeWorkBook.clear();


        // set the workbook
        this.activeWorkBook = activeWorkbook;

        // clone the updated workbook into the cache
        if (this.activeWorkBook != null)
            this.activeWorkBookCache = this.activeWorkBook.clone();
        else
            this.activeWorkBookCache = null;
    }


    /*
    inner comparison between the workbook and the cached workbook -
    checks if anything changed in the active workbook since it was loaded or cached
    */

    public boolean  shouldSave ()
    {
        // will return true if workbook exists and differs from the cache
        if (activeWorkBook != null)
            return !activeWorkBook.compare (activeWorkBookCache);

        // otherwise no workbook is loaded therefore we don't need
        // to save anything....
        return false;
    }



    /**
     * The local delete runs for the current logged-in user, whose id is narrowed to int.
     */
    public void deleteActiveBook (Context context)
    {
        if (activeWorkBook != null)
            activeWorkBook.deleteLocal((int) MiLABXDataHandler.Database.getCurrentLoggedInUserId(), context);
    }



    /* in order to "flush" all changes from the current working book (the
     * workbook gets restored from the cache again)
     */
    public void resetFromCache ()
    {
        if (activeWorkBook != null)
            activeWorkBook = activeWorkBookCache.clone();
    }
}
