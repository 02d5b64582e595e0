/*
 * Keeps position and address for the user with the given uid, apart from OpenUser; any field may
 * be null, as for a position never set.
 */
package com.zennotec.cocall.open.commons;

/**
 * 用户详细信息
 */
public class OpenUserInfo {
   private Integer uid;
   private String position;
   private String address;

   public Integer getUid() {
      return uid;
   }

   public void setUid(Integer uid) {
      this.uid = uid;
   }

   public String getPosition() {
      return position;
   }

   public void setPosition(String position) {
      this.position = position;
   }

   public String getAddress() {
      return address;
   }

   public void setAddress(String address) {
      this.address = address;
   }
}
