/*
 * Shows a list of files in a RecyclerView, one row per file. setFiles replaces the whole list and
 * redraws it, and each row is filled by ViewHolder.bind, which sets the name, the icon and a
 * details line, then sends click and long click back to the listener given to the constructor.
 */
package com.torberen.filemanager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(File file);
        void onItemLongClick(File file);
    }

    private final List<File> files = new ArrayList<>();
    private final OnItemClickListener listener;

    /**
     * The listener is shared by every row and called with the file of the row that was touched.
     */
    public FileAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show up; null just empties the list.
     */
    public void setFiles(List<File> newFiles) {
        files.clear();
        if (newFiles != null) {
            files.addAll(newFiles);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(files.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView name;
        private final TextView details;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            details = itemView.findViewById(R.id.details);
        }

        /**
         * Holders are reused for other positions, so the text, icon and both listeners are set
         * again on every bind to point at the current file.
         */
        void bind(File file, OnItemClickListener listener) {
            name.setText(file.getName());

            // Folders get a fixed label instead of a size and date.
            if (file.isDirectory()) {
                icon.setImageResource(R.drawable.ic_folder);
                details.setText(R.string.folder_label);
            } else {
                icon.setImageResource(FileIcon.getIconRes(file));
                details.setText(formatSize(file.length())
                        + " · "
                        + formatDate(file.lastModified()));
            }

            itemView.setOnClickListener(v -> listener.onItemClick(file));
            itemView.setOnLongClickListener(v -> {
                listener.onItemLongClick(file);
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            });
        }

        /**
         * Sizes under 1024 stay in bytes, which also keeps zero away from Math.log. For 1536
         * bytes, log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is "Ko" and the text
         * is 1536/1024 = "1.5 Ko", with the decimal mark of the default locale.
         */
        static String formatSize(long bytes) {
            if (bytes < 1024) {
                return bytes + " o";
            }
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String prefix = "KMGTPE".charAt(exp - 1) + "o";
            return String.format(Locale.getDefault(), "%.1f %s",
                    bytes / Math.pow(1024, exp), prefix);
        }

        /**
         * Day/month/year and 24-hour time, e.g. 31/12/2023 18:05 style, built with a new formatter
         * on each call.
         */
        static String formatDate(long timestampMillis) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                    Locale.getDefault());
            return format.format(new Date(timestampMillis));
        }
    }
}
