/*
 * Holds the token string issued for one user together with that user's uid and name; nothing is
 * checked and any field may be null.
 */
package com.zennotec.cocall.open.commons;

/**
 * 用户登录token
 */
public class UserToken {
   private Integer uid;
   private String name;
   private String token;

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

   public String getToken() {
      return token;
   }

   public void setToken(String token) {
      this.token = token;
   }
}
