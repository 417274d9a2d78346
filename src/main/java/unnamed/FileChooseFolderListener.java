/*
 * Click handler for a folder entry. It sets the chooser's current directory to the item's path,
 * then redisplays that directory by reading it back through the chooser's static accessor; the
 * dialog and button arguments are ignored.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.ibass2.FileChoose;

import java.io.File;

public class FileChooseFolderListener implements DialogInterface.OnClickListener {

    final FileChoose chooser;
    final FileItem item;

    public FileChooseFolderListener(final FileChoose chooser, final FileItem item) {
        this.chooser = chooser;
        this.item = item;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        FileChoose.setCurrentDir(chooser, new File(item.getPath()));
        FileChoose.showDirectoryOf(chooser, FileChoose.getCurrentDir(chooser));
    }
}
