/*
 * Feeds a list view with Snapshot items shown as reminder rows. Items are appended in batches with
 * addItems, and maxTime and minTime are tracked from each batch's first and last fontSize. The
 * type passed at construction stays fixed and decides how bind colors titles. getView reuses
 * recycled rows through a holder kept as the view tag, and bind sets the icon, title, sender and
 * time from one Snapshot.
 */
package ui.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.AppConfig;
import app.data.ExpiryInfo;
import app.data.Snapshot;

import app.session.ImgManager;

import androidx.core.content.ContextCompat;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class ReminderAdapter extends BaseAdapter {
  private Context context;
  private IMApplication app;
  private int type;
  private LayoutInflater inflater;
  private ImgManager loader;
  public long maxTime = 0;
  public long minTime = AppConfig.maxUnsignedInt;
  private ArrayList items = new ArrayList();

  public ReminderAdapter(Context context, IMApplication app, ImgManager loader, int type) {
    this.context = context;
    this.app = app;
    inflater = LayoutInflater.from(context);
    this.loader = loader;
    this.type = type;
  }

  public void addItems(ArrayList items) {
    // Only the batch ends are read. A first item with fontSize 500 raises maxTime to 500 when that
    // is higher, and the last item can only lower minTime.
    if (items.size() <= 0) return;
    int time = ((Snapshot) items.get(0)).fontSize;
    if (time > maxTime) maxTime = time;
    time = ((Snapshot) items.get(items.size() - 1)).fontSize;
    if (time < minTime) minTime = time;
    this.items.addAll(items);
    this.notifyDataSetChanged();
  }

  /**
   * Notifies at once, so the list never keeps the old count.
   */
  public void clearItems() {
    maxTime = 0;
    minTime = AppConfig.maxUnsignedInt;
    items.clear();
    this.notifyDataSetChanged();
  }

  public long getOldestTime() {
    // An empty list yields AppConfig.maxUnsignedInt instead of throwing on get.
    if (items.size() <= 0) return AppConfig.maxUnsignedInt;
    return ((Snapshot) items.get(items.size() - 1)).fontSize;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Snapshot getItem(int position) {
    return (Snapshot) items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    ReminderViewHolder holder;

    if (view == null) {
      view = inflater.inflate(R.layout.layout_remind_item, null);
      holder = new ReminderViewHolder();
      holder.icon = (ImageView) view.findViewById(R.id.pic);
      holder.title = (TextView) view.findViewById(R.id.title);
      holder.sender = (TextView) view.findViewById(R.id.sender);
      holder.time = (TextView) view.findViewById(R.id.time);
      view.setTag(holder);
    } else {
      holder = (ReminderViewHolder) view.getTag();
    }

    Snapshot msg = (Snapshot) items.get(position);
    holder.bind(position, msg);

    return view;
  }


  public class ReminderViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView sender;
    public TextView time;
    public int position;

    public void bind(int position, Snapshot msg) {
      this.position = position;
      Bitmap bitmap = null;
      // The icon depends on msgType. Any value other than 8, 6 or 19 leaves bitmap null, which
      // clears the image on a recycled row.
      if (msg.msgType == 8)
        bitmap = loader.getResourceBitmap(R.mipmap.announce);
      else if (msg.msgType == 6)
        bitmap = loader.getResourceBitmap(R.mipmap.remind);
      else if (msg.msgType == 19)
        bitmap = loader.getResourceBitmap(R.mipmap.msgsign);

      icon.setImageBitmap(bitmap);
      title.setText(msg.author);

      context.getResources();

      // ItemTitle_Readed stays the color unless a branch below replaces it.
      int color = ContextCompat.getColor(context, R.color.ItemTitle_Readed);

      // For adapter type 6, the title is black only while the ExpiryInfo read from the message is
      // enabled, has remainingSeconds of zero or more and is not STATE_EXPIRED after refreshState;
      // otherwise it is gray. Other types turn red only for messages that are not visible.
      if (type == 6) {
        ExpiryInfo finfo = new ExpiryInfo();
        finfo.readFrom(msg);
        finfo.refreshState();
        if (finfo.isEnabled() && finfo.remainingSeconds >= 0 && finfo.state != ExpiryInfo.STATE_EXPIRED) {
          color = ContextCompat.getColor(context, R.color.black);
        } else
          color = ContextCompat.getColor(context, R.color.UserTitleGray);
      } else if (!msg.isVisible()) color = ContextCompat.getColor(context, R.color.red);
      title.setTextColor(color);
      // The sender name is looked up from createdAt, and the time is formatted from updatedAt.
      sender.setText(app.contactsLoader.getContactName(msg.createdAt,true));
      String text = Fun.formatDateTime(msg.updatedAt);
      time.setText(text);
    }
  }
}
