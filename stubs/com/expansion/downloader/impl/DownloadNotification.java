// Stand-in for the Play expansion-file downloader library (com.expansion.downloader): the id of
// its download progress notification.
package com.expansion.downloader.impl;

public class DownloadNotification {

    public static final int NOTIFICATION_ID = 2091;
}
