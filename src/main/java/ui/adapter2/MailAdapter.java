/*
 * Feeds a list view with Snapshot items shown as mail rows. Items are appended in batches through
 * addItems and all dropped by clearItems, and each call is followed by notifyDataSetChanged so the
 * view redraws. Alongside the items it tracks maxTime and minTime from the fontSize of each
 * batch's first and last item. getView reuses recycled rows through a holder stored as the view
 * tag, and the holder's bind fills every widget from one Snapshot.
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
import app.data.ContactInfo;
import app.data.Snapshot;

import app.session.ImgManager;

import androidx.core.content.ContextCompat;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

public class MailAdapter extends BaseAdapter {
  private Context context;
  private IMApplication app;
  private ImgManager imageLoader;
  private LayoutInflater inflater;
  public long maxTime = 0;
  public long minTime = AppConfig.maxUnsignedInt;
  private ArrayList items = new ArrayList();
  public MailAdapter(Context context, IMApplication app, ImgManager loader) {
    this.context = context;
    this.app = app;
    this.imageLoader = loader;
    inflater = LayoutInflater.from(context);
  }

  public void addItems(ArrayList items) {
    // Only the first and last items of a batch are read. After clearItems, a batch whose first
    // fontSize is 500 and last is 300 raises maxTime to 500, and lowers minTime to 300 if that is
    // below its current value.
    if (items.size() <= 0) return;
    int time = ((Snapshot) items.get(0)).fontSize;
    if (time > maxTime) maxTime = time;
    time = ((Snapshot) items.get(items.size() - 1)).fontSize;
    if (time < minTime) minTime = time;
    this.items.addAll(items);
    this.notifyDataSetChanged();
  }

  public void clearItems() {
    items.clear();
    maxTime = 0;
    minTime = AppConfig.maxUnsignedInt;
    this.notifyDataSetChanged();
  }

  public long getOldestTime() {
    // An empty list reports AppConfig.maxUnsignedInt, the same value minTime holds after
    // clearItems.
    if (items.size() <= 0) return AppConfig.maxUnsignedInt;
    return ((Snapshot) items.get(items.size() - 1)).fontSize;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they are not tied to a particular item.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    MailViewHolder holder;

    if (view == null) {
      view = inflater.inflate(R.layout.layout_mail_item, null);
      holder = new MailViewHolder();
      holder.icon = (ImageView) view.findViewById(R.id.pic);
      holder.sender = (TextView) view.findViewById(R.id.sender);
      holder.title = (TextView) view.findViewById(R.id.title);
      holder.sentTime = (TextView) view.findViewById(R.id.sendt);
      view.setTag(holder);
    } else {
      holder = (MailViewHolder) view.getTag();
    }

    holder.bind(position, (Snapshot) items.get(position));

    return view;
  }

  public class MailViewHolder {
    public ImageView icon;
    public TextView sender;
    public TextView title;
    public TextView sentTime;
    public int position;

    public void bind(int position, Snapshot msg) {
      this.position = position;
      int fl = Integer.valueOf("1").intValue();
      // A message counts as read when the lowest bit of its flags is set.
      boolean isRead = ((msg.flags & fl) != 0);
      Bitmap bitmap = isRead ? imageLoader.getResourceBitmap(R.mipmap.immail_readed) : imageLoader.getResourceBitmap(R.mipmap.immail);
      icon.setImageBitmap(bitmap);

        // Clearing the sender when no contact matches keeps a recycled row from showing the
        // previous row's name.
        ContactInfo sInfo = app.contactsLoader.findContact(msg.createdAt);
    if (sInfo != null)
      sender.setText(sInfo.getBestName());
    else
      sender.setText("");


      context.getResources();
      int readedColor = ContextCompat.getColor(context, R.color.ItemTitle_Readed);
      int unreadColor = ContextCompat.getColor(context, R.color.red);

      int color;
      if (isRead) {
        color = readedColor;
      } else {
        color = unreadColor;
      }
      // Read titles use ItemTitle_Readed and unread ones use red; the time shown comes from
      // updatedAt.
      title.setTextColor(color);
      title.setText(msg.author);
      sentTime.setText(Fun.formatSmartTime(msg.updatedAt));
    }
  }
}
