/*
 * Keeps an in-memory directory of users, groups and group memberships, read from text files
 * through UserJsonCodec and then updated by incremental changes. Users are looked up by numeric id
 * and groups by path string. Each membership row is a FileMeta whose path names a group and whose
 * size field carries the user id. Group paths nest by string prefix, with ':' between levels. Each
 * parse method replaces data only when the codec returns a nonzero version, and members are
 * filtered against the loaded users, so users must be parsed before members, as loadAll does.
 * Lists of paths or ids travel as ';'-separated strings, which the query methods turn into names,
 * id sets and membership tests.
 */
package im.cache;

import app.data.ContactInfo;
import app.data.Department;
import app.data.FileMeta;
import app.data.GroupUpdate;
import app.data.Limits;
import app.data.MemberUpdate;
import app.data.Record;
import app.protocol.UserJsonCodec;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ContactCache {

    /**
     * Map from user id to ContactInfo; parseUsers replaces the whole map when its parse succeeds
     * rather than editing it.
     */
    public TreeMap users = new TreeMap();

    /**
     * Map from group path to Department; parseGroups swaps it only on a nonzero version.
     */
    public TreeMap groups = new TreeMap();

    /**
     * Membership rows: path is the group path and size the member's user id; one user may have
     * many rows.
     */
    public ArrayList members = new ArrayList();

    /**
     * Each version holds what the codec returned on the last parse of its file, stored even when
     * that value is 0.
     */
    public long usersVersion = 0;

    public long statusVersion = 0;

    public long groupsVersion = 0;

    public long membersVersion = 0;

    /**
     * Entry found under app.settings.createdAt; null until users are loaded or when there is no
     * such key.
     */
    public ContactInfo self = null;

    /**
     * Makes loadAll parse its files once until clear() resets it.
     */
    protected boolean loaded = false;

    private IMApplication app;

    public ContactCache(IMApplication app) {
        this.app = app;
    }

    /**
     * Returns the unique non-empty paths, sorted, as ";p1;p2;", dropping paths that start with the
     * first one. For "b;a:1;a;;" the sorted set is a, a:1, b; a:1 starts with a and is dropped,
     * giving ";a;b;". No paths gives "".
     */
    public static String normalizePathList(String paths) {
        String arr[] = Fun.splitString(paths, ";");
        TreeSet uniquePaths = new TreeSet();

        // The sorted set drops duplicates and puts any path before the longer paths that extend
        // it.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].length() > 0) {
                uniquePaths.add(arr[i]);
            }
        }

        StringBuffer sb = new StringBuffer(paths.length());
        String lastPath = "";
        String item;
        sb.append(";");

        Iterator it = uniquePaths.iterator();
        while (it.hasNext()) {
            item = (String) it.next();
            // lastPath is set from the first item only, so each later item is compared against
            // that first, smallest path.
            if (lastPath.length() <= 0) {
                lastPath = item;
                sb.append(item + ";");
                continue;
            }

            // if starts with
            if (item.startsWith(lastPath)) {
                continue;
            }

            sb.append(item + ";");
        }

        // Only the leading ';' was written, so an empty string is returned instead of ";".
        if (sb.length() <= 1) {
            sb.setLength(0);
        }

        return sb.toString();
    }

    /**
     * Sets the one field chosen by rec.type on the contact keyed by rec.timestamp. Unknown types
     * change nothing but still return true; false means only that no such contact exists. Types
     * 22, 11 and 23 throw NumberFormatException when rec.text is not numeric.
     */
    public boolean applyUserProperty(Record rec) {
        ContactInfo c = (ContactInfo) this.users.get(rec.timestamp);
        if (c == null) {
            return false;
        }

        if (rec.type == 3) {
            c.defaultName = rec.text;
        } else if (rec.type == 5) {
            c.mail = rec.text;
        } else if (rec.type == 7) {
            c.address = rec.text;
        } else if (rec.type == 22) {
            c.deptId = Long.valueOf(rec.text);
        } else if (rec.type == 11) {
            c.rank = Integer.valueOf(rec.text);
        } else if (rec.type == 23) {
            c.level = Integer.valueOf(rec.text);
        } else if (rec.type == 21) {
            c.phone = rec.text;
        }

        return true;
    }

    public void loadGroups(String path) {
        this.parseGroups(path);
    }

    public void refreshStatus(String path) {
        // clear the old status
        ContactInfo c = null;
        // Contacts are cleared before the parse, so a missing or unparsable status file leaves
        // them cleared.
        Iterator it = this.users.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            c = (ContactInfo) entry.getValue();
            c.clear();
        }

        // reload the status
        this.parseStatus(path);
    }

    public void loadMembers(String path) {
        this.parseMembers(path);
    }

    public void loadUsers(String path) {

        this.parseUsers(path);

        // Looked up again because parseUsers replaces the map whenever its parse succeeds; the two
        // states are then taken from the settings.
        this.self = (ContactInfo) users.get(app.settings.createdAt);
        if (this.self == null) {
            return;
        }

        // get profile config
        this.self.fallbackState = app.settings.level;
        this.self.primaryState = app.settings.status;
    }

    /**
     * Unknown ids are ignored. For each of the user's rows, the row's group and every group whose
     * path is a prefix of it are recounted.
     */
    public void updateUserStatus(long userId, int status, int level) {
        ContactInfo c = (ContactInfo) this.users.get(userId);
        if (c == null) {
            return;
        }

        c.primaryState = status;
        c.fallbackState = level;

        Iterator it = this.members.iterator();
        FileMeta m;
        while (it.hasNext()) {
            m = (FileMeta) it.next();
            if (m.size != userId) {
                continue;
            }

            this.updateGroupCounts(m.path);
        }
    }

    /**
     * Order matters: status is copied only onto users that already exist, and members are dropped
     * unless their user is loaded.
     */
    public void loadAll(String usersPath, String statusPath, String groupsPath, String membersPath) {
        if (!this.loaded) {
            this.loaded = true;
            this.parseUsers(usersPath);
            this.parseStatus(statusPath);
            this.parseGroups(groupsPath);
            this.parseMembers(membersPath);
        }

        // Runs even when nothing was parsed, so self always gets the current settings.
        this.self = (ContactInfo) users.get(app.settings.createdAt);
        if (this.self == null) {
            return;
        }

        // get profile now
        this.self.fallbackState = app.settings.level;
        this.self.primaryState = app.settings.status;
    }

    protected void parseGroups(String path) {
        String sz = Fun.readTextFile(path);
        if (sz == null) {
            return;
        }

        // Parsing into a fresh map keeps the previous groups when the file parses to version 0.
        TreeMap groups = new TreeMap();
        this.groupsVersion = UserJsonCodec.parseDepartments(groups, sz);
        if (this.groupsVersion == 0) {
            return;
        }

        this.groups = groups;
    }

    protected void parseStatus(String path) {
        String sz = Fun.readTextFile(path);
        if (sz == null) {
            return;
        }

        TreeMap details = new TreeMap();

        // Each parsed entry is copied onto the user with the same id; entries for unknown users
        // are skipped, so nothing is added.
        this.statusVersion = UserJsonCodec.parseDetails(details, sz);
        if (this.statusVersion == 0) {
            return;
        }

        ContactInfo dstUser = null;
        ContactInfo srcUser = null;

        Iterator it = details.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();

            srcUser = (ContactInfo) entry.getValue();
            dstUser = (ContactInfo) this.users.get(srcUser.userId);
            if (dstUser == null) {
                continue;
            }
            dstUser.copyFrom(srcUser);
        }
    }

    protected void parseMembers(String path) {
        String sz = Fun.readTextFile(path);
        if (sz == null) {
            return;
        }

        ArrayList members = new ArrayList();
        this.membersVersion = UserJsonCodec.parseStaffs(members, sz);
        if (this.membersVersion == 0) {
            return;
        }

        // The list is replaced only on a nonzero version; then rows whose user id is not in users
        // are dropped.
        this.members = members;

        // filter by loaded users
        FileMeta m;
        // Rows are gathered and removed after the loop, because removing from an ArrayList while
        // iterating it makes the iterator throw ConcurrentModificationException.
        ArrayList deleteList = new ArrayList();
        Iterator it = this.members.iterator();
        while (it.hasNext()) {
            m = (FileMeta) it.next();
            if (this.users.get(m.size) == null) {
                deleteList.add(m);
            }
        }

        this.members.removeAll(deleteList);
    }

    protected void parseUsers(String path) {
        String sz = Fun.readTextFile(path);
        if (sz == null) {
            return;
        }

        // The old map is kept so it can be restored on a zero version and used as the source for
        // copyFrom.
        TreeMap oldUsers = this.users;
        this.users = new TreeMap();

        this.usersVersion = UserJsonCodec.parseUsers(this.users, sz);
        if (this.usersVersion == 0) {
            this.users = oldUsers;
            return;
        }

        // reload original status
        ContactInfo dstUser = null;
        ContactInfo srcUser = null;

        // Each new entry whose id existed before is filled from its old entry; users missing from
        // the new file are gone.
        Iterator it = this.users.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();

            dstUser = (ContactInfo) entry.getValue();
            srcUser = (ContactInfo) oldUsers.get(dstUser.userId);
            if (srcUser == null) {
                continue;
            }

            dstUser.copyFrom(srcUser);
        }
    }

    /**
     * Drops empty, non-positive, already-known and repeated ids and returns the rest sorted. With
     * sortedIds {5}, ";7;5;3;7;-2;" gives ";3;7;", and "" when none remain. A non-numeric entry
     * throws NumberFormatException.
     */
    protected String excludeKnownIds(TreeSet sortedIds, String ids) {
        TreeSet idSet = new TreeSet();

        String arr[] = Fun.splitString(ids, ";");
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null || arr[i].length() == 0) {
                continue;
            }
            long id = Long.valueOf(arr[i].toString());
            if (id <= 0) {
                continue;
            }
            if (sortedIds.contains(id)) {
                continue;
            }
            idSet.add(id);
        }
        if (idSet.size() <= 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer(ids.length());
        sb.append(";");

        Iterator it = idSet.iterator();
        while (it.hasNext()) {
            sb.append(it.next() + ";");
        }

        return sb.toString();
    }

    /**
     * Recounts every group whose path is a prefix of groupPath, or all groups when it is null. For
     * "a:b", groups "a" and "a:b" are recounted and "a:c" is not. A row counts for a group when
     * its path starts with the group's path, so subgroup members count too.
     */
    protected void updateGroupCounts(String groupPath) {
        Map.Entry entry = null;
        Department g = null;
        Iterator it = this.groups.entrySet().iterator();
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            g = (Department) entry.getValue();

            // check group id
            if (groupPath != null && !groupPath.startsWith(g.path)) {
                continue;
            }

            g.memberCount = 0;
            g.onlineCount = 0;

            Iterator iterator = this.members.iterator();
            FileMeta member;
            ContactInfo user;

            while (iterator.hasNext()) {

                member = (FileMeta) iterator.next();
                if (!member.path.startsWith(g.path)) {
                    continue;
                }
                g.memberCount++;

                user = (ContactInfo) this.users.get(member.size);
                // A row whose user is missing counts as a member but never as online.
                if (user == null) {
                    continue;
                }

                if (user.isActive()) {
                    g.onlineCount++;
                }

            }
        }
    }

    public String buildDisplayNames(String paths, String ids) {
        // Returns "" only when both lists are empty. Otherwise it joins with ';' the names of
        // known groups in paths and then the best names of known users in ids, skipping the id
        // equal to app.lastSyncTime.
        if (!((paths == null || paths.length() <= 0) && (ids == null || ids.length() <= 0))) {

            // append paths
            StringBuffer sb = new StringBuffer(32);
            String arr[] = null;
            String seperator = "";

            Department g;
            arr = Fun.splitString(paths, ";");
            for (int i = 0; i < arr.length; i++) {
                g = (Department) this.groups.get(arr[i]);
                if (g == null) {
                    continue;
                }
                sb.append(seperator + g.name);

                // The separator starts empty and is set after the first name, so the result never
                // begins with ';'.
                if (seperator.length() == 0) {
                    seperator = ";";
                }
            }

            // append ids
            arr = Fun.splitString(ids, ";");
            ContactInfo c = null;
            long id = 0;
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == null || arr[i].length() <= 0) {
                    continue;
                }
                id = Long.valueOf(arr[i]);
                if (id == this.app.lastSyncTime) {
                    continue;
                }

                c = (ContactInfo) this.users.get(id);
                if (c == null) {
                    continue;
                }
                sb.append(seperator + c.getBestName());

                if (seperator.length() == 0) {
                    seperator = ";";
                }
            }

            return sb.toString();
        }

        return "";
    }

    /**
     * Exact key lookup, not a prefix search; null for an unknown path.
     */
    public Department getGroup(String pathPrefix) {
        return (Department) this.groups.get(pathPrefix);
    }

    /**
     * Turns "a:b:c" into ["a", "a:b", "a:b:c"], each entry one level deeper.
     */
    ArrayList splitPathPrefixes(String path) {
        ArrayList pathArr = new ArrayList();

        String arr[] = Fun.splitString(path, ":");
        if (arr.length <= 0) {
            return pathArr;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (sb.length() > 0) {
                sb.append(":");
            }
            sb.append(arr[i]);
            pathArr.add(sb.toString());
        }

        return pathArr;
    }

    public String formatGroupNames(String paths) {
        String group = "";
        // Returns "" for null or a single character such as ";".
        if (paths == null || paths.length() <= 1) {
            return group;
        }

        // append paths
        StringBuilder sb = new StringBuilder();
        String arr[] = null;
        String seperator = "";

        Department g;
        arr = Fun.splitString(paths, ";");
        if (arr.length <= 0) {
            return group;
        }

        for (int i = 0; i < arr.length; i++) {
            g = (Department) this.groups.get(arr[i]);
            if (g == null) {
                continue;
            }
            sb.append(seperator + g.name);

            seperator = ";";
        }
        group = sb.toString();

        return group;
    }

    /**
     * Returns "" for 0, the id's digits for an unknown user, and the contact's own description
     * otherwise.
     */
    public String describeUser(long id, boolean describeStatus) {
        if (id == 0) {
            return "";
        }

        ContactInfo c = (ContactInfo) this.users.get(id);
        if (c == null) {
            return String.valueOf(id);
        }

        return c.describe(describeStatus);
    }

    public String describeSelf() {
        if (this.self == null) {
            return this.app.settings.version;
        }

        return this.self.describe(false);
    }

    /**
     * A status outside 0 to 6 shows entry 0, so the user_status array needs at least seven
     * entries.
     */
    public String describeStatus(int status) {
        String arr[] = this.app.getResources().getStringArray(R.array.user_status);
        if (status > 6 || status < 0) {
            status = 0;
        }

        if (this.self == null) {
            return this.app.settings.version + " - " + arr[status];
        }

        return this.self.buildTitle(arr[status]);
    }

    public String joinNames(String paths, String ids) {
        String groups = this.formatGroupNames(paths);
        String users = this.describeUsers(ids);
        // Adds a ';' only when both parts are non-empty and the group part does not already end in
        // one.
        if (groups.length() > 0 && users.length() > 0 && groups.charAt(groups.length() - 1) != ';') {
            return groups + ";" + users;
        }

        return groups + users;
    }

    /**
     * Returns sorted, unique user ids of rows whose path equals path, or starts with it when
     * isPrefix is set.
     */
    public TreeSet findIdsByPath(String path, boolean isPrefix) {
        TreeSet ids = new TreeSet();

        Iterator it = this.members.iterator();
        FileMeta m;
        while (it.hasNext()) {
            m = (FileMeta) it.next();
            if (!isPrefix) {
                if (!m.path.equals(path)) {
                    continue;
                }
            } else {
                if (!m.path.startsWith(path)) {
                    continue;
                }
            }

            ids.add(m.size);
        }

        return ids;
    }

    public ArrayList findPathsForUser(long id, String prefix) {
        ArrayList paths = new ArrayList();
        Iterator it = this.members.iterator();
        FileMeta m;
        while (it.hasNext()) {
            m = (FileMeta) it.next();
            if (m.size != id) {
                continue;
            }

            // indexOf(prefix) == 0 means the path starts with prefix; an empty prefix matches
            // every row of the user.
            if (m.path.indexOf(prefix) != 0) {
                continue;
            }

            paths.add(m.path);
        }

        return paths;
    }

    public ContactInfo getUser(long id) {
        if (this.users == null) {
            return null;
        }
        return (ContactInfo) this.users.get(id);
    }

    /**
     * Names each level of each of the user's paths and joins them all with '-'. With groups "a"
     * named Sales and "a:b" named East, a row at "a:b" gives "Sales-East"; levels with no group
     * are skipped.
     */
    public String describePaths(long id) {
        StringBuilder sb = new StringBuilder();

        Iterator it = this.members.iterator();
        FileMeta m;
        String arr[] = null;
        String group = "";
        while (it.hasNext()) {
            m = (FileMeta) it.next();
            if (m.size != id) {
                continue;
            }

            arr = (String[]) this.splitPathPrefixes(m.path).toArray(new String[0]);
            for (int i = 0; i < arr.length; i++) {
                // Wrapping in ';' makes a list longer than one character, which formatGroupNames
                // accepts, holding just this prefix.
                group = this.formatGroupNames(";" + arr[i] + ";");
                if (group.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append('-');
                    }

                    sb.append(group);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns "" for null or one character; otherwise joins best names of known users with ';',
     * and throws NumberFormatException on a non-numeric id.
     */
    public String describeUsers(String ids) {
        // no value
        if (ids == null || ids.length() <= 1) {
            return "";
        }

        // append ids
        StringBuilder sb = new StringBuilder();
        String arr[] = null;
        String seperator = "";

        ContactInfo user;
        arr = Fun.splitString(ids, ";");
        if (arr.length <= 0) {
            return "";
        }

        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null || arr[i].length() <= 0) {
                continue;
            }
            user = (ContactInfo) this.users.get(Long.valueOf(arr[i]));
            if (user == null) {
                continue;
            }

            sb.append(seperator + user.getBestName());
            seperator = ";";
        }

        return sb.toString();
    }

    /**
     * Splits on ':' into prefixes and checks for a row exactly at one of them. For "a:b", a row at
     * "a" or "a:b" matches but one at "a:b:c" does not.
     */
    public boolean isMemberOfAny(long userId, String paths) {
        boolean found = false;
        ArrayList pathArr = this.splitPathPrefixes(paths);
        for (int i = 0; i < pathArr.size(); i++) {
            String path = (String) pathArr.get(i);
            if (this.hasPath(userId, path, false)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * True when userId is a member under any of the paths or is listed in ids.
     */
    public boolean containsUser(long userId, String paths, String ids) {
        // collect ids
        TreeSet allIds = this.collectIds(paths, ids);

        // contains ?
        return allIds.contains(userId);
    }

    /**
     * With isPrefix the row's path must start with prefix, otherwise equal it; the first such row
     * gives true.
     */
    public boolean hasPath(long id, String prefix, boolean isPrefix) {
        Iterator it = this.members.iterator();
        FileMeta m;
        while (it.hasNext()) {
            m = (FileMeta) it.next();
            if (m.size != id) {
                continue;
            }

            if (isPrefix) {
                if (m.path.indexOf(prefix) != 0) {
                    continue;
                }
            } else {
                if (!m.path.equals(prefix)) {
                    continue;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * True when any of the user's paths starts with any listed prefix; an empty entry, if the
     * split yields one, matches every path.
     */
    public boolean hasAnyPathPrefix(long id, String prefixArr) {
        String arr[] = Fun.splitString(prefixArr, ";");
        if (arr.length <= 0) {
            return false;
        }

        FileMeta m;

        Iterator it = this.members.iterator();
        while (it.hasNext()) {
            m = (FileMeta) it.next();
            if (m.size != id) {
                continue;
            }

            for (int i = 0; i < arr.length; i++) {
                if (m.path.indexOf(arr[i]) != 0) {
                    continue;
                }

                return true;
            }
        }

        return false;
    }


    /**
     * Empties the collections in place and resets loaded, so the next loadAll parses every file
     * again.
     */
    public void clear() {
        this.loaded = false;

        this.users.clear();
        this.groups.clear();
        this.members.clear();

        this.usersVersion = 0;
        this.statusVersion = 0;
        this.groupsVersion = 0;
        this.membersVersion = 0;

        this.self = null;
    }

    /**
     * Rewrites both buffers in place. groups becomes the normalized path list, and ids keeps only
     * sorted, unique positive ids that are not already members under those paths. For example,
     * "a;a:b" becomes ";a;", and if user 5 has a row under "a", ";5;9;" becomes ";9;".
     */
    public void normalizeBuffers(StringBuffer groups, StringBuffer ids) {
        // collect all ids, for filter;
        TreeSet sortedIds = new TreeSet();

        // normalize path
        if (groups.length() > 0) {
            String pathList = ContactCache.normalizePathList(groups.toString());

            groups.setLength(0);
            groups.append(pathList);

            // fill sorted id
            String arr[] = Fun.splitString(pathList, ";");
            for (int i = 0; i < arr.length; i++) {
                Iterator iterator = this.findIdsByPath(arr[i], true).iterator();
                while (iterator.hasNext()) {
                    sortedIds.add(iterator.next());
                }
            }
        }

        // exclude conflict ids
        if (ids.length() <= 0) {
            return;
        }

        String idList = this.excludeKnownIds(sortedIds, ids.toString());
        ids.setLength(0);
        ids.append(idList);
    }

    /**
     * Returns collectIds without exceptVal as ";1;2;", or "" when nothing is left.
     */
    public String idsExcept(String paths, String ids, long exceptVal) {
        TreeSet allIds = this.collectIds(paths, ids);
        allIds.remove(exceptVal);

        StringBuffer sb = new StringBuffer();
        if (allIds.size() > 0) {
            sb.append(';');
        }
        Iterator it = allIds.iterator();
        while (it.hasNext()) {
            sb.append(it.next() + ";");
        }

        return sb.toString();
    }

    /**
     * Returns the sorted ids of members under any normalized path plus the positive ids listed in
     * ids; non-numeric ids throw NumberFormatException.
     */
    public TreeSet collectIds(String paths, String ids) {
        TreeSet sortedIds = new TreeSet();
        if (paths != null && paths.length() > 0) {
            String pathList = ContactCache.normalizePathList(paths);

            String arr[] = Fun.splitString(pathList, ";");
            for (int i = 0; i < arr.length; i++) {
                Iterator iterator = this.findIdsByPath(arr[i], true).iterator();
                while (iterator.hasNext()) {
                    sortedIds.add(iterator.next());
                }
            }
        }

        if (ids != null && ids.length() != 0) {

            String idList = this.excludeKnownIds(sortedIds, ids);

            String arr[] = Fun.splitString(idList, ";");
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == null || arr[i].length() <= 0) {
                    continue;
                }
                sortedIds.add(Long.valueOf(arr[i]));
            }
        }

        return sortedIds;
    }

    /**
     * Copies both states onto each known user, then recounts every group, since null selects all.
     */
    public void applyStatuses(ArrayList statuses) {
        Iterator it = statuses.iterator();
        while (it.hasNext()) {
            ContactInfo status = (ContactInfo) it.next();

            ContactInfo user = (ContactInfo) this.users.get(status.userId);
            if (user == null) {
                continue;
            }

            user.primaryState = status.primaryState;
            user.fallbackState = status.fallbackState;
        }
        this.updateGroupCounts(null);
    }

    /**
     * A new id stores the given object itself. An existing entry keeps its identity and states and
     * takes only rank, defaultName, nickname, mail and displayName.
     */
    public void upsertUser(ContactInfo user) {
        ContactInfo oldUser = (ContactInfo) this.users.get(user.userId);

        // not exists ?
        if (oldUser == null) {
            this.users.put(user.userId, user);
            return;
        }

        // update it
        oldUser.rank = user.rank;
        oldUser.defaultName = user.defaultName;
        oldUser.nickname = user.nickname;
        oldUser.mail = user.mail;

        oldUser.displayName = user.displayName;
    }

    /**
     * Zeroes both states for every user, then sets self's fallbackState to 1.
     */
    public void resetStatuses() {
        Iterator it = this.users.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ContactInfo status = (ContactInfo) entry.getValue();
            status.primaryState = 0;
            status.fallbackState = 0;
        }

        if (this.self != null) {
            this.self.fallbackState = 1;
        }
    }

    /**
     * limits.maxValue picks the target (0 user, 1 group, 2 member) and limits.minValue the
     * operation (0 remove, 1 add, 2 update). Returns true for operations 0 to 2 whatever the
     * target, and also when a group update names an unknown group.
     */
    public boolean applyChange(Limits limits) {
        boolean markPatched = false;
        int flags;
        int op = limits.minValue;
        int type = limits.maxValue;

        if (op == 2 || op == 1 || op == 0) {
            markPatched = true;
        }

        // user change ?
        if (type == 0) {
            ContactInfo user = (ContactInfo) limits.payload;

            // Only user removal is handled; it also deletes all of that user's rows, gathered
            // first so the list is not changed during iteration.
            if (op == 0) {
                this.users.remove(user.userId);

                // delete member in the same time;
                ArrayList arr = new ArrayList();
                FileMeta m = null;
                Iterator it = this.members.iterator();
                while (it.hasNext()) {
                    m = (FileMeta) it.next();
                    if (m.size != user.userId) {
                        continue;
                    }
                    arr.add(m);
                }

                this.members.removeAll(arr);
            }

        } // group change ?
        else if (type == 1) {
            GroupUpdate group = (GroupUpdate) limits.payload;

            if (op == 0) {
                this.groups.remove(group.path);
            } else if (op == 1) {
                // put overwrites any group with the same path.
                Department g = new Department();
                g.path = group.path;
                g.name = group.name;
                g.order = group.order;

                this.groups.put(g.path, g);
            } else if (op == 2) {
                Department g = (Department) this.groups.get(group.path);
                if (g == null) {
                    return true;
                }

                flags = group.flags;

                // Bits choose the fields: 2 name, 1 order, 4 parentId; flags 6 changes name and
                // parentId and keeps order.
                if ((group.flags & 2) != 0) {
                    g.name = group.name;
                }
                if ((flags & 1) != 0) {
                    g.order = group.order;
                }
                if ((flags & 4) != 0) {
                    g.parentId = group.parentId;
                }
            }
        } else if (type == 2) {
            MemberUpdate member = (MemberUpdate) limits.payload;

            if (op == 0) {

                Iterator it = this.members.iterator();
                while (it.hasNext()) {
                    FileMeta m = (FileMeta) it.next();
                    // Only the first row with the same path and user is removed; that group and
                    // those above it are then recounted.
                    if (!m.path.equals(member.path) || m.size != member.userId) {
                        continue;
                    }
                    it.remove();
                    break;
                }
                this.updateGroupCounts(member.path);
            } else if (op == 1) {
                FileMeta m = new FileMeta();
                m.path = member.path;
                m.size = member.userId;
                m.hash = member.hash;
                m.fileType = member.fileType;
                m.fileStatus = member.fileStatus;
                this.members.add(m);

                this.updateGroupCounts(member.path);
            } else if (op == 2) {
                Iterator it = this.members.iterator();
                while (it.hasNext()) {
                    FileMeta m = (FileMeta) it.next();
                    if (!m.path.equals(member.path) || m.size != member.userId) {
                        continue;
                    }

                    // Bit 1 copies hash and bit 2 copies fileType; only the first matching row
                    // changes and no recount is done.
                    flags = member.flags;

                    // avoid override, judge difference bitset
                    if ((flags & 1) != 0) {
                        m.hash = member.hash;
                    }

                    if ((flags & 2) != 0) {
                        m.fileType = member.fileType;
                    }

                    break;
                }
            }
        }

        return markPatched;
    }

}
