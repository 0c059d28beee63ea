/*
 * Mutable holder for a GIF's URL and pixel size, filled by the smart feed parser from a news
 * item's gif object; unset fields stay null or zero.
 */
package com.news;

public class GifInfo {
   private String url;
   private int width;
   private int height;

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

   public int getHeight() {
      return this.height;
   }

   public void setHeight(int height) {
      this.height = height;
   }
}
