/*
 * Read-only holder of a language samples reply: a status and the sample items.
 */
package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/** Reply of GetLanguageSamples (1027). */
public class LanguageSamples {
    private String status;
    private List<ItemsBean> items;

    public String getStatus() {
        return status;
    }

    public List<ItemsBean> getItems() {
        return items;
    }

    /**
     * One sample: its id, the speaking anchor's name, a title and the audio URL, all strings.
     */
    public static class ItemsBean {
        private String id;
        private String anchorName;
        private String title;
        private String url;

        public String getId() {
            return id;
        }

        public String getAnchorName() {
            return anchorName;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
