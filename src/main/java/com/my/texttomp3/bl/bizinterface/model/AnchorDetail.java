/*
 * Read-only holder of an anchor reply: a status, the anchor's profile and its samples. Fields have
 * getters only, and nothing in the class sets them.
 */
package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/** Reply of GetAnchorDetail (1025); also one line of the anchors file. */
public class AnchorDetail {
    private String status;
    private AnchorBean anchor;
    /**
     * Nothing here gives it a default, so it stays null unless it is filled in from outside.
     */
    private List<SampleBean> sample;

    public String getStatus() {
        return status;
    }

    public AnchorBean getAnchor() {
        return anchor;
    }

    public List<SampleBean> getSample() {
        return sample;
    }

    /**
     * The anchor's profile. price keeps its tiers as one unparsed string in the format noted on
     * the field.
     */
    public static class AnchorBean {
        private String name;
        private String country;
        private String character;
        private String desc;
        /** "upper,price|upper,price|..." */
        private String price;
        private String url;

        public String getName() {
            return name;
        }

        public String getCountry() {
            return country;
        }

        public String getCharacter() {
            return character;
        }

        public String getDesc() {
            return desc;
        }

        public String getPrice() {
            return price;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * One sample recording of the anchor: a name, a description and its URL.
     */
    public static class SampleBean {
        private String name;
        private String desc;
        private String url;

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getUrl() {
            return url;
        }
    }
}
