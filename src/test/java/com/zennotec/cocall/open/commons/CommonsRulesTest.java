/*
 * Checks two data rules without a server: OpenTreeDelta's add methods fill getInfo and leave
 * getGroups empty, and OpenMisCalendar drops null and blank receivers.
 */
package com.zennotec.cocall.open.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/**
 * The data rules of commons/.
 */
public class CommonsRulesTest {

   @Test
   public void deltaAddsLandInInfo() {
      OpenTreeDelta delta = new OpenTreeDelta();
      OpenGroup group = new OpenGroup("g1", "Group", null);
      OpenUser user = new OpenUser();
      delta.addOpenGroup(group);
      delta.addOpenUser(user);
      // OpenGroup and OpenUser don't override equals, so these checks pass only if the very same
      // objects were kept.
      assertEquals(Collections.singletonList(group), delta.getInfo().getG());
      assertEquals(Collections.singletonList(user), delta.getInfo().getU());
      // Adding to the info creates no per-group entry.
      assertTrue(delta.getGroups().isEmpty());
   }

   @Test
   public void calendarDropsBlankReceivers() {
      OpenMisCalendar cal = new OpenMisCalendar();
      cal.addReceiver(null);
      cal.addReceiver(" ");
      cal.addReceiver("u1");
      assertEquals(Collections.singleton("u1"), cal.getReceivers());
   }
}
