/*
 * Click handler that hands the item's name, not its full path, to the chooser as the selection,
 * ignoring which dialog button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.ibass2.FileChoose;

public class FileChooseListener implements DialogInterface.OnClickListener {

    final FileChoose chooser;
    final FileItem item;

    public FileChooseListener(final FileChoose chooser, final FileItem item) {
        this.chooser = chooser;
        this.item = item;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        FileChoose.returnSelectionOf(chooser, item.getName());
    }
}
