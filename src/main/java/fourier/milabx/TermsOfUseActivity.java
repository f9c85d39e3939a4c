/*
 * Shows the terms of use as a list built from a string-array resource. Each entry fills one row:
 * text before '#' goes to the title and the text after it to the details, which are hidden for
 * entries without '#'. On the accept click it stores displayTermsOfConditions as false in the
 * "milab" preferences, opens the splash screen and finishes.
 */
package fourier.milabx;

import android.app.Activity;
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

public class TermsOfUseActivity extends Activity {

    ListView mListView;
    TermsOfUseListAdapter mAdapter;
    String[] mDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);

        mDataSource = getResources().getStringArray(R.array.terms_of_use_content);
        mListView = (ListView) findViewById(R.id.listViewTermsOfUse);

        mAdapter = new TermsOfUseListAdapter();
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Saves the flag, then starts the splash and finishes, so Back does not return to the terms.
     */
    public void onClick(View view){

        SharedPreferences sprefs = getSharedPreferences("milab", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sprefs.edit();

        editor.putBoolean("displayTermsOfConditions", false).apply();
        editor.commit();

        startActivity(new Intent(this, MiLABXSplashActivity.class));
        finish();
    }

    class TermsOfUseListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Yields an empty list when the resource array was not loaded.
            return (mDataSource != null) ? mDataSource.length : 0;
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
            View view = convertView;

            // Inflates only when no recycled row is available; recycled rows are reused as they
            // are.
            if(null == view){
                try{
                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    view = inflater.inflate(R.layout.layout_terms_of_use_row, null);
                } catch (Exception e){}
            }

            TextView title = (TextView) view.findViewById(R.id.title);
            TextView details = (TextView) view.findViewById(R.id.details);

            // each entry is "title#details", or just a title
            String itemContent = mDataSource[position];
            // Example: "Privacy#Data is stored" gives title "Privacy" and details "Data is
            // stored". Text after a second '#' is dropped. "Title#" splits to one element because
            // trailing empty strings are removed, so it shows whole as a title.
            String[] itemContentArray = itemContent.split("#");

            if( itemContentArray != null && itemContentArray.length > 1 ){
                // Visibility is set back explicitly because a recycled row may have had its
                // details hidden.
                details.setVisibility(View.VISIBLE);
                title.setText(itemContentArray[0]);
                details.setText(itemContentArray[1]);
            } else {
                title.setText(itemContent);
                details.setVisibility(View.GONE);
            }
            return view;
        }

        class ViewHolder{
            View contentView;
        }
    }

}
