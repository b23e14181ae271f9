package com.drabenex.xmediator.mediation.aps
