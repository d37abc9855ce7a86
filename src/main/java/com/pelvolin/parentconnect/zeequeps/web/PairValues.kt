package com.pelvolin.parentconnect.zeequeps.web

class PairValues(val key: String, val value: String)
