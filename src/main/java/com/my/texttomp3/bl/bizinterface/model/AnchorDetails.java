package com.my.texttomp3.bl.bizinterface.model;

import java.util.List;

/** Reply of GetAnchorDetail without an anchorid: every anchor. */
public class AnchorDetails {
    private String status;
    private List<AnchorDetail> anchors;

    public String getStatus() {
        return status;
    }

    public List<AnchorDetail> getAnchors() {
        return anchors;
    }
}
