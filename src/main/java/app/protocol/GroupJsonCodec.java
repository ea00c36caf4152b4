/*
 * Decodes group-session data from the server in two forms. parseSession fills one GroupSession
 * from a RawPacket: it copies the packet's sender, recipient and channel and reads every other
 * field from the packet's JSON payload. parseSessions streams a document holding an "sg" array
 * into a list of ChatSession objects. Both methods log and return null on any parse failure, so
 * callers must treat null as "nothing usable", not as an empty result.
 */
package app.protocol;

import android.util.JsonReader;

import app.data.AppConfig;
import app.data.AppLog;
import app.data.RawPacket;
import app.session.ChatSession;

import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract  class GroupJsonCodec {

    /**
     * Uses the lenient opt getters, so absent keys leave numeric fields at zero and do not abort
     * parsing. Only a payload that cannot be parsed as a JSON object reaches the catch. The wire
     * key "btime" feeds beginTime.
     */
    public static GroupSession parseSession(RawPacket packet) {
        GroupSession item = new GroupSession();
        try{
            JSONObject json = new JSONObject(packet.payload);
            item.sender = packet.sender;
            item.recipient = packet.recipient;
            item.channel = packet.channel;
            item.ret = json.optInt("ret");
            item.method = json.optInt("method");
            item.bits = json.optInt("bits");
            item.mask = json.optInt("mask");

            item.xid = json.optString("xid");
            item.creator = json.optLong("creator");
            item.a1 = json.optLong("a1");
            item.a2 = json.optLong("a2");
            item.beginTime = json.optLong("btime");
            item.title = json.optString("title");
            item.dept = json.optString("dept");
            item.staff = json.optString("staff");
            item.allow = json.optString("allow");
            item.disallow = json.optString("disallow");
            item.timeout = json.optLong("timeout");
            item.status = json.optInt("status");
            return item;
        }
        catch (Exception e){
            AppLog.logDebug(AppConfig.appName, "Protocol_Group::Parse_Session failed:" + e.toString());
            return null;
        }
    }


    /**
     * Walks the top-level object with a streaming JsonReader: "ver" is read and dropped, "sg" is
     * an array of group objects, and any other key is skipped whole. The result list holds
     * ChatSession items, and any malformed token discards everything collected so far and returns
     * null.
     */
    public static ArrayList parseSessions(String jstr) {
        ArrayList sessions = new ArrayList();
        JsonReader jr = new JsonReader(new StringReader(jstr));
        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                if (key.equals("ver")) {
                    jr.nextString();
                }
                else if (key.equals("sg")) {
                    jr.beginArray();
                    while (jr.hasNext()) {
                        // A fresh item for each array element, so fields absent from one group
                        // keep the ChatSession defaults and do not leak in from the previous
                        // group.
                        ChatSession item = new ChatSession();
                        jr.beginObject();
                        while (jr.hasNext()) {
                            String name = jr.nextName();
                            // The wire name "guid" is stored in xid, which is the field the
                            // keep-or-drop test below checks.
                            if (name.equals("guid")) {
                                item.xid = jr.nextString();
                            }
                            else if (name.equals("title")) {
                                item.title = jr.nextString();
                            }
                            else if (name.equals("dept")) {
                                item.dept = jr.nextString();
                            }
                            else if (name.equals("staff")) {
                                item.staff = jr.nextString();
                            }
                            else if (name.equals("a1")) {
                                item.a1 = jr.nextLong();
                            }
                            else if (name.equals("a2")) {
                                item.a2 = jr.nextLong();
                            }
                            else if (name.equals("allow")) {
                                item.allow = jr.nextString();
                            }
                            else if (name.equals("disallow")) {
                                item.disallow= jr.nextString();
                            }
                            else if (name.equals("status")) {
                                item.status = jr.nextInt();
                            }
                            else {
                                jr.skipValue(); //avoid some unhandle events
                            }
                        }
                        jr.endObject();
                        // keep only groups that have a guid and at least one staff or dept entry
                        if (item.xid.length() > 0 && (item.staff.length() > 0 || item.dept.length() > 0)) {
                            // creator and method are never read from the wire here. Only kept
                            // groups get them, stamped with AppConfig.retryCount and 1.
                            item.creator = AppConfig.retryCount;
                            item.method = 1;
                            sessions.add(item);
                        }
                    }
                    jr.endArray();
                }
                else {
                    jr.skipValue(); //avoid some unhandle events
                }
            }
            jr.endObject();
            return sessions;
        }
        catch (Exception e) {
            AppLog.logDebug(AppConfig.appName, "Protocol_Group::ParseJson failed:" + e.toString());
            return null;
        }
    }

}
