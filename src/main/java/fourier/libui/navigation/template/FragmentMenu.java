package fourier.libui.navigation.template;

import java.util.ArrayList;

/**
 * The action bar menu of one screen of a NavigationActivity: its items, an optional search field
 * and, in editing mode, the source of the bar's title.
 */
public class FragmentMenu {

    /**
     * Gives the title shown while the menu is the editing menu.
     */
    public interface TitleListener {
        String getText();
    }

    /**
     * Told of the search field's events; a menu with a search listener shows the field.
     */
    public interface SearchListener {
        void onSearchPressed(String query);

        void onQueryChanged(String query);

        void onSearchIconClicked();

        void onSearchIconDismissed();
    }

    /**
     * Both listeners are plain fields and may be left null.
     */
    public TitleListener titleListener;
    public SearchListener searchListener;
    private final ArrayList<FragmentMenuItem> items = new ArrayList<>();

    /**
     * Returns the list itself, not a copy: items added to it fill the menu.
     */
    public ArrayList<FragmentMenuItem> getItems() {
        return items;
    }
}
