/*
 * Lists the supported languages, marks the current one with a checkmark and switches the app
 * language when a row is tapped. Two parallel arrays from LanguageList supply each row: the
 * machine-readable code drives selection and display names, and the human-readable entry fills the
 * detail line. The list redraws after a tap and also whenever a shared-preferences-changed
 * notification arrives. That observer is registered in onCreate and removed in onDestroy.
 */
package fourier.milab.ui.common.activity.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.common.data.preferences.language.LanguageList;
import fourier.milab.ui.utils.SystemUtils;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class MiLABXSupportedLanguagesActivity extends MiLABXBaseActivity {
    static final String TAG = "[ MiLABX ]" + MiLABXSupportedLanguagesActivity.class.getName();

    /**
     * Both arrays are read by the same row position. Row count comes from the machine-readable
     * array, so the human-readable one must be at least as long.
     */
    String[] mHumanReadableList = LanguageList.getHumanReadable();
    String[] mMachineReadableList = LanguageList.getMachineReadable();

    /**
     * Created at field initialisation so the observer below can refer to it as soon as it is
     * registered.
     */
    LanguageFragmentListAdapter mAdapter = new LanguageFragmentListAdapter();
    /**
     * Redraws the rows when preferences change elsewhere, so the checkmark follows a language set
     * from another screen.
     */
    private Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered under the notification's name. The same name and observer instance are passed
        // to removeObserver in onDestroy.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(
                MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(),
                mObserver_SharedPreferencesDidChangedNotification);

        setContentView(R.layout.activity_milabx_listview);
        setTitle(R.string.language);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes the code array directly, since the list has no header
                // rows.
                final String selectedLanguage = mMachineReadableList[i];
                Language.set(MiLABXApplication.sharedInstance(), selectedLanguage, true);

                // Redrawing compares every row with the newly set Language.sSelectedLanguage and
                // moves the checkmark.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters with the same key and instance used in onCreate, so the notification center
        // no longer calls into this screen.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(
                MiLABXDataManager.Notifications.SharedPreferencesDidChangedNotification.toString(),
                mObserver_SharedPreferencesDidChangedNotification);

        SystemUtils.GC();
    }

    class LanguageFragmentListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMachineReadableList.length;
        }

        @Override
        public Object getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View cell, ViewGroup parent) {
            // Inflates a cell only when the list view has none to recycle. Otherwise the recycled
            // cell is refilled below.
            if (cell == null) {
                try {
                    LayoutInflater inflater = LayoutInflater.from(MiLABXSupportedLanguagesActivity.this);
                    cell = inflater.inflate(R.layout.listview_item_custom_layout, null);
                } catch (Exception ex) {

                }
            }

            TextView titleLabel = (TextView) cell.findViewById(R.id.titleLabel);
            TextView detailsLabel = (TextView) cell.findViewById(R.id.detailsLabel);
            ImageView accessoryImageView = (ImageView) cell.findViewById(R.id.accessoryImageView);

            // Only the row whose code exactly equals the current language gets the checkmark.
            // Every other row's image is cleared, since recycled cells may still carry one.
            if (mMachineReadableList[position].compareTo(Language.sSelectedLanguage) == 0) {
                accessoryImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.theme_light_gray_checkmark));
            } else {
                accessoryImageView.setImageDrawable(null);
            }

            // The code is passed to Locale as a language name. If Java returns the code itself as
            // the display name, the text before the first "-" is used instead. Example: "pt-BR"
            // gives display name "pt-br", which matches ignoring case, so "pt" is shown as
            // Portuguese in the device language.
            Locale locale = new Locale(mMachineReadableList[position]);
            String titleText = locale.getDisplayName();
            if (titleText.toLowerCase().compareTo(
                    mMachineReadableList[position].toLowerCase()) == 0) {
                String[] list = mMachineReadableList[position].split("-");
                titleText = new Locale(list[0]).getDisplayName();
            }
            titleLabel.setText(titleText);
            // The detail line shows the entry with the same index from the human-readable array.
            detailsLabel.setText(mHumanReadableList[position]);

            return cell;
        }
    }
}
