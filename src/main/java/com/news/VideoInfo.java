/*
 * Mutable record for a news item's video: URL, pixel size, duration, source and an integer
 * autoPlay value, each read from the video JSON object so that missing numeric keys become 0.
 */
package com.news;

public class VideoInfo {
   private String url;
   private int width;
   private int height;
   private int duration;
   private String source;
   private int autoPlay;

   public String getUrl() {
      return this.url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public int getWidth() {
      return this.width;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public void setSource(String source) {
      this.source = source;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public int getHeight() {
      return this.height;
   }

   public void setDuration(int duration) {
      this.duration = duration;
   }

   public void setAutoPlay(int autoPlay) {
      this.autoPlay = autoPlay;
   }
}
