/*
 * Lists shared files as DocumentVersion rows showing a name, a size and a transfer progress bar.
 * setItems swaps in a new list and updateProgress feeds transfer updates into the matching item;
 * each is followed by notifyDataSetChanged so getView re-binds the rows. In these rows the updated
 * field works as the total size and bytes as the amount transferred so far. The owner field holds
 * the uri of a transfer still in progress.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.DocumentVersion;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImgManager;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    private IMApplication app;
    private ImgManager dataSource;

    private LayoutInflater inflater = null;
    private Context context;

    public ArrayList items = new ArrayList();

    public FileListAdapter(IMApplication application, ImgManager manager, Context context) {
        this.context = context;
        this.app = application;
        this.dataSource = manager;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the reference itself is kept, so
     * later changes the caller makes to that list appear here after the next notify.
     */
    public void setItems(ArrayList fileList) {
        if (fileList == null) {
            return;
        }

        items = fileList;
        notifyDataSetChanged();
    }

    /**
     * Finds the first item whose owner equals uri, stores the new figures and stops looking. Once
     * bytes reaches updated the owner is cleared, so the finished item stops matching and its bar
     * hides on the next bind. For example, updated 2000 with bytes 2000 clears the owner, while
     * bytes 500 keeps it. The list is redrawn only if an item matched.
     */
    public void updateProgress(String uri, long updated, long bytes) {
        if (items == null) return;
        boolean changed = false;

        for (Object itemObject:items) {
            DocumentVersion item = (DocumentVersion)itemObject;
            if (item.owner == null || !uri.equals(item.owner)) {
                continue;
            }

            item.updated = updated;
            item.bytes = bytes;
            if (item.bytes >= item.updated) {
                item.owner = null;
            }
            changed = true;
            break;
        }
        if (changed == true) notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_sharefile_list, null);
            holder = new FileViewHolder();

            holder.icon = (ImageView)convertView.findViewById(R.id.pic);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.size = (TextView)convertView.findViewById(R.id.size);
            holder.progress = (ProgressBar)convertView.findViewById(R.id.progress);

            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder)convertView.getTag();
        }
        holder.bind(position, (DocumentVersion)items.get(position));

        return convertView;
    }

    public class FileViewHolder {
        public int position;
        public ImageView icon;
        public TextView title;
        public TextView size;
        public ProgressBar progress;

        public void bind(int pos, DocumentVersion file) {
            this.position = pos;

            // If the resource bitmap is missing, the icon is hidden instead of being left blank.
            Bitmap bitmap = dataSource.getResourceBitmap(R.mipmap.file_item);
            if (bitmap != null) {
                this.icon.setImageBitmap(bitmap);
            } else {
                this.icon.setVisibility(View.GONE);
            }
            this.title.setText(file.label);

            // A zero total shows the empty string resource instead of a formatted size of zero.
            if (file.updated != 0) {
                this.size.setText(Fun.formatFileSize(file.updated));
            } else {
                this.size.setText(R.string.empty);
            }

            // The bar shows only while 0 < bytes < updated, which also keeps updated positive for
            // the division. For example, bytes 500 of 2000 gives 100*500/2000 = 25. The product is
            // computed in long before the cast, and the result always lies in 0..99.
            if (file.bytes > 0 && file.bytes < file.updated) {
                this.progress.setVisibility(View.VISIBLE);
                this.progress.setMax(100);
                int percent = (int)((100 * file.bytes) / file.updated);
                this.progress.setProgress(percent);
            } else {
                this.progress.setVisibility(View.GONE);
            }
        }
    }
}
