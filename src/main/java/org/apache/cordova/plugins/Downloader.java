/*
 * Cordova plugin that runs downloads on Cordova's thread pool and answers through the callback
 * context. "get" either saves the response to a file or reads it fully into memory under a
 * cancellable progress dialog. In the memory case, the bytes are then opened as a zip and the text
 * of its first .txt entry is returned. "unzipstring" does the same unzip on Codec-decoded data
 * passed from JavaScript. pDialog, strCharacters and abortDownload are shared between the worker
 * thread and the UI thread. Dialog creation and message changes are posted to the UI thread.
 */
package org.apache.cordova.plugins;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Codec;

public class Downloader extends CordovaPlugin {

    /**
     * Created on the UI thread by showProgressBar and read by the worker thread; it is null until
     * the first dialog is built.
     */
    ProgressDialog pDialog = null;
    /**
     * Runs on the UI thread via setpDialogMessage and shows strCharacters only once a dialog
     * exists.
     */
    private Runnable changeMessage = new Runnable() {
            @Override
            public void run() {
                if(pDialog!=null){
                pDialog.setMessage(strCharacters);
                }
            }
        };
    String strCharacters;

    /**
     * Set by the confirmation dialog's Yes button on the UI thread and polled by the download loop
     * on a worker thread, hence volatile.
     */
    volatile boolean abortDownload = false;

    /**
     * Saves the response as filename in path, or in the web host's "location" folder when path is
     * empty. An existing file stays unless overwrite is set. Success answers the file's path.
     */
    final Boolean downloadUrlToFile(String strUrl, String path, String filename, Boolean overwrite, CallbackContext callbackContext) {
        if (path.length() == 0) {
            // An empty path falls back to the "location" extra of the host activity's launching
            // intent.
            path = cordova.getActivity().getIntent().getStringExtra("location");
        }
        File file = new File(path, filename);
        // When the file already exists and overwrite is false, no request is made and the existing
        // path is reported as success.
        if (!file.exists() || overwrite) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
                InputStream input = connection.getInputStream();
                // Creates missing parent directories before the output stream opens the file.
                file.getParentFile().mkdirs();
                FileOutputStream output = new FileOutputStream(file);
                byte buf[] = new byte[40960];
                int readByte;
                while ((readByte = input.read(buf)) > 0) {
                    output.write(buf, 0, readByte);
                }
                output.close();
                input.close();
                connection.disconnect();
            } catch (IOException e) {
                // Any network or write failure reports an error and returns false, so the success
                // callback below is not reached.
                callbackContext.error("Download Error:: " + e.getMessage());
                return false;
            }
        }
        callbackContext.success(file.getAbsolutePath());
        return true;
    }
    
    /**
     * Reads the whole response into memory while a progress dialog titled with cntMessage tracks
     * it against fileSize (-1 when unknown). A non-empty strPost makes the request a POST with
     * strPost as its body. The buffered bytes are then unzipped by unzipStringValue, which answers
     * the callback. On that path this method returns true even if the unzip reports an error.
     */
    final Boolean downloadUrlToMemory(String strUrl, String cntMessage, int fileSize, String strPost, CallbackContext callbackContext) {
        
        byte[] baRetVal = new byte[0];    // Return value (If to memory)
        
        try {
            URL url = new URL(strUrl);
            
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            
            if(strPost.length()>0){
                
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(strPost);
                wr.flush();                
            }
            else{
                connection.setRequestMethod("GET");
                connection.connect();
            }
            
            InputStream input = connection.getInputStream();
            int readByte = 0;
        
            byte buf[] = new byte[40960];        

            // Cleared before each download so that a cancel from an earlier download does not stop
            // this one.
            abortDownload = false;
            showProgressBar(cntMessage);
    
            int n = 0;
            int p = 0;
            int pAdd = 0;            
            
            try
            {
                // showProgressBar only posts dialog creation to the UI thread; this pause gives
                // that task time to run before pDialog is checked.
                Thread.sleep(100);
            }
            catch (InterruptedException e){
                callbackContext.error("Download Error::: " + e);
                return false;        
            }
            
            // If the dialog still does not exist, the download is abandoned before any body bytes
            // are read.
            if(pDialog==null){  
                callbackContext.error("Download Error: Unable to show download progress.");    
                input.close();
                connection.disconnect();
                    
                return false ;
            }
                
            while((readByte = input.read(buf)) > 0) {
                // Each chunk reallocates baRetVal, copies all bytes received so far, then appends
                // the new readByte bytes.
                byte[] baTmp = new byte[baRetVal.length];
                System.arraycopy(baRetVal, 0, baTmp, 0, baRetVal.length);
                baRetVal = new byte[baTmp.length + readByte];
                System.arraycopy(baTmp, 0, baRetVal, 0, baTmp.length);                    
                System.arraycopy(buf, 0, baRetVal, baTmp.length, readByte);
                n = n + readByte;
                
                // Cancellation is seen only after a read completes, so up to one more chunk of
                // 40960 bytes arrives first.
                if(abortDownload){
                    callbackContext.error("Download has been cancelled.");
                    input.close();
                    connection.disconnect();
                   return false;
                }                    
                // assume 2 MB when the size is unknown
                int fileLength = (fileSize==-1)?1024*1024*2:fileSize;
                // With the 2 MiB default, after the first 40960 bytes pAdd = 4096000 / 2097152 =
                // 1, so the bar is set to 0 and p becomes 1. After 81920 bytes, pAdd = 3 and the
                // bar moves to 1. p rises by at most 1 per chunk, so the bar can lag the real
                // percentage. The 100L keeps n * 100 from overflowing int.
                pAdd = (int) (n * 100L / fileLength);
                if(pAdd>p & pAdd !=0) {
                    if(pDialog!=null){
                        pDialog.setProgress((p<=100? p : 100));
                    }
                    p=p+1;
                }                
            }
            
             //close this dialog
                 if(pDialog!=null){
                    pDialog.dismiss();
                 }
                input.close();
                
                
                connection.disconnect();

            // The success or error answer for this request comes from unzipStringValue.
            this.unzipStringValue(baRetVal, callbackContext);

        } catch (IOException e) {
            callbackContext.error("Download Error:: " + e.getMessage());
            if(pDialog!=null){
                    pDialog.dismiss();
                 }
            return false;
         }catch (NullPointerException e){
            callbackContext.error("Download Error: " + e.getMessage());
            return false;      
        }
        
        return true;
    }
    /**
     * Reads baRetVal as a zip and answers success with the UTF-8 text of its first entry when that
     * entry is a file ending in ".txt", in any letter case. A directory, another extension or an
     * archive with no entries still answers success with an empty string. Only an IOException
     * answers an error.
     */
    final boolean unzipStringValue(byte[] baRetVal,CallbackContext callbackContext) {
        String value = "";
        try{
            // The memory-stream round trip yields a copy with the same bytes, which the
            // ZipInputStream then reads.
            ByteArrayOutputStream outMemoryStream = new ByteArrayOutputStream();
            BufferedOutputStream bufOutStream = new BufferedOutputStream(outMemoryStream);
            bufOutStream.write(baRetVal);
            bufOutStream.flush();
            bufOutStream.close();
            
            byte[] bytes = outMemoryStream.toByteArray();
            ByteArrayInputStream inMemoryStream = new ByteArrayInputStream(bytes);
            BufferedInputStream bufInStream = new BufferedInputStream(inMemoryStream);
            
            ZipInputStream zin = new ZipInputStream(bufInStream);
            
            // only the first entry of the archive is read
            ZipEntry ze = zin.getNextEntry();
            if (ze != null) {
                String filename = ze.getName();
                boolean isDirectory = ze.isDirectory();
                
                if( !isDirectory ) {
                        long size = ze.getSize();
                        if ( filename.toLowerCase().endsWith(".txt")) {
                        
                        // Reading through zin stops at the end of this entry, so later entries
                        // never join the text.
                        InputStreamReader isr = new InputStreamReader(zin, "UTF-8");
                        
                        
                        char buffer[] = new char[40960];

                        while (true) {
                            int len = isr.read(buffer);
                            if (len == -1) {
                                    break;
                                }
                                String str = new String(buffer, 0, len);
                                // Chunks of up to 40960 characters are appended one at a time.
                                value=value+str;

                            }

                        }
                        
                }
            }
                
                        zin.close();
            
                   // Answers success even when value is still empty.
                   callbackContext.success(value);

               return true;
       
        } catch(IOException e) {
            callbackContext.error("File IO Error:" + e.getMessage());
            return false;
        } 

    }
    
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if (action.equals("get")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override                
                public void run() {
                    try {
                        // The options object must contain url, overwrite, tomemory and post;
                        // "part" and "size" are read only when tomemory is true. A missing key
                        // throws JSONException, which is answered with JSON_EXCEPTION.
                        JSONObject options = args.getJSONObject(0); 
                        String strUrl = options.getString("url");
                        Boolean overwrite = options.getBoolean("overwrite");
                        Boolean bMem = options.getBoolean("tomemory");
                        
                        
                        String strPost = options.getString("post");
                        
                            // post holds file names separated by "*", so "a.txt*b c.txt" becomes
                            // "filelist[]=a.txt&filelist[]=b+c.txt&". An empty post splits to one
                            // empty string and leaves strPost empty, which makes the download a
                            // GET.
                            String[] aFiles = strPost.split("\\*");
                            
                            try{
                                strPost ="";
                                   for(int i = 0; i < aFiles.length; i++){ 
                                        if (!aFiles[i].equals("")){
                                            strPost = strPost + "filelist[]=" + URLEncoder.encode(aFiles[i], "utf-8") +"&";
                                        }
                                   }
                                   
                                }catch(UnsupportedEncodingException e){
                                    // UTF-8 is a charset every Java platform supports, so this
                                    // catch is not expected to run.
                                    ;   
                            }

                        String fileName = strUrl.substring(strUrl.lastIndexOf( "/" ) + 1);
                        if(bMem){
                            String part = options.getString("part");
                            int sizeInt = options.getInt("size");
                            downloadUrlToMemory(strUrl, part, sizeInt,strPost, callbackContext);
                        }else{
                            
                            
                            // Passing an empty path saves into the activity's "location" folder.
                            downloadUrlToFile(strUrl, "", fileName, overwrite, callbackContext);
                        }
                    } catch (JSONException e) {
                             e.printStackTrace();
                             callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                    }
                
                }
            });
            // Returns at once; the result reaches JavaScript later through callbackContext.
            return true;
        }else if (action.equals("unzipstring")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override                
                public void run() {
                    try {
                        
                        String strPack = args.getString(0); 
                        // The single argument is a Codec-encoded string whose decoded bytes must
                        // form a zip archive.
                        byte[] baRetVal = Codec.decode(strPack);
                        unzipStringValue(baRetVal, callbackContext);  
                        
                    } catch (JSONException e) {
                             e.printStackTrace();
                             callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                    }catch (IOException e) {
                         e.printStackTrace(); 
                         callbackContext.error("File IO Error:" + e.getMessage());
                    }
                
                }
            });
        }
        else {
            // Any other action is reported as INVALID_ACTION.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            return false;
        }
        return true;
    }


    
   public ProgressDialog getpDialog() {

        return pDialog ;

    }
    
    /**
     * Stores the text before posting changeMessage, so the UI thread shows the latest value.
     */
    public boolean setpDialogMessage(String strCharacters) {

       this.strCharacters=strCharacters;
       cordova.getActivity().runOnUiThread(changeMessage);
        return true;

    }
   
   public void showProgressBar(String filePart) {

        // Titles the dialog "Downloading file " followed by filePart.
        showProgressBar("Downloading file ", filePart);       
    }
    
    /**
     * Builds a new determinate dialog on the UI thread with progress from 0 to 100, replacing any
     * earlier pDialog. setCancelable(false) blocks the back button, which leaves its Cancel button
     * as the way out. Cancel opens a confirmation: Yes sets abortDownload for the download loop,
     * and No shows the progress dialog again, since pressing a dialog button has already dismissed
     * it.
     */
    public void showProgressBar(final String msg, final String filePart) {
    
            this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            pDialog = new ProgressDialog(cordova.getActivity());
             pDialog.setMessage("Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.setTitle(msg + filePart);
                pDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cordova.getActivity());
                        alertDialogBuilder.setTitle("Cancel Download");
                        alertDialogBuilder.setMessage("Are you sure you want to cancel this download?").setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                abortDownload = true;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pDialog.show();    
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } 
                });
                pDialog.show();
            }
        });    
    }
}
