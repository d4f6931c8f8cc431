package com.sydevik.saf

/** Root channel name of the plugin. */
const val ROOT_CHANNEL = "com.ivehement.plugins/saf"
