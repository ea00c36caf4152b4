package app.protocol;

import com.nortenix.globalData.AnnounceDetail;
import com.nortenix.globalData.ContentAttachment;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GroupInfo;
import com.nortenix.globalData.ItemInfo;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.ShareFileItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User content (mail 16, announcement 8, reminder 6, sign-off message 19): the bodies of the
 * "ContentList" and "ContentModify" requests, their replies, and the content file. All JSON; the
 * key "method" names the request.
 * <ul>
 * <li>record: {"rid","type","guid","sender","sendt","folder","tag","bt","et","at","rt","title",
 * "chkid"}, the RecordData fields index, typeCode, label, createdAt, modifiedAt, level, flags,
 * startAt, deadline, warnWindow, repeatPeriod, note, total</li>
 * <li>chk item (one user's entry for a record): {"guid","chkid","type","folder","tag","time"},
 * the ItemInfo fields title, total, unread, level, state, updatedAt. Type 254 marks a deleted
 * record.</li>
 * <li>ContentList "chk_list" {"site","type","folder","cnt","max","min"}: reply
 * {"items":[chk item, ...]}, the requester's items with min &lt; chkid &lt;= max</li>
 * <li>ContentList "share_users" {"uid"}: reply {"uids":[uid, ...]}</li>
 * <li>ContentList "share_files" {"uid","path"}: reply {"uid","path","files":[{"name","owner",
 * "time","size"}]}; a folder's name ends with "/" and its size is 0</li>
 * <li>ContentModify "load" {"guid","chkid","type","cnt"}: reply the record</li>
 * <li>ContentModify "add" record + {"uids":";uid;..."}: stores the record with the uids that have
 * not read it</li>
 * <li>ContentModify "chk_add" chk item + {"uids":";uid;..."}: a new chk item for each uid;
 * without "uids" it updates the requester's own item</li>
 * <li>ContentModify "readed" {"guid"}: the requester has read (or signed) the record</li>
 * <li>ContentModify "unread" {"guid"}: reply {"uids":";uid;..."}, those that have not</li>
 * <li>ContentModify "del" {"guid"}: deletes the record</li>
 * <li>content file: {"guid","mtime","to_dept","to_staff","cc_dept","cc_staff","bcc_dept",
 * "bcc_staff","recver","content","attach":[{"key","name","size"}]}</li>
 * </ul>
 */
public class UserContentProtocol {

	/**
	 * Returns null when site is null or empty: there is no content to ask for.
	 */
	public static String encodeChkListReq(String site, int type, int folder, int count, long maxId, long minId) {
		if(site == null || site.length() <= 0)
			return null;
		
		JSONObject json = new JSONObject();
		try{
			json.put("method", "chk_list");
			json.put("site", site);
			json.put("type", type);
			json.put("folder", folder);
			json.put("cnt", count);
			json.put("max", maxId);
			json.put("min", minId);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::ChkList failed:" + e.toString());
			return null;
		}
		return json.toString();
	}
	
	/**
	 * A missing "items" gives an empty list. Null is returned when the text does not parse.
	 */
	public static GroupInfo decodeContentList(String text) {
		GroupInfo info = new GroupInfo();
		info.items = new ArrayList<ItemInfo>();
		try{
			JSONObject json = new JSONObject(text);
			JSONArray items = json.optJSONArray("items");
			for(int i = 0; items != null && i < items.length(); i++){
				JSONObject child = items.getJSONObject(i);
				ItemInfo item = new ItemInfo();
				item.title = child.optString("guid");
				item.total = child.optInt("chkid");
				item.unread = child.optInt("type");
				item.level = child.optInt("folder");
				item.state = child.optInt("tag");
				item.updatedAt = child.optLong("time");
				info.items.add(item);
			}
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::ContentList failed:" + e.toString());
			return null;
		}
		return info;
	}
	
	public static String encodeChkUnreadReq(ItemInfo info, int count) {
		JSONObject json = new JSONObject();
		try{
			json.put("method", "load");
			json.put("guid", info.title);
			json.put("chkid", info.total);
			json.put("type", info.unread);
			json.put("cnt", count);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::Load failed:" + e.toString());
			return null;
		}
		return json.toString();
	}
	
	/**
	 * "guid" is required. Null is returned when it is missing or the text does not parse.
	 */
	public static RecordData decodeChkListReply(String text) {
		RecordData r = new RecordData();
		try{
			JSONObject json = new JSONObject(text);
			r.index = json.optInt("rid");
			r.typeCode = (byte)json.optInt("type");
			r.label = json.getString("guid");
			r.createdAt = json.optLong("sender");
			r.modifiedAt = json.optLong("sendt");
			r.level = json.optInt("folder");
			r.flags = json.optInt("tag");
			r.startAt = json.optLong("bt");
			r.deadline = json.optLong("et");
			r.warnWindow = json.optLong("at");
			r.repeatPeriod = json.optLong("rt");
			r.note = json.optString("title");
			r.total = json.optInt("chkid");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::Record failed:" + e.toString());
			return null;
		}
		return r;
	}
	
	/**
	 * The record's memo goes out as "uids", the recipients that have not read it yet.
	 */
	public static String encodeAddReq(RecordData r) {
		JSONObject json = new JSONObject();
		try{
			json.put("method", "add");
			json.put("rid", r.index);
			json.put("type", r.typeCode);
			json.put("guid", r.label);
			json.put("sender", r.createdAt);
			json.put("sendt", r.modifiedAt);
			json.put("folder", r.level);
			json.put("tag", r.flags);
			json.put("bt", r.startAt);
			json.put("et", r.deadline);
			json.put("at", r.warnWindow);
			json.put("rt", r.repeatPeriod);
			json.put("title", r.note);
			json.put("chkid", r.total);
			json.put("uids", r.memo);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::Add failed:" + e.toString());
			return null;
		}
		return json.toString();
	}
	
	public static String encodeChkAddUidsReq(ItemInfo info, String uids) {
		JSONObject json = new JSONObject();
		try{
			json.put("method", "chk_add");
			json.put("guid", info.title);
			json.put("type", info.unread);
			json.put("folder", info.level);
			json.put("tag", info.state);
			json.put("uids", uids);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::ChkAdd failed:" + e.toString());
			return null;
		}
		return json.toString();
	}
	
	/**
	 * Without "uids": the requester's own chk item of the record takes the record's tag.
	 */
	public static String encodeChkAddReq(AnnounceDetail d) {
		JSONObject json = new JSONObject();
		try{
			json.put("method", "chk_add");
			json.put("guid", d.label);
			json.put("chkid", d.total);
			json.put("type", d.typeCode);
			json.put("folder", d.level);
			json.put("tag", d.flags);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::ChkAdd failed:" + e.toString());
			return null;
		}
		return json.toString();
	}
	
	public static String encodeReadedReq(RecordData r) {
		return encodeGuidReq("readed", r);
	}
	
	public static String encodeUnreadRequest(RecordData r) {
		return encodeGuidReq("unread", r);
	}
	
	public static String packUccDelReq(RecordData r) {
		return encodeGuidReq("del", r);
	}
	
	private static String encodeGuidReq(String method, RecordData r) {
		JSONObject json = new JSONObject();
		try{
			json.put("method", method);
			json.put("guid", r.label);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::" + method + " failed:" + e.toString());
			return null;
		}
		return json.toString();
	}
	
	/**
	 * Returns the ";uid;uid;" list, "" when "uids" is missing and null when the text does not
	 * parse.
	 */
	public static String decodeUnreadReply(String text) {
		try{
			return new JSONObject(text).optString("uids");
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::Unread failed:" + e.toString());
			return null;
		}
	}
	
	public static String encodeUserContent(AnnounceDetail d) {
		JSONObject json = new JSONObject();
		try{
			json.put("guid", d.label);
			json.put("mtime", d.modifyTime);
			json.put("to_dept", d.toDept);
			json.put("to_staff", d.toStaff);
			json.put("cc_dept", d.ccDept);
			json.put("cc_staff", d.ccStaff);
			json.put("bcc_dept", d.bccDept);
			json.put("bcc_staff", d.bccStaff);
			json.put("recver", d.recipients);
			json.put("content", d.content);
			JSONArray attach = new JSONArray();
			for(int i = 0; d.attachments != null && i < d.attachments.size(); i++){
				ContentAttachment entry = d.attachments.get(i);
				JSONObject child = new JSONObject();
				child.put("key", entry.key);
				child.put("name", entry.name);
				child.put("size", entry.size);
				attach.put(child);
			}
			json.put("attach", attach);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::Content failed:" + e.toString());
			return null;
		}
		return json.toString();
	}
	
	/**
	 * Fills d from a content file and returns false when the text does not parse. Only the sender
	 * takes the Bcc lists.
	 */
	public static boolean decodeUserContent(String text, AnnounceDetail d, boolean isSender) {
		try{
			JSONObject json = new JSONObject(text);
			d.modifyTime = json.optLong("mtime");
			d.toDept = json.optString("to_dept");
			d.toStaff = json.optString("to_staff");
			d.ccDept = json.optString("cc_dept");
			d.ccStaff = json.optString("cc_staff");
			if(isSender){
				d.bccDept = json.optString("bcc_dept");
				d.bccStaff = json.optString("bcc_staff");
			}
			d.recipients = json.optString("recver");
			d.content = json.optString("content");
			d.attachments = new ArrayList<ContentAttachment>();
			JSONArray attach = json.optJSONArray("attach");
			for(int i = 0; attach != null && i < attach.length(); i++){
				JSONObject child = attach.getJSONObject(i);
				ContentAttachment entry = new ContentAttachment();
				entry.key = child.optString("key");
				entry.name = child.optString("name");
				entry.size = child.optLong("size");
				d.attachments.add(entry);
			}
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::Content failed:" + e.toString());
			return false;
		}
		return true;
	}
	
	public static String encodeShareUserListReq(long uid) {
		JSONObject json = new JSONObject();
		try{
			json.put("method", "share_users");
			json.put("uid", uid);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::ShareUsers failed:" + e.toString());
			return null;
		}
		return json.toString();
	}
	
	/**
	 * Null is returned when the text does not parse.
	 */
	public static ArrayList<Long> decodeShareUserListReply(String text) {
		ArrayList<Long> uids = new ArrayList<Long>();
		try{
			JSONArray array = new JSONObject(text).optJSONArray("uids");
			for(int i = 0; array != null && i < array.length(); i++)
				uids.add(array.getLong(i));
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::ShareUsers failed:" + e.toString());
			return null;
		}
		return uids;
	}
	
	public static String encodeShareFileListReq(long uid, String path) {
		JSONObject json = new JSONObject();
		try{
			json.put("method", "share_files");
			json.put("uid", uid);
			json.put("path", path == null ? "" : path);
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::ShareFiles failed:" + e.toString());
			return null;
		}
		return json.toString();
	}
	
	/**
	 * Returns null when the text does not parse, or when the reply lists another folder than uid
	 * and path (a reply that arrives after the user moved on).
	 */
	public static ArrayList<ShareFileItem> decodeShareFileListReply(String text, String path, long uid) {
		ArrayList<ShareFileItem> files = new ArrayList<ShareFileItem>();
		try{
			JSONObject json = new JSONObject(text);
			if(json.optLong("uid") != uid || !json.optString("path").equals(path == null ? "" : path))
				return null;
			JSONArray array = json.optJSONArray("files");
			for(int i = 0; array != null && i < array.length(); i++){
				JSONObject child = array.getJSONObject(i);
				ShareFileItem item = new ShareFileItem();
				item.name = child.optString("name");
				item.ownerName = child.optString("owner");
				item.startTime = child.optLong("time");
				item.size = child.optLong("size");
				files.add(item);
			}
		}
		catch(Exception e){
			Logger.logDebug(GlobalConfig.appName, "Protocol_Ucc::ShareFiles failed:" + e.toString());
			return null;
		}
		return files;
	}
}
