// Stand-in for Fetch2 (com.tonyodev.fetch2), which is not served: the network a request may use.
package com.tonyodev.fetch2;

public enum NetworkType { ALL, WIFI_ONLY }
