package com.github.javiersantos.piracychecker.enums;

/**
 * Stand-in for the PiracyChecker library's description of a pirate app found on the device.
 */
public class PirateApp {
    public String name;
    public String packageName;
}
