/*
 * Settings screen with a left sliding function menu and a two-row settings list. The menu's list
 * starts other screens through FunctionMenuAdapter and finishes this one, except at position 7,
 * which just slides the menu closed. The settings list shows the app's version name in row 0 and
 * the current language in row 1. Tapping row 1 opens SelectLanguageActivity, which comes back here
 * after storing a new language in NVSSClient.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SystemSettingActivity extends AppCompatActivity {

    private ListView listView = null;
    private ListViewAdapter listViewAdapter = null;

    private SlidingMenu slidingMenu = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);

        //左侧菜单
        slidingMenu = new SlidingMenu(this);
        // The menu slides in from the left and can be dragged open from anywhere on the screen.
        // Its shadow width and behind offset come from dimension resources.
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidthRes(R.dimen.slidingMenu_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        // The menu is attached to the activity content and its layout is set before the
        // findViewById below, so listViewFunction can be found through the activity.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.function_menu_left);

        ListView listViewFunction = (ListView) findViewById(R.id.listViewFunction);
        // Final so the click listener can ask the adapter which activity class belongs to a tapped
        // position.
        final FunctionMenuAdapter functionMenuAdapter = new FunctionMenuAdapter(this);
        listViewFunction.setAdapter(functionMenuAdapter);
        listViewFunction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // item 7 is this settings screen itself
                if (7 != position) {
                    Intent activity = new Intent(SystemSettingActivity.this, functionMenuAdapter.getActivity(position));
                    startActivity(activity);

                    // Finishing right after the start swaps screens instead of stacking them.
                    finish();
                } else {
                    slidingMenu.showContent();
                }
            }
        });

        //设置内容
        listView = (ListView) findViewById(R.id.listView);

        listViewAdapter = new ListViewAdapter();
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only row 1, the language row, reacts to a tap; a tap on the version row does
                // nothing.
                switch (position) {
                    case 1: {
                        Intent activity = new Intent(SystemSettingActivity.this, SelectLanguageActivity.class);
                        startActivity(activity);
                    }
                    break;
                }
            }
        });
    }

    //侧滑菜单
    public void onClickMenu(View view) {
        // Opens the menu if it is hidden and hides it if it is shown. Public with a View parameter
        // so it can serve as a layout click handler.
        slidingMenu.toggle();
    }

    public class ListViewAdapter extends BaseAdapter {

        public int getCount() {
            return 2;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when none is recycled. Each position then fills its own
            // texts in the shared cell layout.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) SystemSettingActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.cell_system_setting, null);
            }

            switch (position) {
                case 0: {
                    TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                    textViewName.setText(SystemSettingActivity.this.getString(R.string.SystemSetting_Software_Version));

                    TextView textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
                    textViewContent.setText(getVersionName(SystemSettingActivity.this));

                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    // The version row hides its image, since tapping this row leads nowhere.
                    imageView.setVisibility(View.GONE);
                }
                break;
                case 1: {
                    TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                    textViewName.setText(SystemSettingActivity.this.getString(R.string.SystemSetting_Language_Set));

                    TextView textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
                    // Maps the stored language code to the same title strings that
                    // SelectLanguageActivity shows in its rows. A code outside these four leaves
                    // the content text as it was.
                    switch (NVSSClient.getInstance().getLanguage(SystemSettingActivity.this)) {
                        case "en": {
                            textViewContent.setText(getString(R.string.SelectLanguage_English_Title));
                        }
                        break;
                        case "zh": {
                            textViewContent.setText(getString(R.string.SelectLanguage_Chinese_Title));
                        }
                        break;
                        case "ru": {
                            textViewContent.setText(getString(R.string.SelectLanguage_Russian_Title));
                        }
                        break;
                        case "fr": {
                            textViewContent.setText(getString(R.string.SelectLanguage_French_Title));
                        }
                        break;
                    }
                }
                break;
            }

            return convertView;
        }

        /**
         * Reads versionName for this app's own package from the package manager. If the lookup
         * throws NameNotFoundException, the trace is printed and the empty string is returned, so
         * the row shows no version.
         */
        private String getVersionName(Context context) {
            String versionName = "";
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return versionName;
        }
    }
}
