/*
 * An empty class: it declares no fields or methods.
 */
package com.caltavia.ttplugins.core.common;

public class TTPFileUtils {
}
