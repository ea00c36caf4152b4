package com.nortenix.globalData;

import com.nortenix.nortenix.R;

/**
 * 应用全局配置。
 * 集中维护版本常量、事件标签与页面标识。
 *
 */
public class GlobalConfig {
	/**
	 * Mutable switch, false until some code sets it. Every field here is a non-final static, so
	 * any class can change it at run time.
	 */
	public static boolean enabled = false;
	
	/** 最大文件大小 */
	public static int maxFileSize = 20 * 1024 * 1024;
	
	/**
	 * Version string kept beside platformName and appName. Changing it does not touch
	 * Version.version.
	 */
	public static String appVersion = "1.6";
	
	public static String platformName = "Android";
	
	public static String appName = "NorteNix";
	
	/**
	 * Resource id for the localized app name. appName below is the fixed string used as the log
	 * tag, for example by SyncSettings.
	 */
	public static int appNameResId = R.string.app_name;

	/** 远程面板页地址 */
	public static String panelUrlCn = "http://panel.messenger.example/android_cn.html";
	/**
	 * Remote panel pages come as a Chinese and English pair, like the local asset pair below.
	 */
	public static String panelUrlEn = "http://panel.messenger.example/android_en.html";

	/** 内置资源面板页地址 */
	public static String localPanelCn = "file:///android_asset/impanel/index_cn.html";
	public static String localPanelEn = "file:///android_asset/impanel/index_en.html";

	public static String systemTag = "system";
	
	public static String immecKey = "IMMECKey";
	
	/**
	 * 2^32 - 1, the largest unsigned 32-bit value. It needs a long because it exceeds
	 * Integer.MAX_VALUE.
	 */
	public static long maxUnsignedInt = 4294967295l;
	
	/**
	 * 2^31 - 1, equal to Integer.MAX_VALUE.
	 */
	public static int maxInt = 2147483647;
	
	public static int listPageSize = 50;
	
	public static int maxRecentItems = 300;
	
	/**
	 * Milliseconds: 30000 ms is 30 s.
	 */
	public static int loginTimeoutMs = 30000;

	/**
	 * 10000 ms is 10 s, a third of loginTimeoutMs.
	 */
	public static int requestTimeoutMs = 10000;
	
	/** 重试次数 */
    public static int maxRetryCount = 4;
    
    /** 最大连接数 */
    public static int maxConnections = 6;
    
    /** 连接超时 */
    public static int connectTimeoutMs = 30 * 1000;
    
    /** 读取超时 */
    public static int readTimeoutMs = 40 * 1000;
    
    /** 空闲超时 */
    public static int idleTimeoutMs = 60 * 1000;
	
	/** 重试间隔 */
	public static int retryIntervalMs = 5000;
	
	/** 分块大小 */
	public static int chunkSizeBytes = 1000 * 1000;

    /** 心跳间隔 */
    public static int heartbeatIntervalMs = 30 * 1000;
	
	public static int maxNameLength = 64;
	
	public static int batchSize = 1000;

	/*
	 * 事件类型标签。
	 */
	public static enum EventType {
		/**
		 * Constants carry no explicit codes, so ordinal() and any switch over this enum follow
		 * declaration order. UNKNOWN is ordinal 0 and the default event of BaseTask and
		 * TransferInfo.
		 */
		UNKNOWN,							// 未知事件
		
		RELAY,								// 转发消息
		RETRY,								// 重试消息
		SUCCESS,							// 成功
		FAILED,								// 失败
		FINISH,								// 完成
		REQ_REPLY,								// 等待回复
		SHUTDOWN,							// 关闭程序
		INIT_DATA,							// 重新读写本地数据
		UPDATE,                             // 需要更新
		TIMER,                              // 定时器事件
		ALARM,								// 提醒信息
		QUIT,                               // 框架退出
		RESTART,							// 重启
		ADD,								// 添加
		DEL,								// 删除
		MODIFY,								// 修改数据
		RELOAD,								// 重新加载
		DOWNLOAD,							// 下载
		UPLOAD,								// 上传
		UPLOAD_ATTACH,						// 上传附件
		
		FILE_CREATED,						// 文件创建
		
		SETTING,							// 重新设置
		
		SCAN, 								// 扫一扫
		
		OPEN, 								// 打开 
		
		LANGUAGE, 							// 语言更改
		
		//******************************************************************************
		// Login Events 
		//******************************************************************************
		CONNECTING,							// 连接中
		CONNECTION_LOST,					// 连接断开
		
		LOGIN_SERVER_JSON,					// 获取Json数据
		LOGIN_SERVER_JSON_SERVICE,			// 重新获取Json数据
		
		LOGIN_RET,							// 登录结果
		
		LOGIN_NETFAILED,					// 网络连接失败
		LOGIN_PWDERR,						// 密码错误
		
		LOGIN_FINISHED,						// 登陆完成
		
		LOGIN_QUERY_MOOD,					// 获取用户Mood设置

		//*********************************************************************************
		// 即时邮件服务器交互消息定义 
		//*********************************************************************************
		SYNC_USER,							// 请求获取用户信息
		SYNC_USER_PRE,						// 请求获取用户信息（预同步）
		SYNC_SESSION,						// 请求获取会话信息
		SYNC_SESSION_PRE,					// 请求获取会话信息（预同步）
		
		MSG_CHK_IMMAIL,
		MSG_KEEPLIVE,                       // 心跳检测
		MSG_RECV_USER,						// 接收用户信息
		MSG_RECV_DETAIL,					// 接收用户详细信息
		MSG_RECV_DEPT,						// 接收部门信息
		MSG_RECV_STAFF,						// 接收员工信息
		
		MSG_RECV_ACCOUNT_CFG,	            // 接收账号配置
		MSG_RECV_GROUP_ADMIN_LOGIN,         // 接收群管理信息(登录时)
		MSG_RECV_GROUP_ADMIN,               // 接收群管理信息
		MSG_RECV_BOOKMARK_LOGIN,            // 接收书签信息(登录时)
		MSG_RECV_BOOKMARK,	                // 接收书签信息
		
		MSG_TRANS_REPORT,					// 转发报告
		
		MSG_TRANS_FINISHED,					// 转发完成
		
		MSG_UPLOAD_BOOKMARK,				// 上传书签
		
		CENTER_LOAD_NEW,					// 中心加载最新消息
		
		CENTER_LOAD_OLD,					// 中心加载历史消息
		
		CENTER_UNREAD_NOTIFY,               // 中心未读消息通知
		
		OFFLINE_ITEM_RECV,					// 接收离线数据
		
		OFFLINE_FINISHED,					// 离线完成
		
		//*********************************************************************************
		// 本地事件定义
		//*********************************************************************************
		ACTIVITY_MAIN_CREATED,				// 首页Activity 创建
		
		MSG_OPEN_ACTIVITY,                      // 打开子页面
		MSG_OPEN_SESSION_MEMBER,                // 打开会话成员页面
		
		MSG_OPEN_SESSION_XID,
		MSG_OPEN_WEBCHAT,
		
		MSG_OPEN_COMPANEL,					// 打开公司面板
		MSG_OPEN_UCC,
		MSG_OPEN_SYSMSG,					// 打开系统消息页面
		
		MSG_SEND_MSG,				        // 发送消息
		MSG_SENDED,                         // 消息已发送
		WEBMSG_SENDED,                      // Web消息已发送
		MSG_RECV,							// 接收消息
		USCHG_RECV,							// 用户发生变化
		INFORM_RECV,							// 消息提醒
		MSG_RECV_COMMODIFY,
		
		RECV_SESSION,						// 接收会话信息
		
		RECV_USERONLINE,					// 接收用户在线状态切换
		
		PUSH_STRUCT_MODIFY,					// 组织结构变化
		
		MSG_RECV_IMMAIL_FILE,				// 接收服务器文件
		
		PUSH_UINFO_CHG,						// 用户信息变化 
		
		MSG_RECV_COMURL,					// 接收面板地址
		
		WEBMSG_RECV,
		WEBMSG_RECV_ARRAY,
		
		SYSMSG_RECV,
		
		PUSH_SYSMSG,						// 系统消息更新
		PUSH_UCC_CHK,
		PUSH_CONTENT_MODIFY,				// 配置内容更新
		
		PUSH_SESSION,						// 会话更新
		
		MSG_QUERY_UINFO,					// 查询用户信息 
		
		UCJ_DOWNLOADED,
		
		UCJ_LOADED,
		UCC_ADD,
		UCC_READED,
		UCC_UNREAD,
		UCC_DELETE,
		
		UCK_ADD,
		UCJ_ADD,
		
		USER_CONTET_CHK_BEGIN,				// 用户配置内容检查开始
		
		USER_CONTET_CHK_LOGIN,				// 检查用户配置内容(登录时)
		
		USER_CONTET_CHK,					// 检查用户配置内容
		
		
		USER_CONTENT_LOAD_LOGIN,			// 用户配置内容加载(登录时)
		
		USER_CONTENT_LOAD,					// 用户配置内容加载
		
		NOTIFY_UCC_RECVED,
		NOTIFY_MSG_RECVED,					// 消息未读更新通知
		NOTIFY_WEBMSG_RECVED,				// Web消息更新通知
		NOTIFY_SYSMSG_RECVED,				// 系统消息更新通知
		NOTIFY_UPDATE,						// 更新状态通知
		
		SHAREFILE_INIT,						// 共享文件模块初始化
		SHAREUSER_LIST,                     // 共享用户列表
		SHAREFILE_LIST,						// 共享文件列表
		SHAREFILE_LIST_SELF,				// 当前用户共享文件数据
		
		ATTACH_DOWNLOAED,					// 附件下载
		
		HTTP_DOWNLOAD,						// HTTP下载
		MSG_SHOW_VIEW,                          // 显示消息
		 MSG_STOP_RING,                        // 停止响铃
		
		DB_INIT,							// 数据库初始化
		DB_SYNC_LOAD,						// 数据库加载同步数据
		
		DB_CENTER_LIST,						// 获取中心消息列表
		DB_CENTER_LIST_SESSION,
		
		DB_CENTER_UPDATE,					// 更新中心消息信息
		DB_CENTER_ADD,						// 添加中心消息信息
		DB_CENTER_DEL,						// 删除中心消息信息

		DB_SESSION_LOAD,					// 加载会话
		DB_SESSION_LOAD_SYNC,

		DB_SESSION_CLEARLOG,				// 删除会话记录
		DB_SESSION_SAVE,					// 保存会话信息
		DB_SESSION_SETTING,					// 保存会话设置
		DB_SESSION_STATUS,					// 保存会话状态
		DB_SESSION_TITLE,

		DB_SESSION_LIST,                     // 获取会话列表
		
		MSGLOG_LOAD,						// 加载消息记录
		MSGLOG_SAVE,						// 保存消息记录
		MSGLOG_DELETE,
		MSGLOG_WITHDRAW,                       // 撤回消息
		MSGLOG_READED,
		
		MSG_DB_WEBSESSION_LOAD,		// Web会话加载
		MSG_DB_WEBSESSION_INIT,		// Web会话初始化
		MSG_DB_WEBSESSION_ALLREAD,	// Web会话全部已读
		MSG_DB_WEBMSG_LOAD,
		
		MSG_DB_TRANS_LIST,	// 加载转发信息
		MSG_DB_TRANS_SEARCH,
		MSG_DB_TRANS_SAVE,	// 保存转发信息
		MSG_DB_TRANS_CLEAR,	// 清除转发信息
		MSG_DB_TRANS_DEL,	// 删除转发信息
		
		DB_CHK_LIST,						// 获取待验证列表
		DB_CHK_ADD,                           // 添加待验证数据
		DB_CHK_LOAD,
		DB_CHK_READED,
		DB_CHK_SIGNED,
		DB_CHK_ENABLE,
		DB_CHK_DISABLE,
		DB_CHK_DELETE,						// 删除待验证数据
		DB_CHK_DELETE_GUID,             // 按guid删除待验证数据 
		
		DB_SYSMSG_LIST,						// 获取系统消息列表
		
		DB_SEARCH_HISTORY,
		DB_SEARCH,
		DB_SEARCH_SAVE,
		DB_SEARCH_DELETE,
		DB_SEARCH_CLEAR,

		MSG_ACTIVITYMAIN_UPDATE_TITLE
	};
	
	/**
	 * 页面标识。
	 */
	public static enum ComponentType {
		/**
		 * NONE, last in this list, is the default component of BaseTask and TransferInfo.
		 */
		SERVICE,
		DB,
		LOGIN,
		
		MAIN,
		EXTEND,
		
		CHAT,				// 会话
		WEBCHAT,            // Web会话
		SEARCH_LIST,        // 搜索列表
		INTENT_SEND,
		SESSIONFILE_LIST,	// 会话文件列表
		
		SHAREFILE_LIST,		// 共享文件列表
		
		MAIL_LIST,			// 邮件列表
		ANNOUNCE_LIST,		// 通知列表
		REMIND_LIST,		// 提醒列表
		MSGSIGN_LIST,		// 批签列表
		SYSMSG_LIST,        // 系统信息列表
		
		ANNOUNCE_NEW,		// 添加通知
		ANNOUNCE_DETAIL,	// 通知详细
		REMIND_NEW,			// 添加提醒
		REMIND_DETAIL,		// 提醒详细
		MSGSIGN_NEW,		// 添加批签
		MSGSIGN_DETAIL,		// 批签详细
		MAIL_DETAIL,		// 邮件详细
		MAIL_NEW,			// 添加邮件
		TRANS,				// 消息转发
		
		USERGRP_ADD,		// 添加联系人分组
		USERGRP_MODIFY,		// 修改联系人分组
		USER_INFO,			// 联系人详细
		CHG_PWD,			// 修改密码
		
		NONE
	};

	/*
	 * 缓存键。
	 */
	public static class CacheKeys {
		/**
		 * Each key is a prefix plus the decimal id, so userKey(42) gives "cs_user_42". The
		 * prefixes differ, so a user id and a dept id with the same value never give the same key.
		 */
		public static final String userKey(long accountId) {
			return "cs_user_" + String.valueOf(accountId);
		}
		
		public static final String detailKey(long userId) {
			return "cs_detail_" + String.valueOf(userId);
		}
		
		public static final String deptKey(long deptId) {
			return "cs_dept_" + String.valueOf(deptId);
		}
		
		public static final String staffKey(long staffId) {
			return "cs_staff_" + String.valueOf(staffId);
		}
	};
}
