/*
 * Gathers group deltas in one list and loose groups and users in a DeltaInfo. addOpenGroup and
 * addOpenUser append to the lists that the DeltaInfo holds at that moment.
 */
package com.zennotec.cocall.open.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 效率增量对象
 * 
 */
public class OpenTreeDelta {
   private List<OpenGroupDelta> groups = new ArrayList<OpenGroupDelta>();
   private DeltaInfo info = new DeltaInfo();

   public List<OpenGroupDelta> getGroups() {
      return groups;
   }

   public void setGroups(List<OpenGroupDelta> groups) {
      this.groups = groups;
   }

   /**
    * There is no setter, so this DeltaInfo stays the same object for the life of the delta.
    */
   public DeltaInfo getInfo() {
      return info;
   }

   public void addOpenGroup(OpenGroup group) {
      info.getG().add(group);
   }

   public void addOpenUser(OpenUser user) {
      info.getU().add(user);
   }
}
