/*
 * Immutable value for one feed entry: the text shown in the row, the article link and its media,
 * built by NewsLoadTask from each loaded item.
 */
package com.qihoo.safe.clonemaster.news;

public class News {
    public final String title;
    public final String source;
    public final String contentUrl;
    /**
     * NewsLoadTask always sets this, falling back to a NO_MEDIA instance.
     */
    public final NewsMedia media;

    public News(String title, String source, String contentUrl, NewsMedia media) {
        this.title = title;
        this.source = source;
        this.contentUrl = contentUrl;
        this.media = media;
    }

    @Override
    public String toString() {
        return "News{" +
                "title='" + title + '\'' +
                ", source='" + source + '\'' +
                ", contentUrl='" + contentUrl + '\'' +
                ", media=" + media +
                '}';
    }
}
