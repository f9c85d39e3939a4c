/*
 * Shows saved experiment history as a four-level expandable list, with section titles from
 * R.array.history_sections, then experiments, then their folders, then their branches.
 * DataProvider.dataSource rebuilds this tree from the History singleton and from DataManager's
 * active experiment. ListAdapter draws each row and wires its swipe-menu icons, which post
 * notifications to DataManager's notification center. The Observer fields below react to those
 * notifications by switching the tapped row between its menu and its progress bar and by
 * refreshing the list. onCreate registers the observers, onCreateView installs the provider and
 * adapter, onActivityCreated feeds History from the view model, and onDestroy unregisters
 * everything.
 */
package fourier.milabx.history;

import androidx.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumSensors;

import fourier.libui.dialog.progress.RoundCornerProgressBar;
import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.swipe.SwipeRevealLayout;
import fourier.libui.swipe.ViewBinderHelper;
import fourier.milabx.R;
import fourier.milabx.common.MultiLevelListDataProvider;
import fourier.milabx.common.MultiLevelListFragment;
import fourier.milabx.data.BaseItemObject;
import fourier.milabx.data.DataExperiment;
import fourier.milabx.data.DataFolder;
import fourier.milabx.data.DataManager;
import fourier.milabx.data.persistence.database.History;
import fourier.milabx.data.persistence.entity.Branch;
import fourier.milabx.data.persistence.entity.Experiment;
import fourier.milabx.data.persistence.entity.Folder;
import fourier.milabx.data.persistence.viewmodel.ExperimentListViewModel;
import fourier.milabx.data.sharing.ShareIntentBuilder;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;
import fourier.milabx.workspace.fragments.FunctionCalcAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class HistoryItemFragment
        extends MultiLevelListFragment
        implements FunctionCalcAsyncTask.FunctionCalcAsyncTaskListener{
    private static String TAG = "HistoryItemFragment";

    /**
     * Obtained in onActivityCreated from a ViewModelProvider scoped to this fragment; subscribeUI
     * copies its experiment, folder and branch streams into History.
     */
    ExperimentListViewModel mViewModel;
    /**
     * Current search text shared by the section header's SearchView listeners and filterHistory.
     * The query listener sets it and the close button resets it to empty.
     */
    String mSearchFilter = "";
    /**
     * Decides on each rebind whether a section header shows the open SearchView or the search
     * icon. Tapping the search icon or typing new text sets it; submit, close and the magnifier
     * icon clear it.
     */
    private boolean mIsSearchInProgress = false;

    /**
     * Rebuilds the list when a new experiment is announced; unlike the archive observers below it
     * calls notifyDataSetChanged on the posting thread.
     */
    private Observer mObserver_NewExperimentNotification= new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    /**
     * Runs the view change through getActivity().runOnUiThread, because the notification may
     * arrive off the UI thread. It restores the icon menu and hides the progress layout in the row
     * whose icon was last tapped. The null check covers the case where no row has been tapped yet.
     */
    private Observer mObserver_ErrorLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            HistoryItemFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActiveMenuLayout != null) {
                        LinearLayout menuLayout = (LinearLayout)mActiveMenuLayout.findViewById(R.id.main_view_menu_layout);
                        LinearLayout progressLayout = (LinearLayout)mActiveMenuLayout.findViewById(R.id.main_view_progress_layout);
                        menuLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    /**
     * The same restore for a failed share. It runs on the UI thread and reads mActiveMenuLayout,
     * which the share icon handler set before posting.
     */
    private Observer mObserver_ErrorShareExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            HistoryItemFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout menuLayout = (LinearLayout) mActiveMenuLayout.findViewById(R.id.main_view_menu_layout);
                    LinearLayout progressLayout = (LinearLayout)mActiveMenuLayout.findViewById(R.id.main_view_progress_layout);
                    menuLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Only Float payloads are applied, and anything else is ignored. The value is captured as a
     * final parameter so the Runnable can pass it to the RoundCornerProgressBar inside the active
     * row on the UI thread.
     */
    private Observer mObserver_ProgressShareExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, final Object object) {
            if (object instanceof Float) {
                HistoryItemFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Float fProgress = (Float)object;
                        RoundCornerProgressBar progress = mActiveMenuLayout.findViewById(R.id.main_view_progress);
                        progress.setProgress(fProgress);
                    }
                });

            }
        }
    };

    /**
     * Progress for loading an archived experiment. It works like the share progress observer and
     * drives the same main_view_progress bar in the row stored in mActiveMenuLayout.
     */
    private Observer mObserver_ProgressLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, final Object object) {
            if (object instanceof Float) {
                HistoryItemFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Float fProgress = (Float)object;
                        RoundCornerProgressBar progress = mActiveMenuLayout.findViewById(R.id.main_view_progress);
                        progress.setProgress(fProgress);
                    }
                });

            }
        }
    };

    /**
     * When a load finishes, it first restores the row's menu if one was tapped and then rebuilds
     * the whole tree. The refresh runs even when no row is active, because dataSource reads the
     * active experiment and History state again.
     */
    private Observer mObserver_FinishLoadExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            HistoryItemFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActiveMenuLayout != null) {
                        LinearLayout menuLayout = mActiveMenuLayout.findViewById(R.id.main_view_menu_layout);
                        LinearLayout progressLayout = mActiveMenuLayout.findViewById(R.id.main_view_progress_layout);
                        menuLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();
                }
            });

        }
    };

    /**
     * Acts only when the payload is a Folder; any other payload leaves the row and the list
     * untouched. This observer does not switch to the UI thread.
     */
    private Observer mObserver_FinishLoadFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof Folder) {
                if (mActiveMenuLayout != null) {
                    LinearLayout menuLayout = (LinearLayout) mActiveMenuLayout.findViewById(R.id.main_view_menu_layout);
                    LinearLayout progressLayout = (LinearLayout)mActiveMenuLayout.findViewById(R.id.main_view_progress_layout);
                    menuLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                }
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Restores the active row's menu and refreshes the list without checking the payload type.
     */
    private Observer mObserver_AddBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (mActiveMenuLayout != null) {
                LinearLayout menuLayout = (LinearLayout) mActiveMenuLayout.findViewById(R.id.main_view_menu_layout);
                LinearLayout progressLayout = (LinearLayout)mActiveMenuLayout.findViewById(R.id.main_view_progress_layout);
                menuLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }
    };


    /**
     * Needs a non-null Uri payload. It restores the row's menu, then builds a share intent through
     * ShareIntentBuilder with the Uri attached as application/x-binary and empty text, subject,
     * recipient and cc fields.
     */
    private Observer mObserver_FinishShareExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg != null && arg instanceof Uri) {
                Uri uri = (Uri)arg;

                LinearLayout menuLayout = (LinearLayout) mActiveMenuLayout.findViewById(R.id.main_view_menu_layout);
                LinearLayout progressLayout = (LinearLayout)mActiveMenuLayout.findViewById(R.id.main_view_progress_layout);
                menuLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

                ShareIntentBuilder.from(getActivity())
                        .text("")
                        .subject("")
                        .to("")
                        .attachment(uri, "application/x-binary")
                        .cc("")
                        .share();
            }
        }
    };

    /**
     * The share icon handler posts this notification and this fragment also observes it. On an
     * Experiment payload it hides the active row's menu and shows its progress layout, so later
     * progress notifications have a visible bar to fill. mActiveMenuLayout is set before the post,
     * which lets this observer find the right row.
     */
    private Observer mObserver_ShareExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof Experiment) {
                if (mActiveMenuLayout != null) {
                    LinearLayout menuLayout = (LinearLayout) mActiveMenuLayout.findViewById(R.id.main_view_menu_layout);
                    LinearLayout progressLayout = (LinearLayout)mActiveMenuLayout.findViewById(R.id.main_view_progress_layout);
                    menuLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Refresh-only observer: a folder added from the archive changes History data, so the tree is
     * rebuilt on the next notifyDataSetChanged.
     */
    private Observer mObserver_AddDataFolderFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    /**
     * Refreshes the tree after an external experiment load finishes, with no row state to restore.
     */
    private Observer mObserver_FinishLoadExternalExperimentNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    /**
     * Prediction start, cancel and run notifications only trigger a rebuild. Section 0 of
     * dataSource depends on the active folder's prediction flag.
     */
    private Observer mObserver_ExperimentPredictionDidStartNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_ExperimentPredictionDidCanceledtNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            notifyDataSetChanged();
        }
    };

    private Observer mObserver_ExperimentPredictionDidRunNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            notifyDataSetChanged();
        }
    };

    /**
     * Posted by the rename editor below; the rebuild makes getName reflect the experiment's new
     * nick in every row.
     */
    private Observer mObserver_RenameExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            notifyDataSetChanged();
        }
    };

    /**
     * Refreshes after a branch is deleted so its level-3 row disappears on rebuild.
     */
    private Observer mObserver_DeleteBranchFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            notifyDataSetChanged();
        }
    };

    /**
     * A finished save refreshes the list only when an active experiment exists and reports
     * getIsNeedReset; in any other case the list is left as it is.
     */
    private Observer mObserver_FinishMIBSaveExperimentAsyncTask = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (DataManager.sharedInstance().getActiveExperiment()!= null &&
                    DataManager.sharedInstance().getActiveExperiment().getIsNeedReset()) {
                notifyDataSetChanged();
            }
        }
    };


    /**
     * The SwipeRevealLayout of the row whose icon was last clicked. Every icon handler sets it
     * before posting, and the observers look up main_view_menu_layout, main_view_progress_layout
     * and main_view_progress inside it. Rows are reused through convertView, so it refers to a
     * view, which may later show another item.
     */
    private View mActiveMenuLayout;
    /**
     * The item of the last clicked row, set together with mActiveMenuLayout in every icon handler.
     */
    private ItemObject mActiveMenuItem;

    /**
     * Holds the swipe open state of rows, keyed by the string built in getViewForObject. The
     * constructor configures it with setOpenOnlyOne(true).
     */
    private final ViewBinderHelper mBinderHelper = new ViewBinderHelper();

    /**
     * Tree node for the list. userObj is an Experiment, Folder, Branch or a section title String,
     * and the parent link comes from BaseItemObject. dataSource creates fresh instances on every
     * rebuild.
     */
    class ItemObject extends BaseItemObject {
        private Object userObj = null;
        private boolean isSelected = false;
        private boolean isActive = false;

        public Object getUserObj() {
            return userObj;
        }

        public ItemObject(BaseItemObject parent, Object userObj) {
            super(parent);
            this.userObj = userObj;
        }

        /**
         * Picks the display text by payload type. A branch shows its nick plus its unit in
         * parentheses, so nick "Temp" with unit "C" gives "Temp(C)". A null or unknown payload
         * gives an empty string. The same text is used in swipe keys and in comparisons with
         * history_sections[0].
         */
        public String getName() {
            if (userObj == null) {
                return "";
            }
            else if (userObj instanceof Experiment) {
                return ((Experiment) userObj).getExperimentNick();
            } else if (userObj instanceof Folder) {
                return ((Folder) userObj).getNick();
            } else if (userObj instanceof Branch) {
                return ((Branch)userObj).getNickName() + "(" + ((Branch)userObj).getBranchUnit() + ")";
            } else if (userObj instanceof String) {
                return (String)userObj;
            }

            return "";
        }

        /**
         * Like getView, getBranchId and getColor, it returns -1 for anything but a Branch.
         * Non-branch rows therefore contribute "-1" parts to their swipe key.
         */
        public int getMeasurement() {
            if (userObj instanceof Branch) {
                return ((Branch) userObj).getMeasurementIndex();
            }

            return -1;
        }

        public int getView() {
            if (userObj instanceof Branch) {
                return ((Branch) userObj).getViewIndex();
            }

            return -1;
        }

        /**
         * The labmate id of a branch; getViewForObject passes it to EnumSensors.toEnum to pick the
         * sensor glyph.
         */
        public int getBranchId(){
           if (userObj instanceof Branch) {
               return ((Branch) userObj).getLabmateId();
            }

            return -1;
        }

        /**
         * Returns the branch color as an int. For non-branches, -1 is 0xFFFFFFFF, the same int as
         * Color.WHITE, although only level-3 branch rows read this value.
         */
        public int getColor(){
            if (userObj instanceof Branch) {
                return ((Branch) userObj).getColor();
            }

            return -1;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        public boolean getSelected() {
            return isSelected;
        }


    }

    /**
     * Cached on each row view with setTag, so a reused convertView skips the layout lookups.
     * itemObject is overwritten on every bind.
     */
    private class ViewHolder {
        LinearLayout        sectionLayout;
        SwipeRevealLayout   swipeRevealLayout;
        ItemObject          itemObject;
    }

    /**
     * Delegates the tree shape to mDataProvider and draws the rows. Its click handlers are the
     * only senders, in this fragment, of the archive action notifications.
     */
    private class ListAdapter
            extends MultiLevelListAdapter {
        @Override
        public List<?> getSubObjects(Object object) {
            return mDataProvider.getSubItems(((BaseItemObject) object));
        }

        @Override
        public boolean isExpandable(Object object) {
            return mDataProvider.isExpandable(((BaseItemObject) object));
        }

        /**
         * Active experiments and folders report forced expansion. Branches and section titles
         * never do. The active flags come from subscribeUI and from History.
         */
        @Override
        public boolean isForceExpand(Object object) {
            ItemObject item = (ItemObject) object;

            if (item.getUserObj() instanceof Folder && ((Folder)item.getUserObj()).isActive()) {
                return true;
            }
            if (item.getUserObj() instanceof Experiment && ((Experiment)item.getUserObj()).isActive()) {
                return true;
            }

            return false;
        }

        /**
         * Reuses or inflates a row, hides every optional part, then shows only what the row's
         * level needs. Level 0 is a section header, 1 an experiment, 2 a folder and 3 a branch.
         * After the level-specific styling it attaches the swipe icon handlers and, on rows named
         * differently from history_sections[0], the search widgets. Because views are recycled,
         * every visibility is reset first so nothing leaks over from the previous item.
         */
        @Override
        public View getViewForObject(final int position, Object object, View convertView, final ItemInfo itemInfo) {
            View view;
            final ViewHolder holder;
            // Resources and the section titles are fetched on every bind. Index 0 of
            // history_sections is the current-experiment section that dataSource fills in case 0.
            final Resources res = HistoryItemFragment.super.getActivity().
                    getApplicationContext().getResources();
            final String[] historySections = res.getStringArray(R.array.history_sections);
            final ItemObject item = (ItemObject) object;
            // Null for level-0 section rows. It is only dereferenced in code that runs for levels
            // above 0.
            final ItemObject parentItem = (ItemObject)item.getParent();
            final String name = item.getName();
            final EditText titleEdit;
            final TextView title;

            if (convertView == null) {
                holder = new ViewHolder();
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Inflated without a parent; the list positions the row itself.
                view = inflater.inflate(R.layout.history_list_item_content, null);
                holder.sectionLayout = (LinearLayout) view.findViewById(R.id.section_layout);
                holder.swipeRevealLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Both halves start hidden. Level 0 shows the section layout and levels 1 to 3 show
            // the swipe layout.
            holder.sectionLayout.setVisibility(View.GONE);
            holder.swipeRevealLayout.setVisibility(View.GONE);
            holder.itemObject = item;
            title = (TextView) holder.swipeRevealLayout.findViewById(R.id.title);
            titleEdit = (EditText) holder.swipeRevealLayout.findViewById(R.id.titleEdit);
            final LinearLayout shareIcon       = (LinearLayout) holder.swipeRevealLayout.findViewById(R.id.share_icon_layout);
            final LinearLayout trashIcon       = (LinearLayout) holder.swipeRevealLayout.findViewById(R.id.trash_icon_layout);
            final LinearLayout normalIcon      = (LinearLayout) holder.swipeRevealLayout.findViewById(R.id.remove_icon_layout);
            final LinearLayout addIcon         = (LinearLayout) holder.swipeRevealLayout.findViewById(R.id.add_icon_layout);
            final LinearLayout saveIcon        = (LinearLayout) holder.swipeRevealLayout.findViewById(R.id.save_icon_layout);

            // All five action icons start hidden, and the level blocks below show only the ones
            // that level allows.
            normalIcon.setVisibility(View.GONE);
            trashIcon.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
            saveIcon.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);

            if (itemInfo.getLevel() > 0) {
               // Key format is parent name, name, branch id, measurement and view, joined by
               // underscores. A branch "Temp(C)" with id 5, measurement 0 and view 1 under folder
               // "F1" gives "F1_Temp(C)_5_0_1". An experiment "E" under section "S" gives
               // "S_E_-1_-1_-1".
               mBinderHelper.bind(holder.swipeRevealLayout, parentItem.getName() + "_" + item.getName() + "_" + Integer.toString(item.getBranchId()
               ) + "_" + Integer.toString(item.getMeasurement()) + "_" + Integer.toString(item.getView()));

                final ImageView  arrowIcon  = (ImageView) holder.swipeRevealLayout.findViewById(R.id.arrow_icon);

                final LinearLayout arrowIconLayout = (LinearLayout)holder.swipeRevealLayout.findViewById(R.id.arrow_icon_layout);

                // Toggles the node through mListView: a collapsed node is expanded and an expanded
                // one collapsed. The listener is replaced on every bind so it always refers to
                // this row's itemInfo.
                if (arrowIconLayout != null) {
                    arrowIconLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemInfo.isExpanded() == false) {
                                mListView.expendNode(itemInfo);
                            } else {
                                mListView.collapseNode(itemInfo);
                            }
                        }
                    });
                }
            }

            // Section headers force themselves open: each time a collapsed, expandable header is
            // bound, it is expanded again.
            if (itemInfo.getLevel() == 0) {
                holder.sectionLayout.setVisibility (View.VISIBLE);
                final TextView sectionName = holder.sectionLayout.findViewById(R.id.sectionName);
                sectionName.setText(name);
                ImageView  arrowIcon  = holder.swipeRevealLayout.findViewById(R.id.arrow_icon);
                arrowIcon.setVisibility(View.GONE);
                if (itemInfo.isExpandable() == true && itemInfo.isExpanded() == false) {
                    mListView.expendNode(itemInfo);
                }

                final SearchView searcgView = (SearchView)holder.sectionLayout.findViewById(R.id.searcView);
                final ImageView searcHistory = (ImageView)holder.sectionLayout.findViewById(R.id.searchHistory);
                // The first section never gets search controls. Other headers show the SearchView
                // while a search is in progress and the search icon otherwise.
                if (name.compareTo(historySections[0]) == 0) {
                    searcgView.setVisibility(View.GONE);
                    searcHistory.setVisibility(View.GONE);
                }
                else if (mIsSearchInProgress == true) {
                    searcHistory.setVisibility(View.GONE);
                    searcgView.setVisibility(View.VISIBLE);
                }
                else {
                    searcHistory.setVisibility(View.VISIBLE);
                    searcgView.setVisibility(View.GONE);
                }

                sectionName.setText(name);
                // White up or down arrows mark the header's expansion state.
                if (itemInfo.isExpanded()) {
                    arrowIcon.setImageDrawable(res.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white));
                }
                else {
                    arrowIcon.setImageDrawable(res.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_white));
                }
            }
            else if (itemInfo.getLevel() == 1) {
                // Experiment rows use colorPrimary, a blue arrow that follows the expansion state,
                // and no sensor icon.
                holder.swipeRevealLayout.setVisibility(View.VISIBLE);
                holder.swipeRevealLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                TextView itemTitle = holder.swipeRevealLayout.findViewById(R.id.title);
                item.getSelected();
                itemTitle.setText(name);

                ImageView  arrowIcon  = holder.swipeRevealLayout.findViewById(R.id.arrow_icon);
                arrowIcon.setVisibility(View.VISIBLE);
                if (itemInfo.isExpanded()) {
                    arrowIcon.setImageDrawable(res.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_blue));
                }
                else {
                    arrowIcon.setImageDrawable(res.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                }

                TextView icon = holder.swipeRevealLayout.findViewById(R.id.icon);
                icon.setVisibility(View.GONE);
            }
            else if (itemInfo.getLevel() == 2) {
                // Folder rows match experiment rows except for the lighter EditColorPrimaryLight
                // background.
                holder.swipeRevealLayout.setVisibility(View.VISIBLE);
                holder.swipeRevealLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.EditColorPrimaryLight));
                TextView itemTitle = holder.swipeRevealLayout.findViewById(R.id.title);
                item.getSelected();
                itemTitle.setText(name);

                ImageView  arrowIcon  = holder.swipeRevealLayout.findViewById(R.id.arrow_icon);
                arrowIcon.setVisibility(View.VISIBLE);
                if (itemInfo.isExpanded()) {
                    arrowIcon.setImageDrawable(res.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_blue));
                }
                else {
                    arrowIcon.setImageDrawable(res.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                }

                TextView icon = holder.swipeRevealLayout.findViewById(R.id.icon);
                icon.setVisibility(View.GONE);
            }
            else if (itemInfo.getLevel() == 3) { // Branch
                // Branch rows sit on white, have no arrow, and show a colored sensor badge.
                holder.swipeRevealLayout.setVisibility(View.VISIBLE);
                holder.swipeRevealLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                TextView itemTitle = holder.swipeRevealLayout.findViewById(R.id.title);
                int branchId = item.getBranchId();
                int color = item.getColor();
                item.getSelected();

                // An inactive branch is drawn gray whatever color it carries.
                if (!((Branch)item.getUserObj()).isActive()) {
                    color = Color.GRAY;
                }

                // For a branch History reports as active, the title gets a port prefix when
                // LoggerEventHandler returns a non-empty port for the branch's channel. With
                // R.string.port "Port" and port "3" the title becomes "( Port:3 ) Temp(C)". A null
                // or empty port leaves the plain name.
                if (History.getInstance().isBranchActive((Branch)item.getUserObj())) {
                    String port = LoggerEventHandler.sharedInstance().getPortString(((Branch)item.getUserObj()).getChannel());
                    if (port != null && port.isEmpty() == false) {
                        itemTitle.setText("( " + res.getString(R.string.port) + ":" + port + " ) " + name);
                    }
                    else {
                        itemTitle.setText(name);
                    }
                }
                else {
                    itemTitle.setText(name);
                }

                ImageView  arrowIcon  = (ImageView)holder.swipeRevealLayout.findViewById(R.id.arrow_icon);
                arrowIcon.setVisibility(View.GONE);

                // Creates the badge background with size 48, the branch color and a white border.
                // The glyph comes from the sensors.ttf asset font and the code point from
                // AppUtils.getSensorIconUnicode.
                Bitmap bmp = AppUtils.createColoredCircleWithBorderBitmap(48, color, Color.WHITE);
                TextView icon = (TextView)holder.swipeRevealLayout.findViewById(R.id.icon);
                icon.setTextSize(32);
                final Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "sensors.ttf");
                icon.setTypeface(font);
                icon.setBackground(new BitmapDrawable(HistoryItemFragment.this.getResources(),bmp));
                icon.setText(AppUtils.getSensorIconUnicode(EnumSensors.toEnum(branchId)));
                icon.setVisibility(View.VISIBLE);

            }


            // Experiment rows always get trash and share. The add icon is left out when the parent
            // section's name equals history_sections[0]. If that lookup throws, isSearchSection
            // stays false and add is shown.
            if (itemInfo.getLevel() == 1) {
                trashIcon.setVisibility(View.VISIBLE);
                shareIcon.setVisibility(View.VISIBLE);
                boolean isSearchSection = false;
                try {
                    isSearchSection = parentItem.getName().compareTo(historySections[0]) == 0;
                } catch (Exception ex) {};

                if (isSearchSection == false) {
                    addIcon.setVisibility(View.VISIBLE);
                }

                // Every action handler follows the same steps. It ignores the click while the
                // active experiment is running, unless the logger reports a snapshot run. It then
                // closes the swipe menu with animation, records the row and item in
                // mActiveMenuLayout and mActiveMenuItem, and posts the notification with the row's
                // payload. The fields are set before the post so any observer that reacts finds
                // this row.
                addIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        holder.swipeRevealLayout.close(true);
                        mActiveMenuLayout = (View)holder.swipeRevealLayout;
                        mActiveMenuItem   = item;
                        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.AddExperimentFromArchiveNotification.toString(), item.getUserObj());
                    }
                });
                // Posts the delete request for this experiment with the Experiment entity as
                // payload.
                trashIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        holder.swipeRevealLayout.close(true);
                        mActiveMenuLayout = (View)holder.swipeRevealLayout;
                        mActiveMenuItem   = item;
                        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.DeleteExperimentFromArchiveNotification.toString(), item.getUserObj());
                    }
                });

                // Posting this also reaches mObserver_ShareExperimentFromArchiveNotification,
                // which swaps this row's menu for its progress bar.
                shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        holder.swipeRevealLayout.close(true);
                        mActiveMenuLayout = (View)holder.swipeRevealLayout;
                        mActiveMenuItem   = item;
                        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.ShareExperimentFromArchiveNotification.toString(), item.getUserObj());
                    }
                });

                // Reset on every bind so a reused row does not stay in edit mode from a previous
                // item.
                titleEdit.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);

                if (title != null) {

                    // A long press replaces the title with an EditText prefilled with the current
                    // title and focuses it. Returning false leaves the long click unconsumed.
                    title.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            title.setVisibility(View.GONE);
                            titleEdit.setVisibility(View.VISIBLE);
                            titleEdit.setText(title.getText());
                            titleEdit.requestFocus();
                            titleEdit.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                }
                            });
                            // Only IME_ACTION_DONE is handled, and other actions return false. A
                            // non-empty name that SystemUtils.isFilenameValid accepts updates the
                            // title and the experiment's nick and posts
                            // RenameExperimentFromArchiveNotification. Any other name refills the
                            // field with getExperimentName and leaves it in edit mode. In both
                            // cases the keyboard is hidden and focus cleared, and true consumes
                            // the action.
                            titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                                    if (actionId ==  EditorInfo.IME_ACTION_DONE) {
                                        String str = titleEdit.getText().toString();
                                        Experiment experiment = (Experiment)item.getUserObj();

                                        if (str.length() != 0 && SystemUtils.isFilenameValid(str) == true) {
                                            titleEdit.setVisibility(View.GONE);
                                            title.setVisibility(View.VISIBLE);
                                            title.setText(str);
                                            experiment.setExperimentNick(str);
                                            DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.RenameExperimentFromArchiveNotification.toString(), experiment);
                                        }
                                        else {
                                            titleEdit.setText(experiment.getExperimentName());
                                        }

                                        InputMethodManager imm = (InputMethodManager) HistoryItemFragment.super.getActivity().
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                                        titleEdit.clearFocus();

                                        return true;
                                    }
                                    return false;
                                }
                            });

                            return false;
                        }
                    });
                }
            }
            else if (itemInfo.getLevel() == 2) {
                // Folder rows find their section through the grandparent. In the
                // history_sections[0] section the add icon appears only for a folder not flagged
                // active; elsewhere it always appears. Folders never get a share icon.
                boolean isSearchSection = false;
                try {
                    isSearchSection = ((ItemObject)parentItem.getParent()).getName().compareTo(historySections[0]) == 0;
                } catch (Exception ex) {};


                trashIcon.setVisibility(View.VISIBLE);
                if (isSearchSection == true) {
                    if (((Folder)item.getUserObj()).isActive() == false) {
                        addIcon.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    addIcon.setVisibility(View.VISIBLE);
                }


                // Posts DeleteDataFolderFromArchiveNotification with the Folder, under the same
                // running-experiment guard and row bookkeeping as the experiment icons.
                trashIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        holder.swipeRevealLayout.close(true);
                        mActiveMenuLayout = (View)holder.swipeRevealLayout;
                        mActiveMenuItem   = item;
                        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.DeleteDataFolderFromArchiveNotification.toString(), item.getUserObj());
                    }
                });

                // Posts AddDataFolderFromArchiveNotification;
                // mObserver_AddDataFolderFromArchiveNotification then refreshes the list.
                addIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        holder.swipeRevealLayout.close(true);
                        mActiveMenuLayout = (View)holder.swipeRevealLayout;
                        mActiveMenuItem   = item;
                        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), item.getUserObj());
                    }
                });
            }
            else if (itemInfo.getLevel() == 3) {
                // Branch rows reach their section through three parent links. The add icon follows
                // the same rule as folders, using Branch.isActive. If any link is missing the
                // catch leaves isSearchSection false.
                boolean isSearchSection = false;
                try {
                    isSearchSection = ((ItemObject)((ItemObject)parentItem.getParent()).getParent()).getName().compareTo(historySections[0]) == 0;
                } catch (Exception ex) {};

                trashIcon.setVisibility(View.VISIBLE);
                if (isSearchSection == true) {
                    if (((Branch)item.getUserObj()).isActive() == false) {
                        addIcon.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    addIcon.setVisibility(View.VISIBLE);
                }

                // Posts DeleteBranchFromArchiveNotification; the matching observer refreshes the
                // list once it is posted.
                trashIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        holder.swipeRevealLayout.close(true);
                        mActiveMenuLayout = (View)holder.swipeRevealLayout;
                        mActiveMenuItem   = item;
                        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), item.getUserObj());
                    }
                });

                // Posts AddBranchFromArchiveNotification with the Branch as payload.
                addIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        holder.swipeRevealLayout.close(true);
                        mActiveMenuLayout = (View)holder.swipeRevealLayout;
                        mActiveMenuItem   = item;
                        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.postNotification(DataManager.Notifications.AddBranchFromArchiveNotification.toString(), item.getUserObj());
                    }
                });
            }

            // The search widgets are looked up on every row. The name check below also passes for
            // level 1 to 3 rows, whose section layout is hidden, so their listeners attach to
            // views that are not shown.
            SearchView searcgView = (SearchView)holder.sectionLayout.findViewById(R.id.searcView);
            final ImageView searchHistory = (ImageView)holder.sectionLayout.findViewById(R.id.searchHistory);

            if (name.compareTo(historySections[0]) != 0) {
                // Enters search mode: it hides the icon and shows the SearchView filled with the
                // current filter without submitting it. It then focuses the view and expands it
                // with setIconified(false).
                searchHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        mIsSearchInProgress = true;
                        searchHistory.setVisibility(View.GONE);
                        searcgView.setVisibility(View.VISIBLE);
                        searcgView.setQuery(mSearchFilter, false);
                        searcgView.setFocusable(true);
                        searcgView.requestFocus();
                        searcgView.setIconified(false);
                        searcgView.requestFocusFromTouch();
                    }
                });

                // The close button is the platform view android:id/search_close_btn, found with
                // getIdentifier. Closing clears the filter, leaves search mode and refreshes, so
                // filterHistory keeps every experiment again.
                int id = searcgView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
                ImageView close = (ImageView) searcgView.findViewById(id);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        mSearchFilter = "";
                        searchHistory.setVisibility(View.VISIBLE);
                        searcgView.setVisibility(View.GONE);
                        mIsSearchInProgress = false;
                        mListAdapter.notifyDataSetChanged();

                    }
                });


                // The platform magnifier icon only clears the search flag. The header's controls
                // change on the next bind.
                int searchIconId = searcgView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
                ImageView searchIcon = (ImageView) searcgView.findViewById(searchIconId);
                searchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (DataManager.sharedInstance().getActiveExperiment().getIsRunning() &&
                                !LoggerEventHandler.sharedInstance().isSnapshotRun()) {
                            return;
                        }

                        mIsSearchInProgress = false;

                    }
                });

                // Submit hides the SearchView but keeps mSearchFilter, and the refresh applies the
                // last typed text through filterHistory. Returning false lets the SearchView run
                // its default submit handling.
                searcgView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String text) {
                        searchHistory.setVisibility(View.VISIBLE);
                        searcgView.setVisibility(View.GONE);
                        mIsSearchInProgress = false;
                        mListAdapter.notifyDataSetChanged();
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String text) {
                        // New text is stored and turns search mode on. The list is refreshed here
                        // only when the text becomes empty, so typing "ab" filters nothing until
                        // submit, while clearing it back to "" shows every experiment at once.
                        // When the text equals the stored filter, the flag is cleared instead.
                        if (mSearchFilter.compareTo(text) != 0) {
                            mSearchFilter = text;
                            mIsSearchInProgress = true;
                            if (mSearchFilter.length() == 0) {
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            mIsSearchInProgress = false;
                        }
                        return false;
                    }
                });
            }

            return view;
        }

    }

    /**
     * Builds the tree that the adapter walks: one node per section title, with experiment, folder
     * and branch nodes below the first two sections.
     */
    private class DataProvider
            implements MultiLevelListDataProvider {
        /**
         * The same list object is returned by every dataSource call, cleared and refilled each
         * time.
         */
        private List<BaseItemObject > mDataSource = new ArrayList<BaseItemObject >();

        @Override
        public List<BaseItemObject > getSubItems(BaseItemObject parent) {
            // Children and expandability come straight from the node, so a node is expandable
            // exactly when it has at least one child.
            return parent.children();
        }

        @Override
        public boolean isExpandable(BaseItemObject item) {
            return item.getChildrenCount() != 0;
        }

        @Override
        public List<BaseItemObject > dataSource() {
            // The tree is rebuilt from scratch with new ItemObjects, so flags set on earlier
            // nodes, such as the selection flag, do not carry over.
            mDataSource.clear();

            String[] historySections  = HistoryItemFragment.super.getActivity().
                    getApplicationContext().getResources().getStringArray(R.array.history_sections);

            // DataManager's active experiment decides whether section 0 is filled. The Experiment
            // entity shown there comes from History.
            DataExperiment experiment = DataManager.sharedInstance().getActiveExperiment();
            DataFolder folder = (experiment == null) ? null : experiment.getActiveFolder();

            // One header per history_sections entry. Only indices 0 and 1 get children, so any
            // further entry would be an empty header.
            for (int sectionIndex = 0; sectionIndex < historySections.length; sectionIndex ++) {
                ItemObject section = new ItemObject(null, historySections[sectionIndex]);
                mDataSource.add(section);

                switch (sectionIndex) {
                    // Current experiment
                    case 0:
                        // The current-experiment section stays empty unless the active experiment
                        // is running, its active folder holds data, or prediction is on. With no
                        // active experiment the section stays empty, and a missing folder counts
                        // as empty.
                        if (experiment == null ||
                            (experiment.getIsRunning() == false &&
                             (folder == null ||
                              (folder.isEmpty() && folder.getIsPredictionOn() == false)))) {
                            break;
                        }

                        // Besides the DataManager check, History must have an active experiment
                        // flagged active, otherwise section 0 stays empty.
                        Experiment experimentObj = History.getInstance().getActiveExperiment();
                        if (experimentObj  == null || !experimentObj.isActive()) {
                            break;
                        }

                        ItemObject experimentItem = new ItemObject(section, experimentObj);
                        section.addChild(experimentItem);

                        // Folders come from History for this experiment, and the owner id check
                        // below keeps only folders whose owner is this experiment. Branches are
                        // filtered the same way against each folder's id.
                        List<Folder> folders = History.getInstance().getFoldersForExperiment(experimentObj);

                        if (folders == null) {
                            break;
                        }

                        experiment.getFoldersCount();
                        for (Folder folderObj : folders) {
                            if (folderObj.getOwnerId() != experimentObj.getId()) {
                                continue;
                            }

                            ItemObject folderItem = new ItemObject(experimentItem, folderObj);
                            experimentItem.addChild(folderItem);

                            List<Branch> branches = History.getInstance().getBranchesForFolder(folderObj);
                            if (branches == null) {
                                continue;
                            }

                            for (Branch branchObj : branches) {
                                if (branchObj.getOwnerId() != folderObj.getId()) {
                                    continue;
                                }

                                ItemObject branchItem = new ItemObject(folderItem, branchObj);
                                folderItem.addChild(branchItem);
                            }
                        }
                        break;

                    // Archived experiments
                    case 1:
                        // Lists the experiments from History that pass the search filter, in their
                        // stored order. A null list leaves the section empty.
                        List<Experiment> experiments = History.getInstance().getExperiments();

                        if (experiments == null) {
                            break;
                        }

                        List<Experiment> filteredExperiments =  filterHistory(experiments);

                        for (Experiment experimentObj2 : filteredExperiments) {
                            // Skips the experiment that matches History's active experiment when
                            // that one is flagged active, whether or not section 0 ended up
                            // showing it.
                            if (History.getInstance().getActiveExperiment() != null &&
                                History.getInstance().getActiveExperiment().isActive() &&
                                History.getInstance().getActiveExperiment().getId() == experimentObj2.getId()) {
                                    continue;
                            }


                            ItemObject experimentItem2 = new ItemObject(section, experimentObj2);
                            section.addChild(experimentItem2);

                            // folders is declared in case 0 but is assigned here before use,
                            // because the switch body is one scope. Each experiment scans the full
                            // folder list and each matched folder scans the full branch list. With
                            // 10 experiments and 20 folders that is 200 owner checks, plus 100
                            // branch checks for every folder that matches.
                            folders = History.getInstance().getFolders();
                            if (folders == null) {
                                continue;
                            }

                            for (Folder folderObj : folders) {
                                if (folderObj.getOwnerId() != experimentObj2.getId()) {
                                    continue;
                                }

                                ItemObject folderItem = new ItemObject(experimentItem2, folderObj);
                                experimentItem2.addChild(folderItem);

                                List<Branch> branches = History.getInstance().getBranches();
                                if (branches == null) {
                                    continue;
                                }

                                for (Branch branchObj : branches) {
                                    if (branchObj.getOwnerId() != folderObj.getId()) {
                                        continue;
                                    }

                                    ItemObject branchItem = new ItemObject(folderItem, branchObj);
                                    folderItem.addChild(branchItem);
                                }
                            }
                        }

                        break;
                }
            }
            return mDataSource;
        }

    }

    /**
     * Returns a fresh fragment; no arguments bundle is attached.
     */
    public static HistoryItemFragment newInstance(int index) {
        HistoryItemFragment fragment = new HistoryItemFragment();
        return fragment;
    }

    /**
     * Fragments are created through this no-argument constructor, which sets up the swipe helper
     * before any row is bound.
     */
    public HistoryItemFragment() {
        mBinderHelper.setOpenOnlyOne(true);
    }

    /**
     * Builds a new list and keeps the input order. With filter "Run", "Run 1" and "My Run" are
     * kept and "run 2" is dropped.
     */
    private List<Experiment> filterHistory(List<Experiment> experiments) {
        List<Experiment> filteredExperiments = new ArrayList<Experiment>();

        for (Experiment experiment : experiments) {
            // An empty filter keeps every experiment. Otherwise the match is a case-sensitive
            // substring test on getExperimentNick, the name shown in the list.
            if (mSearchFilter.length() != 0 && experiment.getExperimentNick().indexOf(mSearchFilter) == -1) {
                continue;
            }

            filteredExperiments.add(experiment);
        }

        return filteredExperiments;
    }

    /**
     * All three observers are tied to this fragment's lifecycle. Experiments are stored in History
     * and flagged active by id match with History's active experiment; with no active experiment
     * the flags are left as they were. Folders and branches are stored even when null, then
     * flagged through History.isFolderActive and isBranchActive. Only a non-null branch list
     * triggers notifyDataSetChanged, so experiment and folder updates show on the next refresh.
     */
    private void subscribeUI(ExperimentListViewModel model) {
        model.getExperiments().observe(this, new androidx.lifecycle.Observer<List<Experiment>>() {
            @Override
            public void onChanged(@Nullable List<Experiment> experimentList) {
                if (experimentList != null) {
                    History.getInstance().setExperiments(experimentList);

                    if (History.getInstance().getActiveExperiment() != null) {
                        for (Experiment experiment : experimentList) {
                            if (experiment.getId() == History.getInstance().getActiveExperiment().getId()) {
                                experiment.setActive(true);
                            } else {
                                experiment.setActive(false);
                            }
                        }
                    }
                }
            }
        });
        model.getFolders().observe(this, new androidx.lifecycle.Observer<List<Folder>>() {
            @Override
            public void onChanged(@Nullable List<Folder> folderList) {
                History.getInstance().setFolders(folderList);

                if (folderList != null) {
                    for (Folder folder: folderList) {
                        if (History.getInstance().isFolderActive(folder)) {
                            folder.setActive(true);
                        } else {
                            folder.setActive(false);
                        }
                    }
                }
            }
        });
        model.getBranches().observe(this, new androidx.lifecycle.Observer<List<Branch>>() {
            @Override
            public void onChanged(@Nullable List<Branch> branchList) {
                History.getInstance().setBranches(branchList);

                if (branchList != null) {
                    for (Branch branch: branchList) {
                        if (History.getInstance().isBranchActive(branch)) {
                            branch.setActive(true);
                        } else {
                            branch.setActive(false);
                        }
                    }

                    HistoryItemFragment.this.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Registers 17 observers on DataManager's shared notification center. Each registration here
     * has a matching removal in onDestroy with the same key and observer, and a new pair must be
     * added in both places. It also needs DataManager to have an active experiment at creation,
     * because the function-calculation listener is registered on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ExperimentPredictionDidRuntNotification.toString(), mObserver_ExperimentPredictionDidRunNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.RenameExperimentFromArchiveNotification.toString(), mObserver_RenameExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ShareExperimentFromArchiveNotification.toString(), mObserver_ShareExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ErrorShareExperimentFromArchiveNotification.toString(), mObserver_ErrorShareExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), mObserver_FinishShareExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ProgressShareExperimentFromArchiveNotification.toString(), mObserver_ProgressShareExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);

        DataManager.sharedInstance().getActiveExperiment().registerFunctionCalcAsyncTaskListener(this);
    }

    /**
     * Lets the base class build mContentView first, then installs the data provider and list
     * adapter and returns that view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setDataProvider(new DataProvider());
        setListAdapter(new ListAdapter());
        return mContentView;
    }

    /**
     * The view model is fetched once the activity exists. From here on, its LiveData streams
     * update History and refresh the list.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = new ViewModelProvider(this).get(ExperimentListViewModel.class);
        subscribeUI(mViewModel);
    }

    /**
     * Removes every observer registered in onCreate so the shared notification center no longer
     * holds this fragment's inner observers. It then unregisters the calculation listener through
     * getActiveExperiment() and calls SystemUtils.GC.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ExperimentPredictionDidStartNotification.toString(), mObserver_ExperimentPredictionDidStartNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ExperimentPredictionDidRuntNotification.toString(), mObserver_ExperimentPredictionDidRunNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ExperimentPredictionDidCanceledtNotification.toString(), mObserver_ExperimentPredictionDidCanceledtNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.RenameExperimentFromArchiveNotification.toString(), mObserver_RenameExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.NewExperimentNotification.toString(), mObserver_NewExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadExternalExperimentNotification.toString(), mObserver_FinishLoadExternalExperimentNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ShareExperimentFromArchiveNotification.toString(), mObserver_ShareExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ErrorShareExperimentFromArchiveNotification.toString(), mObserver_ErrorShareExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), mObserver_FinishShareExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ProgressShareExperimentFromArchiveNotification.toString(), mObserver_ProgressShareExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ProgressLoadExperimentFromArchiveNotification.toString(), mObserver_ProgressLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.ErrorLoadExperimentFromArchiveNotification.toString(), mObserver_ErrorLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadExperimentFromArchiveNotification.toString(), mObserver_FinishLoadExperimentFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.AddDataFolderFromArchiveNotification.toString(), mObserver_AddDataFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishLoadFolderFromArchiveNotification.toString(), mObserver_FinishLoadFolderFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.DeleteBranchFromArchiveNotification.toString(), mObserver_DeleteBranchFromArchiveNotification);
        DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), mObserver_FinishMIBSaveExperimentAsyncTask);

        DataManager.sharedInstance().getActiveExperiment().unregisterFunctionCalcAsyncTaskListener(this);

        SystemUtils.GC();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
        }
        else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
        }
    }

    @Override
    public void doInBackground(float progress) {
    }

    @Override
    public void onPreExecute() {
    }

    /**
     * The only calculation callback that acts. When a function calculation finishes, it refreshes
     * the list on the UI thread, because the callback may come from a background thread.
     */
    @Override
    public void onPostExecute() {
        HistoryItemFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onProgress(int percent) {
    }
}
