/*
 * Lists local entries from two parallel lists: display names, which back the adapter, and full
 * paths at the same indices. getView reuses or inflates the row and puts an overflow icon on the
 * right. It then picks the left icon by testing for "..", then checking on disk whether the path
 * is a folder, then testing the lowercased name for extensions. Image files load their own content
 * as a 50 by 50 thumbnail instead of a fixed icon. Both lists are read at the same position, so
 * they must stay the same length and order.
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

import java.io.File;
import java.util.ArrayList;

public class LocalFilesAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * Full paths, at the same indices as names. These are used for the directory check and for the
     * image thumbnails.
     */
    private ArrayList<String> pathItems=null;
    private ArrayList<String> names=null;

    public LocalFilesAdapter(Context _context, ArrayList<String> objects, ArrayList<String> path){
        super(objects);
        pathItems=path;
        // This is the same list handed to super, so getItem(position) and names.get(position)
        // return the same entry.
        names=objects;
        context=_context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.row_folders, parent, false);
        }

        ImageView imgView = (ImageView) convertView.findViewById(R.id.row_Icon);
        TextView txtDirName = (TextView) convertView.findViewById(R.id.txtDirNames);
        ImageView imgViewOverflow=(ImageView)convertView.findViewById(R.id.row_Icon_right);
        // Set on every bind, so a reused row always shows the overflow icon.
        imgViewOverflow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_overflow_icon));

        String dirName =getItem(position);

        // Tested before the on-disk check, so the ".." row gets the back icon whatever its path
        // points to.
        if(dirName.equals("..")){
            Picasso
                    .with(context)
                    .load(R.drawable.ic_icon_back)
                    .into(imgView);
        }
        else if(new File(pathItems.get(position)).isDirectory()){
            // Reads the file system on each bind. A path that does not exist is not a directory
            // and falls through to the name tests.
            Picasso
                    .with(context)
                    .load(R.drawable.ic_folder)
                    .into(imgView);
        }
        else if(dirName.toLowerCase().endsWith(".rar") || dirName.toLowerCase().endsWith(".zip") || dirName.toLowerCase().endsWith(".7zip") || dirName.toLowerCase().endsWith(".tgz") || dirName.toLowerCase().endsWith(".tar")){
            // Extensions are compared on the lowercased display name, not on the path.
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
            // image files show a thumbnail of themselves
            Picasso
                    .with(context)
                    .load(new File(pathItems.get(position)))
                    .resize(50,50)
                    .centerCrop()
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
            // In this adapter, ".rc" names get the generic file icon.
            Picasso
                    .with(context)
                    .load(R.drawable.ic_file)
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
        else{
            // Fallback when no name test matched.
            Picasso
                    .with(context)
                    .load(R.drawable.ic_file)
                    .into(imgView);
        }

        // The label comes from names at the same position that backs getItem.
        txtDirName.setText(names.get(position));
        return convertView;
    }
}
