// Stand-in for the host IDE's unique name generator: each name it gives is new, numbered when taken.
package com.intellij.util.text

class UniqueNameGenerator {
  private val names = HashSet<String>()

  fun generateUniqueName(name: String): String {
    var candidate = name
    var number = 2
    while (!names.add(candidate)) candidate = "${name}_${number++}"
    return candidate
  }
}
