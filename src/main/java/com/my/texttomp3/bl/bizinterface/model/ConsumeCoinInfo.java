package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/** A queued coin spend (ConsumeCoins 1043 not yet sent); the queue file holds one with the list. */
public class ConsumeCoinInfo {
    public String consumecoins;
    public String descinfo;
    public String consumetype;
    public List<ConsumeCoinInfo> list;
}
