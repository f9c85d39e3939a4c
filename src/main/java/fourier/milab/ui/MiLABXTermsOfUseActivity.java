/*
 * Shows the terms of use as a list, one row per entry of the terms_of_use_content string array.
 * Each entry may hold a title and a details part separated by '#'. Accepting stores that the terms
 * no longer need showing and replaces this screen with the splash screen.
 */
package fourier.milab.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fourier.milab.ui.common.data.preferences.language.Language;

public class MiLABXTermsOfUseActivity extends MiLABXBaseActivity {

    ListView mListView;
    String []mDataSource;
    TermsOfUseListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milabx_terms_of_use);
        mDataSource = getResources().getStringArray(R.array.terms_of_use_content);
        mListView = (ListView)findViewById(R.id.listViewTermsOfUse);
        mAdapter = new TermsOfUseListAdapter();
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
    }


    /**
     * Writes displayTermsOfConditions as false to the preferences file named by key_shared_prefs,
     * then starts the splash screen and finishes this one.
     */
    public void onClick(View V){
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.key_shared_prefs), MODE_PRIVATE);
        SharedPreferences.Editor editor= sharedPref.edit();
        editor.putBoolean("displayTermsOfConditions", false).apply();
        editor.commit();
        Intent main = new Intent(this, MiLABXSplashActivity.class);
        startActivity(main);
        finish();
    }

    class TermsOfUseListAdapter extends BaseAdapter {

        class ViewHolder{
            View contentView;

        }

        @Override
        public int getCount() {
            // Zero rows while the array has not been loaded.
            return mDataSource != null ? mDataSource.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mDataSource[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new row is inflated only when none is supplied.
            if (convertView == null) {
                try {
                    convertView = LayoutInflater.from(getApplicationContext()).
                            inflate(R.layout.layout_terms_of_use_row, null);
                } catch (Exception e) {
                }
            }
            TextView title = (TextView)convertView.findViewById(R.id.title);
            TextView details = (TextView)convertView.findViewById(R.id.details);

            String data  = mDataSource[position];
            // An entry such as Data use#Readings stay local gives title Data use and details
            // Readings stay local, and text after a second '#' is not shown. An entry with no '#'
            // fills only the title and hides the details view.
            String []splits = data.split("#");
            if(splits == null || splits.length <= 1){//if there is no details part
                details.setVisibility(View.GONE);
                title.setText(data);
            }else{
                details.setVisibility(View.VISIBLE);
                title.setText(splits[0]);
                details.setText(splits[1]);
            }

            return convertView;
        }
    }
}
