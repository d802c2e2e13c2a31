/*
 * Feeds an expandable list whose groups are header strings and whose children are strings stored
 * under each header in a map. Group rows and child rows use the same row layout. Groups get a
 * cloud icon and bold text, while children get an icon chosen by their index within the group.
 * Every child lookup goes first through groupHeaders.get(group) and then childData.get(header), so
 * each header must be a key in the map.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welneren.pro.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableListViewAdapeter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * The order of this list sets the group order, and group positions index into it.
     */
    private List<String> groupHeaders;
    /**
     * Keyed by header text. The order of each list sets the child order within that group.
     */
    private HashMap<String,List<String>> childData;

    public ExpandableListViewAdapeter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData){
        this.context = context;
        this.groupHeaders = listDataHeader;
        this.childData = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Example: if group 1 has header "Cloud", child 2 resolves to
        // childData.get("Cloud").get(2).
        return childData.get(groupHeaders.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the child index, so it is unique only within one group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout_* attributes on the root of the row
            // layout are not applied.
            convertView = infalInflater.inflate(R.layout.listview_row, null);
        }
        ImageView imgView=(ImageView)convertView.findViewById(R.id.spinner_icon);

        // Only child positions 0 to 3 set an icon. A position of 4 or more matches no case, so a
        // reused row keeps the icon it already had.
        switch (childPosition){
            case 0:{
                imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_google_drive));
                break;
            }
            case 1:{
                imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dropbox));
                break;
            }
            case 2:{
                imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_skydrive));
                break;
            }
            case 3:{
                imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_box));
                break;
            }
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.spinner_label);
        txtListChild.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Goes through the same header-to-list lookup as getChild.
        return this.childData.get(this.groupHeaders.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupHeaders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupHeaders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final String headerTitle = (String)getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.listview_row, null);
        }
        ImageView imgView=(ImageView)convertView.findViewById(R.id.spinner_icon);
        imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cloud_storage));
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.spinner_label);
        // Only group rows set bold text here.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Reports ids as unstable, since they are positions that change when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected.
        return true;
    }
}
