/*
 * Group record with public fields whose merge method copies another entry into this one, either
 * selectively according to the source's flag bits or wholesale.
 */
package app.protocol;

import com.nortenix.globalData.Fun;

public class GroupEntry extends MessageBase
{
	public int   kind = 0;
	public int   level = 0;
	public int   order = 0;
	public int	 flags = 0;
	public String guid = "";
	public long   limit = 0;
	public long   quota = 0;
	public long   maxMembers = 0;
	public long   weight = 0;
	public String title = "";
	public String department = "";
	public String staff = "";
	public String allowList = "";
	public String disallowList = "";
	public long   updateTime = 0;
	public int     status = 0;

	// strict: copy only the parts marked in group.flags
	public void merge(GroupEntry group, boolean strict) {
		// Bits of group.flags select what is copied: 1 limit, 2 quota, 4 maxMembers, 8 title, 16
		// department and staff, 32 allow and disallow lists, 64 status; e.g. flags 18 (16+2)
		// copies quota, department and staff. Strict mode never touches guid, kind, level, order,
		// weight, updateTime, flags or the inherited fields.
		if (strict) {
			if ((group.flags & 1) != 0) this.limit = group.limit;
			if ((group.flags & 2) != 0) this.quota = group.quota;
			if ((group.flags & 4) != 0) this.maxMembers = group.maxMembers;
			if ((group.flags & 16) != 0) {
				this.department = Fun.copyString(group.department);
				this.staff = Fun.copyString(group.staff);
			}
			if ((group.flags & 32) != 0) {
				this.allowList = Fun.copyString(group.allowList);
				this.disallowList = Fun.copyString(group.disallowList);
			}
			if ((group.flags & 8) != 0) this.title = Fun.copyString(group.title);
			if ((group.flags & 64) != 0) this.status = group.status;
		}
		else {
			// Non-strict mode copies every field, including guid, flags and the inherited type,
			// msgId and chkId.
			this.type = group.type;
			this.msgId = group.msgId;
			this.chkId = group.chkId;
			this.kind = group.kind;
			this.level = group.level;
			this.order = group.order;
			this.flags = group.flags;

			this.guid = Fun.copyString(group.guid);
			this.limit = group.limit;
			this.quota = group.quota;
			this.maxMembers = group.maxMembers;
			this.weight = group.weight;
			this.title = Fun.copyString(group.title);
			this.department = Fun.copyString(group.department);
			this.staff = Fun.copyString(group.staff);
			this.allowList = Fun.copyString(group.allowList);
			this.disallowList = Fun.copyString(group.disallowList);
			this.updateTime = group.updateTime;
			this.status = group.status;
		}
	}
}
