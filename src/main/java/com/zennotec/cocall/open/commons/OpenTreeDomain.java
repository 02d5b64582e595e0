/*
 * Extends OpenDomain with the list g of OpenTreeGroup, which starts empty; toString shows only the
 * OpenDomain part and leaves g out.
 */
package com.zennotec.cocall.open.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 身份信息树，包含域下的顶级群组
 * 
 */
public class OpenTreeDomain extends OpenDomain {
   private List<OpenTreeGroup> g = new ArrayList<OpenTreeGroup>();

   public OpenTreeDomain(Integer did, String nick, String email) {
      super(did, nick, email);
   }

   public List<OpenTreeGroup> getG() {
      return g;
   }

   public void setG(List<OpenTreeGroup> g) {
      this.g = g;
   }

   @Override
   public String toString() {
      return "OpenTreeDomain(super=" + super.toString() + ")";
   }
}
