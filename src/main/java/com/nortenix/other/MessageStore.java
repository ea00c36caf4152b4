/*
 * Keeps an in-memory store of messages keyed by send time, labels keyed by a string key, and
 * relations that tie a message time to a ':'-separated label path. Full loads read a file with
 * Fun.readFileByPath and parse it with OnlineProtocol; a null file or a returned version of 0
 * leaves the old data in place. Messages must load before details and relations, because those
 * look messages up. Incremental changes arrive through applyChange, putMessage, applyMessageUpdate
 * and the counter setters. recountLabels rolls per-message state up into every label whose key
 * prefixes a relation's path. Selections are ';'-delimited strings of paths and ids that are
 * resolved into sorted id sets.
 */
package com.nortenix.other;

import app.protocol.OnlineProtocol;
import com.nortenix.globalData.ContactInfo;
import com.nortenix.globalData.Relation;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.Slot;
import com.nortenix.globalData.StructModify;
import com.nortenix.globalData.StructModifyDept;
import com.nortenix.globalData.StructModifyFile;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class MessageStore {
    // ===========================================================================
    public TreeMap<Long, MessageInfo> messages; // 短信
    /**
     * Keyed by label key, which recountLabels matches as a prefix of relation titles. loadLabels
     * replaces the whole map and applyChange edits it.
     */
    public TreeMap<String, ContactInfo> labels; // 标记
    /**
     * Each relation ties a message send time (time) to a ':'-separated path (title). loadRelations
     * drops relations whose time has no stored message.
     */
    public ArrayList<Relation> relations; // 关系
    /**
     * Each version holds the last value returned by its matching parse call. It is 0 after reset
     * or after a rejected parse.
     */
    public long messageVersion; // 短信列表version
    public long dataVersion; // 短信详情version
    public long labelVersion; // 标记version
    public long relationVersion; // 关系version
    /**
     * Selected in loadAll and reloadCurrent by app.userSettings.startTime. It is null when no
     * message has that key.
     */
    public MessageInfo currentMessage; // 当前短信
    /**
     * Set by the first loadAll so that later calls skip reloading. reset clears it.
     */
    protected boolean initialized;
    // ===========================================================================
    private IMApplication app;

    public MessageStore(IMApplication app) {
        messages = new TreeMap<Long, MessageInfo>();
        labels = new TreeMap<String, ContactInfo>();
        relations = new ArrayList<Relation>();
        messageVersion = 0;
        dataVersion = 0;
        labelVersion = 0;
        relationVersion = 0;
        currentMessage = null;
        initialized = false;
        this.app = app;
    }

    /**
     * Splits on ';', drops empty items and sorts the rest. Items that start with the last kept
     * item are skipped. Example: "b;a:1;a;b:2" gives ";a;b;".
     */
    public static String dedupeList(String list) {
        String[] items = Fun.splitString(list, ";");
        TreeSet<String> unique = new TreeSet<String>();
        for (int i = 0; i < items.length; i++) {
            if (items[i].length() > 0) {
                unique.add(items[i]);
            }
        }
        StringBuffer buf = new StringBuffer(list.length());
        buf.append(";");
        String prev = "";
        Iterator<String> it = unique.iterator();
        // Sorted order puts a prefix before its extensions ("a" before "a:1"), so comparing with
        // only the last kept item is enough to drop children of a kept path.
        while (it.hasNext()) {
            String item = it.next();
            if (prev.length() <= 0) {
                buf.append(item + ";");
                prev = item;
            } else if (!item.startsWith(prev)) {
                buf.append(item + ";");
                prev = item;
            }
        }
        // A buffer holding only the leading ';' means nothing was kept, so the method returns ""
        // instead of ";".
        if (buf.length() <= 1) {
            buf.setLength(0);
        }
        return buf.toString();
    }

    /**
     * Loads the four sources only once, in an order that matters: details and relations look up
     * messages, so messages load first.
     */
    public void loadAll(String text1, String text2, String text3, String text4) {
        if (!initialized) {
            initialized = true;
            // 短信
            loadMessages(text1);
            // 短信详情
            mergeMessages(text2);
            // 标记
            loadLabels(text3);
            // 关系
            loadRelations(text4);
        }
        // The current message is reselected on every call, even when loading is skipped, and its
        // two counters are overwritten from the userSettings state and flags.
        currentMessage = messages.get((app.userSettings.startTime));
        if (currentMessage == null)
            return;
        currentMessage.fallbackLevel = app.userSettings.state;
        currentMessage.primaryLevel = app.userSettings.flags;
    }

    /**
     * Empties every collection and zeroes the versions. Clearing initialized makes the next
     * loadAll read all four files again.
     */
    public void reset() {
        initialized = false;
        messages.clear();
        labels.clear();
        relations.clear();
        messageVersion = 0;
        dataVersion = 0;
        labelVersion = 0;
        relationVersion = 0;
        currentMessage = null;
    }

    /**
     * Zeroes primaryLevel and fallbackLevel on every message, then gives the current message a
     * fallbackLevel of 1.
     */
    public void resetCounters() {
        Iterator<Map.Entry<Long, MessageInfo>> it = messages.entrySet().iterator();
        while (it.hasNext()) {
            MessageInfo message = it.next().getValue();
            message.primaryLevel = 0;
            message.fallbackLevel = 0;
        }
        if (currentMessage != null)
            currentMessage.fallbackLevel = 1;
    }

    /**
     * Turns an id list such as ";12;34;" into display names joined by ';', skipping ids with no
     * message. A null input or one of length 0 or 1 gives "".
     */
    public String joinMessageNames(String ids) {
        String ret = "";
        String prefix = "";
        if (null == ids || ids.length() <= 1)
            return ret;
        StringBuilder sb = new StringBuilder();
        String[] elist = Fun.splitString(ids, ";");
        if (elist.length <= 0)
            return ret;
        for (int i = 0; i < elist.length; ++i) {
            if (elist[i].length() <= 0)
                continue;
            // Long.valueOf throws NumberFormatException for an item that is not a decimal number.
            MessageInfo message = messages.get(Long.valueOf(elist[i]));
            if (message != null) {
                sb.append(prefix + message.getDisplayName());
                // prefix becomes ';' only after the first name, so no separator leads or trails.
                prefix = ";";
            }
        }
        ret = sb.toString();
        return ret;
    }

    public void updateLabels(String text) {
        loadLabels(text);
    }

    /**
     * Calls reset on every stored message before merging. The resets happen even when the merge
     * then finds no file or a version of 0.
     */
    public void refreshMessages(String text) {
        Iterator<Map.Entry<Long, MessageInfo>> it = messages.entrySet().iterator();
        while (it.hasNext()) {
            it.next().getValue().reset();
        }
        mergeMessages(text);
    }

    public void updateRelations(String text) {
        loadRelations(text);
    }

    /**
     * Reloads the message list regardless of initialized, then reselects currentMessage as loadAll
     * does. Details and relations are not reloaded.
     */
    public void reloadCurrent(String text) {
        loadMessages(text);
        currentMessage = messages.get((app.userSettings.startTime));
        if (currentMessage == null)
            return;
        currentMessage.fallbackLevel = app.userSettings.state;
        currentMessage.primaryLevel = app.userSettings.flags;
    }

    /**
     * Parses into a fresh map and swaps it in only on a nonzero version. A failed parse keeps the
     * old labels but leaves labelVersion at 0.
     */
    protected void loadLabels(String text) {
        String elist = Fun.readFileByPath(text);
        if (elist == null)
            return;
        TreeMap<String, ContactInfo> temp = new TreeMap<>();
        labelVersion = OnlineProtocol.parseDepts(temp, elist);
        if (labelVersion == 0)
            return;
        labels = temp;
    }

    /**
     * Parses details into a scratch map and copies each one into the stored message with the same
     * sendTime. Details with no stored message are dropped, so the set of messages never changes
     * here.
     */
    protected void mergeMessages(String text) {
        String elist = Fun.readFileByPath(text);
        if (elist == null)
            return;
        TreeMap<Long, MessageInfo> temp = new TreeMap<>();
        dataVersion = OnlineProtocol.parseDetails(temp, elist);
        if (dataVersion == 0)
            return;
        Iterator<Map.Entry<Long, MessageInfo>> it = temp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, MessageInfo> entry = it.next();
            MessageInfo fromList = entry.getValue();
            // Here fromList holds the parsed detail and fromTemp the stored message that copyFrom
            // updates.
            MessageInfo fromTemp = messages.get(fromList.sendTime);
            if (fromTemp == null)
                continue;
            fromTemp.copyFrom(fromList);
        }
    }

    /**
     * Needs messages loaded first. After a nonzero version replaces the list, every relation whose
     * time has no stored message is removed.
     */
    protected void loadRelations(String text) {
        String elist = Fun.readFileByPath(text);
        if (elist == null)
            return;
        ArrayList<Relation> temp = new ArrayList<Relation>();
        relationVersion = OnlineProtocol.parseStaffs(temp, elist);
        if (relationVersion == 0)
            return;
        relations = temp;
        // Matches are collected and then removed with removeAll, because removing inside the
        // for-each loop would throw ConcurrentModificationException.
        ArrayList<Relation> list = new ArrayList<Relation>();
        for (Relation relation : relations) {
            MessageInfo message = messages.get(relation.time);
            if (message == null)
                list.add(relation);
        }
        relations.removeAll(list);
    }

    protected void loadMessages(String text) {
        String elist = Fun.readFileByPath(text);
        if (elist == null)
            return;
        // The old map is kept in temp so a version of 0 can restore it unchanged.
        TreeMap<Long, MessageInfo> temp = messages;
        messages = new TreeMap<Long, MessageInfo>();
        messageVersion = OnlineProtocol.parseUsers(messages, elist);
        if (messageVersion == 0) {
            messages = temp;
            return;
        }
        // For each parsed message that existed before, copyFrom pulls the old entry's data into
        // the new object. Any earlier reference such as currentMessage still points at the
        // replaced object until it is reselected.
        Iterator<Map.Entry<Long, MessageInfo>> it = messages.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, MessageInfo> entry = it.next();
            MessageInfo fromList = entry.getValue();
            MessageInfo fromTemp = temp.get(fromList.sendTime);
            if (fromTemp == null)
                continue;
            fromList.copyFrom(fromTemp);
        }
    }

    /**
     * Recounts the labels whose key is a prefix of s, or every label when s is null. totalCount is
     * the number of relations whose title starts with the key. onlineCount is the subset whose
     * message exists and passes isValidLevel. For example, s "a:b" recounts labels "a" and "a:b"
     * but not "a:c", so a parent's counts include its descendants.
     */
    protected void recountLabels(String s) {
        Iterator<Map.Entry<String, ContactInfo>> it = labels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ContactInfo> entry = it.next();
            ContactInfo label = entry.getValue();
            if ((null != s) && (!s.startsWith(label.key)))
                continue;
            label.totalCount = 0;
            label.onlineCount = 0;
            for (Relation relation : relations) {
                if (!relation.title.startsWith(label.key))
                    continue;
                ++label.totalCount;
                MessageInfo message = messages.get(relation.time);
                // A relation with no stored message still counts toward totalCount but never
                // toward onlineCount.
                if (message == null)
                    continue;
                if (message.isValidLevel())
                    ++label.onlineCount;
            }
        }
    }

    /**
     * Maps each ';'-separated key to its label name and joins the names found with ';'. Unknown
     * keys are skipped, and a null or one-character input gives "".
     */
    public String joinLabelNames(String ids) {
        String ret = "";
        String prefix = "";
        if ((null == ids) || (ids.length() <= 1))
            return ret;
        StringBuilder sb = new StringBuilder();
        String[] elist = Fun.splitString(ids, ";");
        if (elist.length <= 0)
            return ret;
        for (int i = 0; i < elist.length; ++i) {
            ContactInfo label = labels.get(elist[i]);
            if (label != null) {
                sb.append(prefix + label.name);
                prefix = ";";
            }
        }
        ret = sb.toString();
        return ret;
    }

    /**
     * For each relation of id, expands its title into cumulative prefixes and names each one
     * through joinLabelNames, joining all names with '-'. For example, title "a:b" with label "a"
     * named Sales and label "a:b" named East gives "Sales-East". A second relation appends its
     * names to the same string.
     */
    public String joinPathsForId(long id) {
        StringBuilder sb = new StringBuilder();
        for (Relation relation : relations) {
            if (relation.time != id)
                continue;
            ArrayList<String> plist = splitPaths(relation.title);
            for (int i = 0; i < plist.size(); ++i) {
                // Wrapping the key in ';' gives joinLabelNames its delimited form and keeps a
                // one-character key above that method's length cutoff of 1.
                String path = joinLabelNames(";" + (String) plist.get(i) + ";");
                if (path.length() <= 0)
                    continue;
                if (sb.length() > 0)
                    sb.append('-');
                sb.append(path);
            }
        }
        return sb.toString();
    }

    /**
     * Copies both counters from each list entry onto the stored message with the same sendTime,
     * ignoring unknown ones. It then recounts every label once at the end rather than once per
     * message.
     */
    public void applyCounters(ArrayList<MessageInfo> msgList) {
        Iterator<MessageInfo> it = msgList.iterator();
        while (it.hasNext()) {
            MessageInfo info = it.next();
            MessageInfo message = messages.get(info.sendTime);
            if (message == null)
                continue;
            message.primaryLevel = info.primaryLevel;
            message.fallbackLevel = info.fallbackLevel;
        }
        recountLabels(null);
    }

    /**
     * Returns true when any relation of id has a title beginning with any item of the
     * ';'-separated path. indexOf(...) == 0 acts as a startsWith test.
     */
    public boolean hasLabelPrefix(long id, String path) {
        boolean result = false;
        String[] elist = Fun.splitString(path, ";");
        if (elist.length <= 0)
            return result;
        for (Relation relation : relations) {
            if (relation.time != id)
                continue;
            for (int i = 0; i < elist.length; ++i) {
                if (relation.title.indexOf(elist[i]) == 0) {
                    result = true;
                    break;
                }
            }
            if (result)
                break;
        }
        return result;
    }

    /**
     * Adds the message when its sendTime is new. Otherwise it updates five fields of the stored
     * object in place, keeping that object and its other fields, such as the counters.
     */
    public void putMessage(MessageInfo message) {
        MessageInfo item = messages.get(message.sendTime);
        if (item == null) {
            messages.put(message.sendTime, message);
            return;
        }
        item.channel = message.channel;
        item.sender = message.sender;
        item.nickname = message.nickname;
        item.department = message.department;
        item.remark = message.remark;
    }

    /**
     * Expands a ':'-path into its cumulative prefixes: "a:b:c" gives ["a", "a:b", "a:b:c"].
     */
    ArrayList<String> splitPaths(String sep) {
        ArrayList<String> paths = new ArrayList<String>();
        String[] plist = Fun.splitString(sep, ":");
        if (plist.length <= 0)
            return paths;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plist.length; ++i) {
            if (sb.length() > 0)
                sb.append(":");
            sb.append(plist[i]);
            paths.add(sb.toString());
        }
        return paths;
    }

    /**
     * Collects the ids of every relation under each path by prefix match, then adds the explicit
     * ids that filterIds keeps. For example, paths ";a;" matching ids 5 and 6, with ids ";6;9;",
     * give {5, 6, 9}.
     */
    public TreeSet<Long> collectIds(String paths, String ids) {
        TreeSet<Long> ilist = new TreeSet<Long>();
        if ((paths != null) && (paths.length() > 0)) {
            // dedupeList removes children of listed paths, since the prefix match in findIds
            // already covers them.
            String[] plist = Fun.splitString(dedupeList(paths), ";");
            for (int i = 0; i < plist.length; ++i)
                for (long id : findIds(plist[i], true))
                    ilist.add(id);
        }
        if ((ids == null) || (ids.length() == 0))
            return ilist;
        ids = filterIds(ilist, ids);
        String[] elist = Fun.splitString(ids, ";");
        for (int i = 0; i < elist.length; ++i) {
            if (elist[i] == null)
                continue;
            if (elist[i].length() <= 0)
                continue;
            ilist.add(Long.valueOf(elist[i]));
        }
        return ilist;
    }

    /**
     * Falls back to the stored lastMessage setting when no current message is selected.
     */
    public String getCurrentTitle() {
        String name = "";
        if (currentMessage == null) {
            name = app.userSettings.lastMessage;
            return name;
        }
        name = currentMessage.getText(false);
        return name;
    }

    /**
     * career picks an entry of the user_status string array, and values outside 0..6 use entry 0.
     * Without a current message, the text is lastMessage, then " - ", then that entry.
     */
    public String getStatusText(int career) {
        String name = "";
        String[] statusList = app.getResources().getStringArray(R.array.user_status);
        if ((career > 6) || (career < 0))
            career = 0;
        if (currentMessage == null) {
            name = app.userSettings.lastMessage + " - " + statusList[career];
            return name;
        }
        name = currentMessage.describe(statusList[career]);
        return name;
    }

    /**
     * Joins label names and message names with one ';' between them. 59 is the char code of ';',
     * so no extra separator is added when the label text already ends with one. If either part is
     * empty, the other is returned alone.
     */
    public String joinNames(String labels, String messages) {
        String text1 = joinLabelNames(labels);
        String text2 = joinMessageNames(messages);
        if ((text1.length() > 0) && (text2.length() > 0) && (text1.charAt(text1.length() - 1) != 59))
            text1 = text1 + ";" + text2;
        else
            text1 = text1 + text2;
        return text1;
    }

    /**
     * change.target picks messages (0), labels (1) or relations (2), and change.action 0, 1 or 2
     * picks removal, insertion or field update. The result is true exactly when the action is 0, 1
     * or 2, whether or not anything matched. The payload is cast to the type for its target, so a
     * mismatched payload throws ClassCastException.
     */
    public boolean applyChange(StructModify change) {
        boolean result = false;
        int action = change.action;
        if ((action == 2) || (action == 1)) {
            result = true;
        } else if (action == 0) {
            result = true;
        }
        int dataType = change.target;
        if (dataType == 0) {
            MessageInfo ui = (MessageInfo) change.payload;
            // For messages, only action 0 does anything: the message and every relation with its
            // sendTime are removed, without recounting labels.
            if (change.action == 0) {
                messages.remove(Long.valueOf(ui.sendTime));
                ArrayList<Relation> toRemoveRelations = new ArrayList<Relation>();
                for (Relation relation : relations) {
                    if (relation.time != ui.sendTime)
                        continue;
                    toRemoveRelations.add(relation);
                }
                relations.removeAll(toRemoveRelations);
            }
            return result;
        } else if (dataType == 1) {
            StructModifyFile fi = (StructModifyFile) change.payload;
            if (action == 0) {
                labels.remove(fi.dept);
            } else if (action == 1) {
                ContactInfo label = new ContactInfo();
                label.key = fi.dept;
                label.name = fi.name;
                label.code = fi.weight;
                labels.put(label.key, label);
            } else if (action == 2) {
                ContactInfo label = labels.get(fi.dept);
                if (label != null) {
                    if ((2 & fi.valid) != 0)
                        label.name = fi.name;
                    if ((1 & fi.valid) != 0)
                        label.code = fi.weight;
                    if ((fi.valid & 4) != 0)
                        label.extra = fi.parent;
                }
            }
            return result;
        } else if (dataType == 2) {
            StructModifyDept di = (StructModifyDept) change.payload;
            // Removes only the first relation matching both the path and the uid, then recounts
            // the labels whose key prefixes that path.
            if (action == 0) {
                Iterator<Relation> it = relations.iterator();
                while (it.hasNext()) {
                    Relation relation = it.next();
                    if (relation.title.equals(di.dept)) {
                        if (relation.time == di.uid) {
                            it.remove();
                            break;
                        }
                    }
                }
                recountLabels(di.dept);
            } else if (action == 1) {
                // The relation is appended even if an identical one exists, then the labels above
                // its path are recounted.
                Relation relation = new Relation();
                relation.title = di.dept;
                relation.time = di.uid;
                relation.text = di.pos;
                relation.kind = di.weight;
                relation.status = di.right;
                relations.add(relation);
                recountLabels(di.dept);
            } else if (action == 2) {
                // On the first match, bit 1 of di.valid copies pos into text and bit 2 copies
                // weight into kind. Labels are not recounted because no title or time changes.
                Iterator<Relation> it = relations.iterator();
                while (it.hasNext()) {
                    Relation relation = it.next();
                    if (relation.title.equals(di.dept)) {
                        if (relation.time == di.uid) {
                            if ((di.valid & 1) != 0)
                                relation.text = di.pos;
                            if ((di.valid & 2) != 0)
                                relation.kind = di.weight;
                            break;
                        }
                    }
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Returns true when id has a relation whose title exactly equals some cumulative prefix of
     * path. For "a:b", titles "a" and "a:b" match but "a:b:c" does not.
     */
    public boolean hasPath(long id, String path) {
        boolean result = false;
        ArrayList<String> plist = splitPaths(path);
        for (int i = 0; i < plist.size(); ++i) {
            if (containsPath(id, (String) plist.get(i), false)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Stores the two counts on the message, then recounts labels once per relation of that id.
     * Unknown ids change nothing.
     */
    public void setCounters(long id, int unreadCount, int totalCount) {
        MessageInfo message = messages.get(id);
        if (message == null)
            return;
        message.primaryLevel = unreadCount;
        message.fallbackLevel = totalCount;
        for (Relation relation : relations) {
            if (relation.time != id)
                continue;
            recountLabels(relation.title);
        }
    }

    /**
     * slot.time selects the message and slot.width selects which field receives slot.url. Numeric
     * fields parse the text and throw NumberFormatException on bad input. The method returns false
     * only for an unknown message; an unmatched width changes nothing but still returns true.
     */
    public boolean applyMessageUpdate(Slot slot) {
        MessageInfo message = messages.get(slot.time);
        if (message == null)
            return false;
        if (slot.width == 3)
            message.sender = slot.url;
        else if (slot.width == 5)
            message.department = slot.url;
        else if (slot.width == 7)
            message.address = slot.url;
        else if (slot.width == 22)
            message.receiveTime = Long.valueOf(slot.url);
        else if (slot.width == 11)
            message.channel = Integer.valueOf(slot.url);
        else if (slot.width == 23)
            message.status = Integer.valueOf(slot.url);
        else if (slot.width == 21)
            message.phone = slot.url;
        return true;
    }

    /**
     * Returns the sorted, distinct times of relations whose title starts with path, or equals it
     * exactly when compareByPrefix is false.
     */
    public TreeSet<Long> findIds(String path, boolean compareByPrefix) {
        TreeSet<Long> ilist = new TreeSet<Long>();
        for (Relation relation : relations) {
            if (compareByPrefix) {
                if (!(relation.title.startsWith(path)))
                    continue;
            } else {
                if (!(relation.title.equals(path)))
                    continue;
            }
            ilist.add(Long.valueOf(relation.time));
        }
        return ilist;
    }

    public MessageInfo getMessage(long messageId) {
        if (messages == null) {
            return null;
        }
        return messages.get(messageId);
    }

    /**
     * An id of 0 gives "", an unknown id gives its own digits, and a known one gives the text from
     * getText(fullInfo).
     */
    public String getMessageName(long messageId, boolean fullInfo) {
        String name = "";
        if (messageId == 0) {
            return name;
        }
        MessageInfo message = messages.get(Long.valueOf(messageId));
        if (message == null) {
            name = String.valueOf(messageId);
            return name;
        }
        name = message.getText(fullInfo);
        return name;
    }

    public ContactInfo getLabel(String key) {
        ContactInfo label = labels.get(key);
        return label;
    }

    /**
     * Builds the full id set through collectIds on every call, so each check repeats all the
     * relation scans.
     */
    public boolean containsId(long id, String paths, String ids) {
        return collectIds(paths, ids).contains(Long.valueOf(id));
    }

    /**
     * Scans every relation of id without stopping early. The prefix mode uses indexOf(path) == 0,
     * the same test as startsWith.
     */
    public boolean containsPath(long id, String path, boolean compareByPrefix) {
        boolean result = false;
        for (Relation relation : relations) {
            if (relation.time != id)
                continue;
            if (compareByPrefix) {
                if (relation.title.indexOf(path) != 0)
                    continue;
                result = true;
            } else {
                if (relation.title.equals(path)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Lists the titles of id's relations that begin with path, in relation order and including
     * duplicates.
     */
    public ArrayList<String> findPaths(long id, String path) {
        ArrayList<String> list = new ArrayList<String>();
        for (Relation relation : relations) {
            if (relation.time != id)
                continue;
            if (relation.title.indexOf(path) != 0)
                continue;
            list.add(relation.title);
        }
        return list;
    }

    /**
     * Produces label names for each path key found, then display names for each id that has a
     * message and differs from app.loginStamp, all joined by ';'.
     */
    public String buildNames(String paths, String ids) {
        if (((paths != null) && (paths.length() > 0)) || ((ids != null) && (ids.length() >= 0))) {
            StringBuffer buf = new StringBuffer(32);
            String[] plist = Fun.splitString(paths, ";");
            String sep = "";
            for (int i = 0; i < plist.length; ++i) {
                ContactInfo label = labels.get(plist[i]);
                if (label != null) {
                    buf.append(sep + label.name);
                    // sep becomes ';' after the first name, so names from both loops share one
                    // separator chain.
                    if (sep.length() == 0)
                        sep = ";";
                }
            }
            String[] ilist = Fun.splitString(ids, ";");
            for (int i = 0; i < ilist.length; ++i) {
                if ((ilist[i] == null) || (ilist[i].length() <= 0))
                    continue;
                long myid = Long.valueOf(ilist[i]).longValue();
                if (myid == app.loginStamp)
                    continue;
                MessageInfo message = messages.get(Long.valueOf(myid));
                if (message == null)
                    continue;
                buf.append(sep + message.getDisplayName());
                if (sep.length() == 0)
                    sep = ";";
            }
            return buf.toString();
        }
        return "";
    }

    /**
     * Resolves paths and ids into one id set, removes id, and writes the rest as ";1;2;", or ""
     * when none remain.
     */
    public String buildIdsExcluding(String paths, String ids, long id) {
        TreeSet<Long> unique = collectIds(paths, ids);
        unique.remove(id);
        StringBuffer buf = new StringBuffer();
        if (unique.size() > 0)
            buf.append(";");
        Iterator<Long> it = unique.iterator();
        while (it.hasNext()) {
            long mid = it.next().longValue();
            buf.append(mid + ";");
        }
        return buf.toString();
    }

    /**
     * Rewrites both buffers in place. paths takes its dedupeList form, and ids keeps only the
     * positive explicit ids not already covered by those paths, sorted and wrapped in ';'. An
     * empty ids buffer is left as it is.
     */
    public void normalizeSelection(StringBuffer paths, StringBuffer ids) {
        TreeSet<Long> unique = new TreeSet<Long>();
        if (paths.length() > 0) {
            String result = dedupeList(paths.toString());
            paths.setLength(0);
            paths.append(result);
            String[] plist = Fun.splitString(result, ";");
            for (int i = 0; i < plist.length; ++i) {
                for (long id : findIds(plist[i], true))
                    unique.add(Long.valueOf(id));
            }
        }
        if (ids.length() <= 0)
            return;
        String result = filterIds(unique, ids.toString());
        ids.setLength(0);
        ids.append(result);
    }

    /**
     * Returns "" when nothing survives, otherwise the sorted distinct ids as ";a;b;". For example,
     * unique {5} and ids ";7;5;0;7;" give ";7;": 5 is covered, 0 is not positive, and 7 repeats.
     */
    protected String filterIds(TreeSet<Long> unique, String ids) {
        String ret = "";
        TreeSet<Long> filtered = new TreeSet<Long>();
        String[] mlist = Fun.splitString(ids, ";");
        for (int i = 0; i < mlist.length; ++i) {
            if ((null == mlist[i]) || (mlist[i].length() == 0))
                continue;
            // Long.valueOf throws NumberFormatException for an item that is not a decimal number.
            long id = Long.valueOf(mlist[i].toString()).longValue();
            if (id <= 0)
                continue;
            if (unique.contains(Long.valueOf(id)))
                continue;
            filtered.add(Long.valueOf(id));
        }
        if (filtered.size() <= 0)
            return ret;
        StringBuffer buf = new StringBuffer(ids.length());
        buf.append(";");
        Iterator<Long> it = filtered.iterator();
        while (it.hasNext()) {
            long id = it.next().longValue();
            buf.append(id + ";");
        }
        ret = buf.toString();
        return ret;
    }
}
