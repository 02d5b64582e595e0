/*
 * Carries a domain's numeric id, nick and email. The constructor sets all three fields, the
 * setters change them one by one, and toString prints them.
 */
package com.zennotec.cocall.open.commons;

/**
 * 代表一个域，从web service中返回
 */
public class OpenDomain {
   private Integer did;
   private String nick;
   private String email;

   public OpenDomain(Integer did, String nick, String email) {
      this.did = did;
      this.nick = nick;
      this.email = email;
   }

   public void setDid(Integer did) {
      this.did = did;
   }

   public void setNick(String nick) {
      this.nick = nick;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   @Override
   public String toString() {
      // The text is built through the getters rather than the fields, so a subclass that overrides
      // a getter also changes this output.
      return "OpenDomain(did=" + this.getDid() + ", nick=" + this.getNick()
            + ", email=" + this.getEmail() + ")";
   }

   public Integer getDid() {
      return this.did;
   }

   public String getNick() {
      return this.nick;
   }

   public String getEmail() {
      return this.email;
   }
}
