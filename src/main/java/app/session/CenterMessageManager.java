/*
 * Turns chat messages, server status, system messages, notices and file task updates into Settings
 * entries for a message center list. Each source picks a numeric type and passes its fields to
 * addCenterMessage. That method updates the CenterAdapter if one is set, by merging or by a sorted
 * insert, and posts the entry to the DB page handler. sendDbUpdate posts a copy carrying a status
 * code. The adapter is set through setMessageAdapter; until then only DB messages are sent.
 */
package app.session;

import android.os.Handler;
import android.os.Message;

import app.data.AppConfig;
import app.data.AppLog;
import app.data.FileMeta2;
import app.data.Manifest;
import app.data.Settings;
import app.data.Snapshot;
import app.data.TransferState2;
import app.member.ui.CenterAdapter;
import app.protocol.ChatItem;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

public class CenterMessageManager
{
  /**
   * Null until setMessageAdapter is called; every list update checks it first.
   */
  public CenterAdapter messageAdapter = null;
  private IMApplication app;
  
  public CenterMessageManager(IMApplication app) {
    this.app = app;
  }
  
  /**
   * Builds one entry and routes it two ways: to the on-screen list if an adapter is set, and to
   * the DB handler as either an update (merge) or an add (new entry).
   */
  public void addCenterMessage(int priority, String uuid, String title, String description, long date, boolean showDot) {
    AppLog.logDebug(AppConfig.appName, "CenterMgr::UCCAdd [ADD-" + priority + "][" + uuid + "]-" + title + ":" + description);
    Settings mm = new Settings();
    mm.type = priority;
    mm.uuid = uuid;
    
    // Fixed categories always use their own constant id
    if (priority == 100) {
      mm.uuid = "a03ea6be3e594fc886fa958267cf31bc";
    } else if (priority == 110) {
      mm.uuid = "05325427338140179aac84b9f36897fa";
    } else if (priority == 120) {
      mm.uuid = "410dc11e7e0b4c409798c490c05789e9";
    } else if (priority == 130) {
      mm.uuid = "f96a6c7fdee34c5390500ed7f9a66150";
    } else if (priority == 40) {
      mm.uuid = "208c56cc5dc34dcaa864f51b4a5428f0";
    }
    // A false showDot stores the entry already read (readState 1); otherwise readState keeps its
    // default from new Settings().
    if (showDot == false) {
      mm.readState = 1;
    }
    mm.date = date;
    mm.title = title;
    mm.description = description;
    
    if (messageAdapter != null) {
      // A successful merge posts only a DB update with status 15 and returns, so no DB add is sent
      // for that entry.
      if (messageAdapter.mergeItem(mm)) {
        sendDbUpdate(AppConfig.EventType.DB_CENTER_UPDATE.ordinal(), mm, 15);
        return;
      }
      messageAdapter.insertSorted(mm);
      messageAdapter.notifyDataSetChanged();
    }
    // With no DB handler registered, the entry reaches only the list.
    Handler chat = this.app.getHandler(AppConfig.PageType.DB);
    if (chat == null) {
      return;
    }
    Message msg = chat.obtainMessage(AppConfig.EventType.DB_CENTER_ADD.ordinal(), AppConfig.PageType.SERVICE.ordinal(), 0, mm);
    chat.sendMessage(msg);
  }
  
  public void updateCenterMessage(int priority, String uuid, String description) {
    if (messageAdapter == null) {
      return;
    }
    // A null from updateTitle ends the call with no DB message.
    Settings mm = messageAdapter.updateTitle(priority, uuid, description);
    if (mm == null) {
      return;
    }
    
    sendDbUpdate(AppConfig.EventType.DB_CENTER_UPDATE.ordinal(), mm, 1);
  }
  
  public void reset() {}
  
  public void onMessageReceived(ChatSession ss, ChatItem item) {
    // State 15 does not add a center entry. It clears unread for the session keyed by item.url
    // only when item.fileSize equals app.lastSyncTime. If no adapter entry is found, it posts a
    // placeholder with id -1 and type 20 and status 8.
    if (item.state == 15)
    {
      if (item.fileSize == this.app.lastSyncTime) {
        Settings mm = null;
        if (messageAdapter != null) {
          mm = messageAdapter.clearSessionUnread(item.url);
        }
        if (mm == null) {
          mm = new Settings();
          mm.id = -1L;
          mm.type = 20;
          mm.uuid = new String(item.url);
        }
        sendDbUpdate(AppConfig.EventType.DB_CENTER_UPDATE.ordinal(), mm, 8);
      }
      return;
    }
    item.fillDisplayText(this.app);
    String description = item.plainText;
    
    // For an empty-pair url the sender name, looked up from item.fileSize, is prefixed, giving
    // "name:text".
    if (Fun.PairUtil.isEmptyPair(item.url)) {
      String userName = this.app.contactsLoader.getUserName(item.fileSize, true);
      description = userName + ":" + item.plainText;
    }
    // item.progress is used as the date and item.isVisible as the unread dot.
    addCenterMessage(20, item.url, ss.peerName, description, item.progress, item.isVisible);
  }
  
  public void onServerStatus(Manifest.Span archive) {
    String title = this.app.getResources().getString(R.string.comm_server_status);
    // A fresh random id per call means a status never shares an id with an earlier one; it always
    // arrives read.
    addCenterMessage(50, Fun.randomUuid(), title, archive.unit, archive.to, false);
  }
  
  public void setMessageAdapter(CenterAdapter adapter) {
    messageAdapter = adapter;
  }
  
  public void onSystemMessage(TransferState2 info) {
    String msg = this.app.getString(R.string.comm_sysmsg);
    // Type 40 is replaced by a fixed id in addCenterMessage, so info.localPath is overwritten.
    addCenterMessage(40, info.localPath, msg, info.fileName, info.totalBytes, false);
  }
  
  public void onNoticeMessage(Snapshot notice) {
    int type = notice.type;
    String typeDesc;
    int typeValue;
    // Notice types 8, 6, 19 and 16 map to center types 100 to 130; any other type is dropped. Each
    // mapped type gets a fixed id, whatever notice.title holds.
    if (type == 8) {
      typeValue = 100;
      typeDesc = this.app.getString(R.string.msg_announce);
    } else if (type == 6) {
      typeValue = 110;
      typeDesc = this.app.getString(R.string.msg_remind);
    } else if (type == 19) {
      typeValue = 120;
      typeDesc = this.app.getString(R.string.msg_msgsign);
    } else if (type == 16) {
      typeValue = 130;
      typeDesc = this.app.getString(R.string.msg_mail);
    } else {
      return;
    }
    String userName = this.app.contactsLoader.getUserName(notice.createdAt, true);
    typeDesc = typeDesc + userName;
    addCenterMessage(typeValue, notice.title, typeDesc, notice.author, notice.updatedAt, notice.isVisible());
  }
  
  public void sendDbUpdate(int operation, Settings mm, int status) {
    Handler chat = this.app.getHandler(AppConfig.PageType.DB);
    if (chat == null) {
      return;
    }
    // Status is set on a new Settings built from mm, so the caller's mm.status stays unchanged.
    // The codes used here are 15 after a merge, 1 after a title update and 8 after clearing
    // unread.
    Settings xx = new Settings(mm);
    xx.status = status;
    
    Message msg = chat.obtainMessage(operation, 0, 0, xx);
    chat.sendMessage(msg);
  }
  
  public void updateStatus(long uid, int type, int num) {
    if (messageAdapter == null) {
      return;
    }
    messageAdapter.clearGroupUnread(uid, type, num);
  }
  
  public void onMessageUpdated(FileMeta2 task)
  {
    // File task updates become type 30 entries keyed by task.token, with task.enabled as the
    // unread dot.
    addCenterMessage(30, task.token, task.contentType, task.checksum, task.modified, task.enabled);
  }
}
