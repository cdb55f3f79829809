/*
 * Lists the .mp4 files in the app's internal files directory and lets the user pick or delete one.
 * Picking a row returns RESULT_OK with the file name and the windowIndex the caller passed in, so
 * the caller knows which window should use it; back returns RESULT_CANCELED. Each row's delete
 * button asks for confirmation, deletes the file from disk and only then drops it from the list.
 */
package com.elretec.NVSSClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class RecordFilesActivity extends AppCompatActivity {
    /**
     * Files in the order listFiles returned them; row positions index this list.
     */
    private List<File> arrayForFile = new ArrayList<File>();

    private ListView listView;
    private ListViewAdapter listViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_files);

        final int windowIndex = getIntent().getIntExtra("windowIndex", 0);

        File[] files = this.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                // The suffix check is case-sensitive, so a name ending in .MP4 is left out.
                if (s.endsWith(".mp4")) {
                    return true;
                }

                return false;
            }
        });

        for (int i=0; i<files.length; i++) {
            arrayForFile.add(files[i]);
        }

        listView = (ListView)findViewById(R.id.listView);
        listViewAdapter = new ListViewAdapter();
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = getIntent();
                // Echoes the caller's windowIndex, or 0 when none was passed.
                intent.putExtra("windowIndex", windowIndex);
                intent.putExtra("fileName", arrayForFile.get(i).getName());

                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public void onClickBack(View view) {
        Intent intent = getIntent();
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    public class ListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return arrayForFile.size();
        }

        @Override
        public Object getItem(int i) {
            return arrayForFile.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View v = view;

            if (null == view) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.cell_channel, null);
            }

            TextView textViewName = (TextView) v.findViewById(R.id.name);
            textViewName.setText(arrayForFile.get(position).getName());

            // cell_channel is shared with the channel lists; its select button and switch are
            // hidden here.
            ImageButton imageButtonSelect = (ImageButton) v.findViewById(R.id.select);
            imageButtonSelect.setVisibility(View.GONE);

            ImageButton imageButtonDelete = (ImageButton) v.findViewById(R.id.delete);
            imageButtonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The negative button carries the Yes label and performs the delete; the
                    // positive button carries No and only dismisses the dialog.
                    new AlertDialog.Builder(RecordFilesActivity.this)
                            .setTitle(R.string.LocalPlayback_Title)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(getApplication().getString(R.string.LocalPlayback_AlertMessage) + arrayForFile.get(position).getName())
                            .setNegativeButton(R.string.LocalPlayback_AlertYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Rebuilds the path from the files directory and the name,
                                    // which points at the same file the list holds.
                                    File file = new File(getFilesDir().getAbsolutePath() + "/" + arrayForFile.get(position).getName());
                                    if (file.delete()) {
                                        // The entry is removed only when deletion succeeded;
                                        // re-setting the adapter rebinds every row so each delete
                                        // listener captures its new position.
                                        arrayForFile.remove(position);
                                        listView.setAdapter(listViewAdapter);
                                    }
                                }
                            })
                            .setPositiveButton(R.string.LocalPlayback_AlertNo, null).show();
                }
            });

            Switch switchEnable = (Switch) v.findViewById(R.id.switchEnable);
            switchEnable.setVisibility(View.GONE);

            return v;
        }
    }
}
