/*
 * Read-only holder of an order history reply: a status, the server's description text and the list
 * of entries.
 */
package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/** Reply of GetOrderHistory (1026). */
public class HistoryOrder {
    private String status;
    private String descinfo;
    private List<HistoryBean> history;

    public String getStatus() {
        return status;
    }

    public String getDescinfo() {
        return descinfo;
    }

    public List<HistoryBean> getHistory() {
        return history;
    }

    /**
     * One history entry. coins, time and tradeno stay raw strings and are not parsed here, so
     * callers must convert them before doing any arithmetic or sorting.
     */
    public static class HistoryBean {
        private String type;
        private String coins;
        private String description;
        private String time;
        private String tradeno;

        public String getType() {
            return type;
        }

        public String getCoins() {
            return coins;
        }

        public String getDescription() {
            return description;
        }

        public String getTime() {
            return time;
        }

        public String getTradeno() {
            return tradeno;
        }
    }
}
