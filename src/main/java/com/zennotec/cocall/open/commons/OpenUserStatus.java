/*
 * Pairs a user's uid and name with an online flag; online is a primitive boolean, so it reads
 * false until set.
 */
package com.zennotec.cocall.open.commons;

/**
 * 用户状态(是否在线)
 */
public class OpenUserStatus {
   private Integer uid;
   private String name;
   private boolean online;

   public Integer getUid() {
      return uid;
   }

   public void setUid(Integer uid) {
      this.uid = uid;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public boolean isOnline() {
      return online;
   }

   public void setOnline(boolean online) {
      this.online = online;
   }
}
