package com.caltavia.ttplugins.core.enums

sealed class TTPRvMode
