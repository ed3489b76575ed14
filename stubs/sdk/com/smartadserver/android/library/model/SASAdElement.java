// Stand-in for the SmartAdServer SDK, which no registry serves: a loaded ad (none is loaded here).
package com.smartadserver.android.library.model;

public class SASAdElement {
}
