/*
 * Click handler for a folder entry in FileChooseSD. It sets the chooser's current directory to the
 * item's path, then redisplays that directory by reading it back through the static accessor; the
 * dialog and button arguments are ignored.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.ibass2.FileChooseSD;

import java.io.File;

public class FileChooseSDFolderListener implements DialogInterface.OnClickListener {

    final FileChooseSD chooser;
    final FileItem item;

    public FileChooseSDFolderListener(final FileChooseSD chooser, final FileItem item) {
        this.chooser = chooser;
        this.item = item;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        FileChooseSD.setCurrentDir(chooser, new File(item.getPath()));
        FileChooseSD.showDirectoryOf(chooser, FileChooseSD.getCurrentDir(chooser));
    }
}
