/*
 * An abstract activity that runs up to three fragment columns (master, detail and right) and
 * routes pushes, pops and back presses among them. Each column has a list of its fragments and a
 * list of ids, and these lists grow and shrink alongside the fragment manager's single back stack.
 * onCreate sets the theme and layout, installs the toolbar and seeds each empty frame from the
 * subclass hooks. pushFragment picks a column, hides that column's current top and adds the new
 * fragment as one back stack transaction, and the pop methods undo the list side and then call
 * popBackStack. Action bar menus sit in a stack kept in step with master pushes and are rebuilt in
 * onPrepareOptionsMenu, where an editing menu set through setEditingActionbarMenu wins and
 * switches the colors.
 */
package fourier.libui.navigation.template;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import fourier.libui.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Subclasses supply the first fragment for each column and two layout flags. All navigation lists
 * are created lazily by their getters, so code should go through the getters, because the fields
 * stay null until first use.
 */
public abstract class NavigationActivity extends AppCompatActivity implements Serializable {

    /**
     * Chooses the custom animation set that pushFragment applies. The set is applied only on API
     * 23 and up; below that the transaction keeps the default transitions.
     */
    public enum animationType {
        RIGHT_TO_LEFT,
        BOTTOM_TO_TOP,
        FLIP
    }

    //Stack de la izquierda o master.
    private ArrayList<Fragment> masterFramesStack;
    /**
     * Holds fragment.getId() for each master fragment, read right after the add was queued.
     * Entries are appended with every master push and removed by value when removeLastFragment
     * drops the top.
     */
    private ArrayList<Integer> firstFragmentIds;

    //Stack de la derecha o de detalles.
    private ArrayList<Fragment> detailsFramesStack;
    private ArrayList<Integer> secondFragmentIds;

    //Stack de la tercera columna (derecha)
    private ArrayList<Fragment> rightFramesStack;
    private ArrayList<Integer> thirdFragmentIds;

    //Stack con los respectivos titulos
    private ArrayList<String> titlesStack;

    //Stack con todos los menus
    private ArrayList<FragmentMenu> menusStack;

    /**
     * Title captured at the end of each non-editing onPrepareOptionsMenu pass and passed to
     * setTitle again on the next pass while a detail or right fragment is showing.
     */
    private String currentTitle;
    /**
     * Holds either "default" or "edit". The two theme methods check it on entry, so colors are
     * repainted only when the mode actually changes.
     */
    private String currentTheme = "default";



    /**
     * Fragment placed in frameMaster on first creation. Returning null leaves the master column
     * empty, and its stack then starts at size zero.
     */
    public abstract Fragment firstFragment();
    /**
     * Fragment placed in frameDetail when the layout has that frame and it is empty. Returning
     * null leaves the detail stack empty.
     */
    public abstract Fragment secondFragment();
    /**
     * Fragment placed in frameRight when the layout has that frame and it is empty. Returning null
     * leaves the right stack empty.
     */
    public abstract Fragment thirdFragment();
    /**
     * When true, the up arrow shows even at the root, and each pop method finishes the activity
     * when its column holds exactly one fragment.
     */
    public abstract Boolean showBackButtonInFirstFragment();
    public abstract Boolean showMasterDetailLayoutInTablets();


    /**
     * Every stack getter returns the live list and creates it if needed, so callers may add to or
     * remove from the result directly and never receive null.
     */
    public ArrayList<Integer> getFirstFragmentIds() {
        if (this.firstFragmentIds == null) {
            this.firstFragmentIds = new ArrayList<>();
        }

        return firstFragmentIds;
    }

    public ArrayList<Fragment> getMasterFragmentsStack() {

        if (this.masterFramesStack == null) {
            this.masterFramesStack = new ArrayList<>();
        }
        return masterFramesStack;
    }

    public ArrayList<Integer> getSecondFragmentIds() {
        if (this.secondFragmentIds == null) {
            this.secondFragmentIds = new ArrayList<>();
        }

        return secondFragmentIds;
    }

    public ArrayList<Fragment> getDetailsFragmentsStack() {
        if (this.detailsFramesStack == null) {
            this.detailsFramesStack = new ArrayList<>();
        }

        return this.detailsFramesStack;
    }

    public ArrayList<Integer> getThirdFragmentIds() {
        if (this.thirdFragmentIds == null) {
            this.thirdFragmentIds = new ArrayList<>();
        }

        return thirdFragmentIds;
    }

    public ArrayList<Fragment> getRightFragmentsStack() {
        if (this.rightFramesStack == null) {
            this.rightFramesStack = new ArrayList<>();
        }

        return this.rightFramesStack;
    }

    /**
     * Titles saved by master pushes, one per push. popMaster consumes them last-in first-out.
     */
    public ArrayList<String> getTitlesStack() {

        if (this.titlesStack == null) {
            this.titlesStack = new ArrayList<>();
        }

        return this.titlesStack;

    }

    /**
     * One entry per master push, starting as a null placeholder that addActionBarMenu or
     * replaceActionBarMenu overwrites. Entries may therefore be null, and loadActionMenu skips
     * them.
     */
    public ArrayList<FragmentMenu> getMenusStack() {
        if (menusStack == null) {
            this.menusStack = new ArrayList<>();
        }

        return menusStack;
    }

    //El menu en edicion, si lo hay.
    private FragmentMenu editionModeMenu;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A device counts as a tablet when TelephonyManager reports PHONE_TYPE_NONE, meaning no voice
     * radio. GSM, CDMA or SIP phone types all return false, so a Wi-Fi-only phone is treated as a
     * tablet too.
     */
    private static boolean isTabletDevice(Context activityContext) {

        TelephonyManager tm = (TelephonyManager) activityContext.getSystemService(Context.TELEPHONY_SERVICE);

        int phoneType = tm.getPhoneType();

        switch (phoneType) {
            case (TelephonyManager.PHONE_TYPE_NONE):

                return true;
        }

        return false;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the layout inflates with it.
        if (isTabletDevice(getApplicationContext())) {
            this.setTheme(R.style.AppTheme_NoActionBar);
        } else {
            this.setTheme(R.style.AppTheme_NoActionBar);
        }

        // Keeps the screen from sleeping while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (showMasterDetailLayoutInTablets()) {
            setContentView(R.layout.activity_navigation);
        } else {
            setContentView(R.layout.activity_navigation);
        }

        if (showBackButtonInFirstFragment() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // If the theme already supplies an action bar, the layout's toolbar is detached so that
        // two bars never show. Otherwise that toolbar becomes the support action bar.
        if (getSupportActionBar() != null) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            ViewGroup parent = (ViewGroup) toolbar.getParent();
            parent.removeView(toolbar);

        } else {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }

        //Cargamos el fragment del caso.
        Fragment firstFragment = firstFragment();
        if (firstFragment != null) {
            // After recreation the fragment manager restores the earlier fragments into their
            // frames. This check stops a duplicate from being added, and in that case the new
            // activity's stacks start out empty.
            if (getSupportFragmentManager().findFragmentById(R.id.frameMaster) == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frameMaster, firstFragment);
                // commitAllowingStateLoss only schedules the transaction and does not throw if
                // state was already saved. Such a commit can be lost on restore.
                transaction.commitAllowingStateLoss();
                // The seed fragment is not put on the back stack. Every pop method needs a size
                // above one, so this bottom entry is never removed by them.
                getMasterFragmentsStack().add(firstFragment);
                getFirstFragmentIds().add(firstFragment.getId());
            }
        }

        Fragment secondFragment = secondFragment();

        if (secondFragment != null) {

            if (getSupportFragmentManager().findFragmentById(R.id.frameDetail) == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frameDetail, secondFragment);
                transaction.commitAllowingStateLoss();
                getDetailsFragmentsStack().add(secondFragment);
                getSecondFragmentIds().add(secondFragment.getId());
            }
        }

        Fragment thirdFragment = thirdFragment();

        if (thirdFragment != null) {

            if (getSupportFragmentManager().findFragmentById(R.id.frameRight) == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frameRight, thirdFragment);
                transaction.commitAllowingStateLoss();
                getRightFragmentsStack().add(thirdFragment);
                getThirdFragmentIds().add(thirdFragment.getId());
            }
        }
    }

    /**
     * Set to true by detail and right pushes and to false by master pushes and by every pop that
     * removes something. It decides the back press order, where addActionBarMenu puts a menu, and
     * which stacked menu onPrepareOptionsMenu loads.
     */
    private Boolean isShowingDetailFragment  = false;


    /**
     * The column is chosen in this order: detail if replaceDetailStack is set and frameDetail
     * exists in the layout; else right if addToRight is set and frameRight exists; else master.
     * For example, replaceDetailStack=true on a layout without frameDetail pushes onto master.
     */
    public void pushFragment(final Fragment fragment, final animationType animation, final boolean replaceDetailStack, final boolean addToRight, final boolean removeLastFragment) {


        //Detail Stack de la derecha
        if (replaceDetailStack && findViewById(R.id.frameDetail) != null) {
            // Before pushing, the current detail top is popped, but only above the root.
            // popDetails(true) leaves the root's visibility hint alone, and if an editing menu is
            // active that call only clears the menu.
            if (removeLastFragment && getDetailsFragmentsStack().size() > 1) {
                popDetails(true);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // The four resources are the enter, exit, pop-enter and pop-exit animations.
            // BOTTOM_TO_TOP also swaps the up indicator for a close icon, which the pop methods
            // reset with setHomeAsUpIndicator(0).
            if (android.os.Build.VERSION.SDK_INT >= 23 ) {
                if (animation == animationType.RIGHT_TO_LEFT) {
                    transaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_left, R.animator.enter_from_right,R.animator.exit_to_right);
                } else if (animation == animationType.BOTTOM_TO_TOP) {
                    transaction.setCustomAnimations(R.animator.enter_from_bottom, R.animator.exit_to_top, R.animator.enter_from_top,R.animator.exit_to_bottom);
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close);
                } else if (animation == animationType.FLIP) {
                    transaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
                }
            }



            // The current top is hidden rather than removed so it keeps its state. Popping this
            // back stack entry reverses both the hide and the add, which shows the previous
            // fragment again.
            if (getDetailsFragmentsStack().size() != 0) {
                Fragment currentDetailFragment = getDetailsFragmentsStack().get(getDetailsFragmentsStack().size() - 1);
                transaction.hide(currentDetailFragment);
            }


            transaction.add(R.id.frameDetail, fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            // The lists are updated at once, while the queued transaction runs later on the main
            // thread.
            getDetailsFragmentsStack().add(fragment);
            getSecondFragmentIds().add(fragment.getId());

            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            isShowingDetailFragment = true;

        }

        else if (addToRight && findViewById(R.id.frameRight) != null) { //Right Stack

            // As in the detail branch, the previous right top is popped first, and only when
            // something sits above the root.
            if (removeLastFragment && getRightFragmentsStack().size() > 1) {
                popRight();

            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (android.os.Build.VERSION.SDK_INT >= 23 ) {
                if (animation == animationType.RIGHT_TO_LEFT) {
                    transaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_left, R.animator.enter_from_right,R.animator.exit_to_right);
                } else if (animation == animationType.BOTTOM_TO_TOP) {
                    transaction.setCustomAnimations(R.animator.enter_from_bottom, R.animator.exit_to_top, R.animator.enter_from_top,R.animator.exit_to_bottom);
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close);
                } else if (animation == animationType.FLIP) {
                    transaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
                }
            }

            // The current top of the right stack, normally the one added in onCreate, is hidden
            // when the stack holds one.
            if (getRightFragmentsStack().size() != 0) {
                Fragment lastRightFragment = getRightFragmentsStack().get(getRightFragmentsStack().size() - 1);
                transaction.hide(lastRightFragment);
            }
            transaction.add(R.id.frameRight, fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            getRightFragmentsStack().add(fragment);
            getThirdFragmentIds().add(fragment.getId());

            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            isShowingDetailFragment = true;

        } else { //Master Stack
            // A master push moves focus off the detail and right columns, so back presses and
            // menus target master again.
            isShowingDetailFragment = false;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (android.os.Build.VERSION.SDK_INT >= 23 ) {
                if (animation == animationType.RIGHT_TO_LEFT) {
                    transaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_left, R.animator.enter_from_right,R.animator.exit_to_right);
                } else if (animation == animationType.BOTTOM_TO_TOP) {
                    transaction.setCustomAnimations(R.animator.enter_from_bottom, R.animator.exit_to_top, R.animator.enter_from_top, R.animator.exit_to_bottom);
                    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close);
                } else if (animation == animationType.FLIP) {
                    transaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
                }
            }

            // Like the right branch, the current top is hidden only when the master stack holds one.
            Fragment currentMasterFragment = null;
            if (getMasterFragmentsStack().size() != 0) {
                currentMasterFragment = getMasterFragmentsStack().get(getMasterFragmentsStack().size() - 1);
                transaction.hide(currentMasterFragment);
            }
            transaction.add(R.id.frameMaster, fragment);

            // With removeLastFragment set, the hidden top is dropped from the lists but stays in
            // the fragment manager. Integer.valueOf makes the list remove the id by value, not by
            // index.
            if (removeLastFragment && currentMasterFragment != null) {
                getMasterFragmentsStack().remove(currentMasterFragment);
                getFirstFragmentIds().remove(Integer.valueOf(currentMasterFragment.getId()));
            }

            // Saves the current activity title for popMaster to pass to setTitle when this push is
            // undone.
            getTitlesStack().add(getTitle().toString());

            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            getMasterFragmentsStack().add(fragment);
            getFirstFragmentIds().add(fragment.getId());
            // The null placeholder keeps the menus stack the same size as the number of master
            // pushes. addActionBarMenu later replaces this top entry.
            getMenusStack().add(null);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Passing all flags as false always lands on the master stack and removes nothing.
     */
    public void pushFragment(final Fragment fragment, final animationType animation) {
       pushFragment(fragment,animation,false,false,false);
   }

    /**
     * Each title setter looks up its toolbar in the current layout and does nothing when it is
     * absent. The toolbar must contain a TextView with id main_toolbar_title.
     */
    public void setTitleForMasterToolbar(CharSequence str) {
        androidx.appcompat.widget.Toolbar myToolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.masterToolbar);
        if (myToolbar != null) {
            TextView title = (TextView) myToolbar.findViewById(R.id.main_toolbar_title);
            title.setText(str);
        }
    }

    public void setTitleForDetailsToolbar(CharSequence str) {
        androidx.appcompat.widget.Toolbar myToolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.secondaryToolbar);
        if (myToolbar != null) {
            TextView title = (TextView) myToolbar.findViewById(R.id.main_toolbar_title);
            title.setText(str);
        }

    }

    public void setTitleForRightToolbar(CharSequence str) {
        androidx.appcompat.widget.Toolbar myToolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.rightToolbar);
        if (myToolbar != null) {
            TextView title = (TextView) myToolbar.findViewById(R.id.main_toolbar_title);
            title.setText(str);
        }
    }

    /**
     * These getters return null when the current layout lacks that toolbar.
     */
    public Toolbar getMasterToolbar() {
       return  (androidx.appcompat.widget.Toolbar) findViewById(R.id.masterToolbar);
    }

    public Toolbar getDetailsToolbar() {
        return  (androidx.appcompat.widget.Toolbar) findViewById(R.id.secondaryToolbar);
    }

    public Toolbar getRightToolbar() {
        return  (androidx.appcompat.widget.Toolbar) findViewById(R.id.rightToolbar);
    }

    /**
     * While an editing menu is active, the first back step only leaves editing mode and repaints
     * the menu. Later calls undo the last master push.
     */
    public void popMaster() {

        if (editionModeMenu != null) {
            editionModeMenu = null;
            invalidateOptionsMenu();
            return;
        }

        // With a single fragment left, the size check below fails, so finishing is the only
        // effect.
        if (showBackButtonInFirstFragment() && getMasterFragmentsStack().size() == 1) {
            this.finish();
        }

        if (getMasterFragmentsStack().size() > 1) {
            Fragment lastFragment = getMasterFragmentsStack().get(getMasterFragmentsStack().size() - 1);
            getMasterFragmentsStack().remove(lastFragment);

            if (getSupportActionBar() != null) {
                // Indicator 0 restores the theme's default up icon, replacing the close icon set
                // by a BOTTOM_TO_TOP push.
                getSupportActionBar().setHomeAsUpIndicator(0);
            }

            // For example, 3 entries become 2 after the removal, so the arrow stays on. At 1 entry
            // it shows only if showBackButtonInFirstFragment is true.
            getSupportActionBar().setDisplayHomeAsUpEnabled(getMasterFragmentsStack().size() > 1 || showBackButtonInFirstFragment());

            // The fragment manager keeps one back stack for all three columns, and popBackStack
            // undoes its most recent entry asynchronously. Each pop method therefore assumes the
            // latest pushed transaction belongs to its own column.
            getSupportFragmentManager().popBackStack();

            if (getTitlesStack().size() > 0) {
                this.setTitle(getTitlesStack().get(getTitlesStack().size() - 1));
                getTitlesStack().remove(getTitlesStack().size() - 1);
            }

            if (getMenusStack().size() > 0) {
                getMenusStack().remove(getMenusStack().size() - 1);
            }

            isShowingDetailFragment = false;

        }
    }

    /**
     * additem=true leaves the root detail fragment's visibility hint untouched, as pushFragment
     * needs when replacing the top. With false, the root's hint is set back to true.
     */
    public void popDetails(boolean additem) {
        if (editionModeMenu != null) {
            editionModeMenu = null;
            invalidateOptionsMenu();
            return;
        }

        if (showBackButtonInFirstFragment() && getDetailsFragmentsStack().size() == 1) {
            this.finish();
        }

        if (getDetailsFragmentsStack().size() > 1) {
            Fragment lastFragment = getDetailsFragmentsStack().get(getDetailsFragmentsStack().size() - 1);
            getDetailsFragmentsStack().remove(lastFragment);
            lastFragment.setUserVisibleHint(false);

            Fragment firstDetailsFragment = getDetailsFragmentsStack().get(0);
            //option to hide the original fragment on the detail frame
            if (!additem) {
                firstDetailsFragment.setUserVisibleHint(true);
            }

            getSupportFragmentManager().popBackStack();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(0);
                getSupportActionBar().setDisplayHomeAsUpEnabled(getDetailsFragmentsStack().size() > 1 || showBackButtonInFirstFragment());
            }

            isShowingDetailFragment = false;
        }
    }

    /**
     * Unlike popDetails, this leaves the up arrow's enabled state as it was and only resets the
     * indicator icon.
     */
    public void popRight() {
        if (editionModeMenu != null) {
            editionModeMenu = null;
            invalidateOptionsMenu();
            return;
        }

        if (showBackButtonInFirstFragment() && getRightFragmentsStack().size() == 1) {
            this.finish();
        }

        if (getRightFragmentsStack().size() > 1) {
            Fragment lastFragment = getRightFragmentsStack().get(getRightFragmentsStack().size() - 1);
            getRightFragmentsStack().remove(lastFragment);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(0);
            }
            getSupportFragmentManager().popBackStack();

            isShowingDetailFragment = false;
        }
    }

    /**
     * Overwrites the menu for the current master entry. With an empty stack it falls back to
     * addActionBarMenu, which on detail screens paints the detail toolbar instead of storing
     * anything.
     */
    public void replaceActionBarMenu(FragmentMenu menu) {
        if (getMenusStack().size() > 0) {
            getMenusStack().set(getMenusStack().size() - 1, menu);
        } else {
            addActionBarMenu(menu);
        }
    }

    /**
     * The body is empty, so every setTitle(CharSequence) call made in this class leaves the
     * activity title unchanged. Titles that must appear go through the toolbar title setters.
     */
    @Override
    public void setTitle(CharSequence title) {

    }

    /**
     * On detail or right screens the menu is built straight into secondaryToolbar and never
     * stored. On master screens it replaces the top entry, so the stack size stays the same, or it
     * becomes the only entry when the stack is empty. Only the stored case waits for the next
     * onPrepareOptionsMenu.
     */
    public void addActionBarMenu(FragmentMenu menu) {

        if (isShowingDetailFragment) {

            Toolbar detailToolbar = (Toolbar) findViewById(R.id.secondaryToolbar);
            detailToolbar.getMenu().clear();

            loadActionMenu(detailToolbar.getMenu(), menu);

            detailToolbar.setTitle(getTitle());

        } else {
            if (getMenusStack().size() > 0) {
                getMenusStack().remove(getMenusStack().size() - 1);
            }

            getMenusStack().add(menu);

        }
    }

    /**
     * invalidateOptionsMenu triggers onPrepareOptionsMenu, which loads this menu and the edit
     * colors. Passing null returns to the stacked menus on that pass, and the pop methods also
     * clear it.
     */
    public void setEditingActionbarMenu(FragmentMenu menu) {
        this.editionModeMenu = menu;
        this.invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    //////////////////// BACK BUTTONS CODE

    @Override
    public void onBackPressed() {
        // Back presses favor the focused detail column, then the focused right column, then
        // master, then whichever side column still has extra entries. For example, with master 2,
        // detail 2 and detail showing, the first press pops detail, which clears the flag, so the
        // next press pops master.
        if (isShowingDetailFragment && getDetailsFragmentsStack().size() > 1) {
            popDetails(false);
        } else if (isShowingDetailFragment && getRightFragmentsStack().size() > 1) {
            popRight();
        } else if (getMasterFragmentsStack().size() > 1) {
            popMaster();
        } else if (getDetailsFragmentsStack().size() > 1) {
            popDetails(false);
        } else if (getRightFragmentsStack().size() > 1) {
            popRight();
        } else {
            super.onBackPressed();
        }
    }

    ////////////////// HANDLE ACTIONBAR MENUS CODE

    private String titleBeforeEditing = "";

    /**
     * The guard stops repeated prepare passes during editing from overwriting titleBeforeEditing.
     * The action bar, the detail toolbar and the status bar are all recolored.
     */
    private void setEditingTheme() {
        if (currentTheme.equals("edit")) {
            return;
        }

        titleBeforeEditing = getTitle().toString();

        int primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.EditColorPrimary);
        int primaryColorDark = ContextCompat.getColor(getApplicationContext(), R.color.EditColorPrimaryDark);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
            Toolbar detailToolbar = (Toolbar) findViewById(R.id.secondaryToolbar);
            if (detailToolbar != null) {
                detailToolbar.setBackgroundDrawable(new ColorDrawable(primaryColor));
            }
        }

        // Status bar color:
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(primaryColorDark);
        }

        currentTheme = "edit";
    }

    /**
     * currentTheme starts as "default", so calls made before any editing return at once and leave
     * the theme's own colors in place.
     */
    private void setStandardTheme() {
        if (currentTheme.equals("default")) {
            return;
        }

        int primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary);
        int primaryColorDark = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
            Toolbar detailToolbar = (Toolbar) findViewById(R.id.secondaryToolbar);
            if (detailToolbar != null) {
                detailToolbar.setBackgroundDrawable(new ColorDrawable(primaryColor));
            }
        }

        // Status bar color:
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(primaryColorDark);
        }

        currentTheme = "default";
        this.setTitle(titleBeforeEditing);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt from scratch on every pass, so items never pile up across
        // invalidations.
        menu.clear();


        if (isShowingDetailFragment) {
            this.setTitle(currentTitle);
        }

        // The editing menu takes priority and returns early, so currentTitle is not refreshed
        // while editing.
        if (editionModeMenu != null) {

            setEditingTheme(); //Cambiamos a la version para editing

            loadActionMenu(menu, editionModeMenu);

            if (editionModeMenu.titleListener != null) {
                this.setTitle(editionModeMenu.titleListener.getText());
            }

            return true;
        }


        // When the stack is empty, no stored menu is loaded and the colors are left as they are.
        if (getMenusStack().size() > 0) {

            setStandardTheme(); //Cambiamos a la version default

            FragmentMenu menuToLoad = null;
            ArrayList<FragmentMenu> stack = getMenusStack();

            int stackSize = stack.size();

            // On detail screens, with two or more entries the one below the top is used, e.g. size
            // 3 loads index 1; with one entry that entry is used. On master screens the top entry,
            // the one addActionBarMenu stored for the screen, is used.
            if (isShowingDetailFragment) {
                if (stackSize >= 2) {
                    menuToLoad = stack.get(stackSize - 2);
                }
                else if (stackSize >= 1) {
                    menuToLoad = stack.get(stackSize - 1);
                }
            } else {
                menuToLoad = stack.get(stackSize - 1);
            }

            if (menuToLoad != null)
                loadActionMenu(menu, menuToLoad);
        }

        CharSequence sequence = getTitle();

        if (sequence != null) {
            currentTitle = sequence.toString();
        } else {
            currentTitle = "";
        }
        return true;
    }

    /**
     * A null menu adds nothing. A search listener first inflates the search action and wires its
     * callbacks, and the menu's own items are then appended after it.
     */
    private void loadActionMenu(Menu menu, final FragmentMenu menuToProcess) {

        if (menuToProcess == null) {
            return;
        }

        if (menuToProcess.searchListener != null) {

            final FragmentMenu finalMenuToProcess = menuToProcess;

            getMenuInflater().inflate(R.menu.searchview, menu);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setIconifiedByDefault(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    finalMenuToProcess.searchListener.onSearchPressed(query);

                    // Returning false leaves the SearchView's default handling of submits and text
                    // changes in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    finalMenuToProcess.searchListener.onQueryChanged(newText);

                    return false;
                }
            });


            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {

                    finalMenuToProcess.searchListener.onSearchIconDismissed();

                    // Returning false lets the SearchView collapse back to its icon as usual.
                    return false;
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finalMenuToProcess.searchListener.onSearchIconClicked();

                }
            });
        }

        ArrayList<FragmentMenuItem> itemsToProcess = menuToProcess.getItems();

        for (final FragmentMenuItem item : itemsToProcess) {
            // menu.add appends the item, so the entry at the last index is the one just added and
            // receives the flags, icon and listener.
            menu.add(item.title);

            MenuItem currentItem = menu.getItem(menu.size() - 1);

            // SHOW_AS_MENUITEM sets only the collapse flag, without ALWAYS or IF_ROOM, so that
            // item stays in the overflow. Any other type keeps the default flags.
            if (item.menuItemType == FragmentMenuItem.BFMenuItemType.SHOW_AS_ACTION) {
                currentItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (item.menuItemType == FragmentMenuItem.BFMenuItemType.SHOW_AS_ACTION_IF_ROOM) {
                currentItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else if (item.menuItemType == FragmentMenuItem.BFMenuItemType.SHOW_AS_MENUITEM) {
                currentItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }

            currentItem.setIcon(item.icon);

            currentItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem i) {
                    // Returning false leaves the click unconsumed, so the framework still passes
                    // it on to onOptionsItemSelected.
                    item.listener.onClick();
                    return false;
                }
            });
        }
    }
}
