/*
 * Holds one contact's identity, profile text and online state, and derives display names and a
 * status code from them. getBestName, buildTitle and describe all prefer nickname, then
 * displayName; they differ in their last fallback and in how they combine names. clear resets the
 * profile fields and copyFrom copies them from another contact. Neither touches the ids, states,
 * defaultName, selection, phone or firstName.
 */
package app.data;

public class ContactInfo {

    public String defaultName = null;
    public int kind = 0;
    public long userId = 0;
    public long deptId = 0;
    /**
     * The value is copied from AppConfig.chunkSize when the object is created, so later changes to
     * chunkSize don't reach existing contacts.
     */
    public int sizeLimit = AppConfig.chunkSize;
    public int primaryState = 0;
    public int fallbackState = 0;
    public boolean selected = false;
    public int level = 0;
    public String nickname = null;
    public String displayName = null;
    public String mail = null;
    public String phone = null;
    public String department = null;
    public String title = null;
    public int rank = 1;
    public String address = null;
    public String office = null;
    public String remark = null;
    public String signature = null;
    public String avatarUrl = null;
    public String lastName = null;
    public String firstName = null;
    public String grade = "A";
    public String group = null;
    public String fullName = null;
    public String statusText = null;

    /**
     * Restores each profile field to its initializer value, including rank 1 and grade A.
     */
    public void clear() {
        this.nickname = null;
        this.displayName = null;
        this.mail = null;
        this.department = null;
        this.title = null;
        this.rank = 1;
        this.address = null;
        this.office = null;
        this.remark = null;
        this.signature = null;
        this.avatarUrl = null;
        this.lastName = null;
        this.grade = "A";
        this.group = null;
        this.fullName = null;
        this.statusText = null;
    }

    /**
     * Each non-null string is copied into a new String instance, so this contact shares no string
     * objects with ui, and null stays null. ui itself must not be null.
     */
    public void copyFrom(ContactInfo ui) {
        if (ui.nickname == null) {
            this.nickname = null;
        } else {
            this.nickname = new String(ui.nickname);
        }
        if (ui.displayName == null) {
            this.displayName = null;
        } else {
            this.displayName = new String(ui.displayName);
        }
        if (ui.mail == null) {
            this.mail = null;
        } else {
            this.mail = new String(ui.mail);
        }
        if (ui.department == null) {
            this.department = null;
        } else {
            this.department = new String(ui.department);
        }
        if (ui.title == null) {
            this.title = null;
        } else {
            this.title = new String(ui.title);
        }
        this.rank = ui.rank;
        if (ui.address == null) {
            this.address = null;
        } else {
            this.address = new String(ui.address);
        }
        if (ui.office == null) {
            this.office = null;
        } else {
            this.office = new String(ui.office);
        }
        if (ui.remark == null) {
            this.remark = null;
        } else {
            this.remark = new String(ui.remark);
        }
        if (ui.signature == null) {
            this.signature = null;
        } else {
            this.signature = new String(ui.signature);
        }
        if (ui.avatarUrl == null) {
            this.avatarUrl = null;
        } else {
            this.avatarUrl = new String(ui.avatarUrl);
        }
        if (ui.lastName == null) {
            this.lastName = null;
        } else {
            this.lastName = new String(ui.lastName);
        }
        if (ui.grade == null) {
            this.grade = null;
        } else {
            this.grade = new String(ui.grade);
        }
        if (ui.group == null) {
            this.group = null;
        } else {
            this.group = new String(ui.group);
        }
        if (ui.fullName == null) {
            this.fullName = null;
        } else {
            this.fullName = new String(ui.fullName);
        }
        if (ui.statusText == null) {
            this.statusText = null;
        } else {
            this.statusText = new String(ui.statusText);
        }
    }

    /**
     * Puts the first available of nickname, displayName and defaultName before the parameter. For
     * example, an empty nickname with displayName Ann and parameter Inbox gives Ann - Inbox.
     */
    public String buildTitle(String parameter) {
        StringBuilder variableSB = new StringBuilder();
        if (this.nickname != null && this.nickname.length() > 0) {
            variableSB.append(this.nickname);
        } else if (this.displayName != null && this.displayName.length() > 0) {
            variableSB.append(this.displayName);
        } else {
            variableSB.append(this.defaultName);
        }
        variableSB.append(" - ").append(parameter);
        return variableSB.toString();
    }

    /**
     * With requireNickname true, this returns the first non-empty of nickname and displayName, or
     * the user id as text. Otherwise it starts from the id text, replaces it with nickname when
     * one is present, and appends displayName in parentheses. For example, id 42 with nickname Ann
     * and displayName Ann Lee gives Ann(Ann Lee), and with no nickname it gives 42(Ann Lee).
     */
    public String describe(boolean requireNickname) {
        String ret = String.valueOf(this.userId);
        if (this.nickname != null && this.nickname.length() > 0) {
            if (requireNickname) {
                return this.nickname;
            }
            ret = this.nickname;
        }
        if (this.displayName != null && this.displayName.length() > 0) {
            if (requireNickname) {
                return this.displayName;
            }
            if (ret.length() > 0) {
                ret = ret + "(" + this.displayName + ")";
            } else {
                ret = this.displayName;
            }
        }
        return ret;
    }

    /**
     * Uses the same order as buildTitle but skips an empty defaultName and ends with the user id
     * as text, so the result is never null or empty.
     */
    public String getBestName() {
        if (this.nickname != null && this.nickname.length() > 0) {
            return this.nickname;
        }
        if (this.displayName != null && this.displayName.length() > 0) {
            return this.displayName;
        }
        if (this.defaultName != null && this.defaultName.length() > 0) {
            return this.defaultName;
        }
        return String.valueOf(this.userId);
    }

    /**
     * A primaryState of 0 or 5 defers to fallbackState, and any result outside 0..4 becomes 0. For
     * example, primary 5 with fallback 3 gives 3, primary 7 gives 0, and both at 0 give 0.
     */
    public int resolveStatus() {
        int ret = this.primaryState;
        if (ret == 0 || ret == 5) {
            ret = this.fallbackState;
        }
        if (ret < 0 || ret >= 5) {
            return 0;
        }
        return ret;
    }

    /**
     * Returns true when either state lies in 1..4; 0, 5 and any value outside that range count as
     * inactive.
     */
    public boolean isActive() {
        if (this.primaryState > 0 && this.primaryState < 5) {
            return true;
        }
        if (this.fallbackState > 0 && this.fallbackState < 5) {
            return true;
        }
        return false;
    }
}
