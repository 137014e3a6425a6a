// Stand-in for the protocol's per-project model, which the project's other models extend.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdExtensible

class Solution(val name: String) : RdExtensible()
