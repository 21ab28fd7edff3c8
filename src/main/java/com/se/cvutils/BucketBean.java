package com.se.cvutils;

/**
 * One bucket (album): its id, its name, how many items it holds and its newest item as cover.
 */
public class BucketBean {
    String bucketId;
    String bucketName;
    int count;
    String cover;
}
