/*
 * Describes one news item's media: its kind, the URL to show or play, a preview URL, the pixel
 * size and a width-to-height ratio that VideoNewsViewHolder uses to size its player.
 */
package com.qihoo.safe.clonemaster.news;

public class NewsMedia {
    public enum MediaType {
        IMAGE,
        GIF,
        VIDEO,
        NO_MEDIA
    }

    public final MediaType type;
    public final String contentUrl;
    public final String previewUrl;
    public final int width;
    public final int height;
    public final float aspectRatio;

    public NewsMedia(MediaType type, String contentUrl, int width, int height) {
        // Uses contentUrl as previewUrl too, so an image or GIF is its own preview.
        this(type, contentUrl, contentUrl, width, height);
    }

    public NewsMedia(MediaType type, String contentUrl, String previewUrl, int width, int height) {
        this.type = type;
        this.contentUrl = contentUrl;
        this.previewUrl = previewUrl;
        this.width = width;
        this.height = height;
        // Stays 0 unless both sides are positive, which avoids division by zero; e.g. 640x360
        // gives 1.7777778, while 0x360 gives 0.
        aspectRatio = (width > 0 && height > 0) ? (1.0f * width / height) : 0;
    }

    @Override
    public String toString() {
        return "NewsMedia{" +
                "type=" + type +
                ", contentUrl='" + contentUrl + '\'' +
                ", previewUrl='" + previewUrl + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", aspectRatio=" + aspectRatio +
                '}';
    }
}
