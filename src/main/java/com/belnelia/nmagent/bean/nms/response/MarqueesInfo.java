package com.belnelia.nmagent.bean.nms.response;

import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;

import java.util.List;

/**
 * Answer of the getMarquees request: the scrolling notices to show, each with its texts and the
 * font they are shown in.
 * {"ret":"0","retInfo":"...","marqueeList":[{"marqueeId":"1","position":"detail","speed":2,
 * "infoList":[{"content":"...","font":{"color":"#FFFFFF","size":"24"}}]}]}
 */
public class MarqueesInfo extends BaseInfo {

    private List<MarqueeListBean> marqueeList;

    public List<MarqueeListBean> getMarqueeList() {
        return marqueeList;
    }

    public static class MarqueeListBean {
        private String marqueeId;
        private String position;
        private int speed;
        private List<InfoListBean> infoList;

        public String getMarqueeId() {
            return marqueeId;
        }

        /**
         * The screen part the notice belongs to.
         */
        public String getPosition() {
            return position;
        }

        public int getSpeed() {
            return speed;
        }

        public List<InfoListBean> getInfoList() {
            return infoList;
        }

        public static class InfoListBean {
            private String content;
            private FontBean font;

            public String getContent() {
                return content;
            }

            public FontBean getFont() {
                return font;
            }

            public static class FontBean {
                private String color;
                private String size;

                /**
                 * Colour such as "#FFFFFF".
                 */
                public String getColor() {
                    return color;
                }

                /**
                 * Text size in sp.
                 */
                public String getSize() {
                    return size;
                }
            }
        }
    }
}
