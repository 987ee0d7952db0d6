/*
 * Provides installer message strings through the standard ListResourceBundle lookup, keyed by
 * "MSG" plus one of the int codes declared below.
 */
package com.sun.disksuite;

import java.util.ListResourceBundle;

public class DiskSuiteResources extends ListResourceBundle {
    public static final int MSG_WARN_UPGRADE = 1;
    public static final int MSG_CORE_DS      = 100;
    public static final int MSG_GUI_DS       = 101;
    public static final int MSG_SNMP_DS      = 102;
    public static final int MSG_64_DS	     = 103;
    public static final int MSG_AB_DS	     = 104;

    public Object[][] getContents() { return contents; }
    /**
     * Each key is "MSG" joined to a code, so MSG_GUI_DS gives "MSG101"; a code with no row here
     * has no entry, and the bundle's lookup reports it missing.
     */
    static final Object[][] contents = {
	{ "MSG" + MSG_WARN_UPGRADE,
	    "<bold>Warning</bold>: Refer to the Solstice DiskSuite 4.2.1 Installation and Product Notes for upgrade instructions."
	},
	{ "MSG" + MSG_CORE_DS, "Core DiskSuite" },
	{ "MSG" + MSG_GUI_DS, "DiskSuite GUI" },
	{ "MSG" + MSG_SNMP_DS, "SNMP event notification" },
	{ "MSG" + MSG_64_DS, "DiskSuite 64 bit support" },
	{ "MSG" + MSG_AB_DS, "Answerbook Documentation" }
    };
}
