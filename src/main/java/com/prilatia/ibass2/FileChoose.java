/*
 * Lets the user pick a folder under external storage. showDirectory lists only the subfolders of
 * currentDir, sorted, with a Parent Directory entry first and a New Folder entry last. Each tap is
 * routed by the entry's icon string: move up, open a dialog for a folder, or ask for a new folder
 * name. Listing waits for runtime permissions, so onCreate sets currentDir and calls
 * ensurePermissions, and the permission callback lists the folder once access is granted. A chosen
 * folder ends in returnSelection, which hands back a "GetPath" result and finishes.
 */
package com.prilatia.ibass2;

import android.Manifest;
import android.app.ListActivity;
import android.content.Context;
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

import unnamed.FileChooseFolderListener;
import unnamed.FileChooseListener;
import unnamed.FileItem;
import unnamed.FileItemAdapter;
import unnamed.FolderCreateListener;
import unnamed.NewFolderDialog;
import unnamed.PermissionHelper;

public class FileChoose extends ListActivity implements FolderCreateListener {

	/**
	 * The folder on screen. It is also the base for returnSelection and onCreateFolder, and it
	 * moves with the Parent Directory entry and setCurrentDir.
	 */
	private File currentDir;
	/**
	 * Rebuilt by every showDirectory call; onListItemClick looks up tapped positions in it.
	 */
	private FileItemAdapter adapter;
    Context context = this;

	// Accessors used by the dialog button listeners.
	public static File getCurrentDir(FileChoose instance) {
		return instance.currentDir;
	}

	public static File setCurrentDir(FileChoose instance, File dir) {
		instance.currentDir = dir;
		return dir;
	}

	public static void returnSelectionOf(FileChoose instance, String result) {
		instance.returnSelection(result);
	}

	private void showDirectory(File dir) {
		// listFiles() returns null for an unreadable folder. The loop then throws, the empty catch
		// absorbs it, and only the Parent Directory and New Folder entries appear.
		File[] dirs = dir.listFiles();

		this.setTitle("Selected Folder: " + dir.getName());
		List<FileItem> dir_result = new ArrayList<FileItem>();
		List<FileItem> file_result = new ArrayList<FileItem>();

		try {
			for (File file : dirs) {
				Date lastModDate = new Date(file.lastModified());
				DateFormat formater = DateFormat.getDateTimeInstance();
				String date_modify = formater.format(lastModDate);
				// Only folders are added, so file_result stays empty and the merge below adds
				// nothing.
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					// A subfolder that cannot be read counts as 0 items.
					String num_item = String.valueOf(files != null ? files.length : 0);
					// Only one takes the singular form, so the labels read "0 items", "1 item",
					// "5 items".
					String formated_num_item = (num_item.equalsIgnoreCase("1")) ?
						num_item + " item" : num_item + " items";
					dir_result.add(new FileItem(file.getName(), formated_num_item,
						date_modify, file.getAbsolutePath(), "directory_icon1"));
				}
			}
		} catch (Exception e) {

		}
		// Sorting relies on FileItem's own natural order.
		Collections.sort(dir_result);
		Collections.sort(file_result);
		dir_result.addAll(file_result);

		// The parent entry is left out in a folder named "0", such as /storage/emulated/0, so
		// browsing stops at the usual storage root; any other folder gets it at index 0.
		if (!dir.getName().equalsIgnoreCase("0"))
			dir_result.add(0, new FileItem("Parent Directory", "", "",
				dir.getParent(),  "arrow"));

		// Its path is the current folder, and its icon "select_button" is what onListItemClick
		// matches to open the name dialog.
		dir_result.add(new FileItem("New Folder", "", "", dir.getPath(), "select_button"));

		adapter = new FileItemAdapter(this, R.layout.activity_file_choose, dir_result);
		this.setListAdapter(adapter);
        // Width follows the content; height is fixed at 650 pixels.
        this.getWindow().setLayout(LayoutParams.WRAP_CONTENT, 650);
	}

	// Returns the storage path derived from the chosen folder to the caller.
	private void returnSelection(String dirname) {
		// The suffix depends on the folder name. For example, currentDir /storage/emulated/0 with
		// "Android" gives .../Android/data/com.prilatia.ibass2/ plus the app subfolder. "data"
		// adds the package folder directly, and any other name adds only the app subfolder.
		Intent intent = new Intent();
        if (dirname.contains("sdcard")) {
            if (dirname.equalsIgnoreCase("android")) {
                intent.putExtra("GetPath", currentDir.toString() + "/" + dirname + "/android/data/com.prilatia.ibass2/BrainFriend/");
                setResult(RESULT_OK, intent);
                finish();
            } else if (dirname.equalsIgnoreCase("data")) {
                intent.putExtra("GetPath", currentDir.toString() + "/" + dirname + "/com.prilatia.ibass2/BrainFriend/");
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // This branch adds no BrainFriend subfolder and no trailing slash: currentDir /mnt
                // with "sdcard1" gives /mnt/sdcard1.
                intent.putExtra("GetPath", currentDir.toString() + "/" + dirname);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            if (dirname.equalsIgnoreCase("android")) {
                intent.putExtra("GetPath", currentDir.toString() + "/" + dirname + "/data/com.prilatia.ibass2/BrainFriend/");
                setResult(RESULT_OK, intent);
                finish();
            } else if (dirname.equalsIgnoreCase("data")) {
                intent.putExtra("GetPath", currentDir.toString() + "/" + dirname + "/com.prilatia.ibass2/BrainFriend/");
                setResult(RESULT_OK, intent);
                finish();
            } else {
                intent.putExtra("GetPath", currentDir.toString() + "/" + dirname + "/BrainFriend/");
                setResult(RESULT_OK, intent);
                finish();
            }
        }
	}

	// Makes the named folder in the current folder and lists that folder again.
	@Override
	public void onCreateFolder(String name) {
		// mkdirs() also makes any missing parents in the name, and its result is not checked, so
		// the relisting just shows whatever exists afterwards.
		new File(currentDir, name).mkdirs();
		showDirectory(currentDir);
	}

	public static void showDirectoryOf(FileChoose instance, File result) {
		instance.showDirectory(result);
	}

    /**
     * Besides checking, it lists currentDir when all five are granted, so a true result means the
     * list is already on screen.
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
     * Below API 23 it lists the folder itself. On 23 and up the listing comes from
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
		// currentDir must be set before ensurePermissions, which may list it at once.
		this.currentDir = new File(Environment.getExternalStorageDirectory().getPath());
        ensurePermissions();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions index the adapter's list, where the Parent Directory entry, when present, is
		// position 0.
		FileItem item = adapter.getFileItem(position);

		// The icon strings set in showDirectory decide the action, so changing one there means
		// changing it here too.
		if (item.getIcon().equalsIgnoreCase("arrow")) {
			currentDir = new File(item.getPath());
			showDirectory(currentDir);

		} else if (item.getIcon().equalsIgnoreCase("directory_icon1")) {
			android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this, R.style.CustomDialog);
			dialog.setTitle("Selected Folder: " + item.getTitle());
			dialog.setMessage("Select \"Use Folder\" to store BrainFriend in the current folder");
			// Both listeners receive this activity and the tapped item.
			dialog.setNegativeButton("Open", new FileChooseFolderListener(this, item));
			dialog.setPositiveButton("Use Folder", new FileChooseListener(this, item));
			android.app.AlertDialog dirDialog = dialog.create();
			dirDialog.show();

		} else if (item.getIcon().equalsIgnoreCase("select_button")) {
			// This activity implements FolderCreateListener; its onCreateFolder makes the folder
			// and lists the current folder again.
			NewFolderDialog fm = NewFolderDialog.newInstance();
			fm.show(getFragmentManager(), "NameDialog");

		}

	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 matches the request made in ensurePermissions. The first result and then
        // the full recheck decide; a missing permission shows the toast.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && hasAllPermissions()) {
                    // The folder is listed by hasAllPermissions in the condition and once more
                    // here.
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
