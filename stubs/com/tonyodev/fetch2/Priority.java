// Stand-in for Fetch2 (com.tonyodev.fetch2), which is not served: a request's priority.
package com.tonyodev.fetch2;

public enum Priority { LOW, NORMAL, HIGH }
