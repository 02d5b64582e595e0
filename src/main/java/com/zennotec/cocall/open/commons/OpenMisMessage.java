/*
 * Bundles a message for users with a title, text, url, an int type and a set of receiver names;
 * the receiver set is final, so only its contents ever change.
 */
package com.zennotec.cocall.open.commons;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 用于代表需要通过Cocall发送的业务系统消息
 * 
 */
public class OpenMisMessage {
   private String title;
   private String text;
   /**
    * 操作地址，type为1(操作)时必须有
    */
   private String url;
   private int type;
   /**
    * 消息的接收人(用户名)
    */
   private final Set<String> receivers = new HashSet<String>();

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getText() {
      return text;
   }

   public void setText(String text) {
      this.text = text;
   }

   public String getUrl() {
      return url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public Set<String> getReceivers() {
      return receivers;
   }

   /**
    * Copies the names into the existing set, so later changes to userNames don't reach this
    * message; null just empties it.
    */
   public void setReceivers(Set<String> userNames) {
      this.receivers.clear();
      if (userNames != null) {
         this.receivers.addAll(userNames);
      }
   }

   /**
    * Null, empty and whitespace-only names are dropped, and a repeated name is kept once because
    * receivers is a set.
    */
   public void addReceiver(String userName) {
      if (StringUtils.isNotBlank(userName)) {
         this.receivers.add(userName);
      }
   }
}
