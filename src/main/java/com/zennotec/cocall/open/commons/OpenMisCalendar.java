/*
 * Describes one calendar entry to be sent to a set of receivers. It holds a time span, text
 * fields, a reminder choice and repeat settings. A new object already has a one-hour span starting
 * now, no reminder, no repeat type and a repeat end of 0. The receiver set is changed only by
 * replacing its contents or adding to it.
 */
package com.zennotec.cocall.open.commons;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 用于代表需要通过Cocall发送的日程安排
 * 
 */
public class OpenMisCalendar {

   public static final String REPEAT_TYPE_DAY = "day";
   public static final String REPEAT_TYPE_WEEK = "week";
   public static final String REPEAT_TYPE_MONTH = "month";

   /**
    * Each constant carries a minute count, from 0 up to 60 * 24 = 1440 for one day; HINT_NO
    * carries -1, the only negative value.
    */
   public enum CalHint {
      HINT_NO(-1), HINT_ON_TIME(0), HINT_5_MIN(5), HINT_10_MIN(10), //
      HINT_30_MIN(30), HINT_1_HOUR(60), HINT_3_HOUR(60 * 3), //
      HINT_6_HOUR(60 * 6), HINT_1_DAY(60 * 24);

      private final int hint;

      private CalHint(int minutes) {
         hint = minutes;
      }

      public int getHint() {
         return hint;
      }
   }

   protected String creator;
   /**
    * 日程安排的接收人
    */
   protected final Set<String> receivers = new HashSet<String>();
   protected long startTime;
   protected long endTime;
   protected String title;
   protected String place;
   protected String content;
   protected CalHint hint = CalHint.HINT_NO;
   /**
    * Any string is accepted; nothing checks it against the REPEAT_TYPE constants above.
    */
   protected String repeatType;
   protected long repeatEnd;

   /**
    * 设置默认时间： 开始时间为系统时间，结束时间比开始时间晚1小时。
    */
   public OpenMisCalendar() {
      startTime = System.currentTimeMillis();
      // The l suffix makes the product long: 1000 * 60 * 60 = 3,600,000 ms; for example, a start
      // of 0 gives an end of 3,600,000.
      endTime = startTime + 1000l * 60 * 60;
   }

   public String getCreator() {
      return creator;
   }

   public void setCreator(String creator) {
      this.creator = creator;
   }

   public Set<String> getReceivers() {
      return receivers;
   }

   public void setReceivers(Set<String> userNames) {
      // A null argument leaves the set empty. Duplicate names in the argument collapse to one
      // entry.
      this.receivers.clear();
      if (userNames != null) {
         this.receivers.addAll(userNames);
      }
   }

   public void addReceiver(String userName) {
      // Null, empty or whitespace-only names are skipped. A name already present is not added
      // twice.
      if (StringUtils.isNotBlank(userName)) {
         this.receivers.add(userName);
      }
   }

   public long getStartTime() {
      return startTime;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   public long getEndTime() {
      return endTime;
   }

   public void setEndTime(long endTime) {
      this.endTime = endTime;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getPlace() {
      return place;
   }

   public void setPlace(String place) {
      this.place = place;
   }

   public String getContent() {
      return content;
   }

   public void setContent(String content) {
      this.content = content;
   }

   public CalHint getHint() {
      return hint;
   }

   public void setHint(CalHint hint) {
      this.hint = hint;
   }

   public String getRepeatType() {
      return repeatType;
   }

   public void setRepeatType(String repeatType) {
      this.repeatType = repeatType;
   }

   public long getRepeatEnd() {
      return repeatEnd;
   }

   public void setRepeatEnd(long repeatEnd) {
      this.repeatEnd = repeatEnd;
   }

}
