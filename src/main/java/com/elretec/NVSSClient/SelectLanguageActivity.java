/*
 * Shows a four-row list of languages and applies the one the user taps. The adapter fills rows 0
 * to 3 with English, Chinese, Russian and French, and the click listener maps the same positions
 * to locales, so the two switches must keep the same order. Tapping the language already stored
 * through NVSSClient just closes the screen. Any other tap stores the new language code, pushes
 * the locale into the resources and returns to SystemSettingActivity.
 */
package com.elretec.NVSSClient;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

public class SelectLanguageActivity extends AppCompatActivity {

    private ListView listView = null;
    private ListViewAdapter listViewAdapter = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);

        listView = (ListView) findViewById(R.id.listView);

        listViewAdapter = new ListViewAdapter();
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen locale is written into this configuration object, which is handed to
                // updateConfiguration below only when the language really changes.
                Resources resource = getResources();
                Configuration configuration = resource.getConfiguration();
                // Positions match the rows built in getView, and getCount is 4, so only 0 to 3
                // arrive here. Russian has no Locale constant, so its locale is built from its
                // codes.
                switch (position) {
                    case 0: {
                        configuration.locale = Locale.ENGLISH;
                    }
                    break;
                    case 1: {
                        configuration.locale = Locale.CHINESE;
                    }
                    break;
                    case 2: {
                        configuration.locale = new Locale("ru", "RU");
                    }
                    break;
                    case 3: {
                        configuration.locale = Locale.FRENCH;
                    }
                    break;
                }

                // The comparison uses only the language code. For example, row 1 gives "zh" from
                // Locale.CHINESE; if the stored language is also "zh", nothing is saved and the
                // screen closes.
                if (configuration.locale.getLanguage().equals(NVSSClient.getInstance().getLanguage(SelectLanguageActivity.this))) {
                    finish();
                } else {
                    // The code is stored before the resources are updated. SystemSettingActivity
                    // reads it back with getLanguage to label its language row, so the codes saved
                    // here ("en", "zh", "ru", "fr") must match the cases there.
                    NVSSClient.getInstance().setLanguage(configuration.locale.getLanguage(), SelectLanguageActivity.this);

                    DisplayMetrics metrics = resource.getDisplayMetrics();
                    resource.updateConfiguration(configuration, metrics);

                    Intent activity = new Intent(SelectLanguageActivity.this, SystemSettingActivity.class);
                    // CLEAR_TOP closes the activities above an existing SystemSettingActivity in
                    // the task, this one included, so the user lands back on settings.
                    activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(activity);
                }
            }
        });
    }

    /**
     * Public with a single View parameter, the signature Android's onClick layout attribute needs.
     * Closing here leaves the language unchanged.
     */
    public void onClickBack(View view) {
        finish();
    }

    public class ListViewAdapter extends BaseAdapter {

        public int getCount() {
            return 4;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is handed back. Both text views
            // are set on every call, so a reused row shows its own language.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) SelectLanguageActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.cell_select_language, null);
            }

            TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            TextView textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);

            switch (position) {
                case 0: {
                    textViewTitle.setText(getString(R.string.SelectLanguage_English_Title));
                    textViewDetail.setText(R.string.SelectLanguage_English_Detail);
                }
                break;
                case 1: {
                    textViewTitle.setText(getString(R.string.SelectLanguage_Chinese_Title));
                    textViewDetail.setText(R.string.SelectLanguage_Chinese_Detail);
                }
                break;
                case 2: {
                    textViewTitle.setText(getString(R.string.SelectLanguage_Russian_Title));
                    textViewDetail.setText(R.string.SelectLanguage_Russian_Detail);
                }
                break;
                case 3: {
                    textViewTitle.setText(getString(R.string.SelectLanguage_French_Title));
                    textViewDetail.setText(R.string.SelectLanguage_French_Detail);
                }
                break;
            }

            return convertView;
        }
    }
}
