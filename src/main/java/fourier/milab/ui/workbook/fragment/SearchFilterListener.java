/*
 * Callback for applying one string filter value and for removing it.
 */
package fourier.milab.ui.workbook.fragment;

public interface SearchFilterListener {

    void filterByValue(String year);

    void removeFilter();

}
