package fourier.milab.ui;

/**
 * Sections and items of the workbook filter drawer.
 */
public class MiLABXAppGlobals {

    /**
     * Titles of the filter sections, in drawer order.
     */
    public static int[] sectionResIdList = {
            R.string.app_category,
            R.string.app_grade_level,
            R.string.measurements,
            R.string.language
    };

    /**
     * Category rows; categories holds the filter key of each row, in the same order.
     */
    public static int[] categoryItemListIds = {
            R.string.app_category_biology,
            R.string.app_category_chemistry,
            R.string.app_category_energy,
            R.string.app_category_environmental_science,
            R.string.app_category_math,
            R.string.app_category_physics,
            R.string.app_category_human_body
    };

    /**
     * Filter keys of the category rows: the topic names AppUtils.TOPIC_TEXT gives for the topic
     * ids 4, 2, 5, 3, 7, 1 and 6.
     */
    public static String[] categories = {
            "Biology",
            "Chemistry",
            "Energy",
            "Environmental",
            "Math",
            "Physics",
            "The Human Body"
    };

    /**
     * Grade rows: select-all first, then grade level ids 0..3 at index id + 1.
     */
    public static int[] gradeItemListIds = {
            R.string.app_select_all,
            R.string.app_grade_kindergarten,
            R.string.app_grade_3rd_5,
            R.string.app_grade_middle_school,
            R.string.app_grade_high_school
    };
}
