/*
 * Message carrying a set of delta values. merge copies another delta into this one, either fully
 * or only the groups flagged in the source's mask.
 */
package app.protocol;

import com.nortenix.globalData.Fun;

public class MessageDelta extends MessageBase
{
	public int           deltaType = 0;
	public int           deltaFlags = 0;
	public int           deltaCount = 0;
	public int           deltaMask = 0;
	public String        deltaText = "";
	public long          deltaTime1 = 0;
	public long          deltaTime2 = 0;
	public long          deltaTime3 = 0;
	public long          deltaTime4 = 0;
	public String        deltaFrom = "";
	public String        deltaTo = "";
	public String        deltaBody = "";
	public String        deltaExtra = "";
	public String        deltaNote = "";
	public long          deltaSize = 0;
	public int           deltaIndex = 0;
	
	// src の内容をコピー（isIncsMask 時は deltaMask で指定された項目のみ）
	public void merge( MessageDelta src, boolean isIncsMask )
	{
		// Each bit of src.deltaMask selects a group: 1 deltaTime1, 2 deltaTime2, 4 deltaTime3, 8
		// deltaFrom, 16 deltaTo and deltaBody, 32 deltaExtra and deltaNote, 64 deltaIndex. For
		// example, mask 17 copies deltaTime1, deltaTo and deltaBody. All other fields, the mask
		// itself included, are left unchanged.
		if( isIncsMask )
		{
			if( (src.deltaMask&1)!=0 )
				this.deltaTime1 = src.deltaTime1;
			if( (src.deltaMask&2)!=0 )
				this.deltaTime2 = src.deltaTime2;
			if( (src.deltaMask&4)!=0 )
				this.deltaTime3 = src.deltaTime3;
			if( (src.deltaMask&16)!=0 )
			{
				this.deltaTo = Fun.copyString(src.deltaTo);
				this.deltaBody = Fun.copyString(src.deltaBody);
			}
			if( (src.deltaMask&32)!=0 )
			{
				this.deltaExtra = Fun.copyString(src.deltaExtra);
				this.deltaNote = Fun.copyString(src.deltaNote);
			}
			if( (src.deltaMask&8)!=0 )
				this.deltaFrom = Fun.copyString(src.deltaFrom);
			if( (src.deltaMask&64)!=0 )
				this.deltaIndex = src.deltaIndex;
			
			return;
		}
		
		// A full copy also takes type, msgId and chkId from the base class fields.
		this.type = src.type;
		this.msgId = src.msgId;
		this.chkId = src.chkId;
		
		this.deltaType = src.deltaType;
		this.deltaFlags = src.deltaFlags;
		this.deltaCount = src.deltaCount;
		this.deltaMask = src.deltaMask;
		// In both modes strings go through Fun.copyString and numbers are assigned directly.
		this.deltaText = Fun.copyString(src.deltaText);
		this.deltaTime1 = src.deltaTime1;
		this.deltaTime2 = src.deltaTime2;
		this.deltaTime3 = src.deltaTime3;
		this.deltaTime4 = src.deltaTime4;
		this.deltaFrom = Fun.copyString(src.deltaFrom);
		this.deltaTo = Fun.copyString(src.deltaTo);
		this.deltaBody = Fun.copyString(src.deltaBody);
		this.deltaExtra = Fun.copyString(src.deltaExtra);
		this.deltaNote = Fun.copyString(src.deltaNote);
		this.deltaSize = src.deltaSize;
		this.deltaIndex = src.deltaIndex;
	}
}
