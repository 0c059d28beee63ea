/*
 * Mutable record for one feed entry, filled by the smart feed parser one JSON field per setter;
 * only title, URL, source name, media type, images, video and gif have getters.
 */
package com.news;

import java.util.List;

public class NewsItem {
   private String title;
   private String createTime;
   private String sourceName;
   private String url;
   private String mediaType;
   /**
    * Null unless the JSON images array is present and non-empty; otherwise one ImageInfo per
    * element, in array order.
    */
   private List<ImageInfo> images;
   /**
    * Null unless the entry carries a video object; gif below follows the same rule.
    */
   private VideoInfo video;
   private String listStyle;
   private GifInfo gif;
   private String language;
   private String country;
   private String category;
   /**
    * Plain strings from icon_urls; null when that array is missing or empty.
    */
   private List<String> iconUrls;
   /**
    * Sequence value, 0 when missing; the parser copies the largest across a response into
    * NewsCounters.minSeq.
    */
   private long seq;
   /**
    * Kept as text, but the parser also reads it as a long to find the largest id for
    * NewsCounters.lastId.
    */
   private String id;
   private String tag;

   public void setTag(String tag) {
      this.tag = tag;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getUrl() {
      return this.url;
   }

   public void setCreateTime(String createTime) {
      this.createTime = createTime;
   }

   public String getSourceName() {
      return this.sourceName;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public String getMediaType() {
      return this.mediaType;
   }

   public void setSourceName(String sourceName) {
      this.sourceName = sourceName;
   }

   public List<ImageInfo> getImages() {
      return this.images;
   }

   public void setMediaType(String mediaType) {
      this.mediaType = mediaType;
   }

   public VideoInfo getVideo() {
      return this.video;
   }

   public void setListStyle(String listStyle) {
      this.listStyle = listStyle;
   }

   public GifInfo getGif() {
      return this.gif;
   }

   public void setImages(List<ImageInfo> images) {
      this.images = images;
   }

   public void setVideo(VideoInfo video) {
      this.video = video;
   }

   public void setGif(GifInfo gif) {
      this.gif = gif;
   }

   public void setSeq(long seq) {
      this.seq = seq;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   public void setCountry(String country) {
      this.country = country;
   }

   public void setIconUrls(List<String> iconUrls) {
      this.iconUrls = iconUrls;
   }

   public void setLanguage(String language) {
      this.language = language;
   }
}
