/*
 * Builds rows for a list of string entries that name drives, folders and files, choosing the left
 * icon from the text of each entry. getView reuses or inflates the row, clears the click listener
 * on the right-hand image and tags the left icon with the row position. It then loads the icon
 * through Picasso and sets the label. The icon tests run in order: drive letter, trailing
 * backslash, lowercase extensions, then "..", and finally a plain file icon.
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

public class ComputerFilesAdapter extends ArrayAdapter<String> {


    /**
     * Context for inflating rows and for Picasso loads.
     */
    private Context context;

    public ComputerFilesAdapter(Context context, ArrayList<String> list){
        // The list passed in backs getItem(position).
        super(list);
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when the list has no recycled row to hand back.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.android_file_browser_row, parent, false);
        }

        ImageView imgView = (ImageView) convertView.findViewById(R.id.row_Icon);
        ImageView imgViewRight=(ImageView) convertView.findViewById(R.id.row_Icon_right);
        // Clearing the listener on every bind means a reused row drops any listener that was left
        // on its right-hand image.
        imgViewRight.setOnClickListener(null);
        TextView txtDirName = (TextView) convertView.findViewById(R.id.txtDirNames);

        // The left icon carries the row position, so anything reading the tag later can map a tap
        // back to an entry.
        imgView.setTag(position);

        //get disk index->image for disk
        String dirName =getItem(position);
        // The drive test comes first, so "D:\" gets the disk icon, not the folder icon. A name of
        // one character, such as a file "a", is no drive.
        if(dirName.length() > 1 && dirName.charAt(1) == ':'){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_harddisk)
                    .into(imgView);
        }
        else if(dirName.endsWith("\\")){
            // Only non-drive names get here, for example "Photos\".
            Picasso
                    .with(context)
                    .load(R.drawable.ic_folder)
                    .into(imgView);
        }

        else if(dirName.toLowerCase().endsWith(".rar") || dirName.toLowerCase().endsWith(".zip") || dirName.toLowerCase().endsWith(".7zip") || dirName.toLowerCase().endsWith(".tgz") || dirName.toLowerCase().endsWith(".tar")){
            // The name is lowercased before each extension test, so "ARCHIVE.RAR" and
            // "archive.rar" get the same icon.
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
            // The ".." row is matched only after every extension test has failed for it.
            Picasso
                    .with(context)
                    .load(R.drawable.ic_icon_back)
                    .into(imgView);
            // Only the ".." branch clears the right-hand image. Every other branch leaves it as it
            // was in the row.
            imgViewRight.setImageDrawable(null);
        }
        else{
            // Any name that no test matched, including an empty one, gets the generic file icon.
            Picasso
                    .with(context)
                    .load(R.drawable.ic_file)
                    .into(imgView);
        }
        // The label is the raw entry string.
        txtDirName.setText(dirName);

        return convertView;
    }
}
