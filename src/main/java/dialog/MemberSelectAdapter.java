/*
 * A list adapter of Credentials entries for picking members, where each entry's rememberMe flag is
 * its checked state. Two sorted sets mirror that selection: userIds for entries with a non-zero
 * userId, and email strings for the rest. Rows are inflated and reused through a ViewHolder that
 * shows an avatar or folder icon, the password field as the title, and a checkbox whose clicks go
 * to setItemChecked. When the context is a MemberSelectActivity, selection changes are pushed to
 * it instead of refreshing the list. collectSelected and restoreSelection turn the selection into
 * and back from semicolon-delimited strings.
 */
package dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Credentials;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import app.session.ImgManager;

import java.util.ArrayList;
import java.util.TreeSet;

public class MemberSelectAdapter extends BaseAdapter {
    private IMApplication app;
    /**
     * When false, rows hide the checkbox area and setItemChecked ignores every call.
     */
    public boolean checkable=true;
    private ArrayList items = new ArrayList();
    /**
     * UserIds of checked entries whose userId is non-zero, kept in step with each entry's
     * rememberMe flag.
     */
    private TreeSet selectedIds= new TreeSet();
    /**
     * Emails of checked entries whose userId is zero.
     */
    private TreeSet selectedNames= new TreeSet();

    private Context context;
    private ImgManager imageLoader;
    private LayoutInflater inflater;


    public MemberSelectAdapter(IMApplication app,ImgManager imgManager,Context context,boolean checkable) {
        this.app=app;
        this.imageLoader=imgManager;
        this.context = context;
        this.checkable=checkable;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends without removing duplicates; passing doRefresh false lets several batches be added
     * before a single notifyDataSetChanged.
     */
    public void addItems(ArrayList items,boolean doRefresh){
        this.items.addAll(items);
        if(doRefresh){
            this.notifyDataSetChanged();
        }
    }
    public void clear() {
        this.selectedNames.clear();
        this.selectedIds.clear();
        this.items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Reads each entry's rememberMe flag, not the selected sets. An empty buffer first gets a
     * leading ';', then each checked entry appends 'value;', so ids 5 and 9 give ';5;9;'. A buffer
     * left holding only ';' is emptied, so no selection yields empty strings.
     */
    public void collectSelected(StringBuffer names, StringBuffer ids) {
        if (names.length() <= 0) {names.append(";");}
        if (ids.length() <= 0) {ids.append(";");}
        Credentials entry;
        for (int i = 0; i < items.size(); i++) {
            entry= (Credentials) items.get(i);
            if (entry.rememberMe) {
                if (entry.userId!=0) {
                    ids.append(entry.userId+";");
                } else {
                    names.append(entry.email+";");
                }
            }
        }
        if(names.length()<=1){
            names.setLength(0);
        }
        if(ids.length()<=1)
            ids.setLength(0);
    }

    /**
     * Sets every entry's flag and adds or removes its key in the matching set, then refreshes
     * once. Unlike setItemChecked, it works even when checkable is false and does not notify the
     * activity.
     */
    public void selectAll(boolean checked) {
        Credentials entry;
        if (checked) {
            for (int i = 0; i < items.size(); i++) {
                entry = (Credentials) items.get(i);
                entry.rememberMe = true;
                if (entry.userId!=0) {
                    selectedIds.add(entry.userId);
                } else {
                    if (entry.email != null) {
                        selectedNames.add(entry.email);

                    }
                }

            }
        } else {
            for (int i = 0; i < this.items.size(); i++) {
                entry = (Credentials) items.get(i);
                entry.rememberMe = false;
                if (entry.userId!=0) {
                    selectedIds.remove(entry.userId);
                } else {
                    if (entry.email != null) {
                        selectedNames.remove(entry.email);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Entries with userId 0 and a null email only change their flag.
     */
    public void setItemChecked(Credentials c, boolean checked) {
        if(!checkable) return;

        c.rememberMe = checked;

        if (checked) {
            if (c.userId!=0)
                selectedIds.add(c.userId);
            else {
                if (c.email != null)
                    selectedNames.add(c.email);
            }

        } else {
            if (c.userId!=0)
                selectedIds.remove(c.userId);
            else {
                if (c.email != null)
                    selectedNames.remove(c.email);
            }
        }

        // The activity receives the live sets; otherwise the list redraws so the change shows.
        if(this.context instanceof MemberSelectActivity) {
            ((MemberSelectActivity) this.context).applySelection(selectedNames, selectedIds);
        }else{
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces both sets with ones parsed from the strings, then recomputes each entry's flag from
     * them; entries with userId 0 and an empty email end up unchecked. No refresh is triggered
     * here.
     */
    public void restoreSelection(String names, String ids) {
        selectedNames = Fun.splitToSet(names, ";");
        selectedIds = Fun.splitToLongSet(ids);
        for (int i = 0; i < items.size(); i++) {
            Credentials entry = (Credentials) items.get(i);
            if (entry.userId!=0) {
                entry.rememberMe = selectedIds.contains(entry.userId);
            } else {
                if (entry.email.length() > 0)
                    entry.rememberMe = selectedNames.contains(entry.email);
                else
                    entry.rememberMe = false;
            }

        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids shift whenever the list contents change.
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup group) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is passed in; its holder is stored in the
        // view's tag for reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_memsel_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.pic);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.checkLayout = (LinearLayout) view.findViewById(R.id.ll_chk);
            holder.checkBox = (CheckBox) view.findViewById(R.id.chk);
            // Visibility is set once at inflation, since it depends only on checkable.
            holder.checkLayout.setVisibility(checkable?View.VISIBLE:View.GONE);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox box = (CheckBox) v;
                    // The tag holds the entry last bound to this row, so a recycled row reports
                    // its current entry rather than the one it was created for.
                    Credentials  cre = (Credentials)box.getTag();

                    setItemChecked(cre, box.isChecked());
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.bind(pos, (Credentials) items.get(pos));
        return view;
    }

    /**
     * Caches a row's child views along with the bound entry's position, userId and email.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public CheckBox checkBox;
        public LinearLayout checkLayout;
        public long itemId;
        public String path;
        public int position = 0;

        public void bind(int position, Credentials data) {
            this.position = position;
            this.itemId =data.userId;
            this.path = data.email;
            Bitmap bitmap=null;
            // Entries with a userId show that user's avatar; all others get the folder mipmap.
            if (data.userId!=0) {

                bitmap = imageLoader.getUserAvatar(itemId);

            } else {
                bitmap =imageLoader.getResourceBitmap(R.mipmap.folder);
            }

            if(bitmap!=null){
                icon.setImageBitmap(bitmap);
            } else {
                // Cleared when no bitmap is available, so a recycled row does not keep the
                // previous entry's image.
                icon.setImageDrawable(null);
            }
            title.setText(data.password);
            checkBox.setTag(data);
            // setChecked does not fire the click listener, so binding never calls setItemChecked.
            checkBox.setChecked(data.rememberMe);
        }
    }

}
