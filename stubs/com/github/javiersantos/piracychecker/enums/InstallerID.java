package com.github.javiersantos.piracychecker.enums;

/**
 * Stand-in for the PiracyChecker library's store ids.
 */
public enum InstallerID {
    GOOGLE_PLAY
}
