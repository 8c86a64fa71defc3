package com.github.javiersantos.piracychecker.enums;

/**
 * Stand-in for the PiracyChecker library's failure reasons; the stand-in reports only this one.
 */
public enum PiracyCheckerError {
    NOT_LICENSED
}
