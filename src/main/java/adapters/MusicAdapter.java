/*
 * Lists MusicFile items by title, each row showing the same music icon. getView reuses or inflates
 * the row, tags the whole row with its position, loads the icon through Picasso and sets the title
 * text.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneren.pro.R;
import com.welneren.pro.classes.Objects.MusicFile;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MusicAdapter extends ArrayAdapter<MusicFile> {

    Context context;

    public MusicAdapter(Context _context, ArrayList<MusicFile> objects){
        super(objects);
        context=_context;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if(view==null)
        {
            LayoutInflater mInflater = LayoutInflater.from(context);
            view= mInflater.inflate(R.layout.row_music_list, viewGroup, false);
        }
        // The row tag is reset on every bind because a recycled row still holds the position it
        // had before.
        view.setTag(i);

        ImageView imgView=(ImageView)view.findViewById(R.id.row_music_icon);
        TextView txtDirName = (TextView) view.findViewById(R.id.row_music_txtDirNames);

        Picasso
                .with(context)
                .load(R.drawable.ic_musicfile)
                .into(imgView);

        // The text is the item's title.
        txtDirName.setText(getItem(i).getTitle());
        return view;
    }
}
