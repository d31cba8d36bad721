package com.briritix.logging;

/**
 * One entry of a facility's message table: the message's name, its id and its number (the id's
 * low 16 bits).
 */
public class MsgIdTableElement {
    public final String name;
    public final int id;
    public final int number;

    public MsgIdTableElement(String name, int id, int number) {
        this.name = name;
        this.id = id;
        this.number = number;
    }
}
