package fourier.libui.navigation.template;

/**
 * One item of a FragmentMenu: title, icon (a drawable resource id, 0 for none), where it is shown
 * and what a tap on it does.
 */
public class FragmentMenuItem {

    public enum BFMenuItemType {
        /** Always in the bar. */
        SHOW_AS_ACTION,
        /** In the bar when there is room, else in the overflow menu. */
        SHOW_AS_ACTION_IF_ROOM,
        /** In the overflow menu. */
        SHOW_AS_MENUITEM
    }

    public interface Listener {
        void onClick();
    }

    public final String title;
    public final int icon;
    public final BFMenuItemType menuItemType;
    /**
     * All fields are final, so changing an item means building a new one. listener runs on each
     * tap.
     */
    public final Listener listener;

    public FragmentMenuItem(String title, int icon, BFMenuItemType menuItemType, Listener listener) {
        this.title = title;
        this.icon = icon;
        this.menuItemType = menuItemType;
        this.listener = listener;
    }
}
