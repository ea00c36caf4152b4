/*
 * Holds one chat message, where the state code picks which single body object is in use and the
 * other body fields stay null. fillDisplayText is the entry point for display. It fills dispText
 * from the contact list when it is empty, then builds htmlText and plainText once from the
 * matching body. For text items that build scans textBody.html tag by tag through buildHtml and
 * appendFace. copyFor makes a new item, copying chosen groups of fields and only the body that
 * matches state. escapeHtml is applied to the IDs, paths and names that are inserted into
 * generated markup.
 */
package app.protocol;

import app.data.ContactInfo;
import app.session.ImgManager;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.ArrayList;

// チャット1件分のデータ。種類(state)ごとに本文オブジェクトを持つ
public class ChatItem
{
    public String memo;
    public int level = 5;
    public String title = null;
    public String url = null;
    public long createTime = 0;
    public long modifyTime = 0;
    public long finishTime = 0;
    public int state = 1; // 1:テキスト 2:アラーム 3:ファイル 4:画像 9:オフライン 10:フォルダ 11:音声 12:撤回 14:転送
    public int flagBits = 0;
    public long fileSize = 0; // 連絡先の検索に使うID
    public long progress = 0;
    public String nickName = null;

    public String remark = null;
    /**
     * When null or empty, fillDisplayText fills this with the matching contact's description, or
     * with the fileSize number when no contact matches.
     */
    public String dispText = null;
    
    // 各タイプの本文
    public TextBody    textBody = null;
    public NotifyBody  notifyBody = null;
    public FileBody    fileBody = null;
    public DirBody     dirBody = null;
    public VoiceBody   voiceBody = null;
    public ImageBody   imageBody = null;
    public TransferBody transferBody = null;
    public WithdrawBody withdrawBody = null;
    public ShakeBody shakeBody = null;
    public CardBody cardBody = null;    
    
    // 表示用HTMLとプレーンテキスト
    public String     htmlText = null;
    /**
     * A null htmlText means the display text is not built yet. fillDisplayText skips all building
     * once it is set, so it must be cleared to force a rebuild.
     */
    public String     plainText = null;
    
    // テキスト中の画像ID
    public ArrayList  picIds = null;
    
    public long       msgTime = 0;
    public long       readTimeMs = 0;
    public long       ackTime = 0;
    public boolean    isDeleted = false;
    public boolean    isVisible = true;
    public boolean    isSent = false;
    public boolean    isSelf = false;
    public boolean    isPinned = false;

    // テキスト本文からHTMLとプレーンテキストを作る（タグは appendFace で変換）
    private void buildHtml( IMApplication app )
    {
        // Only text items (state 1) have markup to scan. textBody and its html must be non-null
        // here, or the scan throws.
        if( state!=1 )
            return;

        TextBody entity = textBody;
        // A fresh list is made on each build, so image IDs from an earlier build are not kept.
        picIds = new ArrayList();

        // p1 marks the start of unread text and p2 the next '<'. Text between tags goes to both
        // buffers unchanged, and each whole tag from '<' through '>' is handed to appendFace.
        int p1 = 0, p2, blockL = entity.html.length();
        StringBuilder htmlBuffer = new StringBuilder(blockL);
        StringBuilder plainBuffer = new StringBuilder(blockL);
        while( true )
        {
            p2 = entity.html.indexOf("<", p1);
            // With no tag left, the tail is copied and the scan ends.
            if( p2==-1 )
            {
                htmlBuffer.append(entity.html.substring(p1));
                plainBuffer.append(entity.html.substring(p1));
                break;
            }
            htmlBuffer.append(entity.html.substring(p1, p2));
            plainBuffer.append(entity.html.substring(p1, p2));

            // A '<' with no later '>' ends the scan, so the text from that '<' onward appears in
            // neither output.
            p1 = entity.html.indexOf(">", p2+1);
            if( p1==-1 )
                break;
            // Stepping past '>' makes the tag substring include it and starts the next search
            // after it. Example: hi<face id="a1">x gives htmlText hi<img src="face/a1" />x and
            // plainText hi{...}x, with the emoticon text inside the braces.
            p1++;
            appendFace(app, entity.html.substring(p2, p1), htmlBuffer, plainBuffer);
        }
        this.htmlText = htmlBuffer.toString();
        this.plainText = plainBuffer.toString();
    }
    
    // <face id="..."> と <img id="..."> を表示用HTMLとテキストに変換する
    private void appendFace( IMApplication app, String faceTag, StringBuilder html, StringBuilder text)
    {
        int p1, p2;
        // A tag that matches neither pattern appends nothing, so it vanishes from both outputs.
        p1 = faceTag.indexOf("<face id=\"");
        if( p1!=-1 )
        {
            // 表情
            p2 = faceTag.indexOf("\"", p1+=10);
            if( p2==-1 )
                return;
            
            String faceKey = faceTag.substring(p1, p2);
            html.append("<img src=\"face/"+escapeHtml(faceKey)+"\" />");
            // The plain text shows the emoticon's text form in braces in place of the image.
            text.append("{"+ImgManager.getEmoticonText(app, faceKey)+"}");
            return;
        }
        
        p1 = faceTag.indexOf("<img id=\"");
        if( p1!=-1 )
        {
            // 画像
            p2 = faceTag.indexOf("\"", p1+=9);
            if( p2==-1 )
                return;
            
            String picGuid = faceTag.substring(p1, p2);
            // The raw ID is stored in picIds, while only the escaped form goes into the id and src
            // attributes of the thumbnail tag.
            this.picIds.add(picGuid);
            String picAttr = escapeHtml(picGuid);
            html.append("<img id=\""+picAttr+"\" src=\"pic_s/"+picAttr+".png\" style='max-width:200px;max-height:200px;' />");
            // Each image becomes the localized picture label in braces in the plain text.
            text.append("{"+app.getString(R.string.comm_pic)+"}");
        }
    }
    
    // HTML の属性値・本文に埋め込む文字列をエスケープする
    private static String escapeHtml( String s )
    {
        // null passes straight through. Otherwise each of the five characters & < > " ' is
        // replaced by its entity, so a"b<c becomes a&quot;b&lt;c.
        if( s==null )
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt(i);
            switch( c )
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Builds a new item. The flags choose whether dispText, the body, the built htmlText and
     * plainText, and picIds are copied. url, the modify and finish times, state, flagBits,
     * fileSize, remark, progress, nickName and the message, read, ack and visibility values are
     * copied on every call. Fields not assigned here, such as memo, title, level, createTime and
     * isPinned, keep their defaults in the copy.
     */
    public ChatItem copyFor( boolean isCopyDispText, boolean isCopyBody, boolean isCopyText, boolean isCopyPicIds )
    {
        ChatItem ret = new ChatItem();

        ret.url = Fun.copyString(this.url);
        ret.modifyTime = this.modifyTime;
        ret.finishTime = this.finishTime;
        ret.state = this.state;
        ret.flagBits = this.flagBits;
        ret.fileSize = this.fileSize;
        ret.remark = Fun.copyString(this.remark);
        ret.progress = this.progress;
        ret.flagBits = this.flagBits;
        ret.nickName = Fun.copyString(this.nickName);
        if( isCopyDispText )
            ret.dispText = Fun.copyString(this.dispText);
        
        if( isCopyBody )
        {
            // Only the body that matches state is copied, and it must be non-null for that state.
            // Body fields not assigned here, such as names and URLs, stay at their defaults. A
            // state with no branch leaves every body in the copy null.
            if( this.state==1 )
            {
                ret.textBody = new TextBody();
                ret.textBody.text = Fun.copyString(this.textBody.text);
                ret.textBody.html = Fun.copyString(this.textBody.html);
            }
            else if( this.state==2 )
            {
                ret.notifyBody = new NotifyBody();
                ret.notifyBody.level = this.notifyBody.level;
                ret.notifyBody.text = Fun.copyString(this.notifyBody.text);
            }
            else if( this.state==4 )
            {
                ret.imageBody = new ImageBody();
                ret.imageBody.imagePath = Fun.copyString(this.imageBody.imagePath);
                ret.imageBody.imageWidth = this.imageBody.imageWidth;
                ret.imageBody.imageHeight = this.imageBody.imageHeight;
                ret.imageBody.thumbWidth = this.imageBody.thumbWidth;
                ret.imageBody.imageSize = this.imageBody.imageSize;
            }
            else if( this.state==3 || this.state==9 )
            {
                // Offline items (9) use the same file body layout as file items (3).
                ret.fileBody = new FileBody();
                ret.fileBody.filePath = Fun.copyString(this.fileBody.filePath);
                ret.fileBody.fileSize = this.fileBody.fileSize;
            }
            else if( this.state==10 )
            {
                ret.dirBody = new DirBody();
                ret.dirBody.dirPath = Fun.copyString(this.dirBody.dirPath);
                ret.dirBody.dirSize = this.dirBody.dirSize;
                ret.dirBody.fileCount = this.dirBody.fileCount;
            }
            else if( this.state==11 )
            {
                ret.voiceBody = new VoiceBody();
                ret.voiceBody.voiceId = Fun.copyString(this.voiceBody.voiceId);
                ret.voiceBody.voicePath = Fun.copyString(this.voiceBody.voicePath);
                ret.voiceBody.voiceId = this.voiceBody.voiceId;
                ret.voiceBody.voiceSize = this.voiceBody.voiceSize;
                ret.voiceBody.voiceSeconds = this.voiceBody.voiceSeconds;
            }
            else if( this.state==14 )
            {
                ret.transferBody = new TransferBody();
                ret.transferBody.transferState = this.transferBody.transferState;
                ret.transferBody.transferName = Fun.copyString(this.transferBody.transferName);
                ret.transferBody.transferPath = Fun.copyString(this.transferBody.transferPath);
                ret.transferBody.transferDone = this.transferBody.transferDone;
                ret.transferBody.transferTotal = this.transferBody.transferTotal;
            }
            else if( this.state==15 )
            {
                ret.shakeBody = new ShakeBody();
                ret.shakeBody.shakeTime = this.shakeBody.shakeTime;
            }
            else if( this.state==12 )
            {
                ret.withdrawBody = new WithdrawBody();
                ret.withdrawBody.withdrawTime = this.withdrawBody.withdrawTime;
                ret.withdrawBody.withdrawer = Fun.copyString(this.withdrawBody.withdrawer);
            }
            else if( this.state==13 )
            {
                ret.cardBody = new CardBody();
                ret.cardBody.cardName = Fun.copyString(this.cardBody.cardName);
            }
        }
        
        // Without isCopyText the copy's htmlText stays null, so calling fillDisplayText on the
        // copy builds its display text again.
        if( isCopyText )
        {
            ret.htmlText = Fun.copyString(this.htmlText);
            ret.plainText = Fun.copyString(this.plainText);
        }
        // The copy gets a new list holding the same elements. A null source list leaves the copy's
        // picIds null even when copying is requested.
        if( isCopyPicIds && this.picIds!=null )
            ret.picIds = new ArrayList(this.picIds);
        
        ret.msgTime = this.msgTime;
        ret.readTimeMs = this.readTimeMs;
        ret.ackTime = this.ackTime;
        ret.isDeleted = this.isDeleted;
        ret.isVisible = this.isVisible;
        ret.isSent = this.isSent;
        ret.isSelf = this.isSelf;
        
        return ret;
    }

    // ファイル・画像・音声・オフライン型か
    public boolean isCallType()
    {
        return (state==3 || state==4 || state==11 || state==9);
    }
    
    // 表示名と表示用テキストを用意する
    public void fillDisplayText( IMApplication app )
    {
        // The contact ID kept in fileSize is used for the lookup. For example, with no match and
        // fileSize 12345, dispText becomes "12345".
        if( dispText==null || dispText.length()<=0 )
        {
            ContactInfo   contact = app.contactsLoader.findContact(fileSize);
            if( contact!=null )
                dispText = contact.describe(false);
            else
                dispText = String.valueOf(fileSize);
        }

        // 作成済みなら何もしない
        if( state==0 || htmlText!=null )
            return;

        // Each branch reads the body that matches state, so that body must be set. A state with no
        // branch leaves htmlText null, so the next call tries again.
        if( state==1 )
        {
            buildHtml(app);
        }
        else if( state==4 )
        {
            // The image path is prefixed with the directory returned by getFilePath(6) and escaped
            // before it goes into the src attribute.
            htmlText = "<img src='pic/"+escapeHtml(app.getFilePath(6)+imageBody.imagePath)+"'/>";
            plainText = app.getString(R.string.comm_pic);
        }
        else if( state==2 )
        {
            // Alarm items show a fixed label, and the notify body's own text is not used.
            htmlText = plainText = app.getString(R.string.msg_alarm);
        }
        else if( state==9 )
        {
            plainText = app.getString(R.string.msg_offline)+":"+fileBody.filePath;
            // File, offline, directory and transfer items put the escaped plain text into
            // htmlText, so characters in the path or name show literally.
            htmlText = escapeHtml(plainText);
        }
        else if( state==3 )
        {
            plainText = app.getString(R.string.msg_file)+":"+fileBody.filePath;
            htmlText = escapeHtml(plainText);
        }
        else if( state==10 )
        {
            plainText = "Send a directory:"+dirBody.dirPath;
            htmlText = escapeHtml(plainText);
        }
        else if( state==12 )
        {
            htmlText = plainText = app.getString(R.string.comm_withdrawn);
        }
        else if( state==11 )
        {
            // voiceSeconds is divided by 1000 with integer division, so 3500 shows as 3 between
            // the sound label and the seconds label.
            htmlText = plainText = app.getString(R.string.msg_sound)+
                String.valueOf(voiceBody.voiceSeconds/1000)+app.getString(R.string.comm_second);
        }
        else if( state==14 )
        {
            plainText = "trans finished:" + transferBody.transferName;
            htmlText = escapeHtml(plainText);
        }
        else if( state==15 )
        {
            // Shake and card items get empty strings, which still mark the text as built so later
            // calls return early.
            htmlText = plainText = "";
        }
        else if( state==13 )
        {
            htmlText = plainText = "";
        }
    }

    
    // 各タイプの本文
    public static class TextBody
    {
        /**
         * html is the tagged source that buildHtml scans. text is copied by copyFor but not used
         * to build the display text here.
         */
        public String       text = null; 
        public String       html = null;
    }
    
    /**
     * Alarm body; display uses a fixed label instead of these values.
     */
    public static class NotifyBody
    {
        public int          level = 0; 
        public String       text = null;
    }
    
    /**
     * Used by both file (3) and offline (9) items. filePath is what the display text shows, and
     * fileName is not copied by copyFor.
     */
    public static class FileBody
    {
        public String       fileName = null;
        public String       filePath = null;
        public long         fileSize = 0;
    }
    
    /**
     * dirPath is shown in the display text, and dirName is not copied.
     */
    public static class DirBody
    {
        public String       dirName = null;
        public String       dirPath = null;
        public long         dirSize = 0;
        public int          fileCount = 0;
    }
    
    /**
     * Only the path, ID, size and voiceSeconds are copied; voiceUrl and voiceText stay at their
     * defaults in a copy.
     */
    public static class VoiceBody
    {
        public String       voiceUrl = null;        
        public String       voicePath = null;
        public String       voiceId = null;
        public long         voiceSize = 0;
        public int          voiceSeconds = 0;
        public String       voiceText = null;
    }
    
    /**
     * imagePath is appended to the app directory for the display img tag; imageUrl is not copied.
     */
    public static class ImageBody
    {
        public String       imageUrl = null;        
        public String       imagePath = null;
        public int          imageWidth = 0;
        public int          imageHeight = 0;
        public int          thumbWidth = 0;
        public long         imageSize = 0;
    }

    /**
     * transferState starts at 2, and transferName is what the display text shows.
     */
    public static class TransferBody
    {
        public int          transferState = 2;
        public String       transferName = null;
        public String       transferPath = null;
        public long         transferDone = 0;
        public long         transferTotal = 0;
    }

    /**
     * Withdrawn (12) body; display uses a fixed label instead of these values.
     */
    public static class WithdrawBody
    {
        public long         withdrawTime = 0;
        public String       withdrawer = null;
    }
    
    /**
     * Shake (15) and card (13) bodies both display as empty text.
     */
    public static class ShakeBody
    {
        public long         shakeTime;
    }
    
    public static class CardBody
    {
        public String       cardName = null;
    }
}
