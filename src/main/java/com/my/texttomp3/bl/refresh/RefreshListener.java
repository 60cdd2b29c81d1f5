/*
 * Base for receivers told to reload data for a given cycle id.
 */
package com.my.texttomp3.bl.refresh;

public abstract class RefreshListener {

    /**
     * 刷新数据
     */
    public abstract void onRefresh(String cycleId);
}
