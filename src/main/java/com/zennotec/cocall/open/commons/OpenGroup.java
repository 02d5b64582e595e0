/*
 * Carries one group's gid, nick and email between client and server as plain mutable fields;
 * toString reads them through the getters.
 */
package com.zennotec.cocall.open.commons;

/**
 * 代表一个群组，从web service中返回
 */
public class OpenGroup {
   /**
    * 群组别名
    */
   private String gid;
   private String nick;
   private String email;

   /**
    * No argument is checked, so a null is kept as given; the tests build groups with a null email.
    */
   public OpenGroup(String gid, String nick, String email) {
      this.gid = gid;
      this.nick = nick;
      this.email = email;
   }

   public String getGid() {
      return gid;
   }

   public void setGid(String gid) {
      this.gid = gid;
   }

   public String getNick() {
      return nick;
   }

   public void setNick(String nick) {
      this.nick = nick;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   @Override
   public String toString() {
      return "OpenGroup(gid=" + this.getGid() + ", nick=" + this.getNick()
            + ", email=" + this.getEmail() + ")";
   }
}
