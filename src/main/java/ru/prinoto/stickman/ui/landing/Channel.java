package ru.prinoto.stickman.ui.landing;

/**
 * One entry of the channel list on the Watch tab: a title, a line about it and the address it
 * opens.
 */
public class Channel {
    public String name;
    public String description;
    public String url;
}
