package com.news;

// Paging state taken from the last parsed feed, sent with "load_more" requests.
public class NewsCounters {
   /**
    * Static and shared by every client. They stay zero until a non-empty page is parsed.
    */
   public static long lastId = 0L;
   public static int count = 0;
   public static long minSeq = 0L;
}
