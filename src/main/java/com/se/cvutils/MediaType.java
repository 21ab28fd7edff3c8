/*
 * Lists the supported image and video formats; only MP4 reports having video.
 */
package com.se.cvutils;

import java.io.Serializable;

public enum MediaType implements Serializable {
    JPG,PNG,WEBP,GIF,MP4

    ;

    public boolean hasVideo() {
        return this == MP4;
    }


}
