/*
 * Builds outgoing JSON request strings for user updates, password changes and mood queries, and
 * parses server replies about users, online ids, contact details, departments and staff. The
 * builders return the serialized object, or null if a put throws. The single-object parsers use
 * org.json with strict getters, so any missing key yields null. The list parsers stream with
 * JsonReader, skip unknown keys, fill a caller-supplied TreeMap or ArrayList, and return the
 * "update" version or the "total" count, with 0 on failure. Many wire fields land in fields with
 * unrelated names, so the mappings must stay in step across parsers.
 */
package app.protocol;

import android.util.JsonReader;

import app.data.AppConfig;
import app.data.AppLog;
import app.data.ContactInfo;
import app.data.Department;
import app.data.FileMeta;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;

public abstract  class UserJsonCodec {

    /**
     * Packs one field change for user uid. time is whole seconds since the epoch, because integer
     * division truncates the millisecond clock: 5,999 ms gives 5. Returns null only if a put
     * throws.
     */
    public static String buildUserUpdate(long uid, long type, String value){
        JSONObject json = new JSONObject();
        try{
            long tick = System.currentTimeMillis()/1000;
            json.put("uid", uid);
            json.put("type", type);
            json.put("value", value);
            json.put("time", tick);
        }
        catch (Exception e){
            AppLog.logDebug(AppConfig.appName, "Protocol_ComStruct::UserUInfo failed:" + e.toString());
            return null;
        }
        return json.toString();
    }

    /**
     * Puts the new and old passwords side by side in one object. The caller gets null back only
     * when a put throws.
     */
    public static String buildPasswordChange(String newPassword, String oldPassword){
        JSONObject json = new JSONObject();
        try{
            json.put("new", newPassword);
            json.put("old", oldPassword);
        }
        catch (Exception e){
            AppLog.logDebug(AppConfig.appName, "Protocol_ComStruct::UserChgPwd failed:" + e.toString());
            return null;
        }
        return json.toString();
    }

    /**
     * Sends the same uid as buildMoodQuery but with type 512 (256 + 256) and a "last" key carrying
     * the given time. These two values distinguish the paged request from the plain query, which
     * sends type 0 and no "last".
     */
    public static String buildMoodPage(long uid, long time){
        JSONObject json = new JSONObject();
        try{
            json.put("type", 256 + 256);
            json.put("uid", uid);
            json.put("last", time);
        }
        catch (Exception e){
            AppLog.logDebug(AppConfig.appName, "Protocol_ComStruct::UserMoodQuery failed:" + e.toString());
            return null;
        }
        return json.toString();
    }

    /**
     * Plain form of the mood request: type 0 and the uid only.
     */
    public static String buildMoodQuery(long uid){
        JSONObject json = new JSONObject();
        try{
            json.put("type", 0);
            json.put("uid", uid);
        }
        catch (Exception e){
            AppLog.logDebug(AppConfig.appName, "Protocol_ComStruct::UserMoodQuery failed:" + e.toString());
            return null;
        }
        return json.toString();
    }

    /**
     * True only when the payload parses and its "status" equals 0. A missing or non-numeric
     * status, or unparseable text, gives false after logging, so a false result cannot tell a
     * server refusal from a bad reply.
     */
    public static boolean isStatusOk(String payload){
        ContactInfo user = new ContactInfo();
        try{
            JSONObject json = new JSONObject(payload);
            long status = json.getLong("status");
            return (status == 0);
        }
        catch (Exception e){
            AppLog.logDebug(AppConfig.appName, "Protocol_ServerPush::GetQueryUInfo failed:" + e.toString());
            return false;
        }
    }

    /**
     * Strict counterpart of the per-entry mapping in parseDetails: getString and getInt throw on
     * any absent key, so one missing field returns null instead of a partial contact. It reads
     * "sign" into firstName and does not read "phone2", whereas parseDetails reads "phone2" into
     * remark.
     */
    public static ContactInfo parseUserInfo(String payload) {
        ContactInfo user = new ContactInfo();
        try{
            JSONObject json = new JSONObject(payload);
            user.userId = json.getLong("uid");
            user.nickname = json.getString("name");
            user.displayName = json.getString("nick");
            user.mail = json.getString("pinyin");
            user.department = json.getString("pic");
            user.title = json.getString("photo");
            user.rank = json.getInt("sex");
            user.address = json.getString("eno");
            user.office = json.getString("phone");
            user.signature = json.getString("mobile");
            user.lastName = json.getString("birth");
            user.avatarUrl = json.getString("fax");
            user.fullName = json.getString("addr");
            user.statusText = json.getString("intro");
            user.firstName = json.getString("sign");
        }
        catch (Exception e){
            AppLog.logDebug(AppConfig.appName, "Protocol_ServerPush::GetQueryUInfo failed:" + e.toString());
            return null;
        }
        return user;
    }
    /**
     * Reuses ContactInfo as a carrier: the mood text goes into firstName, the same field
     * parseUserInfo fills from "sign", so callers must know which parser produced the object. Both
     * "uid" and "mood" are required.
     */
    public static ContactInfo parseUserMood(String payload) {
        ContactInfo mood = new ContactInfo();
        try{
            JSONObject json = new JSONObject(payload);
            mood.userId = json.getLong("uid");
            mood.firstName = json.getString("mood");
        }
        catch (Exception e){
            AppLog.logDebug(AppConfig.appName, "Protocol_ServerPush::GetQueryUInfo failed:" + e.toString());
            return null;
        }
        return mood;
    }

    /**
     * Streams the user list into the caller's map, keyed by userId, and returns the "update"
     * version. The map is filled in place, so entries added before an error stay in it even though
     * 0 is returned. 0 is also returned when "update" is absent.
     */
    public static long parseUsers(TreeMap users, String jstr) {
        long version = 0;
        JsonReader jr = new JsonReader(new StringReader(jstr));
        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                if (key.equals("update")) {
                    // Keys are matched by name, so "update" may come before or after "users".
                    version = jr.nextLong();
                }
                else if (key.equals("users")) {
                    jr.beginArray();
                    while (jr.hasNext()) {
                        jr.beginObject();
                        ContactInfo user = new ContactInfo();
                        while (jr.hasNext()) {
                            String name = jr.nextName();
                            if (name.equals("uid")) {
                                user.userId = jr.nextLong();
                            }
                            else if (name.equals("oaid")) {
                                user.deptId = jr.nextLong();
                            }
                            else if (name.equals("type")) {
                                user.level = jr.nextInt();
                            }
                            else if (name.equals("email")) {
                                user.defaultName = jr.nextString();   //eMail clone to defaultName
                            }
                            else if (name.equals("status")) {
                                user.level = jr.nextInt();
                            }
                            else {
                                // skipValue consumes a whole value, nested objects and arrays
                                // included, so unexpected members do not put the reader out of
                                // step.
                                jr.skipValue(); //avoid some unhandle events
                            }
                        }
                        jr.endObject();
                        // Entries without a positive uid are dropped. A repeated uid replaces the
                        // earlier ContactInfo, because TreeMap.put overwrites.
                        if (user.userId > 0) users.put(user.userId, user);
                    }
                    jr.endArray();
                }
                else {
                    jr.skipValue(); //avoid some unhandle events
                }
            }
            jr.endObject();
            return version;
        }
        catch (Exception e) {
            AppLog.logDebug(AppConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
            return 0;
        }
    }

    /**
     * Appends one ContactInfo per element of "uids" to the caller's list and returns "total" as
     * sent, which need not equal the number of entries appended. An entry is added even without an
     * "id", leaving userId at its default.
     */
    public static int parseUids(ArrayList uids, String jstr) {
        int total = 0;
        JsonReader jr = new JsonReader(new StringReader(jstr));
        try{
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                if (key.equals("total")) {
                    total = jr.nextInt();
                }
                else if (key.equals("uids")) {
                    jr.beginArray();
                    while (jr.hasNext()) {
                        jr.beginObject();
                        ContactInfo user = new ContactInfo();
                        while (jr.hasNext()) {
                            String name = jr.nextName();
                            if (name.equals("id")) {
                                user.userId = jr.nextLong();
                            }
                            else if (name.equals("mus")) {
                                // mus and tus are stored as raw ints, with no range check.
                                user.fallbackState = jr.nextInt();
                            }
                            else if (name.equals("tus")) {
                                user.primaryState = jr.nextInt();
                            }
                            else if (name.equals("ios")) {
                                int ios = jr.nextInt();
                                user.selected = (ios == 1);
                            }
                            else {
                                jr.skipValue(); //avoid some unhandle events
                            }
                        }
                        jr.endObject();
                        uids.add(user);
                    }
                    jr.endArray();
                }
                else {
                    jr.skipValue(); //avoid some unhandle events
                }
            }
            jr.endObject();
            return total;
        }
        catch (Exception e) {
            // Entries appended before the failure remain in the caller's list even though 0 is
            // returned.
            AppLog.logDebug(AppConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
            return 0;
        }
    }

    /**
     * Same walk as parseUsers but over "details", filling profile fields. Absent fields keep their
     * defaults instead of rejecting the entry, unlike in parseUserInfo.
     */
    public static long parseDetails(TreeMap users, String jstr) {
        long version = 0;
        JsonReader jr = new JsonReader(new StringReader(jstr));
        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                if (key.equals("update")) {
                    version = jr.nextLong();
                }
                else if (key.equals("details")) {
                    jr.beginArray();
                    while (jr.hasNext()) {
                        jr.beginObject();
                        ContactInfo user = new ContactInfo();
                        while (jr.hasNext()) {
                            String name = jr.nextName();
                            if (name.equals("uid")) {
                                user.userId = jr.nextLong();
                            }
                            else if (name.equals("name")) {
                                user.nickname = jr.nextString();
                            }
                            else if (name.equals("nick")) {
                                user.displayName = jr.nextString();
                            }
                            else if (name.equals("pinyin")) {
                                user.mail = jr.nextString();   //pinyin clone to eMail
                            }
                            else if (name.equals("pic")) {
                                user.department = jr.nextString();  //pic clone to department
                            }
                            else if (name.equals("photo")) {
                                user.title = jr.nextString();     //photo clone to title
                            }
                            else if (name.equals("sex")) {
                                user.rank = jr.nextInt();        //sex clone to rank
                            }
                            else if (name.equals("eno")) {
                                user.address = jr.nextString();   //eno clone to address
                            }
                            else if (name.equals("phone")) {
                                user.office = jr.nextString();    //phone clone to office
                            }
                            else if (name.equals("phone2")) {
                                user.remark = jr.nextString();    //phone2 clone to remark
                            }
                            else if (name.equals("mobile")) {
                                user.signature = jr.nextString(); //mobile clone to signature
                            }
                            else if (name.equals("birth")) {
                                user.lastName = jr.nextString();  //birth clone to lastName
                            }
                            else if (name.equals("fax")) {
                                user.avatarUrl = jr.nextString(); //fax clone to avatarUrl
                            }
                            else if (name.equals("addr")) {
                                user.fullName = jr.nextString();  //addr clone to fullName
                            }
                            else if (name.equals("intro")) {
                                user.statusText = jr.nextString();//intro clone to statusText
                            }
                            else {
                                jr.skipValue(); //avoid some unhandle events
                            }
                        }
                        jr.endObject();
                        // As in parseUsers, non-positive uids are skipped and later duplicates
                        // win.
                        if (user.userId > 0) users.put(user.userId, user);
                    }
                    jr.endArray();
                }
                else {
                    jr.skipValue(); //avoid some unhandle events
                }
            }
            jr.endObject();
            return version;
        }
        catch (Exception e) {
            AppLog.logDebug(AppConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
            return 0;
        }
    }

    /**
     * Fills the caller's map keyed by the string "id", so a department listed twice keeps its last
     * occurrence. Returns the "update" version, or 0.
     */
    public static long parseDepartments(TreeMap outs, String jstr) {
        long version = 0;
        JsonReader jr = new JsonReader(new StringReader(jstr));
        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                if (key.equals("update")) {
                    version = jr.nextLong();
                }
                else if (key.equals("depts")) {
                    jr.beginArray();
                    while (jr.hasNext()) {
                        jr.beginObject();
                        Department cls = new Department();
                        while (jr.hasNext()) {
                            String name = jr.nextName();
                            if (name.equals("id")) {
                                // nextString also accepts a numeric JSON id, returning it as text.
                                cls.id = jr.nextString();
                            }
                            else if (name.equals("name")) {
                                cls.name = jr.nextString();
                            }
                            else if (name.equals("weight")) {
                                cls.weight = jr.nextInt();
                            }
                            else if (name.equals("type")) {
                                cls.type = jr.nextInt();
                            }
                            else if (name.equals("v")) {
                                // The short wire key "v" feeds value.
                                cls.value = jr.nextString();
                            }
                            else {
                                jr.skipValue(); //avoid some unhandle events
                            }
                        }
                        jr.endObject();
                        outs.put(cls.id, cls);
                    }
                    jr.endArray();
                }
                else {
                    jr.skipValue(); //avoid some unhandle events
                }
            }
            jr.endObject();
            return version;
        }
        catch (Exception e) {
            AppLog.logDebug(AppConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
            return 0;
        }
    }

    /**
     * Appends every "staffs" element in arrival order with no filtering, so duplicates are kept.
     * Each staff row reuses FileMeta: uid goes to size, dept to path, title to hash, weight to
     * fileType and right to fileStatus.
     */
    public static long parseStaffs(ArrayList outs, String jstr) {
        long version = 0;
        JsonReader jr = new JsonReader(new StringReader(jstr));
        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                if (key.equals("update")) {
                    version = jr.nextLong();
                }
                else if (key.equals("staffs")) {
                    jr.beginArray();
                    while (jr.hasNext()) {
                        jr.beginObject();
                        FileMeta cls = new FileMeta();
                        while (jr.hasNext()) {
                            String name = jr.nextName();
                            if (name.equals("uid")) {
                                // Read with nextLong, so a uid that is not a whole number aborts
                                // the call with 0. Rows already appended stay in the list.
                                cls.size = jr.nextLong();
                            }
                            else if (name.equals("dept")) {
                                cls.path = jr.nextString();
                            }
                            else if (name.equals("title")) {
                                cls.hash = jr.nextString();
                            }
                            else if (name.equals("weight")) {
                                cls.fileType = jr.nextInt();
                            }
                            else if (name.equals("right")) {
                                cls.fileStatus = jr.nextInt();
                            }
                            else {
                                jr.skipValue(); //avoid some unhandle events
                            }
                        }
                        jr.endObject();
                        outs.add(cls);
                    }
                    jr.endArray();
                }
                else {
                    jr.skipValue(); //avoid some unhandle events
                }
            }
            jr.endObject();
            // The version is returned even when the staffs array was empty or absent.
            return version;
        }
        catch (Exception e) {
            AppLog.logDebug(AppConfig.appName, "Protocol_Online::_Parse failed:" + e.toString());
            return 0;
        }
    }

}
