/*
 * Carries one user's account fields between client and server as a plain mutable bean with no
 * checks; uid and primaryDid are Integer, so either can be null, as for a user that has no uid
 * yet.
 */
package com.zennotec.cocall.open.commons;

/**
 * 代表一个用户，从web service中返回
 */
public class OpenUser {
   private Integer uid;
   /**
    * 登录名
    */
   private String name;
   private String nick;
   private String spell;
   private String tel;
   private String mobile;
   private String email;
   /**
    * primaryGid and primaryDid together point at the user's primary group and its domain;
    * RequestChecksTest expects addUser to give null when either one is null.
    */
   private String primaryGid;
   private Integer primaryDid;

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

   public String getNick() {
      return nick;
   }

   public void setNick(String nick) {
      this.nick = nick;
   }

   public String getSpell() {
      return spell;
   }

   public void setSpell(String spell) {
      this.spell = spell;
   }

   public String getTel() {
      return tel;
   }

   public void setTel(String tel) {
      this.tel = tel;
   }

   public String getMobile() {
      return mobile;
   }

   public void setMobile(String mobile) {
      this.mobile = mobile;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   public String getPrimaryGid() {
      return primaryGid;
   }

   public void setPrimaryGid(String primaryGid) {
      this.primaryGid = primaryGid;
   }

   public Integer getPrimaryDid() {
      return primaryDid;
   }

   public void setPrimaryDid(Integer primaryDid) {
      this.primaryDid = primaryDid;
   }
}
