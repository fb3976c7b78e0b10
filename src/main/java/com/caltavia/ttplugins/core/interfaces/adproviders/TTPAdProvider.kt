package com.caltavia.ttplugins.core.interfaces.adproviders

interface TTPAdProvider
