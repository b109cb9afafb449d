package com.belnelia.tvliveremote.bean;

import java.util.List;

/**
 * Baidu-Yun play answer: the segments of one video. The players decode it from the resolved tinyurl
 * result and pass it on as JSON to the local web server, which builds the m3u8 playlist from it.
 * JSON: {"segments":[{"duration":10.0,"url":"http://..."}]}
 */
public class BaiduYunPan {
    /**
     * The segments in play order.
     */
    private List<Segment> segments;

    public List<Segment> getSegments() {
        return segments;
    }

    public static class Segment {
        /**
         * Length in seconds.
         */
        private double duration;
        private String url;

        public double getDuration() {
            return duration;
        }

        public String getUrl() {
            return url;
        }
    }
}
