/*
 * Operating system kinds; Utils.getOS picks one from os.name.
 */
package com.belnozo.agent.utils

enum class OS {
    WINDOWS, LINUX, MACOS, UNKNOWN
}
