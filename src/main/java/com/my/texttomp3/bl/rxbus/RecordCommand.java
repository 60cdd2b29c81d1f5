package com.my.texttomp3.bl.rxbus;

/**
 * Recording command posted on the RxBus tag "record" by RecordActivity and handled by
 * RecordService: 1 = start the first segment, 2 = start segment index, 3 = stop the segment.
 */
public class RecordCommand {

    private final int command;
    private final int index;

    public RecordCommand(int command, int index) {
        this.command = command;
        this.index = index;
    }

    public int getCommand() {
        return command;
    }

    public int getIndex() {
        return index;
    }
}
