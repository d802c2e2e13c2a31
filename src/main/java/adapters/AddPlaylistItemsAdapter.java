/*
 * Supplies rows for a list of string entries, each with an icon picked from the entry text, a
 * fixed add icon and the entry as its label. getView reuses the row view the list passes back, or
 * inflates a new one. It then loads both icons through Picasso and sets the text. The add icon is
 * tagged with the row position, so code handling a tap on it can read which entry it belongs to.
 * The icon is chosen only by tests on the string, in a fixed order, and nothing is looked up on
 * disk.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneren.pro.R;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The list given to the constructor backs the adapter, and getItem(position) reads entries from
 * it.
 */
public class AddPlaylistItemsAdapter extends ArrayAdapter<String> {

    /**
     * Used both to inflate rows and as the Picasso context for every icon load.
     */
    private Context context;

    public AddPlaylistItemsAdapter(Context context, ArrayList<String> list)
    {
        super(list);
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means there is no recycled row to reuse. Inflating with attachToRoot
        // false leaves adding the row to the list itself.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.add_playlist_item_row, parent, false);
        }

        ImageView imgView = (ImageView) convertView.findViewById(R.id.add_playlist_item_row_Icon);
        TextView txtDirName = (TextView) convertView.findViewById(R.id.add_playlist_item_txtDirNames);
        ImageView addIcon=(ImageView) convertView.findViewById(R.id.add_playlist_item_row_addIcon);

        // The add icon is loaded again on every bind. It is resized to 48 by 48 and centered
        // inside, so it fits whole and is not cropped.
        Picasso
                .with(context)
                .load(R.drawable.ic_create_new)
                .resize(48,48)
                .centerInside()
                .into(addIcon);

        // Set on every bind, because a recycled row still carries the position of the entry it
        // showed before.
        addIcon.setTag(position);

        //get disk index->image for disk
        String dirName =getItem(position);
        // Order matters: the drive test runs first, so "C:\" gets the disk icon rather than the
        // folder icon. Any entry whose second character is a colon matches here; an entry shorter
        // than two characters has none.
        if(dirName.length() > 1 && dirName.charAt(1) == ':'){
            // Example: "C:\" has ':' at index 1 and stops here, before the trailing-backslash test
            // can give it the folder icon.
            Picasso
                    .with(context)
                    .load(R.drawable.ic_harddisk)
                    .into(imgView);
        }
        else if(dirName.endsWith("\\")){
            // Reached only when the drive test failed, so a name such as "Music\" with a trailing
            // backslash gets the folder icon.
            Picasso
                    .with(context)
                    .load(R.drawable.ic_folder)
                    .into(imgView);
        }

        else if(dirName.toLowerCase().endsWith(".rar") || dirName.toLowerCase().endsWith(".zip") || dirName.toLowerCase().endsWith(".7zip") || dirName.toLowerCase().endsWith(".tgz") || dirName.toLowerCase().endsWith(".tar")){
            // Each test lowercases the name first, so "Backup.ZIP" matches ".zip" just like
            // "backup.zip".
            Picasso
                    .with(context)
                    .load(R.drawable.ic_zip)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".mp3") || dirName.toLowerCase().endsWith(".wma") || dirName.toLowerCase().endsWith(".ogg") || dirName.toLowerCase().endsWith(".wav")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_musicfile)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".avi") || dirName.toLowerCase().endsWith(".mov") || dirName.toLowerCase().endsWith(".mpeg") || dirName.toLowerCase().endsWith(".mp4")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_video)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".png") || dirName.toLowerCase().endsWith(".jpg") || dirName.toLowerCase().endsWith(".gif")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_images)
                    .into(imgView);

        }
        else if(dirName.toLowerCase().endsWith(".txt")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_textfiles)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".html")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_harddisk)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".xml")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_xml)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".rc")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_rc)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".sh")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_shellscripts)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".prop")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_prop)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".doc") || dirName.toLowerCase().endsWith(".docx"))
        {
            Picasso
                    .with(context)
                    .load(R.drawable.ic_word)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".pdf")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_pdf)
                    .into(imgView);
        }
        else if(dirName.equals("..")){
            // ".." ends with none of the extensions above, so it falls through the chain to this
            // test.
            Picasso
                    .with(context)
                    .load(R.drawable.ic_icon_back)
                    .into(imgView);
        }
        else{
            // Fallback for any entry that matched no test, such as "notes" or an empty string.
            Picasso
                    .with(context)
                    .load(R.drawable.ic_file)
                    .into(imgView);
        }
        // The label shows the entry text as it is, for example "C:\" or "song.mp3".
        txtDirName.setText(dirName);

        return convertView;
    }
}
