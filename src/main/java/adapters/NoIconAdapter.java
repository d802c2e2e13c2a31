/*
 * Lists MusicPlayList items by the file name of each one's XML path, with ".xml" removed, next to
 * a delete icon. The row and the icon are both tagged with the position, so a tap on either can be
 * traced back to its playlist.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneren.pro.R;
import com.welneren.pro.classes.Objects.MusicPlayList;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;

public class NoIconAdapter extends ArrayAdapter<MusicPlayList>{

    private Context context;

    public NoIconAdapter(Context _context, ArrayList<MusicPlayList> objects) {
        super(objects);
        context=_context;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.listview_row, viewGroup,false);
        }
        TextView listItem=(TextView)view.findViewById(R.id.spinner_label);
        ImageView del=(ImageView)view.findViewById(R.id.spinner_icon);
        // The delete icon is set on every bind, so recycled rows show it too.
        del.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete_black));

        view.setTag(i);
        del.setTag(i);
        // FIT_XY stretches the icon to fill its view, ignoring its aspect ratio.
        del.setScaleType(ImageView.ScaleType.FIT_XY);

        String fileName=getItem(i).getXMLPath();
        File f=new File(fileName);
        // Example: "lists/Road.xml" gives getName "Road.xml" and then the label "Road". replace
        // removes every ".xml" in the name, not only the last one.
        String item=f.getName().replace(".xml", "");
        listItem.setText(item);

        return view;
    }
}
