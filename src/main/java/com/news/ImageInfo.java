/*
 * Mutable record for one entry of a news item's images array: URL, width, height and display
 * height, with absent JSON numbers parsed as 0.
 */
package com.news;

public class ImageInfo {
   private String url;
   private int width;
   private int height;
   private int displayHeight;

   public String getUrl() {
      return this.url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void setDisplayHeight(int displayHeight) {
      this.displayHeight = displayHeight;
   }

   public int getHeight() {
      return this.height;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public int getWidth() {
      return this.width;
   }

   public void setWidth(int width) {
      this.width = width;
   }
}
