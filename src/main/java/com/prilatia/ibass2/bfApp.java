/*
 * Prepares a native library for its host activity and extracts its data archive. The constructor
 * picks a CPU family from Build.CPU_ABI and takes a working directory from the first line of
 * config.ini. When that file is missing, it instead starts a background UnzipRunnable with the
 * setup archive, the location and the config path. It then loads gnustl_shared and bf30 and calls
 * the native init. Extraction goes through loadArchive, unzipArchive and extractZip, and reports
 * to the UI thread by posting prebuilt runnables from setMessage, onFileStart and finishUnzip. The
 * static accessors take a bfApp and expose its private message, counters, progress dialog and
 * loadArchive to other classes.
 */
package com.prilatia.ibass2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.LOG;

import unnamed.UnzipRunnable;
import unnamed.ShowProgressRunnable;
import unnamed.UpdateMessageRunnable;
import unnamed.DismissProgressRunnable;
import unnamed.UpdateProgressRunnable;
import unnamed.SetMaxRunnable;
import unnamed.Codec;

public class bfApp extends Activity
{
    
    /**
     * Starts true and is cleared when no supported ABI matches, or when loading the libraries or
     * calling init throws.
     */
    public boolean available;
    public boolean nativeReady; 
        
    private String message;

    /**
     * Bytes read per chunk while copying one zip entry to disk (40960 bytes, 40 KiB).
     */
    private int bufferSize = 40960;
    /**
     * Set only through setProgressDialog and read through getProgressDialog; nothing in this class
     * creates or shows it.
     */
    private ProgressDialog progressDialog = null;
    private Resources  resources;

    private int fileCount = 0;
    /**
     * Counts extracted files, not directories, across every extractZip call; it is never reset.
     */
    private int extractedCount = 0;
    private BrainFriendMobile activity;

    /**
     * lib_dir is the working directory handed to init whenever config.ini does not exist yet.
     */
    public bfApp( String lib_dir, String app, BrainFriendMobile activity)
    {  
        
         
        String deviceId = "";
        LOG.d("deviceid", deviceId);
        
        // Kept for loadArchive, which resolves raw resource names through getIdentifier.
        this.resources = activity.getResources();
        this.activity = activity;
        
        available = true;
        nativeReady = true;

         String dirLib = lib_dir + "lldb";
         // Builds names of the form "<package>:raw/<name>", the fully qualified form that
         // getIdentifier accepts with a null type and package.
         String prefix = activity.getPackageName() + ":raw";
         String rawLibDir;
         
         // The checks run in this order. Because isX86 tests the "x86" prefix, an ABI of "x86_64"
         // also takes the x86 branch. Any other ABI, such as "armeabi", falls to the else branch.
         if (isArmV7()) {
             rawLibDir = prefix + "/armeabiv7a";
         }
         else if(isX86()) {             
            rawLibDir = prefix + "/x86";
         }
         else if(isArm64()) {             
            rawLibDir = prefix + "/arm64v8a";
         }
         else {
            // With available false, the whole block below is skipped: no extraction, no library
            // loading and no init.
            available = false;
         }
        
        if (this.available) {
            String location = this.activity.getLocation();
            Log.v("location : ", location);
            
            String configFile = this.getFilesDirectory().toString() + "/config.ini";
            Log.v("SETUP: ", configFile);
            
            String dataFile = location + "/tmp/setup.zip";
            File dt = new File(configFile);

           LOG.d("filestorage", "file location : " +configFile);
            
            String wd = lib_dir;
            // A missing config.ini means first run, so extraction is started and wd keeps lib_dir.
            if (!dt.exists()) {
                if (!new File(dataFile).exists()) {
                    // Without a downloaded archive in location's tmp folder, the bundled raw
                    // resource name is used. loadArchive treats any path that is not an existing
                    // file as a resource name.
                    dataFile = activity.getPackageName() + ":raw/setup";
                }
                // The thread is started and not joined, so the native init below runs while
                // extraction may still be in progress.
                new Thread(new UnzipRunnable(this, dataFile, location, configFile)).start();
            }
            else{
                try {
                    // Only the first line is read, and it becomes the working directory. An empty
                    // file makes readLine return null, so wd becomes null.
                    BufferedReader br = new BufferedReader(new FileReader(configFile));               
                    String line;
                    try {
                        line = br.readLine();
                    }
                    catch (Throwable t) {
                        // Closes the reader before rethrowing, so the outer catch falls back to
                        // location.
                        br.close();
                        throw t;
                    }
                    try {
                        br.close();
                    }
                    catch (Exception e) {
                    }
                    wd = line;
                }
                catch(Exception e){
                    wd = location;
                } 
            }
            
            if(nativeReady){
                try {
                    // gnustl_shared is loaded before bf30; an UnsatisfiedLinkError from either one
                    // is caught below.
                    System.loadLibrary("gnustl_shared");
    
                    System.loadLibrary("bf30"); 

                    LOG.d("lib.dir", dirLib+ "/libbf30.so");

                    int which = 0;
                    long maxHeapSize = Runtime.getRuntime().maxMemory();
                    // Heaps under 1 GiB get half the heap: a maxMemory of 512 MiB gives which = 1
                    // and nHeap = 268435456. At 1 GiB or more, nHeap stays 0. The half always fits
                    // in an int because it is below 512 MiB.
                    if (maxHeapSize < 1024*1024*1024) {
                            which = 1;
                    }        

                    // heap size, working directory, data path, domain key
                    int nHeap = (which == 0) ? 0 : (int)(maxHeapSize/2);
                    
                    String appDir = wd;
                    Log.v("app Directory", appDir);

                    // The domain key is the device's ANDROID_ID with "BFAPP" appended. It is
                    // turned into bytes with the platform default charset and encoded by Codec
                    // before it reaches init.
                    String sKey = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "BFAPP";
                    init(nHeap, appDir, location, Codec.encode(sKey.getBytes()));

                } catch (UnsatisfiedLinkError e) {
                    // A missing library or a failing init clears both flags; the stack trace is
                    // only printed.
                    nativeReady = false;
                    available = false;
                    e.printStackTrace();
                } catch (Exception e) {
                    nativeReady = false;
                    available = false;
                    e.printStackTrace();
                }
            }
        }        
    }    
        
    /**
     * Stores pd on arg and returns it, so a caller can set and use the dialog in one expression.
     */
    public static ProgressDialog setProgressDialog(bfApp arg, ProgressDialog pd)
    {
        arg.progressDialog = pd;
    	return arg.progressDialog;
    }

    public static BrainFriendMobile getActivity(bfApp arg)
    {
    	return arg.activity;
    }  
    
    public static boolean tryLoadArchive(bfApp arg, String archivePath, String location)
    {
    	return arg.loadArchive(archivePath, location);
    }  
        
    public static ProgressDialog getProgressDialog(bfApp arg)
    {
    	return arg.progressDialog;
    }  
    
    /**
     * Reads Build.CPU_ABI by reflection, and any Throwable on the way leaves the result false.
     * "armeabi-v7a" returns true; plain "armeabi" returns false.
     */
    public static boolean isArmV7() {
        
        boolean armV7 = false;

        try {
            if (Build.VERSION.SDK_INT >= 4)
            {
            Class<?> theClass = Build.class;
            
            Field field = theClass.getField("CPU_ABI");
            
            Object result = field.get(null);
            
               armV7 = result.toString().startsWith("armeabi-v7");
                
            }
        } catch (Throwable th) {
        }
        
        return armV7;
        
      }
    
    /**
     * archivePath is either a file path or a resource name. An existing file wins; otherwise the
     * name is looked up as a raw resource, and both routes extract with the progress page on. A
     * file that fails to open returns false with the exception swallowed.
     */
    private boolean loadArchive(String archivePath, String location) 
    {
    	if (new File(archivePath).exists()) {
            
            try {
                return this.unzipArchive(new FileInputStream(new File(archivePath)), location, true, false);
            } catch (Exception e) {
            }            
    		
    	} else {
    		
            // getIdentifier returns 0 when nothing matches, which skips extraction and returns
            // false.
            int resID = resources.getIdentifier(archivePath, null, null);
        
            if (resID > 0) {

                return this.unzipArchive(resources.openRawResource(resID),  location, true, false);
            } 
    	}
        
        return false;
    }
    
    public static String getMessage(bfApp arg) {

	    return arg.message;
	 
  }

    
    public static native void init( int heapSize, String workingDir, String dataPath, String domainKey );

    /**
     * Same reflective CPU_ABI check as isArmV7; "arm64-v8a" matches the "arm64" prefix.
     */
    public static  boolean isArm64() {
        
        boolean arm64 = false;

        try {
            if (Build.VERSION.SDK_INT >= 4)
            {
            Class<?> theClass = Build.class;
            
            Field field = theClass.getField("CPU_ABI");
            
            Object result = field.get(null);
            
            arm64 = result.toString().startsWith("arm64");
                
            }
        } catch (Throwable th) {
        }
        
        return arm64;
        
      }

    public static   int getFileCount(bfApp arg) {
       return arg.fileCount;
   }
    
    /**
     * Uses external app-specific storage when the external state is mounted, otherwise the
     * internal files directory.
     */
    public File getFilesDirectory()
    {
        File pathRoot;
        Context context = this.activity.getApplicationContext();
     
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            pathRoot = new File(context.getExternalFilesDir(null).toString());
        } else {
            pathRoot = new File(context.getFilesDir().toString());
        }
        return pathRoot;
    }

    /**
     * Posts ShowProgressRunnable to the UI thread and returns at once; the dialog appears later.
     */
    public void showProgress(final String txtTitle, final String textMessage)
    {
        activity.runOnUiThread(new ShowProgressRunnable(this, txtTitle, textMessage));
    }

    /**
     * Passes an empty header array, so extractZip reads the archive from is.
     */
    public boolean unzipArchive(InputStream is, String path, boolean updateProgresspage, boolean charAvailable)
    {
        byte[] bytes = new byte[0];
        return this.extractZip(is, path, updateProgresspage, charAvailable, bytes);
    }
    
    /**
     * Extracts every entry under path and returns true only after all of them are written. When
     * headerBytes holds more than 2 bytes, the archive comes from those bytes and is is not read
     * at all. With updateProgresspage false, nothing is extracted and the result is false.
     * finishUnzip is posted once on every path, including after an exception, which makes the
     * result false.
     */
    public boolean extractZip (
    		InputStream is, String path,
    		boolean updateProgresspage, boolean charAvailable, byte[] headerBytes)
        {    	        
            try {
                
                
             if(updateProgresspage){
                    showProgress("Unzip Archive", "...");

             ZipInputStream zipInputStream;
                // The round trip through the memory streams yields an array with the same contents
                // as headerBytes, and that array becomes the zip source.
                if (headerBytes.length > 2) {
                    ByteArrayOutputStream outMemoryStream = new ByteArrayOutputStream();
                    BufferedOutputStream bufOutStream = new BufferedOutputStream(outMemoryStream);
                    bufOutStream.write(headerBytes);
                    bufOutStream.flush();
                    bufOutStream.close();
                    
                    byte[] bytes = outMemoryStream.toByteArray();
                    ByteArrayInputStream inMemoryStream = new ByteArrayInputStream(bytes);
                    BufferedInputStream bufInStream = new BufferedInputStream(inMemoryStream);
                    
                    zipInputStream = new ZipInputStream(bufInStream);
                }
                else {
                    
                    BufferedInputStream bufInStream = new BufferedInputStream(is);
                    zipInputStream = new ZipInputStream(bufInStream);
                    
                }
                
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String zipEntryName = zipEntry.getName();
                    LOG.d("zipEntry.getName()", zipEntryName);
                    
                    // An empty destination stops before any entry is written; the method still
                    // returns true.
                    if (path.length() == 0)
                        break;
                    
                    // Adds a separator only when path lacks one. "/data/app" with entry "a/b.txt"
                    // gives "/data/app/a/b.txt", and "/data/app/" gives the same.
                    File zipEntryFile = path.substring(path.length() - 1).equals(File.separator)
                                                    ? new File(path + zipEntry.getName())
                                                    : new File(path + File.separator + zipEntry.getName());
                    
                    // Entries whose canonical path leaves path, such as "../x.txt", are skipped
                    // without writing anything.
                    if (!isInsideFolder(new File(path), zipEntryFile)) {
                        zipInputStream.closeEntry();
                        continue;
                    }
                    
                    String strZipDir = zipEntryFile.getParent();
                    if (!new File(strZipDir).exists())
                    {
                        File zipParent = new File(zipEntryFile.getParent());
                        zipParent.mkdirs();
                    }
                    
                    // An existing file is deleted before it is rewritten from the archive.
                    if (!zipEntry.isDirectory() && zipEntryFile.exists())
                        zipEntryFile.delete();
                    
                    if ( zipEntry.isDirectory() ) {
                
                            zipEntryFile.mkdirs();
                        
                    } else {
                        this.extractedCount++;
                        // This point is reached only with updateProgresspage true, so together
                        // with the unconditional call below, each file posts progressTask twice.
                        if (updateProgresspage) {
                            
                            this.onFileStart();    

                        }
                        
                        this.onFileStart();
                        byte[] buf = new byte[this.bufferSize];

                        int n;
                        
                        LOG.d("extracting","extracting to ... "+ zipEntryFile.getAbsolutePath());
                        // replaceAll takes path as a regular expression. With path "/sdcard/app",
                        // a file "/sdcard/app/a.txt" shows as "extracting... /a.txt".
                        this.setMessage("extracting... " + zipEntryFile.getAbsolutePath().replaceAll(path, ""));
                        
                        File fzipEntryFileParent = zipEntryFile.getParentFile();
                        if (!fzipEntryFileParent.exists())
                        {
                            fzipEntryFileParent.mkdirs();
                        }
                        FileOutputStream fileoutputstream = new FileOutputStream(zipEntryFile);      
                        
                        try {
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so this loop copies one entry.
                            while ((n = zipInputStream.read(buf, 0, this.bufferSize)) > -1)
                            {
                                    fileoutputstream.write(buf, 0, n);
                            }
                        } finally {
                            // The output file is closed even when reading fails; the exception
                            // still reaches the outer catch.
                            fileoutputstream.close();    
                        }

                        zipInputStream.closeEntry();
                    }      

                }

               zipInputStream.close();
               this.finishUnzip(); 
               return true;
             }
             this.finishUnzip();
             return false;
               
            } catch (FileNotFoundException e) {
                   e.printStackTrace();
            } catch (IOException e) {
                   e.printStackTrace();
             } catch (Exception e) {
                    e.printStackTrace();
             }
            this.finishUnzip(); 
            return false;
                    
}
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator appended to
     * basePath keeps "/data/app2/x" from passing as inside "/data/app". The second test accepts a
     * target equal to base itself.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
    }
    
    /**
     * Built once when the object is created and reposted on every call. Each runnable receives
     * this before the constructor body has run.
     */
    private Runnable showMessageTask = new UpdateMessageRunnable(this);
    private Runnable finishTask = new DismissProgressRunnable(this);
    private Runnable progressTask = new UpdateProgressRunnable(this);
    private Runnable setMaxTask = new SetMaxRunnable(this);
    

    /**
     * Stores the message before posting, so it is readable through getMessage when the posted task
     * runs.
     */
    public boolean setMessage( String message)
    {
        this.message = message;    
        activity.runOnUiThread(showMessageTask);
        return true;
    }
    
    public boolean finishUnzip()
    {    
        activity.runOnUiThread(finishTask);
        return true;
    }
 
    public boolean onFileStart() 
    {    
        activity.runOnUiThread(progressTask);
        return true;
    }
    
    public static native String exec(String url, String json);

    /**
     * Same reflective check; the "x86" prefix matches both "x86" and "x86_64".
     */
    public static boolean isX86() {
        boolean x86 = false;

        try {
            if (Build.VERSION.SDK_INT >= 4)
            {
            Class<?> theClass = Build.class;
            
            Field field = theClass.getField("CPU_ABI");
            
            Object result = field.get(null);
            
            x86 = result.toString().startsWith("x86");
                
            }
        } catch (Throwable th) {
        }
        
        return x86;
        
      }

    public static   int getExtractedCount(bfApp arg) {
       return arg.extractedCount;
    }
}
