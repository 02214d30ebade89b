/*
 * Shows the files of one junk category as rows with a check box, a name and a size, and keeps
 * which rows are picked in a boolean array that runs parallel to the file list. A tap on a row or
 * on its box flips the pick for the row's current adapter position, updates the box and reports
 * the new picked count and the total to the listener. setAllSelected redraws every row without
 * calling the listener, so callers that need the count call refreshSelection afterwards.
 * getSelectedFiles returns the picked files in list order.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldevel.cleaner.mntyao.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.FormatUtils;
import util.JunkScanner;

/**
 * File rows of one junk category (check box, name, size). Nothing is picked at first; a tap on a
 * row or its box toggles the pick and tells the listener.
 */
public class JunkFileAdapter extends RecyclerView.Adapter<JunkFileAdapter.ViewHolder> {

    /**
     * Gets the number of picked files first and the list size second, for example 2 and 7 after
     * two rows are ticked.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selected, int total);
    }

    private final List<File> files;
    private final JunkScanner scanner;
    private final OnSelectionChangedListener listener;
    /**
     * Its size is fixed by files.size() when the adapter is built, so the list must not change
     * length afterwards or indexes stop matching.
     */
    private final boolean[] selected;

    public JunkFileAdapter(List<File> files, JunkScanner scanner, OnSelectionChangedListener listener) {
        this.files = files;
        this.scanner = scanner;
        this.listener = listener;
        this.selected = new boolean[files.size()];
    }

    public List<File> getSelectedFiles() {
        List<File> result = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (selected[i]) result.add(files.get(i));
        }
        return result;
    }

    public void setAllSelected(boolean select) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = select;
        }
        notifyDataSetChanged();
    }

    public void refreshSelection() {
        listener.onSelectionChanged(getSelectedFiles().size(), files.size());
    }

    private void toggle(ViewHolder holder) {
        // The position is read at tap time, because a recycled holder can show a different row
        // than when its click listeners were set.
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        selected[position] = !selected[position];
        // Needed after a tap on the row body, which does not touch the box; after a tap on the box
        // it only confirms the state the box has already taken.
        holder.checkBox.setChecked(selected[position]);
        refreshSelection();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder gets its two click listeners once, here, and they look up the position again
        // on every tap.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_junk_file, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> toggle(holder));
        holder.checkBox.setOnClickListener(v -> toggle(holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        File file = files.get(position);
        holder.nameView.setText(file.getName());
        // The size shown is whatever the scanner totals for a list that holds just this one file.
        holder.sizeView.setText(FormatUtils.formatSize(scanner.getTotalSize(Collections.singletonList(file))));
        // Sets the box from the array each time, so a recycled row does not keep the previous
        // row's tick.
        holder.checkBox.setChecked(selected[position]);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView nameView;
        final TextView sizeView;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.junk_file_check_box);
            nameView = itemView.findViewById(R.id.junk_file_name);
            sizeView = itemView.findViewById(R.id.junk_file_size);
        }
    }
}
