/*
 * Builds https addresses from host and port and joins URL parts.
 */
package com.zennotec.cocall.open.util;

/**
 * 工具类
 * 
 */
public class OpenUtils {

   /**
    * 生成服务器地址，客户端只通过信任证书库使用https连接
    */
   public static String generateServerUrl(String ip, String port) {
      return "https://" + ip + ":" + port;
   }

   /**
    * 拼接地址，两部分之间只保留一个'/'
    */
   public static String urlConcat(String base, String path) {
      // Strips all trailing slashes from base and all leading ones from path, then joins them with
      // one: a// and /b give a/b; a null argument throws.
      while (base.endsWith("/")) {
         base = base.substring(0, base.length() - 1);
      }
      while (path.startsWith("/")) {
         path = path.substring(1);
      }
      return base + "/" + path;
   }
}
