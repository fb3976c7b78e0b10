/*
 * Codes TTPErrorCenter counts under each constant's name; renaming one starts a new count.
 */
package com.caltavia.ttplugins.core.common;

public enum TTPErrorCode {
    MMP_Event_Token,
    MMP_Event_Failed,
    MMP_Session_Tracking_Failed,
    MMP_Purchase_Token,
    MMP_Token_Missing,
    MMP_ADID_Missing,
    Monetization_Inter_Waterfall_Empty,
    Monetization_RV_Waterfall_Empty
}
