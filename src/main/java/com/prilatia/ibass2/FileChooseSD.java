/*
 * Lets the user pick a folder starting two levels above the external storage folder, for example
 * /storage when that folder is /storage/emulated/0, so other volumes mounted beside it can be
 * reached. It works like FileChoose: showDirectory lists the sorted subfolders of currentDir
 * between a Parent Directory entry and a New Folder entry, taps are routed by icon string, and
 * listing waits until the five runtime permissions are held. It differs in three ways. It lists
 * only readable, non-empty subfolders, it stops at a folder named "storage", and it always returns
 * the chosen folder plus "/BrainFriend/" as "GetPath".
 */
package com.prilatia.ibass2;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.FileChooseSDFolderListener;
import unnamed.FileChooseSDListener;
import unnamed.FileItem;
import unnamed.FileItemAdapter;
import unnamed.FolderCreateListener;
import unnamed.NewFolderDialog;
import unnamed.PermissionHelper;

public class FileChooseSD extends ListActivity implements FolderCreateListener {

	/**
	 * The folder on screen, and the base for returnSelection and onCreateFolder.
	 */
	private File currentDir;
	private FileItemAdapter adapter;

	// Accessors used by the dialog button listeners.
	public static File getCurrentDir(FileChooseSD instance) {
		return instance.currentDir;
	}

	public static File setCurrentDir(FileChooseSD instance, File dir) {
		instance.currentDir = dir;
		return dir;
	}

	public static void returnSelectionOf(FileChooseSD instance, String result) {
		instance.returnSelection(result);
	}

	private void showDirectory(File dir) {
		// A null result from listFiles() makes the loop throw; the empty catch then leaves just
		// the two fixed entries.
		File[] dirs = dir.listFiles();

		this.setTitle("Current Dir: " + dir.getName());
		List<FileItem> dir_result = new ArrayList<FileItem>();
		List<FileItem> file_result = new ArrayList<FileItem>();

		try {
			for (File file : dirs) {
				Date lastModDate = new Date(file.lastModified());
				DateFormat formater = DateFormat.getDateTimeInstance();
				String date_modify = formater.format(lastModDate);
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					String num_item = String.valueOf(files != null ? files.length : 0);
					// Labels follow FileChoose: "1 item", "3 items". In practice "0 items" never
					// shows, because empty folders are skipped below.
					String formated_num_item = (num_item.equalsIgnoreCase("1")) ?
						num_item + " item" : num_item + " items";
					// Only non-empty directories are listed.
					if (files != null)
					if (files.length > 0)
						dir_result.add(new FileItem(file.getName(), formated_num_item,
							date_modify, file.getAbsolutePath(), "directory_icon1"));
				}
			}
		} catch (Exception e) {

		}
		Collections.sort(dir_result);
		Collections.sort(file_result);
		dir_result.addAll(file_result);

		// No parent entry appears in a folder named "storage", the root this browser starts from;
		// anywhere else it is inserted at index 0.
		if (!dir.getName().equalsIgnoreCase("storage"))
			dir_result.add(0, new FileItem("Parent Directory", "", "",
				dir.getParent(),  "arrow"));

		// The "select_button" icon is what onListItemClick matches to ask for a folder name.
		dir_result.add(new FileItem("New Folder", "", "", dir.getPath(), "select_button"));

		adapter = new FileItemAdapter(this, R.layout.activity_file_choose, dir_result);
		this.setListAdapter(adapter);
        // Height is fixed at 600 pixels, against 650 in FileChoose.
        this.getWindow().setLayout(LayoutParams.WRAP_CONTENT, 600);
	}

	private void returnSelection(String dirname) {
		Intent intent = new Intent();
        // For example, currentDir /storage with "sdcard1" gives /storage/sdcard1/BrainFriend/.
        intent.putExtra("GetPath", currentDir.toString() + "/" + dirname + "/BrainFriend/");
        setResult(RESULT_OK, intent);
        finish();
	}

	// Makes the named folder in the current folder and lists that folder again.
	@Override
	public void onCreateFolder(String name) {
		// mkdirs() also makes missing parents. A freshly made empty folder is then hidden by
		// showDirectory's non-empty filter.
		new File(currentDir, name).mkdirs();
		showDirectory(currentDir);
	}

	public static void showDirectoryOf(FileChooseSD instance, File result) {
		instance.showDirectory(result);
	}

    /**
     * When all five are granted it also lists currentDir, so a true result means the list is
     * shown.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            int p1 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int p2 = checkSelfPermission(Manifest.permission.INTERNET);
            int p3 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int p4 = checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            int p5 = checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
            if ((p1 == PackageManager.PERMISSION_GRANTED) &&
                    (p2 == PackageManager.PERMISSION_GRANTED) &&
                    (p3 == PackageManager.PERMISSION_GRANTED) &&
                    (p4 == PackageManager.PERMISSION_GRANTED) &&
                    (p5 == PackageManager.PERMISSION_GRANTED)) {
                showDirectory(currentDir);
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Below API 23 it lists the folder directly. On 23 and up the list comes from
     * hasAllPermissions, or from onRequestPermissionsResult after a request with code 1.
     */
    public boolean ensurePermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (hasAllPermissions())
                return true;
            PermissionHelper.requestPermissions(this, new String[]
                    {
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, 1);
            return false;
        } else {
            showDirectory(currentDir);
            return true;
        }
    }


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Two getParent() steps: /storage/emulated/0 becomes /storage/emulated, then /storage,
		// which matches the "storage" stop in showDirectory.
		this.currentDir = new File(Environment.getExternalStorageDirectory().getParent());
        this.currentDir = new File(this.currentDir.getParent());
        // Runs after currentDir is set, since it may list that folder at once.
        ensurePermissions();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FileItem item = adapter.getFileItem(position);

		// Icon strings from showDirectory decide the action: move up, open the folder dialog, or
		// ask for a new folder name.
		if (item.getIcon().equalsIgnoreCase("arrow")) {
			currentDir = new File(item.getPath());
			showDirectory(currentDir);

		} else if (item.getIcon().equalsIgnoreCase("directory_icon1")) {
			android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this, R.style.CustomDialog);
			dialog.setTitle("Selected Folder: " + item.getTitle());
			dialog.setMessage("Select \"Use Directory\" to store BrainFriend content in the current folder");
			// Both listeners receive this activity and the tapped item.
			dialog.setNegativeButton("Open", new FileChooseSDFolderListener(this, item));
			dialog.setPositiveButton("Use Directory", new FileChooseSDListener(this, item));
			android.app.AlertDialog dirDialog = dialog.create();
			dirDialog.show();

		} else if (item.getIcon().equalsIgnoreCase("select_button")) {
			NewFolderDialog fm = NewFolderDialog.newInstance();
			fm.show(getFragmentManager(), "NameDialog");

		}

	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // As in FileChoose, only code 1 is handled, and the folder is listed by
                // hasAllPermissions and again here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && hasAllPermissions()) {
                    showDirectory(currentDir);
                } else {
                    Toast.makeText(this,
                            "You do not have enough permissions to start BrainFriend." , Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

}
