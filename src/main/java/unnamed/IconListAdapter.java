/*
 * Adapter that shows one name and one icon per row, taken from parallel arrays by position. The
 * superclass gets only the names, so the row count follows names, and icons needs at least as many
 * entries. getView inflates a fresh row every time and ignores convertView.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilatia.ibass2.R;

public class IconListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] names;
    private final Integer[] icons;

    public IconListAdapter(final Activity activity, final String[] names,
            final Integer[] icons) {
        super(activity, R.layout.mylist, names);
        this.activity = activity;
        this.names = names;
        this.icons = icons;
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.mylist, null, true);

        TextView txtTitle = (TextView) row.findViewById(R.id.itemname);
        ImageView imageView = (ImageView) row.findViewById(R.id.fd_Icon1);
        txtTitle.setText(names[position]);

        // Each icons entry must be a drawable resource id.
        imageView.setImageResource(icons[position]);
        return row;
    }
}
