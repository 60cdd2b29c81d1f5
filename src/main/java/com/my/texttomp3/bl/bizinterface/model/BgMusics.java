/*
 * Read-only holder of the online music list: a status and named groups, each group holding its own
 * list of music items.
 */
package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/** Reply of QueryOnlineMusicList (1018): groups of online background musics. */
public class BgMusics {
    private String status;
    private List<ItemsBean> items;

    public String getStatus() {
        return status;
    }

    public List<ItemsBean> getItems() {
        return items;
    }

    /**
     * A named group of musics; item holds its entries.
     */
    public static class ItemsBean {
        private String name;
        private List<ItemBean> item;

        public String getName() {
            return name;
        }

        public List<ItemBean> getItem() {
            return item;
        }

        /**
         * One online music. Every field, score and size included, stays a raw string, so callers
         * must parse these themselves.
         */
        public static class ItemBean {
            private String id;
            private String name;
            private String url;
            private String score;
            private String size;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getUrl() {
                return url;
            }

            public String getScore() {
                return score;
            }

            public String getSize() {
                return size;
            }
        }
    }
}
