package com.evtavan.violintuner.widget;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.violintuner.R;

import java.util.List;

/**
 * A list to pick one item from, with the current one checked. A pick closes the list and reports
 * the item's position; a tap on the background closes it without a pick.
 */
public final class ListPickerDialog {
    private final View anchor;
    private PopupWindow popupWindow;

    public interface ItemSelectListener {
        void onItemSelected(View v, int position);
    }

    public ListPickerDialog(View anchor) {
        this.anchor = anchor;
    }

    public void show(String title, List<String> items, String current, final ItemSelectListener listener) {
        View view = LayoutInflater.from(anchor.getContext()).inflate(R.layout.lingxintech_list_picker_dialog, null);
        ((TextView) view.findViewById(R.id.picker_title)).setText(title);
        ListView list = view.findViewById(R.id.picker_list);
        list.setAdapter(new ArrayAdapter<>(anchor.getContext(),
                android.R.layout.simple_list_item_single_choice, items));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        int index = items.indexOf(current);
        if (index >= 0) {
            list.setItemChecked(index, true);
            list.setSelection(index);
        }
        list.setOnItemClickListener((parent, item, position, id) -> {
            popupWindow.dismiss();
            listener.onItemSelected(item, position);
        });
        view.setOnClickListener(v -> popupWindow.dismiss());
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
