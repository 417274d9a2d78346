/*
 * Unpacks zip archives into folders for a Cordova web view and reports progress back to the page.
 * execute accepts only "dopost" with at least two arguments and hands the URL, the second argument
 * and the callback to BfAppExecRunnable on Cordova's thread pool. unpackFile and unpackArchive
 * read an archive from a file or a byte array, count its entries, then write each entry under the
 * destination folder. Every entry sends one JSON status through sendJavascript, which wraps it as
 * a JavaScript call on a kept-open callback. Entries whose canonical path would land outside the
 * destination are skipped.
 */
package com.prilatia.ibass2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BfAppExecRunnable;

/**
 * This class provides unpacking support for brainfriend content
 * */
public class BfAppPlugin extends CordovaPlugin {
    /**
     * Size of the copy buffer, 40960 bytes, used for each file entry written.
     */
    private int bufferSize = 40960;

    /**
     * This method returns the number of content items packed in
     * an archive file
     * */
    int countZipEntries(String zipPath) {

        int count = 0;
        ZipFile zipFile;

        try {
            // Opening by path reads the zip central directory, so no stream is consumed; any
            // failure, such as a missing file, gives a count of 0.
            zipFile = new ZipFile(zipPath);
            Enumeration<?> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                entries.nextElement();
                count++;

            }

            zipFile.close();
        } catch (Exception e) {
        }

        return count;
    }

    /**
     * This method returns the number of content items in a zip
     * stream
     * */
    int countZipStreamEntries(ZipInputStream zipStream) {

        int count = 0;


        if(zipStream == null) return 0;

        try{
            while(true){
                ZipEntry zipEntry = zipStream.getNextEntry();
                if(zipEntry == null) break;
                count++;
                zipStream.closeEntry();
            }

            // The stream passed in is closed here, so it cannot be used to extract; unpackArchive
            // builds a separate stream for that.
            zipStream.close();
        } catch (Exception e) {
        }

        return count;
    }

    /**
     * Sends a javascript snippet back to the web view through the callback
     * */
    public void sendJavascript(String javascript, String snippetTitle,
                               CallbackContext callbackContext) {
        // The handler stores snippetTitle, quoted as a string literal, in downloadPackageName and
        // calls downloadPackage only when the page defines it.
        String theFunc = "function(response){try{downloadPackageName="
                + JSONObject.quote(snippetTitle)
                + ";if(typeof(downloadPackage)==='function'){downloadPackage(response);}}catch(e){console.error(e.message);}}";
        // javascript is inserted as a bare expression, not a string, so it must be valid
        // JavaScript such as the JSON object text that unpackArchive sends.
        String toloadThis = "var $_bfApp_tmp_func_arg=" + javascript + ";";
        String finalFunc = "var $_bfApp_tmp_func=" + theFunc + "; " + toloadThis
                + "$_bfApp_tmp_func(JSON.stringify($_bfApp_tmp_func_arg));";


        PluginResult res = new PluginResult(PluginResult.Status.OK, "javascript:" + finalFunc);
        // Keeping the callback open lets one CallbackContext carry a message for every unpacked
        // entry.
        res.setKeepCallback(true);
        callbackContext.sendPluginResult(res);

    }

    /**
     * This is the main method responsible for unpacking archive files.
     * Nothing is unpacked unless createContainingFolder is true. When bytes
     * holds more than two bytes the archive is read from it, otherwise from
     * inputStream. Entries are written below destinationFolder and progress
     * is reported through sendJavascript.
     * */
    public boolean unpackArchive(InputStream inputStream,
                                 String destinationFolder, boolean createContainingFolder,
                                 boolean removeAfterUnzip, byte[] bytes, CallbackContext callbackContext,
                                 String bfTitle, String zipPath) {
        boolean returnValue = false;

        // When the flag is false the method does nothing and returns false.
        if (createContainingFolder) {
            try {

                ZipInputStream inStream;
                int itemCount;

                // unpackFile passes an empty array, so file-based calls take the else branch; a
                // null array throws and the method returns false.
                if (bytes.length > 2) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    BufferedOutputStream bout = new BufferedOutputStream(
                            byteArrayOutputStream);
                    bout.write(bytes);
                    bout.flush();
                    bout.close();

                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                            byteArray);

                    ZipInputStream countStream = new ZipInputStream(new BufferedInputStream(
                            byteArrayInputStream));
                    itemCount = countZipStreamEntries(countStream);

                    // A second copy of the bytes is needed because countZipStreamEntries has
                    // already consumed and closed the first stream.
                    byte[] ipArray = byteArrayOutputStream.toByteArray();
                    ByteArrayInputStream ipInputStream = new ByteArrayInputStream(
                            ipArray);
                    inStream = new ZipInputStream(new BufferedInputStream(
                            ipInputStream));


                } else {
                    // The total comes from zipPath, while the entries are read from inputStream,
                    // so both must refer to the same archive.
                    itemCount = countZipEntries(zipPath);

                    inStream = new ZipInputStream(new BufferedInputStream(
                            inputStream));
                }

                ZipEntry zipEntry = null;

                int doneCount = 0;

                while ((zipEntry = inStream.getNextEntry()) != null) {
                    doneCount++;

                    final int BUFFER = bufferSize;
                    String zipEntryName = zipEntry.getName();
                    // add update to browser
                    JSONObject jsDetails = new JSONObject();
                    JSONObject jsStatus = new JSONObject();

                    jsDetails.put("status", "Unpacking...");
                    jsStatus.put("name", zipEntryName);
                    // done counts entries in order, 1 for the first, and size is the total counted
                    // up front, so the page can show done/size.
                    jsStatus.put("done", doneCount);
                    jsStatus.put("size", itemCount);
                    jsStatus.put("mtime", zipEntry.getTime());
                    jsStatus.put("filesize", zipEntry.getSize());

                    jsDetails.put("filedetails", jsStatus);
                    jsDetails.put("statuscode", 0);

                    sendJavascript(jsDetails.toString(), bfTitle, callbackContext);

                    // An empty destination stops after the first status message, and the method
                    // still returns true.
                    if (destinationFolder.length() == 0) {
                        break;
                    }

                    // Joins folder and entry name with exactly one separator: "/a/" or "/a" with
                    // "x.txt" both give "/a/x.txt".
                    if (destinationFolder
                            .substring(destinationFolder.length() - 1).equals(
                                    File.separator)) {
                        zipEntryName = destinationFolder + zipEntryName;
                    } else {
                        zipEntryName = destinationFolder + File.separator
                                + zipEntryName;
                    }

                    File destFile = new File(zipEntryName);

                    // An entry like "../evil" under "/a" resolves to "/evil", fails the check and
                    // is skipped without writing anything.
                    if (!isInsideFolder(destFile, destinationFolder)) {
                        inStream.closeEntry();
                        continue;
                    }

                    File parentDir = new File(destFile.getParent());

                    if (!parentDir.exists()) {
                        File parent = new File(destFile.getParent());
                        parent.mkdirs();
                    }

                    // An existing file is deleted first so the new entry replaces it completely.
                    if (!zipEntry.isDirectory() && destFile.exists()) {
                        destFile.delete();
                    }

                    if (zipEntry.isDirectory()) {
                        destFile.mkdirs();
                    } else {

                        int currentByte;
                        // establish buffer for writing file
                        byte data[] = new byte[BUFFER];

                        File parentFolder = destFile.getParentFile();

                        if (!parentFolder.exists()) {
                            parentFolder.mkdirs();
                        }

                        // write the current entry to the file
                        FileOutputStream fos = new FileOutputStream(destFile);
                        try {
                            // Copies the entry in chunks of up to BUFFER bytes until the stream
                            // reports the end of the entry.
                            while ((currentByte = inStream.read(data, 0,
                                    BUFFER)) != -1) {
                                fos.write(data, 0, currentByte);
                            }
                        } finally {
                            fos.close();
                        }
                        inStream.closeEntry();
                    }

                }

                inStream.close();
                // Set only after every entry has been handled; any exception leaves the result
                // false.
                returnValue = true;
            } catch (FileNotFoundException aFileNotFoundException) {
                aFileNotFoundException.printStackTrace();
            } catch (IOException anIOException) {
                anIOException.printStackTrace();
            } catch (Exception anException) {
                anException.printStackTrace();
            }

        }
        return returnValue;
    }

    /**
     * Returns true when file resolves to a location within folder
     * */
    private boolean isInsideFolder(File file, String folder) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = file.getCanonicalPath();
        // Adding the separator stops a sibling like "/ab/x" from matching base "/a"; the folder
        // itself counts as inside.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Unpacks the archive at sourceFile into destinationFolder
     * */
    public boolean unpackFile(String sourceFile, String destinationFolder, CallbackContext callbackContext,
                              String bfTitle) {
        // An empty array makes unpackArchive read from the file stream, and the path is reused for
        // counting entries.
        byte[] bytes = new byte[0];
        try {
            return this.unpackArchive(new FileInputStream(new File(sourceFile)),
                    destinationFolder, true, false, bytes, callbackContext,
                    bfTitle, sourceFile);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Plugin entry point; runs the "dopost" action on the thread pool.
     * */
    @Override
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext) {
        try {
            if (action.equals("dopost")) {
                // Only the JSON object at index 1 is forwarded, wrapped alone in a new array; a
                // non-object there throws, and false is returned.
                if (args.length() >= 2) {
                    final JSONArray myArgs2 = new JSONArray();
                    final JSONObject jsonObj = args.getJSONObject(1);
                    myArgs2.put(jsonObj);
                    final String myUrl = args.getString(0);

                    cordova.getThreadPool().execute(
                            new BfAppExecRunnable(this, myUrl, myArgs2,
                                    callbackContext));

                    // true means the work was queued; it finishes later on the pool thread through
                    // the callback.
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        // Returned for any other action or for fewer than two arguments.
        return false;
    }

}
