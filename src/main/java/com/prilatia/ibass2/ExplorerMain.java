/*
 * Shows a two-entry storage menu. A tap opens FileChoose for internal storage or FileChooseSD for
 * the SD card, each for a result with request code 1. A returned "GetPath" is passed back to this
 * activity's own caller under "location", the key BrainFriendMobile.getLocation reads, and this
 * screen then finishes.
 */
package com.prilatia.ibass2;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import unnamed.IconListAdapter;

public class ExplorerMain extends ListActivity {

	/**
	 * storageNames and storageIcons pair up by index, and onListItemClick matches taps against
	 * storageNames, so keep both arrays in the same order.
	 */
	String[] storageNames = { "Internal Storage", "SD Card" };
	Integer[] storageIcons = {
		R.drawable.phone,
		R.drawable.sd
	};
	ListView listView;
	String selectedPath;

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
	    // A cancelled browse or any other request code leaves this menu open.
	    if (requestCode == 1) {
	        if (resultCode == RESULT_OK) {
        		selectedPath = data.getStringExtra("GetPath");
	            Intent intent = new Intent(ExplorerMain.this, AlertDialog.class);
	            intent.putExtra("location", selectedPath);
	            setResult(RESULT_OK, intent);
	            finish();
        	}
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explorer_main);
		IconListAdapter adapter = new IconListAdapter(this, storageNames, storageIcons);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
        this.getWindow().setTitle("Odette");

        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.height = 950;
        wmlp.width = 750;
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// The cast assumes the adapter's items are the name strings.
		String selected = (String) l.getItemAtPosition(position);
		Intent filesIntent;

		if (selected.equalsIgnoreCase(storageNames[0]))
	        filesIntent = new Intent(ExplorerMain.this, FileChoose.class);
		else if (selected.equalsIgnoreCase(storageNames[1]))
	        filesIntent = new Intent(ExplorerMain.this, FileChooseSD.class);
		else
			return;

        // Code 1 is the only one onActivityResult acts on.
        startActivityForResult(filesIntent, 1);
	}

}
