/*
 * Chooses where the app's content goes and starts its download, with the whole flow run through
 * dialogs. onCreate checks for a raw "setup" resource and shows either the package-choice dialog
 * or the install-path dialog. If a config.ini already exists under the device storage path, either
 * dialog is skipped and BrainFriendMobile starts with the file's first line as its "location"
 * extra. Storage paths come from parsing the output of the shell "mount" command (findSdcardPaths,
 * then filterSdcardPaths) or from the Context storage directories. Helper listener and task
 * classes get this activity and reach its private download URL and progress dialog through the
 * static accessors.
 */
package com.prilatia.ibass2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

import unnamed.LocationCheckListener;
import unnamed.RadioDownloadListener;
import unnamed.RadioDownloadAltListener;
import unnamed.OpenLocationListener;
import unnamed.NoOpClickListener;
import unnamed.DismissDialogListener;
import unnamed.SetupDownloadTask;
import unnamed.AlertActionListener;
import unnamed.StartActivityListener;
import unnamed.DownloadAsyncTask;

public class AlertDialog extends Activity {
    /**
     * Log tag for the verbose path messages in getSdcardLocation and getDeviceStoragePath.
     */
    private final String logTag = "BrainFriend";
    public int checkedId;
    public String packageUrl = "";
    Context appContext = this;
    public String basePath = "";
    /**
     * Created only by onCreateDialog for id 0, so it stays null until that dialog has been
     * requested; updateDownloadProgress and getProgressDialog both depend on it.
     */
    private ProgressDialog downloadDialog;
    /**
     * Default base URL; startDownloadThread replaces it before starting the setup thread, and
     * getDownloadUrl hands it to other classes.
     */
    private String downloadUrl = "http://www.downloads.example/tmp/";
    private Context dialogContext = this;
    public RadioButton installRadio;
    public TextView pathText;
    public RadioGroup locationGroup;
    /**
     * Filled from the folder chosen in ExplorerMain, delivered through onActivityResult.
     */
    String selectedLocation;

    /**
     * Returns the app data folder on the last external sdcard path found,
     * or an empty string when there is none
     * */
    public String getSdcardLocation(boolean changeToLollipopStorage) {

        // The flag is passed on to filterSdcardPaths, where true rewrites "/mnt/media_rw/"
        // prefixes to "/storage/".
        HashSet<String> sdPaths = findSdcardPaths(changeToLollipopStorage);

        String file = "";

        if (sdPaths.toArray().length > 0) {
            try {
                // Each pass overwrites file, so only the path visited last survives, and HashSet
                // iteration order decides which one that is; {"/storage/sdcard1"} yields
                // "/storage/sdcard1/Android/data/" plus the package name.
                for (Object path : sdPaths.toArray()) {
                    File dir = new File(path.toString());
                    file = dir.getAbsolutePath() + "/Android/data/" + getPackageName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.v(logTag, "sdcard location is ==> " + file);

        return file;

    }

    /**
     * Shows the installation path selection dialog
     * */
    public void showLocationDialog() {
        View view = LayoutInflater.from(dialogContext).inflate(R.layout.location_dialog, null);

        pathText = (TextView) view.findViewById(R.id.textpath);

        android.app.AlertDialog.Builder alertboxBuilder = new android.app.AlertDialog.Builder(
                dialogContext);
        alertboxBuilder.setTitle("Select Installation Path");

        String defaultSaveLocation = getDeviceStoragePath();

        // Starts with the device storage path; onActivityResult replaces the text once a folder is
        // picked in the explorer.
        pathText.setText(defaultSaveLocation);
        alertboxBuilder.setView(view);
        alertboxBuilder.setCancelable(false);
        alertboxBuilder.setIcon(R.drawable.bficon);

        locationGroup = (RadioGroup) view.findViewById(R.id.locationgroup);

        locationGroup.setOnCheckedChangeListener(new LocationCheckListener(this));
        alertboxBuilder
                .setNegativeButton("Cancel", new NoOpClickListener(this))
                .setPositiveButton("Install", new OpenLocationListener(
                        this));
        android.app.AlertDialog alert = alertboxBuilder.create();

        // getDeviceStoragePath already ends with "/", so "files/config.ini" is appended straight
        // to it.
        String configPath = getDeviceStoragePath() + "files/config.ini";

        Log.v("Storage: ", configPath);
        File configFile = new File(configPath);

        // No saved config means a first run, so the path dialog is shown; otherwise the dialog is
        // never shown and the stored location is passed on instead.
        if (!configFile.exists()) {
            alert.show();
        } else {
            BufferedReader theReader;
            try {
                theReader = new BufferedReader(new FileReader(configPath));
                Intent i = new Intent(this, BrainFriendMobile.class);
                try {
                    String line = theReader.readLine();
                    // An empty config file makes readLine return null, so the "location" extra is
                    // null.
                    i.putExtra("location", line);
                } finally {
                    theReader.close();
                }

                this.startActivity(i);
            } catch (Exception e) {
            }

        }

    }

    /**
     * Static accessor that gives code outside this class read access to the private downloadUrl.
     */
    public static String getDownloadUrl(AlertDialog alertDialog) {
        return alertDialog.downloadUrl;
    }

    /**
     * Keeps only external sdcard mount points from a second "mount" run, comparing each line
     * against every path in inPaths; an empty inPaths always gives an empty result.
     */
    public static HashSet<String> filterSdcardPaths(HashSet<String> inPaths, boolean changeParentToStorage) {
        HashSet<String> finalList = new HashSet<String>();

        Object[] str = inPaths.toArray();
        String theMountPoints = "";
        try {
            ProcessBuilder cmd;

            String[] args = { "mount" };

            cmd = new ProcessBuilder(args);

            cmd.redirectErrorStream(true);

            Process process = cmd.start();
            // The command must finish before its output is read; the output is then gathered in
            // 1024-byte chunks and joined into one string.
            process.waitFor();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            int n;
            while ((n = in.read(re)) != -1) {
                theMountPoints = theMountPoints + new String(re, 0, n);
            }
            in.close();
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        String[] mountLines = theMountPoints.split("\n");

        String handSetLocation = Environment.getExternalStorageDirectory()
                .toString();

        for (String line : mountLines) {
            // Lines mentioning "asec" are skipped in both mount parsers.
            if (line.toLowerCase(Locale.UK).contains("asec")) {
                continue;
            }

            for (Object item : str) {
                String base = item.toString();

                if (changeParentToStorage) {
                    // With the flag set, "/mnt/media_rw/sdcard1" becomes "/storage/sdcard1" before
                    // it is compared and added.
                    base = item.toString().replaceAll("/mnt/media_rw/", "/storage/");
                }

                // skip the built-in storage and vold mounts
                if (!line.contains(handSetLocation)
                        && !line.toLowerCase(Locale.UK).contains("vold")) {
                    if (line.toLowerCase(Locale.UK).contains("/storage/")
                            && line.toLowerCase(Locale.UK).contains("/sdcard")) {
                        String[] elements = line.split(" ");
                        for (String element : elements) {
                            // A token is kept when it is an absolute path with "/sdcard" in it
                            // that does not already contain base.
                            if (element.startsWith("/")
                                    && element.contains("/sdcard")
                                    && !element.contains(base)) {
                                if (changeParentToStorage) {
                                    // In rewrite mode the rewritten base is stored instead of the
                                    // matched token.
                                    element = base;
                                }
                                finalList.add(element);
                            }
                        }
                    }
                }
            }
        }

        return finalList;
    }

    public static void startDownload(AlertDialog alertDialog, String urlString, String basePath) {
        alertDialog.downloadFiles(urlString, basePath);

    }
    /**
     * Static accessor for the progress dialog; it returns null until onCreateDialog(0) has run.
     */
    public static ProgressDialog getProgressDialog(AlertDialog alertDialog) {
        return alertDialog.downloadDialog;
    }

    /**
     * This returns the list of external storage paths
     * */
    public static HashSet<String> findSdcardPaths(boolean changeParentToStorage) {
        HashSet<String> paths = new HashSet<String>();
        String theMountPoints = "";
        try {
            ProcessBuilder cmd;

            String[] args = { "mount" };

            cmd = new ProcessBuilder(args);

            cmd.redirectErrorStream(true);

            Process process = cmd.start();
            process.waitFor();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            int n;
            while ((n = in.read(re)) != -1) {
                theMountPoints = theMountPoints + new String(re, 0, n);
            }
            in.close();
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        String[] mountLines = theMountPoints.split("\n");

        for (String line : mountLines) {

            if (line.toLowerCase(Locale.UK).contains("asec")) {
                continue;
            }

            // Case-insensitive match for vold-managed lines that name one of the listed
            // filesystems and contain "rw" after it.
            if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                Log.v("location", line);
                String[] elements = line.split(" ");
                for (String element : elements) {
                    // Takes absolute "/sdcard" paths from the line but drops the vold block device
                    // token, so a line like "/dev/block/vold/x /mnt/media_rw/sdcard1 vfat rw"
                    // gives "/mnt/media_rw/sdcard1".
                    if (element.startsWith("/")
                            && element.contains("/sdcard")
                            && !element.toLowerCase(Locale.UK).contains(
                            "vold")) {
                        paths.add(element);
                    }
                }
            }
        }

        return filterSdcardPaths(paths, changeParentToStorage);
    }

    /**
     * Starts the download task, or shows an alert when there is no network
     * */
    private void downloadFiles(String urlString, String basePath) {
        // When offline the method stops at an alert with a single OK button and no task is
        // started.
        if (!isNetworkAvailable()) {
            android.app.AlertDialog.Builder alertboxBuilder = new android.app.AlertDialog.Builder(
                    this);

            final android.app.AlertDialog alertDialog = alertboxBuilder.create();
            alertDialog.setTitle("Network Alert");
            alertDialog
                    .setMessage("No Internet access detected. Please check your network connection");

            alertDialog
                    .setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DismissDialogListener(this, alertDialog));

            alertDialog.show();
            return;
        }

        // Reached only when mobile or Wi-Fi is connected. The task receives urlString and
        // basePath in that order.
        new DownloadAsyncTask(AlertDialog.this).execute(urlString, basePath);

    }


    /**
     * Shows the location confirmation select dialog
     * */
    public void showConfirmDialog(Intent intent, String location) {
        android.app.AlertDialog.Builder alertboxBuilder = new android.app.AlertDialog.Builder(
                dialogContext);
        alertboxBuilder.setTitle("Confirm selection..");
        alertboxBuilder.setMessage("Storage Location: " + "\n\n" + location
                + "\n");
        alertboxBuilder.setCancelable(false);
        alertboxBuilder.setIcon(R.drawable.bficon);

        // Confirm passes the prepared intent to StartActivityListener; Cancel goes to
        // AlertActionListener.
        alertboxBuilder
                .setPositiveButton("Confirm", new StartActivityListener(
                        this, intent))
                .setNegativeButton("Cancel", new AlertActionListener(this));

        android.app.AlertDialog alert = alertboxBuilder.create();
        alert.show();
    }

    public void startDownloadThread(String urlString, String basePath) {
        // basePath is expected to end with a separator: "/data/x/" gives "/data/x/tmp".
        String destDir = basePath + "tmp";
        // Stored before the thread starts, so helpers reading getDownloadUrl see the new URL.
        this.downloadUrl = urlString;
        (new Thread(new SetupDownloadTask(this, destDir, basePath))).start();
    }

    /**
     * Checks for network connection availability
     * */
    public Boolean isNetworkAvailable() {
        Boolean available = false;

        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Only the mobile and Wi-Fi network types are checked, and either one being CONNECTED
        // counts; no other network type can make this true.
        if ((mobileInfo != null && mobileInfo
                .getState() == NetworkInfo.State.CONNECTED)
                || (wifiInfo != null && wifiInfo
                .getState() == NetworkInfo.State.CONNECTED)) {
            available = true;

        } else {
            available = false;
        }

        return available;
    }

    /**
     * Returns the app storage directory without its trailing "files"
     * folder, creating it when missing.
     * */
    public String getDeviceStoragePath() {
        String ctx = getAppStorageDir().toString();
        String file = ctx + "/";

        // Removes the trailing "files" folder: ".../Android/data/pkg/files" plus "/" becomes
        // ".../Android/data/pkg/". String.replace changes every "/files/" in the path, not just
        // the last one.
        String path = file.replace("/files/", "/");


        if (!path.isEmpty()) {
            try {
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Log.v(logTag, "device storage location is ==> " + path);

        return path;
    }

    /**
     * This determines the final file location used to store app contents.
     * */
    public String getInstallPath() {
        String file = "";

        // Tries the mount paths as found first, then the "/storage/" rewrite only when the first
        // attempt finds nothing.
        String sdpath = this.getSdcardLocation(false);


        if (sdpath.length() == 0) {
            sdpath = this.getSdcardLocation(true);
        }



        if (!sdpath.isEmpty()) {
            File externalFilesDir = new File(sdpath);
            file = externalFilesDir.getAbsolutePath();
            // Make sure the location exists!!!!
            try {
                File dir = new File(file);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The result always ends with "/", so when no sdcard is found the method returns "/"
        // alone.
        return file + "/";
    }

    /**
     * Returns a file object with valid path to access application storage
     * */
    public File getAppStorageDir() {
        Context context = getApplicationContext();
        File tempFile;

        // Use external storage when it is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // With a null type, getExternalFilesDir gives the app's root external files folder.
            tempFile= context.getExternalFilesDir(null);
        } else {
            tempFile= context.getFilesDir();
        }

        return new File(tempFile.toString());
    }

    /**
     * Checks whether the raw setup resource file is available or not.
     * */
    public boolean hasSetupResource() {
        String packName = dialogContext.getPackageName();
        String thePath = packName + ":raw/setup";
        // getIdentifier returns 0 when no raw resource named "setup" exists, so any positive id
        // means it is bundled.
        int resource = getResources().getIdentifier(thePath, null, null);
        boolean flag;
        if (resource > 0) {
            flag = true;
        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Shows access denied custom dialog
     * */
    public void showAccessDenied() {
        android.app.AlertDialog.Builder alertboxBuilder = new android.app.AlertDialog.Builder(
                dialogContext);
        alertboxBuilder.setTitle("Access Denied!");

        String theMsg = "Access Denied!" + "\n\n";

        theMsg +="BrainFriend content must be stored in the \"Android\" folder; " + "\n\n";

        alertboxBuilder.setMessage(theMsg);
        alertboxBuilder.setCancelable(false);
        alertboxBuilder.setIcon(R.drawable.bficon);

        alertboxBuilder.setNeutralButton("OK", new AlertActionListener(this));

        android.app.AlertDialog alert = alertboxBuilder.create();
        alert.show();
    }

    public void getfile(View view) {
        Intent intent = new Intent(this, ExplorerMain.class);
        // Request code 1 is the one onActivityResult checks before reading the chosen location.
        this.startActivityForResult(intent, 1);
    }

    public void showInstallDialog() {
        View view = LayoutInflater.from(dialogContext).inflate(
                R.layout.custom_dialog, null);

        // Create a Builder.
        android.app.AlertDialog.Builder alertboxBuilder = new android.app.AlertDialog.Builder(
                dialogContext);
        alertboxBuilder.setTitle("SELECT PREFERRED PACKAGE");
        // Set the popup to the layout.
        alertboxBuilder.setView(view);
        alertboxBuilder.setIcon(R.drawable.bficon);

        // Both buttons receive the inflated view so their listeners can read the radio selection
        // in it.
        alertboxBuilder
                .setNegativeButton("Install in Device",
                        new RadioDownloadAltListener(this, view))
                .setPositiveButton("Install in SD Card",
                        new RadioDownloadListener(this, view));

        android.app.AlertDialog alert = alertboxBuilder.create();

        // Same skip-the-dialog check as in showLocationDialog, but the path string here starts
        // with "/".
        String configPath = getDeviceStoragePath() + "/files/config.ini";

        File configFile = new File(configPath);

        if (!configFile.exists()) {
            alert.show();
        } else {
            BufferedReader theReader;
            try {
                theReader = new BufferedReader(new FileReader(configPath));
                Intent i = new Intent(this, BrainFriendMobile.class);
                try {
                    String line = theReader.readLine();
                    i.putExtra("location", line);
                } finally {
                    theReader.close();
                }

                this.startActivity(i);
            } catch (Exception e) {
            }

        }

    }

    public void updateDownloadProgress(int progressValue) {
        // Callers must have triggered onCreateDialog(0) first; the dialog's maximum is 100, so
        // values act as percentages.
        this.downloadDialog.setProgress(progressValue);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            selectedLocation = data.getStringExtra("location");
            // Relies on pathText having been set by showLocationDialog.
            pathText.setText(selectedLocation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_alert_dialog);

        // A bundled "setup" resource leads straight to choosing an install folder; without it the
        // user first picks a package and a device or SD card target.
        if (!hasSetupResource()) {
            showInstallDialog();
        } else {

            showLocationDialog();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0: {
                // The only dialog id handled; any other id returns null. The dialog cannot be
                // cancelled and is shown as soon as it is created.
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setCancelable(false);
                downloadDialog.setMessage("File Downloading...");
                downloadDialog
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setMax(100);
                downloadDialog.show();
                dialog = downloadDialog;
            }
            break;
            default:
                dialog = null;
        }

        return dialog;
    }

}
