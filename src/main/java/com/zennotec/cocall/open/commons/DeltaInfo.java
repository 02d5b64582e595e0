/*
 * Holds two lists, groups and users, which start empty; the getters return the live lists so
 * callers can fill them directly.
 */
package com.zennotec.cocall.open.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 效率数据信息
 * 
 */
public class DeltaInfo {
   List<OpenGroup> g = new ArrayList<OpenGroup>();
   List<OpenUser> u = new ArrayList<OpenUser>();

   public void setG(List<OpenGroup> g) {
      this.g = g;
   }

   public List<OpenGroup> getG() {
      return g;
   }

   public void setU(List<OpenUser> u) {
      this.u = u;
   }

   public List<OpenUser> getU() {
      return u;
   }

}
