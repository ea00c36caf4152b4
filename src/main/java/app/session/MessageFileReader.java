/*
 * Reads length-prefixed, Base64-encoded, encrypted message records from a file, resuming at the
 * byte offset held in task.modifiedTime and moving that offset past each record it consumes.
 * readMessagesFromFile walks the records and passes each body to decodeMessage, which decodes,
 * decrypts, strips zero padding and unpacks one Message2. A short header or a bad body length
 * deletes the file. The result is false only when a clean read leaves the list with 10000 or more
 * entries.
 */
package app.session;

import android.util.Base64;

import app.protocol.Message2;
import app.protocol.MessageProtocol;
import com.nortenix.globalData.FileTransferTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MessageFileReader {
	public static boolean readMessagesFromFile(ArrayList<Message2> list, FileTransferTask task) {
		File file = new File(task.fileName);
		if (!file.exists())
			return true; // 已经执行完毕
		long filesize = file.length();
		// modifiedTime is the resume offset, so an offset already at the end means nothing is
		// left.
		if (filesize <= task.modifiedTime)
			return true; // 已经执行完毕
		// Fewer than 16 bytes past the offset cannot hold a header, so the trailing fragment
		// causes the whole file to be deleted.
		if (filesize < task.modifiedTime + 16) {// 有部分是头
			file.delete();
			return true;
		}

		boolean bReadFailed = false;
		RandomAccessFile utl = null;
		byte[] headBuffer = new byte[16];
		// A body must be strictly shorter than this buffer so the zero written after it still
		// fits.
		byte[] bufTemp = new byte[2097152];// 数据包，永远不会超过2M的

		try {
			utl = new RandomAccessFile(task.fileName, "r");
			utl.seek(task.modifiedTime);

			while (true) {
				if (task.modifiedTime >= utl.length()) // fileinfo.modifiedTime
														// should only indicate
														// file position
					break;
				// 小于16个字节，表示数据包头不够，表明文件系统出现问题或者人为破坏
				if (utl.read(headBuffer) != headBuffer.length) {
					bReadFailed = true;
					break;
				}
				// 解析长度
				long nPktLen = Long.valueOf(new String(headBuffer), 16);
				int nMsgLen = (int) (nPktLen & 0xFFFFFFFF);
				nMsgLen -= headBuffer.length;
				if (nMsgLen >= bufTemp.length) {
					bReadFailed = true;
					break;
				}
				int nTxtLen = utl.read(bufTemp, 0, nMsgLen);
				if (nTxtLen != nMsgLen) {
					bReadFailed = true;
					break;
				}
				bufTemp[nTxtLen] = 0; // 保证后面能找到0

				// The offset moves before decoding, so a record that fails to decode is skipped
				// and not retried.
				task.modifiedTime += headBuffer.length + nMsgLen;
				Message2 msg = decodeMessage(nPktLen, bufTemp, nTxtLen);
				if (msg != null) {
					msg.status |= 2;
					list.add(msg);
					// The count covers the whole list, including any entries the caller passed in.
					if (list.size() >= 10000) // 一次性读10000条
						break;
				}
			}
		} catch (Exception e) {
			Logger.logVerbose(GlobalConfig.appName, "SyncMgr::UserFileParse open file failed." + e.toString()); // 读取打开失败，退出此循环
			// This path returns true without deleting the file, and offsets already advanced keep
			// their values.
			return true;
		} finally {
			if (utl != null) {
				try {
					utl.close();
				} catch (Exception e) {
					// 关闭失败时忽略
				}
			}
		}
		// 安全读取失败，则本地消息完全不作保存
		if (bReadFailed) {
			// Messages added before the failure stay in the list.
			file.delete(); // 读取失败则清除本文件
			return true;
		}
		boolean bToMax = list.size() < 10000 ? true : false;
		return bToMax;
	}

	public static Message2 decodeMessage(long fileSize, byte[] buffer, int offset) {
		// The third argument is used as a byte count: only the first offset bytes are decoded. The
		// decoded size must be a multiple of 16, otherwise the result is null.
		buffer = Base64.decode(buffer, 0, offset, Base64.NO_WRAP);
		if (buffer.length % 16 != 0)
			return null;

		buffer = Fun.CryptoUtil.decrypt(buffer);
		if (buffer == null || buffer.length == 0)
			return null; // 解密失败

		int i = buffer.length;
		// On an all-zero buffer i ends at -1, which yields an empty string.
		while (--i >= 0) // 去掉末尾的0填充
		{
			if (buffer[i] != 0)
				break;
		}
		String content = new String(buffer, 0, i + 1, StandardCharsets.UTF_8);
		Message2 msg = MessageProtocol.unpackMessage(content);
		// fileSize receives the record length from the header (80 in the example above).
		msg.fileSize = fileSize;
		return msg;
	}

}
