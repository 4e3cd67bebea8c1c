/*
 * Only a video; the SDK's version also takes titles.
 */
package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's ShareVideoContent: the video to share.
 */
public class ShareVideoContent {
    private final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public static class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
