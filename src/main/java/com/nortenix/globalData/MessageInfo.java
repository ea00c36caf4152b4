/*
 * Holds a sender's profile and message state. It adds name resolution for display and a rule for
 * choosing between two level values. copyFrom and reset act on the same set of profile fields and
 * leave the rest alone: sender, type, the times, the levels, read, status, phone and group.
 */
package com.nortenix.globalData;

public class MessageInfo {

    public String sender = null;
    public int type = 0;
    public long sendTime = 0L;
    public long receiveTime = 0L;
    /**
     * getLevel and isValidLevel read primaryLevel and fallbackLevel, not this field.
     */
    public int level = GlobalConfig.chunkSizeBytes;
    public int primaryLevel = 0;
    public int fallbackLevel = 0;
    public boolean read = false;
    public int status = 0;
    public String nickname = null;
    public String remark = null;
    public String department = null;
    public String phone = null;
    public String email = null;
    public String organization = null;
    public int channel = 1;
    public String address = null;
    public String website = null;
    public String note = null;
    public String memo = null;
    public String avatarUrl = null;
    public String signature = null;
    public String group = null;
    public String code = "A";
    public String extraInfo = null;
    public String tag = null;
    public String source = null;

    public void copyFrom(MessageInfo other) {
        if (other.nickname == null) nickname = null;
        else nickname = new String(other.nickname);
        if (other.remark == null) remark = null;
        else remark = new String(other.remark);
        if (other.department == null) department = null;
        else department = new String(other.department);
        if (other.email == null) email = null;
        else email = new String(other.email);
        if (other.organization == null) organization = null;
        else organization = new String(other.organization);
        channel = other.channel;
        if (other.address == null) address = null;
        else address = new String(other.address);
        if (other.website == null) website = null;
        else website = new String(other.website);
        if (other.note == null) note = null;
        else note = new String(other.note);
        if (other.memo == null) memo = null;
        else memo = new String(other.memo);
        if (other.avatarUrl == null) avatarUrl = null;
        else avatarUrl = new String(other.avatarUrl);
        if (other.signature == null) signature = null;
        else signature = new String(other.signature);
        if (other.code == null) code = null;
        else code = new String(other.code);
        if (other.extraInfo == null) extraInfo = null;
        else extraInfo = new String(other.extraInfo);
        if (other.tag == null) tag = null;
        else tag = new String(other.tag);
        if (other.source == null) source = null;
        else source = new String(other.source);
    }

    /**
     * Returns the first non-empty value among nickname, remark and sender. If all are empty it
     * returns sendTime as decimal text, e.g. "1700".
     */
    public String getDisplayName() {
        if (nickname != null && nickname.length() > 0) return nickname;
        if (remark != null && remark.length() > 0) return remark;
        if (sender != null && sender.length() > 0) return sender;
        return String.valueOf(sendTime);
    }

    /**
     * Uses primaryLevel unless it is 0 or 5, in which case fallbackLevel is used, and any result
     * outside 0..4 becomes 0. Examples: primary 5 and fallback 3 give 3; primary 7 gives 0;
     * primary 0 and fallback 6 give 0.
     */
    public int getLevel() {
        int actualLevel = primaryLevel;
        if (actualLevel == 0 || actualLevel == 5) actualLevel = fallbackLevel;
        if (actualLevel < 0 || actualLevel >= 5) actualLevel = 0;
        return actualLevel;
    }

    /**
     * True when either value lies in 1..4. Primary 7 with fallback 2 is valid here, yet getLevel
     * returns 0 for it.
     */
    public boolean isValidLevel() {
        if (primaryLevel > 0 && primaryLevel < 5) return true;
        if (fallbackLevel > 0 && fallbackLevel < 5) return true;
        return false;
    }

    public void reset() {
        nickname = null;
        remark = null;
        department = null;
        email = null;
        organization = null;
        channel = 1;
        address = null;
        website = null;
        note = null;
        memo = null;
        avatarUrl = null;
        signature = null;
        code = "A";
        extraInfo = null;
        tag = null;
        source = null;
    }

    /**
     * With useCallback true, returns the first non-empty value of nickname and remark, else the
     * sendTime text. Otherwise nickname replaces the sendTime text and remark is added in
     * parentheses: "Al(boss)", or "1700(boss)" when nickname is empty.
     */
    public String getText(boolean useCallback) {
        String result = String.valueOf(sendTime);
        if (nickname != null && nickname.length() > 0) {
            if (useCallback) return nickname;
            result = nickname;
        }
        if (remark != null && remark.length() > 0) {
            if (useCallback) return remark;
            if (result.length() > 0) result = result + "(" + remark + ")";
            else result = remark;
        }
        return result;
    }

    /**
     * Uses nickname, then remark, then sender; a null sender is appended as "null". Example
     * result: "Al - hello".
     */
    public String describe(String keyword) {
        StringBuilder sb = new StringBuilder();
        if (nickname != null && nickname.length() > 0) sb.append(nickname);
        else if (remark != null && remark.length() > 0) sb.append(remark);
        else sb.append(sender);
        sb.append(" - ").append(keyword);
        return sb.toString();
    }
}
