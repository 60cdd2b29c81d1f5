/*
 * First-in, first-out queue of untyped objects over a LinkedList: enQueue adds at the tail,
 * deQueue and QueuePeek use the head.
 */
package com.my.texttomp3.bl.tts;

import java.util.LinkedList;

public class ControlQueue {

    private LinkedList list = new LinkedList();

    public boolean QueueEmpty() { // 判断队列是否为空
        return list.isEmpty();
    }

    public int QueueLength() { // 求队列的长度
        return list.size();
    }

    /**
     * On an empty queue, LinkedList.getFirst throws NoSuchElementException.
     */
    public Object QueuePeek() { // 取队头元素
        return  list.getFirst();
    }

    public void clear() { // 清空队列
        list.clear();
    }

    public Object deQueue() { // 删去队头元素
        if (!list.isEmpty())
            return list.removeFirst();
        else
            return "队列为空";
    }

    public void enQueue(Object obj) { // 插入数据元素obj为新的队尾元素
        list.addLast(obj);
    }

}
