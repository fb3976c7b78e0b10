package com.caltavia.ttplugins.core.interfaces.adproviders;

public class TTPILRDData {
}
