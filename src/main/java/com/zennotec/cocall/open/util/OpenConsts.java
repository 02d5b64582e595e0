/*
 * Shared constants: a separator, the UTF-8 charset name, settings keys, result strings and
 * relative request paths, each starting with a slash.
 */
package com.zennotec.cocall.open.util;

/**
 * 常量类
 * 
 */
public class OpenConsts {
   /**
    * SEPERATOR is the single semicolon. SEPERATOR_CHARS holds that semicolon plus carriage return
    * and line feed, three characters in all.
    */
   static public final char SEPERATOR = ';';
   static public final String SEPERATOR_CHARS = ";\r\n";
   static public final String UTF8 = "UTF-8";

   /**
    * These four strings are key names only; the settings' values are not held in this class.
    */
   static public final String MIS_ID = "misId";
   static public final String MIS_PASSWORD = "misPwd";
   static public final String CC_SERVER_URL = "ccServerUrl";
   static public final String HTTP_CLIENT_SO_TIMEOUT = "http_so_timeout";

   /**
    * These match the text that Boolean.toString gives, so a result can be compared against the
    * string form of a boolean.
    */
   static public final String RESULT_TRUE = "true";
   static public final String RESULT_FALSE = "false";

   /**
    * Each path is matched by exact text, so renaming a constant is safe but changing its string is
    * not. Paths under /open/tree cover domains, users and groups.
    */
   static public final String PATH_QUERYDOMAINS = "/open/tree/queryDomains.do";
   static public final String PATH_QUERYDOMAINTREE = "/open/tree/queryDomainTree.do";
   static public final String PATH_GETUSER = "/open/tree/getUser.do";
   static public final String PATH_GETUSERBYID = "/open/tree/getUserById.do";
   static public final String PATH_GETUSERSTATUS = "/open/tree/getUserStatus.do";
   static public final String PATH_GETUSERSTATUSBYID = "/open/tree/getUserStatusById.do";
   static public final String PATH_VALIDUSER = "/open/tree/validUser.do";
   static public final String PATH_GETUSERINFO = "/open/tree/getUserInfo.do";
   static public final String PATH_GETUSERINFOBYID = "/open/tree/getUserInfoById.do";
   static public final String PATH_UPDATEUSER = "/open/tree/updateUser.do";
   static public final String PATH_UPDATEUSERINFO = "/open/tree/updateUserInfo.do";
   static public final String PATH_UPDATEUSERPWD = "/open/tree/updateUserPwd.do";
   static public final String PATH_ADDUSER = "/open/tree/addUser.do";
   static public final String PATH_DELETEUSER = "/open/tree/deleteUser.do";
   static public final String PATH_DELETEUSERBYID = "/open/tree/deleteUserById.do";
   static public final String PATH_ADDGROUP = "/open/tree/addGroup.do";
   static public final String PATH_UPDATEGROUP = "/open/tree/updateGroup.do";
   static public final String PATH_DELETEGROUP = "/open/tree/deleteGroup.do";
   static public final String PATH_ATTACHGROUPUSER = "/open/tree/attachGroupUser.do";
   static public final String PATH_DETACHGROUPUSER = "/open/tree/detachGroupUser.do";
   static public final String PATH_SHIFTGROUPUSER = "/open/tree/shiftGroupUser.do";
   static public final String PATH_UPDATEPRIDGROUP = "/open/tree/updatePriDGroup.do";
   /**
    * The token path sits under /open/token, and the next two paths sit under /open/resource.
    */
   static public final String PATH_REQUESTTOKEN = "/open/token/requestToken.do";
   static public final String PATH_UDPATEUSERSUBSCRIPT = "/open/resource/imformUserSubscript.do";
   static public final String PATH_UDPATEALLSUBSCRIPT = "/open/resource/imformAllSubscripts.do";
   /**
    * Sending messages and calendar entries uses paths under /open/cocall.
    */
   static public final String PATH_SENDMISMESSAGE = "/open/cocall/sendMisMessage.do";
   static public final String PATH_SENDMISCALENDAR = "/open/cocall/sendMisCalendar.do";
}
