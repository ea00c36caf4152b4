/*
 * Plain holder extending MessageBase with account, login, timing and label fields and no methods;
 * strings default to empty, tags to null and sortOrder to 1.
 */
package app.protocol;

public class ConfigData extends MessageBase {
	public String errorPassword = "pwderr";
	public String password="";
	public int loginType=0;
	public int state=0;
	public int version=0;
	public byte level = 0;
	public int sortOrder = 1;
	public long startTime = 0;
	public long endTime = 0;
	public long lastUpdate = 0;
	public long createTime = 0;
	public String host = "";
	public String account = "";
	public String token = "";
	public String[] tags = null;
	public boolean enabled = false;
	public String label = "";
	public long sendTime = 0;
	public long recvTime = 0;
	public long readTime = 0;
	public long expireTime = 0;
	public String remark = "";
	public int count = 0;
}
