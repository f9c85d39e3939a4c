/*
 * Builds a compound view from the app_box_view layout that shows an icon, a label image and two
 * text lines, with values taken from the AppBoxView XML attributes. The attribute-taking
 * constructors call initialize. It inflates the layout into this LinearLayout and reads the
 * attributes once. Then initViews copies each value into its child view.
 */
package fourier.libui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppBoxView extends LinearLayout {

    Drawable appIcon;
    String appGrade, appClass;
    Drawable appLabel;

    TextView mAppGradeTV;
    TextView mAppClassTV;
    ImageView mAppIconIV;
    ImageView mAppLabelIV;


    /**
     * Unlike the other constructors, this one neither inflates the layout nor reads attributes, so
     * every child view and value field stays null.
     */
    public AppBoxView(Context context) {

        super(context);
    }

    public AppBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public AppBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    public AppBoxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById in initViews can reach them; this must run before initViews.
        LayoutInflater.from(context).inflate(R.layout.app_box_view, this, true);
        if(attrs != null){
            TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.AppBoxView);
            appIcon = array.getDrawable(R.styleable.AppBoxView_appIcon);
            appGrade = array.getString(R.styleable.AppBoxView_gradeText);
            appClass = array.getString(R.styleable.AppBoxView_classText);
            appLabel = array.getDrawable(R.styleable.AppBoxView_appLabel);

            // The TypedArray is returned to the pool once all four values are read, and it must
            // not be used after this call.
            array.recycle();
        }
        initViews();
    }

    private void initViews() {
        mAppIconIV = findViewById(R.id.app_icon_iv);
        mAppGradeTV = findViewById(R.id.grade_tv);
        mAppClassTV = findViewById(R.id.class_tv);
        mAppLabelIV = findViewById(R.id.app_name);

        // A child is updated only when it exists in the layout and its attribute was set, so an
        // omitted attribute leaves whatever the layout file itself defines for that view.
        if(mAppIconIV != null){
            if(appIcon!=null){
                mAppIconIV.setImageDrawable(appIcon);
            }
        }

        if(mAppGradeTV != null){
            if(appGrade!=null){
                mAppGradeTV.setText(appGrade);
            }
        }
        if(mAppClassTV != null){
            if(appClass!=null){
                mAppClassTV.setText(appClass);
            }
        }
        if(mAppLabelIV != null){
            if(appLabel != null){
                mAppLabelIV.setImageDrawable(appLabel);
            }
        }

    }
}
