/*
 * Mutable record with times in seconds, a label, note and memo, and a flags word whose bit 0x1
 * marks pinned and bit 0x4 marks disabled. copyFrom takes over another record's fields, while
 * copyFromItem pulls only total, level and state from a list item summary.
 */
package com.nortenix.globalData;

/**
 * RecordData - 通用记录数据实体
 * 
 * 继承自 BaseRecord，包含标签、状态、时间戳等属性。
 */
public class RecordData extends BaseRecord {
	/** 排序顺序 */
	public short sortOrder = 0;
	
	/** 记录标签 */
	public String label = null;
	
	/** 记录索引 */
	public int index = 0;
	
	/** 创建时间 */
	public long createdAt = 0;
	
	/** 修改时间 */
	public long modifiedAt = 0;
	
	/** 截止时间（秒） */
	public long deadline = 0;

	/** 生效时间 */
	public long startAt = 0;
	
	/** 提前提醒时间（秒），用于触发临近状态 */
	public long warnWindow = 0;
	
	/** 重复间隔时间（秒） */
	public long repeatPeriod = 0;
	
	/** 总数 */
	public int total;
	
	/** 备注信息 */
	public String note = null;
	
	/** 备忘数据 */
	public String memo = null;
	
	public int level;
	
	/** 标志位：0x1 置顶，0x4 禁用 */
	public int flags;
	
	/**
	 * 检查是否已置顶
	 * @return 是否已置顶
	 */
	public boolean isPinned() {
		// Tests bit 0x1 alone, so other bits such as 0x4 do not change the result.
		return (flags & 1) != 0;
	}
	
	/**
	 * 设置置顶状态
	 * @param pinned - 是否置顶
	 */
	public void setPinned(boolean pinned) {
		// Sets or clears bit 0x1 only, so other bits survive: flags 0x4 becomes 0x5 when pinned
		// and goes back to 0x4 when unpinned.
		if (pinned) {
			flags = flags | 1;
		} else {
			flags = flags & (~1);
		}
	}
	
	/**
	 * 从另一个 RecordData 复制属性
	 * @param other - 源对象
	 */
	public void copyFrom(RecordData other) {
		this.typeCode = other.typeCode;
		this.subType = other.subType;
		this.sortOrder = other.sortOrder;
		this.label = other.label;
		this.index = other.index;
		this.createdAt = other.createdAt;
		this.modifiedAt = other.modifiedAt;
		this.deadline = other.deadline;
		this.startAt = other.startAt;
		this.warnWindow = other.warnWindow;
		this.repeatPeriod = other.repeatPeriod;
		// A null note or memo in the source leaves this record's existing value in place rather
		// than clearing it.
		if (other.note != null) {
			this.note = new String(other.note);
		}
		if (other.memo != null) {
			this.memo = new String(other.memo);
		}
		this.total = other.total;
		this.level = other.level;
		this.flags = other.flags;
	}

	public void copyFromItem(ItemInfo item) {
		this.total = item.total;
		this.level = item.level;
		// The item's state value becomes this record's whole flags word, replacing any pin and
		// disable bits held before.
		this.flags = item.state;
	}
}
