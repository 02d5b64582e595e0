/*
 * Makes an OpenGroup a tree node. g holds child groups of this same type and u holds member users.
 * Both lists start empty and are exposed directly through the getters.
 */
package com.zennotec.cocall.open.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础效率组
 * 
 */
public class OpenTreeGroup extends OpenGroup{
   List<OpenTreeGroup> g = new ArrayList<OpenTreeGroup>();
   List<OpenUser> u = new ArrayList<OpenUser>();
   public OpenTreeGroup(String gid, String nick, String email) {
      super(gid, nick, email);
   }
   public List<OpenTreeGroup> getG() {
      return g;
   }
   public void setG(List<OpenTreeGroup> g) {
      this.g = g;
   }
   public List<OpenUser> getU() {
      return u;
   }
   public void setU(List<OpenUser> u) {
      this.u = u;
   }
   
   @Override
   public String toString() {
      // Prints only the OpenGroup part; child groups and users are left out.
      return "OpenTreeGroup(super=" + super.toString() + ")";
   }

}
