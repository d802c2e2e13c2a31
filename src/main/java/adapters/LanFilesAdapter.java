/*
 * Shows a list of LanFiles items. Each row has the item's file name, an overflow icon, and a
 * folder or file icon chosen by isDirectory. Rows are reused when the list passes one back and
 * inflated otherwise, and both icons load through Picasso.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneren.pro.R;
import com.welneren.pro.classes.Objects.LanFiles;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LanFilesAdapter extends ArrayAdapter<LanFiles> {

    private Context context;
    /**
     * Holds the same list that is passed to super. getView reads entries through getItem rather
     * than through this field.
     */
    private ArrayList<LanFiles> items=null;

    public LanFilesAdapter(Context context, ArrayList<LanFiles> items){
        super(items);
        this.items=items;
        this.context=context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated only when there is no recycled row.
            convertView = inflater.inflate(R.layout.lan_row_file, parent,false);
        }
        ImageView fileIcon=(ImageView)convertView.findViewById(R.id.lan_file_icon);
        ImageView fileOverflow=(ImageView) convertView.findViewById(R.id.lan_file_overflow);
        TextView fileName=(TextView)convertView.findViewById(R.id.lanrow_txtFileName);

        LanFiles mFile=getItem(position);
        fileName.setText(mFile.getFileName());
        // The overflow icon is reloaded on every bind, whatever the item.
        Picasso
                .with(context)
                .load(R.drawable.ic_overflow_icon)
                .into(fileOverflow);

        // Only two icons are possible: folder for directories, file for everything else.
        if(mFile.isDirectory()){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_folder)
                    .into(fileIcon);
        }
        else{
            Picasso
                    .with(context)
                    .load(R.drawable.ic_file)
                    .into(fileIcon);
        }
        return convertView;
    }
}
