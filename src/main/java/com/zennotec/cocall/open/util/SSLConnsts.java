/*
 * Holds a keystore file name and its password string as constants.
 */
package com.zennotec.cocall.open.util;

/**
 * SSL配置文件
 * 
 */
public class SSLConnsts {
   public static final String COCALL_SSL_FILENAME = "cc4cChat.jks";
   public static final String COCALL_SSL_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

}
