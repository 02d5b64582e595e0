/*
 * Records one changed group as its gid plus list g of strings and list u of integers; both lists
 * start empty, not null, the getters return the live lists, and the setters store the given list
 * as is.
 */
package com.zennotec.cocall.open.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组增量，代表一个内容有变化的群组
 * 
 */
public class OpenGroupDelta {
   private String gid;
   /**
    * 子群组的别名
    */
   private List<String> g = new ArrayList<String>();
   /**
    * 群组中用户的uid
    */
   private List<Integer> u = new ArrayList<Integer>();

   public String getGid() {
      return gid;
   }

   public void setGid(String gid) {
      this.gid = gid;
   }

   public List<String> getG() {
      return g;
   }

   public void setG(List<String> g) {
      this.g = g;
   }

   public List<Integer> getU() {
      return u;
   }

   public void setU(List<Integer> u) {
      this.u = u;
   }
}
