/*
 * Lays out text annotations as a horizontal row of vertical columns, each column stacking bold
 * text lines. AnnotationView keeps its AnnotaionsColumn objects in columnList. addColumn only
 * builds a column and appends it to that list, while init and refresh attach the listed columns as
 * child views, so setmNumberOfColumn and clearAnnotaion end with refresh. Columns reach the shared
 * type field through their parent link when a row is added. setLocation positions the whole view
 * inside a RelativeLayout parent.
 */
package fourier.libui.annotanionView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fourier.libui.R;

import java.util.ArrayList;

public class AnnotationView extends LinearLayout {

    private Animation animation;
    /**
     * Number of leading columnList entries that init and refresh attach as children; a bare
     * addColumn call appends to the list without changing this count.
     */
    private int mNumberOfColumn;
    private ArrayList<AnnotaionsColumn> columnList;
    private AnnotaionType type;

    /**
     * Only the (Context) and (Context, AttributeSet) constructors call init; with the other constructors no
     * column exists until addColumn or setmNumberOfColumn is called, and the blink animation is
     * never loaded.
     */
    public AnnotationView(Context context) {
        super(context);
        mNumberOfColumn = 1;
        columnList = new ArrayList<>();
        type = AnnotaionType.REGULAR;
        init();
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mNumberOfColumn = 1;
        columnList = new ArrayList<>();
        type = AnnotaionType.REGULAR;
        init();
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mNumberOfColumn = 1;
        columnList = new ArrayList<>();
        type = AnnotaionType.REGULAR;
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mNumberOfColumn = 1;
        columnList = new ArrayList<>();
        type = AnnotaionType.REGULAR;
    }

    /**
     * The first loop fills columnList and the second attaches those columns, in that order,
     * because addColumn never adds the column as a child itself.
     */
    private void init(){
        setOrientation(HORIZONTAL);
        // setPadding here and setMargins elsewhere take raw pixel values, not density-scaled ones.
        setPadding(5,5,5,5);
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        for(int i=0; i<mNumberOfColumn;i++){
            addColumn();
        }
        for(int i=0; i<mNumberOfColumn;i++){
        addView(columnList.get(i));
        }

    }

    /**
     * Returns null instead of throwing for an index outside 0..size-1; with two columns, both
     * getColumn(2) and getColumn(-1) give null.
     */
    public AnnotaionsColumn getColumn(int index){
        if(index < columnList.size() && index > -1)
            return columnList.get(index);
        return null;
    }

    /**
     * Only rows added after this call take the new colour, because addRaw reads type when each
     * TextView is created.
     */
    public void setType(AnnotaionType type){
        this.type = type;
    }


    public enum AnnotaionType{
        REGULAR,
        INSTRUCTION

    }

    public enum AnnotaionLocation{
        CENTER,
        LEFT_TOP,LEFT_MIDDLE,LEFT_BOTTOM,
        RIGHT_TOP,RIGHT_MIDDLE,RIGHT_BOTTOM,
        CENTER_TOP,CENTER_BOTTOM

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Removes columns from the end down to index 1, keeps column 0 but empties its rows, then
     * refresh reattaches that one column; with 3 columns the loop removes index 2 and then index
     * 1. Column 0 must already exist.
     */
    public void clearAnnotaion(){
        for(int i=mNumberOfColumn-1; i>0; i--){
            columnList.remove(i);
        }
        mNumberOfColumn = 1;
        columnList.get(0).removeAllViews();
        refresh();
    }

    public void refresh(){
        // Every child is detached and the first mNumberOfColumn columns are re-added in list
        // order, so columns dropped from columnList also leave the screen.
        removeAllViews();
        for(int i=0; i<mNumberOfColumn;i++){
            addView(columnList.get(i));
        }

        requestLayout();
    }

    public void setLocation(AnnotaionLocation location){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getWidth(), getHeight());
        // Casts the current layout params, so this view must already sit inside a RelativeLayout.
        // Earlier placement rules are cleared before the new ones are added.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) getLayoutParams();
        params1.removeRule(RelativeLayout.CENTER_IN_PARENT);
        params1.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params1.removeRule(RelativeLayout.ALIGN_PARENT_START);
        params1.removeRule(RelativeLayout.ALIGN_PARENT_END);
        params1.setMargins(10,10,10,10);
        switch (location){
            case CENTER:

                params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                setLayoutParams(params1);
                break;
            case CENTER_BOTTOM:
                break;
            case CENTER_TOP:
                params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                setLayoutParams(params1);
                break;
            case LEFT_BOTTOM:
                break;
            case LEFT_MIDDLE:
                break;
            case LEFT_TOP:
                params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params1.addRule(RelativeLayout.ALIGN_PARENT_START);
                setLayoutParams(params1);
                break;
            case RIGHT_BOTTOM:
                break;
            case RIGHT_MIDDLE:
                break;
            case RIGHT_TOP:
                params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params1.addRule(RelativeLayout.ALIGN_PARENT_END);
                setLayoutParams(params1);
                break;
        }
    }
    /**
     * Shrinking drops columns from the end and growing appends new empty columns, and both paths
     * end in refresh so the children match the list. Going from 3 to 1 removes indexes 2 and 1,
     * and going from 1 to 3 calls addColumn twice. An equal count returns at once without a
     * refresh.
     */
    public void setmNumberOfColumn(int numberOfColumn){
        if(numberOfColumn == mNumberOfColumn) return;
        if(numberOfColumn < mNumberOfColumn){
            for(int i= mNumberOfColumn - 1; i>=numberOfColumn; i--){
                columnList.remove(i);
            }
            mNumberOfColumn = numberOfColumn;
        }
        else {
            for(int i= mNumberOfColumn; i<numberOfColumn; i++){
                addColumn();

            }
            mNumberOfColumn = numberOfColumn;
        }
        refresh();

    }

    public void addColumn(){
        // The column gets WRAP_CONTENT width and MATCH_PARENT height in this row. The parent link
        // lets its addRaw read type. The column stays detached until init or refresh runs.
        AnnotaionsColumn column =new AnnotaionsColumn(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        params.setMargins(5,5,5,5);
        column.setLayoutParams(params);
        column.setOrientation(VERTICAL);
        column.parent = this;
        columnList.add(column);
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing AnnotationView. Only
     * addColumn sets parent, so a column built any other way has parent null and gets black rows.
     */
    public class AnnotaionsColumn extends LinearLayout{
        private AnnotationView parent;
        private int numberOfRow;
        public AnnotaionsColumn(Context context) {
            super(context);
            numberOfRow = 1;
        }

        public AnnotaionsColumn(Context context, AttributeSet attrs) {
            super(context, attrs);
            numberOfRow = 1;
        }

        public AnnotaionsColumn(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            numberOfRow = 1;
        }

        public AnnotaionsColumn(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            numberOfRow = 1;
        }

        /**
         * Appends one bold, wrap-content TextView at the bottom of this vertical column. Its
         * colour is red when the parent's type is INSTRUCTION, and black for any other type or
         * when there is no parent.
         */
        public void addRaw(String annotaionText){

            int tempColor;
            if(parent != null){
                if(parent.type == AnnotaionType.INSTRUCTION){
                    tempColor = getResources().getColor(R.color.red);
                }else {
                    tempColor = getResources().getColor(R.color.black);
                }
            }
            else
                tempColor = getResources().getColor(R.color.black);

            TextView tempTV = new TextView(getContext());
            tempTV.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            tempTV.setText(annotaionText);
            tempTV.setTypeface(null, Typeface.BOLD);
            tempTV.setTextColor(tempColor);
            addView(tempTV);
        }
    }
}
