/*
 * Click handler that returns the item's name, not its path, as the FileChooseSD selection,
 * whichever dialog or button reported the click.
 */
package unnamed;

import android.content.DialogInterface;

import com.prilatia.ibass2.FileChooseSD;

public class FileChooseSDListener implements DialogInterface.OnClickListener {

    final FileChooseSD chooser;
    final FileItem item;

    public FileChooseSDListener(final FileChooseSD chooser, final FileItem item) {
        this.chooser = chooser;
        this.item = item;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        FileChooseSD.returnSelectionOf(chooser, item.getName());
    }
}
