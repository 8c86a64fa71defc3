// Stand-in for Fetch2 (com.tonyodev.fetch2), which is not served: what to fetch and where to.
package com.tonyodev.fetch2;

public class Request {
    final String mUrl;
    final String mFile;
    Priority mPriority = Priority.NORMAL;
    NetworkType mNetworkType = NetworkType.ALL;

    public Request(String url, String file) {
        mUrl = url;
        mFile = file;
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        mNetworkType = networkType;
    }
}
