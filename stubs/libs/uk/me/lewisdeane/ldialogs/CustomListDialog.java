/*
 * Uses the app's dialog_list_custom layout with no window title; the listener is read at click
 * time, and with none set a click only dismisses.
 */
package uk.me.lewisdeane.ldialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welneren.pro.R;

import java.util.ArrayList;

/**
 * Stand-in for the unserved ldialogs CustomListDialog: a title over a list of texts; a click tells
 * the listener which item was chosen and closes the dialog.
 */
public class CustomListDialog extends Dialog {

    private ListClickListener listClickListener;

    public CustomListDialog(Context context, String title, final ArrayList<String> items) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list_custom);
        ((TextView) findViewById(R.id.dialog_list_custom_title)).setText(title);
        ListView list = (ListView) findViewById(R.id.dialog_list_custom_list);
        list.setAdapter(new ArrayAdapter<String>(context, R.layout.item_dialog_list, R.id.item_dialog_list_item, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listClickListener != null)
                    listClickListener.onListItemSelected(position, items, items.get(position));
                dismiss();
            }
        });
    }

    public CustomListDialog setListClickListener(ListClickListener listClickListener) {
        this.listClickListener = listClickListener;
        return this;
    }

    public interface ListClickListener {
        void onListItemSelected(int position, ArrayList<String> items, String item);
    }
}
