package com.eldalor.dpbossapp.Dashboard

import com.eldalor.dpbossapp.Utils.BaseActivity

/** A screen of the larger app that these screens open; only a bare stand-in here. */
class MainDashboard : BaseActivity()
