package fourier.milab.ui.weather.widget.guage;

import android.util.Range;

// guage range
public class WeatherStationGuageRange {

    // range
    Range<Integer> mRange;
    /**
     * Number of equal parts the band is split into.
     */
    int mDivisionNum;
    int mRangeColor;

    // title of guage range
    String mTitle;
    /**
     * Position of the title, in value units. It is turned into degrees when drawn.
     */
    float mTitleAngle;
    int mTitleColor;
}
