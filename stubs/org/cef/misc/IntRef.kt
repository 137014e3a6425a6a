// Stand-in for the embedded browser API's out-parameters.
package org.cef.misc

class IntRef {
  private var value = 0
  fun get(): Int = value
  fun set(value: Int) {
    this.value = value
  }
}

class StringRef {
  private var value: String? = null
  fun get(): String? = value
  fun set(value: String?) {
    this.value = value
  }
}
