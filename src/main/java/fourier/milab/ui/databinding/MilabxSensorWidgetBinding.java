/*
 * Wraps a sensor gauge widget: a CardView root holding top and bottom RelativeLayouts, three
 * ImageButtons, two TextViews for name and sensor type, three page LinearLayouts and a
 * CustomViewPager. The inflate overloads create the tree and pass its root to bind. bind resolves
 * all eleven children by id and throws on the first one it cannot find, so a constructed binding
 * has every field set. Callers then wire buttons, labels and pager through the public fields and
 * place the card through getRoot.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.CustomViewPager;

public final class MilabxSensorWidgetBinding implements ViewBinding {
    /**
     * The card returned by getRoot; every public field refers to a view inside this card.
     */
    private final CardView rootView;

    public final RelativeLayout bottomLayout;

    public final ImageButton imageButtonGuageClose;

    public final ImageButton imageButtonGuageInfo;

    public final ImageButton imageButtonGuageSelector;

    /**
     * The three page fields are declared and looked up in the order one, three, two. Tie them to
     * pages by name, not by position.
     */
    public final LinearLayout pageOne;

    public final LinearLayout pageThree;

    public final LinearLayout pageTwo;

    public final TextView textViewGuageName;

    public final TextView textViewGuageSensorType;

    public final RelativeLayout topLayout;

    /**
     * The pager field is typed as CustomViewPager, so the view with this id must be that class or
     * a subclass.
     */
    public final CustomViewPager viewPagerGuage;

    /**
     * Private, so instances come only from bind, which passes only views already confirmed
     * non-null.
     */
    private MilabxSensorWidgetBinding(
            @NonNull CardView rootView,
            @NonNull RelativeLayout bottomLayout,
            @NonNull ImageButton imageButtonGuageClose,
            @NonNull ImageButton imageButtonGuageInfo,
            @NonNull ImageButton imageButtonGuageSelector,
            @NonNull LinearLayout pageOne,
            @NonNull LinearLayout pageThree,
            @NonNull LinearLayout pageTwo,
            @NonNull TextView textViewGuageName,
            @NonNull TextView textViewGuageSensorType,
            @NonNull RelativeLayout topLayout,
            @NonNull CustomViewPager viewPagerGuage) {
        this.rootView = rootView;
        this.bottomLayout = bottomLayout;
        this.imageButtonGuageClose = imageButtonGuageClose;
        this.imageButtonGuageInfo = imageButtonGuageInfo;
        this.imageButtonGuageSelector = imageButtonGuageSelector;
        this.pageOne = pageOne;
        this.pageThree = pageThree;
        this.pageTwo = pageTwo;
        this.textViewGuageName = textViewGuageName;
        this.textViewGuageSensorType = textViewGuageSensorType;
        this.topLayout = topLayout;
        this.viewPagerGuage = viewPagerGuage;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static MilabxSensorWidgetBinding inflate(@NonNull LayoutInflater inflater) {
        // The parentless form leaves the root without layout params from any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MilabxSensorWidgetBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is false here; addView below attaches the root and requires a non-null parent
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.milabx_sensor_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MilabxSensorWidgetBinding bind(@NonNull View rootView) {
        int id;
        // The eleven lookups run in a fixed order and stop at the first null. For example, if
        // bottomLayout and imageButton_GuageClose resolve but imageButton_GuageInfo does not, id
        // is left at R.id.imageButton_GuageInfo, the later eight ids are skipped, and the
        // exception reports that name.
        missingId: {
            id = R.id.bottomLayout;
            RelativeLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
            if (bottomLayout == null) {
                break missingId;
            }

            id = R.id.imageButton_GuageClose;
            ImageButton imageButtonGuageClose = ViewBindings.findChildViewById(rootView, id);
            if (imageButtonGuageClose == null) {
                break missingId;
            }

            id = R.id.imageButton_GuageInfo;
            ImageButton imageButtonGuageInfo = ViewBindings.findChildViewById(rootView, id);
            if (imageButtonGuageInfo == null) {
                break missingId;
            }

            id = R.id.imageButton_GuageSelector;
            ImageButton imageButtonGuageSelector = ViewBindings.findChildViewById(rootView, id);
            if (imageButtonGuageSelector == null) {
                break missingId;
            }

            id = R.id.page_one;
            LinearLayout pageOne = ViewBindings.findChildViewById(rootView, id);
            if (pageOne == null) {
                break missingId;
            }

            id = R.id.page_three;
            LinearLayout pageThree = ViewBindings.findChildViewById(rootView, id);
            if (pageThree == null) {
                break missingId;
            }

            id = R.id.page_two;
            LinearLayout pageTwo = ViewBindings.findChildViewById(rootView, id);
            if (pageTwo == null) {
                break missingId;
            }

            id = R.id.textView_GuageName;
            TextView textViewGuageName = ViewBindings.findChildViewById(rootView, id);
            if (textViewGuageName == null) {
                break missingId;
            }

            id = R.id.textView_GuageSensorType;
            TextView textViewGuageSensorType = ViewBindings.findChildViewById(rootView, id);
            if (textViewGuageSensorType == null) {
                break missingId;
            }

            id = R.id.topLayout;
            RelativeLayout topLayout = ViewBindings.findChildViewById(rootView, id);
            if (topLayout == null) {
                break missingId;
            }

            id = R.id.viewPager_Guage;
            CustomViewPager viewPagerGuage = ViewBindings.findChildViewById(rootView, id);
            if (viewPagerGuage == null) {
                break missingId;
            }

            // Arguments are positional, and many share a type: three ImageButtons, three
            // LinearLayouts, two TextViews and two RelativeLayouts. Swapping same-typed arguments
            // would compile but bind the wrong views, for example pageThree and pageTwo. The cast
            // throws ClassCastException if the root is not a CardView.
            return new MilabxSensorWidgetBinding((CardView) rootView, bottomLayout,
                    imageButtonGuageClose, imageButtonGuageInfo, imageButtonGuageSelector, pageOne,
                    pageThree, pageTwo, textViewGuageName, textViewGuageSensorType, topLayout,
                    viewPagerGuage);
        }
        // Resolves the id left by the break to its resource name so the exception message names
        // the absent child.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
