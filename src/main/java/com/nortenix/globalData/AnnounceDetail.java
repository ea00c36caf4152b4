package com.nortenix.globalData;

import java.util.ArrayList;

/**
 * The content of a user-content record (mail, announcement, reminder, sign-off message) on top
 * of its chk row: the recipients by department and staff, the copy lists, the uids to inform, the
 * text and the attachments. memo holds the uids that have not read or signed it yet.
 */
public class AnnounceDetail extends RecordData {
	public long modifyTime = 0;
	public String toDept = "";
	public String toStaff = "";
	public String ccDept = "";
	public String ccStaff = "";
	public String bccDept = "";
	public String bccStaff = "";
	public String recipients = "";
	public String content = null;
	public ArrayList<ContentAttachment> attachments = null;
}
