package com.se.cvutils;

/**
 * One image or video of a bucket with its small and big thumbnail paths.
 */
public class MediaBean {
    long id;
    String path;
    MediaType mediaType;
    String thumbnailSmall;
    String thumbnailBig;
}
