/* Stand-in for the printer maker's SDK (not served by any registry): the module only declares a field of this type. */
package com.dascom.print;

public class SmartPrint {
}
