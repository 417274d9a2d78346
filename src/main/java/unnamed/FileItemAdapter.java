/*
 * List adapter that draws FileItem rows. It inflates the given layout when no view is recycled,
 * then fills name, data and date text plus an icon. The list passed to the constructor is also
 * kept here, and both getItem and getView index that list directly by position.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilatia.ibass2.R;

import java.util.List;

public class FileItemAdapter extends ArrayAdapter {

    private Context context;
    private int layoutId;
    private List items;

    public FileItemAdapter(final Context context, final int textViewResourceId, final List objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        layoutId = textViewResourceId;
        items = objects;
    }

    public FileItem getFileItem(final int position) {
        // Elements are cast to FileItem, so a list holding any other type throws
        // ClassCastException here.
        return (FileItem) items.get(position);
    }

    @Override
    public Object getItem(final int position) {
        return getFileItem(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A recycled row is reused as it is. Its fields are overwritten below, except when the
        // item is null, in which case the old contents stay.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the layout root's layout parameters.
            convertView = vi.inflate(layoutId, null);
        }

        FileItem fileItem = (FileItem) items.get(position);
        if (fileItem != null) {

            TextView filenameView = (TextView) convertView.findViewById(R.id.TextView01);
            TextView fileinfoView = (TextView) convertView.findViewById(R.id.TextView02);
            TextView fileDateView = (TextView) convertView.findViewById(R.id.TextViewDate);
            ImageView fileIconView = (ImageView) convertView.findViewById(R.id.fd_Icon1);

            // the item's image is looked up by drawable name
            String uri = "drawable/" + fileItem.getImage();
            // Example: an item image named folder gives drawable/folder, resolved in the app's own
            // package. An unknown name yields 0, and getDrawable(0) then throws.
            int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
            Drawable image = context.getResources().getDrawable(imageResource);
            // The icon view is not null-checked, unlike the text views, so the layout must contain
            // fd_Icon1.
            fileIconView.setImageDrawable(image);

            // Each text view is optional; a layout missing one simply skips that field.
            if (filenameView != null) {
                filenameView.setText(fileItem.getName());
            }

            if (fileinfoView != null) {
                fileinfoView.setText(fileItem.getData());
            }

            if (fileDateView != null) {
                fileDateView.setText(fileItem.getDate());
            }

        }
        return convertView;
    }
}
