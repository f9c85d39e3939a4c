/*
 * Builds a two-level list of measurement unit choices and writes the chosen units back to shared
 * preferences. In onCreate, DataProvider.dataSource() loads the preference list into
 * measurementPrefs and builds one parent ItemObject per measurement, holding its name and current
 * unit, plus one child holding all unit names and the selected index. ListAdapter asks the
 * provider for children and expandability, then draws parents as section rows with an arrow and
 * children as a PickerView. A pick updates the matching preference entry by name, updates the
 * parent's unit text and redraws the list. measurementPrefs is shared by the loader, the picker
 * listener and onDestroy, so dataSource() must run before any pick or save.
 */
package fourier.milab.ui.common.activity.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.pickerview.PickerView;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.MultiLevelListDataProvider;
import fourier.milab.ui.common.data.BaseItemObject;
import fourier.milab.ui.common.data.preferences.measurement.Measurement;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists each measurement as a collapsible parent row whose only child holds a unit picker; choices
 * are saved when the screen is destroyed.
 */
public class MiLABXMeasurementsActivity extends MiLABXBaseActivity {
    static final String TAG = "[ MiLABX ]" + MiLABXMeasurementsActivity.class.getName();

    /**
     * Filled by dataSource(), edited by the picker listener and committed in onDestroy. Rows are
     * matched to entries by name, not by list position.
     */
    ArrayList<Measurement> measurementPrefs;

    MultiLevelListView mListView;
    DataProvider mDataProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_milabx_common_multilevel_list_activity);

        mListView = findViewById(R.id.listView_Common);
        // The provider is created before the adapter is used because every adapter callback
        // delegates to mDataProvider. Calling dataSource() here also fills measurementPrefs.
        mDataProvider = new DataProvider();
        ListAdapter listAdapter = new ListAdapter();
        mListView.setAdapter(listAdapter);
        listAdapter.setDataItems(mDataProvider.dataSource());

        /* setup details toolbar */
        findViewById(R.id.imageButton_Back).setOnClickListener(view -> finish());
        findViewById(R.id.imageButton_Close).setOnClickListener(view -> finish());
        // Apply, Share and chatbot buttons are hidden; picks are written when the screen is
        // destroyed rather than applied from the toolbar.
        findViewById(R.id.imageButton_Apply).setVisibility(View.GONE);
        findViewById(R.id.imageButton_Share).setVisibility(View.GONE);
        findViewById(R.id.imageButton_chatbot_einstein).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textView_Title)).setText(R.string.measurements);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Writes the whole list, including every selection changed by the picker while the screen
        // was open.
        MiLABXSharedPreferences.commitMeasurementPrefs(this, measurementPrefs);
        SystemUtils.GC();
    }

    /**
     * Draws both row kinds from one cell layout. Parent rows and child rows are told apart only by
     * whether the item has children.
     */
    class ListAdapter extends MultiLevelListAdapter {
        @Override
        public List<?> getSubObjects(Object object) {
            return mDataProvider.getSubItems((BaseItemObject) object);
        }

        @Override
        public boolean isExpandable(Object object) {
            return mDataProvider.isExpandable((BaseItemObject) object);
        }

        @Override
        public View getViewForObject(int groupPosition, Object object, View convertView, ItemInfo info) {
            final ViewHolder holder;

            // A new cell gets a ViewHolder stored in its tag, and a recycled cell reuses that
            // holder, so the section and picker layouts are looked up only once per cell.
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(MiLABXMeasurementsActivity.this);

                convertView =  inflater.inflate(R.layout.measurement_item_cell, null);
                convertView.setTag(holder);
                holder.sectionLayout = (LinearLayout) convertView.findViewById(R.id.settings_list_section_custom_content);
                holder.unitsPickerCellLayout = (LinearLayout) convertView.findViewById(R.id.options_picker_item_layout);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Resources resources = getApplicationContext().getResources();

            // Both sections are hidden first because a recycled cell may last have shown the other
            // row kind. Exactly one is then made visible.
            holder.sectionLayout.setVisibility(View.GONE);
            holder.unitsPickerCellLayout.setVisibility(View.GONE);

            if (isExpandable(object)) {
                holder.sectionLayout.setVisibility(View.VISIBLE);

                TextView titleView = (TextView) holder.sectionLayout.findViewById(R.id.title);
                titleView.setText(((ItemObject) object).title);

                TextView detailView = (TextView) holder.sectionLayout.findViewById(R.id.details);
                detailView.setText(((ItemObject) object).details);

                ImageView arrowImageView = (ImageView) holder.sectionLayout.findViewById(R.id.arrow_icon);
                // The arrow follows the expansion state that the list view passes in ItemInfo: up
                // when open, down when closed.
                if (info.isExpanded()) {
                    arrowImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_cell_arrow_up_blue));
                } else {
                    arrowImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_cell_arrow_down_blue));
                }
            } else {
                holder.unitsPickerCellLayout.setVisibility(View.VISIBLE);

                LinearLayout titlePanel = (LinearLayout) holder.unitsPickerCellLayout.findViewById(R.id.title_panel);
                // The picker row hides its own title because the parent row above it already shows
                // the measurement name.
                titlePanel.setVisibility(View.GONE);

                PickerView pickerView = (PickerView) holder.unitsPickerCellLayout.findViewById(R.id.picker_value_0);
                pickerView.setVisibility(View.VISIBLE);
                // The picker gets the child's full unit list and its stored index, so the
                // highlighted entry matches the saved preference.
                pickerView.setSelections(((ItemObject)object).units, ((ItemObject) object).selection);

                // The name is taken from the parent row and captured for the listener, which uses
                // it to find the preference entry.
                final String parentName = ((ItemObject)((ItemObject)object).getParent()).title;
                pickerView.setOnPickChangeListener(new PickerView.OnPickerListener() {
                    @Override
                    public void onPicked(int selected) {
                        // Names are compared ignoring case, so "Temperature" matches
                        // "temperature". Every match gets the picked index. When it differs from
                        // the child's stored index, the child index and parent text are updated
                        // and the loop stops. Example: stored 0, pick 2 sets the entry to 2, and
                        // the parent text becomes getUnits()[2]. Picking the current index changes
                        // neither row.
                        for (int i=0; i<measurementPrefs.size(); i++) {
                            if (parentName.toLowerCase().compareTo(
                                    measurementPrefs.get(i).getName().toLowerCase()) == 0) {
                                measurementPrefs.get(i).setSelection(selected);
                                if (selected != ((ItemObject)object).selection) {
                                    String units = measurementPrefs.get(i).getUnits()[selected];
                                    ((ItemObject)object).selection = selected;
                                    ((ItemObject)((ItemObject)object).getParent()).details = units;

                                    // The redraw makes the parent row show the new unit text in
                                    // its details line.
                                    ListAdapter.this.notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    }

                    // Intermediate scroll positions are ignored; only the final pick in onPicked
                    // changes anything.
                    @Override
                    public void onPicking(int index) {

                    }
                });
            }

            return convertView;
        }

        @Override
        public boolean isForceExpand(Object o) {
            // Returns false for every object, so no row is forced open.
            return false;
        }

        private class ViewHolder {
            LinearLayout sectionLayout;
            LinearLayout unitsPickerCellLayout;

            ItemObject itemObject;
        }
    }

    /**
     * One node type serves both levels. Parents use title and details, with details holding the
     * current unit name. Children use units and selection and get empty title and details.
     */
    class ItemObject extends BaseItemObject {
        String title;
        String details;
        int selection;
        ArrayList<String> units;

        public ItemObject(BaseItemObject parent, String title, String details) {
            super(parent);

            this.title = title;
            this.details = details;
        }
    }

    LinkedHashMap<String, View> views = new LinkedHashMap<String, View>();

    /**
     * Keeps the top-level rows in mDataSource. Children are read from each node's own child list,
     * not from a separate table.
     */
    class DataProvider implements MultiLevelListDataProvider {
        protected List<BaseItemObject> mDataSource = new ArrayList<BaseItemObject>();

        @Override
        public List<BaseItemObject> getSubItems(BaseItemObject object) {
            return object.children();
        }

        @Override
        public boolean isExpandable(BaseItemObject object) {
            // A node is expandable only if it has a child. dataSource() gives each parent exactly
            // one child and each child none.
            return (object.getChildrenCount() != 0);
        }

        @Override
        public List<BaseItemObject> dataSource() {
            Resources resources = getApplicationContext().getResources();

            // Reloads preferences into the field that the picker listener edits and onDestroy
            // saves. The concise list leaves out measurements with a single unit.
            measurementPrefs = MiLABXSharedPreferences.measurementPrefs(MiLABXMeasurementsActivity.this, true);
            LayoutInflater inflater = LayoutInflater.from(MiLABXMeasurementsActivity.this);
            for (int i=0; i<measurementPrefs.size(); i++) {
                // The stored selection is used directly as an array index, so it must lie within 0
                // to getUnits().length - 1.
                final int selection = measurementPrefs.get(i).getSelection();
                int index = measurementPrefs.get(i).getSelection();
                String units = measurementPrefs.get(i).getUnits()[index];
                String name = measurementPrefs.get(i).getName();

                // A null parent makes this a top-level row. Its details line starts as the
                // currently selected unit.
                ItemObject parent = new ItemObject(null, name, units);
                mDataSource.add(parent);

                ItemObject child = new ItemObject(parent, "", "");
                child.units = new ArrayList<String>();
                child.selection = selection;
                // Units are copied in their stored order, so a picker index is also a valid index
                // into getUnits(). onPicked relies on this when it reads getUnits()[selected].
                for (int j=0; j<measurementPrefs.get(i).getUnits().length; j++) {
                    String unit = measurementPrefs.get(i).getUnits()[j];
                    String currentUnit = measurementPrefs.get(i).getUnits()[selection];
                    child.units.add(unit);
                }

                parent.addChild(child);
            }

            return mDataSource;
        }
    }
}
