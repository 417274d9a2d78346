package unnamed;

import android.widget.RadioGroup;

import com.prilatia.ibass2.AlertDialog;

/**
 * Puts the path of the checked storage into the install path text: the first choice is the device
 * storage, the other the SD card.
 */
public class LocationCheckListener implements RadioGroup.OnCheckedChangeListener {

    final AlertDialog dialog;

    public LocationCheckListener(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        if (group.indexOfChild(group.findViewById(checkedId)) == 0) {
            dialog.pathText.setText(dialog.getDeviceStoragePath());
        } else {
            dialog.pathText.setText(dialog.getInstallPath());
        }
    }
}
