// Stand-in for the host IDE's navigatable items.
package com.intellij.pom

interface Navigatable
